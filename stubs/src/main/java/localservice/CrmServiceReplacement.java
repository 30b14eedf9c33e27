// Local replacement of the remote CRM service of ZohoCrmSyncSchedule (not reachable here): keeps the
// records it is given per module and answers the XML API calls getRecords (paged by fromIndex and
// toIndex) and getRecordById for the auth token it was made with. The setting sd.zohocrm.url points
// the code at it.
package localservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrmServiceReplacement extends LocalHttpService {

    private final String authtoken;
    private final Map<String, List<Map<String, String>>> records = new ConcurrentHashMap<String, List<Map<String, String>>>();

    public CrmServiceReplacement(int port, String authtoken) throws IOException {
        super(port);
        this.authtoken = authtoken;
    }

    /** A record of the module ("Accounts", "Contacts", ...): field label to value, its id under e.g. ACCOUNTID. */
    public void addRecord(String module, Map<String, String> fields) {
        records.computeIfAbsent(module, m -> new ArrayList<Map<String, String>>()).add(fields);
    }

    protected Object[] answer(HttpExchange exchange, String path, Map<String, String> params) {
        String[] parts = path.split("/");
        String module = parts[parts.length - 2];
        if (!authtoken.equals(params.get("authtoken"))) {
            return new Object[] {200, "<response><error><code>4834</code><message>Invalid Ticket Id</message></error></response>"};
        }
        List<Map<String, String>> all = records.getOrDefault(module, new ArrayList<Map<String, String>>());
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        if ("getRecordById".equals(parts[parts.length - 1])) {
            String idField = module.substring(0, module.length() - 1).toUpperCase() + "ID";
            for (Map<String, String> record : all) {
                if (record.get(idField) != null && record.get(idField).equals(params.get("id"))) {
                    found.add(record);
                }
            }
        } else {
            int from = Integer.parseInt(params.get("fromIndex"));
            int to = Math.min(Integer.parseInt(params.get("toIndex")), all.size());
            if (from <= to) {
                found.addAll(all.subList(from - 1, to));
            }
        }
        if (found.isEmpty()) {
            return new Object[] {200, "<response><nodata><code>4422</code><message>There is no data to show</message></nodata></response>"};
        }
        StringBuilder xml = new StringBuilder("<response><result><" + module + ">");
        for (int i = 0; i < found.size(); i++) {
            xml.append("<row no=\"").append(i + 1).append("\">");
            for (Map.Entry<String, String> field : found.get(i).entrySet()) {
                xml.append("<FL val=\"").append(escape(field.getKey())).append("\">").append(escape(field.getValue())).append("</FL>");
            }
            xml.append("</row>");
        }
        return new Object[] {200, xml.append("</" + module + "></result></response>").toString()};
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
