/*
 * Formats the header and cells of the customer requests table. The header pass localizes each
 * column's display name through the request's resource bundle. At the Title column, it also
 * gathers every WOID in the current table model and fetches their descriptions in one call into an
 * instance map. The cell pass reads that map, so the Title header must be rendered before Title
 * cells for descriptions to show. Title cells become a link with escaped title, description and
 * category in data attributes. Date cells are formatted for the logged-in user, and a missing
 * owner shows an unassigned label.
 */
package com.calvodex.supportcenter.customer.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomersRequestsListViewTransformer extends DefaultTransformer {
	
	private static Logger logger = Logger.getLogger(CustomersRequestsListViewTransformer.class.getName());
	
	/**
	 * Static bundle that renderCell replaces on every cell with one for the JVM default locale,
	 * not the request's locale.
	 */
	private static SDResourceBundle bnd = null;
	
	/**
	 * Maps request id to description. It is filled by the Title header pass and read by Title
	 * cells; an id missing from the map renders an empty description.
	 */
	private HashMap requestDescHash = new HashMap();
	
 	private ArrayList requestIds = new ArrayList();
 
 	@Override
 	public void renderHeader(TransformerContext tableContext) throws Exception {
 		super.renderHeader(tableContext);
 	    // When the context has no property name, the column alias from ACColumnConfiguration is
 	    // used, so later comparisons like "Title" match on the alias.
 	    String propName = (String) tableContext.getPropertyName();
 	    if (propName == null) {
 	        DataObject columnConfiguration = (DataObject) tableContext.getColumnConfiguration();
 	        propName = (String) columnConfiguration.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
 	    }
 	    HttpServletRequest request = tableContext.getViewContext().getRequest();
 	    String dispName = tableContext.getDisplayName();
 	    // If the bundle has no entry for the display name, the exception is logged at INFO and the
 	    // unlocalized name stays as the header text.
 	    try{
 	    	((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
 	    }catch(Exception ex){
 	    	logger.log(Level.INFO,"Error while rendering header for contact requests list view{0}",ex);
 	    }
 	    tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName());
	    // The ids are rebuilt from scratch on each Title header, so they reflect only the rows
	    // currently in the table model.
	    if("Title".equals(propName)) {
	    	// Collect the request ids of the page to fetch their descriptions in one go
	    	requestIds = new ArrayList();
	    	CVTableModelImpl tableImpl = (CVTableModelImpl)((TableViewModel)tableContext.getViewContext().getViewModel()).getTableModel();
	    	logger.log(Level.FINE,"View model : {0}",tableImpl);
	    	int rowCount = tableImpl.getRowCount(); 
	    	int colCount = tableImpl.getColumnCount();
	    	// Column 4 is assumed only when no column is named WOID; the loop takes the first WOID
	    	// column found.
	    	int woidPosition = 4;
	    	for(int i=0; i< colCount ; i++){
	    		String colName = tableImpl.getColumnName(i);
	    		if("WOID".equals(colName)){
	    			woidPosition = i;
	    			break;
	    		}
	    	}
	    	logger.log(Level.FINE,"Row count is : {0}",rowCount);
	    	// With zero rows, the description map keeps whatever it held before.
	    	if(rowCount > 0){
	    		for(int i=0; i< rowCount ; i++){
	    			Object obj = (Object)tableImpl.getValueAt(i,woidPosition);
	    			logger.log(Level.FINE," workorder at row  {0} is {1}",new Object[]{i,obj});
	    			requestIds.add(obj);
	    		}
	    		if("Title".equals(propName)){
	    			requestDescHash = WorkOrderUtil.getInstance().getDescriptionForRequests(requestIds);
	    		}
	    	}
	    	
	    }
 	}
  
  @Override
  public void renderCell(TransformerContext tableContext) throws Exception {
	    String propName = (String) tableContext.getPropertyName();
	    if (propName == null){
	        DataObject columnConfiguration = (DataObject) tableContext.getColumnConfiguration();
	        propName = (String)columnConfiguration.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
	    }
	    // The default cell rendering runs first, and the branches below overwrite VALUE for the
	    // four handled properties.
	    super.renderCell(tableContext);
	    Locale locale = Locale.getDefault();
	    bnd=new SDResourceBundle(locale);
	    
	    if("Title".equals(propName)){
	    	// The id is read from the row's WOID, which is the same value the header pass used as
	    	// the map key.
	    	Long requestID = (Long)tableContext.getAssociatedPropertyValue("WOID");
	    	
	    	String title = (String)tableContext.getAssociatedPropertyValue("Title");
	    	if(title == null){
	    		title = "";
	    	}
	    	
	    	String category = (String)tableContext.getAssociatedPropertyValue("Category");
	    	if(category == null){
	    		category = "-";
	    	}
	    	
	    	// The visible link text is the title with HTML removed, trimmed to 30 characters. The
	    	// full escaped title goes into data-title.
	    	String dispTitle = StringUtil.getInstance().getUnHTMLTrimmedString(title, 30);
	    	
	    	String desc = (String)requestDescHash.get(requestID);
	    	if(desc == null){
	    		desc = "";
	    	}
	    	// Descriptions are limited to 500 characters with HTML removed, then escaped, because
	    	// the value is placed inside a single-quoted attribute.
	    	desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 500);
	    	desc =  WebClientUtil.getEscapedStringForForm(desc);
	    	
	    	StringBuilder msgLink = new StringBuilder();
	    	
	    	// The empty div with id woinfo_ plus the request id sits next to the link. The
	    	// data-woid, data-desc and data-cat attributes give page scripts the values to fill
	    	// it.
	    	msgLink.append("<div style='position: absolute;margin-top: 22px; width: 420px; white-space: normal;' id='woinfo_");
	    	msgLink.append(requestID);
	    	msgLink.append("' class='remellips'></div>");
			msgLink.append("<a href='WorkOrder.do?woMode=printWO&From=ListRequest&woID=");
			msgLink.append(requestID);
			msgLink.append("' data-title='");
			msgLink.append(WebClientUtil.getEscapedStringForForm(title));
			msgLink.append("' data-woid='");
			msgLink.append(requestID);
			msgLink.append("' data-desc='");
			msgLink.append(desc);
			msgLink.append("' data-cat='");
			msgLink.append(WebClientUtil.getEscapedStringForForm(category));
			msgLink.append("'>");
			msgLink.append(dispTitle);
			msgLink.append("</a>");
	    	tableContext.getRenderedAttributes().put("VALUE",msgLink.toString());
	    }
	    else if("CreatedDate".equals(propName)){
	    		Long crDate = (Long)tableContext.getAssociatedPropertyValue("CreatedDate"); 
	    		// The creation time is converted to text for the logged-in user, with "-" as the
	    		// fallback text.
	    		String dateValue = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getLoggedInUserId(), Long.valueOf(crDate.longValue()), "-");
	    		tableContext.getRenderedAttributes().put("VALUE",dateValue);
	    }
	    else if("DueBy".equals(propName)){
	    	Long dueDate = (Long)tableContext.getAssociatedPropertyValue("DueBy");
	    	String dueValue = "-";
	    	// A due date of zero or less shows "-" instead of a formatted time.
	    	if(dueDate > 0){
	    		dueValue = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getLoggedInUserId(), dueDate, "-");
	    	}
	    	tableContext.getRenderedAttributes().put("VALUE",dueValue);
	    }else if("Owner".equals(propName)){
	    	String owner = (String)tableContext.getAssociatedPropertyValue("Owner");
	    	// A null owner, or the literal text "null" in any case, is shown as the localized
	    	// unassigned label from the default-locale bundle.
	    	if(owner == null || owner.equalsIgnoreCase("null") ){
	    		owner = bnd.getString("sdp.requests.common.unAssign");	    		
	    	}
	    	
	    	tableContext.getRenderedAttributes().put("VALUE",owner);
	    	
	    }
 }
}
