package com.velronia.sradef.build;

/**
 * A settings item with a name, a title and an enabled flag.
 */
public class SettingsRecord {

	private String name;
	private String title;
	private boolean enabled;

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setName(String value) {
		name = value;
	}

	public void setTitle(String value) {
		title = value;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

}
