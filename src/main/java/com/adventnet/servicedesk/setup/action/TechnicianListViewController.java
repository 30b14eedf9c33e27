/*
 * Builds the select query behind the technician list table. It starts from the department-scoped
 * technician query, adds every Technician_Fields column and a fixed set of GlobalSupportRep_Fields
 * columns, and passes the result through RelationalAPI.getModifiedQuery. The GLOBAL_ aliases given
 * here are the names that TechnicianColumnTransformer recognises and strips back to their UDF_
 * form for its alias lookups. The table title is the product name from SDDataManager.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TechnicianListViewController extends TableRetrieverAction {
	
	private static Logger logger = Logger.getLogger(TechnicianListViewController.class.getName());

	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.FINE, "Fetching select query for requester called.");
		HttpServletRequest request = viewCtx.getRequest();
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(
				request);
		
		SelectQuery sql = AdminSelectQueryUtil.getInstance().getTechSelectQuery(departmentID);
		// The "*" column brings in all Technician_Fields columns, whose UDF names the transformer
		// resolves against Technician_Fields aliases.
		sql.addSelectColumn(new Column("Technician_Fields", "*"));
		// This alias contains "UDF" but not "GLOBAL_UDF", so TechnicianColumnTransformer looks it
		// up under Technician_Fields with the full alias as the column name.
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","USERID","GLOBALSUPPORTREPUDF_ID"));
		// Each global column gets a distinct GLOBAL_ alias. For example, UDF_CHAR1 becomes
		// GLOBAL_UDF_CHAR1, and the transformer turns that back into UDF_CHAR1 for its
		// GlobalSupportRep_Fields lookup.
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR1","GLOBAL_UDF_CHAR1"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR2","GLOBAL_UDF_CHAR2"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR3","GLOBAL_UDF_CHAR3"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR4","GLOBAL_UDF_CHAR4"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR5","GLOBAL_UDF_CHAR5"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR6","GLOBAL_UDF_CHAR6"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR7","GLOBAL_UDF_CHAR7"));
	    sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR8","GLOBAL_UDF_CHAR8"));	
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR9","GLOBAL_UDF_CHAR9"));
	    sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR10","GLOBAL_UDF_CHAR10"));
	    sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR11","GLOBAL_UDF_CHAR11"));
	    sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_CHAR12","GLOBAL_UDF_CHAR12"));
	    sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_LONG1","GLOBAL_UDF_LONG1"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_LONG2","GLOBAL_UDF_LONG2"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_LONG3","GLOBAL_UDF_LONG3"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_LONG4","GLOBAL_UDF_LONG4"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_DATE1","GLOBAL_UDF_DATE1"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_DATE2","GLOBAL_UDF_DATE2"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_DATE3","GLOBAL_UDF_DATE3"));
		sql.addSelectColumn(new Column("GlobalSupportRep_Fields","UDF_DATE4","GLOBAL_UDF_DATE4"));

		// The query returned to the table is the one after getModifiedQuery, not the one built
		// above.
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sql);
		RelationalAPI.getInstance().getSelectSQL(qry);
		logger.log(Level.FINE, "Query for retrieving Technician list is {0}", RelationalAPI.getInstance().getSelectSQL(qry));
		return qry;
	}

	
	
	/**
	 * The title shows the product name and does not depend on the view context passed in.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
}
