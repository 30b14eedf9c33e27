/*
 * Serves the rename-topic screen for solution topics in two modes, driven by what the request
 * carries. With an "id" (from the parameter or, failing that, the request attribute), it loads the
 * topic through the "TopicInfo" personality and fills the form's id and name for display. Without
 * an id but with the change button set, it reloads the topic by the form's id, sets the new name,
 * and saves it in a user transaction, rolling back on any failure. The cancel button just returns
 * to "success", and anything else shows the form again.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.form.RenameTopicForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.ResourceBundle;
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
 * Shows the rename form for a solution topic and saves the new topic name.
 */

public class RenameTopicAction extends Action
{
    /**
     * <code>Logger</code> instance.
     */
    private static Logger logger = Logger.getLogger(RenameTopicAction.class.getName());

    /**
     * Method execute action
     * @param mapping 
     * @param form 
     * @param request 
     * @param response
     * @return ActionForward
     * @exception Exception
     */

    public ActionForward execute( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
            throws Exception
        {
            // The tab name and the default solution views are set before branching, so every
            // forward target gets them. A failure listing views is only logged.
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.solutions"));
            ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
            RenameTopicForm renameTopicForm = (RenameTopicForm) form;
            String changeTopicNameButton=renameTopicForm.getChangeTopicNameButton();
            logger.log(Level.FINEST,"changeTopicNameButton: {0}",changeTopicNameButton);
            String cancelButton=renameTopicForm.getCancelButton();
            logger.log(Level.FINEST,"cancelButton : {0}",cancelButton);
            try {
                TreeMap viewList   =  SolutionUtil.getInstance().getDefaultViews(request);
                request.setAttribute("defaultViews",viewList);
                
            } catch(Exception e) {
                logger.log(Level.SEVERE," Exception while listing the solution views : ",e);
            }
            
            String id=request.getParameter("id");
            if(id == null){
			    id = (String)request.getAttribute("id");
			}
			logger.log(Level.FINEST,"request.getParameter id : {0}",id);
            // The id check comes before the button checks, so a request that carries an id always
            // shows the form, even if a button value is also present. A non-numeric id makes new
            // Long throw outside any try, and the exception leaves execute.
            if(id!=null){
                renameTopicForm.setTopicID(new Long(id));                
                Row topicRow = new Row("KB_Topics");
                topicRow.set("TOPICID",new Long(id));
                DataObject topicDO =null;
                try{
                    topicDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("TopicInfo", topicRow);
                    // An empty DataObject means no topic has that id. The user gets a "no data"
                    // message and goes back to "success" instead of an empty form.
                    if(topicDO.isEmpty()){
                        ServiceDeskUtil.addFailureMessage(request,bundle.getString("sdp.solutions.managetopics.renametopic.viewdetails.failure.nodata"),false);
                        return mapping.findForward("success");                                              // NO I18N
                    }
                    if (topicDO.containsTable("KB_Topics")){
                        String name = (String)topicDO.getFirstValue("KB_Topics","TOPICNAME");
                        renameTopicForm.setTopicName(name);
                    }
                } catch(Exception e){
		            ServiceDeskUtil.addFailureMessage(request,bundle.getString("sdp.solutions.managetopics.renametopic.viewdetails.failure.defaulterror"),true);
                    logger.log(Level.SEVERE,"Error while fetching the topic details : ",e);
                    return mapping.findForward("success");                                                  // NO I18N
                }
                
                return mapping.findForward("showRenameTopicForm");                                          // NO I18N
            }
            if(changeTopicNameButton!=null){
                // The button value is cleared on the form before saving, so the form no longer
                // reports the change button as pressed after this request.
                renameTopicForm.setChangeTopicNameButton(null);
                String topicName = renameTopicForm.getTopicName();
                logger.log(Level.FINEST,"topicName : {0}",topicName);
                Long topicID = renameTopicForm.getTopicID();
                logger.log(Level.FINEST,"topicID : {0}",topicID);
                Row topicRow = new Row("KB_Topics");
	            topicRow.set("TOPICID",topicID);
                DataObject topicDO =null;
                try{
                    // The topic is fetched again inside the save path rather than trusting the
                    // form. A topic deleted since the form was shown gives the "no data" message
                    // instead of an update.
                    topicDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("TopicInfo", topicRow);
                    if(topicDO.isEmpty()){
                            ServiceDeskUtil.addFailureMessage(request,bundle.getString("sdp.solutions.managetopics.renametopic.viewdetails.failure.nodata"),false);
                            return mapping.findForward("success");                                          // NO I18N
                    } 
                    if(topicDO.containsTable("KB_Topics")){
                           topicDO.set("KB_Topics","TOPICNAME",topicName);
                    }
                    // Begin, update and commit run in one try. Any exception after begin reaches a
                    // catch that calls ServiceDeskUtil.rollback, so a half-started transaction is
                    // rolled back.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().update(topicDO);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    ServiceDeskUtil.addSuccessMessage(request,bundle.getString("sdp.solutions.managetopics.renametopic.save.success"));
                } catch(DataAccessException dae) {
                    ServiceDeskUtil.rollback("Exception while transaction rollback : rename of a topic");
                    // The table maps database error keys (duplicate name, missing reference, null
                    // value) to messages, with "Default_Message" as the fallback.
                    // AdminUtil.handleException picks the message from the exception's error code.
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY",bundle.getString("sdp.solutions.managetopics.renametopic.save.failure.duplicate"));
                    ht.put("ER_NO_REFERENCED_ROW",bundle.getString("sdp.solutions.managetopics.renametopic.save.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR",bundle.getString("sdp.solutions.managetopics.renametopic.save.failure.nullvalue"));
                    ht.put("Default_Message",bundle.getString("sdp.solutions.managetopics.renametopic.save.failure.defaulterror"));
                    AdminUtil.handleException(dae.getErrorCode(),request,ht);
                    // The topic id is stored as a request attribute before the form is shown again
                    // after a failed save, so that form has the topic it was editing.
                    request.setAttribute("id",topicID);
                    return mapping.findForward("showRenameTopicForm");                              // NO I18N
                } catch(Exception e) {
                    // Any other failure gets the same rollback and the generic save-failure
                    // message. It also returns to the form with the topic id rather than to
                    // "success".
                    ServiceDeskUtil.rollback("Exception while transaction rollback : rename of a topic");
                    ServiceDeskUtil.addFailureMessage(request,bundle.getString("sdp.solutions.managetopics.renametopic.save.failure.defaulterror"),true);
                    request.setAttribute("id",topicID);
                    return mapping.findForward("showRenameTopicForm");                              // NO I18N
                }
                return mapping.findForward("success");                                                   // NO I18N
            }
            if(cancelButton!=null){
                // Cancel clears its button value and saves nothing.
                renameTopicForm.setCancelButton(null);
                return mapping.findForward("success");                                                      // NO I18N                    
            }
        return mapping.findForward("showRenameTopicForm");                                              // NO I18N
    }
}
