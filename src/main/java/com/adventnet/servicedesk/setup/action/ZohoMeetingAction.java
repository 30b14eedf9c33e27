/*
 * Serves the remote-assistance admin page and the technician's launch of a remote session, all
 * from one Struts action whose request parameters pick the branch. execute first handles the
 * close-window and save-settings requests. It then loads the requester's email, the department
 * reply address and the stored service credentials into request attributes that the later branches
 * and the forwarded pages read. The form-save branch stores a username and a password made by
 * encrypt, which writes the key next to the cipher text. decrypt reverses that format when the
 * credentials are read back.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.setup.form.ZohoMeetingForm;
import com.adventnet.servicedesk.util.CommonUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

import java.util.Base64;

public class ZohoMeetingAction extends CommonAction
{
	private Logger logger = Logger.getLogger(ZohoMeetingAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	
		// Set before any branch so every forwarded page and the plain-text replies share the same
		// task marker.
		request.setAttribute("task", "remoteAssistance");
		try
		{
			super.execute(mapping, form, request, response);
			String closeWind = request.getParameter("closeWindow");
			if(closeWind != null && closeWind.equals("true")){
				return mapping.findForward("closePage");
			}
			String action= request.getParameter("action");
			// Only the enable flag from the posted JSON "items" is saved; the reply body is
			// "Success" or, if parsing or saving threw, "false".
			if("saveSettings".equals(action))
			{
				String respValue = null;
				try	{
					String jsonString= request.getParameter("items");
					JSONObject json = new JSONObject(jsonString);
					String isZmEnabled = json.getString("isZmEnabled");
					
					ResourcesUtil.getInstance().setGlobalConfigDetails("ZohoMeeting", "Enabled", isZmEnabled.trim());
					respValue = "Success";
				}
				catch(Exception e1){
					e1.printStackTrace();
				}
				if(respValue == null){
					respValue= "false";
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(respValue);
				out.close();
				// The reply has already been written, so no view is forwarded to.
				return mapping.findForward(null);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}		
		String urlString = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
		request.setAttribute("urlString", urlString);
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);

		try
		{
		    
			String openZohoUrl = request.getParameter("openZoho");

			String testZohoUrl = request.getParameter("testZoho");

			String openSignUpUrl = request.getParameter("openSignUp");
			
			String testEmail = request.getParameter("email");

			String Id = request.getParameter("Id");
			
			String woId = request.getParameter("woId");


			// Reaches the requester's email from the SDUser id in "Id" through three left joins:
			// AaaUser, then AaaUserContactInfo, then AaaContactInfo.
			SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("SDUser"));

			String[] baseTableColumns2 = {"USERID"};

			String[] referencedTableColumns2 = {"USER_ID"};

			Join j2 = new Join("SDUser","AaaUser", baseTableColumns2, referencedTableColumns2,Join.LEFT_JOIN);

			sqImpl.addJoin(j2);

			String[] baseTableColumns3 = {"USER_ID"};

			String[] referencedTableColumns3 = {"USER_ID"};

			Join j3 = new Join("AaaUser","AaaUserContactInfo", baseTableColumns3, referencedTableColumns3,Join.LEFT_JOIN);

			sqImpl.addJoin(j3);

			String[] baseTableColumns4 = {"CONTACTINFO_ID"};

			String[] referencedTableColumns4 = {"CONTACTINFO_ID"};

			Join j4 = new Join("AaaUserContactInfo","AaaContactInfo", baseTableColumns4, referencedTableColumns4,Join.LEFT_JOIN);

			sqImpl.addJoin(j4);

			sqImpl.addSelectColumn(new Column("SDUser","USERID"));

			sqImpl.addSelectColumn(new Column("AaaUser","USER_ID"));

			sqImpl.addSelectColumn(new Column("AaaUserContactInfo","*"));

			sqImpl.addSelectColumn(new Column("AaaContactInfo","CONTACTINFO_ID"));
			sqImpl.addSelectColumn(new Column("AaaContactInfo","EMAILID"));

			sqImpl.setCriteria(new Criteria(new Column("SDUser", "USERID"),Id,QueryConstants.EQUAL));

			DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

			String contactEmail=null;

			if(!dobj.isEmpty())
			{
				// Only the first contact-info row is used, so a user with several addresses gets
				// one of them. contactEmail stays null when no row matches.
				contactEmail=(String)dobj.getFirstRow("AaaContactInfo").get("EMAILID");
			}	
			request.setAttribute("contactEmail", contactEmail);			
			
			
			String tableName="Department_ReplyAddress";   
			String fromEmail= null;
		    Criteria emailCrit  = new Criteria(new Column("Department_ReplyAddress", "DEPARTMENTID"), departmentID ,QueryConstants.EQUAL);
			DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().get(tableName, emailCrit);
			if(!dobj1.isEmpty())
			{
			 // fromEmail stays null when the department has no reply address row.
			 fromEmail =(String) dobj1.getFirstRow(tableName).get("REPLY_ADDRESS");
			}
			request.setAttribute("fromEmailId", fromEmail);
				
			
			String tableName1="ServicesCredentials";   
			String userName =null;
			String password =null;
			String decryptedPassword = null;
			Criteria criteria = new  Criteria(new Column("ServicesCredentials", "SERVICENAME"), "Zoho Meeting", QueryConstants.EQUAL);
			DataObject dobj2 = ResourcesUtil.getInstance().getPersistenceRemote().get(tableName1, criteria);
			
			if(!dobj2.isEmpty())
				{
				 userName = (String)dobj2.getFirstRow(tableName1).get("USERNAME");
				 password = (String)dobj2.getFirstRow(tableName1).get("USERPWD");
				 // stored as "<base64 cipher text>&app=<key bytes joined by '_'>"
				 String[] encryptedPWD = null;
				 // Splitting on the marker gives the cipher text at index 0 and the key list at
				 // index 1. A value without the marker has no index 1, so this throws and the
				 // outer catch logs it, skipping every branch below up to the form handling.
				 encryptedPWD = password.split("&app=");
				 String[] keyData=encryptedPWD[1].split("_");
				 int keySize =keyData.length;
				 byte[] keys = new byte[keySize];
				 for(int i=0;i<keySize;i++){
				    // Each part is a signed decimal from -128 to 127, as written by encrypt. For
				    // example "12_-3" gives the bytes {12, -3}.
				    keys[i]=new Byte(keyData[i]);
				   }
				 decryptedPassword = decrypt(encryptedPWD[0], keys);
				}
			request.setAttribute("userName", userName);
			request.setAttribute("password", decryptedPassword);

			// Starts a remote session and replies with the technician URL as plain text.
			if(openZohoUrl != null && openZohoUrl.equals("true")){
			
				Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				// This info object travels URL-encoded in the request to the session service;
				// REQUEST_ID is included only when a work order id was given.
				JSONObject jo = new JSONObject();
				if(woId!=null)
				{
					jo.put("REQUEST_ID", woId);
				}
				jo.put("REQUESTER_ID",Id);
				jo.put("LOGGEDINID",userID.toString());	
				
				String portalID = ServiceDeskUtil.getInstance().getGlobalConfigValue("ZohoMeeting", "PortalID");
				// String.valueOf turns a missing portal id or email into the text "null" rather
				// than failing in URLEncoder.
				String param = "portal="+URLEncoder.encode(String.valueOf(portalID), "UTF-8")+"&customer="+URLEncoder.encode(String.valueOf(contactEmail), "UTF-8")+"&src=ME_SCP&info="+URLEncoder.encode(jo.toString(), "UTF-8");
				String customer_url = "";
				// Fallback URL used when the session call below fails or its reply lacks the
				// expected fields; customer_url then stays empty.
				String techUrl = "https://assist.zoho.com/assist-start?viewer=html&src=ME_SCP&customer="+contactEmail;
				try{
					// The system property sd.zohomeeting.url can replace the base address; the
					// path suffix is appended either way.
					String url=System.getProperty("sd.zohomeeting.url", "https://meeting.zoho.com") + "/api/v1/session";
					String responseStr=CommonUtil.getInstance().getResponseObjectFromURL(url, "POST", param);
					JSONObject jsonObject = new JSONObject(responseStr);
					customer_url = jsonObject.getJSONObject("representation").getString("customer_url");
					techUrl = jsonObject.getJSONObject("representation").getString("technician_url");
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Exception while getting Zoho Assist Response",e);
				}
				if(woId!=null)
				{
					// History is written even when the session call failed, since that exception
					// is caught above.
					WorkOrderUtil.getInstance().addWOHistory(userID,new Long(woId),"ZOHO_ASSIST");
				}
				request.setAttribute("TECHURL",techUrl);
				request.setAttribute("CUSTURL",customer_url);
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(techUrl);
				out.close();
				// The URL has already been written to the response before this forward is looked
				// up.
				return mapping.findForward("null");			
		
			}
				 
			if(openSignUpUrl != null && openSignUpUrl.equals("true")){
			
				return mapping.findForward("openSignUpUrl");
			
			}
			if(testZohoUrl != null && testZohoUrl.equals("true")){

				request.setAttribute("testEmail", testEmail);
				return mapping.findForward("testZohoUrl");
			}		
		}		
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while getting EmailId's",e);
		}	
		logger.log(Level.INFO, "Entering ZohoMeetingAction");
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		ZohoMeetingForm f=(ZohoMeetingForm)form;
		String mode=request.getParameter("mode");

		String save = f.getSubmit();
		String cancel = f.getCancel();

		logger.log(Level.INFO, "Entering ZohoMeeting details Saved:{0} cancel: {1}",new Object[]{save,cancel});
		if (save != null)
		{
			String errLogMsg = "";
			// typeInfo and operation feed populateSystemLog. They default to 1 and 2, an update
			// sets typeInfo to 2, and an insert sets typeInfo 2 and operation 1. If an exception
			// comes before either, the log gets 1, 2 and the exception text as cause.
			int typeInfo = 1;
			int operation = 2;
			String cause = "Not Defined";
			String userName = f.getUserName();
			String password = f.getPassword();
			// The password is encrypted before the database work, so the stored value always
			// carries a freshly generated key.
			password = encrypt(password);
			String services = f.getServices();
			StringBuffer errMsg= new StringBuffer();
			errMsg.append("Remote Assistance Setup's ");
			try
			{
				SelectQueryImpl sqii = new SelectQueryImpl(new Table("ServicesCredentials"));
				sqii.addSelectColumn(Column.getColumn("ServicesCredentials", "*"));
				Criteria criteria1 = new Criteria(Column.getColumn("ServicesCredentials", "SERVICENAME"),"Zoho Meeting",QueryConstants.EQUAL);
				sqii.setCriteria(criteria1);
				DataObject dObject1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sqii);
				// getRow filters the fetched rows with the same criteria, so row is null exactly
				// when no credentials have been stored yet.
				Row row = dObject1.getRow("ServicesCredentials",criteria1);
				String oldUsername = null;
				String oldPwd = null;
				if(row !=null)
				{
					oldUsername = (String) row.get("USERNAME");
					row.set("USERNAME", userName);
					row.set("USERPWD", password);
					dObject1.updateRow(row);
					ResourcesUtil.getInstance().getPersistenceRemote().update(dObject1);
					// The log names the username only when it changed, but "Password updated" is
					// appended on every update.
					if(!userName.equals(oldUsername)){
						errMsg.append("Username: "+userName+", ");
					}
					typeInfo = 2;
					errMsg.append("Password updated");
				}
				else{
					row = new Row("ServicesCredentials");
					row.set("USERNAME", userName);
					row.set("USERPWD", password);
					// SERVICENAME comes from the form here. Later reads match the literal "Zoho
					// Meeting", so they find this row only if the form sends that name.
					row.set("SERVICENAME", services);
					dObject1.addRow(row);
					ResourcesUtil.getInstance().getPersistenceRemote().add(dObject1);
					errMsg.append("Username: "+userName+", ");
					errMsg.append("Password added");
					typeInfo = 2;
					operation = 1;
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception while adding the UserName and Password details "+e);
				e.printStackTrace();
				cause = e.toString();
			}
			// Clearing the form keeps the plain password from being shown again on the details
			// page.
			setFormValuesNull(f);
			f.setSubmit(null);
			request.setAttribute("zohouser",userName);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Remote Assistance Setup",
					errMsg.toString(),cause,typeInfo,operation);
			return mapping.findForward("showDetails");
		}
		
		String tableName1 = "ServicesCredentials" ;
		String zohouser = null ;
		Criteria criteria = new Criteria(new Column("ServicesCredentials","SERVICENAME"),"Zoho Meeting",QueryConstants.EQUAL);
		// Reloads the stored username so the settings page can show which account is configured.
		DataObject dobj2 = ResourcesUtil.getInstance().getPersistenceRemote().get(tableName1,criteria);
		if(!dobj2.isEmpty())
		{
			zohouser =(String)dobj2.getFirstRow(tableName1).get("USERNAME");
		}
		// Both branches below and the final return forward to "success". The mode branch sets
		// zohouser even when it is null.
		if (mode != null)
		{
			try
			{
				request.setAttribute("zohouser", zohouser);
				return mapping.findForward("success");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(zohouser != null)
		{
			request.setAttribute("zohouser", zohouser);
			return mapping.findForward("success");
		}
		return mapping.findForward("success");
	}
	/**
	 * Clears the credential fields on the session-scoped or request-scoped form so they are not
	 * refilled on the next render.
	 */
	public void setFormValuesNull(ZohoMeetingForm f)
	{
		f.setUserName(null);
		f.setPassword(null);
	}
	/**
	 * Produces "<MIME base64 cipher text>&app=<key bytes joined by '_'>". A new random DES key is
	 * made per call and its encoded bytes are written as signed decimals, for example {12, -3,
	 * ...} becomes "12_-3_...". The line length is 76 with '\n' separators. On any failure the
	 * input is returned unchanged.
	 */
	public String encrypt(String str)
	{
		try
		{
			Cipher ecipher;					
			ecipher = Cipher.getInstance("DES");
			SecretKey key = KeyGenerator.getInstance("DES").generateKey();
			String keyValue= null;
			byte[] b=key.getEncoded();	
			for(int i = 0; i<b.length;i++){
				// keyValue starts as null so the first byte is written without a leading
				// separator.
				if(keyValue==null)
				{
					keyValue=b[i]+"";
				}
				else{
					keyValue = keyValue + "_"+b[i];
				}
			}
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] utf8 = str.getBytes("UTF8");         	
			byte[] enc = ecipher.doFinal(utf8);         	
			return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(enc)+"&app="+keyValue;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return str;
	}
	/**
	 * Reverses encrypt using key bytes the caller has parsed from the text after "&app=". The MIME
	 * decoder skips the line breaks that encrypt inserted. If decoding or decryption fails, str is
	 * returned as given, so the caller gets the cipher text instead of the password.
	 */
	public String decrypt(String str,byte[] key)
	{      
		try
		{  
			Cipher dcipher;
			dcipher = Cipher.getInstance("DES");
			dcipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key,"DES"));
			byte[] dec = Base64.getMimeDecoder().decode(str);
			byte[] utf8 = dcipher.doFinal(dec);
			return new String(utf8, "UTF8");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return str;		
	}
}
