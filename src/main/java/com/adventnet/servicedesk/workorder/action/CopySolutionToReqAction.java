/*
 * Builds an HTML summary of the solutions a user ticked and passes it to the page that edits a
 * request's resolution. execute reads the request ID and the addSolutionToReq flag from the form,
 * and the ticked solution IDs from the checkbox parameter. For each ID it loads the Solution row
 * and appends its title and description to one string, stored as selectedSolutions. Both return
 * paths go through createActionForward, which adds view parameters for that request to the success
 * forward's path.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.workorder.form.CopySolutionToReqForm;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CopySolutionToReqAction extends Action {

    private static Logger logger = Logger.getLogger(CopySolutionToReqAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The localized label of the requests header is exposed to the view as tabName.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        CopySolutionToReqForm resolutionForm = (CopySolutionToReqForm) form;
        Long requestID = resolutionForm.getRequestID();
        logger.log(Level.INFO, "requestID : {0}", requestID);
        String addSolutionToReq = resolutionForm.getAddSolutionToReq();
        logger.log(Level.INFO, "addSolutionToReq : {0}", addSolutionToReq);
        // One solution ID arrives per ticked box; with none ticked this is null, and no summary is
        // built.
        String[] solutionID = request.getParameterValues("checkbox");
        if (solutionID != null) {
            logger.log(Level.INFO, "solutionID : {0}", Arrays.asList(solutionID));
        }
        // The summary is built only when the form's addSolutionToReq value is non-null; otherwise
        // the user reaches the same page without selectedSolutions.
        if (addSolutionToReq != null) {
            if (solutionID != null) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0, len = solutionID.length; i < len; i++) {
                    logger.log(Level.FINEST, "The solutionID selected as resolution for requestID {0} is {1}", new Object[]{requestID, solutionID[i]});
                    Row row = new Row("Solution");
                    // Each ID must parse as a long; a non-numeric value makes new Long throw
                    // NumberFormatException and the whole action fails.
                    row.set("SOLUTIONID", new Long(solutionID[i]));
                    DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Solution", row);
                    // An ID with no Solution row yields a data object without that table, so it is
                    // skipped. Example: IDs 5 and 9 where only 5 exists produce one
                    // Title/Description block.
                    if (solDO.containsTable("Solution")) {
                        String title = (String) solDO.getFirstValue("Solution", "TITLE");
                        String desc = (String) solDO.getFirstValue("Solution", "DESCRIPTION");
                        // Blocks are separated with br tags, so the result is HTML markup; title
                        // and description go in as stored.
                        sb.append("Title : ").append(title).append("<br><br>");
                        sb.append("Description : ").append("<br><br>").append(desc).append("<br>");
                    }
                }
                String resolution = sb.toString();
                logger.log(Level.FINEST, "resolution : {0}", resolution);
                request.setAttribute("selectedSolutions", resolution);
            }

            return createActionForward(request, mapping.findForward("success"), requestID);
        }
        return createActionForward(request, mapping.findForward("success"), requestID);
    }

    /**
     * Turns the forward into one that opens request requestID with woMode=viewWO and
     * editResolution=true; e.g. path /x.do and ID 42 give
     * /x.do?woMode=viewWO&editResolution=true&woID=42. The path must carry no query string of its
     * own, since '?' is appended directly, and requestID must be non-null.
     */
    private ActionForward createActionForward(HttpServletRequest request, ActionForward af, Long requestID) {
        String path = af.getPath();

        path = path
                + "?woMode=viewWO"
                + "&editResolution=true"
                + "&woID="
                + requestID.toString();

        // A new forward is returned and the mapping's af is left unchanged.
        ActionForward newAF = new ActionForward(path);

        return newAF;
    }
}
