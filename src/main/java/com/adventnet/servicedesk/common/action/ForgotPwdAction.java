/*
 * Serves two password-reset steps chosen by the "action" parameter and answers each with the plain
 * text "true" or "false". "resetPwd" finds a login by email, stores a fresh random token for that
 * email in the RegisterList table, and mails a reset link that carries the email and token.
 * "changePwd" checks that the email and token match a RegisterList row, changes that login's
 * password, then deletes the row so the token works only once. Any other action, or an error
 * outside the inner handlers, falls through to the "success" forward.
 */
package com.adventnet.servicedesk.common.action;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import java.util.Base64;

public class ForgotPwdAction extends CommonAction {

    private static Logger logger = Logger.getLogger(ForgotPwdAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        SDResourceBundle rb = new SDResourceBundle( request);
        try{
            String action = request.getParameter("action");
            // The portal is resolved for every action, including requests that fall through to
            // "success".
            Long portalID = ServiceDeskUtil.getInstance().getPortalID(request);
            ServiceDeskUtil.getInstance().getPortalDetails(request,portalID);

            if("resetPwd".equals(action)){
                logger.log(Level.INFO , "ForgotPassword Action Triggered");
                // The answer turns "false" only on an exception, so an unknown email still gets
                // "true".
                String value = "true";
                String emailID = null;
                String [] params = request.getQueryString().split("&");
                for(int i = 0 ; i<params.length; i++){
                    if(params[i].startsWith("emailID")){
                        emailID = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }
                }
                try{
                	// Joins contact info to the user-contact link and then to the login, so one
                	// query maps the email to a login name and user id.
                	SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("AaaContactInfo"));
                    Join join1 = new Join("AaaContactInfo","AaaUserContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
                    sqImpl.addJoin(join1);

                    Join join2 = new Join("AaaUserContactInfo","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"}, Join.INNER_JOIN);
                    sqImpl.addJoin(join2);
                    
                    sqImpl.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
                    sqImpl.addSelectColumn(new Column("AaaUserContactInfo", "*"));
                    sqImpl.addSelectColumn(new Column("AaaLogin", "USER_ID"));
                    sqImpl.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
                    sqImpl.addSelectColumn(new Column("AaaLogin", "NAME"));
                    
                  Criteria emailCrit = new Criteria(new Column("AaaContactInfo", "EMAILID"), emailID,QueryConstants.EQUAL,false);
                  sqImpl.setCriteria(emailCrit);
                  DataObject loginDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
                  if(!loginDO.isEmpty()){
                	  // If several logins share the email, only the first AaaLogin row is used.
                	  Row loginRow = loginDO.getFirstRow("AaaLogin");
                	  String loginName = (String)loginRow.get("NAME");
                	  Long userID = (Long)loginRow.get("USER_ID");
                	  String token = null;
                	  String encryptedPWD[] = new String[2]; 
                	  Criteria resetPwdCrit = new Criteria(new Column("RegisterList", "EMAILID"), emailID,QueryConstants.EQUAL);
                      DataObject resetPwdDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RegisterList", resetPwdCrit);
                      // Each request stores a new token for this email, so an earlier link stops
                      // working. A new row is added only when none exists.
                      if(resetPwdDO != null && !resetPwdDO.isEmpty()){
                    	  Row resetRow = resetPwdDO.getFirstRow("RegisterList");
                    	  // Each token is 24 random bytes, Base64-encoded into 32 characters.
                    	  token = generateResetToken();
                    	  encryptedPWD[0] = token;
                    	  resetRow.set("CODEKEY", encryptedPWD[0]);
                    	  resetPwdDO.updateRow(resetRow);
                    	  ResourcesUtil.getInstance().getPersistenceRemote().update(resetPwdDO);
                      }else{
                    	  DataObject dobj = DataAccess.constructDataObject();  
                    	  Row row = new Row("RegisterList");  
                          // A new row uses the email as its NAME as well as its EMAILID.
                          row.set("NAME", emailID);
                          row.set("EMAILID", emailID);
                          token = generateResetToken();
                          encryptedPWD[0] = token;
                          row.set("CODEKEY", encryptedPWD[0]);
                          dobj.addRow(row);  
                          DataAccess.add(dobj);
                      }
                      // Base64 output can contain '+', '/' and '=', so the token must be
                      // URL-encoded before it goes into the link.
                      String encodedurl = URLEncoder.encode( encryptedPWD[0] );
                      String productName =    SDDataManager.getInstance().getProductName(request);
                      // The link is built from the configured scheme and web URL, with the email
                      // and the token both URL-encoded as query parameters.
                      String urlLink= ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/sd/ResetPwd.sd?resetPwd=resetPwd&email="+URLEncoder.encode(emailID, "UTF-8")+"&token="+encodedurl;
                      
                      Criteria defaultdept = null;
                      Long defaultDepartmentID = ServiceDeskUtil.getInstance().getDefaultDepartmentID();
                      Criteria aaaUserCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
                      String contactName = (String)DBUtilities.getInstance().getResultObject("AaaUser", aaaUserCrit, "FIRST_NAME");
                      SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("ForgetPasswd",userID, defaultDepartmentID);
                      DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                      // Login name and first name rows are added to the notification data so the
                      // template substitution below has them.
                      Row aaaLoginRow = new Row("AaaLogin");
                      aaaLoginRow.set("NAME", loginName);
                      Row aaaRow = new Row("AaaUser");
                      aaaRow.set("FIRST_NAME", contactName);
                      dObject.addRow(aaaLoginRow);
                      dObject.addRow(aaaRow);
                      
                      Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
                      String description = NotificationStringParser.getInstance().getContentConfiguration("ForgetPasswd_Notify",scpConfigDeptID);
                      // The reset link is passed into the substitution so the body template can
                      // include it.
                      description = NotificationStringParser.getInstance().getNotificationString(dObject, description, null, urlLink);
                      
                      
                      String subjectContent = NotificationStringParser.getInstance().getSubjectConfiguration("ForgetPasswd_Notify", scpConfigDeptID);
	                  subjectContent = NotificationStringParser.getInstance().getNotificationString(dObject, subjectContent);
	                  
	                  // With HTML notifications enabled the mail is sent as "text/html". Otherwise
	                  // the content type is left null.
	                  if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
	                      NotificationFactory.getInstance().sendMailNotification(emailID,subjectContent,description, null,"text/html", null, null, defaultDepartmentID, null, null);
	                  else
	                	  NotificationFactory.getInstance().sendMailNotification(emailID,subjectContent,description, null, null, null, null, defaultDepartmentID, null, null);

                  }else{
                	  // No mail is sent, yet the answer stays "true", so the reply does not reveal
                	  // whether the email is registered.
                	  logger.log(Level.INFO,"The email is not registered. Anyway Sending sueccess message to check the mail to avoid security issues. ");
                  }
                }
                catch(Exception e){
                    // Any failure from the lookup through sending the mail makes the answer
                    // "false".
                    logger.log(Level.SEVERE , "Exception while Sending Instructions for Reset Password", e);
                    value = "false";
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                // The text answer is already written and the writer closed, so no page is rendered
                // after this forward.
                return mapping.findForward(null);
            }
            else if("changePwd".equals(action)){
                logger.log(Level.INFO,"User is trying to change Password");
                String value = "true";
                String emailID = null;
                String token = null;
                String newPwd = null;
                // Same parsing as above, now for three parameters. URLDecoder turns '+' into a
                // space, so the token must arrive URL-encoded, as the mailed link provides, or it
                // will not match the stored value.
                String [] params = request.getQueryString().split("&");
                for(int i = 0 ; i<params.length; i++){
                    if(params[i].startsWith("emailID")){
                        emailID = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }
                    else if(params[i].startsWith("token")){
                    	token = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }
                    else if(params[i].startsWith("newPwd")){
                    	newPwd = URLDecoder.decode(params[i].split("=")[1],"UTF-8");
                    }
                }
                try{
                	SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("AaaContactInfo"));
                    Join join1 = new Join("AaaContactInfo","AaaUserContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
                    sqImpl.addJoin(join1);

                    Join join2 = new Join("AaaUserContactInfo","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"}, Join.INNER_JOIN);
                    sqImpl.addJoin(join2);
                    
                    sqImpl.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
                    sqImpl.addSelectColumn(new Column("AaaUserContactInfo", "*"));
                    sqImpl.addSelectColumn(new Column("AaaLogin", "USER_ID"));
                    sqImpl.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
                    sqImpl.addSelectColumn(new Column("AaaLogin", "NAME"));
                    
                  Criteria emailCrit = new Criteria(new Column("AaaContactInfo", "EMAILID"), emailID,QueryConstants.EQUAL,false);
                  sqImpl.setCriteria(emailCrit);
                  DataObject loginDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
                  if(loginDO != null && !loginDO.isEmpty()){
                	  Row loginRow = loginDO.getFirstRow("AaaLogin");
                	  String loginName = (String)loginRow.get("NAME");
                	  // Both the email and the stored CODEKEY must match, so a token issued for
                	  // another email is rejected.
                	  Criteria delCrit = new Criteria(new Column("RegisterList", "EMAILID"), emailID,QueryConstants.EQUAL);
                	  Criteria delCrit1 = new Criteria(new Column("RegisterList", "CODEKEY"), token,QueryConstants.EQUAL);
                	  delCrit = delCrit.and(delCrit1);
                	  DataObject delDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RegisterList", delCrit);
                	  // Only a registered reset token allows the password change
                	  if(delDO != null && !delDO.isEmpty()){
                		  // The password changes before the row is deleted. If the change throws,
                		  // the token stays valid and the answer is "false". If the delete throws
                		  // after the change, the password is already changed but the answer is
                		  // still "false".
                		  AuthenticationUtil.changePassword(loginName, "AdventNetSupportCenter", newPwd);
                		  // Deleting the matching row makes the token single-use. A later request
                		  // with the same token finds no row.
                		  delDO.deleteRows("RegisterList", delCrit);
                		  ResourcesUtil.getInstance().getPersistenceRemote().update(delDO);
                	  }else{
                		  value = "false";
                	  }
                  }else{
                	  value = "false";
                  }
                }
                catch(Exception e){
                    logger.log(Level.SEVERE , "Exception while Changing  Password", e);
                    value = "false";
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return mapping.findForward(null);
            }

        }catch(Exception e){
            // Errors outside the inner handlers, such as a missing query string, are printed, and
            // control reaches the "success" forward.
            e.printStackTrace();
        }
        // Reached for any action other than "resetPwd" and "changePwd".
        return mapping.findForward("success");
    }
    
    private String generateResetToken(){
        byte[] tokenBytes = new byte[24];
        new SecureRandom().nextBytes(tokenBytes);
        // 24 bytes is a multiple of 3, so the encoded token has no '=' padding and is always 32
        // characters long.
        return Base64.getEncoder().encodeToString(tokenBytes);
    }

    /**
     * Makes a new DES key on each call, encrypts the UTF-8 bytes of the input, and returns them as
     * MIME Base64 with '\n' breaks every 76 characters. The key follows after "&app=" as its
     * signed byte values joined by "_", e.g. bytes 12 and -5 give "12_-5". Because the key is new
     * each time, only that appended key can reverse the result. On any exception the input is
     * returned unchanged.
     */
    public String encrypt(String plainText){
    	try {
            Cipher ecipher = Cipher.getInstance("DES");
            SecretKey key = KeyGenerator.getInstance("DES").generateKey();
            String keyValue = null;
            byte [] keyBytes = key.getEncoded();
            for(int i=0;i< keyBytes.length;i++ ){
                // The null check keeps a "_" from appearing before the first byte.
                if(keyValue == null){
                    keyValue = keyBytes[i]+"";
                }
                else{
                    keyValue = keyValue+"_"+keyBytes[i];
                }
            }
            // Initialize the cipher for encryption
            ecipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] utf8 = plainText.getBytes("UTF8"); // Encode the string into bytes using utf-8
            byte[] enc = ecipher.doFinal(utf8);// Encrypt
            return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(enc)+"&app="+keyValue;// Encode bytes to base64 to get a string
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainText;
    }
}
