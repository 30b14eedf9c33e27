/*
 * Calls the HTML menu executor directly, outside the web container, to check that a custom menu
 * opens only on the templates it is enabled for. Rows for a department, two templates, two
 * requests, the menu, its template link and an HTML_LOAD executor are inserted through the
 * persistence API. The page file the executor names is written under the root directory. open()
 * runs the Struts action with proxied request and session objects and reads the name of the
 * forward it returns. request() backs those proxies with plain maps, so the attributes the action
 * sets can be read afterwards.
 */
package com.calvodex.servicedesk.actionplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import support.WebAppHarness;

/**
 * A request's custom menu opens its HTML page only on the templates the menu is enabled for; on
 * any other request it is refused.
 */
public class SCPHTMLExecutorTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // The app is started once for the class rather than through a logged-in browser, since the
        // tests call the action and persistence layer directly.
        WebAppHarness.start();
    }

    /**
     * The arguments are read as pairs of column name and value, so an odd count fails on the last
     * index. The id is read from the DataObject returned by add, and a null idColumn serves the
     * link tables whose ids are not needed.
     */
    private static Long add(String table, String idColumn, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        dobj.addRow(row);
        DataObject added = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
        return idColumn == null ? null : (Long) added.getFirstValue(table, idColumn);
    }

    private static HttpServletRequest request(Map<String, String> parameters, Map<String, Object> attributes) {
        Map<String, Object> sessionAttributes = new HashMap<String, Object>();
        // The session holds userID 1, so the action runs as that user.
        sessionAttributes.put("userID", 1L);
        // Only getAttribute, setAttribute and removeAttribute are handled; any other session call
        // answers null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
                (p, m, a) -> m.getName().equals("getAttribute") ? sessionAttributes.get(a[0])
                        : m.getName().equals("setAttribute") ? sessionAttributes.put((String) a[0], a[1])
                        : m.getName().equals("removeAttribute") ? sessionAttributes.remove(a[0]) : null);
        // getSession returns the session above whatever its arguments, getParameter and
        // getAttribute read the supplied maps, and setAttribute writes into the attributes map the
        // caller inspects afterwards; every other call answers null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getSession") ? session
                        : m.getName().equals("getParameter") ? parameters.get(a[0])
                        : m.getName().equals("getAttribute") ? attributes.get(a[0])
                        : m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
    }

    private static String open(Long workOrderID, Long menuID, Map<String, Object> attributes) throws Exception {
        ActionMapping mapping = new ActionMapping();
        // Both forwards point to the same path, so the test tells them apart only by the name of
        // the returned forward.
        mapping.addForwardConfig(new ActionForward("default", "/view.jsp", false));
        mapping.addForwardConfig(new ActionForward("AuthError", "/view.jsp", false));
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("requestId", workOrderID.toString());
        parameters.put("menuId", menuID.toString());
        // The form and response are passed as null, so these runs only cover paths that use
        // neither.
        return new SCPHTMLExecutor().execute(mapping, null, request(parameters, attributes), null).getName();
    }

    @Test
    public void menuOpensOnlyOnItsTemplates() throws Exception {
        Long dept = add("Department", "DEPARTMENTID", "DEPARTMENTNAME", "Menu Unit", "ISDELETED", Boolean.FALSE);
        Long incident = add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Incident", "DEPARTMENTID", dept, "ISDELETED", Boolean.FALSE);
        Long change = add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Change", "DEPARTMENTID", dept, "ISDELETED", Boolean.FALSE);
        // Both requests share the department and differ only in template, so the outcome turns on
        // the template link alone.
        Long incidentWO = add("WorkOrder", "WORKORDERID", "TITLE", "Printer down", "DEPARTMENTID", dept, "TEMPLATEID", incident);
        Long changeWO = add("WorkOrder", "WORKORDERID", "TITLE", "New printer", "DEPARTMENTID", dept, "TEMPLATEID", change);
        // Because E_FOR_ALL_TEMPLATES is false, the Menu_To_Templates rows decide where the menu
        // applies; with E_FOR_ALL_ROLES true, roles play no part.
        Long menu = add("Menu_Actions", "MENU_ID", "MENU_NAME", "Lookup", "DISPLAY_TEXT", "Look up", "DEPARTMENTID", dept,
                "E_FOR_ALL_TEMPLATES", Boolean.FALSE, "E_FOR_ALL_ROLES", Boolean.TRUE);
        // Only the incident template is linked, so the change request should be refused.
        add("Menu_To_Templates", null, "MENU_ID", menu, "TEMPLATE_ID", incident);
        Long page = add("External_Action", "ACTION_EXECUTORID", "EXECUTION_TYPE", "HTML_LOAD", "EXECUTOR", "lookup-test.html");
        add("Menu_Executor", null, "MENUID", menu, "EXECUTORID", page);
        // The executor row names only the file; it is written under integration/resources of the
        // root directory and deleted in finally.
        File html = new File(SDDataManager.getInstance().getRootDir(), "integration" + File.separator + "resources" + File.separator + "lookup-test.html");
        html.getParentFile().mkdirs();
        Files.write(html.toPath(), "<p>lookup page</p>".getBytes(StandardCharsets.UTF_8));
        try {
            Map<String, Object> attributes = new HashMap<String, Object>();
            assertEquals("default", open(incidentWO, menu, attributes));
            // The page's HTML is handed back through the htmldata request attribute.
            assertTrue(String.valueOf(attributes.get("htmldata")).contains("<p>lookup page</p>"));
            // Opening the menu also writes a history entry on the request that names the menu.
            Object history = DBUtilities.getInstance().getResultObject("WorkOrderHistory",
                    new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), incidentWO, QueryConstants.EQUAL), "DESCRIPTION");
            assertTrue(String.valueOf(history), String.valueOf(history).contains("Lookup"));

            // A fresh attribute map keeps the htmldata from the earlier run out of this check.
            assertEquals("AuthError", open(changeWO, menu, new HashMap<String, Object>()));
        } finally {
            html.delete();
        }
    }
}
