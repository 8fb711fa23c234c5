<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="mellevex.imsession.*, mellevex.util.IMMessage" %>
<%-- Records that the session's user has read the system message cMessage. --%>
<%
IMSession is = new IMSession(request, response, out);
String name = request.getParameter("cMessage");
if (is.regID.length() > 0 && name != null && IMMessage.exists(name)) {
	IMMessage.doAcknowledge(name, is.regID);
	out.println("<HTML><BODY onload=\"window.close()\">OK</BODY></HTML>");
} else out.println("<HTML><BODY>No such message or no session.</BODY></HTML>");
%>
