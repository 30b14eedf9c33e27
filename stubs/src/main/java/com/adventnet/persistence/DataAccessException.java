// Stand-in for the maker's persistence framework (not available): a read or write failed; the
// error code is one of ErrorCodes.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private final int errorCode;

    public DataAccessException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
