/*
 * Builds business units, a user and his memberships directly through the persistence layer, then
 * asks ServiceDeskUtil which unit a session works in. The session proxy keeps attributes in a map,
 * so values the util stores, such as departmentNameSCP, can be read back. The single test runs in
 * order. First the session falls back from the archived unit, then a unit without membership is
 * refused, and finally that unit is accepted once a DepartmentUser row exists.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import support.WebAppHarness;

/**
 * Which business unit a session works in: the one the user worked in last while it is active,
 * else the first active one he belongs to; and a unit he does not belong to is never switched to.
 */
public class ServiceDeskUtilDepartmentTest {

    @BeforeClass
    public static void startApp() throws Exception {
        WebAppHarness.start();
    }

    /**
     * The arguments after idColumn are column-value pairs. The row is added in its own data
     * object, and the id the persistence layer assigns to idColumn is returned as a Long.
     */
    private static Long add(String table, String idColumn, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        dobj.addRow(row);
        return (Long) ResourcesUtil.getInstance().getPersistenceRemote().add(dobj).getFirstValue(table, idColumn);
    }

    /** A request whose session holds the logged-in user's id, as the login leaves it. */
    private static HttpServletRequest requestOf(Long userID) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("userID", userID);
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
                (p, m, a) -> m.getName().equals("getAttribute") ? attributes.get(a[0])
                        : m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1])
                        : m.getName().equals("removeAttribute") ? attributes.remove(a[0]) : null);
        // Only getSession answers, and every other request method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getSession") ? session : null);
    }

    @Test
    public void sessionFallsBackFromAnArchivedUnitAndNeverEntersAForeignOne() throws Exception {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        Long active = add("Department", "DEPARTMENTID", "DEPARTMENTNAME", "Unit Active", "ISDELETED", Boolean.FALSE);
        Long archived = add("Department", "DEPARTMENTID", "DEPARTMENTNAME", "Unit Archived", "ISDELETED", Boolean.TRUE);
        Long foreign = add("Department", "DEPARTMENTID", "DEPARTMENTNAME", "Unit Foreign", "ISDELETED", Boolean.FALSE);
        Long userID = add("AaaUser", "USER_ID", "FIRST_NAME", "Unit Tester");
        add("SDUser", "USERID", "USERID", userID, "STATUS", "ACTIVE");
        // The user belongs to the archived and active units but not to the foreign one, and
        // changeBusinessUnit makes the archived unit his last one.
        add("DepartmentUser", "DEPARTMENTUSERID", "USERID", userID, "DEPARTMENTID", archived, "USERTYPE", "SupportRep");
        add("DepartmentUser", "DEPARTMENTUSERID", "USERID", userID, "DEPARTMENTID", active, "USERTYPE", "SupportRep");
        util.changeBusinessUnit(userID, archived);

        HttpServletRequest request = requestOf(userID);
        // The archived last unit is passed over for the active one, whose name lands in the
        // session.
        assertEquals(active, util.getDepartmentID(request));
        assertEquals("Unit Active", request.getSession().getAttribute("departmentNameSCP"));

        // Without membership the switch is refused and the session keeps the active unit.
        assertFalse(util.requestDepartmentSession(request, foreign));
        assertEquals(active, util.getDepartmentID(request));

        // Adding membership is the only change between the refused switch and the accepted one.
        add("DepartmentUser", "DEPARTMENTUSERID", "USERID", userID, "DEPARTMENTID", foreign, "USERTYPE", "SupportRep");
        assertTrue(util.requestDepartmentSession(request, foreign));
        assertEquals(foreign, util.getDepartmentID(request));
        // The switch is also stored as the user's unit in User_Department, not only in the
        // session.
        assertEquals(foreign, DBUtilities.getInstance().getResultObject("User_Department",
                new Criteria(Column.getColumn("User_Department", "USERID"), userID, QueryConstants.EQUAL), "DEPARTMENTID"));
    }
}
