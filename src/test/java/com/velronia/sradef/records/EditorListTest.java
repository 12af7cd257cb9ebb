package com.velronia.sradef.records;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The editor record is only added when the list has none */
public class EditorListTest {

	@Test
	public void anEditorThatAlreadyHasTheNameIsNotAddedAgain() {
		EditorEntry editor = new EditorEntry();
		editor.setType(EditorEntry.EDITOR_TYPE);
		editor.setName("");
		EditorList list = new EditorList(null);
		list.rows = new Vector();
		list.rows.add(editor);
		list.first();
		list.updateEditor(true, null, Integer.valueOf(7));
		assertEquals(1, list.size());
	}
}
