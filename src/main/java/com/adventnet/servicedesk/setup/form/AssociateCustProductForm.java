/*
 * Holds a form that ties a customer to a product, with price, tax, discount, unit count, sale
 * date, warranty and comment fields, as raw strings for the classes named below. It extends
 * UDFForm, and Struts populates the properties declared here by calling each setter with the
 * request parameter of matching name. Nothing is parsed, checked or derived inside the class. Each
 * getter returns what the last setter stored, or null if none ran.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * Form bean of CSVProductUtil, ProductUtil, AssociateCustProductAction.
 */
public class AssociateCustProductForm extends UDFForm {

    private String buttonType = null;
    private String comments = null;
    /**
     * custId, custProdId and prodId stay as text. Turning them into numeric keys, and handling
     * null or blank values, is left to whoever reads the bean.
     */
    private String custId = null;
    private String custProdId = null;
    /**
     * discount, netPrice, taxRate and unitPrice are stored as typed, so 12.50 arrives as the
     * string "12.50". netPrice is not computed from the other three here.
     */
    private String discount = null;
    private String netPrice = null;
    private String noOfUnits = null;
    private String prodId = null;
    /**
     * save and update each hold the request's value under that name, and stay null when the
     * parameter is absent.
     */
    private String save = null;
    /**
     * soldDate carries the date text in whatever layout the request used, and the bean applies no
     * format to it.
     */
    private String soldDate = null;
    private String taxRate = null;
    private String unitPrice = null;
    private String update = null;
    /**
     * Warranty months and years are two separate strings that the class never combines, so 1 year
     * and 6 months stays as "1" and "6".
     */
    private String warrantyMonths = null;
    private String warrantyYears = null;

    public String getButtonType() {
        return buttonType;
    }

    public void setButtonType(String buttonType) {
        this.buttonType = buttonType;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getCustProdId() {
        return custProdId;
    }

    public void setCustProdId(String custProdId) {
        this.custProdId = custProdId;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(String netPrice) {
        this.netPrice = netPrice;
    }

    public String getNoOfUnits() {
        return noOfUnits;
    }

    public void setNoOfUnits(String noOfUnits) {
        this.noOfUnits = noOfUnits;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSoldDate() {
        return soldDate;
    }

    public void setSoldDate(String soldDate) {
        this.soldDate = soldDate;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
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
