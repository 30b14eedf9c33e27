/*
 * Puts a work order on hold or takes it off hold and records the change. The work runs only when
 * the form's addDesc is set. The WorkOrder personality is loaded and requestHoldOperation applies
 * the mode. When that returns true, a WorkOrderHistory row with the description is written,
 * LASTUPDATED is stamped, the work order is updated and the requester is notified. The outcome is
 * reported in the operationRes request attribute, and the action always forwards to "success".
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.form.HoldRequestForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class HoldRequestAction extends Action{

    private StringUtil strUtil = new StringUtil();
    private static Logger logger = Logger.getLogger(HoldRequestAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        logger.log(Level.INFO," Inside HoldRequestAction ........... ");

        HoldRequestForm f = (HoldRequestForm)form;
        // addDesc acts as the submit flag. It is cleared before processing, so a later pass with
        // the same form object does nothing unless it is set again.
        if(f.getAddDesc() != null)
        {
            f.setAddDesc(null);

            Long woID = null;
            try{
                // A non-numeric work order ID throws here and is reported as Failure by the outer
                // catch.
                woID = new Long(f.getWorkOrderID());
                String mode = f.getMode();
                String desc = f.getDesc();
                Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL);
                DataObject woDO=ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder",c);
                        // When the hold operation returns false, nothing is saved or sent, yet
                        // operationRes is still set to Success below.
                        if(WorkOrderUtil.getInstance().requestHoldOperation(woDO,mode,request,"Status")){

                                DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                                // Errors while building the history are only logged. The work
                                // order update below still runs, but LASTUPDATED is stamped only
                                // if this block reaches that step.
                                try {
                                        Long sysTime=new Long(System.currentTimeMillis());
                                        Row historyRow = new Row("WorkOrderHistory");
                                        Row woRow = woDO.getRow("WorkOrder");
                                        historyRow.set("WORKORDERID",woID);
                                        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                                        historyRow.set("OPERATIONOWNERID",userID);
                                        historyRow.set("DESCRIPTION",desc);
                                        historyRow.set("OPERATIONTIME",sysTime);
                                        // A mode other than "hold" or "unhold" leaves OPERATION
                                        // unset on the history row.
                                        if(mode.equals("hold")){
                                            historyRow.set("OPERATION","REQHOLD");                                             //No I18N
                                            }else if(mode.equals("unhold")){
                                            	historyRow.set("OPERATION","REQUNHOLD");                                       //NO I18N
                                        }
                                        historyDO.addRow(historyRow);

                                        WorkOrderUtil.getInstance().getUpdatedData(woDO,historyDO,null,null);

                                        // The history row's HISTORYID is set in both
                                        // WorkOrderHistory and WorkOrderHistoryDiff, after
                                        // getUpdatedData has filled historyDO, so the tables carry
                                        // the same history ID.
                                        historyDO.set("WorkOrderHistory","HISTORYID",historyRow.get("HISTORYID"));
                                        historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));
                                        ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
                                        woRow.set("LASTUPDATED",sysTime);
                                        woDO.updateRow(woRow);
                                        logger.log(Level.INFO,"History of Request is going to be logged : {0}",historyDO);
                                }
                                catch(Exception ee)
                                {
                                        logger.log(Level.INFO,"Exception while creating workorder history.",ee);
                                }
                                // This update sits outside the history try block, so the hold
                                // state is saved even when history logging fails.
                                ResourcesUtil.getInstance().getPersistenceRemote().update(woDO);
                                // Every successful change sends the RequesterUpdate notification;
                                // the extra RequestOnHold notification goes out only when a
                                // request is put on hold.
                                WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woDO.getFirstValue("WorkOrder", "REQUESTERID"),"RequesterUpdate");

								if(mode.equals("hold")){
                                    WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woDO.getFirstValue("WorkOrder", "REQUESTERID"),"RequestOnHold",null);
                                }
                        }
                request.setAttribute("operationRes","Success");
            }
            catch(Exception e)
            {
                // Any exception reports Failure, including one raised by a notification after the
                // work order was already updated.
                request.setAttribute("operationRes","Failure");
                e.printStackTrace();
                logger.log(Level.INFO,"Exception while trying to hold/unhold WorkOrder {0}",woID);
            }
        }
        return mapping.findForward("success");
    }
}
