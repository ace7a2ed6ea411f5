<%@ include file="../cas/index.jsp" %>
