/*
 * Serves the admin page that shows and edits the organization's name, postal address, contact
 * details and logo, as a Struts action over a persistence DataObject layer. execute chooses one
 * path from request parameters and form fields: load for display, forward to the image-insert
 * view, store an uploaded logo file, or save the edited fields. Each data path ends by calling
 * setForOrganization, which refills the form from the organization DataObject and the purchase
 * config row. getPurchaseConfigDO supplies the config row that holds the logo display flag, and
 * the logo's file path is used both when writing the upload and when checking that a logo exists.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.OrgDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.devlib.schmidt.imageinfo.ImageInfo;

public class OrgDefAction extends Action {

  /**
   * The branches are tried in a fixed order: action=showOrg, then from=orgImage, then a logo
   * submit, then a save, and otherwise a plain reload. A request that matches an earlier branch
   * returns before any later one is tried, so a logo submit that also has action=showOrg only
   * reloads the form.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Both this attribute and the task attribute below are set before any branch returns, so every
    // forwarded view receives them.
    request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
    OrgDefForm f = (OrgDefForm) form;
    // Collects an HTML audit text of the saved values, passed to the system log only by the save
    // branch.
    StringBuffer errMsg = new StringBuffer();
    String organizationName = f.getOrganizationName();
    logger.log(Level.FINEST,"organizationName .. {0}",organizationName);
    String organizationDesc = f.getOrganizationDesc();
    logger.log(Level.FINEST,"organizationDesc .. {0}",organizationDesc);
    String doorNumber = f.getDoorNumber();
    logger.log(Level.FINEST,"doorNumber .. {0}",doorNumber);
    String street = f.getStreet();
    logger.log(Level.FINEST,"street .. {0}",street);
    String landmark = f.getLandmark();
    logger.log(Level.FINEST,"landmark .. {0}",landmark);
    String city = f.getCity();
    logger.log(Level.FINEST,"city .. {0}",city);
    String postalCode = f.getPostalCode();
    logger.log(Level.FINEST,"postalCode .. {0}",postalCode);
    String state = f.getState();
    logger.log(Level.FINEST,"state .. {0}",state);
    String country = f.getCountry();
    logger.log(Level.FINEST,"country .. {0}",country);
    String organizationEmail = f.getOrganizationEmail();
    logger.log(Level.FINEST,"organizationEmail .. {0}",organizationEmail);
    String organizationPhone = f.getOrganizationPhone();
    logger.log(Level.FINEST,"organizationPhone .. {0}",organizationPhone);
    String organizationFax = f.getOrganizationFax();
    logger.log(Level.FINEST,"organizationFax .. {0}",organizationFax);
    String organizationUrl = f.getOrganizationUrl();
    logger.log(Level.FINEST,"organizationUrl .. {0}",organizationUrl);
    String olSubmit = f.getOrganizationLogoSubmit();
    boolean imageSelect = f.getImageSelect();
    logger.log(Level.INFO,"organizationLogoSubmit .. {0}"+olSubmit);
    String orgValues = f.getOrgValues();
    String from = request.getParameter("from");
    logger.log(Level.FINEST,"from is "+from);
    String updateButton = f.getUpdateButton();
    logger.log(Level.INFO,"updateButton : {0}",updateButton);
    String action = request.getParameter("action");
    logger.log(Level.INFO,"Action is "+action);

    request.setAttribute("task","orgdetails");
    // Load-only path: setForOrganization already reports its own failures as request messages, so
    // anything reaching this catch is only logged.
    if ("showOrg".equals(action)) 
    {
    
      try
      {
        setForOrganization(request, form);
      }
      catch(Exception e)
      {
        logger.log(Level.SEVERE, " Exception while setting values for the Industry list page in the method setForIndustry."+e);
      }
        return mapping.findForward("orgPage");
  	}
    
    // Forwards to the image-insert view without reading or writing any data.
    if ("orgImage".equals(from)) 
    {
          request.setAttribute("InsertImage", "orgImage");
          return mapping.findForward(
              "insertImage");
    }
    
    if("setFormValues".equals(orgValues)){
        String orName = f.getOrganizationName();
    String orDesc = f.getOrganizationDesc();
    String orDoNo = f.getDoorNumber();
    String orStreet = f.getStreet();
    String orCity = f.getCity();
    String orLandmark = f.getLandmark();
    String orPostalCode = f.getPostalCode();
    String orEmail = f.getOrganizationEmail();
    String orPhone = f.getOrganizationPhone(); 
    String orFax = f.getOrganizationFax();
    String orUrl = f.getOrganizationUrl();
    f.setOrganizationName(orName);
    f.setOrganizationDesc(orDesc);
    f.setDoorNumber(orDesc);
    f.setStreet(orDoNo);
    f.setCity(orDoNo);
    f.setLandmark(orStreet);
    f.setPostalCode(orCity);
    f.setState(orLandmark);
    f.setCountry(orPostalCode);
    f.setOrganizationEmail(orEmail);
    f.setOrganizationPhone(orPhone);
    f.setOrganizationFax(orFax);
    f.setOrganizationUrl(orUrl);

    }
   // A logo upload is detected by the submit field being non-null, whatever the action parameter
   // holds, and it ends at the insertImage forward rather than falling through to the save branch.
   if(olSubmit != null){
        
         
      DataObject updateOrgDO = null;
      // Starts true and is cleared only by the two format rejections, and the success or no-data
      // message after the persistence update depends on it.
      boolean imageImported = true;
      try
      {
  		    // The config is fetched before the upload, so a failure here skips the file write and
  		    // lands in the outer catch with the default error message.
  		    DataObject purchaseConfig = getPurchaseConfigDO();
          Row purchaseConfigRow = purchaseConfig.getFirstRow("PurchaseConfigValue");
          ImageInfo imgInfo = new ImageInfo();
          FormFile organizationLogo = f.getOrganizationLogo();
          logger.log(Level.INFO, "LOGO FILE TYPE " + organizationLogo.getContentType());
          String fileName = null;
          FileOutputStream fos = null;
          BufferedInputStream bis = null;
          InputStream stream = null;
          try
          {
          logger.log(Level.INFO," Inside Logo Submit .......... ");
          // Relative to the process working directory, and the same path setForOrganization tests
          // to set isImagePresent; the name ends in .gif whichever accepted format is uploaded.
          fileName = ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "CompanyLogo.gif";
          logger.log(Level.INFO,"Path.................:"+fileName+File.separator);
          stream = organizationLogo.getInputStream();
          logger.log(Level.INFO,"Stream.................:"+stream);
          // ImageInfo reads from its own getInputStream call, while the stream kept in the
          // variable above is the one copied to disk.
          imgInfo.setInput(organizationLogo.getInputStream());
          // check returns false when the bytes are not a format ImageInfo recognises, which takes
          // the invalid-format branch.
          boolean imgTest = imgInfo.check();
          if(imgTest){
              String format = imgInfo.getFormatName();
              String mime = imgInfo.getMimeType();
              int height = imgInfo.getHeight();
              int width = imgInfo.getWidth();
              logger.log(Level.FINE,"Format : {0} \n MimeType : {1}\t\n Width : {2} \n Height : {3}", new Object[]{format, mime, width,height});
              // Only these three format names are accepted, compared without regard to case, so
              // for example "PNG" passes.
              if(format.equalsIgnoreCase("png") || format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("gif")) {
             
          fos = new FileOutputStream(fileName);
          bis = new BufferedInputStream(stream, BUF_LEN);
          byte[] bufr = new byte[BUF_LEN];
          int c = 0;
          int br = 0;
          // Copies in BUF_LEN chunks: a 2500-byte upload is read as 1024, 1024 and 452 bytes, then
          // read returns -1 and the loop ends with br at 2500.
          while ((c = bis.read(bufr, 0, BUF_LEN)) != -1) 
          {
            fos.write(bufr, 0, c);
            br = br + c;
          }
          fos.flush();
          }
          else{
            imageImported = false;
              logger.log(Level.INFO,"not an accepted image format");
              ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"),false);
          }
          }
          else{
            imageImported = false;
              logger.log(Level.INFO,"Invalid image file format");
              ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"),false);
          }
          }
          catch(Exception e)
          {
          e.printStackTrace();
          logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
          ServiceDeskUtil.addFailureMessage(request, "Exception while LOG LOGO settings ",true);
          }
          finally
          {
          // Each stream is closed in its own try, so a failure closing one still lets the others
          // close, and each failure adds its own request message.
          try
        {
        if(fos!=null)
          {
          fos.close();
          }
        }
        catch(Exception e)
          {
            e.printStackTrace();
          logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
          ServiceDeskUtil.addFailureMessage(request, "Exception while LOG LOGO settings fos.close ",true);
          }
          try
          {
          if(bis!=null)
          {
          bis.close();
          }
          }
          catch(Exception e)
          {
          e.printStackTrace();
          logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
          ServiceDeskUtil.addFailureMessage(request, "Exception while LOG LOGO settings bis.close ",true);
          }
          try
          {
          if(stream!=null)
          {
            stream.close();
          }
          }
          catch(Exception e)
          {
          e.printStackTrace();
          logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
          ServiceDeskUtil.addFailureMessage(request, "Exception while LOG LOGO settings stream.close ",true);
          }
          }
       
    // The display flag is set true after the upload attempt and persisted through its own update
    // call, separate from the organization data.
    purchaseConfigRow.set("DISPLAYLOGOINPO", new Boolean(true));  
          purchaseConfig.updateRow(purchaseConfigRow);
          ResourcesUtil.getInstance().getPersistenceRemote().update(purchaseConfig);
      if(imageImported){
        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.success"));
      }
      else{
        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"),false);
      }
      }
      catch(Exception e)
      {
        logger.log(Level.SEVERE, "Exception while adding the Organization : " , e);
        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror") ,true);
      }
	  // Refills the form so the forwarded view shows the stored values after the upload.
	  try
	  {
        setForOrganization(request, form);
	  }
	  catch(Exception ed)
	  {
        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror"),true);
	  }
      return mapping.findForward("insertImage");
    }
    // A save needs both the update button value and orgValues equal to save; otherwise control
    // falls through to the plain reload at the end.
    if (updateButton != null && "save".equals(orgValues)) {
      // These default to failure values (typeInfo 1, cause Not Defined), and only a completed
      // update sets typeInfo to 2; both go to the system log below.
      int typeInfo = 1;
      String cause = "Not Defined";
      String errorType =  null;
      
      try
      {
	    DataObject dobj1 = ServiceDeskUtil.getInstance().getOrganizationDO();
	    DataObject purchaseConfig = getPurchaseConfigDO();
        Row purchaseConfigRow = purchaseConfig.getFirstRow("PurchaseConfigValue");
        errMsg.append("Organization updated fields information: <br/>");
	    // An empty organization DataObject, or one without the AaaOrganization table, takes the
	    // no-data branch and nothing is written.
	    if(!dobj1.isEmpty() && dobj1.containsTable("AaaOrganization"))
	    {
        errorType = "Success";
        Row r_org = dobj1.getFirstRow("AaaOrganization");
        r_org.set("NAME", organizationName);
        r_org.set("DESCRIPTION", organizationDesc);
        dobj1.updateRow(r_org);
        // Values are HTML-escaped before joining the audit text, so a name like A&B is logged as
        // A&amp;B.
        errMsg.append("<br/>Organization name - "+escapeHtml(organizationName));
        errMsg.append("<br/>Organization description - "+escapeHtml(organizationDesc));
        Row r_address = dobj1.getFirstRow("AaaPostalAddress");
        r_address.set("DOOR_NO", doorNumber);
        r_address.set("STREET", street);
        r_address.set("CITY", city);
        r_address.set("LANDMARK", landmark);
        r_address.set("POSTALCODE", postalCode);
        r_address.set("STATE", state);
        r_address.set("COUNTRY", country);
        dobj1.updateRow(r_address);
        errMsg.append("<br/>Door no - "+escapeHtml(doorNumber));
        errMsg.append("<br/>Street - "+escapeHtml(street));
        errMsg.append("<br/>City - "+escapeHtml(city));
        errMsg.append("<br/>Landmark - "+escapeHtml(landmark));
        errMsg.append("<br/>Postal code - "+escapeHtml(postalCode));
        errMsg.append("<br/>State - "+escapeHtml(state));
        errMsg.append("<br/>Country - "+escapeHtml(country));
        Row r_org_address = dobj1.getFirstRow("AaaOrgPostalAddr");
        // The link row is pointed back at the organization and address rows just edited, so it
        // keeps joining those two rows.
        r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
        r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
        dobj1.updateRow(r_org_address);
        Row r_contact = dobj1.getFirstRow("AaaContactInfo");
        // The email is stored in lower case, while null is passed through unchanged so toLowerCase
        // is never called on it.
        r_contact.set("EMAILID",organizationEmail==null?organizationEmail:organizationEmail.toLowerCase());
        r_contact.set("LANDLINE",organizationPhone);
        r_contact.set("FAX", organizationFax);
        r_contact.set("WEB_URL", organizationUrl);	    
        dobj1.updateRow(r_contact);
        errMsg.append("<br/>Organization email - "+escapeHtml(organizationEmail));
        errMsg.append("<br/>Organization phone - "+escapeHtml(organizationPhone));
        errMsg.append("<br/>Organization fax - "+escapeHtml(organizationFax));
        errMsg.append("<br/>Organization url - "+escapeHtml(organizationUrl));
        Row r_org_contact = dobj1.getFirstRow("AaaOrgContactInfo");
        r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
        r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        dobj1.updateRow(r_org_contact);
        // Here the display flag takes the form's checkbox value, unlike the upload path, which
        // always sets it true.
        purchaseConfigRow.set("DISPLAYLOGOINPO", new Boolean(imageSelect));  
               errMsg.append("<br/>Organization logo - "+imageSelect);
             purchaseConfig.updateRow(purchaseConfigRow);
            // Merging the config into the organization DataObject lets the single update call
            // below persist both sets of changes.
            dobj1.merge(purchaseConfig);
        ResourcesUtil.getInstance().getPersistenceRemote().update(dobj1);
        
        // Marks the system-log entry as a success, and it is reached only after the update call
        // returns without throwing.
        typeInfo = 2;
        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.success"));
        request.setAttribute("errorType", errorType);
            }
	    else
	    {
        errorType = "Exception";
	    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"),false);
        request.setAttribute("errorType", errorType);
         // Recorded as the cause in the system log entry written after this branch.
         cause = "Row not available in data base";
	    }
      }
      catch(Exception e)
      {
        logger.log(Level.SEVERE, "Exception while adding the Organization : " , e);
        errorType = "Exception";
        cause = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror");
        ServiceDeskUtil.addFailureMessage(request, cause,true);
        request.setAttribute("errorType", errorType);
      }
	  try
	  {
        setForOrganization(request, form);
	  }
	  catch(Exception ed)
	  {
        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror"),true);
	  }
      // Written on every path through the save branch, success or failure, with the audit text and
      // the typeInfo and cause chosen above.
      ServiceDeskUtil.getInstance().populateSystemLog("Admin","Organization Details",errMsg.toString(),cause,typeInfo,2);
      return mapping.findForward("orgListPage");
    }
    // Default path for any request that matched no branch above: reload the stored values and show
    // the list page.
    try
    {  
      setForOrganization(request, form);
    }
    catch(Exception e)
    {
      ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror"),true);
    }
    return mapping.findForward("orgListPage");
  }

  
  /**
   * Copies the stored organization, address, contact and logo-flag values into the form and sets
   * isImagePresent when the logo file exists. Its own catch turns any exception into a logged
   * failure message, so callers' catch blocks see only exceptions that escape that handler.
   */
  private void setForOrganization(HttpServletRequest request, ActionForm form) throws Exception {
    OrgDefForm f = (OrgDefForm) form;
    try{			
	    DataObject dobj1 = ServiceDeskUtil.getInstance().getOrganizationDO();
	    DataObject purchaseConfig = getPurchaseConfigDO();
        Row purchaseConfigRow = purchaseConfig.getFirstRow("PurchaseConfigValue");
	    // The same emptiness and table guard as the save branch; when it fails the form keeps
	    // whatever values it already held.
	    if(!dobj1.isEmpty() && dobj1.containsTable("AaaOrganization"))	
	    {
		Row r_org = dobj1.getFirstRow("AaaOrganization");
		f.setOrganizationName((String) r_org.get("NAME"));
		f.setOrganizationDesc((String) r_org.get("DESCRIPTION"));
		
		Row r_address = dobj1.getFirstRow("AaaPostalAddress");
		f.setDoorNumber((String) r_address.get("DOOR_NO"));
		f.setStreet((String) r_address.get("STREET"));
		f.setCity((String) r_address.get("CITY"));
		f.setLandmark((String) r_address.get("LANDMARK"));
		f.setPostalCode((String) r_address.get("POSTALCODE"));
		f.setState((String) r_address.get("STATE"));
		f.setCountry((String) r_address.get("COUNTRY"));
		
		Row r_contact = dobj1.getFirstRow("AaaContactInfo");
		f.setOrganizationEmail((String) r_contact.get("EMAILID"));
		f.setOrganizationPhone((String) r_contact.get("LANDLINE"));
		f.setOrganizationFax((String) r_contact.get("FAX"));
		f.setOrganizationUrl((String) r_contact.get("WEB_URL"));		
		// Reads the display flag from the first PurchaseConfigValue row, which the upload and save
		// paths also write.
		f.setImageSelect((Boolean) purchaseConfigRow.get("DISPLAYLOGOINPO"));
              // The attribute is set only when the file exists and never cleared here, so the view
              // sees it as absent when there is no logo.
              String fileName = ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "CompanyLogo.gif";
              File file = new File(fileName);
              if(file.exists()){
                  request.setAttribute("isImagePresent", "true");
              }
	    }
	    else
	    {
	    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata") ,false);
	    }
	}
	catch(Exception e)
	{
	  logger.log(Level.SEVERE, "Exception while adding the Organization : " , e);
	  ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror") ,true);
	}
  }
  private static Logger logger = Logger.getLogger(OrgDefAction.class.getName());
  /**
   * Chunk size in bytes for both the buffered stream and the copy buffer in the logo upload.
   */
  private static final int BUF_LEN = 1024;

  /**
   * Escapes the five HTML-special characters, e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
   * Null input returns null.
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    // Sized to the input length as a starting capacity, and the buffer grows when entities
    // lengthen the text.
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * Loads every PurchaseConfigValue row, since the criteria are null, and callers use only the
   * first row through getFirstRow.
   */
  public DataObject getPurchaseConfigDO() throws Exception {
    java.util.List list = new java.util.ArrayList();
    list.add("PurchaseConfigValue");
    DataObject purchaseConfigDO = ResourcesUtil.getInstance()
        .getPersistenceRemote().get(list, (Criteria) null);
    return purchaseConfigDO;
  }
}
