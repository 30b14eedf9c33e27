/*
 * Holds an uploaded file and two text values posted with it, all set by Struts through the
 * setters.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Form bean of ImportCustomerAction.
 */
public class ImportCustomerForm extends ActionForm {

    private String fileEncoding = null;
    private String step = null;
    /**
     * Set only for a multipart request; the form keeps just the reference, so reading the stream
     * and calling destroy to free temporary storage are up to the reader.
     */
    private FormFile theFile = null;

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public FormFile getTheFile() {
        return theFile;
    }

    public void setTheFile(FormFile theFile) {
        this.theFile = theFile;
    }
}
