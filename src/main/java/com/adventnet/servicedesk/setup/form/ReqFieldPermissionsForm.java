/*
 * Builds, on each reset, the list of field permission filters for the department's WorkOrder form
 * and wraps it in closeFilter. reset first gets the persistence handle, the department ID and that
 * department's Form_Customizer rows for "WorkOrder". It then walks sixteen built-in field names,
 * followed by the department's WorkOrder_Fields column names from ColumnAliases. For each name,
 * isFiltered looks for a stored customization and adds its flags when one exists; otherwise the
 * caller adds a Filter with all three flags false. formDO and departmentID must be loaded before
 * the field walks, because isFiltered reads both fields.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ReqFieldPermissionsForm extends ActionForm {
    /**
     * Built-in field names walked by setDefaultFields, in list order, which is also the order
     * their filters enter fs.
     */
    private ArrayList<String> defaultfields;
    /**
     * Filters collected during reset, one per walked field name. Only reset replaces this list, so
     * calling setDefaultFields or setAdditionalFields again would append a second entry for every
     * field.
     */
    private ArrayList<Filter> fs;
    private FormFilter closeFilter;
    /**
     * Set in reset. If getting it fails it stays null, the later pr.get calls throw, and their
     * catch blocks log the error instead.
     */
    private PersistenceRemote pr;
    private ResourceBundle bundle;
    private String saveButton;
    @SuppressWarnings("unused")
    private String requestAge;
    private Logger logger;
    /**
     * Department of the current request, set in reset. isFiltered checks this field, not the local
     * copy in setAdditionalFields.
     */
    private Long departmentID;
    /**
     * Every Form_Customizer row of the department's WorkOrder form, loaded once in reset so
     * isFiltered can search it in memory for each field instead of querying per field.
     */
    private DataObject formDO = null;
    private String save;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Fresh lists on every reset, so filters from a previous request are not carried over.
        fs = new ArrayList<Filter>();
        defaultfields =  new ArrayList<String>();
        logger = Logger.getLogger(CloseRequestFilterForm.class.getName());
        try {
            pr = ResourcesUtil.getInstance().getPersistenceRemote();
            bundle = ResourcesUtil.getInstance().getResourceBundle(request);
        } catch (Exception per) {
            logger.log(Level.SEVERE,
                "ReqFieldPermissionsForm: persistence remote could not be created #####################################");
        }


        defaultfields.add("status");
        defaultfields.add("mode");
        defaultfields.add("level");
        defaultfields.add("priority");
        defaultfields.add("group");
        defaultfields.add("technician");
        defaultfields.add("product");
        defaultfields.add("category");
        defaultfields.add("subCategory");
        defaultfields.add("item");
        defaultfields.add("createddate");
        defaultfields.add("duedate");
        defaultfields.add("respondeddate");
        defaultfields.add("completeddate");
        defaultfields.add("timeelapsed");
        defaultfields.add("responseduebytime");

        try {
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            // The form-name and department criteria are ANDed, so only rows for form "WorkOrder"
            // in this department are fetched.
            Criteria cr2 = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder", QueryConstants.EQUAL);
            Criteria departmentCrit = new Criteria(Column.getColumn("Form_Customizer", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            cr2 = cr2.and(departmentCrit);
            logger.log(Level.INFO, "formDO cr2 :" + cr2);
            formDO = pr.get("Form_Customizer", cr2);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting FORM_CUSTOMIZER DataObject ######\n" +e);
        }

        try {
            // Built-in fields run before the department's extra columns, so their filters come
            // first in fs.
            setDefaultFields(request);
            setAdditionalFields(request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CloseRequestFilterForm: n Exception handler ######\n" + e);
        } finally {
            // In finally, so closeFilter is always rebuilt from whatever fs holds, even when the
            // walks throw part way.
            closeFilter = new FormFilter("CloseRequest",fs);
            logger.log(Level.INFO, "CloseRequestFilterForm: in finally block #################################################\n");
        }
    }

    public FormFilter getCloseFilter() {
        return closeFilter;
    }

    public void setCloseFilter(FormFilter closeFilter) {
        this.closeFilter = closeFilter;
    }

    /**
     * Adds one filter per ColumnAliases row registered for table WorkOrder_Fields in the
     * department. With no department nothing is added and an error is logged.
     */
    public void setAdditionalFields(HttpServletRequest request) throws Exception {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        if (departmentID != null) {
            try {
                String s = new String("WorkOrder_Fields");
                Criteria cr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), s, QueryConstants.EQUAL);
                Criteria departmentCrit = new Criteria( Column.getColumn("ColumnAliases", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                cr = cr.and(departmentCrit);
                DataObject dobj = pr.get("ColumnAliases", cr);
                Iterator list = dobj.getRows("ColumnAliases");
                while (list.hasNext()) {
                        Row r = (Row) list.next();
                        String fname = (String) r.get("COLUMNNAME");
                        // Lowercased before the lookup, so isFiltered must find a lowercase
                        // FIELD_NAME. The built-in names are passed with their own case, such as
                        // subCategory.
                        fname = fname.toLowerCase();                         
                        if(isFiltered(fname,request)){
                                continue;
                        }
                                                                            
                        // Reached only when isFiltered found no customization and added nothing,
                        // so each column enters fs once.
                        fs.add(new Filter(fname, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false)));
                }
            } catch (Exception i) {
                logger.log(Level.SEVERE, "CloseRequestFilterForm: in setAddiional Exception handler ##\n" +i);
            }
        } else {
            logger.log(Level.SEVERE, "Department was not set for the user hence the request closing rules were not saved");
        }
    }

    public void setDefaultFields(HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "CloseRequestFilterForm: in setdefaultFields ######################################################\n");
        try {
            int arraysize = defaultfields.size();
            // Example: if Form_Customizer has a "priority" row with MANDATORY true, EDIT false and
            // VIEWABLE true, fs gets Filter("priority", true, false, true), while "mode" with no
            // row gets Filter("mode", false, false, false).
            for (int i=0;i<arraysize;i++) {
                    String fn = defaultfields.get(i).toString();
                    if (!isFiltered(fn,request)) {
                            fs.add(new Filter(fn, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false)));
                    }
            }
        } catch (Exception def) {
            logger.log(Level.SEVERE, "CloseRequestFilterForm: in setdefault Exception handler \n" +def);
        }
    }

    // When the field is customized, its stored permissions are added to fs and true is returned
    public Boolean isFiltered(String fieldname, HttpServletRequest request) throws Exception {
        // Without a department or loaded form rows nothing is looked up and false is returned, so
        // every field falls back to all-false flags.
        if (departmentID != null && formDO != null) {
            Criteria fieldPresent = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldname, QueryConstants.EQUAL);
            logger.log(Level.FINE, "isFiltered criteria :" + fieldPresent);
            try {
                // Searches the rows already held in formDO; a null row means the field has no
                // customization.
                Row fieldRow = formDO.getRow("Form_Customizer", fieldPresent);
                logger.log(Level.FINE,"fieldRow :" + fieldRow);
                if (fieldRow == null) {
                    return false;
                }
                // The three columns are cast to Boolean. If one holds another type, the cast
                // throws, the catch below returns false, and the caller then adds the all-false
                // filter.
                fs.add(new Filter(fieldname, (Boolean) fieldRow.get("MANDATORY"), (Boolean) fieldRow.get("EDIT"), (Boolean) fieldRow.get("VIEWABLE")));
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "CloseRequestFilterForm: in isFiltered Exception handler ##\n" +ex);
                return false;
            }
            return true;}else {
         logger.log(Level.SEVERE, "Department was not set for the user hence the request closing rules were not saved");
        return false;
    }
 }

	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}
}
