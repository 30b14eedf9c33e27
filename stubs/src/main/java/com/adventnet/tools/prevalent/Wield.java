// Stand-in for the maker's licence library (not here): an unregistered installation that holds no key.
// Nothing it answers lets a licence, trial or expiry check pass.
package com.adventnet.tools.prevalent;

public final class Wield {

    private static final Wield INSTANCE = new Wield();

    private Wield() {
    }

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** No licence type: the installation is not registered. */
    public String getLicenseTypeString() {
        return null;
    }

    /** Neither trial (T), free (F) nor registered (R). */
    public String getUserType() {
        return null;
    }

    /** No key, so nobody the licence is issued to. */
    public String getCompanyName() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getProductName() {
        return null;
    }

    /** No key, so no evaluation period either. */
    public String getEvaluationExpiryDate() {
        return null;
    }
}
