/*
 * Holds, as strings, the fields a product import confirmation sends. These include the source file
 * path and encoding, an import trigger and a date layout. It also carries customer and product
 * names, price, tax, discount, unit and warranty fields, the sale date, twelve cudf_char values,
 * four cudf_date values with _fmt partners, and four cudf_long values. Struts fills each property
 * by invoking its setter with the request parameter that carries the same JavaBeans name, and the
 * classes named below read them through the getters. No property is parsed, validated or derived
 * from another, and each is null until its setter runs.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of CSVProductUtil, ConfirmProductImportAction.
 */
public class ConfirmProductImportForm extends ActionForm {

    /**
     * The cudf_ prefix keeps these apart from the udf_ names in ConfirmPdtImportForm. Struts binds
     * by exact property name, so a parameter named udf_char1 would not reach cudf_char1.
     */
    private String cudf_char1 = null;
    private String cudf_char2 = null;
    private String cudf_char3 = null;
    private String cudf_char4 = null;
    private String cudf_char5 = null;
    private String cudf_char6 = null;
    private String cudf_char7 = null;
    private String cudf_char8 = null;
    private String cudf_char9 = null;
    private String cudf_char10 = null;
    private String cudf_char11 = null;
    private String cudf_char12 = null;
    /**
     * cudf_dateN and cudf_dateN_fmt are separate properties, each set on its own. The bean neither
     * checks that a date comes with its format nor applies one to the other.
     */
    private String cudf_date1 = null;
    private String cudf_date1_fmt = null;
    private String cudf_date2 = null;
    private String cudf_date2_fmt = null;
    private String cudf_date3 = null;
    private String cudf_date3_fmt = null;
    private String cudf_date4 = null;
    private String cudf_date4_fmt = null;
    /**
     * cudf_long1 to cudf_long4 hold text only, so "007" stays "007" and does not become 7 until
     * some reader parses it.
     */
    private String cudf_long1 = null;
    private String cudf_long2 = null;
    private String cudf_long3 = null;
    private String cudf_long4 = null;
    /**
     * custName is kept as submitted text. Matching it to a stored customer, and deciding what a
     * null or blank name means, is not done in this class.
     */
    private String custName = null;
    /**
     * dateForm is stored apart from saleDate and the cudf_dateN_fmt fields, and the bean does not
     * pass it to any of them.
     */
    private String dateForm = null;
    /**
     * discount, netPrice, taxRate and unitPrice arrive as typed, so 199.99 is held as the string
     * "199.99". netPrice is not computed from the others here.
     */
    private String discount = null;
    /**
     * fileEncoding and filePath are plain strings that nothing here checks, so a null path or an
     * unknown encoding name is stored without complaint.
     */
    private String fileEncoding = null;
    private String filePath = null;
    /**
     * ActionForm's built-in reset does nothing and is not overridden. If Struts keeps this bean
     * across requests, importData and the other fields keep earlier values wherever a later
     * request omits them.
     */
    private String importData = null;
    private String netPrice = null;
    private String product = null;
    private String productType = null;
    /**
     * saleDate holds the date text exactly as submitted, with no parsing in the bean.
     */
    private String saleDate = null;
    private String taxRate = null;
    /**
     * unitNum is a string, so an empty submission gives "" while an absent parameter leaves null.
     * Whoever reads it must tell the two apart.
     */
    private String unitNum = null;
    private String unitPrice = null;
    /**
     * warrantyMonths and warrantyYears stay separate. 18 entered as months alone is held as "18"
     * with warrantyYears left unchanged, not split into 1 and 6.
     */
    private String warrantyMonths = null;
    private String warrantyYears = null;

    public String getCudf_char1() {
        return cudf_char1;
    }

    public void setCudf_char1(String cudf_char1) {
        this.cudf_char1 = cudf_char1;
    }

    public String getCudf_char2() {
        return cudf_char2;
    }

    public void setCudf_char2(String cudf_char2) {
        this.cudf_char2 = cudf_char2;
    }

    public String getCudf_char3() {
        return cudf_char3;
    }

    public void setCudf_char3(String cudf_char3) {
        this.cudf_char3 = cudf_char3;
    }

    public String getCudf_char4() {
        return cudf_char4;
    }

    public void setCudf_char4(String cudf_char4) {
        this.cudf_char4 = cudf_char4;
    }

    public String getCudf_char5() {
        return cudf_char5;
    }

    public void setCudf_char5(String cudf_char5) {
        this.cudf_char5 = cudf_char5;
    }

    public String getCudf_char6() {
        return cudf_char6;
    }

    public void setCudf_char6(String cudf_char6) {
        this.cudf_char6 = cudf_char6;
    }

    public String getCudf_char7() {
        return cudf_char7;
    }

    public void setCudf_char7(String cudf_char7) {
        this.cudf_char7 = cudf_char7;
    }

    public String getCudf_char8() {
        return cudf_char8;
    }

    public void setCudf_char8(String cudf_char8) {
        this.cudf_char8 = cudf_char8;
    }

    public String getCudf_char9() {
        return cudf_char9;
    }

    public void setCudf_char9(String cudf_char9) {
        this.cudf_char9 = cudf_char9;
    }

    public String getCudf_char10() {
        return cudf_char10;
    }

    public void setCudf_char10(String cudf_char10) {
        this.cudf_char10 = cudf_char10;
    }

    public String getCudf_char11() {
        return cudf_char11;
    }

    public void setCudf_char11(String cudf_char11) {
        this.cudf_char11 = cudf_char11;
    }

    public String getCudf_char12() {
        return cudf_char12;
    }

    public void setCudf_char12(String cudf_char12) {
        this.cudf_char12 = cudf_char12;
    }

    public String getCudf_date1() {
        return cudf_date1;
    }

    public void setCudf_date1(String cudf_date1) {
        this.cudf_date1 = cudf_date1;
    }

    public String getCudf_date1_fmt() {
        return cudf_date1_fmt;
    }

    public void setCudf_date1_fmt(String cudf_date1_fmt) {
        this.cudf_date1_fmt = cudf_date1_fmt;
    }

    public String getCudf_date2() {
        return cudf_date2;
    }

    public void setCudf_date2(String cudf_date2) {
        this.cudf_date2 = cudf_date2;
    }

    public String getCudf_date2_fmt() {
        return cudf_date2_fmt;
    }

    public void setCudf_date2_fmt(String cudf_date2_fmt) {
        this.cudf_date2_fmt = cudf_date2_fmt;
    }

    public String getCudf_date3() {
        return cudf_date3;
    }

    public void setCudf_date3(String cudf_date3) {
        this.cudf_date3 = cudf_date3;
    }

    public String getCudf_date3_fmt() {
        return cudf_date3_fmt;
    }

    public void setCudf_date3_fmt(String cudf_date3_fmt) {
        this.cudf_date3_fmt = cudf_date3_fmt;
    }

    public String getCudf_date4() {
        return cudf_date4;
    }

    public void setCudf_date4(String cudf_date4) {
        this.cudf_date4 = cudf_date4;
    }

    public String getCudf_date4_fmt() {
        return cudf_date4_fmt;
    }

    public void setCudf_date4_fmt(String cudf_date4_fmt) {
        this.cudf_date4_fmt = cudf_date4_fmt;
    }

    public String getCudf_long1() {
        return cudf_long1;
    }

    public void setCudf_long1(String cudf_long1) {
        this.cudf_long1 = cudf_long1;
    }

    public String getCudf_long2() {
        return cudf_long2;
    }

    public void setCudf_long2(String cudf_long2) {
        this.cudf_long2 = cudf_long2;
    }

    public String getCudf_long3() {
        return cudf_long3;
    }

    public void setCudf_long3(String cudf_long3) {
        this.cudf_long3 = cudf_long3;
    }

    public String getCudf_long4() {
        return cudf_long4;
    }

    public void setCudf_long4(String cudf_long4) {
        this.cudf_long4 = cudf_long4;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getDateForm() {
        return dateForm;
    }

    public void setDateForm(String dateForm) {
        this.dateForm = dateForm;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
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

    public String getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(String netPrice) {
        this.netPrice = netPrice;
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

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String saleDate) {
        this.saleDate = saleDate;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnitNum() {
        return unitNum;
    }

    public void setUnitNum(String unitNum) {
        this.unitNum = unitNum;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getWarrantyMonths() {
        return warrantyMonths;
    }

    public void setWarrantyMonths(String warrantyMonths) {
        this.warrantyMonths = warrantyMonths;
    }

    public String getWarrantyYears() {
        return warrantyYears;
    }

    public void setWarrantyYears(String warrantyYears) {
        this.warrantyYears = warrantyYears;
    }
}
