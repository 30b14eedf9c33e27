/*
 * Adds a support plan and a contract for the shared account through the form servlets, then checks
 * the contract lists. The open-contracts view must show the row with its account name and start
 * date, the expired view must leave it out, and a StartsWith search must list it with no error
 * message. account() and first() come from RequestListViewsTest.
 */
package com.adventnet.servicedesk.contract.action;

import static com.adventnet.servicedesk.helpdesk.workorder.action.RequestListViewsTest.account;
import static com.adventnet.servicedesk.helpdesk.workorder.action.RequestListViewsTest.first;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class ServiceContractListViewControllerTest {

    @Test
    public void addedContractIsListedWithItsAccount() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Object account = account(browser);
        String accountName = (String) first("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account);
        String name = "Gold" + System.nanoTime();
        browser.post("/SupportPlanDef.do", Map.of("addButton", "Save", "name", "Plan " + name, "description", "d", "supportPlanType", "1",
                "noofHours", "10", "noofMins", "0", "noofIncidents", "", "totalCost", "100", "services", "", "supportPlanRates", ""));
        // The plan id is read back by the name just posted, kept unique by nanoTime; Map.of takes
        // at most ten pairs, so the remaining fields are added with putAll.
        Map<String, String> f = new HashMap<>(Map.of("customerName", accountName, "customerID", account.toString(), "contractName", name,
                "contractNumber", "C-" + name, "description", "yearly", "fromDate", "2501-01-01", "toDate", "2501-12-31", "noofHours", "10", "noofMins", "0",
                "supportPlanID", first("SELECT SUPPORTPLAN_ID FROM SupportPlanDefinition WHERE SUPPORTPLANNAME = ?", "Plan " + name).toString()));
        f.putAll(Map.of("noofIncidents", "", "totalCost", "100", "beforeEnd", "0", "beforeDays", "7", "selected", "1", "services", "", "productList", "",
                "addContract", "Save"));
        browser.post("/ServiceContractDef.do", f);

        String list = browser.get("/listview/ContractListView?viewName=Open_Contract").body();
        // A contract running through all of 2501 counts as open and not expired; the row is
        // matched as the name link, then the account name, then the start date 01 Jan 2501.
        assertTrue(list, list.contains(">" + name + "</a></td><td>" + accountName + "</td><td>01 Jan 2501</td>"));
        assertFalse(browser.get("/listview/ContractListView?viewName=All_Expired_Contract").body().contains(name));
        String startsWith = browser.get("/ServiceContractView.do?StartsWith=" + name).body();
        assertTrue(startsWith, startsWith.contains(name) && !startsWith.contains("Error while listing"));
    }
}
