/*
 * Runs a contract service through save, list, edit, update and delete on ContractServiceDef.do. It
 * reads the ServiceDefinition table between steps to get the service ID and confirm each change.
 * The name contains a space and a nanoTime suffix, so it is URL-encoded and differs on each run.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class ContractServiceDefActionTest {

    @Test
    public void serviceIsSavedReadUpdatedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Onsite " + System.nanoTime();
        assertTrue(browser.get("/ContractServiceDef.do?action=saveService&serviceName=" + enc(name) + "&serviceDescription=visit").body().contains(name));
        Object id = first("SELECT SERVICEID FROM ServiceDefinition WHERE SERVICENAME = ?", name);
        assertTrue(browser.get("/ContractServiceDef.do?action=showService").body().contains(name));
        // editService answers with plain text, the name and the description joined by the
        // separator &&SERVICEDESC&&, rather than with an HTML page.
        assertEquals(name + "&&SERVICEDESC&&visit", browser.get("/ContractServiceDef.do?action=editService&conServiceID=" + id).body());

        browser.get("/ContractServiceDef.do?action=updateService&conServiceID=" + id + "&serviceName=" + enc(name + "b") + "&serviceDescription=v2");
        assertEquals(name + "b", first("SELECT SERVICENAME FROM ServiceDefinition WHERE SERVICEID = ?", id));
        // For an unknown ID, 999999, update answers with a message and edit answers with the body
        // false.
        assertTrue(browser.get("/ContractServiceDef.do?action=updateService&conServiceID=999999&serviceName=x&serviceDescription=y").body().contains("The contract service does not exist."));
        assertEquals("false", browser.get("/ContractServiceDef.do?action=editService&conServiceID=999999").body());

        browser.get("/ContractServiceDef.do?action=deleteService&conServiceID=" + id);
        assertNull(first("SELECT SERVICEID FROM ServiceDefinition WHERE SERVICEID = ?", id));
    }
}
