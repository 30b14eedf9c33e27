/*
 * Drives the product screen end to end through a logged-in web harness: a product type is created,
 * a product is posted under it, then viewed, name-checked, edited, updated, set to deleted status
 * and removed. After each request the test reads the stored row back from the database with the
 * shared query helper, so every step is checked against the table and not only against the page.
 * Names carry a nanoTime suffix so they do not clash with rows left by earlier runs.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

import support.WebAppHarness;

/** The product screen: product types, add, view, edit, update, status, name checks and delete. */
public class ProductDefActionTest {

    /**
     * Button values come from the same resources bundle as the screen's labels, so the posted
     * button text matches the label text instead of being written out here.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("resources.ApplicationResources");

    @Test
    public void productIsAddedViewedEditedUpdatedDisabledAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String type = "Laptops " + System.nanoTime();
        String options = browser.get("/ProductDef.do?action=newProductType&productTypeName=" + enc(type)).body();
        Object typeID = first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ? AND DEPARTMENTID = 2", type);
        // The type-creation response is expected to start with a SELECT div holding the new type's
        // ID and to list the type's name as an option.
        assertTrue(options, options.startsWith("<div detail='SELECT'>" + typeID + "</div>") && options.contains(">" + type + "</div>"));
        assertEquals("true", browser.get("/ProductDef.do?action=checkProName&productTypeName=" + enc(type)).body());

        String name = "ThinkBook " + System.nanoTime();
        // Copied into a HashMap because Map.of is immutable and the same fields are reused and
        // changed for the update post below.
        Map<String, String> fields = new HashMap<>(Map.of("addButton", BUNDLE.getString("sdp.common.add"), "name", name, "description", "d",
                "componentType", typeID.toString(), "partNo", "P1", "warrantyYears", "1", "warrantyMonths", "2", "productCode", "TB", "unitPrice", "500"));
        browser.post("/ProductDef.do", fields);
        Object id = first("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ? AND DEPARTMENTID = 2", name);
        // One year and two months of warranty are stored as a single period in months: 1 * 12 + 2
        // = 14.
        assertEquals(14, ((Number) first("SELECT WARRANTY_PERIOD FROM ComponentDefinition WHERE COMPONENTID = ?", id)).intValue());
        assertTrue(browser.get("/ProductDef.do?action=viewProduct&productId=" + id).body().contains(name));
        assertEquals("true", browser.get("/ProductDef.do?action=checkProduct&productName=" + enc(name)).body());
        assertEquals("false", browser.get("/ProductDef.do?action=checkProduct&productName=" + enc(name + " x")).body());
        assertTrue(browser.get("/ProductDef.do?action=editProduct&productId=" + id).body().contains("name=\"name\" value=\"" + name + "\""));

        // Only the update button is sent, with itemID naming the existing row, so this post
        // changes the product instead of adding a second one; the unit price goes from 500 to 600.
        fields.remove("addButton");
        fields.put("updateButton", BUNDLE.getString("sdp.common.update"));
        fields.put("itemID", id.toString());
        fields.put("unitPrice", "600");
        browser.post("/ProductDef.do", fields);
        assertEquals(600.0, ((Number) first("SELECT UNIT_PRICE FROM ComponentDefinition WHERE COMPONENTID = ?", id)).doubleValue(), 0.001);

        // Setting status to true marks the product as deleted in ISDELETED while the row stays in
        // the table until deleteProduct removes it.
        assertEquals("true", browser.get("/ProductDef.do?action=changeStatus&status=true&productId=" + id).body());
        assertEquals(Boolean.TRUE, first("SELECT ISDELETED FROM ComponentDefinition WHERE COMPONENTID = ?", id));
        browser.get("/ProductDef.do?action=cancel");
        browser.get("/ProductDef.do?action=deleteProduct&productId=" + id);
        assertNull(first("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTID = ?", id));
        // Viewing the removed product still answers with status 200 rather than an error status.
        assertEquals(200, browser.get("/ProductDef.do?action=viewProduct&productId=" + id).statusCode());
    }
}
