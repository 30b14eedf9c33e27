// Stand-in for the maker's persistence framework (not available): table metadata could not be read or applied.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
