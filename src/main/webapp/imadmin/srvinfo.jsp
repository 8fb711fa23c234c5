<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.IOException, mellevex.exception.IMException, mellevex.imsession.*, mellevex.jsputil.DicomSrvToolbox, mellevex.util.Helper" %>
<%-- Server information: component status (with Restart), disk usage and limits, volume, licence,
     version and registration. --%>
<% IMSession is = new IMSession(request, response, out); %>
<HTML><HEAD><TITLE>Server information</TITLE><script src="/main/im.js"></script></HEAD>
<BODY>
<%
if (is.regRights.indexOf('A') == -1 && is.regRights.indexOf('@') == -1) {
	out.println("<H3>No administration rights.</H3></BODY></HTML>");
	return;
}
String message = null;
if ("Restart".equals(request.getParameter("p_op"))) {
	try {
		DicomSrvToolbox.restart(request.getParameter("p_cmp"));
		message = "Restarted " + request.getParameter("p_cmp") + ".";
	} catch (IOException e) {
		message = e.getMessage();
	}
}
if ("Change".equals(request.getParameter("d_op"))) {
	try {
		DicomSrvToolbox.saveLimitConf(request.getParameter("freelimit"), request.getParameter("mincache"));
	} catch (IMException e) {
		message = "The disk limits must be numbers.";
	}
}
if (message != null) out.println("<P><FONT color=\"#ff0000\">" + Helper.htmlEncode(message) + "</FONT></P>");
out.println(DicomSrvToolbox.getServerStatus(is));
out.println(DicomSrvToolbox.getDiskUsage());
out.println(DicomSrvToolbox.getArchiveUsage());
out.println(DicomSrvToolbox.getDiskLimitForm(is));
out.println(DicomSrvToolbox.getVolumeInformation());
out.println(DicomSrvToolbox.getLicenseInfo(is));
out.println(DicomSrvToolbox.getVersionInfo());
out.println(DicomSrvToolbox.getRegistrationStatus());
%>
</BODY></HTML>
