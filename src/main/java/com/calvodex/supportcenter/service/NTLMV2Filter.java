/*
 * Guards web requests with NTLM single sign-on by delegating to a Jespa HttpSecurityService built
 * from the rows of the JespaConfiguration table. init builds the service only when the SSO STATUS
 * global setting is "true" and the table has rows. doFilter rebuilds it whenever
 * ServiceDeskUtil.isPropModified is set, then either hands the request to the service or passes it
 * down the chain. A session attribute SkipNV2Filter, set here when the service throws, makes later
 * requests in that session bypass NTLM entirely. The static helpers build the script that starts
 * an NTLM round through /ntlmv2 and the 401 page that sends a browser elsewhere after a failure.
 */
package com.calvodex.supportcenter.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jespa.http.HttpSecurityService;
import jespa.http.HttpSecurityServletRequest;

import org.owasp.esapi.reference.DefaultEncoder;

public class NTLMV2Filter implements Filter {

    /**
     * Stays null until initService runs, and while null doFilter passes every request straight to
     * the chain. Once created, the same instance is kept and re-initialised on each reload.
     */
    HttpSecurityService service = null;
    /**
     * Raw settings map handed to service.init. It is filled by initService and kept across
     * reloads, so a key loaded again replaces its earlier value.
     */
    Map properties = new HashMap();
    private static Logger logger = Logger.getLogger(NTLMV2Filter.class.getName());

    public void init(FilterConfig config) throws ServletException {
        try {
            logger.log(Level.INFO, "inside init() of NTLMV2Filter ");
            // Both this setting and a non-empty JespaConfiguration table are needed at startup.
            // Otherwise the service stays null until a property change makes doFilter call
            // initService.
            String isEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("SSO", "STATUS");
            if ("true".equals(isEnabled)) {
                logger.log(Level.INFO, "SSO is enabled @ init(...)");
                DataObject obj = DataAccess.get("JespaConfiguration", (Criteria) null);
                if (obj.size("JespaConfiguration") > 0) {
                    initService();
                }
            }
        } catch (Exception spe) {
            // Any failure, from the database or from the service's own init, is wrapped so the
            // container sees the filter fail to start.
            throw new ServletException(spe);
        }
    }

    /**
     * Copies every JespaConfiguration row into properties as a key/value pair, then adds the log
     * path, provider class, fallback location and excluded paths. It then creates the shared
     * service if needed and initialises it. Called from init and from doFilter, the latter under
     * the filter's lock.
     */
    private HttpSecurityService initService() throws Exception {
        logger.log(Level.FINE, "inside initService");
        DataObject obj = DataAccess.get("JespaConfiguration", (Criteria) null);
        Iterator iter = obj.getRows("JespaConfiguration");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String value = (String) row.get("JESPACONFIG_VALUE");
            String key = (String) row.get("JESPACONFIG_KEY");

            // Only the service password is stored in converted form. It is turned back with
            // Encoder.convertFromBase before use, and all other values are passed through
            // unchanged.
            if (key.equals("jespa.service.password")) {
                value = Encoder.convertFromBase(value);
            }
            properties.put(key, value);
        }
        // The log file and its logs folder are created up front under the server.dir system
        // property. The same path is rebuilt below and passed as jespa.log.path.
        File file = new File(System.getProperty("server.dir") + File.separatorChar + "logs" + File.separatorChar + "jespa.log");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();

        }
        String logPath = System.getProperty("server.dir") + File.separatorChar + "logs" + File.separatorChar + "jespa.log";
        properties.put("jespa.log.path", logPath);
        // Points the service at CustomNTLMV2SecurityProvider, and sends users who fail to the home
        // page with logoutSkipNV2Filter=true.
        properties.put("provider.classname", "com.calvodex.supportcenter.service.CustomNTLMV2SecurityProvider");
        properties.put("fallback.location", "/HomePage.do?logoutSkipNV2Filter=true");
        // Paths excluded from NTLM authentication
        String excludePaths[] = {
            "/approval/Approve.jsp",
            "/servlets/SDServerStatusServlet",
            "/servlet/WorkstationRssFeedServlet",
            "/servlet/RssFeedCreator",
            "/servlet/RequestRssCountServlet",
            "/servlet/ClientUtilServlet",
            "/servlet/AJaxServlet",
            "/servlet/RssFeedCreator",
            "/servlet/WorkstationRssFeedServlet",
            "/servlet/RequestRssCountServlet",
            "/domainServlet/AJaxDomainServlet",
            "/portal",
            "/portal/*",
            "/sd/*",
            "/api/*",
            "/favicon.ico",
            "*.css",
            "*.js",
            "*.png",
            "*.gif",
            "*.jpg"
        };
        // Joins the array with commas, so {"/portal", "*.css"} would give "/portal,*.css". Element
        // 0 is read without a check, so the array must stay non-empty.
        String excludePathStr = excludePaths[0];
        for (int i = 1; i < excludePaths.length; i++) {
            excludePathStr = excludePathStr + "," + excludePaths[i];
        }
        logger.log(Level.FINE, "excludePath @ NTLMV2FILTER ::: {0}", excludePathStr);
        properties.put("excludes", excludePathStr);

        logger.log(Level.INFO, "Properties from the file-----> " + properties.keySet());
        // The instance is created once and reused. Later reloads only call init again with the
        // updated map.
        if (service == null) {
            service = new HttpSecurityService();
        }
        service.init(properties);
        return service;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // These casts assume an HTTP container; any other request type fails here before any
        // check.
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        logger.log(Level.FINE, "request doFilter--->" + req.getRequestURL());

        // A session flagged by an earlier failure skips NTLM for the rest of its life.
        // getSession() creates a session when none exists yet.
        if ("true".equals(req.getSession().getAttribute("SkipNV2Filter"))) {
            logger.log(Level.FINE, "First chain---->");
            chain.doFilter(request, response);
            return;
        }
        try {
            // The lock serialises reloads so two requests cannot rebuild the service at once. If
            // initService throws, the clearing line is skipped and the flag stays set, so the next
            // request tries the reload again.
            synchronized (this) {
                if (ServiceDeskUtil.isPropModified) {
                    logger.log(Level.FINE, "inside isPropModified in doFilter");
                    initService();
                }
                ServiceDeskUtil.isPropModified = false;
            }
            if (service != null) {
                logger.log(Level.FINE, "First service---->");
                // From here the service owns the response: it runs the NTLM exchange or passes
                // excluded and authenticated requests on to the chain.
                service.doFilter(request, response, chain);
                return;
            }
            logger.log(Level.FINE, "second chain---->");
            chain.doFilter(request, response);
        } catch (Exception e) {
            // After a failure, the session is marked to skip NTLM unless it already records a
            // successful SSO login. The browser is then sent back to the same path and query.
            logger.log(Level.INFO, "Exception during NTLMV2 doFilter " + e.getMessage());
            Object sso_Login_Status = req.getSession().getAttribute("sso_Login_Status");
            if (sso_Login_Status == null || !sso_Login_Status.toString().equals("true")) {
                req.getSession().setAttribute("SkipNV2Filter", "true");
            }
            String lurl = req.getRequestURL().toString().trim();
            if (lurl != null && !(lurl.equals(""))) {
                lurl = lurl.substring(lurl.indexOf("//") + 2);
                lurl = lurl.substring(lurl.indexOf("/") + 1);
                if (lurl == null || lurl.equals("")) {
                    lurl = "HomePage.do";
                }
            } else {
                lurl = "HomePage.do";
            }
            if (req.getQueryString() != null) {
                sendRedirect(req, res, "/" + lurl + "?" + req.getQueryString());
            } else {
                sendRedirect(req, res, "/" + lurl);
            }
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Works out the page to return to after NTLM and stores it, with the current query string, in
     * the session for NTLMV2Servlet. It then returns one of three results: a wait message when the
     * request is already wrapped by the security service, "" when the login page must be shown, or
     * a script that redirects to /ntlmv2.
     */
    public static String generateNTLMV2Script(HttpServletRequest request) {
        logger.log(Level.FINE, "generateNTLMV2Script HttpServletRequest--->" + request.getRequestURL());
        String lurl = request.getRequestURL().toString().trim();
        logger.log(Level.INFO, "checking lurul ::::::::::::  " + lurl);
        if (lurl != null && !(lurl.equals(""))) {
            lurl = lurl.substring(lurl.indexOf("//") + 2);
            lurl = lurl.substring(lurl.indexOf("/") + 1);
            if (lurl == null || lurl.equals("")) {
                lurl = "HomePage.do";
            } else if (lurl.equals("Login.jsp")) {
                String baseurl = (String) request.getSession().getAttribute("baseURL");
                logger.log(Level.INFO, "base url from session:::{0}", baseurl);
                if (baseurl == null || baseurl.trim().equals("")) {
                    lurl = "HomePage.do";
                } else {
                    lurl = baseurl.substring(1);
                    logger.log(Level.INFO, "base url:::{0}", lurl);
                }
            }
        } else {
            lurl = "HomePage.do";
        }
        logger.log(Level.FINE, "lurl--->" + lurl);
        request.getSession().setAttribute("redirectURL", lurl);
        request.getSession().setAttribute("redirectURLQueryString", request.getQueryString());
        StringBuilder returnString = new StringBuilder();
        if (request instanceof HttpSecurityServletRequest) {
            returnString.append("Please Wait.................. Auhenticating via NTLM");
            logger.log(Level.FINE, "Inside generateNTLMV2Script lurl" + lurl);
        } //For normal requests only we are doing this.
        else {
            logger.log(Level.FINE, "URL indside----->" + request.getRequestURI() + "---error--->" + request.getParameter("error"));
            logger.log(Level.FINE, "ntlmauthentication--->" + request.getSession().getAttribute("NtlmAuthentication"));
            // Returns "" if any of these holds: the request carries SkipNV2Filter=true and the
            // session records NtlmAuthentication as true; an error parameter is present; the
            // session asks to show the login page; or the session is flagged to skip NTLM.
            if (("true".equals(request.getParameter("SkipNV2Filter")) && request.getSession().getAttribute("NtlmAuthentication") != null && "true".equals(request.getSession().getAttribute("NtlmAuthentication").toString()) || request.getParameter("error") != null || "true".equals(request.getSession().getAttribute("showLoginPage")) || "true".equals(request.getSession().getAttribute("SkipNV2Filter")))) {
                return "";
            } else {
                // The target is escaped with ESAPI's JavaScript encoder because it sits inside a
                // single-quoted string literal.
                returnString.append("<script>location.href='/ntlmv2?redirectURL=" + DefaultEncoder.getInstance().encodeForJavaScript(lurl) + "';</script>");
            }
        }
        logger.log(Level.INFO, "Inside generateNTLMV2Script generating script:----->" + returnString.toString());
        return returnString.toString();
    }

    /**
     * Writes a 401 page that sends the browser to url in two ways: script location.replace, or a
     * meta refresh when scripts are off. The url is encoded separately for each of these contexts.
     * If encoding fails, the error is only logged and the page is still written.
     */
    public static void sendRedirect(HttpServletRequest hreq, HttpServletResponse hres, String url) throws IOException {

        String URL = "";
        String jsURL = "";
        try {
            URL = DefaultEncoder.getInstance().encodeForHTMLAttribute(url);
            jsURL = DefaultEncoder.getInstance().encodeForJavaScript(url);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while encoding the sendRedirect URL");
            ex.printStackTrace();
        }
        logger.log(Level.FINE, "sendRedirect--->");
        // Status 401 rather than a 3xx, so the move depends entirely on the page content below.
        hres.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        PrintWriter out = hres.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>NTLM Failed Redirecting To Login Page.</title>");
        out.println("<script language=\"javascript\">");
        out.println("<!--");
        out.println("location.replace(\"" + jsURL + "\");");
        out.println("//-->");
        out.println("</script>");
        out.println("<noscript>");
        out.println("<meta http-equiv=\"Refresh\" content=\"0; URL=" + URL.toString() + "\">");
        out.println("</noscript>");
        out.println("</head>");
        out.println("<body>");
        out.println(new StringBuilder().append("NTLM Failed Redirecting To Login Page..").toString());
        out.println("</body>");
        out.println("</html>");
        // Flushing commits the response, so nothing further can change the status or headers.
        hres.flushBuffer();
    }
}
