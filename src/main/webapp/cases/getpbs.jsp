<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="mellevex.imsession.*, mellevex.imtables.WorklistResult, mellevex.jsputil.GetpbsToolbox" %>
<%-- What a viewer reads to open a study (cGr), with the next and previous study of the worklist for cPrevNext=true. --%>
<%
IMSession is = new IMSession(request, response, out);
String study = request.getParameter("cGr");
if (is.regID.length() > 0 && study != null) {
	String part = GetpbsToolbox.getPerStudyPart(is, study);
	out.print(part);
	if (part.length() > 0 && "true".equals(request.getParameter("cPrevNext")))
		out.println(GetpbsToolbox.getPrevNextPart(is, new WorklistResult(), study, request.getParameter("cContext")));
}
%>
