package com.adventnet.servicedesk.server.utils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Facts about this installation: the product's name, release and build, and the folders of its
 * home (jboss.home.dir, which the start-up listener sets).
 */
public class SDDataManager {

    private static final String PRODUCT_NAME = "Support Center";

    private static final String RELEASE_NUMBER = "1.0";

    private static final String BUILD_NUMBER = "1000";

    private static final SDDataManager INSTANCE = new SDDataManager();

    private SDDataManager() {
    }

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public String getProductName() {
        return PRODUCT_NAME;
    }

    public String getProductName(HttpServletRequest request) {
        return PRODUCT_NAME;
    }

    public String getReleaseNumber() {
        return RELEASE_NUMBER;
    }

    public String getBuildNumber() {
        return BUILD_NUMBER;
    }

    /** This is a full installation, not a demonstration build with its restrictions. */
    public boolean isDemoBuild() {
        return false;
    }

    /** The home folder; before the start-up listener has run, the one it will choose. */
    public String getRootDir() {
        String home = System.getProperty("jboss.home.dir");
        return home != null ? home : new File(System.getProperty("sd.home", "home")).getAbsolutePath();
    }

    /** The conf folder of the home, ending with a separator. */
    public String getConfDirectory() {
        return getRootDir() + File.separator + "server" + File.separator + "default" + File.separator + "conf" + File.separator;
    }
}
