<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="mellevex.imsession.*, mellevex.util.*" %>
<%-- System messages: list, new, edit and save, view, rename and delete (cOp, cMessage, cNewName). --%>
<% IMSession is = new IMSession(request, response, out); %>
<HTML><HEAD><TITLE>System messages</TITLE><script src="/main/im.js"></script></HEAD>
<BODY>
<%
if (is.regRights.indexOf('A') == -1 && is.regRights.indexOf('@') == -1) {
	out.println("<H3>No administration rights.</H3></BODY></HTML>");
	return;
}
String op = request.getParameter("cOp");
String name = request.getParameter("cMessage");
String message = null;
IMMessage msg = new IMMessage();
if ("Save".equals(op)) {
	String newName = request.getParameter(IMMessage.MESSAGENAME);
	if ("true".equals(request.getParameter("cNew")) && (newName == null || newName.length() == 0
			|| !IMMessage.isMessageNameValid(newName) || IMMessage.exists(newName))) {
		message = "The message name is invalid or already used.";
		op = "New";
	} else {
		msg.parseEditResult(is.imRequest);
		msg.save();
		message = "Saved " + newName + ".";
	}
} else if ("Rename".equals(op)) {
	String newName = request.getParameter("cNewName");
	if (newName == null || newName.length() == 0 || !IMMessage.isMessageNameValid(newName) || IMMessage.exists(newName))
		message = "The new name is invalid or already used.";
	else IMMessage.rename(name, newName);
} else if ("Delete".equals(op)) {
	IMMessage.delete(name);
}
if (message != null) out.println("<P><FONT color=\"#ff0000\">" + Helper.htmlEncode(message) + "</FONT></P>");
if ("New".equals(op) || "Edit".equals(op)) {
	if ("Edit".equals(op)) msg.load(name);
%>
<FORM method=post action="messages.jsp">
<INPUT type=hidden name="cOp" value="Save">
<% if ("New".equals(op)) { %><INPUT type=hidden name="cNew" value="true"><% } %>
<%= msg.getEditForm(is, "New".equals(op) ? is.regID : null) %>
</FORM>
<% } else if ("View".equals(op)) {
	msg.load(name);
	out.println(msg.generateQuickView(is));
} else {
	String[] files = IMMessage.listMessageFiles();
%>
<H3>System messages</H3>
<TABLE border=1 cellspacing=0 cellpadding=3>
<% for (int i = 0; files != null && i < files.length; i++) {
	String n = files[i].substring(0, files[i].length() - 4);
	String enc = Helper.URLEncode(n); %>
<TR><TD><%= Helper.htmlEncode(n) %></TD>
<TD><A href="messages.jsp?cOp=View&cMessage=<%= enc %>">View</A> <A href="messages.jsp?cOp=Edit&cMessage=<%= enc %>">Edit</A>
<A href="messages.jsp?cOp=Delete&cMessage=<%= enc %>">Delete</A>
<FORM method=post action="messages.jsp" style="display:inline"><INPUT type=hidden name="cOp" value="Rename">
<INPUT type=hidden name="cMessage" value="<%= Helper.htmlEncode(n) %>"><INPUT type=text name="cNewName" size=12><INPUT type=submit value="Rename"></FORM></TD></TR>
<% } %>
</TABLE>
<P><A href="messages.jsp?cOp=New">New message</A></P>
<% } %>
</BODY></HTML>
