/*
 * Struts action behind the admin page for the Twitter integration. It handles five kinds of
 * request: adding or deleting a watched keyword, creating or editing the stored Twitter
 * credentials with an optional proxy row, or just showing the current settings. The request
 * parameter "action" is checked first, then the form's add flag, then its edit flag, and anything
 * else falls through to a plain display. Each keyword and settings branch writes a system log
 * entry, typed 1 on error and 2 on success, then forwards to a named view. After an add, an edit
 * or a plain display, setValuesinForm reloads the TwitterSettings, ProxySettings and
 * Twitter_Keywords tables into the form and request, so the page shows what the database holds
 * rather than what was submitted.
 */
package com.adventnet.servicedesk.twitter.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.twitter.form.TwitterSettingsForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TwitterSettingsAction extends Action {
private static Logger logger=Logger.getLogger(TwitterSettingsAction.class.getName());
	/**
	 * Returns the "twitterKeys" forward for both keyword branches, "twitterContent" after an add
	 * or edit attempt, and "twitterPage" for a plain display. Only the add and edit branches catch
	 * exceptions; errors in the keyword branches or the display path propagate out of this method.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO,"Inside Twitter Settings Action ......... ");
		// The admin header text and the "twitter" task let the shared page layout pick the tab and
		// the sub-page to show.
		request.setAttribute("tabName",(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.header.admin"));	
		request.setAttribute("task","twitter");
		TwitterSettingsForm twitterForm=(TwitterSettingsForm)form;
		String addTwitterSetting=twitterForm.getAddTwitterSetting();
		logger.log(Level.INFO,"addTwitterSetting form component in execute method is {0}" ,addTwitterSetting);		
		String editTwitterSetting=twitterForm.getEditTwitterSetting();
		logger.log(Level.INFO,"editTwitterSetting form component in execute method is {0}" ,editTwitterSetting);
		String userName=(String)request.getSession().getAttribute("loginName");
		StringBuffer uactForwardName =new StringBuffer();		
		String action=request.getParameter("action");
		
		String keyWord=null;
		System.out.println("Action is "+action);
		// The action parameter wins over the form flags, so a keyword request is handled even if
		// the add or edit flag is also set.
		if("addkeyWord".equals(action)){
			String errLogMsg="Error while adding keyword for twitter settings";
			int typeInfo=1;
		    String cause="Not Defined";
			// The keyword is read again from the raw query string and decoded explicitly as UTF-8,
			// replacing the getParameter value, so the container's parameter charset does not
			// decide the result. For example, "action=addkeyWord&key=caf%C3%A9" splits into two
			// pairs; the second starts with "key", splits on its first "=" into "caf%C3%A9", and
			// decodes to "café".
			String queryString=request.getQueryString();
			// With no query string, as in a POST body, the array is empty and the getParameter
			// value is kept.
			String[] keyWordEN=queryString!=null?queryString.split("&"):new String[0];
			keyWord=request.getParameter("key");
			for(int count=0;count<keyWordEN.length;count++){
				// Any pair whose name begins with "key" matches, and the last matching pair wins;
				// a bare "key" with no "=" sets the keyword to null.
				if(keyWordEN[count].startsWith("key")){
					  String[] keyPair=keyWordEN[count].split("=",2);
					  keyWord=keyPair.length>1?URLDecoder.decode(keyPair[1], "UTF-8"):null;
					
				}
			}

			// A null or empty keyword skips the insert, so the log entry keeps its error text and
			// type 1.
			if(keyWord!=null && keyWord.length()>0){
			Hashtable ht=new Hashtable();
       		// The Hashtable maps column name to value for the insert into Twitter_Keywords.
       		ht.put("KEYWORD",keyWord);
        	DBUtilities.getInstance().insertRecord("Twitter_Keywords",ht);
        
        	
        errLogMsg="Keyword for twitter settings added successfully";
		typeInfo=2;
			}
		
		Criteria crit=null;
		// A null criteria fetches every keyword row, returned as a map from KEYWORDID to KEYWORD,
		// which the view uses to list keywords with their delete ids.
		Hashtable searchkeys=DBUtilities.getInstance().getKeyValueListAsHashtable("Twitter_Keywords",crit,"KEYWORDID","KEYWORD");
		request.setAttribute("twitterKeyWords",searchkeys);
        
        // The last argument differs by branch: 1 for the keyword and settings adds, 3 for the
        // keyword delete, 2 for the settings edit.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Twitter Settings",errLogMsg,cause,typeInfo,1);	
			return mapping.findForward("twitterKeys");
		}else if("deleteKeyWord".equals(action)){
			
			String errLogMsg="Error while deleting twitter settings";
			int typeInfo=1;
		    String cause="Not Defined";
			// keywordId must be a decimal long when present, or new Long throws
			// NumberFormatException out of execute. When it is missing, nothing is deleted and an
			// error entry is logged.
			String keywrdId=request.getParameter("keywordId");
			if(keywrdId!=null){
				Criteria cr1=new Criteria(Column.getColumn("Twitter_Keywords","KEYWORDID"),new Long(keywrdId),QueryConstants.EQUAL);
				DBUtilities.getInstance().deleteRecord(cr1);
				errLogMsg="Keyword for twitter settings deleted successfully";
				typeInfo=2;
			}
			Criteria crit=null;
			Hashtable searchkeys=DBUtilities.getInstance().getKeyValueListAsHashtable("Twitter_Keywords",crit,"KEYWORDID","KEYWORD");
			request.setAttribute("twitterKeyWords",searchkeys);
	        
	        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Twitter Settings",errLogMsg,cause,typeInfo,3);			
			return mapping.findForward("twitterKeys");
		}
		
		else if(addTwitterSetting!=null) 	
		{
			String errLogMsg="Error while adding twitter settings";
			int typeInfo=1;
		    String cause="Not Defined";
		    String errorType="Success";
		    // The flag is cleared before anything can fail, so it is null in the form however the
		    // add ends.
		    twitterForm.setAddTwitterSetting(null);
		    try{
		    	
		    	
		    	// The user transaction wraps the single persistence add, and commit runs only once
		    	// addTwitterDetails has returned. Any exception skips the commit and leads to a
		    	// rollback in the catch blocks below.
		    	ResourcesUtil.getInstance().getUserTransaction().begin();
		    	DataObject twitterDO=addTwitterDetails(form);
		    	ResourcesUtil.getInstance().getUserTransaction().commit();
		    					    	
		    	errLogMsg="Twitter settings added successfully";
		    	typeInfo=2;
		    	ServiceDeskUtil.addSuccessMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.twittersettings.add.success"));
		    	
		    }catch (DataAccessException dae) {   	
		    	ServiceDeskUtil.rollback("Exception while rolling back the twitter details transaction ");
		    	errorType = "Exception";
		    	ServiceDeskUtil.addFailureMessage(request,((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.twitter.setting.add.error")),true);
		    	logger.log(Level.SEVERE,"Exception while adding the twitter details ",dae);
		    	cause=dae.toString();
			}catch(Exception e){
				ServiceDeskUtil.rollback("Exception while rolling back the twitter details transaction ");
				errorType = "Exception";
				ServiceDeskUtil.addFailureMessage(request,((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.twitter.setting.add.error")),true);
				logger.log(Level.SEVERE," Exception while adding the twitter details : ",e);
				cause=e.toString();
			}
		    
		    // Reloading from the database puts the stored SETTINGSID into the form after a
		    // successful add, and sets the editTwitter attribute, so the page can offer an edit
		    // next time.
		    setValuesinForm(form,request);
		    // The view reads errorType, which is "Success" or "Exception".
		    request.setAttribute("errorType",errorType);		
		    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Twitter Settings",errLogMsg,cause,typeInfo,1);		
		    
			return mapping.findForward("twitterContent");
		}
		
		else if(editTwitterSetting!=null) 
		{
			String errLogMsg="Error while updated twitter settings successfully";
			int typeInfo=1;
		    String cause="Not Defined";
		    // When updateTwitterDetails returns false, no success message is added and the log
		    // keeps type 1, but errorType stays "Success".
		    boolean updated =true;
		    String errorType="Success";
		    twitterForm.setEditTwitterSetting(null);
		    try{
		    	// The proxy table is changed inside this call before the Twitter row, so a failure
		    	// while saving the Twitter row can leave the proxy change already applied.
		    	updated=updateTwitterDetails(form);
		    	if(updated==true) {
			    	errLogMsg="Twitter settings updated successfully"; 
	            	typeInfo=2;        	
	            	 ServiceDeskUtil.addSuccessMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.twittersettings.update.success"));
		    	}
	            
	        }catch (ServiceDeskException sde) {
	        	errorType = "Exception";
	        	ServiceDeskUtil.addFailureMessage(request,((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.twitter.setting.update.error")),true);
	        	logger.log(Level.SEVERE,"Exception while saving the twitter details.",sde);
	        	cause=sde.toString();
			}catch (DataAccessException dae) {   	
				errorType = "Exception";
				ServiceDeskUtil.addFailureMessage(request,((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.twitter.setting.update.error")),true);
				logger.log(Level.SEVERE,"Exception while saving the twitter details ",dae);
				cause=dae.toString();
			}catch(Exception e){
				errorType = "Exception";
				ServiceDeskUtil.addFailureMessage(request,((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.twitter.setting.update.error")),true);
				logger.log(Level.SEVERE," Exception while saving the twitter details : ",e);
				cause=e.toString();
			}
		    
		    setValuesinForm(form,request);
		    request.setAttribute("errorType",errorType);		
		    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Twitter Settings",errLogMsg,cause,typeInfo,2);		
		    
			return mapping.findForward("twitterContent");
		}
   		else
		{
  
			// With no action parameter and neither flag set, the current settings are only loaded
			// and shown.
			setValuesinForm(form,request);
			System.out.println("before forwarding twitterPage");
   			return mapping.findForward("twitterPage"); 
		}
		
	}	
	
	/**
	 * Builds one DataObject holding a TwitterSettings row, plus a ProxySettings row when the proxy
	 * is enabled, and stores both with a single persistence add. It returns what the add returns;
	 * execute ignores that value. Secret fields are logged only as asterisks.
	 */
	private DataObject addTwitterDetails(ActionForm form) throws Exception
	{
		    logger.entering("Configure Twitter Server Action","addTwitterDetails",form); //No I18N

			TwitterSettingsForm twitterForm= (TwitterSettingsForm)form;
			
			
			// The form's user name and password are only logged; the stored row gets fixed
			// placeholder values for HOSTNAME, USERNAME and USERPWD.
			String userName=twitterForm.getUserName();
			logger.log(Level.FINEST,"userName form component in addTwitterDetails is {0} " , userName);
			
			String userPwd=twitterForm.getUserPwd();
			logger.log(Level.FINEST,"userPwd form component in addTwitterDetails is {0} " , "********");		
	    	
			String consumerKey=twitterForm.getConsumerKey();
			logger.log(Level.FINEST,"consumerKey form component in addTwitterDetails is {0} " ,consumerKey);	
			
			String consumerSecret=twitterForm.getConsumerSecret();
			logger.log(Level.FINEST,"consumerSecret form component in addTwitterDetails is {0} " , "********");	
			
			String accessToken=twitterForm.getAccessToken();
			logger.log(Level.FINEST,"AccessToken form component in addTwitterDetails is {0} " , "********");
			
			String accessTokenSecret=twitterForm.getAccessTokenSecret();
			logger.log(Level.FINEST,"accessTokenSecret form component in addTwitterDetails is {0} " , "********");
			
			String proxyHost=twitterForm.getProxyHost();
			logger.log(Level.FINEST,"proxyHost form component in addTwitterDetails is {0} " , proxyHost);
			
			String proxyPort=twitterForm.getProxyPort();
			logger.log(Level.FINEST,"proxyPort form component in addTwitterDetails is {0} " , proxyPort);
			
			String proxyUser=twitterForm.getProxyUserName();
			logger.log(Level.FINEST,"proxyUser form component in addTwitterDetails is {0} " , proxyUser);
			
			String proxyPwd=twitterForm.getProxyPwd();
			logger.log(Level.FINEST,"proxyPwd form component in addTwitterDetails is {0} " , "********");
			
			String enableProxy=twitterForm.getEnableProxy();
			logger.log(Level.FINEST,"enableProxy form component in addTwitterDetails is {0} " , enableProxy);
			
			// Rows added to this DataObject are written together by the add call below.
			DataObject dobj=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();			
			
			Row r_twt = new Row("TwitterSettings");
			
			r_twt.set("HOSTNAME", "Twitter");
			r_twt.set("USERNAME", "-");
			r_twt.set("USERPWD", "-");
			
			r_twt.set("CONSUMER_KEY", consumerKey); //No I18N
			r_twt.set("CONSUMER_SECRET", consumerSecret); //No I18N
			r_twt.set("ACCESS_TOKEN", accessToken); //No I18N
			r_twt.set("ACC_TOK_SECRET", accessTokenSecret); //No I18N
			dobj.addRow(r_twt);
			
			// Only the exact string "true" counts as enabled; null, "TRUE" or "false" add no proxy
			// row.
			if("true".equals(enableProxy)){
				Row r_prx = new Row("ProxySettings");
				r_prx.set("PROXY", proxyHost);
				r_prx.set("PORT", proxyPort);
				r_prx.set("USERNAME", proxyUser);
				r_prx.set("USERPWD", proxyPwd);
				dobj.addRow(r_prx);				
			}			
			
							
			DataObject addteleDO=ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);

			logger.exiting("ConfigureTwitterAction","addTwitterDetails",addteleDO); //No I18N
			
			return addteleDO;
	}
		
	
	
	
	
	/**
	 * Applies the proxy change first: it upserts ProxySettings through applyProxyDetails, or
	 * deletes them when the proxy is disabled. It then changes the TwitterSettings row whose id is
	 * in the form, or builds a new row when the form has no id. Returns true when the persistence
	 * update returns a DataObject, and copies that object's SETTINGSID back into the form.
	 */
	private boolean updateTwitterDetails(ActionForm form) throws Exception
	{
			
			logger.entering("ConfigureTwitterAction","updateTwitterDetails",form); //No I18N
		    TwitterSettingsForm twitterForm=(TwitterSettingsForm)form;
		    
		    // The id comes from a form field that setValuesinForm fills from the stored row, so an
		    // edit after a page load targets that row.
		    String twtSettingsId=twitterForm.getTwtSettingsId();
			
		    
		    String userName=twitterForm.getUserName();
			logger.log(Level.FINEST,"userName form component in addTwitterDetails is {0} " , userName);
			
			String userPwd=twitterForm.getUserPwd();
			logger.log(Level.FINEST,"userPwd form component in addTwitterDetails is {0} " , "********");		
	    	
			
			String consumerKey=twitterForm.getConsumerKey();
			logger.log(Level.FINEST,"consumerKey form component in addTwitterDetails is {0} " ,consumerKey);	
			
			String consumerSecret=twitterForm.getConsumerSecret();
			logger.log(Level.FINEST,"consumerSecret form component in addTwitterDetails is {0} " , "********");	
			
			String accessToken=twitterForm.getAccessToken();
			logger.log(Level.FINEST,"accessToken form component in addTwitterDetails is {0} " , "********");
			
			String accessTokenSecret=twitterForm.getAccessTokenSecret();
			logger.log(Level.FINEST,"accessTokenSecret form component in addTwitterDetails is {0} " , "********");

			String enableProxy=twitterForm.getEnableProxy();
			
			logger.log(Level.FINEST,"enableProxy form component in addTwitterDetails is {0} " , enableProxy);
			
			
			
			// Whether a proxy is enabled is not stored as a flag; it is shown by whether any
			// ProxySettings row exists, so disabling means removing the rows.
			if("true".equals(enableProxy)){
				applyProxyDetails(form);
			}else{
				Criteria delcrit=null;
				// A null criteria deletes every ProxySettings row, and setValuesinForm then
				// reports the proxy as disabled.
				DataAccess.delete("ProxySettings",delcrit);  //No I18N
			}
		    DataObject editTwitterDO=null;
		    logger.log(Level.INFO,"The teleServerID is {0}" , twtSettingsId);
			boolean isUpdated=false;
			
			// An empty or missing id sends the request to the new-row path below instead of a
			// lookup.
			if((twtSettingsId !=null) && (!twtSettingsId.equals(""))){
				// The id must be a decimal long or new Long throws, and the edit branch in execute
				// reports it as a failure.
				Criteria crit= new Criteria(new Column("TwitterSettings","SETTINGSID"),new Long(twtSettingsId),QueryConstants.EQUAL);
				editTwitterDO=ResourcesUtil.getInstance().getPersistenceRemote().get("TwitterSettings",crit);

				logger.log(Level.INFO,"The Twitter details before updation is {0}" , editTwitterDO);
				// If no row has that id, the fetched object has no TwitterSettings table and no
				// field is set.
				if(editTwitterDO.containsTable("TwitterSettings")){ //No I18N

					editTwitterDO.set("TwitterSettings","HOSTNAME","Twitter");
					editTwitterDO.set("TwitterSettings","USERNAME","-");
					editTwitterDO.set("TwitterSettings","USERPWD","-");					
					
					editTwitterDO.set("TwitterSettings","CONSUMER_KEY",consumerKey); //No I18N
					editTwitterDO.set("TwitterSettings","CONSUMER_SECRET",consumerSecret); //No I18N
					editTwitterDO.set("TwitterSettings","ACCESS_TOKEN",accessToken);	 //No I18N
					editTwitterDO.set("TwitterSettings","ACC_TOK_SECRET",accessTokenSecret);	 //No I18N					
				}
												
								
			}else{
				// The new row is built in a fresh DataObject and passed to update, the same call
				// used for an existing row.
				logger.log(Level.INFO,"The Twitter Server details is not present in DB. Hence creating a new Row");
				
		    	editTwitterDO=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				
		    	Row r_tweet = new Row("TwitterSettings");
		    	r_tweet.set("HOSTNAME", "Twitter");
		    	r_tweet.set("USERNAME", "-");
		    	r_tweet.set("USERPWD", "-");	
		    	
				r_tweet.set("CONSUMER_KEY", consumerKey); //No I18N				
				r_tweet.set("CONSUMER_SECRET", consumerSecret); //No I18N				
				r_tweet.set("ACCESS_TOKEN", accessToken); //No I18N				
				r_tweet.set("ACC_TOK_SECRET", accessTokenSecret); //No I18N
				
				editTwitterDO.addRow(r_tweet);			
				
				
				
			}						
			DataObject updatedDO1=ResourcesUtil.getInstance().getPersistenceRemote().update(editTwitterDO);
									
			logger.log(Level.FINEST,"The Twitter Server details after updation is {0}" , updatedDO1);			
			if(updatedDO1 !=null){				
				// The id is read back from the update result so the next submit edits this row
				// rather than creating another.
				twitterForm.setTwtSettingsId(((Long)updatedDO1.getFirstValue("TwitterSettings","SETTINGSID")).toString());
				isUpdated=true;					
			}else{
				isUpdated=false;
				
			}
			logger.exiting("ConfigureTwitterAction","updateTwitterDetails",isUpdated);	
			return isUpdated;		
	}

	
	/**
	 * Loads the stored settings into the form and request for display; execute calls it after an
	 * add, an edit or a plain display. Null criteria fetch every row of each table, and
	 * getFirstValue reads the first row, so if there are several rows only one is shown.
	 */
	public void setValuesinForm(ActionForm form, HttpServletRequest request)throws Exception
	{		
		logger.log(Level.INFO," Entering set values in Form");
		
		Criteria serverCrit=null;
		
		Long settingsId =null;
		String hostName=null;
		String userName=null;
		String passWord=null;	
		
		String consumerKey=null;
		String consumerSecret=null;
		String accessToken=null;
		String accessTokenSecret=null;
		
		
		
		DataObject twtDo=ResourcesUtil.getInstance().getPersistenceRemote().get("TwitterSettings",serverCrit);
		
		// When a TwitterSettings row exists, editTwitter is set to "true" for the view.
		if(twtDo.containsTable("TwitterSettings")){
			settingsId=(Long)twtDo.getFirstValue("TwitterSettings","SETTINGSID");
			hostName=(String)twtDo.getFirstValue("TwitterSettings","HOSTNAME");
			userName=(String)twtDo.getFirstValue("TwitterSettings","USERNAME");
			passWord=(String)twtDo.getFirstValue("TwitterSettings","USERPWD");
			
			consumerKey=(String)twtDo.getFirstValue("TwitterSettings","CONSUMER_KEY");
			consumerSecret=(String)twtDo.getFirstValue("TwitterSettings","CONSUMER_SECRET");
			accessToken=(String)twtDo.getFirstValue("TwitterSettings","ACCESS_TOKEN");
			accessTokenSecret=(String)twtDo.getFirstValue("TwitterSettings","ACC_TOK_SECRET");
			
			request.setAttribute("editTwitter","true");
		}
		
		Criteria prxCrit = null;
		boolean proxyEnabled=false;
		String proxyHost=null;
		Long proxyPort=null;
		String proxyUser=null;
		String proxyPwd=null;
		
		DataObject prxyDO=ResourcesUtil.getInstance().getPersistenceRemote().get("ProxySettings",prxCrit);
		// Any ProxySettings row at all means the proxy counts as enabled; its PORT is read as a
		// Long.
		if(prxyDO.containsTable("ProxySettings")){
			proxyEnabled=true;
			proxyHost=(String)prxyDO.getFirstValue("ProxySettings","PROXY");
			proxyPort=(Long)prxyDO.getFirstValue("ProxySettings","PORT");
			proxyUser=(String)prxyDO.getFirstValue("ProxySettings","USERNAME");
			proxyPwd=(String)prxyDO.getFirstValue("ProxySettings","USERPWD");
		}
			
		TwitterSettingsForm twitterForm= (TwitterSettingsForm)form;			
		// Twitter fields are copied only when a row was found; otherwise the form keeps whatever
		// values it already held.
		if(settingsId!=null){
			twitterForm.setTwtSettingsId(settingsId.toString());
			twitterForm.setUserName(userName);
			twitterForm.setUserPwd(passWord);
			
			twitterForm.setConsumerKey(consumerKey);
			twitterForm.setConsumerSecret(consumerSecret);
			twitterForm.setAccessToken(accessToken);
			twitterForm.setAccessTokenSecret(accessTokenSecret);
		}					
		// The enableProxy form value and request attribute are rebuilt from whether a proxy row
		// exists, not from what was submitted.
		if(proxyEnabled){
			twitterForm.setEnableProxy("true");
			twitterForm.setProxyHost(proxyHost);
			twitterForm.setProxyPort(proxyPort.toString());
			twitterForm.setProxyUserName(proxyUser);
			twitterForm.setProxyPwd(proxyPwd);
			
			request.setAttribute("enableProxy","true");
		}else{
			twitterForm.setEnableProxy("false");
		}
		
		Criteria crit=null;
		
		// The keyword list is reloaded so the view can show it next to the settings.
		Hashtable searchkeys=DBUtilities.getInstance().getKeyValueListAsHashtable("Twitter_Keywords",crit,"KEYWORDID","KEYWORD");
		request.setAttribute("twitterKeyWords",searchkeys);
        
		
	}
	
	/**
	 * Writes the form's proxy values to ProxySettings, changing the existing data when any row is
	 * stored and building a new row otherwise, then saves through the persistence update. The port
	 * must be a decimal long in both paths, or new Long throws NumberFormatException to the
	 * caller.
	 */
	private void applyProxyDetails(ActionForm form) throws Exception
	{
		logger.log(Level.INFO," Entering applyProxyDetails is {0} ");
		
		TwitterSettingsForm twitterForm=(TwitterSettingsForm)form;			
		
		String proxyHost=twitterForm.getProxyHost();
		logger.log(Level.INFO,"proxyHost form component in addTwitterDetails is {0} " , proxyHost);
		
		String proxyPort=twitterForm.getProxyPort();
		logger.log(Level.INFO,"proxyPort form component in addTwitterDetails is {0} " , proxyPort);
		
		String proxyUser=twitterForm.getProxyUserName();
		logger.log(Level.FINEST,"proxyUser form component in addTwitterDetails is {0} " , proxyUser);
		
		String proxyPwd=twitterForm.getProxyPwd();
		logger.log(Level.FINEST,"proxyPwd form component in addTwitterDetails is {0} " , "********");		
		
		
		Criteria crit=null;
		
		DataObject editProxyDO=null;
		
		// A null criteria fetches every ProxySettings row; isEmpty then chooses between changing
		// the stored data and building a new row.
		editProxyDO=ResourcesUtil.getInstance().getPersistenceRemote().get("ProxySettings",crit);	
		
		logger.log(Level.INFO,"The Proxy details before updation is {0}" , editProxyDO);
		if(!editProxyDO.isEmpty()){

			logger.log(Level.INFO,"updating proxy settings");
			editProxyDO.set("ProxySettings","PROXY",proxyHost);
			editProxyDO.set("ProxySettings","PORT",new Long(proxyPort));
			editProxyDO.set("ProxySettings","USERNAME",proxyUser);
			editProxyDO.set("ProxySettings","USERPWD",proxyPwd);			
			
		}else{
			logger.log(Level.INFO,"The Twitter Proxy details is not present in DB. Hence creating a new Row");

			editProxyDO=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			
			Row r_pxy = new Row("ProxySettings");
			r_pxy.set("PROXY", proxyHost);
			r_pxy.set("PORT", new Long(proxyPort));
			r_pxy.set("USERNAME", proxyUser);
			r_pxy.set("USERPWD", proxyPwd);			
			
			editProxyDO.addRow(r_pxy);			
			
		}
		
		// The same update call saves both the changed object and the newly built one.
		ResourcesUtil.getInstance().getPersistenceRemote().update(editProxyDO);				
	}

}
