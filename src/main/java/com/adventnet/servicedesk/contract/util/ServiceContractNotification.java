/*
 * Runs the scheduled contract-expiry check. checkForContractExpiry first sends warnings for
 * contracts nearing their end date or resource limit, then sends notices for contracts that have
 * reached them, and finally switches contracts whose computed status is "Expired" to that status.
 * Both notification passes read the same join of contract info, reference, contract, status and
 * support-plan tables, limited to non-pending statuses. They differ in the one-shot flag they
 * filter on and set: ISESCALATED for warnings, ISESCALATED2 for expiry. Each triggered row is
 * flagged and persisted at once, so later runs skip it.
 */
package com.adventnet.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceContractNotification {
    private Logger logger = Logger.getLogger(ServiceContractNotification.class.getName()); 
    private static ServiceContractNotification serviceContractNotification = null;
    /**
     * Each sendNotification call replaces this vector rather than adding to it, so it holds only
     * the IDs from the latest send, which are handed straight to populateNotifySCForVector.
     */
    private Vector notificationIDs = new Vector();

    private ServiceContractNotification() {
        logger.log(Level.INFO, " ContractNotification instantiated "); 
    }

    /**
     * Builds the instance on the first call and returns that same instance on every later call.
     */
    public static ServiceContractNotification getInstance() {
        if (serviceContractNotification == null) {
            serviceContractNotification = new ServiceContractNotification();
        }
        return serviceContractNotification;
    }

    /**
     * Both notification passes run before any contract's status is changed to Expired.
     */
    public void checkForContractExpiry() {
        logger.log(Level.INFO, " inside checkForContractExpiry "); 
        notifyContractExpiry();
        markExpiredContract();
    }

    /**
     * The two passes use separate flags, so a contract past both thresholds in a single run gets a
     * warning and an expiry notice in that run.
     */
    private void notifyContractExpiry() {
        notifyContractExpiryWarning();
        notifyExpiredContract();
    }

    /**
     * Warns when the end date falls within ESCALATEBEFORE of now, or when remaining hours or
     * incidents are at or below the BEFOREEND margin.
     */
    private void notifyContractExpiryWarning() {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ServiceCTRInfo"));
            String[] col21 = {"CONTRACTINFOID"};
            String[] col22 = {"CONTRACTINFOID"};
            // The joins chain ServiceCTRInfo to ServiceCTR_Ref to ServiceCTR, then hang the status
            // and support-plan tables off ServiceCTR, so each info row can be traced to its
            // contract in memory.
            Join j2 = new Join("ServiceCTRInfo", "ServiceCTR_Ref", col21, col22, Join.LEFT_JOIN);
            sq.addJoin(j2);
            
            String[] col21a = {"CONTRACTID"};
            String[] col22a = {"CONTRACTID"};
            Join j2a = new Join("ServiceCTR_Ref", "ServiceCTR", col21a, col22a, Join.LEFT_JOIN);
            sq.addJoin(j2a);
            
            String col11[] = {"STATUSID"};
            String col12[] = {"STATUSID"};
            Join j1 = new Join("ServiceCTR", "ServiceContractStatus", col11, col12, Join.LEFT_JOIN);
            sq.addJoin(j1);
            
            String[] col31 = {"SUPPORTPLAN_ID"};
            String[] col32 = {"SUPPORTPLAN_ID"};
            Join j3 = new Join("ServiceCTR", "SupportPlanDefinition", col31, col32, Join.LEFT_JOIN);
            sq.addJoin(j3);
            sq.addSelectColumn(new Column("ServiceCTRInfo", "*"));
            sq.addSelectColumn(new Column("ServiceCTR_Ref", "*"));
            sq.addSelectColumn(new Column("ServiceCTR", "*"));
            sq.addSelectColumn(new Column("ServiceContractStatus", "*"));
            sq.addSelectColumn(new Column("SupportPlanDefinition", "*"));
            // Only non-pending contracts whose info row has not yet been warned about are fetched.
            // Rows that trigger get ISESCALATED set below and stop matching this query.
            Criteria c1 = new Criteria(new Column("ServiceContractStatus", "ISPENDING"), "no", QueryConstants.EQUAL);
            Criteria c2 = new Criteria(new Column("ServiceCTRInfo", "ISESCALATED"), Boolean.valueOf(false), QueryConstants.EQUAL);
            sq.setCriteria(c1.and(c2));
            logger.log(Level.FINE, " sq {0}", sq); 
            DataObject coDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            logger.log(Level.FINE, " coDO {0}", coDO); 
            // An empty result, or one without info rows, skips the loop entirely.
            if (!coDO.isEmpty() && coDO.containsTable("ServiceCTRInfo")) {
                Row row = null;
                long notifyBefore = 0;
                long toDate = 0;
                Long longDate;
                Iterator it = coDO.getRows("ServiceCTRInfo");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    Long contractInfoID = (Long) row.get("CONTRACTINFOID");
                    longDate = ((Long) row.get("TO_DATE"));
                    // A missing TO_DATE becomes 0, but the date test below also requires longDate
                    // to be non-null, so a contract without an end date never warns on date.
                    toDate = longDate != null ? longDate.longValue() : 0;
                    // The value is multiplied by 1000 so it can be added to the millisecond clock.
                    // For example, 86400 becomes 86,400,000 ms, which is one day.
                    notifyBefore = (((Long) row.get("ESCALATEBEFORE")).longValue()*1000);
                    long notifybeforeEnd = 0;
                    long purchasedResource = 0;
                    // BEFOREEND is added to the used amount below, so it is in whole hours for
                    // type 1 plans and in incidents for type 2 plans.
                    long beforeEnd = (Long) row.get("BEFOREEND");
                    
                    Criteria crit1 = new Criteria(new Column("ServiceCTR_Ref", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);
                    // The contract is resolved from rows already fetched in coDO, with no further
                    // query.
                    Row ctrRow1 = coDO.getRow("ServiceCTR_Ref", crit1);
                    Long contractID = (Long) ctrRow1.get("CONTRACTID");
                    
                    Criteria crit2 = new Criteria(new Column("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
                    Row ctrRow2 = coDO.getRow("ServiceCTR", crit2);

                    Long supPlanId = (Long)ctrRow2.get("SUPPORTPLAN_ID");
                    Long departmentId = (Long)ctrRow2.get("DEPARTMENTID");
                    // The plan type comes from the department's support plan definitions, filtered
                    // by this contract's SUPPORTPLAN_ID.
                    DataObject supportPlanDO = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentId);
                    Long supPlanTypeId = (Long) supportPlanDO.getValue("SupportPlanDefinition", "SUPPORTPLANTYPEID", new Criteria(new Column("SupportPlanDefinition", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL));

                    // Type 1 plans are measured in hours and type 2 plans in incidents. Any other
                    // type has no quantity limit here.
                    if(supPlanTypeId.intValue() == 1){
                        // hours are stored in milliseconds; convert to whole hours
                        long hoursUsed = (Long)row.get("HOURS_USED");
                        // Integer division truncates at each step. For example, 9,000,000 ms
                        // becomes 9000 s, then 150 min, then 2 h; the half hour is lost.
                        long sec = hoursUsed/1000;
                        long min = sec/60;
                        hoursUsed = min/60;
                        purchasedResource = (Long)row.get("HOURS_PURCHASED");
                        sec = purchasedResource/1000;
                        min = sec/60;
                        purchasedResource = min/60;

                        // The test purchased <= margin + used is equivalent to remaining <=
                        // margin. For example, 10 h purchased, 8 h used and a margin of 2 gives 10
                        // <= 10, so a warning is sent.
                        notifybeforeEnd = beforeEnd + hoursUsed;
                    }else if(supPlanTypeId.intValue() == 2){
                        long incidentUsed = (Long)row.get("INCIDENT_USED");
                        purchasedResource = (Long)row.get("INCIDENT_PURCHASED");
                        notifybeforeEnd = beforeEnd + incidentUsed;
                    }else{
                        // With -1 here and purchasedResource still 0, the quantity test reads 0 <=
                        // -1 and is false, so only the date test can trigger.
                        notifybeforeEnd = -1;
                    }

                    logger.log(Level.FINE, " toDate {0}", toDate); 
                    logger.log(Level.FINE, " notifyBefore {0}", notifyBefore); 
                    long currentTime = System.currentTimeMillis();
                    logger.log(Level.FINE, " currentTime {0}", currentTime); 
                    // Either condition is enough. For example, an end date 3 days away with a
                    // 7-day ESCALATEBEFORE gives toDate <= now + 7 days, so a warning is sent.
                    if (((longDate != null) && (toDate <= currentTime + notifyBefore)) || (purchasedResource <= notifybeforeEnd)) {
                        logger.log(Level.FINE, " contractInfoID to expire {0} ", contractInfoID); 
                        Long escalateToID = (Long) row.get("ESCALATETOID");
                        logger.log(Level.FINE, " escalateToID {0} ", escalateToID); 
                        // With no escalation target, no notification is sent, but the row is still
                        // flagged and saved below.
                        if (escalateToID != null) {
                            // A failed send is caught for this row only. The row is still flagged
                            // afterwards, so the notification is not retried on a later run.
                            try {
                            	Long departmentID = (Long) ctrRow2.get("DEPARTMENTID");
                                notificationIDs = NotificationFactory.getInstance().sendNotification("ServiceContract",contractInfoID,escalateToID,departmentID);	                                                         
                                ServiceDeskUtil.getInstance().populateNotifySCForVector(notificationIDs,contractInfoID,true);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to work on the contracts to expire.", e); 
                                try{
                                    // populateErrorLog has its own try so that a failure while
                                    // logging the error cannot escape the loop.
                                    ServiceDeskUtil.getInstance().populateErrorLog("Contract", e.getMessage(), "");
                                }catch(Exception se){
                                    logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the contracts to expire.", se);
                                }
                            }
                        }
                        // The flag is set whether or not a notification went out. This keeps the
                        // row out of the next warning query.
                        row.set("ISESCALATED", true);
                        coDO.updateRow(row);
                        logger.log(Level.FINE, " coDO {0}", coDO); 
                        // The whole DataObject is persisted right after each triggered row, so
                        // flags set earlier are kept even if a later row throws.
                        ResourcesUtil.getInstance().getPersistenceRemote().update(coDO);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception not caught per row ends the loop. Rows not yet flagged are fetched
            // again on the next run.
            logger.log(Level.SEVERE, "Exception while trying to get contracts to expire and work on them.", e);
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Contract", e.getMessage(), "");
            }catch(Exception se){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get contracts expire and work on them.", se);
            }
        }
    }
    
    /**
     * Same query and row walk as the warning pass, but with no margins: it triggers when the end
     * date has passed or when the used amount has reached the purchased amount.
     */
    private void notifyExpiredContract() {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ServiceCTRInfo"));
            String[] col21 = {"CONTRACTINFOID"};
            String[] col22 = {"CONTRACTINFOID"};
            Join j2 = new Join("ServiceCTRInfo", "ServiceCTR_Ref", col21, col22, Join.LEFT_JOIN);
            sq.addJoin(j2);
            
            String[] col21a = {"CONTRACTID"};
            String[] col22a = {"CONTRACTID"};
            Join j2a = new Join("ServiceCTR_Ref", "ServiceCTR", col21a, col22a, Join.LEFT_JOIN);
            sq.addJoin(j2a);

            String col11[] = {"STATUSID"};
            String col12[] = {"STATUSID"};
            Join j1 = new Join("ServiceCTR", "ServiceContractStatus", col11, col12, Join.LEFT_JOIN);
            sq.addJoin(j1);

            String[] col31 = {"SUPPORTPLAN_ID"};
            String[] col32 = {"SUPPORTPLAN_ID"};
            Join j3 = new Join("ServiceCTR", "SupportPlanDefinition", col31, col32, Join.LEFT_JOIN);
            sq.addJoin(j3);

            sq.addSelectColumn(new Column("ServiceCTRInfo", "*"));
            sq.addSelectColumn(new Column("ServiceCTR_Ref", "*"));
            sq.addSelectColumn(new Column("ServiceCTR", "*"));
            sq.addSelectColumn(new Column("ServiceContractStatus", "*"));
            sq.addSelectColumn(new Column("SupportPlanDefinition", "*"));

            Criteria c1 = new Criteria(new Column("ServiceContractStatus", "ISPENDING"), "no", QueryConstants.EQUAL);
            // ISESCALATED2 is independent of the warning flag, so a warned contract is still
            // eligible here.
            Criteria c2 = new Criteria(new Column("ServiceCTRInfo", "ISESCALATED2"), Boolean.valueOf(false), QueryConstants.EQUAL);
            sq.setCriteria(c1.and(c2));
            logger.log(Level.FINE, " sq {0}", sq); 
            DataObject coDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            logger.log(Level.FINE, " coDO {0}", coDO); 
            if (!coDO.isEmpty() && coDO.containsTable("ServiceCTRInfo")) {
                Row row = null;
                long toDate = 0;
                Long longDate;
                Iterator it = coDO.getRows("ServiceCTRInfo");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    Long contractInfoID = (Long) row.get("CONTRACTINFOID");
                    longDate = ((Long) row.get("TO_DATE"));
                    toDate = longDate != null ? longDate.longValue() : 0;
                    long usedResource = 0;
                    long purchasedResource = 0;
                    
                    Criteria crit1 = new Criteria(new Column("ServiceCTR_Ref", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);
                    Row ctrRow1 = coDO.getRow("ServiceCTR_Ref", crit1);
                    Long contractID = (Long) ctrRow1.get("CONTRACTID");

                    Criteria crit2 = new Criteria(new Column("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
                    Row ctrRow2 = coDO.getRow("ServiceCTR", crit2);

                    Long supPlanId = (Long)ctrRow2.get("SUPPORTPLAN_ID");
                    Long departmentId = (Long)ctrRow2.get("DEPARTMENTID");
                    DataObject supportPlanDO = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentId);
                    Long supPlanTypeId = (Long) supportPlanDO.getValue("SupportPlanDefinition", "SUPPORTPLANTYPEID", new Criteria(new Column("SupportPlanDefinition", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL));

                    if(supPlanTypeId.intValue() == 1){
                        // hours are stored in milliseconds; convert to whole hours
                        long hourUsed = (Long)row.get("HOURS_USED");
                        long sec = hourUsed/1000;
                        long min = sec/60;
                        usedResource = min/60;
                        purchasedResource = (Long)row.get("HOURS_PURCHASED");
                        // This is the same millisecond-to-whole-hour truncation as above, written
                        // as one chained expression.
                        purchasedResource = purchasedResource/1000/60/60;
                    }else if(supPlanTypeId.intValue() == 2){
                        usedResource = (Long)row.get("INCIDENT_USED");
                        purchasedResource = (Long)row.get("INCIDENT_PURCHASED");
                    }else{
                        // For other plan types, used is -2, and purchased stays 0, which the check
                        // below turns into -1. The quantity test then reads -1 <= -2 and is false,
                        // so only the end date can expire these contracts.
                        usedResource = -2;
                    }
                    if(purchasedResource == 0){
                        purchasedResource = -1;
                    }
                    logger.log(Level.FINE, " toDate {0}", toDate); 
                    long currentTime = System.currentTimeMillis();
                    logger.log(Level.FINE, " currentTime {0}", currentTime); 
                    // For example, 5 incidents purchased and 5 used gives 5 <= 5, so the contract
                    // counts as expired even though its end date has not passed.
                    if (((longDate != null) && (toDate <= currentTime)) || (purchasedResource <= usedResource)) {
                        logger.log(Level.FINE, " ContractInfo to expire {0} ", contractInfoID); 
                        Long escalateToID = (Long) row.get("ESCALATETOID");
                        logger.log(Level.FINE, " escalateToID {0} ", escalateToID); 
                        if (escalateToID != null) {
                            try {
                            	Long departmentID = (Long) ctrRow2.get("DEPARTMENTID");
                                notificationIDs = NotificationFactory.getInstance().sendNotification("ServiceContract",contractInfoID,escalateToID,departmentID);	                     
                                ServiceDeskUtil.getInstance().populateNotifySCForVector(notificationIDs,contractInfoID,true);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to work on the contracts to expire.", e); 
                                try{
                                    ServiceDeskUtil.getInstance().populateErrorLog("Contract", e.getMessage(), "");
                                }catch(Exception se){
                                    logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the contracts to expire.", se);
                                }
                            }
                        }
                        // As in the warning pass, the flag is set even when no notification was
                        // sent.
                        row.set("ISESCALATED2", true);
                        // ISQUANTITYEXPIED is set only when the quantity test holds. An expiry
                        // triggered only by date leaves it unchanged.
                        if(purchasedResource <= usedResource){
                            row.set("ISQUANTITYEXPIED", true);
                        }
                        coDO.updateRow(row);
                        logger.log(Level.FINE, " coDO {0}", coDO); 
                        // Persisting after each triggered row keeps earlier flags if a later row
                        // throws into the outer catch.
                        ResourcesUtil.getInstance().getPersistenceRemote().update(coDO);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to get contracts to expire and work on them.", e);
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Contract", e.getMessage(), "");
            }catch(Exception se){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get contracts expire and work on them.", se);
            }
        }
    }    

    /**
     * Reloads every contract with a non-pending status and sets its status to Expired when
     * getNewContractStatusName reports "Expired" for it.
     */
    private void markExpiredContract() {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ServiceCTR"));
            String col11[] = {"STATUSID"};
            String col12[] = {"STATUSID"};
            Join j1 = new Join("ServiceCTR", "ServiceContractStatus", col11, col12, Join.LEFT_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(new Column("ServiceCTR", "*"));
            sq.addSelectColumn(new Column("ServiceContractStatus", "*"));
            Criteria c1 = new Criteria(new Column("ServiceContractStatus", "ISPENDING"), "no", QueryConstants.EQUAL);
            sq.setCriteria(c1);
            logger.log(Level.FINE, " sq {0}", sq); 
            DataObject coDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            logger.log(Level.FINE, " coDO {0}", coDO); 
            if (!coDO.isEmpty() && coDO.containsTable("ServiceCTR")) {
                // The Expired status ID is looked up once, before the loop, and reused for every
                // matching row.
                Long statusID = ServiceContractUtil.getInstance().getStatusID("Expired");
                Iterator it = coDO.getRows("ServiceCTR");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long contractID = (Long) row.get("CONTRACTID");
                    String status = ServiceContractUtil.getInstance().getNewContractStatusName(contractID);
                    // Any other returned status name leaves the row's STATUSID unchanged.
                    if ("Expired".equals(status)) {
                        row.set("STATUSID", statusID);
                        coDO.updateRow(row);
                        logger.log(Level.FINE, " coDO {0}", coDO); 
                    }
                    // The update runs for every row, changed or not. Each call writes the whole
                    // DataObject with all changes made so far.
                    ResourcesUtil.getInstance().getPersistenceRemote().update(coDO);
                }
            }
        } catch (Exception e) {
            // An exception ends the loop; updates persisted by earlier iterations remain.
            logger.log(Level.SEVERE, "Exception while trying to update the expired contracts.", e);
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Contract", e.getMessage(), "");
            }catch(Exception se){
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception while trying to update the expired contracts.", se);
            }
        }
    }
}
