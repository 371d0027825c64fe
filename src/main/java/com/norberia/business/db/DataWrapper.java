/*
 * Integer tags for the kinds of bindable values; each DataObjectImpl subclass records its tag at
 * construction, so DataInteger, for example, stores 1.
 */
package com.norberia.business.db;

final class DataWrapper {
    public static final int STRING_TYPE = 0;
    public static final int INTEGER_TYPE = 1;
    public static final int LONG_TYPE = 2;
    public static final int BLOB_TYPE = 3;
    public static final int BYTES_TYPE = 4;
    public static final int BOOLEAN_TYPE = 5;
    public static final int TIMESTAMP_TYPE = 6;
    public static final int DECIMAL_TYPE = 7;
}
