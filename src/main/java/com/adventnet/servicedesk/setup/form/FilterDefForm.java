/*
 * Holds the posted text of a definition made of a few single values and five fixed rows of four
 * values each. Struts fills each property from the request parameter of the same name, so the
 * digit in a parameter name picks the row slot. Parameters for a sixth row find no property and
 * are dropped by bean population. Nothing is parsed or checked here, so the reader gets raw
 * strings, or null for anything not posted.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of FilterDefAction.
 */
public class FilterDefForm extends ActionForm {

    private String andor = null;
    /**
     * Null unless posted; together with save, a reader can tell which of the two the request
     * carried by testing each for null.
     */
    private String cancel = null;
    private String description = null;
    private String filterName = null;
    /**
     * The four properties ending in the same digit form one row, but nothing here ties them
     * together, so a request may set one column of a row and leave the rest null.
     */
    private String rowCond1 = null;
    private String rowCond2 = null;
    private String rowCond3 = null;
    private String rowCond4 = null;
    private String rowCond5 = null;
    private String rowCondVal1 = null;
    private String rowCondVal2 = null;
    private String rowCondVal3 = null;
    private String rowCondVal4 = null;
    private String rowCondVal5 = null;
    /**
     * An empty text input is posted as an empty string and stored as empty rather than null, so
     * readers that skip unused rows need to test for both.
     */
    private String rowName1 = null;
    private String rowName2 = null;
    private String rowName3 = null;
    private String rowName4 = null;
    private String rowName5 = null;
    /**
     * The five-row limit lives in these declarations; a sixth row needs one more property in each
     * of the four groups, plus its getter and setter.
     */
    private String rowVal1 = null;
    private String rowVal2 = null;
    private String rowVal3 = null;
    private String rowVal4 = null;
    private String rowVal5 = null;
    /**
     * Kept as text; a reader that parses it must cope with null, empty or non-numeric input.
     */
    private String ruleID = null;
    private String ruleName = null;
    private String ruleType = null;
    private String save = null;

    public String getAndor() {
        return andor;
    }

    public void setAndor(String andor) {
        this.andor = andor;
    }

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * Accessor names fix the request parameter name: renaming rowCond1 in these methods, not in
     * the field, changes which parameter fills it, and the pages that post it must follow.
     */
    public String getRowCond1() {
        return rowCond1;
    }

    public void setRowCond1(String rowCond1) {
        this.rowCond1 = rowCond1;
    }

    public String getRowCond2() {
        return rowCond2;
    }

    public void setRowCond2(String rowCond2) {
        this.rowCond2 = rowCond2;
    }

    public String getRowCond3() {
        return rowCond3;
    }

    public void setRowCond3(String rowCond3) {
        this.rowCond3 = rowCond3;
    }

    public String getRowCond4() {
        return rowCond4;
    }

    public void setRowCond4(String rowCond4) {
        this.rowCond4 = rowCond4;
    }

    public String getRowCond5() {
        return rowCond5;
    }

    public void setRowCond5(String rowCond5) {
        this.rowCond5 = rowCond5;
    }

    public String getRowCondVal1() {
        return rowCondVal1;
    }

    public void setRowCondVal1(String rowCondVal1) {
        this.rowCondVal1 = rowCondVal1;
    }

    public String getRowCondVal2() {
        return rowCondVal2;
    }

    public void setRowCondVal2(String rowCondVal2) {
        this.rowCondVal2 = rowCondVal2;
    }

    public String getRowCondVal3() {
        return rowCondVal3;
    }

    public void setRowCondVal3(String rowCondVal3) {
        this.rowCondVal3 = rowCondVal3;
    }

    public String getRowCondVal4() {
        return rowCondVal4;
    }

    public void setRowCondVal4(String rowCondVal4) {
        this.rowCondVal4 = rowCondVal4;
    }

    public String getRowCondVal5() {
        return rowCondVal5;
    }

    public void setRowCondVal5(String rowCondVal5) {
        this.rowCondVal5 = rowCondVal5;
    }

    public String getRowName1() {
        return rowName1;
    }

    public void setRowName1(String rowName1) {
        this.rowName1 = rowName1;
    }

    public String getRowName2() {
        return rowName2;
    }

    public void setRowName2(String rowName2) {
        this.rowName2 = rowName2;
    }

    public String getRowName3() {
        return rowName3;
    }

    public void setRowName3(String rowName3) {
        this.rowName3 = rowName3;
    }

    public String getRowName4() {
        return rowName4;
    }

    public void setRowName4(String rowName4) {
        this.rowName4 = rowName4;
    }

    public String getRowName5() {
        return rowName5;
    }

    public void setRowName5(String rowName5) {
        this.rowName5 = rowName5;
    }

    public String getRowVal1() {
        return rowVal1;
    }

    public void setRowVal1(String rowVal1) {
        this.rowVal1 = rowVal1;
    }

    public String getRowVal2() {
        return rowVal2;
    }

    public void setRowVal2(String rowVal2) {
        this.rowVal2 = rowVal2;
    }

    public String getRowVal3() {
        return rowVal3;
    }

    public void setRowVal3(String rowVal3) {
        this.rowVal3 = rowVal3;
    }

    public String getRowVal4() {
        return rowVal4;
    }

    public void setRowVal4(String rowVal4) {
        this.rowVal4 = rowVal4;
    }

    public String getRowVal5() {
        return rowVal5;
    }

    public void setRowVal5(String rowVal5) {
        this.rowVal5 = rowVal5;
    }

    public String getRuleID() {
        return ruleID;
    }

    public void setRuleID(String ruleID) {
        this.ruleID = ruleID;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }
}
