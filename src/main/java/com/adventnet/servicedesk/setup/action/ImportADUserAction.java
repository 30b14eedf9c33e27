/*
 * Runs a multi-step Active Directory user import for the current department, picking the step from
 * which form fields the request carries. A first visit loads this department's ImportADFields
 * settings, or seeds them with all fields set to true, puts them on the form's field checkboxes,
 * and fills in any stored domain connection details through setFormData. Submitting OUs stores the
 * checkbox choices, saves the domain's server, login and password through handleSave, builds an
 * OUImporter, and keeps the connection Properties in the session under SERVER_PROPERTY. The final
 * import request takes those Properties back out of the session and runs ADImporter on a
 * background thread.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.adventnet.servicedesk.setup.util.ADImporter;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ImportADUserAction extends Action
{
   private static Logger logger =Logger.getLogger(ImportADUserAction.class.getName());
   /**
    * The branches are tested in order: nothing selected, OUs chosen without an import command, an
    * import command, then a bare domain choice. The first one that matches decides the forward.
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
     {
        ImportADUserForm adUserForm = (ImportADUserForm)form;
        adUserForm.getSubmit();
        String selectOUs = adUserForm.getSelectOUs();
        String importUser = adUserForm.getImportUser();
        String loginName=adUserForm.getUserLogin();

        String selectedDomain = adUserForm.getDomainName();

        // Boolean.valueOf yields true only for the text "true" in any letter case, so a missing
        // isRefresh parameter means false.
        boolean isRefresh = Boolean.valueOf(request.getParameter("isRefresh")); 
        String action = request.getParameter("action");
        // Every settings read and write below is keyed on this department ID.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);        
        // Each of these holds either "true" or null; the form reads them as checkbox states, so
        // null means unchecked.
        String phone1=null,email1=null,mobile1=null,department1=null,job1=null;
        Boolean trueValue=true;
        Boolean falseValue=false;
   // Load the department's AD import field settings, creating defaults when none exist
   try{
        Criteria c=new Criteria(Column.getColumn("ImportADFields", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        DataObject userDataObject=ResourcesUtil.getInstance().getPersistenceRemote().get("ImportADFields",c);
 
        if(!userDataObject.isEmpty()){
                                      boolean ph=(Boolean)userDataObject.getFirstValue("ImportADFields", "PHONE");                  
                                      boolean mob=(Boolean)userDataObject.getFirstValue("ImportADFields", "MOBILE");                  
                                      boolean em=(Boolean)userDataObject.getFirstValue("ImportADFields", "EMAIL");                  
                                      boolean jo=(Boolean)userDataObject.getFirstValue("ImportADFields", "JOB");                  
                                      boolean dept=(Boolean)userDataObject.getFirstValue("ImportADFields", "DEPARTMENT");                  
                                             // Each stored flag that is true becomes the string
                                             // "true"; a false flag leaves its variable null.
                                             if(ph)phone1="true";if(mob)mobile1="true";if(em)email1="true";if(jo)job1="true";if(dept)department1="true";
                                   }
                              else{
                                       // When no row exists, every field defaults to true and the
                                       // row is persisted so the OU step can update it. All five
                                       // flags are then set to match.
                                       Row r=new Row("ImportADFields");
                                       r.set("PHONE", trueValue);
                                       r.set("MOBILE", trueValue);
                                       r.set("EMAIL", trueValue);
                                       r.set("JOB", trueValue);
                                       r.set("DEPARTMENT", trueValue);
                                       r.set("DEPARTMENTID",departmentID);
                                       userDataObject.addRow(r);
                                       ResourcesUtil.getInstance().getPersistenceRemote().add(userDataObject);

                                   phone1="true";mobile1="true";email1="true";job1="true";department1="true";
                                  }
   }
   catch(Exception e){
             // Any failure while loading or seeding is only logged, and the flags keep whatever
             // values they had when it was thrown.
             logger.log(Level.INFO,"Exception while setting default SCP AD users fields    {0}",e);
                    }


        // First visit: the flags go onto the form, and if the AD authentication settings name a
        // domain, that domain's stored server and credentials are filled in.
        if (selectedDomain == null && selectOUs == null && importUser == null)
        {
        	logger.log(Level.INFO, "everything is null");
           adUserForm.setPhone(phone1);
           adUserForm.setEmail(email1);
           adUserForm.setMobile(mobile1);
           adUserForm.setDepartment(department1);
           adUserForm.setJob(job1);
            Properties adProp = ADAuthenticationUtil.getInstance().getADInfo();
            String domain = adProp.getProperty("Domain");
            if (domain != null)
            {
                setFormData(adUserForm, domain);
            }
            return mapping.findForward("GetActiveDirDetails");
        }
        else if (selectOUs != null && importUser == null)
        {
            // OU selection step: the submitted checkbox values replace the stored ones, the domain
            // details are saved, and the user moves on to pick OUs.
            String phone = adUserForm.getPhone();
            String email = adUserForm.getEmail();
            String mobile = adUserForm.getMobile();
            String department = adUserForm.getDepartment();
            String job = adUserForm.getJob();
            Criteria c1=new Criteria(Column.getColumn("ImportADFields", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
            DataObject userDataObj=ResourcesUtil.getInstance().getPersistenceRemote().get("ImportADFields",c1);
            // Only the exact string "true" counts as checked. Null or any other value is stored as
            // false.
            if("true".equals(phone)) userDataObj.set("ImportADFields", "PHONE", trueValue);
                 else
                     userDataObj.set("ImportADFields", "PHONE", falseValue);
            if("true".equals(email)) userDataObj.set("ImportADFields", "EMAIL", trueValue);
                 else
                     userDataObj.set("ImportADFields", "EMAIL", falseValue); 
            if("true".equals(mobile)) userDataObj.set("ImportADFields", "MOBILE", trueValue);
                 else
                     userDataObj.set("ImportADFields", "MOBILE", falseValue);
            if("true".equals(department)) userDataObj.set("ImportADFields", "DEPARTMENT", trueValue);
                 else
                     userDataObj.set("ImportADFields", "DEPARTMENT", falseValue);
            if("true".equals(job)) userDataObj.set("ImportADFields", "JOB", trueValue);
                 else
                     userDataObj.set("ImportADFields", "JOB", falseValue);
            // This update runs before handleSave, so the checkbox choices stay saved even if
            // saving the domain fails afterwards.
            ResourcesUtil.getInstance().getPersistenceRemote().update(userDataObj);
            logger.log(Level.INFO, "OU importing...");
            String serverName = adUserForm.getServerName();
            String domainName = adUserForm.getDomainName();
            Hashtable ht = null;
            try
            {
                // A DataAccessException sends the user back to the details page with an error. Any
                // other exception propagates out of execute.
                handleSave(adUserForm);
            }
            catch (DataAccessException dae)
            {
            	logger.log(Level.SEVERE, "Exception : ", dae);
            	logger.log(Level.INFO,"inside first set form vlues    Exception : ",dae);
                ht = new Hashtable();
                // Maps the ER_DUP_ENTRY key to the domain-controller message, which
                // AssetUtil.handleException uses to report the error code on the request.
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adimport.exception.domaincontroller"));
                AssetUtil.handleException(dae.getErrorCode(), request, ht);
                    // The form gets back the flags read at the start of this request, which are
                    // the values stored before the update above, not the ones just submitted.
                    adUserForm.setPhone(phone1);
                    adUserForm.setEmail(email1);
                    adUserForm.setMobile(mobile1);
                    adUserForm.setDepartment(department1);
                    adUserForm.setJob(job1);

                if (selectedDomain != null)
                {
                    setFormData(adUserForm, selectedDomain);
                }
                return mapping.findForward("GetActiveDirDetails");
            }
            String userName = adUserForm.getUserName();
            String userPassword = adUserForm.getUserPassword();
            // Properties.setProperty rejects null values because it is backed by Hashtable, so a
            // missing password becomes an empty string before it is stored below.
            if (userPassword == null)
            {
                userPassword = "";
            }
            String objectType = "user";
            // The importer is built for user objects and passed to the SelectOU page as a request
            // attribute, along with the domain, the refresh flag and the object type.
            OUImporter ouImporter = new OUImporter(domainName, serverName, userName, userPassword,objectType, isRefresh, departmentID);
            request.setAttribute("OUIMPORTER",ouImporter);
            request.setAttribute("domainName",domainName);
            request.setAttribute("isRefresh",isRefresh);
            request.setAttribute("objectType",objectType);
            Properties serverProperty = new Properties();
            serverProperty.setProperty("domainName",domainName);
            serverProperty.setProperty("serverName",serverName);
            serverProperty.setProperty("userName",userName);
            serverProperty.setProperty("userPassword",userPassword);
            HttpSession session = request.getSession();
            // The import step reads these connection details back from the session, so this step
            // must run first in the same session.
            session.setAttribute("SERVER_PROPERTY",serverProperty);
            return mapping.findForward("SelectOU");
        }
        else if (importUser != null)
        {
            // Import step: the chosen OUs and field flags are passed to ADImporter, which runs on
            // its own thread while the user is forwarded to ImportDetails.
            String[] selectedOUs = adUserForm.getSelectedOUs();
            String hasMobile = adUserForm.getMobile();
            String hasPhone = adUserForm.getPhone();
            String hasEmail = adUserForm.getEmail();            
            String hasJobTitle = adUserForm.getJob();
            String delBuf="Active Directory user imported successfully";
            // The system log entry is written here, before the background import starts.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "AD User Import", delBuf,"Not Defined", 2, 2);
            HttpSession session = request.getSession();
            Properties serverProperty = (Properties)session.getAttribute("SERVER_PROPERTY");
            // Removing the attribute lets the saved connection details serve a single import. If
            // the OU step never ran in this session, null is passed to ADImporter.
            session.removeAttribute("SERVER_PROPERTY");
            ADImporter adImporter = new ADImporter(serverProperty,selectedOUs);
            HttpSession httpsession = request.getSession();
            Long deptID = departmentID;           
            // The user type label defaults to the requester text, and action "contact" switches it
            // to the technician text. It is lowercased and formatted into the no-login-user error
            // message.
            String userTypeText = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reportcols.mod1.requestername");
            if("contact".equals(action)){
            	userTypeText = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.category.listview.technician");
            }
            String noUserErr = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.ad.single.import.noLoginUser"), new Object[]{userTypeText.toLowerCase()});
            String overwrite = adUserForm.getOverwrite();
            // Bundles this request's options for startImport, because the worker thread reads them
            // after the request has returned.
            JSONObject inputJson = new JSONObject();
            inputJson.put("action",action);
            inputJson.put("err_message",noUserErr);
            inputJson.put("login_name",loginName);
            inputJson.put("overwrite",overwrite);
            inputJson.put("department_id",deptID);
            inputJson.put("has_mobile",hasMobile);
            inputJson.put("has_phone",hasPhone);
            inputJson.put("has_email",hasEmail);
            inputJson.put("has_job_title",hasJobTitle);
            // Run the import in the background
            new Thread(new Runnable(){
               @Override
               public void run(){                         
                       adImporter.startImport(httpsession,inputJson);
                    }}).start();
            return mapping.findForward("ImportDetails");
        }
        else if (selectedDomain != null)
        {
            // A domain chosen without OUs or an import command only reloads that domain's stored
            // details.
            setFormData(adUserForm, selectedDomain);
            return mapping.findForward("ShowActiveDirectoryDetails");
        }
        return null;
            }

    /**
     * Clears the server name, user name and password to empty strings first, so a domain with no
     * stored rows, or a lookup that throws, leaves them blank instead of keeping earlier values.
     * Each of the three tables is read only when the domain's DataObject contains it. The stored
     * password passes through Encoder.convertFromBase before it reaches the form, and exceptions
     * are printed and swallowed.
     */
    private void setFormData(ImportADUserForm adUserForm, String selectedDomain)
    {
        adUserForm.setDomainName(selectedDomain);
        adUserForm.setServerName("");
        adUserForm.setUserName("");
        adUserForm.setUserPassword("");
        try
        {
            DataObject dObject = ADUtil.getInstance().getDomainInfo(selectedDomain);
            if (!dObject.isEmpty())
            {
                if (dObject.containsTable("SDActiveDirectoryInfo"))
                {
                    Row row1 = dObject.getRow("SDActiveDirectoryInfo");
                    adUserForm.setServerName((String) row1.get("SERVER_NAME"));
                }
                if (dObject.containsTable("DomainLoginInfo"))
                {
                    Row row2 = dObject.getRow("DomainLoginInfo");
                    adUserForm.setUserName((String) row2.get("DOMAINLOGINNAME"));
                }
                if (dObject.containsTable("PasswordInfo"))
                {
                    Row row3 = dObject.getRow("PasswordInfo");
                    adUserForm.setUserPassword(Encoder.convertFromBase((String) row3.get("DOMAINPASSWORD")));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the form's server name, login name and encoded password onto an already stored
     * domain. If the domain has no stored data, or its row has no DOMAINID, nothing is saved and
     * no error is raised. Each of the three child tables is updated in place when present and
     * added otherwise.
     */
    private void handleSave(ImportADUserForm adUserForm) throws Exception
    {
        String domainName = adUserForm.getDomainName();
        logger.log(Level.INFO, "Domain to be saved : {0}", domainName);
        String tableName = "DomainInfo";
        String tableName1 = "DomainLoginInfo";
        String tableName2 = "PasswordInfo";
        String tableName3 = "SDActiveDirectoryInfo";
        DataObject dObject = ADUtil.getInstance().getDomainInfo(domainName);
        logger.log(Level.INFO, "Domain existing details : {0}", dObject);
        if (!dObject.isEmpty())
        {
            Row row = dObject.getRow(tableName);
            if (row.get("DOMAINID") != null)
            {
                Row row2 = null;
                if (dObject.containsTable(tableName2))
                {
                    row2 = dObject.getRow(tableName2);
                    // The trimmed password is stored after Encoder.convertToNewBase; setFormData
                    // reads it back through Encoder.convertFromBase.
                    row2.set("DOMAINPASSWORD", Encoder.convertToNewBase(adUserForm.getUserPassword().trim()));
                    dObject.updateRow(row2);
                }
                else
                {
                    row2 = new Row("PasswordInfo");
                    row2.set("DOMAINPASSWORD", Encoder.convertToNewBase(adUserForm.getUserPassword().trim()));
                    dObject.addRow(row2);
                }
                if (dObject.containsTable(tableName1))
                {
                    Row row1 = dObject.getRow(tableName1);
                    row1.set("DOMAINLOGINNAME", adUserForm.getUserName());
                    dObject.updateRow(row1);
                }
                else
                {
                    Row row1 = new Row(tableName1);
                    row1.set("DOMAINLOGINNAME", adUserForm.getUserName());
                    // A new login row is linked to the password row by the PASSWORDID taken from
                    // row2, whether row2 was fetched or just added, and to the domain by DOMAINID.
                    row1.set("PASSWORDID", row2.get("PASSWORDID"));
                    row1.set("DOMAINID", row.get("DOMAINID"));
                    dObject.addRow(row1);
                }
                if (dObject.containsTable(tableName3))
                {
                    Row row3 = dObject.getRow(tableName3);
                    row3.set("SERVER_NAME", adUserForm.getServerName());
                    dObject.updateRow(row3);
                }
                else
                {
                    Row row3 = new Row(tableName3);
                    row3.set("SERVER_NAME", adUserForm.getServerName());
                    // In this table the domain link column is DOMAIN_ID, not DOMAINID as in the
                    // login table.
                    row3.set("DOMAIN_ID", row.get("DOMAINID"));
                    dObject.addRow(row3);
                }
                logger.log(Level.INFO, "Domain data to be updated : {0}", dObject);
                try
                {
                    // The domain update and the AD authentication save run in one user
                    // transaction. On failure it is rolled back and the exception is rethrown so
                    // execute can report it.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
                    ADAuthenticationUtil.getInstance().saveDomainForADAuthentication((Long)row.get("DOMAINID"));
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }
                catch (Exception e)
                {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting DomainInfoEntry");
                    e.printStackTrace();
                    throw e;
                }
                
               
            }
        }
    }
}
