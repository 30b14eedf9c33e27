package com.adventnet.servicedesk.workorder.action;

import org.apache.struts.action.Action;

/**
 * The notes action of a request. Its only user, RequestsDrillDownAction, takes the class for its
 * logger's name; adding notes itself is WorkOrderUtil.addNotes.
 */
public class AddNotesAction extends Action {
}
