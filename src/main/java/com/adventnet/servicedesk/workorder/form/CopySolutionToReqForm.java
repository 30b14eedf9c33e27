/*
 * Carries two parameters for CopySolutionToReqAction, set by Struts through the setters and read
 * back unchanged.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of CopySolutionToReqAction.
 */
public class CopySolutionToReqForm extends ActionForm {

    private String addSolutionToReq = null;
    /**
     * Typed as Long, so Struts converts the parameter text to a number; it stays null when the
     * parameter is absent.
     */
    private Long requestID = null;

    public String getAddSolutionToReq() {
        return addSolutionToReq;
    }

    public void setAddSolutionToReq(String addSolutionToReq) {
        this.addSolutionToReq = addSolutionToReq;
    }

    public Long getRequestID() {
        return requestID;
    }

    public void setRequestID(Long requestID) {
        this.requestID = requestID;
    }
}
