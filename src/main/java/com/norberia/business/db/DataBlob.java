/*
 * Wraps a JDBC Blob, possibly null, as a statement argument tagged with the blob type code, and
 * binds it to a PreparedStatement parameter on request.
 */
package com.norberia.business.db;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

final class DataBlob extends DataObjectImpl {
    private final Blob data;
    
    /**
     * @return Returns the data.
     */
    public final Blob getData() {
        return this.data;
    }
    
    public final String toString() {
        return "BLOB ";
    }
    
    public final void setData(int index, PreparedStatement statement) throws SQLException {
        // A null blob becomes a typed SQL NULL, since setNull needs the column type.
        if ( getData() == null )
            statement.setNull(index, Types.BLOB );
        else
            statement.setBlob(index, getData());
    }
    
    
    
    /**
     * @param data
     */
    public DataBlob(Blob data) {
        super();
        super.setDataType(DataWrapper.BLOB_TYPE);
        this.data = data;
    }
}
