/*
 * Serves the compose-and-send screen for e-mail and SMS notifications. execute tests the request
 * parameters in a fixed order, and the first branch that matches returns. The branches cover
 * deleting, saving and reopening drafts, small plain-text AJAX answers (solution text, canned
 * replies, status lists), the report-an-issue mail, review mails, and filling the NotifyForm for a
 * reply or forward on a request, solution or user. When the request is a real submit, the form is
 * handed to NotificationFactory.sendMail and a status change may follow. The branches share data
 * only through the NotifyForm, request attributes and the two singleton helpers held in fields.
 */
package com.adventnet.servicedesk.notification.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.supportcenter.notification.realtimenotification.Message;
import com.calvodex.supportcenter.notification.realtimenotification.NotificationConfig;
import com.calvodex.supportcenter.notification.realtimenotification.NotificationUtil;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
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
 * The fields hold only the two singleton helpers. All per-request data stays in locals, request
 * attributes and the form, so one instance can serve every request.
 */
public class NotifyAction extends Action
{
	private NotificationFactory notificationFactory = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(NotifyAction.class.getName());

	/**
	 * Both singletons are looked up once, here. If either getInstance throws, the exception
	 * propagates and the action is not created.
	 */
	public NotifyAction() throws Exception
	{
		this.sdUtil = ServiceDeskUtil.getInstance();
		this.notificationFactory = NotificationFactory.getInstance();
	}

	/**
	 * Each branch returns, so the order of the tests decides which behaviour wins: deleteDraft,
	 * insertSolution, draft, the ReportIssue module, review, sendReportIssue, then compose
	 * preparation or AJAX actions when there is no submit, and finally the real send. Branches
	 * that write their own text body return a null or missing forward instead of a view.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Only the setContentAndSubject and getStatusList branches further down read this value.
		String action = request.getParameter("action");
		logger.log(Level.INFO, "Action is " + action);
		// This name is passed to the template expansion as the acting user and is used as the
		// sender of the real-time reply-start and reply-end messages.
		String loggedInUserName = ServiceDeskUtil.getInstance().getLoggedInUserName(request);
		if (request.getParameter("deleteDraft") != null) {
			String draftID = request.getParameter("deleteDraft");
			try {
				// only the draft's author deletes it
				Long ownerID = (Long)DBUtilities.getInstance().getResultObject("Drafts", new Criteria(Column.getColumn("Drafts", "DRAFTID"), new Long(draftID), QueryConstants.EQUAL), "USERID");
				// A null owner means no Drafts row matched the id. Any other owner than the
				// session user sends the request to the AuthError view without deleting anything.
				if ((ownerID == null) || (!ownerID.equals(ServiceDeskUtil.getInstance().getLoggedInUserID(request)))) {
					return mapping.findForward("AuthError");
				}
				// Removes the draft's attachments before the draft record; see deleteDraft.
				deleteDraft(new Long(draftID));
			}
			catch (Exception e) {
				String msg = "Exception while trying to delete the draft ID= " + draftID;
				logger.log(Level.SEVERE, msg);
				this.sdUtil.populateErrorLog("Helpdesk", msg + " " + e.getMessage(), "");
			}
			return null;
		}

		try
		{
			String insertSolution = request.getParameter("insertSolution");
			// The insertSolution parameter selects the mode: "insertSolution" returns the solution
			// text, and "insertSolutionAttachments" returns its attachment list.
			if ((("insertSolution".equals(insertSolution)) && (insertSolution != null)))
			{
				String value = null;
				String solId = request.getParameter("solId");
				value = (String)DBUtilities.getInstance().getResultObject("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), new Long(solId), QueryConstants.EQUAL), "DESCRIPTION");
				// The DESCRIPTION column is written as UTF-8 plain text for the calling script; no
				// view is rendered.
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
				return mapping.findForward(null);
			}

			if ((("insertSolutionAttachments".equals(insertSolution)) && (insertSolution != null)))
			{
				String value = null;
				String solId = request.getParameter("solId");
				// Attachments are looked up under the "Solutions" category by the numeric solution
				// id and handed to the solAttDetails view.
				Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Solutions", new Long(solId));
				request.setAttribute("solAttDetails", attDetails);
				return mapping.findForward("solAttDetails");
			}
		}
		catch (Exception e)
		{
			// A bad solId or a failed lookup in either solution branch is only logged at INFO.
			// Processing then falls through to the rest of execute instead of returning.
			logger.log(Level.INFO, "Exception Occured While Getting the Solution List for Topic", e);
		}

		// The mapping must bind a NotifyForm; every branch below reads from or writes to it.
		NotifyForm notifyForm = (NotifyForm)form;

		String draftID = null;
		String draft = request.getParameter("draft");
		if (draft != null) {
			Hashtable draftInfo;
			Row row;
			draftID = request.getParameter("draftID");
			// A draft request without a draftID is a save. The draft is stored from the raw
			// request parameters, not from the form.
			if (draftID == null) {
				saveDrafts(request);
				return mapping.findForward("savedDraft");
			}

			draftInfo = new Hashtable();
			// Reopening a draft loads its Drafts row; the id must be numeric and the row must
			// exist.
			Criteria crit = new Criteria(Column.getColumn("Drafts", "DRAFTID"), new Long(draftID), QueryConstants.EQUAL);
			DataObject dataObj = DBUtilities.getInstance().getRows("Drafts", crit);
			row = dataObj.getRow("Drafts");
			draftInfo.put("TOADDRESS", (String)row.get("TOADDRESS"));
			draftInfo.put("CC", (String)row.get("CC"));
			String bccVal = (String)row.get("BCC");
			// Hashtable rejects null values, so a missing BCC is stored as an empty string.
			if (bccVal == null) {
				bccVal = "";
			}
			draftInfo.put("BCC", bccVal);
			draftInfo.put("SUBJECT", (String)row.get("SUBJECT"));
			request.setAttribute("draftProps", draftInfo);
			String descrip = (String)row.get("DESCRIPTION");
			// The saved body goes into the form. Further down, the template content is written to
			// desc only when draftID is null, so this text survives the compose preparation.
			notifyForm.setDesc(descrip);
		}
		String reviewMail = request.getParameter("review");
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		// Null unless an existing draft was opened above.
		notifyForm.setDraftID(draftID);

		String module = request.getParameter("notifyModule");
		// Report-an-issue prefills the sender with the logged-in user's e-mail, or "" when none is
		// stored, and the recipient with the configured report address. It returns before any
		// permission check or compose logic.
		if ("ReportIssue".equals(module)) {
			request.setAttribute("module", module);
			String reportIssueDesc = SupportZipUtil.getReportIssueDescription(request);
			// The session attribute "userID" must hold a Long; the same attribute is read again in
			// the send branches.
			Long loggedInUserID = (Long)request.getSession().getAttribute("userID");
			String loggedInUserMailId = ServiceDeskUtil.getInstance().getUserEMailID(loggedInUserID);
			String toAddress = ServiceDeskUtil.getInstance().getReportAnIssueToAddress();
			if (loggedInUserMailId == null) {
				loggedInUserMailId = "";
			}
			request.setAttribute("reportIssueDesc", reportIssueDesc);
			request.setAttribute("fromAddress", loggedInUserMailId);
			request.setAttribute("toAddress", toAddress);
			return mapping.findForward("reportAnIssue");
		}
		String mode = request.getParameter("mode");
		String id = request.getParameter("id");
		// Set only in the Request branch, from the work order title. When true, recipients are
		// later forced to the forum address.
		boolean isF = false;
		String notifyTo = request.getParameter("notifyTo");

		// Reply-type notifications need the ReplyToRequest permission. Notification types other
		// than these and the two forward types are not checked here.
		if (("REQREPLY".equals(notifyTo)) || ("NOTIFYREPLY".equals(notifyTo)) || ("REQTECH".equals(notifyTo)))
		{
			Boolean isReplyRolePresent = Boolean.valueOf(SDAuthorizationUtil.getInstance().isUserPermitted(request, "ReplyToRequest"));
			if (!isReplyRolePresent.booleanValue()) {
				return mapping.findForward("AuthError");
			}
		}

		// Forward-type notifications need the ForwardingRequest permission.
		if (("REQFORWARD".equals(notifyTo)) || ("NOTIFYFORWARD".equals(notifyTo)))
		{
			Boolean isForwardRolePresent = Boolean.valueOf(SDAuthorizationUtil.getInstance().isUserPermitted(request, "ForwardingRequest"));
			if (!isForwardRolePresent.booleanValue()) {
				return mapping.findForward("AuthError");
			}
		}
		// The original request id is supplied when id names a conversation or notification under
		// that request. When it is absent, the compose branch uses id itself.
		String orgReqIDStr = request.getParameter("orgReqIDStr");
		logger.log(Level.INFO, "Orig req id as parameter : {0}", orgReqIDStr);
		// A review mail is sent at once to reviewEmail. It uses the department of the given work
		// order and reports through the reviewMailStatus attribute on the reviewDraft view.
		if (reviewMail != null) {
			String toAdd = request.getParameter("reviewEmail");
			String subject = request.getParameter("reviewSubject");
			String description = request.getParameter("reviewDesc");
			String reviewwoID = request.getParameter("woID");

			Criteria reviewdeptcrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(reviewwoID), QueryConstants.EQUAL);

			// The department id is read from the WorkOrder row; it is passed on as the department
			// of the outgoing mail.
			Long reviewdeptID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", reviewdeptcrit, "DEPARTMENTID");

			String messageID = null;
			try {
				// Only the recipient, subject, body, department id and work order id are supplied;
				// the other optional arguments are null.
				messageID = this.notificationFactory.sendMailNotification(toAdd, subject, description, null, null, null, null, reviewdeptID, null, null, null, new Long(reviewwoID), null, true, new String[0]);
			}
			catch (ServiceDeskException e) {
				String msg = "Exception while trying to send mial";
				logger.log(Level.SEVERE, msg, e);

				// Maps error codes to the messages handleException may show; "Default_Message"
				// covers codes without their own entry.
				Hashtable ht = new Hashtable();
				ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");

				ht.put("ER_GETTING_FROM_ADDRESS", "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");

				ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");

				ht.put("Default_Message", "Problem while sending E-mail.");

				this.sdUtil.handleException(e.getErrorCode(), request, ht);
				request.setAttribute("reviewMailStatus", "failed");
			}

			// The status is "success" only when a message id came back. A null id without an
			// exception leaves the attribute unset.
			if (messageID != null) {
				request.setAttribute("reviewMailStatus", "success");
			}

			return mapping.findForward("reviewDraft");
		}

		String sendSubmit = request.getParameter("sendSubmit");
		// Sends the report-an-issue form directly and answers the script with the text "true" or
		// "false" instead of a view.
		if ("sendReportIssue".equals(sendSubmit)) {
			String title = notifyForm.getSubject();
			String content = notifyForm.getDesc();
			Long loggedInUserID = (Long)request.getSession().getAttribute("userID");

			// A non-empty body has each "%20" turned into a space, its image URLs rewritten for
			// the user, and then passes sanityCheck. A null or empty body is sent unchanged.
			if (!("".equals(content)) && content != null) {
				content = content.replaceAll("%20", " ");
				WorkOrderUtil.getInstance();
				content = WorkOrderUtil.updateImageURLInData(request, content, loggedInUserID);
				content = StringUtil.getInstance().sanityCheck(content);
			}

			String fromAddress = notifyForm.getFrom();
			String toAddress = notifyForm.getTo();
			String ccAddress = notifyForm.getCcAddress();
			String fileAttachments = notifyForm.getAttach();
			String isSupportLogAttached = request.getParameter("isSupportLogAttached");
			logger.log(Level.INFO, "isSupportLogAttached::::" + isSupportLogAttached);

			String[] attachFiles = null;
			String[] totalAttachFiles = null;
			String defaultSupportLogFile = null;
			notifyForm.getAttSize();
			// With the flag "true", a support archive is built for the user. Its path is the
			// generated name plus ".zip.gz", inside the user's folder under the web application's
			// support directory below the parent of the working directory.
			if ("true".equals(isSupportLogAttached)) {
				String userName = (String)request.getSession().getAttribute("loginName");
				String fileName = SupportZipUtil.getFileName();
				SupportZipUtil.createSupportZip("", fileName, userName);
				fileName = fileName + ".zip.gz";
				String serverHome = System.getProperty("user.dir") + File.separator + ".." + File.separator;
				defaultSupportLogFile = serverHome + File.separator + "applications" + File.separator + "extracted" + File.separator + "AdventNetSupportCenter.eear" + File.separator + "AdventNetServiceDeskWC.ear" + File.separator + "AdventNetServiceDesk.war" + File.separator + "support" + File.separator + userName + File.separator + fileName;
			}

			// Splits the uploaded attachment list on the same separator used for drafts, resolving
			// the names for the session user.
			if (!"".equals(fileAttachments)) {
				attachFiles = this.notificationFactory.getAttachmentArray(loggedInUserID.toString(), fileAttachments, "##scp##");
			}
			// The generated support log, when present, always goes first in the attachment list
			int attachFilesLen;
			// Worked cases: uploads {a, b} with log L give {L, a, b}, and no uploads with L give
			// {L}. Uploads with the flag "false" are copied as they are. Uploads without a log and
			// with any other flag value leave the list null, so nothing is attached.
			if ((attachFiles == null) & (defaultSupportLogFile != null))
			{
				totalAttachFiles = new String[1];
				totalAttachFiles[0] = defaultSupportLogFile;
			} else if ((attachFiles != null) && (defaultSupportLogFile != null))
			{
				attachFilesLen = attachFiles.length;

				totalAttachFiles = new String[attachFiles.length + 1];
				totalAttachFiles[0] = defaultSupportLogFile;

				for (int i = 0; i < attachFilesLen; i++)
				{
					totalAttachFiles[(i + 1)] = attachFiles[i];
				}

			} else if ((("false".equals(isSupportLogAttached)) && (attachFiles != null)))
			{
				attachFilesLen = attachFiles.length;

				totalAttachFiles = new String[attachFiles.length];
				for (int i = 0; i < attachFilesLen; i++)
				{
					totalAttachFiles[i] = attachFiles[i];
				}
			}

			String contentType = notifyForm.getContentType();
			String charSet = notifyForm.getCharSet();
			Long userID = (Long)request.getSession().getAttribute("userID");

			// Only a ServiceDeskException turns the answer into "false"; any other exception
			// leaves execute.
			String mailStatus = "true";
			try
			{
				// The content type and charset come from the submitted form, and the sender is the
				// form's From field.
				this.notificationFactory.sendMailNotification(toAddress, title, content, ccAddress, contentType, totalAttachFiles, new Long(userID.longValue()), null, null, null, charSet, null, fromAddress, true, new String[0]);
			}
			catch (ServiceDeskException e)
			{
				String msg = "Exception while trying to send mial";
				logger.log(Level.SEVERE, msg, e);

				Hashtable ht = new Hashtable();
				ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");

				ht.put("ER_GETTING_FROM_ADDRESS", "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");

				ht.put("ER_WRONGLY_FORMATTED_ADDRESS", "Wrongly formatted e-mail address. Check for correct format.");

				ht.put("Default_Message", "Problem while sending E-mail.");

				this.sdUtil.handleException(e.getErrorCode(), request, ht);
				mailStatus = "false";
			}

			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(mailStatus);
			out.close();

			return mapping.findForward(null);
		}

		// Read now but used only at the end, after the mail has been sent.
		String newStatus = request.getParameter("changeStatus");
		// Neither a form submit nor sendSubmit "true" means the request prepares the compose
		// screen, or is one of the AJAX actions, instead of sending.
		if ((notifyForm.getSubmit() == null) && ((sendSubmit == null) || (!(sendSubmit.equals("true"))))) {
			// All four parameters are needed to prefill a compose form. Otherwise control moves on
			// to the action-based AJAX branches.
			if ((module != null) && (mode != null) && (id != null) && (notifyTo != null))
			{
				SelectQuery sql;
				request.setAttribute("tabModule", module);
				// A non-numeric id throws NumberFormatException out of execute; this part has no
				// try block.
				Long longID = new Long(id);
				String title = null;
				String content = null;
				Long userID = null;
				String toAddress = null;
				String ccAddress = null;
				String bccAddress = null;
				String irt_fromDb = null;

				boolean isConversation = false;
				if ((request.getParameter("isConversation") != null) && (request.getParameter("isConversation").equals("true")))
				{
					isConversation = true;
				}

				boolean isNotify = false;
				if ((request.getParameter("notifyTo") != null) && ((request.getParameter("notifyTo").equals("NOTIFYREPLY")) || (request.getParameter("notifyTo").equals("NOTIFYFORWARD"))))
				{
					isNotify = true;
				}

				String i18nModule = null;
				// For any other module i18nModule stays null, and MessageFormat renders a null
				// argument as the text "null".
				if (module.equals("Request"))
					i18nModule = bundle.getString("sdp.requests.viewrequest.tab1");
				else if (module.equals("General"))
					i18nModule = bundle.getString("sdp.admin.leftpanel.general");
				else if (module.equals("Solution")) {
					i18nModule = bundle.getString("sdp.admin.roles.addrole.solutions");
				}

				// This default subject only stands for Solution and unknown modules. General sets
				// the title to null, and Request replaces it.
				title = MessageFormat.format(bundle.getString("sdp.common.mail.subject.content"), new Object[] { i18nModule, longID.toString() });

				Long origId = null;
				Long qId = null;
				// An empty orgReqIDStr counts as absent, so origId falls back to the same Long
				// object as longID.
				if ((orgReqIDStr != null) && (!(orgReqIDStr.equals(""))))
					origId = new Long(orgReqIDStr);
				else {
					origId = longID;
				}
				// In the General module, id is a user id. The recipient address is looked up for
				// that user and the given mode, and the body starts as the user's signature
				// between line breaks. A failure is logged and leaves the fields as they are.
				if (module.equals("General")) {
					title = null;
					try {
						toAddress = this.notificationFactory.getNotifyToAddress(longID, mode);
						String signature = null;
						Long sigId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
						Row signatureRow = ResourcesUtil.getInstance().getSDUserProfileRow(sigId);
						if (signatureRow != null) {
							signature = (String)signatureRow.get("SIGNATURE");
						}
						if (signature != null) {
							content = "<br />" + signature + "<br /><br />";
						}
						userID = longID;
					} catch (Exception e) {
						logger.log(Level.SEVERE, " Exception while trying to get userID to notify.");
					}

				}
				else if (module.equals("Request"))
				{
					logger.log(Level.INFO, "This is a request module.. - V");
					try {
						// For a conversation, the query loads that conversation within the thread
						// of origId; otherwise it loads the request named by id.
						if (isConversation)
						{
							sql = NotificationFactory.getInstance().getQueryForConversationThread(longID, origId);
						}
						else
							sql = this.notificationFactory.getSelectQuery("Request", longID);
						DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

						logger.log(Level.INFO, "Is Forum Mail Check");
						logger.log(Level.INFO, "Forum Check Result : " + isF);

						DataObject parentDO = dObject;
						String signature = null;
						Long sigId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
						Row signatureRow = ResourcesUtil.getInstance().getSDUserProfileRow(sigId);
						if (signatureRow != null) {
							signature = (String)signatureRow.get("SIGNATURE");
						}

						// origId is the same object as longID only when no orgReqIDStr was given.
						// Otherwise the parent request is loaded with its own query, which also
						// names the notification id when replying or forwarding a notification.
						if (longID != origId)
						{
							if (isNotify)
							{
								sql = this.notificationFactory.getSelectQuery("Request", origId, null, longID, false);
							}
							else
							{
								sql = this.notificationFactory.getSelectQuery("Request", origId);
							}
							parentDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
						}

						DataObject proDObject = null;
						// Product data is loaded only when both the product and account tables are
						// present and both ids are non-null. It feeds replaceProFields in every
						// template branch below.
						if ((!(dObject.isEmpty())) && (dObject.containsTable("WorkOrder_Product")) && (dObject.containsTable("WorkOrder_Account")))
						{
							Row accountRow = dObject.getFirstRow("WorkOrder_Account");
							Long accID = null;
							Object obj = null;
							if (accountRow != null) {
								accID = (Long)accountRow.get("ACCOUNTID");
							}
							Row proRow = dObject.getFirstRow("WorkOrder_Product");
							if (proRow != null) {
								obj = proRow.get("PRODUCT_ID");
							}
							if ((accID != null) && (obj != null)) {
								SelectQuery proSql = NotificationFactory.getInstance().getSelectQuery("Product", obj, accID);
								proDObject = ResourcesUtil.getInstance().getPersistenceRemote().get(proSql);
							}

						}

						// The work order title is needed before templates replace it: it drives
						// the forum check and the reference-id test in the reply branch.
						if ((!(dObject.isEmpty())) && (dObject.containsTable("WorkOrder")))
						{
							Row woRow = dObject.getFirstRow("WorkOrder");
							title = (String)woRow.get("TITLE");
						}

						// The department of the parent request chooses the templates, the sender
						// details, the auto-CC setting and the status lists. It stays null when
						// parentDO has no WorkOrder rows.
						Long notifydeptID = null;
						if ((!(parentDO.isEmpty())) && (parentDO.containsTable("WorkOrder")))
						{
							Row woDepRow = parentDO.getFirstRow("WorkOrder");
							notifydeptID = (Long)woDepRow.get("DEPARTMENTID");
						}

						isF = this.notificationFactory.isForumMail(title);

						// The In-Reply-To value comes from the e-mail headers stored for origId in
						// a conversation, and for id otherwise; it is null when none are stored.
						if (isConversation)
						{
							irt_fromDb = getUniqMailID(origId);
						}
						else {
							irt_fromDb = getUniqMailID(longID);
						}
						// These locals record where the current subject is stored (titleDO, table,
						// column) and the template subject before placeholder expansion. The
						// conversation-subject rule further down uses them.
						String titleTable = "";
						String titleColumn = "";
						String orginalTitle = "";
						DataObject titleDO = null;

						// A request forward uses the RequestForward template with the signature
						// placed before the body. A conversation expands subject and body against
						// the conversation record; otherwise the subject comes from the parent
						// request and the body from the record named by id.
						if ((notifyTo != null) && (notifyTo.equals("REQFORWARD")))
						{
							DataObject getTitleNContentDo = NotificationStringParser.getInstance().getConfigEntryValues("RequestForward_E-Mail", notifydeptID);

							if ((getTitleNContentDo != null) && (!(getTitleNContentDo.isEmpty())))
							{
								title = (String)getTitleNContentDo.getFirstValue("NotificationContent", "SUBJECT");

								content = (String)getTitleNContentDo.getFirstValue("NotificationContent", "CONTENT");
							}

							if (signature != null) {
								content = "<br />" + signature + "<br /><br />" + content;
							}
							if (proDObject != null) {
								title = NotificationStringParser.getInstance().replaceProFields(proDObject, title, request);
								content = NotificationStringParser.getInstance().replaceProFields(proDObject, content, request);
							}

							if (isConversation) {
								orginalTitle = title;
								titleTable = "Conversation";
								titleColumn = "TITLE";
								titleDO = dObject;
								// The boolean argument true asks the parser to treat dObject as a
								// conversation record; the non-conversation calls pass false.
								title = NotificationStringParser.getInstance().getNotificationString(dObject, title, null, null, null, null, null, true, loggedInUserName);

								content = NotificationStringParser.getInstance().getNotificationString(dObject, content, null, null, null, null, null, true, loggedInUserName);

							}
							else
							{
								title = NotificationStringParser.getInstance().getNotificationString(parentDO, title, null, null, null, null, null, false, loggedInUserName);

								content = NotificationStringParser.getInstance().getNotificationString(dObject, content, null, null, null, null, null, false, loggedInUserName);
							}

							Hashtable attDetails = null;
							if (isConversation)
							{
								// Attachments are those of the conversation or request named by
								// id, so a forward can resend them.
								attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", new Long(id));
							}
							else
							{
								attDetails = AttachmentUtil.getInstance().getAttachments("Request", new Long(id));
							}
							request.setAttribute("attDetails", attDetails);
						}
						else if ((notifyTo != null) && (notifyTo.equals("NOTIFYFORWARD")))
						{
							// For a notification forward, id is a notification id. Its row and
							// description are fetched through a left join, so a notification
							// without a description row still comes back.
							SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Notification"));
							Join j1 = new Join("Notification", "NotificationToDescription", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN);

							sqImpl.addJoin(j1);

							Criteria criteria = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), new Long(id), QueryConstants.EQUAL);

							sqImpl.setCriteria(criteria);

							sqImpl.addSelectColumn(Column.getColumn("NotificationToDescription", "*"));

							sqImpl.addSelectColumn(Column.getColumn("Notification", "*"));

							DataObject notifyDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

							notifyDO.getFirstRow("Notification");
							notifyDO.getFirstRow("NotificationToDescription");

							// The existing subject for the conversation-subject rule is read from
							// the notification title column of parentDO.
							titleTable = "Notification";
							titleColumn = "NOTIFICATIONTITLE";

							DataObject getTitleNContentDo = NotificationStringParser.getInstance().getConfigEntryValues("RequestForward_E-Mail", notifydeptID);

							if ((getTitleNContentDo != null) && (!(getTitleNContentDo.isEmpty())))
							{
								title = (String)getTitleNContentDo.getFirstValue("NotificationContent", "SUBJECT");

								content = (String)getTitleNContentDo.getFirstValue("NotificationContent", "CONTENT");
							}

							if (signature != null) {
								content = "<br />" + signature + "<br /><br />" + content;
							}

							if (proDObject != null) {
								title = NotificationStringParser.getInstance().replaceProFields(proDObject, title, request);
								content = NotificationStringParser.getInstance().replaceProFields(proDObject, content, request);

							}

							orginalTitle = title;
							title = NotificationStringParser.getInstance().getNotificationString(parentDO, title, null, null, null, null, null, false, loggedInUserName);

							// Unlike the other branches, the body expansion receives the
							// notification id and the "NOTIFYFORWARD" type, so the parser can draw
							// on that notification.
							content = NotificationStringParser.getInstance().getNotificationString(parentDO, content, null, null, null, new Long(id), "NOTIFYFORWARD", false, loggedInUserName);

							// Attachments come from the "Notifications" category for the
							// notification id.
							Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Notifications", new Long(id));

							titleDO = parentDO;
							request.setAttribute("attDetails", attDetails);

						}
						else if ((notifyTo != null) && (notifyTo.equals("REQTECH")))
						{
							DataObject getTitleNContentDo;
							// A technician notification picks the Technician_SMS template in SMS
							// mode and the ReqTechNotify e-mail template otherwise. In both cases
							// no signature is added, and the shorter parser overloads are used
							// without the user name.
							if ((mode != null) && ("SMS".equals(mode))) {
								getTitleNContentDo = NotificationStringParser.getInstance().getConfigEntryValues("Technician_SMS", notifydeptID);

								if ((getTitleNContentDo != null) && (!(getTitleNContentDo.isEmpty())))
								{
									title = (String)getTitleNContentDo.getFirstValue("NotificationContent", "SUBJECT");

									content = (String)getTitleNContentDo.getFirstValue("NotificationContent", "CONTENT");
								}

								if (proDObject != null) {
									title = NotificationStringParser.getInstance().replaceProFields(proDObject, title, request);
									content = NotificationStringParser.getInstance().replaceProFields(proDObject, content, request);
								}

								title = NotificationStringParser.getInstance().getNotificationString(parentDO, title);

								content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
							}
							else
							{
								getTitleNContentDo = NotificationStringParser.getInstance().getConfigEntryValues("ReqTechNotify_E-Mail", notifydeptID);

								if ((getTitleNContentDo != null) && (!(getTitleNContentDo.isEmpty())))
								{
									title = (String)getTitleNContentDo.getFirstValue("NotificationContent", "SUBJECT");

									content = (String)getTitleNContentDo.getFirstValue("NotificationContent", "CONTENT");
								}

								if (proDObject != null) {
									title = NotificationStringParser.getInstance().replaceProFields(proDObject, title, request);
									content = NotificationStringParser.getInstance().replaceProFields(proDObject, content, request);
								}

								title = NotificationStringParser.getInstance().getNotificationString(parentDO, title);
								content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
							}

						}
						else if ((notifyTo != null) && (notifyTo.equals("NOTIFYREPLY")))
						{
							// A notification reply uses the RequestReply template. Its original
							// subject is captured before product fields are replaced, while the
							// other branches capture it after.
							DataObject getTitleNContentDo = NotificationStringParser.getInstance().getConfigEntryValues("RequestReply_E-Mail", notifydeptID);

							if ((getTitleNContentDo != null) && (!(getTitleNContentDo.isEmpty())))
							{
								title = (String)getTitleNContentDo.getFirstValue("NotificationContent", "SUBJECT");

								content = (String)getTitleNContentDo.getFirstValue("NotificationContent", "CONTENT");
							}

							if (signature != null) {
								content = "<br />" + signature + "<br /><br />" + content;
							}

							orginalTitle = title;

							if (proDObject != null) {
								title = NotificationStringParser.getInstance().replaceProFields(proDObject, title, request);
								content = NotificationStringParser.getInstance().replaceProFields(proDObject, content, request);
							}

							title = NotificationStringParser.getInstance().getNotificationString(parentDO, title, null, null, null, null, null, false, loggedInUserName);

							// As with forwards, the body expansion is given the notification id
							// and the "NOTIFYFORWARD" type.
							content = NotificationStringParser.getInstance().getNotificationString(parentDO, content, null, null, null, new Long(id), "NOTIFYFORWARD", false, loggedInUserName);

							titleTable = "Notification";
							titleColumn = "NOTIFICATIONTITLE";

							titleDO = parentDO;
						}
						else
						{
							// A forum reply takes the stored request title and sends an empty
							// body, with no template or signature.
							if (isF)
							{
								logger.log(Level.INFO, "This is a forum mail so setting : ");

								title = this.notificationFactory.getTheRequestTitle(longID);

								logger.log(Level.INFO, "title as : " + title);

								// Strip the "[FORUM : ...]" prefix from the request title
								if ((title != null) && (title.startsWith("[FORUM : ")))
								{
									logger.log(Level.INFO, "title contains [FORUM : ");
									int ind = title.indexOf("]");
									if (ind != -1) {
										// Example: "[FORUM : x] Printer" has "]" at index 10, so
										// the substring starts at 12, which skips "] " and leaves
										// "Printer". Math.min stops the start going past the end
										// when "]" is the last character, giving "".
										title = title.substring(Math.min(ind + 2, title.length()));
									}
									logger.log(Level.INFO, "so new title is : " + title);
								}
								content = "";

								logger.log(Level.INFO, "content as : " + content);
							}
							else {
								if (draft != null)
								{
									// Reopening a draft also shows its saved attachments. The
									// draftID parameter must be numeric here.
									Long draftId = new Long(request.getParameter("draftID"));

									Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Draft", draftId);

									request.setAttribute("attDetails", attDetails);
								}

								logger.log(Level.INFO, "Not a forum mail");

								DataObject getTitleNContentDo = NotificationStringParser.getInstance().getConfigEntryValues("RequestReply_E-Mail", notifydeptID);

								// Keep the existing title when it already carries the request reference id
								boolean hasRefId = false;
								String delimiter = ServiceDeskUtil.getInstance().getRequestTitleDelimiter();
								// With delimiter D and origId 42 the marker is D42D. A title
								// already holding it keeps its subject, and only the body is taken
								// from the template.
								String thread_title = delimiter + origId + delimiter;
								if ((title != null) && (title.indexOf(thread_title) != -1)) {
									hasRefId = true;
								}

								if ((getTitleNContentDo != null) && (!(getTitleNContentDo.isEmpty())))
								{
									if (!hasRefId)
									{
										title = (String)getTitleNContentDo.getFirstValue("NotificationContent", "SUBJECT");
									}

									content = (String)getTitleNContentDo.getFirstValue("NotificationContent", "CONTENT");
								}

								if (signature != null) {
									content = "<br />" + signature + "<br /><br />" + content;
								}

								if (proDObject != null) {
									title = NotificationStringParser.getInstance().replaceProFields(proDObject, title, request);
									content = NotificationStringParser.getInstance().replaceProFields(proDObject, content, request);
								}

								orginalTitle = title;

								if (isConversation)
								{
									titleTable = "Conversation";
									titleColumn = "TITLE";

									titleDO = dObject;
									title = NotificationStringParser.getInstance().getNotificationString(dObject, title, null, null, null, null, null, true, loggedInUserName);

									content = NotificationStringParser.getInstance().getNotificationString(dObject, content, null, null, null, null, null, true, loggedInUserName);
								}
								else
								{
									title = NotificationStringParser.getInstance().getNotificationString(parentDO, title, null, null, null, null, null, false, loggedInUserName);

									content = NotificationStringParser.getInstance().getNotificationString(dObject, content, null, null, null, null, null, false, loggedInUserName);
								}
							}
						}

						// The rule applies whenever the isConversation parameter is present,
						// whatever its value, and only when the subject location above was
						// recorded.
						String tempCheck = request.getParameter("isConversation");

						if (tempCheck != null)
						{
							String isConvSub = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequestReply", "Conversation_Subject");
							String titleDelimiter = ServiceDeskUtil.getInstance().getRequestTitleDelimiter();

							String checkIDString = titleDelimiter + origId + titleDelimiter;

							if (("true".equals(isConvSub)) && (titleDO != null))
							{
								// With the config set to "true": if the stored subject lacks the
								// D42D marker, the template subject is expanded by hand. For
								// example, "Re: [$RequestId] $Title" with origId 42 and stored
								// subject "Printer" becomes "Re: [42] Printer". A stored subject
								// that already has the marker is reused as it is.
								String tempTitle = (String)titleDO.getFirstValue(titleTable, titleColumn);

								if (tempTitle.indexOf(checkIDString) == -1)
								{
									title = orginalTitle.replace("$RequestId", origId.toString());

									title = title.replace("$Title", tempTitle);
								}
								else
								{
									title = tempTitle;
								}
							}
						}

						// Only the first department sender entry is used. When send-as-tech is on,
						// the configured sender name is replaced by the current user's name.
						Vector deptSenderDetails = ServiceDeskUtil.getInstance().getDeptSenderDetails(notifydeptID);

						Hashtable ht = null;

						String sendersName = "";
						String fromAddress = "";
						String sender_Name_Email = null;
						boolean isDepartmentReplyAddrConfigured = false;
						boolean sendAsTech = NotificationFactory.getInstance().isSendAsTechEnabled();

						if ((deptSenderDetails != null) && (!(deptSenderDetails.isEmpty())))
						{
							ht = (Hashtable)deptSenderDetails.elementAt(0);
							sendersName = (String)ht.get("SENDER_NAME");
							fromAddress = (String)ht.get("REPLY_ADDRESS");
							sender_Name_Email = null;
							try {
								if (sendAsTech)
									sendersName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}

							// A display sender is built only when the department has a reply
							// address: "N <A>" with sender name N and address A, or just A when N
							// is null or empty.
							if ((fromAddress != null) && (!("".equals(fromAddress)))) {
								isDepartmentReplyAddrConfigured = true;
								if ((sendersName != null) && (!("".equals(sendersName)))) {
									sender_Name_Email = sendersName;
								}
								if (sender_Name_Email == null)
									sender_Name_Email = fromAddress;
								else {
									sender_Name_Email = new StringBuilder().append(sender_Name_Email).append(" <").append(fromAddress).append(">").toString();
								}
							}
						}
						request.setAttribute("isDepartmentReplyAddrConfigured", Boolean.valueOf(isDepartmentReplyAddrConfigured));

						// parentDO must contain a WorkOrderStates row; getRow on a missing table
						// fails into the catch below. With ISFCR false and the department allowing
						// the popup, the completed status ids are handed to the view.
						Boolean isFcr = (Boolean)parentDO.getRow("WorkOrderStates").get("ISFCR");

						if ((!(isFcr.booleanValue())) && (WorkOrderUtil.getInstance().getAllowFcrPopup(notifydeptID))) {
							request.setAttribute("closedStatusIds", WorkOrderUtil.getInstance().getCompleteWoStatusID(notifydeptID));
						}

						// A group (queue) reply address overrides the department one
						DataObject grpReplyAddrDO = null;
						boolean isGroupReplyAddrConfigured = false;
						// notifyTo is non-null here because the compose branch requires it. The
						// group override applies only to these notification types and only when
						// the parent request is assigned to a queue.
						if (((notifyTo.equals("REQREPLY")) || (notifyTo.equals("REQFORWARD")) || (notifyTo.equals("REQTECH")) || (notifyTo.equals("Requestor")) || (notifyTo.equals("NOTIFYREPLY")) || (notifyTo.equals("NOTIFYFORWARD"))) && (!(parentDO.isEmpty())) && (parentDO.containsTable("WorkOrder_Queue")))
						{
							Row woQueueRow = parentDO.getFirstRow("WorkOrder_Queue");
							if (woQueueRow != null) {
								qId = (Long)woQueueRow.get("QUEUEID");
							}
							if (qId != null) {
								Criteria grpReplyCrit = new Criteria(Column.getColumn("Group_ReplyAddress", "QUEUEID"), qId, QueryConstants.EQUAL);

								grpReplyAddrDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Group_ReplyAddress", grpReplyCrit);

								DataObject grpReplyAddrDataObject = grpReplyAddrDO;
								if ((!(grpReplyAddrDataObject.isEmpty())) && (grpReplyAddrDataObject != null))
								{
									String grp_fromAddress = (String)grpReplyAddrDataObject.getFirstRow("Group_ReplyAddress").get("REPLY_ADDRESS");
									if ((grp_fromAddress != null) && (!("".equals(grp_fromAddress)))) {
										isGroupReplyAddrConfigured = true;

										fromAddress = grp_fromAddress;
										// Cleared so the display sender is rebuilt from the group
										// address, the same way the department one was.
										sender_Name_Email = null;
										try {
											if (sendAsTech)
												sendersName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
											else {
												// Without send-as-tech, the group row's sender name
												// is used. With it, the current user's name is used,
												// as for departments.
												sendersName = (String)grpReplyAddrDataObject.getFirstRow("Group_ReplyAddress").get("SENDER_NAME");
											}
										}
										catch (Exception ex) {
											ex.printStackTrace();
										}

										if ((sendersName != null) && (!("".equals(sendersName)))) {
											sender_Name_Email = sendersName;
										}
										if (sender_Name_Email == null)
											sender_Name_Email = fromAddress;
										else {
											sender_Name_Email = new StringBuilder().append(sender_Name_Email).append(" <").append(fromAddress).append(">").toString();
										}
									}
								}
							}
						}
						logger.log(Level.INFO, "Qid{0}", qId);
						// The view receives the final sender data; the group values win whenever a
						// group reply address was found.
						request.setAttribute("isGroupReplyAddrConfigured", Boolean.valueOf(isGroupReplyAddrConfigured));
						request.setAttribute("sendersName", sendersName);
						request.setAttribute("fromAddress", fromAddress);
						request.setAttribute("sender_Name_Email", sender_Name_Email);
						userID = null;
						if ((notifyTo.equals("REQREPLY")) || (notifyTo.equals("Requestor")))
						{
							Row woUserIDRow = dObject.getFirstRow("WorkOrder");
							if (woUserIDRow != null)
							{
								userID = (Long)woUserIDRow.get("REQUESTERID");
							}

						}
						else if (notifyTo.equals("REQTECH"))
						{
							Row woStatesRow = dObject.getFirstRow("WorkOrderStates");
							if (woStatesRow != null)
							{
								userID = (Long)woStatesRow.get("OWNERID");
							}
						}
						// The recipient user id is taken from the conversation (longID) or from
						// the original request (origId) according to notifyTo.
						if (isConversation)
						{
							userID = this.notificationFactory.getUserIDFromWO(longID, notifyTo, true);
						}
						else {
							userID = this.notificationFactory.getUserIDFromWO(origId, notifyTo, false);
						}
						// Only these types get a recipient address from the user id, which stays
						// empty when the user id is null. Their CC list comes from
						// NotificationFactory using the parent, child, department and group data
						// loaded above.
						if ((notifyTo.equals("REQREPLY")) || (notifyTo.equals("REQTECH")) || (notifyTo.equals("Requestor")))
						{
							if (userID != null)
							{
								toAddress = this.notificationFactory.getNotifyToAddress(userID, mode);
							}
							if (isConversation)
							{
								ccAddress = getCCAddress(longID, notifydeptID, true, parentDO, dObject, deptSenderDetails, grpReplyAddrDO);
							}

							else {
								ccAddress = getCCAddress(origId, notifydeptID, false, parentDO, dObject, deptSenderDetails, grpReplyAddrDO);
							}
						}
						else if (notifyTo.equals("NOTIFYREPLY")) {
							DataObject allDeparmentDO = ServiceDeskUtil.getInstance().getDepartmentsCache();
							Criteria autoCCcrit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), notifydeptID, QueryConstants.EQUAL);

							Boolean isAutoCC = (Boolean)allDeparmentDO.getValue("Department", "ISAUTOCC", autoCCcrit);
							// The auto-CC address is the final reply address (group if configured,
							// else department), or "" when there is none.
							String autoCcEmail = (fromAddress != null) && (!("".equals(fromAddress))) ? fromAddress : "";

							Criteria recipientCrit = new Criteria(Column.getColumn("Notification_Recipients", "NOTIFICATIONID"), new Long(id), QueryConstants.EQUAL);

							DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get("Notification_Recipients", recipientCrit);

							if (dobj.containsTable("Notification_Recipients")) {
								Iterator it = dobj.getRows("Notification_Recipients");
								boolean isFirst = true;
								ccAddress = "";
								while (it.hasNext()) {
									Row row = (Row)it.next();
									String type = (String)row.get("TO_CC_BCC");
									String mailID = (String)row.get("RECIPIENT_EMAIL");
									if ((type != null) && (type.equals("TO"))) {
										if (toAddress != null)
										{
											toAddress = new StringBuilder().append(toAddress).append(", ").append(mailID).toString();
										}
										else
											toAddress = mailID;
									}
									else
									{
										if ((type == null) || (!(type.equals("CC"))))
											continue;
										logger.log(Level.FINE, "CC recipients ");
										if (mailID.equals(autoCcEmail))
											continue;
										if (!(isFirst)) {
											ccAddress = new StringBuilder().append(ccAddress).append(",").toString();
										}
										ccAddress = new StringBuilder().append(ccAddress).append(mailID).toString();
										isFirst = false;
									}

								}

								if (isAutoCC) {
									// Example: TO row t, CC rows b and c, auto-CC on with reply
									// address f gives To "t" and CC "f,b,c".
									ccAddress = new StringBuilder().append(autoCcEmail).append(",").append(ccAddress).toString();
								}
							} else {
								logger.log(Level.FINE, "No notification recipients, hence returning null");

								if (isAutoCC)
									ccAddress = autoCcEmail;
							}
						}
					}
					catch (DataAccessException dae) {
						logger.log(Level.INFO, " DataAccessException is::::" + dae);
						logger.log(Level.SEVERE, " DataAccessException while trying to get userID to notify.");
					} catch (Exception e) {
						logger.log(Level.INFO, " exception is::::" + e);
						logger.log(Level.SEVERE, " Exception while trying to get userID to notify.");
					}

				}
				else if (module.equals("Solution"))
				{
					String solutionID = id;
					// The solution's department is found through its topic, and it selects the
					// approval templates.
					Criteria solcrit = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), new Long(solutionID), QueryConstants.EQUAL);

					Long soltopicID = (Long)DBUtilities.getInstance().getResultObject("Solution", solcrit, "TOPICID");

					Criteria solcrit1 = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), soltopicID, QueryConstants.EQUAL);

					Long soldeptID = (Long)DBUtilities.getInstance().getResultObject("KB_Topics", solcrit1, "DEPARTMENTID");

					// For approval notices, the configured subject and body are expanded with the
					// solution's data. A solution deleted in the meantime gets fixed fallback
					// text, and the view is flagged through invalidNotification.
					if ("Notify_ApproveSolution".equals(notifyTo)) {
						title = NotificationStringParser.getInstance().getSubjectConfiguration(notifyTo, soldeptID);
						content = NotificationStringParser.getInstance().getContentConfiguration(notifyTo, soldeptID);
						DataObject dob = ServiceDeskUtil.getInstance().getSolutionDataObject(new Long(solutionID));

						if (!(dob.isEmpty())) {
							title = NotificationStringParser.getInstance().getSolutionNotificationString(dob, title);

							content = NotificationStringParser.getInstance().getSolutionNotificationString(dob, content);

						}
						else {
							title = "Solution Notification";
							content = new StringBuilder().append("It seems that the solution with Solution id ").append(solutionID).append(" got deleted when it is about to send this notification.").toString();

							request.setAttribute("invalidNotification", "true");
						}

						request.setAttribute("solutionID", solutionID);
					}
					else {
						Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Solutions", new Long(solutionID));

						request.setAttribute("attDetails", attDetails);

						// getKB throws a ServiceDeskException when the solution no longer exists.
						// Nothing in this branch catches it, so it leaves execute.
						Hashtable solHash = getKB(new Long(solutionID));
						title = (String)solHash.get("TITLE");
						content = (String)solHash.get("RESOLUTION");
					}
				}

				// origId is never null at this point, since it falls back to longID.
				notifyForm.setOrgReqIDStr(origId.toString());
				request.setAttribute("origId", origId.toString());
				notifyForm.setId(longID.toString());

				// Forwards start with empty To, CC and BCC so the user chooses the recipients.
				if ((notifyTo != null) && (notifyTo.equals("REQFORWARD")))
				{
					ccAddress = null;
					bccAddress = null;
					toAddress = null;
				}

				if ((notifyTo != null) && (notifyTo.equals("NOTIFYFORWARD")))
				{
					ccAddress = null;
					bccAddress = null;
					toAddress = null;
				}

				// A forum reply is addressed only to the configured forum e-mail, with no CC or
				// BCC.
				if (isF)
				{
					toAddress = getForumEmail();

					ccAddress = null;
					bccAddress = null;
				}

				// Technician notifications leave whatever CC the form already held.
				if (!(notifyTo.equals("REQTECH"))) {
					notifyForm.setCcAddress(ccAddress);
				}
				notifyForm.setBccAddress(bccAddress);
				notifyForm.setTo(toAddress);
				if (userID != null) {
					notifyForm.setUserID(userID.toString());
				}
				notifyForm.setSubject(title);
				// A reopened draft keeps its saved body instead of the template content.
				if (draftID == null) {
					notifyForm.setDesc(content);
				}
				// Attachment fields are emptied before the compose view is shown; draft and
				// solution attachments reach the view through the attDetails attribute instead.
				notifyForm.setAttachments(null);
				notifyForm.setAttSize(null);
				notifyForm.setAttach(null);
				notifyForm.setAttPath(null);
				notifyForm.setNotifyTo(notifyTo);
				notifyForm.setModule(module);
				notifyForm.setDraftID(request.getParameter("draftID"));

				if (qId != null)
					notifyForm.setQueueId(qId.toString());
				else {
					notifyForm.setQueueId(null);
				}
				// Holds the stored unique mail id, so the outgoing reply can refer to the original
				// message; null when none is stored.
				notifyForm.setInReplyTo(irt_fromDb);
				String charSet = ServiceDeskUtil.getInstance().getMailSettings("EncodingType", "CharSet");

				notifyForm.setCharSet(charSet);
				request.setAttribute("toNotify", "toNotify");
				request.setAttribute("module", module);

				// When outgoing mail and the real-time frame are both enabled, a "reply-start"
				// message for origId is sent to the request page for a request reply or
				// notification reply. A matching "reply-end" message follows after sending.
				if ((origId != null) && (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) && (NotificationConfig.getInstance().getIsCommFrameEnabled()) && ("Request".equals(module)) && (("REQREPLY".equals(notifyTo)) || ("NOTIFYREPLY".equals(notifyTo))))
				{
					NotificationUtil util = NotificationUtil.getInstance();
					Message messageObj = new Message(loggedInUserName, 5000L, ServiceDeskUtil.getInstance().getUserId().toString(), "request", "reply-start", origId.toString());

					util.sendPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(), messageObj, "request", origId.toString());
				}

				return mapping.findForward("success");
			}
			// Canned-reply AJAX call: the answer is "$$cannedSubject$$=" followed by the subject,
			// then "$$cannedContent$$=" followed by the body. It is "false" when no templateId is
			// given or anything fails.
			if ("setContentAndSubject".equals(action)) {
				String value = null;
				try {
					String signature = null;
					Long sigId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
					Row signatureRow = ResourcesUtil.getInstance().getSDUserProfileRow(sigId);
					if (signatureRow != null) {
						signature = (String)signatureRow.get("SIGNATURE");
					}
					String templateId = request.getParameter("templateId");
					String reqId = request.getParameter("id");
					String orgReqIdStr = request.getParameter("orgReqIDStr");
					Long longID = new Long(reqId);
					Long origId = null;
					if ((orgReqIdStr != null) && (!(orgReqIdStr.equals(""))))
						origId = new Long(orgReqIdStr);
					else {
						origId = longID;
					}
					String isConversation = request.getParameter("isConversation");
					SelectQuery sql = null;
					// "true" loads the conversation thread, "false" loads the original request,
					// and a missing value loads the request named by id.
					if ("true".equals(isConversation))
					{
						sql = NotificationFactory.getInstance().getQueryForConversationThread(longID, origId);
					}
					else if ("false".equals(isConversation))
					{
						sql = this.notificationFactory.getSelectQuery("Request", origId);
					}
					else {
						sql = this.notificationFactory.getSelectQuery("Request", longID);
					}

					DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
					DataObject parentDO = dObject;
					// As in the compose branch, the parent is reloaded whenever orgReqIDStr was
					// given. Here it always uses the plain request query.
					if (longID != origId)
					{
						sql = this.notificationFactory.getSelectQuery("Request", origId);
						parentDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
					}
					DataObject proDObject = null;
					if ((!(dObject.isEmpty())) && (dObject.containsTable("WorkOrder_Product")) && (dObject.containsTable("WorkOrder_Account")))
					{
						Row accountRow = dObject.getFirstRow("WorkOrder_Account");
						Long accID = null;
						Object obj = null;
						if (accountRow != null) {
							accID = (Long)accountRow.get("ACCOUNTID");
						}
						Row proRow = dObject.getFirstRow("WorkOrder_Product");
						if (proRow != null) {
							obj = proRow.get("PRODUCT_ID");
						}
						if ((accID != null) && (obj != null)) {
							SelectQuery proSql = NotificationFactory.getInstance().getSelectQuery("Product", obj, accID);
							proDObject = ResourcesUtil.getInstance().getPersistenceRemote().get(proSql);
						}
					}
					if (templateId != null) {
						logger.log(Level.INFO, "If Canned Reply");
						Criteria crit = new Criteria(Column.getColumn("ReplyTemplate", "TEMPLATEID"), new Long(templateId), QueryConstants.EQUAL);

						String cannedsubject = (String)DBUtilities.getInstance().getResultObject("ReplyTemplate", crit, "SUBJECT");

						String cannedcontent = (String)DBUtilities.getInstance().getResultObject("ReplyTemplate", crit, "CONTENT");

						if (signature != null) {
							// Here the signature is appended after the canned body, whereas the
							// notification templates above place it first.
							cannedcontent = new StringBuilder().append(cannedcontent).append("<br />").append("<br />").append(signature).toString();
						}
						if (proDObject != null) {
							cannedsubject = NotificationStringParser.getInstance().replaceProFields(proDObject, cannedsubject, request);
							cannedcontent = NotificationStringParser.getInstance().replaceProFields(proDObject, cannedcontent, request);
						}
						if ("true".equals(isConversation))
						{
							cannedsubject = NotificationStringParser.getInstance().getNotificationString(parentDO, cannedsubject, null, null, null, null, null, true, loggedInUserName);

							cannedcontent = NotificationStringParser.getInstance().getNotificationString(dObject, cannedcontent, null, null, null, null, null, true, loggedInUserName);

						}
						else
						{
							cannedsubject = NotificationStringParser.getInstance().getNotificationString(parentDO, cannedsubject, null, null, null, null, null, false, loggedInUserName);

							Long notifyID = null;

							// The id is passed to the parser as a notification id only when
							// isConversation is exactly "false".
							if ("false".equals(isConversation))
							{
								notifyID = longID;
							}

							cannedcontent = NotificationStringParser.getInstance().getNotificationString(dObject, cannedcontent, null, null, notifyID, null, null, false, loggedInUserName);
						}

						value = new StringBuilder().append("$$cannedSubject$$=").append(cannedsubject).append("$$cannedContent$$=").append(cannedcontent).toString();
					} else {
						value = "false";
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while getting the Canned Response Subject and Content : " + e);

					value = "false";
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();

				return mapping.findForward(null);
			}if ("getStatusList".equals(action)) {
				String value = "";
				String woID = request.getParameter("woID");
				if ((woID != null) && (!(woID.equals("")))) {
					Criteria wosCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), new Long(woID), QueryConstants.EQUAL);

					Integer wos_statusID = (Integer)DBUtilities.getInstance().getResultObject("WorkOrderStates", wosCrit, "STATUSID");

					Long deptID = ServiceDeskUtil.getInstance().getDepartmentForWO(new Long(woID));
					// getAsArrayList leaves its list under the StatusListValues request attribute,
					// which the next line reads back.
					ServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition(request, deptID, wos_statusID), request, "StatusListValues");

					ArrayList optsList = (ArrayList)request.getAttribute("StatusListValues");
					int arrSize = optsList.size();
					for (int i = 0; i < arrSize; ++i) {
						CommonListForm listForm = (CommonListForm)optsList.get(i);
						// Ids are compared as strings. Example: current status 2 with statuses 1
						// and 2 marks only the second item active.
						if (listForm.getId().equals(wos_statusID.toString()))
						{
							if (value.equals(""))
								value = new StringBuilder().append("<li><a href='javascript:void(0)' onclick='submitNotifyForm(\"").append(listForm.getId()).append("\")' class='active'>").append(listForm.getName()).append("</a></li>").toString();
							else {
								value = new StringBuilder().append(value).append("<li><a href='javascript:void(0)' onclick='submitNotifyForm(\"").append(listForm.getId()).append("\")' class='active'>").append(listForm.getName()).append("</a></li>").toString();
							}
						}
						else if (value.equals(""))
							value = new StringBuilder().append("<li><a href='javascript:void(0)' onclick='submitNotifyForm(\"").append(listForm.getId()).append("\")'>").append(listForm.getName()).append("</a></li>").toString();
						else {
							value = new StringBuilder().append(value).append("<li><a href='javascript:void(0)' onclick='submitNotifyForm(\"").append(listForm.getId()).append("\")'>").append(listForm.getName()).append("</a></li>").toString();
						}
					}
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();

				return mapping.findForward(null);
			}
			// No AJAX action matched, so the plain compose view is shown.
			return mapping.findForward("success");
		}
		// Cleared so that only a message id produced by this sendMail call is read back; its
		// presence decides whether the reply-end message goes out.
		request.setAttribute("MAIL_MESSAGE_ID", null);
		String workorderID = notifyForm.getOrgReqIDStr();
		String wo_module = notifyForm.getModule();
		String notifyType = notifyForm.getNotifyTo();
		// The original request id from the form takes priority, and the form id is the fallback.
		if (workorderID == null) {
			workorderID = notifyForm.getId();
		}
		this.notificationFactory.sendMail(notifyForm, request);
		String mailMessageId = (String)request.getAttribute("MAIL_MESSAGE_ID");

		if ((mailMessageId != null) && (workorderID != null) && (NotificationConfig.getInstance().getIsCommFrameEnabled()) && ("Request".equals(wo_module)) && (("REQREPLY".equals(notifyType)) || ("NOTIFYREPLY".equals(notifyType))))
		{
			NotificationUtil util = NotificationUtil.getInstance();
			Message messageObj = new Message(loggedInUserName, 5000L, ServiceDeskUtil.getInstance().getUserId().toString(), "request", "reply-end", workorderID);

			util.sendPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(), messageObj, "request", workorderID);
		}

		// The literal text "null" in orgReqIDStr falls back to id. A status change runs only after
		// the mail, and only for a non-empty value other than "send".
		String woID = request.getParameter("orgReqIDStr");
		if ("null".equals(woID)) {
			woID = request.getParameter("id");
		}
		if ((woID != null) && (newStatus != null) && (!(newStatus.equals(""))) && (!(newStatus.equals("send"))))
		{
			WorkOrderUtil.getInstance().changeWOStatus(new Long(woID), request, newStatus);
		}

		return mapping.findForward("success");
	}

	/**
	 * Passes the threaded flag and all loaded data objects through to NotificationFactory
	 * unchanged; exceptions propagate to the caller's catch.
	 */
	private String getCCAddress(Long woID, Long departmentID, boolean isThreaded, DataObject parentDO, DataObject childDO, Vector deptVect, DataObject groupDO)
		throws Exception
	{
		return this.notificationFactory.getCCAddress(woID, departmentID, isThreaded, parentDO, childDO, deptVect, groupDO);
	}

	/**
	 * Returns the UNIQUEMAILID stored for the work order. Any lookup failure is logged and yields
	 * null, so compose preparation goes on without an In-Reply-To value.
	 */
	private String getUniqMailID(Long longId)
		throws Exception
	{
		String umi = null;
		try {
			umi = (String)DBUtilities.getInstance().getResultObject("WorkOrder_EmailHeaders", new Criteria(Column.getColumn("WorkOrder_EmailHeaders", "WORKORDERID"), longId, QueryConstants.EQUAL), "UNIQUEMAILID");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while trying to get the title of the request, to be sent for the notification.");
		}
		return umi;
	}

	/**
	 * Loads the solution through the SolutionInfo personality. It throws a ServiceDeskException
	 * with the no-data error code when nothing is found. TITLE and RESOLUTION are put only when
	 * non-null, since Hashtable rejects null values, so callers can get null for either key.
	 */
	private Hashtable getKB(Long solutionID)
		throws Exception
	{
		logger.entering("NotifyAction", "getKB", solutionID);
		Hashtable kbContents = new Hashtable();

		Row row = new Row("Solution");
		row.set("SOLUTIONID", solutionID);
		DataObject kbDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SolutionInfo", row);

		logger.log(Level.FINEST, "SolutionInfo : {0}", kbDO);

		if (kbDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));

			throw sde;
		}

		if (kbDO.containsTable("Solution")) {
			String title = (String)kbDO.getFirstValue("Solution", "TITLE");

			if (title != null) {
				kbContents.put("TITLE", title);
			}

			String resolution = (String)kbDO.getFirstValue("Solution", "DESCRIPTION");

			if (resolution != null) {
				kbContents.put("RESOLUTION", resolution);
			}

		}

		return kbContents;
	}

	/**
	 * Builds the draft from raw request parameters: new uploads first, then existing draft or
	 * solution attachments that lie in their expected folders. It extends the separator-joined
	 * name and size strings in step with the paths, cleans the body and passes everything to
	 * saveDraft.
	 */
	private void saveDrafts(HttpServletRequest request) throws Exception {
		String userIDStr = request.getParameter("userID");
		String descr = request.getParameter("desc");
		String fileAttachments = request.getParameter("attach");
		String attachSize = request.getParameter("attSize");

		String[] attachFiles = null;
		// New uploads are resolved only when the attach parameter is present. Without them, the
		// list holds only the kept existing files.
		if (fileAttachments != null) {
			attachFiles = this.notificationFactory.getAttachmentArray(userIDStr, fileAttachments, "##scp##");
		}

		ArrayList list = new ArrayList();
		if (attachFiles != null) {
			for (int cnt = 0; cnt < attachFiles.length; ++cnt) {
				list.add(attachFiles[cnt]);
			}
		}

		// Append attachments already stored with the draft to the new ones: only files of the notification
		// attachments folder, where the drafts' files are kept, and of the solutions' attachments folder
		Vector existingFileSizes;
		Vector existingFileNames;
		if (request.getParameter("existingDraftFilePaths") != null) {
			String existingDraftFilePaths = request.getParameter("existingDraftFilePaths");
			String existingDraftFileNames = request.getParameter("existingDraftFileNames");
			String existingDraftFileSizes = request.getParameter("existingDraftFileSizes");

			Vector existingPaths = StringUtil.getInstance().makeVectorUsingSplit(existingDraftFilePaths, "##scp##");

			existingFileNames = StringUtil.getInstance().makeVectorUsingSplit(existingDraftFileNames, "##scp##");

			existingFileSizes = StringUtil.getInstance().makeVectorUsingSplit(existingDraftFileSizes, "##scp##");

			for (int cnt = 0; cnt < existingPaths.size(); ++cnt) {
				// A path outside the notification attachments folder is skipped together with its
				// name and size, so the paths, names and sizes stay aligned by index.
				if (!ServiceDeskUtil.getInstance().isInFolder((String)existingPaths.get(cnt), new File(System.getProperty("jboss.home.dir", "home"), "bin" + File.separator + "Attachments" + File.separator + "Notifications"))) {
					continue;
				}
				list.add((String)existingPaths.get(cnt));
				if ((fileAttachments != null) && (!("".equals(fileAttachments)))) {
					// Example: new uploads "b.txt" plus a kept "a.txt" give "b.txt", the
					// separator, then "a.txt". The size string grows the same way.
					fileAttachments = new StringBuilder().append(fileAttachments).append("##scp##").append(existingFileNames.get(cnt)).toString();
				}
				else
				{
					fileAttachments = (String)existingFileNames.get(cnt);
				}
				if ((attachSize != null) && (!("".equals(attachSize)))) {
					attachSize = new StringBuilder().append(attachSize).append("##scp##").append(existingFileSizes.get(cnt)).toString();
				}
				else
				{
					attachSize = (String)existingFileSizes.get(cnt);
				}
			}
			// Rebuilt from the list, which holds the new uploads and every kept path. The solution
			// block below appends to the same list.
			attachFiles = (String[])list.toArray(new String[0]);
		}

		if (request.getParameter("existingDraftsolFilePaths") != null) {
			String existingDraftsolFilePaths = request.getParameter("existingDraftsolFilePaths");
			String existingDraftsolFileNames = request.getParameter("existingDraftsolFileNames");
			String existingDraftsolFileSizes = request.getParameter("existingDraftsolFileSizes");
			Vector existingPaths = StringUtil.getInstance().makeVectorUsingSplit(existingDraftsolFilePaths, "##scp##");

			existingFileNames = StringUtil.getInstance().makeVectorUsingSplit(existingDraftsolFileNames, "##scp##");

			existingFileSizes = StringUtil.getInstance().makeVectorUsingSplit(existingDraftsolFileSizes, "##scp##");

			for (int cnt = 0; cnt < existingPaths.size(); ++cnt) {
				// Solution attachments are kept only when they lie inside the solutions folder
				// under the configured attachment path.
				if (!ServiceDeskUtil.getInstance().isInFolder((String)existingPaths.get(cnt), new File(ServiceDeskUtil.getInstance().getAttachmentPath(), "fileAttachments" + File.separator + "Solutions"))) {
					continue;
				}
				list.add((String)existingPaths.get(cnt));
				if ((fileAttachments != null) && (!("".equals(fileAttachments)))) {
					fileAttachments = new StringBuilder().append(fileAttachments).append("##scp##").append(existingFileNames.get(cnt)).toString();
				}
				else
				{
					fileAttachments = (String)existingFileNames.get(cnt);
				}
				if ((attachSize != null) && (!("".equals(attachSize)))) {
					attachSize = new StringBuilder().append(attachSize).append("##scp##").append(existingFileSizes.get(cnt)).toString();
				}
				else
				{
					attachSize = (String)existingFileSizes.get(cnt);
				}
			}
			attachFiles = (String[])list.toArray(new String[0]);
		}
		// The body is cleaned as HTML and its newlines are removed; a missing body is saved as "".
		if (descr != null) {
			descr = StringUtil.getInstance().getCleanHTML(descr);
			descr = StringUtil.getInstance().replaceSomeString(descr, "\n", "");
		} else {
			descr = "";
		}

		// These keys are read by saveDraft, and attachFiles stays null when there were no uploads
		// and no kept files.
		Hashtable draftProps = new Hashtable();
		draftProps.put("userID", userIDStr);
		draftProps.put("woID", request.getParameter("woID"));
		draftProps.put("toaddr", request.getParameter("to"));
		draftProps.put("ccaddr", request.getParameter("cc"));
		draftProps.put("bccaddr", request.getParameter("bcc"));
		draftProps.put("subject", request.getParameter("sub"));
		draftProps.put("descr", descr);
		draftProps.put("fileAttachments", fileAttachments);
		draftProps.put("attachSize", attachSize);
		draftProps.put("attachFiles", attachFiles);

		ServiceDeskUtil.getInstance().saveDraft(draftProps);
	}

	/**
	 * Attachments are removed before the draft notification rows that match the id.
	 */
	private void deleteDraft(Long draftID) throws Exception {
		this.notificationFactory.deleteAttachments(draftID);

		Criteria c = new Criteria(Column.getColumn("Drafts_Notification", "DRAFTID"), draftID, QueryConstants.EQUAL);

		DBUtilities.getInstance().deleteRecord(c);
	}

	/**
	 * The forum address comes from the global configuration; forum replies use it as their only
	 * recipient.
	 */
	public String getForumEmail() throws Exception
	{
		return ServiceDeskUtil.getInstance().getGlobalConfigValue("ForumConfiguration", "Email");
	}
}
