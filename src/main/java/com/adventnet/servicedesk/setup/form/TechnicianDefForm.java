/*
 * Extends the requester form with the extra fields a technician page submits: login settings, role
 * lists, access level, department and BU assignments, and an API key. Struts fills it through the
 * setters and actions read it through the getters, and every field starts null. Several string
 * properties log each get and set at FINEST, which shows only when the logger is configured for
 * that level. The two role arrays log at INFO when set.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianDefForm extends RequesterDefForm {

    private String provideLogin = null;
    private String roleType = null;
    private String tomove = null;
    private String techLeft = null;
    private String loginName = null;
    /**
     * These are String arrays so that a request parameter sent several times arrives with all of
     * its values rather than only the first.
     */
    private String[] availableRoles = null;
    private String[] assignedRoles = null;
    private Boolean importFromAD= null;
    private String accessLevel =  null;
    private String[] availableDepartments =  null;
    private String[] allAssignedBU = null;
    private String buRoles =  null;
    private String assignedGlobalRole =  null;
    /**
     * This field backs the bean property allAssignedBUData, because the accessor names, not the
     * field name, define the property Struts matches.
     */
    private String allAssignBUData=  null;
    private String apiKey =null;
    
    /**
     * A single static logger named after the class is shared by every instance, so its level can
     * be set separately from other loggers.
     */
    private static Logger logger = Logger.getLogger(TechnicianDefForm.class.getName());
    
    public void setProvideLogin(String provideLogin) {
        logger.log(Level.FINEST,"setting provideLogin... {0}", provideLogin);
        this.provideLogin = provideLogin;
    }
    
    public String getProvideLogin() {
        logger.log(Level.FINEST,"getting provideLogin...{0}", this.provideLogin);
        return this.provideLogin;
    }
    
    public void setRoleType(String roleType) {
        logger.log(Level.FINEST,"setting roleType...{0}", roleType);
        this.roleType = roleType;
    }
    
    public String getRoleType() {
        logger.log(Level.FINEST,"getting roleType...{0}", this.roleType);
        return this.roleType;
    }

    public String[] getAvailableRoles() {
        return this.availableRoles;
    }

    public void setAvailableRoles(String[] availableRoles) {
        // The array is passed as the single message parameter, so the logged text shows the
        // array's identity string, not its elements.
        logger.log(Level.INFO,"setting availableRoles.. {0}", availableRoles);
        this.availableRoles = availableRoles;
    }

    public String[] getAssignedRoles() {
        return this.assignedRoles;
    }

    public void setAssignedRoles(String[] assignedRoles) {
        logger.log(Level.INFO,"setting assignedRoles.. {0}", assignedRoles);
        this.assignedRoles = assignedRoles;
    }
    
    /**
     * The accessor names make the bean property toMove, so a request parameter named toMove
     * reaches the tomove field.
     */
    public void setToMove(String tomove) {
        logger.log(Level.FINEST,"setting tomove...{0}", tomove);
        this.tomove = tomove;
    }
    
    public String getToMove() {
        logger.log(Level.FINEST,"getting tomove...{0}", this.tomove);
        return this.tomove;
    }

    /**
     * Unlike the neighbouring login fields, loginName is set and read without any logging.
     */
    public void setLoginName(String loginName) {
	    this.loginName = loginName;	
	}

	public String getLoginName() {
		return loginName;
	}
	
    public void setTechLeft(String techLeft) {
        logger.log(Level.FINEST,"setting techLeft...{0}", techLeft);
        this.techLeft = techLeft;
    }
    
    public String getTechLeft() {
        logger.log(Level.FINEST,"getting techLeft...{0}", this.techLeft);
        return this.techLeft;
    }


    /**
     * Because both accessors are overridden, calls made through this type read and write this
     * class's own importFromAD field rather than anything the superclass keeps.
     */
    @Override
    public Boolean getImportFromAD() {
        return importFromAD;
    }

    @Override
    public void setImportFromAD(Boolean importFromAD) {
        this.importFromAD = importFromAD;
    }
    
    /**
     * @return the accessLevel
     */
    public String getAccessLevel() {
        return accessLevel;
    }

    /**
     * @param accessLevel the accessLevel to set
     */
    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * @return the departments
     */
    public String[] getAvailableDepartments() {
        return availableDepartments;
    }

    /**
     * @param departments the departments to set
     */
    public void setAvailableDepartments(String[] departments) {
        this.availableDepartments = departments;
    }

    /**
     * @return the allAssignedBU
     */
    public String[] getAllAssignedBU() {
        return allAssignedBU;
    }

    /**
     * @param allAssignedBU the allAssignedBU to set
     */
    public void setAllAssignedBU(String[] allAssignedBU) {
        this.allAssignedBU = allAssignedBU;
    }
    
    /**
     * @return the buRoles
     */
    public String getBuRoles() {
        return buRoles;
    }

    /**
     * @param buRoles the buRoles to set
     */
    public void setBuRoles(String buRoles) {
        this.buRoles = buRoles;
    }
    /**
     * @return the assignedGlobalRole
     */
    public String getAssignedGlobalRole() {
        return assignedGlobalRole;
    }

    /**
     * @param assignedGlobalRole the assignedGlobalRole to set
     */
    public void setAssignedGlobalRole(String assignedGlobalRole) {
        this.assignedGlobalRole = assignedGlobalRole;
    }
    
    public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	
	 public String getAllAssignedBUData() {
		return allAssignBUData;
	}

	public void setAllAssignedBUData(String allAssignBUData) {
		this.allAssignBUData = allAssignBUData;
	}
	
}
