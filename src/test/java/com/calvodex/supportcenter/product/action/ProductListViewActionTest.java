/*
 * Creates products through ProductDef.do and checks list-view deletion and search. product first
 * makes a product type named after the product, then posts the product with that type's id, and
 * returns the new COMPONENTID. The tests pass that id on to delete, associate with a customer
 * account, or index for search.
 */
package com.calvodex.supportcenter.product.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.account;
import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static com.adventnet.servicedesk.search.action.SearchNActionTest.runIndexing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class ProductListViewActionTest {

    private static Object product(WebAppHarness browser, String name) throws Exception {
        // The type has to exist before the add form is posted, because componentType is looked up
        // by the type's name; both names derive from one argument.
        browser.get("/ProductDef.do?action=newProductType&productTypeName=Type" + name);
        browser.post("/ProductDef.do", Map.of("addButton", "Add", "name", name, "description", "d", "partNo", "", "unitPrice", "",
                "warrantyYears", "", "warrantyMonths", "",
                "componentType", scalar("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", "Type" + name).toString()));
        // Yields null when no product with that name was stored.
        return scalar("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = ?", name);
    }

    @Test
    public void unusedProductIsDeletedAndOneSoldIsOnlyDeactivated() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String n = String.valueOf(System.nanoTime());
        Object unused = product(browser, "Toner" + n);
        Object sold = product(browser, "Drum" + n);
        // Selling the drum to an account puts it in use, and that is the case in which the delete
        // below only deactivates it.
        browser.post("/AssociateCustProduct.do", Map.of("save", "Save", "custId", String.valueOf(account(browser)), "prodId", sold.toString(),
                "soldDate", "2026-12-01", "noOfUnits", "1", "unitPrice", "50", "netPrice", "50", "comments", "sale"));
        assertTrue(browser.get("/ProductListView.do?action=productListView&viewName=All_Products").body().contains("All_Products"));
        // Both ids go in one comma-separated delete: the unused row disappears, and the sold one
        // stays with ISDELETED true.
        browser.get("/ProductListView.do?delProduct=Delete&ids=" + unused + "," + sold);
        assertNull(scalar("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTID = ?", unused));
        assertEquals(Boolean.TRUE, scalar("SELECT ISDELETED FROM ComponentDefinition WHERE COMPONENTID = ?", sold));
    }

    @Test
    public void aProductSearchKeepsOnlyItsHitsWhenTheTableIsSorted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String word = "Quasar" + System.nanoTime();
        String other = "Stapler" + System.nanoTime();
        Object hit = product(browser, word);
        product(browser, other);
        // Only the hit is indexed, so the search returns the word alone. The sorted request must
        // then keep that filtered set rather than list every product.
        runIndexing(hit);
        assertTrue(browser.get("/listview/ProductListView?forwardedFrom=" + word).body().contains(word));
        // _SB and _SO sort by product name, descending. The other product must still be absent.
        String sorted = browser.get("/listview/ProductListView?_SB=ProductName&_SO=D").body();
        assertTrue(sorted, sorted.contains(word) && !sorted.contains(other));
    }
}
