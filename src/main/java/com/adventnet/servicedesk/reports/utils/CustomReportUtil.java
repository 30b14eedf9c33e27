/*
 * Backs the custom report screens: it reads report column metadata, builds select queries through
 * the persistence query API, and runs some of them directly over JDBC to produce filter values,
 * column lists, folder and schedule listings, and date ranges. Most lookups are scoped to the
 * current user's department, found by getPresentDepartment, while module 13 skips that scope and
 * lets rows from every department through. getAvailableModuleDisplayColumns first brings the
 * user-defined field columns in line with the ColumnAliases table and only then reads the column
 * list, so newly aliased fields show up in the same call. getReportItemsQuery supplies the query
 * whose column aliases getReportFolderDetails reads back by label, so the two must change
 * together. Module switches (Product, Contracts, Survey, API) are checked throughout to hide rows
 * of disabled modules.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * Overrides several ReportUtil lookups (module display columns, module names, folder details, date
 * ranges) and adds department-scoped helpers; it holds no fields, so each call builds its queries
 * from scratch and reads the signed-in user through ServiceDeskUtil.
 */
public class CustomReportUtil extends ReportUtil{
	
	
	/** 
	 * This method helps to fetch data of the columns available in the 
	 * report request list with user filter option
	 */
	public ArrayList getColumnData(String colId)throws Exception {
		// Delegates with no module and no paging, so the department filter applies (moduleId is
		// not "13") and every matching value is returned rather than a 25-row page.
		return getColumnData(colId, null, null);
	}
	
	/** 
	 * This method helps to fetch data of the columns available in the 
	 * report request list with user filter option
	 */
	public ArrayList getColumnData(String colId, String moduleId, Integer startIndex)throws Exception {
	    System.out.println(" Calling from ReportUtil... "+colId);
		// Collects the distinct, non-null values offered for this column as filter choices; it
		// stays empty when the column is unknown or when a query fails, since the catch below only
		// prints the error.
		ArrayList col_data=new ArrayList();
		
		// First resolves the column's metadata: ReportColumnDetails joined to its submodule for
		// TABLE_NAME and to RDTDefinition for TYPE_NAME. Both are inner joins, so a column whose
		// submodule or type row is missing yields no metadata and an empty list.
		SelectQueryImpl sql=new SelectQueryImpl(new Table("ReportColumnDetails"));
		String bs1[] ={"SUBMODULE_ID"};
		String rf1[] ={"SUBMODULE_ID"};
		Join join1= new Join("ReportColumnDetails","ReportSubModules",bs1,rf1,Join.INNER_JOIN);
		sql.addJoin(join1);
		
		String bs_2[] ={"DATA_TYPE"};
		String rf_2[] ={"TYPE_ID"};
		Join join_2= new Join("ReportColumnDetails","RDTDefinition",bs_2,rf_2,Join.INNER_JOIN);
		sql.addJoin(join_2);
		
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("RDTDefinition", "TYPE_ID"));
		sql.addSelectColumn(Column.getColumn("RDTDefinition", "TYPE_NAME"));
		
		Column column1=Column.getColumn("ReportColumnDetails","COLUMN_ID");
		Criteria cri= new Criteria(column1, colId, QueryConstants.EQUAL);
		
		sql.setCriteria(cri);
		
		DataObject dObject=DataAccess.get(sql);
		String table=null;
		String column_name=null;
		String display_name=null;
		String data_type=null;
		
		// Only the first row of each table is read; the COLUMN_ID criteria normally yields one
		// row, and table, column_name and display_name stay null when it yields none.
		if(dObject.containsTable("ReportSubModules")){
			Iterator it=dObject.getRows("ReportSubModules");
			Row userRow =null;
			if(it.hasNext()){
				userRow =(Row)it.next();
				table=userRow.get("TABLE_NAME").toString();
			}
		}
		
		if(dObject.containsTable("ReportColumnDetails")){
			Iterator it=dObject.getRows("ReportColumnDetails");
			Row userRow =null;
			if(it.hasNext()){
				userRow =(Row)it.next();
				column_name=userRow.get("COLUMN_NAME").toString();
				display_name=userRow.get("DISPLAY_NAME").toString();
			}
		}
		
		// data_type holds the Java class name from TYPE_NAME; "java.lang.Boolean" sends the column
		// to the fixed yes/no branch below.
		if(dObject.containsTable("RDTDefinition")){
		    Iterator it=dObject.getRows("RDTDefinition");
		    Row userRow =null;
		    if(it.hasNext()){
		        userRow =(Row)it.next();
		        data_type=userRow.get("TYPE_NAME").toString();
		    }
		}
		// Archived work-order fields share pick-list values with the live table, so the name is
		// mapped before both the UDF_PickListValues lookup and the generic query use it.
		if ("Arc_WorkOrder_Fields".equals(table)) {
			table = "WorkOrder_Fields";
		}
		// Without a table and a column name no value query can be built, and the empty list is
		// returned.
		if((table!=null) && (column_name!=null)){
			String query;
			Connection conn = null;
			Statement stmt = null;
			
			try{
			// The signed-in user's department scopes most branches; it is looked up once even for
			// branches that do not use it.
			Long departmentID= getPresentDepartment(ServiceDeskUtil.getInstance().getUserId());
			    //first
				if("254".equals(colId) || "367".equals(colId) || "4083".equals(colId) || "66".equals(colId) || "5028".equals(colId) || 
						"7037".equals(colId) || "573".equals(colId)||"scp.requests.completedby".equals(display_name) ||
						"sdp.accounts.newaccount.accmanager".equals(display_name)|| "sdp.reportcols.mod1.requestername".equals(display_name) ||
						"sdp.reports.custom.createdby".equals(display_name)){
					System.out.println("FIRST....");
					
				    // User-name columns: first names of SDUser rows joined to AaaUser and
				    // DepartmentUser. The branch is chosen by either the numeric column id or the
				    // display-name key, so the same column is recognised under either form.
				    sql=new SelectQueryImpl(new Table("SDUser"));
					String bs2[] ={"USERID"};
					String rf2[] ={"USER_ID"};
					Join join2= new Join("SDUser","AaaUser",bs2,rf2,Join.INNER_JOIN);
					sql.addJoin(join2);
					
					String bs3[] ={"USERID"};
					String rf3[] ={"USERID"};
					Join join3= new Join("SDUser","DepartmentUser",bs3,rf3,Join.INNER_JOIN);
					sql.addJoin(join3);
					
					Column col= Column.getColumn("SDUser", "STATUS");
					cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);
					// Module "13" uses the same user-type rules as the else branch but without the
					// DEPARTMENTID condition. There, column "254" and the created-by key match no
					// inner branch, so no criteria is set and every joined user is listed.
					if("13".equals(moduleId)){
						//Critieria check for case of All Business Units module , since no department ID is passed.
						Column col2= Column.getColumn("DepartmentUser", "USERTYPE");
						Criteria depCrit2=new Criteria(col2,"AccountManager",QueryConstants.EQUAL);
						Criteria depCrit4=new Criteria(col2,"Contact",QueryConstants.EQUAL);
						Criteria depCrit4a=new Criteria(col2,"SupportRep",QueryConstants.EQUAL);
						// Account manager columns keep the ACTIVE status check and add USERTYPE
						// AccountManager.
						if("5028".equals(colId) || "7037".equals(colId) || "573".equals(colId) || 
								"sdp.accounts.newaccount.accmanager".equals(display_name)){
							System.out.println("ACCOUNTMANAGER....");
							cri=cri.and(depCrit2);
							sql.setCriteria(cri);
						} else if("367".equals(colId) ||"4083".equals(colId) || "sdp.reportcols.mod1.requestername".equals(display_name)){
						    System.out.println("CONTACT....");
							cri=cri.and(depCrit4);
							sql.setCriteria(cri);
						
						} else if("66".equals(colId)){
							// Column "66" replaces the criteria outright, so the ACTIVE status
							// condition built above is not applied here; only USERTYPE Contact is.
							sql.setCriteria(depCrit4);
						} else if ("scp.requests.completedby".equals(display_name)) {
							// Completed-by lists both contacts and support reps, again without the
							// ACTIVE check.
							sql.setCriteria(depCrit4.or(depCrit4a));
						}
					} else {
										
						// Outside module 13 each rule is combined with DEPARTMENTID equal to the
						// user's department; depCrit3 and depCrit5 pair that department with the
						// AccountManager and Contact user types.
						Column col1= Column.getColumn("DepartmentUser", "DEPARTMENTID");
						Column col2= Column.getColumn("DepartmentUser", "USERTYPE");
						Criteria depCrit1=new Criteria(col1,departmentID,QueryConstants.EQUAL);
						Criteria depCrit2=new Criteria(col2,"AccountManager",QueryConstants.EQUAL);
						Criteria depCrit3 = depCrit1.and(depCrit2);
						Criteria depCrit4=new Criteria(col2,"Contact",QueryConstants.EQUAL);
						Criteria depCrit4a=new Criteria(col2,"SupportRep",QueryConstants.EQUAL);
						Criteria depCrit5 = depCrit1.and(depCrit4);
						if("5028".equals(colId) || "7037".equals(colId) || "573".equals(colId) || 
								"sdp.accounts.newaccount.accmanager".equals(display_name)){
							System.out.println("ACCOUNTMANAGER....");
							cri=cri.and(depCrit3);
							sql.setCriteria(cri);
						} else if("367".equals(colId) ||"4083".equals(colId) || "sdp.reportcols.mod1.requestername".equals(display_name)){
						    System.out.println("CONTACT....");
							cri=cri.and(depCrit5);
							sql.setCriteria(cri);
						
						} else if("66".equals(colId)){
							sql.setCriteria(depCrit5);
						} else if("254".equals(colId) || "sdp.reports.custom.createdby".equals(display_name)){
							// Created-by lists every user of the department, regardless of user
							// type or status.
							sql.setCriteria(depCrit1);
						} else if ("scp.requests.completedby".equals(display_name)) {
							// The criteria ends as department AND (Contact OR SupportRep).
							depCrit1 = depCrit1.and(depCrit4.or(depCrit4a));
							sql.setCriteria(depCrit1);
						}
					}
				
				    // FIRST_NAME is selected under the alias column_name, made distinct and sorted
				    // ascending; rs.getString(1) below reads this single column.
				    sql.addSortColumn(new SortColumn("AaaUser","FIRST_NAME",true));
					sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME",column_name).distinct());
					
					// A non-null startIndex limits the result to a page of at most 25 rows
					// starting at that index; null returns all rows.
					if(startIndex!=null){
						sql.setRange(new Range(startIndex,25));
		            }
					// The query object is rendered to SQL and run on a plain JDBC statement; the
					// connection and statement are closed in the finally block, while each branch
					// closes its own ResultSet.
					query =RelationalAPI.getInstance().getSelectSQL(sql);
					System.out.println("query is "+query);
					
					RelationalAPI relapi = RelationalAPI.getInstance();	
					conn = relapi.getConnection();
					stmt = conn.createStatement();
					ResultSet rs= stmt.executeQuery(query);

					String tmp=null;
					// Null names are skipped, so the list can hold fewer entries than the rows
					// returned.
					while(rs.next()){
						tmp=rs.getString(1);
						if(tmp!=null){
							col_data.add(tmp);
						}
					}
					rs.close();
					
				//second	
				} else if("32".equals(colId) || "517".equals(colId) || "4049".equals(colId)||"8010".equals(colId) || "8013".equals(colId) || 
						"333".equals(colId) || "scp.requests.resolvedby".equals(display_name) || "sdp.contract.listView.createdby".equals(display_name) ||
						"sdp.reportcols.mod1.techname".equals(display_name)){
						// Technician columns: the same user query as above, restricted to USERTYPE
						// SupportRep; here the ACTIVE status check is kept both in module 13 and
						// in the department case.
						System.out.println("SECOND....");
					    sql=new SelectQueryImpl(new Table("SDUser"));
						String bs2[] ={"USERID"};
						String rf2[] ={"USER_ID"};
						Join join2= new Join("SDUser","AaaUser",bs2,rf2,Join.INNER_JOIN);
						sql.addJoin(join2);
						
						String bs4[] ={"USERID"};
						String rf4[] ={"USERID"};
						Join join4= new Join("SDUser","DepartmentUser",bs4,rf4,Join.INNER_JOIN);
						sql.addJoin(join4);
						
						Column col= Column.getColumn("SDUser", "STATUS");
						cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);
						if("13".equals(moduleId)){
							//Critieria check for case of All Business Units module , since no department ID is passed.
							cri=cri.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep",QueryConstants.EQUAL));
							sql.setCriteria(cri);
						} else {
							Column col1= Column.getColumn("DepartmentUser", "DEPARTMENTID");
							Column col2= Column.getColumn("DepartmentUser", "USERTYPE");
							Criteria depCrit1=new Criteria(col1,departmentID,QueryConstants.EQUAL);
							Criteria depCrit2=new Criteria(col2,"SupportRep",QueryConstants.EQUAL);
							Criteria depCrit3 = depCrit1.and(depCrit2);
							cri = cri.and(depCrit3);
							sql.setCriteria(cri);						
						}

						sql.addSortColumn(new SortColumn("AaaUser","FIRST_NAME",true));
						sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME",column_name).distinct());
						
						if(startIndex!=null){
							sql.setRange(new Range(startIndex,25));
			            }
						
						query =RelationalAPI.getInstance().getSelectSQL(sql);
						
						RelationalAPI relapi = RelationalAPI.getInstance();	
						conn = relapi.getConnection();
						stmt = conn.createStatement();
						ResultSet rs= stmt.executeQuery(query);

						String tmp=null;
						while(rs.next()){
							tmp=rs.getString(1);
							if(tmp!=null){
								col_data.add(tmp);
							}
						}
						rs.close();
						
				//third		
				} else if("207".equals(colId) || "257".equals(colId) || "538".equals(colId) || "5010".equals(colId) || "6021".equals(colId) || 
						"sdp.reports.custom.accountname".equals(display_name)){
					// Account columns: organisation names that have a Customer row and a
					// Department_Account link; outside module 13 only accounts linked to the
					// user's department are listed.
					System.out.println("ACCOUNT AND SUBACCOUNT LOOP....");
				    sql=new SelectQueryImpl(new Table("AaaOrganization"));
					String bs2[] ={"ORG_ID"};
					String rf2[] ={"CUSTOMER_ID"};
					Join join2= new Join("AaaOrganization","Customer",bs2,rf2,Join.INNER_JOIN);
					sql.addJoin(join2);
					
					String bs3[] ={"CUSTOMER_ID"};
					String rf3[] ={"ACCOUNTID"};
					Join join3= new Join("Customer","Department_Account",bs3,rf3,Join.INNER_JOIN);
					sql.addJoin(join3);
					
					if(!"13".equals(moduleId)){
						sql.setCriteria(new Criteria(Column.getColumn("Department_Account","DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
					}
			    	sql.addSortColumn(new SortColumn("AaaOrganization","NAME",true));
					sql.addSelectColumn(Column.getColumn("AaaOrganization", "NAME",column_name).distinct());
					
					if (startIndex != null) {
						sql.setRange(new Range(startIndex, 25));
					}
					query = RelationalAPI.getInstance().getSelectSQL(sql);
					
					RelationalAPI relapi = RelationalAPI.getInstance();
					conn = relapi.getConnection();
					stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(query);
					
					String tmp=null;
					while(rs.next()){
						tmp=rs.getString(1);
						if(tmp!=null){
							col_data.add(tmp);
						}
					}
					rs.close();
					
				}else if("sdp.reports.custom.subcategory".equals(display_name)){
					System.out.println("SUB CATEGORY....");
					// Subcategory names, scoped through the parent category's DEPARTMENTID;
					// CategoryDefinition is joined to reach that column.
					sql=new SelectQueryImpl(new Table("SubCategoryDefinition"));
					
					Join join2 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[] {"CATEGORYID"},Join.INNER_JOIN);
					sql.addJoin(join2);
					
					if(!"13".equals(moduleId)){
						sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition","DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
					}
					
					sql.addSortColumn(new SortColumn("SubCategoryDefinition","NAME",true));
					sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME").distinct());
					
					if(startIndex!=null){
						sql.setRange(new Range(startIndex,25));
		            }
					
					query =RelationalAPI.getInstance().getSelectSQL(sql);
					System.out.println("query is "+query);
					
					RelationalAPI relapi = RelationalAPI.getInstance();	
					conn = relapi.getConnection();
					stmt = conn.createStatement();
					ResultSet rs= stmt.executeQuery(query);

					String tmp=null;
					while(rs.next()){
						tmp=rs.getString(1);
						if(tmp!=null){
							col_data.add(tmp);
						}
					}
					rs.close();

				} else if("sdp.reports.custom.categoryitem".equals(display_name)){
					System.out.println("CATEGORY ITEM....");
					// Item names are scoped two joins away, ItemDefinition to
					// SubCategoryDefinition to CategoryDefinition, to reach the category's
					// department.
					sql=new SelectQueryImpl(new Table("ItemDefinition"));
					
					Join join = new Join("ItemDefinition","SubCategoryDefinition",new String[]{"SUBCATEGORYID"},new String[] {"SUBCATEGORYID"},Join.INNER_JOIN);
					Join join2 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[] {"CATEGORYID"},Join.INNER_JOIN);
					sql.addJoin(join);
					sql.addJoin(join2);
					
					if(!"13".equals(moduleId)){
						sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition","DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
					}
					sql.addSortColumn(new SortColumn("ItemDefinition","NAME",true));
					sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME").distinct());
					
					if(startIndex!=null){
						sql.setRange(new Range(startIndex,25));
		            }
					
					query =RelationalAPI.getInstance().getSelectSQL(sql);
					System.out.println("query is "+query);
					
					RelationalAPI relapi = RelationalAPI.getInstance();	
					conn = relapi.getConnection();
					stmt = conn.createStatement();
					ResultSet rs= stmt.executeQuery(query);

					String tmp=null;
					while(rs.next()){
						tmp=rs.getString(1);
						if(tmp!=null){
							col_data.add(tmp);
						}
					}
					rs.close();

				} else if("WorkOrder_Fields".equals(table) || "Product_Fields".equals(table) || 
						"TimeEntry_Fields".equals(table) || "Sales_Fields".equals(table) || "Customer_Fields".equals(table) ||
						"Requester_Fields".equals(table) || "Technician_Fields".equals(table) ||
						"GlobalAccount_Fields".equals(table) || "GlobalContact_Fields".equals(table) ||
						"GlobalSupportRep_Fields".equals(table)){
					System.out.println("ADDITIONAL FIELDS....");
					
					// User-defined fields take their choices from UDF_PickListValues, matched on
					// department, table name and column name together.
					sql=new SelectQueryImpl(new Table("UDF_PickListValues"));
					// The three global field tables store their pick lists under the configuration
					// department from getSCPConfigDeptID rather than the user's own; departmentID
					// is overwritten for the rest of this call.
					if ("GlobalAccount_Fields".equals(table) || "GlobalContact_Fields".equals(table) || "GlobalSupportRep_Fields".equals(table))
						departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
					Criteria c1 = new Criteria(Column.getColumn("UDF_PickListValues","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					Criteria c2 = new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"),table,QueryConstants.EQUAL);
					Criteria c3 = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),column_name,QueryConstants.EQUAL);
					Criteria c4 = c1.and(c2).and(c3);
					
					sql.setCriteria(c4);
					// No distinct or sort column is added for VALUE, unlike the other branches.
					sql.addSelectColumn(Column.getColumn("UDF_PickListValues","VALUE"));
					if(startIndex!=null){
						sql.setRange(new Range(startIndex,25));
		            }
					query =RelationalAPI.getInstance().getSelectSQL(sql);
					
					System.out.println("query is "+query);
					
					RelationalAPI relapi = RelationalAPI.getInstance();	
					conn = relapi.getConnection();
					stmt = conn.createStatement();
					ResultSet rs= stmt.executeQuery(query);

					String tmp=null;
					while(rs.next()){
						tmp=rs.getString(1);
						if(tmp!=null){
							col_data.add(tmp);
						}
					}	
					rs.close();
				} else if("scp.request.timeentry.chargetype".equals(display_name)){
					// Charge type has a fixed set of three choices, so no query runs and
					// startIndex has no effect.
					col_data.add("Billable");
					col_data.add("Non-Billable");
					col_data.add("Billed");
				}else if(data_type != null && "java.lang.Boolean".equals(data_type)){
				    // Boolean columns offer the two literal choices yes and no.
				    col_data.add("yes");
					col_data.add("no");
				}
				else {
					System.out.println("THIRD....");
					// Fallback: distinct values of the column from its own table, sorted ascending
					// and aliased to the column's own name.
					sql=new SelectQueryImpl(new Table(table));
					sql.addSelectColumn(Column.getColumn(table,column_name,column_name).distinct());
					sql.addSortColumn(new SortColumn(table,column_name,true));
					// The listed column ids, the support-plan status key and the Industry and
					// TimeZone definition tables are read without criteria; every other table gets
					// the department filter below.
					if(!("263".equals(colId) || "559".equals(colId) || "7014".equals(colId) || "8007".equals(colId) || "7032".equals(colId) ||
							"sdp.contract.listViewI.status".equals(display_name)) && !"Industry_Definition".equals(table) && !"TimeZone_Definition".equals(table)){
						System.out.println("OTHER THAN SUPPORTPLAN,TIMEZONE ,INDUSTRY");
						Criteria cr = null;
						if(!"13".equals(moduleId)){
						    // For AaaOrganization the department comes from Department_Account:
						    // the join is added once and table is switched so the criterion below
						    // names Department_Account.DEPARTMENTID, while the select and sort
						    // columns already use the original table.
						    if ("AaaOrganization".equals(table)) {
								if (!sql.getTableList().contains("Department_Account"))
									sql.addJoin(new Join("AaaOrganization","Department_Account",new String[]{"ORG_ID"},new String[]{"ACCOUNTID"},Join.INNER_JOIN));
								table = "Department_Account";
						    }
						    cr = new Criteria(Column.getColumn(table,"DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
						}
						
						// With the API module disabled, the ModeDefinition value "API" is left
						// out, with or without a department criterion.
						if(("ModeDefinition".equals(table)) && !ServiceDeskUtil.getInstance().isModuleEnabled("API")){
							if (cr != null) {
								cr = cr.and(new Criteria(Column.getColumn(table,column_name),"API",QueryConstants.NOT_EQUAL));
							} else {
								cr = new Criteria(Column.getColumn(table,column_name),"API",QueryConstants.NOT_EQUAL);
							}
						} 
						// In module 13 with no API exclusion, cr stays null and the query runs
						// without criteria.
						if (cr != null)
							sql.setCriteria(cr);
					}
					if(startIndex!=null){
						sql.setRange(new Range(startIndex,25));
		            }
					query =RelationalAPI.getInstance().getSelectSQL(sql);
					
					RelationalAPI relapi = RelationalAPI.getInstance();	
					conn = relapi.getConnection();
					stmt = conn.createStatement();
					ResultSet rs= stmt.executeQuery(query);
	
					String tmp=null;
					while(rs.next()){
						tmp=rs.getString(1);
						if(tmp!=null){
							col_data.add(tmp);
						}
					}
					rs.close();
				}

			} catch (Exception e) {
				// Any failure is only printed; the method still returns the values gathered before
				// it.
				e.printStackTrace();
			} finally {
				// The statement is closed before its connection; both stay null when no database
				// branch ran, as for the fixed charge-type and Boolean lists.
				if (stmt != null) {
					stmt.close();
				}
				
				if (conn != null) {
					conn.close();
				}
			}
		}

	
		return col_data; 
	}
	
	@Override
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception {
		// The user-defined field rows of ReportColumnDetails are brought in line with the current
		// aliases before reading, so the column list returned next reflects added, renamed and
		// removed fields.
		Long departmentID = getPresentDepartment(ServiceDeskUtil.getInstance().getUserId());
		updateAdditionalFields(departmentID);
		// A null filters argument means no restriction on data type.
		DataObject dObj = getColumnDetails(moduleId, null, locale);
		return dObj;
	}
	
	/**
	 * Returns the BASE_SMID of every other module with the same parentId, so getColumnDetails can
	 * leave those submodules out when it reads the parent's columns; returns null when the result
	 * holds no Report_Modules table.
	 */
	private static Object[] getExcludeListSubModuleID(Long parentId, Long mid) throws Exception{
	       
	       ArrayList list= null;
	     	
	       /* base submodules of the other child modules under the same parent */ 
	       SelectQueryImpl sql=new SelectQueryImpl(new Table("Report_Modules"));
       	   sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));	
       	     	   
	    
	       Column column= Column.getColumn("Report_Modules","PARENT_ID");
	       Criteria cri= new Criteria(column, parentId, QueryConstants.EQUAL);
       	      
	       Column column2=Column.getColumn("Report_Modules","MODULE_ID");
	       cri = cri.and(new Criteria(column2, mid, QueryConstants.NOT_EQUAL));
	       
       	   sql.setCriteria(cri);
       	   
		   
		   DataObject dObject=DataAccess.get(sql);
		   
		   if(dObject.containsTable("Report_Modules")){
				   list = new ArrayList();
				   Iterator it=dObject.getRows("Report_Modules");
				   while(it.hasNext()){
				   Row userRow =(Row)it.next();
				   list.add(userRow.get("BASE_SMID"));
				   }
		   }
	       // An array is returned because getColumnDetails passes it straight into a NOT IN
	       // criteria; null means nothing is excluded.
	       return list != null ? list.toArray() : null;
	}
	
	/**
	 * Returns the visible, one-to-one columns of a module with translated display names. Example:
	 * if mid 20 has PARENT_ID 10 and its sibling 21 has BASE_SMID 7, the columns are read from
	 * module 10 with submodule 7 excluded. When filters is given, it restricts
	 * RDTDefinition.TYPE_NAME to those names; locale picks the bundle for DISPLAY_NAME.
	 */
	public DataObject getColumnDetails(Long mid,	String[] filters, Locale locale)throws Exception{
		
		SelectQueryImpl sql=null;
		Criteria cri=null;
        boolean isAllBu = false;
        
        // Module 13 is decided on the id as passed in, before any parent substitution, and limits
        // columns to those with no department row.
        if(mid.equals(13L)){
        	isAllBu = true;
        }
       /* The below code is required to get the submodule IDs of module IDs which has a Parent*/
       
     
       		sql=new SelectQueryImpl(new Table("Report_Modules"));
       		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
       		sql.addSelectColumn(Column.getColumn("Report_Modules", "PARENT_ID"));   		
       		Column column=Column.getColumn("Report_Modules","MODULE_ID");
       		cri=new Criteria(column, mid, QueryConstants.EQUAL);
       		sql.setCriteria(cri);
       		
       		DataObject dObject=DataAccess.get(sql);
       		
       		Object[] smid = null;
       		
       		Long parentId = null;
       		 // Only the first row is used; with no row or no parent, mid and smid stay as they
       		 // were and no submodule is excluded.
       		 if(dObject.containsTable("Report_Modules")){
       			Iterator it=dObject.getRows("Report_Modules");
       			if(it.hasNext())
       			{
       				Row userRow = (Row) it.next();
       				parentId=(Long)userRow.get("PARENT_ID");
       				if(parentId!=null)
       				{
       					/* Columns are taken from the parent module, leaving out
       					 * the submodules of the other child modules */
       					    smid = getExcludeListSubModuleID(parentId, mid);
       						// From here on the parent module id drives the column query.
       						mid = parentId;
       				}				
       			}
       		 }		 		 
		sql=new SelectQueryImpl(new Table("ReportSubModules"));
		String bs1[] ={"SUBMODULE_ID"};
		String rf1[] ={"SUBMODULE_ID"};
		Join join1 = new Join("ReportSubModules","ReportColumnDetails",bs1,rf1,Join.INNER_JOIN);
		sql.addJoin(join1);
		
		String bs1a[] = {"COLUMN_ID"};
		String rf1a[] = {"COLUMN_ID"};
		// The left join keeps columns with no ReportColumn_Department row; their DEPARTMENTID
		// reads as null and is admitted by the null conditions below.
		Join join1a = new Join("ReportColumnDetails","ReportColumn_Department",bs1a,rf1a,Join.LEFT_JOIN);
		sql.addJoin(join1a);
		
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "ORDERID"));	
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "DATA_TYPE"));

		sql.addSelectColumn(Column.getColumn("ReportColumn_Department", "*"));
		
		sql.addSortColumn(new SortColumn("ReportColumnDetails","ORDERID",true));
		Column column1=Column.getColumn("ReportSubModules","MODULE_ID");
		cri= new Criteria(column1, mid, QueryConstants.EQUAL);

		Column column11=Column.getColumn("ReportSubModules","ONE2MANYRELATION");
		// One-to-many submodules are left out of the list.
		cri=cri.and(column11,new Boolean(false),QueryConstants.EQUAL);
		
		Criteria dep_cri = null;
		if (!isAllBu) {
		    // A column is shown when it belongs to the user's department, to the configuration
		    // department when business units are enabled, or to no department at all.
		    Long departmentID= getPresentDepartment(ServiceDeskUtil.getInstance().getUserId());
	        dep_cri = new Criteria(Column.getColumn("ReportColumn_Department", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
	        boolean isAdminTabHeaderEnabled = ServiceDeskUtil.getInstance().isBusinessUnitEnabled();
	    	Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
	    		
	        if (isAdminTabHeaderEnabled) {
	        	dep_cri = dep_cri.or(new Criteria(Column.getColumn("ReportColumn_Department", "DEPARTMENTID"), scpConfigDeptID, QueryConstants.EQUAL));
	        }
	        dep_cri = dep_cri.or(new Criteria(Column.getColumn("ReportColumn_Department", "DEPARTMENTID"), null, QueryConstants.EQUAL));
		} else {
			// For all business units only department-less columns qualify.
			dep_cri = new Criteria(Column.getColumn("ReportColumn_Department", "DEPARTMENTID"), null, QueryConstants.EQUAL);
		}
		cri=cri.and(dep_cri);
		
		if(smid!=null)
		{
			Column column2=Column.getColumn("ReportColumnDetails","SUBMODULE_ID");
			// Drops the columns of sibling modules' submodules, so a child module does not show
			// its siblings' columns.
			cri=cri.and(new Criteria(column2,smid, QueryConstants.NOT_IN));	
		}
		
		if(filters!=null){
			String bs2[] ={"DATA_TYPE"};
			String rf2[] ={"TYPE_ID"};
			Join join2= new Join("ReportColumnDetails","RDTDefinition",bs2,rf2,Join.INNER_JOIN);
			sql.addJoin(join2);
			
			Column column2=Column.getColumn("RDTDefinition","TYPE_NAME");
			// The RDTDefinition join is added only when filtering, since TYPE_NAME lives there; as
			// an inner join it also drops columns without a type row.
			cri=cri.and(column2,filters,QueryConstants.IN);
		}
		Column column3=Column.getColumn("ReportColumnDetails","DISPLAY_STATUS");
		cri=cri.and(column3,new Boolean(true),QueryConstants.EQUAL);
		
		Column column4=Column.getColumn("ReportColumnDetails","MAP2SUBMODULE");
		// Only columns with MAP2SUBMODULE -1 are listed; addORUpdate creates new UDF columns with
		// that value so they pass.
		cri=cri.and(column4,"-1",QueryConstants.EQUAL);
		
		// When the Product module is off, columns from its tables are hidden; the Contracts block
		// below does the same for contract tables.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
		    String[] excludeTables =
			{
				"ComponentDefinition",
				"ComponentType",
				"Product_Fields",
				"Sales_Fields",
				"Customer_Product"};
		    
		    Criteria excludeCriteria =
				new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), excludeTables,
						QueryConstants.NOT_IN, false);
		    
			if (cri == null) {
				cri = excludeCriteria;
			} else {
				cri = cri.and(excludeCriteria);
			}
		}
		
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
			String[] excludeTables = {
					"ServiceContract",
					"ServiceCTR",
					"SupportPlanDefinition"
			};
			
			Criteria excludeCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), 
					excludeTables, QueryConstants.NOT_IN, false);
			
			if (cri == null) {
				cri = excludeCriteria;
			} else {
				cri = cri.and(excludeCriteria);
			}
		}
		
		sql.setCriteria(cri);
		dObject = DataAccess.get(sql);
		
		if(dObject.containsTable("ReportColumnDetails")){
			Iterator it=dObject.getRows("ReportColumnDetails");
			String colId = null;
			String disp_name = null;
			// Each DISPLAY_NAME is treated as a bundle key and replaced with its translation in
			// the returned rows; a key missing from the bundle leaves the stored text unchanged.
			SDResourceBundle bnd = new SDResourceBundle(locale);
			while (it.hasNext()) {
				Row userRow = (Row) it.next();
				colId    = userRow.get("COLUMN_ID").toString();
				disp_name= userRow.get("DISPLAY_NAME").toString();
				try{
					disp_name = bnd.getString(disp_name);
				}catch(Exception ex){
					//Carry on with the display name as is if its not found in bundle
				}
				userRow.set("DISPLAY_NAME", disp_name);
			}
		}
		
		return dObject;
	}
	
	@Override
	public HashMap getModuleNames() throws Exception{
		// The LinkedHashMap keeps the ascending MODULE_ID order of the query, keyed by the id as
		// text.
		HashMap hash = new LinkedHashMap();
		
		SelectQueryImpl sql=new SelectQueryImpl(new Table("Report_Modules"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
		sql.addSortColumn(new SortColumn("Report_Modules","MODULE_ID",true));
		DataObject dObject=DataAccess.get(sql);
		if(dObject.containsTable("Report_Modules")){
			Iterator it=dObject.getRows("Report_Modules");
			Row userRow =null;
			while(it.hasNext()){
				userRow =(Row)it.next();
				String moduleName = userRow.get("MODULE_NAME").toString();
				// Survey and Contracts modules are listed only when enabled; the
				// all-business-units entry is never listed.
				if (moduleName != null && moduleName.equals("sdp.header.survey")) {
					if (ServiceDeskUtil.getInstance().isModuleEnabled("Survey"))
						hash.put(userRow.get("MODULE_ID").toString(),moduleName);
				} else if (moduleName != null && moduleName.equals("sdp.header.contracts")) {
					if (ServiceDeskUtil.getInstance().isModuleEnabled("Contracts"))
						hash.put(userRow.get("MODULE_ID").toString(),moduleName);
				} else if (!"sdp.header.allbu".equals(moduleName))
					hash.put(userRow.get("MODULE_ID").toString(),moduleName);
			}
		}
		return hash;
	}
	
	@Override
	public HashMap getReportFolderDetails(String viewName, Long folderId, Long userId) throws Exception{
		// Rows are read back by the column aliases set in getReportItemsQuery ("Report ID",
		// "Name", "Folder" and so on), so renaming an alias there breaks this method.
		SelectQueryImpl sql = getReportItemsQuery(viewName, folderId, userId);
		Connection conn = null;
		Statement stmt = null;
		ResultSet dst = null;
		HashMap hash = new LinkedHashMap();
		Vector v = null;
		ReportHomeView rhv = null;
		try{
		RelationalAPI relapi = RelationalAPI.getInstance();

		conn = relapi.getConnection();
		stmt = conn.createStatement();
		dst = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
		List prod_reports_vec = new ArrayList();
		boolean prodEnabled = true;
		// With Product disabled, these report name keys are skipped in the loop below.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Product")){
			prodEnabled = false;
			prod_reports_vec.add("sdp.reports.completedrequest.date.Product");
			prod_reports_vec.add("sdp.reports.completedrequest.date.Producttype");	
			prod_reports_vec.add("sdp.reports.receivedrequest.date.Product");
			prod_reports_vec.add("sdp.reports.receivedrequest.date.Producttype");
			prod_reports_vec.add("sdp.reports.reporthome.RByProduct");
			prod_reports_vec.add("sdp.reports.reporthome.RByProducttype");
			prod_reports_vec.add("sdp.reports.reportLeftPanel.PendingByProduct");
			prod_reports_vec.add("sdp.reports.reportLeftPanel.PendingByProducttype");
			prod_reports_vec.add("sdp.reports.reportHome.CRByProduct");
			prod_reports_vec.add("sdp.reports.reportHome.CRByProducttype");
			prod_reports_vec.add("sdp.reports.reportHome.ODRByProduct");
			prod_reports_vec.add("sdp.reports.reportHome.ODRByProducttype");
			prod_reports_vec.add("sdp.reports.report.product");
			prod_reports_vec.add("sdp.reports.report.producttype");
		}
		while(dst.next()){
			String report_name = dst.getString("Name");
			if (!prodEnabled && prod_reports_vec.contains(report_name)){
				continue;
			}
			rhv = new ReportHomeView();
			rhv.report_id = new Long(dst.getLong("Report ID"));
			rhv.report_type_id = new Integer(dst.getInt("ReportType ID"));
			rhv.report_name = dst.getString("Name");
			rhv.report_desc = dst.getString("Description");
			rhv.report_folder = dst.getString("Folder");
			rhv.report_priviledge = dst.getBoolean("Public report");
			// A report without an owning user shows the system-user key, and only reports with an
			// owner get candelete true.
			rhv.owner = dst.getString("Owner")==null ? "sdp.reports.customReport.systemuser" : dst.getString("Owner") ;
			rhv.candelete = dst.getString("OwnerID") == null ? false : true;
			// Groups reports into one Vector per folder name in the order rows arrive (folder id
			// descending, then report id ascending); putting an existing Vector again keeps the
			// folder's first position in the LinkedHashMap.
			if(hash.get(rhv.report_folder) != null ){
				v = (Vector)hash.get(rhv.report_folder);
				v.add(rhv);
				}
				else{
				v = new Vector();
				v.add(rhv);
				}
				hash.put(rhv.report_folder,v);
		}
		} catch ( Exception e){
			// Errors are re-thrown after the finally block releases the result set, statement and
			// connection.
			throw e;
		} finally{
			if(dst!=null)dst.close();
			
			if(stmt!=null)stmt.close();
			
            if(conn!=null){
                if(!conn.isClosed()){
                        conn.close();
                }
			}
			
		}
		return hash;
	}
	
	/**
	 * Loads the alias rows of the user's department and of the configuration department, then
	 * passes them on to remove and add UDF report columns.
	 */
	private void updateAdditionalFields(Long departmentID) throws Exception{
    	Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
		
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
		Criteria crit1 = new Criteria(Column.getColumn("ColumnAliases", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn("ColumnAliases", "DEPARTMENTID"), scpConfigDeptID, QueryConstants.EQUAL);
		Criteria crit3 = crit1.or(crit2);
		sql.setCriteria(crit3);
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
		DataObject columnAliasDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		
		updateRemovedAdditionalFields(columnAliasDO, departmentID, scpConfigDeptID);
	}
	
	/**
	 * Makes two passes over the same DataObject. The first deletes UDF_ columns of these
	 * departments that have no matching alias and saves. The second adds or updates one column per
	 * alias and saves again, working on the object returned by the first update.
	 */
	private void updateRemovedAdditionalFields(DataObject columnAliasDO, Long presentdeptID, Long scpConfigDeptID) throws Exception{
		System.out.println("Inside deleting udf columns");
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
        
        sql.addSelectColumn(Column.getColumn("ReportColumn_Department","*"));
        
        sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
        sql.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
        String bs1[] ={"SUBMODULE_ID"};
        Join join1 = new Join("ReportColumnDetails","ReportSubModules",bs1,bs1,Join.INNER_JOIN);
        sql.addJoin(join1);
        
        String bs2[] ={"COLUMN_ID"};
        Join join2 = new Join("ReportColumnDetails","ReportColumn_Department",bs2,bs2,Join.LEFT_JOIN);
        sql.addJoin(join2);
        
        // Only user-defined columns, named with the UDF_ prefix, that are linked to one of the two
        // departments are considered.
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "UDF_*", QueryConstants.LIKE);
        Criteria dep_cri = new Criteria(Column.getColumn("ReportColumn_Department", "DEPARTMENTID"), presentdeptID, QueryConstants.EQUAL);
        dep_cri = dep_cri.or(new Criteria(Column.getColumn("ReportColumn_Department", "DEPARTMENTID"), scpConfigDeptID, QueryConstants.EQUAL));
        cri = cri.and(dep_cri);
        sql.setCriteria(cri);
        
        DataObject dObject=ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        try{
        if(dObject.containsTable("ReportColumnDetails")){
            Iterator it=dObject.getRows("ReportColumnDetails");
            Row userRow =null;
            while(it.hasNext()){
            	userRow =(Row)it.next();
            	// The row's submodule and department link are looked up inside the fetched object
            	// rather than by another query.
            	Row r1 = dObject.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), (Long)userRow.get("SUBMODULE_ID") , QueryConstants.EQUAL));
            	String tableName = (String)r1.get("TABLE_NAME");
            	// Archived work-order columns are checked against the live table's aliases.
            	if ("Arc_WorkOrder_Fields".equals(tableName))
    				tableName = "WorkOrder_Fields";
            	Row r2 = dObject.getRow("ReportColumn_Department", new Criteria(Column.getColumn("ReportColumn_Department", "COLUMN_ID"), (Long)userRow.get("COLUMN_ID") , QueryConstants.EQUAL));
            	Long departmentID = (Long)r2.get("DEPARTMENTID");
            	// A column whose table, name and department have no alias row is deleted.
            	if(isColumnRemoved(tableName, (String)userRow.get("COLUMN_NAME"), departmentID, columnAliasDO)){
            		dObject.deleteRow(userRow);
            	}
            }
            dObject = ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
        }
        }
        catch(Exception e){
        	// A failure in the delete pass is printed and the add pass still runs.
        	e.printStackTrace();
        }
        
        if ( columnAliasDO.containsTable("ColumnAliases") ) {
			// All submodules are loaded once so addORUpdate can find each submodule of an alias's
			// table without a query per alias.
			DataObject reportSubModuleDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ReportSubModules", (Criteria)null);
			//Update the Report Column details with the Aliases
			Iterator it = columnAliasDO.getRows("ColumnAliases");
			Row				userRow = null;
			while ( it.hasNext() ) {
				userRow = (Row) it.next();
				// ALIASNAME becomes the display name, and ADMINLABEL is passed as the type text
				// that picks DATA_TYPE.
				dObject = addORUpdate((String) userRow.get("TABLENAME"), (String) userRow.get("COLUMNNAME"), (String) userRow.get("ALIASNAME"),
						(String) userRow.get("ADMINLABEL"), (String) userRow.get("FIELD_TYPE"), (Long) userRow.get("DEPARTMENTID"), dObject, reportSubModuleDO);
			}
			dObject = ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
		}
	}
	
	/**
	 * True when columnAliasDO holds no ColumnAliases row with this table, column and department,
	 * so the report column has no alias left and can be deleted.
	 */
	private boolean isColumnRemoved(String tableName, String columnName, Long departmentID, DataObject columnAliasDO) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("ColumnAliases", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		
		Row r = columnAliasDO.getRow("ColumnAliases",cri);
		if(r!=null){
			return false;
		}
		return true;
	}
	
	/**
	 * For each submodule of tableName (WorkOrder_Fields also matches Arc_WorkOrder_Fields),
	 * updates the column of this name linked to departmentID, or adds a new column row plus its
	 * department link when none is. Returns the same DataObject with the pending changes.
	 */
	private DataObject addORUpdate(String tableName, String columnName, String displayName, String dType, String fieldType, Long departmentID, DataObject dObject, DataObject reportSubModuleDO)throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
		if ("WorkOrder_Fields".equals(tableName))
			cri = cri.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "Arc_WorkOrder_Fields", QueryConstants.EQUAL));
		Iterator it = reportSubModuleDO.getRows("ReportSubModules", cri);
		while(it.hasNext()){
			Row r	= (Row)it.next();
			Long subModuleId = (Long)r.get("SUBMODULE_ID");
			Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID") ,subModuleId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);
			Iterator it1 = dObject.getRows("ReportColumnDetails", criteria);
			Row row1=null;
			// addRow stays true when no column of that name exists; it turns false at the first
			// one linked to departmentID, and the loop stops so row1 is that row.
			boolean addRow = true;
			while(it1.hasNext()){
				row1 = (Row)it1.next();
				Criteria dep_crit = new Criteria(Column.getColumn("ReportColumn_Department","DEPARTMENTID") ,departmentID, QueryConstants.EQUAL);
				dep_crit = dep_crit.and(new Criteria(Column.getColumn("ReportColumn_Department","COLUMN_ID") ,(Long)row1.get("COLUMN_ID"), QueryConstants.EQUAL));
				Row r2	= dObject.getRow("ReportColumn_Department",dep_crit);
				addRow = (r2 == null);
				if(!addRow){
					break;
				}
			}
			if(!addRow){
				row1.set("DISPLAY_NAME",displayName);
				row1.set("DISPLAY_STATUS", true);
				row1.set("PICKSTATUS", false);
				// ORDERID 999 places user-defined columns after those with lower order ids, since
				// getColumnDetails sorts on ORDERID.
				row1.set("ORDERID", new Long(999));
				// Type text containing "Text Field" gives DATA_TYPE 4 (a pick list also sets
				// PICKSTATUS), "Numeric Field" gives 2 and "Date" gives 6; any other text leaves
				// DATA_TYPE as it was.
				if(dType.indexOf("Text Field")>=0){
					row1.set("DATA_TYPE", new Long(4));
					if(fieldType.indexOf("Pick List")>=0){
						row1.set("PICKSTATUS", true);
					}
				}
				else if(dType.indexOf("Numeric Field")>=0){
					row1.set("DATA_TYPE", new Long(2));
				}
				else if(dType.indexOf("Date")>=0){
					row1.set("DATA_TYPE", new Long(6));
				}
				dObject.updateRow(row1);
			}
			else{
				row1 = new Row("ReportColumnDetails");
				row1.set("SUBMODULE_ID", subModuleId);
				row1.set("COLUMN_NAME", columnName);
				row1.set("DISPLAY_NAME", displayName);
				row1.set("DISPLAY_STATUS", true);
				row1.set("MAP2SUBMODULE", new Long(-1));
				row1.set("PICKSTATUS", false);
				row1.set("ORDERID", new Long(999));
				// Same type rules as the update branch; for unmatched type text no DATA_TYPE is
				// set on the new row.
				if(dType.indexOf("Text Field")>=0){
					row1.set("DATA_TYPE", new Long(4));
					if(fieldType.indexOf("Pick List")>=0){
						row1.set("PICKSTATUS", true);
					}
				}
				else if(dType.indexOf("Numeric Field")>=0){
					row1.set("DATA_TYPE", new Long(2));
				}
				else if(dType.indexOf("Date")>=0){
					row1.set("DATA_TYPE", new Long(6));
				}
				dObject.addRow(row1);
				Row row2 = new Row("ReportColumn_Department");
				// The department link takes the COLUMN_ID of the row just added to the DataObject,
				// so the two rows stay tied together when saved.
				row2.set("COLUMN_ID", row1.get("COLUMN_ID"));
				row2.set("DEPARTMENTID", departmentID);
				dObject.addRow(row2);
			}
		}
		return dObject;
	}
    
    public String getDateLongValue(String textDate)throws Exception{
        // Defaults to the start of the day.
        return getDateLongValue(textDate, "DayStart");
    }
    
    /**
     * Turns a yyyy-MM-dd string into epoch milliseconds as text, at 00:00:00 of that day or, with
     * type DayEnd, at 23:59:59. Text that does not parse is returned unchanged, so callers can get
     * the original string back.
     */
    public String getDateLongValue(String textDate,String type)throws Exception{
        String longValue=textDate;
        try{
            SimpleDateFormat dObj=new SimpleDateFormat("yyyy-MM-dd");
            GregorianCalendar cal=new GregorianCalendar();
            cal.setTime(dObj.parse(textDate));
            if(type.equals("DayEnd")){
                cal.set(Calendar.HOUR, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
            }else{
                cal.set(Calendar.HOUR, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
            }
                longValue=new Long(cal.getTime().getTime()).toString();
        }catch(Exception ex){
        }
        return longValue; 
    }
    
    /**
     * ReportException messages are sent as a short "AlertUser: " text; other exceptions send the
     * full stack trace, wrapped in an HTML page with the trace escaped when showErrorWindow is
     * true. Either way the response gets status 201 and the writer is closed.
     */
    public void showErrorMessage(HttpServletResponse res, Exception e, boolean showErrorWindow) throws Exception {
     String msg ="";   
   	 // Matches on the exact canonical class name, so subclasses of that exception take the
   	 // stack-trace path.
   	 if(e.getClass().getCanonicalName().equals("com.calvodex.servicedesk.helpdesk.reports.util.ReportException")){
   	msg="AlertUser: "+e.getMessage();
   	 }
     else{
    	 ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	 PrintStream print = new PrintStream(bytes);
    	 e.printStackTrace(print);
    	 msg = bytes.toString();
		 if(showErrorWindow){
			 msg = "<html><body><table style=\"border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px;\" width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">Message</td><td>Dear user,<br><ol>Unable to generate the report, So please contact supportcenter support for further assistance to resolve the issue and forward this mail and support file(s) to <font color=\"#0000FF\">support@helpdesk.example<br></font></ol></td></tr> <tr width=\"100%\"><td>Error Trace</td><td><ol>"
			 +StringUtil.escapeHtml(bytes.toString())
			 +"</ol></td></tr> <tr width=\"100%\"><td>Trouble shooting tips</td><td><ul><li><b>Error Trace constaining 'Image Failed to load'</b></li><br>Unsupported company logo image [BMP Format] present under Admin tab<br> <b><font color=\"#0000FF\">Select the Admin->Organaization Details uncheck the company logo and remove the 'reports' folder <br>presented under ServiceDesk Home [ eg : C:\\Vendor\\HelpDesk]<br><br>[OR]<br><br>Please import the valid logo image [ File format should be &lt;GIF | JPEG&gt;&nbsp;]</font></b><br><br></ul></td></tr></table></body></html>";	 
		 }
     }
     res.setStatus(HttpServletResponse.SC_CREATED);
	 PrintWriter pout = res.getWriter();
	 pout.print(msg);
 	 pout.close();
    }
    
    public String getOrganizationAddress()throws Exception{
        // Returns NAME of the first AaaOrganization row, or "NA" when the organization data holds
        // no such table.
        String address="NA";
        DataObject dObject=ServiceDeskUtil.getInstance().getOrganizationDO();
        if(dObject.containsTable("AaaOrganization")){
            Iterator it=dObject.getRows("AaaOrganization");
            if(it.hasNext()){
                Row userRow =(Row)it.next();
                address=(String)userRow.get("NAME");
            }
        }
        return address;
    }
    
    /**
     * Builds but does not run the report list query: technicians see reports by ownership and
     * visibility, other users only reports tied to their account. getReportFolderDetails reads the
     * aliases set here.
     */
    public SelectQueryImpl getReportItemsQuery(String reportType, Long folderID, Long userId) throws Exception {
    	SelectQueryImpl sqi = null;
    	try{
    	System.out.println("Inside getting qury for reportlist");
    	Table tbl = new Table("CustomReport_Details");	
    	sqi = new SelectQueryImpl(tbl);
    	sqi.addSelectColumn(Column.getColumn("CustomReport_Details","REPORTID", "Report ID"));
    	sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID", "ReportType ID"));
    	sqi.addSelectColumn(Column.getColumn("CustomReport_Details","REPORT_NAME", "Name"));
    	sqi.addSelectColumn(Column.getColumn("CustomReport_Details","REPORT_DESC", "Description"));
    	sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Folder"));
    	sqi.addSelectColumn(Column.getColumn("CustomReport_Details","IS_PUBLIC", "Public report"));
    	sqi.addSelectColumn(Column.getColumn("SDUser", "USERID", "OwnerID"));
		sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME", "Owner"));
		sqi.addSelectColumn(Column.getColumn("CustomReport_Department", "REPORTID"));
		sqi.addSelectColumn(Column.getColumn("CustomReport_Department", "DEPARTMENTID"));
    	// Folders sort by id descending, reports within a folder by id ascending.
    	SortColumn sc = new SortColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID"),false);
    	sqi.addSortColumn(sc);
    	sc = new SortColumn(Column.getColumn("CustomReport_Details","REPORTID", "Report ID"),true);
    	sqi.addSortColumn(sc);
    	String[] baseTblCol1 = {"FOLDER_ID"};
		String[] refTblCol1 = {"FOLDER_ID"};
		// Left joins keep reports with no folder, no department row or no owner; the missing
		// columns are then null.
		Join join1 = new Join("CustomReport_Details","CustomReport_Folder",baseTblCol1,refTblCol1,Join.LEFT_JOIN);
		sqi.addJoin(join1);
		String[] baseTblCol2 = {"REPORTID"};
		String[] refTblCol2 = {"REPORTID"};
		Join join2 = new Join("CustomReport_Details","CustomReport_Department", baseTblCol2,refTblCol2,Join.LEFT_JOIN);
		sqi.addJoin(join2);
		String[] baseTblCol4 = {"OWNERID"};
		String[] refTblCol4 = {"USERID"};
		Join join4 = new Join("CustomReport_Details","SDUser",baseTblCol4,refTblCol4,Join.LEFT_JOIN);
		sqi.addJoin(join4);
		String[] baseTblCol5 = {"USERID"};
		String[] refTblCol5 = {"USER_ID"};
		Join join5 = new Join("SDUser","AaaUser",baseTblCol5,refTblCol5,Join.LEFT_JOIN);
		sqi.addJoin(join5);
		Column col2;
		Criteria criteria1 = null;
		Criteria criteria2 = null;
		Criteria criteria3 = null;
		Criteria criteria4 = null;
		Criteria criteria5 = null;
    	// A null folderID or -1 means all folders.
    	if(folderID!=null && !(new Long(-1)).equals(folderID)){
    		col2= Column.getColumn("CustomReport_Details", "FOLDER_ID");
    		criteria1 = new Criteria(col2, folderID, QueryConstants.EQUAL);
    	}
    	// Without an explicit user, the signed-in user is used for both the role checks and the
    	// department.
    	if (userId == null)
    		userId = ServiceDeskUtil.getInstance().getUserId();
    	Boolean isGlobalAdmin = ServiceDeskUtil.getInstance().chechForGlobalAdmin(userId);
    	Long departmentID = getPresentDepartment(userId);
    	Boolean isTech = ServiceDeskUtil.getInstance().checkForTechnician(userId, departmentID);
    	// A technician sees a report they own, a public one, or one whose OWNERID is -1, when its
    	// department row is theirs or absent. Both branches below build that same OR group; the
    	// first also ANDs the folder criterion.
    	if( isTech ){
    		if(userId!=null){
		    Column col3 = Column.getColumn("CustomReport_Details", "OWNERID");
		    criteria3 = new Criteria(col3, userId, QueryConstants.EQUAL);
		    Column col4 = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
		    criteria4 = new Criteria(col4, new Boolean(true), QueryConstants.EQUAL);
		    Column col5 = Column.getColumn("CustomReport_Details", "OWNERID");
		    criteria5 = new Criteria(col5, "-1", QueryConstants.EQUAL);
		    
		    Criteria depCrit1 = new Criteria(Column.getColumn("CustomReport_Department", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		    Criteria depCrit2 = depCrit1.or(new Criteria(Column.getColumn("CustomReport_Department", "DEPARTMENTID"), null, QueryConstants.EQUAL));
		    
	    	if( criteria1 != null ){
	    		criteria3=criteria3.or(criteria4);	
	    		criteria3 =criteria3.or(criteria5);
	    		criteria1 = criteria1.and(criteria3);
	    		criteria1 = criteria1.and(depCrit2);
	    	}else{
	    		criteria3=criteria3.or(criteria5);	
	    		criteria1 = criteria3.or(criteria4);
	    		criteria1 = criteria1.and(depCrit2);
	    	}
    	}
	    	if(reportType!=null){
	    		Column col6 = Column.getColumn("CustomReport_Details", "REPORTTYPE_ID");
	    		criteria2 = new Criteria(col6, reportType, QueryConstants.EQUAL);
	    		// reportType is matched against REPORTTYPE_ID.
	    		criteria1 = criteria1.and(criteria2);
	    	}
	    	// Users who are not global admins never see report type 2.
	    	if(!isGlobalAdmin){
	    		Criteria q_cri=new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"),"2",QueryConstants.NOT_EQUAL);
    			criteria1 = criteria1.and(q_cri);
	    	}
	    	
	    	// Criteria to exclude the folders based on the module availability
	    	
	    	if (!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
	    		// Hides the survey reports folder when Survey is disabled.
	    		Criteria excludeCriteria =
	    				new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), "sdp.folder.surveyreports", QueryConstants.NOT_LIKE, false);
	    		criteria1 = criteria1.and(excludeCriteria);
	    	}
	    	System.out.println("Criteria to be excluded for modules : "+criteria1);
		}
		else{
    		// Non-technicians see only reports listed in Account_Report, an inner join, for their
    		// account.
    		String[] baseTblCol6 = {"REPORTID"};
    		String[] refTblCol6 = {"REPORTID"};
    		Join join6 = new Join("CustomReport_Details","Account_Report",baseTblCol6,refTblCol6,Join.INNER_JOIN);
    		sqi.addJoin(join6);
    		Criteria accCrit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), userId, QueryConstants.EQUAL);
    		// Finds the requester's account; when it is a sub-account its PARENTACCOUNTID is used
    		// instead, so sub-account users see their parent account's reports.
    		Long accID = (Long)DBUtilities.getInstance().getResultObject("Customer_Requester", accCrit, "CUSTOMER_ID");

    		Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), accID, QueryConstants.EQUAL);
    		Long issubacc= (Long)DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID"); 
    		
    		if(issubacc!=null){
    			accID = (Long)DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID"); 
    		}

    		System.out.println("accid for userid is"+accID+","+userId);
    		if(accID!=null){
    			Criteria depCrit1 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            	depCrit1 = depCrit1.and(new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accID, QueryConstants.EQUAL));
            	
            	Long dep_accID = (Long)DBUtilities.getInstance().getResultObject("Department_Account", depCrit1, "DEPARTMENT_ACCOUNTID");
            	
	    		// Allows reports tied to the account's department link or to no account link, and
	    		// requires them to belong to the user's department.
	    		Criteria accCrit1 = new Criteria(Column.getColumn("Account_Report", "DEPARTMENT_ACCOUNTID"), dep_accID, QueryConstants.EQUAL);
	    		accCrit1 = accCrit1.or(new Criteria(Column.getColumn("Account_Report", "DEPARTMENT_ACCOUNTID"), null, QueryConstants.EQUAL));
	    		Criteria dep_Crit1 = new Criteria(Column.getColumn("CustomReport_Department", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
	    		accCrit1 = accCrit1.and(dep_Crit1);
	    		if(criteria1 != null){
	    			criteria1 = criteria1.and(accCrit1);	
	    		}
	    		else{
	    			criteria1 = accCrit1;	
	    		}
    		}
    		else{
	    		// A requester with no account is limited to REPORTID 0.
	    		Criteria noRepCrit = new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), new Long("0"), QueryConstants.EQUAL);
	    		if(criteria1 != null){
	    			criteria1 = criteria1.and(noRepCrit);	
	    		}
	    		else{
	    			criteria1 = noRepCrit;	
	    		}
    		}
    	}
    	sqi.setCriteria(criteria1);
    	} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
    	System.out.println("report list SQL is "+sqi);
    	return sqi;
    }
    
    /**
     * Maps FOLDER_ID text to folder name from the folder model, keeping the model's row order
     * (folder name ascending).
     */
    public HashMap getFolderNamesToAdd(Long userId)throws Exception{
    	    	
		HashMap hash = new LinkedHashMap();
		CVTableModel model = getFolderCVDetails(userId);
		if(model!=null){
			int count =model.getRowCount();
			for(int i=0;i<count;i++){
				Object object	= model.getRow(i);
				if(object instanceof HashMap){ 
					HashMap hashmap	= (HashMap)object;
					if(hashmap!=null){
						Collection modelCollection	= hashmap.values();
						Set modelKeySet		= hashmap.keySet();								
						Object[] valueArr	= modelCollection.toArray();					
						Object[] keyArr		= modelKeySet.toArray();
						int arrLength		= valueArr.length;
						// Only row maps with exactly five entries are read; keys and values are
						// paired by position, relying on keySet and values of one map iterating in
						// the same order.
						if(arrLength==5){
							String folderID="";
							String folderName="";
							for(int k=0;k<arrLength;k++){
								String keyName = keyArr[k].toString();
								if(keyName!=null && keyName.contains("CustomReport_Folder.FOLDER_NAME")){
									folderName =valueArr[k].toString();
								} else if(keyName!=null && keyName.contains("CustomReport_Folder.FOLDER_ID")){
									folderID =valueArr[k].toString();
								}
							}
							hash.put(folderID,folderName);
						}
					}
				}
			}
	    }
	    return hash;
    }
    
    /**
     * One row per folder name and owner: the maximum owner first name and folder id, and the count
     * of report ids, which is 0 for a folder with no reports.
     */
    public CVTableModel getFolderCVDetails(Long userId)throws Exception{
    	CVTableModel model = null;
    	try{
    	Table tbl = new Table("CustomReport_Folder");	
    	SelectQueryImpl sqi = new SelectQueryImpl(tbl);
    	
    	Range range = new Range(1,0);
    	sqi.setRange(range);

    	List list = new ArrayList(2);
    	list.add(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"));
    	list.add(Column.getColumn("CustomReport_Folder", "OWNERID"));
    	GroupByClause gbc = new GroupByClause(list);
    	sqi.setGroupByClause(gbc);
    	
    	sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Name"));
    	sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "OWNERID", "Owner ID"));
    	Column cc= Column.getColumn("AaaUser", "FIRST_NAME").maximum();
		cc.setColumnName("FIRST_NAME");
		cc.setColumnAlias("Owner");
		sqi.addSelectColumn(cc);
		Column cnt = Column.getColumn("CustomReport_Details", "REPORTID").count();
		cnt.setColumnAlias("Report Count");
		sqi.addSelectColumn(cnt);
    	cc= Column.getColumn("CustomReport_Folder", "FOLDER_ID").maximum();
		cc.setColumnName("FOLDER_ID");
		cc.setColumnAlias("Folder ID");
		sqi.addSelectColumn(cc);
		
		cc=Column.getColumn("CustomReport_Folder", "FOLDER_NAME");
		sqi.addSelectColumn(cc);
		SortColumn sc = new SortColumn(cc, true);
		sqi.addSortColumn(sc);
		
		// Folders with no reports reach the criteria with a null DEPARTMENTID through the left
		// joins, and the null-department alternative keeps them listed.
		Long departmentID = getPresentDepartment(userId);
		Criteria depCrit1 = new Criteria(Column.getColumn("CustomReport_Department", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		Criteria depCrit2 = new Criteria(Column.getColumn("CustomReport_Department", "DEPARTMENTID"), null, QueryConstants.EQUAL);
		Criteria depCrit = depCrit1.or(depCrit2);
		
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
    		Criteria excludeCriteria =
    				new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), "sdp.folder.surveyreports", QueryConstants.NOT_LIKE, false);
    		depCrit = depCrit.and(excludeCriteria);
    	}
		
		sqi.setCriteria(depCrit);
		String[] baseTblCol1 = {"FOLDER_ID"};
		String[] refTblCol1 = {"FOLDER_ID"};
		Join join1 = new Join("CustomReport_Folder","CustomReport_Details",baseTblCol1,refTblCol1,Join.LEFT_JOIN);
		sqi.addJoin(join1);
		
		String[] baseTblCol1a = {"REPORTID"};
		String[] refTblCol1a = {"REPORTID"};
		Join join1a = new Join("CustomReport_Details","CustomReport_Department",baseTblCol1a,refTblCol1a,Join.LEFT_JOIN);
		sqi.addJoin(join1a);
		
		String[] baseTblCol2 = {"OWNERID"};
		String[] refTblCol2 = {"USERID"};
		Join join2 = new Join("CustomReport_Folder","SDUser",baseTblCol2,refTblCol2,Join.LEFT_JOIN);
		sqi.addJoin(join2);
		
		String[] baseTblCol3 = {"USERID"};
		String[] refTblCol3 = {"USER_ID"};
		Join join3 = new Join("SDUser","AaaUser",baseTblCol3,refTblCol3,Join.LEFT_JOIN);
		sqi.addJoin(join3);
    	
    	model = getTableModel(sqi);
    	} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
       	return model;
    }
    
    /**
     * Defaults to the owner's own schedules.
     */
    public CVTableModel getScheduleCVModel(Long ownerId)throws Exception{
    	return getScheduleCVModel(ownerId, "my");
    }
    
    /**
     * Lists the report schedules of the owner's department; with allORmy "all" every owner's
     * schedules in that department are included, otherwise only those of ownerId.
     */
    public CVTableModel getScheduleCVModel(Long ownerId, String allORmy)throws Exception{
	     CVTableModel model = null;
	     try{
	    	 Table tbl = new Table("ReportScheduleTask");
	    	 SelectQueryImpl sqi = new SelectQueryImpl(tbl);

	    	 Long departmentID = getPresentDepartment(ownerId);
	    	 
	    	 Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ownerId, QueryConstants.EQUAL); 
	    	 if("all".equals(allORmy)){
	    		 cri = null;
	    	 }
	    	 Criteria dep_cri = new Criteria(Column.getColumn("ReportSchedule_Department", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
	    	 // The department condition always applies; in "all" mode it is the whole criteria.
	    	 cri = cri!=null ? cri.and(dep_cri) : dep_cri;
	    	 sqi.setCriteria(cri);

	    	 Column col = Column.getColumn("ReportScheduleTask", "TASKID");
    		 SortColumn sc = new SortColumn(col, true);
    		 sqi.addSortColumn(sc);

    		 Range range = new Range(1,0);
    		 sqi.setRange(range);

	    	 String baseTblCol1[] ={"REPORTID"};
	    	 String refTblCol1[] ={"REPORTID"};
	    	 Join join1= new Join("ReportScheduleTask","CustomReport_Details",baseTblCol1,refTblCol1,Join.LEFT_JOIN);
	    	 String baseTblCol2[] ={"OWNERID"};
	    	 String refTblCol2[] ={"USERID"};
	    	 Join join2= new Join("ReportScheduleTask","SDUser",baseTblCol2,refTblCol2,Join.LEFT_JOIN);
	    	 String baseTblCol3[] ={"USERID"};
	    	 String refTblCol3[] ={"USER_ID"};
	    	 Join join3= new Join("SDUser","AaaUser",baseTblCol3,refTblCol3,Join.LEFT_JOIN);
	    	 String tblCol4[] = {"INSTANCE_ID"};
	    	 // Task_Input supplies the start and finish times through INSTANCE_ID; the department
	    	 // join is a left join, but the criteria above requires a matching department row.
	    	 Join join4 = new Join("ReportScheduleTask", "Task_Input", tblCol4, tblCol4, Join.LEFT_JOIN);
	    	 String tblCol5[] = {"TASKID"};
	    	 Join join5 = new Join("ReportScheduleTask", "ReportSchedule_Department", tblCol5, tblCol5, Join.LEFT_JOIN);
	    	 sqi.addJoin(join1);
	    	 sqi.addJoin(join2);
	    	 sqi.addJoin(join3);
	    	 sqi.addJoin(join4);
	    	 sqi.addJoin(join5);
	    	 sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "SCHEDULENAME", "Name"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "OWNERID"));
	    	 sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME", "Report Name"));
	    	 sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID", "Report Type ID"));
	    	 sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "REPORT_TYPE", "Report Type"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "REPORTID"));
	    	 sqi.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "Ins ID"));
	    	 sqi.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME", "Start Time"));
	    	 sqi.addSelectColumn(Column.getColumn("Task_Input", "EXECUTION_FINISH_TIME", "End Time"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "MAILID", "Send To"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "INSTANCE_ID", "Instance ID"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "TASKID", "Task ID"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportSchedule_Department", "TASKID"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportSchedule_Department", "DEPARTMENTID"));
	    	 sqi.addSelectColumn(Column.getColumn("ReportSchedule_Department", "RSCHEDULE_DEPARTMENTID"));
	    	 model = getTableModel(sqi);
	    	 } catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		   	 return model;
       }
    
    /**
     * Maps FOLDER_ID text to FOLDER_NAME in descending id order. With ids given, only those
     * folders are read and the survey folder is dropped when Survey is disabled; with null or
     * empty ids every folder is read. Errors are printed and an empty or partial map is returned.
     */
    public HashMap getFolderNames(String[] folderId) throws Exception{
    	
    	HashMap hash = new LinkedHashMap();
    	try {
	    	SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReport_Folder"));
	    	Column col = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
	    	SortColumn sc = new SortColumn(col, false);
	    	sql.addSortColumn(sc);
	    	sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID"));
	    	sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"));
	
    	
	    	if(folderId!=null && folderId.length>0){
	    		Column column=Column.getColumn("CustomReport_Folder","FOLDER_ID");
	    		Criteria cri= new Criteria(column, folderId, QueryConstants.IN);
	    		
	    		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
	        		Criteria excludeCriteria =
	        				new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), "sdp.folder.surveyreports", QueryConstants.NOT_LIKE, false);
	        		cri = cri.and(excludeCriteria);
	        	}
	    		sql.setCriteria(cri);
	    	}
	    	
	    	DataObject dObject=DataAccess.get(sql);
	    	if(dObject.containsTable("CustomReport_Folder")){
	   			Iterator it=dObject.getRows("CustomReport_Folder");
	   				while(it.hasNext()){
	   					Row userRow =(Row)it.next();
	   					hash.put(userRow.get("FOLDER_ID").toString(),userRow.get("FOLDER_NAME").toString());
	   				}
	   		}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
        return hash;
    }
    
    /**
     * Reads DEPARTMENTID for the user from User_Department; this department scopes most queries in
     * this class.
     */
    public Long getPresentDepartment(Long userID) throws Exception {
    	Criteria crit	= new Criteria(Column.getColumn("User_Department", "USERID"), userID, QueryConstants.EQUAL);
    	Long departmentID=(Long)DBUtilities.getInstance().getResultObject("User_Department",crit,"DEPARTMENTID");
    	return departmentID;
    }
    
    /**
     * Reads the department recorded for a scheduled task in ReportSchedule_Department.
     */
    public Long getDepartmentIDForTask(Long taskId) throws Exception{
    	Criteria dep = new Criteria(Column.getColumn("ReportSchedule_Department", "TASKID"), taskId, QueryConstants.EQUAL);
		Long departmentID = (Long)DBUtilities.getInstance().getResultObject("ReportSchedule_Department", dep, "DEPARTMENTID");
		return departmentID;
    }
    
    /**
     * Returns [start, end] in epoch milliseconds, or null for a null period. Last_7_Days runs from
     * midnight six days back up to now, so with today as day 10 the range starts at day 4, 00:00.
     * Last_30_Days goes back 29 days the same way, and tomorrow spans its 00:00:00 to 23:59:59.
     * Other periods come from ReportUtil.
     */
    @Override
    public ArrayList getFromToDate(String period)throws Exception {
	      
	      if(period==null){
	      return null;
	      }
	      
	      ArrayList htab=new ArrayList(2);
	      
	      long date2_inLong=0L;
	      long date1_inLong=0L;
	      
	   	  if(period.equals("Last_7_Days")){
	   	  Calendar cal = new GregorianCalendar(Locale.US);
	   	  date2_inLong = cal.getTimeInMillis();
	   	  cal.set(Calendar.DATE,cal.get(Calendar.DATE)-6);
	      cal.set(Calendar.HOUR_OF_DAY,0);
		  cal.set(Calendar.MINUTE,0);
		  cal.set(Calendar.SECOND,0);
		  cal.set(Calendar.MILLISECOND,0);
		  date1_inLong = cal.getTimeInMillis();
	      htab.add(0,new Long(date1_inLong));
		  htab.add(1,new Long(date2_inLong));
		  
	   	  } else if(period.equals("Last_30_Days")) {
	   	  Calendar cal =  new GregorianCalendar(Locale.US);
	   	  date2_inLong = cal.getTimeInMillis();
		  cal.set(Calendar.DATE,cal.get(Calendar.DATE)-29);
		  cal.set(Calendar.HOUR_OF_DAY,0);
		  cal.set(Calendar.MINUTE,0);
		  cal.set(Calendar.SECOND,0);
		  cal.set(Calendar.MILLISECOND,0);
		  date1_inLong = cal.getTimeInMillis();
	   	  htab.add(0,new Long(date1_inLong));
		  htab.add(1,new Long(date2_inLong));
	   	  	   	  
	   	  }else if(period.equals("tomorrow")) {
	   	  Calendar cal1 = Calendar.getInstance(Locale.US);
	   	  int month = cal1.get(Calendar.MONTH);
	   	  int year = cal1.get(Calendar.YEAR);
	   	  // Day plus one can exceed the month's length; the lenient calendar rolls it into the
	   	  // next month, so day 31 of a 31-day month becomes day 1 of the next.
	   	  int date = cal1.get(Calendar.DATE) + 1;
	   	  Calendar cal2 = Calendar.getInstance(Locale.US);
	   	  cal2.set(year,month,date,0,0,0);
	   	  date1_inLong = cal2.getTime().getTime();
	   	  // Reads back the normalised year, month and day before setting 23:59:59, so the
	   	  // rolled-over date is kept.
	   	  cal2.set(cal2.get(Calendar.YEAR),cal2.get(Calendar.MONTH),cal2.get(Calendar.DATE),23,59,59);
	   	  date2_inLong = cal2.getTime().getTime();
	      htab.add(0,new Long(date1_inLong));
		  htab.add(1,new Long(date2_inLong));
	   	  	   	  
	   	  } else {
	   	    
	   	  	htab = super.getFromToDate(period);
	   	  
	   	  }
	   	  return htab;
	   		   		
       }
    
	/**
	 * Filters the in-memory ReportColumnDetails rows of dObj by DATA_TYPE 2 and maps COLUMN_ID to
	 * DISPLAY_NAME in row order; the helpers below work the same way for other types.
	 */
	public HashMap getLongColumns(DataObject dObj) throws Exception {
		HashMap cols = new LinkedHashMap(dObj.size("ReportColumnDetails"));

		Criteria cri = new Criteria(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(2), QueryConstants.EQUAL);//Long Mapped Data Type
		Iterator it = dObj.getRows("ReportColumnDetails", cri);
		Row row = null;
		while (it.hasNext()) {
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
		}

		return cols;
	}
	
	/**
	 * Picks DATA_TYPE 6 columns.
	 */
	public HashMap getDateColumns(DataObject dObj) throws Exception{
		HashMap cols = new LinkedHashMap(dObj.size("ReportColumnDetails"));

		Criteria cri = new Criteria(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(6), QueryConstants.EQUAL);//Date Mapped Data Type
		Iterator it = dObj.getRows("ReportColumnDetails", cri);
		Row row = null;
		while (it.hasNext()) {
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
		}

		return cols;
	}
	
	/**
	 * Picks DATA_TYPE 7 columns.
	 */
	public HashMap getTimeColumns(DataObject dObj) throws Exception{
		HashMap cols = new LinkedHashMap(dObj.size("ReportColumnDetails"));

		Criteria cri = new Criteria(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(7), QueryConstants.EQUAL);//Time Mapped Data Type
		Iterator it = dObj.getRows("ReportColumnDetails", cri);
		Row row = null;
		while (it.hasNext()) {
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
		}

		return cols;
	}
	
	/**
	 * Columns usable for grouping: DATA_TYPE 4, 5, 6 or 10.
	 */
	public HashMap getGroupingColumns(DataObject dObj) throws Exception {
		HashMap cols = new LinkedHashMap(dObj.size("ReportColumnDetails"));

		Criteria cri = new Criteria(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(4), QueryConstants.EQUAL);
		cri = cri.or(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(5), QueryConstants.EQUAL);
		cri = cri.or(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(6), QueryConstants.EQUAL);
		cri = cri.or(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(10), QueryConstants.EQUAL);
		
		Iterator it = dObj.getRows("ReportColumnDetails", cri);
		Row row = null;
		while (it.hasNext()) {
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
		}

		return cols;
	}
	
	/**
	 * Returns the rows with a summary type (1, 2, 3, 7 or 9); when dispCols is given, only those
	 * among the listed column ids. Each id string is parsed as a Long, so a non-numeric id throws
	 * NumberFormatException.
	 */
	public Iterator getSummaryColumns(String[] dispCols, DataObject dObj) throws Exception {
		Criteria cri1 = null;
		
		if (dispCols != null) {
			cri1 = new Criteria(new Column("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[0]),QueryConstants.EQUAL);
			
			if(dispCols!=null){

			    int size=dispCols.length;
			    for(int i=1;i<size;i++){
			        cri1 = cri1.or(new Column("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
			    }
			}
		}

		Criteria cri = new Criteria(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(1), QueryConstants.EQUAL);
		cri = cri.or(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(2), QueryConstants.EQUAL);//Long Mapped Data Type
		cri = cri.or(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(3), QueryConstants.EQUAL);
		cri = cri.or(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(7), QueryConstants.EQUAL);//Time Mapped Data Type
		cri = cri.or(new Column("ReportColumnDetails", "DATA_TYPE"), new Long(9), QueryConstants.EQUAL);
		
		if (cri1 != null) {
			cri1 = cri1.and(cri);
		} else {
			cri1 = cri;
		}

		Iterator dObj1 = dObj.getRows("ReportColumnDetails", cri1);
		return dObj1;
	}
    
	/**
	 * True when any listed column id has a row in dObj; the data type is not checked, and null
	 * dispCols gives false.
	 */
	public boolean isDateColumnPresent(String[] dispCols, DataObject dObj) throws Exception {
		boolean isPresent = false;
		if (dispCols != null) {
			Criteria cri = null;
			int size=dispCols.length;
			for(int i=0;i<size;i++){
				if (cri == null) {
					cri = new Criteria(new Column("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
				}else{
					cri = cri.or(new Column("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
				}
			}
			Iterator it = dObj.getRows("ReportColumnDetails", cri);
			if(it.hasNext())
				isPresent = true;
		}   
		return isPresent;		
	}
  
}
