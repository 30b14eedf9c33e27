/*
 * Serves the admin settings page for a reports integration. execute checks for GlobalAdmin
 * permission, builds a JSONObject of the current settings with constructZReportsJSONObj, then
 * branches on the mode parameter. The branches poll upload status, remove the configuration, save
 * the sync or retention schedule, run an instant sync, or validate and save credentials with an
 * optional first sync. The builder reads the stored zrconfig, zrstatistics and zrsyncinfo config
 * maps. Before any save it takes values from the request instead, using includeAPlusAttributes for
 * the ZROP variant. Most outcomes write a short text token and return a null forward; the rest
 * store the object as the ZReports attribute and forward to its actionFwd value.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.AdvancedAnalyticsRSBundleUtil;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.setup.util.ZRDataUploadUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONException;
import org.json.JSONObject;

public class ZReportsSettingsAction extends Action 
{
    private static Logger logger = Logger.getLogger(ZReportsSettingsAction.class.getName());
    /**
     * Taken from the ZRDataUploadUtil singleton at the top of each execute call.
     * constructZReportsJSONObj uses it for sync times, shared users and statistics, so it has to
     * be assigned before that method runs.
     */
    private ZRDataUploadUtil zrDataUtil;
    /**
     * Reassigned per request like zrDataUtil. Every branch that reads or updates the zrconfig,
     * zrstatistics or zrsyncinfo service settings goes through it.
     */
    private ServicesUtil serviceUtil = null;
    private static SDResourceBundle bnd = null;

    /**
     * Returns null whenever it has already written a plain-text token or JSON body, so Struts does
     * no forward. Callers read tokens such as InvalidCredentials, NetworkError, Exception,
     * InstantSyncLimitReached, UploadToolRunning or a ZROP error code. Paths that reach the bottom
     * forward to the object's actionFwd, which is zrinclude unless the builder or the removeall
     * branch set zrhome.
     */
    public ActionForward execute										//No I18N
    (
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception 
        {
            //Common header values for admin page
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            // tabName and task are set for the admin header before the permission check, so they
            // are present even on the AuthError forward.
            request.setAttribute("task", "zreports");									//No I18N
            
            // The encoding must be set before getWriter is called, because the servlet writer
            // fixes its charset when it is created. Setting it afterwards would not affect the
            // tokens and JSON printed below.
            response.setCharacterEncoding("UTF-8");
            // Taken up front because nearly every branch answers by printing to it.
            PrintWriter responseData = response.getWriter();

            // Both helpers are re-read here so that constructZReportsJSONObj, which reads these
            // fields, finds them set.
            zrDataUtil = ZRDataUploadUtil.getInstance();
            serviceUtil  = ServicesUtil.getInstance();

            // A null mode means a plain page load: after the object is built, the whole dispatch
            // is skipped and control reaches the forward at the end.
            String mode = request.getParameter("mode");

            // Runs before the object is built, so a user without GlobalAdmin causes no remote
            // calls. The refusal is written to the system log, and the AuthError forward is used
            // instead of a text token.
            if(!SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")){

                ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.user.notpermitted.warning"), "", 3 , 4);
                return mapping.findForward("AuthError");
            }

            JSONObject zreports = null;
            boolean validCredentials = false;
            // Building the object can contact the remote service (sync times, shared users,
            // statistics, database name, ZROP token exchange). Failures map to three tokens:
            // ServerException to InvalidCredentials, UnknownHostException to NetworkError, and
            // anything else to Exception. Java requires the generic catch to stay last because it
            // covers the other two.
            try {
                zreports = constructZReportsJSONObj(request);
            }
            catch(ServerException se)
            {
                logger.log(Level.INFO,"ServerException:"+se.getMessage());
                se.printStackTrace();
                responseData.print("InvalidCredentials");    
                return null;
            }
            catch (UnknownHostException uhe)
            {

                logger.log(Level.INFO,"UnknownHostException:"+uhe.getMessage());
                uhe.printStackTrace();
                responseData.print("NetworkError");    
                return null;
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"Exception:"+e.getMessage());
                e.printStackTrace();
                responseData.print("Exception");    
                return null;
            }


            if(mode != null)
            {
                // Status polling is answered before the Running check below, so the page can keep
                // polling while a sync is in progress. The whole settings object is printed as
                // JSON.
                if(mode.equalsIgnoreCase("checkUploadStatus"))
                {
                    response.setContentType("text/json");    //No I18N
                    responseData.print(zreports);
                    return null;
                }
                else
                {
                 // Every mode other than checkUploadStatus is refused while zrToolStatus reads
                 // Running, so a schedule change, removal, instant sync or save can't overlap a
                 // sync. The value comes from zrsyncinfo, or is Not scheduled before any
                 // configuration is saved, so a first save is never blocked here.
                 if(zreports.getString("zrToolStatus").equalsIgnoreCase("Running")){                // NO I18N
                     logger.log(Level.INFO,"Sync is already running, please try again after some time ");   // NO I18N
                     return mapping.findForward(null);
                  }
                    // Removal switches the forward to zrhome. On success nothing returns in this
                    // branch, so control falls to the end and forwards with the object built
                    // before the removal.
                    if(mode.equalsIgnoreCase("removeall"))   //When RemoveAll Action is clicked
                    {
                        zreports.put("actionFwd","zrhome");                    //No I18N
                        try
                        {
                            // Failures are sorted the same three ways as when building the object.
                            // Each one also writes a removeall error with a reason to the system
                            // log before its token is printed.
                            zrDataUtil.removeZRConfig();                
                            ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.removeall.success"), "", 2 , 3);
                        }
                        catch(ServerException se)
                        {
                            logger.log(Level.INFO,"ServerException:"+se.getMessage());
                            se.printStackTrace();
                            ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.removeall.error"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.removeall.invalidcredentials.error"), 1 , 3);
                            responseData.print("InvalidCredentials");    
                            return null;
                        }
                        catch (UnknownHostException uhe)
                        {

                            logger.log(Level.INFO,"UnknownHostException:"+uhe.getMessage());
                            uhe.printStackTrace();
                            ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.removeall.error"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.removeall.network.error"), 1 , 3);
                            responseData.print("NetworkError");    
                            return null;
                        }
                        catch(Exception e)
                        {
                            logger.log(Level.INFO,"Exception:"+e.getMessage());
                            e.printStackTrace();
                            ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.removeall.error"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.removeall.unknown.error"), 1 , 3);
                            responseData.print("Exception");    
                            return null;
                        }
                    }
                    else if(mode.equalsIgnoreCase("scheduleSync"))    //when Schedule Sync Saved
                    {
                        // scheduleType decides which form field holds the period: Repeat reads
                        // schedSyncPeriodRepeat, and any other value reads schedSyncPeriodAt. The
                        // parameter must be present, since equalsIgnoreCase is called on it
                        // directly.
                        zreports.put("scheduleType", request.getParameter("scheduleType"));             // NO I18N
                        String schedulePeriod = request.getParameter("scheduleType").equalsIgnoreCase("Repeat")? request.getParameter("schedSyncPeriodRepeat"): request.getParameter("schedSyncPeriodAt");   // NO I18N
                        zreports.put("schedulePeriod", schedulePeriod);         // NO I18N
                        // Both values are written to the zrconfig service settings, looked up by
                        // service ID, before the scheduler is touched. The stored config therefore
                        // already holds the request's values if configureSchedule throws.
                        serviceUtil.updateServiceConfigValue(Long.toString(serviceUtil.getServiceID("zrconfig")), "scheduleType", zreports.getString("scheduleType"));      // NO I18N
                        serviceUtil.updateServiceConfigValue(Long.toString(serviceUtil.getServiceID("zrconfig")), "schedulePeriod", zreports.getString("schedulePeriod"));      // NO I18N
                        // A period of 0 passes false as the first argument, and any other value
                        // passes true. For example, Repeat with schedSyncPeriodRepeat set to 0
                        // calls configureSchedule(false, ZReportsScheduleSync, request).
                        zrDataUtil.configureSchedule(!(schedulePeriod.equalsIgnoreCase("0")), "ZReportsScheduleSync", request);    // NO I18N
                        // Index 0 holds the last sync time and index 1 the next one; only the next
                        // time is printed back as the response body.
                        String lastAndNextSyncTime[] = zrDataUtil.getLastAndNextSyncTime();
                        zreports.put("lastSyncTime", lastAndNextSyncTime[0]);                             // NO I18N
                        zreports.put("nextSyncTime", lastAndNextSyncTime[1]);                             // NO I18N
                        ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.schdule.save.success.message"), "", 2 , 2);
                        responseData.print(lastAndNextSyncTime[1]);
                        return null;
                    }
			else if(mode.equalsIgnoreCase("instantSync"))
			{
				// invokeInstantSync reports whether the instant-sync limit was hit. On success
				// only a log entry is written and control falls through to the forward at the end,
				// unlike the limit and error paths, which print a token and return. A null result
				// would fail to unbox and land in the generic catch.
				try
				{
					Boolean limitReached = zrDataUtil.invokeInstantSync();
					if(limitReached)
					{
                        ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.instantSync.limitreached.message"), "", 3 , 4);
						responseData.print("InstantSyncLimitReached");
						return null;
					}
                    ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.instantSync.success.message"), "", 2 , 4);
				} 
				catch(ServerException se)
				{
					logger.log(Level.INFO,"ServerException:"+se.getMessage());
					se.printStackTrace();
                    ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.instantSync.error"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.modify.invalidcredentials.error"), 1 , 4);
					responseData.print("InvalidCredentials");
					return null;
				}
				catch (UnknownHostException uhe)
				{
					logger.log(Level.INFO,"UnknownHostException:"+uhe.getMessage());
					uhe.printStackTrace();
                    ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.instantSync.error"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.modify.network.error"), 1 , 4);
					responseData.print("NetworkError");
					return null;
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Exception:"+e.getMessage());
					e.printStackTrace();
                    ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.instantSync.error"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.modify.unknown.error"), 1 , 4);
					responseData.print("Exception");
					return null;
				}
			}
			else if(mode.equalsIgnoreCase("retentionPolicy"))
			{
                // Retention follows the schedule pattern: the value is stored in zrconfig, then
                // the ZReportsCleanUp schedule gets false for 0 and true otherwise. The
                // retentionPeriod parameter must be present. This branch does not return, so after
                // logging it forwards with the updated object.
                zreports.put("retentionPeriod", request.getParameter("retentionPeriod"));       // NO I18N
                serviceUtil.updateServiceConfigValue(Long.toString(serviceUtil.getServiceID("zrconfig")), "retentionPeriod", zreports.getString("retentionPeriod"));      // NO I18N
                zrDataUtil.configureSchedule(!((request.getParameter("retentionPeriod")).equalsIgnoreCase("0")), "ZReportsCleanUp",  request);     // NO I18N  
                ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.retetion.save.success.message"), "", 2 , 2);
            }
            else        //when Save Settings Clicked
               {
                // Any other mode, including sync, is a save, and validity is decided before
                // anything is stored. Non-ZROP settings are checked against the remote service.
                // ZROP settings count as valid unless the builder recorded a zropError.
                try
                {
                    // isZROP is kept as the string true or false on both the stored-config and
                    // request paths, so a string comparison is enough here.
                    boolean isZrop = zreports.has("isZROP") && "true".equals(zreports.get("isZROP"));

                    if (!isZrop)
                    {
                        
                        validCredentials = zrDataUtil.isValidZohoReportsCredentials(zreports); 
                    }
                    else
                    {
                        // zropError is only set by includeAPlusAttributes, which the builder calls
                        // only when no configuration is stored yet and the request asks for ZROP.
                        // With a stored ZROP config this key is absent and the save proceeds.
                        if(zreports.has("zropError"))
                        {
                            String zropErr = (String) zreports.get("zropError");
                            String zropErrorMsg = (String) zreports.get("zropErrorMsg");
                            logger.log(Level.INFO, "ZropError:" + zropErrorMsg);
                            ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.analplus.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.analplus.save.failure.message"), zropErrorMsg, 1, 1);
                            // getLogMapValues may return null; the remote error log is then
                            // skipped, but the token is still printed.
                            HashMap logMap = zrDataUtil.getLogMapValues("Save Settings",zropErrorMsg,zreports.getString("rootUserEmailID")); //No I18N
                            if(logMap != null)
                            {
                                //Log details have filled properly
                                zrDataUtil.logErrorInZohoReports(logMap);
                            }
                            // This message only matches when it came from an exception's own text.
                            // Trace: the token exchange throws with message
                            // EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS, which is neither NO_SUCH_USER
                            // nor INVALID_PASSWORD, so includeAPlusAttributes rethrows it. Its
                            // outer catch stores AnalPlusUnknowException with getLocalizedMessage,
                            // which by default equals getMessage. This check then swaps the token
                            // to AnalPlusExceededMaxAT.
                            if("EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS".equals(zropErrorMsg))
                            {
                                zropErr = "AnalPlusExceededMaxAT";
                            }
                            responseData.print(zropErr);
                            return null;
                        }
                        validCredentials = true;
                    }
                }
                catch(ServerException se)
                {
                    // The ServerException and generic paths also pass the failure to the remote
                    // error log when getLogMapValues returns a map; the UnknownHostException path
                    // skips that step. Every path prints its token and returns without saving.
                    validCredentials = false;
                    ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.save.failure.message"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.save.failure.invalidconfig.message"), 1 , 1);
                    logger.log(Level.INFO,"ServerException:"+se.getMessage());
                    se.printStackTrace();
                    String message = "ServerException: "+ se.getMessage();
                    HashMap logMap =  zrDataUtil.getLogMapValues("Save Settings",message,zreports.getString("rootUserEmailID")); //No I18N
                    if(logMap != null)
                    {
                        //Log details have filled properly
                        zrDataUtil.logErrorInZohoReports(logMap);
                    }
                    responseData.print("InvalidCredentials");    
                    return null;
                }
                catch (UnknownHostException uhe)
                {
                    validCredentials = false;
                    ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.save.failure.message"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.save.failure.networkerr.message"), 1 , 1);
                    logger.log(Level.INFO,"UnknownHostException:"+uhe.getMessage());
                    uhe.printStackTrace();
                    responseData.print("NetworkError");    
                    return null;
                }
                catch(Exception e)
                {
                    validCredentials = false;
                    ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.save.failure.message"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.findrootcause.loglocation"), 1 , 1);
                    logger.log(Level.INFO,"Exception:"+e.getMessage());
                    String message = "Exception:"+e.getMessage();
                    e.printStackTrace();
                    HashMap logMap =  zrDataUtil.getLogMapValues("Save Settings",message,zreports.getString("rootUserEmailID")); //No I18N
                    if(logMap != null)
                    {
                        //Log details have filled properly
                        zrDataUtil.logErrorInZohoReports(logMap);
                    }
                    responseData.print("Exception");    
                    return null;
                    
                }

                // Storing happens only after validation: saveZRConfigDetails, then
                // overwriteUploadToolProps. A failure in either logs, prints Exception and
                // returns, so no sync is started.
                if(validCredentials)
                {
                    try
                    {
                        zrDataUtil.saveZRConfigDetails(zreports);
                        zrDataUtil.overwriteUploadToolProps();
                        ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.save.success.message"), "", 2 , 4);
                    }
                    catch (Exception e)
                    {
                        ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.save.failure.message"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.findrootcause.loglocation"), 1 , 4);
                        logger.log(Level.INFO,"Exception:"+e.getMessage());
                        e.printStackTrace();
                        responseData.print("Exception");    
                        return null;
                    }

                    //When sync is requested, initial data population starts
                    if(mode.equalsIgnoreCase("sync"))              // NO I18N
                    {
                        // databaseID stays the string null until a first sync has created a
                        // database, so this marks a first sync. A default schedule of Repeat with
                        // period 2 is set in the object, the scheduler and zrconfig. Later syncs
                        // keep the stored schedule, and the case-insensitive check matches both
                        // Null and null.
                        if(zreports.getString("databaseID").equalsIgnoreCase("Null"))    // NO I18N 
                        {   
                            zreports.put("scheduleType", "Repeat");     // NO I18N 
                            zreports.put("schedulePeriod", "2");       // NO I18N 
                            zrDataUtil.configureDefaultSyncSchedule();
                            serviceUtil.updateServiceConfigValue(Long.toString(serviceUtil.getServiceID("zrconfig")), "scheduleType", "Repeat");   // NO I18N 
                            serviceUtil.updateServiceConfigValue(Long.toString(serviceUtil.getServiceID("zrconfig")), "schedulePeriod", "2");   // NO I18N 
                        }

                        String databaseID = null;
                        try
                        {
                            // fromDate must be a number here. Before any save it comes from the
                            // request's fromDate parameter. If that parameter was missing, the
                            // builder stored JSONObject.NULL, so getLong throws JSONException, and
                            // the generic catch prints Exception and stops upload activities.
                            databaseID = zrDataUtil.initialDataPopulation(zreports.getLong("fromDate"));
                            ServiceDeskUtil.getInstance().populateSystemLog(AdvancedAnalyticsRSBundleUtil.getAABundleString("sdp.header.admin"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.heading"), AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.sync.success.message"), "", 2 , 4);
                        }
                        catch(ServerException se)
                        {
                            logger.log(Level.INFO,"ServerException:"+se.getMessage());
                            se.printStackTrace();
                            responseData.print("InvalidCredentials");
                            String description = AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.init.invalidcredentials.error");
                            String errMessage = "ServerException:"+se.getMessage();
                            // The token is printed first. stopUploadActivities is then called with
                            // TRUE, a bundle description and the exception text, so each failed
                            // first population is recorded and halted the same way.
                            zrDataUtil.stopUploadActivities(Boolean.TRUE,description,errMessage);
                            return null;
                        }
                        catch (UnknownHostException uhe)
                        {
                            logger.log(Level.INFO,"UnknownHostException:"+uhe.getMessage());
                            uhe.printStackTrace();
                            responseData.print("NetworkError");
                            String description = AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.init.network.error");
                            String errMessage = "UnknownHostException:"+uhe.getMessage();
                            zrDataUtil.stopUploadActivities(Boolean.TRUE,description,errMessage); 
                            return null;
                        }
                        catch(Exception e)
                        {
                            logger.log(Level.INFO,"Exception:"+e.getMessage());
                            e.printStackTrace();
                            responseData.print("Exception");
                            String description = AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.zreports.init.unknown.error");
                            String errMessage = "Exception:"+e.getMessage();
                            zrDataUtil.stopUploadActivities(Boolean.TRUE,description,errMessage);
                            return null;
                        }
                        // The ID returned by initialDataPopulation replaces the null marker in
                        // both the object and zrconfig, so the next save skips the
                        // default-schedule step.
                        zreports.put("databaseID", databaseID);         // NO I18N
                        serviceUtil.updateServiceConfigValue(Long.toString(serviceUtil.getServiceID("zrconfig")), "databaseID", zreports.getString("databaseID"));    // NO I18N
                        String lastAndNextSyncTime[] = zrDataUtil.getLastAndNextSyncTime();
                        zreports.put("lastSyncTime", lastAndNextSyncTime[0]);                             // NO I18N
                        zreports.put("nextSyncTime", lastAndNextSyncTime[1]);                             // NO I18N
                        // Refreshing statistics and shared users can fail after the database was
                        // created. Those failures print a token but, unlike the population step,
                        // do not stop upload activities.
                        try
                        {
                            zrDataUtil.fetchAndUpdateZRStatistics();
                            zrDataUtil.fetchAndUpdateZRSharedUsers();

                            HashMap zrSharedUsers = zrDataUtil.getZRSharedUsers();
                            zreports.put("sd_Users", zrSharedUsers.get("sd_Users"));                    // NO I18N
                            zreports.put("nonSD_Users", zrSharedUsers.get("nonSD_Users"));              // NO I18N
                            zreports.put("sd_DBOwners", zrSharedUsers.get("sd_DBOwners"));              // NO I18N
                            zreports.put("nonSD_DBOwners", zrSharedUsers.get("nonSD_DBOwners"));        // NO I18N
                        }
                        catch(ServerException se)
                        {
                            logger.log(Level.INFO,"ServerException:"+se.getMessage());
                            se.printStackTrace();
                            responseData.print("InvalidCredentials");
                            return null;
                        }
                        catch (UnknownHostException uhe)
                        {
                            logger.log(Level.INFO,"UnknownHostException:"+uhe.getMessage());
                            uhe.printStackTrace();
                            responseData.print("NetworkError");
                            return null;
                        }
                        catch(Exception e)
                        {
                            logger.log(Level.INFO,"Exception:"+e.getMessage());
                            e.printStackTrace();
                            responseData.print("Exception");
                            return null;
                        }

                        // The client receives only the UploadToolRunning token; the values put
                        // into the object on this path are neither printed nor forwarded.
                        HashMap zrstatistics = serviceUtil.getServiceConfigDetails("zrstatistics");     // NO I18N
                        zreports.put("ZRAvailableRows", zrstatistics.get("ZRAvailableRows"));           // NO I18N
                        zreports.put("ZRLicenseExpiryDate", zrstatistics.get("ZRLicenseExpiryDate"));   // NO I18N
                        responseData.print("UploadToolRunning");              // NO I18N
                        return null;
                    }
                    // A plain save with an existing database refreshes statistics and shared
                    // users, then falls to the forward. The forwarded object keeps the values the
                    // builder read before this refresh.
                    if(!zreports.getString("databaseID").equalsIgnoreCase("null"))   // NO I18N
                    {
                        zrDataUtil.fetchAndUpdateZRStatistics();
                        zrDataUtil.fetchAndUpdateZRSharedUsers();
                    }
                }
              }  
           }
         }    
	 // Reached by a null mode, a successful removeall or instant sync, a retention save, and a
	 // save that is not a sync. The view reads the settings from the ZReports attribute.
	 request.setAttribute("ZReports", zreports);                                              // NO I18N								
         return mapping.findForward(zreports.getString("actionFwd"));                       // NO I18N							
    }

    /**
     * Builds the settings object, with the forward name defaulting to zrinclude. Any exception
     * from the helpers propagates to execute, which maps it to a token.
     */
    private JSONObject constructZReportsJSONObj(HttpServletRequest request) throws Exception         // NO I18N
    { 
        logger.log(Level.FINE,"constructZReportsJSONObj");      // NO I18N
        JSONObject zreportsLocal = new JSONObject();

        zreportsLocal.put("actionFwd", "zrinclude");                // NO I18N

        // An empty zrconfig map means nothing has been saved yet, and the else branch fills the
        // object from request parameters instead.
        HashMap<String, String> zrConfig = serviceUtil.getServiceConfigDetails("zrconfig");         // NO I18N
        if(!zrConfig.isEmpty())
        {
            String isZrop = "false";
             // A stored config without an isZROP key is treated as non-ZROP and gets the reports
             // and accounts URLs from the resource bundle. With the key present, the URLs stored
             // at save time are used.
             if(!zrConfig.containsKey("isZROP")){
                 zreportsLocal.put("isZROP", "false");
                 zreportsLocal.put("reportsURL", AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.integ.zreports.api.url"));
                 zreportsLocal.put("accountsURL", AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.integ.zreports.account.url"));
             }
             else {
               isZrop = zrConfig.get("isZROP");
               String url = zrConfig.get("reportsURL");
               zreportsLocal.put("isZROP", isZrop);
               zreportsLocal.put("reportsURL", url);               
               zreportsLocal.put("accountsURL", zrConfig.get("accountsURL"));
             }
                 zreportsLocal.put("rootUserEmailID", zrConfig.get("rootUserEmailID"));  // NO I18N
                 zreportsLocal.put("SCPDBKey", zrConfig.get("SCPDBKey"));                // NO I18N
                 String rootUserATKey;
                 // isATKeyChange=true means the form sent a new key; containsKey is checked first
                 // so equalsIgnoreCase never runs on null. The new key is read from rootUserATKey,
                 // exchanged for a token through the stored accounts URL when the config is ZROP,
                 // then encrypted and written to zrconfig right away. Otherwise the stored
                 // encrypted key is decrypted. Either way the plain key goes into the object for
                 // later remote calls.
                 if(request.getParameterMap().containsKey("isATKeyChange") && request.getParameter("isATKeyChange").equalsIgnoreCase("true"))
                 {   
                     rootUserATKey = request.getParameter("rootUserATKey");
                     if("true".equals(isZrop))
                     {
                          rootUserATKey = ZRDataUploadUtil.getAuthTokenFromZrop(zrConfig.get("accountsURL"),zrConfig.get("rootUserEmailID"),rootUserATKey);
                     }
                     String encryRootATKey = serviceUtil.getEncriptedValue(rootUserATKey);       // NO I18N
                     serviceUtil.updateServiceConfigValue(Long.toString(serviceUtil.getServiceID("zrconfig")), "encryptedRootUserATKey", encryRootATKey);   // NO I18N
                     
                 }
                 else
                 {
                     rootUserATKey = serviceUtil.getDecriptedValue(zrConfig.get("encryptedRootUserATKey"));      // NO I18N
                 }
                 zreportsLocal.put("rootUserATKey", rootUserATKey);     // NO I18N
                 zreportsLocal.put("databaseID", zrConfig.get("databaseID"));           // NO I18N

                 // A non-empty fromDate parameter is taken as a yyyy-MM-dd date with midnight
                 // appended and parsed with the pattern yyyy-MM-dd, HH:mm:ss into a long.
                 // Otherwise the stored fromDate string is parsed as a long.
                 if(request.getParameter("fromDate") != null && !request.getParameter("fromDate").equals("")){
                     zreportsLocal.put("fromDate",new Long(DateTime.dateInLong(request.getParameter("fromDate")+", 00:00:00", "yyyy-MM-dd, HH:mm:ss")));  // NO I18N
                 }
                 else{
                     zreportsLocal.put("fromDate",Long.parseLong(zrConfig.get("fromDate")));            // NO I18N
                 }
                 zreportsLocal.put("scheduleType",zrConfig.get("scheduleType"));            // NO I18N
                 zreportsLocal.put("schedulePeriod",zrConfig.get("schedulePeriod"));        // NO I18N
                 zreportsLocal.put("retentionPeriod",zrConfig.get("retentionPeriod"));      // NO I18N

                 String lastAndNextSyncTime[] = zrDataUtil.getLastAndNextSyncTime();
                 zreportsLocal.put("lastSyncTime", lastAndNextSyncTime[0]);                                 // NO I18N
                 zreportsLocal.put("nextSyncTime", lastAndNextSyncTime[1]);                                 // NO I18N

                 // Without an action parameter the remote service is queried: the database name is
                 // updated when a database exists, then statistics and shared users are refreshed.
                 // With an action parameter, getZRSharedUsers and the zrstatistics config are read
                 // without that refresh.
                 if(request.getParameter("action") == null)
                 {
                     if(!zrConfig.get("databaseID").equalsIgnoreCase("null"))      // NO I18N
                     {
                         zrDataUtil.updateSCPDatabaseName(rootUserATKey); 
                     }
                     zrDataUtil.fetchAndUpdateZRStatistics();
                     zrDataUtil.fetchAndUpdateZRSharedUsers();
                 }
                 // Shared users and statistics are read after the optional refresh, so a plain
                 // page load shows the refreshed figures.
                 HashMap zrSharedUsers = zrDataUtil.getZRSharedUsers();
                 zreportsLocal.put("sd_Users", zrSharedUsers.get("sd_Users"));                  // NO I18N
                 zreportsLocal.put("nonSD_Users", zrSharedUsers.get("nonSD_Users"));            // NO I18N
                 zreportsLocal.put("sd_DBOwners", zrSharedUsers.get("sd_DBOwners"));            // NO I18N
                 zreportsLocal.put("nonSD_DBOwners", zrSharedUsers.get("nonSD_DBOwners"));      // NO I18N

                 HashMap zrstatistics = serviceUtil.getServiceConfigDetails("zrstatistics");        // NO I18N
                 zreportsLocal.put("ZRAvailableRows", zrstatistics.get("ZRAvailableRows"));         // NO I18N
                 zreportsLocal.put("ZRLicenseExpiryDate", zrstatistics.get("ZRLicenseExpiryDate")); // NO I18N

                 HashMap zrsyncinfo = serviceUtil.getServiceConfigDetails("zrsyncinfo");        // NO I18N
                 // zrToolStatus feeds the Running check in execute.
                 zreportsLocal.put("zrToolStatus", zrsyncinfo.get("zrToolStatus"));             // NO I18N
                 logger.log(Level.INFO,"zrToolStatus is " + zreportsLocal.getString("zrToolStatus")); // NO I18N
                             
            }
         else    //No configuration saved yet
            {
                // Only showZReportsSettings sends a first-time visit to zrhome; every other
                // request without a stored config keeps zrinclude.
                if(request.getParameter("action") != null && request.getParameter("action").equalsIgnoreCase("showZReportsSettings"))
                {
                    zreportsLocal.put("actionFwd", "zrhome");     // NO I18N
                }

                // Missing parameters are stored as JSONObject.NULL rather than Java null, because
                // put with a null value removes the key from an org.json object.
                zreportsLocal.put("rootUserEmailID", request.getParameter("rootUserEmailID") == null? JSONObject.NULL : request.getParameter("rootUserEmailID"));  // NO I18N
                     
                // The ZROP branch fills isZROP, the URLs and the token, or the error keys, through
                // includeAPlusAttributes. Otherwise the key from the request and the bundle URLs
                // are used.
                if("true".equals(request.getParameter("isZROP")))
                {
                    includeAPlusAttributes(request, zreportsLocal);
                }
                else
                {
                    zreportsLocal.put("isZROP", "false");  
                    zreportsLocal.put("rootUserATKey", request.getParameter("rootUserATKey") == null? JSONObject.NULL : request.getParameter("rootUserATKey")); // NO I18N
                    zreportsLocal.put("reportsURL", AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.integ.zreports.api.url"));
                    zreportsLocal.put("accountsURL", AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.integ.zreports.account.url"));
                }
                // The string null marks that no database exists yet; execute compares against it
                // ignoring case.
                zreportsLocal.put("databaseID", "null");                                                                                                  // NO I18N
                // fromDate is JSONObject.NULL when absent, and the sync path then fails at
                // getLong. An empty string is not checked here and goes straight to the date
                // parser.
                zreportsLocal.put("fromDate", request.getParameter("fromDate") == null? JSONObject.NULL : new Long(DateTime.dateInLong(request.getParameter("fromDate")+", 00:00:00", "yyyy-MM-dd, HH:mm:ss")));   // NO I18N
                zreportsLocal.put("scheduleType", JSONObject.NULL);        // NO I18N
                zreportsLocal.put("schedulePeriod", JSONObject.NULL);      // NO I18N
                zreportsLocal.put("retentionPeriod", JSONObject.NULL);     // NO I18N

                zreportsLocal.put("lastSyncTime" , "-");        // No I18N
                zreportsLocal.put("nextSyncTime" , "-");        // No I18N
                // With no config the tool status is Not scheduled, so the Running check never
                // blocks a first save. initSyncInfo is called on every such request.
                zreportsLocal.put("zrToolStatus", "Not scheduled");        // No I18N
                zrDataUtil.initSyncInfo();
            }
        return zreportsLocal;
    }

    /**
     * Fills the ZROP settings from the request. Expected failures are reported by setting
     * zropError and zropErrorMsg and returning instead of throwing, so execute can print the code.
     * Any other exception ends in the outer catch as AnalPlusUnknowException.
     */
    private void includeAPlusAttributes(HttpServletRequest request,JSONObject zreportsLocal) throws JSONException
    {
        try
        {
            zreportsLocal.put("isZROP", "true");
            String rootUserEmailID = request.getParameter("rootUserEmailID");
            String rootUserATKey = request.getParameter("rootUserATKey");
            // A null tracker ID is sent as 0, so the query string never carries the text null.
            String customerId = ServiceDeskUtil.getInstance().getMETrackerID();
            if(customerId == null)
            {
                customerId = "0";
            }
            // The server address is built as https with the zropHost and zropPort parameters; a
            // missing parameter appears as null in the URL.
            String zropURL = "https://" + request.getParameter("zropHost") + ":" + request.getParameter("zropPort");
            zreportsLocal.put("reportsURL", zropURL);
            logger.log(Level.INFO ,"zropURL:" + zropURL);
        
            //Get the IAMURL from the Analytics Plus server
            Properties props = null;
            String accountsURL = "";
            try
            {
                // Any failure of this first request is treated as a connection problem and returns
                // before the license and token steps.
                props = ZRDataUploadUtil.requestFromServer(zropURL+"/ZROPUtility?ZROP_ACTION=getIAMURL&SCP_CUSTOMER_ID="+customerId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                zreportsLocal.put("zropError", "AnalPlusCommunicationProblem");
                zreportsLocal.put("zropErrorMsg",AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.analplus.save.failure.dueto.connection.issue"));
                return;
            }
            // A null result leaves accountsURL empty and no accountsURL key in the object, and the
            // token request below is still made with the empty URL.
            if(props != null)
            {   
                accountsURL = props.getProperty("message");
                logger.log(Level.INFO ,"accountsURL:" + accountsURL);
                zreportsLocal.put("accountsURL", accountsURL);
                // A missing scp_license_status counts as false, and parseBoolean accepts only true
                // in any case, so every other value is reported as a license violation.
                String scp_enabled_in_reports = props.getProperty("scp_license_status", "false");
                boolean is_scp_enabled_in_reports = Boolean.parseBoolean(scp_enabled_in_reports);
                if(!is_scp_enabled_in_reports)
                {
                    zreportsLocal.put("zropError", "AnalPlusLicenseViolation");
                    zreportsLocal.put("zropErrorMsg",AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.analplus.save.failure.dueto.license.violation"));
                    return;
                }
            }
            try
            {
                //Get the Auth Token from the Analytics Plus server
                String atKey = ZRDataUploadUtil.getAuthTokenFromZrop(accountsURL ,rootUserEmailID,rootUserATKey);
                // The token from the exchange replaces the raw key the form sent.
                zreportsLocal.put("rootUserATKey", atKey);
                //Auth token is left out of the log
                JSONObject logEntries = new JSONObject(zreportsLocal.toString());
                logEntries.remove("rootUserATKey");
                logger.log(Level.INFO ,"ZropEntries:" + logEntries);
            }
            catch(Exception e)
            {
                // Only NO_SUCH_USER and INVALID_PASSWORD become AnalPlusInvalidCredential; any
                // other failure is rethrown to the outer catch.
                if("NO_SUCH_USER".equals(e.getMessage()) || "INVALID_PASSWORD".equals(e.getMessage()))
                {
                    zreportsLocal.put("zropError", "AnalPlusInvalidCredential");
                    zreportsLocal.put("zropErrorMsg",AdvancedAnalyticsRSBundleUtil.getAABundleString("scp.admin.integration.analplus.save.failure.invalidconfig.message"));
                    return;    
                }
                throw e;
            }
                
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // The exception's localized message becomes zropErrorMsg, which execute logs and
            // compares with EXCEEDED_MAXIMUM_ALLOWED_AUTHTOKENS. The puts here can themselves
            // throw JSONException, which is why the method declares it.
            zreportsLocal.put("zropError", "AnalPlusUnknowException");
            zreportsLocal.put("zropErrorMsg",ex.getLocalizedMessage());
        }
    }
}
