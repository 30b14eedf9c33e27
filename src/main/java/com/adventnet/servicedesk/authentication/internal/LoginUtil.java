package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.ADUtil;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Domain logins: finding a login that belongs to a domain, checking it against the domain controller, unlocking accounts. */
public class LoginUtil {

    private static LoginUtil instance = null;

    public static synchronized LoginUtil getInstance() {
        if (instance == null) {
            instance = new LoginUtil();
        }
        return instance;
    }

    /**
     * The login name of the AaaLogin row that the criteria find when it belongs to a domain (a login
     * domain, or the domain that its user was imported from), else null.
     */
    public String getADUser(Criteria criteria, String[] names) throws Exception {
        DataObject dobj = DataAccess.get("AaaLogin", criteria);
        if (!dobj.containsTable("AaaLogin")) {
            return null;
        }
        Object domain = dobj.getFirstValue("AaaLogin", "DOMAINNAME");
        DataObject user = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), dobj.getFirstValue("AaaLogin", "USER_ID"), QueryConstants.EQUAL));
        boolean imported = user.containsTable("SDUser") && user.getFirstValue("SDUser", "DOMAIN_ID") != null;
        return !imported && (domain == null || "".equals(domain) || "-".equals(domain)) ? null : (String) dobj.getFirstValue("AaaLogin", "NAME");
    }

    /** Whether the domain controller accepts the password of {domain, login name}. */
    public boolean getNativeAuthForAD(byte[] password, String[] domainAndLogin) {
        try {
            DataObject domain = ADUtil.getInstance().getDomainInfo(domainAndLogin[0]);
            if (!domain.containsTable("SDActiveDirectoryInfo")) {
                return false;
            }
            String server = (String) domain.getFirstValue("SDActiveDirectoryInfo", "SERVER_NAME");
            String pwd = new String(password, StandardCharsets.UTF_8);
            if (pwd.length() == 0) {
                return false;
            }
            ADUtil.connect(server, domainAndLogin[0], domainAndLogin[1], pwd).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlocks the accounts listed under "account_ids" (or the one "account_id"): their lock and
     * bad-login records are removed. Answers the number unlocked under "unlocked".
     */
    public JSONObject unlockAccount(JSONObject json) throws Exception {
        JSONArray ids = json.optJSONArray("account_ids");
        if (ids == null) {
            ids = new JSONArray();
            if (json.has("account_id")) {
                ids.put(json.get("account_id"));
            }
        }
        int count = 0;
        for (int i = 0; i < ids.length(); i++) {
            Long id = Long.valueOf(ids.get(i).toString());
            count += DataAccess.delete("LockedAccountDetails", new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), id, QueryConstants.EQUAL)) > 0 ? 1 : 0;
            DataAccess.delete("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), id, QueryConstants.EQUAL));
        }
        return new JSONObject().put("status", "success").put("unlocked", count);
    }
}
