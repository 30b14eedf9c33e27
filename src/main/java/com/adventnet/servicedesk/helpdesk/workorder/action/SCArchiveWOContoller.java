/*
 * Builds the query behind the archived work order list view, narrowed by business unit and by who
 * is viewing. fetchAndCacheSelectQuery reads the user id, user type and view filter from the
 * request, falling back to saved view state. It then calls the public getListViewQuery. That
 * method takes the column and join layout from the private builder and adds requester or
 * technician criteria. Technician criteria come from getTechnicianScopeCriteria, and requester
 * lookups use getSubAccountID. The finished query is returned to the view framework, and the
 * user's time format and zone are placed on the request for the grid.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SCArchiveWOContoller extends WorkOrderListViewController {
	
private Logger logger = Logger.getLogger(getClass().getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception{
		String searchText = null;
		String filterViewName = null;
		
		String userType= null;

		//To get the selected user's ID
		String userIdStr = (String)viewCtx.getRequest().getAttribute("USER_ID");
		// The request attribute takes priority. The view state keeps the value from an earlier
		// request, so later calls on the same view that carry no attribute, such as paging or
		// sorting, still resolve the same user.
		if(userIdStr == null){
			userIdStr = (String) viewCtx.getStateParameter("USER_ID");
		}
		Long userId;
		if(userIdStr != null){
			userId = new Long(userIdStr);
			// Saved back into the view state only when found, so the fallback above has something
			// to read next time.
			viewCtx.setStateParameter("USER_ID",userIdStr);
		}else{
			// When neither source holds an id, -1 is used, and that value flows into every
			// criterion and into the time format and zone lookups below.
			userId =new Long("-1");
		}
		//to get the logged in user's role(Requester/Technician)
		userType = (String) viewCtx.getRequest().getAttribute("USER_TYPE");
		// Same request-then-state lookup as the user id, and the value is saved to state only when
		// one was found.
		if(userType == null){
			userType =(String) viewCtx.getStateParameter("USER_TYPE");
		}
		if(userType != null){
			viewCtx.setStateParameter("USER_TYPE",userType);
		}
		//to get the selected viewFilter(critical/recently addeded request)
		filterViewName = (String)viewCtx.getRequest().getAttribute("VIEW_FILTER");
		if(filterViewName == null){
			filterViewName =(String) viewCtx.getStateParameter("VIEW_FILTER");
		}
		if(filterViewName != null){
			viewCtx.setStateParameter("VIEW_FILTER",filterViewName);
		}
		
		
		/***********************************************************************************************
		 * To get selected business unit id.
		 * 
		 */
		
		  HttpServletRequest request = viewCtx.getRequest();

		// The business unit id is taken from the request. It drives both the base department
		// filter and the technician's role lookup.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		
		
		// This is null for any user type other than Technician or Requester, and in that case null
		// is what this method returns.
		SelectQuery sq=getListViewQuery(userId, userType, filterViewName,departmentID, request);
		viewCtx.setStateParameter("ISARCHIVE","true");
		
		/*
		 * For display in grid view time Format and Time Zone
		 */
		
		String timeformat="";
		
		// Format and zone are looked up for the resolved user id, so a -1 id gets whatever
		// defaults those lookups give for it.
		timeformat=ServiceDeskUtil.getInstance().getTimeFormatForUser(userId);
		String timeZoneCode=""; 
		timeZoneCode=ServiceDeskUtil.getInstance().getUserTimeZone(userId);
		request.setAttribute("timeZoneCode", timeZoneCode);
		request.setAttribute("timeformat", timeformat);  
		// Marks the request so the grid rendering can tell this list comes from the archive.
		request.setAttribute("fromMode","Arc_WO");
		
		return sq;

	}
	
	
	

	
	
	
	  /**
	   * Only the types Technician and Requester produce a query; any other type, or null, returns
	   * null. A requester is limited to archived requests they raised, or to the requests of all
	   * contacts on their accounts if they are a sales rep. A technician is limited by
	   * getTechnicianScopeCriteria. Both keep the department filter.
	   */
	  public SelectQuery getListViewQuery(Long userId, String userType, String filterViewName,Long depID, HttpServletRequest request)throws Exception{
			SelectQuery sq=null;
			if(userType !=null && (userType.equals("Technician") || userType.equals("Requester") ))
			{
				sq=getListViewQuery(depID);      
				Criteria finalCriteria =null; 
				// A technician skips this block, leaving finalCriteria null, so the builder's
				// department criterion stays as the query's only criterion until scope is added.
				if(userType.equals("Requester")){
					//criteria for postsales select based on SalesRepresentative
					Criteria salesRepCrit=new Criteria(Column.getColumn("Customer_Salesrep","SALESREP_ID"),userId,QueryConstants.EQUAL);
					Criteria requesterCriteria=null;

					// A requester who is listed as a sales rep in Customer_Salesrep gets the
					// broader account-based view. Anyone without such rows sees only their own
					// requests.
					DataObject accSalesRepDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Salesrep",salesRepCrit);
			
					if(!accSalesRepDO.isEmpty()  && accSalesRepDO.containsTable("Customer_Salesrep")){						 
						// The array is sized from the row count, so each CUSTOMER_ID fills exactly
						// one slot in iteration order.
						Long[] salesRep_acc_IDs=new Long[accSalesRepDO.size("Customer_Salesrep")];
						Iterator itSalesAcc=accSalesRepDO.getRows("Customer_Salesrep");
						int i=0;							
						while(itSalesAcc.hasNext()){
							Row acc_Sales_Row=(Row)itSalesAcc.next();							 
							salesRep_acc_IDs[i]=(Long)acc_Sales_Row.get("CUSTOMER_ID");
							i++;
						} 
						Vector vtrID = new Vector();
						if(salesRep_acc_IDs!=null)
						{
							// Sub-accounts are those whose parent is one of the rep's accounts and
							// which belong to this department.
							vtrID = getSubAccountID(salesRep_acc_IDs,depID);
						}
						Criteria subAcc_ContactCrit	=null;					
						// For example, with rep accounts 10 and 11 and one sub-account 20,
						// contacts are matched where CUSTOMER_ID is in (20) or in (10, 11). With
						// no sub-accounts, only (10, 11) is used.
						if(vtrID!=null && vtrID.size()>0)
						{
							int vecsize=vtrID.size();
							Long[] subAccIDs = new Long[vecsize];
							vtrID.toArray(subAccIDs);
							Criteria subAcc_ContactCrit1=new Criteria(Column.getColumn("Customer_Requester","CUSTOMER_ID"),subAccIDs,QueryConstants.IN);
							Criteria subAcc_ContactCrit2=new Criteria(Column.getColumn("Customer_Requester","CUSTOMER_ID"),salesRep_acc_IDs,QueryConstants.IN);
							subAcc_ContactCrit=subAcc_ContactCrit1.or(subAcc_ContactCrit2);
						} 
						else
						{
							subAcc_ContactCrit=new Criteria(Column.getColumn("Customer_Requester","CUSTOMER_ID"),salesRep_acc_IDs,QueryConstants.IN);
						}
						// Every requester linked to those accounts becomes an allowed REQUESTERID
						// on the archived work order.
						DataObject accManDO=ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Requester", subAcc_ContactCrit);
						if(!accManDO.isEmpty() && accManDO.containsTable("Customer_Requester")){
							 
							Long acc_Con_IDs[]=new Long[accManDO.size("Customer_Requester")];
							Iterator it = accManDO.getRows("Customer_Requester");
							int j=0;
							while(it.hasNext()){
								Row acc_Con_Row=(Row)it.next();
								acc_Con_IDs[j]=(Long)acc_Con_Row.get("REQUESTER_ID");
								j++;							
							} 
							requesterCriteria=new Criteria(Column.getColumn("Arc_WorkOrder","REQUESTERID"),acc_Con_IDs,QueryConstants.IN);
						}
						else{
							// The rep has accounts but no contacts on them, so they fall back to
							// seeing only their own requests.
							requesterCriteria=new Criteria(Column.getColumn("Arc_WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
						}
					} 
					//end postsales
					else{ 
						requesterCriteria=new Criteria(Column.getColumn("Arc_WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);//end normal user
					}
					finalCriteria = requesterCriteria;
				}
				//Apply Criteria for departments
				if(finalCriteria!=null)
					{
						// sq.setCriteria replaces the department criterion the builder set, so it
						// is ANDed back in here. Without it, a requester would see archived
						// requests from every department.
						Criteria depIDcri = new Criteria(new Column("Arc_WorkOrder","DEPARTMENTID"),depID,QueryConstants.EQUAL);
						if(depIDcri!=null)
							{
								finalCriteria=finalCriteria.and(depIDcri);
							}
						sq.setCriteria(finalCriteria);
					}

				Criteria scopeCriteria = null;
				if(userType.equals("Technician") ){
					// Scope is ANDed onto whatever criterion the query already holds; for a
					// technician that is the builder's department filter. A null scope leaves the
					// query unrestricted by owner or queue.
					scopeCriteria = getTechnicianScopeCriteria(userId, depID, request);
				}
				if(scopeCriteria!=null){
					Criteria sqCriteria = sq.getCriteria();
					if(sqCriteria!=null){
						sqCriteria = sqCriteria.and(scopeCriteria);
					}
					else{
						sqCriteria = scopeCriteria;
					}
					sq.setCriteria(sqCriteria);
				}
			}
			return sq;
		}
	
	   private SelectQuery getListViewQuery(Long depID)throws Exception {
	         // Builds the full archive list query: archived work orders of one department, with
	         // display columns, custom fields and lookup names. It returns the first 25 rows
	         // ordered by work order id. Aliased columns such as Title or Status are the names the
	         // grid reads.
	         SelectQueryImpl sq = new SelectQueryImpl(new Table("Arc_WorkOrder"));
			 Criteria c = new Criteria( Column.getColumn("Arc_WorkOrder", "DEPARTMENTID"), depID, QueryConstants.EQUAL );
			 if(c!=null)
	         {
			    sq.setCriteria(c);
			 }
			  // The column is cloned so the WOID alias is set on a private copy, and the same
			  // object is reused as the sort column below.
			  Column woIdColumn =(Column) Column.getColumn("Arc_WorkOrder", "WORKORDERID").clone();
	          woIdColumn.setColumnAlias("WOID");
	          sq.addSelectColumn(woIdColumn);
	          sq.addSelectColumn(new Column("Arc_WorkOrder","RESPONDEDTIME"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","DUEBYTIME","DueBy"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","COMPLETEDTIME","CompletedTime"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","TIMESPENTONREQ"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","DEPARTMENTID"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","SHOWNOTESTOTECH"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","CREATEDTIME","CreatedDate"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","TITLE","Title"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","DESCRIPTION"));  
	          sq.addSelectColumn(new Column("Arc_WorkOrder","NOTIFICATIONSTATUS"));  
	          sq.addSelectColumn(new Column("Arc_WorkOrder","ISOVERDUE"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","IS_FR_OVERDUE"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","FR_DUETIME","FrDueBY"));
	          sq.addSelectColumn(new Column("Arc_WorkOrder","LASTUPDATED","LastUpdated"));  
	          sq.addSelectColumn(new Column("Arc_WorkOrder","ISFCR"));  
	          
	         String baseTableColumns1[] = {"WORKORDERID"};
	         String referencedTableColumns1[] = {"WORKORDERID"}; 
	         // A left join keeps archived work orders that have no row in the custom field table.
	         Join join1 = new Join("Arc_WorkOrder", "Arc_WorkOrder_Fields", baseTableColumns1, referencedTableColumns1,Join.LEFT_JOIN);
	         sq.addJoin(join1);
	         // Custom field columns are read from table metadata at run time, so any column
	         // defined on Arc_WorkOrder_Fields is selected without changing this code.
	         TableDefinition tDef = MetaDataUtil.getTableDefinitionByName("Arc_WorkOrder_Fields");
	         List cfColList = tDef.getColumnNames();
	         for (int i=0; i<cfColList.size(); i++)
	         {
	        	 
	        	 sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Fields",(String)cfColList.get(i)));
	         }

	         
	         String baseTableColumns01[] = {"MODEID"};
	         String referencedTableColumns01[] = {"MODEID"};
	         // Each lookup table is joined under its own alias with a left join. Work orders with
	         // an unset mode, category, status and so on still appear, just with null names.
	         Join join01 = new Join("Arc_WorkOrder", "ModeDefinition", baseTableColumns01, referencedTableColumns01,"Arc_WorkOrder", "ModeTable",Join.LEFT_JOIN);
	         sq.addJoin(join01);
	         sq.addSelectColumn(new Column("ModeTable","MODEID"));
	         sq.addSelectColumn(new Column("ModeTable","MODENAME","Mode"));

                 String baseTableColumns02[] = {"TEMPLATEID"};
	         String referencedTableColumns02[] = {"TEMPLATEID"};
	         Join join02 = new Join("Arc_WorkOrder", "RequestTemplate_List", baseTableColumns02, referencedTableColumns02,"Arc_WorkOrder", "TemplateTable",Join.LEFT_JOIN);
	         sq.addJoin(join02);
	         sq.addSelectColumn(new Column("TemplateTable","TEMPLATEID"));
	         sq.addSelectColumn(new Column("TemplateTable","TEMPLATENAME","TEMPLATENAME"));

	         String baseTableColumns03[] = {"CATEGORYID"};
	         String referencedTableColumns03[] = {"CATEGORYID"};
	         Join join03 = new Join("Arc_WorkOrder", "CategoryDefinition", baseTableColumns03, referencedTableColumns03,"Arc_WorkOrder", "CategoryTable",Join.LEFT_JOIN);
	         sq.addJoin(join03);
	         sq.addSelectColumn(new Column("CategoryTable","CATEGORYID"));
	         sq.addSelectColumn(new Column("CategoryTable","CATEGORYNAME","Category"));
	         
	         String baseTableColumns04[] = {"SUBCATEGORYID"};
	         String referencedTableColumns04[] = {"SUBCATEGORYID"};
	         Join join04 = new Join("Arc_WorkOrder", "SubCategoryDefinition", baseTableColumns04, referencedTableColumns04,"Arc_WorkOrder", "SubCategoryTable",Join.LEFT_JOIN);
	         sq.addJoin(join04);
	         sq.addSelectColumn(new Column("SubCategoryTable","SUBCATEGORYID"));
	         sq.addSelectColumn(new Column("SubCategoryTable","NAME","SubCategory"));
	         
	       String baseTableColumns05[] = {"ITEMID"};
	       String referencedTableColumns05[] = {"ITEMID"};
	         Join join05 = new Join("Arc_WorkOrder", "ItemDefinition", baseTableColumns05, referencedTableColumns05,"Arc_WorkOrder", "ItemTable",Join.LEFT_JOIN);
	         sq.addJoin(join05);
	         sq.addSelectColumn(new Column("ItemTable","ITEMID"));
	         sq.addSelectColumn(new Column("ItemTable","NAME","Item"));
	         
	         String baseTableColumns06[] = {"QUEUEID"};
	     	 String referencedTableColumns06[] = {"QUEUEID"};
	         Join join06 = new Join("Arc_WorkOrder", "QueueDefinition", baseTableColumns06, referencedTableColumns06,"Arc_WorkOrder", "QueueTable",Join.LEFT_JOIN);
	         sq.addJoin(join06);
	         sq.addSelectColumn(new Column("QueueTable","QUEUEID"));
	         sq.addSelectColumn(new Column("QueueTable","QUEUENAME","Group"));

	         String baseTableColumns07[] = {"STATUSID"};
	       	 String referencedTableColumns07[] = {"STATUSID"};
	         Join join07 = new Join("Arc_WorkOrder", "StatusDefinition", baseTableColumns07, referencedTableColumns07,"Arc_WorkOrder", "StatusTable",Join.LEFT_JOIN);
	         sq.addJoin(join07);
	         sq.addSelectColumn(new Column("StatusTable","STATUSID"));
	         sq.addSelectColumn(new Column("StatusTable","STATUSNAME","Status"));

	         String baseTableColumns08[] = {"PRIORITYID"};
	     	 String referencedTableColumns08[] = {"PRIORITYID"};
	         Join join08 = new Join("Arc_WorkOrder", "PriorityDefinition", baseTableColumns08, referencedTableColumns08,"Arc_WorkOrder", "PriorityTable",Join.LEFT_JOIN);
	         sq.addJoin(join08);
	         sq.addSelectColumn(new Column("PriorityTable","PRIORITYID"));
	         sq.addSelectColumn(new Column("PriorityTable","PRIORITYNAME","Priority"));
	         sq.addSelectColumn(new Column("PriorityTable","PRIORITYCOLOR","PRIORITYCOLOR"));

	         String baseTableColumns09[] = {"LEVELID"};
	         String referencedTableColumns09[] = {"LEVELID"};
	         Join join09 = new Join("Arc_WorkOrder", "LevelDefinition", baseTableColumns09, referencedTableColumns09,"Arc_WorkOrder", "LevelTable",Join.LEFT_JOIN);
	         sq.addJoin(join09);
	         sq.addSelectColumn(new Column("LevelTable","LEVELID"));
	         sq.addSelectColumn(new Column("LevelTable","LEVELNAME","Level"));

	         String baseTableColumns2[] = {"OWNERID"};
	         String referencedTableColumns2[] = {"USER_ID"};
	         // AaaUser is joined several times for owner, requester and creator, and the distinct
	         // aliases keep their columns apart. Without them the join conditions would collide.
	         Join join2 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns2, referencedTableColumns2,"Arc_WorkOrder", "OwnerTable",Join.LEFT_JOIN);
	         sq.addJoin(join2);
	         sq.addSelectColumn(new Column("OwnerTable","USER_ID"));
	         sq.addSelectColumn(new Column("OwnerTable","FIRST_NAME","Owner"));
	         
	         
	        String baseTableColumns3[] = {"REQUESTERID"};
	        String referencedTableColumns3[] = {"USER_ID"};
	        Join join3 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3,"Arc_WorkOrder", "RequesterTable",Join.LEFT_JOIN);
	        sq.addJoin(join3);
	        sq.addSelectColumn(new Column("RequesterTable","USER_ID"));
	        sq.addSelectColumn(new Column("RequesterTable","FIRST_NAME","Requester")); 
	 
	        
	        String baseTableColumns4[] = {"CREATEDBYID"};
	        String referencedTableColumns4[] = {"USER_ID"};
	        Join join4 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns4, referencedTableColumns4,"Arc_WorkOrder", "CreatorTable",Join.LEFT_JOIN);
	        sq.addJoin(join4);
	        sq.addSelectColumn(new Column("CreatorTable","USER_ID"));
	        sq.addSelectColumn(new Column("CreatorTable","FIRST_NAME","Created By")); 
 	         
 	        

 	       String baseTableColumns6[] = {"ACCOUNTID"};
	       String referencedTableColumns6[] = {"ORG_ID"};
	       Join join6 = new Join("Arc_WorkOrder", "AaaOrganization", baseTableColumns6, referencedTableColumns6,"Arc_WorkOrder", "org",Join.LEFT_JOIN);
         sq.addJoin(join6);
         sq.addSelectColumn(new Column("org","ORG_ID"));
         sq.addSelectColumn(new Column("org","NAME","CustomerName"));
		
	        
	        String baseTableColumns6a[] = {"SUBACCOUNTID"};
	        String referencedTableColumns6a[] = {"ORG_ID"};
	        Join join6a = new Join("Arc_WorkOrder", "AaaOrganization", baseTableColumns6a, referencedTableColumns6a,"Arc_WorkOrder", "sorg",Join.LEFT_JOIN);
		    sq.addJoin(join6a);
		    sq.addSelectColumn(new Column("sorg","ORG_ID")); 
		    sq.addSelectColumn(new Column("sorg","NAME","SubCustomerName"));
	         


	       String baseTableColumns5[] = {"PRODUCT_ID"};
	       String referencedTableColumns5[] = {"COMPONENTID"};
	       Join join5 = new Join("Arc_WorkOrder", "ComponentDefinition", baseTableColumns5, referencedTableColumns5,Join.LEFT_JOIN);
	       sq.addJoin(join5);
	       sq.addSelectColumn(new Column("ComponentDefinition","COMPONENTID"));
	       sq.addSelectColumn(new Column("ComponentDefinition","COMPONENTNAME","Product"));
	         
	          

	       // A separate requester join under alias aau starts the chain AaaUser, then
	       // AaaUserContactInfo, then AaaContactInfo that yields the requester's email.
	       String baseTableColumns11[] = {"REQUESTERID"};
   		   String referencedTableColumns11[] = {"USER_ID"};
   		   Join join11 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns11, referencedTableColumns11,"Arc_WorkOrder", "aau",Join.LEFT_JOIN);
   		   sq.addJoin(join11);
          
		   String baseTableColumns2nd[] = {"USER_ID"};
           String referencedTableColumns2nd[]= {"USER_ID"};
           Join join8= new Join("AaaUser", "AaaUserContactInfo", baseTableColumns2nd, referencedTableColumns2nd,"aau","user_contact",Join.LEFT_JOIN);
           sq.addJoin(join8);
	           	            	         
	       String baseTableColumns3rd[]={"CONTACTINFO_ID"};
           String referencedTableColumns3rd[]={"CONTACTINFO_ID"};
           Join join9=new Join("AaaUserContactInfo","AaaContactInfo",baseTableColumns3rd,referencedTableColumns3rd,"user_contact","rcontact",Join.LEFT_JOIN);
           sq.addJoin(join9);		 
           sq.addSelectColumn(Column.getColumn("rcontact","CONTACTINFO_ID"));           
           sq.addSelectColumn(Column.getColumn("rcontact","CONTACTINFO_ID"));
           sq.addSelectColumn(Column.getColumn("rcontact","EMAILID", "Email")); 
           
           
           
          	         
	         String baseTableColumns10[] = {"WORKORDERID"};
	         String referencedTableColumns10[] = {"WORKORDERID"};
	         // This inner join drops any Arc_WorkOrder row without an archive record, so only
	         // entries with Arc_Information appear.
	         Join join10 = new Join("Arc_WorkOrder", "Arc_Information", baseTableColumns10, referencedTableColumns10,Join.INNER_JOIN);
	         sq.addJoin(join10);
	         sq.addSelectColumn(Column.getColumn("Arc_Information","ARCID"));
	        
	         sq.addSelectColumn(Column.getColumn("Arc_Information","WORKORDERID"));
	         sq.addSelectColumn(Column.getColumn("Arc_Information","ARCHIVEDBY"));
	         sq.addSelectColumn(Column.getColumn("Arc_Information","ARCHIVEDTIME","ArchiveDate"));
	         
	        
	         
	         String baseTableColumns12[] = {"ARCHIVEDBY"};
	         String referencedTableColumns12[] = {"USER_ID"};
	         // This is the only join of AaaUser without an alias, so columns named on AaaUser here
	         // refer to the user who archived the request.
	         Join join12 = new Join("Arc_Information", "AaaUser", baseTableColumns12, referencedTableColumns12,Join.LEFT_JOIN);
	         sq.addJoin(join12);
	         sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","Archived By"));
	         
	              // Range starts at row 1 and holds 25 rows, which is the first page of the list.
	              Range range = new Range(1,25);
	              sq.setRange(range); 
	      
	              // Ascending sort on the cloned WOID column, so pages follow work order id order.
	              SortColumn sc = new SortColumn(woIdColumn,true);
	              sq.addSortColumn(sc);
	              return sq;
	   }
	   
	   
	   
	   
	   /**
	    * Returns the extra filter for a technician, based on the roles held in the department. It
	    * returns null when neither ViewQueueReq nor ViewScopedReq is held. When ViewQueueReq is
	    * held but no queue is found, only the owned requests are kept. ViewQueueReq takes
	    * precedence over ViewScopedReq.
	    */
	   private Criteria getTechnicianScopeCriteria(Long technicianId, Long deptId, HttpServletRequest request) throws Exception{

			Criteria technicianScopeCriteria = null;
			
			// Roles are kept in the session keyed by department id. A department missing from that
			// table triggers a direct role lookup for this technician.
			Hashtable allBURoles=ServiceDeskUtil.getInstance().getALLBURolesFromSession(request);			
				    	
			Vector  UserRoleVec = (Vector)allBURoles.get(deptId);			 
				 
			if(UserRoleVec==null)
			{
				UserRoleVec = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(technicianId,deptId);
			}  
			
			
			
			// Owned requests are always part of the scope whenever either role applies.
			Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"),technicianId,QueryConstants.EQUAL);
			
			
			//To set the queue Criteria
			
			if(UserRoleVec.contains("ViewQueueReq")){
				Criteria queueCriteria = null;
				DataObject techQueueDataObject = QueueUtil.getInstance().getTechnicianQueueDO(technicianId);
				if(!techQueueDataObject.isEmpty()){
					Iterator queIDItr = techQueueDataObject.get("QueueDefinition", "QUEUEID");
					while(queIDItr.hasNext()){
						Long queueID = (Long)queIDItr.next();
						// The queue criteria are chained with OR; for queues 3 and 7 this gives
						// QUEUEID=3 OR QUEUEID=7, and then OR OWNERID is the technician.
						if(queueCriteria == null){
							queueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUEID"),queueID,QueryConstants.EQUAL);
						}
						else{
							Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUEID"),queueID,QueryConstants.EQUAL);
							queueCriteria = queueCriteria.or(c);
						}
					}
				}
				if(queueCriteria != null){
					technicianScopeCriteria = queueCriteria.or(ownerCrit);
				}
				else{
					technicianScopeCriteria = ownerCrit;
				}
			}
			//Condition is fulfilled only when View Queue Requests is unavailable but View Same Scoped Requests is available
			else if(UserRoleVec.contains("ViewScopedReq")){
				// With only ViewScopedReq, the technician sees requests they own or raised
				// themselves.
				Criteria requesterCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"),technicianId ,QueryConstants.EQUAL);
				technicianScopeCriteria = ownerCrit.or(requesterCrit);
			}
			return technicianScopeCriteria;
			
		} 
	   
	   /**
	    * Passes the given table names and instances straight to DataAccess.get, with nothing
	    * added.
	    */
	   public DataObject get(List tableNames,List instances)
		throws DataAccessException,RemoteException{
			return(DataAccess.get(tableNames,instances)); 
		}
		
		
		/**
		 * Single-table fetch by criteria, delegated to DataAccess.
		 */
		public DataObject get(String tableName,Criteria condition)
		throws DataAccessException,RemoteException{
			return(DataAccess.get(tableName,condition)); 
		}
		/**
		 * Runs a full select query through DataAccess.
		 */
		public DataObject get(SelectQuery condition)
		throws DataAccessException,RemoteException{
			return(DataAccess.get(condition));
		}

	   /**
	    * Returns ORG_IDs of organizations that are sub-accounts of any of the given customer ids
	    * and are tied to the department through Department_Account. The result can be empty but is
	    * never null.
	    */
	   public Vector getSubAccountID(Long[] customerIDs,Long departmentID)throws Exception {
	         Table tb = new Table("AaaOrganization");
	         
	         SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
	         
	         String baseTableColumns1[] = {"ORG_ID"};
	         String referencedTableColumns1[] = {"CUSTOMER_ID"};
	         // Inner joins require the organization to be a Customer, a SubAccount and linked to a
	         // department, so organizations missing any of these are excluded.
	         Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1,Join.INNER_JOIN);
	         sqImpl.addJoin(join1);
	         
	         String referencedTableColumns2[] = {"SUBACCOUNTID"};
	         Join join2 = new Join("AaaOrganization", "SubAccount", baseTableColumns1, referencedTableColumns2,Join.INNER_JOIN);
	         sqImpl.addJoin(join2);

	         String referencedTableColumns3[] = {"ACCOUNTID"};
	         // Department_Account is joined from Customer on CUSTOMER_ID matching ACCOUNTID,
	         // reusing that single-column array as the base columns.
	         Join join3 = new Join("Customer", "Department_Account", referencedTableColumns1, referencedTableColumns3,Join.INNER_JOIN);
	         sqImpl.addJoin(join3);

	         
	         Column col = Column.getColumn("AaaOrganization", "ORG_ID");
	         
	         sqImpl.addSelectColumn(col);
	         
	         // The parent must be one of the given accounts and the department must match. Both
	         // conditions are ANDed together.
	         Criteria crit1 = new Criteria(Column.getColumn("SubAccount", "PARENTACCOUNTID"), customerIDs, QueryConstants.IN);
	         crit1 = crit1.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
	         sqImpl.setCriteria(crit1);


	         DataObject custDO =ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

	         // Each matching row adds its ORG_ID in iteration order, and duplicates are not
	         // filtered.
	         Iterator custID = custDO.getRows("AaaOrganization");
	         Vector vtrID = new Vector();
	         Long id = null;
	         
	         while (custID.hasNext()) {
	        	 
	           Row row = (Row) custID.next();
	           id = (Long) row.get("ORG_ID");
	          
	           vtrID.addElement(id);
	         }
	         return vtrID;
	   } 
	   
	   
}
