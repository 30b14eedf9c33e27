package com.calvodex.servicedesk.actionplugin;

import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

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

	/**
	 * Runs the action class (an ActionInterface) on the entity, invoked from the menu or, with
	 * menuData null, automatically: the pre-invoke hook, then the class with the entity as JSON in
	 * the additional properties ("entityJSON"), then the return hook on the JSON that the class
	 * answers. Answers that JSON (null when the class answers none).
	 */
	public JSONObject invokeAction(Long entityId, String className, ActionMenuData menuData, HashMap additionalProps) throws Exception {
		ActionInterface action = ActionExecutionUtil.getInstance().getActionInterface(className);
		HashMap props = additionalProps == null ? new HashMap() : additionalProps;
		ExecutorData executorData = new ExecutorData(menuData, props);
		handlePreInvokeAction(entityId, executorData);
		props.put("entityJSON", fetchEntityAsJSON(entityId, props));
		JSONObject returnJSON = action.execute(executorData);
		if (returnJSON != null) {
			handleReturnOperation(entityId, returnJSON, executorData);
		}
		return returnJSON;
	}
}
