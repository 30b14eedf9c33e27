/*
 * Struts form bean carrying one request value, delProduct, which stays null until the request sets
 * it.
 */
package com.calvodex.supportcenter.product.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ProductListViewAction.
 */
public class ProductListViewForm extends ActionForm {

    private String delProduct = null;

    public String getDelProduct() {
        return delProduct;
    }

    public void setDelProduct(String delProduct) {
        this.delProduct = delProduct;
    }
}
