package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.compliance.pii.PIIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserAdminUtil
{
    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
    private static UserAdminUtil util = null;

    public static UserAdminUtil getInstance() {
        if (util == null) {
            util = new UserAdminUtil();
        }
        return util;
    }

    /**
     * Removes a user's tasks, contact info, login, technician custom fields and asset links, but
     * keeps the SDUser row and marks it RESIGNED; options[1], when present, is the anonymized
     * first name.
     */
    public void deleteUserDetails(Object userID,String userType, String ... options)throws Exception {
        // PII pre-delete runs only when at least two options are passed, and before any row is
        // removed; userID must then be a String.
        if(options.length>1){

        String userId = (String)userID;
        String[] userIds = new String[1];
        userIds[0] = userId;
        PIIUtil.getInstance().preDelete(userIds);
        }
       logger.entering("UserAdminUtil", "deleteUserDetails", new Object[] { userID, userType });
        Criteria taskCrit = new Criteria(Column.getColumn("TaskTable","USERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(taskCrit);
        Criteria delContactCrit = new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),userID,QueryConstants.EQUAL);
        // The contact info id is read through AaaUserContactInfo before the AaaContactInfo row is
        // deleted, since it can only be found through the user.
        Long contactInfoID = (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo",delContactCrit,"CONTACTINFO_ID");
        Row delUserContactRow=new Row("AaaContactInfo");
	delUserContactRow.set("CONTACTINFO_ID",contactInfoID);
	ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserContactRow);
	Criteria delLoginRow=new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,QueryConstants.EQUAL);
	ResourcesUtil.getInstance().getPersistenceRemote().delete(delLoginRow);
	//The SDUser and department rows stay since other modules reference them; the user is marked resigned instead
	//delete the custom fields values for the userid
	SelectQueryImpl sqi = new SelectQueryImpl(new Table("SDUser"));
	Join join = new Join("SDUser","AaaUser",new String [] {"USERID"},new String[] {"USER_ID"},1);
	sqi.addJoin(join);
	join= new Join("SDUser","DepartmentUser",new String [] {"USERID"},new String[] {"USERID"},1);
	sqi.addJoin(join);
	join= new Join("DepartmentUser","Technician_Fields",new String [] {"DEPARTMENTUSERID"},new String[] {"DEPARTMENTUSERID"},1);
	sqi.addJoin(join);

	Criteria crit = new Criteria(Column.getColumn("SDUser","USERID"), userID, QueryConstants.EQUAL);
	sqi.setCriteria(crit);
	sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
	sqi.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
	sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
	sqi.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
	sqi.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
	sqi.addSelectColumn(Column.getColumn("Technician_Fields", "DEPARTMENTUSERID"));

	DataObject dobj = DataAccess.get(sqi);

	Row sdUserRow = dobj.getRow("SDUser");
	//Resigning the SDUser
	sdUserRow.set("STATUS","RESIGNED");

	sdUserRow.set("JOBTITLE","");
	sdUserRow.set("SMSMAILID","");
	sdUserRow.set("SECONDEMAILID","");
	dobj.updateRow(sdUserRow);

	// The user's DepartmentUser row gives the DEPARTMENTUSERID that keys the Technician_Fields
	// rows deleted below.
	crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"),userID, QueryConstants.EQUAL);
	Row deptUserRow = dobj.getRow("DepartmentUser", crit);
	Long deptUserId = (Long)deptUserRow.get("DEPARTMENTUSERID");

	crit = new Criteria(Column.getColumn("Technician_Fields", "DEPARTMENTUSERID"),deptUserId, QueryConstants.EQUAL);
	dobj.deleteRows("Technician_Fields",crit);

        //Deleting rows from GlobalSupportRep_Fields table.
        DataAccess.delete(new Criteria(Column.getColumn("GlobalSupportRep_Fields", "USERID"),userID, QueryConstants.EQUAL));

        // An empty anonymized name leaves FIRST_NAME unchanged.
        if(options.length>1){
        String anonymizedUserName = options[1];
        if(!(("").equals(anonymizedUserName)))
        {
        Row aaaUserRow = dobj.getRow("AaaUser");
	aaaUserRow.set("FIRST_NAME",anonymizedUserName);
	dobj.updateRow(aaaUserRow);

        }
        }


        // One update writes the resigned status, the cleared fields, the Technician_Fields
        // deletions and any new name together.
        ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);
        // HelpDeskCrew and Queue_Technician rows are removed only for the "SDCrew" user type.
        if(userType.equals("SDCrew")) {
            Row delTechRow=new Row("HelpDeskCrew");
            delTechRow.set("TECHNICIANID",userID);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delTechRow);
        }
        if(userType.equals("SDCrew")) {
            Criteria delQueueTechRow=new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),userID,QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delQueueTechRow);
        }
        Criteria delAssetRequester=new Criteria(Column.getColumn("AssetRequester","USERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delAssetRequester);
        Criteria delSysInfoRequester=new Criteria(Column.getColumn("SystemInfoRequester","ASSOCIATEDOWNERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delSysInfoRequester);



	logger.exiting("UserAdminUtil", "deleteUserDetails");
    }

    /**
     * Uses the request's current department and passes no options, so no PII pre-delete and no
     * audit log happen.
     */
    public void deleteContactDetails(Object userID, HttpServletRequest request,boolean delateFromall) throws Exception {
       deleteContactDetails(userID, null,request, delateFromall);
    }

    /**
     * 
     * @param userID
     * @param departmentID if it is null it will take the current department
     * @param request
     * @throws Exception
     */
    public void deleteContactDetails(Object userID,Long departmentID, HttpServletRequest request,boolean delateFromall,String ... options) throws Exception {        	
        HashMap delContactDetailsMap = new HashMap();
        ArrayList contactDetails = new ArrayList();       
    	//get user name for loging
        Row delUserRow=new Row("AaaUser");
        delUserRow.set("USER_ID",userID);
        // userID.toString() must parse as a long, or a NumberFormatException is thrown here.
        Long contactId = new Long(userID.toString());
        ArrayList actids = ActivityUtil.getInstance().getAssociatedActIdList("contact",new Long[]{contactId});
        
        DataObject delDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", delUserRow);
        ActivityUtil.getInstance().delAssociatedAct(actids);
        logger.log(Level.FINEST,"The delete user DO is {0}",delDO);
        // A user with no rows fails with the ER_NO_DATA_EXISTS error code.
        if(delDO.isEmpty()){
            ServiceDeskException sde = new ServiceDeskException("User does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        // The contact name is kept, keyed by userID, only for the audit log at the end.
        if(!delDO.isEmpty() && delDO.containsTable("AaaUser")){
        Row aauserRow = delDO.getRow("AaaUser");
        String contName = (String)aauserRow.get("FIRST_NAME");
        delContactDetailsMap.put(userID,contName);
        }
        contactDetails.add(delContactDetailsMap);        
		// A null department means the department of the current request.
		if(departmentID==null){
        departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
        // Criteria 4 matches the link to this department and criteria 5 matches links to every
        // other department.
        Criteria deptusetcrit1= new Criteria(Column.getColumn("DepartmentUser","USERID"),userID, QueryConstants.EQUAL);
        Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        Criteria deptusetcrit3 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.NOT_EQUAL);
        Criteria deptusetcrit4 = deptusetcrit1.and(deptusetcrit2);
        Criteria deptusetcrit5 = deptusetcrit1.and(deptusetcrit3);
        Criteria currentdepusercrit = new Criteria(Column.getColumn("User_Department","USERID"),userID,QueryConstants.EQUAL);        
        logger.log(Level.INFO,"The delete user DO is from all departmentts {0}",delateFromall);
        // With delateFromall every department link and any HelpDeskCrew row go; otherwise only the
        // link to this department is removed.
        if(delateFromall){
            logger.log(Level.INFO,"deleting contact to all department relation");
            ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit1);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(currentdepusercrit);
            Criteria helpdesk=new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userID,QueryConstants.EQUAL);           
            ResourcesUtil.getInstance().getPersistenceRemote().delete(helpdesk);
        }
        else{
            logger.log(Level.INFO,"deleting contact to present department relation");
            ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(currentdepusercrit);
        }
	// A null result means no other department still links the user, which is always true after
	// delateFromall.
	Long deptIDchk = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",deptusetcrit5,"DEPARTMENTID");

       //To completely remove the data for a user no other department should be associated.
        if(deptIDchk==null){
            // PII pre-delete runs only when the user is being removed completely, before its data
            // goes.
            if(options.length>1){

                       String userId = (String)userID;
                       String[] userIds = new String[1];
                       userIds[0] = userId;
                       PIIUtil.getInstance().preDelete(userIds);
        }
        Criteria delAssCrit=new Criteria(Column.getColumn("TaskTable","USERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delAssCrit);
        // Tweets and replies are deleted before the TwitterUser row they belong to.
        if(delDO.containsTable("TwitterUser")){
            Criteria twtMsg = new Criteria(Column.getColumn("TweetMessage","TWTUSER"),userID,QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(twtMsg);

            Criteria twtReply = new Criteria(Column.getColumn("TweetReply","OWNERID"),userID,QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(twtReply);

            Criteria twtUser = new Criteria(Column.getColumn("TwitterUser","USERID"),userID,QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(twtUser);
        }
        if(delDO.containsTable("AaaUserContactInfo"))
        {
        // The contact info id comes from the DO fetched earlier, because the link row may be gone
        // by now.
        Long contactInfoID = (Long) delDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
        Row delUserContactRow=new Row("AaaContactInfo");
        delUserContactRow.set("CONTACTINFO_ID",contactInfoID);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserContactRow);
        }
        if(delDO.containsTable("AaaLogin")){
        Criteria delLoginRow=new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delLoginRow);
        }
        //delete presence and all association with CI
        Row presenceRow = new Row("Presence");
	Row contactRI=new Row("Requester");
        presenceRow.set("USER_ID",userID);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(presenceRow);
        Criteria c=new Criteria(Column.getColumn("ContactRI","CONTACTID"),userID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(c);
        // The SDUser row is kept and marked RESIGNED rather than deleted.
        if(delDO.containsTable("SDUser")){
        Row sdUserRow = delDO.getRow("SDUser");
	sdUserRow.set("STATUS","RESIGNED");
	sdUserRow.set("JOBTITLE","");
	sdUserRow.set("SECONDEMAILID","");
	delDO.updateRow(sdUserRow);
        if(options.length>1){

        String anonymizedUserName = options[1];
        if(!(("").equals(anonymizedUserName)))
        {
        Row aaaUserRow = delDO.getRow("AaaUser");
	aaaUserRow.set("FIRST_NAME",anonymizedUserName);
	delDO.updateRow(aaaUserRow);

        }
        }
        ResourcesUtil.getInstance().getPersistenceRemote().update(delDO);
        logger.log(Level.INFO,"The user {0} has been updated successfully with status as RESIGNED ",userID);

        SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Scrm_SCP_Contact"));
        Criteria c1 = new Criteria(Column.getColumn("Scrm_SCP_Contact","SCPCONTACTID"),userID,QueryConstants.EQUAL);
        sq1.setCriteria(c1);
        sq1.addSelectColumn(Column.getColumn("Scrm_SCP_Contact","*"));
        DataObject obj1 = DataAccess.get(sq1);
        // Nothing is deleted when the user has no Scrm_SCP_Contact row.
        if(obj1.containsTable("Scrm_SCP_Contact"))
        {
            Row deleteRow = obj1.getRow("Scrm_SCP_Contact");
            obj1.deleteRow(deleteRow);
            DataAccess.update(obj1);
        }
       DataAccess.delete(new Criteria(Column.getColumn("GlobalContact_Fields", "USERID"),userID, QueryConstants.EQUAL));
        }
        // Asset and system info ownership is cleared only on complete removal.
        Criteria delAssetRequester=new Criteria(Column.getColumn("AssetRequester","USERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delAssetRequester);
        Criteria delSysInfoRequester=new Criteria(Column.getColumn("SystemInfoRequester","ASSOCIATEDOWNERID"),userID,QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delSysInfoRequester);
        }
        // The index entry is written on every call, whether or not the user was removed
        // completely.
        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Delete", new Long(userID.toString()), departmentID);
        // The audit log is written only when options[0] is one of these two markers;
        // contactDetails always holds one map, which may be empty.
        if(contactDetails.size()>0 && options.length > 0){
            if("noramlACCDelete".equals(options[0]) || "normalContDel".equals(options[0])){                
                logContactDetails(contactDetails,3);
            }
        }
        logger.exiting("UserAdminUtil", "deleteUserDetails");
    }

}
