/*
 * Lists the organizational units of a domain by a JNDI subtree search from its base DN and gives
 * them as text, one distinguished name per line. Each toString call opens and closes a fresh
 * connection, so the list is read again every time the object is shown. A failed read yields a
 * one-line message instead of an exception.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.servicedesk.setup.util.ADUtil;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The organizational units of a domain, offered on the "SelectOU" page before an import; the page
 * shows this object, whose text is the list of OU names.
 */
public class OUImporter {

    private final String domainName;
    private final String serverName;
    private final String userName;
    private final String password;

    public OUImporter(String domainName, String serverName, String userName, String password, String objectType, boolean isRefresh, Long departmentID) {
        this.domainName = domainName;
        this.serverName = serverName;
        this.userName = userName;
        this.password = password;
    }

    private List<String> getOrganizationalUnits() throws Exception {
        List<String> ous = new ArrayList<String>();
        InitialDirContext ctx = ADUtil.connect(serverName, domainName, userName, password);
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // An empty array asks the server for no attributes, since only each entry's name is
            // used.
            sc.setReturningAttributes(new String[0]);
            NamingEnumeration<SearchResult> results = ctx.search(ADUtil.getBaseDN(domainName), "(objectClass=organizationalUnit)", sc);
            while (results.hasMore()) {
                // getNameInNamespace gives the entry's full distinguished name rather than a name
                // relative to the search base.
                ous.add(results.next().getNameInNamespace());
            }
        } finally {
            ctx.close();
        }
        return ous;
    }

    public String toString() {
        try {
            // A domain with no OUs gives the empty string.
            return String.join("\n", getOrganizationalUnits());
        } catch (Exception e) {
            return "Organizational units of " + domainName + " could not be read: " + e.getMessage();
        }
    }
}
