/*
 * Wraps an int for binding to a prepared-statement parameter, tagged with the integer type code. A
 * primitive cannot be null, so SQL NULL is bound only after the inherited flag is set with
 * setNull(true); otherwise setInt binds the stored value.
 */
package com.norberia.business.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

final class DataInteger extends DataObjectImpl {
    private final int data;
    
    /**
     * @return Returns the data.
     */
    public final int getData() {
        return this.data;
    }
    
    public final String toString() {
        return String.valueOf(data);
    }
    
    public final void setData(int index, PreparedStatement statement) throws SQLException {   
    	if ( isNull()) 
    		statement.setNull(index, Types.INTEGER);
    	else
            statement.setInt(index, getData());
    }
    
    
    /**
     * @param data
     */
    public DataInteger(int data) {
        super();
        super.setDataType(DataWrapper.INTEGER_TYPE);
        this.data = data;
    }
}
