/*
 * Wraps a possibly null String as a string-tagged statement argument and binds it to a
 * PreparedStatement parameter.
 */
package com.norberia.business.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

final class DataString extends DataObjectImpl {
	private final String data;

	/**
	 * @return Returns the data.
	 */
	public final String getData() {
		return this.data;
	}
	
	public final String toString() {
		return data;
	}
	
	public final void setData(int index, PreparedStatement statement) throws SQLException {
		// A null value becomes SQL NULL of type VARCHAR, not an empty string.
		if ( getData() == null )
			statement.setNull(index, Types.VARCHAR );
		else
			statement.setString(index, getData());
	}

	/**
	 * @param data
	 */
	public DataString(String data) {
		super();
		super.setDataType(DataWrapper.STRING_TYPE);
		this.data = data;
	}
}
