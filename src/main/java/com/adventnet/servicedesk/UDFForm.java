/*
 * Holds user-defined field values in two separate places and has no logic of its own: twenty
 * string properties that Struts fills by parameter name, and one map that callers set directly.
 * Nothing in the class copies between the map and the properties, so a reader must look in
 * whichever one the writer filled. Subclasses reuse these properties, so every form built on this
 * class shares the same slot numbers.
 */
package com.adventnet.servicedesk;

import java.util.HashMap;
import org.apache.struts.action.ActionForm;

/**
 * Base of the forms that carry user-defined fields: udfName1 to udfName20 hold the posted values
 * of the UDF columns, and udfMap holds the values that code hands in instead of a post.
 */
public class UDFForm extends ActionForm {

    /**
     * Null until setUdfMap is called. The form keeps the caller's map itself, not a copy, so later
     * changes to that map show through getUdfMap.
     */
    private HashMap udfMap = null;
    /**
     * Each slot is null until its setter runs. In a post, Struts calls setUdfName1 only when a
     * parameter named udfName1 is present, so an absent field stays null and a posted empty field
     * becomes an empty string.
     */
    private String udfName1 = null;
    private String udfName2 = null;
    private String udfName3 = null;
    private String udfName4 = null;
    private String udfName5 = null;
    private String udfName6 = null;
    private String udfName7 = null;
    private String udfName8 = null;
    private String udfName9 = null;
    private String udfName10 = null;
    private String udfName11 = null;
    private String udfName12 = null;
    private String udfName13 = null;
    private String udfName14 = null;
    private String udfName15 = null;
    private String udfName16 = null;
    private String udfName17 = null;
    private String udfName18 = null;
    private String udfName19 = null;
    /**
     * Slots run from 1 to 20 with no gap. A parameter such as udfName21 matches no setter here, so
     * Struts skips it when it fills the form.
     */
    private String udfName20 = null;

    /**
     * Returns the stored reference, so a caller that edits the returned map edits the form's own
     * map. Returns null when nothing was set.
     */
    public HashMap getUdfMap() {
        return udfMap;
    }

    /**
     * Stores the argument as given, and null clears the map.
     */
    public void setUdfMap(HashMap udfMap) {
        this.udfMap = udfMap;
    }

    public String getUdfName1() {
        return udfName1;
    }

    public void setUdfName1(String udfName1) {
        this.udfName1 = udfName1;
    }

    public String getUdfName2() {
        return udfName2;
    }

    public void setUdfName2(String udfName2) {
        this.udfName2 = udfName2;
    }

    public String getUdfName3() {
        return udfName3;
    }

    public void setUdfName3(String udfName3) {
        this.udfName3 = udfName3;
    }

    public String getUdfName4() {
        return udfName4;
    }

    public void setUdfName4(String udfName4) {
        this.udfName4 = udfName4;
    }

    public String getUdfName5() {
        return udfName5;
    }

    public void setUdfName5(String udfName5) {
        this.udfName5 = udfName5;
    }

    public String getUdfName6() {
        return udfName6;
    }

    public void setUdfName6(String udfName6) {
        this.udfName6 = udfName6;
    }

    public String getUdfName7() {
        return udfName7;
    }

    public void setUdfName7(String udfName7) {
        this.udfName7 = udfName7;
    }

    public String getUdfName8() {
        return udfName8;
    }

    public void setUdfName8(String udfName8) {
        this.udfName8 = udfName8;
    }

    public String getUdfName9() {
        return udfName9;
    }

    public void setUdfName9(String udfName9) {
        this.udfName9 = udfName9;
    }

    public String getUdfName10() {
        return udfName10;
    }

    public void setUdfName10(String udfName10) {
        this.udfName10 = udfName10;
    }

    public String getUdfName11() {
        return udfName11;
    }

    public void setUdfName11(String udfName11) {
        this.udfName11 = udfName11;
    }

    public String getUdfName12() {
        return udfName12;
    }

    public void setUdfName12(String udfName12) {
        this.udfName12 = udfName12;
    }

    public String getUdfName13() {
        return udfName13;
    }

    public void setUdfName13(String udfName13) {
        this.udfName13 = udfName13;
    }

    public String getUdfName14() {
        return udfName14;
    }

    public void setUdfName14(String udfName14) {
        this.udfName14 = udfName14;
    }

    public String getUdfName15() {
        return udfName15;
    }

    public void setUdfName15(String udfName15) {
        this.udfName15 = udfName15;
    }

    public String getUdfName16() {
        return udfName16;
    }

    public void setUdfName16(String udfName16) {
        this.udfName16 = udfName16;
    }

    public String getUdfName17() {
        return udfName17;
    }

    public void setUdfName17(String udfName17) {
        this.udfName17 = udfName17;
    }

    public String getUdfName18() {
        return udfName18;
    }

    public void setUdfName18(String udfName18) {
        this.udfName18 = udfName18;
    }

    public String getUdfName19() {
        return udfName19;
    }

    public void setUdfName19(String udfName19) {
        this.udfName19 = udfName19;
    }

    public String getUdfName20() {
        return udfName20;
    }

    public void setUdfName20(String udfName20) {
        this.udfName20 = udfName20;
    }
}
