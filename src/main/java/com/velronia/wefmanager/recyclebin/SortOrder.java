package com.velronia.wefmanager.recyclebin;

/** The orders RecycleBin sorts its items in. */
public enum SortOrder
{
	/**
	 * DEFAULT names neither a sort key nor a direction.
	 */
	DEFAULT, DELETED_TIME_DESC, SIZE_ASC, SIZE_DESC, PATH_ASC, PATH_DESC
}
