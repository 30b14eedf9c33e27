// Local replacement of the remote meeting service that ZohoMeetingAction starts a remote-support
// session on (not reachable here): for a known portal it opens a numbered session for the customer it
// is sent and answers the customer's and the technician's join URLs. The setting sd.zohomeeting.url
// points the code at it.
package localservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MeetingServiceReplacement extends LocalHttpService {

    private final String portal;
    private final List<Map<String, String>> sessions = new ArrayList<Map<String, String>>();

    public MeetingServiceReplacement(int port, String portal) throws IOException {
        super(port);
        this.portal = portal;
    }

    /** The parameters of every session opened so far. */
    public synchronized List<Map<String, String>> getSessions() {
        return new ArrayList<Map<String, String>>(sessions);
    }

    protected synchronized Object[] answer(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
        if (!"/api/v1/session".equals(path) || !portal.equals(params.get("portal"))) {
            return new Object[] {400, new JSONObject().put("error", "unknown portal").toString()};
        }
        sessions.add(params);
        String session = getUrl() + "/session/" + sessions.size();
        JSONObject urls = new JSONObject().put("customer_url", session + "?customer=" + params.get("customer"))
                .put("technician_url", session + "?technician=1");
        return new Object[] {200, new JSONObject().put("representation", urls).toString()};
    }
}
