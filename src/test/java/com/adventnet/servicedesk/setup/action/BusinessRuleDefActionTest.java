/*
 * Exercises the business-rule admin action over plain GET requests that carry a rule as
 * URL-encoded JSON in the items parameter. save() builds JSON that holds only the rule details,
 * with empty criteria and actions, and returns the response body. On success that body is the new
 * rule's ID, and for a duplicate name it is samename. The tests check the rule tables directly and
 * delete each rule they save.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class BusinessRuleDefActionTest {

    /**
     * The hours argument fills r_t_val and is left empty for triggers that take no time value; the
     * name and trigger are spliced into the JSON as they are.
     */
    private static String save(WebAppHarness browser, String name, String trigger, String hours) throws Exception {
        String items = "{\"details\":[{\"name\":\"" + name + "\",\"desc\":\"d\",\"trigger\":\"" + trigger + "\",\"r_t_val\":\"" + hours
                + "\"}],\"criteria\":[],\"action\":[]}";
        return browser.get("/BusinessRuleDef.do?action=save_rule&items=" + enc(items)).body();
    }

    @Test
    public void ruleIsSavedListedSwitchedReorderedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Rule" + System.nanoTime();
        assertTrue(browser.get("/BusinessRuleDef.do?action=new_rule").body().contains("actionSelMap"));
        String id = save(browser, name, "REQ_CREATE", "");
        // The body of a successful save is the rule ID as text, equal to RULEID in RuleDefinition.
        assertEquals(Long.valueOf(id), first("SELECT RULEID FROM RuleDefinition WHERE RULENAME = ?", name));
        // Saving again under a name that is already used answers samename.
        assertEquals("samename", save(browser, name, "REQ_CREATE", ""));
        assertTrue(browser.get("/BusinessRuleDef.do?action=showBusinessRule").body().contains(name));
        assertTrue(browser.get("/BusinessRuleDef.do?action=edit_rule&rule_id=" + id).body().contains(name));

        // A REQ_LASTUPDATED rule keeps its hour value in TriggerActions, reached through
        // Rule_Triggers, so 4 is stored as 4.
        String later = save(browser, name + "b", "REQ_LASTUPDATED", "4");
        assertEquals(4L, first("SELECT t.TRIGGER_HOURS FROM TriggerActions t JOIN Rule_Triggers r ON r.TRIGGERID = t.TRIGGERID WHERE r.RULEID = ?", Long.valueOf(later)));
        String created = save(browser, name + "c", "REQ_CREATE", "");
        // The sort order lists created before id, so id becomes the second entry and its ORDERID
        // is 2.
        assertEquals("true", browser.get("/BusinessRuleDef.do?action=save_order&sortorder=" + created + "," + id).body());
        assertEquals(2L, first("SELECT ORDERID FROM Rule_Triggers WHERE RULEID = ?", Long.valueOf(id)));

        // Only the final state is checked: after en_dis_rule, RuleDefinition marks the rule as
        // enabled.
        assertEquals("false", browser.get("/BusinessRuleDef.do?action=disable_rule&rule_id=" + id).body());
        browser.get("/BusinessRuleDef.do?action=en_dis_rule&rule_id=" + id);
        assertEquals(true, first("SELECT ISENABLED FROM RuleDefinition WHERE RULEID = ?", Long.valueOf(id)));

        // Deletes all three rules, but only the first is checked as gone.
        for (String rule : new String[] {id, later, created}) {
            browser.get("/BusinessRuleDef.do?action=delete_rule&rule_id=" + rule);
        }
        assertNull(first("SELECT RULEID FROM RuleDefinition WHERE RULEID = ?", Long.valueOf(id)));
        // the other rules would act on every request that later tests add
        browser.get("/BusinessRuleDef.do?action=delete_rule&rule_id=" + later);
        browser.get("/BusinessRuleDef.do?action=delete_rule&rule_id=" + created);
    }

    @Test
    public void ruleFieldPopUpOffersTheFieldsChoices() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // With critId 1 and selVal 9 the pop-up renders a select box together with its list of
        // items.
        String priority = browser.get("/BuRulePopUp.do?mode=edit&critId=1&element1=e1&element2=e2&selVal=9").body();
        assertTrue(priority.contains("popup</th><td>selectBox"));
        assertTrue(priority.contains("itemArrayList"));
        // an unknown field code gets a plain text box
        assertTrue(browser.get("/BuRulePopUp.do?critId=1&selVal=x9").body().contains("textBox"));
    }

    @Test
    public void anEditedRuleShowsItsConditionAsItWasSaved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The rule carries one criterion, title starts with printer, and one action with selact 9,
        // value 2 and name High.
        String items = "{\"details\":[{\"name\":\"Printers" + System.nanoTime() + "\",\"trigger\":\"REQ_CREATE\"}],"
                + "\"criteria\":[{\"name\":\"TITLE\",\"compOperator\":\"starts with\",\"value\":[\"printer\"]}],"
                + "\"action\":[{\"selact\":\"9\",\"values\":\"2\",\"names\":\"High\"}]}";
        String id = browser.get("/BusinessRuleDef.do?action=save_rule&items=" + enc(items)).body();
        String edit = browser.get("/BusinessRuleDef.do?action=edit_rule&rule_id=" + id).body();
        // The priority is read before the rule is deleted, and the assertions run after the
        // delete, so the rule is removed even when they fail.
        Object priority = first("SELECT PRIORITYID FROM Rule_WOStates WHERE RULEID = ?", Long.valueOf(id));
        browser.get("/BusinessRuleDef.do?action=delete_rule&rule_id=" + id);
        // the action that sets the priority is saved with the rule
        assertEquals(2, priority);
        // The edit page embeds the saved criteria as HTML-escaped JSON, so the quotes appear as
        // &quot;.
        assertTrue(edit, edit.contains("&quot;compOperator&quot;:&quot;starts with&quot;") && edit.contains("&quot;value&quot;:[&quot;printer&quot;]"));
    }
}
