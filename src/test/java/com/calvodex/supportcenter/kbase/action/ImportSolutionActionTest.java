/*
 * Drives the solution-import wizard over HTTP against a started web app, then checks the database.
 * Each test signs in and uploads a spreadsheet to /ImportSolution.do with operation parseXLSFile.
 * It then posts an importSolutionsCheck form that maps form fields to sheet column headers and
 * names the uploaded file by a relative path under importxls/solution. The upload has to come
 * first because the check step reads that file by its path. A General topic is created when
 * absent, since both sheets file their rows under it, and results are read back through scalar.
 */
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

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;

import support.WebAppHarness;

/** Solutions imported from a spreadsheet: the sample sheet is uploaded, its columns matched, its rows imported. */
public class ImportSolutionActionTest {

    /** Uploads the sheet as the first step of the wizard does; answers the page. */
    private static String upload(HttpClient client, String base, String fileName, byte[] xls) throws Exception {
        // The multipart body is built by hand: a text part carrying operation, then the file part
        // whose filename the later check step refers to. The boundary takes System.nanoTime so it
        // is unlikely to occur inside the spreadsheet bytes.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String b = "----k2" + System.nanoTime();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"operation\"\r\n\r\nparseXLSFile\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"" + fileName + "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // The workbook bytes go in raw, between the part headers and the closing delimiter.
        body.write(xls);
        // The trailing "--" after the boundary ends the multipart body.
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(base + "/ImportSolution.do")).header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static HttpClient login(String base) throws Exception {
        // The cookie manager keeps the session cookie from the form sign-in, so later requests on
        // this client are authenticated. Redirects are followed so the sign-in's redirect
        // completes.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        client.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=administrator&j_password=administrator")).build(), HttpResponse.BodyHandlers.ofString());
        return client;
    }

    @Test
    public void sampleSheetIsUploadedCheckedAndImported() throws Exception {
        String base = WebAppHarness.start();
        HttpClient client = login(base);
        // step 1 of the wizard: the upload form
        assertTrue(client.send(HttpRequest.newBuilder(URI.create(base + "/ImportSolution.do")).build(), HttpResponse.BodyHandlers.ofString()).body()
                .contains("<td id=\"operation\">importSolutionWizard1</td>"));
        // The app's own sample sheet is the upload, so the column mapping below relies on its
        // headers, such as Publish in portal.
        byte[] sample = client.send(HttpRequest.newBuilder(URI.create(base + "/ImportSolution.do?operation=sampleXLS")).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();

        String parsed = upload(client, base, "solutions.xls", sample);
        // The parse page must list the sheet's headers and echo the file name; the message
        // argument prints the page when this does not hold.
        assertTrue(parsed, parsed.contains("Publish in portal") && parsed.contains("solutions.xls"));

        // This session is separate from the upload client, so the check step finds the file only
        // through the xlsfile path.
        WebAppHarness browser = new WebAppHarness().login();
        Map<String, String> columns = Map.of("operation", "importSolutionsCheck", "title", "Title", "content", "Content", "topic", "Topic",
                "isPublic", "Publish in portal", "keywords", "Keywords", "xlsfile", "../importxls/solution/solutions.xls", "sheetcount", "1");
        // With no General topic, the import answer is expected to mention "general". The topic is
        // then added so that the import below has a topic to file under.
        if (scalar("SELECT TOPICID FROM KB_Topics WHERE TOPICNAME = 'General'") == null) {
            assertTrue(browser.post("/ImportSolution.do", columns).body().contains("general"));
            browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"General\",\"parentTopicID\":\"-1\"}"));
        }
        // Counting before and after keeps the assertion valid when earlier runs already imported
        // Test Title rows: each import adds exactly one.
        long before = ((Number) scalar("SELECT COUNT(*) FROM Solution WHERE TITLE = 'Test Title'")).longValue();
        String imported = browser.post("/ImportSolution.do", columns).body();
        assertTrue(imported, imported.contains("successRecords"));
        assertEquals(before + 1, ((Number) scalar("SELECT COUNT(*) FROM Solution WHERE TITLE = 'Test Title'")).longValue());
    }

    /** A row that leaves the business unit empty goes to the unit of the import, though an earlier row named another. */
    @Test
    public void rowWithoutBusinessUnitGoesToTheImportsUnit() throws Exception {
        String base = WebAppHarness.start();
        // The nanoTime suffix makes the final query match only this run's row.
        String title = "No unit " + System.nanoTime();
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        // jxl writes an .xls workbook into memory. Row 0 holds the headers named by the mapping,
        // row 1 names a unit, and row 2 leaves the Business Unit cell empty.
        WritableWorkbook workbook = Workbook.createWorkbook(xls);
        WritableSheet sheet = workbook.createSheet("Solutions", 0);
        String[][] cells = {{"Title", "Content", "Topic", "Business Unit"}, {"Config unit", "Text", "General", "SCPConfigDept"}, {title, "Text", "General", ""}};
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                sheet.addCell(new Label(c, r, cells[r][c]));
            }
        }
        // write must precede close, and the byte array is read only after both.
        workbook.write();
        workbook.close();
        // The file name must match the xlsfile path posted below.
        upload(login(base), base, "units.xls", xls.toByteArray());

        WebAppHarness browser = new WebAppHarness().login();
        if (scalar("SELECT TOPICID FROM KB_Topics WHERE TOPICNAME = 'General'") == null) {
            browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"General\",\"parentTopicID\":\"-1\"}"));
        }
        Map<String, String> columns = Map.of("operation", "importSolutionsCheck", "title", "Title", "content", "Content", "topic", "Topic",
                "businessUnit", "Business Unit", "xlsfile", "../importxls/solution/units.xls", "sheetcount", "1");
        // Of the two data rows, exactly one is reported as a success.
        assertTrue(browser.post("/ImportSolution.do", columns).body().contains("<td id=\"successRecords\">1</td>"));
        // The row's department is read through the topic it was filed under. It must be 2 whatever
        // unit the row before it named.
        assertEquals(2L, ((Number) scalar("SELECT t.DEPARTMENTID FROM Solution s JOIN KB_Topics t ON t.TOPICID = s.TOPICID WHERE s.TITLE = ?", title)).longValue());
    }
}
