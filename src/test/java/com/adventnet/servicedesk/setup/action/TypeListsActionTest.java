/*
 * Drives the product type, rate type and time entry type admin screens, all through GET actions of
 * a logged-in WebAppHarness. Each saved row is looked up by its nanoTime-unique name in department
 * 2, and its id then feeds the update, show and delete calls. A separate check saves a rate type
 * from the support plan screen. It verifies the plain-text answer and that a second save of the
 * same name is answered "available" without adding another row.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;

import org.junit.Test;

import support.WebAppHarness;

/** The product type, rate type and time entry type screens of the admin. */
public class TypeListsActionTest {

    /**
     * The product type is saved, its list page is checked for the name, and it is deleted by the
     * id read back from ComponentType.
     */
    @Test
    public void productTypeIsSavedShownAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Printer " + System.nanoTime();
        browser.get("/ProductTypeDef.do?action=saveProductType&productTypeName=" + enc(name) + "&productTypeDescription=p");
        // Saved types land in department 2, so the lookup filters on it as well as on the name.
        Object id = first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ? AND DEPARTMENTID = 2", name);
        assertTrue(browser.get("/ProductTypeDef.do?action=showProductType").body().contains(name));

        browser.get("/ProductTypeDef.do?action=deleteProductType&productTypeID=" + id);
        // A null from `first` means the delete left no row with that id.
        assertNull(first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPEID = ?", id));
    }

    @Test
    public void productAndRateTypesAreSavedAndUpdatedWithAnEmptyDescription() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Scanner " + System.nanoTime();
        // Both types are saved and then updated with an empty description, and each rename is read
        // back by id to show the empty field did not block it.
        browser.get("/ProductTypeDef.do?action=saveProductType&productTypeName=" + enc(name) + "&productTypeDescription=");
        Object type = first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ? AND DEPARTMENTID = 2", name);
        browser.get("/ProductTypeDef.do?action=updateProductType&productTypeID=" + type + "&productTypeName=" + enc(name + " 2") + "&productTypeDescription=");
        assertEquals(name + " 2", first("SELECT COMPONENTTYPENAME FROM ComponentType WHERE COMPONENTTYPEID = ?", type));

        // The rate type reuses the product type's name. They live in different tables, so there is
        // no clash.
        browser.get("/RateTypeDef.do?action=saveRateType&rateTypeName=" + enc(name) + "&description=");
        Object rate = first("SELECT RATETYPEID FROM RateTypeDefinition WHERE RATETYPENAME = ? AND DEPARTMENTID = 2", name);
        browser.get("/RateTypeDef.do?action=updateRateType&rateTypeID=" + rate + "&rateTypeName=" + enc(name + " 2") + "&description=");
        assertEquals(name + " 2", first("SELECT RATETYPENAME FROM RateTypeDefinition WHERE RATETYPEID = ?", rate));
    }

    @Test
    public void rateTypeIsSavedOnceFromTheSupportPlan() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Onsite " + System.nanoTime();
        // With fromModule=supportPlan the save answers plain text instead of a page.
        String saved = browser.get("/RateTypeDef.do?action=saveRateType&fromModule=supportPlan&rateTypeName=" + enc(name) + "&description=r").body();
        Object id = first("SELECT RATETYPEID FROM RateTypeDefinition WHERE RATETYPENAME = ? AND DEPARTMENTID = 2", name);
        // The answer is "success" followed by id and name, each preceded by its column name and
        // all joined with "&&".
        assertEquals("success&&RATETYPEID&&" + id + "&&RATETYPENAME&&" + name, saved);
        assertTrue(browser.get("/RateTypeDef.do?action=showRateType").body().contains(name));

        // Saving the same name again answers "available", and the count below shows no second row
        // was written.
        assertEquals("available", browser.get("/RateTypeDef.do?action=saveRateType&fromModule=supportPlan&rateTypeName=" + enc(name) + "&description=r").body());
        assertEquals(1L, first("SELECT COUNT(*) FROM RateTypeDefinition WHERE RATETYPENAME = ?", name));
    }

    @Test
    public void timeEntryTypeIsSavedShownAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Travel " + System.nanoTime();
        // The time entry type goes through the same save, list and delete sequence, keyed by
        // REQUESTCHARGETYPEID.
        browser.get("/RequestChargeType.do?action=saveTimeEntryType&timeEntryTypeName=" + enc(name) + "&timeEntryTypeDescription=t");
        Object id = first("SELECT REQUESTCHARGETYPEID FROM RequestChargeType WHERE REQUESTCHARGETYPENAME = ? AND DEPARTMENTID = 2", name);
        assertTrue(browser.get("/RequestChargeType.do?action=showTimeEntryType").body().contains(name));

        browser.get("/RequestChargeType.do?action=deleteTimeEntryType&timeEntryTypeID=" + id);
        assertNull(first("SELECT REQUESTCHARGETYPEID FROM RequestChargeType WHERE REQUESTCHARGETYPEID = ?", id));
    }
}
