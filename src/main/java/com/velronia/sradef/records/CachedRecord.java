package com.velronia.sradef.records;

import java.sql.Connection;

    public class CachedRecord extends RecordSet2 {

        public CachedRecord(Connection connection) {
            super(connection);
        }
        
    }
