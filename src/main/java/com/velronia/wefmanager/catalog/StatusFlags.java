/*
 * Holds an item's name, key and pinned switch, with seven boolean states packed into one int:
 * shared 1, locked 2, dirty 4, synced 8, recursive 16, hidden 32 and selected 64. Each setter sets
 * or clears only its own bit through BitOps, while setFlags and getFlags move the whole mask at
 * once. getItemName looks the key up in the ItemRegistry singleton.
 */
package com.velronia.wefmanager.catalog;

import com.velronia.util.BitOps;

public class StatusFlags 
{
	private String	name,		// Name of the item
					key;
	private boolean	pinned;
	
	private int bits;
	
	public void setHidden			(boolean f) 
	{
		if (f) { bits = BitOps.setIntBits(bits, 32); }
		else { bits = BitOps.clearIntBits(bits, 32); }
	}
	public boolean	isHidden			() { return BitOps.hasIntBits(bits, 32); }
	
	public boolean	isLocked			() { return BitOps.hasIntBits(bits, 2); }
	public void setRecursive		(boolean f) 
	{
		if (f) { bits = BitOps.setIntBits(bits, 16); }
		else { bits = BitOps.clearIntBits(bits, 16); }
	}
	public boolean	isSelected			() { return BitOps.hasIntBits(bits, 64); }
	public String	getName				() { return name; }
	public boolean	isShared			() { return BitOps.hasIntBits(bits, 1); }
	public void setName				(String name) { this.name = name; }
	public boolean	isSynced			() { return BitOps.hasIntBits(bits, 8); }
	public String	getKey				() { return key; }
	/**
	 * The mounting point is the key itself, the same value getKey returns.
	 */
	public String	getMountingPoint	() { return key; }
	/**
	 * Shareable is the shared bit, value 1.
	 */
	public boolean	isShareable			() { return isShared(); }
	public void setLocked				(boolean f) 
	{
		if (f) { bits = BitOps.setIntBits(bits, 2); }
		else { bits = BitOps.clearIntBits(bits, 2); }
	}
	public void setPinned				(boolean f) { pinned = f; }
	
	public String getItemName()
	{
		ItemRegistry ir = ItemRegistry.getInstance();
		// A null CacheFolder is passed, cast so the call resolves to that overload; when no item
		// is found an empty string is returned.
		TrackedItem item = ir.find(key, (CacheFolder) null);
		if (item != null)
		{
			return item.getName();
		}
		return "";
	}
	public void setSynced				(boolean f) 
	{
		if (f) { bits = BitOps.setIntBits(bits, 8); }
		else { bits = BitOps.clearIntBits(bits, 8); }
	}
	public boolean	isRecursive			() { return BitOps.hasIntBits(bits, 16); }
	public void setKey					(String key) { this.key = key; }
	
	// A locked item also gets the recursive, dirty, hidden, synced and selected bits
	public void applyInheritedFlags	()
	{
		// Only a locked item is changed, and bits are only added, never removed; for example a
		// mask of 2 becomes 126 (2|16|4|32|8|64).
		if (isLocked())
		{
			bits |= 0x10;		// Implies recursive.
			bits |= 4;
			bits |= 0x20;
			bits |= 8;
			bits |= 0x40;
		}
	}
	public void setFlags					(int bits) { this.bits = bits; }
	public boolean		isDirty				() { return BitOps.hasIntBits(bits, 4); }
	public void setSelected				(boolean f) 
	{
		if (f) { bits = BitOps.setIntBits(bits, 64); }
		else { bits = BitOps.clearIntBits(bits, 64); }
		
	}
	public boolean isPinned				() { return pinned; }
	public void setDirty				(boolean f)
	{
		if (f) { bits = BitOps.setIntBits(bits, 4); }
		else { bits = BitOps.clearIntBits(bits, 4); }		
	}
	public int getFlags					() { return bits; }
	public void setShared(boolean f) 
	{
		if (f) { bits = BitOps.setIntBits(bits, 1); }
		else { bits = BitOps.clearIntBits(bits, 1); }
	}
}
