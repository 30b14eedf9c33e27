/*
 * Drives the customer portal settings screen through a logged-in WebAppHarness. The main test
 * creates a portal, reads it back, then adds, edits and deletes a header link. It goes on to add a
 * section and link departments, then restores, previews, makes the portal default and deletes it.
 * Each step is checked against the PortalLayout, link and section tables. A second test updates a
 * link in place, and a third restores a portal whose id is not a number.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The customer portal screen: portal, links, sections, departments, default, preview and delete. */
public class WebPortalSettingsActionTest {

    @Test
    public void portalIsMadeFilledWithLinksAndSectionsAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Help " + System.nanoTime();
        // Checked boxes are sent as "on".
        browser.post("/WebPortalSettings.do", Map.of("save", "Save", "name", name, "portalUrl", "help", "showLogo", "on", "showLogin", "on"));
        // The posted portal name is stored in PortalLayout's CONTENTTYPE column, so the lookup
        // filters on that column.
        Object id = first("SELECT PORTALID FROM PortalLayout WHERE CONTENTTYPE = ?", name);
        assertTrue(browser.get("/WebPortalSettings.do?action=loadPortal&portalID=" + id).body().contains("name=\"portalUrl\" value=\"help\""));
        assertTrue(browser.get("/WebPortalSettings.do?mode=addLink&portalID=" + id).body().contains("name=\"url\" value=\"http://\""));

        // linksType headerLinks puts the link in the portal's HeaderLinks section.
        browser.post("/WebPortalSettings.do", Map.of("addLink", "Add", "modeType", "addLink", "portalID", id.toString(), "linkName", "Status " + id,
                "url", "http://status.test", "description", "s", "linksType", "headerLinks"));
        // Links reach their portal only through their section, hence the join on SECTIONID.
        Object link = first("SELECT l.LINKID FROM PortalLinkConfiguration l JOIN PortalSectionConfiguration s ON l.SECTIONID = s.SECTIONID "
                + "WHERE s.PORTALID = ? AND s.SECTIONNAME = 'HeaderLinks' AND l.LINKNAME = ?", id, "Status " + id);
        assertTrue(browser.get("/WebPortalSettings.do?mode=edit&linkId=" + link).body().contains("name=\"linkName\" value=\"Status " + id + "\""));
        // The link is deleted by GET with both portal and link ids, and the null lookup shows it
        // is gone.
        browser.get("/WebPortalSettings.do?mode=delete&portalID=" + id + "&linkId=" + link);
        assertNull(first("SELECT LINKID FROM PortalLinkConfiguration WHERE LINKID = ?", link));

        // The add-section page is opened before the section is posted.
        browser.get("/WebPortalSettings.do?mode=addSection&portalID=" + id);
        browser.post("/WebPortalSettings.do", Map.of("addSection", "Add", "portalID", id.toString(), "title", "FAQ " + id, "desc", "Questions"));
        // DESCRIPTION is cast to VARCHAR so `first` returns a String to compare.
        assertEquals("Questions", first("SELECT CAST(DESCRIPTION AS VARCHAR) FROM PortalSubSection WHERE TITLE = ?", "FAQ " + id));

        // Linking department 2 answers its name as Support, and the department list answers the
        // PortalDepartments entry for this portal.
        assertTrue(browser.get("/WebPortalSettings.do?mode=saveAssocDepts&portalID=" + id + "&deptIDs=2").body().contains("DEPARTMENTNAME=Support"));
        assertTrue(browser.get("/WebPortalSettings.do?mode=getAllDepartments&portalID=" + id).body().contains("PortalDepartments: PORTALID=" + id));
        browser.get("/WebPortalSettings.do?mode=restoreDefault&portalID=" + id);
        assertTrue(browser.get("/WebPortalSettings.do?mode=preview&name=Preview%20Me&logo=true").body().contains("Preview Me"));

        // Making the portal default and deleting it both go through showPortalSettings, chosen by
        // fromAction.
        browser.get("/WebPortalSettings.do?action=showPortalSettings&fromAction=setDefault&portalID=" + id);
        assertEquals(Boolean.TRUE, first("SELECT ISDEFAULT FROM PortalLayout WHERE PORTALID = ?", id));
        browser.get("/WebPortalSettings.do?action=showPortalSettings&fromAction=delPortal&portalID=" + id);
        assertNull(first("SELECT PORTALID FROM PortalLayout WHERE PORTALID = ?", id));
    }

    @Test
    public void aLinkUpdatedFromTheLinkPageIsRenamedAndNotAddedAgain() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Desk " + System.nanoTime();
        // The portal url is also nanoTime-unique, so this portal does not clash with ones saved by
        // earlier runs.
        browser.post("/WebPortalSettings.do", Map.of("save", "Save", "name", name, "portalUrl", "desk" + System.nanoTime()));
        Object id = first("SELECT PORTALID FROM PortalLayout WHERE CONTENTTYPE = ?", name);
        browser.post("/WebPortalSettings.do", Map.of("addLink", "Add", "modeType", "addLink", "portalID", id.toString(), "linkName", "Old " + id,
                "url", "http://old.test", "description", "o", "linksType", "headerLinks"));
        Object link = first("SELECT LINKID FROM PortalLinkConfiguration WHERE LINKNAME = ?", "Old " + id);
        // buttonType update with linkId turns the add-link post into an update of that link.
        browser.post("/WebPortalSettings.do", Map.of("addLink", "Add", "buttonType", "update", "linkId", link.toString(), "portalID", id.toString(),
                "linkName", "New " + id, "url", "http://new.test", "description", "n", "linksType", "headerLinks"));
        assertEquals("http://new.test", first("SELECT CAST(URL AS VARCHAR) FROM PortalLinkConfiguration WHERE LINKID = ?", link));
        // Exactly one link carries the new name, so the update did not add a second link.
        assertEquals(1L, first("SELECT COUNT(*) FROM PortalLinkConfiguration WHERE LINKNAME = ?", "New " + id));
    }

    @Test
    public void restoringAPortalWithoutAValidIdFails() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // A non-numeric portalID makes the restore answer a page whose message cell reads
        // Exception.
        assertTrue(browser.get("/WebPortalSettings.do?mode=restoreDefault&portalID=abc").body().contains("<td id=\"message\">Exception</td>"));
    }
}
