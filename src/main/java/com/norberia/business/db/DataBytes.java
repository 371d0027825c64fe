/*
 * Wraps a possibly null byte array as a bytes-tagged statement argument and binds it to a
 * PreparedStatement parameter.
 */
package com.norberia.business.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

final class DataBytes extends DataObjectImpl {
    private final byte[] data;
    
    /**
     * @return Returns the data.
     */
    public final byte[] getData() {
        return this.data;
    }
    
    public final String toString() {
        return "BYTES ";
    }
    
    public final void setData(int index, PreparedStatement statement) throws SQLException {
        // A null array becomes SQL NULL of type BINARY.
        if ( getData() == null )
            statement.setNull(index, Types.BINARY );
        else
            statement.setBytes(index, getData());
    }
    
    
    
    /**
     * @param data
     */
    public DataBytes(byte[] data) {
        super();
        super.setDataType(DataWrapper.BYTES_TYPE);
        // Keeps the caller's array uncopied, so changes made to it before binding are what gets
        // sent.
        this.data = data;
    }
}
