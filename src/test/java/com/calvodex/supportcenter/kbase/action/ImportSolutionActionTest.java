package com.calvodex.supportcenter.kbase.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** Solutions imported from a spreadsheet: the sample sheet is uploaded, its columns matched, its rows imported. */
public class ImportSolutionActionTest {

    @Test
    public void sampleSheetIsUploadedCheckedAndImported() throws Exception {
        String base = WebAppHarness.start();
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        client.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=administrator&j_password=administrator")).build(), HttpResponse.BodyHandlers.ofString());
        // step 1 of the wizard: the upload form
        assertTrue(client.send(HttpRequest.newBuilder(URI.create(base + "/ImportSolution.do")).build(), HttpResponse.BodyHandlers.ofString()).body()
                .contains("<td id=\"operation\">importSolutionWizard1</td>"));
        byte[] sample = client.send(HttpRequest.newBuilder(URI.create(base + "/ImportSolution.do?operation=sampleXLS")).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String b = "----k2" + System.nanoTime();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"operation\"\r\n\r\nparseXLSFile\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"solutions.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(sample);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String parsed = client.send(HttpRequest.newBuilder(URI.create(base + "/ImportSolution.do")).header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(parsed, parsed.contains("Publish in portal") && parsed.contains("solutions.xls"));

        WebAppHarness browser = new WebAppHarness().login();
        Map<String, String> columns = Map.of("operation", "importSolutionsCheck", "title", "Title", "content", "Content", "topic", "Topic",
                "isPublic", "Publish in portal", "keywords", "Keywords", "xlsfile", "../importxls/solution/solutions.xls", "sheetcount", "1");
        if (scalar("SELECT TOPICID FROM KB_Topics WHERE TOPICNAME = 'General'") == null) {
            assertTrue(browser.post("/ImportSolution.do", columns).body().contains("general"));
            browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"General\",\"parentTopicID\":\"-1\"}"));
        }
        long before = ((Number) scalar("SELECT COUNT(*) FROM Solution WHERE TITLE = 'Test Title'")).longValue();
        String imported = browser.post("/ImportSolution.do", columns).body();
        assertTrue(imported, imported.contains("successRecords"));
        assertEquals(before + 1, ((Number) scalar("SELECT COUNT(*) FROM Solution WHERE TITLE = 'Test Title'")).longValue());
    }
}
