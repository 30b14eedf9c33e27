package com.adventnet.servicedesk.helpdesk;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.helpdesk.util.WorkOrderArchiveUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class WorkOrderAction extends CommonAction
{
	private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());

	private void addFollowersHistory(Long woId, Long userID, String ccValue) throws Exception{
		// This reads the stored list as the old value, so it has to run before the new CC list is
		// saved.
		String ccPreviousVal = ServiceDeskUtil.getInstance().getFollowersList(woId, null, null, null, "WorkOrder_CCList");
		WritableDataObject dataObject = new WritableDataObject();
		Row historyRow =  WorkOrderUtil.getInstance().createHistoryRow(woId, userID, "UPDATE");
		dataObject.addRow(historyRow);
		// The diff row points to the history row through its HISTORYID, and both are added
		// together.
		dataObject.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "CCRECIPIENTS", ccPreviousVal, ccValue));
		ResourcesUtil.getInstance().add(dataObject);
	}
	
	private void addTagHistory(Long woId, Long userID, String operation,String tagName) throws Exception{
		WritableDataObject dataObject = new WritableDataObject();
		Row historyRow =  WorkOrderUtil.getInstance().createHistoryRow(woId, userID, operation);
		dataObject.addRow(historyRow);
		dataObject.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"),"TAG","", tagName));
		ResourcesUtil.getInstance().add(dataObject);
	}

	public class ReqArchiveThread extends Thread{

		Long[] selectedReq = null;
		HttpServletRequest request = null;
		Long departmentID = null;
		Long loggedUserID = null;

		ReqArchiveThread(Long in[], Long depID, Long userID ,HttpServletRequest ser){
			selectedReq = in;
			request = ser;
			departmentID = depID;
			loggedUserID = userID;
			// The thread starts itself, so it is started only after all fields are set, and run()
			// sees them.
			this.start();
		}

		public void run(){
			logger.log(Level.INFO, " The Request Archiving thread started");
			try{

				int reqLen = selectedReq.length;
				Long[] closedReqIDs = null;
				if(selectedReq != null && reqLen > 0){
					int arcSize = WorkOrderArchiveUtil.getInstance().getGlobalConfigArcLoopCount();
					logger.log(Level.INFO, " Archiving {0} Requests at a time", arcSize);
					if(reqLen > arcSize){
						for(int i=0;i<reqLen;i+=arcSize){
							int k= 0;
							int m= 0;
							int n=0;
							// Only the last chunk can be short, and it takes the remainder: 25
							// requests with arcSize 10 give chunks of 10, 10 and 5.
							if(reqLen - i < arcSize){
								k = i + (reqLen % arcSize);
								n=reqLen % arcSize;
							}
							else{
								k = i + arcSize;
								n=arcSize;
							}
							Long[] selecteIds = new Long[n];
							// This for loop is to chop off the selectedIds 
							for(int j=i;j<k;j++){
								selecteIds[m++] = selectedReq[j];
							}
							// Each chunk is filtered on its own, and only its closed requests are
							// archived and removed.
							closedReqIDs = WorkOrderArchiveUtil.getInstance().checkForClosedReqs(selecteIds);
							if(closedReqIDs != null && closedReqIDs.length > 0){
								WorkOrderArchiveUtil.getInstance().archiveAndRemoveActualData(closedReqIDs, departmentID, loggedUserID, request);
							}
						}
					}
					else{
						closedReqIDs = WorkOrderArchiveUtil.getInstance().checkForClosedReqs(selectedReq);
						if(closedReqIDs != null && closedReqIDs.length > 0){
							WorkOrderArchiveUtil.getInstance().archiveAndRemoveActualData(closedReqIDs, departmentID, loggedUserID, request);
						}
					}
				}

			}catch(Exception e){
				// An exception ends the whole run, so chunks after the failing one are not
				// archived.
				e.printStackTrace();
			}
			logger.log(Level.INFO, " The Request Archiving thread ended.");
		}
	}

	private ActionForward redirect2ViewWO(ActionMapping mapping, Long woId){
		ActionForward forward = mapping.findForward("viewReq");
		String path = forward.getPath();
		path = path + "?woMode=viewWO&woID="+woId;
		ActionForward newAF = new ActionForward(path);
		return newAF;
	}
}
