package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

/**
 * Base form of the custom report pages; CustomFilterForm extends it.
 */
public class CustomReportHandlerForm extends ActionForm {

}
