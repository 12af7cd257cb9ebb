package com.velronia.wefmanager.gui;

/**
 * A row of the {@link FileTable}: the name of a remote file, its type (the icon it is shown with) and its flags
 * (bit 1: error, bit 2: marked folder).
 */
public class FileItem2
{
	private final String type;
	private final String name;
	private int flags;
	private boolean checked;

	public FileItem2(String type, String name, int flags)
	{
		this.type = type;
		this.name = name;
		// Flags are kept as given; only bit 1 is read here.
		this.flags = flags;
	}

	public String getName() { return name; }
	public String getType() { return type; }
	public int getFlags() { return flags; }
	public void setFlags(int flags) { this.flags = flags; }
	/**
	 * Tests the lowest bit only: flags 3 is an error, flags 2 is not.
	 */
	public boolean isError() { return (flags & 1) == 1; }
	public void setChecked(boolean checked) { this.checked = checked; }

	@Override
	public String toString() { return name; }
}
