/*
 * Serves the admin settings pages as a Struts action. It routes each request on the "action"
 * parameter and on several form fields: the save button text, defaultSettings, logSubmit,
 * headSubmit and from. Depending on these it reads or saves the per-department solution settings,
 * maintains the excluded domain list, copies uploaded login and header logos to fixed image files,
 * or saves a long list of global settings. Before writing, the solution, domain, logo and main
 * save branches check a permission and forward to AuthError when it is refused. After a write,
 * setForSettings reloads the stored values into the SettingsForm and request attributes, so the
 * page shows what was persisted. The only instance state is a lazily built schedule query, created
 * under synchronized(this).
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.form.SettingsForm;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

/**
 * Struts normally keeps one Action instance and calls execute from many request threads at once,
 * so the only instance field, sql, is created under a lock; every other value lives in locals, the
 * request, the session or the form bean.
 */
public class SettingsAction extends Action {

    private static Logger logger = Logger.getLogger(SettingsAction.class.getName());
    /**
     * Chunk size for copying an uploaded logo: both the BufferedInputStream and the byte array use
     * it, so each read moves at most 1024 bytes.
     */
    private static final int BUF_LEN = 1024;
    /**
     * Query for the Periodic row of the AD synchronization schedule. It is built once by
     * createSQLforPeriodicSchedule, inside a synchronized block, the first time setForSettings
     * needs it, and every later call reuses it.
     */
    private SelectQueryImpl sql = null;

    /**
     * Dispatch order matters. The four "action" values are checked first and each returns early.
     * Next come the logo page requests (from), then the donotsave copy-back, then showSettings.
     * After that, disableFA, logSubmit, headSubmit and the save button are tried in that order,
     * and the final else shows the settings list.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, " Inside SettingsAction .......... ");
        // Set before any branch, so every forward and even the JSON path carry the localized admin
        // header label.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

        SettingsForm settings = (SettingsForm) form;
        String save = settings.getSave();
        logger.log(Level.INFO, "save In settings" + save);
        String logSubmit = settings.getLogSubmit();
        String headSubmit = settings.getHeadSubmit();

        // Only the values "donotsave" and "save" steer the flow below; any other value, including
        // null, falls through to the remaining checks.
        String defaultSetting = settings.getDefaultSettings();
        logger.log(Level.INFO, "defaultSetting:" + defaultSetting);

        String action = request.getParameter("action");
        String from = request.getParameter("from");
        logger.log(Level.INFO, "from in SETT:" + from);
        logger.log(Level.INFO, " Action is {0}", action);

        // Reads three values from the department's DefaultConfigValue row and passes them to the
        // page as one JSONObject, for example
        // {"showComments":"true","showRating":"false","commentOrder":"desc"}, with the two flags
        // turned into strings.
        if (action != null && "showSolSettings".equals(action)) {
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            Boolean showComments = (Boolean) ServiceDeskUtil.getInstance().getDefaultConfigValue(departmentID, "SHOWSOLCOMMENTS");
            Boolean showRating = (Boolean) ServiceDeskUtil.getInstance().getDefaultConfigValue(departmentID, "SHOWSOLRATING");
            String solCommentsOrder = (String) ServiceDeskUtil.getInstance().getDefaultConfigValue(departmentID, "SOL_COMMENTS_SORTTYPE");
            JSONObject json = new JSONObject();
            json.put("showComments", showComments.toString());
            json.put("showRating", showRating.toString());
            json.put("commentOrder", solCommentsOrder);
            request.setAttribute("settings", json);
            request.setAttribute("task", "solsettings");
            return mapping.findForward("solSettingsPage");
        } else if (action != null && "saveSolSettings".equals(action)) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "SDAdmin")) {
                return mapping.findForward("AuthError");
            }
            String value = "Success";
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            request.setAttribute("task", "solsettings");
            // The HTML summary is built before the database write, so the system log below
            // receives it even when the update fails later.
            StringBuffer errMsg = new StringBuffer();
            String cause = "Not Defined";
            try {
                String items = request.getParameter("items");
                // items must be a JSON object with string keys showComments, showRating and
                // commentOrder; a missing key or bad JSON throws inside the try, and the reply
                // becomes "Exception" with the error text as cause.
                JSONObject json = new JSONObject(items);
                String showComments = json.getString("showComments");
                String showRating = json.getString("showRating");
                String solCommentsOrder = json.getString("commentOrder");
                // Only the exact string "true" turns a flag on, so "TRUE", "1" or "yes" are all
                // saved as false.
                boolean showSolComments = "true".equals(showComments);
                boolean showSolRating = "true".equals(showRating);
                // The same two-character marker, doubled, starts each detail line in this summary
                // and in the main save summary further down.
                String tab = "#@";
                String _2Tabs = tab + tab;
                errMsg.append("<b>Solution Settings Information:</b> <br/>");
                errMsg.append("<br/>").append(_2Tabs).append("Solution Rating - ").append(showSolRating ? "enable" : "disable");
                errMsg.append("<br/>").append(_2Tabs).append("Solution Comments - ").append(showSolComments ? "enable" : "disable");
                // Any order other than the exact "desc" is described as Oldest first, although the
                // raw value itself is what gets stored.
                errMsg.append("<br/>").append(_2Tabs).append("Comments Sort Option - ").append("desc".equals(solCommentsOrder) ? "Newest first" : "Oldest first");
                // The query is limited to the current department's row and selects CONFIGID
                // together with the three columns that are changed.
                SelectQueryImpl sq = new SelectQueryImpl(new Table("DefaultConfigValue"));
                sq.addSelectColumn(Column.getColumn("DefaultConfigValue", "SHOWSOLCOMMENTS"));
                sq.addSelectColumn(Column.getColumn("DefaultConfigValue", "SHOWSOLRATING"));
                sq.addSelectColumn(Column.getColumn("DefaultConfigValue", "CONFIGID"));
                sq.addSelectColumn(Column.getColumn("DefaultConfigValue", "SOL_COMMENTS_SORTTYPE"));
                sq.setCriteria(new Criteria(Column.getColumn("DefaultConfigValue", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
                DataObject configDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                logger.log(Level.FINE, "currDO : {0}", configDO);
                // When the department has no DefaultConfigValue row, nothing is written, yet the
                // reply stays "Success" because no exception occurred.
                if (!configDO.isEmpty()) {
                    configDO.set("DefaultConfigValue", "SHOWSOLCOMMENTS", showSolComments);
                    configDO.set("DefaultConfigValue", "SHOWSOLRATING", showSolRating);
                    configDO.set("DefaultConfigValue", "SOL_COMMENTS_SORTTYPE", solCommentsOrder);
                    ResourcesUtil.getInstance().getPersistenceRemote().update(configDO);
                }
            } catch (Exception e) {
                value = "Exception";
                cause = e.toString();
            }
            // Logged on both outcomes: cause stays "Not Defined" on success and holds the
            // exception's toString on failure.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Solution Settings", errMsg.toString(), cause, 2, 2);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(value);
            // Closing the writer completes the response, which is why execute returns null instead
            // of a forward.
            out.close();
            return null;
        } else if ("openDomainListPage".equals(action)) {
            logger.log(Level.INFO, " Inside openDomainListPage");
            Hashtable excludeDomains = ServiceDeskUtil.getInstance().getExcludeDomainList();
            request.setAttribute("domainList", excludeDomains);
            logger.log(Level.INFO, " returning from openDomainListPage");
            return mapping.findForward("domainPage");
        } else if ("addDomainName".equals(action)) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }

            // The domain is taken from the raw query string rather than getParameter. Example:
            // "action=addDomainName&domain=a%2Bb.com" splits into two pieces, the second starts
            // with "domain", split("=", 2) yields "a%2Bb.com", and decoding gives "a+b.com".
            String queryString = request.getQueryString();
            String[] domainEN = queryString.split("&");
            String domainName = null;
            // Every piece whose name starts with "domain" matches, and the last match wins; if
            // none matches, domainName stays null and is inserted as it is.
            for (int count = 0; count < domainEN.length; count++) {
                if (domainEN[count].startsWith("domain")) {

                    // The limit of 2 keeps any further "=" inside the value; URLDecoder then turns
                    // "+" into a space and %xx sequences into UTF-8 characters.
                    domainName = URLDecoder.decode(domainEN[count].split("=", 2)[1], "UTF-8");
                }
            }
            // insertRecord takes a column-name to value map; only DOMAINNAME is supplied.
            Hashtable ht = new Hashtable<String, String>();
            ht.put("DOMAINNAME", domainName);
            DBUtilities.getInstance().insertRecord("ExcludedDomainNameList", ht);
            // The list is read again after the insert so the returned fragment, domainPageList,
            // shows the new entry.
            Hashtable excludeDomains = ServiceDeskUtil.getInstance().getExcludeDomainList();
            request.setAttribute("domainList", excludeDomains);
            return mapping.findForward("domainPageList");
        } else if ("deleteDomainName".equals(action)) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }
            // Without domainID nothing is deleted but the list is still returned; a non-numeric
            // value throws NumberFormatException from the Long constructor and leaves execute.
            String domainID = request.getParameter("domainID");
            if (domainID != null) {
                Criteria cr1 = new Criteria(Column.getColumn("ExcludedDomainNameList", "DOMAINID"), new Long(domainID), QueryConstants.EQUAL);
                DBUtilities.getInstance().deleteRecord(cr1);
            }
            Hashtable excludeDomains = ServiceDeskUtil.getInstance().getExcludeDomainList();
            request.setAttribute("domainList", excludeDomains);
            return mapping.findForward("domainPageList");
        }
        // Marks the remaining settings views; the solution branches above use "solsettings"
        // instead.
        request.setAttribute("task", "settings");

        // Only the presence of disableFA matters: any value, even an empty one, selects the
        // disable branch below.
        String disableFA = request.getParameter("disableFA");
        HttpSession session = request.getSession();
        // The localized "Save" label; the main save branch runs only when the submitted save field
        // equals this text in the request's locale.
        String saveStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.save");
        // Language and department lists are published for every path that reaches here; a failure
        // to load departments is only logged, so the page still renders without them.
        ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request), request, "languageArrayList");
        try {
            ServiceDeskUtil.getAsArrayList(ServiceDeskUtil.getInstance().getAllActiveDepartments(), request, "departmentArrayList");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting all active departments : " + e);
        }

        // from=LoginLogo or HeaderLogo opens the image upload page, and the InsertImage attribute
        // tells that page which logo is being replaced.
        if ("LoginLogo".equals(from)) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }
            request.setAttribute("InsertImage", "LoginLogo");
            return mapping.findForward("insertImage");
        } else if ("HeaderLogo".equals(from)) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }
            request.setAttribute("InsertImage", "HeaderLogo");
            return mapping.findForward("insertImage");
        } else if ("donotsave".equals(defaultSetting)) {
            logger.log(Level.INFO, "INSIDE defaultSetting:");

            String dns = settings.getDnsName();
            String dnsName1 = settings.getDnsName1();
            String peopleShow = settings.getPeopleShow();
            String costShow = settings.getCostShow();
            String currency = settings.getCurrency();
            String showFreeAnswers = settings.getShowFreeAnswers();
            String taskShow = settings.getTaskShow();
            String reqInformation = settings.getReqInformation();
            String custInformation = settings.getCustInformation();
            String reqSearch = settings.getReqSearch();

            String autoTicketConfigure = settings.getAutoTicketConfigure();
            String loginAccount = settings.getLoginAccount();
            String incomingAttSize = settings.getIncomingAttSize();
            String outgoingAttSize = settings.getOutgoingAttSize();

            String productDisplayMode = settings.getProductDisplayMode();
            String loginAuto = settings.getLoginAuto();
            String forumEmail = settings.getForumEmail();
            String reqdetail = settings.getReqDetail();
            String loginShow = settings.getLoginShow();
            String defaultDepartment = settings.getDefaultDepartment();
            String peopleShowForTech = settings.getPeopleShowForTech();
            String withoutAccSol = settings.getWithoutAccSol();
            String woaccTemplate = settings.getWoaccTemplate();
            String convFeatureSettings = settings.getConvFeatureSettings();
            String isADSync = settings.getIsADSync();
            String synchronizeInDays = settings.getSynchronizeInDays();
            String saveADSync = settings.getSaveADSync();
            String addRequestSettings = settings.getAddRequestSettings();
            String showSolutions = settings.getShowSolutions();
            String showReports = settings.getShowReports();
            String dateFormat = settings.getDateFormat();
            String timeFormat = settings.getTimeFormat();
            String deptFeatureSettings = settings.getDepartmentFeatureSettings();
            String contactSugSol = settings.getContactSugSol();
            String supportRepSugSol = settings.getSupportRepSugSol();
            String userToAccAutoAssign = settings.getUserToAccAutoAssign();
            String autoAccountAddition = settings.getAutoAccountAddition();
            String autoAssignNotificaion = settings.getAutoAssignNotificaion();
            String autoAssignNotifyList = settings.getAutoAssignNotifyList();
            String selectedAutoAssignNotifyList = settings.getSelectedAutoAssignNotifyList();
            String onHoldToOpenSetting = settings.getOnHoldToOpenSetting();
            String closedReqReOpenSetting = settings.getClosedReqReOpenSetting();
            String reOpenConfiguration = settings.getReOpenConfiguration();
            String attachmentPath = settings.getAttachmentPath();

            // Setters run in the same order as the getters above; adding a new form field here
            // needs both a get and a set, or it will be left out of this copy-back.
            settings.setDnsName(dns);
            settings.setDnsName1(dnsName1);
            settings.setPeopleShow(peopleShow);
            settings.setCostShow(costShow);
            settings.setCurrency(currency);

            settings.setShowFreeAnswers(showFreeAnswers);
            settings.setTaskShow(taskShow);
            settings.setReqInformation(reqInformation);
            settings.setCustInformation(custInformation);
            settings.setReqSearch(reqSearch);
            settings.setLogSubmit(logSubmit);
            settings.setAutoTicketConfigure(autoTicketConfigure);
            settings.setLoginAccount(loginAccount);

            settings.setIncomingAttSize(incomingAttSize);
            settings.setOutgoingAttSize(outgoingAttSize);

            settings.setProductDisplayMode(productDisplayMode);
            settings.setLoginAuto(loginAuto);
            settings.setForumEmail(forumEmail);
            settings.setReqDetail(reqdetail);
            settings.setLoginShow(loginShow);
            settings.setDefaultDepartment(defaultDepartment);
            settings.setPeopleShowForTech(peopleShowForTech);
            settings.setWithoutAccSol(withoutAccSol);
            settings.setWoaccTemplate(woaccTemplate);
            settings.setConvFeatureSettings(convFeatureSettings);
            settings.setDepartmentFeatureSettings(deptFeatureSettings);
            settings.setIsADSync(isADSync);
            settings.setSynchronizeInDays(synchronizeInDays);
            settings.setSaveADSync(saveADSync);
            settings.setAddRequestSettings(addRequestSettings);
            settings.setShowSolutions(showSolutions);
            settings.setShowReports(showReports);
            settings.setDateFormat(dateFormat);
            settings.setTimeFormat(timeFormat);
            settings.setContactSugSol(contactSugSol);
            settings.setSupportRepSugSol(supportRepSugSol);
            settings.setUserToAccAutoAssign(userToAccAutoAssign);
            settings.setAutoAccountAddition(autoAccountAddition);
            settings.setAutoAssignNotificaion(autoAssignNotificaion);
            settings.setAutoAssignNotifyList(autoAssignNotifyList);
            settings.setSelectedAutoAssignNotifyList(selectedAutoAssignNotifyList);
            settings.setOnHoldToOpenSetting(onHoldToOpenSetting);
            settings.setClosedReqReOpenSetting(closedReqReOpenSetting);
            settings.setReOpenConfiguration(reOpenConfiguration);
            settings.setAttachmentPath(attachmentPath);
        }

        // Loads the stored values for editing; an exception from setForSettings becomes a failure
        // message while the settings page is still shown.
        if ("showSettings".equals(action)) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }
            try {
                setForSettings(request, form);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            return mapping.findForward("showSettingsPage");
        }

        // Stores "false" for the free answers link and then reloads. Each step has its own try, so
        // the reload and forward still happen when the write fails.
        if (disableFA != null) {
            try {
                setShowFreeAnswers("false");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings " + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            try {
                setForSettings(request, form);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            return mapping.findForward("showSettingsList");
        } else if (logSubmit != null && !logSubmit.equals("")) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }

            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            InputStream stream = null;

            try {
                logger.log(Level.INFO, " Inside Log Submit .......... ");
                FormFile file = settings.getLogBrowse();
                System.out.println("File:" + file);
                String fileName = ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "Custom_LoginLogo.gif";
                System.out.println("Path.................:" + fileName);
                // Any exception from reading the upload or opening the target file goes to the
                // catch below and becomes the loginLogo failure message; LoginImage is then not
                // set.
                stream = file.getInputStream();
                System.out.println("Stream.................:" + stream);
                fos = new FileOutputStream(fileName);
                bis = new BufferedInputStream(stream, BUF_LEN);
                byte[] bufr = new byte[BUF_LEN];
                int c = 0;
                int br = 0;
                // read returns up to BUF_LEN bytes, or -1 at end of stream. A 2500-byte image is
                // read as 1024, 1024 and 452 bytes, then -1; only the c bytes actually read are
                // written each time, and br ends at 2500.
                while (((c = bis.read(bufr, 0, BUF_LEN)) != -1)) { //reads bytes of data
                    fos.write(bufr, 0, c);
                    br += c;
                }
                fos.flush(); // flush the content of stream
                settings.setLogBrowse(file);
                // Set only after the whole copy succeeded, so the upload page can tell that a new
                // login image exists.
                request.setAttribute("LoginImage", "present");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.loginLogo"), true);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
                }
                try {
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
                }
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
                }

            }
            // Reloads the settings, then returns to the upload page rather than the settings list.
            try {
                setForSettings(request, form);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            return mapping.findForward("insertImage");

        } else if (headSubmit != null && !headSubmit.equals("")) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }
            FileOutputStream fosh = null;
            BufferedInputStream bish = null;
            InputStream streamh = null;
            try {
                logger.log(Level.FINE, " Inside HeadSubmit .......... ");
                FormFile fileh = settings.getHeadBrowse();
                System.out.println("headfile..................:" + fileh);
                String filehName = ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "Custom_HeadLogo.gif";
                System.out.println("headPath..............:" + filehName);
                streamh = fileh.getInputStream();
                fosh = new FileOutputStream(filehName);
                bish = new BufferedInputStream(streamh, BUF_LEN);
                byte[] bufrh = new byte[BUF_LEN];
                int d = 0;
                int bd = 0;
                while (((d = bish.read(bufrh, 0, BUF_LEN)) != -1)) { //reads bytes of data
                    fosh.write(bufrh, 0, d);
                    bd += d;
                }
                // Clearing headSubmit means the form bean no longer carries the value that selects
                // this branch.
                settings.setHeadSubmit(null);
                request.setAttribute("HeaderImage", "present");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while HEAD LOGO  settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.headLogo"), true);
            } finally {
                try {
                    if (fosh != null) {
                        fosh.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.outputStream"), true);
                }
                try {
                    if (bish != null) {
                        bish.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.bufferedStream"), true);
                }
                try {
                    if (streamh != null) {
                        streamh.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception while LOG LOGO settings ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.inputStream"), true);
                }

            }
            try {
                setForSettings(request, form);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            return mapping.findForward("insertImage");
        } else if ((saveStr.equals(save) && "save".equals(defaultSetting))) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }
            StringBuffer errMsg = new StringBuffer();
            // typeInfo becomes 2 only when both DNS entries were stored without an exception.
            int typeInfo = 1;
            String cause = "Not Defined";
            logger.log(Level.INFO, "Inside SAve");
            // Clears the button value on the bean once the save has started.
            settings.setSave(null);

            String dnsName1 = settings.getDnsName1();
            String languageDiv = settings.getLanguageDiv();
            String requestDiv = settings.getRequestDiv();
            String userAddImportDiv = settings.getUserAddImportDiv();
            String contactDiv = settings.getContactDiv();
            String supportRepDiv = settings.getSupportRepDiv();
            String businessUnitDiv = settings.getBusinessUnitDiv();
            String logoDiv = settings.getLogoDiv();
            String taskSOpt = settings.getTaskSyncOpt();
            String eventSOpt = settings.getEventSyncOpt();
            String otherSettingsDiv = settings.getOtherSettingsDiv();
            String outlookDiv = settings.getOutlookDiv();

            // The submitted section values go into the session under the same names, except that
            // the task and event sync options are stored as TaskSyncDiv and EventSyncDiv, so later
            // requests in the session can read them.
            session.setAttribute("languageDiv", languageDiv);
            session.setAttribute("requestDiv", requestDiv);
            session.setAttribute("userAddImportDiv", userAddImportDiv);
            session.setAttribute("contactDiv", contactDiv);
            session.setAttribute("supportRepDiv", supportRepDiv);
            session.setAttribute("businessUnitDiv", businessUnitDiv);
            session.setAttribute("logoDiv", logoDiv);
            session.setAttribute("TaskSyncDiv", taskSOpt);
            session.setAttribute("EventSyncDiv", eventSOpt);
            session.setAttribute("otherSettingsDiv", otherSettingsDiv);
            session.setAttribute("outlookDiv", outlookDiv);

            errMsg.append("Settings information : <br/><br/>");
            String errorType = "Success";
            String dnsName = settings.getDnsName();

            logger.log(Level.INFO, "dnsName : {0}", dnsName);

            // Saves the alias URL in GlobalConfig under SDDnsName/WEB_URL. A value that is blank
            // after trim deletes the stored row and shows the computed web URL. A null value is
            // not treated as blank and goes to the store branch, which adds or updates the row.
            try {
                // r1 carries the category and parameter pair used to look up the existing row; it
                // is also the row handed to deleteRow in the blank case.
                Row r1 = new Row("GlobalConfig");
                r1.set("CATEGORY", "SDDnsName");
                r1.set("PARAMETER", "WEB_URL");
                DataObject serverDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig", r1);
                logger.log(Level.FINE, "serverDO : {0}", serverDO);
                String scheme = request.getScheme();
                System.out.println("scheme1:" + scheme);
                // Example: "   " trims to "", so the stored alias is removed and sdDnsName shows
                // getSDWebUrl instead of the typed value.
                if (dnsName != null && dnsName.trim().equals("")) {
                    if (!serverDO.isEmpty()) {
                        serverDO.deleteRow(r1);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(serverDO);
                    }
                    String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                    request.setAttribute("scheme", scheme);
                    request.setAttribute("sdDnsName", webUrl);
                } else {
                    // No stored row yet means a new row is added with the value; otherwise only
                    // PARAMVALUE of the fetched row is changed and updated.
                    if (serverDO.isEmpty()) {
                        Row nameRow = new Row("GlobalConfig");
                        nameRow.set("CATEGORY", "SDDnsName");
                        nameRow.set("PARAMETER", "WEB_URL");
                        nameRow.set("PARAMVALUE", dnsName);
                        serverDO.addRow(nameRow);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(serverDO);
                        request.setAttribute("scheme", scheme);
                        request.setAttribute("sdDnsName", dnsName);
                    } else {
                        serverDO.set("GlobalConfig", "PARAMVALUE", dnsName);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(serverDO);
                        request.setAttribute("scheme", scheme);
                        request.setAttribute("sdDnsName", dnsName);
                    }
                }



                // Same add, update or delete rule for the logout URL (SDDnsName1/WEB_URL1). In the
                // blank case the displayed fallback comes from getSDWebUrl1(request), and the
                // scheme attribute is not set again.
                Row r2 = new Row("GlobalConfig");
                r2.set("CATEGORY", "SDDnsName1");
                r2.set("PARAMETER", "WEB_URL1");
                DataObject serverDO1 = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig", r2);
                if (dnsName1 != null && dnsName1.trim().equals("")) {
                    if (!serverDO1.isEmpty()) {
                        serverDO1.deleteRow(r2);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(serverDO1);
                    }
                    String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                    String webUrl1 = ServiceDeskUtil.getInstance().getSDWebUrl1(request);
                    System.out.println("webUrl1:" + webUrl1);
                    request.setAttribute("sdDnsName1", webUrl1);
                } else {
                    if (serverDO1.isEmpty()) {
                        Row nameRow = new Row("GlobalConfig");
                        nameRow.set("CATEGORY", "SDDnsName1");
                        nameRow.set("PARAMETER", "WEB_URL1");
                        nameRow.set("PARAMVALUE", dnsName1);
                        serverDO1.addRow(nameRow);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(serverDO1);
                        request.setAttribute("sdDnsName1", dnsName1);
                    } else {
                        serverDO1.set("GlobalConfig", "PARAMVALUE", dnsName1);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(serverDO1);
                        request.setAttribute("sdDnsName1", dnsName1);
                    }
                }
                typeInfo = 2;

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }
            boolean isMoved = false;

            String attachmentPath = settings.getAttachmentPath();
            logger.log(Level.INFO,"checking attachment Path :::::::: {0}",attachmentPath);
            // Rewrites each "..\" into "\..": for example "..\files" becomes "\..files". The
            // default path gets the same rewrite below, so the two can be compared as equal
            // strings.
            attachmentPath = attachmentPath.replace("..\\", "\\..");
            logger.log(Level.INFO,"The attachment path from UI : {0}",attachmentPath);
            // The path currently in use, captured before anything changes; it decides both the
            // fallback and whether files must be copied.
            String oldPath = ServiceDeskUtil.getInstance().getAttachmentPath();
            
            logger.log(Level.INFO, "old attachmentpath is : {0}", oldPath);
            try {
                Criteria globalConfigCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FileAttachment", QueryConstants.EQUAL);
                Criteria globalConfigCrit2 = globalConfigCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Attachment_Path", QueryConstants.EQUAL));
                DataObject dob1 = DataAccessUtil.getInstance().get("GlobalConfig", globalConfigCrit2);
                Row globalConfigRow1 = dob1.getRow("GlobalConfig", globalConfigCrit2);
                String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
                defaultAttachmentPath = defaultAttachmentPath.replace("..\\", "\\..");
                // Probes the path: it must exist and mkdirs must create a fresh checkForPresence
                // folder inside it, which is then removed. If that folder already exists, mkdirs
                // returns false and the path is treated as unusable.
                File attachmentPathFile = new File(attachmentPath);
                String testFile = "checkForPresence";
                File checkIfPresent = new File(attachmentPath + File.separator + testFile);
                if(attachmentPathFile.exists() && checkIfPresent.mkdirs()){
                    checkIfPresent.delete();
                    logger.log(Level.SEVERE, " Path is present and available for saving the attachments.",testFile);
                    // Only a usable path that differs from the server home directory sets up the
                    // move-attachments schedule; a scheduling failure goes to the error log and
                    // does not stop the path from being saved.
                    if (!attachmentPath.equals(defaultAttachmentPath)) {
                        try {
                            logger.log(Level.INFO, "Setting Move Attachments schedule");
                            AttachmentUtil.getInstance().setMoveAttachemntSchedule();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            logger.log(Level.SEVERE, "Exception while trying for Move Attachment task " + ex);
                            try {
                                ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
                            }
                        }
                    }
                } else if((oldPath != null && oldPath.length() != 0) && (!oldPath.equals(attachmentPath)) && (!oldPath.equals(defaultAttachmentPath))){
                    attachmentPath = oldPath;
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.failure.attachmentpathconfig.oldpath"), false);
                    logger.log(Level.SEVERE, " Path is not accessible for saving the attachments, so it should be in previous path",testFile);
                } else {
                    attachmentPath = defaultAttachmentPath;
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.failure.attachmentpathconfig"), false);
                    logger.log(Level.SEVERE, " Path is not accessible for saving the attachments.",testFile);
                }
                logger.log(Level.INFO, attachmentPath+"old path file attach:" + oldPath);
                // Files move only when the final path differs from a non-empty old path. The old
                // path's fileAttachments folder is copied into the new one, and the old folder is
                // deleted and a system log entry written only when copyDirectory reports success.
                if((oldPath != null && oldPath.length() != 0) && !oldPath.equals(attachmentPath)){
                    File oldPathFile = new File(oldPath+File.separator+"fileAttachments");
                    File destFile = new File(attachmentPath+File.separator+"fileAttachments");
                    isMoved = AttachmentUtil.getInstance().copyDirectory(oldPathFile, destFile);
                    logger.log(Level.INFO,oldPathFile+"moved or not : {0}",isMoved);
                    if(isMoved){
                        SupportZipUtil.deleteDirectoryIfExists(oldPathFile);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal", "Updated attachment Path.", "", 2, 2);  
                    }
                }
                logger.log(Level.INFO, attachmentPath+"old path file attach 1:" + oldPath +""+defaultAttachmentPath);
                // Stores the final decision (the requested, old or default path) even when the
                // copy above did not succeed.
                globalConfigRow1.set("PARAMVALUE", attachmentPath);
                dob1.updateRow(globalConfigRow1);
                logger.log(Level.INFO, "Attahment path row : {0}", globalConfigRow1);
                ResourcesUtil.getInstance().getPersistenceRemote().update(dob1);
                logger.log(Level.INFO, "Updated : {0}", attachmentPath);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving Attachment_Path in settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Network Attachment", "Error while saving the Network Attachment settings.",e.toString(),1,2);
            }

            // From here each setting is saved in its own try block. A failure adds a failure
            // message and sets errorType to "Exception" but never stops the following settings.
            // setGlobalConfigDetails skips null values, leaving the stored value unchanged.
            String TaskShow = settings.getTaskShow();
            logger.log(Level.INFO, "Task Show : {0}", TaskShow);
            try {
                setGlobalConfigDetails("RequesterFeatures", "RequesterTask", TaskShow);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Task ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String reqInformation = settings.getReqInformation();
            String custInformation = settings.getCustInformation();
            logger.log(Level.INFO, "Account Info Show : {0}", reqInformation);
            logger.log(Level.INFO, "Contract Info Show : {0}", custInformation);
            try {
                setGlobalConfigDetails("RequesterFeatures", "AccountInformation", reqInformation);
                setGlobalConfigDetails("RequesterFeatures", "ContractInformation", custInformation);

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Task ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String PeopleShow = settings.getPeopleShow();
            logger.log(Level.INFO, "People Show : {0}", PeopleShow);
            try {
                setGlobalConfigDetails("RequesterFeatures", "RequesterPeople", PeopleShow);

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of PeopleShow ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String PeopleShowForTech = settings.getPeopleShowForTech();
            logger.log(Level.INFO, "People Show Tech: {0}", PeopleShowForTech);
            try {
                setGlobalConfigDetails("TechnicianFeatures", "TechPeople", PeopleShowForTech);

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of PeopleShow ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }


            // loginShowUI is only for the summary: "false" reads as Online and anything else,
            // including null, as Offline. The raw loginShow string is what gets stored.
            String loginShow = settings.getLoginShow();
            logger.log(Level.INFO, "loginShow.......{0}", loginShow);
            String loginShowUI = "Offline";
            if("false".equals(loginShow)){
                loginShowUI = "Online";
            }
            try {
                setGlobalConfigDetails("LoginStatus", "SupportRepLogin", loginShow);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of LoginShow ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String withoutAccSol = settings.getWithoutAccSol();
            String woaccTemplate = settings.getWoaccTemplate();

            // The "template" choice is replaced by the selected template id, so "template" with
            // woaccTemplate "7" stores "7". setForSettings maps any stored value other than
            // alltopics or notopics back to "template" plus that id.
            if ("template".equals(withoutAccSol) && woaccTemplate != null) {
                withoutAccSol = woaccTemplate;
            }
            logger.log(Level.FINE, "finally withoutAccSol.......{0}",withoutAccSol);

            try {
                ServiceDeskUtil.getInstance().setSolutionDetails("UserWithoutAccount", withoutAccSol);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Solution View ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // setDefaultDepartmentDetails treats null or "0" as no change and leaves the stored
            // default department alone.
            String defaultDepartment = settings.getDefaultDepartment();
            logger.log(Level.INFO, "defaultDepartment.......{0}", defaultDepartment);

            try {
                setDefaultDepartmentDetails(defaultDepartment);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Default Department ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String dateFormat = settings.getDateFormat();
            logger.log(Level.INFO, "dateFormat.......{0}", dateFormat);
            String timeFormat = settings.getTimeFormat();
            logger.log(Level.INFO, "timeFormat.......{0}", timeFormat);

            // Date and time share one try, so if the date write throws, the time format is not
            // written.
            try {
                setGlobalConfigDetails("DateAndTimeFormat", "DATE_FORMAT", dateFormat);
                setGlobalConfigDetails("DateAndTimeFormat", "TIME_FORMAT", timeFormat);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Default Department ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String costShow = settings.getCostShow();
            logger.log(Level.INFO, "People Show : {0}", costShow);
            try {

                setGlobalConfigDetails("RequesterFeatures", "RequesterCostDetails", costShow);

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of costShow ", e);

                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }
            // Two form fields collapse into one stored value: "NONE" becomes "EnableLogin" when
            // loginAccount is "EnableLogin" and "RestrictLogin" otherwise. Other choices such as
            // "RejectMail" are stored unchanged, mirroring the split done in setForSettings.
            String autoTicketDet = settings.getAutoTicketConfigure();
            String autoLoginDet = settings.getLoginAccount();

            if ("NONE".equals(autoTicketDet)) {
                if ("EnableLogin".equals(autoLoginDet)) {
                    autoTicketDet = "EnableLogin";
                } else {
                    autoTicketDet = "RestrictLogin";
                }
            }

            logger.log(Level.INFO, "autoTicketDet : {0}", autoTicketDet);

            try {
                if (autoTicketDet != null) {
                    setGlobalConfigDetails("MailTicketCreation", "UnknownRequester", autoTicketDet);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of autoTicketDet ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }


            // The checkbox "true" is stored as "All" and any other non-null value as
            // "RequesterOnly"; null skips the write. setForSettings maps "RequesterOnly" back to
            // "false" and everything else to "true".
            String reqSearch = settings.getReqSearch();
            logger.log(Level.INFO, "ReqSearch : {0}", reqSearch);
            try {
                if (reqSearch != null) {
                    if (reqSearch.equals("true")) {
                        reqSearch = "All";
                    } else {
                        reqSearch = "RequesterOnly";
                    }
                    setGlobalConfigDetails("RequesterFeatures", "RequesterSearch", reqSearch);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Requester List ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // "show" is stored as "ShowTab" and any other non-null value as "ShowAndEdit"; on
            // reload "ShowTab" returns as "show" and anything else as "showandedit".
            String reqdetail = settings.getReqDetail();
            try {
                if (reqdetail != null) {
                    if (reqdetail.equals("show")) {
                        reqdetail = "ShowTab";
                    } else {
                        reqdetail = "ShowAndEdit";
                    }
                    setGlobalConfigDetails("RequesterFeatures", "RequesterDetail", reqdetail);
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings of Requester Detail ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // The chosen locale code, for example "fr_FR", is stored under System/LANGUAGE;
            // setForSettings shows "default" when nothing is stored.
            String chooseLanguage = settings.getChooseLanguage();
            logger.log(Level.INFO, "chooseLanguage : {0}", chooseLanguage);
            try {
                setGlobalConfigDetails("System", "LANGUAGE", chooseLanguage);

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the system language ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Uses the same add-or-update rule as setGlobalConfigDetails, under
            // Other_Solutions/FREEANSWERS_LINK.
            String showFreeAnswers = settings.getShowFreeAnswers();
            logger.log(Level.INFO, "showFreeAnswers : {0}", showFreeAnswers);
            try {
                setShowFreeAnswers(showFreeAnswers);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String currency = settings.getCurrency();
            logger.log(Level.INFO, "Currency : {0}", currency);
            try {
                setDefaultCurrency(currency);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Sizes are stored as the submitted strings; the summary appends " MB" to them.
            String iaz = settings.getIncomingAttSize();
            String oaz = settings.getOutgoingAttSize();
            logger.log(Level.INFO, "Incoming Max Size : {0}", iaz);
            logger.log(Level.INFO, "Outgoing Max Size : {0}", oaz);
            try {
                setGlobalConfigDetails("FileAttachment", "AttachmentSize", iaz);
                setGlobalConfigDetails("FileAttachment", "OutgoingAttachmentSize", oaz);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Login and header logo choices are stored under separate categories; setForSettings
            // shows "Default" when either is missing.
            String showLogLogo = settings.getLogCheck();
            String showHeadLogo = settings.getHeadCheck();
            try {
                setGlobalConfigDetails("SetLoglogo", "LogLogo", showLogLogo);
                setGlobalConfigDetails("SetHeadLogo", "HeadLogo", showHeadLogo);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String pdm = settings.getProductDisplayMode();
            logger.log(Level.INFO, "PrdDispMode : {0}", pdm);
            try {
                setGlobalConfigDetails("ProductList_Display", "For_Request", pdm);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Only the exact "EnableLogin" survives; anything else, null included, becomes
            // "RestrictLogin", so outLook is never null and the AutoLogin write always runs. Task
            // and event sync options are written only when present.
            String outLook = settings.getLoginAuto();
            String taskSyncOpt = settings.getTaskSyncOpt();
            String eventSyncOpt = settings.getEventSyncOpt();
            logger.log(Level.INFO, "outLook : {0}", outLook);
            if ("EnableLogin".equals(outLook)) {
                outLook = "EnableLogin";
            } else {
                outLook = "RestrictLogin";
            }
            try {

                if (outLook != null) {
                    setGlobalConfigDetails("OutLookConfiguration", "AutoLogin", outLook);
                }
                if (taskSyncOpt != null) {
                    setGlobalConfigDetails("OutLookTaskSyncOpt", "TaskSyncOption", taskSyncOpt);
                }
                if (eventSyncOpt != null) {
                    setGlobalConfigDetails("OutLookEventSyncOpt", "EventSyncOption", eventSyncOpt);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of OutLook Configuation ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Normalized to one of two values: only the exact "EnableSolutionSuggest" keeps
            // suggestions on for contacts.
            String contactSolSuggest = settings.getContactSugSol();
            logger.log(Level.INFO, "Contact Solutions Suggestion : {0}", contactSolSuggest);
            if ("EnableSolutionSuggest".equals(contactSolSuggest)) {
                contactSolSuggest = "EnableSolutionSuggest";
            } else {
                contactSolSuggest = "DisableSolutionSuggest";
            }
            try {
                if (contactSolSuggest != null) {
                    setGlobalConfigDetails("SuggestSolutions", "Contact", contactSolSuggest);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Contact Suggest Solutions", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Same two-value rule for support reps, stored under the SupportRep parameter.
            String supportRepSolSuggest = settings.getSupportRepSugSol();
            logger.log(Level.INFO, "SupportReps Solutions Suggestion : {0}", supportRepSolSuggest);
            if ("EnableSolutionSuggest".equals(supportRepSolSuggest)) {
                supportRepSolSuggest = "EnableSolutionSuggest";
            } else {
                supportRepSolSuggest = "DisableSolutionSuggest";
            }
            try {
                if (supportRepSolSuggest != null) {
                    setGlobalConfigDetails("SuggestSolutions", "SupportRep", supportRepSolSuggest);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of SupportRep Suggest Solutions", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Any value other than the exact "EnableConvFeature", null included, is stored as
            // "DisableConvFeature".
            String convFeature = settings.getConvFeatureSettings();
            logger.log(Level.INFO, "convFeature : {0}", convFeature);
            if ("EnableConvFeature".equals(convFeature)) {
                convFeature = "EnableConvFeature";
            } else {
                convFeature = "DisableConvFeature";
            }
            try {
                if (convFeature != null) {
                    setGlobalConfigDetails("NewFeatureConfiguration", "ConversationFeature", convFeature);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Conversation public/private Feature ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Normalized to the strings "true" or "false"; a missing checkbox, which arrives as
            // null, counts as "false".
            String userToAccAutoAssign = settings.getUserToAccAutoAssign();
            logger.log(Level.INFO, "auto asing : {0}", userToAccAutoAssign);
            if ("true".equals(userToAccAutoAssign)) {
                userToAccAutoAssign = "true";
            } else {
                userToAccAutoAssign = "false";
            }
            try {
                if (userToAccAutoAssign != null) {
                    setGlobalConfigDetails("NewFeatureConfiguration", "ContactAutoAssign", userToAccAutoAssign);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Auto-assign ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Same rule as above: only the exact "true" enables automatic account creation.
            String autoAccountAddition = settings.getAutoAccountAddition();
            logger.log(Level.INFO, "auto addition of account: {0}", autoAccountAddition);
            if ("true".equals(autoAccountAddition)) {
                autoAccountAddition = "true";
            } else {
                autoAccountAddition = "false";
            }
            try {
                if (autoAccountAddition != null) {
                    setGlobalConfigDetails("NewFeatureConfiguration", "AccountAutoAddition", autoAccountAddition);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Auto-addition of account ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }
            // The display list of names is only logged; the selected id list and the on/off flag
            // are what populateAutoAssociateNotification stores.
            String autoAssignNotificaion = settings.getAutoAssignNotificaion();
            logger.log(Level.INFO, "Auto-Association notification: {0}", autoAssignNotificaion);

            String autoAssignNotifyList = settings.getAutoAssignNotifyList();
            logger.log(Level.INFO, "Auto-Association notificationList: {0}", autoAssignNotifyList);

            String selectedAutoAssignNotifyList = settings.getSelectedAutoAssignNotifyList();
            logger.log(Level.INFO, "Auto-Association notificationList ID: {0}", selectedAutoAssignNotifyList);
            try {
                populateAutoAssociateNotification(autoAssignNotificaion, selectedAutoAssignNotifyList);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception occured while setting the notification details for auto assign ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // The form choice becomes "true" or "false", and setDepartmentFeatureDetails runs only
            // when that differs from the current state. Example: business units enabled and
            // "DisableDepartmentFeature" submitted gives "false", so DepartmentFeature is set to
            // "changed" and the switch is made.
            String departmentFeature = settings.getDepartmentFeatureSettings();
            logger.log(Level.INFO, "departmentFeature : {0}", departmentFeature);
            if ("EnableDepartmentFeature".equals(departmentFeature)) {
                departmentFeature = "true";
            } else {
                departmentFeature = "false";
            }
            try {
                if (departmentFeature != null) {
                    boolean deptFeature = ServiceDeskUtil.getInstance().isBusinessUnitEnabled();
                    if ((deptFeature && "false".equals(departmentFeature)) || (!deptFeature && "true".equals(departmentFeature))) {
                        request.setAttribute("DepartmentFeature", "changed");
                        ServiceDeskUtil.getInstance().setDepartmentFeatureDetails(departmentFeature, request);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Department Feature ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // Only the exact "EnableContactSearch" keeps contact search on; every other value is
            // stored as "DisableContactSearch".
            String reqSettings = settings.getAddRequestSettings();
            logger.log(Level.INFO, "reqSettings : {0}", reqSettings);
            if ("EnableContactSearch".equals(reqSettings)) {
                reqSettings = "EnableContactSearch";
            } else {
                reqSettings = "DisableContactSearch";
            }
            try {
                if (reqSettings != null) {
                    setGlobalConfigDetails("AddNewRequestSettings", "ContactSearch", reqSettings);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of add new request ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }
            // Normalized to "true" or "false" before saving under RequestFeatures.
            String onHoldToOpenSetting = settings.getOnHoldToOpenSetting();
            logger.log(Level.INFO, "onHoldToOpenSetting : {0}", onHoldToOpenSetting);

            if ("true".equals(onHoldToOpenSetting)) {
                onHoldToOpenSetting = "true";
            } else {
                onHoldToOpenSetting = "false";
            }

            try {
                if (onHoldToOpenSetting != null) {
                    setGlobalConfigDetails("RequestFeatures", "OnHoldToOpenSetting", onHoldToOpenSetting);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of onhold to open settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }
            String closedReqReOpenSetting = settings.getClosedReqReOpenSetting();
            String reOpenConfiguration = settings.getReOpenConfiguration();
            logger.log(Level.INFO, "closedReqReOpenSetting : {0}", closedReqReOpenSetting);
            logger.log(Level.INFO, "reOpenConfiguration : {0}", reOpenConfiguration);
            // The reopen period defaults to "1", and both values are written only when a
            // closed-request option was submitted. With TimePeriod and no days the summary reads
            // "reopen the same request within 1 day(s)".
            reOpenConfiguration = reOpenConfiguration != null ? reOpenConfiguration : "1";
            try {
                if (closedReqReOpenSetting != null) {
                    setGlobalConfigDetails("RequestFeatures", "ClosedReqReOpenSetting", closedReqReOpenSetting);
                    setGlobalConfigDetails("ReOpenConfiguration", "ReOpenDays", reOpenConfiguration);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of closed to open settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }
            String contactCustomWidget = settings.getContactCustomWidget();
            logger.log(Level.INFO, "contactCustomWidget : {0}", contactCustomWidget);
            // A missing widget value is saved as "false", so the null check below always passes.
            contactCustomWidget = contactCustomWidget != null ? contactCustomWidget : "false";
            try {
                if (contactCustomWidget != null) {
                    setGlobalConfigDetails("ContactSettings", "CustomWidget", contactCustomWidget);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the custom widget settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            String showSolutions = settings.getShowSolutions();
            logger.log(Level.INFO, "showSolutions : {0}", showSolutions);
            String showReports = settings.getShowReports();
            logger.log(Level.INFO, "showReports : {0}", showReports);
            try {
                // Both contact tab choices go to saveContactRoles together; a failure there
                // affects both.
                ServiceDeskUtil.getInstance().saveContactRoles(showSolutions, showReports);

            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of contact roles ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }
            String forum = settings.getForumEmail();
            logger.log(Level.INFO, "forum : {0}", forum);
            try {
                if (forum != null) {
                    setGlobalConfigDetails("ForumConfiguration", "Email", forum);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving the settings of Forum configuration ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                errorType = "Exception";
            }

            // The success message is added even when earlier blocks failed, so both kinds of
            // message can appear; the errorType attribute tells the page which outcome applied.
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
            request.setAttribute("errorType", errorType);
            // Reloads from storage, so the form shows what was actually kept, such as an
            // attachment path that fell back to the old or default location.
            try {
                setForSettings(request, form);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
            }
            // Turns the locale code into a readable name for the system log only; a code not
            // listed leaves the text empty.
            String valAtUI = "";
            if ("default".equals(chooseLanguage)) {
                valAtUI = "browser default";
            } else if ("pt_BR".equals(chooseLanguage)) {
                valAtUI = "brazilian portuguese";
            } else if ("zh_CN".equals(chooseLanguage)) {
                valAtUI = "chinese";
            } else if ("da_DA".equals(chooseLanguage)) {
                valAtUI = "danish";
            } else if ("nl_NL".equals(chooseLanguage)) {
                valAtUI = "dutch";
            } else if ("en_US".equals(chooseLanguage)) {
                valAtUI = "english";
            } else if ("fr_FR".equals(chooseLanguage)) {
                valAtUI = "french";
            } else if ("de_DE".equals(chooseLanguage)) {
                valAtUI = "german";
            } else if ("it_IT".equals(chooseLanguage)) {
                valAtUI = "italian";
            } else if ("ja_JP".equals(chooseLanguage)) {
                valAtUI = "japanese";
            } else if ("ko_KO".equals(chooseLanguage)) {
                valAtUI = "korean";
            } else if ("no_NO".equals(chooseLanguage)) {
                valAtUI = "norwegian";
            } else if ("pl_PL".equals(chooseLanguage)) {
                valAtUI = "polish";
            } else if ("pt_PT".equals(chooseLanguage)) {
                valAtUI = "portuguese";
            } else if ("ru_RU".equals(chooseLanguage)) {
                valAtUI = "russian";
            } else if ("es_ES".equals(chooseLanguage)) {
                valAtUI = "spanish";
            } else if ("sv_SE".equals(chooseLanguage)) {
                valAtUI = "swedish";
            } else if ("zh_TW".equals(chooseLanguage)) {
                valAtUI = "traditional chinese";
            } else if ("ka_GE".equals(chooseLanguage)) {
                valAtUI = "georgian";
            }
            // From here on the summary for the system log is assembled; valAtUI is reused, reset
            // to a default before each line and changed only on a matching value.
            String tab = "#@";
            String _2Tabs = tab + tab;
            errMsg.append("<b>language, currency, date and time settings:</b>");
            errMsg.append("<br/>" + _2Tabs + "Display language - " + valAtUI);
            errMsg.append("<br/>" + _2Tabs + "Currency - " + currency);
            errMsg.append("<br/>" + _2Tabs + "Date format - " + dateFormat);
            errMsg.append("<br/>" + _2Tabs + "Time format - " + timeFormat);

            // "ACCOUNT_BASED" reads as account-based and every other value, null included, as all.
            valAtUI = "all";
            if ("ACCOUNT_BASED".equals(pdm)) {
                valAtUI = "account-based";
            }
            errMsg.append("<b><br/><br/>Request settings:</b>");
            errMsg.append("<br/>" + _2Tabs + "Product display when adding a new request - show " + valAtUI + " products");

            valAtUI = "disable";
            if ("EnableSolutionSuggest".equals(contactSolSuggest)) {
                valAtUI = "enable";
            }
            errMsg.append("<br/>" + _2Tabs + "Intelligent reqponse system when adding a new request, suggest solutions for contacts - " + valAtUI);

            valAtUI = "disable";
            if ("EnableConvFeature".equals(convFeature)) {
                valAtUI = "enable";
            }
            errMsg.append("<br/>" + _2Tabs + "Conversastions - make conversation public or private " + valAtUI);

            valAtUI = "disable";
            if ("true".equals(onHoldToOpenSetting)) {
                valAtUI = "enable";
            }
            errMsg.append("<br/>" + _2Tabs + "Automatically open onhold requests upon contact's reply - " + valAtUI);

            // Example: "TimePeriod" with reOpenConfiguration "3" gives "reopen the same request
            // within 3 day(s)"; an unknown option leaves the text empty.
            valAtUI = "";
            if ("NewRequest".equals(closedReqReOpenSetting)) {
                valAtUI = "create as a new request";
            } else if ("AlwaysOpen".equals(closedReqReOpenSetting)) {
                valAtUI = "reopen the request always.";
            } else if ("NeverOpen".equals(closedReqReOpenSetting)) {
                valAtUI = "append the reply as conversation to the request and notify support rep. ";
            } else if ("TimePeriod".equals(closedReqReOpenSetting)) {
                valAtUI = "reopen the same request within " + reOpenConfiguration + " day(s)";
            }
            errMsg.append("<br/>" + _2Tabs + "When contact replies to closed requests - " + valAtUI);

            valAtUI = "disable";
            if ("true".equals(userToAccAutoAssign)) {
                valAtUI = "enable";
            }

            errMsg.append("<br/><br/><b>User addition and import settings:</b>");
            errMsg.append("<br/>" + _2Tabs + "Auto assign a contact to an account when an unknown contact emails a request for first time automatically associate contact to account based on the domain name of the contact's email address - " + valAtUI);

            valAtUI = "disable";
            if ("true".equals(autoAccountAddition)) {
                valAtUI = "enable";
            }
            errMsg.append("<br/>" + _2Tabs + "Auto assign a contact to an account when an unknown contact emails a request for first time automatically add an account based on the domain name and associate the contact - " + valAtUI);

            valAtUI = "disable";
            if ("on".equals(autoAssignNotificaion)) {
                valAtUI = "enable";
            }
            errMsg.append("<br/>" + _2Tabs + "Auto assign a contact to an account when an unknown contact emails a request for first time notification - " + valAtUI);

            valAtUI = "";

            // autoTicketDet was normalized earlier, so "NONE" never reaches here; it has already
            // become EnableLogin or RestrictLogin.
            if ("RejectMail".equals(autoTicketDet)) {
                valAtUI = "don't log the request";
            } else if ("RestrictUserAddition".equals(autoTicketDet)) {
                valAtUI = "log the request but add contact after approval";
            } else if ("EnableLogin".equals(autoTicketDet)) {
                valAtUI = "log the request and add contact without approval and create self login";
            } else if ("RestrictLogin".equals(autoTicketDet)) {
                valAtUI = "log the request and add contact without approval and restrict self login";
            }

            errMsg.append("<br/>" + _2Tabs + "Contact auto addition - request from unknown contact - " + valAtUI);

            valAtUI = "disable";

            if ("EnableShowSolutions".equals(showSolutions)) {
                valAtUI = "enable";
            }

            errMsg.append("<br/><br/><b>Contact settings: </b>");
            errMsg.append("<br/>" + _2Tabs + "Show solution tab to contacts - " + valAtUI);

            valAtUI = "disable";

            if ("EnableShowReports".equals(showReports)) {
                valAtUI = "enable";
            }
            errMsg.append("<br/>" + _2Tabs + "show report tab to contacts - " + valAtUI);
            errMsg.append("<br/>" + _2Tabs + "Home tab dashboard widget - " + contactCustomWidget);

            valAtUI = "";

            // Uses withoutAccSol after the template substitution, so any template id reads as
            // "show specific topic templates", while null leaves the text empty.
            if ("alltopics".equals(withoutAccSol)) {
                valAtUI = "show all topics";
            } else if ("notopics".equals(withoutAccSol)) {
                valAtUI = "don't show any topics";
            } else if (withoutAccSol != null) {
                valAtUI = "show specific topic templates";
            }
            errMsg.append("<br/>" + _2Tabs + "Solution view for contact without account - " + valAtUI);

            valAtUI = "";

            // Only three cost values are described; any other value leaves this line's text empty.
            if ("false".equals(costShow)) {
                valAtUI = "don't show this to any contacts";
            } else if ("PrimaryContact".equals(costShow)) {
                valAtUI = "show this only to primary contacts";
            } else if ("AllUser".equals(costShow)) {
                valAtUI = "show this only to all contacts";
            }
            errMsg.append("<br/>" + _2Tabs + "Request cost information - " + valAtUI);

            errMsg.append("<br/>" + _2Tabs + "Show reminder to contact - " + TaskShow);
            errMsg.append("<br/>" + _2Tabs + "Show account information to contact - " + reqInformation);
            errMsg.append("<br/>" + _2Tabs + "Show support team's availability information to contact - " + PeopleShow);

            errMsg.append("<br/><br/><b>Support rep settings:</b>");
            errMsg.append("<br/>" + _2Tabs + "Set support reps default availability status: - " + loginShowUI);
            errMsg.append("<br/>" + _2Tabs + "Show support team's availability information to support rep - " + PeopleShowForTech);

            valAtUI = "disable";

            if ("true".equals(departmentFeature)) {
                valAtUI = "enable";
            }

            errMsg.append("<br/><br/><b>Business unit settings: </b>");
            errMsg.append("<br/>" + _2Tabs + "Enable business unit - " + valAtUI);

            errMsg.append("<br/><br/><b>Logo settings: </b>");
            errMsg.append("<br/>" + _2Tabs + "Login page image - " + showLogLogo);
            errMsg.append("<br/>" + _2Tabs + "Header image - " + showHeadLogo);

            valAtUI = "restrict login";
            if ("EnableLogin".equals(outLook)) {
                valAtUI = "enable login";
            }
            errMsg.append("<br/><br/><b>Outlook settings:</b>");
            errMsg.append("<br/>" + _2Tabs + "When importing contacts from Outlook create login automatically - " + valAtUI);

            errMsg.append("<br/><br/><b>Other settings:</b>");
            errMsg.append("<br/>" + _2Tabs + "Max. file attachment size incoming - " + iaz + " MB");
            errMsg.append("<br/>" + _2Tabs + "Max. file attachment size outgoing - " + oaz + " MB");
            errMsg.append("<br/>" + _2Tabs + "Forum configuration email address to which forum replies are posted - " + forum);
            errMsg.append("<br/>" + _2Tabs + "Alias URL - " + dnsName);
            errMsg.append("<br/>" + _2Tabs + "URL on logout - " + dnsName1);
            // One system log entry for the whole save, with cause always "Not Defined" on this
            // path; failures are reported through errorType and the request messages instead.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Settings", errMsg.toString(), cause, 2, 2);
            return mapping.findForward("showSettingsList");
        } else {
            // Default view: after the permission check, loads the stored values and shows the
            // settings list.
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) {
                return mapping.findForward("AuthError");
            }
            try {
                setForSettings(request, form);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while saving the settings ", e);
            }
            return mapping.findForward("showSettingsList");
        }
    }

    /**
     * Fills the SettingsForm and request attributes from storage. The large try block covers the
     * plain settings, and an exception there skips the rest of that block but not the later steps.
     * Topic templates, the AD import flag, the AD sync period and the AD authentication flag are
     * then loaded separately.
     */
    private void setForSettings(HttpServletRequest request, ActionForm form) throws Exception {

        SettingsForm settings = (SettingsForm) form;
        System.out.println("IN THE Settings EDIT section");
        try {
            logger.log(Level.FINE, " Inside Default Settings.......... ");
            String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
            String scheme = request.getScheme();
            System.out.println("scheme 2:" + scheme);
            String url = "" + scheme + ":" + "//" + webUrl + "";
            String curr = ServiceDeskUtil.getInstance().getDefaultCurrency();
            settings.setCurrency(curr);
            boolean showFreeAnswers = ServiceDeskUtil.getInstance().showFreeAnswers();
            settings.setShowFreeAnswers(Boolean.valueOf(showFreeAnswers).toString());

            // A missing logo setting is shown as "Default" rather than null.
            String logcheck = ServiceDeskUtil.getInstance().showLogo("SetLoglogo", "LogLogo");
            if (logcheck == null) {
                logcheck = "Default";
            }
            settings.setLogCheck(logcheck);
            String headcheck = ServiceDeskUtil.getInstance().showLogo("SetHeadLogo", "HeadLogo");
            if (headcheck == null) {
                headcheck = "Default";
            }
            settings.setHeadCheck(headcheck);

            String showTask = ServiceDeskUtil.getInstance().showTask();
            settings.setTaskShow(showTask);

            // Stored values win; when a row is missing, the form shows the built-in defaults:
            // account information "true", contract information "false", requester people,
            // technician people and support rep login all "true".
            String reqInformation = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "AccountInformation");
            if (reqInformation == null) {
                reqInformation = "true";
            }
            settings.setReqInformation(reqInformation);
            String custInformation = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "ContractInformation");
            if (custInformation == null) {
                custInformation = "false";
            }
            settings.setCustInformation(custInformation);

            String showPeople = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "RequesterPeople");
            if (showPeople == null) {
                showPeople = "true";
            }
            settings.setPeopleShow(showPeople);

            String showPeopleForTech = ServiceDeskUtil.getInstance().getGlobalConfigValue("TechnicianFeatures", "TechPeople");
            if (showPeopleForTech == null) {
                showPeopleForTech = "true";
            }
            settings.setPeopleShowForTech(showPeopleForTech);

            String showLogin = ServiceDeskUtil.getInstance().getGlobalConfigValue("LoginStatus", "SupportRepLogin");
            if (showLogin == null) {
                showLogin = "true";
            }
            settings.setLoginShow(showLogin);

            String defaultDepartment = ServiceDeskUtil.getInstance().showDefaultDepartment();
            settings.setDefaultDepartment(defaultDepartment);

            String showReqCost = ServiceDeskUtil.getInstance().getCostView();
            settings.setCostShow(showReqCost);

            String iaz = ServiceDeskUtil.getInstance().getFileAttachmentSize();
            System.out.println("incoming size : " + iaz);
            String oaz = ServiceDeskUtil.getInstance().getOutgoingFileAttachmentSize();
            System.out.println("outgoing size : " + oaz);

            settings.setIncomingAttSize(iaz);
            settings.setOutgoingAttSize(oaz);

            String productDisplay = ServiceDeskUtil.getInstance().getProductDisplayMode();
            System.out.println("productDisplay is : " + productDisplay);
            settings.setProductDisplayMode(productDisplay);

            String outLook = ServiceDeskUtil.getInstance().getOutLookDetails();
            settings.setLoginAuto(outLook);

            String contactSolSuggest = ServiceDeskUtil.getInstance().getSolutionSuggest("Contact");
            settings.setContactSugSol(contactSolSuggest);

            String supportRepSolSuggest = ServiceDeskUtil.getInstance().getSolutionSuggest("SupportRep");
            settings.setSupportRepSugSol(supportRepSolSuggest);

            String convFeature = ServiceDeskUtil.getInstance().getConvFeatureDetails();
            settings.setConvFeatureSettings(convFeature);

            // Turns the business unit flag into the two radio values that the save branch reads
            // back.
            boolean deptFeature = ServiceDeskUtil.getInstance().isBusinessUnitEnabled();
            String deptFeatureEnabled = null;
            if (deptFeature) {
                deptFeatureEnabled = "EnableDepartmentFeature";
            } else {
                deptFeatureEnabled = "DisableDepartmentFeature";
            }
            settings.setDepartmentFeatureSettings(deptFeatureEnabled);

            String reqSettings = ServiceDeskUtil.getInstance().getReqSettingDetails();
            settings.setAddRequestSettings(reqSettings);

            String forum = ServiceDeskUtil.getInstance().getForumDetails();
            settings.setForumEmail(forum);

            String externalLink1 = ServiceDeskUtil.getInstance().getExternalLink1(request);
            settings.setDnsName1(externalLink1);

            String solutionTab = ServiceDeskUtil.getInstance().getSolTabViewForConatct();
            settings.setShowSolutions(solutionTab);

            String reportTab = ServiceDeskUtil.getInstance().getRepTabViewForConatct();
            settings.setShowReports(reportTab);

            ServiceDeskUtil.getInstance();
            String dateFormat = ServiceDeskUtil.getDefaultTimeAndDateFormat("DATE_FORMAT");
            settings.setDateFormat(dateFormat);

            ServiceDeskUtil.getInstance();
            String timeFormat = ServiceDeskUtil.getDefaultTimeAndDateFormat("TIME_FORMAT");
            settings.setTimeFormat(timeFormat);

            String userToAccAutoAssign = ServiceDeskUtil.getInstance().getAutoAccountAssign().toString();
            settings.setUserToAccAutoAssign(userToAccAutoAssign);

            String autoAccountAddition = ServiceDeskUtil.getInstance().getAutoAccountAddition().toString();
            settings.setAutoAccountAddition(autoAccountAddition);

            setForAutoAssignNotification(settings);

            String onHoldToOpenSetting = ServiceDeskUtil.getInstance().getOnHoldToOpenSetting().toString();
            settings.setOnHoldToOpenSetting(onHoldToOpenSetting);

            String closedReqReOpenSetting = ServiceDeskUtil.getInstance().getClosedReqReOpenOption();
            String reOpenConfiguration = ServiceDeskUtil.getInstance().getReOpenAgingConf();
            settings.setClosedReqReOpenSetting(closedReqReOpenSetting);
            settings.setReOpenConfiguration(reOpenConfiguration);

            String contactCustomWidget = ServiceDeskUtil.getInstance().getCustomWidgetConf();
            settings.setContactCustomWidget(contactCustomWidget);

            // Splits the stored value into two form fields. "RestrictLogin" gives NONE with a null
            // login account, "EnableLogin" or no stored value gives NONE with EnableLogin, and any
            // other value, for example "RejectMail", is shown as it is while the login account is
            // left untouched.
            String ticketCreate = ServiceDeskUtil.getInstance().getTicketCreateDetails();
            if (ticketCreate != null) {
                if (ticketCreate.equals("RestrictLogin")) {
                    settings.setAutoTicketConfigure("NONE");
                    settings.setLoginAccount(null);

                } else if (ticketCreate.equals("EnableLogin")) {
                    settings.setAutoTicketConfigure("NONE");
                    settings.setLoginAccount("EnableLogin");

                } else {
                    settings.setAutoTicketConfigure(ticketCreate);
                }
            } else {
                settings.setAutoTicketConfigure("NONE");
                settings.setLoginAccount("EnableLogin");
            }
            // alltopics and notopics are shown as themselves with template "0"; any other stored
            // value is taken as a template id under the "template" choice.
            String woaccsol = ServiceDeskUtil.getInstance().getSolutionViewDetails("UserWithoutAccount");
            if (woaccsol.equals("alltopics") || woaccsol.equals("notopics")) {
                settings.setWithoutAccSol(woaccsol);
                settings.setWoaccTemplate("0");
                System.out.println("setting notiopics or alltopcis ");

            } else {
                settings.setWithoutAccSol("template");
                settings.setWoaccTemplate(woaccsol);
            }
            System.out.println("with out template template issssssss " + woaccsol);

            String reqSearch = ServiceDeskUtil.getInstance().getReqSearchOption();
            if (reqSearch != null && reqSearch.equals("RequesterOnly")) {
                settings.setReqSearch("false");
            } else {
                settings.setReqSearch("true");
            }

            String language = ServiceDeskUtil.getInstance().getSystemLanguage();
            if (language == null) {
                language = "default";
            }

            settings.setChooseLanguage(language);
            // These replace any scheme and sdDnsName set earlier in the same request, so after a
            // save sdDnsName shows getSDWebUrl.
            request.setAttribute("scheme", scheme);
            request.setAttribute("sdDnsName", webUrl);
            String reqdetail = ServiceDeskUtil.getInstance().getReqDetailOption();
            if (reqdetail != null && reqdetail.equals("ShowTab")) {
                settings.setReqDetail("show");
            } else {
                settings.setReqDetail("showandedit");
            }
            String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
            settings.setAttachmentPath(attachmentPath);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while saving the settings ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }

        // Starts as an empty map, so if getTemplates throws, the page still gets an empty
        // templates attribute.
        LinkedHashMap templates = new LinkedHashMap();
        try {
            templates = ServiceDeskUtil.getInstance().getTemplates();

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while getting TopicsTemplate ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
        request.setAttribute("templates", templates);

        // isADImported is set only when some organizational unit is marked ISUSERSIMPORTED true;
        // otherwise the attribute stays unset.
        try {
            Criteria ouCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), Boolean.valueOf(true), QueryConstants.EQUAL);
            DataObject adouDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ADOrganizationalUnits", ouCriteria);

            if (adouDO.containsTable("ADOrganizationalUnits")) {
                request.setAttribute("isADImported", true);
            } else {
                logger.log(Level.INFO, "Users have not been imported yet. So automatic AD syncronization will be disabled");
            }
        } catch (Exception adImpExp) {
            logger.log(Level.SEVERE, "Exception occured while setting the isADImported parameter" + adImpExp);
        }
        // The enabled check uses the name ADSyncronizationTemplate, while the period query below
        // looks up the schedule named ADSyncronizationSchedule.
        if (AdminUtil.getInstance().isScheduleEnabled("ADSyncronizationTemplate")) {
            settings.setIsADSync("true");
            logger.log(Level.INFO, "ADSyncronizationSchedule is Enabled");
        } else {
            settings.setIsADSync("false");
            logger.log(Level.INFO, "ADSyncronizationSchedule is Disabled");
        }
        logger.log(Level.FINE, "isADSync : " + settings.getIsADSync());
        if (settings.getIsADSync().equalsIgnoreCase("true")) {
            // The lock makes sure that concurrent requests build the shared query only once.
            synchronized (this) {
                if (sql == null) {
                    createSQLforPeriodicSchedule();
                }
            }
            DataObject formDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
            Row periodicRow = formDO.getRow("Periodic");
            if (periodicRow != null) {
                // TIME_PERIOD is divided by 24 with long division: 72 gives "3" days and 30 gives
                // "1".
                Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
                timePeriod = timePeriod / 24L;
                logger.log(Level.INFO, "Time period is " + timePeriod);
                settings.setSynchronizeInDays(timePeriod.toString());
            } else {
                logger.log(Level.FINE, "no period specified. Setting to null");
                settings.setSynchronizeInDays("");
            }
        } else {
            logger.log(Level.FINE, "IsADSync is false. Setting period to null");
            settings.setSynchronizeInDays("");
        }
        ADAuthenticationUtil authUtil = null;
        String osName = System.getProperty("os.name");
        // The AD authentication check is skipped when os.name is exactly "Linux"; on other systems
        // a failure to get the utility leaves the flag false.
        if(!osName.equals("Linux")) {
            boolean isADAuthentication = false;
            try {
                authUtil = ADAuthenticationUtil.getInstance();
                isADAuthentication = authUtil.isADAuthenticationEnabled();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in AD Util instance {0}", ex.getMessage());
                ex.printStackTrace();
            }
            if (isADAuthentication) {
                request.setAttribute("isADAuthentication", "true");
            } 
        }
    }

    /**
     * Add-or-update for the free answers link (Other_Solutions/FREEANSWERS_LINK). The lookup runs
     * first, but a null value writes nothing.
     */
    private void setShowFreeAnswers(String showFreeAnswers) throws Exception {
        Row r1 = new Row("GlobalConfig");
        r1.set("CATEGORY", "Other_Solutions");
        r1.set("PARAMETER", "FREEANSWERS_LINK");
        DataObject serverDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig", r1);
        logger.log(Level.FINE, "serverDO : {0}", serverDO);
        if (showFreeAnswers != null) {
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", "Other_Solutions");
                nameRow.set("PARAMETER", "FREEANSWERS_LINK");
                nameRow.set("PARAMVALUE", showFreeAnswers);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().getPersistenceRemote().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE", showFreeAnswers);
                ResourcesUtil.getInstance().getPersistenceRemote().update(serverDO);
            }
        }
    }

    /**
     * The query has no criteria, so it reads every DefaultConfigValue row with its CURRENCY and
     * CONFIGID. An empty result adds a row holding only CURRENCY; otherwise CURRENCY is set on the
     * fetched data and updated.
     */
    private void setDefaultCurrency(String dfCur) throws Exception {
        System.out.println("Writing to DB the currency value");
        System.out.println("dfCur : " + dfCur);

        SelectQueryImpl sq = new SelectQueryImpl(new Table("DefaultConfigValue"));
        sq.addSelectColumn(Column.getColumn("DefaultConfigValue", "CURRENCY"));
        sq.addSelectColumn(Column.getColumn("DefaultConfigValue", "CONFIGID"));
        DataObject currDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.FINE, "currDO : {0}", currDO);
        if (dfCur != null) {
            System.out.println("df is not null");
            if (currDO.isEmpty()) {
                System.out.println("Trying to add ...");
                Row nameRow = new Row("DefaultConfigValue");
                nameRow.set("CURRENCY", dfCur);
                currDO.addRow(nameRow);
                ResourcesUtil.getInstance().getPersistenceRemote().add(currDO);
            } else {
                System.out.println("Trying to update ...");
                currDO.set("DefaultConfigValue", "CURRENCY", dfCur);
                ResourcesUtil.getInstance().getPersistenceRemote().update(currDO);
            }
        }
    }

    /**
     * null or "0" leaves the default department unchanged. Otherwise the first DefaultDepartment
     * row is updated, or a row is added when none exists. A non-numeric id throws
     * NumberFormatException to the caller, which reports a save failure.
     */
    private void setDefaultDepartmentDetails(String defaultDepartment) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("DefaultDepartment"));
        sq.addSelectColumn(Column.getColumn("DefaultDepartment", "DEPARTMENTID"));
        DataObject serverDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.FINE, "serverDO of DefaultDepartment details : {0}", serverDO);
        if (defaultDepartment != null) {
            if (!defaultDepartment.equals("0")) {
                if (!serverDO.isEmpty()) {
                    Row r1 = serverDO.getFirstRow("DefaultDepartment");
                    r1.set("DEPARTMENTID", new Long(defaultDepartment));
                    serverDO.updateRow(r1);
                    ResourcesUtil.getInstance().getPersistenceRemote().update(serverDO);
                } else {
                    Row nameRow = new Row("DefaultDepartment");
                    nameRow.set("DEPARTMENTID", new Long(defaultDepartment));
                    serverDO.addRow(nameRow);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(serverDO);
                }
            }
        }
    }

    /**
     * Stores the auto-assign notification flag and its recipients. The first save creates an
     * EscalateToMediator row, two AutoAssignNotification entries (ESCALATETOID pointing to that
     * mediator, and EmailAutoAssign) and one EscalateToN row per user. Later saves update the flag
     * and replace the recipient rows.
     */
    private void populateAutoAssociateNotification(String autoAssignNotificaion, String selectedAutoAssignNotifyList) throws Exception {
        logger.log(Level.INFO, "autoAssignNotificaion : {0} :: " + " selected : {1}", new Object[]{autoAssignNotificaion, selectedAutoAssignNotifyList});
        DataObject globalconfDO;
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AutoAssignNotification", QueryConstants.EQUAL);
        globalconfDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig", criteria);
        // Anything other than the exact "on", null included, is stored as "off".
        if (autoAssignNotificaion == null || !autoAssignNotificaion.equals("on")) {
            autoAssignNotificaion="off";
        }
        if (globalconfDO.isEmpty()) {
            logger.log(Level.INFO, "Inside empty globalconfDO");
            Row escmedrow = new Row("EscalateToMediator");//NO I18N
            globalconfDO.addRow(escmedrow);
            Row nameRow = new Row("GlobalConfig");
            nameRow.set("CATEGORY", "AutoAssignNotification");
            nameRow.set("PARAMETER", "ESCALATETOID");
            // The GlobalConfig entry and each EscalateToN row take the mediator row's
            // ESCALATETOID, tying all of them to that mediator in one add call.
            nameRow.set("PARAMVALUE", escmedrow.get("ESCALATETOID"));
            globalconfDO.addRow(nameRow);
            Row eserow = new Row("GlobalConfig");
            eserow.set("CATEGORY", "AutoAssignNotification");
            eserow.set("PARAMETER", "EmailAutoAssign");
            eserow.set("PARAMVALUE", autoAssignNotificaion);
            globalconfDO.addRow(eserow);

            Vector notifyList = new Vector();
            // A null, empty or single-space list means no recipients. Otherwise "5,9" becomes two
            // EscalateToN rows with USERID 5 and 9; a non-numeric id throws from the Long
            // constructor.
            if (selectedAutoAssignNotifyList != null && !selectedAutoAssignNotifyList.equals("") && !selectedAutoAssignNotifyList.equals(" ")) {
                notifyList = StringUtil.getInstance().makeVector(selectedAutoAssignNotifyList, ",");
                logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
                if (notifyList.size() > 0) {
                    for (int j = 0; j < notifyList.size(); j++) {
                        logger.log(Level.INFO, " USER_ID " + (String) notifyList.get(j));
                        Row escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID", escmedrow.get("ESCALATETOID"));
                        escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                        globalconfDO.addRow(escalateToNRow);
                    }
                }
            }
            DataObject addDO = ResourcesUtil.getInstance().getPersistenceRemote().add(globalconfDO);
            logger.log(Level.INFO, "addDO {0}", addDO);
        } else {
            logger.log(Level.INFO, "globalconfDO not empty");
            Row nameRow = new Row("GlobalConfig");
            nameRow.set("CATEGORY", "AutoAssignNotification");
            nameRow.set("PARAMETER", "EmailAutoAssign");
            Row resultRow = globalconfDO.getRow("GlobalConfig", nameRow);
            logger.log(Level.INFO, "resultRow is {0}", resultRow);
            resultRow.set("PARAMVALUE", autoAssignNotificaion);
            globalconfDO.updateRow(resultRow);
            // Narrowing the category criteria to the ESCALATETOID parameter finds the stored
            // mediator id, kept as a string in PARAMVALUE and parsed to Long below.
            criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", QueryConstants.EQUAL);
            Row gcrow = globalconfDO.getRow("GlobalConfig", criteria);
            logger.log(Level.INFO, "GCrow is {0}", gcrow);
            // This delete is issued on its own before the update call, so the old recipient rows
            // are removed first and the submitted list then fully replaces them.
            ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long((String) gcrow.get("PARAMVALUE")), QueryConstants.EQUAL));
            Vector notifyList = new Vector();
            if (selectedAutoAssignNotifyList != null && !selectedAutoAssignNotifyList.equals("") && !selectedAutoAssignNotifyList.equals(" ")) {
                notifyList = StringUtil.getInstance().makeVector(selectedAutoAssignNotifyList, ",");
                logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
                if (notifyList.size() > 0) {
                    for (int j = 0; j < notifyList.size(); j++) {
                        logger.log(Level.INFO, " USER_ID " + (String) notifyList.get(j));
                        Row escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID", new Long((String) gcrow.get("PARAMVALUE")));
                        escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                        globalconfDO.addRow(escalateToNRow);
                    }
                }
            }
            DataObject updateDO = ResourcesUtil.getInstance().getPersistenceRemote().update(globalconfDO);
            logger.log(Level.INFO, "updateDO {0}", updateDO);
        }
    }

    /**
     * The reverse of populateAutoAssociateNotification for the form. The flag defaults to "off"
     * when empty, the recipient ids are joined by makeString, and their first names are joined
     * with ", ". Both lists stay null when no mediator id is stored or it has no recipients.
     */
    private void setForAutoAssignNotification(SettingsForm f) throws Exception {

        String autoAssignNotificaion = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoAssignNotification", "EmailAutoAssign");
        if (autoAssignNotificaion == null || "".equals(autoAssignNotificaion)) {
            autoAssignNotificaion = "off";
        }
        String escUser = null;
        String userNameStr = null;
        String escToIDStr = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoAssignNotification", "ESCALATETOID");
        if (escToIDStr != null && !"".equals(escToIDStr)) {
            Long escToID = new Long(escToIDStr);
            Vector hash = ServiceDeskUtil.getInstance().getNotifyUsers(escToID);
            logger.log(Level.INFO, " getNotifyUsers " + hash);
            if (hash.size() > 0) {
                escUser = StringUtil.getInstance().makeString(hash);
                logger.log(Level.INFO, " escUser " + escUser);
                Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                userNameStr = StringUtil.getInstance().makeSeparatedString(userName, ", ");
            }
        }
        f.setAutoAssignNotificaion(autoAssignNotificaion);
        f.setSelectedAutoAssignNotifyList(escUser);
        f.setAutoAssignNotifyList(userNameStr);
    }

    /**
     * Shared add-or-update for one GlobalConfig category and parameter pair. A missing row is
     * added with the value; an existing one has PARAMVALUE updated. A null value writes nothing
     * and keeps the stored value, although the lookup still runs.
     */
    private void setGlobalConfigDetails(String category, String parameter, String paramvalue) throws Exception {
        Row r1 = new Row("GlobalConfig");
        r1.set("CATEGORY", category);
        r1.set("PARAMETER", parameter);
        DataObject serverDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig", r1);
        if (paramvalue != null) {
            if (serverDO.isEmpty()) {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", parameter);
                nameRow.set("PARAMVALUE", paramvalue);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().getPersistenceRemote().add(serverDO);
            } else {
                serverDO.set("GlobalConfig", "PARAMVALUE", paramvalue);
                ResourcesUtil.getInstance().getPersistenceRemote().update(serverDO);
            }
        }
    }

    /**
     * Builds the Schedule-to-Periodic inner join on SCHEDULE_ID, filtered to the
     * ADSyncronizationSchedule name. A schedule without a Periodic row yields no Periodic row, and
     * the caller then shows an empty period. Errors are only logged.
     */
    private void createSQLforPeriodicSchedule() {
        try {
            sql = new SelectQueryImpl(new Table("Schedule"));
            sql.addSelectColumn(Column.getColumn("Schedule", "*"));
            sql.addSelectColumn(Column.getColumn("Periodic", "*"));
            String[] baseTableColumns = {"SCHEDULE_ID"};
            String[] referencedTableColumns = {"SCHEDULE_ID"};
            Join join = new Join("Schedule", "Periodic", baseTableColumns, referencedTableColumns, Join.INNER_JOIN);
            sql.addJoin(join);
            Criteria cr = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ADSyncronizationSchedule", QueryConstants.EQUAL);
            sql.setCriteria(cr);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while preparing SQL statement", e);
        }
    }
}
