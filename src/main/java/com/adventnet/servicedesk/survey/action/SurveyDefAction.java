/*
 * Serves the admin page where survey questions and survey answer choices are defined for the
 * current department. It adds, edits, deletes and reorders rows of the SurveyQuestions and
 * SurveyAnswers tables. The from parameter picks the table, and within each table the saveQnA,
 * mode and update parameters pick the operation, checked in that order. Every write records a
 * system log entry and then reloads both lists through setForSurvey for the forwarded page. Order
 * numbers are kept by the helper methods: a new row takes the current maximum plus one, a move
 * swaps with the row one position away, and a delete renumbers the later rows starting from the
 * freed position.
 */
package com.adventnet.servicedesk.survey.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.survey.form.SurveyDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SurveyDefAction extends Action
{
    /**
     * Class-wide logger. In messages containing {0}, java.util.logging fills in the single
     * argument passed with the call.
     */
    private static Logger logger=Logger.getLogger(SurveyDefAction.class.getName());
    /**
     * Every path returns a forward name from the mapping. surveyPopupPage is used for a blank
     * new-item form, surveyDefPageList after any write or edit load, and surveyDefPage for the
     * plain list view. Persistence errors inside the branches are caught and turned into failure
     * messages on the request. Errors outside those try blocks, such as from URL decoding or
     * writing the system log, propagate to Struts.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        logger.log(Level.INFO,"Inside SurveyDefAction ......... ");
        // The tab label is read from the request's resource bundle, so the header text follows the
        // user's locale.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        // The mapping must bind a SurveyDefForm. This form carries the name, id, mandatory flag,
        // from value and visible div used by the popup and list pages.
        SurveyDefForm f = (SurveyDefForm)form;
        // Only whether saveQnA is present matters. Any value, even an empty one, makes this an add
        // request.
        String add = request.getParameter("saveQnA");
        logger.log(Level.INFO," add : {0} ", add);
        String update = request.getParameter("update");
        logger.log(Level.INFO," update : {0} ", update);
        String id = request.getParameter("id");
        logger.log(Level.INFO," id : {0} ", id);
        String mode = request.getParameter("mode");
        logger.log(Level.INFO," mode : {0} ", mode);
        String from = request.getParameter("from");
        logger.log(Level.INFO," from : {0} ", from);
        // A missing from parameter defaults to ques, so requests without it take the question
        // branch rather than the fallback list branch at the end.
        if(from == null)
        {
            from = "ques";
        }
        // The effective table name is put back on the request so the forwarded page knows whether
        // questions or answers were handled.
        request.setAttribute("from",from);
        
        // The department id scopes every query, every new row and every order number, so each
        // department keeps its own lists and its own positions starting at 1.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String action = request.getParameter("action");
        logger.log(Level.INFO,"Action is "+action);
        // isMan is later compared only with the literal "true". Any other value, including a
        // missing parameter, stores the question as not mandatory.
        String isMan = request.getParameter("isMan");
        request.setAttribute("task", "surveyques");
        // This check runs before from is looked at. So action=showSurveyQuestions always loads
        // both lists and shows surveyDefPage, whatever other parameters are present.
        if("showSurveyQuestions".equals(action)){
            
            try {
                setForSurvey(request);
            }catch (Exception e){
                logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
            }
           
            return mapping.findForward("surveyDefPage");
        }
        if(from.equals("ques")) //NO I18N
        {
                // errLogMsg, typeInfo and cause feed the system log call of whichever operation
                // runs. typeInfo stays 1 and cause stays "Not Defined" unless the operation
                // changes them.
                String errLogMsg = "";
                int typeInfo = 1;
                String cause = "Not Defined";
                String name = request.getParameter("name");
                // The raw query string is parsed again so the name value is URL-decoded as UTF-8
                // here, replacing what getParameter returned. With no query string, the
                // getParameter value is kept.
                String[] nameStr = request.getQueryString() != null ? request.getQueryString().split("&") : new String[0];//NO I18N
                for(int co =0 ;co<nameStr.length;co++)
                {
                    // Every pair whose text begins with name matches, and the last match wins.
                    // Splitting with limit 2 keeps any further equals signs inside the value; for
                    // example, name=a%3Db=c decodes to a=b=c.
                    if(nameStr[co].startsWith("name"))//NO I18N
                    {
                    name = URLDecoder.decode(nameStr[co].split("=",2)[1],"UTF-8"); //NO I18N
                    }
                }
                // Apostrophes are stored escaped with a backslash, so Don't is saved as Don\'t.
                // The edit branch strips backslashes again before filling the form. The answer
                // branch does no such escaping.
                if(name != null && name.contains("'")){
                    name = name.replaceAll("'", "\\\\'");
                }
         	    // Add takes priority over mode and update. When saveQnA is present, a new question
         	    // row is built and added even if mode or update were also sent.
         	    if(add != null)
                {
                        errLogMsg = "";
                        try
                        {
                            Boolean manQuest = false;
                            if("true".equals(isMan)) //NO I18N
                            {
                                manQuest = true;
                            }
                            DataObject quesDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                            // Passing null asks for the next free position: the department's
                            // highest QUESORDER plus one. For existing orders 1, 2 and 3 the new
                            // question gets 4; for a department with no questions it gets 1.
                            int quesOrder = getQuesOrder(null,departmentID);
                            Row row = new Row("SurveyQuestions"); //NO I18N
                            row.set("QUESTION",name);//NO I18N
                            row.set("QUESORDER",new Integer(quesOrder));//NO I18N
                            row.set("ISMANDATORY",manQuest);//NO I18N
                            row.set("DEPARTMENTID",departmentID);//NO I18N
                            quesDO.addRow(row);
                            // The failure wording is set just before add. If add throws, the log
                            // records this text with the exception as cause; it is replaced with
                            // the success text only after add returns.
                            errLogMsg = "Error while adding survey question <b>"+name; //NO I18N
                            ResourcesUtil.getInstance().getPersistenceRemote().add(quesDO);
                            errLogMsg = "Survey Question<b> "+name+"</b> added successfully"; //NO I18N
                            // typeInfo becomes 2 only after the store call succeeds. The initial 1
                            // is what is logged when the operation failed or changed nothing.
                            typeInfo = 2;
                            // closeWindow is set only after a successful save, so the page
                            // receives it only when the new question was stored.
                            request.setAttribute("closeWindow","true");//NO I18N
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            logger.log(Level.SEVERE,"Exception while trying to add survey question.");
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.addQuestion"), true);
                            cause = e.toString();
                        }
                        // The lists are reloaded in their own try block, so a failed add still
                        // shows the current questions and answers along with the failure message.
                        try {
                            setForSurvey(request);
                        }catch (Exception e) {
                            logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                        }
                        
                        // The log entry is written whether add succeeded or not. The last argument
                        // is 1 for adds here, 3 for deletes and 2 for moves and updates.
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,1);//NO I18N
                        return mapping.findForward("surveyDefPageList");
            }
            else if(mode != null)
            {
                // mode=new only records the table name in the form and opens the popup. Nothing is
                // read from or written to the store.
                if(mode.equals("new"))//NO I18N
                {
                    f.setFrom(from);
                    return mapping.findForward("surveyPopupPage");
                }
                else if(mode.equals("edit") && id != null) //NO I18N
                {
                    try
                    {
                        // The row is loaded by primary id. A non-numeric id makes new Long throw
                        // NumberFormatException, which the catch below reports as an edit failure.
                        DataObject quesDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SurveyQuestions",new Criteria(new Column("SurveyQuestions","SURQUESID"),new Long(id),QueryConstants.EQUAL));//NO I18N

                        // When no row has that id, the returned DataObject lacks the table. The
                        // form is then left unchanged and the list page is shown.
                        if(quesDO.containsTable("SurveyQuestions"))//NO I18N
                        {
                            Long quesID = (Long)quesDO.getFirstValue("SurveyQuestions","SURQUESID"); //NO I18N
                            Boolean isMandatorySurQ =(Boolean) quesDO.getFirstValue("SurveyQuestions", "ISMANDATORY"); //NO I18N
                            String surQ =(String)quesDO.getFirstValue("SurveyQuestions", "QUESTION"); //NO I18N
			    // Every backslash is removed, which undoes the apostrophe escaping done on save so
			    // the user edits plain text. For example, Don\'t is shown as Don't.
			    surQ = surQ.replaceAll( "\\\\",""); 
                            f.setName(surQ);
                            f.setId(quesID.toString());
                            f.setIsManSURQ(isMandatorySurQ);
                            // The id and mandatory flag are also placed on the request, next to
                            // the form values, for the list page that is forwarded to.
                            request.setAttribute("id", quesID.toString());
			    request.setAttribute("isMandatory",isMandatorySurQ);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Exception while trying to edit survey question.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.editQuestion"), true);
                    }
                    try {
                        setForSurvey(request);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                    }                    
                    return mapping.findForward("surveyDefPageList");
                }
                else if(mode.equals("delete") && id != null) //NO I18N
                {
                    // Delete resets the log state, then renumbers the remaining questions after
                    // the row is removed.
                    errLogMsg = ""; //NO I18N
                    typeInfo = 1;
                    try
                    {
                        // The position must be read while the row still exists, because
                        // getQuesOrder finds it among the department's current rows. That position
                        // is where renumbering starts after the delete.
                        int quesOrder = getQuesOrder(new Long(id),departmentID);
                        String question = ""; //NO I18N
                        // The same id criteria serves both the name lookup below and the delete
                        // call.
                        Criteria crit = new Criteria(Column.getColumn("SurveyQuestions","SURQUESID"),new Long(id),QueryConstants.EQUAL); //NO I18N
                        SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyQuestions"));
                        sqi.addSelectColumn(Column.getColumn("SurveyQuestions","SURQUESID"));//NO I18N
                        sqi.addSelectColumn(Column.getColumn("SurveyQuestions","QUESTION"));//NO I18N
                        sqi.setCriteria(crit);
                        RelationalAPI relapi = RelationalAPI.getInstance();
                        // A direct connection is opened only to read the question text for the log
                        // message. Any error while reading is logged at INFO, and the delete goes
                        // ahead with an empty name.
                        Connection conn = relapi.getConnection();
                        try{
                        DataSet ds = relapi.executeQuery(sqi,conn);
                        while(ds.next()){
                        // Index 2 is QUESTION, the second select column. With no matching row,
                        // question stays the empty string; if several rows matched, the last one's
                        // text would remain.
                        question = (String)ds.getValue(2);
                        }
                        ds.close();
                        }
                        catch(Exception e){
                        	logger.log(Level.INFO,"Exception while getting question name   {0}",e);
                        	
                            }
                        finally{
                        	// The connection is closed in finally, so it is released whether or
                        	// not the query succeeded. An error on close is only logged.
                        	try{
                        		if(conn != null){
                        			conn.close();
                        			}
                        		}
                        	catch(Exception e){
                        		logger.log(Level.INFO,"Exception while closing connection after getting question name {0}",e);
                        		
                        	}
                        	
                        }
                        // The failure text is set before the delete, so it is what gets logged if
                        // the delete throws.
                        errLogMsg = "Error while deleting survey question "+question+"</b>";//NO I18N
                        // This removes every SurveyQuestions row matching the id criteria.
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                        errLogMsg = "Survey Question <b> "+question+"</b> deleted successfully";//NO I18N
                        typeInfo = 2;
                        // Renumbering runs only after the delete succeeded. It catches its own
                        // errors, so a renumbering failure still leaves the success text and
                        // typeInfo 2 in the log.
                        updateQuesOrder(quesOrder,departmentID);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Exception while trying to delete survey question.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.deleteQuestion"), true);
                        cause = e.toString();
                    }
                    try {
                        setForSurvey(request);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                    }                    
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,3);//NO I18N
                    return mapping.findForward("surveyDefPageList");
                }
                 else if(mode.equals("moveup") && id != null) //NO I18N
                 {
                    errLogMsg = ""; //NO I18N
                    typeInfo = 1;
                    logger.log(Level.INFO," moveup ques ");//NO I18N                    
                    try
                    {
                        // A move needs all of the department's questions in ascending order, both
                        // to find the moved row and to find its neighbour.
                        DataObject quesDO = getQuestionDO(true,departmentID);
                        Row r1 = new Row("SurveyQuestions");
                        r1.set("SURQUESID",new Long(id));
                        // The lookup row holds only SURQUESID, so getFirstRow matches on that
                        // column among the loaded rows.
                        Row row1 = quesDO.getFirstRow("SurveyQuestions",r1);
                        int q1 = ((Integer)row1.get("QUESORDER")).intValue();//NO I18N
                        // The target position is one lower. A question at order 3 swaps with the
                        // one at order 2. A question at order 1 looks for order 0, normally finds
                        // nothing, and then no change is made.
                        int q2 = q1-1;
                        String question = (String)row1.get("QUESTION"); //NO I18N
                        String questionOrder = new Integer(q2).toString();
                        logger.log(Level.INFO," id : {0} ", id );
                        logger.log(Level.INFO," q1 : {0} ", q1 );
                        logger.log(Level.INFO," q2 : {0} ", q2 );
                        Row row2 = null;
                        // This is a linear scan for the row holding order q2. The first match is
                        // taken.
                        Iterator it = quesDO.getRows("SurveyQuestions");
                        while(it.hasNext())
                        {
                            Row row = (Row)it.next();
                            int temp = ((Integer)row.get("QUESORDER")).intValue(); //NO I18N
                            if(temp == q2)
                            {
                                row2 = row;
                                break;
                            }
                        }
                        logger.log(Level.INFO," row2 : {0} ", row2 );
                        // With no neighbour, the whole swap is skipped. typeInfo stays 1 and an
                        // empty message is logged.
                        if(row2 != null)
                        {
                            // The neighbour is set to 0 and then to q1 before the only update
                            // call. So the values in the DataObject when update runs are the
                            // swapped ones: q2 for the moved row and q1 for its neighbour.
                            row2.set("QUESORDER",new Integer(0));
                            quesDO.updateRow(row2);
                            row1.set("QUESORDER",new Integer(q2)); //NO I18N
                            row2.set("QUESORDER",new Integer(q1)); //NO I18N
                            quesDO.updateRow(row1);
                            quesDO.updateRow(row2);
                            errLogMsg = "Error while <b>Moving Up</b> survey question <b>"+question; //NO I18N
                            // This single update call writes both changed rows.
                            ResourcesUtil.getInstance().getPersistenceRemote().update(quesDO);
                            // questionOrder is the new position q2 as text. For a move from 3 to
                            // 2, the log says the question was placed at position 2.
                            errLogMsg = "Order of survey question <b>"+question+"</b> has been placed at position <b>"+questionOrder+"</b> by <b>Moving Up</b>  successfully";//NO I18N
                            typeInfo = 2;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Exception while trying to moving up the survey question.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.moveup"), true);
                        cause = e.toString();
                    }
                    try {
                        setForSurvey(request);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                    }
                    
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,2);//NO I18N
                    return mapping.findForward("surveyDefPageList");
                }
                else if(mode.equals("movedown") && id != null) //NO I18N
                { 
                    errLogMsg = ""; //NO I18N
                    typeInfo = 1;
                    logger.log(Level.INFO," movedown ques ");//NO I18N
                    try
                    {
                        DataObject quesDO = getQuestionDO(true,departmentID);
                        Row r1 = new Row("SurveyQuestions");
                        r1.set("SURQUESID",new Long(id));
                        Row row1 =  quesDO.getFirstRow("SurveyQuestions",r1);
                        int q1 = ((Integer)row1.get("QUESORDER")).intValue(); //NO I18N
                        // The target position is one higher. Move down swaps the row with the next
                        // one, and the last question finds no row at q1+1, so nothing changes.
                        int q2 = q1+1;
                        logger.log(Level.INFO," id : {0} ", id );
                        logger.log(Level.INFO," q1 : {0} ", q1 );
                        logger.log(Level.INFO," q2 : {0} ", q2 );
                        Row row2 = null;
                        Iterator it = quesDO.getRows("SurveyQuestions");//NO I18N
                        while(it.hasNext())
                        {
                            Row row = (Row)it.next();
                            int temp = ((Integer)row.get("QUESORDER")).intValue();//NO I18N
                            if(temp == q2)
                            {
                                row2 = row;
                                break;
                            }
                        }
                        logger.log(Level.INFO," row2 : {0} ", row2 );
                        if(row2 != null)
                        {
                            // This swap works the same way as move up: both rows get their
                            // exchanged orders in the DataObject before the single update below.
                            row2.set("QUESORDER",new Integer(0));
                            quesDO.updateRow(row2);
                            row1.set("QUESORDER",new Integer(q2)); //NO I18N
                            row2.set("QUESORDER",new Integer(q1)); //NO I18N
                            quesDO.updateRow(row1);
                            quesDO.updateRow(row2);
                            // The text is read after the swap. It is still row1's own question,
                            // because only QUESORDER was changed.
                            String question = (String)row1.get("QUESTION"); //NO I18N
                             String questionOrder = new Integer(q2).toString();
                            errLogMsg = "Error while <b>Moving Down</b> survey question <b>"+question; //NO I18N
                            ResourcesUtil.getInstance().getPersistenceRemote().update(quesDO);
                            errLogMsg = "Order of survey question <b>"+question+"</b> has been placed at position <b>"+questionOrder+"</b> by <b>Moving Down</b>  successfully";//NO I18N
                            typeInfo = 2;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Exception while trying to moving down the survey question.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.movedown"), true);
                        cause = e.toString();
                    }
                    try {
                        setForSurvey(request);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                    }
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,2);//NO I18N
                    return mapping.findForward("surveyDefPageList");
                }
            }
            else if(update != null)
            {
                // Update rewrites only the text and mandatory flag of an existing question. Its
                // order and department stay as they were.
                errLogMsg = ""; //NO I18N
                typeInfo = 1;
                try
                {
                    // The id parameter names the row. If no row matches, the block is skipped,
                    // nothing is written and typeInfo 1 is logged with an empty message.
                    DataObject quesDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SurveyQuestions",new Criteria(new Column("SurveyQuestions","SURQUESID"),new Long(id),QueryConstants.EQUAL));//NO I18N
                    if(quesDO.containsTable("SurveyQuestions"))//NO I18N
                    {
                        Boolean manQuest = false;
                        // The mandatory flag is recomputed from isMan on every update, so leaving
                        // isMan out clears a previously mandatory question.
                        if("true".equals(isMan)) //NO I18N
                        {
                            manQuest = true;
                        }
                        // The query matches a single id, so the first row is the question being
                        // updated.
                        Row quesRow = quesDO.getFirstRow("SurveyQuestions");//NO I18N
                        // The name here has already been decoded and had its apostrophes escaped
                        // above, just as for an add.
                        quesRow.set("QUESTION",name); //NO I18N
                        quesRow.set("ISMANDATORY",manQuest); //NO I18N
                        quesDO.updateRow(quesRow);
                        errLogMsg = "Error while updating survey question <b>"+name; //NO I18N
                        ResourcesUtil.getInstance().getPersistenceRemote().update(quesDO);
                        request.setAttribute("closeWindow","true");//NO I18N
                        errLogMsg = "Survey Question <b> "+name+"</b> updated successfully."; //NO I18N
                        typeInfo = 2;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    logger.log(Level.SEVERE,"Exception while trying to update survey question.");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.update"), true);
                    cause = e.toString();
                }

                try {
                    setForSurvey(request);
                }catch (Exception e) {
                    logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                }    
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,2);//NO I18N
                return mapping.findForward("surveyDefPageList");
            }
            // This is reached when no operation applied, for example mode=edit without an id or an
            // unknown mode. The list view div is selected, and the method falls through to
            // surveyDefPage without reloading the lists.
            f.setDivToShow("listview"); //NO I18N
        }
        else if(from.equals("ans")) //NO I18N
        {
                String errLogMsg = ""; //NO I18N
                int typeInfo = 1;
                String cause = "Not Defined";
                // The name is parsed the same way as for questions, but apostrophes are not
                // escaped here, so answer text is stored exactly as decoded.
                String name = request.getParameter("name");
                String[] nameStr = request.getQueryString() != null ? request.getQueryString().split("&") : new String[0];//NO I18N
                for(int co =0 ;co<nameStr.length;co++)
                {
                    if(nameStr[co].startsWith("name"))
                    {
                    name = URLDecoder.decode(nameStr[co].split("=",2)[1],"UTF-8"); //NO I18N
                    }
                }	
         	    if(add != null)
                {
                        errLogMsg = "";
                        try
                        {
                            DataObject ansDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                            // Uses the same next-position rule as for questions. RATING is set to
                            // the same number, so the third answer gets ANSORDER 3 and RATING 3.0.
                            int ansOrder = getAnsOrder(null,departmentID);
                            Row row = new Row("SurveyAnswers"); //NO I18N
                            row.set("ANSVALUES",name);//NO I18N
                            row.set("ANSORDER",new Integer(ansOrder));//NO I18N
                            row.set("RATING",new Double(ansOrder));//NO I18N
                            
                            row.set("DEPARTMENTID",departmentID);//NO I18N
                            ansDO.addRow(row);
                            // The failure text is set before add and replaced only after add
                            // returns, so a thrown exception logs the failure wording.
                            errLogMsg = "Error while adding survey answer <b>"+name; //NO I18N
                            ResourcesUtil.getInstance().getPersistenceRemote().add(ansDO);
                            errLogMsg = "Survey Answer <b> "+name+"</b> added successfuly"; //NO I18N
                            typeInfo = 2;
                            request.setAttribute("closeWindow","true");//NO I18N
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            logger.log(Level.SEVERE,"Exception while trying to add survey answer.");
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.addAns"), true);
                            cause = e.toString();
                        }
                        try {
                            setForSurvey(request);
                        }catch (Exception e) {
                            logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                        }   
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,1);//NO I18N
                        return mapping.findForward("surveyDefPageList");
            }
            else if(mode != null)
            {
                // mode=new for answers only records from=ans in the form and opens the popup.
                if(mode.equals("new"))//NO I18N
                {
                    f.setFrom(from);
                    return mapping.findForward("surveyPopupPage");
                }
                else if(mode.equals("edit") && id != null) //NO I18N
                {
                    try
                    {
                        // Loads the answer by primary id. Answer text is shown as stored, since
                        // saving did not escape it.
                        DataObject ansDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SurveyAnswers",new Criteria(new Column("SurveyAnswers","SURANSID"),new Long(id),QueryConstants.EQUAL));
                        // When the id matches no row, the form keeps its values and only the lists
                        // are reloaded.
                        if(ansDO.containsTable("SurveyAnswers")) //NO I18N
                        {
                            Long ansID = (Long)ansDO.getFirstValue("SurveyAnswers","SURANSID"); //NO I18N
                            f.setName((String)ansDO.getFirstValue("SurveyAnswers","ANSVALUES")); //NO I18N
                            f.setId(ansID.toString());
                            request.setAttribute("id", ansID.toString());
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Exception while trying to edit survey answer.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.editAns"), true);
                    }
                    try {
                        setForSurvey(request);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                    }   
                    return mapping.findForward("surveyDefPageList");
                }
                else if(mode.equals("delete") && id != null)//NO I18N
                {
                    errLogMsg = "";//NO I18N
                    try
                    {
                        // The answer's position is read before the delete, because the row must
                        // still exist to be found. This position seeds updateAnsOrder afterwards.
                        int ansOrder = getAnsOrder(new Long(id),departmentID);
                        String answer = ""; //NO I18N
                        Criteria crit = new Criteria(Column.getColumn("SurveyAnswers","SURANSID"),new Long(id),QueryConstants.EQUAL);//NO I18N
                        // This reads the answer text with a direct query, only for the log
                        // message. A failure leaves answer empty and the delete continues.
                        SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyAnswers"));
                        sqi.addSelectColumn(Column.getColumn("SurveyAnswers","SURANSID"));//NO I18N
                        sqi.addSelectColumn(Column.getColumn("SurveyAnswers","ANSVALUES"));//NO I18N
                        sqi.setCriteria(crit);
                        RelationalAPI relapi = RelationalAPI.getInstance();
                        Connection conn = relapi.getConnection();
                        try{
                        DataSet ds = relapi.executeQuery(sqi,conn);
                        while(ds.next()){
                        // Index 2 is ANSVALUES, the second select column. With no match, the empty
                        // string remains.
                        answer = (String)ds.getValue(2);
                        }
                        ds.close();
                        }
                        catch(Exception e){
                        	logger.log(Level.INFO,"Exception while getting survey answer name   {0}",e);
                        	
                            }
                        finally{
                        	// The connection is closed in finally, whatever happened in the query.
                        	try{
                        		if(conn != null){
                        			conn.close();
                        			}
                        		}
                        	catch(Exception e){
                        		logger.log(Level.INFO,"Exception while closing connection after getting  survey answer name  {0}",e);
                        		
                        	}
                        	
                        }
                        errLogMsg = "Error while deleting survey answer <b>"+answer; //NO I18N
                        // Deletes every SurveyAnswers row matching the id criteria.
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                        errLogMsg = "Survey Answer <b>"+answer+"</b> deleted successfully"; //NO I18N
                        typeInfo = 2;
                        // Runs only after a successful delete. It renumbers both ANSORDER and
                        // RATING of later answers and only logs its own failures.
                        updateAnsOrder(ansOrder,departmentID);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Exception while trying to delete survey answer.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.deleteAns"), true);
                        cause = e.toString();
                    }
                    try {
                        setForSurvey(request);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                    }   
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,3);//NO I18N
                    return mapping.findForward("surveyDefPageList");
                }
                 else if(mode.equals("moveup") && id != null)//NO I18N
                 {
                	 errLogMsg = "";//NO I18N
                	 logger.log(Level.INFO," moveup ans ");//NO I18N
                    try
                    {
                        // Loads all of the department's answers in ascending order to find the
                        // moved row and its neighbour.
                        DataObject ansDO = getAnswerDO(true,departmentID);
                        Row r1 = new Row("SurveyAnswers");
                        r1.set("SURANSID",new Long(id));
                        Row row1 = ansDO.getFirstRow("SurveyAnswers",r1);
                        int q1 = ((Integer)row1.get("ANSORDER")).intValue();//NO I18N
                        // Moves the answer one position up. An answer at order 2 swaps with the
                        // one at order 1, while the answer at order 1 finds no row at 0 and
                        // nothing changes.
                        int q2 = q1-1;
                        logger.log(Level.FINE," id : {0} ", id );
                        logger.log(Level.FINE," q1 : {0} ", q1 );
                        logger.log(Level.FINE," q2 : {0} ", q2 );
                        Row row2 = null;
                        // This scan takes the first answer whose ANSORDER equals q2.
                        Iterator it = ansDO.getRows("SurveyAnswers");//NO I18N
                        while(it.hasNext())
                        {
                            Row row = (Row)it.next();
                            int temp = ((Integer)row.get("ANSORDER")).intValue(); //NO I18N
                            if(temp == q2)
                            {
                                row2 = row;
                                break;
                            }
                        }
                        logger.log(Level.FINE," row2 : {0} ", row2 );
                        // Without a neighbour the swap is skipped, typeInfo stays 1 and an empty
                        // message is logged.
                        if(row2 != null)
                        {
                            // Unlike the question move, this writes the neighbour to the store at
                            // order and rating 0 first, and keeps the DataObject returned by that
                            // update. For q1=2: the neighbour goes 1 to 0, then the second update
                            // sets the moved answer to 1 with rating 1.0 and the neighbour to 2
                            // with rating 2.0.
                            row2.set("ANSORDER",new Integer(0));//NO I18N
                            row2.set("RATING",new Integer(0));//NO I18N
                            ansDO.updateRow(row2);
                            ansDO = ResourcesUtil.getInstance().getPersistenceRemote().update(ansDO);
                            row1.set("ANSORDER",new Integer(q2)); //NO I18N
                            // RATING is set to the new position each time, so after a move it
                            // still equals ANSORDER.
                            row1.set("RATING",new Double(q2)); //NO I18N
                            row2.set("ANSORDER",new Integer(q1)); //NO I18N
                            row2.set("RATING",new Double(q1)); //NO I18N
                            ansDO.updateRow(row1);
                            ansDO.updateRow(row2);
                            String answer = (String)row1.get("ANSVALUES"); //NO I18N
                            String answerOrder = new Integer(q2).toString();
                            errLogMsg = "Error while <b>Moving Up</b> survey answer <b>"+answer; //NO I18N
                            ResourcesUtil.getInstance().getPersistenceRemote().update(ansDO);
                            // answerOrder is the new position q2 as text, used in the success
                            // message.
                            errLogMsg = "Order of survey answer <b>"+answer+"</b> has been placed at position <b>"+answerOrder+"</b> by <b>Moving Up</b> successfully"; //NO I18N
                            typeInfo = 2;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Exception while trying to moving up the survey answer.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.moveupLevel"), true);
                        cause = e.toString();
                    }
                    try {
                        setForSurvey(request);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                    }   
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,2);//NO I18N
                    return mapping.findForward("surveyDefPageList");
                }
                else if(mode.equals("movedown") && id != null) //NO I18N
                {
                	errLogMsg = ""; //NO I18N
                	logger.log(Level.INFO," movedown ans ");
                    try
                    {
                        DataObject ansDO = getAnswerDO(true,departmentID);
                        Row r1 = new Row("SurveyAnswers");
                        r1.set("SURANSID",new Long(id));
                        Row row1 =  ansDO.getFirstRow("SurveyAnswers",r1);
                        int q1 = ((Integer)row1.get("ANSORDER")).intValue(); //NO I18N
                        // Moves the answer one position down. The last answer finds no row at
                        // q1+1, so nothing is written and an empty message is logged.
                        int q2 = q1+1;
                        logger.log(Level.FINE," id : {0} ", id );
                        logger.log(Level.FINE," q1 : {0} ", q1 );
                        logger.log(Level.FINE," q2 : {0} ", q2 );
                        Row row2 = null;
                        Iterator it = ansDO.getRows("SurveyAnswers");
                        while(it.hasNext())
                        {
                            Row row = (Row)it.next();
                            int temp = ((Integer)row.get("ANSORDER")).intValue(); //NO I18N
                            if(temp == q2)
                            {
                                row2 = row;
                                break;
                            }
                        }
                        logger.log(Level.FINE," row2 : {0} ", row2 );
                        if(row2 != null)
                        {
                            // Works the same two steps as move up: the neighbour is written at 0
                            // first, then both rows get their swapped order and matching rating in
                            // a second update.
                            row2.set("ANSORDER",new Integer(0));  //NO I18N
                            row2.set("RATING",new Integer(0));  //NO I18N
                            ansDO.updateRow(row2);
                            ansDO = ResourcesUtil.getInstance().getPersistenceRemote().update(ansDO);
                            row1.set("ANSORDER",new Integer(q2)); //NO I18N
                            row1.set("RATING",new Double(q2)); //NO I18N
                            row2.set("ANSORDER",new Integer(q1));  //NO I18N
                            row2.set("RATING",new Double(q1));  //NO I18N
                            ansDO.updateRow(row1);
                            ansDO.updateRow(row2);
                            String answer = (String)row1.get("ANSVALUES"); //NO I18N
                            String answerOrder = new Integer(q2).toString();
                            // The failure text is set before the final update, so it is logged if
                            // that write throws.
                            errLogMsg = "Error while <b>Move Down</b> survey answer <b>"+answer; //NO I18N
                            ResourcesUtil.getInstance().getPersistenceRemote().update(ansDO);
                            errLogMsg = "Order of survey answer <b>"+answer+"</b> has been placed at position <b>"+answerOrder+"</b> by <b>Moving Down</b> successfully"; //NO I18N
                            typeInfo = 2;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Exception while trying to moving down the survey answer.");
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.movedownLevel"), true);
                        cause = e.toString();
                    }
                    try {
                        setForSurvey(request);
                    }catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                    }   
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,2);//NO I18N
                    return mapping.findForward("surveyDefPageList");
                }        
            }
            else if(update != null)
            {
                // Answer update changes only the ANSVALUES text. Order and rating stay, and
                // typeInfo is still the initial 1 until the write succeeds.
                errLogMsg = "";//NO I18N
                try
                {
                    DataObject ansDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SurveyAnswers",new Criteria(new Column("SurveyAnswers","SURANSID"),new Long(id),QueryConstants.EQUAL)); //NO I18N
                    if(ansDO.containsTable("SurveyAnswers"))//NO I18N
                    {
                        // The criteria matches one id, so the first row is the answer being
                        // renamed.
                        Row ansRow = ansDO.getFirstRow("SurveyAnswers"); //NO I18N
                        ansRow.set("ANSVALUES",name); //NO I18N
                        ansDO.updateRow(ansRow);
                        errLogMsg = "Error while updating survey answer <b>"+name; //NO I18N
                        ResourcesUtil.getInstance().getPersistenceRemote().update(ansDO);
                        errLogMsg = "Survey Answer <b>"+name+"</b> updated successfully."; //NO I18N
                        typeInfo = 2;
                        request.setAttribute("closeWindow","true"); //NO I18N
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    logger.log(Level.SEVERE,"Exception while trying to update survey answer.");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.updateAns"), true);
                    cause = e.toString();
                }
                try {
                    setForSurvey(request);
                }catch (Exception e) {
                    logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Define Survey",errLogMsg,cause,typeInfo,2);//NO I18N
                return mapping.findForward("surveyDefPageList");
            }
            // As on the question side, this is reached when no answer operation applied. The sform
            // div is selected, and the method ends at surveyDefPage without reloading the lists.
            f.setDivToShow("sform");//NO I18N
        }
            else{
            
                // Any from value other than ques or ans just loads both lists for the main page.
                try {
                    setForSurvey(request);
                }catch (Exception e) {
                    logger.log(Level.SEVERE,"Exception while trying to get survey questions and answers."+e);
                }
            
            return mapping.findForward("surveyDefPage");
        }
        
        // Reached only through the fall-through paths after setDivToShow, where no operation ran.
        return mapping.findForward("surveyDefPage");
    }

    /**
     * Puts the department's questions and answers on the request as quesDO and ansDO, each sorted
     * by its order column ascending. Each lookup has its own try block, so a failure in one still
     * lets the other list be shown, with a localized failure message added for the one that
     * failed.
     */
    private void setForSurvey(HttpServletRequest request) throws Exception {
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);           
            try
                {
                    DataObject quesDO = getQuestionDO(true,departmentID);
                    // The attribute is set only when rows exist, so with no questions quesDO is
                    // absent from the request rather than present but empty.
                    if(!quesDO.isEmpty() && quesDO.containsTable("SurveyQuestions"))
                    {
                        request.setAttribute("quesDO",quesDO);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    logger.log(Level.SEVERE,"Exception while trying to get survey questions.");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.getQuestion"), true);
                }
                try
                {
                    DataObject ansDO = getAnswerDO(true,departmentID);
                    // The same rule applies to answers: ansDO appears only when the department has
                    // at least one answer.
                    if(!ansDO.isEmpty() && ansDO.containsTable("SurveyAnswers"))
                    {
                        request.setAttribute("ansDO",ansDO);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    logger.log(Level.SEVERE,"Exception while trying to get survey answers.");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SurveyDefAction.failure.getAns"), true);
                }               
        }
    /**
     * Builds and runs a query for all columns of the department's questions, sorted by QUESORDER.
     * isAsc=true gives display order, which setForSurvey and the moves use; false puts the highest
     * order first, which getQuesOrder relies on.
     */
    private DataObject getQuestionDO(boolean isAsc,Long departmentID) throws Exception
    {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyQuestions"));
        Criteria depCri = new Criteria(new Column("SurveyQuestions","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        // Rows are limited to the given department and to rows whose SURQUESID is not null.
        sqi.setCriteria(depCri.and(new Criteria(new Column("SurveyQuestions","SURQUESID"),null,QueryConstants.NOT_EQUAL)));
        SortColumn sc = new SortColumn(new Column("SurveyQuestions","QUESORDER"),isAsc);//NO I18N
        sqi.addSortColumn(sc);
        sqi.addSelectColumn(new Column("SurveyQuestions","*"));//NO I18N
        DataObject quesDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        logger.log(Level.FINE," quesDO {0} ",quesDO);
        return quesDO;
    }
    /**
     * Has two modes. With a null id it returns the next free position; with an id it returns that
     * question's current position. Both read the department's rows sorted highest first.
     */
    private int getQuesOrder(Long quesID,Long departmentID) throws Exception
    {
        DataObject quesDO = getQuestionDO(false,departmentID);
        logger.log(Level.INFO," quesDO {0} ",quesDO);
        int order = 0;
        if(quesID == null)
        {
            if(quesDO.containsTable("SurveyQuestions"))
            {
                // Because the sort is descending, the first value is the maximum. For orders 1, 2
                // and 5 this reads 5 and returns 6; with no rows the table is absent and the
                // result is 1.
                order = ((Integer)quesDO.getFirstValue("SurveyQuestions","QUESORDER")).intValue();//NO I18N
            }
            order = order + 1;
        }
        else
        {
            Row r = new Row("SurveyQuestions");
            r.set("SURQUESID",quesID);
            // Looks the id up among the department's rows and returns its QUESORDER. This is used
            // before a delete, to know where renumbering starts.
            Row row = quesDO.getFirstRow("SurveyQuestions",r);
            order = ((Integer)row.get("QUESORDER")).intValue();//NO I18N
        }
        return order;
    }
    /**
     * Same query shape as getQuestionDO, but for SurveyAnswers sorted by ANSORDER, with isAsc
     * choosing the direction.
     */
    private DataObject getAnswerDO(boolean isAsc,Long departmentID) throws Exception
    {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyAnswers"));
        Criteria depCri = new Criteria(new Column("SurveyAnswers","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        sqi.setCriteria(depCri.and(new Criteria(new Column("SurveyAnswers","SURANSID"),null,QueryConstants.NOT_EQUAL)));
        SortColumn sc = new SortColumn(new Column("SurveyAnswers","ANSORDER"),isAsc);//NO I18N
        sqi.addSortColumn(sc);
        sqi.addSelectColumn(new Column("SurveyAnswers","*"));//NO I18N
        DataObject ansDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        logger.log(Level.FINE," ansDO {0} ",ansDO);
        return ansDO;
    }
    /**
     * Answer counterpart of getQuesOrder. A null id gives the highest ANSORDER plus one, or 1 when
     * the department has no answers; an id gives that answer's current ANSORDER.
     */
    private int getAnsOrder(Long ansID,Long departmentID) throws Exception
    {
        DataObject ansDO = getAnswerDO(false,departmentID);
        logger.log(Level.INFO," ansDO {0} ",ansDO);
        int order = 0;
        if(ansID == null)
        {
            if(ansDO.containsTable("SurveyAnswers"))
            {
                // The descending sort puts the largest ANSORDER first. With orders 1 to 4 the new
                // answer gets 5.
                order = ((Integer)ansDO.getFirstValue("SurveyAnswers","ANSORDER")).intValue();//NO I18N
            }
            order = order + 1;
        }
        else
        {
            Row r = new Row("SurveyAnswers");
            r.set("SURANSID",ansID);
            Row row = ansDO.getFirstRow("SurveyAnswers",r);
            order = ((Integer)row.get("ANSORDER")).intValue();//NO I18N
        }
        return order;
    }
    /**
     * Closes the gap left by a deleted question. Every later question of the department is given
     * consecutive orders starting at the deleted position. Errors are logged and not passed on, so
     * the caller cannot tell whether renumbering succeeded.
     */
    private void updateQuesOrder(int quesOrder,Long departmentID)
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyQuestions"));
            Criteria depCri = new Criteria(new Column("SurveyQuestions","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);//NO I18N
            // The strict greater-than comparison picks only the questions placed after the deleted
            // one. Earlier questions keep their numbers.
            sqi.setCriteria(depCri.and(new Criteria(new Column("SurveyQuestions","QUESORDER"),new Integer(quesOrder),QueryConstants.GREATER_THAN)));//NO I18N
            // Ascending order is needed so the lowest remaining question takes the freed number
            // first. Deleting order 2 from orders 1 to 5 turns 3, 4 and 5 into 2, 3 and 4.
            SortColumn sc = new SortColumn(new Column("SurveyQuestions","QUESORDER"),true);//NO I18N
            sqi.addSortColumn(sc);
            sqi.addSelectColumn(new Column("SurveyQuestions","*"));//NO I18N
            DataObject quesDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
            Iterator it = quesDO.getRows("SurveyQuestions");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                row.set("QUESORDER",new Integer(quesOrder));//NO I18N
                quesDO.updateRow(row);
                // The counter rises once per row, so existing gaps among later rows are also
                // closed. After deleting order 2, rows at 3 and 7 become 2 and 3.
                quesOrder++;
            }
            // A single update writes every renumbered row. When no later rows exist, the loop does
            // nothing before this call.
            ResourcesUtil.getInstance().getPersistenceRemote().update(quesDO);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception while trying to update question order, after deleting a question.");
        }
    }
    /**
     * Answer counterpart of updateQuesOrder. It renumbers later answers from the deleted position
     * and keeps each RATING equal to its new ANSORDER, logging errors without passing them on.
     */
    private void updateAnsOrder(int ansOrder,Long departmentID)
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyAnswers"));
            Criteria depCri = new Criteria(new Column("SurveyAnswers","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);//NO I18N
            // Only answers with ANSORDER strictly above the deleted position are selected, sorted
            // ascending so numbering proceeds from the lowest.
            sqi.setCriteria(depCri.and(new Criteria(new Column("SurveyAnswers","ANSORDER"),new Integer(ansOrder),QueryConstants.GREATER_THAN)));//NO I18N
            SortColumn sc = new SortColumn(new Column("SurveyAnswers","ANSORDER"),true);//NO I18N
            sqi.addSortColumn(sc);
            sqi.addSelectColumn(new Column("SurveyAnswers","*"));//NO I18N
            DataObject ansDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
            Iterator it = ansDO.getRows("SurveyAnswers");
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                row.set("ANSORDER",new Integer(ansOrder)); //NO I18N
                // The rating follows the new position. An answer moving from order 4 to 3 gets
                // RATING 3.0.
                row.set("RATING",new Double(ansOrder)); //NO I18N
                ansDO.updateRow(row);
                ansOrder++;
            }
            // One update stores all renumbered answers together.
            ResourcesUtil.getInstance().getPersistenceRemote().update(ansDO);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception while trying to update answer order, after deleting a answer.");
        }
    }
}
