/*
 * Renders the headers and cells of the technician list table. Header labels come from the resource
 * bundle, and user-defined-field columns take their label from a ColumnAliases row instead. Two
 * cached alias DataObjects are shared: daob for the user's department (Technician_Fields) and
 * daob1 for the SCP config department (GlobalSupportRep_Fields). initCellRendering and
 * checkIfColumnRendererable fill them, and renderHeader reads them without loading, so one of
 * these must run first for the same request. checkIfColumnRendererable hides a user-defined-field
 * column that has no alias row, and the EditTech and DeleteTech columns get icon styling.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TechnicianColumnTransformer extends DefaultTransformer {
    
    private static Logger logger =Logger.getLogger(TechnicianColumnTransformer.class.getName());
    /**
     * daob holds the Technician_Fields aliases of the user's department, and daob1 holds the
     * GlobalSupportRep_Fields aliases of the SCP config department.
     */
    private DataObject daob;
    private DataObject daob1;
    
    @Override
    public void initCellRendering(com.adventnet.client.components.web.TransformerContext context) throws Exception {
        super.initCellRendering(context);
        HttpServletRequest request = context.getViewContext().getRequest();
        Long departmentID= (ServiceDeskUtil.getInstance().getDepartmentID(request));
	    Long scpConfigDeptID= (ServiceDeskUtil.getInstance().getSCPConfigDeptID(request));
        daob= (ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID));
        daob1= (ServiceDeskUtil.getInstance().getColumnAliasDO(scpConfigDeptID));
    }
    
    
    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        Long departmentID= (ServiceDeskUtil.getInstance().getDepartmentID(request));
	    Long scpConfigDeptID= (ServiceDeskUtil.getInstance().getSCPConfigDeptID(request));

        if(propName==null){
            // When no property name is set, the COLUMNALIAS of the column configuration stands in
            // for it.
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        }
        String dispName=tableContext.getDisplayName();
        // dispName is used as a bundle key. A missing key is only logged, and the header keeps its
        // current label.
        try{
            ((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
        }catch(Exception ex){
	    logger.log(Level.INFO,"Error !!!. Table header value not found for key - "+dispName);
	}
	
	// Global columns are looked up by their name without the prefix. For example,
	// "GLOBAL_UDF_CHAR1" becomes "UDF_CHAR1" and is searched in GlobalSupportRep_Fields under
	// scpConfigDeptID. A plain "UDF_CHAR1" is searched in Technician_Fields under departmentID.
	if(propName.indexOf("UDF")>=0){
	  if(propName.indexOf("GLOBAL_UDF")>=0){
	      String newpropName= propName.substring(propName.indexOf("UDF"), propName.length());
	     
	      Criteria c111 =new Criteria(new Column("ColumnAliases", "TABLENAME"),"GlobalSupportRep_Fields", QueryConstants.EQUAL);
	      Criteria c211 =new Criteria(new Column("ColumnAliases", "COLUMNNAME"),newpropName , QueryConstants.EQUAL);
	      Criteria c311 =new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), scpConfigDeptID, QueryConstants.EQUAL);
	      Criteria c411 = c111.and(c211);
	      c411 = c411.and(c311);
	      Row reqRow1 = null;
	      reqRow1 = daob1.getRow("ColumnAliases", c411);

	      // With no alias row, dispName stays the value read from getDisplayName before the bundle
	      // lookup.
	      if (reqRow1 != null) {
		  dispName = (String) reqRow1.get("ALIASNAME");
	      }
	      
	      
	  }else{  
	    
	      Criteria c11 =new Criteria(new Column("ColumnAliases", "TABLENAME"),"Technician_Fields", QueryConstants.EQUAL);
	      Criteria c21 =new Criteria(new Column("ColumnAliases", "COLUMNNAME"),propName , QueryConstants.EQUAL);
	      Criteria c31 =new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
	      Criteria c41 = c11.and(c21);
	      c41 = c41.and(c31);
	      Row reqRow = null;
	      reqRow = daob.getRow("ColumnAliases", c41);
	      
	      if (reqRow != null) {
		  dispName = (String) reqRow.get("ALIASNAME");
	      }
	 }
	  ((DefaultTransformerContext)tableContext).setDisplayName(dispName);
      }
	
	
        tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName());// No I18N
        // The edit and delete columns get a 16-pixel-wide spacer image as their header instead of
        // text.
        if("EditTech".equals(propName) || "DeleteTech".equals(propName)){ //No I18n
            tableContext.getRenderedAttributes().put("VALUE","<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">"); //No I18N
	}
	
    }
    
    /**
     * Returns true for any column whose property name lacks "UDF". A user-defined-field column is
     * shown only when its department has an alias row, and any exception hides it. The property
     * name is taken from index 3 of the column configuration row.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext){
	try{
	    HttpServletRequest request = tableContext.getViewContext().getRequest();
	    Long departmentID= (ServiceDeskUtil.getInstance().getDepartmentID(request));
	    Long scpConfigDeptID= (ServiceDeskUtil.getInstance().getSCPConfigDeptID(request));
	    // Reloads both alias DataObjects for the current request, refreshing the fields that
	    // renderHeader later reads.
	    daob= (ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID));
	    daob1= (ServiceDeskUtil.getInstance().getColumnAliasDO(scpConfigDeptID));

	    String propName = (String)tableContext.getColumnConfigRow().get(3);
	    if(propName.indexOf("UDF")<0)
		return true;
	    else{
	     if(propName.indexOf("GLOBAL_UDF")>=0){
		String newpropName= propName.substring(propName.indexOf("UDF"), propName.length());
		     
		Criteria c111 =new Criteria(new Column("ColumnAliases", "TABLENAME"),"GlobalSupportRep_Fields", QueryConstants.EQUAL);
		Criteria c211 =new Criteria(new Column("ColumnAliases", "COLUMNNAME"),newpropName , QueryConstants.EQUAL);
		Criteria c311 =new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), scpConfigDeptID, QueryConstants.EQUAL);
		Criteria c411 = c111.and(c211);
		c411 = c411.and(c311);
		Row reqRow1 = null;
		try {
		    reqRow1 = daob1.getRow("ColumnAliases", c411);
		    logger.log(Level.INFO," reqRow1"+ reqRow1);
		    if (reqRow1 != null) {
			return true;
		    } else {
			return false;
		    } 
		} catch (Exception ex) {
		    ex.printStackTrace();
		    return false;
		}
 	      }else{  

		Criteria c11 =new Criteria(new Column("ColumnAliases", "TABLENAME"),"Technician_Fields", QueryConstants.EQUAL);
		Criteria c21 =new Criteria(new Column("ColumnAliases", "COLUMNNAME"),propName , QueryConstants.EQUAL);
		Criteria c31 =new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		Criteria c41 = c11.and(c21);
		c41 = c41.and(c31);
		Row reqRow = null;
		try {
		    reqRow = daob.getRow("ColumnAliases", c41);
		    if (reqRow != null) {
			return true;
		    } else {
			return false;
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		    return false;
		}

	      }
	   }
	}catch(Exception ex){
	    ex.printStackTrace();
	    return false;
	}
    }
  
    
    
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        
        String propName = tableContext.getPropertyName();
        if(propName==null){
            propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS"); //No I18N
        }
        
        // The CSS class is put after super.renderCell, so for these two columns it replaces
        // whatever value the default rendering stored under CSSCLASS.
        super.renderCell(tableContext);
        if (propName.equals("EditTech")){ //No I18n
            tableContext.getRenderedAttributes().put("CSSCLASS","editicon");
        }
        else if (propName.equals("DeleteTech")){ //No I18n
            tableContext.getRenderedAttributes().put("CSSCLASS","deleteicon");
        }
    }
    
}
