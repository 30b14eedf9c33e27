/*
 * Drives the admin CSV import over HTTP: a hand-built multipart upload to ImportCustomer.do stores
 * the file and returns a page naming its stored path, and a confirm form then maps CSV column
 * indexes to fields for the product, sales or account import. The stored files are deleted in
 * finally blocks, since each upload is written to disk under the name the page reports. The
 * confirm page's count table of TOTAL, ADDED, UPDATED and FAILED is checked together with the rows
 * in the database. The last test shows that a path outside the upload folder gives no count table
 * for any of the three imports.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.adventnet.servicedesk.customer.action.ContactsTest;

import support.WebAppHarness;

/** The CSV import of the admin: the upload that reads the file's columns, then the product or account import. */
public class ImportCustomerActionTest {

    /**
     * Builds a multipart/form-data body by hand: three plain fields, then the file part with its
     * file name and text/csv type. Each part opens with -- and the boundary, lines end in CRLF,
     * and the body closes with the boundary followed by --. The CSV is inserted as is, so it must
     * not contain the boundary text; arrow is passed through unchanged.
     */
    private static String upload(WebAppHarness browser, String fileName, String csv, String arrow) throws Exception {
        // The boundary must match the one named in the Content-Type header below, or the server
        // cannot split the parts.
        String b = "k3boundary";
        StringBuilder body = new StringBuilder();
        for (String[] field : new String[][] {{"step", "1"}, {"fileEncoding", "UTF-8"}, {"arrow", arrow}}) {
            body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: text/csv\r\n\r\n").append(csv).append("\r\n--").append(b).append("--\r\n");
        // send is used instead of post because the body is already encoded and needs its own
        // content type.
        return browser.send("POST", "/ImportCustomer.do", "multipart/form-data; boundary=" + b, body.toString()).body();
    }

    /** The name under which the upload page says it stored the file. */
    private static String stored(String page) {
        // Captures the text between the filePath cell's tag and the next <.
        Matcher m = Pattern.compile("<td id=\"filePath\">([^<]*)<").matcher(page);
        // The page is the assertion message, so a failed match shows what came back.
        assertTrue(page, m.find());
        return m.group(1);
    }

    @Test
    public void uploadedProductsAreImported() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The name holds a comma and quotes, so it can be written into the CSV only as a quoted
        // field.
        String name = "Printer, " + System.nanoTime() + " \"Pro\"";
        String fileName = "products" + System.nanoTime() + ".csv";
        assertTrue(browser.get("/ImportCustomer.do?product=true").body().contains("theFile"));
        // Both paths start as the bare file name so the finally block has a value to delete even
        // when an upload fails before the stored path is known.
        String filePath = fileName, otherPath = fileName;
        try {
            // a quoted field keeps its comma, and a doubled quote stands for one; a trailing separator adds an empty column
            String mapping = upload(browser, fileName, "Name,Type,Price\n\"" + name.replace("\"", "\"\"") + "\",Printers,120,\n", "1");
            // The mapping page lists the header's columns and the uploaded file name.
            assertTrue(mapping.contains("Price") && mapping.contains(fileName));
            filePath = stored(mapping);
            // another upload of a file of the same name leaves the first one as it was
            otherPath = stored(upload(browser, fileName, "Name,Type,Price\nOther" + System.nanoTime() + ",Printers,5\n", "1"));

            // Each field is given its CSV column index, here name 0, type 1 and price 2; -1 leaves
            // a field unmapped.
            Map<String, String> form = new HashMap<>(Map.of("importData", "Import", "filePath", filePath, "fileEncoding", "UTF-8",
                    "product", "0", "productType", "1", "unitPrice", "2"));
            // Map.of accepts at most ten pairs, so the unmapped fields are added in a second step.
            form.putAll(Map.of("partNo", "-1", "warYrs", "-1", "warMts", "-1", "comments", "-1"));
            assertTrue(browser.post("/ConfirmPdtImport.do", form).body().contains("ADDED</th><td>1"));
            // The row is found by the full name, so the quoted field was read back whole, and its
            // price comes back as the double 120.0.
            assertEquals(120.0, first("SELECT UNIT_PRICE FROM ComponentDefinition WHERE COMPONENTNAME = ?", name));

            // a product of that name is there already, so a second import of the file updates it
            assertTrue(browser.post("/ConfirmPdtImport.do", form).body().contains("UPDATED</th><td>1"));
            // The update leaves exactly one product of the name.
            assertEquals(1L, first("SELECT COUNT(*) FROM ComponentDefinition WHERE COMPONENTNAME = ?", name));
        } finally {
            // File.delete returns false rather than throwing for a missing file, so the cleanup
            // also runs after a failed upload.
            new File(filePath).delete();
            new File(otherPath).delete();
        }
    }

    @Test
    public void importedAccountBeyondTheLicenceIsNotAdded() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // An account is created through ContactsTest before the import, so the imported one is
        // beyond the licence.
        ContactsTest.account(browser);
        String name = "Imported" + System.nanoTime();
        String fileName = "accounts" + System.nanoTime() + ".csv";
        String filePath = fileName;
        try {
            // arrow is 0 for the account upload, against 1 for the product and sales uploads.
            String mapping = upload(browser, fileName, "Account,Email\n" + name + ",imp@k3.test\n", "0");
            assertTrue(mapping.contains("Email"));
            filePath = stored(mapping);
            Map<String, String> form = new HashMap<>(Map.of("importData", "Import", "filePath", filePath, "fileEncoding", "UTF-8", "custName", "0", "emailId", "1"));
            // Every account field that the file lacks is mapped to -1.
            for (String unmapped : new String[] {"address", "city", "state", "country", "zipCode", "phone", "fax", "url", "firstName", "lastName",
                    "jobTitle", "cemailId", "cphone", "mobile", "cdesc"}) {
                form.put(unmapped, "-1");
            }
            String counts = browser.post("/ConfirmCustomerImport.do", form).body();
            // One row is read, none added and one failed, and no account of the name is written.
            assertTrue(counts.contains("TOTAL</th><td>1") && counts.contains("ADDED</th><td>0") && counts.contains("FAILED</th><td>1"));
            assertEquals(0L, first("SELECT COUNT(*) FROM AaaOrganization WHERE NAME = ?", name));
        } finally {
            new File(filePath).delete();
        }
    }

    @Test
    public void importedSalesAreRecordedForTheAccount() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The account id is a long here, used as the CUSTOMER_ID of the sale.
        long account = ContactsTest.account(browser);
        Object accountName = first("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account);
        String type = "Type" + System.nanoTime();
        // A product type and a product of unique names are made, so the sale rows can name them.
        browser.get("/ProductTypeDef.do?action=saveProductType&productTypeName=" + type + "&productTypeDescription=p");
        String product = "Sold" + System.nanoTime();
        browser.post("/ProductDef.do", Map.of("addButton", "Add", "name", product, "partNo", "P1", "unitPrice", "50", "warrantyYears", "1",
                "warrantyMonths", "0", "description", "d", "componentType", first("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = ?", type).toString()));
        String fileName = "sales" + System.nanoTime() + ".csv";
        String filePath = fileName;
        try {
            // the second row names a new account, which the licence refuses
            filePath = stored(upload(browser, fileName, "Account,Product,Type,Units\n" + accountName + "," + product + "," + type + ",4\nNew" + product + "," + product + "," + type + ",1\n", "1"));
            // Column indexes: account 0, product 1, type 2 and units 3; dateForm gives the pattern
            // for sale dates, although the sale date is unmapped here.
            Map<String, String> form = new HashMap<>(Map.of("importData", "Import", "filePath", filePath, "fileEncoding", "UTF-8",
                    "custName", "0", "product", "1", "productType", "2", "unitNum", "3", "dateForm", "yyyy-MM-dd"));
            for (String unmapped : new String[] {"saleDate", "unitPrice", "taxRate", "discount", "netPrice", "warrantyYears", "warrantyMonths"}) {
                form.put(unmapped, "-1");
            }
            String counts = browser.post("/ConfirmProductImport.do", form).body();
            // The counts page is the assertion message, so a mismatch shows the whole table.
            assertTrue(counts, counts.contains("ADDED</th><td>0") && counts.contains("FAILED</th><td>1"));
            // the account has a sale now, so a second import of the file goes through the update of its sale
            assertTrue(browser.post("/ConfirmProductImport.do", form).body().contains("UPDATED</th><td>1"));
            // The account holds one sale of the product, carrying the 4 units from the first row.
            assertEquals(1L, first("SELECT COUNT(*) FROM Customer_Product p JOIN ComponentDefinition c ON c.COMPONENTID = p.PRODUCT_ID "
                    + "WHERE c.COMPONENTNAME = ? AND p.CUSTOMER_ID = ?", product, account));
            assertEquals(4.0, first("SELECT p.NO_OF_UNITS FROM Customer_Product p JOIN ComponentDefinition c ON c.COMPONENTID = p.PRODUCT_ID "
                    + "WHERE c.COMPONENTNAME = ? AND p.CUSTOMER_ID = ?", product, account));
        } finally {
            new File(filePath).delete();
        }
    }

    @Test
    public void onlyAFileOfTheUploadFolderIsImported() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Scanner" + System.nanoTime();
        // The file is created in the system temporary folder, outside the upload folder.
        File elsewhere = File.createTempFile("sales", ".csv");
        try {
            // The one row names a new account and the test's product name, so any import that read
            // the file would leave a trace.
            Files.writeString(elsewhere.toPath(), "Account,Product,Type,Units\nNew" + name + "," + name + ",Printers,4\n");
            // one form that maps the columns for the product, the sales and the account import alike
            Map<String, String> form = new HashMap<>(Map.of("importData", "Import", "filePath", elsewhere.getAbsolutePath(), "fileEncoding", "UTF-8",
                    "custName", "0", "product", "1", "productType", "2", "unitPrice", "3", "unitNum", "3", "dateForm", "yyyy-MM-dd"));
            // Column 3 serves as both unit price and unit count, and every field that no import
            // needs is set to -1, so one form is valid for all three.
            for (String unmapped : new String[] {"partNo", "warYrs", "warMts", "comments", "saleDate", "taxRate", "discount", "netPrice", "warrantyYears",
                    "warrantyMonths", "emailId", "address", "city", "state", "country", "zipCode", "phone", "fax", "url", "firstName", "lastName",
                    "jobTitle", "cemailId", "cphone", "mobile", "cdesc"}) {
                form.put(unmapped, "-1");
            }
            // None of the three confirm pages shows a count table.
            assertFalse(browser.post("/ConfirmPdtImport.do", form).body().contains("TOTAL"));
            assertFalse(browser.post("/ConfirmProductImport.do", form).body().contains("TOTAL"));
            assertFalse(browser.post("/ConfirmCustomerImport.do", form).body().contains("TOTAL"));
            // No product of the name was made from the file.
            assertEquals(0L, first("SELECT COUNT(*) FROM ComponentDefinition WHERE COMPONENTNAME = ?", name));
        } finally {
            elsewhere.delete();
        }
    }
}
