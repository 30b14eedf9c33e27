/*
 * Struts action for the custom-report screen. execute gathers the signed-in user, the locale and
 * the resource bundle, and passes the "op" step to the abstract handleRequest. A subclass answers
 * that call and hands the steps it does not handle to the long handleRequest, together with its
 * permission flags. The steps share state through ReportUtil user properties keyed "<userId>_..."
 * and through the designer that DesignerObject gives each user. A null forward means saveReport,
 * createDuplicateReport or sendMail has already written the response.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The custom-report screen: the "op" parameter names the step. A subclass answers its own steps in
 * handleRequest and hands the others to the handleRequest of this class: starting a report on a
 * module and its columns, saving it, generating it, mailing it, and the report home.
 */
public abstract class ReportRequestHandler extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
        throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        String forward = handleRequest(req.getParameter("op"), ResourcesUtil.getInstance().getLocale(req), userId, req, res,
                                       (CustomReportHandlerForm) form, ResourcesUtil.getInstance().getResourceBundle(req));
        // A null ActionForward tells Struts not to forward, which leaves the response that the
        // step wrote in place.
        return forward == null ? null : mapping.findForward(forward);
    }

    public abstract String handleRequest(String op, Locale loc, Long userId, HttpServletRequest req, HttpServletResponse res,
                                         CustomReportHandlerForm crf, ResourceBundle bnd) throws Exception;

    public abstract void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res) throws Exception;

    public abstract void createDuplicateReport(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception;

    public abstract void sendMail(String exportedFile, HttpServletRequest req, HttpServletResponse res) throws Exception;

    /** Answers the forward of the step, or null when the step wrote the response itself. */
    public String handleRequest(String op, Locale loc, Long userId, HttpServletRequest req, HttpServletResponse res,
                                CustomReportHandlerForm crf, ResourceBundle bnd, Boolean canView, Boolean canCreate,
                                Boolean canModify, Boolean canDelete, boolean showCustomSettings, boolean showQueryReport,
                                boolean showManageFolder) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        // The Boolean flags are unboxed, so a null flag throws NullPointerException, but only once
        // its op matches, because && short-circuits.
        if ("new_report".equals(op) && canCreate) {
            rutil.clearUserProperties(userId);
            // A missing or non-numeric "mid" throws NumberFormatException before the designer is
            // touched.
            Long moduleId = Long.valueOf(req.getParameter("mid"));
            rutil.setUserReportProperties(userId + "_moduleID", moduleId);
            rutil.setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
            // The user's designer takes the new module, starts with no criteria and takes the
            // checked display columns.
            CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
            crd.setModuleID(moduleId);
            crd.setCriteriaDetails(new ArrayList());
            String[] cols = req.getParameterValues("displayColumnList");
            // With no displayColumnList values the array is empty. The values "12" and "40" give
            // {12, 40}, and any non-numeric value throws NumberFormatException.
            Long[] ids = new Long[cols == null ? 0 : cols.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Long.valueOf(cols[i]);
            }
            crd.setDisplayColumnList(ids);
            // The forward is named after the op itself, "new_report".
            return op;
        }
        // Either create or modify rights allow a save, and the subclass writes the answer itself.
        if ("save_report_details".equals(op) && (canCreate || canModify)) {
            saveReport(userId, req, res);
            return null;
        }
        if ("create_duplicate_report".equals(op) && canCreate) {
            createDuplicateReport(req, res, userId);
            return null;
        }
        // Both ops generate the report the same way. A missing report_id throws
        // NullPointerException, because Properties rejects null values.
        if (("generate_report".equals(op) || "send_mail".equals(op)) && canView) {
            Properties prop = new Properties();
            prop.setProperty("reportId", req.getParameter("report_id"));
            prop.setProperty("user_id", String.valueOf(userId));
            // The designer reads "reportId" and "user_id" from prop and answers the path of the
            // file it wrote.
            String file = DesignerObject.getDesignerObject(userId).generateReport(req, prop);
            if ("send_mail".equals(op)) {
                sendMail(file, req, res);
                return null;
            }
            // "generate_report" forwards with the file's path in report_file, while "send_mail"
            // only mails it.
            req.setAttribute("report_file", file);
            return op;
        }
        // Every other op, including an op that lacks its rights, falls through to the report home.
        // Without folder_id the folder id is null.
        Long folderId = req.getParameter("folder_id") == null ? null : Long.valueOf(req.getParameter("folder_id"));
        req.setAttribute("folder_names", rutil.getFolderNames(userId));
        req.setAttribute("report_home_view", rutil.getReportFolderDetails(null, folderId, userId));
        req.setAttribute("showCustomSettings", Boolean.valueOf(showCustomSettings));
        req.setAttribute("showQueryReport", Boolean.valueOf(showQueryReport));
        req.setAttribute("showManageFolder", Boolean.valueOf(showManageFolder));
        // The home attributes are set either way, but without view rights the forward is
        // "failure".
        return canView ? "report_home" : "failure";
    }
}
