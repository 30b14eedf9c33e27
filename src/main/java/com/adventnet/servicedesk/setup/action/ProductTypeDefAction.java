/*
 * Handles the product type admin screen as a Struts action that picks its work from the "action"
 * request parameter: show, save, edit, update or delete. Save, update and delete write
 * ComponentType rows through the persistence layer, then rebuild the list model on the request
 * with setForProductType before forwarding. Edit writes plain text straight to the response and
 * forwards nowhere. When SCPConfigDept is "true", the department comes from the config department
 * and messages are marked global. Update and edit load the row through getProductTypeDetails.
 * Outcomes are recorded in the error log (save, update) or the system log (delete).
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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProductTypeDefAction extends Action
{
	/**
	 * Static, so every instance of the action shares one logger.
	 */
	private static Logger logger = Logger.getLogger(ProductTypeDefAction.class.getName());
	/**
	 * Set once in the constructor and read only by the save branch to resolve the department; the
	 * other code calls ServiceDeskUtil.getInstance() directly.
	 */
	private ServiceDeskUtil sdUtil = null;
	
	public ProductTypeDefAction() throws Exception
	{
		sdUtil = ServiceDeskUtil.getInstance();
	}
		
	/**
	 * Dispatches on the "action" parameter; a missing or unknown value falls through to the tail,
	 * which shows the list page just as showProductType does.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO,"Inside ProductTypeDefAction ......... ");
		
        
        // Set before dispatch, so every branch, including the plain-text edit reply, carries the
        // admin tab name.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		
		String action=request.getParameter("action");
		String scpConfigDept = request.getParameter("SCPConfigDept");
		
		String errSubModule = "Product Type";
		String moduleOfMsg = "";		
		
		logger.log(Level.INFO,"Action is {0}",action);
		logger.log(Level.INFO,"is global  {0}",scpConfigDept);
		// Only the exact string "true" selects global mode; null or any other value means the
		// user's own department. moduleOfMsg later fills the "global" key of the error log map.
		if("true".equals(scpConfigDept))
		{
			request.setAttribute("task","producttype_defaultconfig");
			errSubModule = "Global Product Type";
			moduleOfMsg = "Global ";
		}
		else
		{
			request.setAttribute("task","producttype");
		}
		
		// A failure while building the list is only logged; the page is still forwarded, without a
		// model.
		if("showProductType".equals(action))
		{
			try
			{
				setForProductType(request,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the ProductType list page in the method setForProductType."+e);
			}
			return mapping.findForward("productTypePage");
		}
		
		else if("saveProductType".equals(action))
		{
			int typeInfo = 1;
			String cause = "Not Defined";
			
			String productTypeName = null;
			String errorType = "Success";
			String productTypeDescription = null;
			
			// Name and description come from the raw query string, split on '&' and UTF-8 decoded,
			// rather than from getParameter. Matching is by prefix, so
			// "productTypeName=Disk%20Array" yields "Disk Array". A field absent from the query
			// leaves its value null.
			String[] parts = request.getQueryString().split("&");
			for (int i = 0; i < parts.length; i++) 
			{
			    if (parts[i].startsWith("productTypeName"))
				{
					productTypeName =  URLDecoder.decode(parts[i].split("=", 2)[1],"UTF-8") ;
				}
					
			    else if (parts[i].startsWith("productTypeDescription"))
				{
				   productTypeDescription =  URLDecoder.decode(parts[i].split("=", 2)[1],"UTF-8");
				}
			}
			
			// Must resolve before any write; a null department skips the insert entirely and
			// reports the empty-department failure instead.
			Long departmentID = null;
			if("true".equals(scpConfigDept))
			{
				departmentID = sdUtil.getSCPConfigDeptID(request);
			}
			else
			{
				departmentID = sdUtil.getDepartmentID(request);
			}
			
			if(departmentID != null)
			{
				try
				{
					// The insert runs inside a user transaction begun here; typeInfo becomes 2
					// only after the commit succeeds, which marks the error log entry as a
					// success.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataObject  dataObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					
					Row r_productType =new Row("ComponentType"); 
					
					r_productType.set("COMPONENTTYPENAME", productTypeName);
					r_productType.set("DESCRIPTION", productTypeDescription);
					r_productType.set("DEPARTMENTID", departmentID);
					
					dataObject.addRow(r_productType);
					ResourcesUtil.getInstance().getPersistenceRemote().add(dataObject);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					
					typeInfo = 2;
					
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.success"));
				}
				catch (DataAccessException dae)
				{
					// Rolls back, then passes AdminUtil.handleException the exception's error code
					// with a message for each named database error, plus Default_Message. cause
					// takes the no-reference text whichever error actually occurred.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
					
					cause = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.noreference");
					
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.duplicate"));
					ht.put("ER_NO_REFERENCED_ROW", cause);
					ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.nullvalue"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.defaulterror"));
					
					AdminUtil.handleException(dae.getErrorCode(),request,ht);
					
				    logger.log(Level.SEVERE,"Exception while adding the product type details ",dae);
				    errorType = "Exception";
				}
                catch(Exception e)
				{
					// Any other failure also rolls back, shows the default error message and
					// records the exception text as the cause.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
					
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.defaulterror"),true);
					
					logger.log(Level.SEVERE, " Exception while adding the product type details : ",e);
					errorType = "Exception";
					cause = e.toString();
				}
			}
			else
			{
				logger.log(Level.SEVERE, "Department was not set for the user hence the product type was not saved");
								
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.failure.department.empty"),false);
				errorType = "Exception";
				cause = "Department was not set for the user hence the product type was not saved";
			}

			// Runs whether the save succeeded or not, so the list page always gets a fresh model;
			// a failure here sets errorType to "Exception" even after a successful insert.
			try
			{
				setForProductType(request,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the ProductType list page in the method setForProductType."+e);
				
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.listview.failure"),true);
				errorType = "Exception";
			}
			
			request.setAttribute("errorType", errorType);
			
			// Operation 1 marks an add; typeOfInfo stays 1 unless the commit above set it to 2.
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("name", productTypeName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Product Type");
			errMsgMap.put("global", moduleOfMsg);
			errMsgMap.put("probCause", cause);
			errMsgMap.put("operation", 1);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("productTypeListPage");
		}
        
		else if("editProductType".equals(action))
		{
			// Replies with "name&&PRODTYPEDESC&&description" as plain UTF-8 text for the caller to
			// split. Any failure, including a missing row, makes the body "false".
			String value = null;
			String productTypeID=request.getParameter("productTypeID");
			try
			{				
				value = updateFormData(productTypeID);
			}
			catch(Exception e)
			{
				value = "false";
				logger.log(Level.SEVERE," Exception while fetching the productType details."+e);
			}
					    
			response.setCharacterEncoding("UTF-8");
		    response.setContentType("text/plain");
		    PrintWriter out = response.getWriter();
		    out.print(value);
            out.close();
			// A null forward means no page is rendered; the response was already written and
			// closed above.
			return mapping.findForward(null);
		}
		
		else if("updateProductType".equals(action))
		{
			int typeInfo = 1;
			String cause = "Not Defined";
			
			String productTypeName=null;
			String errorType = "Success";
			String productTypeDescription = null;
			
			// Same query-string parsing as save, so '+' and percent escapes in the name are
			// decoded the same way.
			String[] parts = request.getQueryString().split("&");
			for (int i = 0; i < parts.length; i++) 
			{
			    if (parts[i].startsWith("productTypeName"))
				{
					productTypeName =  URLDecoder.decode(parts[i].split("=", 2)[1],"UTF-8") ;
				}
					
			    else if (parts[i].startsWith("productTypeDescription"))
				{
				   productTypeDescription =  URLDecoder.decode(parts[i].split("=", 2)[1],"UTF-8");
				}
			}
			
			// Parsed with new Integer inside the try, so a non-numeric or missing ID ends in the
			// generic catch below.
			String productTypeID=request.getParameter("productTypeID");
			try
			{
				// Throws ServiceDeskException coded ER_NO_DATA_EXISTS when no row matches, which
				// the first catch maps to the no-data message.
				DataObject prodTypeDO=getProductTypeDetails(new Integer(productTypeID));
				// Only name and description change; the department and ID already loaded in the
				// row are kept.
				if(prodTypeDO.containsTable("ComponentType"))
				{
					prodTypeDO.set("ComponentType", "COMPONENTTYPENAME",productTypeName);
					prodTypeDO.set("ComponentType", "DESCRIPTION",productTypeDescription);
				}

				ResourcesUtil.getInstance().getPersistenceRemote().update(prodTypeDO);
				
				typeInfo = 2;
				
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.success"));
			}
			catch(ServiceDeskException sde)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of ProductType : "+productTypeID);
				
				cause = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.nodata");
				
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS", cause);
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.defaulterror"));
				
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
								
				logger.log(Level.SEVERE,"Exception while saving the product type.",sde);
				errorType = "Exception";
			}
			catch (DataAccessException dae)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of ProductType : "+productTypeID);
				
				cause = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.noreference");
				
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW", cause);
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.defaulterror"));
				
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				
				logger.log(Level.SEVERE,"Exception while saving the product type details ",dae);
				// The DataAccessException and generic paths put the ID back on the request so the
				// page can refer to the row that failed; the no-data path does not.
				request.setAttribute("productTypeID",productTypeID);
				errorType = "Exception";
			}
			catch(Exception e)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of ProductType : "+productTypeID);
				
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.defaulterror"),true);
				
				logger.log(Level.SEVERE, " Exception while saving the product type details : ",e);
				request.setAttribute("productTypeID",productTypeID);
				errorType = "Exception";
				cause = e.toString();
			}
			
			try
			{
				setForProductType(request,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the ProductType list page in the method setForProductType."+e);
				
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.listview.failure"),true);
				errorType = "Exception";
			}
			
			request.setAttribute("errorType", errorType);
			
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("id", productTypeID);
			errMsgMap.put("name", productTypeName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Product Type");
			errMsgMap.put("global", moduleOfMsg);
			errMsgMap.put("probCause", cause);
			// Operation 2 marks an update; the map also carries the ID, which the add entry lacks.
			errMsgMap.put("operation", 2);
			errMsgMap.put("typeOfInfo", typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			
			return mapping.findForward("productTypeListPage");
		}
		
		else if("deleteProductType".equals(action))
		{
			int typeInfo = 1;
			String errLogMsg = "";
			
			String cause = "Not Defined";
			String errorType = "Success";
			String productTypeName = null;
			String productTypeID=request.getParameter("productTypeID");
			try
			{
				// One criteria object serves both the name lookup and the delete, so both act on
				// the same COMPONENTTYPEID. new Long throws on a non-numeric ID before anything is
				// read or deleted.
				Criteria crit=new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), new Long(productTypeID), QueryConstants.EQUAL);
				
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("ComponentType"));
				sqi.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
				sqi.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
				sqi.setCriteria(crit);

				// The name is fetched on a separate pooled connection only for the log message. If
				// this lookup fails it is logged at INFO and the delete still proceeds with a null
				// name.
				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn = relapi.getConnection();
                DataSet ds = null;
                try
				{
					ds = relapi.executeQuery( sqi, conn);
					// If several rows matched, the last name read wins; column 2 is
					// COMPONENTTYPENAME in the select order above.
					while(ds.next())
					{
						productTypeName = (String) ds.getValue(2);
					}
					ds.close();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Exception while getting sub category name   {0}",e);
				}
				finally
				{
					// Closes the connection in finally so it is released even when the query
					// fails; ds.close() runs only on success.
					try
					{
						if(conn != null)
						{
							conn.close();
						}
					}
					catch(Exception e)
					{
						logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",e);
					}
				}

				// No transaction is begun here, so nothing is rolled back on failure; a row still
				// referenced elsewhere surfaces as ER_ROW_IS_REFERENCED in the catch.
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
				
				typeInfo = 2;
				// The name is embedded in <b> markup, so it is escaped first; a null name appears
				// as the text "null".
				errLogMsg = "Product type <b>"+escapeHtml(productTypeName)+"</b> deleted successfully";
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.deleteproducttype.success"));
			}
			catch(DataAccessException dae)
			{
				logger.log(Level.SEVERE,"Exception occurred while deleting product type.",dae);
				
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.deleteproducttype.failure.nodata"));
				ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.deleteproducttype.failure.referenced"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.deleteproducttype.failure.defaulterror"));
				
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				errorType = "Exception";
				// Unlike save and update, the cause here is the exception text for database errors
				// as well.
				cause = dae.toString();
				errLogMsg = "Error while deleting product type : <b>"+escapeHtml(productTypeName)+"</b>";
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception occurred while deleting product type.",e);
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.deleteproducttype.failure.defaulterror"),true);

				errorType = "Exception";
				cause = e.toString();
				errLogMsg = "Error while deleting product type : <b>"+escapeHtml(productTypeName)+"</b>";
			}
			
			try
			{
				setForProductType(request,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the ProductType list page in the method setForProductType."+e);
				
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.listview.failure"),true);
				errorType = "Exception";
			}
			
			request.setAttribute("errorType", errorType);
			// Delete records its outcome through populateSystemLog with a prebuilt message, not
			// through the error log map that save and update use.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product Type", errLogMsg, cause, typeInfo, 3);
			return mapping.findForward("productTypeListPage");
		}		
		
		// Reached only when no branch above matched.
		try
		{
			setForProductType(request,scpConfigDept);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while setting values for the ProductType list page in the method setForProductType."+e);
		}
		return mapping.findForward("productTypePage");
	}
    
	/**
	 * Resolves the department the same way execute does and builds the "productType" list model
	 * for it. In global mode it also sets SCPConfigDept so the page keeps global mode on later
	 * requests.
	 */
	private void setForProductType(HttpServletRequest request, String scpConfigDept) throws Exception
	{
		Long departmentID = null;
		if("true".equals(scpConfigDept))
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("SCPConfigDept", "SCPConfigDept");
		}
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
		
		logger.log(Level.INFO,"departmentID in setForProductType "+departmentID);
		
		CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("productType",departmentID);

		// A null model leaves productTypeModel and the list range unset, but the view options are
		// set in every case.
		if(model!=null)
		{
			request.setAttribute("productTypeModel",model );
			AdminUtil.setListViewRange(request,model);
		}
		AdminUtil.setViewOptionsList(request);
	}
	
	/**
	 * Builds the edit reply. If the DataObject lacks the ComponentType table both parts stay null,
	 * giving "null&&PRODTYPEDESC&&null"; a null description alone gives
	 * "Disk&&PRODTYPEDESC&&null".
	 */
	private String updateFormData(String productTypeID) throws Exception
	{
		String value = null;
		String productTypeName = null;
		String productTypeDescription = null;
		
		DataObject prodTypeDO = getProductTypeDetails(new Integer(productTypeID));
		if(prodTypeDO.containsTable("ComponentType"))
		{
			productTypeName = (String)prodTypeDO.getFirstValue("ComponentType", "COMPONENTTYPENAME");
			productTypeDescription = (String)prodTypeDO.getFirstValue("ComponentType", "DESCRIPTION");
		}
		
		value = productTypeName+"&&PRODTYPEDESC&&"+productTypeDescription;
		logger.log(Level.INFO," value = "+value);
		return value;
	}
	
	/**
	 * Fetches the ComponentType row by ID. An empty result becomes a ServiceDeskException whose
	 * error code is looked up from ER_NO_DATA_EXISTS, the same key the update branch maps to its
	 * no-data message.
	 */
	private DataObject getProductTypeDetails(Integer productTypeID) throws Exception
	{
		logger.entering("ProductTypeDefAction","getProductTypeDetails",productTypeID);
		Criteria criteria = new Criteria(new Column("ComponentType", "COMPONENTTYPEID"), productTypeID, QueryConstants.EQUAL);
		DataObject prodTypeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ComponentType", criteria);
		if(prodTypeDO.isEmpty())
		{
			ServiceDeskException sde = new ServiceDeskException("ProductType does not exist.");
    		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
    		throw sde;
		}
		logger.exiting("ProductTypeDefAction","getProductTypeDetails",prodTypeDO);
		return prodTypeDO;
	}
	
	/**
	 * String.valueOf turns null into "null", so the result is never null. The five HTML-special
	 * characters are replaced one at a time: "A<B & 'c'" becomes "A&lt;B &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text)
	{
		String str = String.valueOf(text);
		StringBuilder sb = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
