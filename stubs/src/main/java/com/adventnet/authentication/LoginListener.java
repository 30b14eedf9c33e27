// Stand-in for the maker's login framework (not here): what the application is handed after a login.
package com.adventnet.authentication;

import javax.servlet.http.HttpServletRequest;

public interface LoginListener {

    /** Called once a login has succeeded, with the credential already current for the request. */
    void loggedIn(HttpServletRequest request) throws Exception;
}
