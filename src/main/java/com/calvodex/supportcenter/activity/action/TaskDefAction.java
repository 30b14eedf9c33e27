package com.calvodex.supportcenter.activity.action;

/**
 * Names the activity task log: the task mail command and the activity notification task write to
 * the logger of this class.
 */
public final class TaskDefAction {

	private TaskDefAction() {
	}
}
