/*
 * Runs the web app in an embedded Jetty started once per JVM, backed by an in-memory H2 database.
 * Each harness instance talks to it over HTTP. The static start() creates the server at most once,
 * and every constructor calls it, so tests can create harnesses freely. Each instance has its own
 * HttpClient and cookie store, so it carries its own login session through get, download, post and
 * send.
 */
package support;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The shared test harness: starts the real web app once per test run in an embedded Jetty on a
 * free port, with an in-memory database, and talks to it over HTTP as a browser would.
 */
public final class WebAppHarness {

    /**
     * Shared by all instances. Once server is set, start() returns the stored base URL.
     */
    private static Server server;
    private static String base;

    /**
     * A CookieManager per instance keeps the session cookie, so login() affects only this harness.
     * NORMAL redirects follow the filter's redirects to the landing page.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * synchronized so that concurrent callers cannot start two servers.
     */
    public static synchronized String start() throws Exception {
        if (server != null) {
            return base;
        }
        // Set before the app starts so that it connects to this URL. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database, and its data, alive after connections close, for the rest of the
        // run.
        System.setProperty("sd.db.url", "jdbc:h2:mem:sdtest;DB_CLOSE_DELAY=-1;MODE=MySQL");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Port 0 lets the OS choose a free port. The real port is read back after start().
        connector.setPort(0);
        server.addConnector(connector);
        Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
        // Adds annotation scanning ahead of jetty-web.xml processing, so annotated servlets and
        // filters in the app are registered.
        classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        // Depends on the basedir system property to find the webapp folder.
        WebAppContext app = new WebAppContext(System.getProperty("basedir") + "/src/main/webapp", "/");
        app.setParentLoaderPriority(true);
        // Only container jars whose names contain jstl, taglibs or struts are scanned for web
        // resources and tag libraries.
        app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/[^/]*(jstl|taglibs|struts)[^/]*\\.jar$");
        app.setTempDirectory(Files.createTempDirectory("sd-jetty").toFile());
        server.setHandler(app);
        server.start();
        // Jetty can start while the app itself failed to deploy. Rethrowing here makes the tests
        // fail at once instead of on every request.
        if (app.getUnavailableException() != null) {
            throw new IllegalStateException(app.getUnavailableException());
        }
        base = "http://localhost:" + connector.getLocalPort();
        return base;
    }

    public WebAppHarness() throws Exception {
        start();
    }

    /** Logs in as the seeded administrator. */
    public WebAppHarness login() throws IOException, InterruptedException {
        // Whatever page the login redirects to, this cookie store keeps the resulting session for
        // later calls.
        post("/j_security_check", Map.of("j_username", "administrator", "j_password", "administrator"));
        return this;
    }

    public HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A file, as bytes. */
    public HttpResponse<byte[]> download(String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public HttpResponse<String> post(String path, Map<String, String> fields) throws IOException, InterruptedException {
        StringJoiner body = new StringJoiner("&");
        // Each key and value is UTF-8 form-encoded. The field order follows the map's iteration,
        // which for Map.of is unspecified.
        fields.forEach((k, v) -> body.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return send("POST", path, "application/x-www-form-urlencoded", body.toString());
    }

    /** Any method with a raw body (PUT, DELETE, a multipart POST). */
    public HttpResponse<String> send(String method, String path, String contentType, String body) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
                        .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

}
