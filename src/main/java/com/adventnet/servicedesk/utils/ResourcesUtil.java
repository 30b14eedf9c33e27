package com.adventnet.servicedesk.utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.ServiceDeskException;

/**
 * Shared access to the persistence layer, its transactions and the application's resource bundle
 * (resources/ApplicationResources) in the locale of the logged-in user.
 */
public class ResourcesUtil {

    private static final Logger LOGGER = Logger.getLogger(ResourcesUtil.class.getName());

    private static final String BUNDLE = "resources.ApplicationResources";

    private static final String LOCALE_ATTRIBUTE = ResourcesUtil.class.getName() + ".locale";

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    private final PersistenceRemote persistenceRemote = new PersistenceRemote();

    private final CustomViewManager customViewManager = new CustomViewManager();

    private final Map<Locale, ResourceBundle> bundles = new ConcurrentHashMap<Locale, ResourceBundle>();

    /**
     * The status of the calling thread's transaction. The persistence layer commits each write on
     * its own, so this handle only keeps the status that callers read and check; a rollback does
     * not undo writes already made. A begin replaces a transaction that an earlier request on
     * this thread left open, as the container would have ended it with that request.
     */
    private final ThreadLocal<Integer> transactionStatus = ThreadLocal.withInitial(() -> Status.STATUS_NO_TRANSACTION);

    private final UserTransaction userTransaction = new UserTransaction() {
        public void begin() {
            transactionStatus.set(Status.STATUS_ACTIVE);
        }

        public void commit() throws RollbackException {
            int status = end();
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                throw new RollbackException("The transaction was marked for rollback");
            }
        }

        public void rollback() {
            end();
        }

        public void setRollbackOnly() {
            active();
            transactionStatus.set(Status.STATUS_MARKED_ROLLBACK);
        }

        public int getStatus() {
            return transactionStatus.get();
        }

        public void setTransactionTimeout(int seconds) {
        }

        private int end() {
            int status = active();
            transactionStatus.set(Status.STATUS_NO_TRANSACTION);
            return status;
        }

        private int active() {
            int status = getStatus();
            if (status == Status.STATUS_NO_TRANSACTION) {
                throw new IllegalStateException("No transaction is active in this thread");
            }
            return status;
        }
    };

    private ResourcesUtil() {
    }

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public PersistenceRemote getPersistenceRemote() throws ServiceDeskException {
        return persistenceRemote;
    }

    /** The same persistence access; there is no separate cached layer here. */
    public PersistenceRemote getPurePersistenceRemote() {
        return persistenceRemote;
    }

    public UserTransaction getUserTransaction() {
        return userTransaction;
    }

    public CustomViewManager getCustomViewManager() {
        return customViewManager;
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return persistenceRemote.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return persistenceRemote.update(dataObject);
    }

    public DataObject addViaDA(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    /** The bundle in the locale of the logged-in user. */
    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return getResourceBundle(getLocale(request));
    }

    /**
     * The bundle in the given locale. A key missing from it gives the key itself, which is also
     * what the callers that catch a failed lookup keep, so no page fails on a missing text.
     */
    public ResourceBundle getResourceBundle(Locale locale) {
        return bundles.computeIfAbsent(locale == null ? Locale.getDefault() : locale, KeyFallbackBundle::new);
    }

    private static final class KeyFallbackBundle extends ResourceBundle {

        private final ResourceBundle texts;

        KeyFallbackBundle(Locale locale) {
            texts = ResourceBundle.getBundle(BUNDLE, locale);
        }

        protected Object handleGetObject(String key) {
            if (texts.containsKey(key)) {
                return texts.getObject(key);
            }
            LOGGER.log(Level.FINE, "No text for key {0}", key);
            return key;
        }

        public Enumeration<String> getKeys() {
            return texts.getKeys();
        }
    }

    /**
     * The language the logged-in user chose on the personalize page, else the server's default.
     * It is looked up once per request; if the lookup fails, the default is used.
     */
    public Locale getLocale(HttpServletRequest request) {
        if (request == null) {
            return Locale.getDefault();
        }
        Locale locale = (Locale) request.getAttribute(LOCALE_ATTRIBUTE);
        if (locale == null) {
            HttpSession session = request.getSession(false);
            Long userID = session == null ? null : (Long) session.getAttribute("userID");
            try {
                locale = userID == null ? null : getLocaleFromString(getUserLocale(userID));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Language of user " + userID + " could not be read", e);
            }
            if (locale == null) {
                locale = Locale.getDefault();
            }
            request.setAttribute(LOCALE_ATTRIBUTE, locale);
        }
        return locale;
    }

    /** The stored language of the given user, for work done outside a request; null when none is stored. */
    public Locale getLocale(Long userID) throws Exception {
        return getLocaleFromString(getUserLocale(userID));
    }

    /** "en_US" gives Locale("en", "US"); null or any other shape gives null. */
    public Locale getLocaleFromString(String localeString) {
        if (localeString == null) {
            return null;
        }
        String[] parts = localeString.split("_");
        if (parts.length != 2 || parts[0].length() == 0 || parts[1].length() == 0) {
            return null;
        }
        return new Locale(parts[0], parts[1]);
    }

    /** The user's stored language as "language_COUNTRY", or null when none is stored. */
    public String getUserLocale(Long userID) throws Exception {
        DataObject profile = persistenceRemote.get("AaaUserProfile",
                new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"), userID, QueryConstants.EQUAL));
        if (!profile.containsTable("AaaUserProfile")) {
            return null;
        }
        Row row = profile.getFirstRow("AaaUserProfile");
        String language = (String) row.get("LANGUAGE_CODE");
        String country = (String) row.get("COUNTRY_CODE");
        if (language == null || country == null) {
            return null;
        }
        return language + "_" + country;
    }

    /**
     * The languages a user may choose, code to name: English, which the base bundle holds, and
     * every other locale for which a translated bundle is on the class path.
     */
    public Hashtable setLanguages(HttpServletRequest request) {
        Locale shownIn = getLocale(request);
        Hashtable languages = new Hashtable();
        languages.put(Locale.US.toString(), Locale.US.getDisplayName(shownIn));
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().length() > 0 && locale.getVariant().length() == 0
                    && ResourcesUtil.class.getResource("/resources/ApplicationResources_" + locale + ".properties") != null) {
                languages.put(locale.toString(), locale.getDisplayName(shownIn));
            }
        }
        return languages;
    }

    /** Stores one GlobalConfig value, adding the row when it is not there yet. */
    public void setGlobalConfigDetails(String category, String parameter, String value) throws Exception {
        DataObject config = persistenceRemote.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
        if (config.containsTable("GlobalConfig")) {
            Row row = config.getFirstRow("GlobalConfig");
            row.set("PARAMVALUE", value);
            config.updateRow(row);
            persistenceRemote.update(config);
        } else {
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            config.addRow(row);
            persistenceRemote.add(config);
        }
    }

    /** The user's SDUserProfile row (signature, time zone, formats), or null when none. */
    public Row getSDUserProfileRow(Long userID) throws Exception {
        return getFirstRow("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userID, QueryConstants.EQUAL));
    }

    /** The queue's escalation row of the given category, or null when the queue has none. */
    public Row getQueueEscalationRow(Long queueID, String category) throws Exception {
        return getFirstRow("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), category, QueryConstants.EQUAL)));
    }

    public DataObject getNotificationContentDO(Long departmentID) throws Exception {
        return getForDepartment("NotificationContent", departmentID);
    }

    public DataObject getServiceDefinitionDO(Long departmentID) throws Exception {
        return getForDepartment("ServiceDefinition", departmentID);
    }

    public DataObject getSupportPlanDefinitionDO(Long departmentID) throws Exception {
        return getForDepartment("SupportPlanDefinition", departmentID);
    }

    private DataObject getForDepartment(String table, Long departmentID) throws Exception {
        return persistenceRemote.get(table, new Criteria(Column.getColumn(table, "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
    }

    private Row getFirstRow(String table, Criteria crit) throws Exception {
        DataObject dataObject = persistenceRemote.get(table, crit);
        return dataObject.containsTable(table) ? dataObject.getFirstRow(table) : null;
    }
}
