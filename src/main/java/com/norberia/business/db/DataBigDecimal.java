/*
 * Wraps a BigDecimal so it can be bound to a prepared-statement parameter, tagged with the decimal
 * type code. A null value binds SQL NULL of type DECIMAL instead of calling setBigDecimal.
 */
package com.norberia.business.db;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

final class DataBigDecimal extends DataObjectImpl {
	private final BigDecimal data;

	/**
	 * @return Returns the data.
	 */
	public final BigDecimal getData() {
		return this.data;
	}
	
	public final String toString() {
		return String.valueOf(data);
	}
	
	public final void setData(int index, PreparedStatement statement) throws SQLException {
		if ( getData() == null )
			statement.setNull(index, Types.DECIMAL );
		else
			statement.setBigDecimal(index, getData());
	}
	
	/**
	 * @param data
	 */
	public DataBigDecimal(BigDecimal data) {
		super();
		super.setDataType(DataWrapper.DECIMAL_TYPE);
		this.data = data;
	}
}
