/*
 * Handles the error log list view as a Struts action: a submitted form can first delete the
 * selected error log rows or all of them, and the page then lists ErrorLog entries, optionally
 * filtered by a search keyword. The delete branches and the listing share the request. A failed
 * delete adds a failure message and returns to "showListView" at once, without building the list
 * model. Otherwise execute reads the keyword from the "forwardedFrom" request attribute or
 * parameter and builds a CVTableModelImpl through SelectQueryUtil. It stores that model as
 * "configurationList_errorlog" for the view.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.form.ErrorLogForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AdminErrorLogAction extends Action
{
	private Logger logger = Logger.getLogger(AdminErrorLogAction.class.getName());

	public ActionForward execute(ActionMapping aMapping,ActionForm aForm,HttpServletRequest aRequest,HttpServletResponse aResponse) throws Exception

	{
		// The tab name is set before any branch, so every return path, including the early failure
		// returns, forwards with it.
		aRequest.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.header.support"));
		ErrorLogForm ef = (ErrorLogForm)aForm;
		String task = "errorlog";
		this.logger.log(Level.INFO,"execute method called");
		// Delete is checked before deleteAll, so a form carrying both values only deletes the
		// selected rows.
		if(ef.getDelete() != null)
		{ 
			try
			{ 
				this.logger.log(Level.INFO,"Going to delete error records.");
				this.handleDelete(ef);
				ServiceDeskUtil.addSuccessMessage(aRequest, ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.delete.success"));        
			}
			catch(DataAccessException dae)
			{ 
				this.logger.log(Level.SEVERE,"Exception occurred.",dae);
				// Maps database error-code names to user messages and passes them, with the
				// exception's error code, to AdminUtil.handleException.
				Hashtable ht = new Hashtable();
				ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.delete.failure.noreference"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.delete.failure.defaulterror"));
				AdminUtil.handleException(dae.getErrorCode(),aRequest,ht);
				// Returning here skips the listing, so the view gets no
				// "configurationList_errorlog" attribute after a failed delete.
				return aMapping.findForward("showListView");
			}
			catch(Exception e){
				this.logger.log(Level.SEVERE,"Exception occurred.",e);
				ServiceDeskUtil.addFailureMessage(aRequest,ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.delete.failure.defaulterror"),true);
				return aMapping.findForward("showListView");
			}
		}
		else if(ef.getDeleteAll() != null)
		{
			try
			{
				this.logger.log(Level.INFO,"Going to delete all error records.");
				this.handleDeleteAll(ef);
				ServiceDeskUtil.addSuccessMessage(aRequest, ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.deleteall.success"));
				
			}
			catch(DataAccessException dae)
			{
				this.logger.log(Level.SEVERE,"Exception occurred.",dae);
				Hashtable ht = new Hashtable();
				ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.deleteall.failure.noreference"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.deleteall.failure.defaulterror"));
				AdminUtil.handleException(dae.getErrorCode(),aRequest,ht);
				return aMapping.findForward("showListView");
			}
			catch(Exception e){
				this.logger.log(Level.SEVERE,"Exception occurred.",e);
				ServiceDeskUtil.addFailureMessage(aRequest,ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.deleteall.failure.defaulterror"),true);
				return aMapping.findForward("showListView");
			}	
		}
		// The request attribute is checked first; the request parameter is only a fallback when no
		// attribute was set.
		String forwardedFrom = null;
		forwardedFrom = (String) aRequest.getAttribute("forwardedFrom");
		this.logger.log(Level.INFO, "forwardedFrom : getAttribute : {0}", forwardedFrom);
		if(forwardedFrom == null)
		{
			forwardedFrom = aRequest.getParameter("forwardedFrom");
			this.logger.log(Level.INFO, "forwardedFrom : getParameter : {0}", forwardedFrom);
		}
		this.logger.log(Level.INFO, "forwardedFrom : {0}", forwardedFrom);
		CVTableModelImpl model = null;
		if (forwardedFrom == null)
		{
			try
			{
				// Passing null criteria asks for the unfiltered error log list.
				model = (CVTableModelImpl)SelectQueryUtil.getInstance().getErrorLogCVModel(null);
				this.logger.log(Level.FINE,"Model : {0} ", model);
				aRequest.setAttribute("configurationList_"+task, model);
				AdminUtil.setListViewRange(aRequest,model);
			}
			catch (Exception e)
			{
				this.logger.log(Level.SEVERE,"Exception while fetching Error log records.", e);
				ServiceDeskUtil.addFailureMessage(aRequest, ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.failure.defaulterror"), true);
			}
		}
		else
		{
			// The keyword is wrapped in "*" wildcards, e.g. "timeout" becomes "*timeout*". It is
			// matched with LIKE against MESSAGE, ERRORMODULE or PROBABLECAUSE, and the three
			// criteria are joined with OR.
			String keyword="*" + forwardedFrom + "*";
			Criteria c1 = new Criteria(new Column("ErrorLog","MESSAGE"),keyword,QueryConstants.LIKE,false);
			Criteria criteria = c1;
			Criteria c2 = new Criteria(new Column("ErrorLog","ERRORMODULE"),keyword,QueryConstants.LIKE,false);
			criteria = criteria.or(c2);
			Criteria c3 = new Criteria(new Column("ErrorLog","PROBABLECAUSE"),keyword,QueryConstants.LIKE,false);
			criteria = criteria.or(c3);
			try
			{
				model = (CVTableModelImpl) SelectQueryUtil.getInstance().getErrorLogCVModel(criteria);
			}
			catch (Exception e)
			{
				this.logger.log(Level.SEVERE, "Exception while listing error logs : ", e);
				ServiceDeskUtil.addFailureMessage(aRequest, ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.support.errorlog.listview.failure.defaulterror"), true);
			}
			// These steps sit outside the try, so they also run when the query failed, and model
			// is then null.
			this.logger.log(Level.FINE,"Model : {0} ", model);
			aRequest.setAttribute("configurationList_"+task, model);
			// The keyword is put back on the request so the list view can keep the current search.
			aRequest.setAttribute("forwardedFrom", forwardedFrom);
			AdminUtil.setListViewRange(aRequest, model);
		}
		return  aMapping.findForward("showListView");
	}

	/**
	 * Parses each selected id as a Long and issues a separate delete call for each row. A null or
	 * empty selection returns without deleting, and execute still reports success in that case.
	 */
	private void handleDelete(ErrorLogForm ef) throws Exception
	{
		this.logger.log(Level.INFO, "Going to delete selected error log records : {0}");
		String[] list =  ef.getSelectedList();
		if (list == null || list.length == 0)
		{
			return;
		}
		Criteria c = null;
		for(int i = 0; i < list.length; i++)
		{
			String idStr = list[i];
			Criteria c1 = new Criteria(new Column("ErrorLog","ERRORLOGID"),new Long(idStr),com.adventnet.ds.query.QueryConstants.EQUAL);
			this.logger.log(Level.FINE, "Going to delete log entries : {0}", c1);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(c1);
		}
	}

	/**
	 * Deletes in one call every ErrorLog row matching a wildcard LIKE on MESSAGE; the form
	 * argument is not used.
	 */
	private void handleDeleteAll(ErrorLogForm ef) throws Exception
	{
		this.logger.log(Level.INFO, "Going to delete all error log records : {0}");
		Criteria c = new Criteria(new Column("ErrorLog","MESSAGE"),"*",com.adventnet.ds.query.QueryConstants.LIKE);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(c);
	}
}
