// Stand-in for the maker's login framework (not here): the credential of the request being served,
// set by the LoginFilter for the thread that serves it.
package com.adventnet.authentication.util;

import java.nio.charset.StandardCharsets;

import com.adventnet.authentication.Credential;

public final class AuthUtil {

    private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<Credential>();

    private AuthUtil() {
    }

    public static Credential getUserCredential() {
        return CURRENT.get();
    }

    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(credential);
        }
    }

    public static byte[] getBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }
}
