/*
 * Runs a scheduled sync of Active Directory users for each domain whose organizational units are
 * marked as imported. A grouped query over ADOrganizationalUnits gives one row per such domain.
 * For each domain the task loads the unit rows, the SDActiveDirectoryInfo server, the DomainInfo
 * name and the DomainLoginInfo credentials with their decoded password. It then passes them all in
 * one map to ADHandler.processInformation with a null updater. The name and credential locals are
 * overwritten on each pass of the domain loop.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the workengine Task contract; stopTask has an empty body, so all work happens inside
 * executeTask.
 */
public class ADSyncronizationTask implements Task
{
	Logger logger = Logger.getLogger( ADSyncronizationTask.class.getName() );
	/**
	 * This task will Synchronize AD Users data fetched from AD with User table data
	 */
	@SuppressWarnings("unchecked")
	public void executeTask(TaskContext tc)
	{
		logger.log( Level.INFO, "Ececuting ADSyncronizationTask");

	    String domainName = null;
	    String serverName = null;
	    String userName = null;
	    String passWord = null;
	    
		// A failure outside the per-domain ADHandler block, such as a failed lookup or cast while
		// loading one domain's rows, reaches this outer catch and ends the loop for every
		// remaining domain.
		try
		{
			PersistenceRemote persistence = ResourcesUtil.getInstance().getPersistenceRemote();
			
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ADOrganizationalUnits"));
			sql.addSelectColumn(new Column("ADOrganizationalUnits", "DOMAINID"));
			// Grouping by DOMAINID with an aggregate OUID gives one row per domain; the loop below
			// reads only column 0 and never uses this maximum.
			Column maxOUID = new Column("ADOrganizationalUnits", "OUID").maximum();
			maxOUID.setColumnName("OUID");
			maxOUID.setColumnAlias("OUID");
			sql.addSelectColumn(maxOUID);
			sql.addGroupByColumn(new Column("ADOrganizationalUnits", "DOMAINID"));
			
			// The same criteria is later ANDed into each per-domain criteria, so only units
			// flagged as imported are passed on.
			Criteria isUsersImportedCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), true, QueryConstants.EQUAL);
			sql.setCriteria(isUsersImportedCriteria);
			
			logger.log( Level.FINE, "SQL : "+RelationalAPI.getInstance().getSelectSQL(sql));
			
			CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sql);
			
			logger.log( Level.FINE, "model.getRowCount()"+model.getRowCount());
			logger.log( Level.FINE, "model.getTotalRecordsCount()"+model.getTotalRecordsCount());
			// Diagnostic logging of the first result row when there is one; nothing here feeds the
			// loop.
			if(model.getRowCount() > 0)
			{
			logger.log( Level.FINE, "model.getValueAt(0,1)"+model.getValueAt(0,0)+","+model.getValueAt(0,1));
			logger.log( Level.FINE, "model.getRow(0)"+model.getRow(0l));
			
			CVTableModelRow cvRow = model.getCVTableModelRow(0);
			logger.log( Level.FINE, "cvRow.getRowContents() >>> "+cvRow.getRowContents());
			}
			
			int noOfDomains = model.getRowCount();
			for(int d=0;d<noOfDomains;d++)
			{
				Row dRow = null;
				// Column 0 is DOMAINID because it was the first select column added; for two
				// imported domains with IDs 3 and 7 the loop runs twice, with these two values.
				Long domainID = (Long) model.getValueAt(d,0);
				logger.log( Level.INFO,"Checking for Domain ID "+domainID);

				Criteria c1 = new Criteria(new Column("ADOrganizationalUnits", "DOMAINID"), domainID, QueryConstants.EQUAL);
				c1 = c1.and(isUsersImportedCriteria);
				
				logger.log( Level.INFO,"Criteria : "+c1.toString());
				
				DataObject adDO = persistence.get("ADOrganizationalUnits",c1);

				Criteria c2 = new Criteria(new Column("SDActiveDirectoryInfo", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
				// append merges the server rows into the same DataObject, so every later getRow
				// for this domain reads from one object.
				adDO.append(persistence.get("SDActiveDirectoryInfo",c2));

				logger.log(Level.FINE,"adDO is : "+adDO);

				// ouPathIDs and deptIDs are filled in step, so index j in both lists refers to the
				// same unit row.
				Iterator iterateOUs = adDO.getRows("ADOrganizationalUnits", c1);
				ArrayList ouPathIDs = new ArrayList();
				ArrayList deptIDs = new ArrayList();
				Row ouRow = null;
				int i=0;
				while(iterateOUs.hasNext())
				{
					ouRow = (Row)iterateOUs.next();
					ouPathIDs.add(ouRow.get("OUID"));
					deptIDs.add(ouRow.get("DEPARTMENTID"));
	                    logger.log(Level.FINE, "OU["+i+"] : "+ouRow.get("ADSPATH"));
	                    i++;
				}
				
				// getRow takes the first SDActiveDirectoryInfo row, so only one server per domain
				// is used.
				Row adinfoRow = adDO.getRow("SDActiveDirectoryInfo");
				serverName = (String)adinfoRow.get("SERVER_NAME");
				
				adDO.append(persistence.get("DomainInfo",new Criteria(new Column("DomainInfo", "DOMAINID"), domainID, QueryConstants.EQUAL)));
				dRow = adDO.getRow("DomainInfo");
				domainName = (String)dRow.get("DOMAINNAME");
				
				adDO.append(persistence.get("DomainLoginInfo",new Criteria(new Column("DomainLoginInfo", "DOMAINID"), domainID, QueryConstants.EQUAL)));
				// dRow is reused for each single-row lookup; PASSWORDID from DomainLoginInfo is
				// the key for the PasswordInfo fetch, so these steps must stay in this order.
				dRow = adDO.getRow("DomainLoginInfo");
				userName = (String)dRow.get("DOMAINLOGINNAME");
				
				Long passwdID = (Long)dRow.get("PASSWORDID");
				adDO.append(persistence.get("PasswordInfo",new Criteria(new Column("PasswordInfo", "PASSWORDID"), passwdID, QueryConstants.EQUAL)));
				dRow = adDO.getRow("PasswordInfo");
				passWord = (String)dRow.get("DOMAINPASSWORD");
				// The stored value is encoded; Encoder.convertFromBase turns it back into the
				// plain password that goes into the map.
				passWord=Encoder.convertFromBase(passWord);
				
				logger.log(Level.INFO,
						"\nDomain Name \t: {0} \nServer Name \t: {1} " +
						"\nUser Name \t\t: {2} \nOUs\t\t\t: {3} \n",
						new Object[]{domainName,serverName,userName,ouPathIDs});
					
				// Failures in this block, including a null OUID or DEPARTMENTID hitting the Long
				// casts below, are logged and the loop moves on to the next domain.
				try {
					int i1 = ouPathIDs.size();
					String ouArray[] = new String[i1];
					String deptArray[] = new String[i1];
					logger.log(Level.INFO, "ouPathIDs size : "+i1);
					for(int j=0;j<i1;j++)
					{
						ouArray[j] = ((Long)ouPathIDs.get(j)).toString();
						deptArray[j] = ((Long)deptIDs.get(j)).toString();
					}
					logger.log(Level.INFO, "OU Array : {0}",ouArray);
					// Unlike the interactive importer, each attribute flag is fixed to true,
					// LoginName is empty, and null is passed as the updater.
					HashMap<String, Object> userNDomainInfo = new HashMap<String, Object>();
					userNDomainInfo.put("UserName", userName);
					userNDomainInfo.put("ServerName", serverName);
					userNDomainInfo.put("DomainName", domainName);
					userNDomainInfo.put("Password", passWord);
					userNDomainInfo.put("OUsArray",ouArray);
					userNDomainInfo.put("DepartmentIdArray",deptArray);
					userNDomainInfo.put("LoginName", "");
			        userNDomainInfo.put("has_email", Boolean.TRUE); 
					userNDomainInfo.put("has_mobile", Boolean.TRUE);
					userNDomainInfo.put("has_phone", Boolean.TRUE);
					userNDomainInfo.put("has_job_title", Boolean.TRUE);
					
					Hashtable pr = ADHandler.processInformation(userNDomainInfo,null);
					logger.log(Level.INFO,"\n\nUser Property"+pr);
				}
				catch(Exception adph)
				{
					logger.log( Level.SEVERE,"Exception in ADHandler processInformation",adph);
				}
				adDO = null;
			}
			
			
			
		}
		catch (Exception e)
		{
			logger.log( Level.SEVERE, "Exception in while getting AD. ADSyncronizationTask",e);
		}
	}

	public void stopTask()
	{
	}
}
