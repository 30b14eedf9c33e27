package com.adventnet.servicedesk;

/**
 * The project's checked exception. It carries a numeric error code, which callers hand to the
 * error-message lookup, and an optional result object with details for the caller (for example
 * the fields that must be filled before a request may be closed).
 */
public class ServiceDeskException extends Exception {

    private int errorCode = -1;

    private ResultObject resultObj;

    public ServiceDeskException() {
    }

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public ResultObject getResultObj() {
        return resultObj;
    }

    public void setResultObj(ResultObject resultObj) {
        this.resultObj = resultObj;
    }
}
