package com.norberia.business.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

interface DataObject {

    /**
     * @return Returns the datatype.
     */
    public int getDataType();
    
    /**
     * @param datatype The datatype to set.
     */
    public void setDataType(int datatype);

    public abstract void setData(int index, PreparedStatement statement) throws SQLException;

    public boolean isNull();

    public void setNull(boolean b);
}
