/*
 * Holds a request id, owner, technician, group, note text and several flag or button values as
 * plain strings for Struts, which fills each field by calling the setter whose name matches a
 * request parameter; the action then reads them back through the getters. Nothing is parsed or
 * validated here, so a parameter missing from the request leaves its field null. Because reset is
 * not overridden, a field keeps its earlier value if Struts reuses an instance and a later request
 * omits that parameter.
 */
package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

public class AssignRequestForm extends ActionForm {

    private String woID; 
    private String owner; 
    private String setOwner; 
    private String cancel;
    private String property;
    private String technician;
    private String group;

    private String notesText = null;
    private String isPublic = null;

    private String notifyTech = null;
    private String update = null;
    private String addNotes = null;
    private String notifyTechIds = null; //Bound to the action_vals request parameter.

    public void setWoID(String woIDArg)
    {
        woID=woIDArg;
    }
    
    public String getWoID()
    {
        return woID;
    }

    public void setOwner(String ownerArg)
    {
        owner=ownerArg;
    }
    
    public String getOwner()
    {
        return owner;
    }
    
    public void setSetOwner(String setOwnerArg)
    {
        setOwner=setOwnerArg;
    }
    
    public String getSetOwner()
    {
        return setOwner;
    }
    
    public void setCancel(String cancelArg)
    {
        cancel=cancelArg;
    }
    
    public String getCancel()
    {
        return cancel;
    }
    
    /**
     * Appends only four of the fields, and StringBuffer writes a null field as "null", so woID "5"
     * with nothing else set gives "Request Id :5, Owner :null, Set Owner Button :null, Cancel
     * Button :null".
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
       
        sb.append("Request Id :");
	sb.append(woID);
	sb.append(", Owner :");
        sb.append(owner);
        sb.append(", Set Owner Button :");
        sb.append(setOwner);
        sb.append(", Cancel Button :");
        sb.append(cancel);
        
       
        return sb.toString();
    }

    public void setProperty(String property){
        this.property=property;
    }

    public String getProperty(){
        return this.property;
    }

	public String getTechnician() {
		return technician;
	}

	public void setTechnician(String technician) {
		this.technician = technician;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setNotesText(String notesText) {
		this.notesText = notesText;
	}

	public String getNotesText() {
		return notesText;
	}

	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}

	public String getIsPublic() {
		return isPublic;
	}

	public void setNotifyTech(String notifyTech) {
		this.notifyTech = notifyTech;
	}

	public String getNotifyTech() {
		return notifyTech;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public String getUpdate() {
		return update;
	}

	public void setAddNotes(String addNotes) {
		this.addNotes = addNotes;
	}

	public String getAddNotes() {
		return addNotes;
	}

	/**
	 * Struts takes the property name from these accessor names, not from the field, so renaming
	 * notifyTechIds is harmless but renaming setAction_vals or getAction_vals stops that parameter
	 * from being bound.
	 */
	public void setAction_vals(String notifyTechIds) {
		this.notifyTechIds = notifyTechIds;
	}

	public String getAction_vals() {
		return notifyTechIds;
	}
}
