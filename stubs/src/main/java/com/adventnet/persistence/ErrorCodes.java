// Stand-in for the maker's persistence framework (not available): the error codes of
// DataAccessException and the names that callers match them by.
package com.adventnet.persistence;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public final class ErrorCodes {
    public static final int ER_UNKNOWN = 1000;
    public static final int ER_BAD_NULL_ERROR = 1048;
    public static final int ER_DUP_ENTRY = 1062;
    public static final int ER_NO_REFERENCED_ROW = 1216;
    public static final int ER_ROW_IS_REFERENCED = 1217;
    public static final int ER_NO_DATA_EXISTS = 1329;

    private static final Map<Integer, AdventNetErrorCode> CODES = new HashMap<Integer, AdventNetErrorCode>();

    static {
        put(ER_UNKNOWN, "ER_UNKNOWN", "Unknown database error");
        put(ER_BAD_NULL_ERROR, "ER_BAD_NULL_ERROR", "A required value is missing");
        put(ER_DUP_ENTRY, "ER_DUP_ENTRY", "Duplicate entry");
        put(ER_NO_REFERENCED_ROW, "ER_NO_REFERENCED_ROW", "The referenced row does not exist");
        put(ER_ROW_IS_REFERENCED, "ER_ROW_IS_REFERENCED", "The row is referenced by other rows");
        put(ER_NO_DATA_EXISTS, "ER_NO_DATA_EXISTS", "No such data exists");
    }

    private ErrorCodes() {
    }

    private static void put(int code, String name, String message) {
        CODES.put(code, new AdventNetErrorCode(name, message));
    }

    /** The codes by number; "AdventNetErrorCode" is the one map there is. */
    public static Map getErrorCodeMap(String name) {
        return CODES;
    }

    /** The code for a failed JDBC call, from the SQL state that H2 gives. */
    static int codeOf(SQLException e) {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        switch (state) {
            case "23502": return ER_BAD_NULL_ERROR;
            case "23505": return ER_DUP_ENTRY;
            case "23506": return ER_NO_REFERENCED_ROW;
            case "23503": return ER_ROW_IS_REFERENCED;
            default: return ER_UNKNOWN;
        }
    }

    public static class AdventNetErrorCode {
        private final String errorString;
        private final String errorMessage;

        AdventNetErrorCode(String errorString, String errorMessage) {
            this.errorString = errorString;
            this.errorMessage = errorMessage;
        }

        public String getErrorString() {
            return errorString;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
