package com.calvodex.servicedesk.actionplugin;

import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import org.json.JSONObject;

/** An automatic action for the tests: answers a message naming the subject of the request it ran on. */
public class TitleEchoAction implements ActionInterface {

    @Override
    public JSONObject execute(ExecutorData executorData) throws Exception {
        JSONObject request = (JSONObject) executorData.getAdditionalProps().get("entityJSON");
        return new JSONObject().put("message", "Seen " + request.optString("subject", request.toString()));
    }
}
