<%-- Stand-in for the protected application: shows the user and auth type that ShibbolethFilter set. --%><%= request.getRemoteUser() %> <%= request.getAuthType() %>
