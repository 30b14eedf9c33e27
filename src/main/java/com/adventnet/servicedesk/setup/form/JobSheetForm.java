package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Describes the fields used in Job Sheet Page
 */
public class JobSheetForm extends ActionForm{

	private String desc = null;
	
	private String addButton;
        
        /**
         * Filled from every value of a repeated contentOption parameter. The setter keeps the
         * array reference as given, not a copy.
         */
        private String[] contentOption;

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return the addButton
     */
    public String getAddButton() {
        return addButton;
    }

    /**
     * @param addButton the addButton to set
     */
    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    /**
     * @param contentOption the contentOption to set
     */
    public void setContentOption(String[] contentOption) {
        this.contentOption = contentOption;
    }

    /**
     * @return the contentOption
     */
    public String[] getContentOption() {
        return contentOption;
    }
    /**
     * This is declared after the methods but initialised with the other fields when the form is
     * created, so it starts null.
     */
    private String jobSheetName = null;
    
    public String getJobSheetName(){
        return jobSheetName;
    }
    
    public void setJobSheetName(String jobSheetName){
        this.jobSheetName = jobSheetName;
    }
    
    /**
     * The id is kept as a String; no check is made here that it is numeric.
     */
    private String jobSheetId = null;
    
    public String getJobSheetId(){
        return jobSheetId;
    }
    
    public void setJobSheetId(String jobSheetId){
        this.jobSheetId = jobSheetId;
    }
}
