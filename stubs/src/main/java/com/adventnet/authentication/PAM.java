// Stand-in for the maker's login framework (not here): checks a login name and password against the
// AaaLogin / AaaAccount / AaaAccPassword / AaaPassword tables and answers the user's credential.
package com.adventnet.authentication;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.db.api.RelationalAPI;

public final class PAM {

    public static final String CREDENTIAL = "com.adventnet.authentication.Credential";

    private PAM() {
    }

    /** The credential of the login whose password matches; FailedLoginException otherwise. */
    public static Credential authenticate(String loginName, String password, String service, HttpServletRequest request)
            throws Exception {
        return signIn(loginName, password, false, request);
    }

    /** The credential of a login that the NTLM sign-in service or the domain controller has already identified. */
    static Credential signInIdentified(String loginName, HttpServletRequest request) throws Exception {
        return signIn(loginName, null, true, request);
    }

    private static Credential signIn(String loginName, String password, boolean identified, HttpServletRequest request)
            throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            Long userId = null;
            Long accountId = null;
            try (PreparedStatement ps = con.prepareStatement("SELECT l.USER_ID, a.ACCOUNT_ID, p.PASSWORD, p.SALT FROM AaaLogin l"
                    + " JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID"
                    + " JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID WHERE l.NAME = ?")) {
                ps.setString(1, loginName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (identified || password != null && AuthenticationUtil.getEncryptedPassword(password, rs.getString(4)).equals(rs.getString(3))) {
                            userId = rs.getLong(1);
                            accountId = rs.getLong(2);
                        }
                    }
                }
            }
            if (userId == null) {
                throw new FailedLoginException("Username and/or password provided is wrong");
            }
            Credential credential = new Credential(userId, accountId, loginName);
            if (request != null) {
                request.getSession().setAttribute(CREDENTIAL, credential);
            }
            return credential;
        }
    }
}
