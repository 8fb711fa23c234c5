<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="mellevex.imsession.*, mellevex.jsputil.ReportToolbox" %>
<%-- The parsed report of the study cGr, for a viewer. --%>
<%
IMSession is = new IMSession(request, response, out);
String study = request.getParameter("cGr");
if (is.regID.length() > 0 && study != null && ReportToolbox.checkUserAgent(is))
	ReportToolbox.parseReport(is, "", study);
%>
