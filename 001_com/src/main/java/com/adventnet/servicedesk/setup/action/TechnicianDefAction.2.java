package com.adventnet.servicedesk.setup.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.util.ResponseUtils;

/**
 * This class shall perform the actions to be performed while editing or
 * adding technicians
 *
 *
 */
public class TechnicianDefAction extends Action {
    /**
     * <code>logger</code> variable that determines the JavaSE Logger Class
     * object.
     */
    private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());

    /**
     *
     * The checkSupportRepName method checks for support rep names
     *
     * @param supportRepName
     * @param departmentID
     * @return An HTML list of active support reps whose names match
     * 'supportRepName' or one of its words, or "false" if none match.
     *
     */
    private String checkSupportRepName(String supportRepName, Long departmentID) throws Exception {
        String value = "false";
        try {
            String userDetails = null;
            // A null name throws here; inside this try it ends as "false". The two variants use
            // the trimmed name, while criteria1 below uses the name exactly as passed, blanks
            // included.
            String supportRepName1 = "* " + supportRepName.trim();
            String supportRepName2 = supportRepName.trim() + " *";
            Criteria criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName, 2, false);
            Criteria criteria2 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName1, 2, false);
            Criteria criteria3 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName2, 2, false);
            criteria1 = criteria1.or(criteria2);
            Criteria crit = criteria1.or(criteria3);
            // Single-character names are matched only by the three criteria above.
            if (supportRepName.length() > 1) {
                // split the name at blanks and match each word as well
                String sName = supportRepName;
                int blankSpace = supportRepName.indexOf(" ");
                Vector sNamevtr = new Vector();
                // Splitting starts only when the first blank is past index 0, so a name with a
                // leading blank or with no blank adds no words. For example, "Ann  Lee Roy" gives
                // "Ann", "Lee" and "Roy". Each pass cuts off the text before the blank and trims
                // the rest, and the remainder is added once no blank is left. A trailing blank
                // leaves an empty last word.
                while (blankSpace > 0) {
                    int sNamelen = sName.length();
                    sNamevtr.addElement(sName.substring(0, blankSpace));
                    sName = sName.substring(blankSpace, sNamelen);
                    sName = sName.trim();
                    blankSpace = sName.indexOf(" ");
                    if (blankSpace == -1) {
                        sNamevtr.addElement(sName);
                    }
                }
                for (int i = 0; i < sNamevtr.size(); i++) {
                    String sNamestr = (String) sNamevtr.get(i);
                    // Words of one character, and the empty word left by a trailing blank, add no
                    // criteria.
                    if (sNamestr.length() > 1) {
                        String check1 = "* " + sNamestr;
                        String check2 = sNamestr + " *";
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), sNamestr, 2, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), check1, 2, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), check2, 2, false));
                    }
                }
            }
            logger.log(Level.INFO, "Criteria crit : " + crit);
            String[] joinCol1 = {"USER_ID"};
            String[] joinCol2 = {"USERID"};
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
            Join join1 = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
            sq.addJoin(join1);
            String[] joinCol21 = {"USER_ID"};
            String[] joinCol22 = {"USER_ID"};
            Join join2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);
            sq.addJoin(join2);
            String[] joinCol31 = {"CONTACTINFO_ID"};
            String[] joinCol32 = {"CONTACTINFO_ID"};
            Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);
            sq.addJoin(join3);
            Criteria crit1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            // The ACTIVE status condition is AND'ed onto the whole OR group built above, so it
            // must stay after the last word criterion is added.
            crit = crit.and(crit1);
            logger.log(Level.INFO, "Criteria crit : " + crit);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            // The join key columns are selected so that the contact rows below can be matched by
            // USER_ID and CONTACTINFO_ID.
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sq.setCriteria(crit);
            // Only the rows within this range, ordered by FIRST_NAME, become suggestions.
            Range range = new Range(1, 25);
            sq.setRange(range);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            Iterator it = reqDO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String usrName = (String) row.get("FIRST_NAME");
                    Long usrID = (Long) row.get("USER_ID");
                    String mail = "";
                    // Contact rows are looked up in the fetched DataObject rather than queried
                    // again. A user without a contact row or without a CONTACTINFO_ID gets no
                    // address.
                    Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), usrID, 0));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), 0));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    // A missing or blank address is left out. Any other address is trimmed,
                    // HTML-filtered and shown in parentheses after the name.
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    if (!mail.isEmpty()) {
                        mail = " (" + ResponseUtils.filter(mail) + ") ";
                    }
                    if (userDetails != null) {
                        // The user ID is a Long, so it goes into the onclick call as digits; only
                        // the name and the address pass through the filter.
                        userDetails = userDetails + "<li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\");'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    } else {
                        // The first item opens the list, and the closing tag is added once after
                        // the loop.
                        userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\");'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    }
                }
            }
            // With no rows the result stays the string "false", the same value the catch returns.
            // Callers therefore cannot tell "no match" from a failed query.
            if (userDetails != null) {
                userDetails = userDetails + "</ul>";
                value = userDetails;
            }
        } catch (Exception e) {
            // Any failure, including a null name, is logged and reported as "false".
            logger.log(Level.SEVERE, "Exception while fetching all supportRep Names to suggest : " + e);
            value = "false";
        }
        return value;
    }

    /**
     *
     * The checkSupportRepEmail method checks for support rep email addresses
     *
     * @param primaryEmail
     * @param editSupportRepID
     * @return An HTML list of the users found for 'primaryEmail', other than
     * 'editSupportRepID', or "false" if there are none.
     * @throws Exception if the e-mail lookup fails.
     *
     */
    private String checkSupportRepEmail(String primaryEmail, Long editSupportRepID) throws Exception {
        String value = "false";
        String userDetails = null;
        // Unlike the name checks, there is no try here, so a failing lookup reaches the caller. A
        // null result gives "false".
        DataObject reqDO = ServiceDeskUtil.getInstance().checkUserEmail(primaryEmail, null);
        if (reqDO != null) {
            Iterator it = reqDO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String usrName = (String) row.get("FIRST_NAME");
                    Long usrID = (Long) row.get("USER_ID");
                    // When editSupportRepID is given, the user with that ID is left out, so the
                    // rep being edited is not listed against its own address. When it is null,
                    // every user found is listed.
                    if (editSupportRepID != null && (editSupportRepID == null || usrID.equals(editSupportRepID))) {
                        continue;
                    }
                    String mail = "";
                    Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), usrID, 0));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), 0));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    if (!mail.isEmpty()) {
                        mail = " (" + ResponseUtils.filter(mail) + ") ";
                    }
                    if (userDetails != null) {
                        userDetails = userDetails + "<li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\");'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    } else {
                        userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\");'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    }
                }
            }
            if (userDetails != null) {
                userDetails = userDetails + "</ul>";
                value = userDetails;
            }
        }
        return value;
    }


    /**
     *
     * The checkGlobalSupportRepName method checks for Global support rep names
     *
     * @param supportRepName
     * @param departmentID
     * @return An HTML list of active support reps whose names match
     * 'supportRepName' or one of its words, or "false" if none match.
     *
     */
    private String checkGlobalSupportRepName(String supportRepName, Long departmentID) throws Exception {
        // The matching here is the same as in checkSupportRepName. Only the generated links
        // differ: they pass true as a second argument to editSupportRep.
        String value = "false";
        try {
            String userDetails = null;
            String supportRepName1 = "* " + supportRepName.trim();
            String supportRepName2 = supportRepName.trim() + " *";
            Criteria criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName, 2, false);
            Criteria criteria2 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName1, 2, false);
            Criteria criteria3 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName2, 2, false);
            criteria1 = criteria1.or(criteria2);
            Criteria crit = criteria1.or(criteria3);
            if (supportRepName.length() > 1) {
                // split the name at blanks and match each word as well
                String sName = supportRepName;
                int blankSpace = supportRepName.indexOf(" ");
                Vector sNamevtr = new Vector();
                while (blankSpace > 0) {
                    int sNamelen = sName.length();
                    sNamevtr.addElement(sName.substring(0, blankSpace));
                    sName = sName.substring(blankSpace, sNamelen);
                    sName = sName.trim();
                    blankSpace = sName.indexOf(" ");
                    if (blankSpace == -1) {
                        sNamevtr.addElement(sName);
                    }
                }
                for (int i = 0; i < sNamevtr.size(); i++) {
                    String sNamestr = (String) sNamevtr.get(i);
                    if (sNamestr.length() > 1) {
                        String check1 = "* " + sNamestr;
                        String check2 = sNamestr + " *";
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), sNamestr, 2, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), check1, 2, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), check2, 2, false));
                    }
                }
            }
            logger.log(Level.INFO, "Criteria crit : " + crit);
            String[] joinCol1 = {"USER_ID"};
            String[] joinCol2 = {"USERID"};
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
            Join join1 = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
            sq.addJoin(join1);
            String[] joinCol21 = {"USER_ID"};
            String[] joinCol22 = {"USER_ID"};
            Join join2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);
            sq.addJoin(join2);
            String[] joinCol31 = {"CONTACTINFO_ID"};
            String[] joinCol32 = {"CONTACTINFO_ID"};
            Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);
            sq.addJoin(join3);
            Criteria crit1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            crit = crit.and(crit1);
            logger.log(Level.INFO, "Criteria crit : " + crit);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sq.setCriteria(crit);
            Range range = new Range(1, 25);
            sq.setRange(range);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            Iterator it = reqDO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String usrName = (String) row.get("FIRST_NAME");
                    Long usrID = (Long) row.get("USER_ID");
                    String mail = "";
                    Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), usrID, 0));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), 0));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    if (!mail.isEmpty()) {
                        mail = " (" + ResponseUtils.filter(mail) + ") ";
                    }
                    if (userDetails != null) {
                        userDetails = userDetails + "<li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\", true);'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    } else {
                        userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\", true);'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    }
                }
            }
            if (userDetails != null) {
                userDetails = userDetails + "</ul>";
                value = userDetails;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all supportRep Names to suggest : " + e);
            value = "false";
        }
        return value;
    }

    /**
     *
     * The checkGlobalSupportRepEmail method checks for Global support rep email
     * addresses
     *
     * @param primaryEmail
     * @param editSupportRepID
     * @return An HTML list of the users found for 'primaryEmail', other than
     * 'editSupportRepID', or "false" if there are none.
     * @throws Exception if the e-mail lookup fails.
     *
     */
    private String checkGlobalSupportRepEmail(String primaryEmail, Long editSupportRepID) throws Exception {
        // This works the same as checkSupportRepEmail, including the exclusion of editSupportRepID
        // and the propagation of lookup failures. Only the links differ: they pass true to
        // editSupportRep.
        String value = "false";
        String userDetails = null;
        DataObject reqDO = ServiceDeskUtil.getInstance().checkUserEmail(primaryEmail, null);
        if (reqDO != null) {
            Iterator it = reqDO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String usrName = (String) row.get("FIRST_NAME");
                    Long usrID = (Long) row.get("USER_ID");
                    if (editSupportRepID != null && (editSupportRepID == null || usrID.equals(editSupportRepID))) {
                        continue;
                    }
                    String mail = "";
                    Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), usrID, 0));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), 0));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    if (!mail.isEmpty()) {
                        mail = " (" + ResponseUtils.filter(mail) + ") ";
                    }
                    if (userDetails != null) {
                        userDetails = userDetails + "<li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\", true);'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    } else {
                        userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\", true);'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    }
                }
            }
            if (userDetails != null) {
                userDetails = userDetails + "</ul>";
                value = userDetails;
            }
        }
        return value;
    }

    /**
     * Sets the roles and the user defined fields needed to add or edit a
     * technician on the request
     *
     * @param request
     * @throws Exception
     */
    private void setForSupportRep(HttpServletRequest request) throws Exception {
        // These lookups sit outside both try blocks, so their exceptions reach the caller.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        try {
            String buAdminstr = null;
            if (ServiceDeskUtil.getInstance().isBusinessUnitEnabled()) {
                buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");
            } else {
                buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.provide.role.administrator");
            }
            Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);
            Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID");
            Hashtable roles = new Hashtable();
            // The empty Hashtable is replaced by the result of getAllRoles. A null result makes
            // the next put throw; the catch below logs it, and no role list is set.
            roles = this.getAllRoles(departmentID);
            // The DepartmentAdmin role is always added, and its label depends on whether business
            // units are enabled. A Hashtable rejects a null key, so a missing DepartmentAdmin role
            // also ends in the catch without a role list.
            roles.put(deptAdminroleID, buAdminstr);
            if (roles != null && roles.size() > 0) {
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getAsArrayList(roles, request, "roleArrayList");
            }
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "Data Access Exception while fetching all roles : " + dae);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all roles : " + e);
        }
        // This is a separate try, so a failure in the role lookup does not keep the user defined
        // fields off the request.
        try {
            Vector udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields", departmentID);
            // The attribute is set only when fields exist; otherwise it stays absent from the
            // request.
            if (udfFields.size() > 0) {
                request.setAttribute("techUDFProps", udfFields);
            }
            // Global fields are looked up with the SCP config department ID, not the current
            // department ID.
            Vector globaludfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);
            if (globaludfFields.size() > 0) {
                request.setAttribute("globaltechUDFProps", globaludfFields);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching the Support Rep's User Defined fields : " + e);
        }
    }

}
