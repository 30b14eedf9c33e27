// Stand-in for the maker's login framework (not here): password hashing, profile, role and service
// ids, accounts and password changes, on the schema's Aaa* tables.
package com.adventnet.authentication.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public final class AuthenticationUtil {

    /** The one service that every account and role belongs to. */
    private static final Long SYSTEM_SERVICE_ID = 1L;

    private AuthenticationUtil() {
    }

    public static Credential getUserCredential() {
        return AuthUtil.getUserCredential();
    }

    /** Lowercase hex SHA-256 of the password followed by its salt. */
    public static String getEncryptedPassword(String password, String salt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((password + (salt == null ? "" : salt)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Long getServiceId(String serviceName) {
        return SYSTEM_SERVICE_ID;
    }

    /** Profiles have no names in the schema: "Profile N" is the profile with id N. */
    public static Long getAccountProfileId(String profileName) {
        return profileId(profileName);
    }

    public static Long getPasswordProfileId(String profileName) {
        return profileId(profileName);
    }

    private static Long profileId(String profileName) {
        return Long.valueOf(profileName.replaceAll("\\D", ""));
    }

    public static Long getRoleId(String roleName) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?")) {
            ps.setString(1, roleName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /** Adds the user, login, account, password and role rows that the DataObject holds. */
    public static DataObject createUserAccount(DataObject account) throws Exception {
        return DataAccess.add(account);
    }

    /** Sets a new password on the login's account, within the length its password rule allows. */
    public static void changePassword(String loginName, String service, String newPassword) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            Long passwordId = null;
            String salt = null;
            int min = 0;
            int max = Integer.MAX_VALUE;
            try (PreparedStatement ps = con.prepareStatement("SELECT p.PASSWORD_ID, p.SALT, r.MIN_LENGTH, r.MAX_LENGTH FROM AaaLogin l"
                    + " JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID"
                    + " JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID LEFT JOIN AaaPasswordRule r ON r.PASSWDRULE_ID = p.PASSWDRULE_ID"
                    + " WHERE l.NAME = ?")) {
                ps.setString(1, loginName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new PasswordException("No account for the login " + loginName);
                    }
                    passwordId = rs.getLong(1);
                    salt = rs.getString(2);
                    if (rs.getObject(3) != null) {
                        min = rs.getInt(3);
                    }
                    if (rs.getObject(4) != null) {
                        max = rs.getInt(4);
                    }
                }
            }
            if (newPassword == null || newPassword.length() < min || newPassword.length() > max) {
                throw new PasswordException("The password must have " + min + " to " + max + " characters");
            }
            try (PreparedStatement ps = con.prepareStatement("UPDATE AaaPassword SET PASSWORD = ?, CREATEDTIME = ? WHERE PASSWORD_ID = ?")) {
                ps.setString(1, getEncryptedPassword(newPassword, salt));
                ps.setLong(2, System.currentTimeMillis());
                ps.setLong(3, passwordId);
                ps.executeUpdate();
            }
        }
    }
}
