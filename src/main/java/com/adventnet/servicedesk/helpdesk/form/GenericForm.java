package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of RequestHistoryAction.
 */
public class GenericForm extends ActionForm {

}
