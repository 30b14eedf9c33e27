/*
 * Serves the knowledge-base home page as a Struts action, publishing everything the view needs as
 * request attributes and choosing the forward by name. When the session has no userType, execute
 * does extra work first. It checks that the portal is enabled and has departments, then loads
 * topics, sub-topic summaries and the most-viewed and newest public solutions. It also routes
 * announcement, browse and registration requests. Self-registration happens in two steps: a submit
 * stores a pending RegisterList row keyed by a generated code and mails a link, and the later link
 * request matches that code and creates the contact account, either active or awaiting approval.
 * After that, every request that reaches the end resolves the selected solution view and its
 * header and forwards to "success".
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.form.SolutionHomeForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import java.util.Base64;

/**
 * The action class set the parameters and forwarding to the view. Mainly used
 * in displaying Home Templte of the Knowledge Base.
 */
public class SolutionHomeAction extends CommonAction {

    private static Logger logger = Logger.getLogger(SolutionHomeAction.class.getName());
    private PersistenceRemote persistRemote = null;

    /**
     * Handles one request. For a session with no userType it may return early with "errorPage",
     * "browseTopic", "viewAnnouncement", "viewAllAnnounce" or "register", or with "success" after
     * a load failure. Every other path, including an account-confirmation link, ends in the
     * view-setup block and forwards to "success". Failures in the topic and solution loading steps
     * add a localized failure message and return at once, so later attributes are missing for that
     * request.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        SolutionHomeForm f = (SolutionHomeForm) form;
        String viewName = f.getViewName();

        // Everything up to the view-setup block runs only when the session has no userType
        // attribute; a session that has one skips straight to the view setup.
        String utype = (String)request.getSession().getAttribute("userType");
        
        if(utype == null ) {
            String portID = request.getParameter("portalID");
        	logger.log(Level.INFO, "PortalID in Parameter::: {0}", portID);
            System.out.println("portID in Parameter" + portID); 
            // A portalID request parameter is stored in the session first, so the getPortalID call
            // below reads the new value instead of an older session value.
            if (portID != null) {
            	ServiceDeskUtil.getInstance().setPortalIdInSession(portID, request);
            }
            Long portalID = ServiceDeskUtil.getInstance().getPortalID(request);
            logger.log(Level.INFO, "PortalID in Session::: {0}", portalID);
        
            String errorPage = request.getParameter("errorPage");
            Long[] departmentIDs = ServiceDeskUtil.getInstance().getDepartmentIDsForPortal(portalID);
            Boolean isEnabled = (Boolean) DBUtilities.getInstance().getResultObject("PortalLayout", new Criteria(new Column("PortalLayout", "PORTALID"), portalID, QueryConstants.EQUAL), "ISENABLED");
            // A missing PortalLayout value counts as disabled; the ternary unboxes and reboxes so
            // isEnabled is never null at the check below.
            isEnabled = isEnabled == null ? false : isEnabled.booleanValue();

            // Precedence: a disabled portal wins over a portal with no departments. For example, a
            // disabled portal with zero departments still yields "enablePortal".
            if(!isEnabled) {
                errorPage = "enablePortal";
            } else if(departmentIDs.length < 1) {
                errorPage = "configureDepts";
            }
            // A caller can also request the error page directly through the errorPage parameter,
            // but only the three listed values are honoured. With an enabled portal that has two
            // departments, errorPage=configureDepts still forwards to "errorPage", while any other
            // value is ignored.
            if(errorPage != null && ("errorPage".equals(errorPage) || "enablePortal".equals(errorPage) || "configureDepts".equals(errorPage))) {
                request.setAttribute("errorPage", errorPage);
                return mapping.findForward("errorPage");
            }
            
            LinkedHashMap topics = new LinkedHashMap();
            try {
                // The parent topic map drives the next two steps: it is expanded into a hierarchy
                // and used as the key set for the sub-topic summaries, so a failure here returns
                // before either runs.
                topics = SolutionUtil.getInstance().getKBTopics(request);
                request.setAttribute("topicList", topics);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.home.alltopics.failure.parenttopics"), true);
                logger.log(Level.INFO, "Exception while fetching the parent topics : ", e);
                return mapping.findForward("success");
            }
            try {
                logger.log(Level.INFO, "The Topics  is  : " + topics);
                // The hierarchy is turned into a list and stored under the "topicHierarchy"
                // request attribute by getAsArrayList rather than by this method.
                LinkedHashMap treemap = SolutionUtil.getInstance().getAllTopicsWithHierarchy(topics);
                SolutionUtil.getInstance().getAsArrayList(treemap, request, "topicHierarchy");
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.failure.showalltopics"), true);
                logger.log(Level.INFO, "Exception while fetching the hierarchy of the topics : ", e);
                return mapping.findForward("success");
            }

            try {
                // Yields a map from each parent topic id to its shortened sub-topic map, as built
                // by getTruncatedSubTopics.
                LinkedHashMap subTopics = getTruncatedSubTopics(topics);
                request.setAttribute("subTopics", subTopics);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.home.alltopics.failure.subtopics"), true);
                logger.log(Level.INFO, "Exception while fetching the truncated sub-topics : ", e);
                return mapping.findForward("success");
            }

            try {
                // The returned template decides the two solution lists. "alltopics" covers every
                // department of the portal, "notopics" or null sets "nopermission" instead, and
                // any other value is passed on as a topic group id. That id must parse as a long;
                // otherwise the NumberFormatException lands in the catch below.
                String nonlogtemplate = ServiceDeskUtil.getInstance().getSolutionViewForNLUser(request);
                System.out.println(" non logged in user template is " + nonlogtemplate);
                if (nonlogtemplate != null && nonlogtemplate.equals("alltopics")) {
                    CVTableModel mostViewedTopics = getMostViewednNewTopics("alltopics", true, request);
                    CVTableModel newTopics = getMostViewednNewTopics("alltopics", false, request);
                    request.setAttribute("popularTopics", mostViewedTopics);
                    request.setAttribute("newTopics", newTopics);
                } else if (nonlogtemplate != null && !nonlogtemplate.equals("notopics")) {
                    CVTableModel mostViewedTopics = getMostViewednNewTopics(nonlogtemplate, true, request);
                    CVTableModel newTopics = getMostViewednNewTopics(nonlogtemplate, false, request);
                    request.setAttribute("popularTopics", mostViewedTopics);
                    request.setAttribute("newTopics", newTopics);
                } else {
                    request.setAttribute("nopermission", "yes");
                }
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.home.recentsolutions.failure"), true);
                logger.log(Level.INFO, "Exception while fetching the recently added topics : ", e);
                return mapping.findForward("success");
            }
            
            try {
        	    // Portal detail loading is best effort: a failure is only logged and the request
        	    // carries on.
        	    ServiceDeskUtil.getInstance().getPortalDetails(request, portalID);
		    } catch (Exception e) {
		        logger.log(Level.INFO, "Exception while trying toget details of Business unit settings for CustomerPortal: ", e);
		    }
            String mode = request.getParameter("mode");
            // Browse mode is answered entirely here; it never reaches the announcement,
            // registration or view-setup steps.
            if(mode != null && "Browse".equals(mode)) {
                Criteria portSecCrit1 = new Criteria(Column.getColumn("PortalSectionConfiguration", "SECTIONNAME"), "ContentLinks", QueryConstants.EQUAL);
                Criteria portSecCrit2 = new Criteria(Column.getColumn("PortalSectionConfiguration", "PORTALID"), portalID, QueryConstants.EQUAL);
                portSecCrit1 = portSecCrit1.and(portSecCrit2);
                Long secID = (Long) DBUtilities.getInstance().getResultObject("PortalSectionConfiguration", portSecCrit1, "SECTIONID");
                Criteria portLinkCrit1 = new Criteria(new Column("PortalLinkConfiguration", "SECTIONID"), secID, QueryConstants.EQUAL);
                // The portal's ContentLinks section is searched for a link whose URL contains the
                // browse path, using the query layer's "*" wildcard on both sides.
                Criteria portLinkCrit2 = new Criteria(new Column("PortalLinkConfiguration", "URL"), "*/sd/SolutionsHome.sd?mode=Browse*", QueryConstants.LIKE);
                portLinkCrit1 = portLinkCrit1.and(portLinkCrit2);
                Boolean linkEnabled = (Boolean) DBUtilities.getInstance().getResultObject("PortalLinkConfiguration", portLinkCrit1, "PRESENCE");
                
                // Boolean.TRUE.equals treats a missing PRESENCE value the same as false, so only
                // an explicitly present link leads to the browse page.
                if(Boolean.TRUE.equals(linkEnabled)) {
                    return mapping.findForward("browseTopic");
                }
                return mapping.findForward("success");
            }
            
            String viewAnnouncement = request.getParameter("viewAnnouncement");

            String viewAllAnnounce = request.getParameter("viewAllAnnounce");
            String register = request.getParameter("register");
            String announcID = request.getParameter("announcID");
            Hashtable ht = null;
            // The three routing parameters are checked in this order, so a request carrying both
            // viewAnnouncement and register shows the announcement.
            if (viewAnnouncement != null) {
                // announcID must be numeric; a missing or non-numeric value makes the Long
                // constructor throw, and execute passes that exception on because this step has no
                // catch.
                Long announcId = new Long(announcID);
                ht = getAnnounceViewSelectQuery(announcId);
                // getAnnounceViewSelectQuery returns a new Hashtable in every case, so this
                // attribute is set even when no public announcement matched, and then holds an
                // empty table.
                if (ht != null) {
                    request.setAttribute("viewAnnouncement", ht);
                }
                return mapping.findForward("viewAnnouncement");
            } else if (viewAllAnnounce != null) {
                return mapping.findForward("viewAllAnnounce");
            } else if (register != null) {
                return mapping.findForward("register");
            }

            // First registration step: a non-null submit value on the form means the registration
            // form was posted.
            String submit = f.getSubmit();
            if (submit != null) {
                // The department field is read differently depending on the productBusetting
                // request attribute. When it equals "Product", the submitted value is a component
                // id that is mapped to its department. Otherwise the value is parsed as the
                // department id itself.
                String proBusetting = (String) request.getAttribute("productBusetting");
                String proDepID = f.getDepartmentID();
                String name = f.getName();
                String email = f.getEmail();
                // Trimming and lower-casing here keeps the lookups below and the stored
                // RegisterList.EMAILID in one form, matching the lower-cased EMAILID that
                // addNewUser writes.
                email = email.trim().toLowerCase();
                String contactNo = f.getContactNo();
                Long departmentID = null;
                String title = "", description = "";
                try {
                    // Null or "0" means no department was chosen, so registration stops before any
                    // lookup.
                    if(proDepID == null || "0".equals(proDepID)) {
                       ServiceDeskUtil.addFailureMessage(request, "some problem occured while registering. Please Contact Administrator For Login Details ",false);
                       return mapping.findForward("register");
                    }
                    if (proBusetting != null && proBusetting.equals("Product")) {
                        Integer productId = new Integer(proDepID);
                        Criteria prodcrit = new Criteria(new Column("ComponentDefinition", "COMPONENTID"), productId, QueryConstants.EQUAL);
                        Long deptID = (Long) DBUtilities.getInstance().getResultObject("ComponentDefinition", prodcrit, "DEPARTMENTID");
                        // If the component has no department, departmentID stays null and the null
                        // is carried into the sender lookup and the stored row.
                        if (deptID != null) {
                            departmentID = new Long(deptID.longValue());
                        }
                    } else {
                        departmentID = new Long(proDepID);
                    }
                    System.out.println("departmentID::" + departmentID);
                    // The address counts as taken when an AaaContactInfo row with that EMAILID is
                    // linked to a user through AaaUserContactInfo; the inner join excludes contact
                    // rows without a user.
                    SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaContactInfo"));
                    String[] baseColumns = {"CONTACTINFO_ID"};
                    String[] referencedColumns = {"CONTACTINFO_ID"};
                    Join join = new Join("AaaContactInfo", "AaaUserContactInfo", baseColumns,
                            referencedColumns, Join.INNER_JOIN);
                    selectQuery.addJoin(join);
                    selectQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
                    selectQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
                    selectQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
                    Column emailColumn = new Column("AaaContactInfo", "EMAILID");
                    Criteria emailCrit = new Criteria(emailColumn, email, QueryConstants.EQUAL,false);
                    selectQuery.setCriteria(emailCrit);
                    DataObject emailDO = ResourcesUtil.getInstance().getPersistenceRemote().get(selectQuery);
                    Boolean callAddUserValidate = false;
                    // Only when the primary address is free is SDUser.SECONDEMAILID checked, so an
                    // address used as either a primary or a secondary email blocks registration.
                    if (emailDO.isEmpty()) {
                        Criteria altEmailCrit = new Criteria(new Column("SDUser", "SECONDEMAILID"), email, QueryConstants.EQUAL);
                        DataObject altEmailDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SDUser", altEmailCrit);
                        if (altEmailDO.isEmpty()) {
                            String confirmCode = null;
                            String[] encryptedPWD = null;
                            try {
                                String fromAddress = null;
                                String fromName = null;
                                // The registration mail needs the department's reply address as
                                // sender. Only the first entry of the returned vector is used.
                                Vector vtr = ServiceDeskUtil.getInstance().getDeptSenderDetails(departmentID);
                                if (vtr != null) {
                                    Hashtable ht1 = (Hashtable) vtr.elementAt(0);
                                    fromName = (String) ht1.get("SENDER_NAME");
                                    fromAddress = (String) ht1.get("REPLY_ADDRESS");
                                } else {
                                    logger.log(Level.INFO, " fromAddress is null  ");
                                }
                                // Without a reply address no mail can be sent, so the form fields
                                // are cleared and nothing is stored.
                                if (fromAddress == null || fromAddress.equals("")) {
                                    ServiceDeskUtil.addFailureMessage(request, "Mail Server Settings are not yet Configured. Please Contact Administrator",false);
                                    f.setName(null);
                                    f.setEmail(null);
                                    f.setContactNo(null);
                                    return mapping.findForward("register");
                                }
                                DataObject dobj = DataAccess.constructDataObject();
                                Row row = new Row("RegisterList");
                                row.set("NAME", name);
                                row.set("EMAILID", email);
                                row.set("PHONENO", contactNo);
                                row.set("DEPARTMENTID", departmentID);
                                // encrypt returns "<base64 ciphertext>&app=<key bytes>". Only the
                                // part before "&app=" is kept as CODEKEY, so the key is not stored
                                // and the code serves purely as a lookup token for the
                                // confirmation link. If encryption fails, encrypt returns the
                                // email unchanged, and element 0 of the split is then the email
                                // itself.
                                confirmCode = encrypt(email);
                                encryptedPWD = confirmCode.split("&app=");
                                row.set("CODEKEY", encryptedPWD[0]);
                                dobj.addRow(row);
                                ResourcesUtil.getInstance().addViaDA(dobj);

                            } catch (Exception e) {
                                ServiceDeskUtil.addFailureMessage(request, "The specified Email is already registered. Please check the mail to validate this account",false);
                                logger.log(Level.SEVERE, "Exception while adding the RegisterList details " + e);
                                return mapping.findForward("register");
                            }
                            // The subject and body come from the Registration_E-Mail configuration
                            // of the self-service department. Without that configuration, title
                            // and description keep their initial empty values.
                            Long scpDepID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
                            DataObject getTitleNContentDo = NotificationStringParser.getInstance().getConfigEntryValues("Registration_E-Mail", scpDepID);
                            if (getTitleNContentDo != null && !getTitleNContentDo.isEmpty()) {
                                title = (String) getTitleNContentDo.getFirstValue("NotificationContent", "SUBJECT");
                                description = (String) getTitleNContentDo.getFirstValue("NotificationContent", "CONTENT");
                            }
                            // The code is URL-encoded because its Base64 form can contain '+',
                            // '/', '=' and line breaks; getParameter decodes it again when the
                            // link is opened.
                            String encodedurl = URLEncoder.encode(encryptedPWD[0]);
                            String urlLink = ServiceDeskUtil.getInstance().getServerUrl() + "/sd/SolutionsHome.sd?action=register&portalID=" + portalID + "&departmentID=" + departmentID + "&confirmCode=" + encodedurl;
                            // The contact name is HTML-escaped only in the body, which is sent as
                            // text/html; the subject gets the raw name.
                            description = description.replace("$ContactName", StringUtil.escapeHtml(name));
                            description = description.replace("$RegistrationLink", urlLink);
                            title = title.replace("$ContactName", name);
                            NotificationFactory.getInstance().sendMailNotification(email, title, description, null, "text/html", null, null, departmentID, null, null);
                            f.setName(null);
                            f.setEmail(null);
                            f.setContactNo(null);
                            ServiceDeskUtil.addSuccessMessage(request, "Successfully Registered. Please check the mail to validate this account.");
                            return mapping.findForward("register");
                        } else {
                            callAddUserValidate = true;
                        }
                    } else {
                        callAddUserValidate = true;
                    }
                    // An address that is already in use is still recorded in ValidateRegisterList
                    // for the matching user before the failure message is shown.
                    if (callAddUserValidate) {
                        addUserValidateRegistration(email, request);
                        ServiceDeskUtil.addFailureMessage(request, "<b>Registration Failed</b>. Please Specify a different email address.",false);
                        return mapping.findForward("register");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while adding the RegisterList details " + e);
                    e.printStackTrace();
                    ServiceDeskUtil.addFailureMessage(request, "some problem occured while registering. Please Contact Administrator For Login Details",false);
                    return mapping.findForward("register");
                }
            }
            // Second registration step, reached from the mailed link. Unlike the submit branch,
            // this one never returns, so after its success or failure message the request
            // continues into the view setup and forwards to "success".
            String action = request.getParameter("action");
            if (action != null && action.equals("register")) {
                String confirmCode = request.getParameter("confirmCode");
                String departmentID = request.getParameter("departmentID");
                // departmentID comes from the link and must be numeric, or the Long constructor
                // throws out of execute.
                Long deptID = new Long(departmentID);
                // Both the code and the department must match the pending row, so a code used with
                // another department's id finds nothing.
                Criteria emailCrit = new Criteria(new Column("RegisterList", "CODEKEY"), confirmCode, QueryConstants.EQUAL);
                emailCrit = emailCrit.and(new Criteria(new Column("RegisterList", "DEPARTMENTID"), deptID, QueryConstants.EQUAL));
                // An empty result means the code is unknown or its row was already deleted by an
                // earlier confirmation, which the message below treats as "already validated".
                DataObject emailDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RegisterList", emailCrit);
                if (!emailDO.isEmpty()) {
                    Row r = emailDO.getFirstRow("RegisterList");
                    String name = (String) r.get("NAME");
                    String email = (String) r.get("EMAILID");
                    email = email.trim().toLowerCase();
                    String contactNo = (String) r.get("PHONENO");
                    SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaContactInfo"));
                    String[] baseColumns = {"CONTACTINFO_ID"};
                    String[] referencedColumns = {"CONTACTINFO_ID"};
                    Join join = new Join("AaaContactInfo", "AaaUserContactInfo", baseColumns,
                            referencedColumns, Join.INNER_JOIN);
                    selectQuery.addJoin(join);
                    selectQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
                    selectQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
                    selectQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
                    Column emailColumn = new Column("AaaContactInfo", "EMAILID");
                    Criteria checkEmailCrit = new Criteria(emailColumn, email, QueryConstants.EQUAL,false);
                    selectQuery.setCriteria(checkEmailCrit);
                    DataObject checkEmailDO = ResourcesUtil.getInstance().getPersistenceRemote().get(selectQuery);
                    // The address is checked again because another account may have taken it
                    // between the registration mail and the click on its link.
                    if (checkEmailDO.isEmpty()) {
                        Criteria checkAltEmailCrit = new Criteria(new Column("SDUser", "SECONDEMAILID"), email, QueryConstants.EQUAL);
                        DataObject checkAltEmailDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SDUser", checkAltEmailCrit);
                        if (checkAltEmailDO.isEmpty()) {
                            // The portal-wide Approval property decides the account type. The
                            // first PortalProperties row with that name is read, and the code
                            // expects one to exist.
                            Criteria regCrit = new Criteria(new Column("PortalProperties", "PROPERTYNAME"), "Approval", QueryConstants.EQUAL);
                            DataObject regDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalProperties", regCrit);
                            Row reg = regDO.getFirstRow("PortalProperties");
                            String status = (String) reg.get("VALUE");
                            // For "UNAPPROVE" the user is created without a login and with an
                            // AaaUserStatus row, and is recorded in ValidateRegisterList. Any
                            // other value goes to addNewUser unchanged; only the exact value
                            // "ACTIVE" gets a login there.
                            if (status.equals("UNAPPROVE")) {
                                addNewUser(name, email, contactNo, status, deptID, request);
                                addUserValidateRegistration(email, request);
                                // Deleting by EMAILID rather than by code removes every pending
                                // registration for that address, including duplicates submitted
                                // earlier.
                                Criteria delCrit = new Criteria(new Column("RegisterList", "EMAILID"), email, QueryConstants.EQUAL);
                                DataObject delDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RegisterList", delCrit);
                                delDO.deleteRows("RegisterList", delCrit);
                                ResourcesUtil.getInstance().update(delDO);
                                ServiceDeskUtil.addSuccessMessage(request, "You are Successfully Registered. Waiting for Approval by Administrator");
                                //Mail Notification for Approval
                                boolean isNotifyEnabled = NotificationFactory.getInstance().checkNotifyEnabled("TechIntimation_NewRegis", "E-Mail", deptID); //No i18N         
                                // The approvers come from the escalation target set on the
                                // TechIntimation_NewRegis_E-Mail notification content of the
                                // department.
                                if (isNotifyEnabled) {
                                    DataObject notificationContentDO = ResourcesUtil.getInstance().getNotificationContentDO(deptID);
                                    Long ecsToID = (Long) notificationContentDO.getValue("NotificationContent", "ESCALATETOID", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "TechIntimation_NewRegis_E-Mail", QueryConstants.EQUAL));
                                    Criteria userIDCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), ecsToID, QueryConstants.EQUAL);
                                    DataObject userDataObj = ResourcesUtil.getInstance().getPersistenceRemote().get("EscalateToN", userIDCrit);
                                    // Collect the e-mail ids of the escalation users into one comma-separated list
                                    String emailIDs = "";
                                    // Users without a contact email are skipped, and isFirst keeps
                                    // the separator off the front. For approvers with addresses
                                    // a@x, none and b@x, the result is "a@x,b@x".
                                    boolean isFirst = true;
                                    Iterator it1 = userDataObj.getRows("EscalateToN");
                                    while (it1.hasNext()) {
                                        Row esctonRow = (Row) it1.next();
                                        Long userID = (Long) esctonRow.get("USERID");
                                        Criteria aaaUserCrit = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.EQUAL);
                                        Long contactInFoId = (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", aaaUserCrit, "CONTACTINFO_ID");
                                        Criteria notifyEmailCrit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInFoId, QueryConstants.EQUAL);
                                        String notifyEmailList = (String) DBUtilities.getInstance().getResultObject("AaaContactInfo", notifyEmailCrit, "EMAILID");
                                        if (notifyEmailList != null) {
                                            if (!isFirst) {
                                                emailIDs += ",";
                                            }
                                            emailIDs += notifyEmailList;
                                            isFirst = false;
                                        }
                                    }
                                    // The link points the approvers to the contact list filtered
                                    // to unregistered contacts.
                                    String approvalLink = ServiceDeskUtil.getInstance().getServerUrl() + "/ContactListView.do?viewName=UnRegistered_Contacts&ViewChanged=true&";
                                    // These unsaved rows only carry the new contact's first name
                                    // and the department name, so the placeholders in the template
                                    // can be filled in.
                                    DataObject dobj = DataAccess.constructDataObject();
                                    Row aaaUesrRow = new Row("AaaUser");
                                    aaaUesrRow.set("FIRST_NAME", name);
                                    String deptName = ServiceDeskUtil.getInstance().getDepartmentName(deptID); //No i18N
                                    Row deptRow = new Row("Department");
                                    deptRow.set("DEPARTMENTNAME", deptName);
                                    dobj.addRow(aaaUesrRow);
                                    dobj.addRow(deptRow);
                                    String notifyDesc = NotificationStringParser.getInstance().getContentConfiguration("TechIntimation_NewRegis_E-Mail", deptID); //No i18N
                                    //replace approval link for user include at content file
                                    notifyDesc = notifyDesc.replace("$ContactApprovalLink", approvalLink);
                                    // The approval link is substituted first; the generic
                                    // placeholder pass then fills the user and department values
                                    // from dobj.
                                    notifyDesc = NotificationStringParser.getInstance().getNotificationString(dobj, notifyDesc, null, null);
                                    String notifySubjectContent = NotificationStringParser.getInstance().getSubjectConfiguration("TechIntimation_NewRegis_E-Mail", deptID); //No i18N
                                    notifySubjectContent = notifySubjectContent.replace("$ContactApprovalLink", approvalLink);
                                    notifySubjectContent = NotificationStringParser.getInstance().getNotificationString(dobj, notifySubjectContent);
                                    // The global HTML notification setting picks the content type:
                                    // "text/html" when enabled, otherwise null.
                                    if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                                        NotificationFactory.getInstance().sendMailNotification(emailIDs, notifySubjectContent, notifyDesc, null, "text/html", null, null, deptID, null, null); //No i18N
                                    } else {
                                        NotificationFactory.getInstance().sendMailNotification(emailIDs, notifySubjectContent, notifyDesc, null, null, null, null, deptID, null, null);
                                    }
                                }
                            } else {
                                // This path creates the account through addNewUser. For an
                                // "ACTIVE" approval setting that includes a login and a mailed
                                // initial password. The pending rows are then removed the same way
                                // as in the approval path.
                                addNewUser(name, email, contactNo, status, deptID, request);
                                Criteria delCrit = new Criteria(new Column("RegisterList", "EMAILID"), email, QueryConstants.EQUAL);
                                DataObject delDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RegisterList", delCrit);
                                delDO.deleteRows("RegisterList", delCrit);
                                ResourcesUtil.getInstance().update(delDO);

                                ServiceDeskUtil.addSuccessMessage(request, "You are Successfully Registered, Please check your Mail for Login Details");
                            }
                        } else {
                            ServiceDeskUtil.addFailureMessage(request, "<b>Registration Failed</b>. Please Specify a different email address.",false);
                        }
                    } else {
                        ServiceDeskUtil.addFailureMessage(request, "<b>Registration Failed</b>. Please Specify a different email address.",false);
                    }
                } else {
                    ServiceDeskUtil.addFailureMessage(request, "Already E-mail Validated. If you have not been mailed Login details, this means you may need to wait for approval by administrator ",false);
                }
            }
        }
        try {

            // View setup runs for every request that reaches it, whether or not the session has a
            // userType, and any exception in it is only printed.
            String viewChange = request.getParameter("ViewChanged");
            // The view name from the form is replaced only when ViewChanged is "true". The
            // parameter arrives URL-encoded and is decoded as UTF-8.
            if (viewChange != null && "true".equals(viewChange)) {
                viewName = request.getParameter("viewName");
                viewName = URLDecoder.decode(viewName, "UTF-8");
            }
            // With no view selected anywhere, the page falls back to the "AllSolutions" view.
            if (viewName == null) {
                viewName = "AllSolutions";
            }

            System.out.println("viewName from sol home is " + viewName);
            f.setViewName(viewName);
            request.setAttribute("viewName", viewName);

            request.setAttribute("viewName1", viewName);

            // The department id is used only when the selected view is not one of the default
            // views and a custom display name has to be looked up.
            Long depapartmentId = ServiceDeskUtil.getInstance().getDepartmentID(request);
            TreeMap views = SolutionUtil.getInstance().getDefaultViews(request);

            request.setAttribute("defaultViews", views);
            if (!views.isEmpty()) {
                request.setAttribute("defaultViews", views);

                System.out.println("queues  " + views + "\n viewName " + viewName);

                // The loop searches a clone of the map, so the map already stored as
                // "defaultViews" is not touched during the search.
                TreeMap viewList = (TreeMap) views.clone();
                Set set = viewList.entrySet();
                Iterator it = set.iterator();
                String trStr = null;
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Object eVn = entry.getKey();
                    // Keys are compared by their string form, so a non-String key matches when its
                    // toString equals the view name, and the value is taken as the header text.
                    if (eVn != null && eVn.toString().equals(viewName)) {
                        trStr = (String) entry.getValue();
                        request.setAttribute("viewHeader", trStr);
                        break;
                    }
                }
                // For a view that is not a default one, the header comes from the custom view
                // display name. The local viewName is then cleared, which by this point affects
                // only the log line below.
                if (trStr == null) {
                    System.out.println("does not contain key");
                    request.setAttribute("viewHeader", ServiceDeskUtil.getInstance().getCustomDisplayNameForViewName(request, viewName, depapartmentId));
                    viewName = null;
                }
            }

      	    // The solution comment views are published for every request, separately from the
      	    // solution views above.
      	    TreeMap solCommentViewList = SolutionUtil.getInstance().getDefaultSolCommentViews(request);
            request.setAttribute("solCommentViewList", solCommentViewList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tab label is localized through SDResourceBundle and set even when view setup failed.
        request.setAttribute("tabName", bnd.getString("sdp.header.solutions"));
        String forwardedFrom = (String) request.getAttribute("forwardedFrom");
        logger.log(Level.INFO, "forwardedFrom :: " + forwardedFrom);
        // forwardedFrom is read from and written back to the same request attribute, so the view
        // sees the value it already had.
        if (forwardedFrom != null) {
            request.setAttribute("forwardedFrom", forwardedFrom);
            logger.log(Level.INFO, "--->>> search viewName : " + viewName);
        }
        return mapping.findForward("success");
    }

    /**
     * Calls SolutionUtil.getSubTopics once per parent topic and shortens each result, keeping the
     * parents' order in the returned map. The map is keyed by parent topic id; a parent without
     * sub-topics maps to an empty map. Any lookup failure propagates to execute, which reports it.
     */
    private LinkedHashMap getTruncatedSubTopics(LinkedHashMap topics) throws Exception {
        logger.entering("SolutionHomeAction", "getTruncatedSubTopics");
        LinkedHashMap hash = new LinkedHashMap();

        Set topicsSet = topics.entrySet();
        Iterator topicsIt = topicsSet.iterator();
        while (topicsIt.hasNext()) {
            Map.Entry entry = (Map.Entry) topicsIt.next();
            Long topicID = (Long) entry.getKey();
            String topicName = (String) entry.getValue();
            LinkedHashMap orgsubTopicsHash = SolutionUtil.getInstance().getSubTopics(topicID);
            LinkedHashMap truncSubTopic = truncateSubTopics(orgsubTopicsHash);
            logger.log(Level.FINEST, "subTopics for the topic {0} is {1}", new Object[]{topicID, truncSubTopic});
            hash.put(topicID, truncSubTopic);
        }
        logger.exiting("SolutionHomeAction", "getTruncatedSubTopics", hash);
        return hash;
    }

    /**
     * Build a string of all sub-topics for a topic. <p> Not more than 30
     * characters are considered while string building; once exceeded, an
     * entry with key -1 and value "truncated" is added.
     *
     * @param subTopicsHash
     *
     * @see SolutionUtil#getSubTopics(Long topicID)
     */
    private LinkedHashMap truncateSubTopics(LinkedHashMap subTopicsHash) {
        logger.entering("SolutionHomeAction", "truncateSubTopics", subTopicsHash);

        String checkTopicLength = null;
        LinkedHashMap truncSubTopic = new LinkedHashMap();
        Set subTopicsSet = subTopicsHash.entrySet();
        Iterator keys = subTopicsSet.iterator();
        while (keys.hasNext()) {
            Map.Entry entry = (Map.Entry) keys.next();
            Long topicID = (Long) entry.getKey();
            String topicName = (String) entry.getValue();
            // Each name is added to the front of the running text, each followed by ", ", so the
            // length check counts every name seen so far including the current one.
            if (checkTopicLength == null) {
                checkTopicLength = topicName + ", ";
            } else {
                checkTopicLength = topicName + ", " + checkTopicLength;
            }
            // The current name is not kept when it pushes the text past 30 characters. A -1 marker
            // goes in its place, and the loop stops. For "Network" (9), "Printers" (19) and "Email
            // setup" (32), the map holds the first two topics plus the -1 entry. If the very first
            // name alone exceeds 28 characters, only the marker is returned.
            if (checkTopicLength.length() > 30) {
                truncSubTopic.put(new Long(-1), "truncated");
                break;
            }
            truncSubTopic.put(topicID, topicName);
        }
        logger.exiting("SolutionHomeAction", "truncateSubTopics", truncSubTopic);
        return truncSubTopic;
    }

    /**
     * Builds a query for public, approved and non-expired solutions, with their topic and creator
     * name. The isMostViewed flag picks the ordering: by hit count when true, by creation time
     * when false. templateid scopes the result either to all departments of the portal
     * ("alltopics") or to one topic group id. A null templateid adds no scope at all. A
     * non-numeric template throws NumberFormatException from parseLong.
     */
    private CVTableModel getMostViewednNewTopics(String templateid, boolean isMostViewed, HttpServletRequest request) throws Exception {
        logger.entering("SolutionHomeAction", "getMostViewednNewTopics");
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Solution"));
        Join join = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        // Topic and creator are left joins, so a solution without a topic or creation record is
        // still listed, with empty topic or user columns.
        Join join1 = new Join("Solution", "KB_Topics", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        Join join2 = new Join("SolutionInfo", "SolutionCreationInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        Join join3 = new Join("SolutionCreationInfo", "AaaUser", new String[]{"CREATEDBY"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join3);


        Criteria criteria = new Criteria(new Column("SolutionInfo", "ISPUBLIC"), new Boolean(true), QueryConstants.EQUAL);

        // The approved status id is resolved by name on each call.
        Long approveStatus = SolutionUtil.getInstance().getSolutionStatusId("Approved");
        criteria = criteria.and(new Column("Solution", "STATUSID"), approveStatus, QueryConstants.EQUAL);
        criteria = criteria.and(new Column("Solution", "ISEXPIRED"), Boolean.valueOf(false), QueryConstants.EQUAL);

        if ("alltopics".equals(templateid)) {
            Long portalID = ServiceDeskUtil.getInstance().getPortalID(request);
            Long[] departmentIDs = ServiceDeskUtil.getInstance().getDepartmentIDsForPortal(portalID);
            // The portal's department ids are matched with IN against KB_Topics.DEPARTMENTID.
            // Because this filters the left-joined topic table, solutions without a topic do not
            // pass it.
            Criteria depCrit = new Criteria(Column.getColumn("KB_Topics", "DEPARTMENTID"), departmentIDs, QueryConstants.IN);
            criteria = criteria.and(depCrit);
        } else if (templateid != null) {
            // A topic counts as part of the group when its root topic, looked up through
            // Topic_Root, is listed in TopicGroup_Topics. Sub-topics are therefore included
            // through their root.
            Join join4 = new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(join4);
            Join join5 = new Join("KB_Topics", "Topic_Root", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.INNER_JOIN);
            Join join6 = new Join("Topic_Root", "TopicGroup_Topics", new String[]{"ROOT"}, new String[]{"TOPICID"}, Join.INNER_JOIN);
            sqImpl.addJoin(join5);
            sqImpl.addJoin(join6);
            Criteria crit = new Criteria(new Column("TopicGroup_Topics", "TOPICGROUPID"), Long.valueOf(Long.parseLong(templateid)), QueryConstants.EQUAL);
            criteria = criteria.and(crit);
        }

        sqImpl.setCriteria(criteria);
        // Both orderings pass false as the SortColumn flag on the chosen column, so the popular
        // and newest lists use the same direction on different columns.
        if (isMostViewed) {
            SortColumn sortCol = new SortColumn(new Column("SolutionInfo", "NOOFHITS"), false);
            sqImpl.addSortColumn(sortCol);
        } else {
            SortColumn sortCol = new SortColumn(new Column("SolutionInfo", "CREATEDTIME"), false);
            sqImpl.addSortColumn(sortCol);
        }
        sqImpl.addSelectColumn(new Column("Solution", "SOLUTIONID"));
        sqImpl.addSelectColumn(new Column("Solution", "TITLE"));
        sqImpl.addSelectColumn(new Column("Solution", "DESCRIPTION"));
        sqImpl.addSelectColumn(new Column("KB_Topics", "TOPICID"));
        sqImpl.addSelectColumn(new Column("KB_Topics", "TOPICNAME"));
        sqImpl.addSelectColumn(new Column("SolutionInfo", "SOLUTIONID"));
        sqImpl.addSelectColumn(new Column("SolutionInfo", "NOOFHITS"));
        sqImpl.addSelectColumn(new Column("SolutionInfo", "CREATEDTIME"));
        sqImpl.addSelectColumn(new Column("SolutionInfo", "LASTUPDATEDTIME"));
        sqImpl.addSelectColumn(new Column("SolutionInfo", "ISPUBLIC"));
        sqImpl.addSelectColumn(new Column("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
        // The Range limits the result to a short window of rows starting at 1, which is all the
        // home page lists.
        Range r = new Range(1, 5);
        sqImpl.setRange(r);
        CVTableModel cvModel = SelectQueryUtil.getInstance().getTableModel(sqImpl);
        return cvModel;
    }

    /**
     * Loads one announcement by id, but only if it is public. The result is a Hashtable with the
     * message, title, announcement id and three dates formatted as "dd MMM yyyy HH:mm:ss". It is
     * empty when no row matches.
     */
    private Hashtable getAnnounceViewSelectQuery(Long viewid) throws Exception {

        String tableName = "Announcement";
        Table tb = new Table(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Criteria criteria = null;

        criteria = new Criteria(new Column(tableName, "ANNOUNCEID"), viewid, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column(tableName, "ISPUBLIC"), new Boolean(true), QueryConstants.EQUAL));
        logger.log(Level.FINEST, "criteria view : {0}", criteria);
        sqImpl.addSelectColumn(new Column(tableName, "ANNOUNCEID"));
        sqImpl.addSelectColumn(new Column(tableName, "TITLE"));
        sqImpl.addSelectColumn(new Column(tableName, "MESSAGE"));
        sqImpl.addSelectColumn(new Column(tableName, "ISPUBLIC"));
        sqImpl.addSelectColumn(new Column(tableName, "DATE_FROM"));
        sqImpl.addSelectColumn(new Column(tableName, "DATE_TO"));
        sqImpl.addSelectColumn(new Column(tableName, "CREATEDDATE"));

        sqImpl.setCriteria(criteria);

        logger.log(Level.FINEST, "sqImpl   view : {0}", sqImpl);
        DataObject viewDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        logger.log(Level.FINEST, "sqImpl   view after try : {0}", viewDO);
        logger.log(Level.FINEST, "view after try the selected id  : {0}", viewid);
        Hashtable ht = new Hashtable();
        String format = "dd MMM yyyy HH:mm:ss";
        if (!viewDO.isEmpty()) {

            // Each value is taken from the first Announcement row; the ANNOUNCEID criterion
            // selects a single announcement.
            String message = (String) viewDO.getFirstValue("Announcement", "MESSAGE");
            String title = (String) viewDO.getFirstValue("Announcement", "TITLE");
            Long createddate = (Long) viewDO.getFirstValue("Announcement", "CREATEDDATE");
            String create = DateTime.longdateToString(createddate, format);
            Long datefrom = (Long) viewDO.getFirstValue("Announcement", "DATE_FROM");
            String datf = DateTime.longdateToString(datefrom, format);
            Long dateto = (Long) viewDO.getFirstValue("Announcement", "DATE_TO");
            String datt = DateTime.longdateToString(dateto, format);
            Long announceid = (Long) viewDO.getFirstValue("Announcement", "ANNOUNCEID");
            ht.put("message", message);
            ht.put("title", title);
            ht.put("createddate", create);
            ht.put("datefrom", datf);
            ht.put("dateto", datt);
            ht.put("announceid", announceid);
        }
        return ht;
    }

    /**
     * Generates a new DES key on every call, so two calls with the same input give different
     * results. The input's UTF-8 bytes are encrypted and MIME Base64 encoded with 76-character
     * lines separated by '\n'. The key is then appended after "&app=". On any exception the input
     * is returned unchanged.
     */
    public String encrypt(String str) {
        try {
            // Generate a one-off key; its bytes are appended after "&app="
            Cipher ecipher = Cipher.getInstance("DES");
            SecretKey key = KeyGenerator.getInstance("DES").generateKey();
            String keyValue = null;
            byte[] b = key.getEncoded();
            // The key bytes are written as signed decimals joined by "_". For example, bytes 12,
            // -7 and 100 give "12_-7_100".
            for (int i = 0; i < b.length; i++) {
                if (keyValue == null) {
                    keyValue = b[i] + "";
                } else {
                    keyValue += "_" + b[i];
                }

            }
            ecipher.init(Cipher.ENCRYPT_MODE, key);

            // Encode the string into bytes using utf-8
            byte[] utf8 = str.getBytes("UTF8");

            // Encrypt
            byte[] enc = ecipher.doFinal(utf8);
            // Encode bytes to base64 to get a string
            return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(enc) + "&app=" + keyValue;
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback returns the plain input, so callers always get a string and never an
            // exception.
            return str;
        }
    }

    /**
     * Builds every row for a new contact in one DataObject: the user, its service-desk status,
     * contact info, the link between them, and the department membership. Further rows are added
     * depending on userAccount. Only the exact value "ACTIVE" adds a login, a generated password,
     * an account with the guest role and a login-details mail. Any other value adds an
     * AaaUserStatus row and a plain insert instead. Search index details are entered on every path
     * that does not throw. The result is the added DataObject.
     */
    private DataObject addNewUser(String name, String email, String contactNo, String userAccount, Long departmentID, HttpServletRequest request) throws Exception {
        email = email.toLowerCase();
        logger.entering("SelectQueryUtil", "addNewUser", new Object[]{email, name});
        DataObject userAdded = null;
        DataObject addUserDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        long now = System.currentTimeMillis();
        Row r_aaUser = new Row("AaaUser");
        // Without a name, the email doubles as the first name, both here and in the login mail
        // below.
        if(name == null) {
            r_aaUser.set("FIRST_NAME", email);
        } else {
        	r_aaUser.set("FIRST_NAME", name);
        }
        r_aaUser.set("CREATEDTIME", new Long(now));
        addUserDO.addRow(r_aaUser);

        Row r_sdUser = new Row("SDUser");
        // Child rows take USER_ID from the unsaved AaaUser row, so all rows refer to the same new
        // user within one DataObject.
        r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
        // SDUser.STATUS is "UNAPPROVE" only for that exact value; every other value, including
        // ones that skip the login below, stores "ACTIVE".
        if (userAccount.equals("UNAPPROVE")) {
            r_sdUser.set("STATUS", "UNAPPROVE");
        } else {
            r_sdUser.set("STATUS", "ACTIVE");
        }
        addUserDO.addRow(r_sdUser);

        Row r_contact = new Row("AaaContactInfo");
        r_contact.set("EMAILID", email == null ? email : email.toLowerCase());
        if (contactNo != null) {
            r_contact.set("LANDLINE", contactNo);
        }
        addUserDO.addRow(r_contact);

        Row r_user_contact = new Row("AaaUserContactInfo");
        r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
        // CONTACTINFO_ID is taken from the unsaved contact row in the same way, linking the user
        // to the contact info in the same DataObject.
        r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        addUserDO.addRow(r_user_contact);

        Row r_user_dept = new Row("DepartmentUser");
        r_user_dept.set("DEPARTMENTID", departmentID);
        r_user_dept.set("USERTYPE", "Contact");
        r_user_dept.set("USERID", r_aaUser.get("USER_ID"));
        addUserDO.addRow(r_user_dept);

        if(userAccount.equals("ACTIVE")) {
        	try {
	            Row r_login = new Row("AaaLogin");
	            r_login.set("USER_ID", r_aaUser.get("USER_ID"));
	            r_login.set("NAME", email);
	            addUserDO.addRow(r_login);
	
	            Row r_pwd = new Row("AaaPassword");
	            // A randomly generated initial password is mailed to the user
	            String initialPwd = generateInitialPassword();
	            // The generated password is kept in initialPwd because the same value is mailed to
	            // the user below.
	            r_pwd.set("PASSWORD", initialPwd);
	            r_pwd.set("PASSWDPROFILE_ID", AuthenticationUtil.getPasswordProfileId("Profile 2"));
	            addUserDO.addRow(r_pwd);
	
	            Row accRow = new Row("AaaAccount");
	            accRow.set("SERVICE_ID", AuthenticationUtil.getServiceId("System")); //No I18N
	            accRow.set("ACCOUNTPROFILE_ID", AuthenticationUtil.getAccountProfileId("Profile 2")); //No I18N
	            addUserDO.addRow(accRow);
	
	            Row r_user_acc = new Row("AaaAccPassword");
	            r_user_acc.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
	            r_user_acc.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
	            addUserDO.addRow(r_user_acc);
	
	            Row r_auth_role = new Row("AaaAuthorizedRole");
	            r_auth_role.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));
	            r_auth_role.set("ROLE_ID", AuthenticationUtil.getRoleId("SDGuest")); //No I18N
	            addUserDO.addRow(r_auth_role);
	            // The whole DataObject, including the rows built before this branch, goes through
	            // AuthenticationUtil.createUserAccount rather than a plain add.
	            userAdded = AuthenticationUtil.createUserAccount(addUserDO);
				//Associate Guest Roles
		        DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(r_user_dept.get("DEPARTMENTUSERID"));
	            // Guest roles are added separately for the new DepartmentUser row after the
	            // account exists.
	            ResourcesUtil.getInstance().add(depDO);
	            //To Notify the login details for a new user added
	            if (userAdded.containsTable("AaaUser") && userAdded.containsTable("AaaLogin")) { //No i18N
	                logger.log(Level.INFO, "Going to notify user on self service login details : {0}", email);
	                Long userId = (Long) userAdded.getFirstRow("AaaUser").get("USER_ID");
	                HashMap ht = new HashMap();
	                ht.put("userID", userId);
	                if(name == null) {
	                	ht.put("fullName", email);
	                } else {
	                	ht.put("fullName", name);
	                }
	                ht.put("email", email);
	                ht.put("userName", email);
	                ht.put("userPwd", initialPwd);
	                ht.put("departmentID", departmentID);
	                logger.log(Level.INFO, "Add New user Details : {0}", ht);
	                NotificationStringParser.getInstance().mailRequesterOnLoginInfo(ht);
	            }
        	} catch(Exception e) {
        		ServiceDeskUtil.addFailureMessage(request, "self-service login details Mailed to your Registerd Mail. please Check your Mail", false);
        		logger.log(Level.SEVERE, "Exception while adding the RegisterList details " + e);
        		// A failure after the account was created, such as in role association or mailing,
        		// is swallowed with a message, so registration continues. Only a failure before
        		// createUserAccount returned is rethrown to the caller.
        		if (userAdded == null) {
        			throw e;
        		}
        	}
        } else {
	        // The non-ACTIVE path stores a status row stamped with the same time as CREATEDTIME
	        // and adds the rows without any login, password or account.
	        Row userStatusRow = new Row("AaaUserStatus");
	        userStatusRow.set("USER_ID", r_aaUser.get("USER_ID"));
	        userStatusRow.set("UPDATEDTIME", new Long(now));
	        
	        addUserDO.addRow(userStatusRow);
	        userAdded =  ResourcesUtil.getInstance().add(addUserDO);
        }

        //Index stuff for a new user added
        Long contUserID = (Long) r_aaUser.get("USER_ID"); //No i18N
        // The new contact is registered in the search index for its department on both paths.
        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", contUserID, departmentID);

        logger.exiting("SelectQueryUtil", "addNewUser", userAdded);
        return userAdded;
    }

    /**
     * Produces a 12-character password, each character drawn independently by SecureRandom from a
     * 57-character alphabet. The alphabet leaves out I, O, l, 0 and 1.
     */
    private String generateInitialPassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            pwd.append(chars.charAt(random.nextInt(chars.length())));
        }
        return pwd.toString();
    }

    /**
     * Finds the user whose contact email equals the address, requiring an SDUser row through the
     * inner join. If one is found, the first user's id is inserted into ValidateRegisterList. If
     * no user matches, nothing happens. A failed insert is reported as a failure message and not
     * rethrown.
     */
    private void addUserValidateRegistration(String email, HttpServletRequest request) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("AaaUser"));
        // The criterion is on AaaContactInfo, which is reached only through the two left joins
        // below. A user without contact info therefore never matches.
        Criteria criteria = new Criteria(new Column("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        String[] baseColumns1 = {"USER_ID"};
        String[] referencedColumns1 = {"USERID"};
        Join j1 = new Join("AaaUser", "SDUser", baseColumns1, referencedColumns1, Join.INNER_JOIN);
        sqImpl.addJoin(j1);

        String[] baseColumns2 = {"USER_ID"};
        String[] referencedColumns2 = {"USER_ID"};
        Join j2 = new Join("AaaUser", "AaaUserContactInfo", baseColumns2, referencedColumns2, Join.LEFT_JOIN);
        sqImpl.addJoin(j2);

        String[] baseColumns3 = {"CONTACTINFO_ID"};
        String[] referencedColumns3 = {"CONTACTINFO_ID"};
        Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo", baseColumns3, referencedColumns3, Join.LEFT_JOIN);
        sqImpl.addJoin(j3);

        sqImpl.addSelectColumn(new Column("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(new Column("SDUser", "USERID"));
        sqImpl.addSelectColumn(new Column("AaaUserContactInfo", "*"));
        sqImpl.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
        sqImpl.addSelectColumn(new Column("AaaContactInfo", "EMAILID"));

        DataObject viewDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

        if (!viewDO.isEmpty()) {
            try {

                // When several users share the address, only the first row's USER_ID is recorded.
                Long userID = (Long) viewDO.getFirstValue("AaaUser", "USER_ID");
                DataObject dobj = DataAccess.constructDataObject();
                Row row = new Row("ValidateRegisterList");
                row.set("USERID", userID);
                dobj.addRow(row);
                DataAccess.add(dobj);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, "Please Contact Administrator For Login Details",false);
                logger.log(Level.SEVERE, "Exception while adding the RegisterList details " + e);
            }
        }
    }
}
