package com.velronia.wefmanager.antivirus;

/**
 * What every scan provider has: a display name and an on/off switch.
 */
public abstract class ProviderBase
{
	protected String name;
	/**
	 * False until set, so a provider does not scan until the settings enable it.
	 */
	protected boolean enabled;

	public String getDisplayName() { return name; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
