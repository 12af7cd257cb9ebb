/*
 * Writes a one-line Header.jsp template with two $SYN_VAR(Text|...)$ tags into a temporary folder
 * and renders it with Template.render and one parsed TemplateTag. The Title tag is replaced by the
 * tag's value. The Motto tag, which no tag supplies, is replaced by nothing, leaving an empty
 * paragraph.
 */
package com.velronia.sradef.template;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A site's page part is rendered from its template as SiteManager.writeTemplateFiles does: $SYN_VAR(..)$ tags get the site's values */
public class TemplateTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void rendersTextTagsAndDropsUnknownOnes() throws Exception {
		File header = new File(dir.getRoot(), "Header.jsp");
		Files.write(header.toPath(), "<h1>$SYN_VAR(Text|Title)$</h1><p>$SYN_VAR(Text|Motto)$</p>".getBytes(StandardCharsets.UTF_8));
		Template template = new Template();
		template.setDirectory(dir.getRoot());
		TemplateTag title = new TemplateTag();
		// parse splits at '|'. Kind and name match $SYN_VAR(Text|Title)$, and the part after the
		// second '|' is the value that replaces that tag.
		title.parse("Text|Title|Velvet Bakery");
		assertEquals("<h1>Velvet Bakery</h1><p></p>", template.render(header, Arrays.asList(title), "Food"));
	}
}
