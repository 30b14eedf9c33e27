/*
 * Completes an NTLM sign-on. When the request arrives wrapped by the Jespa security service, it
 * records the authenticated user in the session and redirects back to the page that
 * NTLMV2Filter.generateNTLMV2Script saved. The redirect target always carries SkipNV2Filter=true.
 * That script checks this flag together with NtlmAuthentication, so returning to the page does not
 * start another NTLM round.
 */
package com.calvodex.supportcenter.service;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jespa.http.HttpSecurityServletRequest;
import jespa.security.SecurityPrincipal;

public class NTLMV2Servlet extends HttpServlet {

    /**
     * Static count of calls, used only in the log line below.
     */
    public static int count = 0;
    private static Logger logger = Logger.getLogger(NTLMV2Servlet.class.getName());

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "inside NTLMV2 servlet ---->" + count++);
        if (request instanceof HttpSecurityServletRequest) {
            try {
                HttpSecurityServletRequest jreq = (HttpSecurityServletRequest) request;
                SecurityPrincipal prin = (SecurityPrincipal) jreq.getUserPrincipal();

                // The username is lowercased and the domain uppercased, so user "JSmith" in domain
                // "corp" is stored as "jsmith" and "CORP". Null values are stored as null.
                String userName = prin.getUsername();
                String domain = prin.getDomain();
                if (userName != null) {
                    userName = userName.toLowerCase();
                }
                if (domain != null) {
                    domain = domain.toUpperCase();
                }
                logger.log(Level.INFO, "NtlmUserName---->  " + userName);
                logger.log(Level.INFO, "NtlmDomainName---->  " + domain);
                request.getSession().setAttribute("NtlmUserName", userName);
                request.getSession().setAttribute("NtlmDomainName", domain);
                // Stored as a Boolean. generateNTLMV2Script reads it through toString, which gives
                // "true".
                request.getSession().setAttribute("NtlmAuthentication", true);

                Object redirectURLTemp = request.getSession().getAttribute("redirectURL");
                String redirectURL = null;
                if (redirectURLTemp != null) {
                    redirectURL = redirectURLTemp.toString();
                }
                if (redirectURL != null && !redirectURL.equals("")) {
                    // Adds the flag with "&" when the saved target already has a query and with
                    // "?" otherwise. The saved query string is then appended with "&". For
                    // example, "WorkOrder.do" with saved "id=5" becomes
                    // "/WorkOrder.do?SkipNV2Filter=true&id=5".
                    if (redirectURL.indexOf("?") > 0) {
                        redirectURL = redirectURL + "&SkipNV2Filter=true";
                    } else {
                        redirectURL = redirectURL + "?SkipNV2Filter=true";
                    }
                } else {
                    redirectURL = "HomePage.do?SkipNV2Filter=true";
                }
                Object redirectURLQueryString = request.getSession().getAttribute("redirectURLQueryString");
                if (redirectURLQueryString != null && !redirectURLQueryString.toString().equals("")) {
                    redirectURL = redirectURL + "&" + redirectURLQueryString.toString();
                }
                response.sendRedirect("/" + redirectURL);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "NTLMV2 servlet could not complete the request", e);
                // An error status can only be sent before the response is committed, so it is
                // skipped once output has gone out.
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                return;
            }
        }
        // For a session flagged to skip NTLM, the browser is sent to the saved page, or to the
        // home page, with SkipNV2Filter=true. An unwrapped request without that flag gets no
        // output here.
        if ("true".equals(request.getSession().getAttribute("SkipNV2Filter"))) {
            Object redirectURLTemp = request.getSession().getAttribute("redirectURL");
            String redirectURL = null;
            if (redirectURLTemp != null) {
                redirectURL = redirectURLTemp.toString();
            }
            if (redirectURL != null && !redirectURL.equals("")) {
                if (redirectURL.indexOf("?") > 0) {
                    response.sendRedirect("/" + redirectURL + "&SkipNV2Filter=true");
                } else {
                    response.sendRedirect("/" + redirectURL + "?SkipNV2Filter=true");
                }
            } else {
                response.sendRedirect("/HomePage.do?SkipNV2Filter=true");
            }
        }
    }
}
