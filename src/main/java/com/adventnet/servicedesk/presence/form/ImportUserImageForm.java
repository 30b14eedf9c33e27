package com.adventnet.servicedesk.presence.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 *
 *<code>ImportUserImageForm</code> extends struts {@link org.apache.struts.action.ActionForm} for holding the uploaded user image file
 */
public final class ImportUserImageForm extends ActionForm {

    private String save;
    private String userId;
    private FormFile browse;

    /** Getter for save property.
     * @return the save
     */
    public String getSave() {
        return save;
    }


    /** Setter for save property.
     * @param save the save
     */
    public void setSave(String save) {

        this.save = save;
    }

    /** Getter for userId property.
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /** Setter for userId property.
     * @param userId the userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }


    /** Getter for browse property.
     * @return the browse
     */
    public FormFile getBrowse() {
        return browse;
    }

    /** Setter for browse property.
     * @param browse the browse
     */
    public void setBrowse(FormFile browse) {
        this.browse = browse;
    }

}
