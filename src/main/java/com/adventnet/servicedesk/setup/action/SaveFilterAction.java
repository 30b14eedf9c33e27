/*
 * Saves the per-department field settings of the "WorkOrder" form customizer and mirrors each
 * mandatory field into a "CloseRequest" rule that makes it required. The existing Form_Customizer
 * rows of both forms for the user's department are loaded once, and each submitted Filter is
 * matched against them in memory. A matched row is changed in its loaded DataObject, and an
 * unmatched one is added to a separate new DataObject. All three are written to the database only
 * after the loop, and the chosen button then picks the forward. A missing department or any
 * exception returns to "reqFormCustom" with errorType "Exception".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.helpdesk.WorkOrderForm;
import com.adventnet.servicedesk.setup.form.Filter;
import com.adventnet.servicedesk.setup.form.SaveFilterForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveFilterAction extends Action {

	public ActionForward execute(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
    	Logger logger=Logger.getLogger(SaveFilterAction.class.getName());                                            	
        Long departmentID=ServiceDeskUtil.getInstance().getDepartmentID(request);
        String errorType="Success";
 // Every row read or written here is scoped by DEPARTMENTID, so without a department nothing is
 // saved and the else branch at the end reports the failure.
 if(departmentID != null) { 
        try {
		 SaveFilterForm aform = (SaveFilterForm)form;
		 WorkOrderForm wform = (WorkOrderForm)form;
		 PersistenceRemote pr = ResourcesUtil.getInstance().getPersistenceRemote();
		 
		 Iterator iter = aform.getFilterForm().getFilters().iterator();
		 aform.getFilterForm().getFormName();
		 
		 // One department criterion is ANDed into both form queries, so each loaded DataObject
		 // holds only this department's rows.
		 Criteria departmentCrit=new Criteria(new Column("Form_Customizer", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);				
		 String workorderFormName="WorkOrder";
		 Criteria woCrit = new Criteria(new Column("Form_Customizer", "FORM_NAME"), workorderFormName, QueryConstants.EQUAL);
		 logger.log(Level.INFO, "Criteria : " + woCrit);
		 woCrit=woCrit.and(departmentCrit);
		 // woDO holds every existing WorkOrder row for the department. Later per-field lookups
		 // search this object rather than querying again.
		 DataObject woDO = pr.get("Form_Customizer", woCrit);
		 
		 String closeRequestFormName="CloseRequest";
		 Criteria closeReqCrit=new Criteria(new Column("Form_Customizer", "FORM_NAME"), closeRequestFormName,QueryConstants.EQUAL);
		 closeReqCrit=closeReqCrit.and(departmentCrit);
		 DataObject crDO=pr.get("Form_Customizer", closeReqCrit);
		 
		 // dobj collects only rows that do not exist yet, so they can go through pr.add while
		 // changed rows go through pr.update.
		 DataObject dobj = pr.constructDataObject();
		 
		 while(iter.hasNext())
		  {
			System.out.println("saving valuessssssssssssssssssssssssssssssss");
		    	Filter fl = (Filter) iter.next();
		    	Criteria searchCriteria = null;
		    	String fName=fl.getFieldName();
		    		searchCriteria = new Criteria(new Column("Form_Customizer", "FIELD_NAME"), fName, QueryConstants.EQUAL);
		    		logger.log(Level.FINE, "checking for field " + fName);
		    		// The criterion matches FIELD_NAME inside the already filtered woDO, so form
		    		// and department need not be repeated here.
		    		Row wrow = woDO.getRow("Form_Customizer", searchCriteria);
		    		logger.log(Level.FINE, "result row : {0}", wrow);
		    		if(wrow == null)
		    		{
		    			wrow = new Row("Form_Customizer");
		    			wrow.set("FORM_NAME", workorderFormName);
		    			wrow.set("FIELD_NAME", fName);
		    			// A null Boolean from the filter throws at booleanValue(), and the catch
		    			// below turns that into the "Exception" forward with nothing saved.
		    			wrow.set("MANDATORY", fl.getMandatory().booleanValue());
		    			wrow.set("EDIT", fl.getEdit().booleanValue());
		    			wrow.set("VIEWABLE",fl.getView().booleanValue());
		    			wrow.set("DEPARTMENTID", departmentID);
		    			logger.log(Level.INFO, "Adding new row");
		    			dobj.addRow(wrow);
		    		}
		    		else
		    		{
		                wrow.set("MANDATORY", fl.getMandatory().booleanValue());
		                wrow.set("EDIT", fl.getEdit().booleanValue());
		                wrow.set("VIEWABLE",fl.getView().booleanValue());
		                logger.log(Level.INFO, "Updating existing row");
		                woDO.updateRow(wrow);
		    	    }
		    	//settting close request rules
		    	if(fl.getMandatory())
		    	{// sets the DB row value for the mandatory close request field
		    	    searchCriteria = new Criteria(new Column("Form_Customizer", "FIELD_NAME"), fName, QueryConstants.EQUAL);
		    		logger.log(Level.FINE, "checking for field " + fName);
		    		Row crow = crDO.getRow("Form_Customizer", searchCriteria);
		    		logger.log(Level.FINE, "result row : {0}", crow);
		    		if(crow == null)
		    		{
		    			// A new close rule is mandatory but neither editable nor viewable, unlike
		    			// the WorkOrder row, which copies the filter's flags.
		    			crow = new Row("Form_Customizer");
		    			crow.set("FORM_NAME", closeRequestFormName);
		    			crow.set("FIELD_NAME", fName);
		    			crow.set("MANDATORY", true);
		    			crow.set("EDIT", false);
		    			crow.set("VIEWABLE",false);
		    			crow.set("DEPARTMENTID", departmentID);
		    			logger.log(Level.INFO, "Adding new row for closeRequest");
		    			dobj.addRow(crow);
		    		}
		    		else
		    		{
		    			// An existing close rule only has MANDATORY forced to true, and its EDIT
		    			// and VIEWABLE values are kept.
		    			crow.set("MANDATORY", true);
		    			logger.log(Level.INFO, "Updating existing row for closeRequest");
		    			crDO.updateRow(crow);
		    	    }
		    	}
		  }
		 
		 		 
		 // The writes come only after the whole loop, so an exception raised while building rows
		 // saves nothing at all.
		 dobj=pr.add(dobj);
		 pr.update(crDO);
		 pr.update(woDO);
		 logger.log(Level.FINE, "updating DO : " + dobj+crDO+woDO);
		 
		 ServiceDeskUtil.getInstance();
		 ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.request.formcustom.success"));
		 request.setAttribute("success", "true");
		 // The same form object is exposed under the "WorkOrderForm" name for the page that
		 // renders the result.
		 request.setAttribute("WorkOrderForm",aform);
		 request.setAttribute("SavedFilter","true");
		 request.setAttribute("reqPreview","true");
		 request.setAttribute("errorType",errorType);
		 
 		}
	catch(Exception e)
	{
	    logger.log(Level.SEVERE, "SaveFilterAction: in exception block #######\n"+e);
	    errorType="Exception";
	    request.setAttribute("errorType",errorType);
		return mapping.findForward("reqFormCustom");
	}
	// tabName is set only on the success path, since both failure paths return before this point.
	request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
	
	
	
	/**
     * Forwards to the preview page when the save-and-preview button was pressed,
     * otherwise back to the form customizer page.
     */
    if(request.getParameter("saveonlyButton")!= null){
      logger.log(Level.INFO,"---->>>>> SAVE parameter = {0}", request.getParameter("saveonlyButton"));
    }
    else{
      logger.log(Level.INFO,"---->>>>> SAVE not found");
    }
    // savenPreviewButton alone decides the forward: any non-null value goes to "saveNPreview", and
    // everything else, including saveonlyButton, goes back to "reqFormCustom".
    if(request.getParameter("savenPreviewButton")!= null) {
      logger.log(Level.INFO,"---->>>>> SAVEPREVIEW parameter = {0}", request.getParameter("savenPreviewButton"));
      logger.log(Level.INFO,"---->>>>> forwarding to saveNPreview");
      return mapping.findForward("saveNPreview");
    }
    else{
    	logger.log(Level.INFO,"---->>>>> SAVEPREVIEW not found");
      return mapping.findForward("reqFormCustom");
    }
    
}
    else{
  	   logger.log(Level.SEVERE,"Department was not set for the user hence the request closing rules were not saved");
	   ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.formcustomizer.failure.department.empty"), false);
	   errorType="Exception";
	   request.setAttribute("errorType",errorType);
       return mapping.findForward("reqFormCustom");
       }
  }

	
}
