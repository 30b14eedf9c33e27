/*
 * Serves the portal page that visitors reach without logging in, and dispatches on the "mode"
 * parameter. It can return suggested solutions as plain text, show one solution, mail a solution,
 * or, when the form's save field is set, turn the submitted form into a new work order. Before any
 * mode runs, a math captcha is put in the session whenever save is null, and the portal is checked
 * for being enabled and having departments. The save path checks the captcha, resolves the
 * department, and looks up the contact. It then builds one DataObject with the work order and its
 * linked rows, runs defaults, business rules, contract and SLA steps on it, persists it and then
 * its history, and finally sends notifications. newMathCaptcha and the save path share the session
 * attribute "mathCaptcha", and setFormNull clears the form before each return to the add page.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.ByPassRequestForm;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Description: BypassRequestAction class handles activities related to requests from web requester on a non login
 *
 */
public class ByPassRequestAction extends Action {

    /**
     * Shared by every request this action handles.
     */
    private static Logger logger = Logger.getLogger(ByPassRequestAction.class.getName());

    /**
     * Returns early for the "AddNew", "viewSolution" and "sendSolution" modes and for the error
     * page; every other outcome ends on the "RequestAdd" forward. Exceptions from the portal
     * checks are only logged, while parsing failures in the solution modes propagate out of this
     * method.
     */
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        logger.log(Level.INFO, "Entering BypassRequestAction.");

        // The cast assumes the mapping binds ByPassRequestForm; any other form type throws
        // ClassCastException.
        ByPassRequestForm f = (ByPassRequestForm) form;
        final String mode = request.getParameter("mode");
        Long notifyWoId = null;
        Long notifyuserID = null;
        ArrayList brArray = new ArrayList();
        // A non-null save marks a form submission; null means the page or one of the AJAX modes is
        // being served.
        String save = f.getSave();

        //Generating Math capchaString for showing in request addpage 
        if (save == null) {
            // Runs before the mode dispatch, so every request without save, the suggest and send
            // calls included, replaces the captcha question stored in the session.
            newMathCaptcha(f, request);
        }

        // for setting portal ID in session.  
        String portID = request.getParameter("portalID");
        // The session value is only overwritten when the parameter is present; otherwise
        // getPortalID resolves the portal without it.
        if (portID != null) {
            ServiceDeskUtil.getInstance().setPortalIdInSession(portID, request);
        }

        Long portalID = ServiceDeskUtil.getInstance().getPortalID(request);
        logger.log(Level.INFO, "PortalID for UserType Null :::: {0}", portalID);

        //getting the departmentIDs for searching solution for the connected portal page
        Long[] departmentIDs = ServiceDeskUtil.getInstance().getDepartmentIDsForPortal(portalID);
        try {
            String errorPage = request.getParameter("errorPage");
            // A missing PortalLayout row or a null ISENABLED value becomes false on the next line,
            // so the portal counts as disabled.
            Boolean isEnabled = (Boolean) DBUtilities.getInstance().getResultObject("PortalLayout", new Criteria(new Column("PortalLayout", "PORTALID"), portalID, QueryConstants.EQUAL), "ISENABLED");
            isEnabled = isEnabled == null ? false : isEnabled;
            // The disabled check wins over the department check, so a disabled portal with no
            // departments reports "enablePortal".
            if (!isEnabled) {
                errorPage = "enablePortal";
            } else if (departmentIDs.length < 1) {
                errorPage = "configureDepts";
            }
            // Only these three values lead to the error forward; any other errorPage parameter,
            // such as "foo", is ignored and processing continues.
            if (errorPage != null && ("errorPage".equals(errorPage) || "enablePortal".equals(errorPage) || "configureDepts".equals(errorPage))) {
                request.setAttribute("errorPage", errorPage);
                return mapping.findForward("errorPage");
            }

            //to show the settings from the business units
            ServiceDeskUtil.getInstance().getPortalDetails(request, portalID);
        } catch (Exception e) {
            // Failures here are swallowed, and the request goes on to the mode handling as if the
            // portal checks had passed.
            logger.log(Level.INFO, "Exception while trying toget details of Business unit settings for CustomerPortal: ", e);
        }
        if (mode != null && mode.equals("AddNew")) {
            String suggestSolution = request.getParameter("suggestSolution");
            if (suggestSolution != null && suggestSolution.equals("suggestSolution")) {
                String search = null;
                // The search text comes from the raw query string and is decoded as UTF-8
                // explicitly. The last piece that starts with "search" wins, so
                // "mode=AddNew&search=vpn%20error" yields "vpn error".
                String[] str = request.getQueryString().split("&");
                for (int i = 0; i < str.length; i++) {
                    if (str[i].startsWith("search")) {
                        search = URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
                    }
                }

                logger.log(Level.INFO, " Search before" + search);
                // "false" is the response body when no solution matches; otherwise the body is
                // whatever getSuggestedSolutions builds from the matching IDs.
                String value = "false";
                ArrayList solIDs = SolutionUtil.getInstance().getSearchSolutionIDs(search, departmentIDs, request);
                if (solIDs != null && solIDs.size() > 0) {
                    value = ServiceDeskUtil.getInstance().getSuggestedSolutions(solIDs, request);
                }

                // The body is written and the writer closed here, so the response is complete
                // before the forward looked up with a null name is returned.
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return mapping.findForward(null);
            } else {
                logger.log(Level.INFO, "Now return the new add page");
                // The add page receives Process=AddNew and a cleared form, so earlier entries are
                // not shown again.
                request.setAttribute("Process", "AddNew");
                setFormNull(f);
                return mapping.findForward("RequestAdd");
            }
        } else if (mode != null && mode.equals("viewSolution")) {
            String solutionId = request.getParameter("solID");
            // solID must be numeric; a missing or non-numeric value makes new Long throw
            // NumberFormatException out of execute.
            Long solID = new Long(solutionId);
            // Details are loaded only when isShownOnPortal accepts the ID; otherwise the page
            // receives a null attribute.
            Hashtable props = isShownOnPortal(solID, request) ? SolutionUtil.getInstance().getSolutionDetails(solID) : null;
            request.setAttribute("viewSolutionDetails", props);
            return mapping.findForward("viewSolutionDetails");
        } else if (mode != null && mode.equals("sendSolution")) {
            String value = null;
            String solutionId = request.getParameter("solID");
            String toAddress = null;
            String senderName = null;
            // Same raw query-string parsing as the suggest path, so senderName and toAddress are
            // UTF-8 decoded, and the last matching piece wins.
            String[] sendStr = request.getQueryString().split("&");
            for (int i = 0; i < sendStr.length; i++) {
                if (sendStr[i].startsWith("senderName")) {
                    senderName = URLDecoder.decode(sendStr[i].split("=", 2)[1], "UTF-8");
                } else if (sendStr[i].startsWith("toAddress")) {
                    toAddress = URLDecoder.decode(sendStr[i].split("=", 2)[1], "UTF-8");
                }
            }
            String departmentID = request.getParameter("departmentID");
            Long deptID = new Long(departmentID);
            Criteria criteria = null;
            Enumeration keys = null;
            Vector vtr = ServiceDeskUtil.getInstance().getDeptSenderDetails(deptID); //for showing busuness unit name
            String fromName = null;
            if (vtr != null) {
                // Only the first element is read; its SENDER_NAME becomes the "sent from" text at
                // the end of the mail.
                Hashtable ht1 = (Hashtable) vtr.elementAt(0);

                fromName = (String) ht1.get("SENDER_NAME");

            }
            Long solID = new Long(solutionId);
            Hashtable props = isShownOnPortal(solID, request) ? SolutionUtil.getInstance().getSolutionDetails(solID) : null;
            // When the solution is not visible on this portal, no mail is sent and value stays
            // null.
            if (props != null) {
                String[] attachFiles = null;
                // Each attachment entry is a list whose element at index 2 is used as the file
                // path. The paths follow Hashtable enumeration order, not any stored order.
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Solutions", solID);
                if (attDetails != null && attDetails.size() > 0) {
                    keys = attDetails.keys();
                    ArrayList existingPaths = new ArrayList();
                    while (keys.hasMoreElements()) {
                        Long id = (Long) keys.nextElement();
                        ArrayList list = (ArrayList) attDetails.get(id);
                        String filePath = (String) list.get(2);
                        existingPaths.add(filePath);

                    }
                    attachFiles = (String[]) existingPaths.toArray( new String[0]);
                }

                String title = (String) props.get("TITLE");
                String content = (String) props.get("RESOLUTION");

                // The sender name passes through replaceStr, but the stored resolution is inserted
                // unchanged, and the whole text is mailed as text/html.
                content = "<br />" + replaceStr(senderName) + " has sent you a solution.<br /><br /> The message has been included below <br /><br />" + content + "<br /><br /><hr /><br/> This message is sent from " + fromName;
                System.out.println("Content ::: " + content);
                try 
                {
                    // The mail is sent with the department ID, and any exception here becomes the
                    // localized failure text instead of propagating; both outcomes are wrapped in
                    // the same centered div.
                    NotificationFactory.getInstance().sendMailNotification(toAddress, title, content, null, "text/html", attachFiles, null,deptID,null,null);
                    value = "<div style=\"text-align:center;\" class=\"statusText fontblack\" >" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.suggestsolutions.success") + "</div>";

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while sending mail : " + e);
                    value = "<div style=\"text-align:center;\" class=\"statusText fontblack\" >" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.suggestsolutions.problem") + "</div>";
                }

            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
        }
        if (save != null) {

            // Read from a request attribute; when it equals "Product", the form's department field
            // holds a product id.
            String proBusetting = (String) request.getAttribute("productBusetting");
            String name = f.getUserName();
            String title = f.getTitle();
            String fromAddress = f.getEmailID();
            String desc = f.getDescription();
            // The escaped forms, with <br /> for line breaks, are what the work order, the error
            // log and the submitTicket attribute receive.
            desc = replaceStr(desc);
            name = replaceStr(name);
            fromAddress = replaceStr(fromAddress);
            title = replaceStr(title);
            String proDepID = f.getDepartmentID();
            Integer productId = null;
            Long departmentID = null;
            String phoneNo = f.getContactNo();
            boolean isCaptcha = ServiceDeskUtil.getInstance().isCaptcha();
            if (isCaptcha) {
                String mathCapchaValues = (String) request.getSession().getAttribute("mathCaptcha");
                String capchaSumValue = f.getCaptchaSum();
                boolean isCapchaCorrect = false;
                if (mathCapchaValues != null && capchaSumValue != null && !"".equals(capchaSumValue)) { 
                    // The session string has the form built by newMathCaptcha, for example "3 +
                    // 7", which splits into 3 and 7 with a sum of 10. The answer must be one to
                    // nine digits and parse to the sum, so "10" and "010" pass and "ten" fails.
                    String[] capchaArr = mathCapchaValues.split(" \\+ ");
                    int first = Integer.parseInt(capchaArr[0].trim());
                    int second = Integer.parseInt(capchaArr[1].trim());
                    int sumValue = first + second;
                    if(capchaSumValue.matches("\\d{1,9}") && sumValue == Integer.parseInt(capchaSumValue)) {
                        isCapchaCorrect = true;
                    }
                }
                
                // A new question is generated only when the session held none; otherwise the same
                // question is shown again with the cleared form.
                if(!isCapchaCorrect){
                    ServiceDeskUtil.addFailureMessage(request, "Please Verify your Validation Code", false); 
                    if (mathCapchaValues == null) {
                        newMathCaptcha(f, request);
                    } else {
                        request.setAttribute("capchaString", mathCapchaValues);
                    }
                    setFormNull(f);
                    return mapping.findForward("RequestAdd");
                }   
                // Removed on success, so each question is accepted for one submission only.
                request.getSession().removeAttribute("mathCaptcha");
            }
            logger.log(Level.INFO, "proDepID:::: " + proDepID);
            try {
                // Both null and "0" mean the visitor selected nothing.
                if (proDepID != null && !"0".equals(proDepID)) {
                    if (proBusetting != null && proBusetting.equals("Product")) {
                        productId = new Integer(proDepID);
                        // Maps the product to its department through ComponentDefinition. If no
                        // department is found, productId is dropped and departmentID stays null.
                        Long deptID = (Long) DBUtilities.getInstance().getResultObject("ComponentDefinition", new Criteria(new Column("ComponentDefinition", "COMPONENTID"), productId, QueryConstants.EQUAL), "DEPARTMENTID");
                        if (deptID != null) {
                            departmentID = new Long(deptID.longValue());
                        } else {
                            productId = null;
                        }
                    } else {
                        departmentID = new Long(proDepID);
                    }
                } else {
                    // With nothing selected, a portal with two or more departments makes the
                    // visitor choose; with exactly one, that department is used.
                    if (departmentIDs.length >= 2) {
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.webportal.erromsg1"), false);
                        setFormNull(f);
                        return mapping.findForward("RequestAdd");
                    } else {
                        departmentID = departmentIDs[0];
                    }
                }
                logger.log(Level.INFO, " Present departmentID:::: " + departmentID);
                // The returned value picks the branch: 0 refuses the request, null is a lookup
                // failure, and any other value is the requester's user id.
                Long userID = MailProcessor.getInstance().checkContactDetails(fromAddress, name, phoneNo, departmentID);
                if (userID != null && userID.equals(0L)) {

                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.nonlogin.request.submit.failure"), false);

                    logger.log(Level.INFO, "All Adding process completed");
                    request.setAttribute("Message", "Your Request could not be added");

                    setFormNull(f);
                    return mapping.findForward("RequestAdd");

                } else if (userID == null) {

                    // Unlike the other failure branches, this one logs the full submission, raises
                    // a system error notice and returns without clearing the form.
                    logger.log(Level.SEVERE, "FFF User Does not exist. SO RETURNING and dropping the email.");

                    String str = "Error while fetching user info for the <br>[Email Address] : " + fromAddress + " <br>[Sender's Name] : " + name + " <br> "
                            + "Hence request is not getting generated from the customer portal.  <br><br>[Description] : <br>" + desc + "<br>";
                    ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to fetch contact.", str);
                    WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", str);
                    logger.log(Level.SEVERE, "Unable to fetch contact. Notification mail sent " + str);
                    request.setAttribute("Message", "Some Error occured on processing try again??");
                    return mapping.findForward("RequestAdd");
                } else {

                    try {
                        DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row woRow = new Row("WorkOrder");
                        Row woDesc = new Row("WorkOrderToDescription");
                        woRow.set("REQUESTERID", userID);
                        Long crTimeLong = new Long(System.currentTimeMillis());
                        logger.log(Level.INFO, "FFF crTimeLongVV : " + crTimeLong);
                        woRow.set("CREATEDTIME", crTimeLong);
                        woRow.set("LASTUPDATED", crTimeLong);
                        woRow.set("COMPLETEDTIME", new Long("0"));
                        woRow.set("CREATEDBYID", ServiceDeskUtil.getInstance().getSystemUser());

                        woRow.set("TITLE", title);

                        woRow.set("TEMPLATEID", WorkOrderUtil.getInstance().getDefaultTemplateId(departmentID));

                        woDesc.set("FULLDESCRIPTION", desc);
                        String woDescription = desc;
                        if (woDescription != null) {
                            // The DESCRIPTION column gets a trimmed text of at most 245 characters
                            // made from the description, while WorkOrderToDescription keeps the
                            // full text.
                            woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 245);
                        }
                        woRow.set("DESCRIPTION", woDescription);
                        // Whatever WORKORDERID the new WorkOrder row holds is copied into each
                        // linked row, and this must happen before the rows are added.
                        woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
                        dataObj.addRow(woDesc);

                        Integer webFormModeID = DBUtilities.getInstance().getWebFormModeID(departmentID);
                        woRow.set("MODEID", webFormModeID);
                        woRow.set("DEPARTMENTID", departmentID);
                        Row woStatesRow = new Row("WorkOrderStates");
                        woStatesRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                        woStatesRow.set("ISOVERDUE", false);
                        woStatesRow.set("ISESCALATED", false);
                        Row wofieldsRow = new Row("WorkOrder_Fields");
                        wofieldsRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                        Row woProdRow = new Row("WorkOrder_Product");
                        // The product row is filled and added only when a product resolved to a
                        // department.
                        if (productId != null) {
                            woProdRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                            woProdRow.set("PRODUCT_ID", productId);
                        }

                        dataObj.addRow(wofieldsRow);
                        dataObj.addRow(woStatesRow);
                        if (productId != null) {
                            dataObj.addRow(woProdRow);
                        }
                        dataObj.addRow(woRow);
                        //getting the account id and sub acount id
                        logger.log(Level.INFO, "Checking if any Account is assosiated to this workorder and updating WorkOrder_Account");

                        HashMap accHash = ServiceDeskUtil.getInstance().getAccNSubAccForContact(userID);
                        Long accID = (Long) accHash.get("accountID");
                        Long subaccID = (Long) accHash.get("subAccountID");
                        Row accrow = null;
                        Row custRow = null;
                        // Both flags are computed before the null check on accID, and the
                        // sub-account flag also decides the contract step further down.
                        boolean isAccActive = ServiceDeskUtil.getInstance().checkAccountActive(accID);
                        boolean isSubAccActive = ServiceDeskUtil.getInstance().checkAccountActive(subaccID);
                        if (accID != null && isAccActive) {//selecting the active account and sub account for adding in request
                            logger.log(Level.INFO, "IF AccountID not null");
                            accrow = new Row("WorkOrder_Account");
                            accrow.set("WORKORDERID", woRow.get("WORKORDERID"));
                            accrow.set("ACCOUNTID", accID);
                            // An inactive sub-account is left out of the row used while defaults
                            // and rules run.
                            if (!isSubAccActive) {
                                accrow.set("SUBACCOUNTID", null);
                            } else {
                                accrow.set("SUBACCOUNTID", subaccID);
                            }
                            dataObj.addRow(accrow);
                            //when linking a WO to account, a link to Customer table need to added(for every single entry)
                            custRow = new Row("Customer");
                            custRow.set("CUSTOMER_ID", accID);
                            dataObj.addRow(custRow);
                        }
                        // Defaults are applied before the business rules, so the rules see
                        // defaulted values, and the status read next is the default status.
                        dataObj = WorkOrderUtil.getInstance().applyRequestDefaultValues(dataObj, departmentID);

                        Row wosTmpRow = dataObj.getRow("WorkOrderStates");
                        Integer tempStatusId = (Integer) wosTmpRow.get("STATUSID");
                        String resolution = null;

                        // temporary resolution row with the template resolution, used while applying business rules and removed again afterwards
                        Row dummyResolutionRow = new Row("RequestResolution");
                        dummyResolutionRow.set("REQUESTID", dataObj.getRow("WorkOrder").get("WORKORDERID"));
                        dummyResolutionRow.set("RESOLUTION", WorkOrderUtil.getInstance().getRequestTemplateValues(departmentID,"resolution"));
                        dataObj.addRow(dummyResolutionRow);
                        
                        // The returned rule list is used again for the history rows and for the
                        // notifications at the end.
                        brArray = WorkOrderUtil.getInstance().applyBusinessRule(dataObj, departmentID);

                        // The resolution, possibly changed by a rule, is kept, and the row is
                        // deleted so it is not inserted with the work order; enterResolution
                        // stores it after the insert.
                        if (dataObj.containsTable("RequestResolution")) {
                            Row resolutionRow = dataObj.getRow("RequestResolution");
                            resolution = (String) resolutionRow.get("RESOLUTION");
                            dataObj.deleteRow(resolutionRow);
                        }

                        // The status chosen by the rules is set aside and the default status
                        // restored. updateStatusOnBusinessRule applies the rule status after the
                        // work order is added.
                        Row wosBRuleTmpRow = dataObj.getRow("WorkOrderStates");
                        Integer bizRuleStatusId = (Integer) wosBRuleTmpRow.get("STATUSID");
                        woStatesRow.set("STATUSID", tempStatusId);
                        dataObj.updateRow(woStatesRow);

                        //getting the contract id
                        logger.log(Level.INFO, "Checking if any contract is assosiated to this workorder and updating WorkOrder_Contract");

                        // Read from the DataObject rather than the form, so a product set by
                        // defaults or rules also counts.
                        Integer productID = null;
                        if (dataObj.containsTable("WorkOrder_Product")) {
                            Row wopRow = dataObj.getRow("WorkOrder_Product");
                            if (wopRow != null) {
                                productID = (Integer) wopRow.get("PRODUCT_ID");
                            }
                        }
                        // The sub-account decides when one exists. For example, an active account
                        // with an inactive sub-account gets no contract.
                        boolean isReqAccActive = subaccID != null ? isSubAccActive : isAccActive;
                        if (accID != null && isReqAccActive) {
                            dataObj = WorkOrderUtil.getInstance().applyContract(dataObj, departmentID, accID);
                        }
                        dataObj = WorkOrderUtil.getInstance().getSLAID(dataObj, departmentID);

                        // The rebuilt row stores accID and subaccID as given, whatever their
                        // active state, and no Customer row is added back.
                        if (accID != null) {
                            if(accrow != null) {
                                dataObj.deleteRow(accrow); //deleting WorkOrder_Account and Customer for adding WorkOrder_Account after business rule execution
                                dataObj.deleteRow(custRow);
                            }
                            
                            Row woaccrow = new Row("WorkOrder_Account");
                            woaccrow.set("WORKORDERID", woRow.get("WORKORDERID"));
                            woaccrow.set("ACCOUNTID", accID);
                            woaccrow.set("SUBACCOUNTID", subaccID);
                            dataObj.addRow(woaccrow);
                        }
                        // addedDObj, the result of the add, is used later for the status update
                        // and the auto-invocation.
                        DataObject addedDObj = ResourcesUtil.getInstance().add(dataObj);
                        ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder", "Request", "Add", (Long) woRow.get("WORKORDERID"), departmentID);
                        // These two values are set only after the add returns, and they gate the
                        // notifications below.
                        notifyWoId = (Long) woRow.get("WORKORDERID");
                        // Makes the submitted values, with the escaped contact number, available
                        // to the add page.
                        Hashtable submitTicket = new Hashtable();
                        submitTicket.put("ticketID", notifyWoId);
                        submitTicket.put("deptID", departmentID);
                        if (productID != null) {
                            submitTicket.put("productID", productID);
                        }
                        submitTicket.put("requesterName", name);
                        submitTicket.put("emailID", fromAddress);
                        submitTicket.put("subject", title);
                        submitTicket.put("description", desc);
                        submitTicket.put("productBusetting", proBusetting);
                        submitTicket.put("contactNo", replaceStr(phoneNo));
                        request.setAttribute("submitTicket", submitTicket);
                        notifyuserID = userID;
                        // uID stays null if getSystemUser fails, and the history row then has no
                        // operation owner.
                        Long uID = null;
                        try {
                            uID = ServiceDeskUtil.getInstance().getSystemUser();
                        } catch (Exception exUid) {
                            System.out.println("FFF Error in getting UserID");
                            exUid.printStackTrace();
                        }

                        // The thread row points at its own work order in both columns.
                        Row woThRow = new Row("WorkOrder_Threaded");
                        woThRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
                        woThRow.set("THD_WOID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));

                        //WorkOrder History Row....
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
                        historyRow.set("OPERATIONOWNERID", uID);
                        historyRow.set("OPERATION", "CREATE");
                        historyRow.set("OPERATIONTIME", crTimeLong);

                        // The history, thread and business-rule history rows are saved in a
                        // separate DataObject, after the work order exists.
                        DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        historyDO.addRow(historyRow);
                        historyDO.addRow(woThRow);
                        WorkOrderUtil.getInstance().addBusinessRuleHistory(historyDO, brArray);
                        ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
                        if (resolution != null && !resolution.trim().equals("")) {
                            WorkOrderUtil.getInstance().enterResolution((Long) dataObj.getFirstRow("WorkOrder").get("WORKORDERID"), resolution, uID, new Long(System.currentTimeMillis()));
                        }
                        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.nonlogin.request.submit.success"));
                        //updating the business rule status
                        WorkOrderUtil.getInstance().updateStatusOnBusinessRule(addedDObj, bizRuleStatusId);

                        // autoInvocation gets a clone, so any change it makes does not touch
                        // addedDObj.
                        DataObject cloneWoDo = (DataObject) addedDObj.clone();
                        boolean isAutoIntegrated = WorkOrderUtil.getInstance().autoInvocation(cloneWoDo, "REQ_CREATE",  (Long) dataObj.getFirstRow("WorkOrder").get("WORKORDERID"), null, userID, departmentID);
                        logger.log(Level.INFO, "isAutoIntegrated For Add Request:::::::"+isAutoIntegrated);
                        
                    } catch (Exception exRequest) {
                        logger.log(Level.SEVERE, "Exception occured when adding the request.....{0}", exRequest);
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.nonlogin.request.submit.failure"), false);
                        exRequest.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // The outer failure is only logged; the cleared form and the add page follow.
                logger.log(Level.SEVERE, "Exception occured when adding the request.....{0}", e);
            }
        }

        // Notifications run only when a work order was added during this submission.
        if (save != null && notifyWoId != null && notifyuserID != null) {
            logger.log(Level.INFO, "Before sending notifications");
            Criteria contactStatus = new Criteria(Column.getColumn("SDUser", "USERID"), notifyuserID, QueryConstants.EQUAL);
            String conStatus = (String) DBUtilities.getInstance().getResultObject("SDUser", contactStatus, "STATUS");
            // The requester acknowledgement is skipped when the contact's STATUS is missing or
            // UNAPPROVE; the other three notices and the business-rule notices are always sent.
            if (conStatus != null && !conStatus.equals("UNAPPROVE")) {
                WorkOrderUtil.getInstance().notifyOnRequest(notifyWoId, notifyuserID, "RequesterAck");
            }
            WorkOrderUtil.getInstance().notifyOnRequest(notifyWoId, notifyuserID, "AccManagerAck");
            WorkOrderUtil.getInstance().notifyOnRequest(notifyWoId, notifyuserID, "PrimaryContactAck");
            WorkOrderUtil.getInstance().notifyOnRequest(notifyWoId, null, "TechIntimation");
            WorkOrderUtil.getInstance().notifyOnBusinessRule(notifyWoId, brArray);
            logger.log(Level.INFO, "After sending notifications");
        }
        // Clearing save here makes the next render count as a page display, which will generate a
        // fresh captcha.
        setFormNull(f);
        return mapping.findForward("RequestAdd");
    }

    /** Whether the portal shows its visitor the solution: the check that its solution search applies. */
    private boolean isShownOnPortal(Long solID, HttpServletRequest request) throws Exception {
        // A list with one ID; the result is true only when the filter hands that ID back.
        ArrayList solIDs = new ArrayList();
        solIDs.add(solID);
        return SolutionUtil.getInstance().getSolutionsForUser(solIDs, request).contains(solID);
    }

    private void newMathCaptcha(ByPassRequestForm f, HttpServletRequest request) {
        // Each operand is an integer from 0 to 9, so the expected sum is between 0 and 18.
        int first = (int) (Math.random() * 10);
        int second = (int) (Math.random() * 10);
        String mathCapcha = String.valueOf(first) + " + " + String.valueOf(second);
        // The session copy is what the save path checks, while the request attribute and the form
        // field hold the same text for display.
        request.getSession().setAttribute("mathCaptcha", mathCapcha);
        request.setAttribute("capchaString", mathCapcha);
        f.setMathCaptcha(mathCapcha);
    }

    /**
     * Only the name, title, email, description and save fields are cleared; department, contact
     * number and captcha answer keep their values.
     */
    private void setFormNull(ByPassRequestForm f) {
        f.setUserName(null);
        f.setTitle(null);
        f.setEmailID(null);
        f.setDescription(null);
        f.setSave(null);
    }

    /**
     * Only the two angle brackets are replaced, so ampersands and quotes pass through, and null is
     * returned unchanged.
     */
    private String replaceStr(String str) {
        if (str != null) {
            str = str.replaceAll("<", "&lt;");
            str = str.replaceAll(">", "&gt;");
            // The alternation turns a CRLF pair into one <br />, but "\n\n" gives two; "a<b\r\nc"
            // becomes "a&lt;b<br />c".
            str = str.replaceAll("(\r\n|\n\r|\r|\n)", "<br />"); //convert line breaks to HTML line breaks
        }
        return str;
    }

}
