/*
 * Moves knowledge-base topics and their sub-topics to another department when the request asks for
 * it, then loads the data the solutions topic view needs and forwards to "success". The move runs
 * only when the parameter copyToDept equals "copyToDept". Each topic id in parentparams is
 * expanded to its hierarchy, and each topic row gets the target DEPARTMENTID. When the target
 * differs from the requester's department, the topic's solutions are re-indexed under the new
 * department. Errors in the move are caught separately so the view lists still load, and the
 * forward is returned even when loading fails.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TopicListViewAction extends Action {
    private static Logger logger = Logger.getLogger(TopicListViewAction.class.getName());

    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // Set before the try so the tab title is present even when everything below fails.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.solutions"));
        try {
            final String copyToDept = request.getParameter("copyToDept");
            final String copyToId = request.getParameter("copyToId");
            final String parentparams = request.getParameter("parentparams");
            String[] parentparam = null;
            try {
                if (copyToDept != null && copyToDept.equals("copyToDept")) {
                    if (parentparams != null && !parentparams.equals("")) {
                        // parentparams is split on a space followed by a comma, so "12 ,15" gives
                        // ids 12 and 15; a non-numeric piece makes new Long throw, which the inner
                        // catch reports as a failed move.
                        parentparam = parentparams.split(" ,");
                        for (int i = 0; i < parentparam.length; ++i) {
                            // Only the keys of the returned map are used below, each turned into a
                            // topic id through toString.
                            final LinkedHashMap orgsubTopicsHash = SolutionUtil.getInstance().getSubTopicsWithHierarchy(new Long(parentparam[i]));
                            final Set treeSet = orgsubTopicsHash.entrySet();
                            final Iterator treeIt = treeSet.iterator();
                            while (treeIt.hasNext()) {
                                final Map.Entry entry = (Map.Entry) treeIt.next();
                                final Object id = entry.getKey();
                                final String topicID = id.toString();
                                final Criteria topicCri = new Criteria(new Column("KB_Topics", "TOPICID"), new Long(topicID), QueryConstants.EQUAL);
                                final DataObject topicDO = ResourcesUtil.getInstance().getPersistenceRemote().get("KB_Topics", topicCri);
                                // The department is set only when the fetch found the topic row,
                                // but update is called either way.
                                if (topicDO.containsTable("KB_Topics")) {
                                    topicDO.set("KB_Topics", "DEPARTMENTID", new Long(copyToId));
                                }
                                ResourcesUtil.getInstance().getPersistenceRemote().update(topicDO);
                                // The requester's department is read for every topic; when it
                                // equals the target, the search index is left as it is.
                                final Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                                if (!departmentID.equals(new Long(copyToId))) {
                                    final Criteria criteria = new Criteria(new Column("Solution", "TOPICID"), new Long(topicID), QueryConstants.EQUAL);
                                    final SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Solution"));
                                    sqImpl.addSelectColumn(new Column("Solution", "SOLUTIONID"));
                                    sqImpl.setCriteria(criteria);
                                    final DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
                                    if (solDO != null && (!solDO.isEmpty())) {
                                        final Iterator it = solDO.getRows("Solution");
                                        while (it.hasNext()) {
                                            final Row row = (Row) it.next();
                                            if (row != null) {
                                                final Long solId = (Long) row.get("SOLUTIONID");
                                                // Each solution's index entry is removed under the
                                                // requester's department and re-added under the
                                                // target, so a solution moved from department 1 to
                                                // department 3 gets a Delete for 1 and an Add for 3.
                                                ServiceDeskUtil.getInstance().enterIndexDetails("Solution", "Solution", "Delete", solId, departmentID);
                                                ServiceDeskUtil.getInstance().enterIndexDetails("Solution", "Solution", "Add", solId, new Long(copyToId));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Group links are deleted only for the ids listed in parentparams, not for
                        // the sub-topics found above, and only after every topic has been moved.
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("TopicGroup_Topics", "TOPICID"), parentparam, QueryConstants.IN));
                    }
                    // Added whenever the move was requested and no exception occurred, including
                    // when parentparams was empty and nothing was moved.
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.topics.departments.moveto"));
                }
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, "Error while moving to Business Unit", true);
                TopicListViewAction.logger.log(Level.INFO, "Exception while moving to Business Unit ::::::{0}", e);
            }
            // These run whether the move was skipped, succeeded or failed; a failure here is
            // reported by the outer catch.
            final TreeMap viewList = SolutionUtil.getInstance().getDefaultViews(request);
            request.setAttribute("defaultViews", viewList);
            SolutionUtil.getInstance().getCategoriesList(request);
        } catch (Exception e) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.failure.showalltopics"), true);
            TopicListViewAction.logger.log(Level.SEVERE, "Exception while fetching the hierarchy of the topics : ", e);
        }
        return mapping.findForward("success");
    }
}
