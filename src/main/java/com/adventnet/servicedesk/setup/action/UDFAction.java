/*
 * Struts action behind the admin screens for additional fields of several modules: it lists them,
 * re-sorts the list, loads one field into the form for editing, saves edits, deletes fields and
 * adds new ones. execute reads the "action" request parameter and resolves the module key from it,
 * the form or the "module" parameter. It then picks the department and dispatches to one helper,
 * and each return forwards to udfPage, udfListPage or addNewUDF. modNameVsTables is refilled at
 * the start of every execute and read by the helpers, so they depend on execute having filled it
 * first. Adds and deletes share one static lock, and edits and adds write inside a user
 * transaction that is rolled back on failure.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.form.UDFForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DynamicColumnUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UDFAction extends Action {

    private static Logger logger = Logger.getLogger(UDFAction.class.getName());
    /**
     * Display value of the field type that marks a pick list; compared with the form's field type
     * to decide whether UDF_PickListValues rows are read, deleted or written.
     */
    private static final String PICK_LIST = "Pick List";
    /**
     * Maps each module key (such as "product") to the table name of its field definitions (such as
     * "Product_Fields"); a lookup with any other key returns null. Filled in execute rather than
     * the constructor, and held per Action instance.
     */
    private Properties modNameVsTables = new Properties();
    /**
     * Static monitor shared by every instance; the add and delete branches of execute synchronize
     * on it, so within this class at most one add or delete runs at a time.
     */
    private static String syncUDFActions = "Sync";
    private ServiceDeskUtil sdUtil = null;

    public UDFAction() throws Exception {
        this.sdUtil = ServiceDeskUtil.getInstance();
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside UDFAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        UDFForm f = (UDFForm) form;
        String action = request.getParameter("action");
        logger.log(Level.INFO, "Action is " + action);
        String submit = f.getSubmit();
        logger.log(Level.INFO, "Submit for UDF : {0}", submit);
        // Refilled on every request; setting the same keys again changes nothing, and the helpers
        // called below read this map, so it has to be populated before any dispatch.
        modNameVsTables.setProperty("requests", "WorkOrder_Fields");
        modNameVsTables.setProperty("timeEntry", "TimeEntry_Fields");
        modNameVsTables.setProperty("product", "Product_Fields");
        modNameVsTables.setProperty("account", "Customer_Fields");
        modNameVsTables.setProperty("sales", "Sales_Fields");
        modNameVsTables.setProperty("contact", "Requester_Fields");
        modNameVsTables.setProperty("supportrep", "Technician_Fields");
        modNameVsTables.setProperty("globalContact", "GlobalContact_Fields");
        modNameVsTables.setProperty("globalSupportRep", "GlobalSupportRep_Fields");
        modNameVsTables.setProperty("globalAccount", "GlobalAccount_Fields");
        modNameVsTables.setProperty("solution", "Solution_Fields");

        // Empty vector used to reset the form's list values so a pick list from an earlier request
        // is not shown; the edit branch instead keeps the values setUDFValues loaded.
        Vector dummyVector = new Vector();
        String module = null;
        String task = null;
        // The pop-up for a new field always targets the request module and returns before any
        // department lookup or list loading.
        if ("openAndNewUDFPopUp".equals(action)) {
            module = "requests";
            request.setAttribute("module", module);
            f.setModule(module);
            f.setListvalues(dummyVector);
            return mapping.findForward("addNewUDF");
        }

        // Each show action fixes both the module key and the task attribute for the page; the
        // three global modules also set the globalUDF attribute. Any other action leaves module
        // and task null here.
        if ("showReqCustomFields".equals(action)) {
            module = "requests";
            task = "reqUDF";
        } else if ("showTimeEntryUDF".equals(action)) {
            module = "timeEntry";
            task = "TimeEntryUDF";
        } else if ("showProductUDF".equals(action)) {
            module = "product";
            task = "productUDF";
        } else if ("showCustomerUDF".equals(action)) {
            module = "account";
            task = "customerUDF";
        } else if ("showSalesUDF".equals(action)) {
            module = "sales";
            task = "salesUDF";
        } else if ("showRequesterUDF".equals(action)) {
            module = "contact";
            task = "requesterUDF";
        } else if ("showTechUDF".equals(action)) {
            module = "supportrep";
            task = "techUDF";
        } else if ("showGlobalContactUDF".equals(action)) {
            module = "globalContact";
            task = "globalContactUDF";
            request.setAttribute("globalUDF", "globalUDF");
        } else if ("showGlobalSupportRepUDF".equals(action)) {
            module = "globalSupportRep";
            task = "globalSupportRepUDF";
            request.setAttribute("globalUDF", "globalUDF");
        } else if ("showGlobalAccountUDF".equals(action)) {
            module = "globalAccount";
            task = "globalAccountUDF";
            request.setAttribute("globalUDF", "globalUDF");
        } else if ("showSolutionUDF".equals(action)) {
            module = "solution";
            task = "solutionUDF";
        }

        // Module falls back first to the form's module, then to the "module" request parameter;
        // e.g. action "orderby" with a null form module and parameter "sales" ends with "sales".
        // If all are null, module stays null and the table lookups below return null.
        module = (module == null) ? f.getModule() : module;
        module = (module != null) ? module : request.getParameter("module");
        logger.log(Level.INFO, "Module for UDF : {0}", module);

        // field and global only feed the log and error-log messages; field starts as "Request", so
        // a null or unknown module is reported as Request.
        String errorType = "Success";
        String field = "Request";
        String global = "";
        if ("timeEntry".equals(module)) {
            field = "Time Entry";
        } else if ("product".equals(module)) {
            field = "Product";
        } else if ("account".equals(module)) {
            field = "Account";
        } else if ("sales".equals(module)) {
            field = "Sales";
        } else if ("contact".equals(module)) {
            field = "Contact";
        } else if ("supportrep".equals(module)) {
            field = "Support Rep";
        } else if ("globalSupportRep".equals(module)) {
            field = "Support Rep";
            global = "Global";
        } else if ("globalContact".equals(module)) {
            field = "Contact";
            global = "Global";
        } else if ("globalAccount".equals(module)) {
            field = "Account";
            global = "Global";
        } else if ("solution".equals(module)) {
            field = "Solution";
        }
        Long departmentID = null;
        // The three global modules use the department from getSCPConfigDeptID; every other module
        // uses the department of the current request.
        if ("globalContact".equals(module) || "globalSupportRep".equals(module) || "globalAccount".equals(module)) {
            departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        } else {
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        }

        // Any action containing "show" lands here, not only the ones matched above; for an
        // unmatched one task stays null and module comes from the fallbacks.
        if (action != null && (action.indexOf("show") >= 0)) {
            request.setAttribute("module", module);
            request.setAttribute("task", task);
            f.setModule(module);
            f.setListvalues(dummyVector);
            setForUDF(request, departmentID, module);
            return mapping.findForward("udfPage");
        } else if ("orderby".equals(action)) {
            f.setListvalues(dummyVector);
            f.setModule(module);
            request.setAttribute("module", module);
            setForUDFOrder(request, departmentID, module);
            return mapping.findForward("udfListPage");
        } else if ("editUDFColumn".equals(action)) {
            setUDFValues(f, departmentID, request, modNameVsTables);
            setForUDF(request, departmentID, module);
            return mapping.findForward("udfListPage");
        } else if ("updateUDFColumn".equals(action)) {
            updateUDFValue(f, departmentID, request, modNameVsTables);
            f.setListvalues(dummyVector);
            setForUDF(request, departmentID, module);
            return mapping.findForward("udfListPage");
        } else if ("deleteUDFColumn".equals(action)) {
            // typeInfo stays 1 unless deleteUDFColumn returns normally, when it becomes 2; the
            // error log below records whichever value was reached.
            int typeInfo = 1;
            String cause = "Not Defined";
            String fieldName = null;
            String columnAliasIDStr = null;
            try {
                // A missing or non-numeric columnAliasID makes new Long throw
                // NumberFormatException, which the outer catch reports as a failed delete with
                // nothing removed.
                columnAliasIDStr = request.getParameter("columnAliasID");
                Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASID"), new Long(columnAliasIDStr), QueryConstants.EQUAL);
                // Reads the alias name only so the error log can name the deleted field; if
                // several rows match, the last one read wins, and a query error is only logged,
                // leaving fieldName null without stopping the delete.
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("ColumnAliases"));
                sqi.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASID"));
                sqi.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
                sqi.setCriteria(crit);
                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = relapi.getConnection();
                try {
                    try {
                        DataSet ds = relapi.executeQuery(sqi, conn);
                        while (ds.next()) {
                            fieldName = (String) ds.getValue(2);
                        }
                        ds.close();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while getting category name   {0}", e);
                    }

                } finally {
                    // The connection is closed in finally even when the query fails; a failure
                    // while closing is only logged.
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}", e);
                    }
                }
                // The delete uses the module from the request parameter, replacing the one
                // resolved above, and that value is also what the page and form receive
                // afterwards.
                module = request.getParameter("module");
                // Holding the shared lock keeps a delete from interleaving with an add, which
                // obtains a free column name and writes it under the same lock.
                synchronized (syncUDFActions) {
                    deleteUDFColumn(module, new Long(columnAliasIDStr), departmentID);
                    typeInfo = 2;
                }
                logger.log(Level.INFO, "Column deleted successfully ");
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
            } catch (Exception e) {
                cause = e.toString();
                errorType = "Exception";
                logger.log(Level.SEVERE, "Column cannot be deleted " + e);
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")), true);
            }
            request.setAttribute("errorType", errorType);
            f.setListvalues(dummyVector);
            request.setAttribute("module", module);
            f.setModule(module);
            setForUDF(request, departmentID, module);
            // Error-log entry for the delete: id and name identify the field, probCause holds the
            // exception text or "Not Defined", and operation is 3 here against 1 in the add
            // branch.
            HashMap<String, Object> errMsgMap = new HashMap();
            errMsgMap.put("id", columnAliasIDStr);
            errMsgMap.put("name", fieldName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", field + " - Additional Fields");
            errMsgMap.put("global", global);
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("udfListPage");
        } else if (module != null && !"".equals(module) && submit != null) {
            HashMap<String, Object> errMsgMap = new HashMap();
            synchronized (syncUDFActions) {
                addUDFColumn(module, f, departmentID, request, errMsgMap);
            }
            f.setListvalues(dummyVector);
            request.setAttribute("module", module);
            f.setModule(module);
            logger.log(Level.INFO, "global  isss   " + global);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", field + " - Additional Fields");
            errMsgMap.put("global", global);
            // addUDFColumn puts probCause only for the column-limit warning, so every other
            // outcome is logged as "Not Defined".
            String cause = (String) errMsgMap.get("probCause");
            cause = (cause == null) ? "Not Defined" : cause;
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 1);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            // When the add came from a request template, the user goes back to the add pop-up and
            // the list rebuild below is skipped.
            String from = request.getParameter("from");
            if ("requestTemplate".equals(from)) {
                return mapping.findForward("addNewUDF");
            }
        }
        // Reached when no branch above returned, including a plain add and a request with a null
        // action and no submit; it rebuilds the list for the resolved module.
        setForUDF(request, departmentID, module);
        return mapping.findForward("udfListPage");
    }

    /**
     * Saves the form's edits to the ColumnAliases row picked by the columnAliasID parameter in the
     * department's DataObject. Pick list values are replaced, not merged: every UDF_PickListValues
     * row for this table, column and department is deleted, and if the new type is a pick list the
     * submitted list is inserted again, so switching away from a pick list leaves none. With a
     * missing department, ID, module or table, or no matching row, nothing is saved but a system
     * log entry is still written.
     */
    private void updateUDFValue(UDFForm f, Long departmentID, HttpServletRequest request, Properties modNameVsTables) throws Exception {
        String cause = "Not Defined";
        String module = f.getModule();
        String field = "Request";
        String global = "";
        if ("timeEntry".equals(module)) {
            field = "Time Entry";
        } else if ("product".equals(module)) {
            field = "Product";
        } else if ("account".equals(module)) {
            field = "Account";
        } else if ("sales".equals(module)) {
            field = "Sales";
        } else if ("contact".equals(module)) {
            field = "Contact";
        } else if ("supportrep".equals(module)) {
            field = "Support Rep";
        } else if ("globalSupportRep".equals(module)) {
            field = "Support Rep";
            global = "Global";
        } else if ("globalContact".equals(module)) {
            field = "Contact";
            global = "Global";
        } else if ("globalAccount".equals(module)) {
            field = "Account";
            global = "Global";
        } else if ("solution".equals(module)) {
            field = "Solution";
        }
        String errorType = "Success";
        StringBuffer errMsg = new StringBuffer();
        // Text for the system log, built as the row is read; it is logged whether or not the save
        // succeeds.
        errMsg.append(global + " " + field + " - Additional field fields update information: <br/>");
            try {
                String columnAliasIDStr = request.getParameter("columnAliasID");
                f.setModule(module);
                // module comes from the form, so the table lookup depends on the form carrying it;
                // an unknown key gives null and skips the update.
                String tableName = modNameVsTables.getProperty(module);
                if (departmentID != null && columnAliasIDStr != null && module != null && tableName != null) {
                    request.setAttribute("module", module);
                    DataObject columnAliasDO = ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID);
                    Criteria ct1 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASID"), new Long(columnAliasIDStr), QueryConstants.EQUAL);
                    Row r = columnAliasDO.getRow("ColumnAliases", ct1);
                    if (r != null) {
                        String columnName = (String) r.get("COLUMNNAME");
                        String oldAliasName = (String) r.get("ALIASNAME");
                        // Old values are turned into "" so later use never meets null; of them
                        // only oldDefaultVal is compared below.
                        oldAliasName = (oldAliasName == null) ? "" : oldAliasName;

                        String oldFieldType = (String) r.get("FIELD_TYPE");
                        oldFieldType = (oldFieldType == null) ? "" : oldFieldType;

                        String oldDefaultVal = (String) r.get("DEFAULT_VALUE");
                        oldDefaultVal = (oldDefaultVal == null) ? "" : oldDefaultVal;

                        String oldDesc = (String) r.get("COLUMNDESC");
                        oldDesc = (oldDesc == null) ? "" : oldDesc;

                        // Matches every pick list value of this field in this department; used
                        // below to clear them before the new list is written.
                        Criteria delCrit = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
                        delCrit = delCrit.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL));
                        delCrit = delCrit.and(new Criteria(Column.getColumn("UDF_PickListValues", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));//No i18n

                        String aliasName = f.getAliasName();
                        String fieldType = f.getFieldType();
                        String defaultValue = f.getDefaultValue();
                        String desc = f.getDesc();
                        boolean isPII = f.getIsPII();
                        boolean isEncrypted = f.getIsEncrypted();

                        errMsg.append("field name - " + aliasName);
                        errMsg.append("<br/>field type - " + fieldType);
                        errMsg.append("<br/>description - " + desc);
                        // The default value is logged only when it changed and is not empty; e.g.
                        // old "5" and new "5" log nothing, old "5" and new "7" log "7".
                        if (!oldDefaultVal.equals(defaultValue) && !"".equals(defaultValue)) {
                            errMsg.append("<br/>default value - " + defaultValue);
                        }
                        // For a pick list the default comes from the selected list entry, not the
                        // default value box; a null fieldType throws here and ends in the generic
                        // failure path.
                        if (fieldType.equals(PICK_LIST)) {
                            defaultValue = f.getListselected();
                            errMsg.append("pick list default value - " + defaultValue);
                        }
                        errMsg.append("<br/><br/updated.");

                        r.set("ALIASNAME", aliasName);
                        r.set("FIELD_TYPE", fieldType);
                        r.set("IS_PII", isPII);
                        r.set("IS_ENCRYPTED", isEncrypted);
                        // MODULE is filled only on rows that lack one, and only for the Request,
                        // Account and Sales labels (global accounts share the Account label); for
                        // other modules dbModule stays null and null is written back.
                        String dbModule = (String) r.get("MODULE");
                        if (dbModule == null) {
                            if ("Request".equals(field)) {
                                dbModule = "REQUEST";
                            } else if ("Account".equals(field)) {
                                dbModule = "ACCOUNT";
                            } else if ("Sales".equals(field)) {
                                dbModule = "SALES";
                            }
                            r.set("MODULE", dbModule);
                        }
                        // A null description is stored as "" while a null default value is stored
                        // as null.
                        if(desc!=null)
                            r.set("COLUMNDESC", desc);
                        else
                            r.set("COLUMNDESC", "");
                        if (defaultValue != null) {
                            r.set("DEFAULT_VALUE", defaultValue);
                        } else {
                            r.set("DEFAULT_VALUE", null);
                        }

                        // The delete, the row update and the pick list inserts all run between
                        // begin and commit; any exception skips the commit and the catch blocks
                        // roll back.
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        //delete previous list value first
                        logger.log(Level.INFO, "delCrit :::::: " + delCrit);
                        // Deleting first means the re-inserted list holds exactly the submitted
                        // values, with no leftovers from the previous list.
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(delCrit);

                        columnAliasDO.updateRow(r);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(columnAliasDO);
                        if (fieldType.equals(PICK_LIST)) {
                            String str = f.getListvaluesstr();
                            // e.g. "Low#$#High" becomes ["Low", "High"], one UDF_PickListValues
                            // row each.
                            Vector list = tokenize(str);
                            insertPickListRecord(list, tableName, columnName, request, departmentID);
                        }

                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
                    }
                }
            } catch (ServiceDeskException sde) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update Additional Field.");
                Hashtable<String, String> ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
                com.adventnet.servicedesk.admin.util.AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.INFO, "ServiceDeskException while updating the category.", sde);
                errorType = "Exception";
                cause = sde.toString();
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update Additional Field.");
                logger.log(Level.SEVERE, " Exception while setting the Request Additional Fields Value."+e);
                e.printStackTrace();
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")), true);
                errorType = "Exception";
                cause = e.toString();
            }
        // errorType is published for the page in every outcome, and the system log uses "Not
        // Defined" or the exception text as the cause.
        request.setAttribute("errorType", errorType);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", field + " - Additional Fileds", errMsg.toString(), cause, 2, 2);
    }

    /**
     * Loads one field definition into the form for editing, chosen by the columnAliasID and module
     * request parameters. The data type is derived from the field type, and for a pick list the
     * stored values are loaded into the form's list while the stored default moves to
     * listselected. Any exception, a non-numeric ID included, is logged and becomes a failure
     * message with errorType "Exception"; the caller still renders the list.
     */
    private void setUDFValues(UDFForm f, Long departmentID, HttpServletRequest request, Properties modNameVsTables) throws Exception {
        String errorType = "Success";
            try {
                Vector aliasVect = null;
                Vector pickListData = new Vector();
                String columnAliasIDStr = request.getParameter("columnAliasID");
                String module = request.getParameter("module");
                request.setAttribute("module", module);
                if (departmentID != null && columnAliasIDStr != null && module != null) {
                    DataObject columnAliasDO = ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID);
                    Criteria ct1 = new Criteria(new Column("ColumnAliases", "COLUMNALIASID"), new Long(columnAliasIDStr), QueryConstants.EQUAL);

                    Row r = columnAliasDO.getRow("ColumnAliases", ct1);
                    logger.log(Level.INFO, "Inside setUDFValues r  " + r);
                    if (r != null) {
                        Long columnAliasID = (Long) r.get("COLUMNALIASID");
                        String fieldType = (String) r.get("FIELD_TYPE");
                        String columnName = (String) r.get("COLUMNNAME");
                        String tableName = (String) r.get("TABLENAME");
                        // Unboxing throws if IS_PII or IS_ENCRYPTED is null, which ends in the
                        // catch below and skips the rest of the form fill.
                        boolean isPII = (Boolean) r.get("IS_PII");
                        boolean isEncrypted = (Boolean) r.get("IS_ENCRYPTED");

                        f.setColumnName(columnName);
                        f.setAliasName((String) r.get("ALIASNAME"));
                        f.setFieldType(fieldType);
                        f.setDesc((String) r.get("COLUMNDESC"));
                        f.setDefaultValue((String) r.get("DEFAULT_VALUE"));
                        f.setModule(module);
                        f.setColumnAliasID(columnAliasID.toString());
                        f.setIsPII(isPII);
                        f.setIsEncrypted(isEncrypted);

                        // Maps the display type to a storage type: "Numeric Field" gives LONG,
                        // "Date/Time Field" gives DATE, and any other type, pick lists included,
                        // gives CHAR.
                        String dataType = "CHAR";
                        if (fieldType.equals("Numeric Field")) {
                            dataType = "LONG";
                        } else if (fieldType.equals("Date/Time Field")) {
                            dataType = "DATE";
                        }
                        f.setDataType(dataType);
                        if (fieldType.equals(PICK_LIST)) {
                            // Values are selected by table, department and column, and the VALUE
                            // column is collected into the vector shown in the form.
                            Criteria cri1 = new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
                            Criteria cri2 = new Criteria(new Column("UDF_PickListValues", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);//No i18n
                            Criteria cri3 = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL);//No i18n
                            Criteria cri = cri1.and(cri2).and(cri3);
                            pickListData = (Vector) DBUtilities.getInstance().getResultVector("UDF_PickListValues", cri, "VALUE");
                            // The pick list's stored default is shown as the selected entry, and
                            // the plain default box is cleared so it does not repeat it.
                            f.setListselected((String) r.get("DEFAULT_VALUE"));
                            f.setDefaultValue("");

                        }
                        request.setAttribute("columnName", columnName);
                        request.setAttribute("columnAliasIDStr", columnAliasIDStr);
                    }
                }
                // Runs even when no row was found, leaving the form with an empty list in that
                // case.
                f.setListvalues(pickListData);
                f.setModule(module);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting the Request Additional Fields Value."+e);
                e.printStackTrace();
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.customfields.listview.failure"), false);
                errorType = "Exception";
                request.setAttribute("errorType", errorType);
            }
    }

    // pick list values arrive joined by the "#$#" separator
    private Vector tokenize(String str) {
        // The separator is a regex, so "$" is escaped; "a#$#b#$#c" gives three items, trailing
        // empty pieces are dropped by split, an empty string gives one empty item, and a null str
        // throws NullPointerException into the caller's catch.
        String[] args = str.split("#\\$#");
        Vector list = new Vector();
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                list.add(args[i]);
            }

        }
        return list;

    }

    /**
     * Inserts one UDF_PickListValues row per list entry, keyed by table, column, value and
     * department. A failed insert is logged and reported but does not stop the loop, so the
     * remaining entries are still tried; the result is "Exception" if any insert failed, else
     * "Success". Repeated entries are passed to insertRecord as given.
     */
    private String insertPickListRecord(Vector list, String tableName, String columnName, HttpServletRequest request, Long departmentID) throws Exception {
        String errorType = "Success";
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String value = (String) list.get(i);
            Hashtable hash = new Hashtable();
            hash.put("TABLENAME", tableName);
            hash.put("COLUMNNAME", columnName);
            hash.put("VALUE", value);
            hash.put("DEPARTMENTID", departmentID);//No i18n
            if (!DBUtilities.getInstance().insertRecord("UDF_PickListValues", hash)) {
                logger.log(Level.SEVERE, "Error inserting hash : {0}", hash);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.customfields.save.failure"), true);
                errorType = "Exception";
            }

        }
        return errorType;
    }

    /**
     * Builds the admin label from a generated column name by its type marker and the text from
     * index 8 on; e.g. "UDF_CHAR1" gives "Text Field 1" and "UDF_LONG12" gives "Numeric Field 12".
     * A name with no marker after position 0 yields null, and a name shorter than 8 characters
     * throws StringIndexOutOfBoundsException.
     */
    private String getAdminLabel(String columnName) {
        String adminLabel = null;
        String suffix = columnName.substring(8, columnName.length());
        if (columnName.indexOf("CHAR") > 0) {
            adminLabel = "Text Field " + suffix;
        } else if (columnName.indexOf("LONG") > 0) {
            adminLabel = "Numeric Field " + suffix;
        } else if (columnName.indexOf("DATE") > 0) {
            adminLabel = "Date/Time Field " + suffix;
        }
        return adminLabel;
    }

    /**
     * Rebuilds the list model for the module, named "udforder_" plus the module's table (e.g.
     * "udforder_Product_Fields"), sorted by the order column and type kept in the user's
     * preferences. The model and its range go on the request only when one is returned; the view
     * options are set in every case.
     */
    private void setForUDF(HttpServletRequest request, Long departmentID, String module) throws Exception
    {
        String orderColumn = ServiceDeskUtil.getInstance().getUserPreference(request, "UDF_ORDERCOLUMN");
        String orderType = ServiceDeskUtil.getInstance().getUserPreference(request, "UDF_ORDERTYPE");
        String tableName = modNameVsTables.getProperty(module);
        CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdminWithOrder("udforder_" + tableName, departmentID, orderColumn, orderType);
        if (model != null) {
            request.setAttribute("udfModel", model);
            AdminUtil.setListViewRange(request, model);
        }
        AdminUtil.setViewOptionsList(request);
    }

    /**
     * Like setForUDF but takes the order from the orderColumn and orderType parameters, then saves
     * both as user preferences so later loads through setForUDF keep that order. The preferences
     * are saved even when no model is returned.
     */
    private void setForUDFOrder(HttpServletRequest request, Long departmentID, String module) throws Exception
    {
        String orderColumn = request.getParameter("orderColumn");
        String orderType = request.getParameter("orderType");
        String tableName = modNameVsTables.getProperty(module);
        CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdminWithOrder("udforder_" + tableName, departmentID, orderColumn, orderType);
        if (model != null)
        {
            request.setAttribute("udfModel", model);
            AdminUtil.setListViewRange(request, model);
        }
        ServiceDeskUtil.getInstance().setUserPreference(request, "UDF_ORDERCOLUMN", orderColumn);
        ServiceDeskUtil.getInstance().setUserPreference(request, "UDF_ORDERTYPE", orderType);
        AdminUtil.setViewOptionsList(request);
    }

    /**
     * Delegates removal of the field to DynamicColumnUtil; any exception it throws propagates to
     * execute, which reports a failed delete.
     */
    private void deleteUDFColumn(String module, Long columnAliasID, Long departmentID) throws Exception {
        DynamicColumnUtil.getInstance().deleteUDFColumn(module, columnAliasID, departmentID);
    }

    /**
     * Creates a new field for the module from the form. It rejects a blank name and asks
     * DynamicColumnUtil for a free column name. It then either warns that the per-type limit is
     * reached ("CanNotBeAdded") or, for a name containing "UDF_", inserts pick list values and a
     * ColumnAliases row in one transaction. Results go to request messages, the errorType
     * attribute and errMsgMap, whose name, typeOfInfo and probCause keys execute then logs.
     */
    private void addUDFColumn(String module, UDFForm f, Long departmentID, HttpServletRequest request, HashMap<String, Object> errMsgMap) throws Exception {
        String errorType = "Success";
        try {
            String aliasname = f.getAliasName();
            errMsgMap.put("name", aliasname);
            errMsgMap.put("typeOfInfo", 1);
            // A null or whitespace-only name fails here before any database work, leaving
            // typeOfInfo at 1.
            if (aliasname == null || "".equals(aliasname.trim())) {
                errorType = "Exception";
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.jserror.name"), false);
            } else {
                String tableName = modNameVsTables.getProperty(module);
                String fieldType = f.getFieldType();
                String dataType = f.getDataType();
                String defaultValue = f.getDefaultValue();
                // Pick lists take their default from the selected list entry; e.g. values
                // "Low#$#High" with "High" selected store "High" as DEFAULT_VALUE.
                if (fieldType.equals(PICK_LIST)) {
                    defaultValue = f.getListselected();
                }
                logger.log(Level.INFO, "fieldType :::::::  " + fieldType);
                logger.log(Level.INFO, "dataType :::::::  " + dataType);
                logger.log(Level.INFO, "defaultValue :::::::  " + defaultValue);
                // Returns "CanNotBeAdded" when no column is free; any other result without "UDF_"
                // falls to the last else and ends as errorType "Exception" with no message.
                String columnName = DynamicColumnUtil.getInstance().getUDFColumnName(request, departmentID);
                logger.log(Level.INFO, "columnName :::::::  " + columnName);
                if (columnName != null && "CanNotBeAdded".equals(columnName)) //No i18n
                {
                    errMsgMap.put("typeOfInfo", 1);
                    errorType = "Warning";
                    // Count shown in the warning: 12 for text and 4 for numeric or date outside
                    // requests; for requests it is read from the RequestUDFCount config per data
                    // type, falling back to 40 for text and 10 for numeric or date. E.g. a request
                    // LONG field with no config gives 10. A non-numeric config value throws
                    // NumberFormatException into the generic catch.
                    int count = 12;
                    String type = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.customfields.text.tooltip");
                    if ("requests".equals(module)) {
                        String charCountStr = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequestUDFCount", "CHAR");
                        count = (charCountStr != null) ? Integer.parseInt(charCountStr) : 40;
                    }
                    if ("LONG".equals(dataType)) {
                        count = 4;
                        type = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.customfields.numeric.tooltip");
                        if ("requests".equals(module)) {
                            String longCountStr = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequestUDFCount", "LONG");
                            count = (longCountStr != null) ? Integer.parseInt(longCountStr) : 10;
                        }
                    } else if ("DATE".equals(dataType)) {
                        count = 4;
                        type = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.customfields.datetime.tooltip");
                        if ("requests".equals(module)) {
                            String dateCountStr = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequestUDFCount", "DATE");
                            count = (dateCountStr != null) ? Integer.parseInt(dateCountStr) : 10;
                        }
                    }
                    String cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.addiotnalfield.add.countrestrict.msg"), Integer.toString(count), type);
                    ServiceDeskUtil.addWarningMessage(request, cause);
                    errMsgMap.put("probCause", cause);
                } else if (columnName != null && columnName.indexOf("UDF_") >= 0) {
                    // getAdminLabel relies on the generated name carrying CHAR, LONG or DATE after
                    // its first character and a suffix from index 8.
                    String adminLabel = getAdminLabel(columnName);
                    Hashtable hash = new Hashtable();
                    hash.put("TABLENAME", tableName);
                    hash.put("COLUMNNAME", columnName);
                    hash.put("ALIASNAME", aliasname);
                    hash.put("ADMINLABEL", adminLabel);
                    String desc = f.getDesc();
                    // Optional values are put only when present; a Hashtable rejects null values,
                    // so putting them unchecked would throw NullPointerException.
                    if (desc != null) {
                        hash.put("COLUMNDESC", desc);
                    }
                    hash.put("FIELD_TYPE", fieldType);
                    hash.put("DEPARTMENTID", departmentID);
                    if (defaultValue != null) {
                        hash.put("DEFAULT_VALUE", defaultValue);
                    }

                    // Pick list values are written after begin, so they fall inside the
                    // transaction that the commit or rollback below ends.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    if (fieldType.equals(PICK_LIST)) {
                        String str = f.getListvaluesstr();
                        Vector list = tokenize(str);
                        insertPickListRecord(list, tableName, columnName, request, departmentID);
                    }
                    logger.log(Level.INFO, "hash1 :::::::  " + hash);
                    boolean isCreated = false;
                    try {

                        // MODULE and the PII and encryption flags are set only for requests,
                        // account or global account, and sales; other modules insert the row
                        // without them.
                        if ("requests".equals(module)) {
                            hash.put("MODULE", "REQUEST");
                            hash.put("IS_PII", f.getIsPII());
                            hash.put("IS_ENCRYPTED", f.getIsEncrypted());
                        } else if ("account".equals(module) || "globalAccount".equals(module)) {
                            hash.put("MODULE", "ACCOUNT");
                            hash.put("IS_PII", f.getIsPII());
                            hash.put("IS_ENCRYPTED", f.getIsEncrypted());
                        } else if ("sales".equals(module)) {
                            hash.put("MODULE", "SALES");
                            hash.put("IS_PII", f.getIsPII());
                            hash.put("IS_ENCRYPTED", f.getIsEncrypted());
                        }
                        // A pick list is always stored as neither PII nor encrypted, overriding
                        // the form's flags; for modules outside the three above this adds the two
                        // flags anyway.
                        if (fieldType.equals(PICK_LIST)) {
                            hash.put("IS_PII", false);
                            hash.put("IS_ENCRYPTED", false);
                        }
                        // An exception from this insert is only logged and counts as not created,
                        // so it leads to the failure message and rollback below instead of the
                        // outer catch.
                        isCreated = DBUtilities.getInstance().insertRecord("ColumnAliases", hash);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while creating additional field {0}", e);
                    }
                    if (!isCreated) {
                        logger.log(Level.SEVERE, "Error inserting hash : {0}", hash);

                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.customfields.save.failure"), true);
                        errorType = "Exception";
                    } else {
                        // Once the alias row exists, request fields also get form, template and
                        // list-view customizer entries, and solution fields a list-view entry;
                        // these run before the commit, so an exception here leaves through the
                        // outer catch and rolls back.
                        logger.log(Level.INFO, "Going to insert related entries");
                        if ("requests".equals(module) && columnName != null) {
                            DynamicColumnUtil.getInstance().insertFormCustomizerEntries(columnName, departmentID);
                            DynamicColumnUtil.getInstance().insertReqTemplateCustomizerEntries(columnName, departmentID);
                            DynamicColumnUtil.getInstance().insertListviewCustomizerEntries(columnName, module, dataType, departmentID);
                        }
                        if ("solution".equals(module) && columnName != null) {
                            DynamicColumnUtil.getInstance().insertSolListviewCustomizerEntries(columnName, module, dataType, departmentID);
                        }
                        // When added from a request template, the new field is also placed in that
                        // template's view, matched by the lower-cased column name.
                        String from = request.getParameter("from");
                        if (from != null && "requestTemplate".equals(from)) {
                            updateViewForTemplate(request, columnName.toLowerCase());
                        }
                        ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
                    }
                    // typeOfInfo becomes 2 only after a successful commit; a failed insert rolls
                    // back everything written since begin, the pick list values included.
                    if (isCreated) {
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        errMsgMap.put("typeOfInfo", 2);
                    } else {
                        ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
                    }
                } else {
                    errorType = "Exception";
                }
            }
        } catch (DataAccessException dae) {
            // Database errors are mapped to messages by error code: duplicate entry, missing
            // referenced row and null value each have a text, plus a Default_Message entry.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
            Hashtable<String, String> ht = new Hashtable();
            ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
            ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
            ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
            ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")));
            com.adventnet.servicedesk.admin.util.AdminUtil.handleException(dae.getErrorCode(), request, ht);
            errorType = "Exception";
            logger.log(Level.INFO, "Exception in adding UDF column " + dae); //No i18n
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
            logger.log(Level.SEVERE, "Exception in adding UDF column : {0}", e); //No i18n
            ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.common.addiotnalfield")), true);
            errorType = "Exception";
        }
        request.setAttribute("errorType", errorType);
    }

    /**
     * Places a newly added field in a request template's view. It counts the template's customizer
     * rows whose view column matches "L*", then stores "L" plus that count plus 100 in the view
     * column of the field's row; e.g. 7 matching rows give "L107". isCF equal to "true" writes the
     * requester view column, any other value the technician view column.
     */
    private void updateViewForTemplate(HttpServletRequest request, String columnName) throws Exception {
        // A missing or non-numeric templateID throws NumberFormatException, which reaches
        // addUDFColumn's generic catch and rolls back the whole add.
        Long tempID = new Long(request.getParameter("templateID"));
        String isContactForm = request.getParameter("isCF");

        //update for technician
        String column = "FIELDVIEW_TECH";

        if ("true".equals(isContactForm)) {
            //only for requester
            column = "FIELDVIEW_REQ";
        }
        SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("RequestTemplate_Customizer"));
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_Customizer", "TEMPLATEID"), tempID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_Customizer", column), "L*", QueryConstants.LIKE));
        sqlImpl.setCriteria(crit);
        // The only selected column is a count of CUSTOMIZERID named "Count", so the model holds
        // one row and one column, read at (0, 0).
        Column c = (Column.getColumn("RequestTemplate_Customizer", "CUSTOMIZERID")).count();
        c.setColumnName("Count");
        sqlImpl.addSelectColumn(c);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        if (model != null) {

            Object obj = model.getValueAt(0, 0);
            // Adding 100 to the count gives the new order; e.g. no matching rows give "L100".
            int size = ((Integer) obj).intValue() + 100;
            String order = "L" + size;
            logger.log(Level.INFO, "Updating view order " + order);
            Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_Customizer", "TEMPLATEID"), tempID, QueryConstants.EQUAL);
            crit1 = crit1.and(new Criteria(Column.getColumn("RequestTemplate_Customizer", "FIELD_NAME"), columnName, QueryConstants.EQUAL));
            DBUtilities.getInstance().updateColumnStatus("RequestTemplate_Customizer", column, order, crit1);
        }
    }

}
