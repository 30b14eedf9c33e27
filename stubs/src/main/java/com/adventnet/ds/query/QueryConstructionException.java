// Stand-in for the maker's persistence framework (not available): a query could not be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
