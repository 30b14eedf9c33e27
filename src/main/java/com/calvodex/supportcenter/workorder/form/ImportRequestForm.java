/*
 * Struts ActionForm bean carrying an uploaded file and import details; the framework fills it
 * through the setters and action code reads it through the getters, with no checks in between.
 */
package com.calvodex.supportcenter.workorder.form;

import java.util.HashMap;
import java.util.Properties;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public final class ImportRequestForm extends ActionForm {

    /**
     * Starts as null, so getOperation returns null until an operation is set.
     */
    private String operation = null;

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    private FormFile theFile;

    public FormFile getTheFile() {
        return theFile;
    }

    public void setTheFile(FormFile theFile) { this.theFile = theFile; }

    private int sheetCount;

    public int getSheetCount() { return sheetCount; }

    public void setSheetCount(int sheetCount) { this.sheetCount = sheetCount; }

    /**
     * Raw HashMap, so keys and values are untyped and readers must cast them.
     */
    private HashMap rowCount;

    public HashMap getRowCount() { return rowCount; }

    public void setRowCount(HashMap rowCount) { this.rowCount = rowCount; }

    private Properties importProp;

    public Properties getImportProp() { return importProp; }

    public void setImportProp(Properties importProp) { this.importProp = importProp; }

}
