<%@ page contentType="text/html; charset=UTF-8"
	import="bingo.sso.client.openid.Authentication, bingo.sso.client.openid.servlets.SingleSignOnContext" %>
<%
	if (SingleSignOnContext.doLogoutIfNecessary(request, response)) {
		return;
	}
	Authentication auth = SingleSignOnContext.getAuthentication(request);
%>
<html>
<body>
<% if (null == auth) { %>
	<p>Nobody is signed on.</p>
<% } else { %>
	<p>Signed on: <%= auth.getIdentity() %> (<%= auth.getAuthType() %>), properties: <%= auth.getUserProperties() %></p>
<% } %>
	<p>Provider available: <%= SingleSignOnContext.isSsoAvailable(request) %></p>
	<p>
		<a href="sso/login">sign on</a> |
		<a href="sso/login?login_url=/login.jsp">sign on at this application's login page</a> |
		<a href="sso/islogin">check the login</a> |
		<a href="sso/logout">sign out</a>
	</p>
</body>
</html>
