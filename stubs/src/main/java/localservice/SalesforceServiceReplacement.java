// Local replacement of the remote Salesforce REST service (not reachable here) for
// SalesforceIntegration and the Salesforce settings screen: a password grant for the one user it is
// made with, the API version list, "SELECT Id from <type>" queries, records by id, and the ids updated
// or deleted within a start..end window. The setting sd.salesforce.url points the code at it.
package localservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps records in memory by type and Id, and put and delete stamp each change with a time that
 * the updated and deleted windows match, counting the whole end second. Unlike the real service, a
 * query uses only the last word of its text as the type and returns every Id in one page, and the
 * version list is always just 52.0.
 */
public class SalesforceServiceReplacement extends LocalHttpService {

    private final String grant;
    private final String token = "local-" + System.nanoTime();
    private final Map<String, JSONObject> records = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, Long> modified = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> deleted = new ConcurrentHashMap<String, Long>();

    /** The password grant passes for these values only; password is the password followed by the security token. */
    public SalesforceServiceReplacement(int port, String clientId, String clientSecret, String username, String password) throws IOException {
        super(port);
        grant = clientId + "\n" + clientSecret + "\n" + username + "\n" + password;
    }

    /** Adds or changes a record of the type ("Account", "Contact"); it must carry "Id". */
    public void put(String type, JSONObject record) throws Exception {
        records.put(type + "/" + record.getString("Id"), record);
        modified.put(type + "/" + record.getString("Id"), System.currentTimeMillis());
    }

    public void delete(String type, String id) {
        records.remove(type + "/" + id);
        deleted.put(type + "/" + id, System.currentTimeMillis());
    }

    protected Object[] answer(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
        if (path.equals("/services/oauth2/token")) {
            if (!"password".equals(params.get("grant_type")) || !grant.equals(params.get("client_id") + "\n"
                    + params.get("client_secret") + "\n" + params.get("username") + "\n" + params.get("password"))) {
                return new Object[] {400, new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "authentication failure").toString()};
            }
            return new Object[] {200, new JSONObject().put("access_token", token).put("instance_url", getUrl()).toString()};
        }
        // Only the "OAuth " form of the header passes here, while the real service also accepts
        // "Bearer ".
        if (!("OAuth " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return new Object[] {401, new JSONObject().put("errorCode", "INVALID_SESSION_ID").toString()};
        }
        if (path.equals("/services/data/")) {
            return new Object[] {200, new JSONArray().put(new JSONObject().put("version", "52.0")).toString()};
        }
        String[] parts = path.split("/");
        if (path.endsWith("/query")) {
            String type = params.get("q").substring(params.get("q").lastIndexOf(' ') + 1);
            JSONArray found = new JSONArray();
            for (String key : records.keySet()) {
                if (key.startsWith(type + "/")) {
                    found.put(new JSONObject().put("Id", key.substring(type.length() + 1)));
                }
            }
            return new Object[] {200, new JSONObject().put("totalSize", found.length()).put("done", true).put("records", found).toString()};
        }
        String type = parts[5];
        String last = parts[parts.length - 1];
        if (last.equals("updated") || last.equals("deleted")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long start = format.parse(params.get("start")).getTime();
            long end = format.parse(params.get("end")).getTime() + 999;
            List<String> ids = new ArrayList<String>();
            for (Map.Entry<String, Long> change : (last.equals("updated") ? modified : deleted).entrySet()) {
                if (change.getKey().startsWith(type + "/") && change.getValue() >= start && change.getValue() <= end) {
                    ids.add(change.getKey().substring(type.length() + 1));
                }
            }
            JSONObject reply = new JSONObject().put("latestDateCovered", params.get("end"));
            if (last.equals("updated")) {
                return new Object[] {200, reply.put("ids", new JSONArray(ids)).toString()};
            }
            JSONArray gone = new JSONArray();
            for (String id : ids) {
                gone.put(new JSONObject().put("id", id));
            }
            return new Object[] {200, reply.put("deletedRecords", gone).toString()};
        }
        JSONObject record = records.get(type + "/" + last);
        return record == null ? new Object[] {404, new JSONArray().put(new JSONObject().put("errorCode", "NOT_FOUND")).toString()}
                : new Object[] {200, record.toString()};
    }
}
