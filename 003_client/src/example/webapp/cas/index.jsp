<%@ page contentType="text/html; charset=UTF-8"
	import="com.iflytek.sc.ssp.uc.client.constant.UCConstant,com.iflytek.sc.ssp.uc.client.context.UCCasServiceContext,com.iflytek.sc.ssp.uc.client.service.UCService" %>
<% UCService uc = UCCasServiceContext.getUcService(); UCConstant c = UCCasServiceContext.getUcConstant(); %>
<html><body>
<h1>Protected page <%= request.getRequestURI() %></h1>
<p>Remote user: <%= request.getRemoteUser() %></p>
<p>User id: <%= uc.getCurrentUserId(session) %></p>
<p>Login name: <%= uc.getCurrentLoginName(session) %></p>
<p>Token: <%= uc.getCurrentToken(session) %></p>
<p>Attributes: <%= uc.findUserInfoMapByRequest(request) %></p>
<p><a href="<%= c.getCasContext() + c.getCasContextLogout() + "?service=" + c.getCasClientContext() %>/cas/public.jsp">Log out</a></p>
</body></html>
