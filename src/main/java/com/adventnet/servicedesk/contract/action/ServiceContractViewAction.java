/*
 * Struts action behind the contract list page. execute settles the view name: the form value, or
 * the URL-decoded viewName parameter when ViewChanged is "true", or else "Open_Contract". It finds
 * that view's header in the status map or as a custom view name, and publishes viewName, viewType,
 * viewHeader and forwardedFrom as request attributes. ServiceContractListViewController reads
 * attributes named viewName and forwardedFrom. execute then handles, in order, a StartsWith name
 * filter, new and edit requests that forward to the contract form, and bulk deletion of checked
 * contracts. A deletion also removes each contract's attachments, associated activities and search
 * index entries.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.contract.form.ServiceContractViewForm;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles the service contract list view: view selection, search,
 * and creating, editing and deleting contracts.
 */

public final class ServiceContractViewAction extends Action {

     //This logger is used for debugging purpose.
    private static Logger logger = Logger.getLogger(ServiceContractViewAction.class.getName());

    /**
     * Each path forwards either to "servicecontractListView" or, for new and edit, to
     * "newContract". Exceptions not caught in the StartsWith or delete blocks land in the outer
     * catch, which still shows the list.
     */
    public ActionForward execute(ActionMapping mapping,
		                         ActionForm form,
		                         HttpServletRequest request,
		                         HttpServletResponse response)
                                 throws Exception {


        try {
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            request.setAttribute( "tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contracts"));
            ServiceContractViewForm f = (ServiceContractViewForm) form;
            String viewType = f.getViewName();

            String viewChange = request.getParameter("ViewChanged");
            // Only the exact string "true" switches the view. The new name comes URL-decoded from
            // the viewName parameter and overrides the form's value.
            if(viewChange!=null && "true".equals(viewChange)){
                viewType = request.getParameter("viewName");
                viewType = URLDecoder.decode(viewType,"UTF-8");
            }

        // This header is only a fallback; the lookup below overwrites it when the status map has
        // Open_Contract as a key.
        if(viewType==null){
            viewType="Open_Contract";
            request.setAttribute("viewHeader", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.Servicecontract.conViewAct.active.all"));
        }
        // The form keeps the resolved name even if viewType is cleared further down for a custom
        // view.
        f.setViewName(viewType);
            TreeMap views = ServiceContractUtil.getInstance().getAllContractStatus(request);
            request.setAttribute("defaultViews", views);
           // With an empty status map, no header lookup is done and viewType is kept as it is.
           if(!views.isEmpty()) {
                   request.setAttribute("defaultViews", views);
                   System.out.println("queues  "+views+"\n viewName "+viewType);
                    TreeMap viewList = (TreeMap)views.clone();
                   Set set = viewList.entrySet();
                   Iterator it = set.iterator();
                   String trStr = null;
                   // Finds the entry whose key, as a string, equals viewType; its value is the
                   // header text.
                   while(it.hasNext()){
                       Map.Entry entry = (Map.Entry)it.next();
                       Object eVn = entry.getKey();
                       if(eVn != null && ((eVn.toString()).equals(viewType))) {
                         trStr = (String)entry.getValue();
                         request.setAttribute("viewHeader",trStr);
                         break;
                       }
                   }
                // A name not in the status map is treated as a custom view. Its header comes from
                // getCustomDisplayNameForViewName and viewType becomes null. The viewName
                // attribute is then null, so ServiceContractListViewController falls back to the
                // viewName parameter or its saved state.
                if(trStr == null)
                {
                    System.out.println("does not contain key");
                    request.setAttribute("viewHeader", ServiceDeskUtil.getInstance().getCustomDisplayNameForViewName(request, viewType, departmentID));
                    viewType = null;
                }
        }

 
            String forwardedFrom = (String) request.getAttribute("forwardedFrom");
             logger.log(Level.INFO,"--->>> search forwardedFrom : "+forwardedFrom);


        // During a search the view header is replaced by the search title; viewType and viewName
        // are published in both branches.
        if(forwardedFrom != null)
            {
                request.setAttribute("forwardedFrom",forwardedFrom);
                request.setAttribute("viewType",viewType);
                request.setAttribute("viewName",viewType); 
                request.setAttribute("viewHeader",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.leftpanel.search.title"));  
     
            }
            else{
                request.setAttribute("viewType",viewType);
                request.setAttribute("viewName",viewType); 
            }

        logger.log(Level.FINE," status {0}",viewType);
         String startsWith = request.getParameter("StartsWith");
            System.out.println("startsWith in SS:"+startsWith);
            String searchString = request.getParameter("forwardedFrom");
            System.out.println("searchString in SS:"+searchString);           
            if(searchString==null)
            {
                searchString = (String) request.getAttribute("forwardedFrom");
                System.out.println("searchString in null:"+searchString);
            }
            // A StartsWith value lists contracts whose name begins with it, so "B" becomes the
            // LIKE pattern "B*". This path builds its own table model and returns without checking
            // the new, edit or delete flags.
            if ( startsWith != null ) 
            {
                request.setAttribute("startsWith",startsWith);
                logger.log(Level.INFO,"Entered startsWith != null");
                String keyword=(startsWith+"*");

                Criteria nameCrit = new Criteria(new Column("ServiceCTR","CONTRACTNAME"), keyword, QueryConstants.LIKE, false);
                
                Criteria criteria = nameCrit;   
                    try{
            SelectQuery custSqlImpl = AdminSelectQueryUtil.getInstance().getContractSelectQuery(criteria);
            // The model and its list range go into the request for the list page. A failure only
            // adds a message, and the list view is still returned.
            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(custSqlImpl);
            request.setAttribute("serviceContractModel",model);
            AdminUtil.getInstance().setListViewRange(request, model);
            
            logger.log(Level.INFO, " The model of customer view is.",model);
            }catch (Exception dae) {
            ServiceDeskUtil.addFailureMessage(request, "Error while listing the Contacts.",true);
            logger.log(Level.INFO, " Exception while trying to get the contacts List. {0}",dae);
            }

                return  mapping.findForward("servicecontractListView");
            } 
            
  
            String newContract = f.getNewContract();
            logger.log(Level.FINE," newContract {0}",newContract);

            // New and edit share the newContract forward. New passes a null contractID; edit
            // passes the id held by the form.
            if(newContract !=null) {
                request.setAttribute("contractID",null);
                return mapping.findForward("newContract");
            }

            String editContract = f.getEditContract();
            logger.log(Level.FINE," editContract {0}",editContract);
            if(editContract != null) {
                String contractID = f.getContractID();
                request.setAttribute("contractID", contractID);
                return mapping.findForward("newContract");
            }

            String deleteContract = f.getDeleteContract();
            logger.log(Level.INFO," deleteContract inn   {0}",deleteContract);
            if(deleteContract != null) {

                // Takes the checked ids and resets the form's selection to an empty array, so the
                // form no longer carries them after this request.
                String[] checkbox = f.getCheckbox();
                String[] temp = new String[0];
                f.setCheckbox(temp);
                logger.log(Level.INFO," checkbox    {0}",checkbox);
               Long[] ids;
               ArrayList<Long> actIds = new ArrayList();
                 if(checkbox != null) {
                    int contractLen=checkbox.length;
                    if(contractLen > 0){
               ids = new Long[contractLen];
                        // Ids are parsed as Long; a non-numeric value throws outside the inner try
                        // and is reported by the outer catch. Activity ids linked to the selected
                        // contracts are gathered once, before any deletion.
                        for(int i=0;i<contractLen;i++)
                        {
                            ids[i] = new Long(checkbox[i]);  
                        }
                        actIds = ActivityUtil.getInstance().getAssociatedActIdList("contract",ids);
                    }
                    // With an empty selection the loop does nothing and the success message is
                    // still added.
                    try {
                            logger.log(Level.INFO," checkbox.length  {0}",checkbox.length);
            
                        for(int i=0;i<contractLen;i++) {
                                logger.log(Level.FINE,"The selected request id is {0}",checkbox[i]);
                                Criteria criteria = new Criteria(new Column("ServiceCTR","CONTRACTID"), new Long(checkbox[i]), QueryConstants.EQUAL);

                                // Attachment ids are read before the contract rows are deleted.
                                // The lookup filters on ServiceCTR.CONTRACTID and would no longer
                                // match once that row is gone.
                                ArrayList<Long> attachIDs = getContractAttachmentIDs(new Long(checkbox[i]));
                                ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
                                for(Long attachID : attachIDs) {
                                    AttachmentUtil.getInstance().deleteAttachments(attachID);
                                }
                                ActivityUtil.getInstance().delAssociatedAct(actIds);

                                // Each deleted contract is also recorded in the index as a Delete
                                // for this department.
                                ServiceDeskUtil.getInstance().enterIndexDetails("ServiceContract","Contract","Delete",new Long(checkbox[i]),departmentID);

                            } 
                            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.delSuccess");
                            logger.log(Level.INFO," message",message);
                            ServiceDeskUtil.addSuccessMessage(request, message);
                        }catch (DataAccessException dae) {
                            // Data access errors are mapped by error code to the texts in this
                            // table through AssetUtil.handleException. The loop stops at the
                            // contract that failed.
                            logger.log(Level.SEVERE,"Exception occurred while deleting contract.",dae);
                            Hashtable ht = new Hashtable();
                            ht.put("ER_NO_DATA_EXISTS","Contract does not exist. Probably it could have been deleted.");
                            ht.put("ER_ROW_IS_REFERENCED","Contract is being used by a module. Hence cannot delete it.");
                            ht.put("Default_Message","Error occurred while deleting contract.");
                            AssetUtil.handleException(dae.getErrorCode(),request,ht);
                        }
                        catch (Exception e) {
                            logger.log(Level.SEVERE,"Exception occurred while deleting contract.",e);
                            String fmessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.delFailure");
                            ServiceDeskUtil.addFailureMessage(request, fmessage,true); 
                        }
                }
                // Clears the delete flag after the attempt, whatever its outcome, so the form does
                // not keep it set.
                f.setDeleteContract(null);
            }
        }
        catch (Exception e) {
            // Any other failure adds a localized generic message, and the list view is still
            // returned.
            String Fmessage1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.opFailure");
            logger.log(Level.SEVERE, Fmessage1,e);
            ServiceDeskUtil.addFailureMessage(request, Fmessage1,true);
        }
        return mapping.findForward("servicecontractListView");
    }
        /**
         * Returns the ids of all attachments stored for the given contract.
         * @param contractID id of the contract whose attachments are looked up
         * @throws Exception 
         */
        private ArrayList<Long> getContractAttachmentIDs(Long contractID) throws Exception
        {
            ArrayList<Long> attachIDs = new ArrayList<Long>();
             // Starts from ServiceCTRInfo and left joins through ServiceCTR_Ref to ServiceCTR,
             // which carries the CONTRACTID filter, and to ServiceCTR_Attachment. The left joins
             // keep contract info rows that have no attachments.
             SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceCTRInfo"));
            Join infoRefJoin = new Join("ServiceCTRInfo", "ServiceCTR_Ref", new String[] {"CONTRACTINFOID"}, new String[] {"CONTRACTINFOID"}, Join.LEFT_JOIN);
            sql.addJoin(infoRefJoin);
            Join refContractJoin = new Join("ServiceCTR_Ref", "ServiceCTR", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, Join.LEFT_JOIN);
            sql.addJoin(refContractJoin);
            Join j = new Join("ServiceCTRInfo", "ServiceCTR_Attachment",new String[]{"CONTRACTINFOID"}, new String[]{"CONTRACTINFOID"}, Join.LEFT_JOIN);
            sql.addJoin(j);
            sql.addSelectColumn(new Column("ServiceCTR_Attachment","*"));
            sql.addSelectColumn(new Column("ServiceCTR_Ref","*"));
            sql.addSelectColumn(new Column("ServiceCTRInfo","CONTRACTINFOID"));
            sql.addSelectColumn(new Column("ServiceCTR","CONTRACTID"));
            sql.setCriteria(new Criteria(new Column("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL));
            DataObject contractDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
            System.out.println("contractDO "+contractDO);
            // A contract with no rows yields an empty list rather than an error.
            if(contractDO.isEmpty()) {
                System.out.println("Throw exception here");
            }
            else if(contractDO.containsTable("ServiceCTR_Attachment")) {
                // Ids are read only when the result holds ServiceCTR_Attachment rows; the iterator
                // walks the ATTACHMENTID value of each such row.
                Iterator it = contractDO.get("ServiceCTR_Attachment", "ATTACHMENTID");
                while(it.hasNext()) {
                    attachIDs.add((Long)it.next());
                }
            }
            return attachIDs;
        }
}
