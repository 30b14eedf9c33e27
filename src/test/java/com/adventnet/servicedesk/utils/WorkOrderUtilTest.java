/*
 * Exercises WorkOrderUtil and related request screens on data built mostly by direct persistence
 * inserts. A shared unit with Open (pending) and Closed statuses, a technician and a requester are
 * created once. newRequest then adds a WorkOrder with its WorkOrderStates row, while value and
 * operations read single columns and history back. Calls that need a logged-in user get a proxied
 * request, and the business rule, form rule, label and time entry tests post to the app through a
 * logged-in harness. Each test makes its own requests, so tests share only the setup rows.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;

import support.WebAppHarness;

/**
 * The request rules that the request lists and the API rest on: status changes (completed time and
 * history), assignment, trash, the rows that the request views select, and the business rules
 * and SLAs that a new request meets.
 */
public class WorkOrderUtilTest {

    /**
     * Set in startApp and shared; department is the unit of every request that newRequest makes.
     */
    private static Long department;
    /**
     * Integer, as the STATUSID values come back from getFirstValue, unlike the Long ids of the
     * other rows.
     */
    private static Integer open;
    private static Integer closed;
    private static Long technician;
    private static Long requester;

    @BeforeClass
    public static void startApp() throws Exception {
        WebAppHarness.start();
        department = add("Department", "DEPARTMENTID", "DEPARTMENTNAME", "WO Unit", "ISDELETED", Boolean.FALSE);
        // Open is marked pending and Closed is not, which the pending view test relies on.
        open = (Integer) addRow("StatusDefinition", "STATUSID", "STATUSNAME", "Open", "INTERNALNAME", "Open", "ISPENDING", Boolean.TRUE,
                "DEPARTMENTID", department, "ISDELETED", Boolean.FALSE);
        closed = (Integer) addRow("StatusDefinition", "STATUSID", "STATUSNAME", "Closed", "INTERNALNAME", "Closed", "ISPENDING", Boolean.FALSE,
                "DEPARTMENTID", department, "ISDELETED", Boolean.FALSE);
        technician = add("AaaUser", "USER_ID", "FIRST_NAME", "WO Technician");
        requester = add("AaaUser", "USER_ID", "FIRST_NAME", "WO Requester");
        add("SDUser", "USERID", "USERID", technician, "STATUS", "ACTIVE");
        add("SDUser", "USERID", "USERID", requester, "STATUS", "ACTIVE");
    }

    /**
     * Column-value pairs after idColumn fill one row, inserted in its own data object; the
     * generated value of idColumn is returned uncast, so it fits both Integer and Long ids.
     */
    private static Object addRow(String table, String idColumn, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        dobj.addRow(row);
        return ResourcesUtil.getInstance().getPersistenceRemote().add(dobj).getFirstValue(table, idColumn);
    }

    private static Long add(String table, String idColumn, Object... columnsAndValues) throws Exception {
        return (Long) addRow(table, idColumn, columnsAndValues);
    }

    private static Long newRequest(Integer status, Long owner) throws Exception {
        // CREATEDTIME and LASTUPDATED share one clock reading, and COMPLETEDTIME starts at 0. The
        // states row carries the given status and owner, and the owner may be null for an
        // unassigned request.
        long now = System.currentTimeMillis();
        Long woID = add("WorkOrder", "WORKORDERID", "TITLE", "Printer jam", "DEPARTMENTID", department, "REQUESTERID", requester,
                "ISPARENT", Boolean.TRUE, "CREATEDTIME", now, "LASTUPDATED", now, "COMPLETEDTIME", 0L);
        addRow("WorkOrderStates", "WORKORDERID", "WORKORDERID", woID, "STATUSID", status, "OWNERID", owner);
        return woID;
    }

    /**
     * Reads one column of the first row that matches the WORKORDERID.
     */
    private static Object value(String table, String column, Long woID) throws Exception {
        return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, "WORKORDERID"), woID, QueryConstants.EQUAL), column);
    }

    /**
     * The OPERATION values of the request's history, in the order returned.
     */
    private static List<String> operations(Long woID) throws Exception {
        return new ArrayList<String>(DBUtilities.getInstance().getResultVector("WorkOrderHistory",
                new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, QueryConstants.EQUAL), "OPERATION"));
    }

    /**
     * The session answers get and set of attributes from one map holding userID. The request keeps
     * its own attributes, where setOwnerForRequest leaves its AssignWOIDS and notAssignWOIDS
     * lists.
     */
    private static HttpServletRequest requestOf(Long userID) {
        Map<String, Object> session = new HashMap<String, Object>();
        Map<String, Object> attributes = new HashMap<String, Object>();
        session.put("userID", userID);
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
                (p, m, a) -> m.getName().equals("getAttribute") ? session.get(a[0])
                        : m.getName().equals("setAttribute") ? session.put((String) a[0], a[1]) : null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getSession") ? httpSession
                        : m.getName().equals("getAttribute") ? attributes.get(a[0])
                        : m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
    }

    @Test
    public void assigningReportsTheRequestsThatAlreadyHadThatTechnician() throws Exception {
        Long first = newRequest(open, null);
        Long second = newRequest(open, technician);
        HttpServletRequest request = requestOf(technician);

        // Both ids go in one comma-joined string. The second request already has the technician,
        // so only the first is assigned and gets an ASSIGN history row.
        WorkOrderUtil.getInstance().setOwnerForRequest(technician, new String[] {first + "," + second}, request, "assignTech");

        assertEquals(Arrays.asList(first), request.getAttribute("AssignWOIDS"));
        assertEquals(Arrays.asList(second), request.getAttribute("notAssignWOIDS"));
        assertEquals(technician, value("WorkOrderStates", "OWNERID", first));
        assertEquals(Arrays.asList("ASSIGN"), operations(first));
        assertTrue(operations(second).isEmpty());
    }

    @Test
    public void closingStampsTheCompletedTimeOnceAndReopeningClearsIt() throws Exception {
        Long woID = newRequest(open, technician);

        assertTrue(WorkOrderUtil.getInstance().closeRequest(woID.toString(), technician, null));
        // Closing must replace the 0 that newRequest set with a positive time.
        assertTrue((Long) value("WorkOrder", "COMPLETEDTIME", woID) > 0);
        // A second close of a closed request must return false, and the history expected below
        // holds one CLOSE, so the refused close adds no entry.
        assertFalse(WorkOrderUtil.getInstance().closeRequest(woID.toString(), technician, null));
        assertTrue(WorkOrderUtil.getInstance().openRequest(woID.toString(), technician, null, "Still jammed"));

        assertEquals(0L, value("WorkOrder", "COMPLETEDTIME", woID));
        assertEquals(open, value("WorkOrderStates", "STATUSID", woID));
        assertEquals(Arrays.asList("CLOSE", "UPDATE", "UPDATE"), operations(woID));
    }

    @Test
    public void closingRulesHoldTheRequestUntilItsMandatoryFieldsAreFilled() throws Exception {
        // A Form_Customizer row for form CloseRequest makes the technician field mandatory in the
        // test unit. The request has no owner, so the check fails and names that field in
        // notFilled.
        addRow("Form_Customizer", "FIELD_NAME", "FORM_NAME", "CloseRequest", "FIELD_NAME", "technician", "MANDATORY", Boolean.TRUE,
                "EDIT", Boolean.FALSE, "VIEWABLE", Boolean.FALSE, "DEPARTMENTID", department);
        Long woID = newRequest(open, null);
        ArrayList notFilled = new ArrayList();

        assertFalse(WorkOrderUtil.getInstance().checkClosability(woID.toString(), notFilled));
        assertEquals(Arrays.asList("technician"), notFilled);

        // Assigning the technician fills the field, and a fresh list is passed because the old one
        // already holds "technician".
        WorkOrderUtil.getInstance().setOwnerForRequest(technician, new String[] {woID.toString()}, technician, null);
        assertTrue(WorkOrderUtil.getInstance().checkClosability(woID.toString(), new ArrayList()));
    }

    @Test
    public void myPendingViewSelectsOwnPendingRequestsThatAreNotTrashed() throws Exception {
        // The three other requests each differ in one way from the one expected: trashed, closed,
        // or owned by the requester.
        Long mine = newRequest(open, technician);
        Long trashed = newRequest(open, technician);
        Long done = newRequest(closed, technician);
        Long others = newRequest(open, requester);
        WorkOrderUtil.getInstance().trashRequest(new String[] {trashed.toString()}, technician, null);

        // The All_Pending_User query for the technician in the test unit; ids reads its WorkOrder
        // rows.
        List<Long> pending = ids(WorkOrderUtil.getInstance().getSelectQuery("All_Pending_User", technician, new HashMap(), department));
        assertTrue(pending.contains(mine));
        assertFalse(pending.contains(trashed) || pending.contains(done) || pending.contains(others));

        HashMap ht = new HashMap();
        ht.put("USER_ID", technician);
        // The trash view takes the user through USER_ID in a map and must list the trashed request
        // alone.
        List<Long> trash = ids(SelectQueryUtil.getInstance().getSelectQuery("Trashed_Requests", ht, department));
        assertEquals(Arrays.asList(trashed), trash);
    }

    /**
     * Finds the WORKORDERID of the first request with exactly this title; the API tests rely on
     * fixed, distinct titles.
     */
    private static Long requestTitled(String title) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), title, QueryConstants.EQUAL), "WORKORDERID");
    }

    /**
     * Builds the items JSON of one REQ_CREATE rule with one title-contains condition. details is a
     * fragment beginning with a comma, spliced into the details object, and actions become the
     * action array entries. Returns the trimmed response body, which the first rule test expects
     * to be the new rule id.
     */
    private static String saveRule(WebAppHarness admin, String name, String details, String titleContains, String actions) throws Exception {
        String items = "{\"details\":[{\"name\":\"" + name + "\",\"trigger\":\"REQ_CREATE\"" + details + "}],"
                + "\"criteria\":[{\"name\":\"TITLE\",\"compOperator\":\"contains\",\"value\":[\"" + titleContains + "\"]}],"
                + "\"action\":[" + actions + "]}";
        return admin.post("/BusinessRuleDef.do", Map.of("action", "save_rule", "items", items)).body().trim();
    }

    @Test
    public void aNewRequestTakesTheFieldsOfTheBusinessRuleAndTheSLAWhoseConditionsItMeets() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        String ruleID = saveRule(admin, "Rule urgent printers", ",\"override\":\"true\"", "laserprinter",
                "{\"selact\":\"9\",\"values\":\"4\"},{\"selact\":\"205\",\"values\":\"0\",\"sub\":\"Rule notice\",\"msg\":\"Urgent now\"}");
        // The saved rule must come back as a number and be listed with its id and its trigger
        // shown as Request created.
        assertTrue(ruleID, ruleID.matches("\\d+"));
        String list = admin.get("/BusinessRuleDef.do?action=showBusinessRule").body();
        assertTrue(list, list.contains("Rule urgent printers") && list.contains("<th>Request created</th>") && list.contains("<td>" + ruleID + "</td>"));
        // An SLA of the default department for urgent printer requests, stored as the SLA page stores one.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder"));
        sq.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "PRIORITYID"), 4, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrder", "TITLE"), "*laserprinter*", QueryConstants.LIKE)));
        DataObject query = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // addSelectQueryIntoDO returns the query's main row, whose QUERYID is set once the data
        // object is added; that QUERYID then links the SLA through SLA_SelectQuery.
        Row queryRow = QueryUtil.addSelectQueryIntoDO(sq, query);
        ResourcesUtil.getInstance().getPersistenceRemote().add(query);
        Object sla = addRow("SLADefinition", "SLAID", "SLANAME", "Rule urgent", "DUEBYHOURS", 2, "DEPARTMENTID", 2L, "ORDERID", 1, "ISDELETED", Boolean.FALSE);
        addRow("SLA_SelectQuery", "SLAID", "SLAID", sla, "QUERYID", queryRow.get("QUERYID"));

        // Only the first subject contains laserprinter, so only that request meets the rule and
        // the SLA, and the second checks that nothing reaches other requests.
        admin.post("/api/json/AddRequest", Map.of("subject", "laserprinter jam", "email", "rule@example.com"));
        admin.post("/api/json/AddRequest", Map.of("subject", "Scanner jam", "email", "rule@example.com"));

        Long matched = requestTitled("laserprinter jam");
        Long other = requestTitled("Scanner jam");
        // The rule's action must set priority 4, which in turn meets the SLA's priority condition.
        assertEquals(4, value("WorkOrderStates", "PRIORITYID", matched));
        assertEquals(sla, value("WorkOrder", "SLAID", matched));
        // Two due hours are 2 × 3,600,000 = 7,200,000 ms between CREATEDTIME and DUEBYTIME.
        assertEquals(2 * 3600000L, (Long) value("WorkOrder", "DUEBYTIME", matched) - (Long) value("WorkOrder", "CREATEDTIME", matched));
        // The rule leaves one BUSINESSRULE history row named after it, and its notice must go to
        // the request's requester.
        assertEquals(Arrays.asList("Rule urgent printers"), new ArrayList(DBUtilities.getInstance().getResultVector("WorkOrderHistory",
                new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), matched, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "BUSINESSRULE", QueryConstants.EQUAL)), "DESCRIPTION")));
        assertEquals(value("WorkOrder", "REQUESTERID", matched), DBUtilities.getInstance().getResultObject("Notification",
                new Criteria(Column.getColumn("Notification", "NOTIFICATIONTITLE"), "Rule notice", QueryConstants.EQUAL), "RECIPIENTID"));
        assertFalse(Integer.valueOf(4).equals(value("WorkOrderStates", "PRIORITYID", other)));
        assertNull(value("WorkOrder", "SLAID", other));
    }

    @Test
    public void businessRulesFillOnlyEmptyFieldsUnlessTheyOverrideAndTheFirstThatDoesNotCascadeEndsTheRun() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        // Rule fill cascades and fills only empty fields, so the priority Low that the request
        // brings stays (id 1 here) while the empty category takes 1.
        saveRule(admin, "Rule fill", ",\"cascade\":\"true\"", "branchoffice", "{\"selact\":\"9\",\"values\":\"4\"},{\"selact\":\"10\",\"values\":\"1\"}");
        String off = saveRule(admin, "Rule off", ",\"cascade\":\"true\",\"override\":\"true\"", "branchoffice", "{\"selact\":\"9\",\"values\":\"3\"}");
        // Rule off is disabled right after it is saved, so its override to priority 3 must never
        // apply.
        admin.post("/BusinessRuleDef.do", Map.of("action", "en_dis_rule", "rule_id", off));
        // Rule stop overrides the level to 2 and does not cascade. The run ends there, so Rule
        // never, which would set level 1, is not reached.
        saveRule(admin, "Rule stop", ",\"override\":\"true\"", "branchoffice", "{\"selact\":\"11\",\"values\":\"2\"}");
        saveRule(admin, "Rule never", ",\"override\":\"true\"", "branchoffice", "{\"selact\":\"11\",\"values\":\"1\"}");

        admin.post("/api/json/AddRequest", Map.of("subject", "branchoffice mail down", "email", "rule@example.com", "priority", "Low"));

        Long woID = requestTitled("branchoffice mail down");
        assertEquals(1, value("WorkOrderStates", "PRIORITYID", woID));
        assertEquals(1, value("WorkOrderStates", "CATEGORYID", woID));
        assertEquals(2, value("WorkOrderStates", "LEVELID", woID));
        // The history names only the rules that ran, in their order.
        assertEquals(Arrays.asList("Rule fill", "Rule stop"), new ArrayList(DBUtilities.getInstance().getResultVector("WorkOrderHistory",
                new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "BUSINESSRULE", QueryConstants.EQUAL)), "DESCRIPTION")));
    }

    @Test
    public void aFormRuleIsSavedOnceByNameAndListedUnderItsTemplateAndEvent() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        // The same map is posted twice, and the second save under the same RULENAME must answer
        // ruleAlreadyExist.
        Map<String, String> save = Map.of("method", "saveRuleData", "templateId", "1", "script", "hide('hiddenfield');",
                "ruleData", "{\"RULENAME\":\"Rule hide field\",\"RuleEvent\":\"onFormLoad\"}");
        String saved = admin.post("/FieldFormRules.do", save).body();
        assertTrue(saved, saved.contains("ListRules") && saved.contains("Rule hide field"));
        assertEquals("ruleAlreadyExist", admin.post("/FieldFormRules.do", save).body().trim());

        // Rules are listed by template and event, so asking for onFormSubmit must not show the
        // onFormLoad rule.
        String other = admin.post("/FieldFormRules.do", Map.of("method", "getRulesList", "templateId", "1", "ruleEvent", "onFormSubmit")).body();
        assertFalse(other, other.contains("Rule hide field"));
    }

    @Test
    public void aLabelGivenToAConversationShowsWithItAndCanBeTakenOff() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        Long woID = newRequest(open, technician);
        // The conversation and label are inserted directly, and the label is given and taken off
        // through the WorkOrder.do actions with the same items JSON.
        Long conversation = add("Conversation", "CONVERSATIONID", "WORKORDERID", woID, "TITLE", "Re: Printer jam", "CREATEDTIME", 1L);
        Long label = add("LabelDefinition", "LABEL_ID", "LABEL_NAME", "Rule waiting", "BACKGROUND_COLOR", "ff0000", "DEPARTMENTID", "2");
        String items = "{\"label_id\":\"" + label + "\",\"CONVERSATIONID\":\"" + conversation + "\"}";

        assertEquals("true", admin.post("/WorkOrder.do", Map.of("action", "assignLabel", "items", items)).body().trim());
        // The request has one conversation, so the first entry of the conversations map is that
        // conversation, and its map must carry the label's name.
        Map shown = (Map) WorkOrderUtil.getInstance().getAllConversations(woID, new HashMap(), null).values().iterator().next();
        assertEquals("Rule waiting", shown.get("LABEL_NAME"));

        assertEquals("true", admin.post("/WorkOrder.do", Map.of("action", "removeLabel", "items", items)).body().trim());
        // After removal no Conv_Label row is left for the conversation.
        assertNull(DBUtilities.getInstance().getResultObject("Conv_Label", new Criteria(Column.getColumn("Conv_Label", "CONVERSATIONID"), conversation, QueryConstants.EQUAL), "LABEL_ID"));
    }

    @Test
    public void aTimeEntryExecutedAtNoonKeepsItsHour() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        admin.post("/api/json/AddRequest", Map.of("subject", "Noon cable swap", "email", "rule@example.com"));
        Long woID = requestTitled("Noon cable swap");
        // The executed time is sent at 12:30, the hour where a 12-hour reading would give 00:30.
        // The stored millis must equal the 24-hour parse in the JVM's default zone.
        admin.post("/RequestCharges.do", Map.of("rcMode", "new_cost", "workOrderID", woID.toString(), "woID", woID.toString(), "description", "Noon swap",
                "workHours", "1", "workMinutes", "0", "cost", "10", "executedTime", "17 Dec 2026, 12:30:00"));
        assertEquals(new java.text.SimpleDateFormat("dd MMM yyyy, HH:mm:ss").parse("17 Dec 2026, 12:30:00").getTime(), value("RequestCharges", "EXECUTEDTIME", woID));
    }

    /**
     * Collects WORKORDERID from the rows under the alias wo, and returns an empty list when the
     * result holds no such table.
     */
    private static List<Long> ids(com.adventnet.ds.query.SelectQuery sq) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        if (dobj.containsTable("wo")) {
            for (Iterator it = dobj.getRows("wo"); it.hasNext();) {
                ids.add((Long) ((Row) it.next()).get("WORKORDERID"));
            }
        }
        return ids;
    }
}
