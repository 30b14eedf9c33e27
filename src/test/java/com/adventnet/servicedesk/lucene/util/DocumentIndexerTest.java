/*
 * Runs DocumentIndexer.main in the test's own JVM as if it were started from the server's home
 * folder. user.dir is set to the parent of the server's working directory and jetty.http.port to
 * the running server's port. Both are put back in finally blocks so that later tests see the
 * server's own settings. Data is first made through the web screens, then the rebuilt indexes are
 * checked through SearchFiles.search or by opening the Lucene index folder directly.
 */
package com.adventnet.servicedesk.lucene.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.Test;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import support.Requests;
import support.WebAppHarness;

/**
 * The indexer's command-line main, started from the home folder beside the running server,
 * rebuilds the index of the module it is given, and the server's search then finds solutions
 * and contacts by a word of their own. Rebuilding the products clears their folder first, so a
 * second run leaves each product in the index once. Requests are rebuilt for the years given.
 */
public class DocumentIndexerTest {

    @Test
    public void mainRebuildsSolutionAndContactIndexesThatTheSearchReads() throws Exception {
        // start answers the server's base URL, whose port is handed to the indexer below.
        String base = WebAppHarness.start();
        WebAppHarness browser = new WebAppHarness().login();
        String topic = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"Indexer\",\"parentTopicID\":\"-1\"}")).body();
        Matcher topicID = Pattern.compile("topicID\\D*(\\d+)").matcher(topic);
        assertTrue(topic, topicID.find());
        String solution = browser.post("/Solution.do", Map.of("action", "addSolution", "items", "{\"TITLE\":\"Reboot the zqxrebuilt router\","
                + "\"DESCRIPTION\":\"Hold the button\",\"TOPICID\":\"" + topicID.group(1) + "\",\"ISPUBLIC\":\"true\"}")).body().trim();
        browser.post("/api/json/addContact", Map.of("name", "Zqxcontact Doe", "email", "zqx.doe@example.com"));
        Object contact = Requests.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'Zqxcontact Doe'");

        String serverUserDir = System.getProperty("user.dir");
        // The 2011 folder is given a stray stale subfolder; rebuilding that year must remove it
        // while keeping the year folder.
        File year = new File(serverUserDir, "../index/Request/Active/2011");
        new File(year, "stale").mkdirs();
        System.setProperty("jetty.http.port", String.valueOf(URI.create(base).getPort()));
        System.setProperty("user.dir", new File(serverUserDir).getParent());
        try {
            // Each main call rebuilds one module; the request call names the years 2010 and 2011
            // to rebuild.
            DocumentIndexer.main(new String[] {"solution"});
            DocumentIndexer.main(new String[] {"contact"});
            DocumentIndexer.main(new String[] {"request", "2010", "2011"});
        } finally {
            System.setProperty("user.dir", serverUserDir);
            System.clearProperty("jetty.http.port");
        }

        assertTrue(year.isDirectory() && !new File(year, "stale").exists());
        List solutions = (List) SearchFiles.search("zqxrebuilt", new String[] {"Solution"}, new Long[] {2L}).get("Solution");
        assertTrue("solutions found: " + solutions, solutions != null && solutions.contains(solution));
        List contacts = (List) SearchFiles.search("zqxcontact", new String[] {"Contact"}, new Long[] {2L}).get("Contact");
        assertTrue("contacts found: " + contacts, contacts != null && contacts.contains(String.valueOf(contact)));
    }

    @Test
    public void mainRebuildsProductIndexInPlaceOfTheOldOne() throws Exception {
        String base = WebAppHarness.start();
        WebAppHarness browser = new WebAppHarness().login();
        String types = browser.get("/ProductDef.do?action=newProductType&productTypeName=Zqxtypes").body();
        // The new type's id is read from the cell marked detail='SELECT' in the answer to the type
        // creation.
        Matcher typeID = Pattern.compile("detail='SELECT'>(\\d+)<").matcher(types);
        assertTrue(types, typeID.find());
        browser.post("/ProductDef.do", Map.of("addButton", "Add", "name", "Zqxwidget Pro", "description", "d", "componentType", typeID.group(1),
                "partNo", "P1", "warrantyYears", "1", "warrantyMonths", "0", "productCode", "ZW", "unitPrice", "10"));
        String product = String.valueOf(Requests.value("SELECT COMPONENTID FROM ComponentDefinition WHERE COMPONENTNAME = 'Zqxwidget Pro'"));

        String serverUserDir = System.getProperty("user.dir");
        String home = new File(serverUserDir).getParent();
        System.setProperty("jetty.http.port", String.valueOf(URI.create(base).getPort()));
        System.setProperty("user.dir", home);
        try {
            DocumentIndexer.main(new String[] {"product"});
            // A second rebuild runs so that the count below can show the product is not indexed
            // twice.
            DocumentIndexer.main(new String[] {"product"});
        } finally {
            System.setProperty("user.dir", serverUserDir);
            System.clearProperty("jetty.http.port");
        }

        // Opens the Product index folder itself; a TermQuery on the id field must count exactly
        // one document for the product.
        IndexSearcher index = new IndexSearcher(home + File.separator + "index" + File.separator + "Product");
        try {
            assertEquals(1, index.search(new TermQuery(new Term("id", product)), null, 10).totalHits);
        } finally {
            // Closed in finally so the index files are released even when the count fails.
            index.close();
        }
        List products = (List) SearchFiles.search("zqxwidget", new String[] {"Product"}, new Long[] {2L}).get("Product");
        assertTrue("products found: " + products, products != null && products.contains(product));
    }

    /**
     * The timeout fails the test instead of letting it hang if indexDetails never returns.
     */
    @Test(timeout = 60000)
    public void queuedDeleteWithNoRequestYearIndexedIsCleared() throws Exception {
        WebAppHarness.start();
        // The Active folder is moved aside and replaced by an empty one, so no request year is
        // indexed while the Delete entry is handled.
        File active = new File(System.getProperty("user.dir"), "../index/Request/Active");
        File aside = new File(active.getParentFile(), "Aside");
        active.renameTo(aside);
        active.mkdirs();
        // Queues a Delete entry for a request in IndexDetails.
        ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder", "Request", "Delete", 1L, 1L);
        try {
            DocumentIndexer.getInstance().indexDetails("Request");
        } finally {
            // The empty folder is removed and the real one moved back whether or not the indexing
            // succeeds.
            active.delete();
            aside.renameTo(active);
        }
        // The queued Delete must no longer be pending.
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM IndexDetails WHERE ACTION = 'Delete' AND ISDELETED = FALSE AND PRIMARYID = 1"));
    }
}
