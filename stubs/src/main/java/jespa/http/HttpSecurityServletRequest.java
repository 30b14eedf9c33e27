// Stand-in for the NTLM sign-in service's request wrapper (the service is not rebuilt): a request
// whose user is the principal that the service signed in.
package jespa.http;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jespa.security.SecurityPrincipal;

public class HttpSecurityServletRequest extends HttpServletRequestWrapper {

    private final SecurityPrincipal principal;
    private final Object securityProvider;

    public HttpSecurityServletRequest(HttpServletRequest request, HttpSecurityService service, Object securityProvider) {
        super(request);
        this.principal = request instanceof HttpSecurityServletRequest ? ((HttpSecurityServletRequest) request).principal
                : (SecurityPrincipal) request.getSession().getAttribute(HttpSecurityService.PRINCIPAL);
        this.securityProvider = securityProvider;
    }

    public Object getSecurityProvider() {
        return securityProvider;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }
}
