// Stand-in for the maker's login framework (not here): a form login. Every page it guards asks for a
// login first, except the paths named in the "publicPaths" init-param (pages for visitors);
// /j_security_check checks the posted name and password (while directory login is on, a directory user's
// against the domain controller of the domain saved for it), /logout ends the session. A user whom the
// NTLM sign-in identified is signed in, while pass-through sign-in is on, once SSOUtil finds the user in
// that domain.
package com.adventnet.authentication;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.SSOUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class LoginFilter implements Filter {

    private static final String TARGET = "com.adventnet.authentication.target";

    private LoginListener listener;

    private final Set<String> publicPaths = new HashSet<String>();

    public void init(FilterConfig config) throws ServletException {
        String name = config.getInitParameter("loginListener");
        try {
            listener = name == null ? null : (LoginListener) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        String paths = config.getInitParameter("publicPaths");
        if (paths != null) {
            publicPaths.addAll(Arrays.asList(paths.trim().split("\\s*,\\s*")));
        }
    }

    public void destroy() {
    }

    private void loggedIn(Credential credential, HttpServletRequest request) throws Exception {
        if (listener != null) {
            AuthUtil.setUserCredential(credential);
            try {
                listener.loggedIn(request);
            } finally {
                AuthUtil.setUserCredential(null);
            }
        }
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        String path = request.getServletPath();
        String context = request.getContextPath();
        if ("/j_security_check".equals(path)) {
            try {
                HttpSession old = request.getSession(false);
                String target = old == null ? null : (String) old.getAttribute(TARGET);
                if (old != null) {
                    old.invalidate();
                }
                String name = request.getParameter("j_username");
                String password = request.getParameter("j_password");
                String adName = ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()
                        ? LoginUtil.getInstance().getADUser(new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL), new String[] { name }) : null;
                if (adName == null) {
                    loggedIn(PAM.authenticate(name, password, null, request), request);
                } else if (LoginUtil.getInstance().getNativeAuthForAD(AuthUtil.getBytes(password), new String[] {
                        ADAuthenticationUtil.getInstance().getADInfo().getProperty("Domain"), adName })) {
                    loggedIn(PAM.signInIdentified(adName, request), request);
                } else {
                    throw new FailedLoginException("Username and/or password provided is wrong");
                }
                response.sendRedirect(target != null ? target : context + "/HomePage.do");
            } catch (Exception e) {
                response.sendRedirect(context + "/login.jsp?failed=true");
            }
            return;
        }
        if ("/logout".equals(path)) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            response.sendRedirect(context + "/login.jsp");
            return;
        }
        HttpSession session = request.getSession(false);
        Credential credential = session == null ? null : (Credential) session.getAttribute(PAM.CREDENTIAL);
        // the user and domain that the NTLM sign-in (/ntlmv2) left in the session sign in a user of that domain,
        // while pass-through sign-in is switched on (SSO/STATUS "true", as NTLMV2Filter reads it)
        if (credential == null && session != null && Boolean.TRUE.equals(session.getAttribute("NtlmAuthentication"))) {
            try {
                if ("true".equals(ServiceDeskUtil.getInstance().getGlobalConfigValue("SSO", "STATUS"))
                        && SSOUtil.isSSOEnabled((String) session.getAttribute("NtlmUserName"), (String) session.getAttribute("NtlmDomainName"))) {
                    credential = PAM.signInIdentified((String) session.getAttribute("NtlmUserName"), request);
                    loggedIn(credential, request);
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
        if (credential == null && !publicPaths.contains(path)) {
            String query = request.getQueryString();
            request.getSession().setAttribute(TARGET, request.getRequestURI() + (query != null ? "?" + query : ""));
            response.sendRedirect(context + "/login.jsp");
            return;
        }
        AuthUtil.setUserCredential(credential);
        try {
            chain.doFilter(req, resp);
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }
}
