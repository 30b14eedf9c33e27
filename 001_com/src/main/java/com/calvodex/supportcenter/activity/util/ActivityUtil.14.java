package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ActivityUtil {

    /**
     * Day codes run from "0" for sunday to "6" for saturday, and matching ignores case. An unknown
     * name returns "".
     */
    private String getEncodedDay4Task(String day) {
        // Encode Day Codes
        if ("sunday".equalsIgnoreCase(day)) {
            return "0";
        } else if ("monday".equalsIgnoreCase(day)) {
            return "1";
        } else if ("tuesday".equalsIgnoreCase(day)) {
            return "2";
        } else if ("wednesday".equalsIgnoreCase(day)) {
            return "3";
        } else if ("thursday".equalsIgnoreCase(day)) {
            return "4";
        } else if ("friday".equalsIgnoreCase(day)) {
            return "5";
        } else if ("saturday".equalsIgnoreCase(day)) {
            return "6";
        }
        return "";
    }

    /**
     * This is the reverse of getEncodedDay4Task. A code outside "0" to "6" returns "".
     */
    private String getDecodedDay4Act(String day) {
        // Decode Day Codes
        if ("0".equalsIgnoreCase(day)) {
            return "sunday";
        } else if ("1".equalsIgnoreCase(day)) {
            return "monday";
        } else if ("2".equalsIgnoreCase(day)) {
            return "tuesday";
        } else if ("3".equalsIgnoreCase(day)) {
            return "wednesday";
        } else if ("4".equalsIgnoreCase(day)) {
            return "thursday";
        } else if ("5".equalsIgnoreCase(day)) {
            return "friday";
        } else if ("6".equalsIgnoreCase(day)) {
            return "saturday";
        }
        return "";
    }

    /**
     * True only when the record exists and belongs to deptId. Module names match
     * case-insensitively, and an unknown module returns false.
     */
    private boolean isAssociatedEntityValid(String module, Long id, Long deptId) throws Exception {
        if ("Request".equalsIgnoreCase(module)) {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0);
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"), deptId, 0));
            DataObject dobj = DataAccess.get("WorkOrder", crit);
            return dobj.containsTable("WorkOrder");
        } else if ("Account".equalsIgnoreCase(module)) {
            // Accounts carry no department column of their own. Ownership is checked through
            // Department_Account, whose ACCOUNTID is the customer id.
            Criteria crit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), id, 0);
            crit = crit.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptId,
                    0));
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("Customer"));
            Join join = new Join("Customer", "Department_Account", new String[]{"CUSTOMER_ID"},
                    new String[]{"ACCOUNTID"}, 1);
            sqi.addJoin(join);
            sqi.setCriteria(crit);
            sqi.addSelectColumn(Column.getColumn("Customer", "CUSTOMER_ID"));
            DataObject dobj = DataAccess.get(sqi);
            return dobj.containsTable("Customer");
        } else if ("Contract".equalsIgnoreCase(module)) {
            Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), id, 0);
            crit = crit.and(new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), deptId, 0));
            DataObject dobj = DataAccess.get("ServiceCTR", crit);
            return dobj.containsTable("ServiceCTR");

        } else if ("Contact".equalsIgnoreCase(module)) {
            // A contact is valid only if the user is linked to the department as a DepartmentUser
            // with USERTYPE "Contact". Membership under another user type does not count.
            Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, 0);
            crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, 0));
            crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", 0));
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
            Join join = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"},
                    2);
            sq.addJoin(join);
            join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"},
                    1);
            sq.addJoin(join);
            join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"},
                    new String[]{"CONTACTINFO_ID"}, 1);
            sq.addJoin(join);
            join = new Join("SDUser", "DepartmentUser", new String[]{"USERID"}, new String[]{"USERID"},
                    1);
            sq.addJoin(join);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            DataObject dobj = DataAccess.get(sq);
            return dobj.containsTable("AaaUser");
        }
        return false;
    }

    /**
     * True only if an activity row with this id exists. Only the id column is fetched.
     */
    public boolean isActivityExist(Long actId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.setCriteria(crit);
        DataObject dObj = DataAccess.get(sqi);
        return dObj.containsTable("ActivityDefinition");
    }

    /**
     * True only if a task row with this id exists.
     */
    public boolean isTaskExist(Long taskId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TaskDefinition", "TASKID"), taskId, 0);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("TaskDefinition"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
        sqi.setCriteria(crit);
        DataObject dObj = DataAccess.get(sqi);
        return dObj.containsTable("TaskDefinition");
    }

    /**
     * True only if an event row with this id exists.
     */
    public boolean isEventExist(Long eventId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("EventDefinition", "EVENT_ID"), eventId, 0);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("EventDefinition"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
        sqi.setCriteria(crit);
        DataObject dObj = DataAccess.get(sqi);
        return dObj.containsTable("EventDefinition");
    }

    /**
     * The department is read from the loaded row that matches the same activity id.
     */
    public Long getDeptIdFromAct(Long actId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
        DataObject dObj = DataAccess.get("ActivityDefinition", crit);
        Long deptId = (Long) dObj.getValue("ActivityDefinition", "DEPARTMENTID", crit);
        return deptId;
    }

    public JSONObject getRecurringObj(DataObject dob, Long userId, Long actId) throws Exception {
        JSONObject rectObj = new JSONObject();
        if (dob.containsTable("Rec_Info")) {
            rectObj = new JSONObject();
        }
        Criteria crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), actId, 0);
        // Every Rec_Info row writes the same "pattern" and "range" keys, so with several rows for
        // the activity only the last one read survives. With no rows the result is an empty
        // object, not null.
        Iterator itr = dob.getRows("Rec_Info", crit);
        while (itr.hasNext()) {
            Row recurringRow = (Row) itr.next();
            String recPattern = (String) recurringRow.get("PATTERN");
            String recRange = (String) recurringRow.get("RANGE_INFO");
            // PATTERN and RANGE_INFO are dash-separated. Field 0 is the type, and the meaning of
            // each later field depends on it. A missing field throws
            // ArrayIndexOutOfBoundsException, and a non-numeric interval or day throws
            // NumberFormatException.
            String[] pattern = recPattern.split("-");
            String[] range = recRange.split("-");
            JSONObject patternObj = new JSONObject();
            // Daily: "1-0-N" repeats every N days. Any other value in field 1 means every weekday,
            // and no interval is read.
            if ("1".equals(pattern[0])) {
                patternObj.put("type", "daily");
                if ("0".equals(pattern[1])) {
                    patternObj.put("every_week_day", false);
                    patternObj.put("interval", new Integer(pattern[2]));
                } else {
                    patternObj.put("every_week_day", true);
                }
            } else if ("2".equals(pattern[0])) {
                patternObj.put("type", "weekly");
                patternObj.put("interval", new Integer(pattern[2]));
                String dayOfWeek = pattern[3];
                String[] days = dayOfWeek.split(",");
                String weekDays = "";
                for (String day : days) {
                    // Each name is prefixed with a comma and the first comma is cut off below. An
                    // unknown code adds an empty entry, and an empty list yields "".
                    weekDays = weekDays + "," + getDecodedDay4Act(day);
                }
                patternObj.put("day_of_week", weekDays.substring(1));
            } else if ("3".equals(pattern[0])) {
                patternObj.put("type", "monthly");
                patternObj.put("interval", new Integer(pattern[2]));
                if ("0".equals(pattern[1])) {
                    patternObj.put("day_of_month", new Integer(pattern[3]));
                } else {
                    String countOfWeek = pattern[3];
                    // Any count other than 1 to 4 is reported as "last".
                    String weekDays = "last";
                    if ("1".equals(countOfWeek)) {
                        weekDays = "first";
                    } else if ("2".equals(countOfWeek)) {
                        weekDays = "second";
                    } else if ("3".equals(countOfWeek)) {
                        weekDays = "third";
                    } else if ("4".equals(countOfWeek)) {
                        weekDays = "fourth";
                    }
                    patternObj.put("count_of_week", weekDays);
                    patternObj.put("day_of_week", getDecodedDay4Act(pattern[4]));
                }
            } else if ("4".equals(pattern[0])) {
                patternObj.put("type", "yearly");
                if ("0".equals(pattern[1])) {
                    patternObj.put("day_of_month", pattern[2]);
                    patternObj.put("month", decodeMonthCode(pattern[3]));
                } else {
                    patternObj.put("month", decodeMonthCode(pattern[2]));
                    patternObj.put("day_of_week", getDecodedDay4Act(pattern[4]));
                    String countOfWeek = pattern[3];
                    String weekDays = "last";
                    if ("1".equals(countOfWeek)) {
                        weekDays = "first";
                    } else if ("2".equals(countOfWeek)) {
                        weekDays = "second";
                    } else if ("3".equals(countOfWeek)) {
                        weekDays = "third";
                    } else if ("4".equals(countOfWeek)) {
                        weekDays = "fourth";
                    }
                    patternObj.put("count_of_week", weekDays);
                }
            }
            JSONObject rangeObj = new JSONObject();
            // Range type "0" has no end, "1" ends after a count of occurrences, and "2-<millis>"
            // ends at that time. Any other type leaves the range object empty.
            if ("0".equals(range[0])) {
                rangeObj.put("type", "no_end_date");
            } else if ("1".equals(range[0])) {
                int remainAct = (Integer) recurringRow.get("REMAINING_ACTIVITIES");
                rangeObj.put("type", "occurence");
                // The reported count is REMAINING_ACTIVITIES plus one. For example, 4 remaining is
                // shown as 5 occurrences.
                rangeObj.put("occurence", remainAct + 1);
            } else if ("2".equals(range[0])) {
                rangeObj.put("type", "end_date");
                Long endTime = new Long(range[1]);
                JSONObject endTimeJson = new JSONObject();
                endTimeJson.put("value", endTime);
                endTimeJson.put("display_value", ServiceDeskUtil.getTimeAsString(userId, endTime, "-"));
                rangeObj.put("end_date", endTimeJson);
            }
            rectObj.put("pattern", patternObj);
            rectObj.put("range", rangeObj);
        }
        return rectObj;
    }

    /**
     * Returns null when the object holds no reminder row, and only the first row is used. A null
     * EMAIL or SMS value throws on unboxing.
     */
    public JSONObject getReminderObj(DataObject dob, Long userId) throws Exception {
        JSONObject rectObj = null;
        Row reminderRow = dob.getRow("ActivityReminderTask");
        if (reminderRow != null) {
            rectObj = new JSONObject();
            Long remOn = (Long) reminderRow.get("REMINDON");
            boolean isEmail = (Boolean) reminderRow.get("EMAIL");
            boolean isSms = (Boolean) reminderRow.get("SMS");
            JSONObject timeObj = new JSONObject();
            timeObj.put("value", remOn);
            timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, remOn, "-"));
            rectObj.put("time", timeObj);
            JSONObject typeObj = new JSONObject();
            typeObj.put("email", isEmail);
            typeObj.put("sms", isSms);
            rectObj.put("type", typeObj);
        }
        return rectObj;
    }

    /**
     * Only one association is reported. The tables are tried in a fixed order, WorkOrder,
     * ServiceCTR, AaaOrganization, then AaaUser, and the first present wins. Returns null if none
     * is present.
     */
    public JSONObject getAssociatedObj(DataObject dob) throws Exception {
        JSONObject json = null;
        if (dob.containsTable("WorkOrder")) {
            json = new JSONObject();
            Row row = dob.getRow("WorkOrder");
            Long id = (Long) row.get("WORKORDERID");
            String title = (String) row.get("TITLE");
            // The id is sent as a string, not a number.
            json.put("id", id + "");
            json.put("title", title);
        } else if (dob.containsTable("ServiceCTR")) {
            json = new JSONObject();
            Row row = dob.getRow("ServiceCTR");
            Long id = (Long) row.get("CONTRACTID");
            String title = (String) row.get("CONTRACTNAME");
            json.put("id", id + "");
            json.put("title", title);
        } else if (dob.containsTable("AaaOrganization")) {
            json = new JSONObject();
            Row row = dob.getRow("AaaOrganization");
            Long id = (Long) row.get("ORG_ID");
            String title = (String) row.get("NAME");
            json.put("id", id + "");
            json.put("title", title);
        } else if (dob.containsTable("AaaUser")) {
            json = new JSONObject();
            Row row = dob.getRow("AaaUser");
            Long id = (Long) row.get("USER_ID");
            String title = (String) row.get("FIRST_NAME");
            json.put("id", id + "");
            json.put("title", title);
        }
        return json;
    }

    /**
     * Month codes are zero-based: "0" is january and "11" is december. An unknown code returns
     * null, unlike the day decoder, which returns "".
     */
    private String decodeMonthCode(String month) {
        if ("11".equals(month)) {
            return "december";
        } else if ("10".equals(month)) {
            return "november";
        } else if ("9".equals(month)) {
            return "october";
        } else if ("8".equals(month)) {
            return "september";
        } else if ("7".equals(month)) {
            return "august";
        } else if ("6".equals(month)) {
            return "july";
        } else if ("5".equals(month)) {
            return "june";
        } else if ("4".equals(month)) {
            return "may";
        } else if ("3".equals(month)) {
            return "april";
        } else if ("2".equals(month)) {
            return "march";
        } else if ("1".equals(month)) {
            return "february";
        } else if ("0".equals(month)) {
            return "january";
        }
        return null;
    }

    /**
     * Matching is case-sensitive and expects lower-case month names. Anything else returns null.
     */
    private String encodeMonthCode(String month) {
        if ("december".equals(month)) {
            return "11";
        } else if ("november".equals(month)) {
            return "10";
        } else if ("october".equals(month)) {
            return "9";
        } else if ("september".equals(month)) {
            return "8";
        } else if ("august".equals(month)) {
            return "7";
        } else if ("july".equals(month)) {
            return "6";
        } else if ("june".equals(month)) {
            return "5";
        } else if ("may".equals(month)) {
            return "4";
        } else if ("april".equals(month)) {
            return "3";
        } else if ("march".equals(month)) {
            return "2";
        } else if ("february".equals(month)) {
            return "1";
        } else if ("january".equals(month)) {
            return "0";
        }
        return null;
    }

    public boolean isBU4ActivityArcieved(Long actId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
        Row row = APIV2Util.getInstance().isBusinessUnitArchived("ActivityDefinition", "DEPARTMENTID", crit);
        // Defaults to archived, so an activity whose business unit row cannot be found is treated
        // as archived.
        boolean isBUArchived = true;
        if (row != null) {
            isBUArchived = (Boolean) row.get("ISDELETED");
        }
        return isBUArchived;
    }

    /**
     * GlobalAdmin skips every check. An action other than add, update, delete or list passes
     * without any role check. A null action throws NullPointerException.
     */
    public void checkModuleActionPermission(String action, APIV2Form apiForm) throws Exception {
        Vector userRole = apiForm.getUserRoles();
        if (!userRole.contains("GlobalAdmin")) {
            if (action.equalsIgnoreCase("add")) {
                if (!userRole.contains("CreateActivities")) {
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }
            } else if (action.equalsIgnoreCase("update")) {
                if (!userRole.contains("ModifyActivites")) {
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }
            } else if (action.equalsIgnoreCase("delete")) {
                if (!userRole.contains("DeleteActivities")) {
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }
            } else if (action.equalsIgnoreCase("list")) {
                if (!userRole.contains("ViewActivities")) {
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }
            }
        }
    }

    /**
     * Removes every entry equal to field, then stores and returns the reduced list. Both lists
     * come from Arrays.asList, so they are fixed-size, and adding to them throws. A null field
     * throws NullPointerException.
     */
    public List eleminateField(String field, APIV2Form apiForm) {
        List requiredFields = apiForm.getFieldsRequired();
        int len = requiredFields.size();
        if (requiredFields.contains(field)) {
            len--;
        }
        String[] arr = new String[len];
        int j = 0;
        for (Object requiredField : requiredFields) {
            String val = (String) requiredField;
            if (!field.equals(val)) {
                arr[j] = val;
                j++;
            }
        }
        apiForm.setFieldsRequired(Arrays.asList(arr));
        return Arrays.asList(arr);
    }

    public JSONObject getKeysNElements4Task(JSONObject keysObj, HttpServletRequest request, Long userId, Long deptId)
            throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The two arguments multiply to 48 × 1800000 ms = 86,400,000 ms, one day, in 30-minute
        // units.
        LinkedHashMap<String, String> timeList = getTimeIntervalList(userId, 48L, 1800000L);
        keysObj = getKeysNElements4Act(request, userId, keysObj, timeList, true);
        // due date
        keysObj.put("sTm", bnd.getString("sdp.admin.operatinghours.workingtime.starttime"));
        keysObj.put("dDt", "<b>" + bnd.getString("sdp.requests.common.duedate") + "</b>");
        keysObj.put("dTm", bnd.getString("scp.activity.task.dueTime"));

        String options = getRemindOnTimeInterval(timeList, userId, false);
        StringBuilder dueTimeSelBox = new StringBuilder(
                "<select id='duTm' style='width:87px; margin-right:16px;' class='formStyle height19'>");
        dueTimeSelBox.append(options);
        dueTimeSelBox.append("</select>");
        keysObj.put("dTime", dueTimeSelBox);
        keysObj.put("dDtMsg", bnd.getString("scp.activity.dueDateCompErrMsg"));

        keysObj.put("asignToTxt", "<b>" + bnd.getString("sdp.requests.viewrequest.assignto") + "</b>");

        // priority
        keysObj.put("priotyTxt", bnd.getString("sdp.requests.common.priority"));
        // The option values 1 to 3 are what the form submits as the priority. The labels come from
        // the resource bundle.
        StringBuilder prioritySelBox = new StringBuilder(
                "<select id='priority' style='width:170px;' class='formStyle height19'>");
        prioritySelBox.append("<option value='1'>");
        prioritySelBox.append(bnd.getString("scp.activity.task.low"));
        prioritySelBox.append("</option>");
        prioritySelBox.append("<option value='2'>");
        prioritySelBox.append(bnd.getString("scp.activity.task.high"));
        prioritySelBox.append("</option>");
        prioritySelBox.append("<option value='3'>");
        prioritySelBox.append(bnd.getString("scp.activity.task.medium"));
        prioritySelBox.append("</option>");
        prioritySelBox.append("</select>");

        keysObj.put("prioList", prioritySelBox.toString());

        // status
        keysObj.put("statusTxt", bnd.getString("sdp.inventory.wsDetailView.hw.portStatus"));
        // The option values 1 to 4 are what the form submits as the status.
        StringBuilder statusSelBox = new StringBuilder(
                "<select id='status' style='width:100px;' class='formStyle height19'>");
        statusSelBox.append("<option value='1'>");
        statusSelBox.append(bnd.getString("scp.activity.task.notStarted"));
        statusSelBox.append("</option>");
        statusSelBox.append("<option value='2'>");
        statusSelBox.append(bnd.getString("sdp.admin.statusDef.inprocess"));
        statusSelBox.append("</option>");
        statusSelBox.append("<option value='3'>");
        statusSelBox.append(bnd.getString("scp.activity.task.onHold"));
        statusSelBox.append("</option>");
        statusSelBox.append("<option value='4'>");
        statusSelBox.append(bnd.getString("sdp.requests.history.completed"));
        statusSelBox.append("</option>");
        statusSelBox.append("</select>");

        keysObj.put("statusList", statusSelBox.toString());
        return keysObj;
    }
}
