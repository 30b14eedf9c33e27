/*
 * Struts action for creating knowledge-base topics, either from a form submit or from JSON
 * requests carrying an "items" parameter. The action parameter chooses between checking whether a
 * topic name already exists in the user's department, adding a topic and forwarding to the topic
 * view, and a plain form add that forwards to "success". addTopic writes the topic row, an
 * optional parent link and a root record in one user transaction. It reports its result both as a
 * "Success"/"Exception" string and as success or failure messages on the request.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.form.AddTopicForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class AddTopicAction extends Action
{

        private static Logger logger = Logger.getLogger(AddTopicAction.class.getName());
        public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            // Sets the localized Solutions tab title for every branch.
            request.setAttribute("tabName", (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.header.solutions"));
            AddTopicForm addTopicForm = (AddTopicForm) form;
            String addTopicButton = addTopicForm.getAddTopicButton();
            logger.log(Level.FINEST,"addTopicButton : {0}",addTopicButton);
            
            String action = request.getParameter("action");
            // Answers with the plain text "true" or "false" and returns null, so Struts performs
            // no forward after the response has been written.
            if("checkTopicName".equals(action))
            {

                String jsonString = request.getParameter("items");
                JSONObject json = new JSONObject(jsonString);
                String topicName = (String) json.get("topicName");
                
                Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                String value = checkTopicName(topicName,departmentID);

                response.setContentType("application/text");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return null;
            }
            if("addTopic".equals(action))
            {

                String jsonString = request.getParameter("items");
                JSONObject json = new JSONObject(jsonString);
                String topicName = (String) json.get("topicName");
                
                // parentTopicID arrives as a string in the JSON and is parsed into a Long, so a
                // non-numeric value throws here. -1 means the new topic has no parent.
                Long parentTopicID = new Long((String) json.get("parentTopicID"));
                
                String value = addTopic(topicName,parentTopicID,request);
                // On failure the body is "Exception" followed by the request's operation_failed
                // attribute, written as JSON with no forward. On success the categories list is
                // reloaded before forwarding.
                if("Exception".equals(value)){
                    value = value +(String) request.getAttribute("operation_failed");
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("application/json");
                    PrintWriter out = response.getWriter();
                    out.print(value);
                    out.close();
                    return null;
                }
                SolutionUtil.getInstance().getCategoriesList(request);
                return mapping.findForward("addTopic");
            }
            // Plain form submit path; the addTopic result is not checked here, and the page relies
            // on the messages it put on the request.
            if(addTopicButton!= null)
            {
                String topicName = addTopicForm.getTopicName();
                logger.log(Level.FINEST,"topicName : {0}",topicName);
                Long parentTopicID = addTopicForm.getParentTopicID();
                logger.log(Level.FINEST,"parentTopicID : {0}",parentTopicID);
                addTopic(topicName,parentTopicID,request);
            }
            return mapping.findForward("success");
        }
        /**
         * A topic name counts as taken only when a KB_Topics row matches both the name and the
         * department. Any lookup error is printed and reported as "false".
         */
        private String checkTopicName(String topicName,Long departmentID)
        {
            String value ="false";
            try{
                Criteria crit = new Criteria(Column.getColumn("KB_Topics", "TOPICNAME"), topicName, QueryConstants.EQUAL, false);
                crit = crit.and(new Criteria(Column.getColumn("KB_Topics", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
                Long topicID = (Long) DBUtilities.getInstance().getResultObject("KB_Topics",crit,"TOPICID");
                if(topicID != null)
                {
                    value ="true";
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            return value;
        }


        /**
         * Returns "Success" only after the commit. Every other path, including a missing
         * department, returns "Exception" after adding a failure message to the request.
         */
        private String addTopic(String topicName,Long parentTopicID,HttpServletRequest request)throws Exception{
            String value = "Exception";
            
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            if(departmentID != null)     {
            try
            {
                DataObject topicDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row topicRow = new Row("KB_Topics");
                topicRow.set("TOPICNAME", topicName);
                topicRow.set("DEPARTMENTID", departmentID);
                
                topicDO.addRow(topicRow);
                Row rootTopic = new Row("Topic_Root");
                // The link rows reuse the value held by the new topic row's TOPICID. This ties
                // them to the topic being inserted in the same data object.
                rootTopic.set("TOPICID", topicRow.get("TOPICID"));
                Long parentID = 0L;
                // For a real parent, a TopicHierarchy row records the parent, and the root is
                // copied from the parent's Topic_Root entry. For example, parent 5 whose ROOT is 2
                // gives the new topic ROOT 2. Otherwise the topic is its own root.
                if(!parentTopicID.equals(new Long(-1L)))
                {

                    Row topicHierRow = new Row("TopicHierarchy");
                    topicHierRow.set("TOPICID", topicRow.get("TOPICID"));
                    topicHierRow.set("PARENTID", parentTopicID);
                    topicDO.addRow(topicHierRow);

                    parentID = (Long)DBUtilities.getInstance().getResultObject("Topic_Root",new Criteria(new Column("Topic_Root", "TOPICID"),parentTopicID,QueryConstants.EQUAL),"ROOT");
                    rootTopic.set("ROOT", parentID);

                }
                else
                {
                    rootTopic.set("ROOT", topicRow.get("TOPICID"));
                }

                topicDO.addRow(rootTopic);

                // All three rows are added in one transaction. A failure after begin is rolled
                // back in the catch blocks below, so no topic is left without its root record.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                DataObject obj = ResourcesUtil.getInstance().getPersistenceRemote().add(topicDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                ServiceDeskUtil.addSuccessMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.solutions.newtopic.add.success"));
                // The TOPICID is read from the data object returned by add rather than from the
                // row built above. The view then gets it through the topicID request attribute.
                Long topicID = (Long)obj.getFirstValue("KB_Topics","TOPICID");
                request.setAttribute("topicID", topicID);
                value = "Success";
                return value;

                 }
            catch(DataAccessException dae)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Topic.");
                // Maps database error codes to localized messages. AdminUtil picks one by the
                // exception's error code, with Default_Message available for other codes.
                Hashtable ht=new Hashtable();
                ht.put("ER_DUP_ENTRY",(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.solutions.newtopic.add.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW",(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.solutions.newtopic.add.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR",(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.solutions.newtopic.add.failure.nullvalue"));
                ht.put("Default_Message",(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.solutions.newtopic.add.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(),request,ht);
                logger.log(Level.SEVERE, "Exception while adding the topic ", dae);

            }
            catch(Exception e)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Topic.");
                ServiceDeskUtil.addFailureMessage(request, (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.solutions.newtopic.add.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while adding the topic details : ", e);
            }
            }
            else
            {
                // Without a department nothing is written and no transaction is started.
                ServiceDeskUtil.addFailureMessage(request, (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.solutions.newtopic.add.failure.department.empty"), true);
                logger.log(Level.SEVERE, " Department was not set for the user hence the topic was not saved.");
            }
            return value;
        }

}
