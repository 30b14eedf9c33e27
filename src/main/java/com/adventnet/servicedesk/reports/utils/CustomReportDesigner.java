/*
 * Adds department-based row filters to custom report SQL, and records scheduler task IDs so that
 * scheduled runs can find their department. alterCustomReportSQL first settles a department ID:
 * the setDepartmentID value, else the logged-in user's User_Department row, else the
 * ReportSchedule_Department row for a stored task ID. It then reads the module name from
 * Report_Modules, scans the query's joins by alias, adds the joins its criteria need and ANDs the
 * result onto the existing criteria. generateReport and generateMatrixReport store the task ID
 * under userId+"_taskID" before delegating, and getDepartmentForSchedulrReport reads that same
 * key, so userId must not change between the two.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CustomReportDesigner extends CoreReportDesigner{

	/**
	 * Assigned only by the one-argument constructor and only printed in alterCustomReportSQL; it
	 * plays no part in building the filters.
	 */
	private Long ownerId=null;
	/**
	 * Copy of the user ID kept by setUserID; it forms the key under which scheduled task IDs are
	 * stored and later read, so both sides use whatever value it holds at that moment.
	 */
	private Long userId = null;
	/**
	 * Department to filter on; when it stays null, alterCustomReportSQL works one out on each call
	 * without storing it back here.
	 */
	private Long departmentId=null;

	
	public CustomReportDesigner(){

		System.out.println("Inside cunstructor");

	}

	/**
	 * Hands the ID to the parent and keeps it in ownerId; this constructor itself does not assign
	 * the userId field.
	 */
	public CustomReportDesigner(Long userId){
		super(userId);
		this.ownerId =userId;

		System.out.println("Inside cunstructor with parameter");

	}


	/**
	 * Keeps a local copy for the task-ID key, then passes the value on to the parent.
	 */
	@Override
	public void setUserID(Long userID) {
		this.userId = userID;
		super.setUserID(userID);
	}
	/**
	 * An explicit department set here takes precedence over both the session lookup and the
	 * scheduler lookup in alterCustomReportSQL.
	 */
	public void setDepartmentID(Long departmentID) {
		this.departmentId = departmentID;
	}


	/**
	 * Rewrites the given query in place and returns the same object. For each recognised module
	 * name it builds a department criterion and adds any join whose alias that criterion refers
	 * to; an unrecognised or null module name leaves the criteria as they were. Most optional
	 * filters take the form DEPARTMENTID = dept OR DEPARTMENTID = null, so rows from a left join
	 * with no match, or records without a department, still pass.
	 */
	public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql) throws Exception{
		String baseTable=null, refTable=null;
		String selectedModuleName = getSelectedModuleName();
		System.out.println(" selectedModuleName = "+selectedModuleName);
		System.out.println("ownerId in Customreport designer is "+ownerId);
		System.out.println("userId in Customreport designer is "+userId);
		/* Here adding department criteria based on modulename */
		List joins = sql.getJoins();
		// Local copies let the fallback lookups below fill in values for this call only, leaving
		// the fields untouched.
		Long departmentID = departmentId;
		Long userID = userId;

		boolean fromSchedule = false;
		if(departmentID == null){
			// A credential means an interactive session. userID is then replaced by the session
			// user's ID, even when setUserID supplied another, and the department comes from that
			// user's User_Department row.
			if(AuthenticationUtil.getUserCredential() != null){
				userID=ServiceDeskUtil.getInstance().getUserId();
				departmentID = getPresentDepartment(userID);
			}
			else{
				// No session means a scheduled run, and the department comes from the stored task
				// ID. It stays null if no task ID was stored, and every criterion below then
				// compares DEPARTMENTID with null. fromSchedule later forces the technician view
				// for request reports.
				departmentID = getDepartmentForSchedulrReport();
				fromSchedule = true ;//to indicate from schedular
				System.out.println("departmentID for schedule report in Customreport designer is "+departmentID);
			}
		}
		// Taken once, before any join is added, so every scan below looks only at the joins the
		// query had on entry.
		int size = joins != null ? joins.size() : 0;
		// The query's own criteria are kept here and combined with the department filter at the
		// very end.
		Criteria mainCrit = sql.getCriteria();
		Criteria criteria = null;
		if("sdp.header.customer".equals(selectedModuleName)){
			baseTable = "cust";
			refTable =  "Department_Account";
			Criteria depCrit = null;
			boolean hasCP2Pjoin = false, mainJoin=false;
			boolean hasC2CPjoin = false;
			// With no joins on entry, this branch adds neither a join nor a criterion, so such a
			// customer report gets no department filter.
			if(size >0){
				Join join = null;
				for(int i=0;i<size;i++){
					join = (Join)joins.get(i);
					System.out.println(" JOIN = "+join);

					if("cust".equals(join.getBaseTableAlias()) && "dep_acc".equals(join.getReferencedTableAlias())){
						mainJoin = true;
					}
					if("cust".equals(join.getBaseTableAlias()) && "cust_prod".equals(join.getReferencedTableAlias())){
						hasC2CPjoin=true;
					}
					if("cust_prod".equals(join.getBaseTableAlias()) && "prod".equals(join.getReferencedTableAlias())){
						hasCP2Pjoin=true;
					}
				}
				// The dep_acc alias must exist for the criterion built next. The left join keeps
				// customers with no Department_Account row; their DEPARTMENTID is null and fails
				// the equality.
				if(!mainJoin){
					String[] base = {"CUSTOMER_ID"};
					String[] ref = {"ACCOUNTID"};
					sql.addJoin(new Join("cust", "Department_Account",base, ref, "cust", "dep_acc", Join.LEFT_JOIN));
				}
				depCrit = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				// Both product joins are present, so rows pass when prod belongs to the department
				// or has none. For example, with department 5, prod.DEPARTMENTID 5 or null passes
				// and 7 fails.
				if(hasC2CPjoin && hasCP2Pjoin){
					System.out.println("inside setting prod "+hasC2CPjoin+", "+hasC2CPjoin);
					Criteria prdCrit = new Criteria(new Column("prod","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					prdCrit = prdCrit.or(new Criteria(new Column("prod","DEPARTMENTID"),null,QueryConstants.EQUAL));
					depCrit = depCrit != null ? depCrit.and(prdCrit) : prdCrit;
				}
				// Only the first half of the product chain is present, so the missing link to
				// ComponentDefinition is added under the alias prod and the same filter can refer
				// to it. This case and the previous one exclude each other.
				if(hasC2CPjoin && !hasCP2Pjoin){
					System.out.println("inside setting component "+hasC2CPjoin+", "+hasC2CPjoin);
					String[] base = {"PRODUCT_ID"};
					String[] ref = {"COMPONENTID"};
					sql.addJoin(new Join("cust_prod", "ComponentDefinition",base, ref, "cust_prod", "prod", Join.LEFT_JOIN));
					Criteria prdCrit = new Criteria(new Column("prod","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					prdCrit = prdCrit.or(new Criteria(new Column("prod","DEPARTMENTID"),null,QueryConstants.EQUAL));
					depCrit = depCrit != null ? depCrit.and(prdCrit) : prdCrit;
				}
			}

			if(depCrit !=null)
				criteria = depCrit;
		}
		else if("sdp.header.requester".equals(selectedModuleName)){
			// Unlike the customer branch, the joins and the contact criterion here are added even
			// when the query had no joins on entry.
			boolean hasAaa2SDjoin = false, hasCP2Pjoin= false, hasC2CPjoin = false, mainJoin = false;
			boolean hasCUST2CUSTF=false;
			if(size >0){
				Join join = null;
				for(int i=0;i<size;i++){
					join = (Join)joins.get(i);
					System.out.println(" JOIN = "+join);
					if("sduser".equals(join.getBaseTableAlias()) && "dep_user".equals(join.getReferencedTableAlias())){
						mainJoin = true;
					}
					if("cust".equals(join.getBaseTableAlias()) && "cust_prd".equals(join.getReferencedTableAlias())){
						hasC2CPjoin = true;
					}
					if("cust_prd".equals(join.getBaseTableAlias()) && "prd".equals(join.getReferencedTableAlias())){
						hasCP2Pjoin=true;
					}
					if("aaauser".equals(join.getBaseTableAlias()) && "sduser".equals(join.getReferencedTableAlias())){
						hasAaa2SDjoin=true;
					}
					if("cust".equals(join.getBaseTableAlias()) && "dep_acc".equals(join.getReferencedTableAlias())){
						hasCUST2CUSTF=true;
					}
				}
			}

				Criteria depCrit = null;
				// The aaauser-to-SDUser join must come first, because the DepartmentUser join
				// below uses its alias sduser as its base.
				if(!hasAaa2SDjoin){
					String[] base = {"USER_ID"};
					String[] ref = {"USERID"};
					sql.addJoin(new Join("aaauser", "SDUser",base, ref, "aaauser", "sduser", Join.LEFT_JOIN));
				}
				if(!mainJoin){
					String[] base = {"USERID"};
					String[] ref = {"USERID"};
					sql.addJoin(new Join("sduser", "DepartmentUser",base, ref, "sduser", "dep_user", Join.LEFT_JOIN));
				}
				// Keeps only users linked to this department as Contact through DepartmentUser.
				depCrit = new Criteria(new Column("dep_user","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				depCrit = depCrit.and(new Criteria(new Column("dep_user","USERTYPE"),"Contact",QueryConstants.EQUAL));
				if(hasC2CPjoin && hasCP2Pjoin){
					System.out.println("inside setting prod "+hasC2CPjoin+", "+hasC2CPjoin);
					Criteria prdCrit = new Criteria(new Column("prd","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					prdCrit = prdCrit.or(new Criteria(new Column("prd","DEPARTMENTID"),null,QueryConstants.EQUAL));
					depCrit = depCrit != null ? depCrit.and(prdCrit) : prdCrit;
				}
				if(hasC2CPjoin && !hasCP2Pjoin){
					System.out.println("inside setting component "+hasC2CPjoin+", "+hasC2CPjoin);
					String[] base = {"PRODUCT_ID"};
					String[] ref = {"COMPONENTID"};
					sql.addJoin(new Join("cust_prd", "ComponentDefinition",base, ref, "cust_prd", "prd", Join.LEFT_JOIN));
					Criteria prdCrit = new Criteria(new Column("prd","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					prdCrit = prdCrit.or(new Criteria(new Column("prd","DEPARTMENTID"),null,QueryConstants.EQUAL));
					depCrit = depCrit != null ? depCrit.and(prdCrit) : prdCrit;
				}
				// The dep_acc join is only filtered here, never added, so this applies only when
				// the caller already joined it.
				if(hasCUST2CUSTF){
					Criteria udf = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_acc","DEPARTMENTID"),null,QueryConstants.EQUAL));
					depCrit = depCrit != null? depCrit.and(udf) : udf;
				}
			if(depCrit !=null)
				criteria = depCrit;
		}
		else if("sdp.header.requests".equals(selectedModuleName) || "sdp.header.timespent".equals(selectedModuleName)){ // No I18N

			// Technician or requester view decides whether the report covers the department's
			// requests or only those the user may see as a requester.
			Boolean isTech = ServiceDeskUtil.getInstance().checkForTechnician(userID,departmentID);
			// A scheduled run has no requester session, so it always takes the technician view.
			if(fromSchedule){
				isTech=true;
			}
			if(isTech){
				// The base filter is the work order's department. Each optional alias the caller
				// joined then adds its own department-or-null condition with AND.
				criteria = new Criteria(new Column("wo","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
				boolean hasWO2TECHF=false,hasCUST2CUSTF=false,hasWOACC2CUSTF=false,hasWO2REQF=false;
				if(size >0){
					Join join = null;
					for(int i=0;i<size;i++){
						join = (Join)joins.get(i);
						System.out.println(" JOIN = "+join);
						if("wos".equals(join.getBaseTableAlias()) && "dep_tech".equals(join.getReferencedTableAlias())){
							hasWO2TECHF = true;
						}
						if("cust".equals(join.getBaseTableAlias()) && "dep_acc".equals(join.getReferencedTableAlias())){
							hasCUST2CUSTF = true;
						}
						if("woacc".equals(join.getBaseTableAlias()) && "dep_acc".equals(join.getReferencedTableAlias())){
							hasWOACC2CUSTF = true;
						}
						if("wo".equals(join.getBaseTableAlias()) && "dep_req".equals(join.getReferencedTableAlias())){
							hasWO2REQF = true;
						}
					}
				}
				if(hasWO2TECHF){
					Criteria udf = new Criteria(new Column("dep_tech","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_tech","DEPARTMENTID"),null,QueryConstants.EQUAL));
					criteria = criteria != null? criteria.and(udf) : udf;
				}
				if(hasCUST2CUSTF){
					Criteria udf = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_acc","DEPARTMENTID"),null,QueryConstants.EQUAL));
					criteria = criteria != null? criteria.and(udf) : udf;
				}
				if(hasWOACC2CUSTF){
					Criteria udf = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_acc","DEPARTMENTID"),null,QueryConstants.EQUAL));
					criteria = criteria != null? criteria.and(udf) : udf;
				}
				if(hasWO2REQF){
					Criteria udf = new Criteria(new Column("dep_req","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_req","DEPARTMENTID"),null,QueryConstants.EQUAL));
					criteria = criteria != null? criteria.and(udf) : udf;
				}

			}else{
				// The requester view starts from the user's own requests and is widened by account
				// role below.
				Criteria criteria1 = new Criteria(new Column("wo","REQUESTERID"), userID,QueryConstants.EQUAL);
				boolean hasWO2ACC=false,hasWO2TECHF=false,hasCUST2CUSTF=false,hasWOACC2CUSTF=false,hasWO2REQF=false;
				if(size >0){
					Join join = null;
					for(int i=0;i<size;i++){
						join = (Join)joins.get(i);
						System.out.println(" JOIN = "+join);
						
						if("wo".equals(join.getBaseTableAlias()) && "woacc".equals(join.getReferencedTableAlias())){
							hasWO2ACC = true;
						}
						if("wos".equals(join.getBaseTableAlias()) && "dep_tech".equals(join.getReferencedTableAlias())){
							hasWO2TECHF = true;
						}
						if("cust".equals(join.getBaseTableAlias()) && "dep_acc".equals(join.getReferencedTableAlias())){
							hasCUST2CUSTF = true;
						}
						if("woacc".equals(join.getBaseTableAlias()) && "dep_acc".equals(join.getReferencedTableAlias())){
							hasWOACC2CUSTF = true;
						}
						if("wo".equals(join.getBaseTableAlias()) && "dep_req".equals(join.getReferencedTableAlias())){
							hasWO2REQF = true;
						}
					}
				}
				

				// The account criteria below refer to woacc, so the WorkOrder_Account join is
				// added when missing.
				if(!hasWO2ACC){
					System.out.println("Inside");//No I18N
					String[] base = {"WORKORDERID"};
					String[] ref = {"WORKORDERID"};
					sql.addJoin(new Join("WorkOrder", "WorkOrder_Account",base, ref, "wo", "woacc", Join.LEFT_JOIN));

				}
		
				// Three lookups run here: the requester's account from Customer_Requester, the
				// DepartmentUser row for this user and department, and that row's USERSTATUS from
				// Requester. Any of them may yield null.
				Criteria accCrit = new Criteria(new Column("Customer_Requester","REQUESTER_ID"), userID, QueryConstants.EQUAL);
						Long accID = (Long)DBUtilities.getInstance().getResultObject("Customer_Requester",accCrit,"CUSTOMER_ID");  
				Criteria dep_criteria= new Criteria(new Column("DepartmentUser","USERID"), userID, QueryConstants.EQUAL);
				dep_criteria=dep_criteria.and(new Criteria(new Column("DepartmentUser","DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
				Long dep_userid=(Long)DBUtilities.getInstance().getResultObject("DepartmentUser",dep_criteria,"DEPARTMENTUSERID");
				Criteria Account_criteria= new Criteria(new Column("Requester","DEPARTMENTUSERID"), dep_userid, QueryConstants.EQUAL);
				String Stat =(String)DBUtilities.getInstance().getResultObject("Requester",Account_criteria,"USERSTATUS");
				// Widening applies only to a requester with an account and a status other than
				// "User". Otherwise the else branch ANDs a second, equal requester condition,
				// which leaves only the user's own requests.
				if(accID != null && Stat!=null && !Stat.equals("User")){
					// issubacc is non-null only when accID is itself a SubAccount ID; this picks
					// between the sub-account rules and the top-account rules below.
					Criteria suba = new Criteria(new Column("SubAccount","SUBACCOUNTID"), accID, QueryConstants.EQUAL);
					Long issubacc =  (Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"SUBACCOUNTID");    

					Criteria accCrit1 = new Criteria(new Column("woacc","ACCOUNTID"), accID, QueryConstants.EQUAL);
					Criteria accCrit2 = new Criteria(new Column("woacc","SUBACCOUNTID"), accID, QueryConstants.EQUAL);
					Criteria accCrit4 = new Criteria(new Column("woacc","SUBACCOUNTID"), null, QueryConstants.EQUAL);
					// accCrit3 matches the account as either main account or sub-account. accCrit5
					// matches it as main account with no sub-account set.
					Criteria accCrit3 = accCrit1.or(accCrit2);
					Criteria accCrit5 = accCrit1.and(accCrit4);

					// A manager of a sub-account also sees requests whose woacc.SUBACCOUNTID is
					// that account. A manager of a top account, for example accID 40, also sees
					// requests with ACCOUNTID 40 and a null SUBACCOUNTID.
					if(Stat.equals("Manager")){
						if(issubacc != null){
							criteria1 = criteria1.or(accCrit2);
						}
						else{
							criteria1 = criteria1.or(accCrit5);
						}
					}
					else if(Stat.equals("Admin")){
						Criteria crit_account = null;
						if(issubacc != null){
							criteria1 = criteria1.or(accCrit3); 
						}
						else{

							Vector vtrID=new Vector();

							// Fetches the sub-accounts of accID for this department. The vector's
							// elements must be Long for toArray into a Long[] to succeed.
							vtrID = SelectQueryUtil.getInstance().getSubAccountID(accID,departmentID);
							int vecsize = vtrID.size();
							Long[] subaccId = new Long[vecsize];
							vtrID.toArray(subaccId);
							System.out.println("Sub CustomerID length :::::"+vecsize);
							System.out.println("Sub CustomerID vector :::::"+vtrID);
							// With sub-accounts, for example accID 40 with subs 41 and 42, the
							// criterion matches ACCOUNTID in (41,42) or 40, or SUBACCOUNTID in
							// (41,42) or 40. It replaces criteria1, so the requester-ID term is
							// not part of it.
							if(vecsize>0)
							{
								Criteria crit_account1 = new Criteria(new Column("woacc","ACCOUNTID"),subaccId, QueryConstants.IN);
								Criteria crit_account2 = new Criteria(new Column("woacc","ACCOUNTID"),accID, QueryConstants.EQUAL);
								Criteria crit_account3 = new Criteria(new Column("woacc","SUBACCOUNTID"),subaccId, QueryConstants.IN);
								Criteria crit_account4 = new Criteria(new Column("woacc","SUBACCOUNTID"),accID, QueryConstants.EQUAL);
								Criteria crit_account5 = crit_account1.or(crit_account2);
								Criteria crit_account6 = crit_account5.or(crit_account3);
								crit_account = crit_account6.or(crit_account4);
								if(crit_account !=null)
									criteria1 = crit_account;
							}
							else{
								// No sub-accounts were found, so the same rule as for a
								// sub-account admin applies.
								criteria1 = criteria1.or(accCrit3);
							}

						}

					}
				}else{
					Criteria woCrit1= new Criteria(new Column("wo","REQUESTERID"), userID,QueryConstants.EQUAL);
					criteria1=criteria1!=null? criteria1.and(woCrit1):woCrit1;
				}
				// Whatever the role, the result is ANDed with the work order's department.
				Criteria depCrit = new Criteria(new Column("wo","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
				criteria1 = criteria1!= null ? criteria1.and(depCrit) : depCrit;
				if(criteria1!= null)
							criteria = criteria1;
				if(hasWO2TECHF){
					Criteria udf = new Criteria(new Column("dep_tech","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_tech","DEPARTMENTID"),null,QueryConstants.EQUAL));
					criteria = criteria != null? criteria.and(udf) : udf;
				}
				if(hasCUST2CUSTF){
					Criteria udf = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_acc","DEPARTMENTID"),null,QueryConstants.EQUAL));
					criteria = criteria != null? criteria.and(udf) : udf;
				}
				if(hasWOACC2CUSTF){
					Criteria udf = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_acc","DEPARTMENTID"),null,QueryConstants.EQUAL));
					criteria = criteria != null? criteria.and(udf) : udf;
				}
				if(hasWO2REQF){
					Criteria udf = new Criteria(new Column("dep_req","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					udf = udf.or(new Criteria(new Column("dep_req","DEPARTMENTID"),null,QueryConstants.EQUAL));
					criteria = criteria != null? criteria.and(udf) : udf;
				}
			}
			// Time-spent reports reach this point after either view above. Each of the five joins
			// is added only when the current join list does not already contain an equal Join.
			if("sdp.header.timespent".equals(selectedModuleName)){  // No I18N
				List<Join> timSpentJoins = sql.getJoins();
				Join rcJoin = new Join("WorkOrder","RequestCharges",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "rc", Join.INNER_JOIN);
				Join woAccJoin = new Join("WorkOrder","WorkOrder_Account",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "woacc", Join.LEFT_JOIN);
				Join cusJoin = new Join("WorkOrder_Account","Customer", new String[] { "ACCOUNTID" }, new String[] { "CUSTOMER_ID" }, "woacc", "cust",Join.LEFT_JOIN );
				// The department condition sits in the ON clause of the dep_acc left join.
				// Customers without a row in this department therefore still appear, with null
				// dep_acc columns, instead of being dropped.
				Criteria crit = new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("cust","CUSTOMER_ID"),Column.getColumn("dep_acc", "ACCOUNTID"),QueryConstants.EQUAL));
				Join depAccJoin = new Join("Customer","cust", "Department_Account", "dep_acc",crit,Join.LEFT_JOIN);
				Join cfJoin = new Join("Department_Account","Customer_Fields", new String[]{"DEPARTMENT_ACCOUNTID"}, new String[]{"DEPARTMENT_ACCOUNTID"}, "dep_acc", "cust_fields",Join.LEFT_JOIN);
				if(!timSpentJoins.contains(rcJoin)){
					sql.addJoin(rcJoin);
				}
				if(!timSpentJoins.contains(woAccJoin)){
					sql.addJoin(woAccJoin);
				}
				if(!timSpentJoins.contains(cusJoin)){
					sql.addJoin(cusJoin);
				}
				if(!timSpentJoins.contains(depAccJoin)){
					sql.addJoin(depAccJoin);
				}
				if(!timSpentJoins.contains(cfJoin)){
					sql.addJoin(cfJoin);
				}
				// This replaces the criteria built by the technician or requester branch, so
				// time-spent reports filter on the work order's department alone.
				criteria = new Criteria(new Column("wo", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			}
		}
		else if("sdp.header.contracts".equals(selectedModuleName)){
			// Contracts filter on the contract's own department, plus dep_acc when the caller
			// joined it.
			criteria = new Criteria(new Column("contract","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			boolean hasCUST2CUSTF = false;
			if(size >0){
				Join join = null;
				for(int i=0;i<size;i++){
					join = (Join)joins.get(i);
					System.out.println(" JOIN = "+join);
					if("cust".equals(join.getBaseTableAlias()) && "dep_acc".equals(join.getReferencedTableAlias())){
						hasCUST2CUSTF = true;
					}
				}
			}
			if(hasCUST2CUSTF){
				Criteria udf = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				udf = udf.or(new Criteria(new Column("dep_acc","DEPARTMENTID"),null,QueryConstants.EQUAL));
				criteria = criteria.and(udf);
			}
		}
		else if("sdp.header.solutions".equals(selectedModuleName)){
			boolean hasSol2JB = false;
			if(size >0){
				Join join = null;
				for(int i=0;i<size;i++){
					join = (Join)joins.get(i);
					System.out.println(" JOIN = "+join);
					if("solution".equals(join.getBaseTableAlias()) && "kb_topics".equals(join.getReferencedTableAlias())){
						hasSol2JB = true;
					}
				}
			}
			// KB_Topics carries the department for solutions, so that join is added when missing
			// and the filter uses kb_topics.
			if(!hasSol2JB){
				System.out.println("Inside");//No I18N
				String[] base = {"TOPICID"};
				String[] ref = {"TOPICID"};
				sql.addJoin(new Join("solution", "KB_Topics",base, ref, "solution", "kb_topics", Join.LEFT_JOIN));
			}
			criteria = new Criteria(new Column("kb_topics","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);

		}
		else if("sdp.header.survey".equals(selectedModuleName)){
			boolean hasSPR2WOjoin = false,hasWOS2TECHF = false,hasWO2REQF =false;
			if(size >0){
				Join join = null;
				for(int i=0;i<size;i++){
					join = (Join)joins.get(i);
					System.out.println(" JOIN = "+join);
					if("spr".equals(join.getBaseTableAlias()) && "wo".equals(join.getReferencedTableAlias())){
						hasSPR2WOjoin = true;
					}
					if("wos".equals(join.getBaseTableAlias()) && "dep_tech".equals(join.getReferencedTableAlias())){
						hasWOS2TECHF = true;
					}
					if("wo".equals(join.getBaseTableAlias()) && "dep_req".equals(join.getReferencedTableAlias())){
						hasWO2REQF = true;
					}
				}
			}
			System.out.println("hasSPR2WOjoin is "+hasSPR2WOjoin);
			// Survey rows are filtered through their work order's department, so the
			// spr-to-WorkOrder join is added under wo when missing.
			if(!hasSPR2WOjoin){
				System.out.println("Inside");//No I18N
				String[] base = {"WORKORDERID"};
				String[] ref = {"WORKORDERID"};
				sql.addJoin(new Join("spr", "WorkOrder",base, ref, "spr", "wo", Join.LEFT_JOIN));
			}
			Criteria depCrit = new Criteria(new Column("wo","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			if(hasWOS2TECHF){
				Criteria udf = new Criteria(new Column("dep_tech","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				udf = udf.or(new Criteria(new Column("dep_tech","DEPARTMENTID"),null,QueryConstants.EQUAL));
				depCrit = depCrit.and(udf);
			}
			if(hasWO2REQF){
				Criteria udf = new Criteria(new Column("dep_req","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				udf = udf.or(new Criteria(new Column("dep_req","DEPARTMENTID"),null,QueryConstants.EQUAL));
				depCrit = depCrit.and(udf);
			}
			criteria = depCrit;
		}
		else if("sdp.archive.arcRequests".equals(selectedModuleName)){
			// Archived requests use the table name Arc_WorkOrder as their alias, both in this
			// criterion and in the join scan below.
			criteria = new Criteria(new Column("Arc_WorkOrder","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			boolean hasWO2TECHF = false, hasCUST2CUSTF= false, hasWO2REQF = false;
			if(size >0){

				Join join = null;
				for(int i=0;i<size;i++){
					join = (Join)joins.get(i);
					System.out.println(" JOIN = "+join);
					if("Arc_WorkOrder".equals(join.getBaseTableAlias()) && "dep_tech".equals(join.getReferencedTableAlias())){
						hasWO2TECHF = true;
					}
					if("cust".equals(join.getBaseTableAlias()) && "dep_acc".equals(join.getReferencedTableAlias())){
						hasCUST2CUSTF = true;
					}
					if("Arc_WorkOrder".equals(join.getBaseTableAlias()) && "dep_req".equals(join.getReferencedTableAlias())){
						hasWO2REQF=true;
					}
				}
			}
			if(hasWO2TECHF){
				Criteria udf = new Criteria(new Column("dep_tech","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				udf = udf.or(new Criteria(new Column("dep_tech","DEPARTMENTID"),null,QueryConstants.EQUAL));
				criteria = criteria.and(udf);
			}
			if(hasCUST2CUSTF){
				Criteria udf = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				udf = udf.or(new Criteria(new Column("dep_acc","DEPARTMENTID"),null,QueryConstants.EQUAL));
				criteria = criteria.and(udf);
			}
			if(hasWO2REQF){
				Criteria udf = new Criteria(new Column("dep_req","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				udf = udf.or(new Criteria(new Column("dep_req","DEPARTMENTID"),null,QueryConstants.EQUAL));
				criteria = criteria.and(udf);
			}
		}
		// AND keeps every condition the report already had. With no recognised module, the
		// original criteria are set back unchanged, and a null original stays null.
		if(criteria != null){
			mainCrit=mainCrit != null?mainCrit.and(criteria):criteria;
		}
		sql.setCriteria(mainCrit);
		return sql;

	}  

	/**
	 * Reads the row for getModuleID() from Report_Modules and returns its MODULE_NAME, or null
	 * when no row exists. A null name matches no branch in alterCustomReportSQL.
	 */
	private String getSelectedModuleName() throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(new Table("Report_Modules"));
		sql.addSelectColumn(new Column("Report_Modules","MODULE_ID"));
		sql.addSelectColumn(new Column("Report_Modules","MODULE_NAME"));
		Column column = new Column("Report_Modules","MODULE_ID");
		Criteria cri = new Criteria(column,getModuleID(),QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		Row userRow = null;
		Iterator it = null;
		String parent_id = null;
		if (dObject.containsTable("Report_Modules")) {
			it = dObject.getRows("Report_Modules");
			if(it.hasNext()) {
				userRow = (Row) it.next();
				return  (String) userRow.get("MODULE_NAME");
			}
		}
		return null;
	}

	/**
	 * Returns the DEPARTMENTID that getResultObject yields for the user's User_Department rows;
	 * alterCustomReportSQL uses it for session runs.
	 */
	public Long getPresentDepartment(Long userID) throws Exception{
		Long departmentID = null;
		Criteria crit = new Criteria(new Column("User_Department", "USERID"), userID,
				QueryConstants.EQUAL);
		departmentID = (Long) DBUtilities.getInstance().getResultObject("User_Department",
				crit, "DEPARTMENTID");
		return departmentID;
	}
	/**
	 * Reads the task ID that generateReport or generateMatrixReport stored under userId+"_taskID"
	 * and maps it to a department through ReportSchedule_Department. Returns null when no task ID
	 * is stored.
	 */
	public Long getDepartmentForSchedulrReport() throws Exception{
		Long departmentID = null;
		String taskID= (String)ReportUtil.getInstance().getUserReportProperties(userId+"_taskID");
		if(taskID!=null){// from schedular
			// The stored string must be a decimal number, because new Long throws
			// NumberFormatException otherwise.
			Criteria crit =new Criteria(new Column("ReportSchedule_Department","TASKID"),new Long(taskID),QueryConstants.EQUAL);
			departmentID = (Long) DBUtilities.getInstance().getResultObject("ReportSchedule_Department",
					crit, "DEPARTMENTID"); //No I18N	
		}
		return departmentID;
	}	

	/**
	 * A null request marks a scheduled run. Only then, and only when task_id is set, is the task
	 * ID stored for the department lookup before the parent builds the report.
	 */
	@Override
	public String generateReport(HttpServletRequest req,Properties prop) throws Exception {
		String agenReportId = prop.getProperty("reportId");
		String user_id = prop.getProperty("user_id");
		String taskID = prop.getProperty("task_id");
		// If userId is null, string concatenation makes the key "null_taskID", and the later
		// lookup finds it only if userId is still null then.
		if(req==null){   //from schedular
			if(taskID!=null)
				ReportUtil.getInstance().setUserReportProperties(userId+"_taskID",taskID);// for fetching deptid
		}
		System.out.println("userID in generateReport before"+user_id);
		System.out.println("userID in generateReport before"+taskID);

		String out_file = super.generateReport(req, prop);	
		return out_file;
	}

	/**
	 * Clears the report cache in the reports directory beside the working directory
	 * (user.dir/../reports) before handing off to the parent.
	 */
	@Override
	public String generateReportCompiledJasper(HttpServletRequest req,Properties prop) throws Exception {
		ReportUtil.getInstance().clearReportCache(new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"reports"));
		String out_file = super.generateReportCompiledJasper(req, prop);
		return out_file;
	}


	/**
	 * Clears the cache the same way as generateReportCompiledJasper, before the matrix variant
	 * runs.
	 */
	@Override
	public String generateMatrixReportCompiledJasper(HttpServletRequest req,Properties prop) throws Exception {
		ReportUtil.getInstance().clearReportCache(new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"reports")); 
		String out_file = super.generateMatrixReportCompiledJasper(req, prop);

		return out_file;
	}

	/**
	 * Matrix counterpart of generateReport: for scheduled runs it stores the task ID the same way
	 * before delegating.
	 */
	@Override
	public String generateMatrixReport(HttpServletRequest req,Properties prop) throws Exception {

		String agenReportId = prop.getProperty("reportId");
		String user_id = prop.getProperty("user_id");
		String taskID = prop.getProperty("task_id");
		if(req==null){   //from schedular
		if(taskID!=null)
		ReportUtil.getInstance().setUserReportProperties(userId+"_taskID",taskID);// for fetching deptid
		}
	
		System.out.println("taskID in generateReport before"+taskID);
		
		String out_file = super.generateMatrixReport(req, prop);
		return out_file;
	}

}
