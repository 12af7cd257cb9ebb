/*
 * Stand-in for the HTML parser library k.web.WebLookup was written against, which is not part of
 * this source and not served by a registry: an element of an HTML document, parsed by jsoup.
 */
package markup.parser;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class DocumentParser {

	private final Element element;

	public DocumentParser(String html) {
		this(Jsoup.parse(html));
	}

	private DocumentParser(Element element) {
		this.element = element;
	}

	/** The first element below this one with the tag name. */
	public DocumentParser findElement(String tag) throws ParserException {
		List<DocumentParser> found = findElements(tag);
		if (found.isEmpty()) {
			throw new ParserException("no element " + tag);
		}
		return found.get(0);
	}

	/** The elements below this one with the tag name, in document order. */
	public List<DocumentParser> findElements(String tag) {
		List<DocumentParser> list = new ArrayList<DocumentParser>();
		for (Element e : element.getElementsByTag(tag.trim())) {
			if (e != element) {
				list.add(new DocumentParser(e));
			}
		}
		return list;
	}

	public String getAttribute(String name) {
		return element.attr(name);
	}
}
