/*
 * Subclass of RecordList that only passes its connection to the superclass.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

    public class ReadOnlyRecord extends RecordList {

        public ReadOnlyRecord(Connection connection) {
            super(connection);
        }
        
    }
