package com.adventnet.servicedesk.util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/** Reads Excel (.xls) sheets: the first row holds the column headers, the others the data. */
public class XLSParser {

    public Sheet getSheet(InputStream in, int index) throws Exception {
        try {
            return Workbook.getWorkbook(in).getSheet(index);
        } finally {
            in.close();
        }
    }

    public Sheet getSheet(InputStream in) throws Exception {
        return getSheet(in, 0);
    }

    public int getSheetCount(File file) throws Exception {
        Workbook workbook = Workbook.getWorkbook(file);
        try {
            return workbook.getNumberOfSheets();
        } finally {
            workbook.close();
        }
    }

    /** The non-empty header cells of the first row, trimmed. */
    public Vector getHeaders(Sheet sheet) {
        Vector headers = new Vector();
        if (sheet.getRows() == 0) {
            return headers;
        }
        for (Cell cell : sheet.getRow(0)) {
            String text = cell.getContents().trim();
            if (text.length() > 0) {
                headers.add(text);
            }
        }
        return headers;
    }

    /** The number of rows, header row included, up to the last row that holds any value. */
    public int getCurrentSheetRowCount(Sheet sheet) {
        int rows = sheet.getRows();
        while (rows > 0 && isBlank(sheet.getRow(rows - 1))) {
            rows--;
        }
        return rows;
    }

    private static boolean isBlank(Cell[] cells) {
        for (Cell cell : cells) {
            if (cell.getContents().trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    /** The cell texts of the row, one per header column (empty text for a missing cell). */
    public ArrayList getRowFromSheet(Sheet sheet, int rowIndex) {
        ArrayList row = new ArrayList();
        int columns = sheet.getRow(0).length;
        Cell[] cells = sheet.getRow(rowIndex);
        for (int i = 0; i < columns; i++) {
            row.add(i < cells.length ? cells[i].getContents() : "");
        }
        return row;
    }
}
