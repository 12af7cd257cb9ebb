package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class TableRecord extends Profile {

    protected String updateSql = null;
    protected String insertSql = null;
    protected String deleteSql = null;
    protected String selectSql = null;

    protected Connection connection;

    protected boolean offline;
    protected boolean saved;

    public boolean insert()
            throws java.sql.SQLException {
        if (offline) return false;
        PreparedStatement stmt = null;
        if (connection == null) return false;
        if (insertSql == null) {
            insertSql = buildInsertSql();
        }
        try {
            stmt = connection.prepareStatement(insertSql);
            if (notes == null) {
                stmt.setNull(1, Types.VARCHAR);
            } else {
                stmt.setString(1, notes);
            }
            if (comment == null) {
                stmt.setNull(2, Types.VARCHAR);
            } else {
                stmt.setString(2, comment);
            }
            if (owner == null) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, owner);
            }
            if (summary == null) {
                stmt.setNull(4, Types.VARCHAR);
            } else {
                stmt.setString(4, summary);
            }
            if (size == null) {
                stmt.setNull(5, Types.INTEGER);
            } else {
                stmt.setInt(5, size);
            }
            if (kind == null) {
                stmt.setNull(6, Types.VARCHAR);
            } else {
                stmt.setString(6, kind);
            }
            if (code == null) {
                stmt.setNull(7, Types.VARCHAR);
            } else {
                stmt.setString(7, code);
            }
            if (publishedAt == null) {
                stmt.setNull(8, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(8, publishedAt);
            }
            if (updatedAt == null) {
                stmt.setNull(9, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(9, updatedAt);
            }
            if (version == null) {
                stmt.setNull(10, Types.INTEGER);
            } else {
                stmt.setInt(10, version.intValue());
            }
            if (label == null) {
                stmt.setNull(11, Types.VARCHAR);
            } else {
                stmt.setString(11, label);
            }
            if (revision == null) {
                stmt.setNull(12, Types.INTEGER);
            } else {
                stmt.setInt(12, count);
            }
            stmt.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw e;
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (java.sql.SQLException ignore) {
            }
        }
        count = revision;
        saved = true;
        modified = false;
        return true;
    }


    protected String buildInsertSql() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }


    public boolean setValuesAndUpdate(
            String notes,
            String comment,
            String owner,
            String summary,
            Integer size,
            String kind,
            String code,
            java.sql.Timestamp publishedAt,
            java.sql.Timestamp updatedAt,
            Integer version,
            String label)
            throws java.sql.SQLException {
        this.notes = notes;
        this.comment = comment;
        this.owner = owner;
        this.summary = summary;
        this.size = size;
        this.kind = kind;
        this.code = code;
        this.publishedAt = publishedAt;
        this.updatedAt = updatedAt;
        this.version = version;
        this.label = label;
        return updateInTransaction();
    }

    public boolean isSaved() {
        return this.saved;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    public boolean findById(Integer revision)
            throws java.sql.SQLException {
        if (offline) return false;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        if (connection == null) return false;
        if (selectSql == null) {
            selectSql = buildSelectSql();
        }
        try {
            stmt = connection.prepareStatement(selectSql);
            if (revision == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, revision.intValue());
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                load(rs);
                result = true;
            }
        } catch (java.sql.SQLException e) {
            saved = false;
            modified = false;
            throw e;
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (java.sql.SQLException ignore) {
            }
        }
        saved = true;
        modified = false;
        return result;
    }

    public void load(ResultSet rs)
            throws java.sql.SQLException {
        String fieldName;
        fieldName = StringDecoder.decode("");
        this.revision = new Integer(rs.getInt(fieldName));
        count = revision;
        fieldName = StringDecoder.decode("");
        this.notes = rs.getString(fieldName);
        fieldName = StringDecoder.decode("");
        this.comment = rs.getString(fieldName);
        fieldName = StringDecoder.decode("");
        this.owner = rs.getString(fieldName);
        fieldName = StringDecoder.decode("");
        this.summary = rs.getString(fieldName);
        fieldName = StringDecoder.decode("");
        this.size = new Integer(rs.getInt(fieldName));
        fieldName = StringDecoder.decode("");
        this.kind = rs.getString(fieldName);
        fieldName = StringDecoder.decode("");
        this.code = rs.getString(fieldName);
        fieldName = StringDecoder.decode("");
        this.publishedAt = rs.getTimestamp(fieldName);
        fieldName = StringDecoder.decode("");
        this.updatedAt = rs.getTimestamp(fieldName);
        fieldName = StringDecoder.decode("");
        this.version = new Integer(rs.getInt(fieldName));
        fieldName = StringDecoder.decode("");
        this.label = rs.getString(fieldName);
    }

    public boolean updateInTransaction()
            throws java.sql.SQLException {
        if (offline) return false;
        PreparedStatement stmt = null;
        if (connection == null) return false;
        try {
            connection.setAutoCommit(false);
            if (updateSql == null) {
                updateSql = buildUpdateSql();
            }
            stmt = connection.prepareStatement(updateSql);
            if (notes == null) {
                stmt.setNull(1, Types.VARCHAR);
            } else {
                stmt.setString(1, notes);
            }
            if (comment == null) {
                stmt.setNull(2, Types.VARCHAR);
            } else {
                stmt.setString(2, comment);
            }
            if (owner == null) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, owner);
            }
            if (summary == null) {
                stmt.setNull(4, Types.VARCHAR);
            } else {
                stmt.setString(4, summary);
            }
            if (size == null) {
                stmt.setNull(5, Types.INTEGER);
            } else {
                stmt.setInt(5, size);
            }
            if (kind == null) {
                stmt.setNull(6, Types.VARCHAR);
            } else {
                stmt.setString(6, kind);
            }
            if (code == null) {
                stmt.setNull(7, Types.VARCHAR);
            } else {
                stmt.setString(7, code);
            }
            if (publishedAt == null) {
                stmt.setNull(8, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(8, publishedAt);
            }
            if (updatedAt == null) {
                stmt.setNull(9, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(9, updatedAt);
            }
            if (version == null) {
                stmt.setNull(10, Types.INTEGER);
            } else {
                stmt.setInt(10, version.intValue());
            }
            if (label == null) {
                stmt.setNull(11, Types.VARCHAR);
            } else {
                stmt.setString(11, label);
            }
            stmt.executeUpdate();
            stmt.close();
            this.saved = true;
            modified = false;
            String tmp = StringDecoder.decode("");
            Statement s = connection.createStatement();
            ResultSet rs = s.executeQuery(tmp);
            if (rs.next()) {
                this.revision = new Integer(rs.getInt(1));
            }
            rs.close();
            s.close();
            count = revision;
            connection.commit();
            connection.setAutoCommit(true);
        } catch (java.sql.SQLException e) {
            connection.rollback();
            connection.setAutoCommit(true);
            throw e;
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (java.sql.SQLException ignore) {
            }
        }
        return true;
    }


    protected String buildUpdateSql() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    protected String buildDeleteSql() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }

    public TableRecord(Connection conn) {
        connection = conn;
        offline = false;
        modified = false;
        saved = false;
    }

    public TableRecord() {
        connection = null;
        offline = true;
        modified = false;
        saved = false;
    }

    protected String buildSelectSql() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        return sb.toString();
    }


    public boolean delete()
            throws java.sql.SQLException {
        if (offline) return false;
        PreparedStatement stmt = null;
        if (connection == null) return false;
        if (deleteSql == null) {
            deleteSql = buildDeleteSql();
        }
        try {
            stmt = connection.prepareStatement(deleteSql);
            if (revision == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, revision.intValue());
            }
            stmt.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw e;
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (java.sql.SQLException ignore) {
            }
        }
        saved = false;
        return true;
    }


    public String getName() {
        return label;
    }

}
