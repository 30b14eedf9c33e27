// Stand-in for the maker's licence library (not here): an unregistered installation that holds no key.
package com.adventnet.tools.prevalent;

import java.util.Date;

public final class Vendee {

    private static final Vendee INSTANCE = new Vendee();

    private Vendee() {
    }

    public static Vendee getInstance() {
        return INSTANCE;
    }

    /** No key, so no evaluation period. */
    public Date getEvaluationExpiryDate() {
        return null;
    }
}
