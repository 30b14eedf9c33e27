/*
 * Holds the posted text of an item definition on top of the properties inherited from UDFForm.
 * Struts binds each request parameter to the setter with the matching property name, and the
 * handling code reads the values back as strings. No field is parsed, defaulted or validated here,
 * so numeric-looking values arrive as raw text or null.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * Form bean of CSVPdtUtil, CSVProductUtil, ProductUtil, ProductDefAction.
 */
public class ProductDefForm extends UDFForm {

    /**
     * Null unless a parameter of this name is posted; with updateButton, a reader can tell from
     * which one is set what the request asked for.
     */
    private String addButton = null;
    private String componentType = null;
    private String description = null;
    /**
     * Identifier kept as text; a reader that parses it must handle null and non-numeric input.
     */
    private String itemID = null;
    private String manufacturer = null;
    private String name = null;
    private String partNo = null;
    private String productCode = null;
    /**
     * Kept as text, so a value such as 12.50 stays exactly as typed and a non-numeric entry is not
     * rejected here.
     */
    private String unitPrice = null;
    private String updateButton = null;
    /**
     * Months and years are two independent text values; neither is range-checked, so 14 months or
     * a negative number passes through unchanged.
     */
    private String warrantyMonths = null;
    private String warrantyYears = null;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPartNo() {
        return partNo;
    }

    public void setPartNo(String partNo) {
        this.partNo = partNo;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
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
