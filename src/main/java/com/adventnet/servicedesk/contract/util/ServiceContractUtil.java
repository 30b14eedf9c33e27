package com.adventnet.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ServiceContractUtil {

    private static ServiceContractUtil serviceContractUtil = null;
    private Logger logger = Logger.getLogger(ServiceContractUtil.class.getName());
    private DBUtilities dbUtils = null;//No I18N
    private PersistenceRemote persistenceRemote = null;

    public ServiceContractUtil() throws Exception {

        // Both dependencies are fetched once and reused by every call on the shared instance.
        dbUtils = DBUtilities.getInstance();
        persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
    }

    public static ServiceContractUtil getInstance() throws Exception {
        // The instance is created lazily on first call. If the constructor throws, the field stays
        // null and the next call tries again.
        if (serviceContractUtil == null) {
            serviceContractUtil = new ServiceContractUtil();
        }
        return serviceContractUtil;
    }

    /**
     * This method will return the status Id for the contract's current status. It may be Active/Expired
     *
     * @param contractID
     * @return StatusID
     */
    public Long getNewContractStatusID(Long contractID) {

        // The name is resolved by STATUSNAME in ServiceContractStatus. A failed lookup is logged
        // and gives null.
        String statusName = getNewContractStatusName(contractID);
        Long status = null;
        try {
            status = getStatusID(statusName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Excpetion while getting new contract statusID ", e);//No I18N
        }
        return status;
    }

    /**
     * This method will return the status Name for the contract's current status. It may be Active/Expired
     *
     * @param contractID
     * @return status name
     */
    public String getNewContractStatusName(Long contractID) {
        // Active is the default. A contract with no period, or a lookup that throws, reports
        // Active.
        String status = "Active";//No I18N
        try {
            Criteria c = new Criteria(new Column("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);//No I18N
            SelectQueryImpl sqi = getContrcatSelectQuery(c);
            DataObject ctrDO = persistenceRemote.get(sqi);

            // With the "contract" module a future period can be chosen when none is current. Its
            // TO_DATE lies ahead, so it reads as Active.
            Long contractInfoID = getCurrentContractInfoID(ctrDO, "contract");//No I18N

            if (contractInfoID != null) {
                Criteria crit = new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);//No I18N
                Row r = ctrDO.getRow("ServiceCTRInfo", crit);//No I18N
                Long fromLong = (Long) r.get("FROM_DATE");//No I18N
                Long toLong = (Long) r.get("TO_DATE");//No I18N
                long currentTime = System.currentTimeMillis();

                if (toLong == null) {
                    status = "Active"; // No i18n
                } else if (toLong < currentTime) {
                    logger.log(Level.FINE, " Contract Expired {0} ", contractID);//No I18N
                    status = "Expired"; //No i18n
                } else {
                    status = "Active";//No i18n
                }

            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Excpetion while getting new contract statusName ", e);//No I18N
        }
        return status;
    }

    /**
     * this method will return the current contractInfoID for the specified contract, i.e. current date greater than from date and less than to date.
     * If there is none, the latest expired contract info is returned.
     *
     * @param contractID
     * @return
     * @throws java.lang.Exception
     */
    public Long getContractInfoForRequest(Long contractID) throws Exception {

        // Gives the current period, else the latest expired one; a contract with only future
        // periods gives null.
        return getCurrentContractInfoID(contractID, "request");//No I18N

    }

    /**
     * this method will return the map containing the current contractInfoID and contract details for the specified contract
     *
     * @param contractID
     * @return
     */
    public HashMap getCTRDetailsForRequest(Long contractID) {
        // Unless the lookup throws, the map always holds CONTRACTID, CONTRACTNAME and
        // CONTRACTINFOID, and the last may be null, which HashMap allows. CONTRACTINFOROW and
        // NEXTCONTRACTDETAILS are added only when a period was found.
        HashMap woContractDetails = new HashMap();
        try {
            Criteria c = new Criteria(new Column("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);//No I18N
            SelectQueryImpl sqi = getContrcatSelectQuery(c);
            DataObject ctrDO = persistenceRemote.get(sqi);

            Long contractInfoID = getCurrentContractInfoID(ctrDO, "request");//No I18N              
            String contractName = (String) ctrDO.getFirstValue("ServiceCTR", "CONTRACTNAME");//No I18N             
            woContractDetails.put("CONTRACTINFOID", contractInfoID);//No I18N
            woContractDetails.put("CONTRACTNAME", contractName);//No I18N
            woContractDetails.put("CONTRACTID", contractID);//No I18N

            if (contractInfoID != null) {

                Criteria crit1 = new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);//No I18N
                Row contractRow = ctrDO.getRow("ServiceCTRInfo", crit1);//No I18N
                Long toDate = (Long) contractRow.get("TO_DATE");//No I18N
                // The next period is searched from the chosen period's TO_DATE, so
                // NEXTCONTRACTDETAILS describes what follows that period.
                Hashtable hash = getNextCtrInfoDetails(ctrDO, toDate);
                woContractDetails.put("CONTRACTINFOROW", contractRow);//No I18N
                woContractDetails.put("NEXTCONTRACTDETAILS", hash);//No I18N

            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Excpetion in getCTRDetailsForRequest ", e);//No I18N
            e.printStackTrace();
        }

        return woContractDetails;
    }

    /**
     * this method will return the current contractInfoID for the specified contract. If no contract info is present for the current date, then it will return null.
     *
     * @param contractID
     * @return
     * @throws java.lang.Exception
     */
    public Long getContractInfoForNewRequest(Long contractID) throws Exception {

        // Gives only a current period; otherwise null.
        return getCurrentContractInfoID(contractID, "addrequest");//No I18N
    }

    /**
     * this method will return the current contractInfoID for the specified contract By default,current date greater than from date and less than to date
     *
     * @param contractID
     * @return
     * @throws java.lang.Exception
     */
    public Long getCurrentContractInfoID(Long contractID) throws Exception {

        // Gives the current period, else the nearest future one, else the latest expired one.
        return getCurrentContractInfoID(contractID, "contract");//No I18N
    }

    /**
     * this method will return the last contractInfoID for the specified contract
     *
     * @param contractID
     * @return
     * @throws java.lang.Exception
     */
    public Long getLastContractInfoID(Long contractID) throws Exception {

        // Gives the period with the greatest FROM_DATE, even if it lies in the future.
        return getCurrentContractInfoID(contractID, "last");//No I18N
    }

    /**
     * this method will return the last contractInfoID for the specified contract
     *
     * @param ctrDO
     * @return
     * @throws java.lang.Exception
     */
    public Long getLastContractInfoID(DataObject ctrDO) throws Exception {

        return getCurrentContractInfoID(ctrDO, "last");//No I18N
    }

    /**
     * this method will return the contractInfoID for the specified contract, chosen according to the module
     *
     * @param contractID
     * @param module contract,request,addrequest,last
     * @return
     * @throws java.lang.Exception
     */
    public Long getCurrentContractInfoID(Long contractID, String module) throws Exception {

        // Exceptions from running the query propagate to the caller. Only errors during selection
        // inside the DataObject overload are swallowed.
        Criteria c = new Criteria(new Column("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);//No I18N
        SelectQueryImpl sqi = getContrcatSelectQuery(c);
        DataObject ctrDO = persistenceRemote.get(sqi);

        return getCurrentContractInfoID(ctrDO, module);//No I18N
    }

    /**
     * this method will return the contractInfoID from the given contract data, chosen according to the module
     *
     * @param ctrDO
     * @param module contract,request,addrequest,last
     * @return
     * @throws java.lang.Exception
     */
    public Long getCurrentContractInfoID(DataObject ctrDO, String module) throws Exception {

        // Picks one ServiceCTRInfo period of the contract. A current period always wins, except in
        // "last". When none is current, the module decides the fallback: "contract" takes the
        // nearest future period and then the latest expired one, "request" takes only the latest
        // expired one, and "addrequest" takes none. Any other module name also takes none.
        Long contractInfoID = null;
        try {
            // Returns null when the DataObject is empty or lacks either table. Any exception is
            // logged and swallowed, for example one from a row with a null CONTRACTINFOID or
            // FROM_DATE. The method then returns whatever contractInfoID held at that point,
            // usually null.
            if (!ctrDO.isEmpty() && ctrDO.containsTable("ServiceCTR") && ctrDO.containsTable("ServiceCTRInfo")) {//No I18N

                Iterator it = ctrDO.getRows("ServiceCTRInfo");//No I18N
                ArrayList infoArr = new ArrayList();
                ArrayList fromArr = new ArrayList();
                ArrayList toArr = new ArrayList();

                int size = 0;
                while (it.hasNext()) {
                    size++;
                    Row r = (Row) it.next();

                    infoArr.add(((Long) r.get("CONTRACTINFOID")).longValue());//No I18N
                    fromArr.add(((Long) r.get("FROM_DATE")).longValue());//No I18N

                    Long todate = (Long) r.get("TO_DATE");//No I18N
                    // A missing TO_DATE is stored as -1 and read below as open-ended, so a period
                    // with no end stays current once its FROM_DATE has passed. FROM_DATE gets no
                    // such default.
                    todate = (todate != null) ? todate : new Long("-1");//No I18N
                    toArr.add(todate.longValue());//No I18N
                }

                boolean before = false;
                boolean after = false;
                boolean present = false;


                ArrayList b4Arr = new ArrayList();
                ArrayList afterArr = new ArrayList();
                ArrayList allArr = new ArrayList();

                Hashtable b4Ihash = new Hashtable();
                Hashtable afterhash = new Hashtable();
                Hashtable allhash = new Hashtable();

                if (size > 0) {
                    // FROM_DATE and TO_DATE are compared with System.currentTimeMillis(), so they
                    // are epoch milliseconds.
                    long currentTime = new Long(System.currentTimeMillis());

                    for (int i = 0; i < size; i++) {

                        long from = ((Long) fromArr.get(i)).longValue();
                        long to = ((Long) toArr.get(i)).longValue();
                        long id = ((Long) infoArr.get(i)).longValue();
                        allArr.add(from);
                        // All three maps are keyed by FROM_DATE. Two periods with the same
                        // FROM_DATE collapse into the one seen later.
                        allhash.put(from, id);
                        // Both bounds of a current period are inclusive. Example with now = 1000:
                        // from 900 to 1000 is current, from 900 to 999 is before, and from 1001 is
                        // after.
                        if ((from <= currentTime && (to == -1 || to >= currentTime))) {
                            present = true;
                            contractInfoID = new Long(id);
                            // Only "last" keeps scanning, so that every FROM_DATE reaches allArr.
                            // Other modules stop at the first current row, so with overlapping
                            // current periods the row order of the DataObject decides the result.
                            if (!"last".equals(module)) {//No I18N
                                break;
                            }

                        } else if (from < currentTime && (to < currentTime)) {
                            before = true;
                            b4Arr.add(from);
                            b4Ihash.put(from, id);
                        } else if (from > currentTime) {
                            after = true;
                            afterArr.add(from);
                            afterhash.put(from, id);
                        }
                    }
                    if ("last".equals(module)) {//No I18N                        
                        // "last" ignores the classification and returns the period with the
                        // greatest FROM_DATE, even a future one, replacing any current match.
                        // allArr is non-empty here because size > 0.
                        Object obj = Collections.max(allArr);
                        contractInfoID = (Long) allhash.get(obj);
                    }

                    // The fallbacks apply only when no period is current. "addrequest" and
                    // unlisted module names end here with null.
                    if (!(present) && !("addrequest".equals(module))) {//No I18N

                        if ("contract".equals(module)) {//No I18N

                            // For "contract" the upcoming period with the smallest FROM_DATE is
                            // preferred over the expired period with the largest FROM_DATE.
                            if (after) {
                                Long obj = (Long) Collections.min(afterArr);
                                contractInfoID = (Long) afterhash.get(obj);

                            } else if (before) {

                                Object obj = Collections.max(b4Arr);
                                contractInfoID = (Long) b4Ihash.get(obj);
                            }
                        } else if ("request".equals(module)) {//No I18N

                            // For "request" only an expired period can stand in. A contract whose
                            // periods all lie in the future yields null.
                            if (before) {

                                Object obj = Collections.max(b4Arr);
                                contractInfoID = (Long) b4Ihash.get(obj);
                            } else if (after) {
                                logger.log(Level.INFO, "If the module is requst, no need to check for future requests");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting contract details " + e);//No I18N
            e.printStackTrace();
        }

        return contractInfoID;
    }

    public Hashtable getNextCtrInfoDetails(DataObject ctrDO, Long date) throws Exception {

        // Among the ServiceCTRInfo rows whose FROM_DATE passes the criterion against date, this
        // takes the one with the smallest FROM_DATE. It returns that row's CONTRACTINFOID,
        // FROM_DATE and TO_DATE. An empty Hashtable comes back when no row matches, when either
        // table is missing, or after a swallowed exception.
        Hashtable hash = new Hashtable();
        try {
            Criteria c = new Criteria(new Column("ServiceCTRInfo", "FROM_DATE"), date, QueryConstants.GREATER_THAN);//No I18N

            if (!ctrDO.isEmpty() && ctrDO.containsTable("ServiceCTR") && ctrDO.containsTable("ServiceCTRInfo")) {//No I18N

                Iterator it = ctrDO.getRows("ServiceCTRInfo", c);//No I18N
                Hashtable fromhash = new Hashtable();
                Hashtable tohash = new Hashtable();
                ArrayList afterArr = new ArrayList();
                while (it.hasNext()) {

                    Row r = (Row) it.next();

                    Long infoID = (Long) r.get("CONTRACTINFOID");//No I18N
                    Long from = (Long) r.get("FROM_DATE");//No I18N
                    Long toLong = (Long) r.get("TO_DATE");//No I18N
                    // Here a missing TO_DATE becomes 0, not -1 as in getCurrentContractInfoID, so
                    // readers of this map see 0 for an open-ended period. Hashtable rejects null,
                    // hence the default.
                    toLong = (toLong != null) ? toLong : new Long("0");//No I18N
                    afterArr.add(from);
                    // Both maps are keyed by FROM_DATE, so a duplicate FROM_DATE keeps the later
                    // row in both and the ID stays paired with its TO_DATE.
                    fromhash.put(from, infoID);
                    tohash.put(from, toLong);

                }
                if (fromhash.size() > 0) {
                    Long fromDate = (Long) Collections.min(afterArr);

                    Long contractInfoID = (Long) fromhash.get(fromDate);
                    Long toDate = (Long) tohash.get(fromDate);

                    hash.put("CONTRACTINFOID", contractInfoID);//No I18N
                    hash.put("FROM_DATE", fromDate);//No I18N
                    hash.put("TO_DATE", toDate);//No I18N
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting next contractinfo id" + e);//No I18N
            e.printStackTrace();
        }
        logger.log(Level.INFO, " next contractInfoID hash :::::::::::::::::::: " + hash);//No I18N
        return hash;
    }

    public SelectQueryImpl getContrcatSelectQuery(Criteria c) {
        // This loads a contract with all its ServiceCTRInfo periods through ServiceCTR_Ref.
        // getCurrentContractInfoID, getNewContractStatusName and getCTRDetailsForRequest read
        // CONTRACTINFOID, FROM_DATE, TO_DATE and CONTRACTNAME from this result, so those columns
        // must stay selected.
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTR"));//No I18N

        String[] joinCol11 = {"CONTRACTID"};//No I18N
        String[] joinCol12 = {"CONTRACTID"};//No I18N
        Join join1 = new Join("ServiceCTR", "ServiceCTR_Ref", joinCol11, joinCol12, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join1);

        String[] joinCol11a = {"CONTRACTINFOID"};//No I18N
        String[] joinCol12a = {"CONTRACTINFOID"};//No I18N
        Join join1a = new Join("ServiceCTR_Ref", "ServiceCTRInfo", joinCol11a, joinCol12a, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join1a);

        //Select Columns
        sqi.addSelectColumn(new Column("ServiceCTR", "CONTRACTID"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTR", "CONTRACTNAME"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTR", "STATUSID"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTR_Ref", "*"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "CONTRACTINFOID"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "FROM_DATE"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "TO_DATE"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "BEFOREEND"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "ESCALATEBEFORE"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "HOURS_PURCHASED"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "INCIDENT_PURCHASED"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "HOURS_USED"));//No I18N
        sqi.addSelectColumn(new Column("ServiceCTRInfo", "INCIDENT_USED"));//No I18N
        // A null criteria leaves the query unfiltered, so every contract is selected.
        if (c != null) {
            sqi.setCriteria(c);
        }
        return sqi;
    }

    /**
     * Function returns StatusID based on statusName
     *
     * @param statusName
     * @return Long StatusID
     * @throws Exception
     */
    public Long getStatusID(String statusName) throws Exception {

        Long statusID = null;
        statusID = (Long) dbUtils.getResultObject("ServiceContractStatus",//No I18N
                new Criteria(new Column("ServiceContractStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL),//No I18N
                "STATUSID");//No I18N
        logger.log(Level.FINE, " getStatusID " + statusID);//No I18N
        return statusID;
    }

    public DataObject getContractCostDO(Long contractInfoID) throws Exception {
        // Select * from ServiceCTR_Cost CTR_Cost,RateTypeDefinition RatType where CTR_Cost.RATETYPEID
        //= RatType.RATETYPEID
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTR_Cost"));//No I18N

        String[] joinCol11 = {"RATETYPEID"};//No I18N
        String[] joinCol12 = {"RATETYPEID"};//No I18N
        Join join1 = new Join("ServiceCTR_Cost", "RateTypeDefinition", joinCol11, joinCol12, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join1);

        //Select Columns
        sqi.addSelectColumn(new Column("ServiceCTR_Cost", "*"));//No I18N
        sqi.addSelectColumn(new Column("RateTypeDefinition", "RATETYPEID"));//No I18N
        sqi.addSelectColumn(new Column("RateTypeDefinition", "RATETYPENAME"));//No I18N

        //Criteria
        sqi.setCriteria(new Criteria(Column.getColumn("ServiceCTR_Cost", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));//No I18N
        // The sort is on the stored RATETYPENAME values, which getRateTypes treats as resource
        // keys, not on translated text.
        SortColumn sc = new SortColumn(new Column("RateTypeDefinition", "RATETYPENAME"), true);
        sqi.addSortColumn(sc);
        DataObject costDO = persistenceRemote.get(sqi);

        return costDO;
    }

    /**
     * @param supPlanID ---- SupportPlanID
     * @return DataObject ----costDO(SupportPlan_Cost and RateTypeDefinition)
     */
    public DataObject getSupportPlanCostDO(Long supPlanID) throws Exception {
        // Select * from SupportPlan_Cost SupPlan_Cost, RateTypeDefinition RatType
        //where SupPlan_Cost.RATETYPEID = RatType.RATETYPEID
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("SupportPlan_Cost"));//No I18N

        String[] joinCol21 = {"RATETYPEID"};//No I18N
        String[] joinCol22 = {"RATETYPEID"};//No I18N
        Join join2 = new Join("SupportPlan_Cost", "RateTypeDefinition", joinCol21, joinCol22, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join2);

        //Select Columns
        sqi.addSelectColumn(new Column("SupportPlan_Cost", "*"));//No I18N
        sqi.addSelectColumn(new Column("RateTypeDefinition", "RATETYPEID"));//No I18N
        sqi.addSelectColumn(new Column("RateTypeDefinition", "RATETYPENAME"));//No I18N

        //Criteria
        Criteria crit = new Criteria(Column.getColumn("SupportPlan_Cost", "SUPPORTPLAN_ID"), supPlanID, QueryConstants.EQUAL);//No I18N
        sqi.setCriteria(crit);
        SortColumn sc = new SortColumn(new Column("RateTypeDefinition", "RATETYPENAME"), true);
        sqi.addSortColumn(sc);
        DataObject costDO = persistenceRemote.get(sqi);

        return costDO;
    }

    public Hashtable getRateTypes(Long contractInfoID, HttpServletRequest request) throws Exception {
        // The result holds normalRateTypeID when that rate type exists, plus rateTypeNames and
        // rateTypeCost, both keyed by RATETYPEID. For an empty cost result the map is empty and
        // lacks even the two inner tables.
        Hashtable rateType = new Hashtable();
        Hashtable rateTypeNames = new Hashtable();
        Hashtable rateTypeCost = new Hashtable();

        DataObject costDO = getContractCostDO(contractInfoID);

        if (!costDO.isEmpty() && costDO.containsTable("ServiceCTR_Cost")) {//No I18N
            Iterator it = costDO.getRows("ServiceCTR_Cost");//No I18N
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long rateTypeID = (Long) r.get("RATETYPEID");//No I18N
                Double cost = (Double) r.get("RATETYPECOST");//No I18N

                //get the ratetype name
                Criteria crit = new Criteria(Column.getColumn("RateTypeDefinition", "RATETYPEID"), rateTypeID, QueryConstants.EQUAL);//No I18N
                Row r2 = costDO.getRow("RateTypeDefinition", crit);//No I18N

                // Cost rows whose rate type is missing from the result are left out of both
                // tables.
                if (r2 != null) {
                    String rateTypeName = (String) r2.get("RATETYPENAME");//No I18N

                    //get normal rate id
                    if ("sdp.ratetype.normalrate.name".equals(rateTypeName)) {//No I18N
                        rateType.put("normalRateTypeID", rateTypeID);//No I18N
                    }

                    try {
                        // Without a request the en_US bundle is used. If the lookup fails, the key
                        // itself is kept as the display name.
                        if (request == null) {
                            SDResourceBundle bnd = new SDResourceBundle(new Locale("en", "US"));
                            rateTypeName = bnd.getString(rateTypeName);
                        } else {
                            rateTypeName = (String) ResourcesUtil.getInstance().getResourceBundle(request).getString(rateTypeName);
                        }
                    } catch (Exception e) {
                        //keep the untranslated name
                    }
                    
                    // Hashtable rejects null, so RATETYPECOST must be non-null. That exception is
                    // not caught here and reaches the caller.
                    rateTypeNames.put(rateTypeID, rateTypeName);
                    rateTypeCost.put(rateTypeID, cost);
                }
            }

            rateType.put("rateTypeNames", rateTypeNames);//No I18N
            rateType.put("rateTypeCost", rateTypeCost);//No I18N

        }
        return rateType;
    }

    /**
     * This method is used to get the prefetched data, based on the startIndex and lastIndex parameter
     *
     * @param parentIDs :- list of contract IDs
     * @param startIndex :- Starting index (1-based)
     * @param lastIndex :- ending index
     * @param request :- receives the total count as "contractTotalCount"
     * @return Vector :- list of prefetched Hashtables
     *
     */
    public Vector getContractSearchVector(ArrayList parentIDs, int startIndex, int lastIndex, HttpServletRequest request) throws Exception {
        // startIndex is 1-based, lastIndex is inclusive, and lastIndex is clamped to the list
        // size. Example: 15 IDs with startIndex 11 and lastIndex 20 read indexes 10 to 14, five
        // contracts. request must be non-null, since contractTotalCount is always set, as 0 when
        // parentIDs is null.
        Vector vec = new Vector();
        int totalCount = 0;

        if (parentIDs != null) {
            totalCount = parentIDs.size();
            int lastCount = lastIndex;
            if (totalCount < lastIndex) {
                lastCount = totalCount;
            }
            logger.log(Level.INFO, "startIndex " + startIndex);
            logger.log(Level.INFO, "lastIndex " + lastIndex);
            logger.log(Level.INFO, "lastCount " + lastCount);
            for (int i = startIndex - 1; i < (lastCount); i++) {
                Hashtable reqHT1 = new Hashtable();

                // Going through toString accepts IDs held as Long, Integer or numeric String.
                Long contractID = new Long(parentIDs.get(i).toString());
                logger.log(Level.INFO, "contractID " + contractID);

                Criteria c = new Criteria(new Column("contract", "CONTRACTID"), contractID, QueryConstants.EQUAL);//No I18N
                SelectQuery sqi = AdminSelectQueryUtil.getInstance().getContractSelectQuery(c);
                DataObject contractDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);

                // A contract whose lookup comes back empty is skipped, so the vector can hold
                // fewer entries than the range, while contractTotalCount still counts it.
                if (!contractDO.isEmpty()) {

                    String contractName = "";//No I18N
                    String account = "";//No I18N
                    Long customerID = null;
                    String status = "";//No I18N
                    String supportplan = "";//No I18N
                    String supportType = "";//No I18N
                    String creator = "";//No I18N
                    String createdTime = "";//No I18N
                    String contractNO = "";//No I18N
                    String endDate = "";//No I18N
                    Long supportTypeID = null;

                    if (contractDO.containsTable("contract")) {//No I18N
                        contractName = (String) contractDO.getFirstValue("contract", "CONTRACTNAME");//No I18N
                        contractNO = (String) contractDO.getFirstValue("contract", "CONTRACTNUMBER");//No I18N
                        customerID = (Long) contractDO.getFirstValue("contract", "CUSTOMER_ID");//No I18N
                    }
                    if (contractDO.containsTable("aaaorg")) {//No I18N
                        account = (String) contractDO.getFirstValue("aaaorg", "NAME");//No I18N
                        // When the organisation table is present, its ORG_ID replaces the
                        // contract's CUSTOMER_ID.
                        customerID = (Long) contractDO.getFirstValue("aaaorg", "ORG_ID");//No I18N
                    }

                    if (contractDO.containsTable("supPlan")) {//No I18N
                        supportplan = (String) contractDO.getFirstValue("supPlan", "SUPPORTPLANNAME");//No I18N
                    }
                    if (contractDO.containsTable("supPlanType")) {//No I18N
                        supportType = (String) contractDO.getFirstValue("supPlanType", "SUPPORTPLANTYPENAME");//No I18N
                        supportTypeID = (Long) contractDO.getFirstValue("supPlanType", "SUPPORTPLANTYPEID");//No I18N
                    }
                    if (contractDO.containsTable("contract_status")) {//No I18N
                        status = (String) contractDO.getFirstValue("contract_status", "STATUSNAME");//No I18N
                    }

                    reqHT1.put("contractID", contractID);//No I18N
                    reqHT1.put("contractName", contractName);//No I18N
                    reqHT1.put("account", account);//No I18N
                    // Hashtable rejects null values, hence these guards. The other puts rely on
                    // their values being non-null.
                    if (customerID != null) {
                        reqHT1.put("customerID", customerID);//No I18N
                    }
                    reqHT1.put("status", status);//No I18N
                    reqHT1.put("supportplan", supportplan);//No I18N
                    reqHT1.put("supportType", supportType);//No I18N
                    if (supportTypeID != null) {
                        reqHT1.put("supportTypeID", supportTypeID);//No I18N
                    }
                    // creator, createdTime and endDate are never filled here and always go out as
                    // empty strings.
                    reqHT1.put("creator", creator);//No I18N
                    reqHT1.put("createdTime", createdTime);//No I18N
                    reqHT1.put("contractNO", contractNO);//No I18N
                    reqHT1.put("endDate", endDate);//No I18N

                    vec.add(reqHT1);

                }
            }
        }
        request.setAttribute("contractTotalCount", totalCount);//No I18N
        return vec;
    }

    public TreeMap getAllContractStatus(HttpServletRequest request) throws Exception {
        TreeMap viewList = getAllContractStatus(request, null);
        return viewList;
    }

    public TreeMap getAllContractStatus(HttpServletRequest request, String manageViews) throws Exception {

        // Only a session userType of Technician gets views; any other user gets an empty map.
        String utype = (String) request.getSession().getAttribute("userType"); //  //No I18N
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);

        TreeMap viewList = new TreeMap(new CompareImpl());
        SDResourceBundle bnd = new SDResourceBundle(request);

        if ("Technician".equals(utype)) {
            // Saved views are loaded only when manageViews is null. Any other value leaves
            // viewList empty, so the fixed list below is always built in that case.
            if (manageViews == null) {
                viewList = ServiceDeskUtil.getInstance().getReOrderedViewsAsTree(request, new Long(10), departmentID);
            }
            // The fixed list also serves as the fallback when no saved views come back.
            if (("true".equals(manageViews)) || viewList.size() < 1) {
                String sel0 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.Servicecontract.conViewAct.active.all");
                String sel1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel1");
                String sel2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel2");
                String sel3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel3");
                String sel4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conViewAct.sel4");
                viewList.put("GROUPOPT1", bnd.getString("sdp.accounts.customview.contractviews"));//No I18N
                viewList.put("Open_Contract", sel0);//No I18N
                viewList.put("All_Expired_Contract", sel1);//No I18N
                viewList.put("This_Week_Contracts", bnd.getString("sdp.contracts.customview.thisweekcontract"));//No I18N
                viewList.put("This_Month_Contracts", bnd.getString("sdp.contracts.customview.thismonthcontract"));//No I18N
                viewList.put("This_Quarter_Contracts", bnd.getString("sdp.contracts.customview.thisquartercontract"));//No I18N
                viewList.put("Recent_Expired_Contract", sel2);//No I18N
                viewList.put("Contract_Expiring_In_7days", sel3);//No I18N
                viewList.put("Contract_Expiring_In_30days", sel4);//No I18N
                viewList.put("Contract_Expiring_In_90days", bnd.getString("sdp.contracts.customview.thisquarterexpiredcontract"));//No I18N
                viewList = ServiceDeskUtil.getInstance().getFiltersAsTree(new Integer(10), request, viewList);
            }

        }
        logger.log(Level.FINE, " getAllContractStatus {0}", viewList);

        return viewList;
    }

    public SelectQueryImpl getActiveContractsSQForAccountProduct(Long customerID, Long departmentID, Integer productID, long currenttime) throws Exception {

        // This only builds the query and does not run it. customerID and departmentID are always
        // part of the criteria.
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTRInfo"));//No I18N
        String[] joinCol11a = {"CONTRACTINFOID"};//No I18N
        String[] joinCol12a = {"CONTRACTINFOID"};//No I18N
        Join join1a = new Join("ServiceCTRInfo", "ServiceCTR_Ref", joinCol11a, joinCol12a, Join.LEFT_JOIN);//No I18N

        sqi.addJoin(join1a);

        String[] joinCol11 = {"CONTRACTID"};//No I18N
        String[] joinCol12 = {"CONTRACTID"};//No I18N
        Join join1 = new Join("ServiceCTR_Ref", "ServiceCTR", joinCol11, joinCol12, Join.LEFT_JOIN);//No I18N

        sqi.addJoin(join1);

        String[] joinCol22 = {"CONTRACTINFOID"};//No I18N
        // joinCol11a is reused as the source columns because both sides join on CONTRACTINFOID.
        Join join2 = new Join("ServiceCTRInfo", "ServiceCTR_Product", joinCol11a, joinCol22, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join2);

        //Select Columns
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));//No I18N       
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));//No I18N
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CUSTOMER_ID"));//No I18N
        sqi.addSelectColumn(Column.getColumn("ServiceCTR", "DEPARTMENTID"));//No I18N
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("ServiceCTR_Product", "*"));//No I18N

        Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);//No I18N
        crit = crit.and(new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));//No I18N
        crit = crit.and(new Criteria(Column.getColumn("ServiceCTR", "STATUSID"), new Long(1), QueryConstants.EQUAL));//No I18N
        crit = crit.and(new Criteria(Column.getColumn("ServiceCTRInfo", "FROM_DATE"), new Long(currenttime), QueryConstants.LESS_EQUAL));//No I18N
        crit = crit.and(new Criteria(Column.getColumn("ServiceCTRInfo", "TO_DATE"), new Long(currenttime), QueryConstants.GREATER_EQUAL).or(new Criteria(Column.getColumn("ServiceCTRInfo", "TO_DATE"), null, QueryConstants.EQUAL)));//No I18N

        // A null productID drops the product filter, so contracts match regardless of product.
        if (productID != null) {
            crit = crit.and(new Criteria(Column.getColumn("ServiceCTR_Product", "COMPONENTID"), productID, QueryConstants.EQUAL));//No I18N
        }
        sqi.setCriteria(crit);
        return sqi;
    }

    public HashMap getWOContractSupportPlanDetails(Long woID) {

        // Most values are stored as strings, but incidentPurchased stays a Long, hoursUsage stays
        // a long and the IDs stay Longs. On any exception the map comes back empty or partly
        // filled.
        HashMap hash = new HashMap();
        try {

            //Getting service contract id
            Long serviceCtrID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder_ServiceCTR", new Criteria(Column.getColumn("WorkOrder_ServiceCTR", "WORKORDERID"), woID, QueryConstants.EQUAL), "CONTRACTID");//No I18N
            //Getting latest contract info id for the selected contract
            Long latestCtrID = getContractInfoForRequest(serviceCtrID);

            // query for getting contract and supportplan details
            SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("ServiceCTR"));//No I18N

            //ServiceCTR Join with SupportPlanDefinition
            String[] col9 = {"SUPPORTPLAN_ID"};//No I18N
            String[] col10 = {"SUPPORTPLAN_ID"};//No I18N
            Join join5 = new Join("ServiceCTR", "SupportPlanDefinition", col9, col10, Join.LEFT_JOIN);//No I18N
            sqImpl.addJoin(join5);

            //SupportPlanDefinition Join with SupportPlanTypeDefinition            
            String[] col11 = {"SUPPORTPLANTYPEID"};//No I18N
            String[] col12 = {"SUPPORTPLANTYPEID"};//No I18N
            Join join6 = new Join("SupportPlanDefinition", "SupportPlanTypeDefinition", col11, col12, Join.LEFT_JOIN);//No I18N
            sqImpl.addJoin(join6);

            //ServiceCTR Join with ServiceCTR_Ref
            String[] col13 = {"CONTRACTID"};//No I18N
            String[] col14 = {"CONTRACTID"};//No I18N
            Join join7 = new Join("ServiceCTR", "ServiceCTR_Ref", col13, col14, Join.LEFT_JOIN);//No I18N
            sqImpl.addJoin(join7);

            //ServiceCTR_Ref Join with ServiceCTRInfo
            String[] col15 = {"CONTRACTINFOID"};//No I18N
            String[] col16 = {"CONTRACTINFOID"};//No I18N
            Join join8 = new Join("ServiceCTR_Ref", "ServiceCTRInfo", col15, col16, Join.LEFT_JOIN);//No I18N
            sqImpl.addJoin(join8);

            //Select Columns
            sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "SUPPORTPLAN_ID"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "*"));//No I18N

            //Criteria
            Criteria c = new Criteria(new Column("ServiceCTRInfo", "CONTRACTINFOID"), latestCtrID, QueryConstants.EQUAL);//No I18N
            sqImpl.setCriteria(c);

            // Getting DataObject
            DataObject contractDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

            if (!contractDO.isEmpty()) {

                String contractName = "";//No I18N
                Long contractID = null;
                Long supportplanID = null;
                String supportplanName = "";//No I18N
                String supportTypeName = "";//No I18N
                Long supportTypeID = null;
                Long incidentPurchased = null;
                Long incidentUsed = null;

                if (contractDO.containsTable("ServiceCTR")) {//No I18N
                    contractID = (Long) contractDO.getFirstValue("ServiceCTR", "CONTRACTID");//No I18N
                    contractName = (String) contractDO.getFirstValue("ServiceCTR", "CONTRACTNAME");//No I18N
                }

                if (contractDO.containsTable("SupportPlanDefinition")) {//No I18N
                    supportplanName = (String) contractDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANNAME");//No I18N
                    supportplanID = (Long) contractDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLAN_ID");//No I18N
                }
                if (contractDO.containsTable("SupportPlanTypeDefinition")) {//No I18N
                    supportTypeName = (String) contractDO.getFirstValue("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME");//No I18N
                    supportTypeID = (Long) contractDO.getFirstValue("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID");//No I18N
                }
                if (contractDO.containsTable("ServiceCTRInfo")) {//No I18N
                    //get the contract incident  status details
                    incidentPurchased = (Long) contractDO.getFirstValue("ServiceCTRInfo", "INCIDENT_PURCHASED");//No I18N
                }
                // This value is read outside the containsTable check. When INCIDENT_PURCHASED is
                // non-zero it must be non-null, otherwise the unboxing above throws and control
                // goes to the catch.
                incidentUsed = (Long) contractDO.getFirstValue("ServiceCTRInfo", "INCIDENT_USED");//No I18N
                long incidentsUsage = 0;
                if (incidentPurchased != null && incidentPurchased != 0) {
                    // Long division truncates before the value reaches the double. Example: 2 used
                    // of 3 purchased gives 200 / 3 = 66, not 67.
                    double dd = (incidentUsed * 100) / incidentPurchased;
                    incidentsUsage = Math.round(dd);
                }
                Long incidentRemain = (Long) contractDO.getFirstValue("ServiceCTRInfo", "INCIDENT_REMAINING");//No I18N
                //Taking values from persistence
                Long hourPurchased = (Long) contractDO.getFirstValue("ServiceCTRInfo", "HOURS_PURCHASED");//No I18N
                Long hourUsed = (Long) contractDO.getFirstValue("ServiceCTRInfo", "HOURS_USED");//No I18N
                Long hourRemain = (Long) contractDO.getFirstValue("ServiceCTRInfo", "HOURS_REMAINING");//No I18N
                Long beforeEnd = (Long) contractDO.getFirstValue("ServiceCTRInfo", "BEFOREEND");//No I18N
                //Calculating remaining hours
                long remin = 0, rehours = 0;
                // Durations are stored in milliseconds and split into whole hours plus leftover
                // minutes; seconds are dropped. Example: 9,000,000 ms is 9000 s, which is 150 min,
                // or 2 hours 30 minutes.
                if (hourRemain != null) {
                    long resec = hourRemain / 1000;
                    remin = resec / 60;
                    rehours = remin / 60;
                    remin = remin % 60;
                }
                // HOURS_USED is unboxed without a null check, so it must be set for any entry to
                // be stored.
                long sec = hourUsed / 1000;
                long min = sec / 60;
                long hours = min / 60;
                min = min % 60;
                long hourUsage = 0, hrstotal = 0, hrstotalmin = 0;
                if (hourPurchased != null && hourPurchased != 0) {
                    long totalHrsInSec = hourPurchased / 1000;
                    hrstotalmin = totalHrsInSec / 60;
                    hrstotal = hrstotalmin / 60;
                    hrstotalmin = hrstotalmin % 60;
                    // The usage percent is computed on whole seconds with integer division.
                    // Example: 5400 s used of 36000 s purchased gives 540000 / 36000 = 15.
                    double dd = (sec * 100) / totalHrsInSec;
                    hourUsage = Math.round(dd);
                }
                //Storing value in HashMap
                hash.put("contractID", contractID);//No I18N
                hash.put("contractName", contractName);//No I18N
                hash.put("supportplanID", supportplanID);//No I18N
                hash.put("supportplanName", supportplanName);//No I18N
                hash.put("supportTypeID", supportTypeID);//No I18N
                hash.put("supportTypeName", supportTypeName);//No I18N
                hash.put("incidentPurchased", incidentPurchased);//No I18N
                hash.put("incidentsUsage", new Long(incidentsUsage).toString());
                if (incidentUsed != null) {
                    hash.put("incidentUsed", incidentUsed.toString());
                }
                // INCIDENT_REMAINING and BEFOREEND must be non-null. Otherwise the exception
                // leaves the map holding only the entries put before it.
                hash.put("incidentRemain", incidentRemain.toString());
                // The purchased-hours keys and hoursUsage exist only when HOURS_PURCHASED is set.
                // hoursUsage is 0 when HOURS_PURCHASED is 0.
                if (hourPurchased != null) {
                    hash.put("hoursPurchased", new Long(hrstotal).toString());
                    hash.put("minsPurchased", new Long(hrstotalmin).toString());
                    hash.put("hoursUsage", hourUsage);
                }
                hash.put("hourUsed", new Long(hours).toString());
                hash.put("minutesUsed", new Long(min).toString());
                hash.put("hourRemain", new Long(rehours).toString());
                hash.put("minutesRemain", new Long(remin).toString());
                hash.put("beforeEnd", beforeEnd.toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Excpetion in getWOContractSupportPlanDetails ", e);//No I18N
            e.printStackTrace();
        }

        return hash;
    }

    public HashMap getSupportPlanDetails(Long contractID) {

        // Any failure is ignored without logging and yields an empty map. Unlike
        // getWOContractSupportPlanDetails, there is no contractID key.
        HashMap hash = new HashMap();
        try {

            // query for getting contract and supportplan details
            SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("ServiceCTR"));//No I18N

            //ServiceCTR Join with SupportPlanDefinition
            String[] col9 = {"SUPPORTPLAN_ID"};//No I18N
            String[] col10 = {"SUPPORTPLAN_ID"};//No I18N
            Join join5 = new Join("ServiceCTR", "SupportPlanDefinition", col9, col10, Join.LEFT_JOIN);//No I18N
            sqImpl.addJoin(join5);

            //SupportPlanDefinition Join with SupportPlanTypeDefinition            
            String[] col11 = {"SUPPORTPLANTYPEID"};//No I18N
            String[] col12 = {"SUPPORTPLANTYPEID"};//No I18N
            Join join6 = new Join("SupportPlanDefinition", "SupportPlanTypeDefinition", col11, col12, Join.LEFT_JOIN);//No I18N
            sqImpl.addJoin(join6);

            // Select Columns
            sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));//No I18N            
            sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "SUPPORTPLAN_ID"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"));//No I18N
            sqImpl.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME"));//No I18N

            // Criteria
            Criteria c = new Criteria(new Column("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);//No I18N
            sqImpl.setCriteria(c);

            // Getting DataObject
            DataObject contractDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

            if (!contractDO.isEmpty()) {

                String contractName = "";//No I18N
                Long supportplanID = null;
                String supportplanName = "";//No I18N
                String supportTypeName = "";//No I18N
                Long supportTypeID = null;

                if (contractDO.containsTable("ServiceCTR")) {//No I18N
                    contractName = (String) contractDO.getFirstValue("ServiceCTR", "CONTRACTNAME");//No I18N
                }

                if (contractDO.containsTable("SupportPlanDefinition")) {//No I18N
                    supportplanName = (String) contractDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANNAME");//No I18N
                    supportplanID = (Long) contractDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLAN_ID");//No I18N
                }
                if (contractDO.containsTable("SupportPlanTypeDefinition")) {//No I18N
                    supportTypeName = (String) contractDO.getFirstValue("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME");//No I18N
                    supportTypeID = (Long) contractDO.getFirstValue("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID");//No I18N
                }

                // Storing value in HashMap
                hash.put("contractName", contractName);//No I18N
                hash.put("supportplanID", supportplanID);//No I18N
                hash.put("supportplanName", supportplanName);//No I18N
                hash.put("supportTypeID", supportTypeID);//No I18N
                hash.put("supportTypeName", supportTypeName);//No I18N
            }
        } catch (Exception e) {

        }
        return hash;
    }

    /**
     * This method is used get all services defined from the ServiceDefinition table
     *
     * @param departmentID
     * @return map of service id to service name
     */
    public Hashtable getServicesMap(Long departmentID) {
        // The map is built fresh on every call. A failure is logged, and the entries read so far
        // are returned.
        Hashtable supportPlanServices = new Hashtable();
        try {
            DataObject serviceDo = ResourcesUtil.getInstance().getServiceDefinitionDO(departmentID);
            if (!serviceDo.isEmpty()) {
                if (serviceDo.containsTable("ServiceDefinition")) {
                    Iterator it = serviceDo.getRows("ServiceDefinition");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        supportPlanServices.put(row.get("SERVICEID"), row.get("SERVICENAME"));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching services :" + e);
        }
        return supportPlanServices;
    }

    public String getServiceName(Long serviceID, Long departmentID) {
        // The whole service map is fetched for each lookup; an unknown serviceID gives null.
        return (String) getServicesMap(departmentID).get(serviceID);
    }
}
