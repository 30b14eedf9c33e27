/*
 * Handles the user's personal settings page. Two branches, picked by the "action" parameter,
 * toggle or report the keyboard-shortcut flag; any other request goes through the form path, which
 * either saves or loads the API key, signature, language, time zone and time and date formats.
 * Every request first loads the user's SDUser row left-joined to SDUserProfile and AaaUserProfile
 * through getSDUserProfileDO. That same data object is then edited and written back, so the rows
 * added to or updated on it decide what gets stored. When no zone is chosen, getTimeZoneId
 * resolves the JVM default zone by its code, and setCountryLanguage splits a locale key into the
 * AaaUserProfile language and country columns.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.form.LanguageForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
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
 * Struts action. With no matching "action" value, the bound LanguageForm drives a save when its
 * save property is set, or a load otherwise.
 */
public class LanguageAction extends Action
{
    private static Logger logger = Logger.getLogger(LanguageAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception{
        String action = request.getParameter("action");
        logger.log(Level.INFO, "Action is : {0}", action);
        // The stored API key is read before any branch runs, so the save path can tell whether the
        // submitted key changed and the load path can show it.
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        Criteria apikeyCrit = new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"), userID, QueryConstants.EQUAL);
        String srepKeyOld = (String) DBUtilities.getInstance().getResultObject("SRepKeyInfo", apikeyCrit, "SREPAPIKEY");
        // getSDUserProfileDO parses this ID back with new Long, so the string form of the
        // logged-in user's ID must stay numeric.
        DataObject languageDO = getSDUserProfileDO(userID.toString());
        // With neither an SDUserProfile nor an AaaUserProfile row, the joined result is swapped
        // for an empty data object.
        if(!languageDO.containsTable("SDUserProfile") && !languageDO.containsTable("AaaUserProfile")){
            languageDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        }
        
        // Toggle branch. It writes the JSON reply itself and returns a null-named forward. kb_json
        // stays empty when the enabled parameter is missing or is not exactly "true" or "false",
        // or when saving throws, because the exception is only logged.
        if("toggle_keyboard_shorcuts".equals(action)){
        	JSONObject kb_json = new JSONObject();
        	try{
        		String isenabled = request.getParameter("enabled");
        		// Only the exact lowercase strings are accepted, so "TRUE" or "1" leaves the
        		// profile unchanged and yields an empty JSON object.
        		if(isenabled!=null && ("true".equals(isenabled)||"false".equals(isenabled))){
        			// A new SDUserProfile row also needs a time zone, so the same default-zone
        			// lookup as in the save path runs here.
        			if(!languageDO.containsTable("SDUserProfile")){
        				Row row1 = new Row("SDUserProfile");
        				row1.set("USERID", userID);
        				row1.set("KEYBOARD_SHORCUTS_ENABLED", Boolean.valueOf(isenabled));
        				//setting the default timezone
        				TimeZone defaultTime = TimeZone.getDefault();
        				String defaultID = defaultTime.getID();
        				// The zone is first looked up by its ID string against TIMEZONECODE. When
        				// no row matches, the fallback takes the first row whose GMTOFFSET equals
        				// getRawOffset in milliseconds; for example, a +05:30 default zone is
        				// compared as 19800000.
        				Long zoneId = getTimeZoneId(defaultID);
        				if(zoneId == null){
        					SelectQueryImpl sql = new SelectQueryImpl(new Table("TimeZoneDefinition"));
        					sql.addSelectColumn(Column.getColumn("TimeZoneDefinition", "*"));
        					Criteria crit = new Criteria(Column.getColumn("TimeZoneDefinition", "GMTOFFSET"),defaultTime.getRawOffset(),QueryConstants.EQUAL);
        					sql.setCriteria(crit);
        					DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        					Iterator itr = dataObject.getRows("TimeZoneDefinition");
        					// When several zones share the offset, the first row returned wins.
        					// When none match, zoneId stays null and the row is stored with a null
        					// TIMEZONEID.
        					if(itr.hasNext()){
        						Row idRow = (Row)itr.next();
        						zoneId = (Long) idRow.get("TIMEZONEID");
        					}
        				}  
        				row1.set("TIMEZONEID", zoneId);
        				languageDO.addRow(row1);
        			}else{
        				// An existing profile row only has its flag changed; its time zone,
        				// formats and signature are kept.
        				Row row1 = languageDO.getRow("SDUserProfile");
        				row1.set("KEYBOARD_SHORCUTS_ENABLED", Boolean.valueOf(isenabled));
        				languageDO.updateRow(row1);
        			}
        			if(!languageDO.containsTable("SDUserProfile")) {
        				ResourcesUtil.getInstance().getPersistenceRemote().add(languageDO);
        			}else{
        				ResourcesUtil.getInstance().getPersistenceRemote().update(languageDO);
        			}
        			// The reply carries the parsed flag and the localized text for that state, so
        			// the client can update its label without reloading.
        			kb_json.put("isenabled", Boolean.valueOf(isenabled));
        			String dispStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.help.kbs.enabled");
        			if("false".equals(isenabled)){
        				dispStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.help.kbs.disabled");
        			}
        			kb_json.put("disp_string", dispStr);
        		}
        	}catch(Exception dae){
        		logger.log(Level.INFO, "Exception while saving the keyboard shortcuts information", dae);
        	}
            // The response body is written and closed here, so the null-named forward returned
            // next is not expected to render a page.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(kb_json);
            out.close();
            return mapping.findForward(null);
        }else if("showKeyboardShortcuts".equals(action)){
            boolean keyboard_shortcuts = true;
            String dispStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.help.kbs.enabled");
            if(languageDO != null && languageDO.containsTable("SDUserProfile")){
                keyboard_shortcuts = (Boolean) languageDO.getFirstValue("SDUserProfile", "KEYBOARD_SHORCUTS_ENABLED");
            }
            if(!keyboard_shortcuts){
                dispStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.help.kbs.disabled");
            }
            JSONObject kb_json = new JSONObject();
            kb_json.put("isenabled", keyboard_shortcuts);
            kb_json.put("disp_string", dispStr);
            request.setAttribute("KB_JSON", kb_json);
            return mapping.findForward("showKeyboardShortcuts");
        }
        
        // Form path. Everything below needs the bound LanguageForm, and the time-zone list is set
        // for the view on both save and load.
        LanguageForm lf = (LanguageForm)form;
        String save = lf.getSave();
        String language = lf.getChooseLanguage();
        String timeZone = lf.getTimeZone();
        String timeFormat = lf.getTimeFormat();
        String dateFormat = lf.getDateFormat();
        String signature = lf.getSignature();
        
        String srepKey = lf.getApiKey();
        
        logger.log(Level.INFO, "Signature== "+ signature);
        logger.log(Level.INFO, "language==" + language);
        logger.log(Level.INFO, "timeZone is ="+ timeZone);
        request.setAttribute("timeZoneArrayList", ServiceDeskUtil.getInstance().getAllTimeZones());
        // A non-null save property marks a submit; otherwise control falls through to fill the
        // form from stored values.
        if(save!=null){
            Long userId =(Long) request.getSession().getAttribute("userID");
            // A null, blank or unchanged key skips this block, so resubmitting the displayed key
            // neither rewrites it nor adds a system log entry.
            if( srepKey != null && (!"".equals(srepKey.trim())) && (!srepKey.equals(srepKeyOld))) {
                String errLogMsg = "Error while regenerating API key";
                int typeInfo = 1;
                String cause = "Not Defined";
                // With a key already stored, the row is updated in place; otherwise a new
                // SRepKeyInfo row is added. Either write that throws leaves execute before the log
                // call, so only the success message and type are ever logged from here.
                if(srepKeyOld != null && srepKeyOld != "") {
                    Criteria updateCrit = new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"), new Long(userID.longValue()), QueryConstants.EQUAL);
                    DBUtilities.getInstance().updateColumnStatus("SRepKeyInfo", "SREPAPIKEY", srepKey, updateCrit);
                    errLogMsg = "API key regenerated successfully";
                    typeInfo = 2;
                }
                else{
                    DataObject srepKeyDO  = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    Row srepRow = new Row("SRepKeyInfo");
                    srepRow.set("SREPID", userID);
                    srepRow.set("SREPAPIKEY", srepKey);
                    srepKeyDO.addRow(srepRow);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(srepKeyDO);
                    errLogMsg = "API key regenerated successfully";
                    typeInfo = 2;
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "API", errLogMsg, cause, typeInfo, 2);
                lf.setApiKey(srepKey);
            }
            
	    // A signature containing "<img" in any letter case counts as non-empty even with no text.
	    // Any other signature is reduced to its text and trimmed to test whether it is empty.
	    String unHtmlSig = null;
            if (!(signature==null) && !("".equals(signature))){
                String testSignature = signature.toLowerCase();
                int sigIndex = testSignature.indexOf("<img");
                if (sigIndex != -1) {
                    unHtmlSig = signature;
                } else{
                    unHtmlSig = ServiceDeskUtil.getInstance().getText(signature) ;
                    unHtmlSig = unHtmlSig.trim();
                }

                // Only a signature with text or an image has %20 turned back into spaces and its
                // image URLs rewritten by WorkOrderUtil for the session's user.
                if(!"".equals(unHtmlSig)){
                    signature =  signature.replaceAll("%20", " ");
                    WorkOrderUtil.getInstance();
                    signature = WorkOrderUtil.updateImageURLInData(request, signature, userId);
                }

                String unhtml_sig = ServiceDeskUtil.getInstance().getHTMLStrippedValue(signature).trim();

                // A signature with no visible text and no image, for example "<p> </p>", strips to
                // "" and is stored as the empty string; any other signature goes through
                // getCleanHTML first.
                if("".equals(unhtml_sig) && sigIndex == -1)
                    signature = unhtml_sig;
                else
                    signature = StringUtil.getInstance().getCleanHTML(signature) ;
                
                lf.setSignature(signature);
            }
            // A null or "default" language means no AaaUserProfile row is wanted. A missing row is
            // added only for a real language choice, and an existing row is either updated or
            // deleted.
            if(!languageDO.containsTable("AaaUserProfile")){
                if(language!=null && !language.equals("default")){
                    // The new row joins the data object and is stored by the profile write at the
                    // end of the save path.
                    Row row = new Row("AaaUserProfile");
                    row.set("USER_ID", userID);
                    // GH_ID takes the ID of the first AaaGenderHonorific row fetched, which may be
                    // null if that table is empty.
                    row.set("GH_ID",getGenderHonourID());
                    setCountryLanguage(language,row);
                    languageDO.addRow(row);
                }
            }else{
                if(language!=null && !language.equals("default")){
                    Row row = languageDO.getRow("AaaUserProfile");
                    setCountryLanguage(language, row);
                    languageDO.updateRow(row);
                    // The changed language is written at once; the whole data object is written
                    // again by the profile save below.
                    ResourcesUtil.getInstance().getPersistenceRemote().update(languageDO);
                } else{
                    // Choosing "default" deletes the stored row and clears cached data for the
                    // AaaUserProfile table, so later reads do not return the old locale.
                    List tableNames = new ArrayList();
                    tableNames.add("AaaUserProfile");
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(languageDO.getRow("AaaUserProfile"));
                    CacheManager.getCacheRepository().removeCachedData(tableNames);
                }
            }
            // The existing profile row is reused so that columns not set below, such as
            // KEYBOARD_SHORCUTS_ENABLED, keep their values; a fresh row is used only when none
            // exists.
            Row row1 = new Row("SDUserProfile");
            if(languageDO.containsTable("SDUserProfile")){
                row1 = languageDO.getRow("SDUserProfile");
            }
            row1.set("USERID", userID);
            System.out.println("Inside the language +++++++++"+timeZone);
            // The field holds a TIMEZONEID as a string. null, "null", "-1" and "None" all mean no
            // choice and fall back to the JVM default zone, resolved as in the toggle branch. Any
            // other non-numeric text makes new Long throw NumberFormatException.
            if(!"null".equals(timeZone) && !"-1".equals(timeZone) && !"None".equals(timeZone) && timeZone != null){
                row1.set("TIMEZONEID",new Long(timeZone));
            }else{
                //setting the default timezone
                TimeZone defaultTime = TimeZone.getDefault();
                String defaultID = defaultTime.getID();
                Long zoneId = getTimeZoneId(defaultID);
                if(zoneId == null){
                    SelectQueryImpl sql = new SelectQueryImpl(new Table("TimeZoneDefinition"));
                    sql.addSelectColumn(Column.getColumn("TimeZoneDefinition", "*"));
                    Criteria crit = new Criteria(Column.getColumn("TimeZoneDefinition", "GMTOFFSET"),defaultTime.getRawOffset(),QueryConstants.EQUAL);
                    sql.setCriteria(crit);
                    DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                    Iterator itr = dataObject.getRows("TimeZoneDefinition");
                    if(itr.hasNext()){
                        Row idRow = (Row)itr.next();
                        zoneId = (Long) idRow.get("TIMEZONEID");
                    }
                }   
                row1.set("TIMEZONEID",zoneId);
            }
            // An empty or "null" format is stored as null, and a null format passes both checks
            // and is set as null as well.
            if(!"null".equals(timeFormat) && !"".equals(timeFormat))
                row1.set("TIME_FORMAT",timeFormat);
            else
                row1.set("TIME_FORMAT",null);
            if(!"null".equals(dateFormat) && !"".equals(dateFormat) )
                row1.set("DATE_FORMAT",dateFormat);
            else
                row1.set("DATE_FORMAT",null);
            // SIGNATURE is always written, so an empty submitted signature clears the stored one.
            row1.set("SIGNATURE",signature);
            if(!languageDO.containsTable("SDUserProfile"))
                languageDO.addRow(row1);
            else
                languageDO.updateRow(row1);
            
            if(!languageDO.containsTable("SDUserProfile"))
                ResourcesUtil.getInstance().getPersistenceRemote().add(languageDO);
            else
                ResourcesUtil.getInstance().getPersistenceRemote().update(languageDO);
            
            // The success message and the language list are set before forwarding back to the same
            // page, which then shows the saved form values.
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.language.save.success"));
            ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request), request, "languageArrayList");
            return mapping.findForward("showPage");
        }
        // Load path: fill the form from stored values. The language is the user's locale string,
        // or "default" when that is null. The time zone is the stored ID, else the default zone's
        // ID when it matches by code only, with no offset fallback here, else left as the form had
        // it.
        String locale = ResourcesUtil.getInstance().getUserLocale(userID);
        TimeZone defaultTime = TimeZone.getDefault();
        String defaultID = defaultTime.getID();
        Long zoneId = getTimeZoneId(defaultID);
        if(locale!=null){
            String localeStr = locale;
            lf.setChooseLanguage(localeStr);
        }else{
            lf.setChooseLanguage("default");
        }
        Iterator itr = languageDO.getRows("SDUserProfile");
        if(itr.hasNext()){
            Row idRow = (Row)itr.next();
            if(idRow.get("TIMEZONEID")!=null)
                lf.setTimeZone(idRow.get("TIMEZONEID").toString());
            else if(zoneId != null)
                lf.setTimeZone(zoneId.toString());
            // Formats and signature are copied as stored, so null columns reach the form as null.
            lf.setTimeFormat((String)idRow.get("TIME_FORMAT"));
            lf.setDateFormat((String)idRow.get("DATE_FORMAT"));
            lf.setSignature((String)idRow.get("SIGNATURE"));
        }else{
            if(zoneId != null)
                lf.setTimeZone(zoneId.toString());
            lf.setTimeFormat(null);
            lf.setDateFormat(null);
            lf.setSignature(null);
        }
        
        // The form shows the key read at the start, since nothing was submitted on this path.
        lf.setApiKey(srepKeyOld);
        
        ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request), request, "languageArrayList");
        return mapping.findForward("showPage");
    }
    
    /**
     * Returns the GH_ID of the first AaaGenderHonorific row fetched, or null when the result is
     * empty. Any error is printed and then rethrown to execute.
     */
    public Long getGenderHonourID() throws Exception{
        Long hnr_id = null;
        try
        {
            SelectQuery sqImpl = new SelectQueryImpl(new Table("AaaGenderHonorific"));
            sqImpl.addSelectColumn(Column.getColumn("AaaGenderHonorific", "GH_ID"));
            DataObject languageDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
            if(!languageDO.isEmpty())
            {
                Row row = languageDO.getFirstRow("AaaGenderHonorific");
                hnr_id = (Long)row.get("GH_ID");
            }
            return hnr_id;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Exact match on TIMEZONECODE. Returns the first matching TIMEZONEID, or null when no row has
     * that code; unlike the inline lookups in execute, there is no fallback by offset.
     */
    public Long getTimeZoneId(String code) throws Exception{
        Long timeZoneId = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TimeZoneDefinition"));
        sql.addSelectColumn(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"));
        sql.addSelectColumn(Column.getColumn("TimeZoneDefinition", "TIMEZONECODE"));
        Criteria crit = new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONECODE"),code,QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        Iterator itr = dataObject.getRows("TimeZoneDefinition");
        if(itr.hasNext()){
            Row idRow = (Row)itr.next();
            timeZoneId = (Long) idRow.get("TIMEZONEID");
        }
        return timeZoneId;
    }
    
    /**
     * Maps a locale key written as language_COUNTRY onto the two columns by exact string match;
     * for example, "pt_BR" sets pt and BR while "pt_PT" sets pt and PT. An unlisted key leaves
     * both columns as they were, and a null key throws on the first equals, so callers check for
     * null first.
     */
    public void setCountryLanguage(String language, Row row){
        if(language.equals("en_US")){
            row.set("LANGUAGE_CODE", "en");
            row.set("COUNTRY_CODE", "US");
        }
        else if(language.equals("zh_CN")){
            row.set("LANGUAGE_CODE", "zh");
            row.set("COUNTRY_CODE", "CN");
        }
        else if(language.equals("ja_JP")){
            row.set("LANGUAGE_CODE", "ja");
            row.set("COUNTRY_CODE", "JP");
        }
        else if(language.equals("es_ES")){
            row.set("LANGUAGE_CODE", "es");
            row.set("COUNTRY_CODE", "ES");
        }
        else if(language.equals("de_DE")){
            row.set("LANGUAGE_CODE", "de");
            row.set("COUNTRY_CODE", "DE");
        }
        else if(language.equals("fr_FR")){
            row.set("LANGUAGE_CODE", "fr");
            row.set("COUNTRY_CODE", "FR");
        }
        else if(language.equals("pt_PT")){
            row.set("LANGUAGE_CODE", "pt");
            row.set("COUNTRY_CODE", "PT");
        }
        else if(language.equals("cs_CZ")){
            row.set("LANGUAGE_CODE", "cs");
            row.set("COUNTRY_CODE", "CZ");
        }        
        else if(language.equals("sv_SE")){
            row.set("LANGUAGE_CODE", "sv");
            row.set("COUNTRY_CODE", "SE");
        }
        else if(language.equals("iw_IW")){
            row.set("LANGUAGE_CODE", "iw");
            row.set("COUNTRY_CODE", "IW");
        }
	else if(language.equals("ru_RU")){
            row.set("LANGUAGE_CODE", "ru");
            row.set("COUNTRY_CODE", "RU");
        }
        else if(language.equals("da_DA")){
            row.set("LANGUAGE_CODE", "da");
            row.set("COUNTRY_CODE", "DA");
        }
        else if(language.equals("it_IT")){
            row.set("LANGUAGE_CODE", "it");
            row.set("COUNTRY_CODE", "IT");
        }
        else if(language.equals("nl_NL")){
            row.set("LANGUAGE_CODE", "nl");
            row.set("COUNTRY_CODE", "NL");
        }else if(language.equals("pt_BR")){
            row.set("LANGUAGE_CODE", "pt");
            row.set("COUNTRY_CODE", "BR");
        }else if(language.equals("sr_SR")){
            row.set("LANGUAGE_CODE", "sr");
            row.set("COUNTRY_CODE", "SR");
        }else if(language.equals("vi_VI")){
            row.set("LANGUAGE_CODE", "vi");
            row.set("COUNTRY_CODE", "VI");
        }else if(language.equals("pl_PL")){
            row.set("LANGUAGE_CODE", "pl");
            row.set("COUNTRY_CODE", "PL");
        } else if(language.equals("no_NO")){
            row.set("LANGUAGE_CODE", "no");
            row.set("COUNTRY_CODE", "NO");
        } else if(language.equals("zh_TW")){
            row.set("LANGUAGE_CODE", "zh");
            row.set("COUNTRY_CODE", "TW");
        } else if(language.equals("ko_KO")){
            row.set("LANGUAGE_CODE", "ko");
            row.set("COUNTRY_CODE", "KO");
        } else if(language.equals("tr_TR")){
            row.set("LANGUAGE_CODE", "tr");
            row.set("COUNTRY_CODE", "TR");
        } else if(language.equals("ka_GE")){
            row.set("LANGUAGE_CODE", "ka");
            row.set("COUNTRY_CODE", "GE");
        }
    }
    
    /**
     * Fetches the user's SDUser row with left joins, so each profile table appears in the result
     * only when the user has a row there; callers test containsTable to choose between adding and
     * updating. userId must parse as a long, or new Long throws NumberFormatException. The elapsed
     * time is logged at FINEST.
     */
    public static DataObject getSDUserProfileDO(String userId) throws Exception {
        logger.entering("LanguageAction", "getUserProfileDO", new Object[]{userId});
        long start = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        sql.addSelectColumn(Column.getColumn("SDUserProfile", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUserProfile", "*"));
        sql.addJoin(new Join("SDUser","SDUserProfile", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("SDUser", "AaaUserProfile", new String[] {
            "USERID"
        }, new String[] {
            "USER_ID"
        }, Join.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), new Long(userId), QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        logger.log(Level.FINEST, "DO : getUserProfileDO :  {0}", new Object[]{dataObject});
        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : getUserProfileDO : {0} ms", new Object[]{Long.valueOf(end - start)});
        logger.exiting("LanguageAction", "getUserProfileDO", new Object[]{userId});
        return dataObject;
    }
}
