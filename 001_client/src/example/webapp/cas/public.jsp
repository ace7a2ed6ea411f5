<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Unprotected page</h1>
<p>Remote user: <%= request.getRemoteUser() %></p>
<p><a href="index.jsp">Protected page (CAS 2.0)</a></p>
</body></html>
