/*
 * Typed access to an EntryList whose items are cast to LoginSession: get returns one element, and
 * deleteAll calls delete on each.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

public class RecordList2 extends EntryList {
    public LoginSession get(int i) {
        // Returns null while the inherited items vector has not been created.
        if (items == null) return null;
        return (LoginSession) (items.elementAt(i));
    }

    public void deleteAll() {
        connection = null;
        if (this.items == null) return;
        for (int i = 0; i < this.items.size(); i++) {
            ((LoginSession) (this.items.elementAt(i))).delete();
        }
    }

    public RecordList2(Connection connection) {
        super(connection);
    }
}
