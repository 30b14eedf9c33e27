package com.calvodex.supportcenter.activity.util;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUtil {

    // Builds the input map for activity API requests: dates, associated entity, recurrence and reminder.
    public HashMap updateActivityAPIInputObject(JSONArray inputArray, boolean isTask) throws Exception {
        HashMap<String, Object> map = new HashMap<>();

        // Only the first element is read, and any others are ignored. An empty array throws from
        // JSONArray.get.
        JSONObject inputJson = (JSONObject) inputArray.get(0);
        map.put("is_api", true);
        //constructing common params map

        Long actId = null;
        if (inputJson.has("event_id")) {
            actId = (Long) inputJson.get("event_id");
        } else if (inputJson.has("task_id")) {
            actId = (Long) inputJson.get("task_id");
        }

        Long deptId = (Long) inputJson.get("dept_id");
        map.put("DepartmentId", deptId);

        Long createdBy = (Long) inputJson.get("created_by");
        map.put("CreatedBy", createdBy);
        Long createdTime = System.currentTimeMillis();
        map.put("CreatedTime", createdTime);
        // The creator must belong to the given department before any other field is read,
        // otherwise an authorisation error is thrown.
        Hashtable associatedDepsForUser = ServiceDeskUtil.getInstance().getAssociatedDepartmentForUser(createdBy);
        if (associatedDepsForUser.containsKey(deptId) == false) {
            //authentication error.
            throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
        }

        if (inputJson.has("title")) {
            String title = (String) inputJson.get("title");
            map.put("Title", title);
        }
        // Unless start_time is given, the start defaults to the creation time.
        Long startTime = createdTime;
        Long dueTime = 0l;
        String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdBy);//User's timezone code.

        TimeZone stm = TimeZone.getTimeZone(timeZoneCode);


        // display_value is parsed in the user's time zone and takes precedence over value, which
        // is taken as epoch milliseconds.
        if (inputJson.has("start_time")) {
            //json {"name":"start_time","value":1418033400000,"display_value":"08-12-2014 02:00"},
            JSONObject startJson = (JSONObject) inputJson.get("start_time");
            if (startJson.has("display_value")) {
                //convert time to long.
                String time = (String) startJson.get("display_value");
                startTime = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
            } else {
                startTime = (Long) startJson.get("value");
            }
            // Rounding off the event time with granualrity of half an hour
            startTime = arrangeActDates(startTime);

            if (isTask) {
                if (inputJson.has("due_by_time")) {
                    JSONObject dueJson = (JSONObject) inputJson.get("due_by_time");
                    Long end;
                    if (dueJson.has("display_value")) {
                        String time = (String) dueJson.get("display_value");
                        end = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                    } else {
                        // Going through a string accepts whichever numeric type the JSON parser
                        // returned for value.
                        String end_time = dueJson.get("value") + "";
                        end = new Long(end_time);
                    }
                    // A value of 0 means no due time. The due time is then neither rounded nor
                    // checked, and DueDate stays 0.
                    if (end != 0) {
                        //Rounding off the event time with granualrity of half an hour
                        end = arrangeActDates(end);

                        // Both ends are rounded before this check, so two times in the same half
                        // hour count as equal and are rejected. For example, a start of 10:05 and
                        // an end of 10:20 both become 10:30.
                        if (end <= startTime) {
                            throw MessageUtil.getInstance().constructSDException("scp.activity.dueDateCompErrMsg");
                        }
                        dueTime = end;
                    }
                }
                // On this path DueDate is written even when due_by_time is absent, so the map then
                // carries 0.
                map.put("DueDate", dueTime);
            } else {
                if (inputJson.has("end_time")) {
                    Long end = 0l;
                    JSONObject dueJson = (JSONObject) inputJson.get("end_time");
                    if (dueJson.has("display_value")) {
                        String time = (String) dueJson.get("display_value");
                        // An empty display_value leaves end at 0, which the check below treats as
                        // no end time.
                        if (!"".equals(time)) {
                            end = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                        }
                    } else {
                        String end_time = dueJson.get("value") + "";
                        end = new Long(end_time);
                    }
                    if (end != 0) {
                        //Rounding off the event time with granualrity of half an hour
                        end = arrangeActDates(end);
                        if (end <= startTime) {
                            throw MessageUtil.getInstance().constructSDException("scp.activity.endDateCompErrMsg");
                        }
                        dueTime = end;
                    }

                }
                // As with tasks, DueDate is written here even without end_time, so it carries 0
                // when no end is given.
                map.put("DueDate", dueTime);
            }
            map.put("StartDate", startTime);
        } else {
            //means its create API.Validations.
            if (actId == null) {
                // On create, a missing start_time defaults to the current server time rounded up
                // to the next half hour. On update without start_time, no start or due date is put
                // in the map.
                startTime = arrangeActDates(startTime);
                map.put("StartDate", startTime);

                if (isTask) {
                    if (inputJson.has("due_by_time")) {
                        JSONObject dueJson = (JSONObject) inputJson.get("due_by_time");
                        Long end;
                        if (dueJson.has("display_value")) {
                            String time = (String) dueJson.get("display_value");
                            end = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                        } else {
                            String end_time = dueJson.get("value") + "";
                            end = new Long(end_time);
                        }
                        //Rounding off the event time with granualrity of half an hour
                        end = arrangeActDates(end);
                        if (startTime >= end) {
                            throw MessageUtil.getInstance().constructSDException("scp.activity.dueDateCompErrMsg");
                        }
                        dueTime = end;

                    }

                } else {
                    if (inputJson.has("end_time")) {
                        JSONObject dueJson = (JSONObject) inputJson.get("end_time");
                        Long end;
                        if (dueJson.has("display_value")) {
                            String time = (String) dueJson.get("display_value");
                            end = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                        } else {
                            String end_time = dueJson.get("value") + "";
                            end = new Long(end_time);
                        }
                        //Rounding off the event time with granualrity of half an hour
                        end = arrangeActDates(end);

                        if (startTime >= end) {
                            throw MessageUtil.getInstance().constructSDException("scp.activity.endDateCompErrMsg");
                        }
                        dueTime = end;
                    }

                }
                map.put("DueDate", dueTime);
            }
        }

        if (inputJson.has("description")) {
            String description = (String) inputJson.get("description");
            map.put("Description", description);
        }
        // The relation codes are '0' for none, '1' for Request, '2' for Contract, '3' for Account
        // and '4' for Contact.
        char relatedModule = '0';
        Long moduleId = null;
        if (inputJson.has("associated_entity")) {
            String associated_entity = (String) inputJson.get("associated_entity");
            // user_roles is required whenever associated_entity is present, because JSONObject.get
            // throws on a missing key.
            JSONArray userRoles = (JSONArray) inputJson.get("user_roles");
            ArrayList userRolesList = new ArrayList();
            for (int i = 0; i < userRoles.length(); i++) {
                userRolesList.add(userRoles.get(i));
            }
            // The entity name doubles as a key, so "Request" expects a JSON object under the key
            // "Request". If that key is missing, only "none" is accepted and any other name is
            // rejected as invalid.
            if (inputJson.has(associated_entity)) {
                JSONObject json = (JSONObject) inputJson.get(associated_entity);
                if ("Request".equalsIgnoreCase(associated_entity)) {
                    //check permission
                    if (userRolesList.contains("ViewRequests") == false) {
                        throw MessageUtil.getInstance().constructSDException("sdp.permission.denied.fullmessage");
                    }
                    relatedModule = '1';
                } else if ("Contract".equalsIgnoreCase(associated_entity)) {
                    //check permission
                    if (userRolesList.contains("ViewServiceContract") == false) {
                        throw MessageUtil.getInstance().constructSDException("sdp.permission.denied.fullmessage");
                    }
                    relatedModule = '2';
                } else if ("Account".equalsIgnoreCase(associated_entity)) {
                    //check permission
                    if (userRolesList.contains("ViewAccounts") == false) {
                        throw MessageUtil.getInstance().constructSDException("sdp.permission.denied.fullmessage");
                    }
                    relatedModule = '3';
                } else if ("Contact".equalsIgnoreCase(associated_entity)) {
                    //check permission
                    if (userRolesList.contains("ViewAccounts") == false) {
                        // Contact is gated by the same ViewAccounts role as Account.
                        throw MessageUtil.getInstance().constructSDException("sdp.permission.denied.fullmessage");
                    }
                    relatedModule = '4';
                }
                //if id is null in AssociatedEntity,default relation none will be taken.
                if (json.has("id")) {
                    String associatedId = json.get("id") + "";
                    // A JSON null id prints as "null" and resets the relation to none instead of
                    // failing the Long parse.
                    if ("null".equals(associatedId)) {
                        relatedModule = '0';
                    } else {
                        moduleId = new Long(associatedId);
                        boolean isValidEntitiy = isAssociatedEntityValid(associated_entity, moduleId, deptId);
                        if (!isValidEntitiy) {
                            throw MessageUtil.getInstance().constructSDException("scp.apiv2.event.associated.id.not.found");
                        }
                    }
                } else {
                    relatedModule = '0';
                }
            } else {
                if ("none".equalsIgnoreCase(associated_entity)) {
                    //if user wants to reset
                    relatedModule = '0';
                } else {
                    List paramsList = new LinkedList();
                    paramsList.add(associated_entity);
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
            }
            map.put("ModuleRelation", String.valueOf(relatedModule));
            // RelatedModuleId is only written when there is an actual relation, so resetting to
            // none leaves it out.
            if (relatedModule != '0' && moduleId != null) {
                map.put("RelatedModuleId", moduleId.toString());
            }
        }
        //Recurrence field
        if (inputJson.has("recurrence")) {
            String recPatternInfo = "";
            String recRangeInfo = "";
            JSONObject recJson = (JSONObject) inputJson.get("recurrence");
            if (recJson.has("pattern") == false) {
                //error
                List paramsList = new LinkedList();
                paramsList.add("pattern");
                APIV2Exception apiv2 = new APIV2Exception();
                apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                throw apiv2;
            }
            JSONObject json = (JSONObject) recJson.get("pattern");
            if (json.has("type") == false) {
                //error
                List paramsList = new LinkedList();
                paramsList.add("pattern_type");
                APIV2Exception apiv2 = new APIV2Exception();
                apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                throw apiv2;
            }
            String type = (String) json.get("type");
            if ("daily".equalsIgnoreCase(type)) {
                boolean everyWeekDay = (boolean) json.get("every_week_day");
                if (everyWeekDay) {
                    recPatternInfo = "1-1-1";
                } else {
                    int interval = 1;
                    if (json.has("interval")) {
                        interval = (int) json.get("interval");
                    }
                    // The daily form is "1-0-<interval>" and the interval defaults to 1. For
                    // example, every 3 days gives "1-0-3".
                    recPatternInfo = "1-0-" + interval;
                }

            } else if ("weekly".equalsIgnoreCase(type)) {
                int interval = 1;
                if (json.has("interval")) {
                    interval = (int) json.get("interval");
                }
                // The weekly form is "2-0-<interval>-<day codes joined by commas>". For example,
                // interval 2 with day codes a and b gives "2-0-2-a,b".
                recPatternInfo = "2-0-" + interval + "-";
                if (!json.has("day_of_week")) {
                    List paramsList = new LinkedList();
                    paramsList.add("day_of_week");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }

                String dayOfWeek = (String) json.get("day_of_week");
                String[] days = dayOfWeek.split(",");
                String daysArr = "";

                for (String day : days) {
                    // Each code is prefixed with a comma, and the leading comma is stripped below.
                    daysArr += "," + getEncodedDay4Task(day);
                }


                if (!"".equals(daysArr)) {
                    daysArr = daysArr.substring(1);
                }

                recPatternInfo += daysArr;
                // The result can only be empty when a single day was given and it encoded to an
                // empty string.
                if ("".equals(daysArr)) {
                    //then day_of_week is not given.error
                    List paramsList = new LinkedList();
                    paramsList.add("day_of_week");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }

            } else if ("monthly".equalsIgnoreCase(type)) {
                int interval = 0;
                if (!json.has("interval")) {
                    //error
                    List paramsList = new LinkedList();
                    paramsList.add("interval");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                interval = (int) json.get("interval");

                int dayOfMonth = 0;
                if (json.has("day_of_month")) {
                    dayOfMonth = (int) json.get("day_of_month");
                }
                // A nonzero day_of_month selects the by-date form, "3-0-<interval>-<day>". For
                // example, interval 1 on day 15 gives "3-0-1-15". Otherwise the by-weekday form is
                // used and needs count_of_week and day_of_week.
                if (dayOfMonth != 0) {
                    recPatternInfo = "3-0-" + interval + "-" + dayOfMonth;
                } else {
                    int countOfWeek = 0;
                    if (!json.has("count_of_week")) {
                        List paramsList = new LinkedList();
                        paramsList.add("count_of_week");
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }
                    String weekCount = (String) json.get("count_of_week");
                    //week of the month: first->1 ... last->5
                    if ("first".equals(weekCount)) {
                        countOfWeek = 1;
                    } else if ("second".equals(weekCount)) {
                        countOfWeek = 2;
                    } else if ("third".equals(weekCount)) {
                        countOfWeek = 3;
                    } else if ("fourth".equals(weekCount)) {
                        countOfWeek = 4;
                    } else if ("last".equals(weekCount)) {
                        countOfWeek = 5;
                    }
                    // An unrecognised count_of_week leaves the count at 0.
                    String dayOfWeek = "0";
                    if (!json.has("day_of_week")) {
                        List paramsList = new LinkedList();
                        paramsList.add("day_of_week");
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }
                    dayOfWeek = (String) json.get("day_of_week");
                    dayOfWeek = getEncodedDay4Task(dayOfWeek);
                    recPatternInfo = "3-1-" + interval + "-" + countOfWeek + "-" + dayOfWeek;
                }
            } else if ("yearly".equalsIgnoreCase(type)) {
                int dayOfMonth = 0;
                String month = null;
                if (json.has("day_of_month")) {
                    dayOfMonth = (int) json.get("day_of_month");
                }
                if (!json.has("month")) {
                    List paramsList = new LinkedList();
                    paramsList.add("month");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                month = (String) json.get("month");
                month = encodeMonthCode(month);

                if (month == null) {
                    List paramsList = new LinkedList();
                    paramsList.add("month");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                String dayOfWeek = "0";
                if (json.has("day_of_week")) {
                    dayOfWeek = (String) json.get("day_of_week");
                }
                if (dayOfMonth != 0) {
                    // For example, day 15 of month code m gives "4-0-15-m".
                    recPatternInfo = "4-0-" + dayOfMonth + "-" + month;
                } else {
                    // When day_of_month is 0 and no day_of_week is given, no yearly pattern is
                    // built and the activity is stored as non-recurring.
                    if (!"0".equals(dayOfWeek)) {
                        String day = getEncodedDay4Task(dayOfWeek);
                        if ("".equals(day)) {
                            //uncorrect day code
                            List paramsList = new LinkedList();
                            paramsList.add("day_of_week");
                            APIV2Exception apiv2 = new APIV2Exception();
                            apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                            throw apiv2;
                        }
                        int countOfWeek = 0;
                        if (!json.has("count_of_week")) {
                            List paramsList = new LinkedList();
                            paramsList.add("count_of_week");
                            APIV2Exception apiv2 = new APIV2Exception();
                            apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                            throw apiv2;
                        }
                        String weekCount = (String) json.get("count_of_week");
                        //week of the month: first->1 ... last->5
                        if ("first".equals(weekCount)) {
                            countOfWeek = 1;
                        } else if ("second".equals(weekCount)) {
                            countOfWeek = 2;
                        } else if ("third".equals(weekCount)) {
                            countOfWeek = 3;
                        } else if ("fourth".equals(weekCount)) {
                            countOfWeek = 4;
                        } else if ("last".equals(weekCount)) {
                            countOfWeek = 5;
                        }
                        // The month comes before the week count here, while the by-date form above
                        // puts the day before the month. For example, month code m, the "last"
                        // week and day code d give "4-1-m-5-d".
                        recPatternInfo = "4-1-" + month + "-" + countOfWeek + "-" + day;
                    }
                }
            } else if ("never".equalsIgnoreCase(type)) {
                recPatternInfo = "";
            }
            // An empty pattern means no recurrence. This covers "never", an unrecognised type, and
            // a yearly pattern that has neither day_of_month nor day_of_week. In all of these
            // cases range is not required.
            if (!"".equals(recPatternInfo)) {
                if (recJson.has("range") == false) {
                    //error
                    List paramsList = new LinkedList();
                    paramsList.add("range");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }

                JSONObject json1 = (JSONObject) recJson.get("range");
                if (json1.has("type") == false) {
                    //error
                    List paramsList = new LinkedList();
                    paramsList.add("range_type");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                String type1 = (String) json1.get("type");
                // The range codes are "2-<end millis>" for end_date, "1-<count>" for occurence and
                // "0-10" for anything else. The input key must be spelled "occurence" exactly as
                // the type.
                if ("end_date".equalsIgnoreCase(type1)) {
                    //type as key name
                    if (!json1.has(type1)) {
                        List paramsList = new LinkedList();
                        paramsList.add(type1);
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }

                    JSONObject endDateJson = (JSONObject) json1.get(type1);
                    // The end date is taken as raw epoch milliseconds. Unlike the other times,
                    // there is no display_value parsing and no rounding.
                    Long endDate = (Long) endDateJson.get("value");
                    recRangeInfo = "2-" + endDate;
                } else if ("occurence".equalsIgnoreCase(type1)) {
                    if (!json1.has(type1)) {
                        List paramsList = new LinkedList();
                        paramsList.add(type1);
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }
                    int occurence = (int) json1.get(type1);
                    recRangeInfo = "1-" + occurence;
                } else {
                    //no end date
                    recRangeInfo = "0-10";
                }
                map.put("IsRecurring", Boolean.TRUE);
                map.put("RecPattern", recPatternInfo);
                map.put("RecRange", recRangeInfo);
            } else {
                //no recurrence pattern, e.g. 'never'
                map.put("IsRecurring", Boolean.FALSE);
            }

        }
        if (inputJson.has("reminder")) {

            Object remJSONObj = inputJson.get("reminder");
            boolean isReminder = true;
            // Only the string "none" clears the reminder. Any other reminder is handled as a JSON
            // object.
            if (remJSONObj instanceof String) {
                String rem = (String) inputJson.get("reminder");
                if ("none".equalsIgnoreCase(rem)) {
                    isReminder = false;
                }
            }

            if (isReminder) {
                JSONObject reminderJson = (JSONObject) inputJson.get("reminder");
                JSONObject timeJson = new JSONObject();
                if (!reminderJson.has("time")) {
                    //error
                    List paramsList = new LinkedList();
                    paramsList.add("time");
                    APIV2Exception apiv2 = new APIV2Exception();
                    apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                    throw apiv2;
                }
                timeJson = (JSONObject) reminderJson.get("time");
                Long reminderTime = null;
                if (timeJson.has("display_value")) {
                    //convert time to long.
                    String time = (String) timeJson.get("display_value");
                    reminderTime = DateTime.dateInLong(time, "dd-MM-yyyy HH:mm", stm);
                } else {
                    if (timeJson.has("value")) {
                        reminderTime = (Long) timeJson.get("value");
                    } else {
                        List paramsList = new LinkedList();
                        paramsList.add("time");
                        APIV2Exception apiv2 = new APIV2Exception();
                        apiv2.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "scp.apiv2.validation.invalid", paramsList));
                        throw apiv2;
                    }
                }
                // Rounding off the event time with granualrity of half an hour
                reminderTime = arrangeActDates(reminderTime);
                // The reminder info is "<rounded millis>-<email flag>-<sms flag>". With email
                // only, a time of T gives "T-1-0".
                String reminderInfo = reminderTime + "-";
                if (reminderJson.has("type")) {
                    JSONObject typeObj = (JSONObject) reminderJson.get("type");

                    boolean isEmail = false;
                    boolean isSMS = false;
                    if (typeObj.has("email")) {
                        String email = typeObj.get("email") + "";
                        // Boolean.valueOf is true only for "true", ignoring case, so any other
                        // value counts as off.
                        isEmail = Boolean.valueOf(email);
                    }
                    if (typeObj.has("sms")) {
                        String sms = typeObj.get("sms") + "";
                        isSMS = Boolean.valueOf(sms);
                    }

                    // At least one channel is always set, so "-0-0" is never produced.
                    if (!isEmail && !isSMS) {
                        //if both false,then server side assumes default as mail.
                        isEmail = true;
                    }
                    if (isEmail) {
                        reminderInfo += "1";
                    } else {
                        reminderInfo += "0";
                    }
                    if (isSMS) {
                        reminderInfo += "-1";
                    } else {
                        reminderInfo += "-0";
                    }
                } else {
                    reminderInfo += "1-0";
                }
                // The reminder always goes to the creator.
                map.put("UserId4Reminder", createdBy);
                map.put("ReminderInfo", reminderInfo);
            } else {
                //if reminderInfo given as none
                map.put("ReminderInfo", "");
            }
        }

        return map;

    }
    // Rounds the minutes up to the next half hour.
    private Long arrangeActDates(Long time) {
        // The calendar uses the JVM default time zone, not the user's zone used elsewhere in this
        // class.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int minute = cal.get(Calendar.MINUTE);
        if ((minute % 30) > 0) {
            // Minutes 0 and 30 stay as they are, and any other value moves up to the next
            // half-hour mark. For example, 7 becomes 30 and 31 becomes 60.
            minute = minute - (minute % 30) + 30;
        }
        
        // Calendar is lenient by default, so minute 60 rolls into the next hour. For example,
        // 10:45 becomes 11:00. Only the minute field changes, so seconds and milliseconds stay as
        // they were: 10:07:45 becomes 10:30:45.
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

}
