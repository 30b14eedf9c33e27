/*
 * Covers the request field permission form, the request form rules, and the rule and search
 * pop-ups that list values of a chosen field. Posts to the save actions are checked against
 * Form_Customizer through the flag helper, while the pop-ups are checked by what their pages list.
 * The pop-up test first creates a product type and a product of its own so the rule pop-up has a
 * known value to show.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The request field permissions and form rules, and the rule and search pop-ups that list field values. */
public class RequestFieldsActionTest {

    /**
     * Reads one Form_Customizer flag of department 2 for a form and field; the column name is
     * joined into the SQL text because only values can be bound as parameters, and every caller
     * here passes a fixed column name.
     */
    private static Object flag(String form, String field, String column) throws Exception {
        return first("SELECT " + column + " FROM Form_Customizer WHERE FORM_NAME = ? AND FIELD_NAME = ? AND DEPARTMENTID = 2", form, field);
    }

    @Test
    public void fieldViewPermissionsAreSavedButStatusStaysViewable() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The form lists status, mode, level, ... in this order.
        browser.post("/ReqFieldPermissions.do", Map.of("save", "Save", "closeFilter.filters[0].view", "false", "closeFilter.filters[1].view", "true",
                "closeFilter.filters[2].view", "false"));
        // Status was sent as not viewable but is still stored as viewable, while mode and level
        // follow the posted values.
        assertEquals(Boolean.TRUE, flag("WorkOrder", "status", "VIEWABLE"));
        assertEquals(Boolean.TRUE, flag("WorkOrder", "mode", "VIEWABLE"));
        assertEquals(Boolean.FALSE, flag("WorkOrder", "level", "VIEWABLE"));
    }

    @Test
    public void aMandatoryRequestFieldIsAlsoMandatoryOnClosing() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String page = browser.post("/SaveFilter.do", Map.of("filterForm.filters[0].mandatory", "true", "saveonlyButton", "Save")).body();
        assertTrue(page, page.contains("<td id=\"SavedFilter\">true</td>"));
        // Looks up whichever WorkOrder field the save made mandatory instead of naming one, and
        // then checks the closing form for that same field.
        String field = (String) first("SELECT FIELD_NAME FROM Form_Customizer WHERE FORM_NAME = 'WorkOrder' AND DEPARTMENTID = 2 AND MANDATORY = TRUE");
        assertEquals(Boolean.TRUE, flag("CloseRequest", field, "MANDATORY"));
        // On the closing form the mandatory field is stored as mandatory but not viewable.
        assertEquals(Boolean.FALSE, flag("CloseRequest", field, "VIEWABLE"));
    }

    @Test
    public void popUpsListTheValuesOfTheChosenField() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String product = "Popup product " + System.nanoTime();
        String type = "Popup type " + System.nanoTime();
        browser.get("/ProductDef.do?action=newProductType&productTypeName=" + enc(type));
        browser.post("/ProductDef.do", Map.of("addButton", "Add", "name", product, "description", "d", "partNo", "P1", "unitPrice", "5",
                "warrantyYears", "1", "warrantyMonths", "0", "componentType", first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", type).toString()));
        Object productID = first("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ?", product);
        String rule = browser.get("/RulePopUp.do?selVal=37&element1=a&element2=b&from=rule&mode=edit&productId=" + productID).body();
        // With productId given, the rule pop-up's item list includes the product created above.
        assertTrue(rule, rule.contains("id=\"itemArrayList\"") && rule.contains(product));
        assertTrue(browser.get("/RulePopUp.do?selVal=9").body().contains("Urgent"));
        // A non-numeric selVal gives a page without the item list.
        String bad = browser.get("/RulePopUp.do?selVal=abc").body();
        assertFalse(bad.contains("itemArrayList"));

        // The Queue Technician search with techList=1 lists the administrator account.
        String search = browser.get("/SearchItem.do?criteria=Queue%20Technician&techList=1").body();
        assertTrue(search, search.contains("administrator"));
        // An unknown criteria value gives a page without the item list.
        assertFalse(browser.get("/SearchItem.do?criteria=Nothing").body().contains("itemArrayList"));
    }
}
