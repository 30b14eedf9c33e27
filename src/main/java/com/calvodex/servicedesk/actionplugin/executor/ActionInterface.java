package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * A custom action class: a custom schedule or a menu runs it, and the JSON it returns may carry a
 * "message" and "operation" entries for the entity's executor to apply.
 */
public interface ActionInterface {

	JSONObject execute(ExecutorData executorData) throws Exception;
}
