package com.calvodex.servicedesk.actionplugin;

import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of a module's action executor: the hooks it runs around a custom action on one entity of
 * its module.
 */
public abstract class ActionExecutor {

	protected final String module;

	public ActionExecutor(String module) throws Exception {
		this.module = module;
	}

	protected abstract void handlePreInvokeAction(Long entityId, ExecutorData executorData);

	protected abstract JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps);

	protected abstract void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData);
}
