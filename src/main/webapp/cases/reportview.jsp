<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.util.*, mellevex.imsession.*, mellevex.jsputil.ReportToolbox, mellevex.types.IMType, mellevex.types.enumeration.IMTypesi, mellevex.types.string.IMTypePN, mellevex.util.Helper, mellevex.util.IMLock" %>
<%-- The report of the study cGr: view, edit (cOp=Edit), save (cOp=Save) and approve (cOp=Approve),
     with the lock, confirmation and error windows of ReportToolbox. --%>
<%!
	// the viewer status of an interpretation state (IMTypesi.getStatusFromPBStatus reversed)
	static String pbStatus(String state) {
		return "APPROVED".equals(state) ? "100" : "RECORDED".equals(state) ? "50" : "0";
	}
	static String statusSelect(String name, String value) {
		IMTypesi si = (IMTypesi) IMType.getTypeFor("si");
		String[] values = { "0", "50", "100" };
		StringBuffer sb = new StringBuffer("<SELECT name=\"" + name + "\">");
		for (int i = 0; i < values.length; i++)
			sb.append("<OPTION value=\"" + values[i] + "\"" + (values[i].equals(value) ? " SELECTED" : "") + ">"
				+ si.displayText(si.getStatusFromPBStatus(values[i])));
		return sb.append("</SELECT>").toString();
	}
%>
<%
IMSession is = new IMSession(request, response, out);
%>
<HTML><HEAD><TITLE>Report</TITLE><script src="/main/im.js"></script></HEAD>
<BODY bgcolor="<%= ReportToolbox.colBodyBg %>" text="<%= ReportToolbox.colBodyText %>" link="<%= ReportToolbox.colBodyLink %>" vlink="<%= ReportToolbox.colBodyVlink %>"><center>
<%
if (is.regID.length() == 0 || !ReportToolbox.initSession(is)) {
	out.println("<H3>No session or no study.</H3></center></BODY></HTML>");
	return;
}
int timeout = 5000;
Properties reportPrp = new Properties();
String error = ReportToolbox.checkAndDoSave(is);
ReportToolbox.checkAndDoApprove(is, reportPrp, timeout);
boolean bEdit = "true".equals(is.sessionVariables.getProperty("bEdit")) && "true".equals(is.sessionVariables.getProperty("bReportRight"));
if (bEdit && error == null && is.sessionVariables.getProperty("messageType") == null) {
	String locked = ReportToolbox.checkReportLock(is, reportPrp, timeout);
	if (locked != null) is.sessionVariables.setProperty("messageType", locked);
}
if (ReportToolbox.checkAndPrintMessageWindow(is, reportPrp)) return;
// a save or an approval that went through ends the editing: the study's lock is released
String cOp = request.getParameter("cOp");
if (error == null && ("Save".equals(cOp) || ("Approve".equals(cOp) && request.getParameter("cConfirm") != null)))
	IMLock.lockStudy(is, is.sessionVariables.getProperty("study"), "Unlock", new Properties());

String study = is.sessionVariables.getProperty("study");
Properties header = new Properties();
Vector ints = new Vector();
Vector exts = new Vector();
ReportToolbox.parseReport(is, header, ints, exts);
Properties newInt = new Properties();
if (error != null) ReportToolbox.setPropertiesFromRequest(is, header, ints, newInt);
Properties db = ReportToolbox.getDBProperties(study);
IMTypesi si = (IMTypesi) IMType.getTypeFor("si");
IMTypePN pn = (IMTypePN) IMType.getTypeFor("PN");
%>
<TABLE width="100%" cellpadding=4>
<% ReportToolbox.printPageHeader(is, Helper.htmlEncode(db.getProperty("MODALITY", ""))); %>
</TABLE>
<H3><%= Helper.htmlEncode(pn.displayOrdinaryText(db.getProperty("PNAME"))) %> &nbsp; <%= Helper.htmlEncode(db.getProperty("STYDESCR", "")) %></H3>
<% if (error != null) { %><P><FONT color="#ff0000"><%= Helper.htmlEncode(error) %></FONT></P><% } %>
<% if ("true".equals(is.sessionVariables.getProperty("RemoteWarning"))) { %><P>The study belongs to another server; the report was saved here.</P><% } %>
<% if (bEdit) { %>
<FORM action="reportview.jsp" method=post name="saveForm">
<%= ReportToolbox.getCommonHidden(is, "", "Save") %>
<INPUT type="hidden" name="cChangeID" value="<%= System.currentTimeMillis() + "." + Helper.getCounter() %>">
<TABLE width="90%" border=1 cellspacing=0 cellpadding=4>
<%	int n = ints.size();
	for (int i = 0; i <= n; i++) {
		Properties ip = i < n ? (Properties) ints.get(i) : newInt;
		String p = "int" + i + "_";
		String status = ip.getProperty("statid", "CREATED");
		if (status.length() > 0 && Character.isDigit(status.charAt(0))) status = si.getStatusFromPBStatus(status); %>
<TR><TD bgcolor="<%= ReportToolbox.colEditLeftBg %>"><%= i < n ? "Interpretation " + (i + 1) : "New " + (n == 0 ? "report" : "addendum") %></TD>
<TD>
<% if (i < n) { %>
<INPUT type="hidden" name="<%= p %>sopiuid" value="<%= Helper.htmlEncode(ip.getProperty("sopiuid")) %>">
<INPUT type="hidden" name="<%= p %>statid_orig" value="<%= pbStatus(ip.getProperty("statid")) %>">
<% } else { %>
<INPUT type="hidden" name="<%= p %>isNew" value="true">
<% } %>
<INPUT type="hidden" name="<%= p %>typeid" value="<%= Helper.htmlEncode(ip.getProperty("typeid", n == 0 ? "REPORT" : "ADDENDUM")) %>">
<%= statusSelect(p + "statid", pbStatus(status)) %><BR>
<TEXTAREA name="<%= p %>text" cols=80 rows=8><%= Helper.htmlEncode(ip.getProperty("text", "")) %></TEXTAREA>
</TD></TR>
<% } %>
<TR><TD bgcolor="<%= ReportToolbox.colEditLeftBg %>">Impression</TD>
<TD><TEXTAREA name="impression" cols=80 rows=3><%= Helper.htmlEncode(header.getProperty("impression", "")) %></TEXTAREA></TD></TR>
<TR><TD colspan=2 align=center><INPUT type="submit" value="Save">
<A href="reportview.jsp?<%= Helper.htmlEncode(is.sessionVariables.getProperty("urlParam")) %>">Cancel</A></TD></TR>
</TABLE>
</FORM>
<% } else { %>
<FORM action="reportview.jsp" method=post name="editForm"><%= ReportToolbox.getCommonHidden(is, "", null) %></FORM>
<TABLE width="90%" border=1 cellspacing=0 cellpadding=4>
<%	if (ints.size() == 0) { %><TR><TD>No report.</TD></TR><% }
	for (int i = 0; i < ints.size(); i++) {
		Properties ip = (Properties) ints.get(i);
		boolean approved = ReportToolbox.processInterpretation(is, ip);
		String author = ip.getProperty("author");
		try { author = pn.displayOrdinaryText(Helper.getUserName(author)); } catch (Throwable t) {} %>
<TR bgcolor="<%= ReportToolbox.colMessageWindowBg %>"><TD>
<B><%= Helper.htmlEncode(si.displayText(ip.getProperty("statid"))) %></B>
<%= Helper.htmlEncode(ip.getProperty("typeid", "")) %> by <%= Helper.htmlEncode(author) %>,
<%= Helper.htmlEncode(IMType.getTypeFor("DA").display(ip.getProperty("recdate")) + " " + IMType.getTypeFor("TM").display(ip.getProperty("rectime"))) %>
<% if (ip.getProperty("approver") != null) { %>, approved by <%= Helper.htmlEncode(pn.displayOrdinaryText(ip.getProperty("approver"))) %><% } %>
<% if (!approved && "true".equals(is.sessionVariables.getProperty("bApproveRight"))) { %>
<FORM action="reportview.jsp" method=post name="approveForm<%= i %>" style="display:inline">
<%= ReportToolbox.getCommonHidden(is, "", null) %>
<INPUT type="hidden" name="int0_sopiuid" value="<%= Helper.htmlEncode(ip.getProperty("sopiuid")) %>">
<INPUT type="hidden" name="int0_typeid" value="<%= Helper.htmlEncode(ip.getProperty("typeid")) %>">
<INPUT type="hidden" name="int0_statid" value="100">
<A href="javascript:doSubmit(self.document.approveForm<%= i %>,'Approve')">Approve</A>
</FORM>
<% } %>
</TD></TR>
<TR><TD bgcolor="<%= ReportToolbox.colTextViewBg %>"><%= Helper.htmlEncode(ip.getProperty("text", ""), false, true) %></TD></TR>
<% }
	if (header.getProperty("impression") != null) { %>
<TR><TD><B>Impression:</B> <%= Helper.htmlEncode(header.getProperty("impression"), false, true) %></TD></TR>
<% }
	String pics = is.sessionVariables.getProperty("pics");
	if (pics != null) { %>
<TR><TD><% StringTokenizer st = new StringTokenizer(pics, "\n"); while (st.hasMoreTokens()) { %><IMG src="<%= Helper.htmlEncode(st.nextToken()) %>"> <% } %></TD></TR>
<% } %>
</TABLE>
<% } %>
</center></BODY></HTML>
