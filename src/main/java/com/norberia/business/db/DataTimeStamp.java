/*
 * Wraps a Timestamp for binding to a prepared-statement parameter, tagged with the timestamp type
 * code. A null value binds SQL NULL of type TIMESTAMP; otherwise setTimestamp binds it.
 */
package com.norberia.business.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

final class DataTimeStamp extends DataObjectImpl {
	private final Timestamp data;

	/**
	 * @return Returns the data.
	 */
	public final Timestamp getData() {
		return this.data;
	}
	
	public final String toString() {
		return String.valueOf(data);
	}
	
	public final void setData(int index, PreparedStatement statement) throws SQLException {
		if ( getData() == null )
			statement.setNull(index, Types.TIMESTAMP );
		else
			statement.setTimestamp(index, getData());
	}
	
	/**
	 * @param data
	 */
	public DataTimeStamp(Timestamp data) {
		super();
		super.setDataType(DataWrapper.TIMESTAMP_TYPE);
		this.data = data;
	}
}
