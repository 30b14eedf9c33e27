package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

/**
 * Active Directory domains: the stored settings of a domain, and LDAP connections to its domain
 * controller. A controller written "host:port" is reached on that port, else on 389.
 */
public class ADUtil {

    private static ADUtil instance = null;

    public static synchronized ADUtil getInstance() {
        if (instance == null) {
            instance = new ADUtil();
        }
        return instance;
    }

    /**
     * The domain with its login (DomainLoginInfo, PasswordInfo) and controller (SDActiveDirectoryInfo).
     * A domain not saved yet comes as a new public DomainInfo row (the one the directory login
     * looks for), written with the caller's update.
     */
    public DataObject getDomainInfo(String domainName) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("DomainInfo"));
        sq.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        sq.addSelectColumn(Column.getColumn("DomainLoginInfo", "*"));
        sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        sq.addSelectColumn(Column.getColumn("SDActiveDirectoryInfo", "*"));
        sq.addJoin(new Join("DomainInfo", "DomainLoginInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DomainLoginInfo", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("DomainInfo", "SDActiveDirectoryInfo", new String[]{"DOMAINID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new com.adventnet.ds.query.Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        DataObject domain = DataAccess.get(sq);
        if (!domain.containsTable("DomainInfo")) {
            Row row = new Row("DomainInfo");
            row.set("DOMAINNAME", domainName);
            row.set("ISPUBLIC", Boolean.TRUE);
            domain.addRow(row);
        }
        return domain;
    }

    /** "DC=a,DC=b" of the domain "a.b". */
    public static String getBaseDN(String domainName) {
        return "DC=" + domainName.replace(".", ",DC=");
    }

    /** Binds to the controller as the user (user@domain unless the name is already a full name). */
    public static InitialDirContext connect(String server, String domainName, String user, String password) throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + (server.indexOf(':') > 0 ? server : server + ":389"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, user.indexOf('@') > 0 || user.indexOf('=') > 0 ? user : user + "@" + domainName);
        env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        env.put("java.naming.ldap.attributes.binary", "objectGUID");
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        return new InitialDirContext(env);
    }
}
