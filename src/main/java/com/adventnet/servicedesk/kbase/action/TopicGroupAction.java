/*
 * Struts action that serves the topic-group admin page: it reads the form and the "id"/"mode"
 * request parameters, runs one branch (load a group for editing, delete a group, update it, add
 * one, or cancel), then builds the list model and topic map and forwards to "TopicGroupPage".
 * Branches are checked in a fixed order: id plus mode first, then the update, add and cancel
 * buttons. Add and update run inside a user transaction that execute begins, commits or rolls
 * back, while the private helpers only issue persistence calls. The helpers keep a group's
 * TopicGroupDefinition row and its TopicGroup_Topics link rows in step, and divToShow on the form
 * tells the page which panel to render.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.form.TopicGroupForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no instance state besides the static logger, so everything for one request travels through
 * the form object and request attributes.
 */
public class TopicGroupAction extends Action {

    private static Logger logger = Logger.getLogger(TopicGroupAction.class.getName());

    /**
     * Always returns the "TopicGroupPage" forward, whatever branch ran or failed; errors reach the
     * user only as request messages and a changed divToShow.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside TopicGroupAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.solutions"));
        // The returned session is discarded; under the servlet API this call creates a session
        // when none exists yet.
        request.getSession();
        TopicGroupForm f = (TopicGroupForm) form;
        String topicgroupID = f.getItemID();
        logger.log(Level.INFO, "topicgroupID : {0}", topicgroupID);
        String updateButton = f.getUpdateButton();
        logger.log(Level.INFO, "updateButton : {0}", updateButton);
        String cancel = f.getCancel();
        logger.log(Level.INFO, "cancel : {0}", cancel);
        String addButton = f.getAddButton();
        logger.log(Level.INFO, "addButton : {0}", addButton);
        String[] topicID = f.getTopicID();
        logger.log(Level.INFO, "tipocID : {0}", topicID);
        // Stays "listView" unless edit loads successfully ("detView") or an add or update fails,
        // which keeps the user on the detail panel to correct input.
        String divToShow = "listView";
        // Edit and delete take the group id from this raw parameter, while update takes it from
        // the form's itemID field.
        String topGID = request.getParameter("id");
        String mode = request.getParameter("mode");

        // A failure here is only logged; the page still renders, just without the "defaultViews"
        // attribute.
        try {
            TreeMap views = SolutionUtil.getInstance().getDefaultViews(request);
            request.setAttribute("defaultViews", views);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while listing the solution views : ", e);
        }

        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);

        // Both parameters must be present, and this branch wins over any button flag still set on
        // the form. A mode other than "edit" or "delete" does nothing. A non-numeric id makes new
        // Long throw NumberFormatException, which the generic catch turns into the default failure
        // message.
        if ((topGID != null) && (mode != null)) {
            if (mode.equals("edit")) {
                try {
                    setTopicGroupInfoInForm(new Long(topGID), form, request);
                    request.setAttribute("topicgroupID", topGID);
                    divToShow = "detView";
                } catch (ServiceDeskException sde) {
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.edittopicgroup.failure.nodata"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.edittopicgroup.failure.defaulterror"));
                    AdminUtil.handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the support plan details ", sde);
                } catch (DataAccessException dae) {
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.edittopicgroup.failure.defaulterror"));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the support plan details ", dae);
                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.edittopicgroup.failure.defaulterror"), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the support plan details : ", e);
                }
            } else if (mode.equals("delete")) {
                // Deletes the definition row, then removes a GlobalConfig "SolutionsView" entry
                // only if it names this group. The match is plain string equality with the id
                // parameter, so an id sent as "07" would not match a stored "7". These deletes run
                // outside a user transaction, so each one takes effect on its own.
                try {
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("TopicGroupDefinition", "TOPICGROUPID"), new Long(topGID), QueryConstants.EQUAL));
                    // c1 fixes the category, and it is combined with either c2 or c3 so that only
                    // the one matching parameter row is deleted.
                    Criteria c1 = new Criteria(new Column("GlobalConfig", "CATEGORY"), "SolutionsView", QueryConstants.EQUAL);
                    Criteria c2 = new Criteria(new Column("GlobalConfig", "PARAMETER"), "UserWithoutAccount", QueryConstants.EQUAL);
                    Criteria c3 = new Criteria(new Column("GlobalConfig", "PARAMETER"), "NonLoggedinUser", QueryConstants.EQUAL);
                    String woacctemplate = ServiceDeskUtil.getInstance().getSolutionViewDetails("UserWithoutAccount");
                    String nonlogtemplate = ServiceDeskUtil.getInstance().getSolutionViewDetails("NonLoggedinUser");
                    if (woacctemplate != null && woacctemplate.equals(topGID)) {
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(c1.and(c2));
                    }
                    if (nonlogtemplate != null && nonlogtemplate.equals(topGID)) {
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(c1.and(c3));
                    }
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.deletetopicgroup.success"));
                } catch (DataAccessException dae) {
                    logger.log(Level.SEVERE, "Exception occurred while deleting industry.", dae);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.edittopicgroup.failure.nodata"));
                    ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.deletetopicgroup.failure.referenced"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.edittopicgroup.failure.defaulterror"));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while deleting topics template.", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.edittopicgroup.failure.defaulterror"), true);
                }
            }
        } else if (updateButton != null) {
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                saveTopicGroupInfo(new Integer(topicgroupID), form, request);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.savetopicgroup.success"));
                // Cleared only after commit, so a failed update keeps the user's entries on the
                // form for the detail view.
                setFormValuesNull(f);
            } catch (ServiceDeskException sde) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Topic Group: " + topicgroupID);
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.savetopicgroup.failure.nodata"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.savetopicgroup.failure.defaulterror"));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the Topic Group.", sde);
                divToShow = "detView";
            } catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Topic Group : " + topicgroupID);
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.savetopicgroup.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.savetopicgroup.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.savetopicgroup.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.savetopicgroup.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the Topic Group details ", dae);
                // Passing the id back lets the detail view reopen on the group that failed to
                // save.
                request.setAttribute("topicgroupID", topicgroupID);
                divToShow = "detView";
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Topic Group : " + topicgroupID);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.savetopicgroup.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while saving the Topic Group details : ", e);
                request.setAttribute("topicgroupID", topicgroupID);
                divToShow = "detView";
            }
            // Reset on success and on failure alike, so the form no longer carries the update flag
            // into the next request.
            f.setUpdateButton(null);
        } else if (addButton != null) {
            DataObject addedMod = null;
            try {
                // The definition row and its link rows are written by separate add calls, and this
                // transaction makes them commit or roll back together.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                addTopicGroupInfo(form, request);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.addtopicgroup.success"));
                setFormValuesNull(f);
            } catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Topic Group.");
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.addtopicgroup.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.addtopicgroup.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.addtopicgroup.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.addtopicgroup.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the Topic Group details ", dae);
                divToShow = "detView";
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Topic Group.");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.addtopicgroup.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while adding the Topic Group details : ", e);
                divToShow = "detView";
            }
            f.setAddButton(null);
        } else if (cancel != null) {
            // Cancel only clears the form and its own flag, and the list view is shown.
            f.setCancel(null);
            setFormValuesNull(f);
        }

        // Set after every branch so the page sees the outcome of this request.
        f.setDivToShow(divToShow);

        // Built after the branch has run, so the list reflects the add, update or delete just
        // made. A failure adds a message but the forward still happens.
        try {
            CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("topicgroup", departmentID);
            if (model != null) {
                request.setAttribute("topicgroupModel", model);
                AdminUtil.getInstance().setListViewRange(request, model);
            }
            AdminUtil.getInstance().setViewOptionsList(request);
            // This uses SolutionUtil's request-based topic lookup, not the getKBTopics method
            // declared in this class.
            LinkedHashMap topics = SolutionUtil.getInstance().getKBTopics(request);
            request.setAttribute("topics", topics);
        } catch (Exception e) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.listview.failure"), true);
            logger.log(Level.SEVERE, " Exception while trying to get the Topic Group List.", e);
        }
        return mapping.findForward("TopicGroupPage");
    }

    /**
     * Returns topic id to topic name for KB_Topics rows with no TopicHierarchy row: the left join
     * keeps every topic, and the null EQUAL criterion on the joined column keeps those without a
     * match. Rows are sorted on TOPICNAME, and the LinkedHashMap keeps that sort order for the
     * caller.
     */
    public LinkedHashMap getKBTopics() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("KB_Topics"));
        Criteria criteria = new Criteria(new Column("TopicHierarchy", "TOPICID"), null, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        SortColumn sortCol = new SortColumn(new Column("KB_Topics", "TOPICNAME"), true);
        sqImpl.addSortColumn(sortCol);
        sqImpl.addSelectColumn(new Column("KB_Topics", "TOPICID"));
        sqImpl.addSelectColumn(new Column("KB_Topics", "TOPICNAME"));
        LinkedHashMap hash = new LinkedHashMap();
        DataObject topicDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        Iterator it = topicDO.getRows("KB_Topics");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Null rows from the iterator are skipped instead of failing the whole lookup.
            if (row != null) {
                hash.put(row.get("TOPICID"), row.get("TOPICNAME"));
            }
        }
        return hash;
    }

    /**
     * Inserts a group definition for the current department, then one TopicGroup_Topics row per
     * selected topic. Without a department id it writes nothing and returns normally. A null topic
     * array throws NullPointerException after the definition is added, and a non-numeric topic id
     * throws NumberFormatException; both propagate to execute, which rolls back the transaction.
     * Example: name "Hardware" with topics {"5","9"} yields one definition row and link rows
     * (newId,5) and (newId,9).
     */
    private void addTopicGroupInfo(ActionForm form, HttpServletRequest request) throws Exception {
        logger.entering("TopicGroupAction", "addTopicGroupInfo", new Object[]{form});
        TopicGroupForm f = (TopicGroupForm) form;
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        if (departmentID != null) {
            String name = f.getName();
            logger.log(Level.INFO, "name : {0}", name);
            String description = f.getDescription();
            logger.log(Level.INFO, "description : {0}", description);
            String[] topicID = f.getTopicID();
            DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row r_topicgroup = new Row("TopicGroupDefinition");
            r_topicgroup.set("TOPICGROUPNAME", name);
            r_topicgroup.set("DESCRIPTION", description);
            r_topicgroup.set("DEPARTMENTID", departmentID);
            dobj1.addRow(r_topicgroup);
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
            // The new row's generated id is not taken from the add call but looked up again by
            // name and department, so this relies on that pair picking out the row just inserted;
            // getFirstValue takes the first match.
            SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("TopicGroupDefinition"));
            Criteria criteria = new Criteria(new Column("TopicGroupDefinition", "TOPICGROUPNAME"), name, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("TopicGroupDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
            sqImpl.setCriteria(criteria);
            sqImpl.addSelectColumn(new Column("TopicGroupDefinition", "TOPICGROUPID"));
            DataObject topicGDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
            DataObject dobj2 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            for (int i = 0; i < topicID.length; i++) {
                Row r_topicgroup1 = new Row("TopicGroup_Topics");
                // Going through toString and Long.parseLong accepts the id whether the query
                // returns it as Long or Integer.
                r_topicgroup1.set("TOPICGROUPID", Long.parseLong(topicGDO.getFirstValue("TopicGroupDefinition", "TOPICGROUPID").toString()));
                r_topicgroup1.set("TOPICID", Long.parseLong(topicID[i]));
                dobj2.addRow(r_topicgroup1);
            }
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj2);
        }
    }

    /**
     * Loads the group's name and description into the form when its definition row exists, and
     * publishes the name as "topicgroupName". It then reads the link rows into the form's topic
     * array and a comma-joined idList, so topics 5 and 9 become "5,9". With no link rows, neither
     * the topic array nor idList is touched and any earlier values remain.
     */
    private void setTopicGroupInfoInForm(Long topicgroupID, ActionForm form, HttpServletRequest request) throws Exception {
        TopicGroupForm f = (TopicGroupForm) form;
        Criteria criteria = new Criteria(new Column("TopicGroupDefinition", "TOPICGROUPID"), topicgroupID, QueryConstants.EQUAL);
        DataObject topGDO = ResourcesUtil.getInstance().getPersistenceRemote().get("TopicGroupDefinition", criteria);
        if (topGDO.containsTable("TopicGroupDefinition")) {
            f.setItemID(topicgroupID.toString());
            f.setName((String) topGDO.getFirstValue("TopicGroupDefinition", "TOPICGROUPNAME"));
            f.setDescription((String) topGDO.getFirstValue("TopicGroupDefinition", "DESCRIPTION"));
            request.setAttribute("topicgroupName", (String) topGDO.getFirstValue("TopicGroupDefinition", "TOPICGROUPNAME"));
        }
        Criteria crit = new Criteria(new Column("TopicGroup_Topics", "TOPICGROUPID"), topicgroupID, QueryConstants.EQUAL);
        DataObject topGDO1 = ResourcesUtil.getInstance().getPersistenceRemote().get("TopicGroup_Topics", crit);
        // Sizing the array from the row count lets the iterator fill every slot in a single pass.
        int size = topGDO1.size("TopicGroup_Topics");
        if (size > 0) {
            String[] topicIDs = new String[size];
            if (topGDO.containsTable("TopicGroupDefinition")) {
                Iterator it = topGDO1.getRows("TopicGroup_Topics");
                int i = 0;
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    topicIDs[i] = row.get("TOPICID").toString();
                    i++;
                }
            }
            String idList = "";
            for (int i = 0; i < topicIDs.length; i++) {
                if (i != 0) {
                    idList = idList + ",";
                }
                idList = idList + topicIDs[i];
            }
            f.setIdList(idList);
            f.setTopicID(topicIDs);
        }
    }

    /**
     * Updates the group's name and description, then replaces its topic links wholesale: every
     * TopicGroup_Topics row for the group is deleted and one row is re-added per selected topic.
     * Example: stored links {3,5} with form selection {5,9} end as exactly {5,9}. An empty
     * selection leaves the group with no topics, and a null selection throws NullPointerException
     * after the delete, which the caller's rollback undoes.
     */
    private void saveTopicGroupInfo(Integer topicgroupID, ActionForm form, HttpServletRequest request) throws Exception {
        logger.entering("TopicGroupAction", "saveTopicGroupInfo", new Object[]{topicgroupID, form});
        TopicGroupForm f = (TopicGroupForm) form;
        String name = f.getName();
        logger.log(Level.INFO, "name : {0}", name);
        String description = f.getDescription();
        logger.log(Level.INFO, "description : {0}", description);
        String[] topicID = f.getTopicID();
        logger.log(Level.INFO, "topicID : {0}", topicID);
        Criteria criteria = new Criteria(new Column("TopicGroupDefinition", "TOPICGROUPID"), topicgroupID, QueryConstants.EQUAL);
        DataObject topGDO = ResourcesUtil.getInstance().getPersistenceRemote().get("TopicGroupDefinition", criteria);
        // Name and description change only if the definition row was found, and the name is
        // published for the page only in that case.
        if (topGDO != null && topGDO.containsTable("TopicGroupDefinition")) {
            topGDO.set("TopicGroupDefinition", "TOPICGROUPNAME", name);
            request.setAttribute("topicgroupName", name);
            topGDO.set("TopicGroupDefinition", "DESCRIPTION", description);
        }
        ResourcesUtil.getInstance().getPersistenceRemote().update(topGDO);
        Criteria crit = new Criteria(new Column("TopicGroup_Topics", "TOPICGROUPID"), topicgroupID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().get("TopicGroup_Topics", crit);
        // Deleting before re-adding avoids collisions with existing (group, topic) pairs that the
        // new selection repeats.
        ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        DataObject dobj2 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        for (int i = 0; i < topicID.length; i++) {
            Row r_topicgroup1 = new Row("TopicGroup_Topics");
            // The group id is stored here as the Integer parsed in execute, whereas add stores a
            // long.
            r_topicgroup1.set("TOPICGROUPID", topicgroupID);
            r_topicgroup1.set("TOPICID", Long.parseLong(topicID[i]));
            dobj2.addRow(r_topicgroup1);
        }
        ResourcesUtil.getInstance().getPersistenceRemote().add(dobj2);
    }

    /**
     * Clears the fields that identify and describe a group so the detail panel opens empty next
     * time; idList and divToShow are left as they are.
     */
    private void setFormValuesNull(TopicGroupForm f) {
        f.setName(null);
        f.setItemID(null);
        f.setDescription(null);
        f.setTopicID(null);
        f.setTopicID(null);
    }

}
