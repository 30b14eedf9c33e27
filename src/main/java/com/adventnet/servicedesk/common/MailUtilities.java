/*
 * Reads and writes mail settings kept in the GlobalConfig table and tests the incoming mail server
 * through JavaMail. The smtpAuth flag under category MailSending is read by isSMTPAuthRequired and
 * written by setSMTPAuthentication. The MailProperties rows feed checkAndAddMailProperties.
 * tryFolderConnection reads the IncomingMailServer and MailPortDetails tables, builds session
 * properties, merges the stored ones, connects, and opens INBOX. Each stage that can fail is
 * mapped to its own negative code.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Mail server checks and settings: the trial connection to the incoming mailbox, whether SMTP
 * needs a login, and extra JavaMail properties kept in GlobalConfig (category "MailProperties").
 */
public class MailUtilities {

    /**
     * Created lazily by getInstance; the class holds no other state.
     */
    private static MailUtilities instance = null;

    public static synchronized MailUtilities getInstance() {
        if (instance == null) {
            instance = new MailUtilities();
        }
        return instance;
    }

    /**
     * A null parameter leaves the criteria on category alone, which returns every row of that
     * category.
     */
    private static DataObject globalConfig(String category, String parameter) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
        if (parameter != null) {
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        }
        return DataAccess.get("GlobalConfig", crit);
    }

    public boolean isSMTPAuthRequired() throws Exception {
        DataObject dobj = globalConfig("MailSending", "smtpAuth");
        // Only the exact text "true" counts; a missing row reads as false.
        return dobj.containsTable("GlobalConfig") && "true".equals(dobj.getFirstValue("GlobalConfig", "PARAMVALUE"));
    }

    public void setSMTPAuthentication(boolean required) throws Exception {
        DataObject dobj = globalConfig("MailSending", "smtpAuth");
        // Updates the existing row when one is found and adds one otherwise, so repeated calls
        // keep a single flag row.
        if (dobj.containsTable("GlobalConfig")) {
            dobj.set("GlobalConfig", "PARAMVALUE", String.valueOf(required));
            DataAccess.update(dobj);
        } else {
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", "MailSending");
            row.set("PARAMETER", "smtpAuth");
            row.set("PARAMVALUE", String.valueOf(required));
            dobj.addRow(row);
            DataAccess.add(dobj);
        }
    }

    /** Adds the stored "mail.&lt;protocol&gt;.*" properties to the session properties. */
    public void checkAndAddMailProperties(String protocol, Properties props) throws Exception {
        DataObject dobj = globalConfig("MailProperties", null);
        if (dobj.containsTable("GlobalConfig")) {
            for (Iterator it = dobj.getRows("GlobalConfig"); it.hasNext();) {
                Row row = (Row) it.next();
                String name = (String) row.get("PARAMETER");
                // A name must start with mail.<protocol>., with the protocol lowercased. For
                // example, protocol "IMAPS" takes "mail.imaps.ssl.enable" but not
                // "mail.smtp.auth". Rows whose value is null are skipped.
                if (name != null && name.startsWith("mail." + protocol.toLowerCase() + ".") && row.get("PARAMVALUE") != null) {
                    props.setProperty(name, (String) row.get("PARAMVALUE"));
                }
            }
        }
    }

    /**
     * Opens the configured incoming mailbox once. Answers 1 when it opens; -10 when the settings
     * cannot be read, -20 when the protocol has no provider, -30 when the store does not connect,
     * -31 when the login is refused, -32 when the host is unknown, -40 when the INBOX does not open.
     */
    public int tryFolderConnection() {
        String host;
        String user;
        String password;
        String protocol;
        int port;
        boolean tls;
        try {
            // Null criteria reads the whole table, and only its first row is used. Any failure in
            // this block, such as a missing row or port entry, gives -10.
            DataObject server = DataAccess.get("IncomingMailServer", (Criteria) null);
            Row row = server.getFirstRow("IncomingMailServer");
            host = (String) row.get("HOSTNAME");
            user = (String) row.get("USERNAME");
            password = (String) row.get("USERPWD");
            tls = Boolean.TRUE.equals(row.get("TLS_ENABLED"));
            DataObject portDO = DataAccess.get("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), row.get("PORTID"), QueryConstants.EQUAL));
            // The port entry's type supplies the JavaMail protocol name, lowercased because it is
            // used in property keys and in getStore.
            protocol = ((String) portDO.getFirstValue("MailPortDetails", "EMAILTYPE")).toLowerCase();
            port = ((Number) portDO.getFirstValue("MailPortDetails", "PORT")).intValue();
        } catch (Exception e) {
            return -10;
        }
        Properties props = new Properties();
        // Both limits are 15 seconds, so an unreachable host ends the trial instead of blocking
        // the caller.
        props.setProperty("mail." + protocol + ".connectiontimeout", "15000");
        props.setProperty("mail." + protocol + ".timeout", "15000");
        if (tls) {
            // Removing every "s" turns "imaps" into "imap" and "pop3s" into "pop3", so the
            // STARTTLS key is written under the name without the s.
            props.setProperty("mail." + protocol.replace("s", "") + ".starttls.enable", "true");
        }
        Store store;
        try {
            // Stored properties are added after the defaults, so a stored timeout replaces the
            // 15-second ones.
            checkAndAddMailProperties(protocol, props);
            store = Session.getInstance(props).getStore(protocol);
        } catch (NoSuchProviderException e) {
            return -20;
        } catch (Exception e) {
            return -10;
        }
        try {
            store.connect(host, port, user, password);
        } catch (AuthenticationFailedException e) {
            return -31;
        } catch (MessagingException e) {
            // JavaMail carries the socket error as the next exception. An unknown host there gives
            // -32; any other connect failure gives -30.
            return e.getNextException() instanceof UnknownHostException ? -32 : -30;
        }
        try {
            Folder inbox = store.getFolder("INBOX");
            // The inbox is opened in READ_WRITE mode, and a refusal counts as -40. close(false)
            // expunges nothing.
            inbox.open(Folder.READ_WRITE);
            inbox.close(false);
            return 1;
        } catch (MessagingException e) {
            return -40;
        } finally {
            // Runs on both the success path and the -40 path; every earlier return happens before
            // a connection exists.
            try {
                store.close();
            } catch (MessagingException e) {
                // the trial is over either way
            }
        }
    }
}
