// Stand-in for the maker's persistence framework (not available): marks a column whose values the
// database generates. An instance set as a row's value stands for the key the database will give
// that row; on add, the generated key replaces it wherever the same instance is set.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Serializable {
    private String generatorName;

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public String toString() {
        return "<generated " + generatorName + ">";
    }
}
