/*
 * A Struts action that adds, updates, shows, deletes and lists label definitions stored in the
 * LabelDefinition table for the department returned by getSCPConfigDeptID. The "action" request
 * parameter picks the branch. add_label saves through addLabel, edit_label returns one label as
 * JSON, and delete_label deletes the row or flags it as deleted when it is still referenced. Any
 * other value, and add_label without module=request, ends by loading the label list into the
 * request and forwarding to "labelPage". Add and delete set outcome messages on the request and
 * pass a summary map to createMsgNPopulateErrorLog. The JSON branches write the response
 * themselves and return findForward(null).
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Action class for label definition actions
 * based on user inputs, performs the required actions like
 * adding, editing, deleting, and retriving label details.
 */
public class LabelDefAction extends Action {

    private static Logger logger = Logger.getLogger(LabelDefAction.class.getName());
    private ServiceDeskUtil sdUtil = null;

    public LabelDefAction() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,  HttpServletResponse response) throws Exception {

        logger.log(Level.INFO,"Inside LevelDefAction ......... ");
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

        String action = request.getParameter("action");

        logger.log(Level.INFO,"action :::: " + action);

        String scpConfigDept = "true";
        request.setAttribute("scpConfigDept", "true");
        Long departmentID = null;
        String moduleOfMsg = "";
        // Because scpConfigDept is fixed to "true" just above, the department comes from
        // getSCPConfigDeptID, the logged message is marked "Global " and the page task is
        // label_defaultconfig.
        if("true".equals(scpConfigDept)){
            departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
            request.setAttribute("SCPConfigDept","SCPConfigDept");
            moduleOfMsg="Global ";
            request.setAttribute("task", "label_defaultconfig");
        }else{
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            request.setAttribute("task", "label");
        }
        if("add_label".equals(action)){
            String items = request.getParameter("items");
            // The submitted items are parsed as JSON, and the department id is added as a String
            // because addLabel reads every map value back with a String cast.
            JSONObject jsonObject = new JSONObject(items);
            jsonObject.put("departmentID",departmentID.toString());
            String label_id = request.getParameter("label_id");
            boolean isUpdate = false;
            // typeInfo and operation are only passed to the error log. operation is 1 for add and
            // 2 for update (delete uses 3). typeInfo stays 1 on failure, becomes 2 on success, and
            // delete uses 3 when the label is only flagged.
            int typeInfo = 1;
            int operation = 1;
            // A non-empty label_id turns the request into an update and is copied into the JSON,
            // because addLabel only checks for that key to choose between update and insert.
            if(label_id != null && !"".equals(label_id)){
                isUpdate= true;
                operation = 2;
                jsonObject.put("label_id",label_id);
            }
            String errorType = "Success";
            String cause = "Not Defined";
            try{
                addLabel(jsonObject);
                typeInfo = 2;
            }catch(ServiceDeskException sde){
                // A ServiceDeskException is reported two ways. On update,
                // AdminUtil.handleException receives the error code and a message table keyed by
                // error-code names. On add, one generic add-failure message is attached directly.
                if(isUpdate){
                    Hashtable<String,String> ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
                    AdminUtil.handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.INFO,"ServiceDeskException while updating the level.",sde);
                }else{
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")), true);
                    logger.log(Level.INFO,"ServiceDeskException while adding the label.",sde);
                }
                errorType = "Exception";
                cause = sde.toString();
            }catch(DataAccessException dae){
                // A DataAccessException builds one table of messages keyed by database error
                // names, with "add" wording for inserts and "save" wording for updates.
                // handleException is then given the exception's error code to pick from it.
                Hashtable<String,String> ht = new Hashtable();
                ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                if(!isUpdate){
                    ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                    ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                }else{
                    ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                    ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                }
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                errorType = "Exception";
                logger.log(Level.INFO,"Exception while adding the level details " + dae);					
                cause = dae.toString();
            }catch(Exception e){
                logger.log(Level.SEVERE," Exception while Saving the level Details." + e);
                if(!isUpdate){
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")), true);
                }else{
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")), true);                
                }					
                errorType = "Exception";					
                cause = e.toString();
            }
            // A success message is added only when no catch branch changed errorType. Its wording
            // depends on whether this was an add or an update.
            if("Success".equals(errorType)){
                if(!isUpdate){
                    ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                }else{
                    ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                }
            }
            request.setAttribute("errorType", errorType);		
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            // The logged name is read from the submitted items. org.json's getString throws if
            // label_name was absent, and this line runs outside the try block.
            errMsgMap.put("name", jsonObject.getString("label_name"));
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Label");
            errMsgMap.put("global",moduleOfMsg);
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", operation);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);                        
            // For module=request the reply is JSON. On success it is the department's full label
            // list plus errorType, so the client can redraw. On failure it carries only errorType
            // and the operation_failed and operation_warning request attributes.
            String module = request.getParameter("module");
            if("request".equals(module)){					
                JSONObject json = new JSONObject();						
                if("Success".equals(errorType)){						
                    json = AdminSelectQueryUtil.getInstance().getLabelDefJson(departmentID);
                    json.put("errorType", errorType);
                }else{
                    json.put("errorType",errorType);
                    json.put("operation_failed", request.getAttribute("operation_failed"));
                    json.put("operation_warning", request.getAttribute("operation_warning"));
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/json");
                PrintWriter out = response.getWriter();
                out.print(json);
                out.close();
                // The response body has already been written and closed, so no view is forwarded
                // to. Without module=request, execution falls through to the label page at the end
                // of execute.
                return(mapping.findForward(null));
            }    
        }else if("edit_label".equals(action)){
            String label_id = request.getParameter("label_id");
            // new Long throws NumberFormatException for a missing or non-numeric id. getLabel
            // returns null when the id is not in this department's map, and print(null) then
            // writes the text "null".
            JSONObject json = getLabel(new Long(label_id),departmentID);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/json");
            PrintWriter out = response.getWriter();
            out.print(json);
            out.close();
            return(mapping.findForward(null));
        }else if("delete_label".equals(action)){
            String label_id = request.getParameter("label_id");
            // The label is looked up before deleting so its name can be logged afterwards. If it
            // is not found in this department's map, the raw id is logged as the name.
            JSONObject json = getLabel(new Long(label_id),departmentID);
            String label_name = (json != null) ? json.getString("label_name") : label_id;
            String errorType = "Success";
            String cause = "Not Defined";
            int typeInfo = 1;
            Criteria crit=new Criteria(Column.getColumn("LabelDefinition","LABEL_ID"),label_id,QueryConstants.EQUAL);
            try{
                // A plain delete is tried first. Whether a DataAccessException means "still
                // referenced" is decided only from the error-code name returned by
                // getAdventNetErrorString.
                ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                typeInfo = 2;
            }catch(DataAccessException dae){	
                String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
                if("ER_ROW_IS_REFERENCED".equals(errorStr)){
                    // a referenced label cannot be removed, so it is only flagged as deleted
                    try{
                        DBUtilities.getInstance().updateColumnStatus("LabelDefinition", "ISDELETED", true, crit);
                        // typeInfo 3 and errorType "Warning" mark the flagged-not-removed outcome,
                        // as distinct from 2 for a real delete. The client receives the warning
                        // text instead of a success message.
                        typeInfo = 3;
                        cause = "Lebel is referenced.";
                        ServiceDeskUtil.addWarningMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                        errorType = "Warning";
                    }catch(Exception ee){
                        logger.log(Level.INFO,"Exception occurred while deleting label.",ee);
                        ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")),true);
                        errorType = "Exception";
                        cause = ee.toString();
                    }	
                }else{
                    logger.log(Level.SEVERE,"Data Access Exception occurred while deleting label."+dae);
                    // Any other database error is treated as the label being missing. The
                    // localized "no data" text becomes both the logged cause and the message for
                    // ER_NO_DATA_EXISTS, with a generic delete failure as Default_Message.
                    cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label"));
                    Hashtable<String,String> ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS",cause);
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    errorType = "Exception";
                }
            }catch(Exception e){
                logger.log(Level.INFO,"Exception occurred while deleting label."+e);
                ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.label")),true);
                errorType = "Exception";					
                cause = e.toString();
                e.printStackTrace();
            }					
            // The reply always has errorType and copies whichever of the operation_success,
            // operation_failed and operation_warning attributes are present on the request. The
            // client therefore sees the message set by the branch that ran.
            JSONObject returnJson = new JSONObject();
            returnJson.put("errorType",errorType);
            returnJson.put("operation_success", request.getAttribute("operation_success"));
            returnJson.put("operation_failed", request.getAttribute("operation_failed"));
            returnJson.put("operation_warning", request.getAttribute("operation_warning"));
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("id", label_id);
            errMsgMap.put("name", label_name);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Label");
            errMsgMap.put("global",moduleOfMsg);
            errMsgMap.put("probCause", cause);
            // Delete is always logged as operation 3, alongside 1 for add and 2 for update in the
            // add_label branch.
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);                        
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/json");
            PrintWriter out = response.getWriter();
            out.print(returnJson);
            out.close();
            return(mapping.findForward(null));
        }
        // This is reached by unrecognised or absent actions and by add_label without
        // module=request. A failure while loading the list is only logged, so the label page is
        // still forwarded, just without label_list.
        try{
            setForLabel(request,departmentID);
        }catch(Exception e){
            logger.log(Level.SEVERE," Exception while setting values for the Level list page in the method setForLevel." + e);
            e.printStackTrace();
        }
        return(mapping.findForward("labelPage"));
    }
    /**
     * Looks the label up in the department's label map, keyed by Long id. It returns null for an
     * id from another department or one not present, so callers must handle null.
     */
    private JSONObject getLabel(Long label_id,Long departmentID) throws Exception{
        Map labels_hash = (LinkedHashMap) AdminSelectQueryUtil.getInstance().getLabelDefintion(departmentID);
        JSONObject json = (JSONObject) labels_hash.get(label_id);
        return json;
    }
    /**
     * The label list for the department is stored as a JSON string under the label_list request
     * attribute for the labelPage view to read.
     */
    private void setForLabel(HttpServletRequest request,Long departmentID) throws Exception{
        logger.log(Level.INFO,"departmentID in setForLabel "+departmentID);
        JSONObject json = AdminSelectQueryUtil.getInstance().getLabelDefJson(departmentID);
        request.setAttribute("label_list", json.toString());		
    }
    /**
     * Converts the JSON to a map and uses the presence of label_id to choose the path. An update
     * loads the existing LabelDefinition data object and edits its row. An insert builds an empty
     * data object with a new row. Name, description and colour are set in both cases before the
     * add or update is persisted.
     */
    private void addLabel(JSONObject json) throws Exception {
        HashMap hash = SolutionUtil.getInstance().getSolMapFromJson(json);
        String label_id = (String)hash.get("label_id");
        boolean isNew = true;
        DataObject doj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        if(label_id != null){
            isNew = false;
            // label_id must parse as a number here, otherwise NumberFormatException reaches
            // execute's generic catch and is reported as a save failure.
            Criteria crit = new Criteria(Column.getColumn("LabelDefinition","LABEL_ID"), new Long(label_id), QueryConstants.EQUAL);
            doj = DataAccess.get("LabelDefinition", crit);
        }
        String color = (String)hash.get("label_color");

        // colors are stored without the leading '#'
        if(color != null){
            // Only a leading '#' is removed. For example "#ff8800" is stored as "ff8800", while
            // "ff8800" and "ff#88" are kept unchanged.
            if(color.indexOf("#") == 0){
                color = color.substring(1);
            }
        }

        Row r = new Row("LabelDefinition");
        if(!isNew){
            r = doj.getRow("LabelDefinition");
        }
        r.set("LABEL_NAME",(String)hash.get("label_name"));
        r.set("DESCRIPTION",(String)hash.get("label_desc"));
        r.set("BACKGROUND_COLOR",color);
        // DEPARTMENTID is written only on insert, so an update never moves a label to another
        // department. ISDELETED is written only on update.
        if(isNew){
            r.set("DEPARTMENTID",(String)hash.get("departmentID"));						
            doj.addRow(r);
            ResourcesUtil.getInstance().getPersistenceRemote().add(doj);
        }else{
            String is_deleted = (String)hash.get("label_deleted");
            // Only the exact string "true" sets the flag. Any other value, or none at all, stores
            // false, so saving a flagged label without label_deleted=true clears its deleted flag.
            boolean isDel = "true".equals(is_deleted)?true:false;
            logger.log(Level.INFO,"isDel  "+isDel);
            r.set("ISDELETED",isDel);	
            doj.updateRow(r);
            ResourcesUtil.getInstance().getPersistenceRemote().update(doj);
        }
    }
}
