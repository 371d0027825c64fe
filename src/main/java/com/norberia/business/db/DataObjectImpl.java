package com.norberia.business.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class DataObjectImpl implements DataObject {
	private int datatype;
    private boolean isNull;
	    
	/**
	 * @return Returns the datatype.
	 */
	public final int getDataType() {
		return this.datatype;
	}

	/**
	 * @param datatype The datatype to set.
	 */
	public final void setDataType(int datatype) {
		this.datatype = datatype;
	}

	/* (non-Javadoc)
	 * @see com.norberia.business.db.DataObject#setData(int, java.sql.PreparedStatement)
	 */
	public void setData(int index, PreparedStatement statement) throws SQLException {
		// need to implement
	}

    public boolean isNull() {
        return isNull;
    }

    public void setNull(boolean b) {
        isNull = b;
    }
}
