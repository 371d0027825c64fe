/*
 * Chooses a statement-argument wrapper from the compile-time type of the value, letting outside
 * code build arguments without naming the package-private wrapper classes; each call makes a new
 * one.
 */
package com.norberia.business.db;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Timestamp;

public final class DataFactory {

    /**
     * A bare null literal matches several of these overloads and won't compile; pass a typed
     * variable or a cast.
     */
    public static final DataObject getArg(String data) {
        return new DataString(data);
    }
    
    public static final DataObject getArg(int data) {
        return new DataInteger(data);
    }

    public static final DataObject getArg(Blob data) {
        return new DataBlob(data);
    }
    
    public static final DataObject getArg(byte[] data) {
        return new DataBytes(data);
    }
    
    public static final DataObject getArg(boolean data) {
        return new DataBoolean(data);
    }
    
    public static final DataObject getArg(Timestamp data) {
        return new DataTimeStamp(data);
    }

    public static final DataObject getArg(BigDecimal data) {
        return new DataBigDecimal(data);
    }
}
