package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of CustomReportScheduler.
 */
public class ReportSchedulerForm extends ActionForm {

}
