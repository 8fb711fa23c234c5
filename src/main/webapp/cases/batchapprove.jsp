<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="mellevex.imsession.*, mellevex.jsputil.BatchApproveToolbox" %>
<%-- Releases the study locks cLocks of a batch approval: cUnlock=now at once, cUnlock=later after a
     grace period; a request without cUnlock (coming back to the batch) cancels a pending release. --%>
<%
IMSession is = new IMSession(request, response, out);
String op = request.getParameter("cUnlock");
if (is._sid == null) out.println("No session");
else {
	if ("now".equals(op)) BatchApproveToolbox.doInstantUnlocking(is);
	else if ("later".equals(op)) BatchApproveToolbox.startUnlocking(is);
	else BatchApproveToolbox.abortUnlocking(is._sid);
	out.println("OK");
}
%>
