<%@ page contentType="text/html; charset=UTF-8" %><%!
    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Support Center - Reset password</title></head>
<body>
<h1>Reset password</h1>
<form method="get" action="<%= request.getContextPath() %>/ForgotPwd.do">
<input type="hidden" name="action" value="changePwd">
<input type="hidden" name="emailID" value="<%= esc(request.getParameter("email")) %>">
<input type="hidden" name="token" value="<%= esc(request.getParameter("token")) %>">
<p>New password <input type="password" name="newPwd"></p>
<p><input type="submit" value="Change password"></p>
</form>
</body>
</html>
