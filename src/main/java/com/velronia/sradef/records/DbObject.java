/*
 * Abstract base for connection-backed records: subclasses implement reset, load, save and delete,
 * while the base keeps the connection and the offline, finished and modified flags. The
 * no-argument constructor leaves the object offline with no connection, and the other puts it
 * online with the given one.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

public abstract class DbObject {
    protected String label;
    protected Connection connection;
    /**
     * Static, so one value is shared by DbObject and every subclass rather than held per object.
     */
    protected static String tableName = null;
    protected static String keyColumn = null;
    protected static String selectSql = null;
    protected boolean offline;
    protected boolean finished;
    protected boolean modified;
    protected int rowIndex;
    protected int fieldCount;
    protected int rowCount;
    protected int position;

    public DbObject() {
        this.connection = null;
        this.offline = true;
        finished = false;
        modified = false;
    }

    public DbObject(Connection connection) {
        this.connection = connection;
        this.offline = false;
        finished = false;
        modified = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public abstract void reset();

    public abstract void load()
            throws Exception;

    public abstract boolean save()
            throws Exception;

    public boolean isModified() {
        return this.modified;
    }

    public abstract boolean delete()
            throws Exception;
}
