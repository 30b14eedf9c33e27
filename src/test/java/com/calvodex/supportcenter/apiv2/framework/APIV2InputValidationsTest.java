/*
 * Checks the API v2 type validation of task input in-process. The web application harness is
 * started once for the class. Each test then builds an add form for the tasks entity that holds
 * one JSON input object, binds the executer the utility resolves for that entity, and runs the
 * type validation on the form. A rejected input raises an exception and leaves a status entry
 * under key "0" on the form, which the message utility renders as the JSON a client receives. An
 * accepted input leaves the form's operational status empty.
 */
package com.calvodex.supportcenter.apiv2.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.supportcenter.apiv2.executer.task.TaskExecuter;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.form.StatusMessageForm;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import support.WebAppHarness;

/**
 * An API v2 call runs the executer declared for its entity, its input is checked against that
 * executer's attribute types, and a rejected input is answered as failed with the status code
 * of its message.
 */
public class APIV2InputValidationsTest {

    @BeforeClass
    public static void startApp() throws Exception {
        WebAppHarness.start();
    }

    /**
     * Builds the form the validation reads. The entity, the user id of 1 and the one-element input
     * array are set before the executor lookup, which receives the form, and the executor found is
     * stored back on the form.
     */
    private static APIV2Form taskForm(String input) throws Exception {
        APIV2Form form = new APIV2Form("add");
        form.setEntity("tasks");
        form.setUserId(1L);
        form.setEntityInputArray(new JSONArray().put(new JSONObject(input)));
        APIV2ModuleExecutor executor = APIV2Util.getInstance().getV2APIModuleExecutor("tasks", form);
        // Stops here if tasks resolve to some other executer, so a later type failure cannot come
        // from the wrong attribute set.
        assertTrue(executor instanceof TaskExecuter);
        form.setModuleExecutor(executor);
        return form;
    }

    @Test
    public void wrongTypesFailWithTheInvalidDataCode() throws Exception {
        // id and created_date hold non-numeric text while title is plain text, so id and
        // created_date should be reported and title should not.
        APIV2Form form = taskForm("{\"title\": \"Call back\", \"id\": \"abc\", \"created_date\": \"yesterday\"}");
        try {
            APIV2InputValidations.getInstance().invokeTypeValidation(form);
            fail("invalid input accepted");
        } catch (ServiceDeskException expected) {
            // the failure is reported through the form's status
        }
        // The status map is keyed by input index as a string: "0" is the single input object, and
        // its first entry is the failure.
        StatusMessageForm failure = (StatusMessageForm) ((List) form.getOperationalStatus().get("0")).get(0);
        assertEquals("scp.apiv2.validation.invalid", failure.getMessageKey());
        String failed = failure.getParamsList().get(0).toString();
        assertTrue(failed, failed.contains("id") && failed.contains("created_date") && !failed.contains("title"));
        // read as a client reads the answer, from its text
        JSONObject status = new JSONObject(MessageUtil.getInstance().getStatusMessagesAsJson(form).toString());
        assertEquals("Failed", status.getString("status"));
        // The rendered answer must carry both the overall Failed status and this message's code
        // 7505.
        assertEquals("7505", status.getJSONArray("messages").getJSONObject(0).getString("statuscode"));
    }

    @Test
    public void wellTypedInputPasses() throws Exception {
        // Both id and created_date are sent as strings of digits, which the validation accepts.
        APIV2Form form = taskForm("{\"title\": \"Call back\", \"id\": \"12\", \"created_date\": \"1700000000000\"}");
        APIV2InputValidations.getInstance().invokeTypeValidation(form);
        assertTrue(form.getOperationalStatus().isEmpty());
    }
}
