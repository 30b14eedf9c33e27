/*
 * Runs one form rule of request template 1 through its life on FieldFormRules.do: the create page,
 * a save with a script, a refused duplicate, reading and replacing the script, listing on the
 * technician's new-request form, disabling, copying and deletion. Every call shares one base
 * query, so template, module and the on-load event stay fixed, and the rule's id is read from
 * RuleData after the save.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class FieldFormRulesActionTest {

    @Test
    public void ruleIsSavedScriptedSwitchedListedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Rule" + System.nanoTime();
        // The method name comes last so each call can append its own parameters after it.
        String base = "/FieldFormRules.do?templateId=1&module=request&ruleEvent=onFormLoad&method=";
        assertTrue(browser.get(base + "createRule").body().contains("onFormLoad"));
        // The rule JSON is encoded once and reused, so the second save repeats the exact same
        // name.
        String data = enc("{\"RULENAME\":\"" + name + "\",\"RuleEvent\":\"onFormLoad\"}");
        assertTrue(browser.get(base + "saveRuleData&script=" + enc("show()") + "&ruleData=" + data).body().contains(name));
        Object id = first("SELECT RULEID FROM RuleData WHERE RULENAME = ?", name);
        // The duplicate is refused before its script x is stored, as the next getScript still
        // answers show().
        assertEquals("ruleAlreadyExist", browser.get(base + "saveRuleData&script=x&ruleData=" + data).body());

        assertEquals("show()", browser.get(base + "getScript&ruleId=" + id).body());
        // updateScript replaces the script under the same rule id, so the next read answers
        // hide().
        assertEquals("success", browser.get(base + "updateScript&ruleId=" + id + "&script=" + enc("hide()")).body());
        assertEquals("hide()", browser.get(base + "getScript&ruleId=" + id).body());
        // The rules that template 1 runs when a technician opens a new request.
        String formRules = "/FieldFormRules.do?method=getTemplateRules&templateId=1&userType=Technician&operationType=New";
        assertTrue(browser.get(formRules).body().contains(name));
        // ruleIds%5B%5D is the encoded form of the array parameter ruleIds[], so the id is sent as
        // a one-item list.
        browser.get(base + "changeRulesStatus&status=disable&ruleIds%5B%5D=" + id);
        // a disabled rule is no longer run on the request form
        assertFalse(browser.get(formRules).body().contains(name));
        assertEquals(false, first("SELECT ISENABLED FROM RuleData WHERE RULEID = ?", id));
        assertTrue(browser.get(base + "getRulesList").body().contains(name));
        assertTrue(browser.get(base + "editRule&ruleId=" + id).body().contains(name));
        // the template holds the rule already, so it is not copied onto itself
        assertTrue(browser.get(base + "copyRules&tempId=1&ruleIds%5B%5D=" + id).body().contains(name));

        // Deletion takes the same array parameter as the status change.
        browser.get(base + "deleteRule&ruleIds%5B%5D=" + id);
        assertNull(first("SELECT RULEID FROM RuleData WHERE RULEID = ?", id));
    }
}
