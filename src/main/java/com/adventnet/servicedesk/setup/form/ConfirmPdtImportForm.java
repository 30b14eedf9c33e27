/*
 * Gathers, as plain strings, what a product import confirmation submits. That covers the uploaded
 * file's path and encoding, the import trigger, product fields, twelve udf_char values, four
 * udf_date values each with a _fmt partner, and four udf_long values. Struts fills each property
 * by calling its setter with the request parameter whose name equals the JavaBeans property name,
 * and the classes named below read them back through the getters. The class only stores values:
 * each property is null until set, and no property's value is linked to another's.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of CSVPdtUtil, ConfirmPdtImportAction.
 */
public class ConfirmPdtImportForm extends ActionForm {

    private String comments = null;
    /**
     * fileEncoding is stored as text only and is not checked against any charset name here, so an
     * empty or misspelt value passes through unchanged.
     */
    private String fileEncoding = null;
    /**
     * filePath is the path text the request submitted, and the bean does not test whether it
     * exists or is readable.
     */
    private String filePath = null;
    /**
     * ActionForm's default reset leaves fields untouched and this class does not override it, so
     * in a bean reused across requests importData keeps its last value until a new one is set.
     */
    private String importData = null;
    private String partNo = null;
    private String product = null;
    private String productType = null;
    /**
     * For getUdf_char1, JavaBeans lowercases only the first letter, so the request parameter must
     * be named udf_char1 exactly. Renaming a field's accessor pair without the matching parameter,
     * or the other way round, stops that property from being filled.
     */
    private String udf_char1 = null;
    private String udf_char2 = null;
    private String udf_char3 = null;
    private String udf_char4 = null;
    private String udf_char5 = null;
    private String udf_char6 = null;
    private String udf_char7 = null;
    private String udf_char8 = null;
    private String udf_char9 = null;
    private String udf_char10 = null;
    private String udf_char11 = null;
    private String udf_char12 = null;
    /**
     * Each udf_dateN has a matching udf_dateN_fmt, and the two are set independently. Supplying
     * one without the other leaves its partner null, and the bean never applies the format to the
     * date.
     */
    private String udf_date1 = null;
    private String udf_date1_fmt = null;
    private String udf_date2 = null;
    private String udf_date2_fmt = null;
    private String udf_date3 = null;
    private String udf_date3_fmt = null;
    private String udf_date4 = null;
    private String udf_date4_fmt = null;
    /**
     * udf_long1 to udf_long4 are held as strings, so 42 is kept as "42" and non-numeric text is
     * accepted as is.
     */
    private String udf_long1 = null;
    private String udf_long2 = null;
    private String udf_long3 = null;
    private String udf_long4 = null;
    /**
     * unitPrice is raw text. A blank submission yields an empty string, which is distinct from the
     * null left when the parameter is missing.
     */
    private String unitPrice = null;
    /**
     * warMts and warYrs are separate strings, so 2 years 3 months is held as "2" and "3", with no
     * combined total computed here.
     */
    private String warMts = null;
    private String warYrs = null;

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getImportData() {
        return importData;
    }

    public void setImportData(String importData) {
        this.importData = importData;
    }

    public String getPartNo() {
        return partNo;
    }

    public void setPartNo(String partNo) {
        this.partNo = partNo;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getUdf_char1() {
        return udf_char1;
    }

    public void setUdf_char1(String udf_char1) {
        this.udf_char1 = udf_char1;
    }

    public String getUdf_char2() {
        return udf_char2;
    }

    public void setUdf_char2(String udf_char2) {
        this.udf_char2 = udf_char2;
    }

    public String getUdf_char3() {
        return udf_char3;
    }

    public void setUdf_char3(String udf_char3) {
        this.udf_char3 = udf_char3;
    }

    public String getUdf_char4() {
        return udf_char4;
    }

    public void setUdf_char4(String udf_char4) {
        this.udf_char4 = udf_char4;
    }

    public String getUdf_char5() {
        return udf_char5;
    }

    public void setUdf_char5(String udf_char5) {
        this.udf_char5 = udf_char5;
    }

    public String getUdf_char6() {
        return udf_char6;
    }

    public void setUdf_char6(String udf_char6) {
        this.udf_char6 = udf_char6;
    }

    public String getUdf_char7() {
        return udf_char7;
    }

    public void setUdf_char7(String udf_char7) {
        this.udf_char7 = udf_char7;
    }

    public String getUdf_char8() {
        return udf_char8;
    }

    public void setUdf_char8(String udf_char8) {
        this.udf_char8 = udf_char8;
    }

    public String getUdf_char9() {
        return udf_char9;
    }

    public void setUdf_char9(String udf_char9) {
        this.udf_char9 = udf_char9;
    }

    public String getUdf_char10() {
        return udf_char10;
    }

    public void setUdf_char10(String udf_char10) {
        this.udf_char10 = udf_char10;
    }

    public String getUdf_char11() {
        return udf_char11;
    }

    public void setUdf_char11(String udf_char11) {
        this.udf_char11 = udf_char11;
    }

    public String getUdf_char12() {
        return udf_char12;
    }

    public void setUdf_char12(String udf_char12) {
        this.udf_char12 = udf_char12;
    }

    public String getUdf_date1() {
        return udf_date1;
    }

    public void setUdf_date1(String udf_date1) {
        this.udf_date1 = udf_date1;
    }

    public String getUdf_date1_fmt() {
        return udf_date1_fmt;
    }

    public void setUdf_date1_fmt(String udf_date1_fmt) {
        this.udf_date1_fmt = udf_date1_fmt;
    }

    public String getUdf_date2() {
        return udf_date2;
    }

    public void setUdf_date2(String udf_date2) {
        this.udf_date2 = udf_date2;
    }

    public String getUdf_date2_fmt() {
        return udf_date2_fmt;
    }

    public void setUdf_date2_fmt(String udf_date2_fmt) {
        this.udf_date2_fmt = udf_date2_fmt;
    }

    public String getUdf_date3() {
        return udf_date3;
    }

    public void setUdf_date3(String udf_date3) {
        this.udf_date3 = udf_date3;
    }

    public String getUdf_date3_fmt() {
        return udf_date3_fmt;
    }

    public void setUdf_date3_fmt(String udf_date3_fmt) {
        this.udf_date3_fmt = udf_date3_fmt;
    }

    public String getUdf_date4() {
        return udf_date4;
    }

    public void setUdf_date4(String udf_date4) {
        this.udf_date4 = udf_date4;
    }

    public String getUdf_date4_fmt() {
        return udf_date4_fmt;
    }

    public void setUdf_date4_fmt(String udf_date4_fmt) {
        this.udf_date4_fmt = udf_date4_fmt;
    }

    public String getUdf_long1() {
        return udf_long1;
    }

    public void setUdf_long1(String udf_long1) {
        this.udf_long1 = udf_long1;
    }

    public String getUdf_long2() {
        return udf_long2;
    }

    public void setUdf_long2(String udf_long2) {
        this.udf_long2 = udf_long2;
    }

    public String getUdf_long3() {
        return udf_long3;
    }

    public void setUdf_long3(String udf_long3) {
        this.udf_long3 = udf_long3;
    }

    public String getUdf_long4() {
        return udf_long4;
    }

    public void setUdf_long4(String udf_long4) {
        this.udf_long4 = udf_long4;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getWarMts() {
        return warMts;
    }

    public void setWarMts(String warMts) {
        this.warMts = warMts;
    }

    public String getWarYrs() {
        return warYrs;
    }

    public void setWarYrs(String warYrs) {
        this.warYrs = warYrs;
    }
}
