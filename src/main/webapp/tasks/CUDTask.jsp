<%-- The task link of the reminder mail: the task is shown on TaskDetails.do, behind the login. --%><%
    response.sendRedirect(request.getContextPath() + "/TaskDetails.do?" + request.getQueryString());
%>
