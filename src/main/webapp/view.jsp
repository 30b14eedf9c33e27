<%--
  The one generic view: every Struts forward that is not another action path comes here.
  It shows the page title and the messages that the action set, the request attributes
  (lists and maps as tables), and the action form's properties as a form that posts back
  to the same action (map properties are not drawn; a field left empty, such as an unfilled
  button property, is not posted).
--%><%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.apache.struts.Globals,org.apache.struts.action.*,org.apache.struts.util.MessageResources,org.apache.commons.beanutils.PropertyUtils" %><%!
    static String esc(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static final java.util.regex.Pattern BUNDLE_KEY = java.util.regex.Pattern.compile("\\w+(\\.\\w+)+");

    /** A stored name that is a key of the bundle (such as a seeded rate type's) shows as its text. */
    static String table(Object value, MessageResources res, Locale locale) {
        StringBuilder b = new StringBuilder();
        if (value instanceof Map) {
            b.append("<table border=\"1\">");
            for (Object e : ((Map<?, ?>) value).entrySet()) {
                Map.Entry<?, ?> en = (Map.Entry<?, ?>) e;
                b.append("<tr><th>").append(esc(en.getKey())).append("</th><td>").append(table(en.getValue(), res, locale)).append("</td></tr>");
            }
            return b.append("</table>").toString();
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Enumeration) {
            value = Collections.list((Enumeration<?>) value);
        }
        if (value instanceof Iterator) {
            List<Object> walked = new ArrayList<Object>();
            for (Iterator<?> it = (Iterator<?>) value; it.hasNext();) walked.add(it.next());
            value = walked;
        }
        if (value instanceof Collection) {
            b.append("<table border=\"1\">");
            for (Object o : (Collection<?>) value) {
                b.append("<tr><td>").append(table(o, res, locale)).append("</td></tr>");
            }
            return b.append("</table>").toString();
        }
        if (value instanceof String && BUNDLE_KEY.matcher((String) value).matches() && res != null && res.isPresent(locale, (String) value)) {
            value = res.getMessage(locale, (String) value);
        }
        return esc(value);
    }

    static String messages(ActionMessages msgs, MessageResources res, Locale locale, String cls) {
        if (msgs == null || msgs.isEmpty()) return "";
        StringBuilder b = new StringBuilder("<ul class=\"" + cls + "\">");
        for (Iterator<?> it = msgs.get(); it.hasNext();) {
            ActionMessage m = (ActionMessage) it.next();
            String text = m.isResource() && res != null ? res.getMessage(locale, m.getKey(), m.getValues()) : null;
            b.append("<li>").append(esc(text != null ? text : m.getKey())).append("</li>");
        }
        return b.append("</ul>").toString();
    }
%><%
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    MessageResources res = (MessageResources) request.getAttribute(Globals.MESSAGES_KEY);
    if (res == null) res = (MessageResources) application.getAttribute(Globals.MESSAGES_KEY);
    Locale locale = request.getLocale();
    Object title = request.getAttribute("title");
    if (title == null && mapping != null) title = mapping.getPath().substring(1);
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= esc(title != null ? title : "Support Center") %></title></head>
<body>
<h1><%= esc(title != null ? title : "Support Center") %></h1>
<%= messages((ActionMessages) request.getAttribute(Globals.ERROR_KEY), res, locale, "errors") %>
<%= messages((ActionMessages) request.getAttribute(Globals.MESSAGE_KEY), res, locale, "messages") %>
<%= messages((ActionMessages) session.getAttribute(Globals.MESSAGE_KEY), res, locale, "messages") %>
<table border="1" id="attributes">
<%
    for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
        String name = names.nextElement();
        if (name.startsWith("javax.") || name.startsWith("org.apache.") || name.startsWith("org.eclipse.") || name.equals("title")) continue;
        Object value = request.getAttribute(name);
        if (value instanceof ActionForm) continue;
%><tr><th><%= esc(name) %></th><td id="<%= esc(name) %>"><%= table(value, res, locale) %></td></tr>
<%  } %>
</table>
<%
    if (mapping != null && mapping.getName() != null) {
        Object form = "session".equals(mapping.getScope()) ? session.getAttribute(mapping.getAttribute()) : request.getAttribute(mapping.getAttribute());
        if (form != null) {
%><form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() + esc(mapping.getPath()) %>.do"
      onsubmit="for (var e of this.elements) if (e.name &amp;&amp; !e.value) e.name = '';">
<table>
<%
            Map<String, Object> props = new TreeMap<String, Object>(PropertyUtils.describe(form));
            props.remove("class");
            props.remove("servlet");
            props.remove("servletWrapper");
            props.remove("multipartRequestHandler");
            for (Map.Entry<String, Object> p : props.entrySet()) {
                Object v = p.getValue();
                if (Map.class.isAssignableFrom(PropertyUtils.getPropertyType(form, p.getKey()))) continue;
                if (v != null && v.getClass().isArray()) v = v instanceof Object[] && ((Object[]) v).length > 0 ? ((Object[]) v)[0] : "";
%><tr><td><%= esc(p.getKey()) %></td><td><input name="<%= esc(p.getKey()) %>" value="<%= esc(v) %>"></td></tr>
<%          } %>
</table>
<input type="submit" value="Submit">
</form>
<%
        }
    }
%>
</body>
</html>
