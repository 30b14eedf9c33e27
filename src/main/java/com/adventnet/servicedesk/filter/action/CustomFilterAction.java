/*
 * Drives the custom filter screen as one Struts action. It turns the request's action, mid, id and
 * mode parameters and the form's button fields into a single branch: reordering saved views,
 * loading a filter for editing, deleting, creating or updating filters, and finally listing the
 * filters the user may see. Creating or updating goes through createCVSQL. That method reads the
 * numbered form slots by reflection, resolves display columns with matchColumnIds, builds a query
 * through CoreReportDesigner, stores the filter with saveFilter and links the stored query via
 * CustomFilter_SQL. CustomFilter_Order holds each user's view order per module and department.
 * Module 13 works with a null department and an AllBU_ view-name prefix.
 */
package com.adventnet.servicedesk.filter.action;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.customer.util.UserUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.CustomFilterForm;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no per-request state in fields; only the static logger is shared, so every value below is
 * rebuilt from the request, session and form on each call.
 */
public class CustomFilterAction extends CommonAction {
	private static Logger logger = Logger.getLogger(CustomFilterAction.class.getName());
	/**
	 * Branches are tried in a fixed order and the first one that returns ends the call. The
	 * manageViews and saveManageViews actions return early, an id with mode=edit returns the edit
	 * form, and the add or update buttons with AddNew return a fresh add form. Delete, plain add,
	 * plain update and cancel all fall through to the filter list at the end.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String userType = (String)request.getSession().getAttribute("userType");
		// Requester sessions are turned away before any form or database work is done.
		if("Requester".equals(userType)){
			return mapping.findForward("AuthError");
		}
		Locale locale=ResourcesUtil.getInstance().getLocale(request);
		// The session userID is the owner written on CustomFilter_Details rows and the one checked
		// for edit and delete rights.
		Long ownerId = (Long) request.getSession().getAttribute("userID");
		CustomFilterForm cf = (CustomFilterForm) form;
		
		
		// This designer is not kept; createCVSQL builds its own instance after clearing the user's
		// report properties.
		new CoreReportDesigner(ownerId);
		// userId, which comes from ServiceDeskUtil rather than straight from the session, keys the
		// CustomFilter_Order rows in the saveManageViews branch.
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		String action = request.getParameter("action");
		String moduleIDr = request.getParameter("mid");
		// A mid parameter overrides the module stored in the form; a non-numeric mid throws
		// NumberFormatException here.
		Long moduleID = moduleIDr != null ? new Long(moduleIDr) : cf.getModuleID();
		
		// Writing the module back into the form keeps it for later posts that carry no mid
		// parameter.
		if(moduleID != null)
			cf.setModuleID(moduleID);
		else{
		System.out.println("moduleID has not been set still");
		}
		String mid = cf.getModuleID().toString();
		System.out.println("moduleID in custom filter is "+mid);
		// Picks the tab label resource key by module id: 1 and 13 share the requests label, while
		// 8, 9, 10 and 11 each have their own. Module 13 also sets ALLBUMODE for the page.
		if(mid != null && (mid.equals("1") || mid.equals("13") )){
			request.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
			if("13".equals(mid)){
				request.setAttribute("ALLBUMODE", "true");
			}
		}
		else if(mid != null && mid.equals("8")){
			request.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.accounts"));
		}
		else if(mid != null && mid.equals("9")){
			request.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contacts"));
		}
		else if(mid != null && mid.equals("10")){
			request.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contracts"));
		}
		else if(mid != null && mid.equals("11")){
			request.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.solutions"));
		}
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		// Module 13 clears the department, so every DEPARTMENTID criterion built below compares
		// against null for it.
		if("13".equals(mid)){
			departmentID=null;
		}
		
		// Only forwards to the reorder page; nothing is read or written.
		if(action != null && "manageViews".equals(action)){
			return mapping.findForward("manageViews");
		}
		// Replaces the user's view order for this department and module. The existing rows are
		// fetched before they are deleted so that restoreManageViews can re-add them if
		// saveManageViews reports failure. The outcome is written as the plain text true or false.
		if(action != null && "saveManageViews".equals(action)){
			String value="false";
			Criteria deptCrit = new Criteria(new Column("CustomFilter_Order","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			Criteria moduleCrit = new Criteria(new Column("CustomFilter_Order","MODULE_ID"),moduleID,QueryConstants.EQUAL);
			Criteria userCrit = new Criteria(new Column("CustomFilter_Order","USERID"),userId,QueryConstants.EQUAL);
			Criteria delCrit = deptCrit.and(moduleCrit).and(userCrit);
			String mvArray = request.getParameter("mvData");
			// mvData is a comma-separated list of view names in display order; the position of
			// each name becomes its LEVEL inside saveManageViews.
			String[] mvDataArray = mvArray.split(",");
			SelectQueryImpl oldOrderQuery = new SelectQueryImpl(new Table("CustomFilter_Order"));
			oldOrderQuery.addSelectColumn(new Column("CustomFilter_Order","*"));
			oldOrderQuery.setCriteria(delCrit);
			DataObject oldOrderDO = ResourcesUtil.getInstance().getPersistenceRemote().get(oldOrderQuery);
			// The delete uses the same department, module and user criteria as the snapshot query,
			// so the snapshot holds exactly the rows removed.
			ResourcesUtil.getInstance().getPersistenceRemote().delete(delCrit);
			boolean isDataSaved=saveManageViews(mvDataArray,userId,moduleID,departmentID);
			if(isDataSaved)
				value="true";
			else
				restoreManageViews(oldOrderDO);
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
			// The response body is already written and closed, so no page is chosen.
			return mapping.findForward(null);
		}
		String filterID = request.getParameter("id");
		// An id with mode=edit refills the form from the stored filter; an id with any other mode
		// falls through to the button handling below.
		if(filterID != null)
		{
			String mode = request.getParameter("mode");
			if(mode != null && mode.equals("edit"))
			{
				cf.setFilterID(filterID);
				DataObject do1 = getEditDO(filterID);
				// If no CustomFilter_Details row exists for the id, the form keeps its current
				// values but the edit page is still shown.
				if(do1.containsTable("CustomFilter_Details")){
					Row r = do1.getRow("CustomFilter_Details");
					cf.setFilterName(r.get("FILTER_NAME").toString());
					Boolean ispublic = (Boolean)r.get("IS_PUBLIC");
					boolean ip = ispublic.booleanValue();
					// Stored IS_PUBLIC true maps to the form value "public" and false maps to
					// "private", the same two strings that saveFilter reads back.
					if(ip)
						cf.setIsPublic("public");
					else
						cf.setIsPublic("private");
					Vector v;
					v = getCriteriaFrom(ownerId,filterID,locale);
					String col_id = null;
					CriteriaDetails cd = null;
					// Each stored criterion fills one numbered slot of the form through setters
					// found by name, with slot numbers starting at 1. For example, the second
					// criterion calls setMatchType2, setCriteriaName2, setCriteriaID2,
					// setColumnName2, setColumnID2 and setValues2. A criterion count past the
					// form's numbered setters throws NoSuchMethodException.
					Class[] param_types = new Class[]{Class.forName("java.lang.String")};
					Object[] param_values = new Object[1];
					Class c = cf.getClass();
					int i = 1;
					for(int j=0;j<v.size();j++){
						cd = (CriteriaDetails)v.get(j);
						String MMatch=cd.matchType;
						// The request attribute is overwritten on each pass, so after the loop it
						// holds the match type of the last criterion.
						request.setAttribute("cdmatchType",MMatch);
						param_values[0] = cd.matchType;
						c.getDeclaredMethod("setMatchType"+i, param_types).invoke(cf, param_values);
						
						System.out.println("criteriaName "+cd.criteriaName);
						param_values[0] = cd.criteriaName;
						c.getDeclaredMethod("setCriteriaName"+i, param_types).invoke(cf, param_values);
						System.out.println("criteriaID "+cd.criteriaID);
						param_values[0] = cd.criteriaID;
						c.getDeclaredMethod("setCriteriaID"+i, param_types).invoke(cf, param_values);
						System.out.println("columnName "+cd.columnName);
						param_values[0] = cd.columnName;
						c.getDeclaredMethod("setColumnName"+i, param_types).invoke(cf, param_values);
						System.out.println("columnID "+cd.columnID);
						param_values[0] = cd.columnID.toString();
						c.getDeclaredMethod("setColumnID"+i, param_types).invoke(cf, param_values);
						System.out.println("value "+cd.value);
						// Criterion IDs 20 through 25 store their value as epoch milliseconds (see
						// getLongValue). Here the value is turned back into a yyyy-MM-dd string in
						// the default time zone, so a day saved and reloaded shows as the same day
						// string.
						if(new Long(cd.criteriaID).longValue()>=20 && new Long(cd.criteriaID).longValue() <=25 ){//for date related criteria
							param_values[0] = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(cd.value).longValue()));
						}else{
							param_values[0] = cd.value;
						}
						c.getDeclaredMethod("setValues"+i, param_types).invoke(cf, param_values);
						i++;
					}
				}
				// The edit page needs the module's selectable columns, the module id and the
				// default views, the same three items set on every path that shows
				// showCustomFilter.
				request.setAttribute("filter_columns",ReportUtil.getInstance().getAvailableModuleDisplayColumns(new Long(mid),locale).getRows("ReportColumnDetails"));
				request.setAttribute("moduleID",mid);
				setDefaultViews(moduleID, request);
				return mapping.findForward("showCustomFilter");
			}
		}
		// Any non-null delete button value triggers deletion of the checked filter ids before the
		// list is rebuilt.
		String deleteButton = cf.getDeleteButton();
		if(deleteButton != null)
		{
			String[] ids = cf.getFilterIds();
			System.out.println("Going to delete filters "+(ids != null ? Arrays.asList(ids) : null));
			if(ids != null)
			{
				// Builds one OR chain of FILTERID matches and then restricts it by ownership. For
				// ids {5,7}, a non-admin user 3 gets (FILTERID=5 OR FILTERID=7) AND OWNERID=3. An
				// SDAdmin gets AND (OWNERID=3 OR IS_PUBLIC=true), which also lets them remove
				// other users' public filters.
				Criteria c = null;
				Criteria crit;
				for(int i=0;i<ids.length;i++){
					if(c != null){
						crit = new Criteria(new Column("CustomFilter_Details","FILTERID"),ids[i],QueryConstants.EQUAL);
						c = c.or(crit);
					}
					else{
						crit = new Criteria(new Column("CustomFilter_Details","FILTERID"),ids[i],QueryConstants.EQUAL);
						c = crit;
					}
				}
				Criteria ownCrit = new Criteria(new Column("CustomFilter_Details","OWNERID"),ownerId,QueryConstants.EQUAL);
				if(SDAuthorizationUtil.getInstance().isUserPermitted(request,"SDAdmin")){
					ownCrit = ownCrit.or(new Criteria(new Column("CustomFilter_Details","IS_PUBLIC"),new Boolean(true),QueryConstants.EQUAL));
				}
				c = c.and(ownCrit);
				// Removes the matching CustomFilter_Details rows in one criteria-based delete.
				ResourcesUtil.getInstance().getPersistenceRemote().delete(c);
			}
		}
		String addButton = cf.getAddButton();
		String addAndAddNew = cf.getAddAndAddNew();
		// Either add button saves a new filter; passing true to createCVSQL also appends the new
		// view to the users' CustomFilter_Order entries.
		if(addButton != null || addAndAddNew != null)
		{
			createCVSQL(request,cf,true);
			if(addAndAddNew != null)
			{
				// For AddNew the form is cleared and reset to public, and the showCustomFilter
				// path gets ?mode=add so that the page opens empty instead of returning to the
				// list.
				cf.setFormValuesNull();
				cf.setIsPublic("public");
				request.setAttribute("filter_columns",ReportUtil.getInstance().getAvailableModuleDisplayColumns(new Long(mid),locale).getRows("ReportColumnDetails"));
				request.setAttribute("moduleID",mid);
				setDefaultViews(moduleID, request);
				ActionForward af = mapping.findForward("showCustomFilter");
				String path = af.getPath();
				path = path + "?mode=add";
				ActionForward newAf = new ActionForward(path);
				return newAf;
			}
		}
		String updateButton = cf.getUpdateButton();
		String updateAndAddNew = cf.getUpdateAndAddNew();
		// An update first checks rights, then drops the old criteria rows and query link with
		// deleteFilterEntries, and then rewrites them with createCVSQL(false). The
		// CustomFilter_Details row keeps its FILTERID, and no new order entries are appended.
		if(updateButton != null || updateAndAddNew != null)
		{
			String id = cf.getFilterID();
			// Users who are neither the owner nor an SDAdmin editing a public filter get
			// AuthError, and nothing is deleted.
			if(!isFilterEditable(request,id,ownerId)){
				return mapping.findForward("AuthError");
			}
			deleteFilterEntries(id);
			createCVSQL(request,cf,false);
			if(updateAndAddNew != null)
			{
				cf.setFormValuesNull();
				cf.setIsPublic("public");
				request.setAttribute("filter_columns",ReportUtil.getInstance().getAvailableModuleDisplayColumns(new Long(mid),locale).getRows("ReportColumnDetails"));
				request.setAttribute("moduleID",mid);
				setDefaultViews(moduleID, request);
				ActionForward af = mapping.findForward("showCustomFilter");
				String path = af.getPath();
				path = path + "?mode=add";
				ActionForward newAf = new ActionForward(path);
				return newAf;
			}
		}
		// Cancel only clears the form; the request then falls through to the list like any other
		// non-returning branch.
		String cancel = cf.getCancel();
		if(cancel != null)
		{
			cf.setFormValuesNull();
		}
		// Builds the list filter. For an SDAdmin user 3 it is MODULE_ID=mid AND (IS_PUBLIC=true OR
		// (IS_PUBLIC=false AND OWNERID=3)) AND DEPARTMENTID=dept. A non-admin sees only their own
		// filters, whether public or private.
		Criteria c1 = new Criteria(new Column("CustomFilter_Details","MODULE_ID"),mid,QueryConstants.EQUAL);
		if(SDAuthorizationUtil.getInstance().isUserPermitted(request,"SDAdmin")){
			Criteria c11 = new Criteria(new Column("CustomFilter_Details","IS_PUBLIC"),new Boolean(true),QueryConstants.EQUAL);
			Criteria c12 = new Criteria(new Column("CustomFilter_Details","IS_PUBLIC"),new Boolean(false),QueryConstants.EQUAL);
			Criteria c13 = new Criteria(new Column("CustomFilter_Details","OWNERID"),(Long)request.getSession().getAttribute("userID"),QueryConstants.EQUAL);
			c12 = c12.and(c13);
			c1 = c1.and(c11.or(c12));
		}
		else{
			Criteria c13 = new Criteria(new Column("CustomFilter_Details","OWNERID"),(Long)request.getSession().getAttribute("userID"),QueryConstants.EQUAL);
			c1 = c1.and(c13);
		}
		Criteria dep_crit = new Criteria(new Column("CustomFilter_Details","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		c1 = c1.and(dep_crit);
		// getAllFilters only builds the query; getCVModel runs it, and AdminUtil applies the list
		// paging to the resulting model.
		SelectQueryImpl sql1 = (SelectQueryImpl)getAllFilters(c1);
		
		CVTableModelImpl model= (CVTableModelImpl)getCVModel(sql1);
		if(model != null)
		{
			request.setAttribute("CustomFilters",model);
			AdminUtil.setListViewRange(request,model);
		}
		AdminUtil.setViewOptionsList(request);
		// The add form on the list page defaults to a public filter.
		cf.setIsPublic("public");
		request.setAttribute("filter_columns",ReportUtil.getInstance().getAvailableModuleDisplayColumns(new Long(mid),locale).getRows("ReportColumnDetails"));
		request.setAttribute("moduleID",mid);
		setDefaultViews(moduleID, request);
		return mapping.findForward("showCustomFilter");
		
	}
	
	/**
	 * Chooses the default-view source by module: 1, 8, 9 and 11 use their module utilities, 10
	 * uses contract statuses and 13 uses the all-unit views. A null or unlisted module leaves the
	 * map empty, so no attribute is set. Exceptions are logged and swallowed so the page still
	 * renders without defaults.
	 */
	private void setDefaultViews(Long moduleID, HttpServletRequest request) throws Exception {
		try {
			TreeMap queues = new TreeMap();
			if (moduleID != null) {
				if (moduleID.longValue() == 1) {
					queues = WorkOrderUtil.getInstance().getDefaultViews(
							request);
				} else if (moduleID.longValue() == 11) {
					queues = SolutionUtil.getInstance().getDefaultViews(
							request);
				} else if (moduleID.longValue() == 8) {
					queues = CustomersUtil.getInstance().getDefaultViews(
							request);
				} else if (moduleID.longValue() == 9) {
					queues = UserUtil.getInstance().getDefaultViews(request);
				} else if (moduleID.longValue() == 10) {
					queues = ServiceContractUtil.getInstance()
							.getAllContractStatus(request);
				}
				else if(moduleID.longValue() == 13){
					queues = WorkOrderUtil.getInstance()
					.getAllBUViews(request);
				}
			}
			if (!queues.isEmpty()) {
				request.setAttribute("defaultViews", queues);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception while getting default views. ", e);
		}
	}

	
	/**
	 * Collects the form's 15 numbered criterion slots into CriteriaDetails through reflective
	 * no-argument getters. A slot is kept only when its column id is non-empty, and the kept slots
	 * stay in slot order: filling slots 1 and 3 gives a list of two entries. The other fields are
	 * copied as they are, nulls included. A non-numeric column id throws NumberFormatException.
	 */
	private ArrayList getCriteriaColumns(CustomFilterForm crf) throws Exception
	{
		ArrayList v = new ArrayList();
		Class c = crf.getClass();
		Method m1 = null;
		Method m2 = null;
		Method m3 = null;
		Method m4 = null;
		Method m5 = null;
		Class[] param_types = null;
		Object[] param_values = null;
		String col_id = null;
		String cri_id = null;
		String cri_name = null;
		String values = null;
		String match_type = null;
		CriteriaDetails cds = null;
		// The bound of 15 ties this method to getColumnID1 through getColumnID15 existing on
		// CustomFilterForm; a missing getter throws NoSuchMethodException.
		for(int i=1;i<=15;i++){
			m1 = c.getDeclaredMethod("getColumnID"+i, param_types );
			col_id = (String)m1.invoke(crf, param_values );
			m2 = c.getDeclaredMethod("getCriteriaID"+i, param_types );
			cri_id = (String)m2.invoke(crf, param_values );
			
			m3 = c.getDeclaredMethod("getValues"+i, param_types );
			values = (String)m3.invoke(crf, param_values );
			
			m4 = c.getDeclaredMethod("getCriteriaName"+i, param_types );
			cri_name = (String)m4.invoke(crf, param_values );
			m5 = c.getDeclaredMethod("getMatchType"+i, param_types );
			match_type = (String)m5.invoke(crf, param_values );
			if(col_id != null && !"".equals(col_id))
			{
				cds = new CriteriaDetails();
				cds.columnID = new Long(col_id);
				cds.criteriaID = cri_id;
				cds.criteriaName = cri_name;
				cds.value = values;
				cds.matchType = match_type;
				v.add(cds);
			}
		}
		return v;
	}
	 
	/**
	 * Returns the report column IDs for the module's list-view columns. It first maps each alias
	 * in mc_cols to a COLUMN_ID found in ReportColumnDetails, using module-specific column names
	 * or display-name keys. For modules with a field table it adds the UDF_* columns. It then
	 * reads the view's ACColumnConfiguration aliases and keeps the IDs of those that were mapped.
	 * The result order follows the configuration rows.
	 */
	public Long[] matchColumnIds(HttpServletRequest request,String moduleid) throws Exception
		{  

			  String viewName =null;
			  String tableName =  null;	
			 
			 
			  // Only modules 1, 8 and 9 get a tableName, so only they take part in the UDF pass
			  // below. Modules 10, 11 and 13 set just the view name.
			  if(moduleid!=null && moduleid.equals("1")){
				 viewName = "RequestsView";
				 tableName="WorkOrder_Fields";
			 }
			 else if(moduleid!=null && moduleid.equals("8")){
				 viewName = "CustomerView";
				 tableName="Customer_Fields";
			 }
			 else if(moduleid!=null && moduleid.equals("9")){
				 viewName = "RequesterView";
				 tableName="Requester_Fields";
			 }
			 else if(moduleid!=null && moduleid.equals("10")){
				 viewName = "ContractListView";
			 }
			 else if(moduleid!=null && moduleid.equals("11")){
				 viewName = "SolutionsListView";
			 }
			 else if(moduleid!=null && moduleid.equals("13")){
				 viewName = "AllBURequestsView";
			 }
			 
			  SelectQueryImpl sq1 = new SelectQueryImpl(new Table("ReportSubModules"));
			  Join join = new Join(new Table("ReportSubModules"), new Table("ReportColumnDetails"), new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, Join.LEFT_JOIN);
			  sq1.addJoin(join);
			  sq1.addSelectColumn(new Column("ReportSubModules","SUBMODULE_ID"));
			  sq1.addSelectColumn(new Column("ReportSubModules","SUBMODULE_NAME"));
			  sq1.addSelectColumn(new Column("ReportSubModules","TABLE_NAME"));
			  sq1.addSelectColumn(new Column("ReportColumnDetails","COLUMN_ID"));
			  sq1.addSelectColumn(new Column("ReportColumnDetails","COLUMN_NAME"));
			  sq1.addSelectColumn(new Column("ReportColumnDetails","DISPLAY_NAME"));
			  
			  // Limits the lookup to the module's displayable columns whose MAP2SUBMODULE is -1. A
			  // null or non-numeric moduleid throws NumberFormatException here.
			  Criteria criteria = new Criteria(new Column("ReportSubModules","MODULE_ID"), new Long(moduleid),  QueryConstants.EQUAL);
			  Criteria criteria1 = new Criteria(new Column("ReportColumnDetails","MAP2SUBMODULE"), new Long(-1), QueryConstants.EQUAL);
			  Criteria criteria2 = new Criteria(new Column("ReportColumnDetails","DISPLAY_STATUS"), new Boolean(true), QueryConstants.EQUAL);
			  criteria = criteria.and(criteria1).and(criteria2);
			  sq1.setCriteria(criteria);
			  DataObject ac_do = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
			 
				
			 // Aliases shared by several modules, such as CustomerName, Email, Phone, Status,
			 // Title and CreatedBy, appear more than once. Only one module branch runs per call,
			 // and the map is keyed by the alias string, so the repeats do not clash.
			 String[] mc_cols = new String[]{"Category","SubCategory","Item","SubCustomerName","CustomerID","CompletedTime","CreatedDate","CustomerName","DueBy","Email","Group","Level","Mode","Owner","Priority","Requester","Status","Title","UDF_CHAR1","UDF_CHAR10","UDF_CHAR11","UDF_CHAR12","UDF_CHAR2","UDF_CHAR3","UDF_CHAR4","UDF_CHAR5","UDF_CHAR6","UDF_CHAR7","UDF_CHAR8","UDF_CHAR9","UDF_DATE1","UDF_DATE2","UDF_DATE3","UDF_DATE4","UDF_LONG1","UDF_LONG2","UDF_LONG3","UDF_LONG4","WOID","City","CompanyName","Country","Industry","Timezone","Phone","SalesRepName","DoorNo","Street","State","Fax","Url","CustomerName","Email","FullName","Mobile","Phone","AccountName","ContractName","ContractNumber","CreatedBy","CreatedOn","FromDate","Status","SupportPlan","ToDate","Title","Description","TopicName","No_Of_Hits","Is_Public","CreatedTime","LastUpdatedTime","CreatedBy","LastUpdatedBy","SolStatus","Keywords"};
			 Iterator it = ac_do.getRows("ReportColumnDetails");
			 
			 HashMap hm = new HashMap();
			 for (int j=0;j<mc_cols.length;j++){
				
				String mc = mc_cols[j];
				 // Modules 1 and 13 share the request column lookups. Each alias is resolved by
				 // COLUMN_NAME or by DISPLAY_NAME resource key within the rows fetched above.
				 if (moduleid!=null && (moduleid.equals("1") || moduleid.equals("13") )){

					if(mc.equals("Category" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "CATEGORYNAME", QueryConstants.EQUAL));
					hm.put("Category", r.get("COLUMN_ID"));
				}
				else if("SubCategory".equals(mc )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.subcategory", QueryConstants.EQUAL));

					hm.put("SubCategory", r.get("COLUMN_ID"));			 
				}
				else if("Item".equals(mc ) ){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.categoryitem", QueryConstants.EQUAL));
					
					hm.put("Item", r.get("COLUMN_ID"));			 
				}
				else if("CustomerID".equals(mc )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.accountname", QueryConstants.EQUAL));
					
					hm.put("CustomerID", r.get("COLUMN_ID"));			 
				}
				
				else if("SubCustomerName".equals(mc )){
	
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.common.subaccount", QueryConstants.EQUAL));
					hm.put("SubCustomerName", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("CompletedTime" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "COMPLETEDTIME", QueryConstants.EQUAL));
					
					hm.put("CompletedTime", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("CreatedDate" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "CREATEDTIME", QueryConstants.EQUAL));
					
					hm.put("CreatedDate", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("CustomerName" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "NAME", QueryConstants.EQUAL));
					
					hm.put("CustomerName", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("DueBy" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "DUEBYTIME", QueryConstants.EQUAL));
					
					hm.put("DueBy", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("Email" )){
					
					// COLUMN_NAME EMAILID alone is not used; the display key is added so that one
					// specific row is chosen among the fetched rows.
					Criteria c = new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "EMAILID", QueryConstants.EQUAL);
					Criteria c1 = new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.contact.email", QueryConstants.EQUAL);
					Criteria crit = c.and(c1);
					Row r = ac_do.getRow("ReportColumnDetails", crit);
					
					hm.put("Email", r.get("COLUMN_ID"));			 
				}
				
				else if( mc.equals("Group" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "QUEUENAME", QueryConstants.EQUAL));
					
					hm.put("Group", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("Level" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "LEVELNAME", QueryConstants.EQUAL));
					
					hm.put("Level", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("Mode" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "MODENAME", QueryConstants.EQUAL));
					
					hm.put("Mode", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("Owner" )){
					
					// Owner and Requester both use COLUMN_NAME FIRST_NAME, so their display keys
					// are what tell the two rows apart.
					Criteria c = new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "FIRST_NAME", QueryConstants.EQUAL);
					Criteria c1 = new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reportcols.mod1.techname", QueryConstants.EQUAL);
					Criteria crit = c.and(c1);
					Row r = ac_do.getRow("ReportColumnDetails", crit);
					
					hm.put("Owner", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("Priority" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "PRIORITYNAME", QueryConstants.EQUAL));
					
					hm.put("Priority", r.get("COLUMN_ID"));			 
				}
				else if( mc.equals("Requester" )){
					
					Criteria c = new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "FIRST_NAME", QueryConstants.EQUAL);
					Criteria c1 = new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reportcols.mod1.requestername", QueryConstants.EQUAL);
					Criteria crit = c.and(c1);
					Row r = ac_do.getRow("ReportColumnDetails", crit);
					
					hm.put("Requester", r.get("COLUMN_ID"));			 
				}
				
				else if( mc.equals("Status" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "STATUSNAME", QueryConstants.EQUAL));
					
					hm.put("Status", r.get("COLUMN_ID"));			 
				}
				
				else if( mc.equals("Title" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "TITLE", QueryConstants.EQUAL));
					
					hm.put("Title", r.get("COLUMN_ID"));			 
				}
				
				else if( mc.equals("WOID" )){
					
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "WORKORDERID", QueryConstants.EQUAL));
					
					hm.put("WOID", r.get("COLUMN_ID"));			 
				}
			
				
						
			 }
			 
			 // Module 8 resolves most of its aliases by display key; Phone and Email use the
			 // LANDLINE and EMAILID column names instead.
			 if (moduleid!=null && moduleid.equals("8")){
					if( mc.equals("City" )){
						
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.city", QueryConstants.EQUAL));
						
						hm.put("City", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("CompanyName" )){
						
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.account", QueryConstants.EQUAL));
					
						hm.put("CompanyName", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Country" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.country", QueryConstants.EQUAL));
					
						hm.put("Country", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Industry" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.industry", QueryConstants.EQUAL));
						
						hm.put("Industry", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Timezone" )){
						
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.timezone", QueryConstants.EQUAL));
					
						hm.put("Timezone", r.get("COLUMN_ID"));			 
					}
					
					else if( mc.equals("Phone" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "LANDLINE", QueryConstants.EQUAL));
						
						hm.put("Phone", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Email" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "EMAILID", QueryConstants.EQUAL));
					
						hm.put("Email", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("SalesRepName" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.accounts.newaccount.accmanager", QueryConstants.EQUAL));
						
						hm.put("SalesRepName", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("DoorNo" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.accounts.viewaccount.doorno", QueryConstants.EQUAL));
						
						hm.put("DoorNo", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Street" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.accounts.viewaccount.street", QueryConstants.EQUAL));
					
						hm.put("Street", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("State" )){
				
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.accounts.viewaccount.state", QueryConstants.EQUAL));
						
						hm.put("State", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Fax" )){
				
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.accounts.newaccount.fax", QueryConstants.EQUAL));
					
						hm.put("Fax", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Url" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.accounts.newaccount.website", QueryConstants.EQUAL));
					
						hm.put("Url", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("TGname" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.accounts.viewaccount.topicstemplate", QueryConstants.EQUAL));
					
						hm.put("TGname", r.get("COLUMN_ID"));			 
					}
					
				

				 }
			 if (moduleid!=null && moduleid.equals("9")){
					if( mc.equals("CustomerName" )){
						
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.contact.accountname", QueryConstants.EQUAL));
						
						hm.put("CustomerName", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Email" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.contact.email", QueryConstants.EQUAL));
					
						hm.put("Email", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("FullName" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.contactname", QueryConstants.EQUAL));
						// FullName is added only when a matching row exists; otherwise the alias
						// gets no ID and is skipped in the final step.
						if(r !=null){
						hm.put("FullName", r.get("COLUMN_ID"));
						}
					}
					else if( mc.equals("Mobile" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.contact.mobile", QueryConstants.EQUAL));
						
						hm.put("Mobile", r.get("COLUMN_ID"));			 
					}
					
					else if( mc.equals("Phone" )){
						
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.contact.phone", QueryConstants.EQUAL));
						
						hm.put("Phone", r.get("COLUMN_ID"));			 
					}
			
				

				 }
			 if (moduleid!=null && moduleid.equals("10")){
					if( mc.equals("AccountName" )){
						
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.admin.common.account", QueryConstants.EQUAL));
						
						hm.put("AccountName", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("ContractName" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.admin.roles.addrole.contract", QueryConstants.EQUAL));
					
						hm.put("ContractName", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("ContractNumber" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.servicecontract.newcon.conNumber", QueryConstants.EQUAL));
						
						hm.put("ContractNumber", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("CreatedBy" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.contract.listView.createdby", QueryConstants.EQUAL));
						
						hm.put("CreatedBy", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("CreatedOn" )){
				
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.accounts.addadvisory.date", QueryConstants.EQUAL));
						
						hm.put("CreatedOn", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("FromDate" )){
				
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.servicecontract.newcon.from", QueryConstants.EQUAL));
					
						hm.put("FromDate", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Status" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.contract.listViewI.status", QueryConstants.EQUAL));
					
						hm.put("Status", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("SupportPlan" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.custom.supportplan", QueryConstants.EQUAL));
						
						hm.put("SupportPlan", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("ToDate" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.servicecontract.newcon.to", QueryConstants.EQUAL));
					
						hm.put("ToDate", r.get("COLUMN_ID"));			 
					}
	
				 }
			 if (moduleid!=null && moduleid.equals("11")){
					if( mc.equals("Title" )){
						
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "scp.solutions.title", QueryConstants.EQUAL));
					
						hm.put("Title", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Description" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.common.description", QueryConstants.EQUAL));
					
						hm.put("Description", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("TopicName" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.solutions.newsolution.topic", QueryConstants.EQUAL));
						
						hm.put("TopicName", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("No_Of_Hits" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.common.views", QueryConstants.EQUAL));
						
						hm.put("No_Of_Hits", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Is_Public" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.requests.viewrequest.notespublic", QueryConstants.EQUAL));
						
						hm.put("Is_Public", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("CreatedTime" )){
				
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.solutions.newsolution.createdon", QueryConstants.EQUAL));
					
						hm.put("CreatedTime", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("LastUpdatedTime" )){
				
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.solutions.newsolution.updatedon", QueryConstants.EQUAL));
					
						hm.put("LastUpdatedTime", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("CreatedBy" )){
				
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.solutions.newsolution.createdby", QueryConstants.EQUAL));
					
						hm.put("CreatedBy", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("LastUpdatedBy" )){
				
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.solutions.newsolution.updatedby", QueryConstants.EQUAL));
					
						hm.put("LastUpdatedBy", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("SolStatus" )){
					
						// The SolStatus lookup is stored under the key Status, so a solution view
						// whose configured alias is Status resolves to the solution status column.
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.solution.notificationfeilds.solutionstatus", QueryConstants.EQUAL));
					
						hm.put("Status", r.get("COLUMN_ID"));			 
					}
					else if( mc.equals("Keywords" )){
					
						Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "DISPLAY_NAME"), "sdp.solutions.newsolution.keyword", QueryConstants.EQUAL));
					
						hm.put("Keywords", r.get("COLUMN_ID"));			 
					}
				}
			 
			
			}
			 
			 
	 // The second pass adds TABLE_NAME to the criteria and reruns the query, so each UDF_*
	 // COLUMN_NAME lookup is resolved within the module's own field table. UDF names with no row
	 // there are left out of hm.
	 if(tableName != null){
			
		   Criteria criteria3 = new Criteria(new Column("ReportSubModules","TABLE_NAME"), tableName,  QueryConstants.EQUAL);
		   criteria = sq1.getCriteria();
		   criteria = criteria.and(criteria3);
		   System.out.println("Total criteria is ::: "+criteria);
		   sq1.setCriteria(criteria);
		   ac_do = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
		   it = ac_do.getRows("ReportColumnDetails");
		   for (int j=0;j<mc_cols.length;j++){
				
				String mc = mc_cols[j];
				if(mc.equals("UDF_CHAR1" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR1", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR1", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR10" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR10", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR10", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR11" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR11", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR11", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR12" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR12", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR12", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR2" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR2", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR2", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR3" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR3", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR3", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR4" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR4", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR4", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR5" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR5", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR5", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR6" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR6", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR6", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR7" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR7", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR7", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR8" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR8", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR8", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_CHAR9" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_CHAR9", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_CHAR9", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_DATE1" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_DATE1", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_DATE1", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_DATE2" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_DATE2", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_DATE2", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_DATE3" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_DATE3", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_DATE3", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_DATE4" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_DATE4", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_DATE4", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_LONG1" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_LONG1", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_LONG1", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_LONG2" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_LONG2", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_LONG2", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_LONG3" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_LONG3", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_LONG3", r.get("COLUMN_ID"));
					}
				}
				if(mc.equals("UDF_LONG4" )){
					Row r = ac_do.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "UDF_LONG4", QueryConstants.EQUAL));
					if(r !=null){
						hm.put("UDF_LONG4", r.get("COLUMN_ID"));
					}
				}
		   }
		}

	    
			 
			
			 // The view's configured columns come from ACColumnConfiguration rows whose CONFIGNAME
			 // equals viewName; COLUMNALIAS is matched against mc_cols.
			 SelectQueryImpl sq = new SelectQueryImpl(new Table("ACColumnConfiguration"));
		     sq.addSelectColumn(new Column("ACColumnConfiguration", "CONFIGNAME"));
		     sq.addSelectColumn(new Column("ACColumnConfiguration", "COLUMNALIAS"));
		     
		     Criteria crit = new Criteria(new Column("ACColumnConfiguration" , "CONFIGNAME"), viewName, QueryConstants.EQUAL );
		     sq.setCriteria(crit);
		     DataObject DO1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		     // A view with no configuration rows yields an empty array, so the designer gets no
		     // display columns.
		     if(DO1.isEmpty())
		     {
			   return new Long[0];
		     }
		     Iterator it1 = DO1.getRows("ACColumnConfiguration");
		     Vector vec = new Vector();
		     while(it1.hasNext())
		     {
			    Row r = (Row)it1.next();
			   
			    String column_id = (String)r.get("COLUMNALIAS");
			    // Aliases that are not in mc_cols, or that have no entry in hm, are dropped. For
			    // example, aliases [Title, Foo, UDF_CHAR1] with hm holding only Title→101 give
			    // ["101"], which becomes Long[]{101}.
			    for(int i=0;i<mc_cols.length;i++)
			    {
				    if( column_id.equals(mc_cols[i]) ){
					    Long report_col = (Long)hm.get(mc_cols[i]);
					    System.out.println("report_col >>>> "+report_col);
					    if( report_col != null){
					    		vec.add(report_col.toString());
					    }
					    break;
				    }
			    }
			 }
			// vec holds the IDs as strings; makeLongArray parses them back into Longs in the same
			// order.
			return makeLongArray(vec);

		}  
	
	/**
	 * Writes the filter header and one CustomFilter_CritCols row per criterion held by the
	 * designer in a single DataObject. With a filterID it updates the existing header's name,
	 * module and visibility, and OWNERID and DEPARTMENTID stay as stored. Without one it creates a
	 * header carrying the owner and department. It returns the FILTERID from the persisted result,
	 * or null if that result has no header.
	 */
	public Long saveFilter(CoreReportDesigner crd,Long ownerId,CustomFilterForm cf,Long filterID,Long departmentID) throws Exception
	{
		Long filterID1 = null;
		DataObject saveDO = null;
		Row r = null;
		if(filterID != null)
		{
			saveDO = getEditDO(filterID.toString());
			if(saveDO.containsTable("CustomFilter_Details")){
				r = saveDO.getFirstRow("CustomFilter_Details");
				r.set("FILTER_NAME",cf.getFilterName());
				System.out.println(" *************mid2 = "+cf.getModuleID());
				r.set("MODULE_ID",cf.getModuleID());
				String ispublic = cf.getIsPublic();
				// Any value other than "private", null included, stores the filter as public.
				if(ispublic != null && ispublic.equals("private")){
					r.set("IS_PUBLIC",new Boolean(false));
				}
				else{
					r.set("IS_PUBLIC",new Boolean(true));//making the default as public
				}
				saveDO.updateRow(r);
			}
		}
		else{
			saveDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			r = new Row("CustomFilter_Details");
			r.set("FILTER_NAME",cf.getFilterName());
			System.out.println(" *************mid3 = "+cf.getModuleID());
			r.set("MODULE_ID",cf.getModuleID());
			String ispublic = cf.getIsPublic();
			if(ispublic != null && ispublic.equals("private")){
				r.set("IS_PUBLIC",new Boolean(false));
			}
			else{
				r.set("IS_PUBLIC",new Boolean(true));//making the default as public
			}
			r.set("OWNERID",ownerId);
			r.set("DEPARTMENTID",departmentID);
			saveDO.addRow(r);
		}
		ArrayList criteria_details = crd.getCriteriaDetails();
		if(criteria_details != null && criteria_details.size() > 0)
		{
			CriteriaDetails cd = null;
			Row row5 = null;
			Long criteriaID = null;
			for(int i=0;i<criteria_details.size();i++){
				cd = (CriteriaDetails)criteria_details.get(i);
				if(cd != null)//just to avoid null object
				{
					criteriaID = new Long(cd.criteriaID);
					row5 = new Row("CustomFilter_CritCols");
					// Each criteria row takes its FILTERID from the header row r, which ties it to
					// the header saved in the same DataObject.
					row5.set("FILTERID",r.get("FILTERID"));
					row5.set("COLUMN_ID",cd.columnID);
					row5.set("CRITERIA_ID",criteriaID);
					// Values for criterion IDs 20 through 25 are stored as epoch-millisecond text
					// from getLongValue, so a blank or unparsable date is stored as "-1".
					if(criteriaID.longValue()>=20 && criteriaID.longValue() <=25 ){
						row5.set("VALUE",getLongValue(cd.value));
					}else{
						row5.set("VALUE",cd.value);
					}
					row5.set("MATCH_TYPE",cd.matchType);
					saveDO.addRow(row5);
				} 
			}
		}
		DataObject dobj = null;
		// update is used for an existing filter and add for a new one; the call made must match
		// how saveDO was assembled above.
		if(filterID != null){
			dobj = ResourcesUtil.getInstance().getPersistenceRemote().update(saveDO);
		}
		else{
			dobj = ResourcesUtil.getInstance().getPersistenceRemote().add(saveDO);
		}
		if(!dobj.isEmpty() && dobj.containsTable("CustomFilter_Details"))
		{
			filterID1 = (Long)dobj.getFirstValue("CustomFilter_Details","FILTERID");
		}
		return (filterID1);
	}
	/**
	 * Turns a yyyy-MM-dd string into milliseconds since the epoch at local midnight, returned as
	 * text. Null, blank or unparsable input gives "-1" instead of an exception; for example, "abc"
	 * returns "-1".
	 */
	private String getLongValue(String dateString) throws Exception{
		String longValue="-1";
		try {
			if(dateString==null || dateString.trim().equals("")){
				return longValue;
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			return new Long(format.parse(dateString).getTime()).toString();

		} catch (Exception e) {
			longValue="-1";
			System.out.println("Error : "+e.getMessage());
			return longValue;
		}
	
	}
	
	
	/**
	 * Runs the query through the CustomViewManager and returns its table model, which the list
	 * page renders.
	 */
	private CVTableModel getCVModel(SelectQuery sqImpl) throws Exception{
		CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest (sqImpl));
		logger.log(Level.FINEST, "ViewData : {0}", viewData);
		CVTableModel model  = (CVTableModel) viewData.getModel();
		logger.log(Level.FINEST, "View Datamodel : {0}", model);
		return model;
	}
	

	/**
	 * Loads a filter's header together with its criteria and query-link rows in one query. The
	 * left joins keep the header even when it has neither, which is why callers test containsTable
	 * for each part. A non-numeric filterID throws NumberFormatException.
	 */
	public DataObject getEditDO(String filterID) throws Exception
	{
		  SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomFilter_Details"));
		  Join j = new Join(new Table("CustomFilter_Details"),new Table("CustomFilter_CritCols"),new String[]{"FILTERID"},new String[]{"FILTERID"},Join.LEFT_JOIN);
		  sql.addJoin(j);
		  Join j1 = new Join(new Table("CustomFilter_Details"),new Table("CustomFilter_SQL"),new String[]{"FILTERID"},new String[]{"FILTERID"},Join.LEFT_JOIN);
		  sql.addJoin(j1);
		  sql.addSelectColumn(new Column("CustomFilter_Details","*"));
		  sql.addSelectColumn(new Column("CustomFilter_CritCols","*"));
		  sql.addSelectColumn(new Column("CustomFilter_SQL","*"));
		  Criteria crit = new Criteria(new Column("CustomFilter_Details","FILTERID"),new Long(filterID),QueryConstants.EQUAL);
		  sql.setCriteria(crit);
		  DataObject do1 =  ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		  return do1;
	}
	
	/**
	 * Rebuilds CriteriaDetails for a stored filter, including localized column and criterion names
	 * for display. The inner joins drop any criteria row whose COLUMN_ID or CRITERIA_ID has no row
	 * in ReportColumnDetails or ReportCriteria. A filter with no matching rows yields an empty
	 * Vector.
	 */
	public static Vector getCriteriaFrom(Long ownerId, String filterId,Locale loc) throws Exception{

		Vector v = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomFilter_CritCols"));

		String[] bs = { "CRITERIA_ID" };
		String[] rf = { "CRITERIA_ID" };
		Join join1 = new Join("CustomFilter_CritCols", "ReportCriteria", bs, rf, Join.INNER_JOIN);
		sql.addJoin(join1);

		String[] bs1 = { "COLUMN_ID" };
		String[] rf1 = { "COLUMN_ID" };
		Join join2 = new Join("CustomFilter_CritCols", "ReportColumnDetails", bs1, rf1, Join.INNER_JOIN);
		sql.addJoin(join2);


		Column column1 = new Column("CustomFilter_CritCols", "FILTERID");
		Criteria cri = new Criteria(column1, filterId, QueryConstants.EQUAL);

		sql.setCriteria(cri);

		sql.addSelectColumn(new Column("CustomFilter_CritCols","*"));
		sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
		sql.addSelectColumn(new Column("ReportColumnDetails", "DISPLAY_NAME"));
		sql.addSelectColumn(new Column("ReportCriteria", "CRITERIA_ID"));
		sql.addSelectColumn(new Column("ReportCriteria", "CRITERIA_NAME"));
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

		if(dObject.containsTable("CustomFilter_CritCols"))
		{
			SDResourceBundle bnd = new SDResourceBundle(loc);
			Iterator it = dObject.getRows("CustomFilter_CritCols");
			CriteriaDetails cd = null;
			String col_id = null;
			String cri_id = null;
			Column col = null;
			Criteria c = null;
			String col_name = null;
			String crit_name = null;

			while(it.hasNext()){
				Row userRow = (Row)it.next();
				cd = new CriteriaDetails();
				col_id = userRow.get("COLUMN_ID").toString();
				cri_id = userRow.get("CRITERIA_ID").toString();
				cd.matchType = userRow.get("MATCH_TYPE").toString();
				cd.value = userRow.get("VALUE").toString();
				cd.columnID = new Long(userRow.get("COLUMN_ID").toString());
				cd.criteriaID = userRow.get("CRITERIA_ID").toString();
				col = new Column("ReportColumnDetails","COLUMN_ID");
				c = new Criteria(col,col_id,QueryConstants.EQUAL);

				// Names are found by ID within the already fetched DataObject rather than by
				// another query.
				Iterator it1 = dObject.getRows("ReportColumnDetails",c);

				if(it1.hasNext()){
					Row userRow1 = ((Row)it1.next());
					col_name = userRow1.get("DISPLAY_NAME").toString();
					// If the resource bundle lookup throws, the stored key itself is shown as the
					// name.
					try{
						cd.columnName = bnd.getString(col_name);
					}catch(Exception e){
						cd.columnName = col_name;
					}
				}
				col = new Column("ReportCriteria","CRITERIA_ID");
				c = new Criteria(col,cri_id,QueryConstants.EQUAL);

				Iterator it2 = dObject.getRows("ReportCriteria",c);
				if(it2.hasNext())
				{
					Row userRow1 = ((Row)it2.next());
					crit_name = userRow1.get("CRITERIA_NAME").toString();
					try{
						cd.criteriaName = bnd.getString(crit_name);
					}catch(Exception e){
						cd.criteriaName = crit_name;
					}
				}
				v.add(cd);
			}
		}
		return v;
	}
	/**
	 * Removes only the criteria rows and the CustomFilter_SQL link, leaving the header so that its
	 * FILTERID can be reused by saveFilter in the update flow. The SelectQuery rows referenced by
	 * the old link are not deleted here.
	 */
	public void deleteFilterEntries(String filterID) throws Exception
	{
		DataObject dObj = getEditDO(filterID);
		if(dObj.containsTable("CustomFilter_CritCols")){
			Criteria crit = new Criteria(new Column("CustomFilter_CritCols","FILTERID"),filterID,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			System.out.println("CustomFilter_CritCols deleted");
		}
		if(dObj.containsTable("CustomFilter_SQL")){
			Criteria crit = new Criteria(new Column("CustomFilter_SQL","FILTERID"),filterID,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			System.out.println("CustomFilter_SQL deleted");
		}
	}
	
	/**
	 * Builds but does not run the list query. Left joins keep filters whose module or owner row is
	 * missing, the results are sorted by FILTER_NAME, and the caller's criteria decide which
	 * filters appear.
	 */
	public SelectQuery getAllFilters(Criteria criteria) throws Exception
	{
		SelectQueryImpl sql1 = new SelectQueryImpl(new Table("CustomFilter_Details"));
		sql1.addSelectColumn(new Column("CustomFilter_Details","FILTERID"));
		sql1.addSelectColumn(new Column("CustomFilter_Details","FILTER_NAME"));
		sql1.addSelectColumn(new Column("CustomFilter_Details","IS_PUBLIC"));
		sql1.addSelectColumn(new Column("CustomFilter_Details","OWNERID"));
		sql1.addSelectColumn(new Column("Report_Modules","MODULE_ID"));
		sql1.addSelectColumn(new Column("Report_Modules","MODULE_NAME"));
		sql1.addSelectColumn(new Column("AaaUser","USER_ID"));
		sql1.addSelectColumn(new Column("AaaUser","FIRST_NAME"));
		Join join = new Join("CustomFilter_Details","Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN);
		sql1.addJoin(join);
		Join join1 = new Join("CustomFilter_Details","AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		sql1.addJoin(join1);
		SortColumn sc = new SortColumn(new Column("CustomFilter_Details", "FILTER_NAME"), true);
		sql1.addSortColumn(sc);
		sql1.setRange(new Range(1, 0));
		sql1.setCriteria(criteria);
		return sql1;
	}
	
	/**
	 * Saves a filter end to end. It builds the query from the form through CoreReportDesigner,
	 * stores the filter with saveFilter, persists the query and links its QUERYID in
	 * CustomFilter_SQL, and then updates the view order. type true marks a new filter, whose view
	 * is appended to the users' orders; false marks an update, which only renames the filter's
	 * existing order entries.
	 */
	private void createCVSQL(HttpServletRequest request,CustomFilterForm cf,boolean type) throws Exception{
		
		Locale locale=ResourcesUtil.getInstance().getLocale(request);
		Long ownerId = (Long) request.getSession().getAttribute("userID");
		String mid = cf.getModuleID().toString();
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		String viewStr="";
		// Module 13 stores filters with no department, and its view names start with AllBU_;
		// saveManageViews skips those six characters when parsing.
		if("13".equals(mid)){
			departmentID=null;
			viewStr="AllBU_";
		}
		String id = cf.getFilterID();
		// User report properties are cleared before the designer is built, so values left from an
		// earlier report do not leak into this query.
		ReportUtil.getInstance().clearUserProperties(ownerId);
		CoreReportDesigner crd = new CoreReportDesigner(ownerId);
		crd.setModuleID(new Long(mid));
		Long column_ids[] = matchColumnIds(request,mid);
		crd.setDisplayColumnList(column_ids);
		ArrayList vv = getCriteriaColumns(cf);
		crd.setCriteriaDetails(vv);
		crd.setPreDateFilterType("customized");
		// getQuery returns a map, and only its select_query_object entry is used as the stored
		// query.
		SelectQuery sql = (SelectQuery)crd.getQuery(locale,true).get("select_query_object");
		System.out.println("***********************sql >>>>>>> "+sql );
		

		Long filterID1 = null;
		if(id != null){
			filterID1 = saveFilter(crd,ownerId, cf, new Long(id),departmentID);//just saving the filter into the database
			if(cf.getIsPublic()!=null && "private".equals(cf.getIsPublic())){//filter is private now: drop the other users' order entries for it
				// The owner is read from the stored row rather than the session because an SDAdmin
				// may edit someone else's public filter. Excluding the real owner keeps their own
				// order entry when other users' entries are removed.
				Long ownerID=(Long)DBUtilities.getInstance().getResultObject("CustomFilter_Details", new Criteria(Column.getColumn("CustomFilter_Details", "FILTERID"),filterID1,QueryConstants.EQUAL),"OWNERID");
				deleteCustomFilterReOrder(filterID1, ownerID,new Long(mid),departmentID);
			}
		}
		else
			filterID1 = saveFilter(crd,ownerId, cf, null,departmentID);
		

		if(filterID1 != null)
		{

			// The built SelectQuery is stored as rows, and the generated QUERYID becomes both the
			// link to the filter and part of its view name.
			DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			QueryUtil.addSelectQueryIntoDO(sql, dataObject);
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().add(dataObject);
			Row aRow = dObj.getRow("SelectQuery");
			Long queryId = (Long) aRow.get("QUERYID");

			DataObject do1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row r1 = new Row("CustomFilter_SQL");
			r1.set("FILTERID",filterID1);
			r1.set("QUERYID",queryId);
			do1.addRow(r1);
			do1 = ResourcesUtil.getInstance().getPersistenceRemote().add(do1);
			// For example, QUERYID 4021 gives AllBU_4021_MyView in module 13 and 4021_MyView
			// elsewhere. Existing order rows for this FILTERID are renamed because an update
			// produces a new QUERYID.
			String reOrderViewName=viewStr+queryId+"_MyView";
			DBUtilities.getInstance().updateColumnStatus("CustomFilter_Order", "VIEWNAME", reOrderViewName, new Criteria(Column.getColumn("CustomFilter_Order","FILTERID"), filterID1, QueryConstants.EQUAL));

			if(type){//new filter: append it to the users' view order
				boolean isPublic=true;
				Criteria crit=null;
				String isPrivate=cf.getIsPublic();
				Long[] ownerIds=null;
				// A private filter is appended only to the current user's order; a public one is
				// appended for every user who already has order rows in this department and
				// module.
				if(isPrivate!=null && isPrivate.equals("private")){
					ownerIds=new Long[0];
					isPublic=false;
				}else{
					ownerIds=getReOrderSupportRepIDs(departmentID,cf.getModuleID());
				}
				Table tab=Table.getTable("CustomFilter_Order");
				SelectQueryImpl seqImpl = new SelectQueryImpl(tab);
				// Rows are sorted on LEVEL, and the first matching row per user supplies the level
				// the new view is placed after.
				SortColumn sor = new SortColumn(Column.getColumn("CustomFilter_Order", "LEVEL"), false);
				seqImpl.addSortColumn(sor);
				seqImpl.addSelectColumn(Column.getColumn("CustomFilter_Order", "*"));
				Criteria deptCrit = new Criteria(new Column("CustomFilter_Order","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				Criteria moduleCrit = new Criteria(new Column("CustomFilter_Order","MODULE_ID"),cf.getModuleID(),QueryConstants.EQUAL);
				if(!isPublic){//private filter: only the current user's order entries
					Criteria userCrit = new Criteria(new Column("CustomFilter_Order","USERID"),ownerId,QueryConstants.EQUAL);
					crit = deptCrit.and(moduleCrit).and(userCrit);
				}
				else{
					crit = deptCrit.and(moduleCrit);
				}
				seqImpl.setCriteria(crit);
				DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(seqImpl);
				// If nobody has order rows yet, nothing is appended and users keep the default
				// view order.
				if(dobj!=null && !dobj.isEmpty()){
					if(ownerIds.length>0){
						for(int i=0;i<ownerIds.length;i++){
							boolean isAdd=false;
							Long levelVal=null;
							// Each ID in ownerIds came from rows with the same department and
							// module criteria as this query, so a row exists for it. For example,
							// a user whose top row is at level 4 gets the new view at level 5.
							Row reorderRow=dobj.getRow("CustomFilter_Order",new Criteria(new Column("CustomFilter_Order", "USERID"), ownerIds[i], QueryConstants.EQUAL));
							String viewName=(String)reorderRow.get("VIEWNAME");
							System.out.println("viewName::::::::::"+viewName);
							// A user whose top row has a blank VIEWNAME gets no entry for the new
							// view.
							if(viewName!=null && !viewName.trim().equals("")){//place the new view after the user's highest level
								isAdd=true;
								levelVal=(Long)reorderRow.get("LEVEL");
								levelVal=levelVal+1;
							}
							if(isAdd){
								addCustomFilterOrder(ownerIds[i], cf.getModuleID(), reOrderViewName, filterID1, levelVal,departmentID);
							}
						}
					}else{
						boolean isAdd=false;
						Long levelVal=null;
						// In the private case the query was limited to the current user, so the
						// first row is that user's top-level entry.
						Row reorderRow=dobj.getFirstRow("CustomFilter_Order");
						String viewName=(String)reorderRow.get("VIEWNAME");
						System.out.println("viewName::::::::::"+viewName);
						if(viewName!=null && !viewName.trim().equals("")){//place the new view after the highest level
							isAdd=true;
							levelVal=(Long)reorderRow.get("LEVEL");
							levelVal=levelVal+1;
						}
						if(isAdd){
							addCustomFilterOrder(ownerId, cf.getModuleID(), reOrderViewName, filterID1, levelVal,departmentID);
						}
					}
				}
			}
		}
	}
	/**
	 * An owner may edit their own filter. Anyone else needs a public filter and SDAdmin
	 * permission. A missing filter is not editable. For example, admin user 3 may edit owner 5's
	 * public filter but not owner 5's private one.
	 */
	private boolean isFilterEditable(HttpServletRequest request,String filterID,Long userID) throws Exception{
		DataObject dObj = getEditDO(filterID);
		if(!dObj.containsTable("CustomFilter_Details")){
			return false;
		}
		Row r = dObj.getFirstRow("CustomFilter_Details");
		if(userID != null && userID.equals(r.get("OWNERID"))){
			return true;
		}
		return Boolean.TRUE.equals(r.get("IS_PUBLIC")) && SDAuthorizationUtil.getInstance().isUserPermitted(request,"SDAdmin");
	}
	/**
	 * Re-adds the snapshot taken before the delete in execute by copying six columns into fresh
	 * rows. A null snapshot or one without order rows does nothing.
	 */
	private void restoreManageViews(DataObject oldDO) throws Exception{
		if(oldDO == null || !oldDO.containsTable("CustomFilter_Order")){
			return;
		}
		DataObject restoreDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Iterator it = oldDO.getRows("CustomFilter_Order");
		while(it.hasNext()){
			Row old = (Row)it.next();
			Row r = new Row("CustomFilter_Order");
			r.set("USERID",old.get("USERID"));
			r.set("MODULE_ID",old.get("MODULE_ID"));
			r.set("VIEWNAME",old.get("VIEWNAME"));
			r.set("FILTERID",old.get("FILTERID"));
			r.set("LEVEL",old.get("LEVEL"));
			r.set("DEPARTMENTID",old.get("DEPARTMENTID"));
			restoreDO.addRow(r);
		}
		ResourcesUtil.getInstance().getPersistenceRemote().add(restoreDO);
	}
	/**
	 * Parses each element's string form as a Long, keeping order; an empty Vector gives an empty
	 * array, and a non-numeric element throws NumberFormatException.
	 */
	public Long[] makeLongArray(Vector v) {
		int size=v.size();
		Long[] result=new Long[size];
		for (int i=0;i<v.size();i++){
			result[i]=new Long(v.elementAt(i).toString());
		}
		return result;
	}
	/**
	 * Writes one CustomFilter_Order row per view name in a single add, with LEVEL set to position
	 * plus one. Names with _MyView after their first character are custom views, and their
	 * FILTERID is looked up through the QUERYID embedded in the name; other names keep a null
	 * FILTERID. Any exception is logged and reported as false so that the caller restores the old
	 * rows.
	 */
	public boolean saveManageViews(String[] mvArray,Long userId,Long moduleID,Long departmentID) throws Exception
	{
		boolean isDataSaved=false;
		try{
			DataObject mvDO=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			for(int i=0;i<mvArray.length;i++){
				String viewName=mvArray[i];
				Long filterID=null;
				if(viewName!=null && viewName.indexOf("_MyView")>0){
					int ind=0;
					// For module 13 the first six characters, the AllBU_ prefix, are skipped. For
					// example, AllBU_4021_MyView yields the query ID 4021, and 4021_MyView in
					// another module yields the same.
					if(moduleID.equals(13l)){
						ind=6;
					}
					String queryID=viewName.substring(ind,viewName.indexOf("_MyView"));
					filterID=(Long)DBUtilities.getInstance().getResultObject("CustomFilter_SQL", new Criteria(Column.getColumn("CustomFilter_SQL","QUERYID"), new Long(queryID), QueryConstants.EQUAL), "FILTERID");
				}
				Row mvlist =  new Row("CustomFilter_Order");
				mvlist.set("USERID",userId);
				mvlist.set("MODULE_ID",moduleID);
				mvlist.set("VIEWNAME",viewName);
				mvlist.set("FILTERID",filterID);
				mvlist.set("LEVEL",new Long(i+1));
				mvlist.set("DEPARTMENTID",departmentID);
				mvDO.addRow(mvlist);
			}
			mvDO=ResourcesUtil.getInstance().getPersistenceRemote().add(mvDO);
			isDataSaved=true;
		}catch(Exception e){
			logger.log(Level.SEVERE, " Exception while saving Managed Views Details  ", e);
		}
		return isDataSaved;
	}
	/**
	 * Returns the distinct USERIDs that have order rows for this department and module, grouped by
	 * user, in the row order of the model. A null model gives an empty array.
	 */
	public Long[] getReOrderSupportRepIDs(Long departmentID,Long mid) throws Exception {
		SelectQueryImpl seqImpl = new SelectQueryImpl(Table.getTable("CustomFilter_Order"));
		Column col1=Column.getColumn("CustomFilter_Order", "USERID");
		seqImpl.addSelectColumn(col1);
		// The grouped query counts rows per user; only the user column at index 0 is read back
		// below.
		Column col2=Column.getColumn("CustomFilter_Order", "CUSTOMFILTER_ORDERID").count();
		col2.setColumnName("Count");
		seqImpl.addSelectColumn(col2);
		Criteria deptCrit=new Criteria(new Column("CustomFilter_Order","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		Criteria moduleCrit = new Criteria(new Column("CustomFilter_Order","MODULE_ID"),mid,QueryConstants.EQUAL);
		Criteria crit=deptCrit.and(moduleCrit);
		seqImpl.setCriteria(crit);
		List sList = new ArrayList(1);
	    sList.add(col1);
	    GroupByClause sGBC = new GroupByClause(sList);
	    seqImpl.setGroupByClause(sGBC);
		CVTableModelImpl supportRepModel =(CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(seqImpl);
		logger.log(Level.INFO, " supportRepModel::: " + supportRepModel);
		Long[] ownerIds;
		if(supportRepModel!=null){
		int count=supportRepModel.getRowCount();
		logger.log(Level.INFO, " count::: " + count);
		ownerIds = new Long[count];
		if(count>0){
		for(int i=0;i<count;i++){
			 Long ownerId=(Long)supportRepModel.getValueAt(i,0);
			 logger.log(Level.INFO, " ownerId::: " + ownerId);
			 ownerIds[i]=ownerId;	
		}
		}
		}else{
			ownerIds=new Long[0];
		}
		return ownerIds;
	}
	/**
	 * Inserts a single order row for one user; the caller computes the level, since nothing here
	 * checks for an existing entry at that level.
	 */
	public void addCustomFilterOrder(Long ownerId,Long mid,String viewName,Long filterID,Long levelVal,Long departmentID) throws Exception {
			DataObject mvDO=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row mvlist =  new Row("CustomFilter_Order");
			mvlist.set("USERID",ownerId);
			mvlist.set("MODULE_ID",mid);
			mvlist.set("VIEWNAME",viewName);
			mvlist.set("FILTERID",filterID);
			mvlist.set("LEVEL",levelVal);
			mvlist.set("DEPARTMENTID",departmentID);
			mvDO.addRow(mvlist);
			mvDO=ResourcesUtil.getInstance().getPersistenceRemote().add(mvDO);
	}
	/**
	 * Deletes this filter's order rows in the given department and module for every user except
	 * ownerId, leaving the owner's entry in place when a filter becomes private.
	 */
	public void deleteCustomFilterReOrder(Long filterID, Long ownerId,Long mid,Long departmentID) throws Exception {
		Criteria deptCrit=new Criteria(new Column("CustomFilter_Order","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		Criteria moduleCrit = new Criteria(new Column("CustomFilter_Order","MODULE_ID"),mid,QueryConstants.EQUAL);
		Criteria userCrit = new Criteria(new Column("CustomFilter_Order","USERID"),ownerId,QueryConstants.NOT_EQUAL);
		Criteria filtCrit = new Criteria(new Column("CustomFilter_Order","FILTERID"),filterID,QueryConstants.EQUAL);
		Criteria delCrit = deptCrit.and(moduleCrit).and(userCrit).and(filtCrit);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(delCrit);
	}
}
