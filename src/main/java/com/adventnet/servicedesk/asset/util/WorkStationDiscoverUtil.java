/*
 * Looks up one user in Active Directory and returns the requested attributes as string properties.
 * getADUserInfo connects through ADUtil.connect with the given account, searches the subtree under
 * the domain's base DN, copies the attributes of the first hit, and closes the context once the
 * search ends, whether or not it throws. Callers share the single object that getInstance hands
 * out.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.setup.util.ADUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** Reads a domain user's attributes from Active Directory. */
public class WorkStationDiscoverUtil {

    /**
     * Created lazily by getInstance; the class keeps no other state.
     */
    private static WorkStationDiscoverUtil instance = null;

    public static synchronized WorkStationDiscoverUtil getInstance() {
        if (instance == null) {
            instance = new WorkStationDiscoverUtil();
        }
        return instance;
    }

    /**
     * The listed attributes of the user whose sAMAccountName is userName; objectGUID comes as hex.
     * Empty when the directory has no such user.
     */
    public Properties getADUserInfo(String domainName, String server, String userName, String adUser, String adPassword, ArrayList fields) throws Exception {
        Properties props = new Properties();
        InitialDirContext ctx = ADUtil.connect(server, domainName, adUser, adPassword);
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Only the attributes named in fields are requested; an empty list becomes an empty
            // array, which JNDI treats as asking for no attributes.
            sc.setReturningAttributes((String[]) fields.toArray(new String[fields.size()]));
            // userName is passed as the {0} filter argument, so JNDI escapes characters such as *
            // or ( instead of letting them change the filter.
            NamingEnumeration<SearchResult> results = ctx.search(ADUtil.getBaseDN(domainName), "(&(objectClass=user)(sAMAccountName={0}))", new Object[]{userName}, sc);
            // Only the first match is read; any further matches are ignored.
            if (results.hasMore()) {
                NamingEnumeration<? extends Attribute> attrs = results.next().getAttributes().getAll();
                while (attrs.hasMore()) {
                    Attribute attr = attrs.next();
                    // attr.get() returns only the first value, so a multi-valued attribute keeps
                    // just one entry.
                    Object value = attr.get();
                    if (value instanceof byte[]) {
                        StringBuilder hex = new StringBuilder();
                        for (byte b : (byte[]) value) {
                            // Each byte becomes two lowercase hex digits; for example, bytes 0x0A
                            // and 0xFF give "0aff".
                            hex.append(String.format("%02x", b));
                        }
                        value = hex.toString();
                    }
                    if (value != null) {
                        props.put(attr.getID(), value.toString());
                    }
                }
            }
        } finally {
            ctx.close();
        }
        return props;
    }
}
