/*
 * Holds the values of a connector settings page as strings for Struts: a settings id, an auth
 * token, a schedule period, a schedule-enable flag, the selected modules and the add control's
 * value. Every field starts null and passes through the setters and getters unchanged. Neither the
 * period nor the flag is parsed here.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class ZohoCrmSettingsForm extends ActionForm {

    private static Logger logger = Logger.getLogger(ZohoCrmSettingsForm.class.getName());
    private String settingsId = null;
    private String authtoken = null;
    private String schedulePeriod = null;
    private String addZohoCrmSetting = null;
    /**
     * The enable flag is text rather than a boolean, so its on or off meaning depends on the value
     * the page sends.
     */
    private String enableZcrmSchedule = null;
    private String modules = null;

    public void setSettingsId(String settingsId) {
        this.settingsId = settingsId;
    }

    public String getSettingsId() {
        return this.settingsId;
    }

    /**
     * Stores the token exactly as received, and the getter hands back that same reference.
     */
    public void setAuthtoken(String authtoken) {
        this.authtoken = authtoken;
    }

    public String getAuthtoken() {
        return this.authtoken;
    }

    public void setAddZohoCrmSetting(String addZohoCrmSetting) {
        this.addZohoCrmSetting = addZohoCrmSetting;
    }

    public String getAddZohoCrmSetting() {
        return this.addZohoCrmSetting;
    }

    public void setSchedulePeriod(String schedulePeriod) {
        this.schedulePeriod = schedulePeriod;
    }

    public String getSchedulePeriod() {
        return this.schedulePeriod;
    }

    public void setEnableZcrmSchedule(String enableZcrmSchedule) {
        this.enableZcrmSchedule = enableZcrmSchedule;
    }

    public String getEnableZcrmSchedule() {
        return this.enableZcrmSchedule;
    }

    public void setModules(String modules) {
        this.modules = modules;
    }

    public String getModules() {
        return this.modules;
    }
}
