/*
 * Checks the screens that record products sold to an account. An administrator saves, views,
 * updates and deletes a sale, and a technician with view-only permissions can read a sale but
 * changes none. Both tests build a fresh product through product() and look up the account through
 * ContactsTest.account and the product ID through the first helper. The sale is posted as a form
 * map that the test switches from saving to updating by removing the save key and adding update,
 * so every other field is sent again unchanged.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.customer.action.ContactsTest;
import com.adventnet.servicedesk.workorder.action.ResolutionDiffActionTest;

import support.WebAppHarness;

public class AssociateCustProductActionTest {

    @Test
    public void productSoldToAnAccountIsSavedShownUpdatedAndRemoved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long account = ContactsTest.account(browser);
        String product = product(browser);
        Object productId = first("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ?", product);

        // The account's product page already lists the new product before any sale exists.
        assertTrue(browser.get("/AssociateCustProduct.do?custid=" + account).body().contains(product));
        // with an additional field of sales, a sale keeps a Sales_Fields row that the update reads with it
        String field = "Invoice " + System.nanoTime();
        // The field is removed in the finally block by its alias ID, so later tests do not see it
        // even if an assertion here fails.
        browser.post("/UDF.do", Map.of("submit", "Save", "module", "sales", "aliasName", field, "fieldType", "Single-line", "dataType", "CHAR",
                "defaultValue", "none", "desc", "invoice"));
        Object fieldID = first("SELECT COLUMNALIASID FROM ColumnAliases WHERE ALIASNAME = ?", field);
        try {
            // A HashMap copy is needed because Map.of returns an immutable map and the update step
            // edits this one.
            Map<String, String> sale = new HashMap<>(Map.of("save", "Save", "custId", String.valueOf(account), "prodId", productId.toString(),
                    "soldDate", "2026-12-01", "noOfUnits", "2", "unitPrice", "50", "netPrice", "100", "comments", "first sale"));
            assertTrue(browser.post("/AssociateCustProduct.do", sale).body().contains("prod_associated"));
            // The sale is found by its product and account pair, which gives one row because the
            // product was created just for this test.
            Object sold = first("SELECT CUSTOMER_PRODUCT_ID FROM Customer_Product WHERE PRODUCT_ID = ? AND CUSTOMER_ID = ?", productId, account);
            // The view page renders the unit count as a decimal, so the posted 2 comes back as
            // 2.0.
            assertTrue(browser.get("/AssociateCustProduct.do?action=viewPage&custProdId=" + sold).body().contains("name=\"noOfUnits\" value=\"2.0\""));

            sale.remove("save");
            // Keeps every other sale field, including the comment, and changes only the unit count
            // to 3 for the sale with this ID.
            sale.putAll(Map.of("update", "Update", "custProdId", sold.toString(), "noOfUnits", "3"));
            browser.post("/AssociateCustProduct.do", sale);
            // NO_OF_UNITS must read back as a Double for assertEquals with 3.0 to pass.
            assertEquals(3.0, first("SELECT NO_OF_UNITS FROM Customer_Product WHERE CUSTOMER_PRODUCT_ID = ?", sold));
            // The comment survives the update because it was posted again from the same map.
            assertTrue(browser.get("/AssociateCustProduct.do?action=editPage&custProdId=" + sold).body().contains("first sale"));

            browser.get("/AssociateCustProduct.do?action=delPage&custProdId=" + sold);
            assertNull(first("SELECT CUSTOMER_PRODUCT_ID FROM Customer_Product WHERE CUSTOMER_PRODUCT_ID = ?", sold));
        } finally {
            browser.get("/UDF.do?action=deleteUDFColumn&module=sales&columnAliasID=" + fieldID);
        }
    }

    @Test
    public void aUserWhoMayOnlyViewChangesNoSale() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long account = ContactsTest.account(browser);
        String product = product(browser);
        Object productId = first("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ?", product);
        // A minimal sale with only product, account and unit count is enough to create the row.
        Map<String, String> sale = new HashMap<>(Map.of("save", "Save", "custId", String.valueOf(account), "prodId", productId.toString(), "noOfUnits", "2"));
        assertTrue(browser.post("/AssociateCustProduct.do", sale).body().contains("prod_associated"));
        Object sold = first("SELECT CUSTOMER_PRODUCT_ID FROM Customer_Product WHERE PRODUCT_ID = ? AND CUSTOMER_ID = ?", productId, account);

        // A separate harness that acts as a technician granted only the ViewProducts and
        // ViewAccounts permissions.
        WebAppHarness viewer = ResolutionDiffActionTest.technician(browser, "ViewProducts,ViewAccounts");
        assertTrue(viewer.get("/AssociateCustProduct.do?action=viewPage&custProdId=" + sold).body().contains("name=\"noOfUnits\" value=\"2.0\""));

        // Posting the same save form as the viewer must not report prod_associated.
        assertFalse(viewer.post("/AssociateCustProduct.do", sale).body().contains("prod_associated"));
        sale.remove("save");
        sale.putAll(Map.of("update", "Update", "custProdId", sold.toString(), "noOfUnits", "9"));
        assertFalse(viewer.post("/AssociateCustProduct.do", sale).body().contains("prod_updated"));
        assertFalse(viewer.get("/AssociateCustProduct.do?action=delPage&custProdId=" + sold).body().contains("prod_deleted"));
        // The delete is also tried through the Customers page, which carries the same delPage
        // action and sale ID.
        viewer.get("/Customers.do?mode=view&id=" + account + "&action=delPage&custProdId=" + sold);
        // Exactly one sale row remains and its unit count is still 2.0, so none of the save,
        // update or two delete attempts took effect.
        assertEquals(1L, first("SELECT COUNT(*) FROM Customer_Product WHERE PRODUCT_ID = ? AND CUSTOMER_ID = ?", productId, account));
        assertEquals(2.0, first("SELECT NO_OF_UNITS FROM Customer_Product WHERE CUSTOMER_PRODUCT_ID = ?", sold));
    }

    /** A product of a new product type, added on the product screens. */
    private static String product(WebAppHarness browser) throws Exception {
        // Both names carry a nanoTime suffix, so each call creates a new type and product and the
        // lookups by name find one row.
        String type = "Type" + System.nanoTime();
        browser.get("/ProductTypeDef.do?action=saveProductType&productTypeName=" + enc(type) + "&productTypeDescription=p");
        String product = "Prod" + System.nanoTime();
        // componentType is the numeric ID of the type saved just above, read back by its name.
        browser.post("/ProductDef.do", Map.of("addButton", "Add", "name", product, "partNo", "P1", "unitPrice", "50", "warrantyYears", "1",
                "warrantyMonths", "0", "description", "d", "componentType", first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", type).toString()));
        return product;
    }
}
