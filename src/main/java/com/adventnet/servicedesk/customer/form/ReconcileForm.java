/*
 * Carries a selected radio value and a reconcile value as strings, both null until set; Struts
 * fills them from request parameters with the same names.
 */
package com.adventnet.servicedesk.customer.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ReconcileAction.
 */
public class ReconcileForm extends ActionForm {

    private String radioSel = null;
    private String reconcile = null;

    public String getRadioSel() {
        return radioSel;
    }

    public void setRadioSel(String radioSel) {
        this.radioSel = radioSel;
    }

    public String getReconcile() {
        return reconcile;
    }

    public void setReconcile(String reconcile) {
        this.reconcile = reconcile;
    }
}
