package com.adventnet.servicedesk.setup.form;

/**
 * Form bean of ConfirmCustomerImportAction, read by CSVCustomerUtil: the column mapping of
 * CsvMapForm for a customer import, plus the path of the uploaded file and the import button.
 */
public class ConfirmCustomerImportForm extends CsvMapForm {

    private String filePath = null;
    private String importData = null;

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
}
