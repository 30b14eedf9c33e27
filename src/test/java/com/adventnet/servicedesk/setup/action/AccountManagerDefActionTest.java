/*
 * Drives AccountManagerDef.do through the add, list, check, edit and delete actions for an account
 * manager, and through its JSON save and anonymize actions. form builds the posted add or update
 * fields. Each test confirms results by reading AaaUser and DepartmentUser through first. Deleting
 * or anonymizing a manager is checked by the absence of its DepartmentUser row of type
 * AccountManager.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import support.WebAppHarness;

public class AccountManagerDefActionTest {

    private static Map<String, String> form(String button, String name, String login) {
        // The fields are copied into a HashMap because Map.of is immutable; callers such as the
        // update step put accManagerID into it later.
        Map<String, String> f = new HashMap<>(Map.of(button, button.equals("addButton") ? "Save" : "Update", "fullName", name,
                "userName", login, "userPwd", "pw123456", "confirmUserPwd", "pw123456", "email", login + "@k3.test"));
        f.putAll(Map.of("employeeID", "E1", "phone", "", "mobile", ""));
        return f;
    }

    @Test
    public void managerIsAddedListedCheckedEditedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Mgr" + System.nanoTime();
        String login = name.toLowerCase();
        assertTrue(browser.post("/AccountManagerDef.do", form("addButton", name, login)).body().contains(name));
        Object id = first("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name);
        assertTrue(browser.get("/AccountManagerDef.do?action=showAccountManager").body().contains(login));
        // acm_list for department 2 answers JSON in which the new manager appears with its login.
        assertTrue(browser.get("/AccountManagerDef.do?action=acm_list&dept_id=2").body().contains("\"login\":\"" + login + "\""));
        assertEquals(login + "@k3.test", new JSONObject(browser.get("/AccountManagerDef.do?action=get_acm&id=" + id).body())
                .getJSONObject("account_manager").getString("email"));

        String nameCheck = "/AccountManagerDef.do?action=checkACMName&input=";
        // checkACMName answers "false" for a name nobody has; for a taken name it answers text
        // containing that name.
        assertEquals("false", browser.get(nameCheck + enc("{\"name\":\"Free" + name + "\",\"dept_id\":\"2\"}")).body());
        assertTrue(browser.get(nameCheck + enc("{\"name\":\"" + name + "\",\"dept_id\":\"2\"}")).body().contains(name));
        String mailCheck = "/AccountManagerDef.do?action=checkACMEmail&input=";
        // With an empty id, the manager's own address counts as taken. With the manager's id, the
        // same address answers "false", so a manager does not clash with itself.
        assertTrue(browser.get(mailCheck + enc("{\"email\":\"" + login + "@k3.test\",\"id\":\"\"}")).body().contains(name));
        assertEquals("false", browser.get(mailCheck + enc("{\"email\":\"" + login + "@k3.test\",\"id\":\"" + id + "\"}")).body());

        assertTrue(browser.get("/AccountManagerDef.do?action=editAccountManager&accountManagerID=" + id).body().contains(login + "@k3.test"));
        // The update keeps the login and appends "b" to the name; the id is added next so the
        // action knows which manager to change.
        Map<String, String> update = form("updateButton", name + "b", login);
        update.put("accManagerID", id.toString());
        browser.post("/AccountManagerDef.do", update);
        assertEquals(name + "b", first("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", id));

        browser.get("/AccountManagerDef.do?action=deleteAccountManager&accountManagerID=" + id);
        assertNull(first("SELECT USERID FROM DepartmentUser WHERE USERID = ? AND USERTYPE = 'AccountManager'", id));
    }

    @Test
    public void managerIsSavedAndRemovedThroughJson() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "JsonMgr" + System.nanoTime();
        // An empty "id" makes save_acm create a manager in department 2.
        String input = "{\"id\":\"\",\"dept_id\":\"2\",\"name\":\"" + name + "\",\"emp_id\":\"E2\",\"email\":\"j@k3.test\",\"phone\":\"\",\"mobile\":\"\",\"login\":\"\"}";
        assertTrue(browser.get("/AccountManagerDef.do?action=save_acm&input_data=" + enc(input)).body().contains(name));
        Object id = first("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", name);
        // Putting the real id into "id" and renaming makes the same action update the manager. The
        // rename is safe as a plain replace because the name occurs only once in the JSON.
        browser.get("/AccountManagerDef.do?action=save_acm&input_data=" + enc(input.replace("\"id\":\"\"", "\"id\":\"" + id + "\"").replace(name, name + "b")));
        assertEquals(name + "b", first("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", id));

        // anonymizeUser takes the department, a count in "len" and a matching "user" array of id
        // and name pairs.
        String user = "{\"dept_id\":\"2\",\"len\":1,\"user\":[{\"id\":\"" + id + "\",\"name\":\"" + name + "b\"}]}";
        assertEquals("success", new JSONObject(browser.get("/AccountManagerDef.do?action=anonymizeUser&input_data=" + enc(user)).body()).getString("status"));
        assertNull(first("SELECT USERID FROM DepartmentUser WHERE USERID = ? AND USERTYPE = 'AccountManager'", id));
    }
}
