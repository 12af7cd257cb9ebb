/*
 * Holds a title plus visible and enabled flags as plain mutable state; no accessor checks or
 * derives anything.
 */
package com.velronia.wefmanager.branding;

public class DisplayOptions
{
	private String title;
	private boolean visible;
	private boolean enabled;

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getTitle()
	{
		return title;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isVisible()
	{
		return visible;
	}
}
