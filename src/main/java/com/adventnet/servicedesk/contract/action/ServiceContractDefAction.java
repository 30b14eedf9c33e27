/*
 * Handles the service contract screens as one Struts action. The action parameter selects a
 * partial sub-request: the service picker, support plan details, renewal details, or deleting a
 * renewal link. Otherwise the submitted form or the mode parameter selects adding, renewing,
 * updating, editing, viewing, printing or starting a contract. A contract is one ServiceCTR row
 * with one or more ServiceCTRInfo periods, linked through ServiceCTR_Ref; services, products, rate
 * costs and escalation users hang off each period. Every write first runs the overlap checks, then
 * saves in a user transaction, then calls changeContractStatus. Reads fill request attributes such
 * as COProp, supPlanHash and RenewPROP for the forwarded page.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.contract.form.ServiceContractDefForm;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts 1 keeps a single Action instance for all requests, so the fields below are shared by
 * concurrent requests. execute reassigns three of them on every call, but not ctrUtil or strUtil.
 */
public final class ServiceContractDefAction extends Action {

	private static Logger logger = Logger.getLogger(ServiceContractDefAction.class.getName());

	/**
	 * Handle for direct queries and deletes. It is set here and again at the start of each
	 * execute.
	 */
	private PersistenceRemote persistenceRemote = null;
	/**
	 * Used for single-column lookups through getResultObject and for the status column update in
	 * changeContractStatus.
	 */
	private DBUtilities dbUtil = null;
	/**
	 * Contract helper that supplies current period ids, service names, cost DataObjects and status
	 * ids. Unlike the other handles, only the constructor sets it.
	 */
	private ServiceContractUtil ctrUtil =  null;
	private ServiceDeskUtil sdUtil = null;
	/**
	 * Splits comma-separated form values into Vectors. The (String) casts on their elements in
	 * this class expect those elements to be Strings.
	 */
	private final StringUtil strUtil = new StringUtil();

	/**
	 * Any failure to obtain the singletons is rethrown, so the action cannot be created without
	 * them.
	 */
	public ServiceContractDefAction() throws Exception {
		try {
			persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
			dbUtil = DBUtilities.getInstance();
			sdUtil = ServiceDeskUtil.getInstance();
			ctrUtil = ServiceContractUtil.getInstance();
		}catch (Exception ex) {
			throw ex;
		}
	}

	// --------------------------------------------------------- Public Methods

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it). Return an <code>ActionForward</code> instance
	 * describing where and how control should be forwarded, or <code>null</code> if the response has already been
	 * completed.
	 *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The ActionForm bean for this request (if any).
	 * @param request The HTTP request we are processing.
	 * @param response The HTTP response we are creating.
	 */
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Set before any dispatch, so every forward below sees the tab title, including the early
		// returns.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contracts"));
		persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
		dbUtil = DBUtilities.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		logger.log(Level.INFO, "Inside ServiceContractDefAction.......... ");
		request.setAttribute("searchModule", "Contract");
		// Recognised values are handled by the if chain below. Any other value, or none, and
		// getSupportType after its no-op branch, continue to the form-driven contract handling
		// further down.
		String action = request.getParameter("action");
                // Both ids are read once here and reused by the sub-actions and the form flow.
                Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                Long userID = sdUtil.getLoggedInUserID(request);
        // Both sub-actions parse the same query values and render the same supportServicePage.
        if ("addservice".equals(action) || "getCheckedServices".equals(action)) {
            String serviceName = null;
            String description = null;
            String checkedService = null;
            // The raw query string is split on & and each pair is matched by prefix, so any
            // parameter whose name merely starts with name, desc or checkedService is also picked
            // up. When there is no query string, the array is empty and all three values stay
            // null.
            String[] serviceNameEN = request.getQueryString() != null ? request.getQueryString().split("&") : new String[0];
            for (int count = 0; count < serviceNameEN.length; count++) {
                if (serviceNameEN[count].startsWith("name")) {
                    // A split limit of 2 keeps any = inside the value. For a bare name= the
                    // service name becomes an empty string, not null.
                    serviceName = URLDecoder.decode(serviceNameEN[count].split("=", 2)[1], "UTF-8");
                } else if (serviceNameEN[count].startsWith("desc")) {
                    try {
                        // For a bare desc= the plain split returns a single element. Index 1 then
                        // throws, and the catch leaves description null.
                        description = URLDecoder.decode(serviceNameEN[count].split("=")[1], "UTF-8");
                    } catch (Exception e) {
                        logger.log(Level.INFO, " The ServiceDescription is null : ");
                    }
                } else if (serviceNameEN[count].startsWith("checkedService")) {
                    try {
                        checkedService = URLDecoder.decode(serviceNameEN[count].split("=")[1], "UTF-8");
                        logger.log(Level.INFO, " The checkedService is : " + checkedService);
                    } catch (Exception e) {
                        logger.log(Level.INFO, " The checkedService is null : ");
                    }
                }
            }
            // Only getCheckedServices reads supPlanId.
            String supPlanId = request.getParameter("supPlanId");
            if ("addservice".equals(action)) {
                try {
                    if (serviceName != null) {
                        // The new ServiceDefinition row belongs to the user's department. Its
                        // generated SERVICEID is appended so the new service shows as checked:
                        // checkedService 3,7 plus new id 12 becomes 3,7,12. When
                        // addSupportPlanService returns null, getFirstValue throws and the catch
                        // below adds the failure message.
                        DataObject dob = addSupportPlanService(serviceName, description, departmentID);
                        Long id = (Long) dob.getFirstValue("ServiceDefinition", "SERVICEID");
                        checkedService = (checkedService != null) ? (checkedService + "," + id) : (id.toString());
                        // After the assignment above checkedService is never null, so the
                        // attribute is always set on this path.
                        if (checkedService != null) {
                            request.setAttribute("checkedService", checkedService);
                            logger.log(Level.INFO, " The checkedService in set is : " + checkedService);
                        }
                    }
                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.editsupportplan.failure.defaulterror"), true);
                    logger.log(Level.SEVERE, " Exception while trying to add support plan service : ", e);
                }
            } else if ("getCheckedServices".equals(action)) {
                // Preselects the services already linked to the plan. supPlanId must be numeric,
                // otherwise new Long throws out of execute. A plan with no services leaves the
                // attribute unset.
                String checkedList = getCheckedServiceList(new Long(supPlanId));
                logger.log(Level.INFO, "The Checked List is " + checkedList);
                if (checkedList != null) {
                    request.setAttribute("checkedService", checkedList);
                }
            }

            try {

                // Whichever sub-action ran, the page needs the full service map for the
                // department. A failure here only adds a message, and the page is still forwarded.
                Hashtable supportPlanServices = ctrUtil.getServicesMap(departmentID);
                logger.log(Level.INFO,"supportPlanServices Inside the Action is  :" + supportPlanServices );
                request.setAttribute("supportServices", supportPlanServices);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching Support Plan Services :" + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
            }
            return (mapping.findForward("supportServicePage"));
        } else if ("getSupportPlanDetails".equals(action)) {
            // Builds supPlanHash for one plan. The plan dropdown and the SLA list are set whether
            // or not supPlanId is present, and the SLA step parses supPlanId again.
            String supPlanId = request.getParameter("supPlanId");
            if(supPlanId != null){
                request.setAttribute("supPlanId",new Long(supPlanId));
                // One query reads the plan, its type name, its cost per rate type and the rate
                // type names. Every join is a left join, so a plan with no type or no costs still
                // returns its own row.
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("SupportPlanDefinition"));
                String[] joinCol11 ={"SUPPORTPLANTYPEID"};
                String[] joinCol12 ={"SUPPORTPLANTYPEID"};
                Join  join1 = new Join("SupportPlanDefinition", "SupportPlanTypeDefinition", joinCol11, joinCol12, Join.LEFT_JOIN);
                sqi.addJoin(join1);
                String[] joinCol21 ={"SUPPORTPLAN_ID"};
                String[] joinCol22 ={"SUPPORTPLAN_ID"};
                Join  join2 = new Join("SupportPlanDefinition", "SupportPlan_Cost", joinCol21, joinCol22, Join.LEFT_JOIN);
                sqi.addJoin(join2);
                String[] joinCol31 ={"RATETYPEID"};
                String[] joinCol32 ={"RATETYPEID"};
                Join  join3 = new Join("SupportPlan_Cost", "RateTypeDefinition", joinCol31, joinCol32, Join.LEFT_JOIN);
                sqi.addJoin(join3);
                sqi.addSelectColumn(Column.getColumn("SupportPlanDefinition", "*"));
                sqi.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"));
                sqi.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME"));
                sqi.addSelectColumn(Column.getColumn("SupportPlan_Cost", "*"));
                sqi.addSelectColumn(Column.getColumn("RateTypeDefinition", "RATETYPEID"));
                sqi.addSelectColumn(Column.getColumn("RateTypeDefinition", "RATETYPENAME"));
                // Rows come back sorted by rate type name. The LinkedHashMap built below keeps the
                // order in which getRows returns them.
                SortColumn sc = new SortColumn(Column.getColumn("RateTypeDefinition", "RATETYPENAME"),true);
                sqi.addSortColumn(sc);
                sqi.setCriteria(new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"),new Long(supPlanId),QueryConstants.EQUAL));
                LinkedHashMap supPlanHash = new LinkedHashMap();
                DataObject splanDO = persistenceRemote.get(sqi);
                if(!splanDO.isEmpty() && splanDO.containsTable("SupportPlanDefinition")){
                    // NOOFHOURS holds milliseconds and is turned into hours and minutes below.
                    // NOOFINCIDENTS and TOTALCOST are passed through unchanged, including null.
                    Long noofHors = (Long)splanDO.getFirstValue("SupportPlanDefinition", "NOOFHOURS");
                    Long noofIncidents = (Long)splanDO.getFirstValue("SupportPlanDefinition", "NOOFINCIDENTS");
                    Double totalCost = (Double)splanDO.getFirstValue("SupportPlanDefinition", "TOTALCOST");
                    long hrstotal = 0;
                    long hrstotalmin = 0;
                    if(noofHors != null) {
                        // Milliseconds are split into whole hours and leftover minutes, dropping
                        // seconds. 5400000 ms is 5400 s, then 90 min, giving 1 hour and 30
                        // minutes. A null value leaves both at zero.
                        long totalHrsInSec = noofHors / 1000;
                        hrstotalmin = totalHrsInSec / 60;
                        hrstotal = hrstotalmin / 60;
                        hrstotalmin = hrstotalmin % 60;
                    }
                    supPlanHash.put("NOOFHOURS", hrstotal);
                    supPlanHash.put("NOOFMINS", hrstotalmin);
                    supPlanHash.put("NOOFINCIDENTS", noofIncidents);
                    supPlanHash.put("TOTALCOST", totalCost);
                    if(splanDO.containsTable("SupportPlanTypeDefinition")){
                        String sTypeNmae = (String)splanDO.getFirstValue("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME");
                        supPlanHash.put("SUPPORTPLANTYPENAME", sTypeNmae);
                    }
                    if(splanDO.containsTable("SupportPlan_Cost")){
                        // Costs are packed as rateTypeID=cost pairs joined by &&, for example
                        // 1=25.5&&2=40.0. The edit form reads this same format, which
                        // getContractCost also builds in EditContract mode.
                        String supportPlanRates = "";
                        Iterator it = splanDO.getRows("SupportPlan_Cost");
                        boolean isFirst = true;
                        while (it.hasNext()) {
                            Row serviceRow = (Row)it.next();
                            Long rateTypeID = (Long)serviceRow.get("RATETYPEID");
                            Double cost = (Double)serviceRow.get("RATETYPECOST");
                            logger.log(Level.FINE, " rateTypeID : {0} ", rateTypeID);
                            // toPlainString keeps large values out of exponent form: a value of
                            // 1.0E7 is written as 10000000.
                            String str = rateTypeID+"="+ BigDecimal.valueOf(ServiceDeskUtil.getDouble2Dec(cost).doubleValue()).toPlainString();
                            if(!isFirst){
                                supportPlanRates = supportPlanRates+"&&";
                            }
                            isFirst = false;
                            supportPlanRates = supportPlanRates+str;
                        }
                        supPlanHash.put("supportPlanRates", supportPlanRates);
                    }
                    if(splanDO.containsTable("RateTypeDefinition")){
                        // Maps rate type id to display name for the cost inputs, in the order the
                        // rows were returned.
                        LinkedHashMap rateTypes = new LinkedHashMap();
                        Iterator it = splanDO.getRows("RateTypeDefinition");
                        while (it.hasNext()) {
                            Row rtRow = (Row)it.next();
                            Long rateTypeID = (Long)rtRow.get("RATETYPEID");
                            String rateTypeName = (String)rtRow.get("RATETYPENAME");
                            try {
								// The stored rate type name is tried as a resource key. When that
								// lookup throws, the stored text is kept as the display name.
								rateTypeName = ResourcesUtil.getInstance().getResourceBundle(request).getString(rateTypeName);
							} catch (Exception e) {
							}
                            rateTypes.put(rateTypeID, rateTypeName);
                        }
                        supPlanHash.put("rateTypes", rateTypes);
                    }
                }
                // Stored even when the plan was not found; the page then receives an empty map.
                request.setAttribute("supPlanHash",supPlanHash);
            }

            try {
                // Fills the plan dropdown from the department's support plans, as the main flow
                // does further down. On failure this branch forwards to customerPage instead.
                DataObject supportPlanDO = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
                Criteria crit = new Criteria(Column.getColumn("SupportPlanDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                Hashtable supportPlan = DBUtilities.getInstance().getKeyValueListAsHashtable("SupportPlanDefinition", null, crit, "SUPPORTPLAN_ID", "SUPPORTPLANNAME", supportPlanDO);
                logger.log(Level.INFO,"Printing SupportPlan :: " +supportPlan);
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getAsArrayList(supportPlan ,request ,"supportPlanArrayList" );
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching customer type :" + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
                return (mapping.findForward("customerPage"));
            }

            // Supplies the SLA list model for the chosen plan.
            setCVToRequestforSla(new Long(supPlanId), request);
            return (mapping.findForward("supportPlanPage"));
        } else if ("getRenewalDetails".equals(action)) {
            // Fills RenewPROP for one period. A missing or empty contractInfoID skips loading, and
            // the page is still forwarded.
            String contarctInfoStr = request.getParameter("contractInfoID");
            if (contarctInfoStr != null && !"".equals(contarctInfoStr)) {
                Long contarctInfoID = new Long(contarctInfoStr);
                setContractRenewalDetails(contarctInfoID, request);
            }
            return (mapping.findForward("contractRenewalPage"));
        } else if ("getSupportType".equals(action)) {
            // The value is read but not used, so this action continues into the default form
            // handling below.
            request.getParameter("supPlanId");
        } else if ("deleteContractRenewal".equals(action)) {
            // Partial request whose plain-text reply is success or exception. A missing id or any
            // thrown error gives exception.
            String contarctInfoStr = request.getParameter("contractInfoID");
            String value = "success";
            try {
                if (contarctInfoStr != null && !"".equals(contarctInfoStr)) {
                    Long contarctInfoID = new Long(contarctInfoStr);
                    // The delete criteria select only the ServiceCTR_Ref rows that carry this
                    // period id.
                    Criteria crit = new Criteria(Column.getColumn("ServiceCTR_Ref", "CONTRACTINFOID"), contarctInfoID, QueryConstants.EQUAL);
                    persistenceRemote.delete(crit);
                } else {
                    value = "exception";
                }
            } catch (Exception e) {
                value = "exception";
                logger.log(Level.SEVERE, "Exception while fetching customer type :" + e);
            }
            // The reply is written straight to the response. findForward(null) then leaves that
            // written response as the result.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return (mapping.findForward(null));
        }
        String contract_Mode = request.getParameter("mode");
        // The status views used by the list page are loaded unless mode is view. A failure here is
        // only logged.
        if (contract_Mode == null || !"view".equals(contract_Mode)) {
            try {
                setContractViews(request);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting the contract views :" + e);
            }
        }

				// The support plan dropdown is needed by every form path below. A database error
				// goes through AdminUtil's error-code handling with a default message; any other
				// error adds a generic message. Both forward to customerPage.
				try {
            DataObject supportPlanDO = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
            Criteria crit = new Criteria(Column.getColumn("SupportPlanDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            Hashtable supportPlan = DBUtilities.getInstance().getKeyValueListAsHashtable("SupportPlanDefinition", null, crit, "SUPPORTPLAN_ID", "SUPPORTPLANNAME", supportPlanDO);
            logger.log(Level.INFO,"Printing SupportPlan :: " +supportPlan);
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getAsArrayList(supportPlan ,request ,"supportPlanArrayList" );
        } catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"));
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while fetching customer type :" + dae);
            return (mapping.findForward("customerPage"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching customer type :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
            return (mapping.findForward("customerPage"));
        }
        try {
            // The department's service map for the contract form's service selection. A failure
            // adds a message but continues.
            Hashtable contractServices = ctrUtil.getServicesMap(departmentID);
            logger.log(Level.INFO, "contractServices :" + contractServices);
            request.setAttribute("contractServices", contractServices);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching Support Plan Services :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
        }
        try {
            logger.log(Level.INFO, " contractID is  " +  request.getParameter("contractID"));
            request.setAttribute("currency", sdUtil.getDefaultCurrency());
            ServiceContractDefForm f = (ServiceContractDefForm) form;
            // The current date is placed on the form for every form path.
            String curTimeStr = DateTime.dateString();
            logger.log(Level.FINE, " curTimeStr " + curTimeStr);
            f.setCurrentDate(curTimeStr);
            String mode = request.getParameter("mode");
            logger.log(Level.INFO, " mode " + mode);
            // When the page is opened from an account, the id parameter is an organization id. It
            // is resolved to a name and prefilled; a missing or non-numeric id throws into the
            // outer catch.
            String custID = request.getParameter("id");//Account ID;
            String moduleName = request.getParameter("frommodule");
            if ("account".equals(moduleName)) {
            	String acc_Name=ServiceDeskUtil.getInstance().getOrganizationName(Long.valueOf(custID));
                f.setCustomerID(custID);
                if (acc_Name != null) {
                    f.setCustomerName(acc_Name);
                }
            }
            // The form decides the path in this order: the update button, then the add button,
            // then mode editCO or renewCO, then a contractID parameter. Otherwise an empty
            // new-contract form is shown.
            if (f.getUpdateContract() != null) {
                logger.log(Level.INFO, " Update Contract ");
                Long contractID = new Long(f.getContractID());
                String selected = f.getSelected();
                Vector userVector = null;
                // The selected escalation user ids are parsed only so a failed save can redisplay
                // them.
                if (selected != null) {
                    userVector = strUtil.makeVector(selected, ",");
                }
                try {
                    // updateContract returns the contract id as text on success. It returns
                    // Exception when an overlap or lookup check failed and it has already added
                    // the failure message; the edit form is then rebuilt from the stored contract.
                    String value = updateContract(f, request);
                    if(value != null && "Exception".equals(value)){
                        request.setAttribute("ccID", contractID);
                        setContractInfoInForm(f,contractID,"editCO",request);
                        return (mapping.findForward("success"));
                    }
                    // setContractFormValues returns false when the contract is missing, cannot be
                    // loaded, or belongs to a department the session may not use. The list view is
                    // shown in that case.
                    if(!setContractFormValues(contractID, request)){
                        return (mapping.findForward("servicecontractListView"));
                    }
	                // The contract is placed in the recent items and its activities are loaded
	                // before the view page is shown.
	                sdUtil.updateRecentItemsList(contractID, "ServiceContract", request, departmentID);
                    getContractActivities(contractID,departmentID,request);
                    return (mapping.findForward("viewContract"));

                } catch (DataAccessException dae) {
                	// On a database error the user transaction is rolled back and the form lists
                	// are rebuilt. The error code is mapped to a contract message through the
                	// table below; codes not listed fall back to Default_Message. The form page is
                	// then shown again with cID set.
                	ServiceDeskUtil.rollback("Exception while rolling back transaction, update contract.");
                    logger.log(Level.SEVERE, " Excpetion while trying to update contract.", dae);
                    Hashtable dummyHash = getEditNotifyUsers(userVector);
                    ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
                    TreeMap allStatus = getAllContractStatus();
                    ServiceDeskUtil.getAsArrayListTM(allStatus, request, "statusArrayList");
                    request.setAttribute("cID", contractID);
                    Hashtable ht = new Hashtable();
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    ht.put("ER_DUP_ENTRY", bnd.getString("sdp.contracts.duplicatecont.message"));
                    ht.put("ER_NO_REFERENCED_ROW", bnd.getString("sdp.contracts.dependvalue.message"));
                    ht.put("ER_BAD_NULL_ERROR", bnd.getString("sdp.contracts.nullvalue.message"));
                    ht.put("Default_Message", bnd.getString("sdp.contracts.databaseexception"));
                    sdUtil.handleException(dae.getErrorCode(), request, ht);
                    return (mapping.findForward("success"));
                } catch (Exception e) {
                	// Any other failure rolls back, shows a generic update failure and forwards to
                	// viewContract with cID set.
                	ServiceDeskUtil.rollback("Exception while rolling back transaction, update contract.");
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.failure1");
                    logger.log(Level.SEVERE, message, e);
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                    Hashtable dummyHash = getEditNotifyUsers(userVector);
                    ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
                    TreeMap allStatus = getAllContractStatus();
                    ServiceDeskUtil.getAsArrayListTM(allStatus, request, "statusArrayList");
                    request.setAttribute("cID", contractID);
                    return (mapping.findForward("viewContract"));
                }
            } else if (f.getAddContract() != null) {
                logger.log(Level.INFO, " Add Contract ");
                // A contract needs the user's department. Without one nothing is saved and the
                // list view is shown with a failure message.
                if (departmentID == null) {
                logger.log(Level.SEVERE, "Department was not set for the user hence the Contract was not saved");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.servicecontract.addnew.failure.department.empty"), false);
                        return (mapping.findForward("servicecontractListView"));
                    }
                // The contract mode renewCO turns the add button into a renewal of the contract
                // named by the form's contractID.
                String ContractMode = f.getContractMode();
                logger.log(Level.INFO, " ContractMode " + ContractMode);
                String selected = f.getSelected();
                Vector userVector = strUtil.makeVector(selected, ",");
                String customerId = null;
                // A typed customer name is trimmed, passed through replaceTxtToHtml and handed to
                // CustomersUtil.addNewAccount. The ORG_ID of the returned AaaOrganization row
                // becomes the contract's customer.
                String customerName = f.getCustomerName();
                if(customerName != null && !customerName.equals("")){
                	customerName = customerName.trim();
                }
                if (customerName != null && !customerName.equals("")) {
                    Long customerID = null;
                    customerName = StringUtil.getInstance().replaceTxtToHtml(customerName);
                    DataObject accDetailsObject = CustomersUtil.getInstance().addNewAccount(customerName,request);
                    if (accDetailsObject != null && accDetailsObject.containsTable("AaaOrganization")) {
                        Row accRow = accDetailsObject.getFirstRow("AaaOrganization");
                        customerID = (Long) accRow.get("ORG_ID");
                    }
                    if(customerID != null){
                        customerId = customerID.toString();
                    }
                }
                // With no name, or no AaaOrganization row returned, customerId stays null. new
                // Long then throws NumberFormatException, which the outer catch turns into the
                // operation failure message and the list view.
                f.setCustomerID(customerId);
                request.setAttribute("customerID",new Long(customerId));
				String value = "success";
				try {
                    if (ContractMode != null && "renewCO".equals(ContractMode)) {
                        value = renewContract(f, request);
                    } else {
                        value = addContract(f, request);
                    }
                    // Exception means a date or product overlap check failed, and its message is
                    // already queued. For a renewal the form is refilled from the stored contract
                    // so the user can correct the dates.
                    if (value.equals("Exception")) {
                        if (ContractMode != null && "renewCO".equals(ContractMode)) {
                            String contractIDStr = f.getContractID();
                            setContractInfoInForm(f, new Long(contractIDStr), ContractMode, request);
                        }
                        return (mapping.findForward("success"));
                    }
                        
                    // Otherwise the value is the id of the contract just added or renewed.
                    Long contractID = new Long(value);
                    if (!setContractFormValues(contractID, request)) {
                        String addFail = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.failure23");
                        // If the saved contract cannot be displayed, the conAct.failure23 text is
                        // queued through addSuccessMessage and the list view is shown.
                        ServiceDeskUtil.addSuccessMessage(request, addFail);
                        return (mapping.findForward("servicecontractListView"));
                    }
	                sdUtil.updateRecentItemsList(contractID, "ServiceContract", request, departmentID);
                    getContractActivities(contractID,departmentID,request);
                    return (mapping.findForward("viewContract"));

                } catch (DataAccessException dae) {
                	// Handled like the update path: the transaction is rolled back, the lists are
                	// rebuilt, the error code is mapped and the form page is shown again, here
                	// without cID.
                	ServiceDeskUtil.rollback("Exception while rolling back transaction, add contract.");
                    logger.log(Level.SEVERE, " Excpetion while trying to add contract.", dae);
                    Hashtable dummyHash = getEditNotifyUsers(userVector);
                    ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
                    TreeMap allStatus = getAllContractStatus();
                    ServiceDeskUtil.getAsArrayListTM(allStatus, request, "statusArrayList");
                    Hashtable ht = new Hashtable();
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    ht.put("ER_DUP_ENTRY", bnd.getString("sdp.contracts.duplicatecont.message"));
                    ht.put("ER_NO_REFERENCED_ROW", bnd.getString("sdp.contracts.dependvalue.message"));
                    ht.put("ER_BAD_NULL_ERROR", bnd.getString("sdp.contracts.nullvalue.message"));
                    ht.put("Default_Message", bnd.getString("sdp.contracts.databaseexception"));
                    sdUtil.handleException(dae.getErrorCode(), request, ht);
                    return (mapping.findForward("success"));
                } catch (Exception e) {
                	// Any other add or renew failure rolls back and shows the add failure message
                	// on viewContract.
                	ServiceDeskUtil.rollback("Exception while rolling back transaction, add contract.");
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.addFailure");
                    logger.log(Level.SEVERE, message, e);
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                    Hashtable dummyHash = getEditNotifyUsers(userVector);
                    ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
                    TreeMap allStatus = getAllContractStatus();
                    ServiceDeskUtil.getAsArrayListTM(allStatus, request, "statusArrayList");
                    return (mapping.findForward("viewContract"));
                }
            } else if (mode != null && (mode.equals("editCO") || mode.equals("renewCO"))) {
            	// Editing and renewing both require the ModifyServiceContract permission. Without
            	// it this code adds no message and shows the list view.
            	if(!SDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyServiceContract")){
            		return (mapping.findForward("servicecontractListView"));
                }
                // contractID must be a number here, otherwise new Long throws into the outer
                // catch.
                Long contractID = new Long(request.getParameter("contractID"));
                logger.log(Level.INFO, " Edit Contract " + contractID);
                ServiceDeskUtil.getAsArrayListTM(getAllContractStatus(), request, "statusArrayList");
                try {
                    // A loading error is reported with the contract id appended. The form page is
                    // still shown with whatever fields were set before the failure.
                    setContractInfoInForm(f,contractID, mode, request);
                } catch (Exception e) {
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.retriveFailure");
                    message = message + contractID;
                    logger.log(Level.SEVERE, message, e);
                    ServiceDeskUtil.addFailureMessage(request, message, true);

                }
                return (mapping.findForward("success"));
            } else if (request.getParameter("contractID") != null && !request.getParameter("contractID").equals("")) {
                logger.log(Level.INFO, " View Contract and PrintPreview ");
                Long contractID = new Long(request.getParameter("contractID"));
                // A contract that cannot be shown is also removed from the user's recent items.
                if(!setContractFormValues(contractID, request)){
                    ServiceDeskUtil.getInstance().deleteFromRecentItems("ServiceContract", contractID, userID);
                    return (mapping.findForward("servicecontractListView"));
                }
                request.setAttribute("viewMode","viewMode");
                // The print preview uses the same COProp data but skips views, recent items and
                // activities.
                if (mode != null && mode.equals("printCO")) {
                    request.setAttribute("PrintPrev", "true");
                    return (mapping.findForward("contractPrintView"));
                }
            	try {
            		setContractViews(request);
	            } catch (Exception e) {
	                logger.log(Level.SEVERE, "Exception while getting the contract views :" + e);
	            }
                Long deptID = ServiceDeskUtil.getInstance().getDepartmentID(request);
                sdUtil.updateRecentItemsList(contractID, "ServiceContract", request, deptID);
                getContractActivities(contractID,deptID,request);
                return (mapping.findForward("viewContract"));
            } else {
                logger.log(Level.FINE, " New Contract is ");
                // A new contract starts with no escalation users, the status list, and today as
                // its from date.
                Hashtable dummyHash = new Hashtable();
                ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
                ServiceDeskUtil.getAsArrayListTM(getAllContractStatus(), request, "statusArrayList");
                String currDateStr = DateTime.dateString();
                logger.log(Level.FINE, " curTimeStr " + currDateStr);
                f.setFromDate(currDateStr);
                return (mapping.findForward("success"));
            }
        } catch (Exception e) {
            // Any failure not handled above, including bad numeric parameters, ends on the list
            // view with the operation failure message.
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.opFailure");
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
            e.printStackTrace();
            return (mapping.findForward("servicecontractListView"));
        }
    }
    
    /**
     * Loads the contract with the period id from ctrUtil.getCurrentContractInfoID and flattens it
     * into the COProp map for the view and print pages. It also sets the attachments, e-mail
     * notify users, SLA model and cID attributes. Returns true only when both the ServiceCTR and
     * ServiceCTRInfo rows are found and the department check passes. A missing contract or any
     * exception adds a failure message and returns false.
     */
    private boolean setContractFormValues(Long contractID, HttpServletRequest request) throws Exception {
        Hashtable coHash = new Hashtable();
        try {
            Long contractInfoID = ctrUtil.getCurrentContractInfoID(contractID);
            logger.log(Level.INFO, " contractInfoID " + contractInfoID);
            Criteria c = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));
            SelectQueryImpl sqi = getSCSelectQuery(c);
            DataObject editContractDO = persistenceRemote.get(sqi);
            logger.log(Level.FINE, " contractID " + contractID);
            logger.log(Level.FINE, " Criteria " + c);
            if (editContractDO.containsTable("ServiceCTR") && editContractDO.containsTable("ServiceCTRInfo")) {
                Row editContractRow = editContractDO.getFirstRow("ServiceCTR");
                Row editContractInfoRow = editContractDO.getFirstRow("ServiceCTRInfo");

                String fromDate = null;
                String toDate = "";
                String createdDate = null;

                String contractName = (String) editContractRow.get("CONTRACTNAME");
                String conNumber = (String) editContractRow.get("CONTRACTNUMBER");
                String description = (String) editContractRow.get("DESCRIPTION");
                Long customerID = (Long) editContractRow.get("CUSTOMER_ID");
                Long status = (Long) editContractRow.get("STATUSID");
                Long supPlanId = (Long) editContractRow.get("SUPPORTPLAN_ID");
                Long departmentID = (Long) editContractRow.get("DEPARTMENTID");
				// The department check adds no message here; the caller's list-view forward is the
				// only visible effect.
				if(!ServiceDeskUtil.getInstance().requestDepartmentSession(request,departmentID)){
			           return false;
				}
                Long escalateBefore = (Long) editContractInfoRow.get("ESCALATEBEFORE");
                Long creID = (Long) editContractInfoRow.get("CREATEDBY");
                Long createdTime = (Long) editContractInfoRow.get("CREATEDDATE");
                Long fromLong = (Long) editContractInfoRow.get("FROM_DATE");
                Long toLong = (Long) editContractInfoRow.get("TO_DATE");
                Long beforeEnd = (Long) editContractInfoRow.get("BEFOREEND");
                Long hourPurchased = (Long) editContractInfoRow.get("HOURS_PURCHASED");
                Long incidentPurchased = (Long) editContractInfoRow.get("INCIDENT_PURCHASED");
                Double totalCost = (Double) editContractInfoRow.get("TOTALCOST");
                Long hourUsed = (Long) editContractInfoRow.get("HOURS_USED");
                Long incidentUsed = (Long) editContractInfoRow.get("INCIDENT_USED");
                Long hourRemain = (Long) editContractInfoRow.get("HOURS_REMAINING");
                Long incidentRemain = (Long) editContractInfoRow.get("INCIDENT_REMAINING");
                long remin = 0;
                long rehours = 0;
                // Remaining time uses the same hour and minute split. A null remainder shows 0
                // hours 0 minutes.
                if(hourRemain != null) {
                    long resec = hourRemain / 1000;
                    remin = resec / 60;
                    rehours = remin / 60;
                    remin = remin % 60;
                }
                // Used time is split the same way: 9000000 ms used gives 2 hours and 30 minutes.
                long sec = hourUsed / 1000;
                long min = sec / 60;
                long hours = min / 60;
                min = min % 60;

                long hourUsage = 0;
                long hrstotal = 0;
                long hrstotalmin = 0;
                // Usage percentages are computed in long arithmetic, so the fraction is dropped
                // before Math.round. For example, 1800 s used of 7200 s purchased gives 25, and 1
                // of 3 incidents gives 33. A missing or zero purchase leaves the usage at 0 and
                // skips the division.
                if (hourPurchased != null && hourPurchased.longValue() != 0) {
                    long totalHrsInSec = hourPurchased / 1000;
                    hrstotalmin = totalHrsInSec / 60;
                    hrstotal = hrstotalmin / 60;
                    hrstotalmin = hrstotalmin % 60;
                    double dd = (sec * 100) / totalHrsInSec;
                    hourUsage = Math.round(dd);
                }
                long incidentsUsage = 0;
                if (incidentPurchased != null && incidentPurchased.longValue() != 0) {
                    double dd = (incidentUsed * 100) / incidentPurchased;
                    incidentsUsage = Math.round(dd);
                }
                String mode = "ViewContract";
                // ViewContract mode makes both helpers return display names instead of ids.
                String serviceList = getAddedServices(contractInfoID, mode, departmentID);
                String productList = getAddedProducts(contractInfoID, mode);
                LinkedHashMap contractCost = getContractCost(contractInfoID,supPlanId,mode, request);
                DataObject supportPlanDO = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
                // Escalation users as a USER_ID to FIRST_NAME table for this period's
                // ESCALATETOID.
                Hashtable escHash = getNotifyUsers((Long) editContractInfoRow.get("ESCALATETOID"));
				logger.log(Level.FINE, " escHash " + escHash);
				if (escHash != null && !escHash.equals("")) {
					coHash.put("ESCTO", escHash);
				} else {
					coHash.put("ESCTO", "-");
				}
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ServiceContract", contractInfoID);
                request.setAttribute("attDetails", attDetails);
                // ESCALATEBEFORE is stored in seconds. Dividing by 86400 restores the day count
                // entered on the form, so 604800 becomes 7.
                escalateBefore = new Long(escalateBefore.longValue() / (24 * 60 * 60));

                coHash.put("CONTRACTID", contractID.toString());
                coHash.put("CONTRACTINFOID", contractInfoID.toString());
                coHash.put("CONTRACTNAME", contractName);
                if (conNumber != null) {
                    coHash.put("CONTRACTNUMBER", conNumber);
                } else {
                    coHash.put("CONTRACTNUMBER", "");
                }
                coHash.put("STATUS", getStatusName(status));
                if (description != null && !description.equals("")) {
                    coHash.put("DESCRIPTION", strUtil.replaceSomeString(description,"\n","<br>"));
                } else {
                    coHash.put("DESCRIPTION", "-");
                }

                coHash.put("BEFOREDAYS", escalateBefore.toString());
                coHash.put("BEFOREEND", beforeEnd.toString());
                coHash.put("CUSTOMERNAME", getCustomerName(customerID));
                coHash.put("CUSTOMERID", customerID.toString());
                coHash.put("SUPPORTPLAN", getSupportPlanName(supPlanId,supportPlanDO));
                coHash.put("SUPPORTPLANTYPE", getSupportPlanType(supPlanId,supportPlanDO));
                // The purchase keys are added only when a value is set, so the page can tell a
                // limited plan from an unlimited one.
                if (hourPurchased != null) {
                    coHash.put("HOURSPURCHASED", new Long(hrstotal).toString());
                    coHash.put("MINSPURCHASED", new Long(hrstotalmin).toString());
                    coHash.put("HOURSUSAGE", hourUsage);
                }
                if (incidentPurchased != null) {
                    coHash.put("INCIDENTPURCHASED", incidentPurchased.toString());
                    coHash.put("INCIDENTSUSAGE", incidentsUsage);
                }
                Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                // Dates are formatted for the logged-in user. A non-positive created or from time
                // leaves the value null, and a missing or zero to date becomes an empty string.
                if (createdTime > 0) {
                    createdDate = ServiceDeskUtil.getTimeAsString(userID, createdTime, "N/A");
                }
                if (fromLong > 0) {
                    fromDate = ServiceDeskUtil.getDateAsString(userID, fromLong, "N/A");
                }
                if (toLong != null && toLong > 0) {
                    toDate = ServiceDeskUtil.getDateAsString(userID, toLong, "N/A");
                }else{
                    toDate = "";
                }

                coHash.put("HOURUSED", new Long(hours).toString());
                coHash.put("MINUTESUSED", new Long(min).toString());


                if (incidentUsed != null) {
                    coHash.put("INCIDENTUSED", incidentUsed.toString());
                }

                coHash.put("HOURREMAIN", new Long(rehours).toString());
                coHash.put("MINUTESREMAIN", new Long(remin).toString());
                coHash.put("INCIDENTREMAIN", incidentRemain.toString());
                coHash.put("CREATEDBY", getCreatedBy(creID));
                coHash.put("TOTALCOST", WorkOrderUtil.formatDigit(String.valueOf(totalCost),2));
                coHash.put("CREATEDDATE", createdDate);
                coHash.put("FROMDATE", fromDate);
                coHash.put("TODATE", toDate);

                if (serviceList != null && !serviceList.equals("")) {
                    coHash.put("SERVICELIST", serviceList);
                } else {
                    coHash.put("SERVICELIST", "-");
                }
                if (productList != null && !productList.equals("")) {
                    coHash.put("PRODUCTLIST", productList);
                } else {
                    coHash.put("PRODUCTLIST", "-");
                }
                if (contractCost != null) {
                    coHash.put("CONTRACTCOST", contractCost);
                } else {
                    coHash.put("CONTRACTCOST", "-");
                }
                // The map is stored before its last entry is added. The request holds the same map
                // object, so RENEWDETAILS is still visible to the page.
                request.setAttribute("COProp", coHash);

                setCVToRequestforSla(supPlanId, request);
                Hashtable notifyEmail = NotificationFactory.getInstance().getUsersToNofity((Long)editContractInfoRow.get("ESCALATETOID"), "E-Mail");
                request.setAttribute("notifyEmail", notifyEmail);
                // The full renewal history, with the current period flagged.
                TreeMap renewalDetails = getRenewalDetails(contractID, contractInfoID, request);
                coHash.put("RENEWDETAILS", renewalDetails);
                request.setAttribute("cID", contractID);
                return true;
            } else {
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.notFindFailure");
                logger.log(Level.SEVERE, msg);
                ServiceDeskUtil.addFailureMessage(request, msg, false);

            }
        } catch (Exception e) {
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.failure23");
            message = message + contractID;
            logger.log(Level.SEVERE, message, e);

            ServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return false;
    }

    /**
     * Looks up the users tied to an escalation id through EscalateToN and returns them as USER_ID
     * to FIRST_NAME. The inner join drops links with no matching user, and an id with no links
     * gives an empty table.
     */
    private Hashtable getNotifyUsers(Long escalateToID) throws Exception {
        Hashtable hash = new Hashtable();

        SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaUser"));
        Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL);
        String[] joinCol1 = { "USER_ID" };
        String[] joinCol2 = { "USERID" };
        Join join = new Join("AaaUser", "EscalateToN", joinCol1, joinCol2, Join.INNER_JOIN);
        sqi.addJoin(join);

        sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqi.setCriteria(criteria);
        DataObject escalateToNDO = persistenceRemote.get(sqi);

        Iterator it = escalateToNDO.getRows("AaaUser");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            hash.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }
        logger.log(Level.FINE, " hash " + hash);
        return hash;
    }

    /**
     * Rebuilds the id-to-name table from the ids posted by the form, so a failed save can
     * redisplay the chosen users. The keys are the posted String ids, unlike getNotifyUsers, whose
     * keys come from the USER_ID column. Each id costs one lookup, and a non-numeric id throws
     * NumberFormatException.
     */
    private Hashtable getEditNotifyUsers(Vector userVector) throws Exception {
        Hashtable hash = new Hashtable();
        int size = userVector.size();
        for (int i = 0; i < size; i++) {
            String name = (String) dbUtil.getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long((String) userVector.get(i)), QueryConstants.EQUAL), "FIRST_NAME");
            hash.put(userVector.get(i), name);
        }
        return hash;
    }

    /**
     * Returns every ServiceContractStatus row, since the query has no criteria, as STATUSID to
     * STATUSNAME. The query sorts by id, but the TreeMap orders entries with CompareImpl.
     */
    private TreeMap getAllContractStatus() throws Exception {
        TreeMap hash = new TreeMap(new CompareImpl());
        Criteria criteria = null;
        SelectQuery sqi = new SelectQueryImpl(new Table("ServiceContractStatus"));
        SortColumn sc = new SortColumn(Column.getColumn("ServiceContractStatus", "STATUSID"), true);
        sqi.addSortColumn(sc);

        sqi.addSelectColumn(Column.getColumn("ServiceContractStatus", "STATUSID"));
        sqi.addSelectColumn(Column.getColumn("ServiceContractStatus", "STATUSNAME"));
        sqi.setCriteria(criteria);
        DataObject ctDO = persistenceRemote.get(sqi);
        Iterator it = ctDO.getRows("ServiceContractStatus");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            hash.put(row.get("STATUSID"), row.get("STATUSNAME"));
        }
        logger.log(Level.FINE, " getAllContractStatus " + hash);
        return hash;
    }

    /**
     * Single lookup of a status name by id.
     */
    private String getStatusName(Long statusID) throws Exception {
        String statusName = null;
        statusName = (String) dbUtil.getResultObject("ServiceContractStatus", new Criteria(Column.getColumn("ServiceContractStatus", "STATUSID"), statusID, QueryConstants.EQUAL), "STATUSNAME");
        logger.log(Level.FINE, " getStatusName " + statusName);
        return statusName;
    }

    /**
     * Single lookup of an organization's NAME by ORG_ID, used as the customer name.
     */
    private String getCustomerName(Long customerID) throws Exception {
        String customerName = null;
        customerName = (String) dbUtil.getResultObject("AaaOrganization", new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), customerID, QueryConstants.EQUAL), "NAME");
        logger.log(Level.FINE, " getCustomerName " + customerName);
        return customerName;
    }

    /**
     * Filters the plan DataObject passed in, in memory, for the plan's name. No further query runs
     * here.
     */
    private String getSupportPlanName(Long supPlanId, DataObject supportPlanDO) throws Exception {
        String supPlanName = null;
        supPlanName = (String) supportPlanDO.getValue("SupportPlanDefinition","SUPPORTPLANNAME", new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL));
        logger.log(Level.FINE, " getSupportPlanName " + supPlanName);
        return supPlanName;
    }

    /**
     * Two in-memory steps: the plan's SUPPORTPLANTYPEID from the given DataObject, then that
     * type's name from ServiceDeskUtil's type DataObject.
     */
    private String getSupportPlanType(Long supPlanId, DataObject supportPlanDO) throws Exception {
        String supPlanType = null;
        Long typeId = (Long) supportPlanDO.getValue("SupportPlanDefinition","SUPPORTPLANTYPEID", new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL));
        DataObject sptdDO = ServiceDeskUtil.getInstance().getSupportPlanTypeDefinition_DO();
        supPlanType = (String) sptdDO.getValue("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME", new Criteria(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"), typeId, QueryConstants.EQUAL));
        logger.log(Level.FINE, " getSupportPlanType " + supPlanType);
        return supPlanType;
    }

    /**
     * Single lookup of a user's FIRST_NAME, used for the created-by display.
     */
    private String getCreatedBy(Long userId) throws Exception {
        String userName = null;
        userName = (String) dbUtil.getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
        logger.log(Level.FINE, " getCreatedBy " + userName);
        return userName;
    }

    /**
     * Returns every period of every contract held by one customer in one department, together with
     * each period's product rows. The query starts from ServiceCTRInfo and left-joins through
     * ServiceCTR_Ref to ServiceCTR, which carries the customer and department criteria.
     * checkForOverlappingContract reads both ServiceCTRInfo and ServiceCTR_Product rows from this
     * single result.
     */
    private SelectQueryImpl getSCSelectQueryForCustomer(Long customerID, Long departmentID){
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTRInfo"));
        String[] joinCol11a = { "CONTRACTINFOID"};
        String[] joinCol12a = { "CONTRACTINFOID"};
        Join  join1a = new Join("ServiceCTRInfo", "ServiceCTR_Ref", joinCol11a, joinCol12a, Join.LEFT_JOIN);
        sqi.addJoin(join1a);
        String[] joinCol11 = { "CONTRACTID"};
        String[] joinCol12 = { "CONTRACTID"};
        Join  join1 = new Join("ServiceCTR_Ref", "ServiceCTR", joinCol11, joinCol12, Join.LEFT_JOIN);
        sqi.addJoin(join1);
        String[] joinCol22 = { "CONTRACTINFOID" };
        // Products are joined on ServiceCTRInfo's CONTRACTINFOID, reusing the first join's column
        // array as the base column.
        Join  join2 = new Join("ServiceCTRInfo", "ServiceCTR_Product", joinCol11a, joinCol22, Join.LEFT_JOIN);
        sqi.addJoin(join2);

        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CUSTOMER_ID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "DEPARTMENTID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "FROM_DATE"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "TO_DATE"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Product", "*"));
        Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL));
        sqi.setCriteria(crit);
        return sqi;
    }
    /**
     * Shared by the view, edit, update and renewal-detail loads; the caller's criteria pick the
     * contract and/or period. The inner join to EscalateToMediator means a period without a
     * mediator row is not returned. Escalation users come through a left join, so an empty user
     * list is allowed.
     */
    private SelectQueryImpl getSCSelectQuery(Criteria criteria) {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTR"));
        String[] joinCol11 = { "CONTRACTID"};
        String[] joinCol12 = { "CONTRACTID"};
        Join  join1 = new Join("ServiceCTR", "ServiceCTR_Ref", joinCol11, joinCol12, Join.LEFT_JOIN);
        sqi.addJoin(join1);
        String[] joinCol11a = { "CONTRACTINFOID"};
        String[] joinCol12a = { "CONTRACTINFOID"};
        Join  join1a = new Join("ServiceCTR_Ref", "ServiceCTRInfo", joinCol11a, joinCol12a, Join.LEFT_JOIN);
        sqi.addJoin(join1a);
        String[] joinCol21 = { "ESCALATETOID"};
        String[] joinCol22 = { "ESCALATETOID"};
        Join  join2 = new Join("ServiceCTRInfo", "EscalateToMediator", joinCol21, joinCol22, Join.INNER_JOIN);
        sqi.addJoin(join2);

        String[] joinCol32 = { "ESCALATETOID"};
        Join  join3 = new Join("EscalateToMediator", "EscalateToN", joinCol22, joinCol32, Join.LEFT_JOIN);
        sqi.addJoin(join3);
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.setCriteria(criteria);
        return sqi;
    }
 	/**
 	 * Deletes each entry directly inside dirPath without descending into subfolders. A missing
 	 * folder, where listFiles returns null, and every other error are ignored.
 	 */
 	public void deleteFiles(String dirPath) {
		try {
    File file = new File(dirPath);
    File[] files = file.listFiles();
    int filesLength = files.length;
    File completefile;
				for(int i=0;i<filesLength;i++){
        completefile = files[i];
        completefile.delete();
				}
 	} catch (Exception e) {}
	}
 	

	/**
	 * Inserts one ServiceDefinition row and returns the DataObject from ResourcesUtil.add, from
	 * which the caller reads the new SERVICEID. On any error the stack trace is printed and null
	 * is returned.
	 */
	public DataObject addSupportPlanService(String name,String description,Long departmentID) throws Exception  {
		logger.entering("SupportPlanDefAction","addSupportPlanService",name);
		DataObject addService = null;
		try {
			DataObject dobj1 = (DataObject) ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

			Row r_service = new Row("ServiceDefinition");


			r_service.set("SERVICENAME", name);

			r_service.set("DESCRIPTION", description);

			r_service.set("DEPARTMENTID" ,departmentID);

			dobj1.addRow(r_service);

			addService = (DataObject) ResourcesUtil.getInstance().add(dobj1);

			logger.log(Level.INFO,"addService of addSupportPlanService "+ addService);

			logger.exiting("SupportPlanDefAction","addSupportPlanService",addService);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return addService;
	}

	/**
	 * Returns the SERVICEIDs linked to a support plan joined by commas, for example 3,7,12, to
	 * preselect services. Returns null when the plan has none. On error it returns whatever was
	 * joined so far, possibly an empty string.
	 */
	public String getCheckedServiceList(Long supPlanId) throws Exception {
		logger.entering("ServiceContractDefAction","getCheckedServiceList",supPlanId);
		String serviceList = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("SupportPlan_Services", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL);
			DataObject servicetDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SupportPlan_Services", crit);

			logger.log(Level.FINE,"servicetDO : {0}", servicetDO);
			if (servicetDO.isEmpty()) {
				logger.log(Level.FINE,"No SupportPlan Services, hence returning null");
				return null;
			}
			if (servicetDO.containsTable("SupportPlan_Services"))
			{
				Iterator it = servicetDO.getRows("SupportPlan_Services");
				boolean isFirst = true;
				while (it.hasNext()) {
					Row serviceRow = (Row)it.next();
					String serviceId = ((Long)serviceRow.get("SERVICEID")).toString();
					logger.log(Level.FINE," serviceId : {0} ", serviceId);

					if (!isFirst) {
						serviceList = serviceList + ",";
					}
					isFirst = false;
					serviceList = serviceList + serviceId;
				}
			}
			logger.log(Level.FINE," serviceList : {0}",serviceList);
			return serviceList;
		} catch (Exception e) {
			e.printStackTrace();
			return serviceList;
		}
	}
	/**
	 * Lists a period's services in one of two shapes. EditContract gives comma-joined ids for the
	 * edit form's checkboxes; any other mode gives service names joined by a comma and a space for
	 * display. Returns null when there are no rows or on any error, which callers turn into a dash
	 * or pass to the form as is.
	 */
	public String getAddedServices(Long contractInfoID,String mode, Long departmentID) throws Exception{
		logger.entering("ServiceContractDefAction","getAddedServices",contractInfoID);
        logger.log(Level.INFO, "getAddedServices mode ::: " +  mode);
		String serviceList = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("ServiceCTR_Services", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);
			DataObject servicetDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ServiceCTR_Services", crit);
			logger.log(Level.FINE,"servicetDO : {0}", servicetDO);
			if (servicetDO.isEmpty()) {
				logger.log(Level.FINE,"No Contract Services, hence returning null");
				return null;
			}
			if (servicetDO.containsTable("ServiceCTR_Services"))
			{
				Iterator it = servicetDO.getRows("ServiceCTR_Services");
				boolean isFirst = true;
                                String serviceName = null;
				while (it.hasNext()) {
					Row serviceRow = (Row)it.next();
					Long serviceId = ((Long)serviceRow.get("SERVICEID"));
                    logger.log(Level.FINE," serviceId : {0} ", serviceId);
                    if ("EditContract".equals(mode)) {
                        if (!isFirst) {
                            serviceList = serviceList + ",";
                        }
                        isFirst = false;
                        serviceList = serviceList + serviceId;
                    } else{
                        serviceName = ctrUtil.getServiceName(serviceId,departmentID);
                        if (!isFirst) {
                            serviceList = serviceList + ", ";
                        }
                        isFirst = false;
                        serviceList = serviceList + serviceName;
                    }
				}
			}
			logger.log(Level.INFO," serviceList : {0}",serviceList);
		} catch (Exception e) {
            logger.log(Level.INFO,"exception while geting the services List");
            e.printStackTrace();
			return null;
		}
		return serviceList;
	}

	/**
	 * Lists a period's products by COMPONENTID, an Integer column. EditContract mode gives
	 * id==name entries joined by $NEXT$, so ids 5 and 9 give 5==name$NEXT$9==name with each
	 * component's name filled in. Other modes give names joined by a comma and a space. Returns
	 * null on no rows or on error.
	 */
	public String getAddedProducts(Long contractInfoID,String mode) throws Exception{
		logger.entering("ServiceContractDefAction","getAddedProducts",contractInfoID);
            String productList = "";
		try{
	            Criteria crit = new Criteria(Column.getColumn("ServiceCTR_Product", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);
		    DataObject servicetDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ServiceCTR_Product", crit);
			logger.log(Level.FINE,"servicetDO : {0}", servicetDO);
			if (servicetDO.isEmpty()) {
				logger.log(Level.FINE,"No Contract Services, hence returning null");
				return null;
			}
			if (servicetDO.containsTable("ServiceCTR_Product"))
			{
				Iterator it = servicetDO.getRows("ServiceCTR_Product");
				boolean isFirst = true;
                                String productName = null;
				while (it.hasNext()) {
					Row prodRow = (Row)it.next();
					Integer prodId = ((Integer)prodRow.get("COMPONENTID"));
                    logger.log(Level.FINE," prodId : {0} ", prodId);
                    // Each product costs one name lookup, whichever mode is used.
                    productName = (String) dbUtil.getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), prodId, QueryConstants.EQUAL), "COMPONENTNAME");
                    if ("EditContract".equals(mode)) {
                        if (!isFirst) {
                            productList = productList + "$NEXT$";
                        }
                        productList = productList + prodId + "==" + productName;
                    } else{
                        if (!isFirst) {
                            productList = productList + ", ";
                        }
                        productList = productList + productName;
                    }
                    isFirst = false;
				}
			}
			logger.log(Level.INFO," productList : {0}",productList);
            return productList;
		} catch (Exception e) {
            logger.log(Level.INFO,"exception while geting the services List");
            e.printStackTrace();
			return null;
		}
	}

    /**
     * Loads the contract's task and event lists, each wrapped in a table keyed by contract id.
     * Each attribute is set only when its list is not empty. Errors are logged and the page still
     * renders.
     */
    private void getContractActivities(Long contractId,Long departmentID,HttpServletRequest request){
    try {
        if (contractId != null) {
        Hashtable hashForActTask = new Hashtable();
        Hashtable hashForActEvent = new Hashtable();
        LinkedHashMap linkedHashMap = ActivityUtil.getInstance().getActivityViewModel(request,contractId,departmentID,"Tasks","Contract");
        hashForActTask.put(contractId,linkedHashMap);
        if(!linkedHashMap.isEmpty()) {
            request.setAttribute("TaskListView",hashForActTask);
        }
        linkedHashMap = ActivityUtil.getInstance().getActivityViewModel(request,contractId,departmentID,"Events","Contract");
        hashForActEvent.put(contractId,linkedHashMap);
        if(!linkedHashMap.isEmpty()) {
            request.setAttribute("EventListView",hashForActEvent);
        }
        }
        }catch (Exception e) {
        logger.log(Level.INFO," Exception while trying to get the Request details  for Customer view form.{0}",e);
        }
    }
	/**
	 * Puts the SLA list model of a support plan into the request as supportPlanSlaModel, with its
	 * list range, when a model is returned. The view options list is set in every case.
	 */
	private void setCVToRequestforSla(Long supPlanID,HttpServletRequest request) throws Exception {
        String modelName = "supportPlanSla";
        logger.log(Level.FINEST, "Inside setCVToRequestforSla ... modelName : {0}", modelName);
        CVTableModelImpl model = null;
        model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().getCVModelSupportPlanSla(supPlanID);
        modelName = modelName + "Model";
        logger.log(Level.FINEST," modelName : {0}",modelName);
	    logger.log(Level.FINEST," model is : {0}",model);
        if (model != null) {
            request.setAttribute(modelName, model);
            AdminUtil.getInstance().setListViewRange(request, model);
        }
        AdminUtil.getInstance().setViewOptionsList(request);
    }

    /**
     * Combines the plan's rate types with the period's stored costs. A rate type with no stored
     * cost counts as 0.0, and a rate type without a RateTypeDefinition row in the plan DataObject
     * is skipped. In EditContract mode the result holds supportPlanRates in the
     * rateTypeID=cost&&... format plus an id-to-name rateTypes map. Other modes map display name
     * to cost only for rate types the period actually has, so equal display names overwrite each
     * other. If either DataObject is empty, the map comes back empty.
     */
    private LinkedHashMap getContractCost(Long contractInfoID, Long supPlanId, String mode, HttpServletRequest request) throws Exception {
        LinkedHashMap costhash = new LinkedHashMap();
		String supportPlanRates = null;
        LinkedHashMap rateTypes = new LinkedHashMap();
        try {
            DataObject costDO = ctrUtil.getContractCostDO(contractInfoID);
			DataObject supcostDO = ctrUtil.getSupportPlanCostDO(supPlanId);
			if (!supcostDO.isEmpty() && supcostDO.containsTable("SupportPlan_Cost") && !costDO.isEmpty() && costDO.containsTable("ServiceCTR_Cost")) {
				Iterator it = (Iterator) supcostDO.getRows("SupportPlan_Cost");
				while (it.hasNext()) {
					Row r = (Row) it.next();
                    Long rateTypeID = (Long)r.get("RATETYPEID");
                    Criteria crit1 = new Criteria(Column.getColumn("ServiceCTR_Cost", "RATETYPEID"),rateTypeID,QueryConstants.EQUAL);
                    Row r1 = costDO.getRow("ServiceCTR_Cost", crit1);
					Double rateTypeCost = 0.0;
					if (r1 != null) {
						rateTypeCost = (Double) r1.get("RATETYPECOST");
					}
					Criteria crit = new Criteria(Column.getColumn("RateTypeDefinition", "RATETYPEID"), rateTypeID, QueryConstants.EQUAL);
					Row r2 = supcostDO.getRow("RateTypeDefinition", crit);
					if (r2 != null) {
						String rateTypeName = (String) r2.get("RATETYPENAME");
                                                try {
							rateTypeName = ResourcesUtil.getInstance().getResourceBundle(request).getString(rateTypeName);
						} catch (Exception e) {
						}
                        if("EditContract".equals(mode)){
                            String str = rateTypeID+"="+ BigDecimal.valueOf(ServiceDeskUtil.getDouble2Dec(rateTypeCost).doubleValue()).toPlainString();
                            if(supportPlanRates == null) {
								supportPlanRates = str;
							} else {
								supportPlanRates = supportPlanRates + "&&" + str;
							}
                            rateTypes.put(rateTypeID, rateTypeName);
                        } else{
                            if (r1 != null) {
                                costhash.put(rateTypeName, rateTypeCost);
                            }
                        }
					}
                    }
                    if("EditContract".equals(mode)){
                        costhash.put("supportPlanRates", supportPlanRates);
                        costhash.put("rateTypes", rateTypes);
                    }
				}
            } catch (Exception e) {
				logger.log(Level.INFO, "Exception while getting contract cost details "+e);
                e.printStackTrace();
            }

            return costhash;
        }

    /**
     * Creates a contract with its first period. The same-customer overlap check runs first and can
     * return Exception with a message queued. The contract, mediator, period, link, service,
     * product, cost and escalation user rows are then built into one DataObject. That DataObject,
     * the attachments and the status recalculation are saved in a single user transaction. Returns
     * the new contract id as text. Errors roll back and are rethrown to execute.
     */
    private String addContract(ServiceContractDefForm f, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " Adding Contract ");
        String value = "sucess";
        Long userID = sdUtil.getLoggedInUserID(request);
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        DateTime.dateString();
        String customerId = f.getCustomerID();
        logger.log(Level.INFO, "customerId :::: " + customerId);
        String productSTR = f.getProductList();
        Vector prodVec = null;
        if( productSTR != null && !"".equals(productSTR)){
            prodVec = strUtil.makeVector(productSTR, ",");
        }
        logger.log(Level.INFO, "prodVec :::: " + prodVec);
        String fromDate = f.getFromDate();
        String toDate = f.getToDate();
        // The to date is moved to the end of its day so that day stays inside the period. An empty
        // to date means an open-ended period with a null TO_DATE.
        if(toDate != null  && !"".equals(toDate)){
            toDate = toDate+" "+"23:59:59";
        }
        Long fromLong = new Long(ServiceDeskUtil.dateInLong(fromDate,"yyyy-MM-dd"));
        Long toLong = null;
        if(!"".equals(toDate)){
            toLong = new Long(ServiceDeskUtil.dateInLong(toDate,"yyyy-MM-dd hh:mm:ss"));
        }
        // This is a new contract, so no period is excluded from the check; a null product list
        // means the contract covers all products.
        value = checkForOverlappingContract(new Long(customerId),departmentID,null,"add",prodVec,fromLong,toLong,request);
        if(value.equals("Exception")){
            return value;
        }
        String contractName = f.getContractName();
        String conNumber = f.getContractNumber();
        String description = f.getDescription();
        String supPlanId = f.getSupportPlanID();
        String noofHours = f.getNoofHours();
        String noofMins = f.getNoofMins();
        String noofIncidents = f.getNoofIncidents();
        String totalCost = f.getTotalCost();
        String supportPlanRates = f.getSupportPlanRates();
        Vector costVector = strUtil.makeVector(supportPlanRates, ",");
        String services = f.getServices();
        String attachments = f.getAttach();
        f.getComponent();
        String attSize = f.getAttSize();
        // BEFOREEND is a threshold that updateContract compares against remaining hours and
        // remaining incidents. The escalate-before value is the day count converted to seconds, so
        // 7 days is stored as 604800.
        Long beforeEnd = new Long(f.getBeforeEnd());
        Long days = new Long(f.getBeforeDays());
        Long escalateBefore = new Long(days.longValue() * 24 * 60 * 60);
        String selected = f.getSelected();
        Vector userVector = strUtil.makeVector(selected, ",");
        DataObject contractDO = persistenceRemote.constructDataObject();
        Row contractRow = new Row("ServiceCTR");
        // New contracts start Active; changeContractStatus recalculates the status after the save.
        Long status = ctrUtil.getStatusID("Active");
        Long createdTime = System.currentTimeMillis();
        contractRow.set("CONTRACTNAME", contractName);
        contractRow.set("CUSTOMER_ID", new Long(customerId));
        contractRow.set("CONTRACTNUMBER", conNumber);
        contractRow.set("STATUSID", status);
        contractRow.set("DESCRIPTION", description);
        contractRow.set("SUPPORTPLAN_ID", new Long(supPlanId));
        contractRow.set("LASTRENEWEDDATE",createdTime);
	    contractRow.set("DEPARTMENTID", departmentID);
        contractDO.addRow(contractRow);

        // A new EscalateToMediator row supplies the ESCALATETOID that both the period and the
        // EscalateToN rows copy from it. All these rows are added in the same DataObject.
        Row escMediatorRow = new Row("EscalateToMediator");
        contractDO.addRow(escMediatorRow);
        Row contractInfoRow = new Row("ServiceCTRInfo");
        contractInfoRow.set("CREATEDBY", userID);
        contractInfoRow.set("CREATEDDATE", createdTime);
        contractInfoRow.set("FROM_DATE",fromLong);
        contractInfoRow.set("TO_DATE",toLong);
        contractInfoRow.set("ESCALATEBEFORE",escalateBefore);
        contractInfoRow.set("BEFOREEND",beforeEnd);
        contractInfoRow.set("ESCALATETOID",escMediatorRow.get("ESCALATETOID"));
        // Purchased time is stored in milliseconds, and the remaining time starts equal to it. 2
        // hours and 30 minutes gives 7200000 + 1800000 = 9000000. An empty hours field leaves both
        // columns unset, whatever the minutes field holds.
        if (!noofHours.equals("")) {
            Long hours = (new Long(noofHours)) * 1000 * 60 * 60;
            Long mins = 0l;
            if(!noofMins.equals("")) {
                mins = (new Long(noofMins)) * 1000 * 60;
            }
            Long hoursPurchased = hours + mins;
            contractInfoRow.set("HOURS_PURCHASED", hoursPurchased);
            contractInfoRow.set("HOURS_REMAINING", hoursPurchased);
        }
        if (!noofIncidents.equals("")) {
            contractInfoRow.set("INCIDENT_PURCHASED", new Long(noofIncidents));
            contractInfoRow.set("INCIDENT_REMAINING", new Long(noofIncidents));
        }
        // Total cost must parse as a number; an empty value throws NumberFormatException before
        // anything is saved.
        contractInfoRow.set("TOTALCOST", new Double(totalCost));
        contractDO.addRow(contractInfoRow);

        // The link row connects the period to its contract; the views and overlap checks join
        // through it.
        Row contractRefRow = new Row("ServiceCTR_Ref");
        contractRefRow.set("CONTRACTINFOID",contractInfoRow.get("CONTRACTINFOID"));
        contractRefRow.set("CONTRACTID",contractRow.get("CONTRACTID"));
        contractDO.addRow(contractRefRow);

        // Services arrive as comma-separated ids such as 3,7,12, giving one ServiceCTR_Services
        // row each. Reading stops at the first token that is not a number.
        Scanner s = new Scanner(services).useDelimiter("\\s*,");
        while (s.hasNextLong()) {
            long aLong = s.nextLong();
            Long serviceId = new Long(aLong);
            Row r_services = new Row("ServiceCTR_Services");
            r_services.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
            r_services.set("SERVICEID", serviceId);
            contractDO.addRow(r_services);
        }
        // Products are read the same way but stored as Integer COMPONENTIDs.
        Scanner s1 = new Scanner(productSTR).useDelimiter("\\s*,");
        while (s1.hasNextLong()) {
            Integer prodId = new Integer(s1.next());
            Row r_prod = new Row("ServiceCTR_Product");
            r_prod.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
            r_prod.set("COMPONENTID", prodId);
            contractDO.addRow(r_prod);
        }
		// Each cost entry must split into exactly id and value around =, for example 1=25.5. Empty
		// entries and any other shape are skipped.
		if (costVector != null) {
			for (int i = 0; i < costVector.size(); i++) {
				String str = (String) costVector.get(i);
				if (!"".equals(str)) {
					String[] cost = str.split("=");
					if (cost.length == 2) {
						Row costRow = new Row("ServiceCTR_Cost");
						costRow.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
						costRow.set("RATETYPEID", new Long(cost[0]));
						costRow.set("RATETYPECOST", new Double(cost[1]));
						contractDO.addRow(costRow);
					}
				}
            }
        }
        // One EscalateToN row per selected user id, all sharing the mediator's ESCALATETOID.
        for (int i = 0; i < userVector.size(); i++) {
            logger.log(Level.FINE, " USER_ID " + (String) userVector.get(i));
            Row escalateToNRow = new Row("EscalateToN");
            escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
            escalateToNRow.set("USERID", new Long((String) userVector.get(i)));
            contractDO.addRow(escalateToNRow);
        }
        // The add, the attachments and the status change share one user transaction. Search
        // indexing and the success message happen only after commit.
        try {
            // Make sure that we are in a tranaction.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ResourcesUtil.getInstance().add(contractDO);
            persistenceRemote.constructDataObject();
            Long contractID = (Long) contractRow.get("CONTRACTID");
            Long contractInfoID = (Long) contractInfoRow.get("CONTRACTINFOID");
            AttachmentUtil.getInstance().addAttachments(attachments,attSize,"ServiceContract", userID, contractInfoID, createdTime.longValue());
	        changeContractStatus(contractID);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            ServiceDeskUtil.getInstance().enterIndexDetails("ServiceContract", "Contract", "Add", contractID, departmentID);
            String addSuc = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.addSuccess");
            ServiceDeskUtil.addSuccessMessage(request, addSuc);
            value = contractID.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception, rollback and redirect to
            // addform page again.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Adding Contract");
            throw e;
        }
        return value;
    }

    /**
     * Returns every period of one contract with its dates. updateContract and renewContract use it
     * for the same-contract overlap check.
     */
    private DataObject getContractInfoDO(Long contractID) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTRInfo"));
        String[] joinCol11a = { "CONTRACTINFOID"};
        String[] joinCol12a = { "CONTRACTINFOID"};
        Join  join1a = new Join("ServiceCTRInfo", "ServiceCTR_Ref", joinCol12a, joinCol11a, Join.LEFT_JOIN);
        sqi.addJoin(join1a);
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "FROM_DATE"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "TO_DATE"));
        Criteria c1 = new Criteria(Column.getColumn("ServiceCTR_Ref", "CONTRACTID"), contractID, QueryConstants.EQUAL);
        sqi.setCriteria(c1);
        DataObject obj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        return obj;
    }

    /**
     * Saves edits to one period of a contract. It first checks that the new dates do not overlap
     * the contract's other periods, then runs the same-customer product overlap check with this
     * period excluded. It then rewrites the contract row, the period row, the escalation users and
     * the service, product and cost rows. Returns the contract id as text, or Exception with a
     * failure message queued when a check fails or the contract is not found.
     */
    private String updateContract(ServiceContractDefForm f, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " Updating Contract ");
        String value = "success";

        sdUtil.getLoggedInUserID(request);
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        DateTime.dateString();

        String contractIDStr = f.getContractID();
        Long contractID = new Long(contractIDStr);
        String contractInfoIDStr = f.getContractInfoID();
        Long contractInfoID = new Long(contractInfoIDStr);

        String fromDate = f.getFromDate();
        String toDate = f.getToDate();
        if(toDate != null  && !"".equals(toDate)){
            toDate = toDate+" "+"23:59:59";
        }
        Long fromLong = new Long(ServiceDeskUtil.dateInLong(fromDate,"yyyy-MM-dd"));
        Long toLong = null;
        if(!"".equals(toDate)){
            toLong = new Long(ServiceDeskUtil.dateInLong(toDate,"yyyy-MM-dd hh:mm:ss"));
        }
        // Every other period of this contract is compared with the new dates. With an old period
        // 1000 to 2000, new dates 2500 to 3000 are skipped, while new dates from 1500 with no end
        // overlap and stop the update.
        DataObject objt = getContractInfoDO(contractID);
        Iterator itr = objt.getRows("ServiceCTRInfo");
        while (itr.hasNext()) {
            Row r = (Row)itr.next();
            Long oldContractInfoID = (Long)r.get("CONTRACTINFOID");
            Long oldFrmDate = (Long)r.get("FROM_DATE");
            Long oldToDate = (Long)r.get("TO_DATE");

            // Skip the period being edited and any period that does not overlap the new one.
            if (contractInfoID.longValue() == oldContractInfoID.longValue()
               || (oldFrmDate > fromLong || (oldToDate != null && fromLong >= oldToDate))
               && ((toLong != null && toLong <= oldFrmDate) || fromLong > oldFrmDate)) {
                continue;
            }

            logger.log(Level.INFO,"Overlapping period for same contract exists and  hence returning ");

            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contracts.update.overlapping.failure.msg1");
            ServiceDeskUtil.addFailureMessage(request, msg, false);
            value = "Exception";
            break;
        }
        if(value.equals("Exception")){
            return value;
        }
        String customerId = null;
        String customerName = f.getCustomerName();
        if(customerName != null && !customerName.equals("")){
        	customerName = customerName.trim();
        }

        // The customer is resolved through addNewAccount from the typed name, as in the add path
        // but without the text-to-html conversion. A blank name leaves customerId null, and new
        // Long below then throws.
        if (customerName != null && !customerName.equals("")) {
            Long customerID = null;
            DataObject accDetailsObject = CustomersUtil.getInstance().addNewAccount(customerName,request);
            if (accDetailsObject != null && accDetailsObject.containsTable("AaaOrganization")) {
                Row accRow = accDetailsObject.getFirstRow("AaaOrganization");
                customerID = (Long) accRow.get("ORG_ID");
            }
            if(customerID != null){
                customerId = customerID.toString();
            }
        }
        f.setCustomerID(customerId);
        String productSTR = f.getProductList();
        Vector prodVec = null;
        if( productSTR != null && !"".equals(productSTR)){
            prodVec = strUtil.makeVector(productSTR, ",");
        }
        // update mode excludes this period's own row from the same-customer check.
        value = checkForOverlappingContract(new Long(customerId),departmentID,contractInfoID,"update",prodVec,fromLong,toLong,request);
        if(value.equals("Exception")){
            return value;
        }
        String contractName = f.getContractName();
        String conNumber = f.getContractNumber();
        String description = f.getDescription();
        String supPlanId = f.getSupportPlanID();
        String noofHours = f.getNoofHours();
        String noofMins = f.getNoofMins();
        String noofIncidents = f.getNoofIncidents();
        f.getCostperIncident();
        String totalCost = f.getTotalCost();
        String supportPlanRates = f.getSupportPlanRates();
        Vector costVector = strUtil.makeVector(supportPlanRates, ",");
        String services = f.getServices();
        String attachments = f.getAttach();
        f.getComponent();
        String attSize = f.getAttSize();
        Long beforeEnd = new Long(f.getBeforeEnd());
        Long days = new Long(f.getBeforeDays());
        Long escalateBefore = new Long(days.longValue() * 24 * 60 * 60);
        String selected = f.getSelected();
        Vector userVector = null;
        if (selected != null) {
            userVector = strUtil.makeVector(selected, ",");
        }
        // Reloads the exact period being edited together with its contract and escalation rows.
        Criteria criteria = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));
        SelectQueryImpl sqi1 = getSCSelectQuery(criteria);
        DataObject contractDO = persistenceRemote.get(sqi1);
        logger.log(Level.FINE, " contractDO for update " + contractDO);
        if (contractDO.containsTable("ServiceCTR") && contractDO.containsTable("ServiceCTRInfo")) {
            Row contractRow = contractDO.getFirstRow("ServiceCTR");
            Row contractInfoRow = contractDO.getFirstRow("ServiceCTRInfo");
            // The period keeps its existing ESCALATETOID; only its EscalateToN user rows are
            // replaced by the posted selection.
            Long escalateToID = (Long)contractInfoRow.get("ESCALATETOID");
            // Delete old rows.
            contractDO.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL));
            logger.log(Level.FINE, " contractDO ---> After delete EscalateToN " + contractDO);
            logger.log(Level.FINE, " userVector " + userVector);
            for (int i=0; i<userVector.size(); i++) {
                logger.log(Level.FINE, " USER_ID " + (String) userVector.get(i));
                Row escalateToNRow = new Row("EscalateToN");
                escalateToNRow.set("ESCALATETOID", escalateToID);
                escalateToNRow.set("USERID", new Long((String) userVector.get(i)));
                contractDO.addRow(escalateToNRow);
            }
            contractRow.set("CONTRACTNAME", contractName);
            contractRow.set("CUSTOMER_ID", new Long(customerId));
            contractRow.set("CONTRACTNUMBER", conNumber);
            contractRow.set("DESCRIPTION", description);
            contractRow.set("SUPPORTPLAN_ID", new Long(supPlanId));
            contractDO.updateRow(contractRow);
            contractInfoRow.set("ESCALATEBEFORE",escalateBefore);
            contractInfoRow.set("FROM_DATE",fromLong);
            contractInfoRow.set("TO_DATE",toLong);
            contractInfoRow.set("BEFOREEND",beforeEnd);
            // Escalation flags are cleared when the new end date lies beyond the warning window.
            // With 7 days, escalateBefore is 604800 s, so TO_DATE must be at least now + 604800000
            // ms.
            if (escalateBefore != 0 && toLong != null) {
                long currentTime = System.currentTimeMillis();
                if ((toLong  >= currentTime + escalateBefore * 1000) ) {
                    contractInfoRow.set("ISESCALATED",false);
                    contractInfoRow.set("ISESCALATED2",false);
                }
            }
            // Remaining time is recomputed as purchased minus already used. For example, 10 h
            // (36000000) minus 4 h used (14400000) gives 21600000. With BEFOREEND 5 the threshold
            // is 18000000, so the flags are cleared.
            if (!noofHours.equals("")) {
                Long hours = new Long(noofHours) * 1000 * 60 * 60;
                Long mins = 0l;
                if(!noofMins.equals("")) {
                    mins = (new Long(noofMins)) * 1000 * 60;
                }
                Long hoursPurchased = hours + mins;
                Long hoursUsed = (Long)contractInfoRow.get("HOURS_USED");
                Long hoursremain = hoursPurchased - hoursUsed;
                contractInfoRow.set("HOURS_PURCHASED", hoursPurchased);
                contractInfoRow.set("HOURS_REMAINING", hoursremain);
                if (beforeEnd != 0l && hoursremain >= (60 * 60 * 1000) * beforeEnd) {
                    contractInfoRow.set("ISESCALATED",false);
                    contractInfoRow.set("ISESCALATED2",false);
                    contractInfoRow.set("ISQUANTITYEXPIED",false);
                }
            }
            // Remaining incidents are purchased minus used, and BEFOREEND is compared as a plain
            // count here.
            if (!noofIncidents.equals("")) {
                Long incidentsUsed = (Long)contractInfoRow.get("INCIDENT_USED");
                Long incidentsremain = (new Long(noofIncidents)) - incidentsUsed;
                contractInfoRow.set("INCIDENT_PURCHASED", new Long(noofIncidents));
                contractInfoRow.set("INCIDENT_REMAINING", incidentsremain);
                if (beforeEnd != 0l && incidentsremain >= beforeEnd) {
                    contractInfoRow.set("ISESCALATED",false);
                    contractInfoRow.set("ISESCALATED2",false);
                    contractInfoRow.set("ISQUANTITYEXPIED",false);
                }
            }
            contractInfoRow.set("TOTALCOST",new Double(totalCost));
            contractDO.updateRow(contractInfoRow);
            // The old service, product and cost rows are deleted right away through
            // persistenceRemote, before the transaction below begins. The new rows are then added
            // to the DataObject that the update saves.
            persistenceRemote.delete(new Criteria (Column.getColumn("ServiceCTR_Services", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));

            Scanner s = new Scanner(services).useDelimiter("\\s*,");
            while (s.hasNextLong()) {
                long aLong = s.nextLong();
                Long serviceId = new Long(aLong);
                Row r_services = new Row("ServiceCTR_Services");
                r_services.set("CONTRACTINFOID", contractInfoID);
                r_services.set("SERVICEID", serviceId);
                contractDO.addRow(r_services);
            }
            Scanner s1 = new Scanner(productSTR).useDelimiter("\\s*,");
            persistenceRemote.delete(new Criteria(Column.getColumn("ServiceCTR_Product", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));
            while (s1.hasNextLong()) {
                Integer prodId = new Integer(s1.next());
                Row r_prod = new Row("ServiceCTR_Product");
                r_prod.set("CONTRACTINFOID", contractInfoID);
                r_prod.set("COMPONENTID", prodId);
                contractDO.addRow(r_prod);
            }
            persistenceRemote.delete(new Criteria(Column.getColumn("ServiceCTR_Cost", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));
            if (costVector != null) {
                for (int i = 0; i < costVector.size(); i++) {
                    String str = (String) costVector.get(i);
                    if (!"".equals(str)) {
                        String[] cost = str.split("=");
                        if (cost.length == 2) {
                            Row costRow = new Row("ServiceCTR_Cost");
                            costRow.set("CONTRACTINFOID", contractInfoID);
                            costRow.set("RATETYPEID", new Long(cost[0]));
                            costRow.set("RATETYPECOST", new Double(cost[1]));
                            contractDO.addRow(costRow);
                        }
                    }
                }
            }
            logger.log(Level.FINE, " contractDO final ---> contractDO " + contractDO);
            // The update, the attachments and the status change share one user transaction. The
            // attachment owner is the session's userID attribute. Indexing and the success message
            // follow only after commit.
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(contractDO);
                Long createdTime = new Long(System.currentTimeMillis());
                AttachmentUtil.getInstance().addAttachments(attachments, attSize, "ServiceContract", (Long) request.getSession().getAttribute("userID"), contractInfoID, createdTime.longValue());
	        changeContractStatus(contractID);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                e.printStackTrace();
                // Any other exception, rollback and redirect to
                // addform page again.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, Updating Contract");
                throw e;
            }
	    ServiceDeskUtil.getInstance().enterIndexDetails("ServiceContract", "Contract", "Update", contractID, departmentID);
            String Smsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.success");
            ServiceDeskUtil.addSuccessMessage(request, Smsg);
            value = contractID.toString();
        } else {
            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.failure");
            logger.log(Level.SEVERE, msg);
            ServiceDeskUtil.addFailureMessage(request, msg, false);
            value = "Exception";
        }
        return value;
    }

    /**
     * Adds a new period to an existing contract. The new dates must not overlap any of the
     * contract's periods, and the same-customer product check runs with nothing excluded. The
     * contract row gets status Active, the new description and support plan, and a new last
     * renewed time; its name and number stay as they are. New mediator, period, link, service,
     * product, cost and escalation rows are then saved with the contract row in one transaction.
     * Returns the contract id as text, or Exception.
     */
    private String renewContract(ServiceContractDefForm f, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, " Renewing Contract ");
        String value = "success";
        Long userID  = sdUtil.getLoggedInUserID(request);
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        DateTime.dateString();
        String contractIDStr = f.getContractID();
        Long contractID = new Long(contractIDStr);

        String fromDate = f.getFromDate();
        String toDate = f.getToDate();
        if(toDate != null  && !"".equals(toDate)){
            toDate = toDate+" "+"23:59:59";
        }
        Long fromLong = new Long(ServiceDeskUtil.dateInLong(fromDate,"yyyy-MM-dd"));
        Long toLong = null;
        if(!"".equals(toDate)){
            toLong = new Long(ServiceDeskUtil.dateInLong(toDate,"yyyy-MM-dd hh:mm:ss"));
        }
        // Every existing period counts here, since a renewal never replaces one. With a period
        // 1000 to 2000, a renewal starting at 2000 with no end is allowed, while one starting at
        // 1999 is refused.
        DataObject objt = getContractInfoDO(contractID);
        Iterator itr = objt.getRows("ServiceCTRInfo");
        while (itr.hasNext()) {
            Row r = (Row)itr.next();
            Long contractInfoID = (Long)r.get("CONTRACTINFOID");
            Long oldFrmDate = (Long)r.get("FROM_DATE");
            Long oldToDate = (Long)r.get("TO_DATE");
            // Skip any period that does not overlap the new one.
            if ((oldFrmDate > fromLong || (oldToDate != null && fromLong >= oldToDate))
               && ((toLong != null && toLong <= oldFrmDate) || fromLong > oldFrmDate)) {
                continue;
            }
			logger.log(Level.INFO, "Overlapping period for same contract exists and  hence returning ");
            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contracts.renew.overlapping.failure.msg1");
            ServiceDeskUtil.addFailureMessage(request, msg, false);
            value = "Exception";
            break;
        }
        if(value.equals("Exception")){
            return value;
        }
        // The customer comes from the form's customerID field, not from a typed name.
        String customerId = f.getCustomerID();

        String productSTR = f.getProductList();
        Vector prodVec = null;
        if( productSTR != null && !"".equals(productSTR)){
            prodVec = strUtil.makeVector(productSTR, ",");
        }
        getSCSelectQueryForCustomer(new Long(customerId),departmentID);
        value = checkForOverlappingContract(new Long(customerId),departmentID,null,"renew",prodVec,fromLong,toLong,request);
        if(value.equals("Exception")){
            return value;
        }
        String description = f.getDescription();
        String supPlanId = f.getSupportPlanID();
        String noofHours = f.getNoofHours();
        String noofMins = f.getNoofMins();
        String noofIncidents = f.getNoofIncidents();
        String totalCost = f.getTotalCost();
        String supportPlanRates = f.getSupportPlanRates();
        Vector costVector = strUtil.makeVector(supportPlanRates, ",");
        String services = f.getServices();
        String attachments = f.getAttach();
        f.getComponent();
        String attSize = f.getAttSize();
        Long beforeEnd = new Long(f.getBeforeEnd());
        Long days = new Long(f.getBeforeDays());
        Long escalateBefore = new Long(days.longValue() * 24 * 60 * 60);
        String selected = f.getSelected();
        Vector userVector = strUtil.makeVector(selected, ",");

        Criteria c1 = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
        // Only the ServiceCTR row is loaded. The new period rows are added to this DataObject so a
        // single update saves them all.
        DataObject contractDO = persistenceRemote.get("ServiceCTR", c1);

        Row contractRow = contractDO.getFirstRow("ServiceCTR");
        Long status = ctrUtil.getStatusID("Active");
        Long createdTime = new Long(System.currentTimeMillis());
        contractRow.set("STATUSID", status);
        contractRow.set("DESCRIPTION", description);
        contractRow.set("LASTRENEWEDDATE",createdTime);
        contractRow.set("SUPPORTPLAN_ID", new Long(supPlanId));
        contractDO.updateRow(contractRow);
        Row escMediatorRow = new Row("EscalateToMediator");
        contractDO.addRow(escMediatorRow);
        Row contractInfoRow = new Row("ServiceCTRInfo");
        contractInfoRow.set("CREATEDBY", userID);
        contractInfoRow.set("CREATEDDATE", createdTime);
        contractInfoRow.set("FROM_DATE",fromLong);
        contractInfoRow.set("TO_DATE",toLong);
        contractInfoRow.set("ESCALATEBEFORE",escalateBefore);
        contractInfoRow.set("BEFOREEND",beforeEnd);
        contractInfoRow.set("ESCALATETOID",escMediatorRow.get("ESCALATETOID"));
        if (!noofHours.equals("")) {
            Long hours = (new Long(noofHours)) * 1000 * 60 * 60;
            Long mins = 0l;
            if(!noofMins.equals("")) {
                mins = (new Long(noofMins)) * 1000 * 60;
            }
            Long hoursPurchased = hours + mins;
            contractInfoRow.set("HOURS_PURCHASED", hoursPurchased);
            contractInfoRow.set("HOURS_REMAINING", hoursPurchased);
        }
        if (!noofIncidents.equals("")) {
            contractInfoRow.set("INCIDENT_PURCHASED", new Long(noofIncidents));
            contractInfoRow.set("INCIDENT_REMAINING", new Long(noofIncidents));
        }
        contractInfoRow.set("TOTALCOST", new Double(totalCost));
        contractDO.addRow(contractInfoRow);
        Row contractRefRow = new Row("ServiceCTR_Ref");
        contractRefRow.set("CONTRACTINFOID",contractInfoRow.get("CONTRACTINFOID"));
        contractRefRow.set("CONTRACTID",contractRow.get("CONTRACTID"));
        contractDO.addRow(contractRefRow);
        Scanner s = new Scanner(services).useDelimiter("\\s*,");
        while (s.hasNextLong()) {
            long aLong = s.nextLong();
            Long serviceId = new Long(aLong);
            Row r_services = new Row("ServiceCTR_Services");
            r_services.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
            r_services.set("SERVICEID", serviceId);
            contractDO.addRow(r_services);
        }
        Scanner s1 = new Scanner(productSTR).useDelimiter("\\s*,");
        while (s1.hasNextLong()) {
            Integer prodId = new Integer(s1.next());
            Row r_prod = new Row("ServiceCTR_Product");
            r_prod.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
            r_prod.set("COMPONENTID", prodId);
            contractDO.addRow(r_prod);
        }
		if (costVector != null) {
			for (int i = 0; i < costVector.size(); i++) {
				String str = (String) costVector.get(i);
				if (!"".equals(str)) {
					String[] cost = str.split("=");
					if (cost.length == 2) {
						Row costRow = new Row("ServiceCTR_Cost");
						costRow.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
						costRow.set("RATETYPEID", new Long(cost[0]));
						costRow.set("RATETYPECOST", new Double(cost[1]));
						contractDO.addRow(costRow);
					}
				}
            }
        }
        for (int i=0; i<userVector.size(); i++) {
            logger.log(Level.FINE, " USER_ID " + (String) userVector.get(i));
            Row escalateToNRow = new Row("EscalateToN");
            escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
            escalateToNRow.set("USERID", new Long((String) userVector.get(i)));
            contractDO.addRow(escalateToNRow);
        }
        // Everything in the DataObject is saved in one transaction together with attachments and
        // the status recalculation. Errors roll back and are rethrown.
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ResourcesUtil.getInstance().update(contractDO);
            Long contractInfoID = (Long) contractInfoRow.get("CONTRACTINFOID");
            AttachmentUtil.getInstance().addAttachments(attachments, attSize, "ServiceContract", userID, contractInfoID, createdTime.longValue());
	        changeContractStatus(contractID);
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            e.printStackTrace();
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Renewing Contract");
            throw e;
        }
        ServiceDeskUtil.getInstance().enterIndexDetails("ServiceContract", "Contract", "Update", contractID, departmentID);
        String addSuc = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.renSuccess");
        ServiceDeskUtil.addSuccessMessage(request, addSuc);
        value = contractID.toString();
        return value;
    }

    /**
     * Fills the edit form for one period, taken from the contractInfoID parameter or otherwise
     * from ctrUtil.getCurrentContractInfoID. The cost data comes from getContractCost in
     * EditContract mode and is extended with hours, minutes, incidents, cost and plan names into
     * supPlanHash, the same shape the getSupportPlanDetails branch builds. renewCO clears both
     * dates and marks the form as a renewal; other modes format the stored dates as yyyy-MM-dd for
     * the logged-in user.
     */
    public void setContractInfoInForm(ServiceContractDefForm f, Long contractID, String mode, HttpServletRequest request) throws Exception {
        Long loggedInID = (Long)request.getSession().getAttribute("userID");
        Long contractInfoID = null;
        String ctrinfo = request.getParameter("contractInfoID"); 
        if(ctrinfo != null && !"".equals(ctrinfo)){
            contractInfoID = new Long(ctrinfo);
        }else{
            contractInfoID = ctrUtil.getCurrentContractInfoID(contractID);
        }
        Criteria c = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));
        SelectQueryImpl sqi = getSCSelectQuery(c);
        DataObject editContractDO = persistenceRemote.get(sqi);
        request.setAttribute("contractInfoID", contractInfoID);
        f.setContractInfoID(contractInfoID.toString());
        Row editContractRow = editContractDO.getFirstRow("ServiceCTR");
        Row editContractInfoRow = editContractDO.getFirstRow("ServiceCTRInfo");
        // The escalation checkbox is switched on only when the period has at least one linked
        // user.
        Hashtable dummyHash = getNotifyUsers((Long)editContractInfoRow.get("ESCALATETOID"));
        if (dummyHash.size() <= 0) {
            f.setCheckbox(null);
        } else {
            request.setAttribute("checkbox", "checkbox");
            f.setCheckbox("on");
        }
        ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");

        String contractName = (String) editContractRow.get("CONTRACTNAME");
        String conNumber = (String) editContractRow.get("CONTRACTNUMBER");
        String description = (String) editContractRow.get("DESCRIPTION");
        Long customerID = (Long) editContractRow.get("CUSTOMER_ID");
        Long status = (Long) editContractRow.get("STATUSID");
        Long supPlanId = (Long) editContractRow.get("SUPPORTPLAN_ID");
        Long departmentID = (Long) editContractRow.get("DEPARTMENTID");
        Long escalateBefore = (Long) editContractInfoRow.get("ESCALATEBEFORE");
        Long creID = (Long) editContractInfoRow.get("CREATEDBY");
        Long createdTime = (Long) editContractInfoRow.get("CREATEDDATE");
        Long fromLong = (Long) editContractInfoRow.get("FROM_DATE");
        Long  toLong = (Long) editContractInfoRow.get("TO_DATE");
        Long beforeEnd = (Long) editContractInfoRow.get("BEFOREEND");
        Long hourPurchased = (Long) editContractInfoRow.get("HOURS_PURCHASED");
        Long incidentPurchased = (Long) editContractInfoRow.get("INCIDENT_PURCHASED");
        Double totalCost = (Double) editContractInfoRow.get("TOTALCOST");
	DataObject supportPlanDO = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
        String supPlanName = getSupportPlanName(supPlanId,supportPlanDO);
        String supPlanType = getSupportPlanType(supPlanId,supportPlanDO);
        String actionName = "EditContract";
        String serviceList = getAddedServices(contractInfoID, actionName,departmentID);
        String productList = getAddedProducts(contractInfoID, actionName);
        LinkedHashMap costhash = getContractCost(contractInfoID,supPlanId,actionName, request);
        long hrstotal = 0;
        long hrstotalmin = 0;
        if(hourPurchased != null) {
            long totalHrsInSec = hourPurchased / 1000;
            hrstotalmin = totalHrsInSec / 60;
            hrstotal = hrstotalmin / 60;
            hrstotalmin = hrstotalmin % 60;
        }
        costhash.put("NOOFHOURS", hrstotal);
        costhash.put("NOOFMINS", hrstotalmin);
        costhash.put("NOOFINCIDENTS", incidentPurchased);
        costhash.put("TOTALCOST", totalCost);
        costhash.put("SUPPORTPLANTYPENAME", supPlanType);
        costhash.put("SUPPORTPLANNAME", supPlanName);
        request.setAttribute("supPlanHash", costhash);
        setCVToRequestforSla(supPlanId, request);
        request.setAttribute("supPlanId", supPlanId);
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ServiceContract", contractInfoID);
        request.setAttribute("attDetails", attDetails);
        // Seconds back to days for the form, as in setContractFormValues.
        escalateBefore = new Long(escalateBefore.longValue() / (24 * 60 * 60));
        f.setContractID(contractID.toString());
        f.setContractName(contractName);
        f.setContractNumber(conNumber);
        f.setStatus(status.toString());
		String acc_Name=ServiceDeskUtil.getInstance().getOrganizationName(customerID);
		if(acc_Name != null && !acc_Name.equals("")){
			acc_Name = acc_Name.trim();
		}
        f.setCustomerName(acc_Name);
        f.setDescription(description);
        f.setSupportPlanID(supPlanId.toString());
        f.getProdId();
        f.setSupportPlanType(supPlanType);
        f.setNoofHours(new Long(hrstotal).toString());
        f.setNoofMins(new Long(hrstotalmin).toString());
        f.setNoofIncidents(incidentPurchased.toString());
        f.setCheckedService(serviceList);
        f.setProductList(productList);
        f.setBeforeDays(escalateBefore.toString());
        f.setBeforeEnd(beforeEnd.toString());
        f.setCreatedBy(creID.toString());
        f.setTotalCost(totalCost.toString());
        f.setCreatedTime(ServiceDeskUtil.getTimeAsString(loggedInID, Long.valueOf(createdTime.longValue()),"yyyy-MM-dd","-"));
        if(mode.equals("renewCO")){
            f.setContractName(contractName);
            f.setFromDate(null);
            f.setToDate(null);
            f.setContractMode("renewCO");
            request.setAttribute("renewCO", "renewCO");
        }else if(toLong == null){
            request.setAttribute("cID", contractID);
            f.setFromDate(ServiceDeskUtil.getTimeAsString(loggedInID, Long.valueOf(fromLong.longValue()),"yyyy-MM-dd","-"));
            f.setToDate(null);
        }else{
            request.setAttribute("cID", contractID);
            f.setFromDate(ServiceDeskUtil.getTimeAsString(loggedInID, Long.valueOf(fromLong.longValue()),"yyyy-MM-dd","-"));
            f.setToDate(ServiceDeskUtil.getTimeAsString(loggedInID, Long.valueOf(toLong.longValue()),"yyyy-MM-dd","-"));
        }
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        // Files in the user's ServiceContract folder under Attachments, below the bin folder of
        // the server home directory system property, are deleted before the form is shown.
        String deleteDir = System.getProperty("jboss.home.dir") + File.separator + "bin" + File.separator + "Attachments" + File.separator + "ServiceContract" + File.separator + userID.toString();
        deleteFiles(deleteDir);
        AttachmentUtil.getInstance().getAttachments("ServiceContract", contractInfoID);
        request.setAttribute("attDetails", attDetails);
        request.setAttribute("ccID", contractID);
        request.setAttribute("EditContract", "EditContract");
        request.setAttribute("customerID", customerID);
    }

    /**
     * Recalculates the contract's status with ServiceContractUtil.getNewContractStatusID and
     * writes it to STATUSID. Errors are only logged, so a failure here does not stop the caller's
     * transaction from committing.
     */
    public void changeContractStatus(Long contractID){
	    try {
	        Long status = ServiceContractUtil.getInstance().getNewContractStatusID(contractID);
            Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
            dbUtil.updateColumnStatus("ServiceCTR", "STATUSID", status,crit);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, " Excpetion while updating the contract status", e);
        }
    }

    /**
     * Builds the renewal history of a contract as one table per period: dates, creator name, and
     * CURRENTLYACTIVE set to YES only for the given period. Entries are keyed by FROM_DATE in a
     * CompareImpl-ordered map, so two periods with the same start date keep only the last one
     * read. Errors are logged and whatever was collected is returned.
     */
    private TreeMap getRenewalDetails(Long contractID, Long contractInfoID, HttpServletRequest request) {
        TreeMap renewMap = new TreeMap(new CompareImpl());
        try {
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("ServiceCTRInfo"));
            Join join1 = new Join("ServiceCTRInfo", "ServiceCTR_Ref", new String[]{"CONTRACTINFOID"}, new String[]{"CONTRACTINFOID"}, Join.LEFT_JOIN);
            sqlImpl.addJoin(join1);
            Criteria crit = new Criteria(Column.getColumn("ServiceCTR_Ref", "CONTRACTID"), contractID, QueryConstants.EQUAL);
            sqlImpl.setCriteria(crit);
            sqlImpl.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"));
            sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "FROM_DATE"));
            sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "TO_DATE"));
            sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CREATEDBY"));
            sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CREATEDDATE"));
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("ServiceCTRInfo", "CREATEDDATE"), false));
            DataObject renewDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
            if (renewDO.containsTable("ServiceCTRInfo")) {
                Iterator it = renewDO.getRows("ServiceCTRInfo");
                while (it.hasNext()) {
                    Row renewRow = (Row)it.next();
                    Long ctrInfoID = (Long)renewRow.get("CONTRACTINFOID");
                    Long fromLong = (Long)renewRow.get("FROM_DATE");
                    Long toLong = (Long)renewRow.get("TO_DATE");
                    Long createdBy = (Long)renewRow.get("CREATEDBY");
                    Long createdTime = (Long)renewRow.get("CREATEDDATE");
                    String fromDate = "-";
                    String toDate = "-";
                    String createdDate = "-";
                    Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                    if (createdTime > 0) {
                        createdDate = ServiceDeskUtil.getTimeAsString(userID, createdTime, "N/A");
                    }
                    if (fromLong > 0) {
                        fromDate = ServiceDeskUtil.getDateAsString(userID, fromLong, "N/A");
                    }
                    if (toLong != null && toLong > 0) {
			            toDate = ServiceDeskUtil.getDateAsString(userID, toLong, "N/A");
                    }else{
                        toDate = "";
                    }
                    String userName = ServiceDeskUtil.getInstance().getUserName(createdBy);
                    Hashtable hash = new Hashtable();
                    hash.put("CONTRACTINFOID",ctrInfoID);
                    hash.put("CREATEDDATE",createdDate);
                    hash.put("CREATEDBY",userName);
                    hash.put("FROM_DATE",fromDate);
                    hash.put("TO_DATE",toDate);
                    if (contractInfoID.longValue() == ctrInfoID.longValue()) {
                        hash.put("CURRENTLYACTIVE","YES");
                    } else{
                        hash.put("CURRENTLYACTIVE","NO");
                    }
                    renewMap.put(fromLong, hash);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Excpetion while getting the contract renewal details", e);
        }
        return renewMap;
    }

    /**
     * Fills RenewPROP with one period's plan, purchases, usage, dates, services, products, cost
     * and attachments. It also sets flags for a period already ended (TO_DATE before now) and one
     * not yet started (FROM_DATE after now). Returns false only when an exception occurred; the
     * only caller in this class ignores the result.
     */
    private boolean setContractRenewalDetails(Long contractInfoID, HttpServletRequest request) {
        Hashtable coHash = new Hashtable();
        boolean result = true;
        try {
            Criteria c = new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);
            SelectQueryImpl sqi = getSCSelectQuery(c);
            DataObject editContractDO = persistenceRemote.get(sqi);
            if (editContractDO.containsTable("ServiceCTR") && editContractDO.containsTable("ServiceCTRInfo")) {
                Row editContractRow = editContractDO.getFirstRow("ServiceCTR");
                Row editContractInfoRow = editContractDO.getFirstRow("ServiceCTRInfo");
                String fromDate = null;
                String toDate = "";
                String createdDate = null;
                Long supPlanId = (Long) editContractRow.get("SUPPORTPLAN_ID");
                Long departmentID = (Long) editContractRow.get("DEPARTMENTID");
                Long fromLong = (Long) editContractInfoRow.get("FROM_DATE");
                Long  toLong = (Long) editContractInfoRow.get("TO_DATE");
                Long hourPurchased = (Long) editContractInfoRow.get("HOURS_PURCHASED");
                Long incidentPurchased = (Long) editContractInfoRow.get("INCIDENT_PURCHASED");
                Double totalCost = (Double) editContractInfoRow.get("TOTALCOST");
                Long hourUsed = (Long) editContractInfoRow.get("HOURS_USED");
                Long incidentUsed = (Long) editContractInfoRow.get("INCIDENT_USED");
                Long hourRemain = (Long) editContractInfoRow.get("HOURS_REMAINING");
                Long incidentRemain = (Long) editContractInfoRow.get("INCIDENT_REMAINING");

                long remin = 0;
                long rehours = 0;
                if(hourRemain != null) {
                    long resec = hourRemain / 1000;
                    remin = resec / 60;
                    rehours = remin / 60;
                    remin = remin % 60;
                }
			long sec = hourUsed / 1000;
			long min = sec / 60;
			long hours = min / 60;
			min = min % 60;

			long hourUsage = 0;
			long hrstotal = 0;
			long hrstotalmin = 0;
			if (hourPurchased != null && hourPurchased.longValue() != 0) {
                long totalHrsInSec = hourPurchased / 1000;
                hrstotalmin = totalHrsInSec / 60;
                hrstotal = hrstotalmin / 60;
                hrstotalmin = hrstotalmin % 60;
                double dd = (sec * 100) / totalHrsInSec;
                hourUsage = Math.round(dd);
            }
            long incidentsUsage = 0;
            if (incidentPurchased != null &&  incidentPurchased.longValue() != 0) {
                double dd = (incidentUsed * 100) / incidentPurchased;
                incidentsUsage = Math.round(dd);
            }
            String mode = "ViewContract";
            String serviceList = getAddedServices(contractInfoID, mode,departmentID);
            String productList = getAddedProducts(contractInfoID, mode);
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ServiceContract", contractInfoID);
            DataObject supportPlanDO = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
            coHash.put("CONTRACTINFOID", contractInfoID.toString());
            coHash.put("SUPPORTPLAN", getSupportPlanName(supPlanId,supportPlanDO));
            coHash.put("SUPPORTPLANTYPE", getSupportPlanType(supPlanId,supportPlanDO));
            if (hourPurchased != null) {
                coHash.put("HOURSPURCHASED", new Long(hrstotal).toString());
                coHash.put("MINSPURCHASED", new Long(hrstotalmin).toString());
            }
            if (incidentPurchased != null) {
                coHash.put("INCIDENTPURCHASED", incidentPurchased.toString());
            }
            boolean isOldrenewal = false;
            long currentTime = System.currentTimeMillis();
            if (toLong != null && toLong < currentTime) {
                isOldrenewal = true;
            }
            coHash.put("ISOLDRENEWAL", isOldrenewal);
            boolean isFuturerenewal = false;
            if (fromLong != null && fromLong > currentTime) {
                isFuturerenewal = true;
            }
            coHash.put("ISFUTURERENEWAL", isFuturerenewal);
            Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            if (fromLong > 0) {
                fromDate = ServiceDeskUtil.getDateAsString(userID, fromLong, "N/A");
            }
            if (toLong != null && toLong > 0) {
                toDate = ServiceDeskUtil.getDateAsString(userID, toLong, "N/A");
            }else{
                toDate = "";
            }
            coHash.put("HOURUSED", new Long(hours).toString());
            coHash.put("MINUTESUSED", new Long(min).toString());
            if (incidentUsed != null) {
                coHash.put("INCIDENTUSED", incidentUsed.toString());
            }
            coHash.put("HOURREMAIN", new Long(rehours).toString());
            coHash.put("MINUTESREMAIN", new Long(remin).toString());
            coHash.put("INCIDENTREMAIN", incidentRemain.toString());
            coHash.put("TOTALCOST", WorkOrderUtil.formatDigit(String.valueOf(totalCost),2));
            coHash.put("FROMDATE", fromDate);
            coHash.put("TODATE", toDate);
            if (serviceList != null && !serviceList.equals("")) {
                coHash.put("SERVICELIST", serviceList);
            } else {
                coHash.put("SERVICELIST", "-");
            }
            if (productList != null && !productList.equals("")) {
                coHash.put("PRODUCTLIST", productList);
            } else {
                coHash.put("PRODUCTLIST", "-");
            }
            coHash.put("ATTACHMENTS", attDetails);
            request.setAttribute("RenewPROP", coHash);
            }
        } catch (Exception e) {
            result = false;
            logger.log(Level.SEVERE, " Excpetion while getting the contract renewal details", e);
        }
        return result;
    }
    /**
     * Returns the Integer component ids of the products linked to an account, limited to
     * components of the given department. Used only when the product display mode is
     * ACCOUNT_BASED. Errors are logged and give an empty Vector.
     */
    public Vector getProductListForAccount(Long customerID,Long departmentID){
        Vector accProd = new Vector();
        try{
            Table tb = new Table("Customer_Product");
            SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
            String[] baseTableColumns = { "PRODUCT_ID"};
            String[] referencedTableColumns = { "COMPONENTID"};
            Join join_sla1_pri = new Join("Customer_Product", "ComponentDefinition", baseTableColumns,
            referencedTableColumns, Join.LEFT_JOIN);
            sqImpl.addJoin(join_sla1_pri);
            sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));
            sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));
            sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
            Criteria criteria = new Criteria(Column.getColumn("Customer_Product","CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
	    Criteria depcriteria = new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            criteria = criteria.and(depcriteria);
            sqImpl.setCriteria(criteria);
            DataObject prodDO = persistenceRemote.get(sqImpl);
            if (!prodDO.isEmpty() && prodDO.containsTable("ComponentDefinition")) {
                Iterator it = prodDO.getRows("ComponentDefinition");
                while (it.hasNext()) {
                    Row r = (Row)it.next();
                    Integer prodId = (Integer)r.get("COMPONENTID");
                    accProd.add(prodId);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, " Excpetion while getting the account associated products ", e);
        }
        return accProd;
    }
    /**
     * Checks the customer's existing periods in the department against new dates and products.
     * Returns Exception, with a message queued, on the first conflict, and sucess otherwise.
     * contractInfoID is read only in update mode, so it may be null in add and renew. A null
     * prodVec means the new contract covers all products, and its elements are String ids.
     */
    public String checkForOverlappingContract(Long customerId,Long departmentID,Long contractInfoID,String mode, Vector prodVec,Long fromLong, Long toLong,HttpServletRequest request) throws Exception{
        String value = "sucess";
        String productMode = ServiceDeskUtil.getInstance().getProductDisplayMode();
        logger.log(Level.INFO, "productMode :::: " +  productMode);
        Vector accProd=null;
        if ("ACCOUNT_BASED".equals(productMode)) {
            accProd = getProductListForAccount(new Long(customerId.longValue()),departmentID);
        }
        SelectQueryImpl sqi = getSCSelectQueryForCustomer(new Long(customerId.longValue()),departmentID);
        DataObject obj = persistenceRemote.get(sqi);
        // For example, an overlapping period with products 5 and 9 conflicts with a new list 9,12
        // through the shared 9, but not with a new list 12. An overlapping period with no product
        // rows covers all products and always conflicts.
        Iterator it = obj.getRows("ServiceCTRInfo");
        while(it.hasNext()) {
            Row r2 = (Row)it.next();
            Long oldContractInfoID = (Long)r2.get("CONTRACTINFOID");
            Long oldFrmDate = (Long)r2.get("FROM_DATE");
            Long oldToDate = (Long)r2.get("TO_DATE");
            logger.log(Level.INFO, "oldContractInfoID :::: "+ oldContractInfoID);
            // Stays true only when the period has no product rows.
            boolean allProduct = true;
            // Skip the period being updated and any period that does not overlap the new one.
            if(("update".equals(mode) && oldContractInfoID.longValue() == contractInfoID.longValue())
                || (oldFrmDate > fromLong || (oldToDate != null && fromLong >= oldToDate))
                && ((toLong != null && toLong <= oldFrmDate) || fromLong > oldFrmDate)){
                continue;
            }
            logger.log(Level.INFO,"Overlapping period exists and  hence going to check products");
            Criteria c = new Criteria(Column.getColumn("ServiceCTR_Product", "CONTRACTINFOID"), oldContractInfoID, QueryConstants.EQUAL);
            Integer prodID = null;
            Iterator it1 = (Iterator)obj.getRows("ServiceCTR_Product", c);
            while (it1.hasNext()) {
                allProduct = false;
                Row r = (Row)it1.next();
                prodID = (Integer)r.get("COMPONENTID");
                logger.log(Level.INFO, "prodID :::: "+ prodID);
                // prodVec holds Strings, so the Integer id is compared as text.
                if (prodVec != null && (prodID != null && prodVec.contains(prodID.toString()))) {
                    logger.log(Level.INFO, "New contract with some products and DB contract with some products");
                    logger.log(Level.INFO,"same set of products available and hence returning");
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contracts.add.overlapping.failure.msg1");
                    ServiceDeskUtil.addFailureMessage(request, msg, false);
                    value = "Exception";
                    break;
                }
                // A new all-products contract conflicts with any product in ALL mode, and in
                // ACCOUNT_BASED mode only with products the account owns. Under any other display
                // mode it conflicts only with periods that cover all products.
                if (prodVec == null  &&  ("ALL".equals(productMode) ||  ("ACCOUNT_BASED".equals(productMode) && accProd != null && accProd.contains(prodID)))) {
                    logger.log(Level.INFO, "New contract with all products and DB contract with some products");
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contracts.add.overlapping.failure.msg1");
                    ServiceDeskUtil.addFailureMessage(request, msg, false);
                    value = "Exception";
                break;
                }
	        }
            if("Exception".equals(value)){
                return value;
            }
            logger.log(Level.INFO, "allProduct  ::: " +  allProduct);
            if(allProduct)	{
                logger.log(Level.INFO, "New contract with some products and DB contract with all products   OR  New contract with all products and DB contract with all products");
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contracts.add.overlapping.failure.msg1");
                ServiceDeskUtil.addFailureMessage(request, msg, false);
                value = "Exception";
                return value;
            }
        }
        return value;
    }
    /**
     * Puts the status views from ServiceContractUtil into the request as defaultViews.
     */
    private void setContractViews(HttpServletRequest request) throws Exception{
        TreeMap views = ctrUtil.getAllContractStatus(request);
        request.setAttribute("defaultViews",views);
    }
}
