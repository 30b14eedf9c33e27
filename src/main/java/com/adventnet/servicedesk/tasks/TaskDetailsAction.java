package com.adventnet.servicedesk.tasks;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Struts entry for the tasks of TaskDetailsView, dispatching on the "action" parameter to TaskUtils:
 * add (to the MODULE given) and update of the task of the request's fields, close and delete of the
 * tasks checked in the list ("checkbox"); each then shows the list. Any other value shows the task
 * of TASKID in the MODE asked (New, Edit or View).
 */
public class TaskDetailsAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String action = request.getParameter("action");
		String[] checked = request.getParameterValues("checkbox");
		if ("add".equals(action)) {
			TaskUtils.addTask(request, request.getParameter("MODULE"));
		} else if ("update".equals(action)) {
			TaskUtils.updateTask(request);
		} else if ("close".equals(action)) {
			for (int i = 0; checked != null && i < checked.length; i++) {
				TaskUtils.bulkCloseTasks(new Long(checked[i]), request);
				TaskUtils.updateHistory(new Long(checked[i]), ServiceDeskUtil.getInstance().getLoggedInUserID(request));
			}
		} else if ("delete".equals(action)) {
			for (int i = 0; checked != null && i < checked.length; i++) {
				TaskUtils.bulkDeleteTasks(new Integer(checked[i]));
			}
		} else {
			String taskId = request.getParameter("TASKID");
			request.setAttribute("taskDetails", TaskUtils.getTaskDetails(taskId == null ? null : new Long(taskId), request.getParameter("MODE")));
			return mapping.findForward("taskDetails");
		}
		return mapping.findForward("taskList");
	}
}
