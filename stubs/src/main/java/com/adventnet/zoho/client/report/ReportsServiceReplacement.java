// Local replacement of the remote reports service (not reachable here): a small HTTP server on this
// machine that the settings scp.integ.zreports.api.url / scp.integ.zreports.account.url point at.
// It is started only by tests and tries. It keeps accounts, databases and their uploaded CSV rows in
// memory (an import replaces them all, TRUNCATEADD, or those with the same first value, UPDATEADD)
// and answers the form POSTs of ZRDataUploadUtil in Java properties text (result, message).
package com.adventnet.zoho.client.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ReportsServiceReplacement {

    /** Rows a database may hold. */
    public static final int ROW_LIMIT = 100000;

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, Database> databases = new ConcurrentHashMap<String, Database>();
    private final List<String> log = new ArrayList<String>();

    private static class Database {
        String name;
        String owner;
        final Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();
    }

    public ReportsServiceReplacement(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** An account of the service: its password and the auth token that the password signs in to. */
    public void addAccount(String email, String password, String authtoken) {
        passwords.put(email, password);
        tokens.put(email, authtoken);
    }

    /** The uploaded CSV lines (header first) of a table of the owner's database, or null. */
    public List<String> getRows(String owner, String table) {
        for (Database db : databases.values()) {
            if (db.owner.equals(owner)) {
                return db.tables.get(table);
            }
        }
        return null;
    }

    public List<String> getLog() {
        return log;
    }

    /** For tries: java ReportsServiceReplacement PORT EMAIL PASSWORD AUTHTOKEN */
    public static void main(String[] args) throws IOException {
        new ReportsServiceReplacement(Integer.parseInt(args[0])).addAccount(args[1], args[2], args[3]);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (ex.getRequestURI().getRawQuery() != null) {
            p.putAll(parse(ex.getRequestURI().getRawQuery()));
        }
        String path = ex.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        Properties answer = new Properties();
        try {
            answer(action, p, answer);
            answer.setProperty("result", "success");
        } catch (IllegalArgumentException e) {
            answer.clear();
            answer.setProperty("result", "failure");
            answer.setProperty("message", e.getMessage());
        }
        StringWriter body = new StringWriter();
        answer.store(body, null);
        byte[] bytes = body.toString().getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized void answer(String action, Map<String, String> p, Properties answer) {
        String email = p.get("email");
        if ("authtoken".equals(action)) {
            if (!passwords.containsKey(email)) {
                throw new IllegalArgumentException("NO_SUCH_USER");
            }
            if (!passwords.get(email).equals(p.get("password"))) {
                throw new IllegalArgumentException("INVALID_PASSWORD");
            }
            answer.setProperty("authtoken", tokens.get(email));
            return;
        }
        if ("log".equals(action)) {
            log.add(p.get("operation") + ": " + p.get("message"));
            return;
        }
        if (email == null || !p.getOrDefault("authtoken", "").equals(tokens.get(email))) {
            throw new IllegalArgumentException("INVALID_TICKET");
        }
        if ("validate".equals(action)) {
            return;
        }
        if ("createdb".equals(action)) {
            Database db = new Database();
            db.name = p.get("dbname");
            db.owner = email;
            String id = String.valueOf(1000 + databases.size());
            databases.put(id, db);
            answer.setProperty("dbid", id);
            return;
        }
        Database db = databases.get(String.valueOf(p.get("dbid")));
        if (db == null || !db.owner.equals(email)) {
            throw new IllegalArgumentException("NO_SUCH_DATABASE");
        }
        if ("import".equals(action)) {
            String[] lines = p.getOrDefault("data", "").split("\n");
            List<String> rows = db.tables.computeIfAbsent(p.get("table"), k -> new ArrayList<String>());
            int used = 0;
            for (List<String> t : db.tables.values()) {
                used += Math.max(t.size() - 1, 0);
            }
            if (used + lines.length - 1 > ROW_LIMIT) {
                throw new IllegalArgumentException("ROW_LIMIT_EXCEEDED");
            }
            if ("TRUNCATEADD".equals(p.get("importtype"))) {
                rows.clear();
            }
            for (int i = rows.isEmpty() ? 0 : 1; i < lines.length; i++) {
                String key = lines[i].split(",", 2)[0];
                if ("UPDATEADD".equals(p.get("importtype"))) {
                    rows.removeIf(r -> r.split(",", 2)[0].equals(key));
                }
                rows.add(lines[i]);
            }
            answer.setProperty("rows", String.valueOf(lines.length - 1));
        } else if ("stats".equals(action)) {
            int used = 0;
            for (List<String> t : db.tables.values()) {
                used += Math.max(t.size() - 1, 0);
            }
            answer.setProperty("availableRows", String.valueOf(ROW_LIMIT - used));
            answer.setProperty("expiryDate", "-");
        } else if ("sharedusers".equals(action)) {
            answer.setProperty("users", "");
            answer.setProperty("owners", db.owner);
        } else if ("dbname".equals(action)) {
            answer.setProperty("dbname", db.name);
        } else if ("deletedb".equals(action)) {
            databases.values().remove(db);
        } else {
            throw new IllegalArgumentException("UNKNOWN_ACTION " + action);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }
}
