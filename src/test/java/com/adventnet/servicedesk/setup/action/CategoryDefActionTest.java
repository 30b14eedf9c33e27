/*
 * Saves a category with a GET on CategoryDef.do and checks the confirmation text and the category
 * list. A second save with an empty description must also succeed.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

public class CategoryDefActionTest {

    @Test
    public void savedCategoryIsListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "K3Cat" + System.nanoTime();
        // The name holds only letters and digits, so it needs no URL encoding.
        String page = browser.get("/CategoryDef.do?action=saveCategory&categoryName=" + name + "&categoryDescription=cd&supportrepID=0").body();
        assertTrue(page.contains("The Category has been added."));
        assertTrue(browser.get("/CategoryDef.do?action=showCategory").body().contains(name));
        // the description may be left empty
        page = browser.get("/CategoryDef.do?action=saveCategory&categoryName=" + name + "b&categoryDescription=&supportrepID=0").body();
        assertTrue(page.contains("The Category has been added."));
    }
}
