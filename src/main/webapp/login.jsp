<%@ page contentType="text/html; charset=UTF-8"
	import="bingo.sso.client.openid.exceptions.InvalidRequestException, bingo.sso.client.openid.servlets.SingleSignOnGateway" %>
<%
	// the application's own login page, taking over the provider's sign-in (see SingleSignOnGateway)
	String name = request.getParameter("name");
	if (null != name) {
		if (!SingleSignOnGateway.onLoginSuccess(application, request, response, name)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
		return;
	}
	try {
		if (!SingleSignOnGateway.onLoginRequest(request)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
	} catch (InvalidRequestException e) {
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		return;
	}
%>
<html>
<body>
	<form method="post">This application's login, user name: <input name="name"> <input type="submit" value="Sign in"></form>
</body>
</html>
