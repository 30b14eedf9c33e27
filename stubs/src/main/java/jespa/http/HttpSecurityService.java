// Stand-in for the NTLM sign-in service (the service is not rebuilt): it runs the NTLM handshake
// with the browser and takes the user and domain from the browser's NTLM authenticate message,
// without checking them against a domain controller. Paths matching "excludes" pass untouched.
package jespa.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jespa.security.SecurityPrincipal;

/**
 * A request passes on when its path after the context path matches an excludes entry (a leading *
 * matches by suffix, any other entry by prefix with its * removed) or when the session holds a
 * principal. Otherwise an NTLM authenticate header sets the session principal from its domain and
 * user fields. Any other request gets 401, and a negotiate message is answered with a random
 * challenge.
 */
public class HttpSecurityService {

    static final String PRINCIPAL = "jespa.security.SecurityPrincipal";
    private static final SecureRandom RANDOM = new SecureRandom();

    private String[] excludes = new String[0];

    public void init(Map properties) {
        Object value = properties.get("excludes");
        excludes = value == null ? new String[0] : value.toString().split(",");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        if (excluded(req.getRequestURI().substring(req.getContextPath().length())) || req.getSession().getAttribute(PRINCIPAL) != null) {
            chain.doFilter(req.getSession().getAttribute(PRINCIPAL) != null ? new HttpSecurityServletRequest(req, this, null) : request, response);
            return;
        }
        String header = req.getHeader("Authorization");
        byte[] message = header != null && header.startsWith("NTLM ") ? Base64.getDecoder().decode(header.substring(5).trim()) : null;
        if (message != null && message.length >= 52 && message[8] == 3) {
            ByteBuffer b = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            Charset charset = message.length >= 64 && (b.getInt(60) & 1) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
            req.getSession().setAttribute(PRINCIPAL, new SecurityPrincipal(field(b, 28, charset), field(b, 36, charset)));
            chain.doFilter(new HttpSecurityServletRequest(req, this, null), response);
            return;
        }
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        if (message != null && message.length > 8 && message[8] == 1) {
            res.setHeader("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(challenge()));
        } else {
            res.setHeader("WWW-Authenticate", "NTLM");
        }
    }

    private boolean excluded(String path) {
        for (String pattern : excludes) {
            String p = pattern.trim();
            if (!p.isEmpty() && (p.startsWith("*") ? path.endsWith(p.substring(1)) : path.startsWith(p.replace("*", "")))) {
                return true;
            }
        }
        return false;
    }

    /** A security buffer (length, max length, offset) of the NTLM message. */
    private static String field(ByteBuffer b, int at, Charset charset) {
        int length = b.getShort(at) & 0xffff;
        int offset = b.getInt(at + 4);
        return new String(b.array(), offset, length, charset);
    }

    /** The NTLM challenge message: unicode and NTLM flags, a random server challenge. */
    private static byte[] challenge() {
        ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        b.putShort((short) 0).putShort((short) 0).putInt(48);
        b.putInt(0x00000201);
        byte[] nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        b.put(nonce);
        return b.array();
    }
}
