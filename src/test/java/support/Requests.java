package support;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;

/** Test data for the request screens: a request added through the request form, and plain SQL reads. */
public final class Requests {

    private Requests() {
    }

    /** Adds an open request with the title through WorkOrder.do and answers its id. */
    public static long create(WebAppHarness browser, String title) throws Exception {
        browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", title, "description", "About " + title,
                "reqName", "administrator", "reqID", "1", "status", "1", "priority", "2", "category", "1", "reqTemplate", "1"));
        return ((Number) value("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", title)).longValue();
    }

    /** Adds a request with the title and closes it from the request list; answers its id. */
    public static long createClosed(WebAppHarness browser, String title) throws Exception {
        long woID = create(browser, title);
        browser.post("/WOListView.do?checkbox=" + woID, Map.of("closeRequest", "Close"));
        return woID;
    }

    /** The first column of the rows that the query answers. */
    public static List<Object> column(String sql, Object... args) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            List<Object> values = new ArrayList<>();
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getObject(1));
                }
            }
            return values;
        }
    }

    /** The first value that the query answers, or null. */
    public static Object value(String sql, Object... args) throws Exception {
        List<Object> values = column(sql, args);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Runs an update statement. */
    public static void update(String sql, Object... args) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            s.executeUpdate();
        }
    }
}
