/*
 * Wraps a primitive boolean as a statement argument tagged with the boolean type code and binds it
 * to a PreparedStatement parameter.
 */
package com.norberia.business.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

final class DataBoolean extends DataObjectImpl {
    private final boolean data;
    
    /**
     * @return Returns the data.
     */
    public final boolean getData() {
        return this.data;
    }
    
    public final String toString() {
        return Boolean.toString(data);
    }
    
    /**
     * A primitive can't be null, so unlike the other wrappers this never writes SQL NULL.
     */
    public final void setData(int index, PreparedStatement statement) throws SQLException {
        statement.setBoolean(index, getData());
    }
    
    
    /**
     * @param data
     */
    public DataBoolean(boolean data) {
        super();
        super.setDataType(DataWrapper.BOOLEAN_TYPE);
        this.data = data;
    }
}
