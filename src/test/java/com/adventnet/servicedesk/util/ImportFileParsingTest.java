package com.adventnet.servicedesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.admin.util.CSVUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;

/** Reading the CSV and Excel files of the import jobs. */
public class ImportFileParsingTest {

    @Test
    public void csvHeadersAndQuotedFields() throws Exception {
        String csv = "Name,E-Mail,Notes\r\n\"Doe, Jane\",jane@example.com,\"said \"\"hi\"\"\nand left\"\n,,\n";
        assertEquals(Arrays.asList("Name", "E-Mail", "Notes"),
            CSVUtil.getInstance().getHeadersFromCSV(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "UTF-8"));

        CSVReader reader = new CSVReader(new StringReader(csv));
        reader.getAllFieldsInLine();
        assertEquals(Arrays.asList("Doe, Jane", "jane@example.com", "said \"hi\"\nand left"), reader.getAllFieldsInLine());
        assertEquals(Arrays.asList("", "", ""), reader.getAllFieldsInLine());
        try {
            reader.getAllFieldsInLine();
            fail("the end of the data must be signalled");
        } catch (EOFException expected) {
            // the import loops stop here
        }
    }

    @Test
    public void xlsHeadersRowsAndCount() throws Exception {
        File file = File.createTempFile("solutions", ".xls");
        file.deleteOnExit();
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet sheet = book.createSheet("Solutions", 0);
        sheet.addCell(new Label(0, 0, "Title"));
        sheet.addCell(new Label(1, 0, " Contents "));
        sheet.addCell(new Label(0, 1, "Printer"));
        sheet.addCell(new Label(1, 1, "Restart it"));
        sheet.addCell(new Label(0, 2, "VPN"));
        sheet.addCell(new Label(0, 4, " "));
        book.write();
        book.close();

        XLSParser parser = new XLSParser();
        assertEquals(1, parser.getSheetCount(file));
        Sheet read = parser.getSheet(new FileInputStream(file), 0);
        assertEquals(Arrays.asList("Title", "Contents"), parser.getHeaders(read));
        assertEquals(3, parser.getCurrentSheetRowCount(read));
        assertEquals(Arrays.asList("VPN", ""), parser.getRowFromSheet(read, 2));
    }
}
