/*
 * Struts action behind the admin survey-results screen, with one execute that branches on the id,
 * mode, cancel, dataFor, srListView, group and surveyList request parameters. In view mode it
 * fills request attributes and the form for one survey's detail pane, using a joined survey query,
 * the global answer catalog and the linked work order. In delete and deleteSurvey modes it removes
 * SurveyPerRequest rows; the bulk path first writes a system-log entry. Every call rebuilds the
 * survey list table model and then picks a forward name, so the JSP reads its data only from
 * request attributes and the form.
 */
package com.adventnet.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.survey.form.SurveyListViewForm;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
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
import org.apache.struts.util.ResponseUtils;

public class SurveyListViewAction extends Action
{
	private static Logger logger = Logger.getLogger(SurveyListViewAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO,"Inside SurveyListViewAction ......... ");
		// The tab label comes from the request's resource bundle, so it follows the user's locale.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		SurveyListViewForm f = (SurveyListViewForm) form;
		String cancel = f.getCancel();
		logger.log(Level.FINEST,"cancel : {0}",cancel);
		
		String divToShow = "listView"; // No I18N
		String surveyID = request.getParameter("id");
		String mode = request.getParameter("mode");
		String dataFor = request.getParameter("dataFor");
		String group = request.getParameter("group");
		String srListView = request.getParameter("srListView");
		String surveyList = request.getParameter("surveyList");
		request.setAttribute("task", "surveyListView");
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		// The department's queues reach the page as groupArrayList only when the department has at
		// least one queue.
		TreeMap qHash = QueueUtil.getInstance().getAllQueuesAsTree(departmentID);
		if (!qHash.isEmpty())
		{
			ServiceDeskUtil.getAsArrayListTM(qHash, request, "groupArrayList"); // No I18N
		}
		// Both id and mode must be present for view or single delete; the cancel reset below is
		// reached only when one of them is missing.
		if (surveyID != null && mode != null)
		{
			if (mode.equals("view")) // No I18N
			{
				divToShow = "detView"; // No I18N
				logger.log(Level.INFO, " Inside viewSurvey ");
				request.setAttribute("surveyID", surveyID);
				logger.log(Level.FINE, " surveyID " + surveyID);
				Long surID = null;
				if (surveyID != null && !surveyID.equals(""))
				{
					// The id is parsed before the try block, so a non-numeric id throws out of
					// execute instead of adding a failure message.
					surID = new Long(surveyID);
					try
					{
						SelectQueryImpl sqi = this.getServeyDetailsQuery(surID);
						DataObject surDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
						logger.log(Level.FINE, " surDO 111 " + surDO);
						// All joins in the detail query are inner, so a survey with no extension
						// row or no answered questions gives an empty result, and neither surDO
						// nor the answer strings are set.
						if (!surDO.isEmpty())
						{
							logger.log(Level.FINE, " surDO 222 " + surDO);
							request.setAttribute("surDO", surDO);
							setAnsString(request);
						}
						// A second, lighter query joins only the extension table, so the comments
						// and work order ID are still found when the survey has no detail rows.
						SelectQueryImpl sqiM = new SelectQueryImpl(new Table("SurveyPerRequest"));
						sqiM.setCriteria(new Criteria(new Column("SurveyPerRequest", "SURVEYID"), surID, QueryConstants.EQUAL));
						String c1[] =
						{ "SURVEYID" }; // No I18N
						String c2[] =
						{ "SURVEYID" }; // No I18N
						Join j1 = new Join("SurveyPerRequest", "SurveyPerRequestExt", c1, c2, Join.INNER_JOIN);
						sqiM.addJoin(j1);
						sqiM.addSelectColumn(new Column("SurveyPerRequest", "*")); // No I18N
						sqiM.addSelectColumn(new Column("SurveyPerRequestExt", "*")); // No I18N

						DataObject surMDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqiM);
						String comments = (String) surMDO.getFirstValue("SurveyPerRequestExt", "COMMENTS");
						f.setComments(comments);
						Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
						String userName = ServiceDeskUtil.getInstance().getUserName(userID);
						request.setAttribute("userName", userName); // No I18N
						// The work order ID is taken from the first matching SurveyPerRequest row
						// and drives the work order lookup.
						Long woID = (Long)surMDO.getFirstValue("SurveyPerRequest","WORKORDERID");
						this.getWorkOrderDetails(woID,request);
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE,"Exception while trying to get survey details ",e);
						ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.surveyresults")),true);
					}
				}
			}
			else 
			{
				if( mode.equals("delete"))
				{
					try
					{
						// The parse sits inside the try here, so a bad id becomes a failure
						// message rather than an exception.
						ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("SurveyPerRequest", "SURVEYID"), new Long(surveyID), QueryConstants.EQUAL));
						ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.surveyresults")));
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception occurred while deleting survey.",e);
						ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.surveyresults")),true);
					}
				}
			}
		}
		else if (cancel != null)
		{
			f.setCancel(null);
			setFormValuesNull(f);
		}
		// divToShow stays listView unless view mode switched it to detView, including when the
		// detail load failed.
		f.setDivToShow(divToShow);
		try
		{
			// The list model is built on every call, whatever the mode, so the list pane is always
			// filled; a null model skips the range setup but still sets the view options.
			CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("survey" ,departmentID);
			if (model != null)
			{
				request.setAttribute("surveyModel", model);
				AdminUtil.setListViewRange(request, model);
			}
			AdminUtil.setViewOptionsList(request);
		}
		catch(Exception dae)
		{
			ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.surveyresults")),true);
			logger.log(Level.SEVERE," Exception while trying to get the Survey List.",dae);
		}
		// Any of dataFor, srListView or group sends the request to SurveyFilterList without
		// running the bulk delete.
		if (dataFor == null && srListView == null && group == null)
		{
			if(surveyList!= null && mode != null && mode.equals("deleteSurvey"))
			{
				// The ids are comma separated, e.g. "3,5" becomes {3L, 5L}; an empty piece such as
				// "3,,5" makes Long.valueOf throw outside any try.
				String[] surveyIDs = surveyList.split(",");
				int surveyLen	= surveyIDs.length;
				Long[] data	= new Long[surveyLen];
				for(int i = 0 ; i < surveyLen ; i++)
				{
					data[i] = Long.valueOf(surveyIDs[i]);
				}
				if(data!=null)
				{
					try
					{
						// The log step must run before the delete, because it reads work order IDs
						// through the SurveyPerRequest rows that the delete removes.
						logSurveyDelete(data, request);
						ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("SurveyPerRequest", "SURVEYID"), data , QueryConstants.IN));
						ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.surveyresults")));
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception occurred while deleting survey.",e);
						ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.surveyresults")),true);
					}
				}
				// After a bulk delete the filter list forward is used, not the plain list view
				// page.
				return mapping.findForward("SurveyFilterList");
			}
			return mapping.findForward("surveyListViewPage"); // No I18N
		}
		return mapping.findForward("SurveyFilterList"); // No I18N
	}

	private void setFormValuesNull(SurveyListViewForm f)
	{
		f.setName(null);
		f.setItemID(null);
		f.setDescription(null);
	}

	/**
	 * Builds the detail query: SurveyPerRequest joined to its extension row, its per-question
	 * detail rows, and the question and answer chosen in each row, narrowed to one SURVEYID.
	 */
	private SelectQueryImpl getServeyDetailsQuery(Long surID)
	{
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyPerRequest"));
		sqi.setCriteria(new Criteria(new Column("SurveyPerRequest", "SURVEYID"), surID, QueryConstants.EQUAL));
		String c1[] =
		{ "SURVEYID" };
		String c2[] =
		{ "SURVEYID" };
		Join j1 = new Join("SurveyPerRequest", "SurveyPerRequestExt", c1, c2, Join.INNER_JOIN);
		sqi.addJoin(j1);
		String c3[] =
		{ "SURVEYID" }; // No I18N
		String c4[] =
		{ "SURVEYID" }; // No I18N
		Join j2 = new Join("SurveyPerRequest", "SurveyDetails", c3, c4, Join.INNER_JOIN);
		sqi.addJoin(j2);
		String c5[] =
		{ "SURQUESID" }; // No I18N
		String c6[] =
		{ "SURQUESID" }; // No I18N
		Join j3 = new Join("SurveyDetails", "SurveyQuestions", c5, c6, Join.INNER_JOIN);
		sqi.addJoin(j3);
		String c7[] =
		{ "SURANSID" }; // No I18N
		String c8[] =
		{ "SURANSID" }; // No I18N
		Join j4 = new Join("SurveyDetails", "SurveyAnswers", c7, c8, Join.INNER_JOIN);
		sqi.addJoin(j4);
		// Ordering on QUESORDER lists the rows in the questionnaire's own question order.
		SortColumn sc = new SortColumn(new Column("SurveyQuestions", "QUESORDER"), true);
		sqi.addSortColumn(sc);
		sqi.addSelectColumn(new Column("SurveyPerRequest", "*")); // No I18N
		sqi.addSelectColumn(new Column("SurveyPerRequestExt", "*")); // No I18N
		sqi.addSelectColumn(new Column("SurveyDetails", "*")); // No I18N
		sqi.addSelectColumn(new Column("SurveyQuestions", "*")); // No I18N
		sqi.addSelectColumn(new Column("SurveyAnswers", "*")); // No I18N
		return sqi;
	}
	
	/**
	 * Sets woDO only when the work order loads with both its WorkOrder and WorkOrderStates tables;
	 * otherwise the attribute is left unset.
	 */
	private void getWorkOrderDetails(Long woID,HttpServletRequest request) throws Exception
	{
		DataObject woDO = ResourcesUtil.getInstance().getPurePersistenceRemote().getForPersonality("WorkOrder",new Criteria(new Column("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL));
		if(!woDO.isEmpty())
		{
			if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
			{
				request.setAttribute("woDO",woDO);				
			}
		}
	}

	/**
	 * Turns the whole answer catalog into request attributes: ansVal holds comma-joined answer
	 * IDs, ansDisStr the matching answer texts, and ansHash maps each rating's string form to its
	 * text.
	 */
	private void setAnsString(HttpServletRequest request) throws Exception
	{
		DataObject ansDO = this.getAnswerDO();
		// The map's key order comes from CompareImpl, not from natural string order.
		TreeMap hash = new TreeMap(new CompareImpl());
		String ansDisStr = null;
		String ansVal = null;
		String ansRat = null;
		if(!ansDO.isEmpty())
		{
			if(ansDO.containsTable("SurveyAnswers"))
			{
				Iterator it = ansDO.getRows("SurveyAnswers");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					Long ansID = (Long)row.get("SURANSID");
					String str = (String)row.get("ANSVALUES");
					// A null RATING would throw at rating.toString() below.
					Double rating = (Double)row.get("RATING");
					logger.log(Level.FINE," rating "+rating+" ::::: str "+str);
					// Two answers with equal ratings share one key, so the later row's text
					// replaces the earlier one in ansHash.
					hash.put(rating.toString(),str);
					if(ansRat != null)
					{
						ansRat += ","+rating.toString();
					}
					else
					{
						ansRat = rating.toString();
					}
					if(ansVal != null)
					{
						ansVal += ","+ansID.toString();
					}
					else
					{
						ansVal = ansID.toString();
					}
					// Example: rows (1, "Poor", 1.0) and (2, "Good", 2.0) give ansVal "1,2" and
					// ansDisStr "Poor,Good"; an empty catalog leaves both null.
					if(ansDisStr != null)
					{
						ansDisStr += ","+str;
					}
					else
					{
						ansDisStr = str;
					}
				}
			}
		}
		logger.log(Level.FINE," ansDisStr "+ansDisStr);
		logger.log(Level.FINE," ansVal "+ansVal);
		logger.log(Level.FINE," hash "+hash);
		request.setAttribute("ansDisStr",ansDisStr);
		request.setAttribute("ansVal",ansVal);
		request.setAttribute("ansHash",hash);
	}
	
	private DataObject getAnswerDO()throws Exception
	{
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("SurveyAnswers"));
		// The not-equal-null criteria only drops rows without an answer ID, so answers are not
		// filtered by survey and the catalog is shared by all surveys.
		sqi.setCriteria(new Criteria(new Column("SurveyAnswers","SURANSID"),null,QueryConstants.NOT_EQUAL));
		SortColumn sc = new SortColumn(new Column("SurveyAnswers","ANSORDER"),true);
		sqi.addSortColumn(sc);
		sqi.addSelectColumn(new Column("SurveyAnswers","*"));		
		DataObject ansDO = ResourcesUtil.getInstance().getPurePersistenceRemote().get(sqi);
		return ansDO;
	}
	/*
	 * To retrive Work Order ID , Title and log into SystemLog.
	 */
	public void logSurveyDelete(Long surIDs[],HttpServletRequest request)
	{
		try
		{	
			// The inner join with WorkOrder means a survey whose work order row is missing adds no
			// line to the log message.
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("SurveyPerRequest"));
			String c1[] =
			{ "WORKORDERID" }; // No I18N
			String c2[] =
			{ "WORKORDERID" }; // No I18N
			Join j1 = new Join("SurveyPerRequest", "WorkOrder", c1, c2, Join.INNER_JOIN);
			selectQuery.addJoin(j1);
			selectQuery.addSelectColumn(Column.getColumn("SurveyPerRequest", "SURVEYID"));
			selectQuery.addSelectColumn(Column.getColumn("SurveyPerRequest", "WORKORDERID"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID")); // No I18N
			selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "TITLE")); // No I18N
			Criteria c = new Criteria(Column.getColumn("SurveyPerRequest", "SURVEYID"),surIDs,QueryConstants.IN);
			selectQuery.setCriteria(c);
			DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(selectQuery);
			Iterator iter = dataObject.getRows("WorkOrder");
			StringBuffer delBuf = new StringBuffer();
			delBuf.append("Survey(s) for the following request(s) has been deleted:<br/>");
			while (iter.hasNext())
			{
				Row row = (Row) iter.next();
				// The title is HTML-escaped because the log message is built as HTML markup.
				delBuf.append("&nbsp;&nbsp;ReqID: <b>"+row.get("WORKORDERID")+"</b>  Title:<b> "+ResponseUtils.filter((String) row.get("TITLE"))+"</b><br/>");
			}
			
			ServiceDeskUtil.getInstance().populateSystemLog("Request","Request",delBuf.toString(),"Not Defined",2,3); // No i18n
		}

		catch (Exception e)
		{
			// Failures here are only logged, so the caller's delete still runs when the log entry
			// cannot be written.
			logger.log(Level.INFO, "Exception occurred while retrieving the WO from table.", e); // No I18N
		}
	}
}
