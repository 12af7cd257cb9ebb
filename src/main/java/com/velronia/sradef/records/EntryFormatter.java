package com.velronia.sradef.records;

import com.velronia.sradef.api.ProfileRecord;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import unnamed.StringDecoder;

import java.sql.Connection;

/**
     * Formats repository entries as profile records.
     */
    public class EntryFormatter extends RecordDao implements ProfileRecord {

        public EntryFormatter() {
            super();
        }
        
        public EntryFormatter(Connection connection) {
            super(connection);
        }

        /**
         * Build the key for this entry. Its layout depends on a setting.
         * @return the computed key
         */
        public String buildKey() {
            if (SettingsStore.getInstance().isEnabled(StringDecoder.decode(""))) {
                return getEntryName() + StringDecoder.decode("");
            } else {
                return AppConfig.getInstance().getPrefix() + StringDecoder.decode("") + getEntryName();
            }
        }
        
        /**
         * Convert the repository entry to a formatted string. The layout
         * depends on the same setting as {@link #buildKey()}.
         * @param val repository value
         * @param label1 first label component
         * @return formatted string representing the entry
         */
        @Override
        public String format(String val, String label1) {
            StringBuffer sb = new StringBuffer(512);
            if (SettingsStore.getInstance().isEnabled(StringDecoder.decode(""))) {
                sb.append(StringDecoder.decode("")).append(getEntryName()).append(StringDecoder.decode("")).append(label1).append(StringDecoder.decode("")).append(val).append(StringDecoder.decode(""));
            } else {
                sb.append(StringDecoder.decode("")).append(AppConfig.getInstance().getPrefix()).append(StringDecoder.decode(""))
                        .append(getEntryName()).append("").append(label1).append(StringDecoder.decode("")).append(val).append(StringDecoder.decode(""));
            }
            return sb.toString();
        }
        
        /**
         * Return the second label component. For profile entries this is the
         * computed key (same as buildKey()).
         * @return the second label string
         */
        @Override
        public String getLabel2() {
            return buildKey();
        }
        
        /**
         * Return the timestamp for this entry, which is always the current time.
         * @return timestamp in millis
         */
        @Override
        public long getTimestamp() {
            return System.currentTimeMillis();
        }

    }
