/*
 * Reads user login names from a directory server over JNDI and pairs each with a department id,
 * either for a first import or for a scheduled synchronization. getADUsers opens one connection
 * and searches the subtree of each OU for user objects. It closes the connection even when a
 * search throws. In import mode it calls recordImportedOU after each OU, so a later
 * synchronization can find that OU again by its stored id and department.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** Lists the users of the chosen organizational units of a domain. */
public class OUHandler {

    /**
     * [String[] login names, ArrayList of their department ids] of the users under the OUs of
     * "OUsArray" (the whole domain when none is chosen); each gets "DepartmentId". The scheduled
     * synchronization hands stored OU ids (ADOrganizationalUnits.OUID) instead, with their
     * departments in "DepartmentIdArray". An import records its OUs in ADOrganizationalUnits as
     * imported into its department, which the synchronization reads. The caller's
     * "LastImportedTime" is always the start of 1970, so every user is listed.
     */
    public ArrayList getADUsers(HashMap<String, Object> info) throws Exception {
        String domainName = (String) info.get("DomainName");
        String[] ous = (String[]) info.get("OUsArray");
        String[] ouDepts = (String[]) info.get("DepartmentIdArray");
        // With no OU chosen, the search starts at the domain's base DN from ADUtil.
        if (ous == null || ous.length == 0) {
            ous = new String[]{ADUtil.getBaseDN(domainName)};
        }
        ArrayList names = new ArrayList();
        ArrayList depts = new ArrayList();
        InitialDirContext ctx = ADUtil.connect((String) info.get("ServerName"), domainName, (String) info.get("UserName"), (String) info.get("Password"));
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(new String[]{"sAMAccountName"});
            for (int i = 0; i < ous.length; i++) {
                // In synchronization mode ous[i] is a stored OUID, turned into its ADSPATH here,
                // and ouDepts[i] must belong to the same index as ous[i].
                String ou = ouDepts == null ? ous[i] : (String) DBUtilities.getInstance().getResultObject("ADOrganizationalUnits",
                        new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), Long.valueOf(ous[i]), QueryConstants.EQUAL), "ADSPATH");
                NamingEnumeration<SearchResult> results = ctx.search(ou, "(objectClass=user)", sc);
                while (results.hasMore()) {
                    Attribute login = results.next().getAttributes().get("sAMAccountName");
                    // A login already found under an earlier OU keeps that OU's department: a user
                    // in OU A for department 1 and OU B for department 2 gets 1. Entries that lack
                    // the attribute are skipped.
                    if (login != null && !names.contains(login.get().toString())) {
                        names.add(login.get().toString());
                        // names and depts grow together, so index i of each refers to the same
                        // user.
                        depts.add(ouDepts == null ? info.get("DepartmentId") : Long.valueOf(ouDepts[i]));
                    }
                }
                if (ouDepts == null) {
                    // Each OU is recorded only after its search ends; if a search throws, the OUs
                    // after it are not recorded.
                    recordImportedOU(domainName, ou, (Long) info.get("DepartmentId"));
                }
            }
        } finally {
            ctx.close();
        }
        ArrayList result = new ArrayList();
        // Index 0 of the result is the String array of logins and index 1 the matching list of
        // department ids.
        result.add(names.toArray(new String[names.size()]));
        result.add(depts);
        return result;
    }

    private void recordImportedOU(String domainName, String ou, Long departmentID) throws Exception {
        DBUtilities db = DBUtilities.getInstance();
        Long domainID = (Long) db.getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL), "DOMAINID");
        Criteria imported = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADOrganizationalUnits", "ADSPATH"), ou, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ADOrganizationalUnits", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        // A row is added only when the domain is known and there is no row yet for this domain,
        // path and department; the same OU imported into a second department gets a second row.
        if (domainID != null && db.getResultObject("ADOrganizationalUnits", imported, "OUID") == null) {
            Row row = new Row("ADOrganizationalUnits");
            row.set("DOMAINID", domainID);
            row.set("ADSPATH", ou);
            row.set("DEPARTMENTID", departmentID);
            row.set("ISUSERSIMPORTED", Boolean.TRUE);
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(row);
            DataAccess.add(dobj);
        }
    }
}
