package com.adventnet.servicedesk.presence.form;

import org.apache.struts.action.ActionForm;

/**
 *
 *<code>OnLineTechnicianForm</code> extends struts {@link org.apache.struts.action.ActionForm}
 */
public final class OnLineTechnicianForm extends ActionForm {
}
