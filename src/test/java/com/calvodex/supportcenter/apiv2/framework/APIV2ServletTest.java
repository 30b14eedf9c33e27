/*
 * Exercises the /api/v2/ entities over HTTP, using one administrator session that logs in once for
 * the class. Most calls go through call, which URL-encodes the JSON input into the input_data
 * query parameter, sends an empty text/plain body and parses the reply as JSON. The helpers
 * status, code and id then read response_status.status, the first message's statuscode, and an
 * entity's id. Attachments are sent as hand-built multipart bodies, and some tests prepare data
 * through other pages or through direct SQL via Requests. Tests that need another user create a
 * technician and log in with a fresh harness.
 */
package com.calvodex.supportcenter.apiv2.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

/** Each API v2 entity served at /api/v2/, called as a client would, logged in as the administrator. */
public class APIV2ServletTest {

    /**
     * The administrator session is shared across the tests, so data added by one test stays
     * visible to later ones, and names that must be unique carry System.nanoTime().
     */
    private static WebAppHarness client;

    @BeforeClass
    public static void login() throws Exception {
        client = new WebAppHarness().login();
    }

    private static JSONObject call(String method, String path, String input) throws Exception {
        // A null input sends no query string at all, as for plain reads and deletes; otherwise the
        // JSON travels URL-encoded in input_data and never in the body.
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        return new JSONObject(client.send(method, "/api/v2/" + path + query, "text/plain", "").body());
    }

    private static String status(JSONObject answer) throws Exception {
        return answer.getJSONObject("response_status").getString("status");
    }

    private static String code(JSONObject answer) throws Exception {
        // optString yields an empty string instead of throwing when the first message has no
        // statuscode, so a missing code shows up as a failed comparison rather than an exception.
        return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("statuscode");
    }

    private static String id(JSONObject answer, String key) throws Exception {
        // Reads id from the object under the given key, which is the singular entity name for a
        // single result, such as task or event.
        return answer.getJSONObject(key).getString("id");
    }

    @Test
    public void departmentsAreListedReadAndArchivedOnesAsked() throws Exception {
        // The name is searched with its quotes, so it must match a whole JSON string value and not
        // part of a longer name.
        assertTrue(call("GET", "departments", null).getJSONArray("departments").toString().contains("\"Support\""));
        assertEquals("Support", call("GET", "departments/2", null).getJSONObject("department").getString("name"));
        // archived_department is asked for twice, once for a Success status and once for an empty
        // departments array.
        assertEquals("Success", status(call("GET", "departments/archived_department", null)));
        assertEquals("[]", call("GET", "departments/archived_department", null).getJSONArray("departments").toString());
    }

    @Test
    public void statusIsAddedCopiedAndADuplicateRefused() throws Exception {
        JSONObject added = call("POST", "status", "{\"status\":{\"name\":\"Awaiting vendor\",\"is_pending\":true}}");
        assertEquals(true, added.getJSONObject("status").getBoolean("is_pending"));
        // Posting the same name a second time is refused with code 7502 instead of adding another
        // status.
        assertEquals("7502", code(call("POST", "status", "{\"status\":{\"name\":\"Awaiting vendor\",\"is_pending\":true}}")));
        // An array input adds several statuses in one call, the first one with action copy, and
        // both names must then appear in the listing.
        JSONObject copied = call("POST", "status", "{\"status\":[{\"name\":\"Parts ordered\",\"is_pending\":true,\"action\":\"copy\"},"
                + "{\"name\":\"Parts arrived\",\"is_pending\":false}]}");
        assertEquals("Success", status(copied));
        String list = call("GET", "status", null).getJSONArray("status").toString();
        assertTrue(list, list.contains("Parts ordered") && list.contains("Parts arrived"));
    }

    @Test
    public void taskAndEventAreAddedAndTheEventAnswered() throws Exception {
        assertEquals("Order spare disk", call("POST", "tasks", "{\"task\":{\"title\":\"Order spare disk\"}}").getJSONObject("task").getString("title"));
        // A task without a title is rejected with code 6006.
        assertEquals("6006", code(call("POST", "tasks", "{\"task\":{\"description\":\"no title\"}}")));
        // end_time is start_time plus 3,600,000 ms, which is one hour later.
        String event = id(call("POST", "events", "{\"event\":{\"title\":\"Vendor call\",\"start_time\":{\"value\":1800000000000},"
                + "\"end_time\":{\"value\":1800003600000}}}"), "event");
        JSONObject answered = call("POST", "events/" + event + "/response", "{\"event\":{\"attend\":\"yes\",\"comment\":\"ok\"}}");
        // An attend value of yes is reported back as response_type attend on the first
        // participant.
        assertEquals("attend", answered.getJSONObject("event").getJSONArray("participants").getJSONObject(0).getString("response_type"));
    }

    @Test
    public void leaveIsMarkedReadUpdatedListedAndDeleted() throws Exception {
        // The Training leave type is created through the leave type page first, because the
        // availability input names its leave type.
        client.post("/LeaveTypeDef.do?action=add", Map.of("items", "{\"name\":\"Training\",\"color\":\"#00ff00\",\"desc\":\"course\",\"id\":\"\"}"));
        // The leave runs from 1800000000000 to 1800086400000, a span of 86,400,000 ms or one day,
        // and is booked for the administrator by name.
        String leave = id(call("POST", "availability", "{\"availability\":{\"support_rep\":{\"name\":\"administrator\"},"
                + "\"leave_type\":{\"name\":\"Training\"},\"start_date\":{\"value\":1800000000000},\"end_date\":{\"value\":1800086400000},"
                + "\"comment\":\"course\"}}"), "availability");
        assertEquals("course", call("GET", "availability/" + leave, null).getJSONObject("availability").getString("comment"));
        call("PUT", "availability/" + leave, "{\"availability\":{\"comment\":\"exam\"}}");
        assertEquals("exam", call("GET", "availability/" + leave, null).getJSONObject("availability").getString("comment"));
        // The search window starts 100,000,000 ms before the leave and ends 200,000,000 ms after
        // its start, so the whole leave lies inside it.
        String month = "{\"list_info\":{\"search_fields\":{\"start_date.value\":1799900000000,\"end_date.value\":1800200000000}}}";
        String list = call("GET", "availability", month).toString();
        assertTrue(list, list.contains("\"exam\""));
        call("DELETE", "availability/" + leave, null);
        // After the delete, reading the same id answers code 7501.
        assertEquals("7501", code(call("GET", "availability/" + leave, null)));
    }

    @Test
    public void leavesAreCountedWithinTheListedDatesOnly() throws Exception {
        client.post("/LeaveTypeDef.do?action=add", Map.of("items", "{\"name\":\"Holiday\",\"color\":\"#0000ff\",\"desc\":\"rest\",\"id\":\"\"}"));
        // Two one-day Holiday leaves are booked 50,000,000,000 ms apart.
        for (String day : new String[] {"1900000000000", "1950000000000"}) {
            call("POST", "availability", "{\"availability\":{\"support_rep\":{\"name\":\"administrator\"},\"leave_type\":{\"name\":\"Holiday\"},"
                    + "\"start_date\":{\"value\":" + day + "},\"end_date\":{\"value\":" + day + "},\"comment\":\"rest\"}}");
        }
        // The window from 1899900000000 to 1900100000000 covers only the first leave, so with
        // get_total_count the total must be 1 and not 2.
        JSONObject listed = call("GET", "availability", "{\"list_info\":{\"get_total_count\":true,"
                + "\"search_fields\":{\"start_date.value\":1899900000000,\"end_date.value\":1900100000000}}}");
        assertEquals(listed.toString(), 1, listed.getJSONObject("list_info").getInt("total_count"));
    }

    @Test
    public void attachmentIsAddedListedDownloadedAndDeleted() throws Exception {
        // A request is created through the older JSON API, and its requestID is cut out of the raw
        // reply text with a regex.
        String added = client.post("/api/json/AddRequest", Map.of("subject", "Toner low", "email", "toner@example.com")).body();
        Matcher request = Pattern.compile("\"requestID\":\"(\\d+)").matcher(added);
        assertTrue(added, request.find());
        String boundary = "apiv2boundary";
        // The multipart body is assembled by hand. An input_data part names the request as the
        // attachment's entity, and a file part carries toner.txt as plain text. Parts are
        // separated by CRLF and the body ends with the boundary followed by two dashes.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"input_data\"\r\n\r\n"
                + "{\"attachment\":{\"entity_name\":\"request\",\"entity_id\":\"" + request.group(1) + "\"}}\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"toner.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\ntoner at 5%\r\n--" + boundary + "--\r\n";
        JSONObject attached = new JSONObject(client.send("POST", "/api/v2/attachments", "multipart/form-data; boundary=" + boundary, body).body());
        // Attachments come back as an array under attachment, and the first element is the file
        // just uploaded.
        String attachment = attached.getJSONArray("attachment").getJSONObject(0).getString("id");
        assertTrue(call("GET", "requests/" + request.group(1) + "/attachments", null).toString().contains("toner.txt"));
        // Fetching the attachment by id returns the raw file content rather than JSON, so the body
        // is compared directly.
        assertEquals("toner at 5%", client.get("/api/v2/attachments/" + attachment).body());
        assertEquals("Success", status(call("DELETE", "attachments/" + attachment, null)));
        // Once the only attachment is deleted, listing the request's attachments answers code
        // 7501.
        assertEquals("7501", code(call("GET", "requests/" + request.group(1) + "/attachments", null)));
    }

    @Test
    public void aTaskOrEventUpdateThatIsNotSavedIsReportedAsFailed() throws Exception {
        // The 1001-character title must make the update answer Failed, for tasks and events alike.
        String tooLong = "{\"title\":\"" + "x".repeat(1001) + "\"}";
        String task = id(call("POST", "tasks", "{\"task\":{\"title\":\"Replace fan\"}}"), "task");
        assertEquals("Failed", status(call("PUT", "tasks/" + task, "{\"task\":" + tooLong + "}")));
        String event = id(call("POST", "events", "{\"event\":{\"title\":\"Fan visit\",\"start_time\":{\"value\":1800000000000},"
                + "\"end_time\":{\"value\":1800003600000}}}"), "event");
        assertEquals("Failed", status(call("PUT", "events/" + event, "{\"event\":" + tooLong + "}")));
    }

    @Test
    public void listedTasksAndEventsShowEachTheirOwnRequest() throws Exception {
        // Two requests each get one task and one event titled after the request's own id, so every
        // listed item can be matched back to the request it must show.
        String[] requests = new String[2];
        for (int i = 0; i < 2; i++) {
            String added = client.post("/api/json/AddRequest", Map.of("subject", "Task request " + i, "email", "tasks@example.com")).body();
            Matcher request = Pattern.compile("\"requestID\":\"(\\d+)").matcher(added);
            assertTrue(added, request.find());
            requests[i] = request.group(1);
            call("POST", "tasks", "{\"task\":{\"title\":\"Follow up " + requests[i] + "\",\"associated_entity\":\"request\",\"request\":{\"id\":\"" + requests[i] + "\"}}}");
            call("POST", "events", "{\"event\":{\"title\":\"Follow up " + requests[i] + "\",\"start_time\":{\"value\":1800000000000},"
                    + "\"end_time\":{\"value\":1800003600000},\"associated_entity\":\"request\",\"request\":{\"id\":\"" + requests[i] + "\"}}}");
        }
        for (String module : new String[] {"tasks", "events"}) {
            // row_count 100 asks for up to 100 rows, so that the newly added items fall within the
            // returned page.
            JSONArray listed = call("GET", module, "{\"list_info\":{\"row_count\":100}}").getJSONArray(module);
            int found = 0;
            for (int i = 0; i < listed.length(); i++) {
                JSONObject item = listed.getJSONObject(i);
                for (String request : requests) {
                    if (("Follow up " + request).equals(item.getString("title"))) {
                        assertEquals(item.toString(), request, item.getJSONObject("request").getString("id"));
                        found++;
                    }
                }
            }
            // Each module must list both items, each one linked to its own request id.
            assertEquals(module, 2, found);
        }
    }

    @Test
    public void aProfilePhotoIsChangedByItsOwnUserOnly() throws Exception {
        // A login name unique to this run keeps the new technician from clashing with earlier
        // ones.
        String login = "photo" + System.nanoTime();
        client.post("/TechnicianDef.do", Map.of("addButton", "save", "fullName", login, "userName", login, "userPwd", "Tech-pw-123",
                "confirmUserPwd", "Tech-pw-123", "provideLogin", "on", "email", login + "@example.com", "assignedGlobalRole", "3",
                "allAssignedBU", "2", "allAssignedBUData", "x,2"));
        WebAppHarness technician = new WebAppHarness();
        technician.post("/j_security_check", Map.of("j_username", login, "j_password", "Tech-pw-123"));
        // The new user's id is read from AaaUser by first name, which the form set to the login.
        String user = Requests.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", login).toString();
        String boundary = "photoboundary";
        // entity_name user_info with the technician's own id asks for a profile photo upload.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"input_data\"\r\n\r\n"
                + "{\"attachment\":{\"entity_name\":\"user_info\",\"entity_id\":\"" + user + "\"}}\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nphoto\r\n--" + boundary + "--\r\n";
        String type = "multipart/form-data; boundary=" + boundary;
        assertEquals("Success", status(new JSONObject(technician.send("POST", "/api/v2/attachments", type, body).body())));
        // The photo is expected as custom/users/<user id>.png under the directory given by the
        // sd.home system property.
        File photo = new File(System.getProperty("sd.home"), "custom/users/" + user + ".png");
        assertTrue(photo.isFile());
        // the administrator sends a photo for the technician
        assertEquals("4007", code(new JSONObject(client.send("POST", "/api/v2/attachments", type, body).body())));
        assertTrue(photo.isFile());
    }

    @Test
    public void aTechniciansKeyIsServedToTheMobileAppButNotBeyondTheLicence() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // The mobile login is posted to /api/json/AUTH with the scpnativeapp header, and the
        // SupportRepKey in its reply is cut out with a regex.
        String auth = http.send(HttpRequest.newBuilder(URI.create(WebAppHarness.start() + "/api/json/AUTH")).header("scpnativeapp", "true")
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("username=administrator&password=administrator"))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        Matcher key = Pattern.compile("\"SupportRepKey\":\"([^\"]+)\"").matcher(auth);
        assertTrue(auth, key.find());
        // The same builder is sent twice: first as it is, then with the scpnativeapp header added.
        HttpRequest.Builder departments = HttpRequest.newBuilder(URI.create(WebAppHarness.start() + "/api/v2/departments?apikey=" + key.group(1)));
        // the installation is not licensed for the API
        assertEquals("4001", code(new JSONObject(http.send(departments.build(), HttpResponse.BodyHandlers.ofString()).body())));
        assertEquals("Success", status(new JSONObject(http.send(departments.header("scpnativeapp", "true").build(), HttpResponse.BodyHandlers.ofString()).body())));
    }

    @Test
    public void announcementIsAddedAndListedAndWrongCallsAreRefused() throws Exception {
        // from_date and to_date are sent as digit strings 86,400,000 ms, one day, apart.
        call("POST", "announcements", "{\"announcements\":{\"title\":\"Office closed\",\"content\":\"Friday\","
                + "\"from_date\":\"1800000000000\",\"to_date\":\"1800086400000\"}}");
        assertTrue(call("GET", "announcements", "{\"list_info\":{\"row_count\":100}}").toString().contains("Office closed"));
        // An unknown entity name answers code 6006.
        assertEquals("6006", code(call("GET", "nosuchentity", null)));
        // A fresh harness that never logged in is answered 4001 for tasks.
        assertEquals("4001", code(new JSONObject(new WebAppHarness().get("/api/v2/tasks").body())));
    }

    @Test
    public void anotherTechniciansPrivateEventIsNotListedAndAnAnswerNeedsNoComment() throws Exception {
        String login = "tech" + System.nanoTime();
        client.post("/TechnicianDef.do", Map.of("addButton", "save", "fullName", login, "userName", login, "userPwd", "Tech-pw-123",
                "confirmUserPwd", "Tech-pw-123", "provideLogin", "on", "email", login + "@example.com", "assignedGlobalRole", "3",
                "allAssignedBU", "2", "allAssignedBUData", "x,2"));
        WebAppHarness technician = new WebAppHarness();
        technician.post("/j_security_check", Map.of("j_username", login, "j_password", "Tech-pw-123"));
        String title = "Doctor " + login;
        // The technician adds the event in their own session, and created_by in the reply gives
        // the rep id the administrator then searches by.
        JSONObject added = new JSONObject(technician.send("POST", "/api/v2/events?input_data=" + URLEncoder.encode("{\"event\":{\"title\":\"" + title + "\","
                + "\"start_time\":{\"value\":1800000000000},\"end_time\":{\"value\":1800003600000}}}", StandardCharsets.UTF_8), "text/plain", "").body());
        String rep = added.getJSONObject("event").getJSONObject("created_by").getString("id");
        assertTrue(technician.get("/api/v2/events").body().contains(title));
        // Searching by that rep id as the administrator must not list the technician's event.
        assertFalse(call("GET", "events", "{\"list_info\":{\"search_fields\":{\"support_rep.id\":\"" + rep + "\"}}}").toString().contains(title));

        String event = id(call("POST", "events", "{\"event\":{\"title\":\"Planning\",\"start_time\":{\"value\":1800000000000},"
                + "\"end_time\":{\"value\":1800003600000}}}"), "event");
        // An answer of maybe with no comment is accepted and reported as may_attend.
        JSONObject answered = call("POST", "events/" + event + "/response", "{\"event\":{\"attend\":\"maybe\"}}");
        assertEquals("may_attend", answered.getJSONObject("event").getJSONArray("participants").getJSONObject(0).getString("response_type"));
    }

    @Test
    public void renamingAStopClockStatusKeepsItsRequestsOnHold() throws Exception {
        String name = "Waiting parts " + System.nanoTime();
        // The status is created with stop_clock set, and a request created in it is expected to
        // have a row in RequestOnHold.
        String status = id(call("POST", "status", "{\"status\":{\"name\":\"" + name + "\",\"is_pending\":true,\"stop_clock\":true}}"), "status");
        client.post("/WorkOrder.do", Map.of("addWO", "Save", "title", name, "description", "d", "reqName", "administrator", "reqID", "1",
                "status", status, "priority", "2", "category", "1", "reqTemplate", "1"));
        // The request is found by its title, which is unique to this run; the assertion passes
        // only if RequestOnHold holds a row with that id.
        Object request = Requests.value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", name);
        assertEquals(request, Requests.value("SELECT WORKORDERID FROM RequestOnHold WHERE WORKORDERID = ?", request));
        // Only the name changes here, and the on-hold row must still be there afterwards.
        assertEquals("Success", status(call("PUT", "status/" + status, "{\"status\":{\"name\":\"" + name + " (renamed)\"}}")));
        assertEquals(request, Requests.value("SELECT WORKORDERID FROM RequestOnHold WHERE WORKORDERID = ?", request));
    }
}
