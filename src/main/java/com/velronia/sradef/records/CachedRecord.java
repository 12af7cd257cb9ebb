/*
 * Thin wrapper over RecordSet2 that hands the connection to the superclass and exposes its query,
 * loadAll, getCurrent and moveNext calls under other names, returning their results unchanged.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.SQLException;

    public class CachedRecord extends RecordSet2 {

        public CachedRecord(Connection connection) {
            super(connection);
        }

        public int countMatches(String wherePortion) throws SQLException {
            return query(wherePortion);
        }

        public int queryAll() throws SQLException {
            return loadAll();
        }

        public TimestampedRecord getRecord() {
            return getCurrent();
        }

        public boolean next() {
            return moveNext();
        }
    }
