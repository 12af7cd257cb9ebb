/*
 * Maps one row to the fields inherited from FieldSettings (order, rank, size, description, label,
 * title) through prepared statements. The find, insert, update and delete SQL are each built on
 * first use and cached in fields for later calls. A record made with a connection can find, insert
 * (save), update and delete. The no-argument constructor makes a detached record whose database
 * methods all return false. The saved and modified flags track the outcome of each operation, and
 * rank is copied from order after each find, save and update.
 */
package com.velronia.sradef.records;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Base class for database records */
public class PersistentRecord2 extends FieldSettings {
    
    /**
     * Set true after a completed find, insert or update; set false by delete or by a find that
     * throws.
     */
    protected boolean saved;
    protected Connection connection;
    /**
     * True only for the no-argument constructor; every database method checks it first and returns
     * false.
     */
    protected boolean detached;
    
    // SQL strings are built on first use
    protected String findSql = null;
    /**
     * Null means not built yet; each is filled once by its build method and reused after that.
     */
    protected String insertSql;
    protected String updateSql;
    protected String deleteSql;
    
    /**
     * Reads the modified flag declared in FieldSettings, which find, save and update clear.
     */
    @Override
    public boolean isModified() {
        return modified;
    }
    
    /**
     * The SQL fields stay null here, so each is built lazily by the first call that needs it.
     */
    public PersistentRecord2(Connection connection) {
        
        insertSql = null;
        updateSql = null;
        deleteSql = null;

        this.connection = connection;
        detached = false;
        modified = false;	
        saved = false;
    }
    
    /**
    Creates a detached record without a connection; the database methods then return false.
    */ 
    public PersistentRecord2() {
        
        insertSql = null;
        updateSql = null;
        deleteSql = null;

        connection = null;
        detached = true;
        modified = false;
        saved = false;
    }
    
    
    /**
     * The insert SQL must carry four parameters in the order save binds them: size, description,
     * label, title.
     */
    protected String buildInsertSql() {
        StringBuffer sql = new StringBuffer(512);
        
        sql.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
        return sql.toString();
    }
    
    
    /**
     * Five parameters: the same four fields as the insert, then the row key at position 5.
     */
    protected String buildUpdateSql() {
        StringBuffer sql = new StringBuffer(512);
        sql.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
        return sql.toString();
    }
    
    /** Return the SQL string necessary to delete this record */
    protected String buildDeleteSql() {
        // The delete SQL takes one integer parameter, which delete binds to order.
        StringBuffer sql = new StringBuffer(512);
        sql.append(StringDecoder.decode("")).append(StringDecoder.decode(""));
        return sql.toString();
    }
    
    /**
     * One integer parameter, bound to the index given to findById.
     */
    protected String buildFindSql() {
        StringBuffer sql = new StringBuffer(512);
        sql.append(StringDecoder.decode("")).append(StringDecoder.decode(""));
        sql.append(StringDecoder.decode(""));
        return sql.toString();
    }
    
    
    /**
     * Copies columns from the row the cursor is on, so the caller must already have called
     * rs.next(). JDBC getInt returns 0 for SQL NULL, so order and size are never null after this.
     */
    public void load(ResultSet rs) throws SQLException {

        order = new Integer(rs.getInt(StringDecoder.decode("")));

        // Rank always follows the order number
        rank = order;

        size = new Integer(rs.getInt(StringDecoder.decode("")));
        description = rs.getString(StringDecoder.decode(""));
        label = rs.getString(StringDecoder.decode(""));
        title = rs.getString(StringDecoder.decode(""));
        
    }
    
    
    /** Find a record in the database by index number. Return true if the record
    is found.
     */
    
    public boolean findById(Integer index) throws SQLException {
        
        // Detached records never touch the database.
        if (detached) {
            return false;
        }
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean found = false;
        if (connection == null) {
            return false;
        }
        // Built once, then reused by later finds on this record.
        if (findSql == null) {
            findSql = buildFindSql();
        }
        
        try {
            pstmt = connection.prepareStatement(findSql);
            // A null index is bound as SQL NULL rather than unboxed.
            if (index == null) {
                pstmt.setNull(1, java.sql.Types.INTEGER);
            } else {
                pstmt.setInt(1, index);
            }
            rs = pstmt.executeQuery();
            // Only the first matching row is loaded; any further rows are ignored.
            if (rs.next()) {
                load(rs);
                found = true;
            }
        } catch (SQLException ex) {
            // On a failed query both flags are cleared before the exception is rethrown; the
            // finally block still closes the statement.
            saved = false;
            modified = false;
            throw ex;
        } finally {
            // Close errors are swallowed so they cannot replace the query's result or exception.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex1) {
            }
        }
        // Reached whether or not a row was found; the returned found value tells the two apart.
        saved = true;
        modified = false;
        return found;
    }
    
    /**
     * Inserts a new row, then reads the index of that row back into order and rank. Both steps
     * share one transaction, so a failure in either rolls back the insert.
     */
    public boolean save() throws SQLException {
        if (detached) {
            return false;
        }
        
        PreparedStatement pstmt = null;

        if (connection == null) {
            return false;
        }

        try {

            // The insert and the following SELECT run before a single commit,
            // so auto commit is off until both are done
            connection.setAutoCommit(false);

            if (insertSql == null) {
                insertSql = buildInsertSql();
            }
            // Parameters 1 to 4 follow the layout from buildInsertSql; null fields are bound as
            // typed SQL NULLs.
            pstmt = connection.prepareStatement(insertSql);
            if (size == null) {
                pstmt.setNull(1, java.sql.Types.INTEGER);
            } else {
                pstmt.setInt(1, size);
            }
            if (description == null) {
                pstmt.setNull(2, java.sql.Types.VARCHAR);
            } else {
                pstmt.setString(2, description);
            }
            if (label == null) {
                pstmt.setNull(3, java.sql.Types.VARCHAR);
            } else {
                pstmt.setString(3, label);
            }
            if (title == null) {
                pstmt.setNull(4, java.sql.Types.VARCHAR);
            } else {
                pstmt.setString(4, title);
            }
            
            pstmt.executeUpdate();
            pstmt.close();
            
            saved = true;
            modified = false;
            
            // Retrieve index of the inserted item
            String sqlCount = StringDecoder.decode("");
            // A separate statement on the same connection fetches the new row's index before the
            // commit, while the insert is still in the open transaction.
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(sqlCount);
            // If the query returns no row, order keeps whatever value it had before.
            if (rs.next()) {
                order = new Integer(rs.getInt(1));
            }
            rs.close();
            statement.close();
            
            rank = order;
            
            // Commit first, then restore auto commit so later calls on this connection behave
            // normally.
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException ex) {
            // Rolls back the insert and restores auto commit before rethrowing, so the connection
            // is not left in manual commit mode.
            connection.rollback();
            connection.setAutoCommit(true);
            throw ex;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex1) {
            }
        }
        // Every path that gets here returns true; failures come out as exceptions.
        return true;
    }
    
    public boolean isSaved() {
        return saved;
    }
    
    /**
     * Overwrites the four data fields, then inserts them as a new row, returning save's result.
     */
    public boolean setValues(Integer size, String desc, String anm, String title) throws SQLException {
        
        this.size = size;
        this.description = desc;
        this.label = anm;
        this.title = title;
        
        return save();
    }
    
    /**
     * Writes the four data fields back using the update SQL, with the key at parameter 5.
     */
    public boolean update() throws SQLException {
                 
        if (detached) {
            return false;
        }
        
        PreparedStatement pstmt = null;
        if (connection == null) {
            return false;
        }

        try {
            if ( updateSql == null) {
				updateSql = buildUpdateSql();
			}
            pstmt = connection.prepareStatement( updateSql );
            if ( size == null ) {
                pstmt.setNull( 1, java.sql.Types.INTEGER );
            } else {
                pstmt.setInt( 1, size );
            }
            if ( description == null ) {
                pstmt.setNull( 2, java.sql.Types.VARCHAR );
            } else {
                pstmt.setString( 2, description );
            }
            if ( label == null ) {
                pstmt.setNull( 3, java.sql.Types.VARCHAR );
            } else {
                pstmt.setString( 3, label );
            }
            if ( title == null ) {
                pstmt.setNull( 4, java.sql.Types.VARCHAR );
            } else {
                pstmt.setString( 4, title );
            }
            
            // The null check on order decides between binding SQL NULL and binding the key value.
            if ( order == null ) {
                pstmt.setNull( 5, java.sql.Types.INTEGER );
            } else {
                pstmt.setInt( 5, rank );
            }
            
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            throw ex;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex1) {
            }
        }
        
        // Keep rank the same as order
        rank = order;
        
        // Marks the record as matching the database once the update has run.
        saved = true;
        modified = false;
        return true;
    }
    
    /**
     * Deletes the row keyed by order and marks the record unsaved; the field values and the
     * modified flag are left as they were.
     */
    public boolean delete() throws SQLException {
        
        if (detached) {
            return false;
        }
        
        PreparedStatement pstmt = null;
        if (connection == null) {
            return false;
        }
        
        if (deleteSql == null) {
			deleteSql = buildDeleteSql();
		}

        try {
            pstmt = connection.prepareStatement(deleteSql);

            if (order == null) {
                pstmt.setNull(1, java.sql.Types.INTEGER);
            } else {
                pstmt.setInt(1, order);
            }

            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            throw ex;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex1) {
            }
        }
        saved = false;
        return true;
    }
}
