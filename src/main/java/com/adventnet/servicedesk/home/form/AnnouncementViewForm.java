package com.adventnet.servicedesk.home.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of AnnouncementViewAction.
 */
public class AnnouncementViewForm extends ActionForm {

}
