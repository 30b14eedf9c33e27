/*
 * Builds the work order form's per-field permission list on each reset. Each default field name,
 * and then each column alias of the user's department, is looked up in Form_Customizer with one
 * query per field. A field with a stored row gets its stored MANDATORY, EDIT and VIEWABLE flags,
 * and isFiltered adds that filter itself. Any other field gets not mandatory, editable and
 * viewable. All field methods append to the shared list fs, which reset creates first and wraps
 * into filterForm last, so the field methods depend on reset having set fs and pr.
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

/**
 * Same field-permission scheme as ReqFieldPermissionsForm, but uncustomized fields default to
 * editable and viewable, not mandatory, and the list is wrapped in a filter named WorkOrder.
 */
public class SaveFilterForm extends WorkOrderForm{

	private static final long serialVersionUID = 1L;
	/**
	 * The order of names here sets the order of the default entries in fs.
	 */
	private ArrayList default_fields;
	private ArrayList fs;
	private FormFilter filterForm;
	private PersistenceRemote pr ;
	private ResourceBundle bundle;
	private String saveButton;
	private String savePreviewButton;
	private Logger logger;
	/**
	 * Rebuilds fs from scratch on each call; default fields are added before additional ones.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request){
		fs = new ArrayList();
		default_fields = new ArrayList();
		logger=Logger.getLogger(SaveFilterForm.class.getName());
		try {
			// A failure here is only logged. With pr null, every lookup later throws, so no filter
			// is added and filterForm wraps an empty list.
			pr = ResourcesUtil.getInstance().getPersistenceRemote();
                        bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		}catch(Exception per){logger.log(Level.SEVERE,"SaveFilterForm: persistence remote could not be created #####################################");}


		// Names are matched exactly against FIELD_NAME, with no case change, so a customizer row
		// must use the same spelling, for example subcategory in lower case.
		default_fields.add(new String ("status")); 
		default_fields.add(new String ("mode")); 
		default_fields.add(new String ("level")); 
		default_fields.add(new String ("technician")); 
		default_fields.add(new String ("group")); 
		default_fields.add(new String ("name"));
		default_fields.add(new String ("prodId"));
		default_fields.add(new String ("contactno"));
		default_fields.add(new String ("department"));
		default_fields.add(new String ("category"));
		default_fields.add(new String ("priority"));
		default_fields.add(new String ("title"));
		default_fields.add(new String ("description"));
		default_fields.add(new String ("subcategory"));
		default_fields.add(new String ("item"));
		

		// Default fields run first so their filters lead fs. A failure that stops the default loop
		// does not stop the additional fields, because setDefaultFields catches it.
		try{
			setDefaultFields(request);
			setAdditionalFields(request);
		} catch( Exception e){ 
			logger.log(Level.SEVERE,"SaveFilterForm: n Exception handler ######\n" +e);
			} finally {
			   // In finally so filterForm is always rebuilt, holding whatever filters were added
			   // before any failure.
			   filterForm = new FormFilter("WorkOrder",fs);
			   logger.log(Level.INFO,"SaveFilterForm: in finally block #################################################\n");
			}
	}

  	public FormFilter getFilterForm(){
		return filterForm;
	}

	public void setFilterForm(FormFilter filterForm){
		this.filterForm =  filterForm;
	}

	public String getSavePreviewButton(){
		return (savePreviewButton);
	}

	public void setSavePreviewButton(String savePreviewButton){
		this.savePreviewButton = savePreviewButton;
	}

	public String getSaveButton(){
		return (saveButton);
	}

	public void setSaveButton(String saveButton){
		this.saveButton = saveButton;
	}
	
	/**
	 * Uses ALIASNAME as stored, with no lower-casing. Without a department nothing is added and
	 * nothing is logged.
	 */
	public void setAdditionalFields(HttpServletRequest request) throws Exception {
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		if(departmentID!=null){
		try{
				String s = new String("WorkOrder_Fields");
				Criteria cr = new Criteria(new Column("ColumnAliases", "TABLENAME"), s, QueryConstants.EQUAL);
				Criteria departmentCrit = new Criteria( new Column("ColumnAliases", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
				cr = cr.and(departmentCrit);
				DataObject dobj = pr.get("ColumnAliases",cr);
				Iterator list = dobj.getRows("ColumnAliases");
				while(list.hasNext()){
					Row r = (Row)list.next();
					String fname = (String)r.get("ALIASNAME");
					// True means isFiltered has already appended this field's stored filter, so
					// continuing avoids a second entry for the same field.
					if(isFiltered(fname,departmentID)){
						continue;
					}
					fs.add(new Filter(fname,Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(true)));
				}
			}catch(Exception i){logger.log(Level.SEVERE,"SaveFilterForm: in setAddiional Exception handler ##\n" +i);}
		}
	}
 
	public void setDefaultFields(HttpServletRequest request) throws Exception {
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		logger.log(Level.INFO,"SaveFilterForm: in setdefaultFields ######################################################\n");
		try {
			int arraysize = default_fields.size();
			// A RuntimeException from isFiltered ends this loop in the catch below. If the lookup
			// for technician, the fourth name, fails, then status, mode and level keep their
			// filters and the remaining eleven names get none.
			for(int i=0;i<arraysize;i++){
				String fn = default_fields.get(i).toString();
				if(!isFiltered(fn,departmentID)){
					fs.add(new Filter(fn,Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(true)));
				}
			}
		} catch(Exception def) { logger.log(Level.SEVERE,"SaveFilterForm: in setdefault Exception handler \n" +def);}
	}

	// When the field is customized, its stored permissions are added to fs and true is returned
	public Boolean isFiltered(String fieldname, Long departmentID){
		// The criteria are FORM_NAME WorkOrder, this field name and the given department.
		// departmentID is passed on unchecked.
		Criteria cr2 = new Criteria(new Column("Form_Customizer","FORM_NAME"),"WorkOrder",QueryConstants.EQUAL);
		Criteria fieldPresent = cr2.and(new Column("Form_Customizer","FIELD_NAME"),fieldname,QueryConstants.EQUAL);
		Criteria departmentCrit = new Criteria( new Column("Form_Customizer", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		fieldPresent= fieldPresent.and(departmentCrit);
		try{
			DataObject dobj2=pr.get("Form_Customizer",fieldPresent);
			// No matching row gives null here, so the field gets the default flags.
			Row fieldRow = dobj2.getRow("Form_Customizer");
			if(fieldRow == null){
				return false;
			}
			Boolean man = (Boolean)fieldRow.get("MANDATORY");
			Boolean edit = (Boolean)fieldRow.get("EDIT");
			Boolean view = (Boolean)fieldRow.get("VIEWABLE");
			// The stored Boolean flags are used as read, so the field keeps exactly its customized
			// permissions instead of the defaults.
			fs.add(new Filter(fieldname,man,edit,view));
			return true;
		}catch(Exception ex){logger.log(Level.SEVERE,"SaveFilterForm: in isFiltered Exception handler ##\n" +ex);
		// Rethrowing instead of returning false stops the caller's loop. Otherwise a failed lookup
		// would silently give the field the default editable and viewable flags.
		throw new RuntimeException(ex);}
	}
}
