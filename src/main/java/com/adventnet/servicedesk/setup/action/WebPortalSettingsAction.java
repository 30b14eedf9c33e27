/*
 * Serves the admin screens that create, edit, preview, enable, delete and choose the default
 * customer portal, and that manage its links, sidebar or footer sub-sections and linked
 * departments. execute checks the SDAdmin permission, then dispatches on the request's action
 * parameter, then on mode, then on the form's buttonType, addLink, addSection and save fields, and
 * returns a named forward. A portal is one PortalLayout row with named PortalSectionConfiguration
 * rows carrying PRESENCE flags, PortalLinkConfiguration and PortalSubSection items under those
 * sections, and PortalProperties panel, property and value rows. The save, restore and delete
 * modes end by calling setDataInForm to reload stored state, and styling changes also write a
 * per-portal stylesheet such as themes_5.css for portal 5.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.form.WebPortalSettingsForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Holds no instance fields, only the static logger, so request data moves through the form object
 * and request attributes, and the private helpers receive the form and request as arguments
 * instead of sharing state.
 */
public class WebPortalSettingsAction extends Action {

	private static Logger logger = Logger.getLogger(WebPortalSettingsAction.class.getName());
	/**
	* Handles the customer portal settings requests (list, edit, preview, links, sections and save).
	*/
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Users without the SDAdmin permission get the AuthError forward before any parameter is
		// read or any data is changed.
		if(!SDAuthorizationUtil.getInstance().isUserPermitted(request, "SDAdmin"))
		{
			return mapping.findForward( "AuthError");
		}
		logger.log(Level.INFO," Inside webPortalSettingsAction .......... ");
		// The tab name and task attributes are set before dispatch so that every forward returned
		// below, including those reached after a failure, renders under the admin tab and the
		// customer portal task.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("task","customerPortal");
		String mode = request.getParameter("mode");
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		// addLink, addSection and save are submit-button values from the form; a non-null value
		// means that button was pressed, and they are consulted only after the action and mode
		// branches below have not matched.
		String addLink = wpf.getAddLink();
		String addSection = wpf.getAddSection();
		String save = wpf.getSave();
		String portalID = wpf.getPortalID();
		logger.log(Level.INFO," portalID outside .. "+portalID);
		// A blank portalID is turned into null because the save branch treats null as a new portal
		// to create and a non-null value as an existing portal to update.
		if(portalID != null && portalID.trim().equals("")){
			portalID = null;
		}
		String buttonType = wpf.getButtonType();
		String portalName = null;
		String portalUrl = null;
		// Branch order decides the handling: the action parameter is tested first, then mode, then
		// buttonType and the form buttons, and the first matching branch returns; a request that
		// carries both action=showPortalSettings and a mode is handled by the action branch alone.
		String action = request.getParameter("action");
		String fromAction = request.getParameter("fromAction");
		
		// Shows the portal list, optionally after one of three fromAction operations on the portal
		// named by the portalID request parameter; each operation reports through
		// createMsgNPopulateErrorLog with typeOfInfo 1 on failure and 2 on success, and the list
		// is reloaded afterwards so the page reflects the change.
		if("showPortalSettings".equals(action)){
			String message = null;
			portalID = request.getParameter("portalID");
			// typeInfo starts at 1 and cause at "Not Defined"; an operation raises typeInfo to 2
			// only after all its steps return, and an exception replaces cause with its toString
			// text for the log.
			int typeInfo = 1;
			String cause = "Not Defined";
			if("delPortal".equals(fromAction)){
				portalID = request.getParameter("portalID");
				try{
					if(portalID != null && !portalID.trim().equals("")){
						logger.log(Level.INFO," Deleting Portal .. " + portalID);
						// A non-numeric portalID makes new Long throw NumberFormatException, which
						// the generic catch below turns into an error entry. The name is read
						// before the delete so that the log can still name a portal whose row is
						// about to go.
						Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"),new Long(portalID),QueryConstants.EQUAL);
						portalName = (String) DBUtilities.getInstance().getResultObject("PortalLayout", crit , "CONTENTTYPE");
						
						ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
						// The stylesheet is removed only after the database delete returns, so a
						// failed delete leaves it in place; File.delete just returns false when
						// the file is absent.
						deletePortalThemesFile(portalID);
						message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.webportal.deleted");
						typeInfo = 2;
					}
				}catch(DataAccessException dae){
					message = "Data Access Exception";
					cause = dae.toString();
					logger.log(Level.SEVERE,"Data access exception occurred while Deleting the Portal",dae);
				}catch(Exception e){
					message = "Exception";
					cause = e.toString();
					logger.log(Level.SEVERE,"Exception occurred while Deleting the Portal",e);
				}
				// The log map is built even when portalID was blank, in which case nothing was
				// deleted, typeOfInfo stays 1 and message stays null so no message attribute is
				// set. Deletion passes operation 3, while the two other operations below pass 4
				// together with an otherAction text.
				HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
				errMsgMap.put("id", portalID);
				errMsgMap.put("name", portalName);
				errMsgMap.put("module", "Admin");
				errMsgMap.put("subModule", "Customer Portal Settigns");
				errMsgMap.put("probCause", cause);
				errMsgMap.put("operation", 3);
				errMsgMap.put("typeOfInfo", typeInfo);
				ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			}else if("setDefault".equals(fromAction)){
				try{
					if(portalID != null && !portalID.trim().equals("")){
						logger.log(Level.INFO," setting portal to default .. " + portalID);
						Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"),new Long(portalID),QueryConstants.EQUAL);
						portalName = (String) DBUtilities.getInstance().getResultObject("PortalLayout", crit , "CONTENTTYPE");
						
						// changeDefaultPortal clears ISDEFAULT on the fetched PortalLayout rows
						// and then sets it on this portal, so after it succeeds at most one portal
						// is marked default.
						changeDefaultPortal(portalID);
						message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.webportal.setDefault");
						typeInfo = 2;
					}
				}catch(DataAccessException dae){
					message = "Exception";
					logger.log(Level.SEVERE,"Data Access Exception occurred while changing the Portal to default",dae);
					cause = dae.toString();
				}catch(Exception e){
					message = "Exception";
					logger.log(Level.SEVERE,"Exception occurred while changing the Portal to default",e);
					cause = e.toString();
				}
				HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
				errMsgMap.put("id", portalID);
				errMsgMap.put("name", portalName);
				errMsgMap.put("module", "Admin");
				errMsgMap.put("subModule", "Customer Portal Settigns");
				errMsgMap.put("probCause", cause);
				errMsgMap.put("operation", 4);
				errMsgMap.put("typeOfInfo", typeInfo);
				errMsgMap.put("otherAction", "set as default");
				ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			}else if("changePermission".equals(fromAction)){
				String enabled = "disabled";
				try{
					if(portalID != null && !portalID.trim().equals("")){
						logger.log(Level.INFO," changing portal status .. " + portalID);
						Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"),new Long(portalID),QueryConstants.EQUAL);
						portalName = (String) DBUtilities.getInstance().getResultObject("PortalLayout", crit , "CONTENTTYPE");
						
						// changePortalPermission flips ISENABLED and returns a resource key rather
						// than display text. The key is tested before it is localised:
						// "sdp.webportal.enabled".indexOf("enabled") is 14, so the log records
						// enabled, while "sdp.webportal.disabled" and the fallback "Exception"
						// give -1 and leave disabled.
						message = changePortalPermission(request,portalID);
						if(message.indexOf("enabled") > 0){
							enabled = "enabled";
						}
						message = ResourcesUtil.getInstance().getResourceBundle(request).getString(message);
						typeInfo = 2;
					}
				}catch(DataAccessException dae){
					message = "Exception";
					cause = dae.toString();
					logger.log(Level.SEVERE,"Data Access Exception occurred while enable/disable the Portal ",dae);
				}catch(Exception e){
					message = "Exception";
					cause = e.toString();
					logger.log(Level.SEVERE,"Exception occurred while enable/disable the Portal ",e);
				}
				HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
				errMsgMap.put("id", portalID);
				errMsgMap.put("name", portalName);
				errMsgMap.put("module", "Admin");
				errMsgMap.put("subModule", "Customer Portal Settigns");
				errMsgMap.put("probCause", cause);
				errMsgMap.put("operation", 4);
				errMsgMap.put("typeOfInfo", typeInfo);
				errMsgMap.put("otherAction", enabled);
				ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			}
			// The list is reloaded whether or not the operation succeeded; if the query fails the
			// error is only logged and the page renders without a portalList attribute.
			try{
				DataObject portalList = getPortalListView();
				request.setAttribute("portalList",portalList);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception occurred while Restoring Default Values Webportal ",e);
			}
			if(message != null)
				request.setAttribute("message",message);
			return mapping.findForward("portalListView");
		}
		
		else if("loadPortal".equals(action)){
			try{
				portalID = request.getParameter("portalID");
				if(portalID != null && !portalID.trim().equals("")){
					setDataInForm(form, request, portalID);
					request.setAttribute("editportal","editportal");
				}
				// fromAssociate is passed on to the page only when its value is exactly
				// "fromAssociate".
				String fromVal = request.getParameter("fromAssociate");
				if(fromVal != null && fromVal.equals("fromAssociate")){
					request.setAttribute("fromAssociate",fromVal);
				}
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the WebPortal Settings.",e);
			}
			return mapping.findForward("webPortalPage");
		}
		
		//-----------------start of associate departments to portal-------------------//
		
		else if("getAllDepartments".equals(mode)){
			try{
				portalID = request.getParameter("portalID");
				if(portalID != null && !portalID.trim().equals("")){
					logger.log(Level.INFO," Getting DeparmentList for Portal:: " + portalID);
					Long portID = new Long(portalID);
					DataObject deptsDobj = getPortalDepartmentsList(portID);
					request.setAttribute("deptsDobj",deptsDobj);
					return mapping.findForward("portalDepartments");
				}
			}catch(DataAccessException dae){
				logger.log(Level.SEVERE,"Exception while saving the WebPortal details ",dae);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while saving the WebPortal details: ",e);
			}
			return mapping.findForward("webPortalPage");
		}
		
		else if("saveAssocDepts".equals(mode)){
			String message = null;
			try{
				portalID = request.getParameter("portalID");
				if(portalID != null && !portalID.trim().equals("")){
					logger.log(Level.INFO," Saving associated departments Portal:: " + portalID);
					Long portID = new Long(portalID);
					// deptIDs is a comma-separated id list: "3,7" stores departments 3 and 7, and
					// a blank value leaves the portal with no departments because
					// saveAssociateDepts deletes the old links first.
					String deptIDs = request.getParameter("deptIDs");
					saveAssociateDepts(portID,deptIDs,request);
					DataObject deptsDobj = getPortalDepartmentsList(portID);
					message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.webportal.updated");
					if(message != null)
						request.setAttribute("message",message);
					request.setAttribute("deptsDobj",deptsDobj);
					return mapping.findForward("portalDepartments");
				}
			}catch(DataAccessException dae){
				message = "Exception";
				logger.log(Level.SEVERE,"Exception while saving the WebPortal details ",dae);
			}catch(Exception e){
				message = "Exception";
				logger.log(Level.SEVERE," Exception while saving the WebPortal details: ",e);
			}
			if(message != null)
				request.setAttribute("message",message);
			return mapping.findForward("webPortalPage");
		}
		
		//-----------------end of associate departments to portal-------------------//
		
		else if ("preview".equals(mode))
		{
			// The name is taken from the raw query string and URL-decoded as UTF-8. For example,
			// "name=Help%20Desk" gives "Help Desk". If several parameters start with "name", the
			// last one with a value wins.
			String queryString = request.getQueryString();
			// A request with no query string yields an empty array, so the loop is skipped and
			// portalName stays null and is left out of the preview table. The value is the text
			// between the first and second "=", so "name=a=b" gives "a".
			String[] portalNameStr = queryString != null ? queryString.split("&") : new String[0];
			for(int i = 0; i < portalNameStr.length; i++){
				if(portalNameStr[i].startsWith("name") && portalNameStr[i].split("=").length > 1){
					portalName = URLDecoder.decode(portalNameStr[i].split("=")[1], "UTF-8");
				}
			}
			// Each display flag counts as set only when its parameter equals "true"; any other
			// value, or no parameter, leaves that part out of the preview.
			String showLogo = request.getParameter("logo");
			String showName = request.getParameter("showName");
			String showHeaderLinks = request.getParameter("headerLinks");
			String showContentLinks = request.getParameter("contentLinks");
			String showPopSol = request.getParameter("popular");
			String showAnnouncementSol = request.getParameter("Announcement");
			String showRecSol = request.getParameter("recent");
			String showLogin = request.getParameter("login");
			String register = request.getParameter("register");
			String showSearch = request.getParameter("search");
			String showSidebarBox = request.getParameter("sidebarbox");
			String showFooter = request.getParameter("footer");
			// The id lists are split on a space followed by a comma, so "4 ,9" gives "4" and "9",
			// while "4,9" stays one element that is passed on as a single id.
			String headlinkNos = request.getParameter("headerparams");
			String contentlinkNos = request.getParameter("contentparams");
			String sidebarlinkNos = request.getParameter("sidebarparams");
			String footerID = request.getParameter("footerID");
			logger.log(Level.INFO," headlinkNos.... "+headlinkNos);
			logger.log(Level.INFO," contentLinkNos... "+contentlinkNos);
			logger.log(Level.INFO," sidebarlinkNos.... "+sidebarlinkNos);
			String[] headlink=null;
			String[] contentlink=null;
			String[] sidebarlink=null;
			String headLinkName = null;
			String contentLinkName = null;
			String contentLinkIcon = null;
			String contentLinkDesc = null;
			String sidebarLinkName = null;
			String sidebarLinkDesc = null;
			String footerContent = null;
		
			
			// Header link names are read only when headerparams is non-empty; otherwise the
			// headLinkNames attribute is not set and the preview has no header link list.
			if(!(headlinkNos==null||headlinkNos.equals(""))){
				headlink = headlinkNos.split(" ,");
				// The ids go into an IN criteria as strings; rows come back in the order the store
				// returns them, not the order of the ids in the parameter, and an id with no row
				// is simply absent from the lists.
				Criteria headCri = new Criteria(Column.getColumn("PortalLinkConfiguration","LINKID"),headlink,QueryConstants.IN);
				DataObject headLinkDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",headCri);
				if(!(headLinkDO.isEmpty()))
				{
					Iterator it1 = headLinkDO.getRows("PortalLinkConfiguration");
					int i = 0;
					int x = headLinkDO.size("PortalLinkConfiguration");
					// The list is sized to the row count and the counter matches the list size, so
					// add(i, name) appends and the names end up in row order.
					ArrayList headLinkNames = new ArrayList(x);
					while(it1.hasNext()){
						Row r = (Row) it1.next();
						headLinkName = (String) r.get("LINKNAME");
						headLinkNames.add(i, headLinkName);
						i++;
					}
					request.setAttribute("headLinkNames", headLinkNames);
				}
			}
			if(!(contentlinkNos==null||contentlinkNos.equals(""))){
				contentlink = contentlinkNos.split(" ,");
				Criteria contentCri = new Criteria(Column.getColumn("PortalLinkConfiguration","LINKID"),contentlink,QueryConstants.IN);
				DataObject contentLinkDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",contentCri);
				if(!(contentLinkDO.isEmpty()))
				{
					Iterator it2 = contentLinkDO.getRows("PortalLinkConfiguration");
					int j = 0 ;
					int y = contentLinkDO.size("PortalLinkConfiguration");
					// The three lists are filled at the same index j, so position j in names,
					// icons and descriptions always describes the same link row.
					ArrayList contentLinkNames = new ArrayList(y);
					ArrayList contentLinkIcons = new ArrayList(y);
					ArrayList contentLinkDescription = new ArrayList(y);
					
					while(it2.hasNext()){
						Row r = (Row) it2.next();
						contentLinkName = (String) r.get("LINKNAME");
						contentLinkIcon = (String) r.get("ICON");
						contentLinkDesc = (String) r.get("DESCRIPTION");
						contentLinkNames.add(j,contentLinkName);
						contentLinkIcons.add(j,contentLinkIcon);
						contentLinkDescription.add(j,contentLinkDesc);
						j++;
					}
					request.setAttribute("contentLinkNames", contentLinkNames);
					request.setAttribute("contentLinkIcons", contentLinkIcons);
					request.setAttribute("contentLinkDescription",contentLinkDescription);
				}
		    }
			if(!(sidebarlinkNos==null||sidebarlinkNos.equals(""))){
				sidebarlink = sidebarlinkNos.split(" ,");
				// Sidebar ids refer to PortalSubSection rows, so they are matched on SUBSECTIONID
				// and read as TITLE and DESCRIPTION rather than as links.
				Criteria sidebarCri = new Criteria(Column.getColumn("PortalSubSection","SUBSECTIONID"),sidebarlink,QueryConstants.IN);
				DataObject sidebarLinkDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSubSection",sidebarCri);
				if(!(sidebarLinkDO.isEmpty()))
				{
					Iterator it3 = sidebarLinkDO.getRows("PortalSubSection");
					int k = 0 ;
					int z = sidebarLinkDO.size("PortalSubSection");
					ArrayList sidebarLinkNames = new ArrayList(z);
					ArrayList sidebarLinkDescription = new ArrayList(z);
					while(it3.hasNext()){
						Row r = (Row) it3.next();
						sidebarLinkName = (String) r.get("TITLE");
						sidebarLinkDesc = (String) r.get("DESCRIPTION");
						sidebarLinkNames.add(k, sidebarLinkName);
						sidebarLinkDescription.add(k,sidebarLinkDesc);
						k++;
					}
					request.setAttribute("sidebarLinkNames", sidebarLinkNames);
					request.setAttribute("sidebarLinkDescription",sidebarLinkDescription);
				}
			}
			// The footer text is fetched only when the footer flag is "true" and a footerID is
			// given; the literal text "null" counts as no id. The DESCRIPTION of the first
			// matching sub-section is the one used.
			if(showFooter != null && showFooter.equals("true") && footerID != null && !footerID.equals("null")){
			    	Criteria footerCrit = new Criteria(Column.getColumn("PortalSubSection","SUBSECTIONID"),footerID,QueryConstants.EQUAL);
			    	DataObject footerDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSubSection",footerCrit);
				if(footerDO!=null && !footerDO.isEmpty()){
					Row r = footerDO.getFirstRow("PortalSubSection");
					footerContent = (String) r.get("DESCRIPTION");
					request.setAttribute("footerContent", footerContent);
				}
			 }
			

			// The flags are stored with the same string as key and value so the page can test them
			// by key. portalName is added only when non-null because Hashtable rejects null
			// values.
			Hashtable newht = new Hashtable();
			if (portalName != null)
			{
				newht.put("portalName",portalName);
			}
			if (showLogo != null && showLogo.equals("true"))
			{
				newht.put("showLogo", "showLogo");
			}
			if (showName != null && showName.equals("true"))
			{	
				newht.put("showName", "showName");
			}
			if (showHeaderLinks != null && showHeaderLinks.equals("true"))
			{
				newht.put("showHeaderLinks","showHeaderLinks");
			}
			if (showContentLinks != null && showContentLinks.equals("true"))
			{
				newht.put("showContentLinks","showContentLinks");
			}
			if (showPopSol != null && showPopSol.equals("true"))
			{
				newht.put("showPopSol","showPopSol");
			}
			if (showAnnouncementSol != null && showAnnouncementSol.equals("true"))
			{
				newht.put("showAnnouncementSol","showAnnouncementSol");
			}
			if (showRecSol != null && showRecSol.equals("true"))
			{
				newht.put("showRecSol","showRecSol");
			}
			if (showLogin != null && showLogin.equals("true"))
			{
				newht.put("showLogin","showLogin");
			}
			if (register != null && register.equals("true"))
			{
				newht.put("register", "register");
			}
			if (showSearch != null && showSearch.equals("true"))
			{
				newht.put("showSearch","showSearch");
			}
			if (showSidebarBox != null && showSidebarBox.equals("true"))
			{
				newht.put("showSidebarBox","showSidebarBox");
			}
			if (showFooter != null && showFooter.equals("true"))
			{
				newht.put("showFooter","showFooter");
			}
			if (newht != null)
			{
				request.setAttribute("preview" , newht);
			}
			else if (newht == null)
			{
				request.setAttribute("preview" ,"NoData");
			}
			// makeItNull clears the name, section flags and style fields on the form after the
			// preview values have been copied into the request, so a later request that reuses
			// this form object does not start with the preview's values.
			makeItNull(form);
			return mapping.findForward("previewPage");
		}
		else if ("addLink".equals(mode))
		{
			String httpurl="http://";
			portalID = request.getParameter("portalID");
			wpf.setUrl(httpurl);
			wpf.setPortalID(portalID);
			return mapping.findForward("addLinkPage");
		}
		else if("restoreDefault".equals(mode)){
			String errLogMsg = "Error while restoring default settings";
			int typeInfo = 1;
			String cause = "Not Defined";
			String message = null;
			portalID = request.getParameter("portalID");
			try{
				logger.log(Level.INFO," Restoring default Values for Portal:: " + portalID);
				// The properties are reset before the stylesheet is recopied; if the reset throws,
				// the copy and the name lookup are skipped and the log keeps the generic error
				// text.
				restoreDefaultColorScheme(new Long(portalID));
				createThemesFileForPortal(portalID);
				Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"),new Long(portalID),QueryConstants.EQUAL);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("PortalLayout"));
				sqi.addSelectColumn(Column.getColumn("PortalLayout", "PORTALID"));
				sqi.addSelectColumn(Column.getColumn("PortalLayout", "CONTENTTYPE"));
				sqi.setCriteria(crit);
				DataObject portalLayOutObj = DataAccess.get(sqi);
				// The loop keeps the CONTENTTYPE of the last returned row; with no matching row
				// portalName stays null and the success text begins with "null".
				for(Iterator itr = portalLayOutObj.getRows("PortalLayout"); itr.hasNext(); )  
				{
					Row portalLayOutRow = (Row) itr.next();
					portalName = (String) portalLayOutRow.get("CONTENTTYPE");
				}
				errLogMsg = portalName + " default settings restored";
				typeInfo = 2;
				// fromMode "save" is set only on success; on failure the message is the plain text
				// "Exception" rather than a localised string.
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.webportalconfiguration.restorecolorschemedetails");
				request.setAttribute("fromMode", "save");
			}catch(DataAccessException dae){
				message = "Exception";
				logger.log(Level.SEVERE,"Exception occurred while Restoring Default Values of Webportal",dae);
				cause = dae.toString();
			}catch(Exception e){
				message = "Exception";
				logger.log(Level.SEVERE," Exception occurred while Restoring Default Values Webportal ",e);
				cause = e.toString();
			}
			// The form is reloaded from the database even after a failure, so the page shows
			// stored values; a reload failure also sets message to "Exception".
			try{
				setDataInForm(form, request, portalID);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the WebPortal Settings.",e);
				message = "Exception";
			}
			if(message != null)
				request.setAttribute("message",message);
			// The system log entry is written on both success and failure paths, using whichever
			// errLogMsg, cause and typeInfo the steps above left.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Customer Portal Settings",errLogMsg,cause,typeInfo,2);
			return mapping.findForward("webPortalPageReview");
		}
		else if ("edit".equals(mode))
		{
			// Loads one link or one sub-section into the form for editing. linkId wins when both
			// parameters are sent; with neither, no forward is returned here and control continues
			// to the buttonType and form-button checks after this chain.
			String linkId = request.getParameter("linkId");
			String subSecId = request.getParameter("subSecId");
			if(linkId!=null)
			{
				// A blank or non-numeric linkId throws from new Long; this branch has no try
				// block, so the exception leaves execute.
				Criteria criteria = new Criteria(Column.getColumn("PortalLinkConfiguration","LINKID"),new Long(linkId),QueryConstants.EQUAL);
				DataObject editDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",criteria);
				Row r = editDO.getRow("PortalLinkConfiguration");
				Long elinkId = (Long) r.get("LINKID");
				String elinkName = (String) r.get("LINKNAME");
				String eurl = (String) r.get("URL");
				String edesc = (String) r.get("DESCRIPTION");

				wpf.setLinkName(elinkName);
				wpf.setLinkId(elinkId.toString());
				wpf.setDescription(edesc);
				wpf.setUrl(eurl);

				request.setAttribute("linkId", linkId);
				// buttontype is set to "update" here, the same value that the update block further
				// down acts on when it arrives as the form's buttonType.
				request.setAttribute("buttontype", "update");
				return mapping.findForward("addLinkPage");
			}

			else if(subSecId!=null)
			{
				// Sub-sections are edited on the add-section page with title and description only;
				// unlike links they carry no URL or icon.
				Criteria criteria = new Criteria(Column.getColumn("PortalSubSection","SUBSECTIONID"),new Long(subSecId),QueryConstants.EQUAL);
				DataObject editDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSubSection",criteria);
				Row r = editDO.getRow("PortalSubSection");
				Long esubSecId = (Long) r.get("SUBSECTIONID");
				String etitle = (String) r.get("TITLE");
				String edesc = (String) r.get("DESCRIPTION");

				wpf.setTitle(etitle);
				wpf.setSubSecId(esubSecId.toString());
				wpf.setDesc(edesc);

				request.setAttribute("subSecId", subSecId);
				request.setAttribute("buttontype", "update");
			
				return mapping.findForward("addSectionPage");
			}
		}
		else if ("delete".equals(mode))
		{
			String cause = "Not Defined";
			String delLinkId = request.getParameter("linkId");
			String delSubSecId = request.getParameter("subSecId");
			portalID = request.getParameter("portalID");
			String errMsg="";
			try{
				logger.log(Level.INFO," deleting Link for portal:: " + portalID);
				// The portal name is used only in the log text; a blank portalID throws here,
				// before either delete is attempted, and is logged by the outer catch.
				Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"),new Long(portalID),QueryConstants.EQUAL);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("PortalLayout"));
				sqi.addSelectColumn(Column.getColumn("PortalLayout", "PORTALID"));
				sqi.addSelectColumn(Column.getColumn("PortalLayout", "CONTENTTYPE"));
				sqi.setCriteria(crit);
				DataObject portalLayOutObj = DataAccess.get(sqi);
				for(Iterator itr = portalLayOutObj.getRows("PortalLayout"); itr.hasNext(); )  
				{
					Row portalLayOutRow = (Row) itr.next();
					portalName = (String) portalLayOutRow.get("CONTENTTYPE");
				}
				if(delLinkId != null){
					String linkName = "";
					String sectionName = "";
					// crit is reassigned to the LINKID criteria before it is used for deletion
					// below, so the delete targets the single link; moving the delete above this
					// line would delete by the PortalLayout criteria instead.
					crit = new Criteria(Column.getColumn("PortalLinkConfiguration", "LINKID"),new Long(delLinkId),QueryConstants.EQUAL);
					sqi = new SelectQueryImpl(new Table("PortalLinkConfiguration"));

					// The left join brings in the link's section so the log can name it: a link in
					// the HeaderLinks section is logged as Header, any other as Content Area.
					Join join = new Join("PortalLinkConfiguration","PortalSectionConfiguration",new String[] {"SECTIONID"},new String[] {"SECTIONID"},Join.LEFT_JOIN);

					sqi.addJoin(join);
					sqi.addSelectColumn(Column.getColumn("PortalLinkConfiguration", "LINKID"));
					sqi.addSelectColumn(Column.getColumn("PortalLinkConfiguration", "LINKNAME"));
					sqi.addSelectColumn(Column.getColumn("PortalLinkConfiguration", "SECTIONID"));
					sqi.addSelectColumn(Column.getColumn("PortalSectionConfiguration", "SECTIONID"));
					sqi.addSelectColumn(Column.getColumn("PortalSectionConfiguration", "SECTIONNAME"));

					sqi.setCriteria(crit);
					DataObject portalLinkConfObj = DataAccess.get(sqi);

					for(Iterator itr1 = portalLinkConfObj.getRows("PortalLinkConfiguration"); itr1.hasNext(); )  
					{
						Row portalLinfkConfRow = (Row) itr1.next();
						linkName = (String) portalLinfkConfRow.get("LINKNAME");
						Long sectionId = (Long) portalLinfkConfRow.get("SECTIONID");
						Criteria secCrit = new Criteria(Column.getColumn("PortalLinkConfiguration", "SECTIONID"),sectionId,QueryConstants.EQUAL);
						sectionName = (String) portalLinkConfObj.getValue("PortalSectionConfiguration","SECTIONNAME",secCrit);
					}
					int typeInfo = 1;
					try{
						String linksType = "Content Area";
						if("HeaderLinks".equals(sectionName))
							linksType = "Header";
						// errMsg holds the failure text until the delete returns and only then
						// becomes the success text, so an exception leaves the failure wording and
						// typeInfo 1 in the log entry.
						errMsg = "Error while deleting <b>"+linksType+"</b> portal <b>"+linkName+"</b> link from portal <b>"+portalName;
						ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
						errMsg = linksType+" link <b>"+linkName+"</b> from portal <b>"+portalName+"</b> deleted";
						typeInfo = 2;
					}catch(Exception e){
						logger.log(Level.INFO,"Error while deleting portal link "+e.toString());
						cause = e.toString();
					}
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Customer Portal Settigns",errMsg,cause,typeInfo,3);
				}
				if(delSubSecId != null){
					String secName = "";
					// As with links, crit is replaced by the SUBSECTIONID criteria before the
					// delete, and the title is read first because the row is gone afterwards.
					crit = new Criteria(Column.getColumn("PortalSubSection", "SUBSECTIONID"),new Long(delSubSecId),QueryConstants.EQUAL);
					sqi = new SelectQueryImpl(new Table("PortalSubSection"));
					sqi.addSelectColumn(Column.getColumn("PortalSubSection", "SUBSECTIONID"));
					sqi.addSelectColumn(Column.getColumn("PortalSubSection", "TITLE"));
					sqi.setCriteria(crit);
					DataObject portalSubSecObj = DataAccess.get(sqi);
					for(Iterator itr2 = portalSubSecObj.getRows("PortalSubSection"); itr2.hasNext(); )  
					{
						Row portalSubSecRow = (Row) itr2.next();
						secName = (String) portalSubSecRow.get("TITLE");
					}
					int typeInfo = 1;
					errMsg = "Error while deleting section <b>"+secName+"</b> section from portal <b>"+portalName;
					try{
						ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
						errMsg = "Section <b>"+secName+"</b> from portal <b>"+portalName+"</b> deleted";
						typeInfo = 2;
					}catch(Exception e){
						logger.log(Level.INFO,"Error while deleting portal section "+e.toString());
						cause = e.toString();
					}
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Customer Portal Settigns",errMsg,cause,typeInfo,3);
				}
			}catch(DataAccessException dae){
				logger.log(Level.SEVERE,"Data access exception occurred while deleting Link.",dae);
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred while deleting Link.",e);
			}
			// The reload runs even when a delete failed, and fromMode "delete" is set only if the
			// reload itself succeeded.
			try{
				setDataInForm(form, request, portalID);
				request.setAttribute("fromMode", "delete");
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the WebPortal Settings.",e);
			}
			return mapping.findForward("webPortalPageReview");
		}
		// The update block does not return: after logging it continues into the addLink and
		// addSection checks, where buttonType "update" makes the addLink branch return the
		// add-link page at once and makes the addSection branch skip adding a new row.
		if ("update".equals(buttonType))
		{
			int typeInfo = 1;
			String cause = "Not Defined";
			// linkId and subSecId come from the form; a null one is skipped, so one request can
			// update a link, a sub-section or both.
			String linkNo = wpf.getLinkId();
			String subSecNo = wpf.getSubSecId();
			StringBuilder errMsg = new StringBuilder();
			String linkName = null;
			try
			{
				// A null or blank form portalID throws here; the catch logs it with typeInfo 1,
				// and the log text is whatever errMsg held at that point, empty in this case.
				Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"),new Long(wpf.getPortalID()),QueryConstants.EQUAL);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("PortalLayout"));
				sqi.addSelectColumn(Column.getColumn("PortalLayout", "PORTALID"));
				sqi.addSelectColumn(Column.getColumn("PortalLayout", "CONTENTTYPE"));
				sqi.setCriteria(crit);
				DataObject portalLayOutObj = DataAccess.get(sqi);
				for(Iterator itr = portalLayOutObj.getRows("PortalLayout"); itr.hasNext(); )  
				{
					Row portalLayOutRow = (Row) itr.next();
					portalName = (String) portalLayOutRow.get("CONTENTTYPE");
				}
				// For portal "Help", link "FAQ" and section "Hours" the log reads, bold tags
				// aside, "Help's link FAQ and section Hours updated"; without a link it reads
				// "Help's section Hours updated".
				errMsg.append(portalName+"'s ");
				if(linkNo != null){
					updateLinks(new Long(linkNo),form,request);
					linkName = wpf.getLinkName();
					errMsg.append("link <b>"+linkName+"</b>");
				}
				if(subSecNo != null){
					if(linkName != null)
						errMsg.append(" and ");
					String subSectionTitle = wpf.getTitle();
					updateSections(new Long(subSecNo),form,request);
					errMsg.append("section <b>"+subSectionTitle+"</b>");
				}
				errMsg.append(" updated");
				typeInfo = 2;
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred while updating Links.",e);
				cause = e.toString();
			}
			request.setAttribute("operationName", "update Links");
			// operationRes "Success" is set only when typeInfo reached 2, that is when every
			// update above returned.
			if(typeInfo == 2)
				request.setAttribute("operationRes", "Success");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Customer Portal Settings",errMsg.toString(),cause,typeInfo,2);
		}
		// Adds a link to the header or content section chosen by the form's linksType; when
		// buttonType is "update" the edit was already saved by the update block, so the page is
		// simply shown again.
		if (addLink != null )
		{	
			if("update".equals(buttonType))
				return mapping.findForward("addLinkPage");
			// This lookup needs a numeric form portalID and sits outside any try block, so a bad
			// value leaves execute with the exception.
			Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"),new Long(wpf.getPortalID()),QueryConstants.EQUAL);
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("PortalLayout"));
			sqi.addSelectColumn(Column.getColumn("PortalLayout", "PORTALID"));
			sqi.addSelectColumn(Column.getColumn("PortalLayout", "CONTENTTYPE"));
			sqi.setCriteria(crit);
			DataObject portalLayOutObj = DataAccess.get(sqi);
			for(Iterator itr = portalLayOutObj.getRows("PortalLayout"); itr.hasNext(); )  
			{
				 Row portalLayOutRow = (Row) itr.next();
				 portalName = (String) portalLayOutRow.get("CONTENTTYPE");
			}
			// The success wording is chosen from linksType alone, while typeInfo and cause carry
			// whether addNewLinks succeeded; a linksType other than headerLinks or contentLinks
			// keeps the generic error text and sets no operationRes.
			String errLogMsg = "Error while adding Header link/ Content link in <b>"+portalName+"</b>";
			int typeInfo = 1;
			String cause = "Not Defined";
			String linksType = wpf.getLinksType();
			try{
				addNewLinks(form, request);
				typeInfo = 2;
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred while Adding Links.",e);
				cause = e.toString();
			}
			request.setAttribute("operationName", "Add Links");
			String name = wpf.getLinkName();
			if("headerLinks".equals(linksType)){
				request.setAttribute("operationRes", "headerLinksSuccess");
				errLogMsg = "Header link <b>"+name+"</b> in portal <b>"+portalName+" </b>added";
			}
			else if("contentLinks".equals(linksType)){
				errLogMsg = "Content Area link <b>"+name+"</b> in portal <b>"+portalName+" </b>added";
				request.setAttribute("operationRes", "contentLinksSuccess");
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Customer Portal Settings",errLogMsg,cause,typeInfo,1);
			return mapping.findForward("addLinkPage");
		}
		else if("addSection".equals(mode)){
			portalID = request.getParameter("portalID");
			wpf.setPortalID(portalID);
			return mapping.findForward("addSectionPage");
		}
		else if (addSection != null)
		{
			try{
				if(!"update".equals(buttonType)){
					addNewSections(form, request);
					request.setAttribute("operationRes", "Success");
					wpf.setTitle(null);
					wpf.setDesc(null);
					wpf.setPortalID(null);
				}
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred while Adding Sections.",e);
			}
			request.setAttribute("operationName", "Add Sections");
			return mapping.findForward("addSectionPage");
		}
		else if(save!=null)
		{
			String message = null;
			try
			{
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// portalID is null only when the form sent no id or a blank one, so null creates a
				// new portal; savePortalConfiguration returns null when its name or URL check
				// fails, and setDataInForm then loads nothing.
				if(portalID != null){
					logger.log(Level.INFO," updating portal :: " + portalID);
					message = updatePortalConfiguration(form,request);
				}else{
					logger.log(Level.INFO," saving portal details :: ");
					portalID = savePortalConfiguration(form,request);
				}
				// The global SupportRepThemes flag is written only when the saved portal is the
				// default one; any form value other than "true" stores "false".
				if(wpf.getIsDefaultPortal()){
					String supportRepThemes = wpf.getSupportRepThemes();
					Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"SupportRepThemes",QueryConstants.EQUAL);
					if("true".equals(supportRepThemes))
						DBUtilities.getInstance().updateColumnStatus("GlobalConfig", "PARAMVALUE", "true", crit);
					else 
						DBUtilities.getInstance().updateColumnStatus("GlobalConfig", "PARAMVALUE", "false", crit);
				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}catch (DataAccessException dae){
				ServiceDeskUtil.rollback("Exception while rolling back transaction, WebPortal Settings.");
				message = "Exception";
				logger.log(Level.SEVERE,"Exception while saving the WebPortal details ",dae);
			}catch(Exception e){
				// Only the generic exception path adds a visible failure message to the request; a
				// DataAccessException just sets message to "Exception".
				ServiceDeskUtil.rollback("Exception while rolling back transaction, WebPortal Settings.");
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.webportalconfiguration.savingdetails"),true);
				message = "Exception";
				logger.log(Level.SEVERE," Exception while saving the WebPortal details: ",e);
			}
			// Reloading after commit or rollback replaces the posted values on the form with what
			// is now stored, so a rolled-back update shows the previous settings.
			try{
				setDataInForm(form, request, portalID);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while trying to get the WebPortal Settings.",e);
				message = "Exception";
			}
			request.setAttribute("fromMode", "save");
			if(message != null)
				request.setAttribute("message",message);
			return mapping.findForward("webPortalPageReview");
		}
		else
		{
			// A request matching none of the branches above, including a first visit without
			// parameters, opens the plain settings page.
			return mapping.findForward("webPortalPage");
		}
	}
	
	/**
	 * Applies a posted form to an existing portal and returns a message for the page: "invalidurl"
	 * when the URL has characters other than letters, digits, '_' and '-', "sameurl" when another
	 * portal already uses it (this wins if both apply), or the localised updated text. The name
	 * and URL are stored only when both checks pass, but section visibility, properties, the
	 * stylesheet and link presence are written either way, and an HTML summary is logged at the
	 * end.
	 */
	private String updatePortalConfiguration(ActionForm form, HttpServletRequest request) throws Exception {
		StringBuilder errMsg = new StringBuilder();
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String portalID = wpf.getPortalID();
		String portalName = wpf.getName();
		String portalUrl = wpf.getPortalUrl();
		String showLogo = wpf.getShowLogo();
		String showName = wpf.getShowName();
		String showHeaderLinks = wpf.getShowHeaderLinks();
		String showContentLinks = wpf.getShowContentLinks();
		String showPopSol = wpf.getShowPopSol();
		String showAnnouncementSol = wpf.getShowAnnouncementSol();
		String showRecSol = wpf.getShowRecSol();
		String showLogin = wpf.getShowLogin();
		String register = wpf.getRegister();
		String showSearch = wpf.getShowSearch();
		String showSidebarBox = wpf.getShowSidebarBox();
		String showFooter = wpf.getShowFooter();
		String message = null;
		
		String property1 = wpf.getProperty1();
		String property2 = wpf.getProperty2();
		String property3 = wpf.getProperty3();
		String property4 = wpf.getProperty4();
		String property5 = wpf.getProperty5();
		String property6 = wpf.getProperty6();
		String property7 = wpf.getProperty7();
		String property8 = wpf.getProperty8();
		String property9 = wpf.getProperty9();
		String property10 = wpf.getProperty10();
		String property11 = wpf.getProperty11();
		String property12 = wpf.getProperty12();
		String property13 = wpf.getProperty13();
		String property14 = wpf.getProperty14();
		String property15 = wpf.getProperty15();
		String property16 = wpf.getProperty16();
		String approval = wpf.getApproval();
		String productBusetting = wpf.getProductBusetting();
		String headBgColor = wpf.getHeadBgColor();
		String headLinkColor = wpf.getHeadLinkColor();
		String contentBgColor = wpf.getContentBgColor();
		String contentColor = wpf.getContentColor();
		String sidebarBgColor = wpf.getSidebarBgColor();
		String sidebarBorColor = wpf.getSidebarBorColor();
		String sidebarColor = wpf.getSidebarColor();
		String norTabColor = wpf.getNorTabColor();
		String norTabTxtColor = wpf.getNorTabTxtColor();
		String selTabColor = wpf.getSelTabColor();
		String selTabTxtColor = wpf.getSelTabTxtColor();
		String hoverTabColor = wpf.getHoverTabColor();
		String hoverTabTxtColor = wpf.getHoverTabTxtColor();
		String footerBg = wpf.getFooterBg();

		String contBgColor=wpf.getContBgColor();
		// space is the indent token repeated through the log summary; "#@" in the logged name and
		// URL is rewritten to "####" so that user text contains no "#@" pair, the pair the token
		// is built from.
		String space = "#@#@";
		portalName = portalName.trim();
		if(portalName.indexOf("#@") >= 0)
			portalName.replaceAll("#@", "\\#\\#\\#\\#");
		portalUrl = portalUrl.trim();
		if(portalUrl.indexOf("#@") >= 0)
			portalUrl.replaceAll("#@", "\\#\\#\\#\\#");
		// Validation runs on the trimmed URL; an empty URL fails isAlphaPortalUrl and also fails
		// the non-empty test below.
		boolean isAlphaPortalURL = isAlphaPortalUrl(portalUrl);
		if(!isAlphaPortalURL){
			message = "invalidurl";
		}
		// checkPortalUrl ignores this portal's own row, so saving without changing the URL is not
		// reported as "sameurl".
		boolean isPortalUrlExists = checkPortalUrl(portalUrl, portalID);
		if(isPortalUrlExists){
			message = "sameurl";
		}
		if(portalName != null && portalUrl != null && !portalName.equals("") && !portalUrl.equals("") && isAlphaPortalURL && !isPortalUrlExists){
			// The uniqueness check above ran on the value before getTrimmedString with a limit of
			// 60 is applied, and the returned value is what gets stored.
			portalUrl = StringUtil.getInstance().getTrimmedString(portalUrl, 60);
			Criteria portLayCrit = new Criteria(Column.getColumn("PortalLayout","PORTALID"),new Long(portalID),QueryConstants.EQUAL);
			DataObject portalLayDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLayout",portLayCrit);
			// The existing layout row is changed in place and written back, so only CONTENTTYPE
			// and URL are set here; ISDEFAULT, ISENABLED and the other columns keep the values
			// fetched.
			Row r = portalLayDO.getFirstRow("PortalLayout");
			r.set("CONTENTTYPE",portalName);
			r.set("URL",portalUrl);
			portalLayDO.updateRow(r);
			ResourcesUtil.getInstance().getPersistenceRemote().update(portalLayDO);
			message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.webportal.updated");
			errMsg.append("Customer portal fields details:<br/><br/>");
			errMsg.append(space);
			errMsg.append("<b>Portal name</b><br/>");
			errMsg.append(space+space);
			if(portalName.indexOf("#@") >= 0)
				portalName = portalName.replaceAll("#@", "\\#\\#\\#\\#");
			if(portalUrl.indexOf("#@") >= 0)
				portalUrl = portalUrl.replaceAll("#@", "\\#\\#\\#\\#");
			errMsg.append("Portal name: <b>"+portalName+"</b><br/>"); 
			errMsg.append(space+space);
			// The logged URL is the server URL from ServiceDeskUtil followed by /portal/ and the
			// stored URL, so "help" is logged as the server URL plus /portal/help.
			errMsg.append("Portal url: <b>"+ServiceDeskUtil.getInstance().getServerUrl()+"/portal/"+portalUrl+"</b><br/>");	
		}
		// Every summary line starts as Invisible and switches to Visible only when the portal has
		// a row for that section and its flag is on, so a section with no row is logged as
		// Invisible.
		String name_Header_PortalContent = "PortalName: <b>Invisible</b>"; 
		String logo_Header_PortalContent = "Logo: <b>Invisible</b>";
		String link_Header_PortalContent = "Link: <b>Invisible</b>";
		String footer_Header_PortalContent = "Footer: <b>Invisible</b>";
		String links_ContentArea_PortalContent = "Links: <b>Invisible</b>";
		String announcement_ContentArea_PortalContent = "Announcement: <b>Invisible</b>";
		String recentSolution_ContentArea_PortalContent = "Recent Solution: <b>Invisible</b>";
		String popularSolution_ContentArea_PortalContent = "Popular Solution: <b>Invisible</b>";
		String login_SideBar_PortalContent = "Login: <b>Invisible</b>";
		String register_SideBar_PortalContent = "Register: <b>Invisible</b>";
		String searchSolutions_SideBar_PortalContent = "Search Solutions: <b>Invisible</b>";
		String sideBarBox_SideBar_PortalContent = "Sidebar Box: <b>Invisible</b>";
		// PRESENCE is rewritten on each section row whose name appears in the chain below: a form
		// field counts as on only when it equals its token (showLogo must be "showLogo", register
		// must be "register"), so a null or different value hides the section.
		Criteria portIDCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),new Long(portalID),QueryConstants.EQUAL);
		DataObject saveDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSectionConfiguration" ,portIDCrit);
		
		for(Iterator it = saveDO.getRows("PortalSectionConfiguration");it.hasNext();)
		{
			Row r = (Row) it.next();
			String secName = (String)r.get("SECTIONNAME");
			if(secName.equals("Portal")){
				if("showName".equals(showName)){
					r.set("PRESENCE",true);
					name_Header_PortalContent = "PortalName: <b>Visible</b>"; 
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("Logo")){
				if("showLogo".equals(showLogo)){
					r.set("PRESENCE",true);
					logo_Header_PortalContent = "Logo: <b>Visible</b>";
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("HeaderLinks")){
				if("showHeaderLinks".equals(showHeaderLinks)){
					r.set("PRESENCE",true);
					link_Header_PortalContent = "Link: <b>Visible</b>"; 
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("ContentLinks")){
				if(showContentLinks!=null && showContentLinks.equals("showContentLinks"))
				{
					r.set("PRESENCE",true);
					 links_ContentArea_PortalContent = "Links: <b>Visible</b>";
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("Popular")){
				if("showPopSol".equals(showPopSol)){
					r.set("PRESENCE",true);
					popularSolution_ContentArea_PortalContent = "Popular Solution: <b>Visible</b>"; 
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("Announcement")){
				if("showAnnouncementSol".equals(showAnnouncementSol)){
					r.set("PRESENCE",true);
					announcement_ContentArea_PortalContent = "Announcement: <b>Visible</b>";
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("Recent")){
				if("showRecSol".equals(showRecSol)){
					r.set("PRESENCE",true);
					recentSolution_ContentArea_PortalContent = "Recent Solution: <b>Visible</b>";
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("Login")){
				if("showLogin".equals(showLogin)){
					r.set("PRESENCE",true);
					login_SideBar_PortalContent = "Login: <b>Visible</b>"; 
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("register")){
				if("register".equals(register)){
					r.set("PRESENCE",true);
					register_SideBar_PortalContent = "Register: <b>Visible</b>"; 
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("SearchSolutions")){
				if("showSearch".equals(showSearch)){
					r.set("PRESENCE",true);
					searchSolutions_SideBar_PortalContent = "Search Solutions: <b>Visible</b>"; 
				}
				else
					r.set("PRESENCE",false);
			}
			else if(secName.equals("SidebarSections")){
				if("showSidebarBox".equals(showSidebarBox)){
					r.set("PRESENCE",true);
					sideBarBox_SideBar_PortalContent = "Sidebar Box: <b>Visible</b>"; 
				}
				else
					r.set("PRESENCE",false);
			}
		   	else if(secName.equals("Footer")){
				if("showFooter".equals(showFooter)){
					r.set("PRESENCE",true);
					footer_Header_PortalContent = "Footer: <b>Visible</b>"; 
				}
				else
					r.set("PRESENCE",false);
		    	}
			// Row changes are collected on saveDO and written in a single update after the summary
			// is built.
			saveDO.updateRow(r);
		}
		// The summary nests by repeating the space token: one for Customize Portal, two for Portal
		// Content, three for each area heading and four for each item line.
		errMsg.append(space);
		errMsg.append("<b>Customize Portal</b><br/>");
		errMsg.append(space+space);
		errMsg.append("<b>Portal Content</b><br/>");
		errMsg.append(space+space+space);
		errMsg.append("<b>Header</b><br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(logo_Header_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(name_Header_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(link_Header_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(footer_Header_PortalContent+"<br/>");
		errMsg.append(space+space+space);
		errMsg.append("<b>Content Area</b><br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(links_ContentArea_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(announcement_ContentArea_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(recentSolution_ContentArea_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(popularSolution_ContentArea_PortalContent+"<br/>");
		errMsg.append(space+space+space);
		errMsg.append("<b>Sidebar</b><br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(login_SideBar_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(register_SideBar_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(searchSolutions_SideBar_PortalContent+"<br/>");
		errMsg.append(space+space+space+space);
		errMsg.append(sideBarBox_SideBar_PortalContent+"<br/>");
		errMsg.append(space);

		ResourcesUtil.getInstance().getPersistenceRemote().update(saveDO);

		// When the form picks "template" for non-logged-in users, the template id from
		// NonLTemplate is stored in its place, so SolutionsView holds either a fixed choice or a
		// template id; setDataInForm reverses this on load. A "template" choice without a template
		// id is stored as "template".
		String nonLogSolution=wpf.getNonLogSolution();
		String nLTemplate=wpf.getNonLTemplate();

		if(nonLogSolution != null && nonLogSolution.equals("template") && nLTemplate != null){
			nonLogSolution=nLTemplate;
		}
		logger.log(Level.FINE, "finally nonLogSolution.......{0}", nonLogSolution);

		// Each PortalProperties row is matched on its PANELNAME and PROPERTYNAME pair and given
		// the matching form value; rows with other pairs are left alone, and a pair without a row
		// is not created here, since rows come from savePortalConfiguration and
		// restoreDefaultColorScheme.
		Criteria propertiesCri = new Criteria(Column.getColumn("PortalProperties","PORTALID"),new Long(portalID),QueryConstants.EQUAL);
		DataObject propertiesDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalProperties",propertiesCri);

		for(Iterator itc = propertiesDO.getRows("PortalProperties");itc.hasNext();){
			Row rc = (Row) itc.next();
			String panName = (String) rc.get("PANELNAME");
			String proName = (String) rc.get("PROPERTYNAME");
			// Form values are written as given, null included; property1 to property16 follow the
			// same pair order that setDataInForm uses to fill them, e.g. property1 is
			// PortalLogo/Position and property16 is SectionBox/Size.
			if(proName.equals("BgColor") && panName.equals("HeaderColor")){
				rc.set("VALUE",headBgColor);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Position") && panName.equals("PortalLogo")){
				rc.set("VALUE",property1);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Font") && panName.equals("PortalName")){
				rc.set("VALUE",property2);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Size") && panName.equals("PortalName")){
				rc.set("VALUE",property3);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Position") && panName.equals("PortalName")){
				rc.set("VALUE",property4);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Font") && panName.equals("HeaderLinks")){
				rc.set("VALUE",property5);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Size") && panName.equals("HeaderLinks")){
				rc.set("VALUE",property6);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Color") && panName.equals("HeaderLinks")){
				rc.set("VALUE",headLinkColor);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Font") && panName.equals("ContentLinks")){
				rc.set("VALUE",property7);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Size") && panName.equals("ContentLinks")){
				rc.set("VALUE",property8);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("BgColor") && panName.equals("SubHeader")){
				rc.set("VALUE",contentBgColor);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Font") && panName.equals("SubHeader")){
				rc.set("VALUE",property9);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Size") && panName.equals("SubHeader")){
				rc.set("VALUE",property10);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Color") && panName.equals("SubHeader")){
				rc.set("VALUE",contentColor);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Font") && panName.equals("Description")){
				rc.set("VALUE",property11);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Size") && panName.equals("Description")){
				rc.set("VALUE",property12);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Position") && panName.equals("SidebarPosition")){
				rc.set("VALUE",property13);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("BgColor") && panName.equals("SectionBox")){
				rc.set("VALUE",sidebarBgColor);
				propertiesDO.updateRow(rc);

			}else if(proName.equals("Border") && panName.equals("SectionBox")){
				rc.set("VALUE",property14);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("BorderColor") && panName.equals("SectionBox")){
				rc.set("VALUE",sidebarBorColor);
				propertiesDO.updateRow(rc);

			}else if(proName.equals("Font") && panName.equals("SectionBox")){
				rc.set("VALUE",property15);
				propertiesDO.updateRow(rc);
			}
			else if(proName.equals("Size") && panName.equals("SectionBox")){
				rc.set("VALUE",property16);
				propertiesDO.updateRow(rc);
			}
			else if(proName.equals("Color") && panName.equals("SectionBox")){
				rc.set("VALUE",sidebarColor);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("Approval") && panName.equals("SectionBox")){
				rc.set("VALUE",approval);
				propertiesDO.updateRow(rc);
			}

			//Tab 
			else if(proName.equals("NormalTabBg") && panName.equals("Tabs")){
				// The property name NomalTabText must stay exactly as written here, in
				// setDataInForm and in both default arrays, because rows are matched by string
				// equality.
				rc.set("VALUE",norTabColor);
				propertiesDO.updateRow(rc);
			}
			else if(proName.equals("NomalTabText") && panName.equals("Tabs")){
				rc.set("VALUE",norTabTxtColor);
				propertiesDO.updateRow(rc);
			}
			else if(proName.equals("SelectedTabBg") && panName.equals("Tabs")){
				rc.set("VALUE",selTabColor);
				propertiesDO.updateRow(rc);
			}
			else if(proName.equals("SelectedTabText") && panName.equals("Tabs")){
				rc.set("VALUE",selTabTxtColor);
				propertiesDO.updateRow(rc);
			}
			else if(proName.equals("HoverTabBg") && panName.equals("Tabs")){
				rc.set("VALUE",hoverTabColor);
				propertiesDO.updateRow(rc);
			}
			else if(proName.equals("HoverTabText") && panName.equals("Tabs")){
				rc.set("VALUE",hoverTabTxtColor);
				propertiesDO.updateRow(rc);
			}
			else if(proName.equals("FooterBg") && panName.equals("Footer")){
				rc.set("VALUE",footerBg);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("BgColor") && panName.equals("ContentBG")){
				rc.set("VALUE",contBgColor);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("NonLoggedinUser") && panName.equals("CustomerPortal")){
				// productBusetting and the resolved nonLogSolution are stored as CustomerPortal
				// properties next to the styling values.
				rc.set("VALUE",productBusetting);
				propertiesDO.updateRow(rc);
			}

			else if(proName.equals("SolutionsView") && panName.equals("CustomerPortal")){
				rc.set("VALUE",nonLogSolution);
				propertiesDO.updateRow(rc);
			}

		}
		// After the properties are stored, the stylesheet is rewritten from the form's colours,
		// then the header, content and sidebar savers set link and sub-section PRESENCE from the
		// checkbox arrays in the request.
		ResourcesUtil.getInstance().getPersistenceRemote().update(propertiesDO);
		updateThemesFileForPortal(form);
		saveHeaderLinks(form,request);
		saveContentLinks(form,request);
		saveSideBarLinks(form,request);
		// The summary is logged as success even when the name or URL check failed and the layout
		// row was left unchanged.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Customer Portal Settings",errMsg.toString(),"Not Defined",2,2);
		return message;
	}
	
	/**
	 * Loads a stored portal into the form and request: layout fields, section flags, properties,
	 * the header, content and sidebar item lists, active item tables, footer, solution view choice
	 * and topic templates. With a null portID it does nothing. It sets form fields only for values
	 * it finds, so fields for hidden sections or absent properties keep whatever the form already
	 * held.
	 */
	private void setDataInForm(ActionForm form, HttpServletRequest request,String portID) throws Exception{
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		if(portID != null){
			logger.log(Level.INFO," setting data in form for portal:: {0}",portID);
			Long portalID = new Long(portID);
			Criteria portLayCrit = new Criteria(Column.getColumn("PortalLayout","PORTALID"),portalID,QueryConstants.EQUAL);
			DataObject portalLayDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLayout",portLayCrit);

			Row r = portalLayDO.getRow("PortalLayout");
			String portalName = (String) r.get("CONTENTTYPE");
			String portalUrl = (String)r.get("URL");
			boolean isDefault = (Boolean)r.get("ISDEFAULT");
			// SupportRepThemes is a global setting read from the CustomerPortal configuration, not
			// a per-portal value, so every portal's form shows the same flag.
			String supportRepThemes = ServiceDeskUtil.getInstance().getGlobalConfigValue("CustomerPortal","SupportRepThemes");
			wpf.setPortalID(portID);
			wpf.setName(portalName);
			wpf.setPortalUrl(portalUrl);
			wpf.setIsDefaultPortal(isDefault);
			wpf.setSupportRepThemes(supportRepThemes);
			

			// Only sections with PRESENCE true are fetched, and each found section sets its form
			// flag to the token that updatePortalConfiguration tests; hidden sections leave their
			// flags untouched rather than clearing them.
			Criteria presenceCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","PRESENCE"),true,QueryConstants.EQUAL);
			Criteria portIDCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),portalID,QueryConstants.EQUAL);
			Criteria portCrit = presenceCrit.and(portIDCrit);

			DataObject portalDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSectionConfiguration",portCrit);

			for(Iterator pr = portalDO.getRows("PortalSectionConfiguration");pr.hasNext();)
			{
				Row status = (Row) pr.next();
				String secName = (String)status.get("SECTIONNAME");
				if(secName !=null && secName.equals("Portal"))
					wpf.setShowName("showName");

				if(secName !=null && secName.equals("Logo"))
					wpf.setShowLogo("showLogo");

				if(secName !=null && secName.equals("HeaderLinks"))
					wpf.setShowHeaderLinks("showHeaderLinks");

				if(secName !=null && secName.equals("ContentLinks"))
					wpf.setShowContentLinks("showContentLinks");

				if(secName !=null && secName.equals("Popular"))
					wpf.setShowPopSol("showPopSol");

				if(secName !=null && secName.equals("Announcement"))
					wpf.setShowAnnouncementSol("showAnnouncementSol");

				if(secName !=null && secName.equals("Recent"))
					wpf.setShowRecSol("showRecSol");

				if(secName !=null && secName.equals("Login"))
					wpf.setShowLogin("showLogin");

				if(secName !=null && secName.equals("register"))
					wpf.setRegister("register");

				if(secName !=null && secName.equals("SearchSolutions"))
					wpf.setShowSearch("showSearch");

				if(secName !=null && secName.equals("SidebarSections"))
					wpf.setShowSidebarBox("showSidebarBox");

				if(secName !=null && secName.equals("Footer"))
					wpf.setShowFooter("showFooter");

			}
			Criteria proCri = new Criteria(Column.getColumn("PortalProperties","PORTALID"),portalID,QueryConstants.EQUAL);
			DataObject propertiesDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalProperties",proCri);
			// All values start as null and are set only from matching rows, so a property without
			// a row leaves both its form field and its request attribute unset.
			String property1=null; String property2=null;String property3=null;String property4=null;String property5=null;String property6=null;String property7=null;String property8=null;String property9=null;String property10=null;String property11=null;String property12=null;String property13=null;String property14=null;String property15=null;String property16=null;
			String approval=null;
			String headBgColor=null;String headLinkColor=null;String contentBgColor=null;String contentColor=null;String sidebarBgColor=null;
			String sidebarBorColor=null; String sidebarColor=null;
			String norTabColor = null;
			String norTabTxtColor = null;
			String selTabColor = null;
			String selTabTxtColor = null;
			String hoverTabColor = null;
			String hoverTabTxtColor = null;
			String footerBg = null;
			String contBgColor=null;
			String productBusetting=null;
			String nlsol=null;
			for(Iterator itc = propertiesDO.getRows("PortalProperties");itc.hasNext();){
				Row rc = (Row) itc.next();
				String panName = (String) rc.get("PANELNAME");
				String proName = (String) rc.get("PROPERTYNAME");
				if(proName.equals("Position") && panName.equals("PortalLogo")){
					property1 = (String) rc.get("VALUE");
				}

				else if(proName.equals("Font") && panName.equals("PortalName")){
					property2 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Size") && panName.equals("PortalName")){
					property3  =(String) rc.get("VALUE");
				}

				else if(proName.equals("Position") && panName.equals("PortalName")){
					property4 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Font") && panName.equals("HeaderLinks")){
					property5 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Size") && panName.equals("HeaderLinks")){
					property6 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Font") && panName.equals("ContentLinks")){
					property7 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Size") && panName.equals("ContentLinks")){
					property8 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Font") && panName.equals("SubHeader")){
					property9 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Size") && panName.equals("SubHeader")){
					property10 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Font") && panName.equals("Description")){
					property11 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Size") && panName.equals("Description")){
					property12 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Position") && panName.equals("SidebarPosition")){
					property13 =(String) rc.get("VALUE");
				}else if(proName.equals("Border") && panName.equals("SectionBox")){
					property14 =(String) rc.get("VALUE");
				}

				else if(proName.equals("Font") && panName.equals("SectionBox")){
					property15 =(String) rc.get("VALUE");
				}
				else if(proName.equals("Size") && panName.equals("SectionBox")){
					property16 =(String) rc.get("VALUE");
				}
				else if(proName.equals("BgColor") && panName.equals("HeaderColor")){
					headBgColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("Color") && panName.equals("HeaderLinks")){
					headLinkColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("BgColor") && panName.equals("SubHeader")){
					contentBgColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("Color") && panName.equals("SubHeader")){
					contentColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("BgColor") && panName.equals("SectionBox")){
					sidebarBgColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("BorderColor") && panName.equals("SectionBox")){
					sidebarBorColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("Color") && panName.equals("SectionBox")){
					sidebarColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("Approval") && panName.equals("SectionBox")){
					approval = (String) rc.get("VALUE");
				}
				else if(proName.equals("NormalTabBg") && panName.equals("Tabs")){
					norTabColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("NomalTabText") && panName.equals("Tabs")){
					norTabTxtColor = (String) rc.get("VALUE");
				}else if(proName.equals("SelectedTabBg") && panName.equals("Tabs")){
					selTabColor = (String) rc.get("VALUE");
				}else if(proName.equals("SelectedTabText") && panName.equals("Tabs")){
					selTabTxtColor = (String) rc.get("VALUE");
				}else if(proName.equals("HoverTabBg") && panName.equals("Tabs")){
					hoverTabColor = (String) rc.get("VALUE");
				}else if(proName.equals("HoverTabText") && panName.equals("Tabs")){
					hoverTabTxtColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("FooterBg") && panName.equals("Footer")){
					footerBg = (String) rc.get("VALUE");
				}
				else if(proName.equals("BgColor") && panName.equals("ContentBG")){

					contBgColor = (String) rc.get("VALUE");
				}
				else if(proName.equals("NonLoggedinUser") && panName.equals("CustomerPortal")){

					productBusetting = (String) rc.get("VALUE");
				}else if(proName.equals("SolutionsView") && panName.equals("CustomerPortal")){

					nlsol = (String) rc.get("VALUE");
				}
			}

			// Each non-null value is copied to the form and, apart from productBusetting, also set
			// as a request attribute of the same name for the page.
			if(productBusetting!=null){
				wpf.setProductBusetting(productBusetting);
			}
			if(property1!=null){
				wpf.setProperty1(property1);
				request.setAttribute("property1",property1);
			}
			if(property2!=null){
				wpf.setProperty2(property2);
				request.setAttribute("property2",property2);
			}
			if(property3!=null){
				wpf.setProperty3(property3);
				request.setAttribute("property3",property3);
			}
			if(property4!=null){
				wpf.setProperty4(property4);
				request.setAttribute("property4",property4);
			}
			if(property5!=null){
				wpf.setProperty5(property5);
				request.setAttribute("property5",property5);
			}
			if(property6!=null){
				wpf.setProperty6(property6);
				request.setAttribute("property6",property6);
			}
			if(property7!=null){
				wpf.setProperty7(property7);
				request.setAttribute("property7",property7);
			}
			if(property8!=null){
				wpf.setProperty8(property8);
				request.setAttribute("property8",property8);
			}
			if(property9!=null){
				wpf.setProperty9(property9);
				request.setAttribute("property9",property9);
			}
			if(property10!=null){
				wpf.setProperty10(property10);
				request.setAttribute("property10",property10);
			}
			if(property11!=null){
				wpf.setProperty11(property11);
				request.setAttribute("property11",property11);
			}
			if(property12!=null){
				wpf.setProperty12(property12);
				request.setAttribute("property12",property12);
			}
			if(property13!=null){
				wpf.setProperty13(property13);
				request.setAttribute("property13",property13);
			}
			if(property14!=null){
				wpf.setProperty14(property14);
				request.setAttribute("property14",property14);
			}
			if(property15!=null){
				wpf.setProperty15(property15);
				request.setAttribute("property15",property15);
			}
			if(property16!=null){
				wpf.setProperty16(property16);
				request.setAttribute("property16",property16);
			}
			if(headBgColor!=null){
				wpf.setHeadBgColor(headBgColor);
				request.setAttribute("headBgColor",headBgColor);
			}
			if(headLinkColor!=null){
				wpf.setHeadLinkColor(headLinkColor);
				request.setAttribute("headLinkColor",headLinkColor);
			}
			if(contentBgColor!=null){
				wpf.setContentBgColor(contentBgColor);
				request.setAttribute("contentBgColor",contentBgColor);
			}
			if(contentColor!=null){
				wpf.setContentColor(contentColor);
				request.setAttribute("contentColor",contentColor);
			}
			if(sidebarBgColor!=null){
				wpf.setSidebarBgColor(sidebarBgColor);
				request.setAttribute("sidebarBgColor",sidebarBgColor);
			}
			if(sidebarBorColor!=null){
				wpf.setSidebarBorColor(sidebarBorColor);
				request.setAttribute("sidebarBorColor",sidebarBorColor);
			}
			if(sidebarColor!=null){
				wpf.setSidebarColor(sidebarColor);
				request.setAttribute("sidebarColor", sidebarColor);
			}
			if(approval!=null){
				wpf.setApproval(approval);
				request.setAttribute("approval", approval);
			}

			if(norTabColor!=null){
				wpf.setNorTabColor(norTabColor);
				request.setAttribute("norTabColor", norTabColor);
			}
			if(norTabTxtColor!=null){
				wpf.setNorTabTxtColor(norTabTxtColor);
				request.setAttribute("norTabTxtColor", norTabTxtColor);
			}
			if(selTabColor!=null){
				wpf.setSelTabColor(selTabColor);
				request.setAttribute("selTabColor", selTabColor);
			}
			if(selTabTxtColor!=null){
				wpf.setSelTabTxtColor(selTabTxtColor);
				request.setAttribute("selTabTxtColor", selTabTxtColor);
			}
			if(hoverTabColor!=null){
				wpf.setHoverTabColor(hoverTabColor);
				request.setAttribute("hoverTabColor", hoverTabColor);
			}
			if(hoverTabTxtColor!=null){
				wpf.setHoverTabTxtColor(hoverTabTxtColor);
				request.setAttribute("hoverTabTxtColor", hoverTabTxtColor);
			}
			if(footerBg!=null){
				wpf.setFooterBg(footerBg);
				request.setAttribute("footerBg",footerBg);
			}
			
			if(contBgColor!=null){
				wpf.setContBgColor(contBgColor);
				request.setAttribute("contBgColor",contBgColor);
			}

			// Header links are read in two steps: the SECTIONID of this portal's HeaderLinks
			// section, then the PortalLinkConfiguration rows in that section.
			Criteria headcrit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"HeaderLinks",QueryConstants.EQUAL);
			headcrit = portIDCrit.and(headcrit);
			Long secID = (Long) DBUtilities.getInstance().getResultObject("PortalSectionConfiguration" , headcrit , "SECTIONID");
			Criteria headCri = new Criteria(Column.getColumn("PortalLinkConfiguration","SECTIONID"),secID,QueryConstants.EQUAL);
			DataObject headDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",headCri);
			Iterator it1 = headDO.getRows("PortalLinkConfiguration");
			LinkedHashMap master1 = new LinkedHashMap();
			while(it1.hasNext()){
				Row r1 = (Row) it1.next();
				Long linkId = (Long) r1.get("LINKID");
				String linkName = (String) r1.get("LINKNAME");
				Long secId = (Long) r1.get("SECTIONID");
				String url = (String)r1.get("URL");
				String desc = (String) r1.get("DESCRIPTION");
				// Each link becomes a Hashtable with keys linkId, linkName, secId, url and desc;
				// null columns are skipped because Hashtable rejects null values, so a null column
				// shows up as an absent key.
				Hashtable ht = new Hashtable();
				if (linkId != null)
					ht.put("linkId", linkId);
				if (linkName != null)
					ht.put("linkName", linkName);
				if (secId != null)
					ht.put("secId", secId);
				if (url != null)
					ht.put("url", url);
				if (desc != null)
					ht.put("desc", desc);
				// master1 keeps the rows' return order and is keyed by LINKID; the attribute is
				// set inside the loop, so a section without links leaves master1 unset on the
				// request.
				if(ht != null)
					master1.put(linkId, ht);
				if(master1 != null)
					request.setAttribute("master1",master1);
				else if (master1 == null)
					request.setAttribute("master1" ,"NoData");
			}

			// Content links repeat the header-link steps for the ContentLinks section and are
			// exposed as master2.
			Criteria contentcrit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"ContentLinks",QueryConstants.EQUAL);
			contentcrit = portIDCrit.and(contentcrit);
			Long sID = (Long) DBUtilities.getInstance().getResultObject("PortalSectionConfiguration" ,contentcrit , "SECTIONID");
			Criteria contentCri = new Criteria(Column.getColumn("PortalLinkConfiguration","SECTIONID"),sID,QueryConstants.EQUAL);
			DataObject contentDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",contentCri);
			Iterator it2 = contentDO.getRows("PortalLinkConfiguration");
			LinkedHashMap master2 = new LinkedHashMap();
			while(it2.hasNext()){
				Row r2 = (Row) it2.next();
				Long linkId = (Long) r2.get("LINKID");
				String linkName = (String) r2.get("LINKNAME");
				Long secId = (Long) r2.get("SECTIONID");
				String url = (String)r2.get("URL");
				String desc = (String) r2.get("DESCRIPTION");
				Hashtable ht = new Hashtable();
				if (linkId != null)
					ht.put("linkId", linkId);
				if (linkName != null)
					ht.put("linkName", linkName);
				if (secId != null)
					ht.put("secId", secId);
				if (url != null)
					ht.put("url", url);
				if (desc != null)
					ht.put("desc", desc);
				if(ht != null)
					master2.put(linkId, ht);
				if(master2 != null)
					request.setAttribute("master2",master2);
				else if (master2 == null)
					request.setAttribute("master2" ,"NoData");
			}

			// Sidebar items come from one query that joins the portal's SidebarSections section to
			// its PortalSubSection rows; when the section has no sub-sections no rows are iterated
			// and master3 is not set.
			SelectQueryImpl sidebarSql = new SelectQueryImpl(Table.getTable("PortalSectionConfiguration"));
			sidebarSql.addSelectColumn(Column.getColumn("PortalSubSection","*"));
			sidebarSql.addSelectColumn(Column.getColumn("PortalSectionConfiguration","*"));
			Join j1 = new Join("PortalSectionConfiguration","PortalSubSection",new String[]{"SECTIONID"},new String[]{"SECTIONID"},Join.LEFT_JOIN);
			sidebarSql.addJoin(j1);
			Criteria sidebarCri = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"SidebarSections",QueryConstants.EQUAL);
			sidebarCri = portIDCrit.and(sidebarCri);
			sidebarSql.setCriteria(sidebarCri);
			DataObject sidebarDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sidebarSql);
			Iterator it3 = sidebarDO.getRows("PortalSubSection");
			LinkedHashMap master3 = new LinkedHashMap();
			while(it3.hasNext())
			{
				Row r3 = (Row) it3.next();
				Long subSecId = (Long) r3.get("SUBSECTIONID");
				String title =(String) r3.get("TITLE");
				Long secId = (Long) r3.get("SECTIONID");
				String desc= (String) r3.get("DESCRIPTION");
				Hashtable ht = new Hashtable();
				if(subSecId != null)
					ht.put("subSecId",subSecId);
				if(title != null)
					ht.put("title",title);
				if(secId != null)
					ht.put("secId",secId);
				if(desc != null)
					ht.put("desc",desc);
				if(ht != null)
					master3.put(subSecId,ht);
				if(master3 != null)
					request.setAttribute("master3",master3);
				else if (master3 == null)
					request.setAttribute("master3","NoData");

			}
			// These tables hold only items with PRESENCE true, keyed by id with the name or title
			// as value, so the page can tell which listed items are switched on; the footer table
			// uses the same lookup with section "Footer".
			Hashtable allActiveLinkIds = getAllACtiveLinkIds(portalID);
			request.setAttribute("allActiveLinkIds",allActiveLinkIds);
			Hashtable allActiveSubSecIds = getAllACtiveSubSectionIds(portalID,"SidebarSections");
			request.setAttribute("allActiveSubSecIds",allActiveSubSecIds);

			Hashtable footerSection = getAllACtiveSubSectionIds(portalID,"Footer");
			request.setAttribute("footerSection",footerSection);

			// The stored SolutionsView is "alltopics", "notopics" or a template id; a template id
			// is shown as the choice "template" with the id in NonLTemplate, otherwise
			// NonLTemplate is "0". A null value takes the second path and leaves NonLogSolution
			// null.
			if(nlsol!=null && !nlsol.equals("alltopics") && !nlsol.equals("notopics")){
				wpf.setNonLogSolution("template");
				wpf.setNonLTemplate(nlsol);
			}
			else{
				wpf.setNonLogSolution(nlsol);
				wpf.setNonLTemplate("0");
			}

			// A failure to read topic templates does not stop the load: it is logged, a failure
			// message is added, and the empty map is still set as the templates attribute.
			LinkedHashMap templates=new LinkedHashMap();
			try{
				templates=ServiceDeskUtil.getInstance().getTemplates(portalID);
			}catch(Exception e){
				e.printStackTrace();
				logger.log(Level.SEVERE,"Exception while getting TopicsTemplate ",e);
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"),true);
			}
			request.setAttribute("templates",templates);
		}
	}
	
	/**
	 * Clears the name, the section flags, property1 to property16, approval and every colour
	 * field, leaving portalID, portalUrl, productBusetting and the link and section inputs as they
	 * were.
	 */
	private void makeItNull(ActionForm form) throws Exception
	{
		WebPortalSettingsForm wpf =(WebPortalSettingsForm)form;
		wpf.setName(null);
		wpf.setShowName(null);
		wpf.setShowLogo(null);
		wpf.setShowHeaderLinks(null);
		wpf.setShowContentLinks(null);
		wpf.setShowPopSol(null);
		wpf.setShowAnnouncementSol(null);
		wpf.setShowRecSol(null);
		wpf.setShowLogin(null);
		wpf.setRegister(null);
		wpf.setShowSearch(null);
		wpf.setShowSidebarBox(null);
		wpf.setShowFooter(null);
		wpf.setProperty1(null);
		wpf.setProperty2(null);
		wpf.setProperty3(null);
		wpf.setProperty4(null);
		wpf.setProperty5(null);
		wpf.setProperty6(null);
		wpf.setProperty7(null);
		wpf.setProperty8(null);
		wpf.setProperty9(null);
		wpf.setProperty10(null);
		wpf.setProperty11(null);
		wpf.setProperty12(null);
		wpf.setProperty13(null);
		wpf.setProperty14(null);
		wpf.setProperty15(null);
		wpf.setProperty16(null);
		wpf.setApproval(null);
		wpf.setHeadBgColor(null);
		wpf.setHeadLinkColor(null);
		wpf.setContentBgColor(null);
		wpf.setContentColor(null);
		wpf.setSidebarBgColor(null);
		wpf.setSidebarBorColor(null);
		wpf.setSidebarColor(null);
		wpf.setNorTabColor(null);
		wpf.setNorTabTxtColor(null);
		wpf.setSelTabColor(null);
		wpf.setSelTabTxtColor(null);
		wpf.setHoverTabColor(null);
		wpf.setHoverTabTxtColor(null);
		wpf.setFooterBg(null);
		wpf.setContBgColor(null);
	}
	
	/**
	 * Inserts a new link into the portal's header or content section with PRESENCE true and a
	 * SEQUENCE one above the section's current highest, or 1 for an empty section. An uploaded
	 * icon is written to disk first and the FormFile's string form is stored as ICON; without a
	 * file ICON is the empty string.
	 */
	private void addNewLinks(ActionForm form,HttpServletRequest request) throws Exception
	{
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String portalID = wpf.getPortalID();
		String name = wpf.getLinkName();
		FormFile file = wpf.getIconBrowse();
		String desc = wpf.getDescription();
		String url = wpf.getUrl();
		String iconName = "";
		if (file != null)
		{
			iconName = file.toString();
			createIconFileforLink(file,request);
		}		
		// modeType and linksType together choose the section the new link goes into.
		String modeType = wpf.getModeType();
		String linksType = wpf.getLinksType();
			
		Criteria crit= null;
		Long secID = null;
		Long sequence = null;

		Criteria portalCrit = new Criteria(Column.getColumn("PortalSectionConfiguration", "PORTALID"), new Long(portalID), QueryConstants.EQUAL);
		// The section is resolved only when modeType is "addLink"; linksType must then be
		// headerLinks or contentLinks, since any other value leaves crit null and crit.and throws.
		// For another modeType, secID stays null and both the sequence query and the new row use a
		// null section.
		if(modeType!=null && modeType.equals("addLink"))
		{
			if(linksType!=null && linksType.equals("headerLinks"))
				crit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"HeaderLinks",QueryConstants.EQUAL);
			else if ( linksType!=null && linksType.equals("contentLinks"))
				crit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"ContentLinks",QueryConstants.EQUAL);
			crit = crit.and(portalCrit);
			secID = (Long) DBUtilities.getInstance().getResultObject("PortalSectionConfiguration",crit,"SECTIONID");
		}
		Table tab = Table.getTable("PortalLinkConfiguration");
    		SelectQueryImpl seqImpl= new SelectQueryImpl(tab);
    		// Sorting SEQUENCE descending puts the highest value first: existing sequences 1, 2
    		// and 5 give the new link 6.
    		SortColumn sor= new SortColumn(Column.getColumn("PortalLinkConfiguration","SEQUENCE"), false);
    		seqImpl.addSortColumn(sor);
    		seqImpl.addSelectColumn(Column.getColumn("PortalLinkConfiguration","SECTIONID"));
    		seqImpl.addSelectColumn(Column.getColumn("PortalLinkConfiguration","SEQUENCE"));
		seqImpl.addSelectColumn(Column.getColumn("PortalLinkConfiguration","LINKID"));
    		
		Criteria crit1 = new Criteria(Column.getColumn("PortalLinkConfiguration","SECTIONID"),secID,QueryConstants.EQUAL);
    		seqImpl.setCriteria(crit1);
    		DataObject sequenceDO = ResourcesUtil.getInstance().getPersistenceRemote().get(seqImpl);
    		if(!sequenceDO.isEmpty())
    		{
    			Row r = sequenceDO.getFirstRow("PortalLinkConfiguration");
    			sequence = (Long) r.get("SEQUENCE");
    			sequence++;
    		}
    		else
    		{
    			sequence = new Long(1);
    		}
    		DataObject addLinkDO = null;
    		// The row is built on a fresh DataObject so the add inserts exactly one link row.
    		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    		Row portalComp = new Row("PortalLinkConfiguration");
    		portalComp.set("LINKNAME",name);
    		portalComp.set("URL",url);
    		portalComp.set("SECTIONID",secID);
    		portalComp.set("ICON",iconName);
		if(desc!=null)
		{
			portalComp.set("DESCRIPTION",desc);
		}
    		portalComp.set("PRESENCE",true);
    		portalComp.set("SEQUENCE",sequence);
    		// New links get TYPE "Trial", while addDefaultContentLinks uses "CURRENT" for the two
    		// links a newly created portal starts with.
    		portalComp.set("TYPE","Trial");
    		dobj1.addRow(portalComp);
    		addLinkDO = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
	}
	
	/**
	 * Overwrites name, URL and description of one link from the form and replaces ICON only when a
	 * new icon file was uploaded, so an edit without an upload keeps the old icon.
	 */
	private void updateLinks(Long linkId,ActionForm form,HttpServletRequest request) throws Exception
	{
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String name = wpf.getLinkName();
		FormFile file = wpf.getIconBrowse();
		getPortalIDForLink(linkId);
		String iconName = null;
		String desc = wpf.getDescription();
		String url = wpf.getUrl();		
		if (file != null && !file.equals("") )
		{
			iconName = file.toString();
			createIconFileforLink(file,request);
		}
		DataObject updtDO = null;
		Criteria criteria = new Criteria(Column.getColumn("PortalLinkConfiguration","LINKID"),linkId,QueryConstants.EQUAL);
		DataObject prodDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",criteria);
		// The columns are set only when the fetch returned the link table; description is written
		// even when the form sent none.
		if(prodDO.containsTable("PortalLinkConfiguration")){						
			prodDO.set("PortalLinkConfiguration","LINKNAME",name);
			prodDO.set("PortalLinkConfiguration","URL",url);
			if(iconName!=null && !iconName.equals(""))
			prodDO.set("PortalLinkConfiguration","ICON",iconName);
			prodDO.set("PortalLinkConfiguration","DESCRIPTION",desc);
		}
		updtDO = ResourcesUtil.getInstance().getPersistenceRemote().update(prodDO);
	}
	
	/**
	* This method used to add the new Sections (sidebar section and footer)
	*/
	private void addNewSections(ActionForm form,HttpServletRequest request) throws Exception
	{
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String errLogMsg = "";
		String portalID = wpf.getPortalID();
		String title = wpf.getTitle();
		String portalName = wpf.getName();
		// errLogMsg is replaced below for sidebar and footer additions; with another linksType the
		// log keeps just the portal name followed by "'s ".
		errLogMsg = portalName+"'s ";
		String desc = wpf.getDesc();
		String modeType = wpf.getModeType();
		String linksType = wpf.getLinksType();
		Criteria crit = null;
		Long secID = null;
		Long sequence = null;
		Criteria portIDCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),new Long(portalID),QueryConstants.EQUAL);
		// As in addNewLinks, the target section is found only for modeType "addSection", and
		// linksType must be sidebarLinks or footer there or crit.and throws.
		if("addSection".equals(modeType)){
			if("sidebarLinks".equals(linksType))
				crit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"SidebarSections",QueryConstants.EQUAL);
			else if ("footer".equals(linksType))
				crit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"Footer",QueryConstants.EQUAL);
			crit = crit.and(portIDCrit);
			secID = (Long) DBUtilities.getInstance().getResultObject("PortalSectionConfiguration",crit,"SECTIONID");
		}
		if ("sidebarLinks".equals(linksType))
		{
			errLogMsg = "side bar link "+title+" added";
			Table tab = Table.getTable("PortalSubSection");
			SelectQueryImpl seqImpl= new SelectQueryImpl(tab);
			// Descending SEQUENCE order puts the current highest first, so a sidebar holding
			// sequences 1 to 3 gives the new sub-section 4.
			SortColumn sor= new SortColumn(Column.getColumn("PortalSubSection","SEQUENCE"), false);
			seqImpl.addSortColumn(sor);
			seqImpl.addSelectColumn(Column.getColumn("PortalSubSection","SECTIONID"));
			seqImpl.addSelectColumn(Column.getColumn("PortalSubSection","SEQUENCE"));
			seqImpl.addSelectColumn(Column.getColumn("PortalSubSection","SUBSECTIONID"));
			Criteria crit1 = new Criteria(Column.getColumn("PortalSubSection","SECTIONID"),secID,QueryConstants.EQUAL);
			seqImpl.setCriteria(crit1);
			DataObject sequenceDO = ResourcesUtil.getInstance().getPersistenceRemote().get(seqImpl);
			// Both checks guard the first-row read; for an empty sidebar sequence stays null and
			// becomes 1 below.
			if(!(sequenceDO.isEmpty()) && sequenceDO.containsTable("PortalSubSection"))
			{
				Row r = sequenceDO.getFirstRow("PortalSubSection");
				sequence = (Long) r.get("SEQUENCE");
			}
			if(sequence!=null)
				sequence++;
			else 
				sequence = 1l;
		}
		else if ("footer".equals(linksType)){
			errLogMsg = "footer updated";
			title = "Footer";
			sequence=1l;
			request.setAttribute("fromFooter","fromFooter");
		}
		DataObject addSectionDO = null;
		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row porSubSection = new Row("PortalSubSection");
		porSubSection.set("TITLE",title);
		porSubSection.set("DESCRIPTION",desc);
		porSubSection.set("PRESENCE",true);
		porSubSection.set("SECTIONID",secID);
		porSubSection.set("SEQUENCE",sequence);
		dobj1.addRow(porSubSection);
		addSectionDO = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
		// The log entry is written after the insert, so a failed add leaves no entry from this
		// method.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Customer Portal Settings",errLogMsg,"Not Defined",2,1);
	}
	
	/**
	* This method used to update the existing Sections (sidebar section and footer)
	*/
	private void updateSections(Long subSecId,ActionForm form,HttpServletRequest request) throws Exception
	{
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String title = wpf.getTitle();
		String desc = wpf.getDesc();
		String linksType = wpf.getLinksType();
		// A footer keeps the title "Footer" whatever title the form sent, matching how
		// addNewSections creates it.
		if(linksType!=null && linksType.equals("footer")){
			title = "Footer";
			request.setAttribute("fromFooter","fromFooter");
		}
		DataObject updtDO = null;
		// Only TITLE and DESCRIPTION are written; SEQUENCE, PRESENCE and SECTIONID keep their
		// stored values.
		Criteria criteria = new Criteria(Column.getColumn("PortalSubSection","SUBSECTIONID"),subSecId,QueryConstants.EQUAL);
		DataObject prodDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSubSection",criteria);
		if(prodDO.containsTable("PortalSubSection")){
			prodDO.set("PortalSubSection","TITLE",title);
			prodDO.set("PortalSubSection","DESCRIPTION",desc);
		}
		updtDO = ResourcesUtil.getInstance().getPersistenceRemote().update(prodDO);
	}

	/**
	* This method used to save the Header Links in Portal
	*/
	private void saveHeaderLinks(ActionForm form,HttpServletRequest request) throws java.lang.Exception
	{
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String portalID = wpf.getPortalID();
		String[] headerlinks = request.getParameterValues("headerlinks");
		DataObject upDO = null;
		DataObject upDO1 = null;
		Criteria portIDCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),new Long(portalID),QueryConstants.EQUAL);
		Criteria headCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"HeaderLinks",QueryConstants.EQUAL);
		headCrit = headCrit.and(portIDCrit);
		Long secID = (Long)DBUtilities.getInstance().getResultObject("PortalSectionConfiguration",headCrit,"SECTIONID");
		// Presence is set in two passes: every header link of the portal is first switched off and
		// saved, then the ids posted as headerlinks are switched on. With no headerlinks values
		// the second pass is skipped and all header links end up hidden.
		if(headerlinks!=null){
			Criteria headCri1 = new Criteria(Column.getColumn("PortalLinkConfiguration","SECTIONID"),secID,QueryConstants.EQUAL);
			DataObject headLinksDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",headCri1);
			Iterator it = headLinksDO.getRows("PortalLinkConfiguration");
			while(it.hasNext()){
				Row r = (Row) it.next();
					r.set("PRESENCE",false);
				headLinksDO.updateRow(r);
			}
			upDO1 = ResourcesUtil.getInstance().getPersistenceRemote().update(headLinksDO);
			Criteria headCri = new Criteria(Column.getColumn("PortalLinkConfiguration","LINKID"),headerlinks,QueryConstants.IN);
			DataObject headLinkDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",headCri);
			Iterator it1 = headLinkDO.getRows("PortalLinkConfiguration");
			while(it1.hasNext()){
				Row r = (Row) it1.next();
					r.set("PRESENCE",true);
				headLinkDO.updateRow(r);
			}
			upDO = ResourcesUtil.getInstance().getPersistenceRemote().update(headLinkDO);
		}
		else
		{
			Criteria headCri = new Criteria(Column.getColumn("PortalLinkConfiguration","SECTIONID"),secID,QueryConstants.EQUAL);
			DataObject headLinksDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",headCri);
			Iterator it1 = headLinksDO.getRows("PortalLinkConfiguration");
			while(it1.hasNext()){
				Row r = (Row) it1.next();
					r.set("PRESENCE",false);
				headLinksDO.updateRow(r);
			}
			upDO = ResourcesUtil.getInstance().getPersistenceRemote().update(headLinksDO);
		}
	}
	
	/**
	* This method used to save the Content Area Links
	*/
	private void saveContentLinks(ActionForm form,HttpServletRequest request) throws Exception
	{
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String portalID = wpf.getPortalID();
		String[] contentlinks = request.getParameterValues("contentlinks");
		DataObject upDO = null;
		DataObject upDO1 = null;
		Criteria portIDCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),portalID,QueryConstants.EQUAL);
		Criteria contCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"ContentLinks",QueryConstants.EQUAL);
		contCrit = contCrit.and(portIDCrit);
		Long secID = (Long)DBUtilities.getInstance().getResultObject("PortalSectionConfiguration",contCrit,"SECTIONID");
		// Content links follow the same two-pass rule as header links, driven by the contentlinks
		// request values.
		if(contentlinks!=null){
			Criteria contentCri1 = new Criteria(Column.getColumn("PortalLinkConfiguration","SECTIONID"),secID,QueryConstants.EQUAL);
			DataObject contentLinksDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",contentCri1);
			Iterator it = contentLinksDO.getRows("PortalLinkConfiguration");
			while(it.hasNext()){
				Row r = (Row) it.next();
					r.set("PRESENCE",false);
				contentLinksDO.updateRow(r);
			}
			upDO1 = ResourcesUtil.getInstance().getPersistenceRemote().update(contentLinksDO);
			Criteria contentCri = new Criteria(Column.getColumn("PortalLinkConfiguration","LINKID"),contentlinks,QueryConstants.IN);
			DataObject contentLinkDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",contentCri);
			Iterator it1 = contentLinkDO.getRows("PortalLinkConfiguration");
			while(it1.hasNext()){
				Row r = (Row) it1.next();
					r.set("PRESENCE",true);
				contentLinkDO.updateRow(r);
			}
			upDO = ResourcesUtil.getInstance().getPersistenceRemote().update(contentLinkDO);	
		}
		else
		{
			Criteria contentCri = new Criteria(Column.getColumn("PortalLinkConfiguration","SECTIONID"),secID,QueryConstants.EQUAL);
			DataObject contentLinksDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLinkConfiguration",contentCri);
			Iterator it1 = contentLinksDO.getRows("PortalLinkConfiguration");
			while(it1.hasNext()){
				Row r = (Row) it1.next();
					r.set("PRESENCE",false);
				contentLinksDO.updateRow(r);
			}
			upDO = ResourcesUtil.getInstance().getPersistenceRemote().update(contentLinksDO);
		}
	}
	
	/**
	* This method used to save the Sidebar section links
	*/
	private void saveSideBarLinks(ActionForm form,HttpServletRequest request) throws Exception
	{
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String portalID = wpf.getPortalID();
		String[] sidebarlinks = request.getParameterValues("sidebarlinks");
		DataObject upDO = null;
		DataObject upDO1 = null;
		Criteria crit = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"SidebarSections",QueryConstants.EQUAL);
		Criteria portIDCrit = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),new Long(portalID),QueryConstants.EQUAL);
		crit = crit.and(portIDCrit);
		Long secID = (Long)DBUtilities.getInstance().getResultObject("PortalSectionConfiguration",crit,"SECTIONID");
		// Sidebar sub-sections follow the same two passes on PortalSubSection rows, driven by the
		// sidebarlinks values; rows of the Footer section are not switched off here because they
		// belong to a different section.
		if(sidebarlinks!=null){
			Criteria sidebarCri1 = new Criteria(Column.getColumn("PortalSubSection","SECTIONID"),secID,QueryConstants.EQUAL);
			DataObject sidebarLinksDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSubSection",sidebarCri1);
			Iterator it = sidebarLinksDO.getRows("PortalSubSection");
			while(it.hasNext()){
				Row r = (Row) it.next();
					r.set("PRESENCE",false);
				sidebarLinksDO.updateRow(r);
			}
			upDO1 = ResourcesUtil.getInstance().getPersistenceRemote().update(sidebarLinksDO);
			Criteria sidebarCri = new Criteria(Column.getColumn("PortalSubSection","SUBSECTIONID"),sidebarlinks,QueryConstants.IN);
			DataObject sidebarLinkDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSubSection",sidebarCri);
			Iterator it1 = sidebarLinkDO.getRows("PortalSubSection");
			while(it1.hasNext()){
				Row r = (Row) it1.next();
					r.set("PRESENCE",true);
				sidebarLinkDO.updateRow(r);
			}
			upDO = ResourcesUtil.getInstance().getPersistenceRemote().update(sidebarLinkDO);
		}
		else
		{
			Criteria sidebarCri = new Criteria(Column.getColumn("PortalSubSection","SECTIONID"),secID,QueryConstants.EQUAL);
			DataObject sidebarLinksDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalSubSection",sidebarCri);
			Iterator it = sidebarLinksDO.getRows("PortalSubSection");
			while(it.hasNext()){
				Row r = (Row) it.next();
					r.set("PRESENCE",false);
				sidebarLinksDO.updateRow(r);
			}
			upDO = ResourcesUtil.getInstance().getPersistenceRemote().update(sidebarLinksDO);
		}
	}
	/**
	 * Maps LINKID to LINKNAME for the portal's header and content links whose PRESENCE is true.
	 * The condition on the joined PRESENCE column also drops the rows the left join adds for
	 * sections without links, so the result holds only existing, visible links.
	 */
	public Hashtable getAllACtiveLinkIds(Long portalID) throws Exception{
		Hashtable allActiveLinkIds = new Hashtable();
		String[] sections = {"HeaderLinks","ContentLinks"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PortalSectionConfiguration"));
		sq.addSelectColumn(Column.getColumn("PortalLinkConfiguration","PRESENCE"));
		sq.addSelectColumn(Column.getColumn("PortalLinkConfiguration","LINKID"));
		sq.addSelectColumn(Column.getColumn("PortalLinkConfiguration","LINKNAME"));
		sq.addSelectColumn(Column.getColumn("PortalSectionConfiguration","*"));
		Criteria c1 = new Criteria(Column.getColumn("PortalLinkConfiguration","PRESENCE"),true,QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),portalID,QueryConstants.EQUAL);
		Criteria c3 = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),sections,QueryConstants.IN);
		c1 = c1.and(c2).and(c3);
		sq.setCriteria(c1);
		Join j1 = new Join("PortalSectionConfiguration","PortalLinkConfiguration",new String[]{"SECTIONID"},new String[]{"SECTIONID"},Join.LEFT_JOIN);
		sq.addJoin(j1);
		DataObject dobj = null;
		dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		// A null result, or one without the link table, leaves the map empty instead of failing.
		if(dobj != null && dobj.containsTable("PortalLinkConfiguration")){
			Iterator it = dobj.getRows("PortalLinkConfiguration");
			while(it.hasNext()){
				Row row = (Row) it.next();
				allActiveLinkIds.put((Long)row.get("LINKID"),(String)row.get("LINKNAME"));
			}
		}
		return allActiveLinkIds;
	}
	
	/**
	 * Maps SUBSECTIONID to TITLE for sub-sections with PRESENCE true under the portal's section of
	 * the given name; setDataInForm calls it with "SidebarSections" and "Footer".
	 */
	public Hashtable getAllACtiveSubSectionIds(Long portalID,String section) throws Exception{
		Hashtable allActiveSubSecIds = new Hashtable();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PortalSectionConfiguration"));
		sq.addSelectColumn(Column.getColumn("PortalSubSection","PRESENCE"));
		sq.addSelectColumn(Column.getColumn("PortalSubSection","SUBSECTIONID"));
		sq.addSelectColumn(Column.getColumn("PortalSubSection","TITLE"));
		sq.addSelectColumn(Column.getColumn("PortalSectionConfiguration","*"));
		Criteria c1 = new Criteria(Column.getColumn("PortalSubSection","PRESENCE"),true,QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),portalID,QueryConstants.EQUAL);
		Criteria c3 = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),section,QueryConstants.EQUAL);
		c1 = c1.and(c2).and(c3);
		sq.setCriteria(c1);
		Join j1 = new Join("PortalSectionConfiguration","PortalSubSection",new String[]{"SECTIONID"},new String[]{"SECTIONID"},Join.LEFT_JOIN);
		sq.addJoin(j1);
		DataObject dobj = null;
		dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		if(dobj != null && dobj.containsTable("PortalSubSection")){
			Iterator it = dobj.getRows("PortalSubSection");
			while(it.hasNext()){
				Row row = (Row) it.next();
				allActiveSubSecIds.put((Long)row.get("SUBSECTIONID"),(String)row.get("TITLE"));
			}
		}
		return allActiveSubSecIds;
	}
	
	/**
	 * Resets the portal's styling and solution settings to defaults held in three parallel arrays,
	 * where index i pairs a panel name, a property name and a value. Matching rows get the default
	 * value and absent pairs are added, so a portal with no properties ends with all 34; one
	 * update stores both kinds of change. The same triples appear in savePortalConfiguration, so
	 * changing one set without the other makes new and restored portals differ.
	 */
	private boolean restoreDefaultColorScheme(Long portalID) throws Exception{
		String[] panelNames = {"HeaderColor", "PortalLogo", "PortalName", "PortalName", "PortalName", "HeaderLinks", "HeaderLinks", "HeaderLinks", "ContentLinks", "ContentLinks", "SubHeader", "SubHeader", "SubHeader", "SubHeader", "Description", "Description", "SidebarPosition", "SectionBox", "SectionBox", "SectionBox", "SectionBox", "SectionBox", "SectionBox", "SectionBox", "Tabs", "Tabs", "Tabs", "Tabs", "Tabs", "Tabs", "Footer", "ContentBG", "CustomerPortal","CustomerPortal"};
		String[] propertyNames = {"BgColor", "Position", "Font", "Size", "Position", "Font", "Size", "Color", "Font", "Size", "BgColor", "Font", "Size", "Color", "Font", "Size", "Position", "BgColor", "Border", "BorderColor", "Font", "Size", "Color", "Approval", "NormalTabBg", "NomalTabText", "SelectedTabBg", "SelectedTabText", "HoverTabBg", "HoverTabText", "FooterBg", "BgColor","NonLoggedinUser","SolutionsView"};
		String[] values = {"484848", "left", "georgia", "15pt", "left", "verdana", "8pt", "ffffff", "verdana", "10pt", "e6eff2", "verdana", "9pt", "055b77", "verdana", "10pt", "right", "e6eff2", "1pt", "cfcfcf", "verdana", "9pt", "055b77", "UNAPPROVE", "0397c3", "ffffff", "f5f5f5", "000000", "676767", "ffffff", "eff1f5", "e9f2f5","BusinessUnit","alltopics"};
		String panelName = null;
		String propertyName = null;
		String value = null;
		Criteria crit = new Criteria(Column.getColumn("PortalProperties","PORTALID"),portalID,QueryConstants.EQUAL);
		DataObject dobj = DataAccess.get("PortalProperties",crit);
		Row row = null;
		// The bound 34 is the array length; adding a default means extending all three arrays and
		// this bound together.
		for(int i = 0; i < 34; i++){
			panelName = panelNames[i];
			propertyName = propertyNames[i];
			value = values[i];
			crit = new Criteria(Column.getColumn("PortalProperties","PANELNAME"),panelName,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("PortalProperties","PROPERTYNAME"),propertyName,QueryConstants.EQUAL));
			// The lookup is made on dobj, which holds only this portal's rows, so a pair from
			// another portal cannot match.
			row = dobj.getRow("PortalProperties",crit);
			if(row != null){
				row.set("VALUE",value);
				dobj.updateRow(row);
			}else{
				row = new Row("PortalProperties");
				row.set("PANELNAME",panelName);
				row.set("PROPERTYNAME",propertyName);
				row.set("VALUE",value);
				row.set("PORTALID",portalID);
				dobj.addRow(row);
			}
		}
		ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);
		return true;
	}
	/**
	 * Creates a portal from the form and returns its new id as a string, or null when the name or
	 * URL is empty, the URL has characters other than letters, digits, '_' and '-', or another
	 * portal has the URL; the two URL failures also set a message on the request. A created portal
	 * gets a layout row, 12 section rows, 34 property rows, two default content links and a
	 * stylesheet.
	 */
	private String savePortalConfiguration(ActionForm form, HttpServletRequest request) throws Exception{
		String portalID = null;
		String message = null;
		WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
		String portalName = wpf.getName();
		String portalUrl = wpf.getPortalUrl();
		portalName = portalName.trim();
		portalUrl = portalUrl.trim();
		boolean isAlphaPortalURL = isAlphaPortalUrl(portalUrl);
		logger.log(Level.INFO, " saving portal details isAlphaPortalURL :: ", isAlphaPortalURL);
		if(!isAlphaPortalURL){
			message = "invalidurl";
		}
		// With a null portalID the URL is compared against every existing portal.
		boolean isPortalUrlExists = checkPortalUrl(portalUrl, portalID);
		if(isPortalUrlExists){
			message = "sameurl";
		}
		if(message != null)
			request.setAttribute("message",message);
		if(portalName != null && portalUrl != null && !portalName.equals("") && !portalUrl.equals("") && isAlphaPortalURL && !isPortalUrlExists){
			String[] names = {"Portal", "Logo", "HeaderLinks", "ContentLinks", "Popular", "Announcement", "Recent", "Login", "register", "SearchSolutions", "SidebarSections", "Footer"};
			// Sequences restart at 1 for ContentLinks, Login and Footer, ordering the twelve
			// sections within groups of three, four, four and one; names and sequences are read by
			// the same index.
			Long[] sequences = {new Long(1), new Long(2), new Long(3), new Long(1), new Long(2), new Long(3), new Long(4), new Long(1), new Long(2), new Long(3), new Long(4), new Long(1)};
			portalUrl = StringUtil.getInstance().getTrimmedString(portalUrl, 60);
			DataObject newPortDobj = DataAccess.constructDataObject();
			Row portLayRow = new Row("PortalLayout");
			portLayRow.set("CONTENTTYPE",portalName);
			portLayRow.set("URL",portalUrl);
			// CREATEDDATE is the current time in milliseconds since the epoch.
			portLayRow.set("CREATEDDATE",System.currentTimeMillis());
			// The layout, section and property rows go into one DataObject and are added together;
			// the section and property rows take PORTALID from portLayRow before the add.
			newPortDobj.addRow(portLayRow);
			Row portSecRow = null;
			for(int i=0;i<12;i++){
				portSecRow = new Row("PortalSectionConfiguration");
				portSecRow.set("SECTIONNAME",names[i]);
				portSecRow.set("PRESENCE",true);
				portSecRow.set("SEQUENCE",sequences[i]);
				portSecRow.set("PORTALID",portLayRow.get("PORTALID"));
				newPortDobj.addRow(portSecRow);
			}
			String[] panelNames = {"HeaderColor", "PortalLogo", "PortalName", "PortalName", "PortalName", "HeaderLinks", "HeaderLinks", "HeaderLinks", "ContentLinks", "ContentLinks", "SubHeader", "SubHeader", "SubHeader", "SubHeader", "Description", "Description", "SidebarPosition", "SectionBox", "SectionBox", "SectionBox", "SectionBox", "SectionBox", "SectionBox", "SectionBox", "Tabs", "Tabs", "Tabs", "Tabs", "Tabs", "Tabs", "Footer", "ContentBG", "CustomerPortal","CustomerPortal"};
			String[] propertyNames = {"BgColor", "Position", "Font", "Size", "Position", "Font", "Size", "Color", "Font", "Size", "BgColor", "Font", "Size", "Color", "Font", "Size", "Position", "BgColor", "Border", "BorderColor", "Font", "Size", "Color", "Approval", "NormalTabBg", "NomalTabText", "SelectedTabBg", "SelectedTabText", "HoverTabBg", "HoverTabText", "FooterBg", "BgColor", "NonLoggedinUser","SolutionsView"};
			String[] values = {"484848", "left", "georgia", "15pt", "left", "verdana", "8pt", "ffffff", "verdana", "10pt", "e6eff2", "verdana", "9pt", "055b77", "verdana", "10pt", "right", "e6eff2", "1pt", "cfcfcf", "verdana", "9pt", "055b77", "UNAPPROVE", "0397c3", "ffffff", "f5f5f5", "000000", "676767", "ffffff", "eff1f5", "e9f2f5", "BusinessUnit", "alltopics"};
			for(int j=0;j<34;j++){
				Row portProRow = new Row("PortalProperties");
				portProRow.set("PANELNAME",panelNames[j]);
				portProRow.set("PROPERTYNAME",propertyNames[j]);
				portProRow.set("VALUE",values[j]);
				portProRow.set("PORTALID",portLayRow.get("PORTALID"));
				newPortDobj.addRow(portProRow);
			}
			ResourcesUtil.getInstance().add(newPortDobj);
			// The new id is read back by URL, which relies on the uniqueness check above; the URL
			// used is the value after getTrimmedString, the same one stored.
			Long portID = (Long)DBUtilities.getInstance().getResultObject("PortalLayout", new Criteria(Column.getColumn("PortalLayout", "URL"), portalUrl, QueryConstants.EQUAL), "PORTALID");
			portalID = portID.toString();
			// Default content links need the ContentLinks section created above, so this must
			// follow the add; the stylesheet is then copied from the default one.
			addDefaultContentLinks(portID);
			createThemesFileForPortal(portalID);
		}
		// The log entry is written whether or not a portal was created: typeOfInfo is 2 when an id
		// was obtained and 1 otherwise, and "#@" in the name is rewritten to "####" before
		// logging.
		HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
		if(portalName.indexOf("#@") >= 0)
			portalName = portalName.replaceAll("#@", "\\#\\#\\#\\#");
		errMsgMap.put("name", portalName);
		errMsgMap.put("module", "Admin");
		errMsgMap.put("subModule", "Customer Portal Settings");
		errMsgMap.put("probCause", "Not Defined");
		errMsgMap.put("operation", 1);
		errMsgMap.put("typeOfInfo", portalID != null ? 2 : 1);
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		logger.log(Level.INFO," Returning portal ID from saving a new portal :: "+portalID);
		return portalID;
	}
	/**
	 * Returns true when a PortalLayout row other than the given portal already has this URL. With
	 * portalID 5 and URL "help", portal 5's own row is excluded by the NOT_EQUAL criteria, so
	 * keeping its URL gives false, while another portal using "help" gives true.
	 */
	private boolean checkPortalUrl(String portalUrl, String portalID) throws Exception{
		boolean isPortalUrlExists = false;
		Criteria portalCrit = new Criteria(Column.getColumn("PortalLayout","URL"),portalUrl,QueryConstants.EQUAL,false);
		if(portalID != null && !portalID.trim().equals("")){
			Criteria crit = new Criteria(Column.getColumn("PortalLayout","PORTALID"),new Long(portalID),QueryConstants.NOT_EQUAL);
			portalCrit = portalCrit.and(crit);
		}
		DataObject portalDO = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLayout",portalCrit);
		if(portalDO != null && !portalDO.isEmpty()){
			isPortalUrlExists = true;
		}
		return isPortalUrlExists; 
	}
	/**
	 * Finds the portal of a link by joining sections to links and reading PORTALID of the link's
	 * section, returning 0 when the link is not found.
	 */
	private long getPortalIDForLink(Long linkId) throws Exception{
		Long portalID = null;
		SelectQueryImpl seqImpl = new SelectQueryImpl(Table.getTable("PortalSectionConfiguration"));
		seqImpl.addSelectColumn(Column.getColumn("PortalLinkConfiguration","SECTIONID"));
		seqImpl.addSelectColumn(Column.getColumn("PortalLinkConfiguration", "LINKID"));
		seqImpl.addSelectColumn(Column.getColumn("PortalSectionConfiguration","SECTIONID"));
		seqImpl.addSelectColumn(Column.getColumn("PortalSectionConfiguration","PORTALID"));
		Join j1 =  new Join("PortalSectionConfiguration","PortalLinkConfiguration",new String[]{"SECTIONID"},new String[]{"SECTIONID"},Join.LEFT_JOIN);
		seqImpl.addJoin(j1);
		Criteria c1 = new Criteria(Column.getColumn("PortalLinkConfiguration", "LINKID"),linkId, QueryConstants.EQUAL);
		seqImpl.setCriteria(c1);
		DataObject portalDO = ResourcesUtil.getInstance().getPersistenceRemote().get(seqImpl);
		// PORTALID is read from the first section row in the result.
		if(portalDO != null && portalDO.containsTable("PortalSectionConfiguration")){
			Row r = portalDO.getRow("PortalSectionConfiguration");
			portalID = (Long) r.get("PORTALID");
		}
		return portalID != null ? portalID : 0L;
	}
	/**
	 * Returns the portals with their linked departments through left joins, so portals without
	 * departments are still listed; no criteria is set, and rows are sorted on ISENABLED in
	 * descending order.
	 */
	public DataObject getPortalListView() throws Exception{
		SelectQueryImpl portalSql = new SelectQueryImpl(Table.getTable("PortalLayout"));
		SortColumn sor= new SortColumn(Column.getColumn("PortalLayout","ISENABLED"), false);
		portalSql.addSortColumn(sor);
		portalSql.addSelectColumn(Column.getColumn("PortalLayout","*"));
		portalSql.addSelectColumn(Column.getColumn("PortalDepartments","*"));
		portalSql.addSelectColumn(Column.getColumn("Department","DEPARTMENTID"));
		portalSql.addSelectColumn(Column.getColumn("Department","DEPARTMENTNAME"));
		portalSql.addSelectColumn(Column.getColumn("Department","ISDELETED"));
		Join j1 = new Join("PortalLayout","PortalDepartments",new String[]{"PORTALID"},new String[]{"PORTALID"},Join.LEFT_JOIN);
		portalSql.addJoin(j1);
		Join j2 = new Join("PortalDepartments","Department",new String[]{"DEPARTMENTID"},new String[]{"DEPARTMENTID"},Join.LEFT_JOIN);
		portalSql.addJoin(j2);
		Criteria portIDCrit = null;
		portalSql.setCriteria(portIDCrit);
		DataObject portalList = ResourcesUtil.getInstance().getPersistenceRemote().get(portalSql);
		return portalList;
	}
	/**
	 * Returns the portal's PortalDepartments rows with the department id, name and ISDELETED flag
	 * joined in; departments marked deleted are not filtered out.
	 */
	public DataObject getPortalDepartmentsList(Long portalID) throws Exception{
		SelectQueryImpl portalSql = new SelectQueryImpl(Table.getTable("PortalDepartments"));
		portalSql.addSelectColumn(Column.getColumn("PortalDepartments","*"));
		portalSql.addSelectColumn(Column.getColumn("Department","DEPARTMENTID"));
		portalSql.addSelectColumn(Column.getColumn("Department","DEPARTMENTNAME"));
		portalSql.addSelectColumn(Column.getColumn("Department","ISDELETED"));
		Join j1 = new Join("PortalDepartments","Department",new String[]{"DEPARTMENTID"},new String[]{"DEPARTMENTID"},Join.LEFT_JOIN);
		portalSql.addJoin(j1);
		Criteria portIDCrit = new Criteria(Column.getColumn("PortalDepartments","PORTALID"),portalID,QueryConstants.EQUAL);
		portalSql.setCriteria(portIDCrit);
		DataObject portalList = ResourcesUtil.getInstance().getPersistenceRemote().get(portalSql);
		return portalList;
	}
	/**
	 * Replaces a portal's department links: the old rows are deleted first, then one row per id in
	 * deptIDs is added. A blank deptIDs therefore leaves the portal with no departments and writes
	 * no log entry. For ids 3 and 7 named Sales and Support under portal Help, the log reads, bold
	 * tags aside, "Business unit(s) Sales, Support associated with Help".
	 */
	public void saveAssociateDepts(Long portalID,String deptIDs,HttpServletRequest request) throws Exception{
		String portalName = "";
		ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("PortalDepartments", "PORTALID"),portalID,QueryConstants.EQUAL));
		Criteria crit = new Criteria(Column.getColumn("PortalLayout", "PORTALID"),portalID,QueryConstants.EQUAL);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("PortalLayout"));
		sqi.addSelectColumn(Column.getColumn("PortalLayout", "PORTALID"));
		sqi.addSelectColumn(Column.getColumn("PortalLayout", "CONTENTTYPE"));
		sqi.setCriteria(crit);
		DataObject portalLayOutObj = DataAccess.get(sqi);
		for(Iterator itr = portalLayOutObj.getRows("PortalLayout"); itr.hasNext(); )  
		{
		         Row portalLayOutRow = (Row) itr.next();
		         portalName = (String) portalLayOutRow.get("CONTENTTYPE");
		}
		StringBuilder errMsg = new StringBuilder();
		errMsg.append("Business unit(s) ");
		if(deptIDs != null && !deptIDs.trim().equals("")){
			String departmentIDs[] = deptIDs.split(",");
			// The new rows go into one DataObject and are added in one call after the loop.
			DataObject portDeptDobj = DataAccess.constructDataObject();
			Long deptId= null;
			Row portDeptRow = null;
			int cnt = departmentIDs.length;
			for(int i = 0; i < cnt; i++){
				// A non-numeric id throws here after the old links are already deleted and before
				// any new row is added.
				deptId = new Long(departmentIDs[i]);
				portDeptRow = new Row("PortalDepartments");
				portDeptRow.set("PORTALID",portalID);
				portDeptRow.set("DEPARTMENTID",deptId);
				portDeptDobj.addRow(portDeptRow);
				// Department names come from the departments cache, fetched again on each pass of
				// the loop.
				DataObject deptDobj = ServiceDeskUtil.getInstance().getDepartmentsCache();
				crit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"),deptId,QueryConstants.EQUAL);
				String deptName=(String)deptDobj.getValue("Department","DEPARTMENTNAME",crit);
				if(i > 0)
					errMsg.append("<b>, "+deptName+"</b>");
				else
					errMsg.append("<b>"+deptName+"</b>");
			}
			errMsg.append(" associated with <b>"+portalName+"</b>");
			// The log entry is written before the rows are added, so a failing add still leaves
			// the association message in the system log.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Customer Portal Settings",errMsg.toString(),"Not Defined",2,2);
			DataAccess.add(portDeptDobj);
		}
	}
	
	/**
	 * Makes one portal the default in two updates: first ISDEFAULT is set false on each
	 * PortalLayout row fetched with no criteria, then true on the given portal. The updates are
	 * separate calls, so a failure in the second leaves no portal marked default.
	 */
	private void changeDefaultPortal(String portalID) throws Exception{
		Criteria portCrit = null;
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get("PortalLayout", portCrit);
		Boolean isDefault = false;
		if(dObject != null && !dObject.isEmpty()){
			for(Iterator it = dObject.getRows("PortalLayout"); it.hasNext();){
				Row row = (Row)it.next();
				row.set("ISDEFAULT",isDefault);
				dObject.updateRow(row);
			}
			ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
		}
		isDefault = true;
		Criteria isDefaultCrit = new Criteria(Column.getColumn("PortalLayout","PORTALID"),new Long(portalID),QueryConstants.EQUAL);
		DataObject isDefaultObj = DataAccess.get("PortalLayout",isDefaultCrit);
		if(isDefaultObj != null && !isDefaultObj.isEmpty()){
			DataObject upDO = null;
			Row rtlist = isDefaultObj.getFirstRow("PortalLayout");
			if(rtlist != null){
				rtlist.set("ISDEFAULT",isDefault);
				isDefaultObj.updateRow(rtlist);
			}
			upDO = ResourcesUtil.getInstance().getPersistenceRemote().update(isDefaultObj);
		}
		logger.log(Level.INFO," portal successfully updated to default:: "+portalID);
	}
	
	/**
	 * Copies the default stylesheet from the deployed web application's style folder to
	 * custom/style under the server home named by the jboss.home.dir system property, as themes_
	 * plus the portal id plus .css. Errors are printed to standard error and not rethrown, so a
	 * failed copy does not stop portal creation or restore.
	 */
	private void createThemesFileForPortal(String portalID) throws Exception{
		try{
                   	String jbossrootdir = System.getProperty("jboss.home.dir");
			String fileName = "themes_"+portalID+".css";
			String path = jbossrootdir+File.separator+"custom"+File.separator+"style"+File.separator+fileName;
			String currentDir = jbossrootdir+File.separator+"applications"+File.separator+"extracted"+File.separator+"AdventNetSupportCenter.eear"+File.separator+"AdventNetServiceDeskWC.ear"+File.separator+"AdventNetServiceDesk.war"+File.separator+"style"+File.separator+"default-theme.css";
		    	File f1 = new File(currentDir);
		    	File f2 = new File(path);
		    	AttachmentUtil.getInstance().copyAttachment(f1,f2);
		}catch(Exception e){
			System.err.println("Error: "+e.getMessage());
		}
	}

	/**
	 * Overwrites the portal's custom/style stylesheet with the CSS built from the form's colours
	 * by getPortalIDCSS; the writer is closed in finally, and errors are printed to standard error
	 * without being rethrown.
	 */
	private void updateThemesFileForPortal(ActionForm form) throws Exception{
		try{
			WebPortalSettingsForm wpf = (WebPortalSettingsForm)form;
			String portalID = wpf.getPortalID();
                   	String jbossrootdir = System.getProperty("jboss.home.dir");
			String fileName = "themes_"+portalID+".css";
			String outString = getPortalIDCSS(form);
			String path = jbossrootdir+File.separator+"custom"+File.separator+"style"+File.separator+fileName;
			FileWriter fstream = new FileWriter(path);
			BufferedWriter out1 = new BufferedWriter(fstream);
			try{
		  		out1.write(outString);
			}finally{
		        	out1.close();
			}
		}catch(Exception e){
			System.err.println("Error: "+e.getMessage());
		}
	}
	
	/**
	 * Deletes the portal's stylesheet; File.delete reports failure only through its return value,
	 * which is not checked, so an absent file raises no error.
	 */
	private void deletePortalThemesFile(String portalID) throws Exception{
        	String jbossrootdir = System.getProperty("jboss.home.dir");
		String fileName = "themes_"+portalID+".css";
		String path = jbossrootdir+File.separator+"custom"+File.separator+"style"+File.separator+fileName;
		File f = new File(path);
		f.delete();
	}
	
	/**
	 * Builds the portal stylesheet from the header background, header link and tab colours on the
	 * form. Each value is written straight after a '#', so colours are stored without a leading
	 * '#'; a null field is written as the text "null".
	 */
	private String getPortalIDCSS(ActionForm form) throws Exception
	{
		WebPortalSettingsForm wpf=  (WebPortalSettingsForm) form;
		String headBgColor = wpf.getHeadBgColor();
		String headLinkColor = wpf.getHeadLinkColor();
		String norTabColor = wpf.getNorTabColor();
		String norTabTxtColor = wpf.getNorTabTxtColor();
		String selTabColor = wpf.getSelTabColor();
		String selTabTxtColor = wpf.getSelTabTxtColor();
		String hoverTabColor = wpf.getHoverTabColor();
		String hoverTabTxtColor = wpf.getHoverTabTxtColor();
		wpf.getFooterBg();

		String outString="/* CSS Document */\n\n"+
		"/*Header Bg*/\n"+
		"#MainHeader, #PorPreHeader{background-image:url(../images/scp-header-bg.png);background-repeat: repeat-x; background-color:#"+headBgColor+";}\n\n"+
		"/*Header Text Color*/\n"+
		".topHeaderLinks td, .topHeaderLinks span, .topHeaderLinks a, .PortalHLinkTxt{color:#"+headLinkColor+";}\n"+
		".topHeaderLinks a:hover{ color:#ffffff;}\n\n"+
		"/*Normal Tab Background and Border color*/\n"+
		".HM_header_curve .HMcolor, .porpretabs li{background-image:url(../images/SCP-HMenu-Normal-C.png);background-repeat: repeat-x; background-color:#"+norTabColor+"; border-color:#"+norTabColor+";}\n\n"+
		"/*Normal Tab Text color */\n"+
		"table.curveTab td a, table.curveTab td a:hover, .headerSrch input, .porpretabs li{color:#"+norTabTxtColor+";}\n\n"+
		"/*Normal Tab MouseOver bgcolor*/\n"+
		"table.curveTab td.movertab  .HMcolor,.HMhb2,.HMhb3,.HMhb4{background-image:url(../images/SCP-HMenu-Normal-Over.png); background-repeat: repeat-x; background-color:#"+hoverTabColor+"; border-color:#"+hoverTabColor+";}\n\n"+
		"/*Normal Tab MouseOver Text Color*/\n"+
		"table.curveTab td.movertab a, table.curveTab td.movertab a:hover{color:#"+hoverTabTxtColor+";}\n\n"+
		"/*Selected Tab Background and Border color*/\n"+
		"table.curveTab td.selectedTab .HMcolor,.HMhb2,.HMhb3,.HMhb4, .porpretabs li.selected{background:#"+selTabColor+";border-color:#"+selTabColor+";font-weight:bold;}\n\n"+
		".tabBase{ height:4px; background-color:#"+selTabColor+";}\n\n"+
		"/*Selected Tab Text Color*/\n"+
		"table.curveTab td.selectedTab a, table.curveTab td.selectedTab a:hover, .porpretabs li.selected{color:#"+selTabTxtColor+";}";
		return outString;
			
	}
	
	/**
	 * Returns true only when the URL is non-empty and every character is an ASCII letter, digit,
	 * '_' or '-': "help-desk_2" passes, "help desk" fails at the space, and "" fails because the
	 * loop never runs.
	 */
	private boolean isAlphaPortalUrl(String portalUrl) throws Exception{
		boolean isValue = false;
		char[] chrArray = portalUrl.toCharArray();
		for(int i = 0; i < chrArray.length; i++){
			if( (chrArray[i] >= 'A' && chrArray[i] <= 'Z') || 
				(chrArray[i] >= 'a' && chrArray[i] <= 'z') || 
				(chrArray[i] >= '0' && chrArray[i] <= '9') || 
				(chrArray[i] == '_') ||	(chrArray[i] == '-') ){
				isValue = true;
			}else{
				isValue = false;
				break;
			}
		}
		return isValue; 
	}
	
	/**
	 * Writes an uploaded icon to ../custom/customimages/, relative to the process's working
	 * directory, with ".gif" appended, so "logo.png" becomes "logo.png.gif". It copies 1024-byte
	 * chunks until read returns -1. Failures are logged and reported as a failure message rather
	 * than thrown, and each stream is closed in its own try so one failed close does not skip the
	 * others.
	 */
	private void createIconFileforLink(FormFile file,HttpServletRequest request) throws Exception
	{
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		InputStream stream = null;
		int BUF_LEN = 1024;
		try
		{
			logger.log(Level.FINE," Inside Icon Submit .......... ");
			// only the last path element of the uploaded name is used
			String iconFileName = new File(String.valueOf(file)).getName();
			String fileName = ".."+File.separator+"custom"+File.separator+"customimages"+File.separator+iconFileName+".gif" ;
			stream = file.getInputStream();
			fos = new FileOutputStream(fileName);
			bis = new BufferedInputStream(stream, BUF_LEN);
			byte[] bufr = new byte[BUF_LEN];
			int c = 0;
			int br = 0;		
			while ((c = bis.read(bufr, 0, BUF_LEN)) != -1)
			{
				fos.write(bufr, 0, c);
				br += c;
			}
			fos.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while Import AddLink Icon ",e);
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.loginLogo"),true);
		}
		finally
		{
			try
			{
				if(fos != null)
				{
					fos.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
			}
			try
			{
				if(bis != null)
				{
					bis.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
			}
			try
			{
				if(stream != null)
				{
					stream.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
			}
		}

	}
	
	/**
	 * Adds the two links that each portal created by savePortalConfiguration starts with, Browse
	 * Solutions and Submit a Ticket, to its ContentLinks section with sequences 1 and 2, PRESENCE
	 * true and TYPE "CURRENT".
	 */
	private void addDefaultContentLinks(Long portalID) throws Exception{
		Criteria crit1 = new Criteria(Column.getColumn("PortalSectionConfiguration","SECTIONNAME"),"ContentLinks",QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn("PortalSectionConfiguration","PORTALID"),portalID,QueryConstants.EQUAL);
		crit1 = crit1.and(crit2);
		Long secID = (Long) DBUtilities.getInstance().getResultObject("PortalSectionConfiguration", crit1, "SECTIONID");
		DataObject newPortDobj = DataAccess.constructDataObject();
		Row portLinkRow1 = new Row("PortalLinkConfiguration");
		portLinkRow1.set("LINKNAME","Browse Solutions");
		portLinkRow1.set("SECTIONID",secID);
		portLinkRow1.set("URL","/sd/SolutionsHome.sd?mode=Browse");
		portLinkRow1.set("ICON","portal-browse-solutions");
		portLinkRow1.set("DESCRIPTION","Click here to look up our knowledge base to find solutions to common problems/queries.");
		portLinkRow1.set("PRESENCE",true);
		portLinkRow1.set("SEQUENCE",1L);
		portLinkRow1.set("TYPE","CURRENT");
		newPortDobj.addRow(portLinkRow1);
		Row portLinkRow2 = new Row("PortalLinkConfiguration");
		portLinkRow2.set("LINKNAME","Submit a Ticket");
		portLinkRow2.set("SECTIONID",secID);
		portLinkRow2.set("URL","/sd/Request.sd?mode=AddNew");
		portLinkRow2.set("ICON","portal-browse-ticket");
		portLinkRow2.set("DESCRIPTION","Click here to raise a ticket/request to the Helpdesk."); 
		portLinkRow2.set("PRESENCE",true);
		portLinkRow2.set("SEQUENCE",2L);
		portLinkRow2.set("TYPE","CURRENT");
		newPortDobj.addRow(portLinkRow2);
		DataAccess.add(newPortDobj);
	}
	
	/**
	 * Flips a portal's ISENABLED flag and returns the resource key for the new state,
	 * "sdp.webportal.enabled" or "sdp.webportal.disabled". If the layout row is not found the flag
	 * is not written and "Exception" is returned; execute relies on the key text to decide what it
	 * logs.
	 */
	private String changePortalPermission(HttpServletRequest request,String portalID) throws Exception{
		String message = "Exception";
		Boolean presentStatus = (Boolean) DBUtilities.getInstance().getResultObject("PortalLayout", new Criteria(Column.getColumn("PortalLayout", "PORTALID"),new Long(portalID),QueryConstants.EQUAL), "ISENABLED");
		logger.log(Level.INFO," changing portal status .. "+presentStatus);
		Boolean status = true;
		// A portal that is currently enabled becomes disabled, and a disabled one becomes enabled.
		if(presentStatus)
			status = false;
		ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.webportal.disabled");
		Criteria crit = new Criteria(Column.getColumn("PortalLayout","PORTALID"),new Long(portalID),QueryConstants.EQUAL);
		DataObject dobj = DataAccess.get("PortalLayout",crit);
		if(dobj != null && !dobj.isEmpty()){
			DataObject upDO = null;
			Row r = dobj.getFirstRow("PortalLayout");
			if(r != null){
				r.set("ISENABLED",status);
				dobj.updateRow(r);
			}
			upDO = ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);
			if(status)
				message = "sdp.webportal.enabled";
			else
				message = "sdp.webportal.disabled";
		}
		return message;
	}
}
