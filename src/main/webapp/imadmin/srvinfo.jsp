<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.IOException, mellevex.exception.IMException, mellevex.imsession.*, mellevex.jsputil.DicomSrvToolbox, mellevex.util.Helper, mellevex.util.RunCommandResult" %>
<%-- Server information: component status (with Restart), disk usage (updated through the disk
     checker) and limits, volume, licence, version and registration. --%>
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
String dOp = request.getParameter("d_op");
if ("updateDU".equals(dOp) || "updateAndClean".equals(dOp)) {
	String checker = IMEnv.getEnv("DISK_CHECKER");
	RunCommandResult rcr = Helper.runCommandEx("updateAndClean".equals(dOp) ? new String[] { checker, "-c" } : new String[] { checker }, null);
	if (rcr.getExitCode() != 0) message = "The disk check failed. " + rcr.getError();
}
if ("Change".equals(dOp)) {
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
