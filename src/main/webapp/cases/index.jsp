<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.util.Properties, mellevex.imsession.*, mellevex.imtables.*, mellevex.tables.*, mellevex.types.enumeration.IMTypeSTAT, mellevex.types.IMType, mellevex.util.*" %>
<%-- The worklist: the system messages for this user, then one row per study. --%>
<% IMSession is = new IMSession(request, response, out); %>
<HTML><HEAD><TITLE>Worklist</TITLE><script src="/main/im.js"></script></HEAD>
<BODY>
<% if (is.regID.length() == 0) { %>
<H3>No session: pass a session id (cookie sessionid or parameter cSessionID).</H3>
<% } else {
	String[] files = IMMessage.listMessageFiles();
	for (int i = 0; files != null && i < files.length; i++) {
		IMMessage message = new IMMessage();
		message.loadFile(files[i]);
		if (message.shouldShow(is.regID, is.regGroup)) out.println(message.getMessageHTML(is));
	}
	TableDescriptor table = new TableDescriptor(new TableProperties(), new WorklistTableParams(request.getParameter("cFolder")));
	Properties formatMap = new Properties();
	formatMap.setProperty("Rights", is.regRights);
	IMTypeSTAT status = (IMTypeSTAT) IMType.getTypeFor("STAT");
	// the highest status the user's rights may set (inputSTAT.conf)
	int maxStat = 20;
	String[] limits = { IMEnv.getEnv("CONF") + "/inputSTAT.conf", IMEnv.getEnv("CASES_HOME") + "/cfg/inputSTAT.conf" };
	for (int k = 0; k < is.regRights.length(); k++)
		try { maxStat = Math.max(maxStat, Integer.parseInt(IMEnv.getConfigProperty(limits, "rights_" + is.regRights.charAt(k)))); } catch (Throwable t) {}
	WorklistResult worklist = new WorklistResult();
%>
<H3>Worklist</H3>
<TABLE border=1 cellspacing=0 cellpadding=3>
<TR><TH>Patient</TH><TH>Status</TH><TH>Actions</TH></TR>
<% while (worklist.next()) { %>
<TR><TD><%= Helper.htmlEncode(table.getFieldManager().displayText(worklist.getValue("PANM"), "PANM", worklist, null)) %></TD>
<TD><%= status.displayField(worklist.getValue("STAT"), "STAT", worklist, formatMap, is) %></TD>
<% new ComboAction(table, null, is.regRights, maxStat).printTD(is, worklist); %></TR>
<% } %>
</TABLE>
<% } %>
</BODY></HTML>
