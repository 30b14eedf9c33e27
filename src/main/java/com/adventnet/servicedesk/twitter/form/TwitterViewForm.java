/*
 * Struts form bean that declares no properties, only a class logger.
 */
package com.adventnet.servicedesk.twitter.form;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class TwitterViewForm extends ActionForm {

    private static Logger logger = Logger.getLogger(TwitterViewForm.class.getName());

}
