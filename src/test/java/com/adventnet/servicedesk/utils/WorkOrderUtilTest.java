package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;

import support.WebAppHarness;

/**
 * The request rules that the list and API jobs rest on: status changes (completed time and
 * history), assignment, trash, and the rows that the request views select.
 */
public class WorkOrderUtilTest {

    private static Long department;
    private static Integer open;
    private static Integer closed;
    private static Long technician;
    private static Long requester;

    @BeforeClass
    public static void startApp() throws Exception {
        WebAppHarness.start();
        department = add("Department", "DEPARTMENTID", "DEPARTMENTNAME", "WO Unit", "ISDELETED", Boolean.FALSE);
        open = (Integer) addRow("StatusDefinition", "STATUSID", "STATUSNAME", "Open", "INTERNALNAME", "Open", "ISPENDING", Boolean.TRUE,
                "DEPARTMENTID", department, "ISDELETED", Boolean.FALSE);
        closed = (Integer) addRow("StatusDefinition", "STATUSID", "STATUSNAME", "Closed", "INTERNALNAME", "Closed", "ISPENDING", Boolean.FALSE,
                "DEPARTMENTID", department, "ISDELETED", Boolean.FALSE);
        technician = add("AaaUser", "USER_ID", "FIRST_NAME", "WO Technician");
        requester = add("AaaUser", "USER_ID", "FIRST_NAME", "WO Requester");
        add("SDUser", "USERID", "USERID", technician, "STATUS", "ACTIVE");
        add("SDUser", "USERID", "USERID", requester, "STATUS", "ACTIVE");
    }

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
        long now = System.currentTimeMillis();
        Long woID = add("WorkOrder", "WORKORDERID", "TITLE", "Printer jam", "DEPARTMENTID", department, "REQUESTERID", requester,
                "ISPARENT", Boolean.TRUE, "CREATEDTIME", now, "LASTUPDATED", now, "COMPLETEDTIME", 0L);
        addRow("WorkOrderStates", "WORKORDERID", "WORKORDERID", woID, "STATUSID", status, "OWNERID", owner);
        return woID;
    }

    private static Object value(String table, String column, Long woID) throws Exception {
        return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, "WORKORDERID"), woID, 0), column);
    }

    private static List<String> operations(Long woID) throws Exception {
        return new ArrayList<String>(DBUtilities.getInstance().getResultVector("WorkOrderHistory",
                new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, 0), "OPERATION"));
    }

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

        WorkOrderUtil.getInstance().setOwnerForRequest(technician, new String[] {first + "," + second}, request, "assignTech");

        assertEquals(Arrays.asList(first), request.getAttribute("AssignWOIDS"));
        assertEquals(Arrays.asList(second), request.getAttribute("notAssignWOIDS"));
        assertEquals(technician, value("WorkOrderStates", "OWNERID", first));
        assertEquals(Arrays.asList("ASSIGN"), operations(first));
        assertTrue(operations(second).isEmpty());
    }

    @Test
    public void closingRulesHoldTheRequestUntilItsMandatoryFieldsAreFilled() throws Exception {
        addRow("Form_Customizer", "FIELD_NAME", "FORM_NAME", "CloseRequest", "FIELD_NAME", "technician", "MANDATORY", Boolean.TRUE,
                "EDIT", Boolean.FALSE, "VIEWABLE", Boolean.FALSE, "DEPARTMENTID", department);
        Long woID = newRequest(open, null);
        ArrayList notFilled = new ArrayList();

        assertFalse(WorkOrderUtil.getInstance().checkClosability(woID.toString(), notFilled));
        assertEquals(Arrays.asList("technician"), notFilled);

        WorkOrderUtil.getInstance().setOwnerForRequest(technician, new String[] {woID.toString()}, technician, null);
        assertTrue(WorkOrderUtil.getInstance().checkClosability(woID.toString(), new ArrayList()));
    }

    @Test
    public void myPendingViewSelectsOwnPendingRequestsThatAreNotTrashed() throws Exception {
        Long mine = newRequest(open, technician);
        Long trashed = newRequest(open, technician);
        Long done = newRequest(closed, technician);
        Long others = newRequest(open, requester);
        WorkOrderUtil.getInstance().trashRequest(new String[] {trashed.toString()}, technician, null);

        List<Long> pending = ids(WorkOrderUtil.getInstance().getSelectQuery("All_Pending_User", technician, new HashMap(), department));
        assertTrue(pending.contains(mine));
        assertFalse(pending.contains(trashed) || pending.contains(done) || pending.contains(others));

        HashMap ht = new HashMap();
        ht.put("USER_ID", technician);
        List<Long> trash = ids(SelectQueryUtil.getInstance().getSelectQuery("Trashed_Requests", ht, department));
        assertEquals(Arrays.asList(trashed), trash);
    }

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
