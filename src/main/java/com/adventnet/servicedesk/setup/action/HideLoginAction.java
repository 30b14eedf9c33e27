/*
 * Reads the matching GlobalConfig row through remote persistence, writes "false" into its
 * PARAMVALUE and saves it. It then forwards to the showLogin mapping whether or not a row was
 * found.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * HideLoginAction hides the LoginInfo in the Login Screen
 *
	 Table : GlobalConfig
	 Category : LoginInfo
	 Parameter : Show_LoginInfo_In_LoginScreen
	 ParamValue : set to false

 * 
 *
 */
public class HideLoginAction extends Action 
{
	private static Logger logger = Logger.getLogger(HideLoginAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		String data = "false";
		String table = "GlobalConfig";
		// Selects every column of the GlobalConfig rows that match both the category and the
		// parameter.
		SelectQuery sq = new SelectQueryImpl(new Table(table));
		sq.addSelectColumn(new Column(table, "*"));
		Criteria ct1 = new Criteria(new Column("GlobalConfig", "CATEGORY"), "LoginInfo", QueryConstants.EQUAL);
		Criteria ct2 = new Criteria(new Column("GlobalConfig", "PARAMETER"), "Show_LoginInfo_In_LoginScreen", QueryConstants.EQUAL);
		ct1 = ct1.and(ct2);
		sq.setCriteria(ct1);
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		// If no row matches, nothing is written and the forward still happens.
		if(!dObject.isEmpty())
		{
			logger.log(Level.INFO,"DO for show Login Info in Login Screen : {0}",dObject);
			// Only the first matching row is changed. updateRow records the change in the data
			// object before it is persisted.
			Row row = dObject.getFirstRow(table);
			row.set("PARAMVALUE",data);
			dObject.updateRow(row);
			ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
			ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
		}
		return mapping.findForward("showLogin");
	}
}
