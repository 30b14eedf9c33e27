/*
 * Struts action that lets a requester answer a survey tied to a work order and view it afterwards,
 * choosing its path from the form's save value and the surveyMode parameter. createSurvey makes a
 * survey for a request and returns a forward to the answer page. newSurvey checks the user and
 * puts the questions and answer choices into request attributes. A Save submission stores one
 * SurveyDetails row per question plus a SurveyPerRequestExt summary, and viewSurvey loads those
 * stored answers. checkUserAndSurvey guards both answering paths: it allows only the work order's
 * requester, and only while no SurveyPerRequestExt row exists for the survey, so each survey can
 * be answered once.
 */
package com.adventnet.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.survey.form.AnswerSurveyQuesForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AnswerSurveyQuesAction extends Action {
	
	private static Logger logger = Logger.getLogger(AnswerSurveyQuesAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, 
			                     ActionForm form,
	                             HttpServletRequest request,
	                             HttpServletResponse response) throws Exception {
		
		
		logger.log(Level.INFO,"Inside AnswerSurveyQuesAction ......... ");
		// tabName comes from the bundle key sdp.header.admin and is set before any branch, so
		// every forward carries it.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		AnswerSurveyQuesForm surveyForm = (AnswerSurveyQuesForm)form;
		String mode = request.getParameter("surveyMode");//NO I18N
		logger.log(Level.FINE," mode "+mode);
		String save = surveyForm.getSave();	
		logger.log(Level.FINE," Save "+save);
		
		// A Save submission takes priority over surveyMode. The comparison is exact and
		// case-sensitive.
		if (save != null && save.equals("Save")) {
			
			
			logger.log(Level.FINE," Save clicked "); 
			
			String surveyID = surveyForm.getSurveyID();			
			logger.log(Level.FINE," surveyID "+surveyID);
			
			String userID = surveyForm.getUserID();
			logger.log(Level.FINE," userID "+userID);
			
			String comments = surveyForm.getComments();
			logger.log(Level.FINE," comments "+comments);
			
			
			try
			{
				DataObject quesDO = getQuestionDO();
				DataObject ansDO = getAnswerDO();
				
				// checkSurveyReplied is only logged here; the answer-once rule is applied by
				// checkUserAndSurvey on the next line.
				logger.log(Level.FINE," checkSurveyReplied "+checkSurveyReplied(new Long(surveyID)));
				// A missing or non-numeric userID or surveyID makes new Long throw, and the catch
				// below turns that into the configured failure message.
				if (!checkUserAndSurvey(new Long(userID), new Long(surveyID), request)) {
					return mapping.findForward("viewSurveyPage"); //No i18n
				}

				// When no questions exist, nothing is stored, but the success message is still
				// added.
				if (!quesDO.isEmpty() && quesDO.containsTable("SurveyQuestions")) {
					
					Iterator it = quesDO.getRows("SurveyQuestions");
					DataObject surDetDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					// quesCount starts at 1 and follows the QUESORDER order of quesDO, so the n-th
					// question's chosen answer id is read from the parameter radio<n>. The form
					// must number its radio groups the same way.
					int quesCount = 1;
					double totalRating = 0.0d;
					while(it.hasNext()) {
						Row row = (Row)it.next();
						Long surQuesID = (Long)row.get("SURQUESID");//NO I18N
						String ansID = request.getParameter("radio"+quesCount);
						Row surDetRow = new Row("SurveyDetails");//NO I18N
						surDetRow.set("SURVEYID", new Long(surveyID)); //NO I18N
						surDetRow.set("SURQUESID", surQuesID); //NO I18N
						
						Row tmp = new Row("SurveyAnswers");//NO I18N
						// An unanswered question has no radio<n> parameter, so new Long(null)
						// throws, and the save fails before the add call runs.
						tmp.set("SURANSID", new Long(ansID)); //NO I18N
						// The rating comes from the chosen SurveyAnswers row, found by SURANSID in
						// the full answer list.
						Row answerRow = ansDO.getFirstRow("SurveyAnswers",tmp);//NO I18N
						double rating = ((Double)answerRow.get("RATING")).doubleValue(); //NO I18N
						surDetRow.set("SURANSID", new Long(ansID)); //NO I18N
						
						// OVERALLRATING is the plain sum of the chosen ratings: answers rated 5.0,
						// 3.0 and 4.0 give 12.0.
						totalRating = totalRating + rating;
						surDetDO.addRow(surDetRow);
						quesCount++;					
					}
					
					Row surExt = new Row("SurveyPerRequestExt"); //NO I18N
					surExt.set("SURVEYID", new Long(surveyID)); //NO I18N
					surExt.set("COMMENTS", comments);//NO I18N
					surExt.set("CREATEDTIME", new Long(System.currentTimeMillis())); //NO I18N
					surExt.set("ISESCALATED", Boolean.FALSE); //NO I18N
					surExt.set("OVERALLRATING", new Double(totalRating));//NO I18N
					surDetDO.addRow(surExt);
					
					// All detail rows and the summary row go in one add call. That summary row is
					// what checkUserAndSurvey later treats as already answered.
					ResourcesUtil.getInstance().getPersistenceRemote().add(surDetDO);
				}
				
				// The criterion CONFIGID not-equal null matches any configuration row, so no
				// particular row is named for the message.
				String succMessage = (String)DBUtilities.getInstance().getResultObject("SurveyConfigValue", new Criteria(new Column("SurveyConfigValue", "CONFIGID"), null, QueryConstants.NOT_EQUAL), "SUCCESSMESSAGE"); //No I18N
				ServiceDeskUtil.addSuccessMessage(request,succMessage);
				
				
			}
			catch(Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE,"Exception while trying to updating SurveyDetails");
				String failMessage = (String)DBUtilities.getInstance().getResultObject("SurveyConfigValue", new Criteria(new Column("SurveyConfigValue", "CONFIGID"), null, QueryConstants.NOT_EQUAL), "FAILUREMESSAGE"); //No i18n
				ServiceDeskUtil.addFailureMessage(request, failMessage, false);
			}
			
		}
		
		else if (mode != null && mode.equals("viewSurvey")) {
			logger.log(Level.INFO," Inside viewSurvey ");
			String surveyID = request.getParameter("surveyID");

			logger.log(Level.FINE," surveyID "+surveyID);
			Long surID = null;
			
			
			// An empty or absent surveyID skips the lookup, and the details page is shown without
			// a surDO attribute.
			if (surveyID != null && !surveyID.equals("")) {
				surID = new Long(surveyID);
				try
				{
					SelectQueryImpl sqi = getServeyDetailsQuery(surID);
					DataObject surDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
					logger.log(Level.FINE," surDO 111 "+surDO);
					// Every join is inner, so a survey without stored answers returns no rows.
					// surDO is exposed only when all five tables came back.
					if (!surDO.isEmpty() && surDO.containsTable("SurveyDetails") && surDO.containsTable("SurveyPerRequest") && surDO.containsTable("SurveyPerRequestExt") && surDO.containsTable("SurveyQuestions") && surDO.containsTable("SurveyAnswers")) {
						logger.log(Level.FINE," surDO 222 "+surDO);
						request.setAttribute("surDO",surDO);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE,"Exception while trying to get survey details ");
				}
			}
			// This forward is returned even when the lookup threw.
			return mapping.findForward("surveyDetPage"); //No I18N
		}
			
		
		else if (mode != null && mode.equals("newSurvey")) {
			logger.log(Level.INFO," Inside newSurvey ");
			try{
				String surveyID = request.getParameter("surveyID");

				// The survey id is copied into the form so the later Save submission carries it
				// back.
				surveyForm.setSurveyID(surveyID);
				logger.log(Level.FINE," surveyID "+surveyID);
				
				String userID = request.getParameter("userID");
				logger.log(Level.FINE," userID "+userID);
				
				// Questions and choices are exposed only when the user may answer. Otherwise
				// checkUserAndSurvey has already added a failure message, and control falls
				// through to the viewSurveyPage forward.
				if (checkUserAndSurvey(new Long(userID), new Long(surveyID), request)) {
				
					DataObject quesDO = getQuestionDO();		
					request.setAttribute("quesDO",quesDO);			
					setAnsString(request);
					
					String thankMessage = (String)DBUtilities.getInstance().getResultObject("SurveyConfigValue", new Criteria(new Column("SurveyConfigValue", "CONFIGID"), null, QueryConstants.NOT_EQUAL), "THANKYOUMESSAGE"); //No i18n
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE,"Exception while trying new survey");
				String failMessage = (String)DBUtilities.getInstance().getResultObject("SurveyConfigValue", new Criteria(new Column("SurveyConfigValue", "CONFIGID"), null, QueryConstants.NOT_EQUAL), "FAILUREMESSAGE"); //No i18n
				ServiceDeskUtil.addFailureMessage(request, failMessage, false);
			}
			
		}
		else if (mode != null && mode.equals("createSurvey")) {
			logger.log(Level.INFO," Inside createSurvey ");
			String requestID = request.getParameter("requestID");					
			logger.log(Level.FINE," requestID "+requestID);
			
			Long surveyID = null;
			Long userID = null;
			
			try
			{
				// Survey creation and the requester lookup run only for a non-empty requestID.
				if (requestID != null && !requestID.equals("")) {
					
					surveyID = WorkOrderUtil.getInstance().createSurveyForRequest(new Long(requestID));				
					logger.log(Level.FINE," surveyID "+surveyID);
					
					// The user id passed on to the answer page is the work order's requester,
					// which is the id checkUserAndSurvey later requires.
					userID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(new Column("WorkOrder", "WORKORDERID"), requestID, QueryConstants.EQUAL), "REQUESTERID");//No i18n
					logger.log(Level.FINE," userID "+userID);
										
					DataObject quesDO = getQuestionDO();		
					request.setAttribute("quesDO",quesDO);			
					setAnsString(request);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE,"Exception while trying create Survey");
			}
		
			// Returns a new forward only when both ids were found: surveyID 7 and userID 3 append
			// "?surveyID=7&userID=3&surveyMode=viewSurvey" to the ansSurveyPage path. Otherwise,
			// including after a caught exception, control reaches the viewSurveyPage forward.
			if (surveyID != null && userID != null) {
				ActionForward af = mapping.findForward("ansSurveyPage"); //No i18n
				String path = af.getPath();
				path = path +"?surveyID="+surveyID.toString()+"&userID="+userID+"&surveyMode=viewSurvey";//No i18n
				logger.log(Level.FINE," path "+path);
				ActionForward newAF = new ActionForward(path);
				return newAF;
			}
		}
		
		 return mapping.findForward("viewSurveyPage"); //No i18n

	}
	
	/**
	 * Returns true when any SurveyPerRequestExt row exists for the survey id.
	 */
	private boolean checkSurveyReplied(Long surveyID) throws Exception {

		
		DataObject surDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SurveyPerRequestExt",new Criteria(new Column("SurveyPerRequestExt", "SURVEYID"), surveyID, QueryConstants.EQUAL));//NO I18N

		if (!surDO.isEmpty() && surDO.containsTable("SurveyPerRequestExt")) {
			return true;
		}
		return false;



	}

	/**
	 * Builds the query for one survey's stored answers. SurveyPerRequest is joined to its summary
	 * and detail rows, and each detail is joined to its question and chosen answer. Results are
	 * sorted by QUESORDER so the answers come out in question order.
	 */
	private SelectQueryImpl getServeyDetailsQuery(Long surID) {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyPerRequest"));//NO I18N
		sqi.setCriteria(new Criteria(new Column("SurveyPerRequest","SURVEYID"),surID,QueryConstants.EQUAL));//NO I18N
				
		
		String c11[] = {"SURVEYID"};//NO I18N
		String c12[] = {"SURVEYID"};//NO I18N
		
		Join j1 = new Join("SurveyPerRequest","SurveyPerRequestExt",c11,c12,Join.INNER_JOIN);//NO I18N
		sqi.addJoin(j1);
		
		String c21[] = {"SURVEYID"};//NO I18N
		String c22[] = {"SURVEYID"};//NO I18N
		
		Join j2 = new Join("SurveyPerRequest","SurveyDetails",c21,c22,Join.INNER_JOIN);//NO I18N
		sqi.addJoin(j2);
		
		String c31[] = {"SURQUESID"};//NO I18N
		String c32[] = {"SURQUESID"};//NO I18N
		
		Join j3 = new Join("SurveyDetails","SurveyQuestions",c31,c32,Join.INNER_JOIN);//NO I18N
		sqi.addJoin(j3);
		
		String c41[] = {"SURANSID"};//NO I18N
		String c42[] = {"SURANSID"};//NO I18N
		
		Join j4 = new Join("SurveyDetails","SurveyAnswers",c41,c42,Join.INNER_JOIN);//NO I18N
		sqi.addJoin(j4);
		
		SortColumn sc = new SortColumn(new Column("SurveyQuestions","QUESORDER"),true);//NO I18N
		sqi.addSortColumn(sc);
		
		
		
		sqi.addSelectColumn(new Column("SurveyPerRequest","*"));	//NO I18N	
		sqi.addSelectColumn(new Column("SurveyPerRequestExt","*"));	//NO I18N		
		sqi.addSelectColumn(new Column("SurveyDetails","*"));	//NO I18N		
		sqi.addSelectColumn(new Column("SurveyQuestions","*"));//NO I18N		
		sqi.addSelectColumn(new Column("SurveyAnswers","*"));//NO I18N		
				
		return sqi;
	}
	
	/**
	 * Loads every SurveyAnswers row (SURANSID not null) sorted by ANSORDER. The same list supplies
	 * the choices shown for each question and the rating lookup in the save path.
	 */
	private DataObject getAnswerDO() throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyAnswers"));//NO I18N
		sqi.setCriteria(new Criteria(new Column("SurveyAnswers","SURANSID"),null,QueryConstants.NOT_EQUAL));//NO I18N
		SortColumn sc = new SortColumn(new Column("SurveyAnswers","ANSORDER"),true);//NO I18N
		sqi.addSortColumn(sc);		
		sqi.addSelectColumn(new Column("SurveyAnswers","*"));	//NO I18N	
		
		DataObject ansDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);	
		
		return ansDO;
		
	}
	
	/**
	 * Publishes the answer choices in ANSORDER order as comma-joined strings. Choices with ids 1
	 * and 2 and texts "Good" and "Poor" give ansVal "1,2" and ansDisStr "Good,Poor". With no
	 * answer rows, both attributes are null and ansHash is empty.
	 */
	private void setAnsString(HttpServletRequest request) throws Exception {
		
		
		DataObject ansDO = getAnswerDO();
		
		// Maps each rating's string form, such as "5.0", to the answer text, ordered by
		// CompareImpl. An answer whose rating key compares equal to an earlier one replaces it.
		TreeMap hash = new TreeMap<>(new CompareImpl());
		
		
		String ansDisStr = null;
		String ansVal = null;
		String ansRat = null;
		
		if (!ansDO.isEmpty() && ansDO.containsTable("SurveyAnswers")) {
			
			Iterator it = ansDO.getRows("SurveyAnswers");
			
			while (it.hasNext()) {
				Row row = (Row)it.next();
				
				Long ansID = (Long)row.get("SURANSID");//NO I18N
				String str = (String)row.get("ANSVALUES");//NO I18N
				Double rating = (Double)row.get("RATING");//NO I18N
				logger.log(Level.FINE," rating "+rating+" ::::: str "+str);
				
				hash.put(rating.toString(),str);
				
				if (ansRat != null) {
					ansRat = ansRat + ","+rating.toString();
				}
				else {
					ansRat = rating.toString();
				}
				
				if (ansVal != null) {
					ansVal = ansVal + ","+ansID.toString(); 
				}
				else {
					ansVal = ansID.toString(); 
				}
				
				if (ansDisStr != null) {
					ansDisStr = ansDisStr + ","+str; //NO I18N
				}
				else {
					ansDisStr = str; //NO I18N				
				}
			}
		}
	
		logger.log(Level.FINE," ansDisStr "+ansDisStr);
		logger.log(Level.FINE," ansVal "+ansVal);
		logger.log(Level.FINE," hash "+hash);
				
		request.setAttribute("ansDisStr",ansDisStr);//NO I18N
		request.setAttribute("ansVal",ansVal);//NO I18N
		request.setAttribute("ansHash",hash);//NO I18N
			

	}
	
	/**
	 * Loads every SurveyQuestions row sorted by QUESORDER. This order fixes the radio numbering
	 * that the save loop reads.
	 */
	private DataObject getQuestionDO() throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyQuestions"));//NO I18N
		sqi.setCriteria(new Criteria(new Column("SurveyQuestions","SURQUESID"),null,QueryConstants.NOT_EQUAL));//NO I18N
		SortColumn sc = new SortColumn(new Column("SurveyQuestions","QUESORDER"),true);//NO I18N
		sqi.addSortColumn(sc);		
		sqi.addSelectColumn(new Column("SurveyQuestions","*"));	//NO I18N	
		
		DataObject quesDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);//NO I18N	
		logger.log(Level.FINE," quesDO "+quesDO);
		return quesDO;
		
	}
	
	/**
	 * Returns true only when the survey has no SurveyPerRequestExt row yet and userID equals the
	 * work order's REQUESTERID. When either check fails, the method adds the failure message to
	 * the request itself, so callers only need to pick a forward.
	 */
	private boolean checkUserAndSurvey(Long userID, Long surID,HttpServletRequest request) throws Exception {
		
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyPerRequest"));//NO I18N
		
		String c11[] = {"WORKORDERID"};//NO I18N
		String c12[] = {"WORKORDERID"};//NO I18N
		
		// The inner join supplies the requester. The left join keeps the survey row even when no
		// summary row exists, so the presence of SurveyPerRequestExt in the result shows whether
		// the survey was answered.
		Join j1 = new Join("SurveyPerRequest","WorkOrder",c11,c12,Join.INNER_JOIN);//NO I18N
		sqi.addJoin(j1);
		
		String c21[] = {"SURVEYID"};//NO I18N
		String c22[] = {"SURVEYID"};//NO I18N
		
		Join j2 = new Join("SurveyPerRequest","SurveyPerRequestExt",c21,c22,Join.LEFT_JOIN);//NO I18N
		sqi.addJoin(j2);
		
		sqi.setCriteria(new Criteria(new Column("SurveyPerRequest","SURVEYID"),surID,QueryConstants.EQUAL));//NO I18N
		
		sqi.addSelectColumn(new Column("SurveyPerRequest","*"));	//NO I18N	
		sqi.addSelectColumn(new Column("WorkOrder","*"));	//NO I18N	
		sqi.addSelectColumn(new Column("SurveyPerRequestExt","*"));	//NO I18N		
		
		DataObject surDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);	
		
		
		Long actualUserID = (Long)surDO.getFirstValue("WorkOrder","REQUESTERID");//NO I18N
		
		// An unanswered survey yields no SurveyPerRequestExt table in the result.
		if (!surDO.containsTable("SurveyPerRequestExt")) {
			logger.log(Level.FINE," Survey for this request not yet answered ");
			if (userID.longValue() == actualUserID.longValue()) {
				logger.log(Level.FINE," Valid User ID ");
				return true;
			}
			else {
				logger.log(Level.FINE," Invalid User ID ");
				String failMessage = (String)DBUtilities.getInstance().getResultObject("SurveyConfigValue", new Criteria(new Column("SurveyConfigValue", "CONFIGID"), null, QueryConstants.NOT_EQUAL), "FAILUREMESSAGE"); //No i18n
				
				ServiceDeskUtil.addFailureMessage(request, failMessage, false);
			}
		}
		else {
			logger.log(Level.FINE," Survey already answered ");
			// For an already answered survey the message comes from the resource bundle, not from
			// SurveyConfigValue as it does for a wrong user.
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AnswerSurveyDefAction.failure"), false);
		}
		return false;

		
	}
	
}
