<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.IOException, mellevex.exception.*, mellevex.imsession.*, mellevex.jsputil.DicomSrvToolbox, mellevex.util.*" %>
<%-- The server settings: every settings form, each Change saved where its reader reads it. --%>
<%! static String val(HttpServletRequest request, String name) {
	String v = request.getParameter(name);
	return v == null ? "" : v;
} %>
<% IMSession is = new IMSession(request, response, out); %>
<HTML><HEAD><TITLE>Server settings</TITLE><script src="/main/im.js"></script></HEAD>
<BODY>
<%
if (is.regRights.indexOf('A') == -1 && is.regRights.indexOf('@') == -1) {
	out.println("<H3>No administration rights.</H3></BODY></HTML>");
	return;
}
String message = null;
try {
	String p_op = request.getParameter("p_op");
	if ("Save and restart".equals(p_op)) {
		DicomSrvToolbox.saveConfQR(request.getParameter("cbQRcaseMode") == null, request.getParameter("cbQRemptyMatching") != null,
			request.getParameter("port"), request.getParameter("portTLS"), request.getParameter("ts"), request.getParameter("pdu"),
			request.getParameter("ae"), request.getParameter("arch"), request.getParameter("recvto"), request.getParameter("sendto"));
		DicomSrvToolbox.restart("dicom");
	}
	if ("SaveHL7".equals(request.getParameter("p_op_s")))
		DicomSrvToolbox.saveHL7Config(request.getParameter("hl7Toggle"), request.getParameter("hl7Port"),
			request.getParameter("hl7AppID"), request.getParameter("hl7FacID"));
	if (request.getParameter("r_op") != null)
		DicomSrvToolbox.saveDailyRec(request.getParameter("final"), request.getParameter("study"),
			request.getParameter("order"), request.getParameter("limit"));
	if (request.getParameter("i_op") != null) DicomSrvToolbox.saveInstitution(request.getParameter("institution"));
	if (request.getParameter("p_op_c") != null) {
		DicomSrvToolbox.saveSecurityRec(request.getParameter("vSecure"), request.getParameter("vTimeout"));
		IMEnv.readSecProp();
	}
	if (request.getParameter("pt_op") != null) IMProperties.setValueInFile(IMEnv.GUI_CONF, "ProductName", request.getParameter("productType"));
	if (request.getParameter("cp_op") != null)
		IMProperties.setValueInFile(IMEnv.GUI_CONF, "ChangedPresentation", request.getParameter("changedIndicationMode"));
	if (request.getParameter("nd_op") != null) {
		IMProperties.setValueInFile(IMEnv.GUI_CONF, "NormalityLabel", request.getParameter("nameOfNormality"));
		IMProperties.setValueInFile(IMEnv.GUI_CONF, "ShowNormality", String.valueOf(request.getParameter("showNormality") != null));
		IMProperties.setValueInFile(IMEnv.GUI_CONF, "NormalByDefault", String.valueOf(request.getParameter("normalByDefault") != null));
	}
	// the box reads "enable local-only priors", the setting suppresses them
	if (request.getParameter("slo_op") != null)
		IMProperties.setValueInFile(IMEnv.GUI_CONF, "SuppressLocalOnly", String.valueOf(request.getParameter("suppressLocalOnly") == null));
	if (request.getParameter("s_op") != null)
		DicomSrvToolbox.saveSystemRec(request.getParameter("lTimeout"), request.getParameter("curlTimeout"));
	if (request.getParameter("ip_op") != null) DicomSrvToolbox.saveLocalIPsCfg(request.getParameter("localIPs"));
	if (request.getParameter("e_op") != null)
		DicomSrvToolbox.saveEditCfg(request.getParameter("editMode"), request.getParameter("correctionMode"));
	if ("true".equals(request.getParameter("cNameFormat"))) {
		String[] names = { "ListNameFormat", "DefaultNameFormat" };
		for (int f = 0; f < 2; f++) {
			StringBuffer format = new StringBuffer();
			for (int i = 0; i < 10; i++) format.append(val(request, "ld".charAt(f) + "part" + i));
			IMProperties.setValueInFile(IMEnv.GUI_CONF, names[f], format.toString());
		}
		IMProperties.setValueInFile(IMEnv.GUI_CONF, "UsePersonNameFilter", String.valueOf(request.getParameter("cUsePersonNameFilter") != null));
	}
	if ("Format".equals(p_op)) {
		// the tags as their texts (Y: YYYY, y: yy, M: MMM, m: mm, d: dd), with the separators between
		java.util.Properties tags = new java.util.Properties();
		tags.setProperty("Y", "YYYY"); tags.setProperty("y", "yy"); tags.setProperty("M", "MMM"); tags.setProperty("m", "mm"); tags.setProperty("d", "dd");
		String[] parts = { "dateTag0", "dateSep1", "dateTag2", "dateSep3", "dateTag4" };
		StringBuffer format = new StringBuffer();
		for (int i = 0; i < 5; i++) {
			String v = val(request, parts[i]);
			format.append(i % 2 == 0 ? tags.getProperty(v, "") : v);
		}
		Helper.writeTextFile(IMEnv.getEnv("CONF") + "/dateformat.cfg", format.toString());
		Helper.writeTextFile(IMEnv.getEnv("CONF") + "/timeformat.cfg", val(request, "timeTag"));
	}
	if (request.getParameter("site_op") != null) DicomSrvToolbox.saveSiteCfg(is);
} catch (IMGeneralException e) {
	message = e.getTitle() + ": " + e.getMessage();
} catch (IMException e) {
	message = "The timeouts must be numbers, 0 or more.";
} catch (NumberFormatException e) {
	message = "The timeouts must be numbers, 0 or more.";
} catch (IOException e) {
	message = e.getMessage();
}
if (message != null) out.println("<P><FONT color=\"#ff0000\">" + Helper.htmlEncode(message) + "</FONT></P>");
out.println(DicomSrvToolbox.getDICOMOptionsForm(is));
out.println(DicomSrvToolbox.getHL7OptionsForm(is));
out.println(DicomSrvToolbox.getRegularTasksForm(is));
out.println(DicomSrvToolbox.getInstitutionInfoForm(is));
out.println(DicomSrvToolbox.getFilteredListSettingsForm(is));
out.println(DicomSrvToolbox.getSecurityOptionsForm(is));
out.println(DicomSrvToolbox.getProductTypeForm(is));
out.println(DicomSrvToolbox.getChangedPresentationForm(is));
out.println(DicomSrvToolbox.getNormalitySettingsForm(is));
out.println(DicomSrvToolbox.getSuppressLocalOnlyForm(is));
out.println(DicomSrvToolbox.getTimerSettingsForm(is));
out.println(DicomSrvToolbox.getLocalIPsForm(is));
out.println(DicomSrvToolbox.getEditMergeOptionsForm(is));
out.println(DicomSrvToolbox.getNameFormattingForm(is));
out.println(DicomSrvToolbox.getDateFormattingForm(is));
out.println(DicomSrvToolbox.getCurrentDateForm(is));
out.println(DicomSrvToolbox.getSiteSettingsForm(is));
%>
</BODY></HTML>
