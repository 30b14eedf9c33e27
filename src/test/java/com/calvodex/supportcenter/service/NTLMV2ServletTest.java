/*
 * Drives NTLM pass-through sign-in at /ntlmv2 with hand-built NTLM messages over one
 * cookie-keeping client, so the session set by the handshake carries on to the home page. With SSO
 * off, /ntlmv2 answers 200. The test then imports a directory user from an in-memory LDAP server
 * and switches SSO on through /ActiveDirectory.do. It runs three steps: an empty request gets the
 * NTLM challenge, a type 1 negotiate message gets a type 2 answer, and a type 3 authenticate
 * message signs the user in. With SSO switched off again, the same message logs no one in.
 */
package com.calvodex.supportcenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.setup.util.ADImporterTest;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import support.Requests;
import support.WebAppHarness;

/**
 * A browser signing in through NTLM at /ntlmv2 (NTLMV2Filter, NTLMV2CredentialAssociationFilter,
 * NTLMV2Servlet) while the directory screen has switched pass-through sign-in on for an imported domain.
 */
public class NTLMV2ServletTest {

    /**
     * One cookie manager serves the whole test, so the handshake and later page requests share a
     * session. Redirects are not followed, so the 302 and its Location header can be checked.
     */
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private HttpResponse<String> ntlm(String base, byte[] message) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/ntlmv2"));
        // A null message sends no Authorization header, which is how the initial challenge is
        // requested.
        if (message != null) {
            request.header("Authorization", "NTLM " + Base64.getEncoder().encodeToString(message));
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** An NTLM authenticate message with the domain and user in unicode. */
    private static byte[] authenticate(String domain, String user) {
        // Domain and user are encoded as UTF-16LE, the unicode form used in NTLM messages.
        byte[] d = domain.getBytes(StandardCharsets.UTF_16LE);
        byte[] u = user.getBytes(StandardCharsets.UTF_16LE);
        // The message is a 64-byte header followed by the domain and then the user. For domain
        // sso.test (16 bytes) and user PKim (8 bytes), the buffer is 88 bytes, with the domain at
        // offset 64 and the user at 80.
        ByteBuffer b = ByteBuffer.allocate(64 + d.length + u.length).order(ByteOrder.LITTLE_ENDIAN);
        // The signature and message type 3 fill bytes 0 to 11.
        b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(3);
        // Domain security buffer at offset 28: length, maximum length, then offset 64.
        b.putShort(28, (short) d.length).putShort(30, (short) d.length).putInt(32, 64);
        // The user security buffer at offset 36 points just past the domain bytes.
        b.putShort(36, (short) u.length).putShort(38, (short) u.length).putInt(40, 64 + d.length);
        // The flags field sits at offset 60. Header bytes not set stay zero, so every other
        // security buffer is empty.
        b.putInt(60, 1);
        // The absolute puts above did not move the position, which stood at 12, so it is set to 64
        // before the payload.
        b.position(64);
        b.put(d).put(u);
        return b.array();
    }

    @Test
    public void onceSsoIsSwitchedOnAUserOfTheDomainSignsInByNtlm() throws Exception {
        String base = WebAppHarness.start();
        // Before SSO is switched on, /ntlmv2 answers 200 without any challenge.
        assertEquals(200, ntlm(base, null).statusCode());

        InMemoryDirectoryServer ldap = ADImporterTest.directory("sso", "pkim", "Pat Kim", "555-0400");
        WebAppHarness admin = new WebAppHarness().login();
        try {
            ADImporterTest.importOU(admin, "sso", ldap, "contact", "pkim");
            admin.post("/ActiveDirectory.do", Map.of("save", "saveADAuth", "adauth", "on", "ssostatus", "on", "domainName", "sso.test",
                    "compacctname", "SDPHOST", "acctpassword", "Secr3t", "dnsServerIP", "127.0.0.1", "bindStr", "sso.test", "site", ""));
            // Reading the saved status from GlobalConfig confirms the switch took effect before
            // the handshake starts.
            assertEquals("true", Requests.value("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'SSO' AND PARAMETER = 'STATUS'"));

            HttpResponse<String> challenge = ntlm(base, null);
            assertEquals(401, challenge.statusCode());
            assertEquals("NTLM", challenge.headers().firstValue("WWW-Authenticate").orElse(""));
            // The negotiate message is 16 bytes: the signature, type 1, and zero flags.
            byte[] negotiate = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(1).array();
            // The header is NTLM followed by the base64 challenge; base64 of the NTLMSSP signature
            // begins with T, so this shows a message came back.
            assertTrue(ntlm(base, negotiate).headers().firstValue("WWW-Authenticate").orElse("").startsWith("NTLM T"));
            // The user is sent as PKim although it was imported as pkim, so the match has to
            // ignore case.
            HttpResponse<String> signedIn = ntlm(base, authenticate("sso.test", "PKim"));
            assertEquals(302, signedIn.statusCode());
            assertTrue(signedIn.headers().firstValue("Location").orElse("").endsWith("/HomePage.do?SkipNV2Filter=true"));
            // A 200 at the redirect target in the same cookie session shows the handshake left a
            // signed-in session.
            assertEquals(200, get(base + "/HomePage.do?SkipNV2Filter=true").statusCode());

            // switched off, the same sign-in in a new session logs no one in
            admin.post("/ActiveDirectory.do", Map.of("save", "saveADAuth", "adauth", "on"));
            get(base + "/logout");
            // After logout this handshake happens in a new session; the home page must then
            // redirect to login.jsp.
            ntlm(base, authenticate("sso.test", "PKim"));
            assertTrue(get(base + "/HomePage.do?SkipNV2Filter=true").headers().firstValue("Location").orElse("").endsWith("/login.jsp"));
        } finally {
            // directory login and pass-through sign-in off again; the directory settings page reads every key once any is there
            admin.post("/ActiveDirectory.do", Map.of("save", "saveADAuth"));
            // These steps run in finally so a failed assertion still leaves directory sign-in off,
            // the stored NTLM configuration rows gone, and the LDAP server stopped.
            Requests.update("DELETE FROM JespaConfiguration");
            ServiceDeskUtil.isPropModified = true;
            ldap.shutDown(true);
        }
    }
}
