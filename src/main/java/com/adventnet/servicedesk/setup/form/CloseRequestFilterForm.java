/*
 * Builds, on each Struts reset, the list of field rules for the request-closing form: a fixed set
 * of work-order field names, plus a product field when that module is enabled, followed by the
 * field aliases stored for the user's department. For each name, isFiltered looks up the
 * department's Form_Customizer row for the CloseRequest form; if one exists it adds a Filter with
 * the row's mandatory, edit and viewable flags, otherwise the caller adds an all-false Filter.
 * Both passes append to the shared fs list, which is then wrapped in the FormFilter that
 * getCloseFilter returns. The remaining properties are plain strings for closing options and the
 * save button.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.helpdesk.WorkOrderForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CloseRequestFilterForm extends WorkOrderForm
{

    /**
     * Field names checked by setDefaultFields, in the order their filters are appended; rebuilt by
     * each reset.
     */
    private ArrayList<String> defaultfields;
    /**
     * Filters collected during reset, written by isFiltered as well as by both field setters; it
     * only holds meaningful content after reset has run.
     */
    private ArrayList<Filter> fs ;
    private FormFilter closeFilter;
    /**
     * Set in reset and used by every lookup in isFiltered and setAdditionalFields.
     */
    private PersistenceRemote pr;
    private ResourceBundle bundle;
    private String saveButton;
    private String requestAge;
    private String allowFcrPopup;
    private Logger  logger;

    @Override
    public void reset(ActionMapping mapping ,HttpServletRequest request) {
        // Fresh lists on each reset, so filters from an earlier request never carry over into this
        // one.
        fs = new ArrayList<Filter>();
        defaultfields = new ArrayList<String>();
        logger =  Logger.getLogger(CloseRequestFilterForm.class.getName());
        try
        {
            // If this fails, pr stays null. The first isFiltered lookup then fails, so no
            // field is added.
            pr = ResourcesUtil.getInstance().getPersistenceRemote();
            bundle = ResourcesUtil.getInstance().getResourceBundle(request);
        }
        catch(Exception per)
        {
            logger.log(Level.SEVERE,"CloseRequestFilterForm: persistence remote could not be created #####################################");

        }
        // Twelve fixed names; with Product enabled the list has thirteen, product last, and fs
        // gets one Filter per name as long as no lookup throws.
        defaultfields.add("mode");
        defaultfields.add("level");
        defaultfields.add("group");
        defaultfields.add("technician");
        defaultfields.add("category");
        defaultfields.add("priority");
        defaultfields.add("subcategory");
        defaultfields.add("description");
        defaultfields.add("item");
        defaultfields.add("resolution");
        defaultfields.add("timespent");
		defaultfields.add("account");

        // A failure in the module check only skips the product field; the rest of reset goes on.
        try{
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Product"))
            {
                defaultfields.add("product");
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,
                    "Exception while adding field  {0} ",e);
        }

			// Defaults run first, so their filters come before the alias fields in fs.
			try
                      {
				setDefaultFields(request);
				setAdditionalFields(request);
                       }
                  catch(Exception e)
                       {
				logger.log(Level.SEVERE,"CloseRequestFilterForm: n Exception handler ######\n"+e);      
                       }
                  finally
                        {
				// Built in finally so that closeFilter is set even if getDepartmentID in
				// setAdditionalFields throws; it then holds whatever filters were added before the
				// failure.
				closeFilter = new FormFilter("CloseRequest",fs);
                                logger.log(Level.INFO,"CloseRequestFilterForm: in finally block #################################################\n");
                        }
            }


    public FormFilter getCloseFilter() {
        return closeFilter;
    }

    public void setCloseFilter(FormFilter closeFilter) {
        this.closeFilter = closeFilter;
    }

    public String getSaveButton() {
        return saveButton;
    }

    public void setSaveButton(String saveButton) {
        this.saveButton = saveButton;
    }


     /**
      * Adds one filter per ColumnAliases row stored for WorkOrder_Fields in the user's department;
      * without a department nothing is added, so the form then holds only the default fields.
      */
     public void setAdditionalFields(HttpServletRequest request) throws Exception {
    	 Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
      if(departmentID!=null){
    	 try{
    			String s = new String("WorkOrder_Fields");
    			Criteria cr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),s, QueryConstants.EQUAL);
    			Criteria departmentCrit = new Criteria(Column.getColumn("ColumnAliases", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
    			cr = cr.and(departmentCrit);
    			DataObject dobj = pr.get("ColumnAliases", cr);
     			Iterator list = dobj.getRows("ColumnAliases");
			// A lookup that throws ends this loop through the catch below, so later aliases get no
			// filter.
			while(list.hasNext())
			{
				Row r = (Row) list.next();

				String fname = (String) r.get("ALIASNAME");

				//if field is filtered then it should not be added

				if(!isFiltered(fname,request))
					fs.add(new Filter(fname,false,false,false));
			}

		}catch(Exception i){
			logger.log(Level.SEVERE,"CloseRequestFilterForm: in setAddiional Exception handler ##\n"+i);
		}
      }
      else{
			logger.log(Level.SEVERE,"Department was not set for the user hence the request closing rules were not saved");

      }
	}

     /**
      * Unlike setAdditionalFields, this has no department check: with no department, isFiltered
      * returns false for every name and each default gets an all-false Filter.
      */
     public void setDefaultFields(HttpServletRequest request) throws Exception{
		logger.log(Level.INFO,"CloseRequestFilterForm: in setdefaultFields ######################################################\n");
		try{
			int arraysize = defaultfields.size();
			for(int i=0;i<arraysize;i++)
			{
				// One try wraps the whole loop, so if a lookup throws for, say, the third name,
				// the remaining names are skipped.
				String fn = defaultfields.get(i).toString();

				//if field is filtered then it should not be added

				if(!isFiltered(fn,request))
					fs.add(new Filter(fn,false,false,false));
			}
		}catch(Exception def)
		{
			logger.log(Level.SEVERE,"CloseRequestFilterForm: in setdefault Exception handler \n"+def);
		}

	}

   /**
    * A true result means a Filter built from the customizer row has already been appended to fs
    * here, so callers must not add another; calling this outside reset also grows fs.
    */
   public Boolean isFiltered(String fieldname, HttpServletRequest request) throws Exception{

       	// Returns false with no department or no row. The caller then adds an all-false Filter.
       	Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        if(departmentID!=null){

		Criteria cr2 = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),"CloseRequest",QueryConstants.EQUAL);
		Criteria fieldPresent = cr2.and(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldname,QueryConstants.EQUAL);
		Criteria departmentCrit2 = new Criteria(Column.getColumn("Form_Customizer","DEPARTMENTID"),departmentID ,QueryConstants.EQUAL);
		fieldPresent = cr2.and(fieldPresent);
		fieldPresent = departmentCrit2.and(fieldPresent);
		logger.log(Level.FINE, "isFiltered criteria :"+fieldPresent);
		try{
		DataObject dobj2 = pr.get("Form_Customizer",fieldPresent);
		Row fieldRow = dobj2.getRow("Form_Customizer");
		if(fieldRow == null)
			return false;

		// The row's MANDATORY, EDIT and VIEWABLE columns are cast straight to Boolean and passed
		// in that order to the Filter constructor.
		fs.add(new Filter(fieldname,(Boolean) fieldRow.get("MANDATORY"), (Boolean) fieldRow.get("EDIT"), (Boolean) fieldRow.get("VIEWABLE")));
		return true;
		}catch(Exception ex){
		logger.log(Level.SEVERE,"CloseRequestFilterForm: in isFiltered Exception handler ##\n"+ex);
			// Rethrown so that the calling loop's catch ends that pass.
			throw ex;
		}
        }
        else{
		logger.log(Level.SEVERE,"Department was not set for the user hence the request closing rules were not saved");
		return false;
        }
	}
    
    /**
     * The closing-option properties below are stored as submitted strings; this form neither
     * parses nor checks them.
     */
    public String getRequestAge() {
        return requestAge;
    }

    public void setRequestAge(String requestAge) {
        this.requestAge = requestAge;
    }
    
    private String autoClose = null;   
    private String contactClose;
    
    public String getAutoClose() {
        return autoClose;
    }

    public void setAutoClose(String autoClose) {
        this.autoClose = autoClose;
    }

    public String getContactClose() {
        return contactClose;
    }

    public void setContactClose(String contactClose) {
        this.contactClose = contactClose;
    }

    public String getAllowFcrPopup() {
        return allowFcrPopup;
    }

    public void setAllowFcrPopup(String allowFcrPopup) {
        this.allowFcrPopup = allowFcrPopup;
    }

   
}
