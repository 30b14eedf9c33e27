/*
 * Holds seven string settings that Struts copies in through the setters from request parameters
 * and an action reads back through the getters. Every field starts null, and no parsing, defaults
 * or validation happen here, so a language, time zone or date or time format is stored exactly as
 * it was submitted.
 */
package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of LanguageAction and the base of SettingsForm: language, time zone, date and time
 * format, signature and API key.
 */
public class LanguageForm extends ActionForm {

    private String apiKey = null;
    private String chooseLanguage = null;
    private String dateFormat = null;
    private String save = null;
    private String signature = null;
    private String timeFormat = null;
    private String timeZone = null;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getChooseLanguage() {
        return chooseLanguage;
    }

    public void setChooseLanguage(String chooseLanguage) {
        this.chooseLanguage = chooseLanguage;
    }

    /**
     * Returned as the raw pattern text, so whoever formats dates with it must handle null or an
     * invalid pattern.
     */
    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    /**
     * Nothing here checks that the value names a known zone; that is left to the code that reads
     * it.
     */
    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
