<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Support Center - Log in</title></head>
<body>
<h1>Log in</h1>
<% if (request.getParameter("failed") != null) { %><p class="errors">Username and/or password provided is wrong</p><% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<p>Login name <input name="j_username"></p>
<p>Password <input type="password" name="j_password"></p>
<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
