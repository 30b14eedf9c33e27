package com.adventnet.servicedesk.common.form;

import org.apache.struts.action.ActionForm;

/** 
 * Form bean for the Forgot Password action.
 * 
 * @struts.form
 */
@SuppressWarnings("serial")
public final class ForgotPwdForm extends ActionForm {

  
}
