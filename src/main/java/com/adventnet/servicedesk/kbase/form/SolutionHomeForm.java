/*
 * Holds text values posted from one page as string properties that Struts sets by parameter name:
 * a topic choice, contact details, a department, a view name and a submit value. The class adds no
 * validation and resets nothing.
 */
package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of SolutionHomeAction, TopicDetailsAction.
 */
public class SolutionHomeForm extends ActionForm {

    private String chooseTopic = null;
    private String contactNo = null;
    /**
     * Kept as text rather than a number, so an empty or non-numeric department parameter is stored
     * exactly as posted. Any conversion is left to the reader.
     */
    private String departmentID = null;
    private String email = null;
    private String name = null;
    private String submit = null;
    private String viewName = null;

    public String getChooseTopic() {
        return chooseTopic;
    }

    public void setChooseTopic(String chooseTopic) {
        this.chooseTopic = chooseTopic;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(String departmentID) {
        this.departmentID = departmentID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }
}
