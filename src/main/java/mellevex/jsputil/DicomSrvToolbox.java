/*
 * Renders the HTML pieces of a server administration page and saves that page's settings into
 * configuration files. The get...Form, status and usage methods gather values from IMEnv-resolved
 * files, session variables, ConfigQR and shell commands, then return tables or forms as strings.
 * Most forms show editable inputs only when the session's regRights contain "@", and plain text
 * otherwise. The save... methods take already-extracted request values, check some of them, and
 * write the files those forms read. Shared static tables built in static blocks (transfer
 * syntaxes, product names, disk colors, date and time option lists, and IBSETENVPRP) are filled
 * once when the class loads and are only read afterwards.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypeni;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.ConfigQR;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;
import mellevex.util.VolumeChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * DIcom server helper class
 */
public class DicomSrvToolbox {

/** Transfer Syntaxes mapping table */
public static final Properties TRANSFER_SYNTAXES = new Properties();
static {
    // Keys are the short codes submitted by the "ts" select in getDICOMOptionsForm, and values are
    // their display labels. The read-only view looks up the stored code here and falls back to the
    // "xd" label when the code is not a key.
    TRANSFER_SYNTAXES.setProperty("xd", "SCU Defined");
    TRANSFER_SYNTAXES.setProperty("xb", "Prefer Big Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xe", "Prefer Little Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xi", "Prefer Little Endian Implicit VR");
    TRANSFER_SYNTAXES.setProperty("xB", "Only Big Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xE", "Only Little Endian Explicit VR");
    TRANSFER_SYNTAXES.setProperty("xI", "Only Little Endian Implicit VR");
}// static

/**
 * PRODUCT_NAMES fixes the order of the options in getProductTypeForm. SHORT_PRODUCT_NAMES maps
 * each full name to its short form for getShortProductType.
 */
public static final String NAME_CLASSIC = "eRAD PACS Classic";
public static final String NAME_ENTERPRISE = "eRAD PACS Enterprise";
public static final String NAME_PAL = "eRAD PACS PAL";
public static final String NAME_MISYS = "Misys IM";
public static final String SHORT_NAME_CLASSIC = "Classic";
public static final String SHORT_NAME_ENTERPRISE = "Enterprise";
public static final String SHORT_NAME_PAL = "PAL";
public static final String SHORT_NAME_MISYS = "Misys";
public static final List PRODUCT_NAMES = new ArrayList();
public static final Properties SHORT_PRODUCT_NAMES = new Properties();
static {
    // The insertion order here is the order in which the product options are rendered.
    PRODUCT_NAMES.add(NAME_CLASSIC);
    PRODUCT_NAMES.add(NAME_ENTERPRISE);
    PRODUCT_NAMES.add(NAME_PAL);
    PRODUCT_NAMES.add(NAME_MISYS);
    SHORT_PRODUCT_NAMES.setProperty(NAME_CLASSIC, SHORT_NAME_CLASSIC);
    SHORT_PRODUCT_NAMES.setProperty(NAME_ENTERPRISE, SHORT_NAME_ENTERPRISE);
    SHORT_PRODUCT_NAMES.setProperty(NAME_PAL, SHORT_NAME_PAL);
    SHORT_PRODUCT_NAMES.setProperty(NAME_MISYS, SHORT_NAME_MISYS);
}// static

/**
 * Maps disk-usage segment names to bar colors for diskUsageTable. Any other segment name, such as
 * "Archived Data" from getArchiveUsage, gets the fallback color passed to getProperty there.
 */
static Properties prpColor;
static {
	prpColor = new Properties();
	prpColor.setProperty("System", "#000000");
	prpColor.setProperty("Data", "#c00000");
	prpColor.setProperty("Processed", "#00c000");
	prpColor.setProperty("Cache", "#0000c0");
	prpColor.setProperty("Free", "#c0c0c0");
}//static


/**
 * Parallel arrays read by dateTagOpt: dVal[i] is the submitted option value and dText[i] is its
 * label. The empty label is paired with a single space, so the blank choice still submits a
 * non-empty value.
 */
static String[] dText;
static String[] dVal;
static{
	dText = new String[] {"", "YYYY", "yy", "MMM", "mm", "dd"};
	dVal = new String[] {" ", "Y", "y", "M", "m", "d"};
}

/**
 * Used by timeTagOpt both as option labels and, because those options have no VALUE attribute, as
 * the values the browser submits.
 */
static String[] tText;
static{
	tText = new String[] {"", "hh:mm", "hh:mm:ss"};
}

/**
 * Loaded once at class initialization in SHELL format. isServerRegistered and
 * getRegistrationStatus look up the "reginfo_retrived" path in it, so later edits to the source
 * file are not seen by this class.
 */
private static IMProperties IBSETENVPRP = new IMProperties();
static {
    // load IBSETENVPRP properties on init
    IBSETENVPRP.recRead("/etc/mellevex-base/setenv.prp", IMProperties.SHELL);
}//static

/**
 * Returns two HTML tables: a stacked bar at most 500 px wide, and a legend row for each segment
 * followed by a Total row. The bar's width is scaled by total/maxTotal so bars for several disks
 * can be compared. Example: total 200 and maxTotal 400 give ratio 0.5 and barWidth 250, and a 40%
 * segment gets 40*5*0.5 = 100 px. names, sizes and percents are parallel arrays, and sizes are
 * divided by 1024 and labelled M.
 */
public static String  diskUsageTable(String[] names, long[] sizes, long[] percents, long total, long maxTotal) throws IOException {
	StringBuffer sb = new StringBuffer();

	double ratio = (double)total / (double)maxTotal;
	long barWidth = (long)(ratio * 500d);
	sb.append("<TABLE border=0 width=500 cellpadding=0 cellspacing=0><TR><TD>\n");
	sb.append("<TABLE border=0 width=\"" + barWidth + "\" height=\"20\" cellpadding=0 cellspacing=0><TR>\n");
	for(int i = 0; i < names.length; i++){
		// Each percent point is 5 px of the full 500 px bar before the disk's own ratio is
		// applied. The cast to long truncates, so small segments can round down to 0.
		long dw = (long)(percents[i] * 5 * ratio);
		// A segment whose size is non-zero but whose percent truncated to 0 still gets a 1 px
		// sliver, so it stays visible in the bar.
		if(percents[i] == 0 && sizes[i] > 0)
			dw = 1;
		// Segments of zero or negative width are left out of the bar but still listed in the
		// legend below.
		if(dw > 0){
			sb.append("<TD bgcolor=\"" + prpColor.getProperty(names[i], "#505050") + "\" width=\"");
			sb.append(dw);
			sb.append("\"><IMG src=\"/cases/art/spacer.gif\" width=\"");
			sb.append(dw);
			sb.append("\" height=\"20\" border=none></TD>\n");
		}
	}
	sb.append("</TR></TABLE></TD></TR></TABLE><BR>");
	sb.append("<TABLE border=0 width=\"300\">\n");
	// The legend lists every segment in input order, including those with no bar slice.
	for(int i = 0; i < names.length; i++){
		sb.append("<TR><TD bgcolor=\"" + prpColor.getProperty(names[i], "#505050") + "\" width=\"20\">\n");
		sb.append("<IMG src=\"/cases/art/spacer.gif\" width=\"20\" height=\"20\" border=none></TD>\n");
		sb.append("<TD>&nbsp;&nbsp;&nbsp;" + names[i] + "</TD>\n");
		sb.append("<TD align=right> ");
		// Integer division truncates, so for example 1500 becomes 1 M.
		sb.append(sizes[i] / 1024);
		sb.append("&nbsp;M</TD>\n");
		sb.append("<TD align=right> ");
		sb.append(percents[i]);
		sb.append("&nbsp;%</TD></TR>\n");
	}
	sb.append("<TR><TD bgcolor=\"#ffffff\" width=\"20\">\n");
	sb.append("<IMG src=\"/cases/art/spacer.gif\" width=\"20\" height=\"20\" border=none></TD>\n");
	sb.append("<TD>&nbsp;&nbsp;&nbsp;Total </TD>\n");
	sb.append("<TD align=right> ");
	sb.append(total / 1024);
	sb.append("&nbsp;M</TD>\n");
	// The Total row always reads 100% and is not computed from the segment percents.
	sb.append("<TD align=right> 100&nbsp;%</TD></TR></TABLE><BR>\n");
	return sb.toString();
}

/**
 * Builds one status table row for a component. The component's ctrl script is run with "status",
 * and its output becomes the status cell. A Restart link to srvinfo.jsp with p_op=Restart and
 * p_cmp=name is added unless the status is DISABLED. The "up since" cell shows the modification
 * time of logTimeFile. link and hint are optional, and with a null link the title is plain text.
 */
public static String serverStatusRow(IMSession session, String name, String title, String link,
                                     String hint, String logTimeFile) throws IOException{
	StringBuffer sb = new StringBuffer();
	String[] cmd = new String[2];
	String[] env = new String[1];
	// The script path is HOME/component/<name>/ctrl. Only HOME is passed in the child environment.
	cmd[0] = IMEnv.getEnv("HOME")+"/component/"+name+"/ctrl";

	cmd[1] = "status";
	env[0] = "HOME=" + IMEnv.getEnv("HOME");
	
	// A null result from runCommand is turned into "" so the trim and append below do not fail.
	String status = Helper.runCommand(cmd, env);
	if(status == null)
		status = "";
		
	// null when the file does not exist, and in that case the up-since cell is left out of the
	// row.
	String upsinceFT = getPrintableFileTime(logTimeFile);
	
	sb.append("<TR><TD>");
	if(link != null){
		// hint is placed inside single quotes in a JavaScript string for the status bar text on
		// mouse-over.
		sb.append("<A HREF=\"" + link + "\"" + " onMouseOver=\"window.status='" + 
			hint + "'; return true;\">");
	}
	sb.append(title);
	if(link != null){
		sb.append("</A>");
	}
	
	sb.append(":</TD><TD>" + status + "</TD><TD>");
	// Trimming lets the match succeed when the command output ends with a newline or spaces.
	if ("DISABLED".equals(status.trim())) {
		sb.append("<font color=\"#000000\">Restart</font>");
	} else {
		// append Restart button
		sb.append("<A href=\"" +"srvinfo.jsp?p_op=Restart&p_cmp=" + name+ "\">" + 
					Button.getJsButton(session, "Restart", "") + "</A>");
	}
	sb.append("</TD>");
	if(upsinceFT != null)
		sb.append("<TD colspan=2>" + upsinceFT + "</td>");
	sb.append("</TR>\n");
	
	return sb.toString();
}

/**
 * Same row with no title link.
 */
public static String serverStatusRow(IMSession session, String name, String title, String logTimeFile) throws IOException{
	return serverStatusRow(session, name, title, null, null, logTimeFile);
}

/**
 * Returns the file's last-modified time as text, or null when the file does not exist or anything
 * throws. A null path makes the File constructor throw NullPointerException, which the catch turns
 * into null.
 */
public static String getPrintableFileTime(String lastLogTimeFile) {
    String upsinceFT = null;
    try {
        File f = new File(lastLogTimeFile);
        if(f.exists()) {
            long l = f.lastModified();
            // Uses the JVM default locale and time zone, so the "z" zone text depends on the
            // server settings.
            SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy HH:mm:ss z");
            upsinceFT = df.format(new Date(l));
        }
    } catch (Throwable e) {
    }//tend

    return upsinceFT;
}//getPrintableFileTime()

/**
 * Emits one OPTION per dVal/dText pair and marks SELECTED where v equals the value. For example, v
 * "M" selects the "MMM" option. v must not be null because equals is called on it.
 */
public static String dateTagOpt(String v){
	StringBuffer ret = new StringBuffer("\n");
	for(int i = 0; i < dVal.length; i++){
		ret.append("<OPTION VALUE=\"" + dVal[i] + "\"" + (v.equals(dVal[i])?" SELECTED":"")
			+ ">" + dText[i] + "\n");
	}
	return ret.toString();
} //dateTagOpt()

/**
 * The options carry no VALUE attribute, so the submitted value is the text itself. For example, v
 * "hh:mm" selects the second option, and v "" selects the blank one.
 */
public static String timeTagOpt(String v){
	StringBuffer ret = new StringBuffer("\n");
	for(int i = 0; i < tText.length; i++){
		ret.append("<OPTION " + (v.equals(tText[i])?" SELECTED":"")
			+ ">" + tText[i] + "\n");
	}
	return ret.toString();
} //timeTagOpt()

/**
 * Builds a single OPTION with an explicit value and marks it selected when val equals selVal. val
 * must not be null.
 */
public static String getOption(String val, String text, String selVal){
	StringBuffer ret = new StringBuffer();
	ret.append("<OPTION VALUE=\"" + val +"\"");
	if(val.equals(selVal))
		ret.append("selected");
	ret.append(">" + text + "\n");
	return ret.toString();
}

/**
 * Reads the current Q/R configuration first, so settings not passed here keep their stored values.
 * The two flags are applied without checks. The remaining setters run in order and stop at the
 * first one that returns false, and in that case nothing is written. The failure is raised as
 * IMGeneralException carrying ConfigQR's error message.
 */
public static void saveConfQR(boolean caseModeOff, boolean emptyMatching, String portTCP, String portTLS,
                              String transferSyntax, String maxPDU, String myAETitle,
                              String archiveAETitle, String defaultReceiveTimeout, String defaultSendTimeout) throws IMGeneralException {
    ConfigQR configQR = new ConfigQR();
    configQR.readConfig();

    // The argument means "case mode off", so it is inverted before it is stored.
    configQR.setCaseMode(!caseModeOff);
    configQR.setEmptyMatching(emptyMatching);
    // Because of the && chain, a rejected value stops every later setter from being called. Their
    // fields keep the values read from the config, and the config is not written at all.
    if( configQR.setPortTCP(portTCP) &&
        configQR.setPortTLS(portTLS) &&
        configQR.setTransferSyntax(transferSyntax) &&
        configQR.setMaxPDU(maxPDU) &&
        configQR.setMyAETitle(myAETitle) &&
        configQR.setArchiveAETitle(archiveAETitle) &&
        configQR.setDefaultReceiveTimeout(defaultReceiveTimeout) &&
        configQR.setDefaultSendTimeout(defaultSendTimeout)
    ) {
        configQR.writeConfig();
    }//if
    else
        throw new IMGeneralException(configQR.getErrMsg(), "imadmin/dicomsrv.jsp", "Dicom server config Error", null);
}//saveConfQR()

/**
 * Writes security.rec as shell-style assignments built only from the arguments. Example: vSecure
 * "On" and vTimeout "30" give optSecure="On" and optTimeout="30" lines. A null vSecure leaves its
 * line out. An empty or rejected timeout throws IMGeneralException before anything is written, so
 * the file keeps its old contents.
 */
public static void saveSecurityRec(String vSecure, String vTimeout) throws IMGeneralException {
	String s = "";
	if(vSecure != null){
		s += "optSecure=\"" + vSecure + "\"\n";
	}
	// The timeout must be non-empty and must pass Helper.containsOnly against the "0..9" pattern.
	// Otherwise the error below is thrown.
	if(vTimeout != null && vTimeout.length() > 0 && Helper.containsOnly(vTimeout, "0..9")){
		s += "optTimeout=\"" + vTimeout + "\"\n";
	}
    else
        throw new IMGeneralException("The timeout may contain only number.",
                "imadmin/dicomsrv.jsp",
                "Security config Error", null);
	
	// Only the text built above is passed to the writer, so keys not produced here are not carried
	// over from the old file.
	Helper.writeTextFile(IMEnv.getEnv("CONF")+"/security.rec", s);
}

/**
 * Reads HL7_VAR/server.cfg. When that yields no entries, for example because the file is missing,
 * it returns defaults in memory: HL7 off, port 7532 and blank IDs. Those defaults are not written
 * to disk.
 */
public static IMProperties readHL7Config() {
    String hl7Config = IMEnv.getEnv("HL7_VAR") + "/server.cfg";

    IMProperties prp = new IMProperties();
    prp.recRead(hl7Config);

    if(prp.isEmpty()) {
        prp.setProperty("HL7_TOGGLE", "off");
        prp.setProperty("HL7_PORT", "7532");
        prp.setProperty("HL7_APP_ID", "");
        prp.setProperty("HL7_FAC_ID", "");
    }//if

    return prp;
}//readHL7Config()

/**
 * Merges the four HL7 keys into the current settings (or the defaults) and writes server.cfg. It
 * then rebuilds the HL7 device config file: the first line is replaced with "LOCAL - - - <appID>
 * <facID>" and every following line is kept.
 */
public static void saveHL7Config(String toggle, String port, String appID, String facID) {
    String hl7Config = IMEnv.getEnv("HL7_VAR") + "/server.cfg";

    IMProperties prp = readHL7Config();
    prp.setProperty("HL7_TOGGLE", toggle);
    prp.setProperty("HL7_PORT", port);
    prp.setProperty("HL7_APP_ID", appID);
    prp.setProperty("HL7_FAC_ID", facID);

    // Written before the "-" substitution below, so server.cfg keeps empty IDs as empty strings.
    prp.recWrite(hl7Config);

    StringBuffer configBuffer = new StringBuffer();
    configBuffer.append("LOCAL - - - ");

    // An empty ID is replaced with "-" so the device line still has the same number of
    // space-separated fields.
    if ("".equals(appID))
        appID = "-";

    if ("".equals(facID))
        facID = "-";

    configBuffer.append(appID + " " + facID + "\n");

    String text = Helper.readTextFile(IMEnv.getEnv("HL7_DEVICE_CONFIG"));
    // A missing device config file is treated as a single empty line, so the result holds only the
    // new first line.
    if (text == null) {
        text =  "\n";
    }//if

    // Drops everything up to and including the first newline. Example: "old first\nrest\n" leaves
    // "rest\n". Text with no newline gives indexOf -1, and the whole text is kept.
    text = text.substring(text.indexOf('\n') + 1);
    configBuffer.append(text);

    Helper.writeTextFile(IMEnv.getEnv("HL7_DEVICE_CONFIG"), configBuffer.toString());
}//saveHL7Config()

//------------------------------------------------------------
public static IMProperties readSystemRec() {
	// Returns the contents of CONF/system.rec, which saveSystemRec and getTimerSettingsForm share.
	IMProperties prp = new IMProperties();

	prp.recRead(IMEnv.getEnv("CONF") + "/system.rec");

	return prp;
}


//------------------------------------------------------------
public static void saveSystemRec(String lTimeout, String curlTimeout) throws IMException{
	// Starts from the stored system.rec so other keys are preserved. Both values are checked
	// before anything is written, so a bad curl timeout leaves the file unchanged even though the
	// lock timeout was already set in memory.
	IMProperties prp = readSystemRec();


	// parseInt runs on the untrimmed string, so " 5" or "abc" throws an unchecked
	// NumberFormatException, while a negative number throws IMException. The stored value is the
	// trimmed text.
	if(Integer.parseInt(lTimeout) < 0) throw new IMException();
	prp.setProperty("SYSTEM_LOCK_TIMEOUT", lTimeout.trim());
	if(Integer.parseInt(curlTimeout) < 0) throw new IMException();
	prp.setProperty("CURL_TIMEOUT", curlTimeout.trim());
	// The file is written locally first, and proliferate.sh then distributes that same file.
	prp.recWrite(IMEnv.getEnv("CONF") + "/system.rec");

    // distribute system.rec with proliferate.sh
	String[] cmd = new String[3];
	String[] env = new String[1];

	// Runs DOTCOM_HOME/proliferate.sh -f <system.rec> with only HOME in its environment. Its
	// output is not checked.
	cmd[0] = IMEnv.getEnv("DOTCOM_HOME")+ "/proliferate.sh";

    cmd[1] = "-f";
	cmd[2] = IMEnv.getEnv("CONF") + "/system.rec";

	env[0] = "HOME=" + IMEnv.getEnv("HOME");

	Helper.runCommand(cmd, env);
}

public static void saveEditCfg(String editMode, String correctionMode){
    // Starts from an empty property set rather than the current edit.cfg and adds only the
    // non-null arguments. When both arguments are null, nothing is written.
    String editCfg = IMEnv.getEnv("IFACE_VAR") + "/edit.cfg";
    
    IMProperties prp = new IMProperties();
	if(editMode != null)
	    prp.setProperty("EditMode", editMode);
	if(correctionMode != null)
	    prp.setProperty("CorrectionMode", correctionMode);
	if(!prp.isEmpty())
        prp.recWrite(editCfg);
}//saveEditCfg()

public static void saveDailyRec(String purgeFinal, String purgeStudy, String purgeOrder, String purgeLimit) {
	// Builds daily.rec from the non-blank arguments, trimmed and quoted, for example
	// PurgeStudy="30". Null or blank arguments are left out. When all four are blank, an empty
	// string is written.
	String s = "";
	if ((null != purgeFinal) && (0 < purgeFinal.trim().length()))
		s += "PurgeFinal=\"" + purgeFinal.trim() + "\"\n";
	if ((null != purgeStudy) && (0 < purgeStudy.trim().length()))
		s += "PurgeStudy=\"" + purgeStudy.trim() + "\"\n";
	if ((null != purgeOrder) && (0 < purgeOrder.trim().length()))
		s += "PurgeOrder=\"" + purgeOrder.trim() + "\"\n";
	if ((null != purgeLimit) && (0 < purgeLimit.trim().length()))
		s += "PurgeLimit=\"" + purgeLimit.trim() + "\"\n";

	// Only the keys built above are passed to the writer. getRegularTasksForm reads these same
	// four keys back.
	Helper.writeTextFile(IMEnv.getEnv("CONF") + "/daily.rec", s);
}


//------------------------------------------------------------
public static void saveLimitConf(String safetyNum, String minimalNum) throws IMException{
	// Starts from the stored limit.conf. Both arguments are parsed before any key is set, so a
	// non-numeric value throws IMException and nothing is written.
	IMProperties prp = new IMProperties();
	prp.recRead(IMEnv.getEnv("CONF") + "/limit.conf");

	int num1 = 2;
	int num2 = 2;
	
	try{
		num1 = Integer.parseInt(safetyNum);
	}catch(Throwable ex){
		throw new IMException();
	}
	
	try{
		num2 = Integer.parseInt(minimalNum);
	}catch(Throwable ex){
		throw new IMException();
	}

	// A zero or negative value leaves that key as it was read from the file. The file is still
	// rewritten.
	if(num1 > 0)
		prp.setProperty("SAFETY_FREE_LIMIT", String.valueOf(num1));
	if(num2 > 0)
		prp.setProperty("MINIMAL_CACHE_SIZE", String.valueOf(num2));
	
	prp.recWrite(IMEnv.getEnv("CONF") + "/limit.conf");
}


//------------------------------------------------------------
public static void saveInstitution(String s) {
	// Writes the text exactly as given. getInstitutionInfoForm reads this file back.
	Helper.writeTextFile(IMEnv.getEnv("CONF") + "/institution", s);
}


//------------------------------------------------------------
public static void saveLocalIPsCfg(String s) {
	// Writes the text exactly as given. getLocalIPsForm reads this file back.
	Helper.writeTextFile(IMEnv.getEnv("CONF") + "/localIPs.cfg", s);
}


//------------------------------------------------------------
public static void restart(String compName) throws IOException{
	// Stops a component with its ctrl script, waits 2 seconds, then starts it again. The name is
	// checked first, so the script path cannot leave HOME/component.
	String cmd[] = new String[2];
	String env[] = new String[1];
	String home = IMEnv.getEnv("HOME");

	env[0] = "HOME=" + home;

	// Must run before cmd[0] is built, so a name such as "../x" is rejected before any command
	// runs.
	checkComponentName(home + "/component", compName);
	cmd[0] = home + "/component/"+compName+"/ctrl";

	cmd[1] = "stop";
	Helper.runCommand(cmd, env);
	try{
		// Gives the stop a fixed pause before the start. If the sleep is interrupted, the start
		// simply happens sooner.
		Thread.sleep(2000);
	}catch(InterruptedException ex){
	}
	cmd[1] = "start";
	// The start is launched with Runtime.exec and not waited for, so this method returns while the
	// component may still be starting. Its output is not read.
	Runtime.getRuntime().exec(cmd, env);
}

/**
 * Rejects null or empty names, and any name that after normalization is not strictly below the
 * base directory. Example with base /h/component: "dicom" resolves to /h/component/dicom and is
 * accepted. "../etc" becomes /h/etc and "." becomes the base itself, and both throw.
 * Path.startsWith compares whole elements, so "../componentX" (which becomes /h/componentX) is
 * also rejected.
 */
private static void checkComponentName(String componentBase, String compName) throws IOException {
	if(compName == null || compName.length() == 0)
		throw new IOException("Invalid component name");
	Path base = Paths.get(componentBase).normalize();
	Path dir = base.resolve(compName).normalize();
	if(!dir.startsWith(base) || dir.equals(base))
		throw new IOException("Invalid component name: " + compName);
}


//------------------------------------------------------------
public static String getServerStatus(IMSession session) throws IOException{
	// The heading uses the configured ProductName, with the same default as getProductType. The
	// up-since line uses the modification time of RUN/medsrv.run. It then adds status rows for the
	// dicom, hl7 and taskd components, each timed from its own PID file. Only the taskd row links
	// to taskd.jsp.
	StringBuffer sb = new StringBuffer("&nbsp;<H3>" + 
											IMEnv.getConfigProperty(IMEnv.GUI_CONF, "ProductName",
														   "eRAD PACS Classic") + " Server status:</H3>");
	String upsinceFT = getPrintableFileTime(IMEnv.getEnv("RUN")+"/medsrv.run");
	if(upsinceFT != null)
		sb.append("<H4>The server is up since: " + upsinceFT + "</H4>");
	sb.append("<TABLE bgcolor=\"#E0E0E0\">");
	sb.append(serverStatusRow(session, "dicom", "Dicom storage server", IMEnv.getEnv("DICOM_PID")));
	sb.append(serverStatusRow(session, "hl7", "HL7 message server", IMEnv.getEnv("HL7_PID")));
	sb.append(serverStatusRow(session, "taskd", "Task Queue server", "taskd.jsp", 
										"Show queues", IMEnv.getEnv("TASKD_HOME") + "/taskd.pid"));
	sb.append("</TABLE>");
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getDiskUsage() {
    // The presence of this marker file means a disk recalculation is running. In that case the
    // update links are replaced by a notice.
    File diskCheckFile = new File(IMEnv.getEnv("VAR") + "/diskCheckSpaceInProgress");
	IMProperties prp = new IMProperties();
	prp.recRead(IMEnv.getEnv("VAR") + "/disk_info");
	// The heading time is the modification time of disk_info itself.
	String upsinceFT = getPrintableFileTime(IMEnv.getEnv("VAR") + "/disk_info");
	StringBuffer sb = new StringBuffer("&nbsp;");
	sb.append("<H3>Disk Usage " + (upsinceFT==null?"":"<font size=+0>(" + upsinceFT + ")</font>") + ":");
	if(diskCheckFile.exists()) {
        sb.append("<font size=-1 color=brown><BR>(recalculation in progress)</font>");
	} else {
        sb.append("<font size=-1><BR><BR>"+
	        "<a href='srvinfo.jsp?d_op=updateDU'>Update disk usage information</a><BR>"+
	        "<a href='srvinfo.jsp?d_op=updateAndClean'>Update disk usage information and clean unnecessary data</a></font>");
	}//else
	sb.append("</H3>");

	try{
		// Each area has <AREA>_TOTAL, _FREE, _ACTUAL_USED and _FS keys in disk_info. Areas with
		// the same FS value are grouped as one disk, and the first area seen on that disk supplies
		// its TOTAL and FREE. Example: DATA_FS and PROCESSED_FS equal and CACHE_FS different give
		// two disks, the first holding Data and Processed. maxTotal becomes the largest disk
		// total, so each bar is scaled against the biggest disk.
		String[] names = new String[]{"Data", "Processed", "Cache"};
		String[] fss = new String[names.length];
		Hashtable ht = new Hashtable();
		int numfs = 0;
		long maxTotal = 0;
		for(int i = 0; i < names.length; i++){
			fss[i] = null;
		}
		for(int i = 0; i < names.length; i++){
			String pfx = names[i].toUpperCase() + "_";
			// Missing keys default to "0", while a non-numeric value throws NumberFormatException,
			// which the outer catch handles.
			Long total = new Long(prp.getProperty(pfx + "TOTAL", "0"));
			Long free = new Long(prp.getProperty(pfx + "FREE", "0"));
			Long used = new Long(prp.getProperty(pfx + "ACTUAL_USED", "0"));
			String fs = prp.getProperty(pfx + "FS", "");
				
			// fss keeps the file systems in first-seen order, so disks are numbered in the order
			// of Data, Processed and Cache.
			Hashtable h = (Hashtable)ht.get(fs);
			if(h == null){
				fss[numfs++] = fs;
				h = new Hashtable();
				ht.put(fs, h);
				h.put("TOTAL", total);
				h.put("FREE", free);
				if(total > maxTotal)
					maxTotal = total;
			}
			// Each area's used size is stored under its own key in its disk's table, and the loop
			// below looks it up there.
			h.put(pfx + "SIZE", used);
		}
		for(int i = 0; i < numfs; i++){
			Hashtable h = (Hashtable)ht.get(fss[i]);
			long total = ((Long)h.get("TOTAL")).longValue();
			long free = ((Long)h.get("FREE")).longValue();
			// Integer percent that truncates. Example: total 1000 and free 333 give 33. A total of
			// 0, which happens when disk_info has no entries, throws ArithmeticException here, and
			// the outer catch shows "No Info Available".
			long freePercent = free * 100 / total;
			String[] names2 = new String[names.length];
			long[] sizes2 = new long[names.length];
			long[] percents2 = new long[names.length];
			int num2 = 0;
			long sumSize = 0;
			long sumPercent = 0;
			// Only areas stored on this disk have a SIZE entry in h, so areas on other disks are
			// skipped.
			for(int j = 0; j < names.length; j++){
				Long 
					size = (Long)h.get(names[j].toUpperCase() + "_SIZE");
				if(size != null){
					names2[num2] = names[j];
					sizes2[num2] = size.longValue();
					percents2[num2] = sizes2[num2] * 100 / total;
					sumSize += sizes2[num2];
					sumPercent += percents2[num2];
					num2++;
				}
			}
			
			// "System" goes first, then the data parts, then "Free"
			long systemSize = total - free - sumSize;
			// System is whatever is not free and not one of the listed areas. Its percent is taken
			// as the remainder, so the percents always add up to 100 despite truncation. Example:
			// total 1000, free 333 (33%), Data 250 (25%) and Processed 125 (12%) give systemSize
			// 292 but systemPercent 100-33-25-12 = 30.
			long systemPercent = 100 - freePercent - sumPercent;
			// Room for the listed areas plus the System and Free entries.
			int num3 = num2 + 2;
			String[] names3 = new String[num3];
			long[] sizes3 = new long[num3];
			long[] percents3 = new long[num3];
			names3[0] = "System";
			sizes3[0] = systemSize;
			percents3[0] = systemPercent;
			for(int j = 0; j < num2; j++){
				names3[j + 1] = names2[j];
				sizes3[j + 1] = sizes2[j];
				percents3[j + 1] = percents2[j];
			}
			names3[num2 + 1] = "Free";
			sizes3[num2 + 1] = free;
			percents3[num2 + 1] = freePercent;
			
			// A disk label is added only when there is more than one disk. It is the text after
			// the last '/' of the FS value, so "/dev/sdb1" becomes "sdb1".
			if(numfs > 1){
				String udsk = fss[i];
				int dd = udsk.lastIndexOf('/');
				if(dd == -1)
					udsk = fss[i];
				else
					udsk = udsk.substring(dd+1);
				sb.append("<h4>Disk "+(i+1)+" (" + udsk+")</h4>");
			}
			sb.append(diskUsageTable(names3, sizes3, percents3, total, maxTotal));
		}
	}catch(Throwable ex){
		sb.append("<font color=red><h3>No Info Available</font>");
	}
	return sb.toString();
}


//------------------------------------------------------------
public static String getDiskLimitForm(IMSession session) {
	// Seeds the limits from the environment and then reads limit.conf into the same object. A
	// failure while seeding is ignored, and if it happens at the first call, the second is
	// skipped. When no value is found, the defaults 10 and 15 are used.
	IMProperties prp = new IMProperties();
	try {
		prp.setProperty("SAFETY_FREE_LIMIT", IMEnv.getEnv("SAFETY_FREE_LIMIT"));
		prp.setProperty("MINIMAL_CACHE_SIZE", IMEnv.getEnv("MINIMAL_CACHE_SIZE"));
	} catch (Throwable t) {}
	prp.recRead(IMEnv.getEnv("CONF") + "/limit.conf");

	String safetyFreeLimit = prp.getProperty("SAFETY_FREE_LIMIT");
	String minimalCache = prp.getProperty("MINIMAL_CACHE_SIZE");
	
	if(safetyFreeLimit == null) safetyFreeLimit = "10";
	if(minimalCache == null) minimalCache = "15";

	// Users whose regRights contain "@" get a POST form with inputs. Everyone else sees the values
	// as text.
	boolean isSupport = (session.regRights.indexOf("@") > -1);

	StringBuffer sb = new StringBuffer("&nbsp;");
	sb.append("<H3>Disk Limit Settings</H3>" + (isSupport ? "<FORM METHOD=POST>" : "") + "\n");
	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	// The freelimit and mincache inputs allow at most two characters. saveLimitConf receives
	// values of this size.
	sb.append("<TD>Safety free limit:</TD><TD>" + (isSupport ? 
			("<INPUT TYPE=\"TEXT\" NAME=\"freelimit\" VALUE=\"" + safetyFreeLimit + "\" SIZE=2 MAXLENGTH=2>") : safetyFreeLimit) + " %</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Minimal cache size:</TD><TD>" + (isSupport ? 
			("<INPUT TYPE=\"TEXT\" NAME=\"mincache\" VALUE=\"" + minimalCache + "\" SIZE=2 MAXLENGTH=2>") : minimalCache) + " %</TD>\n");
	sb.append("</TR>\n");
	if(isSupport){
		sb.append("<TR bgcolor=\"#E0E0E0\">\n");
		sb.append("<TD>&nbsp;</TD>\n");
		sb.append("<TD>\n");
		// The submit button is produced on the page by the script function getInputButton with the
		// d_op and Change arguments.
		sb.append("<script language=\"JavaScript\">getInputButton(\"Change\", \"d_op\", \"Change\");</script>\n");
		sb.append("</TD>\n");
		sb.append("</TR>\n");
	}
	sb.append("</TABLE>\n");
	if(isSupport){
		sb.append("</FORM>\n");
	}
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getArchiveUsage() throws IOException{
	// Returns "" unless archive.cfg has Archive=yes. Otherwise it runs "df -P -k" on
	// ARCHIVE_DIR/MountPoint and reads the single data line. Example: "/dev/sdc1 1000 250 750 25%
	// /mnt" gives total 1000, used 250, avail 750 and percents {25, 75}.
	IMProperties prp = new IMProperties();
	prp.recRead(IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg");
	if(!"yes".equals(prp.getProperty("Archive", "no")))
		return "";
	StringBuffer sb = new StringBuffer("&nbsp;");
	sb.append("<H3>Archive Disk Usage Information</H3>");

	String mpoint = 
		IMEnv.getEnv("ARCHIVE_DIR") + "/" + prp.getProperty("MountPoint", "");

	String res = Helper.runCommand(new String[] {"df", "-P", "-k", mpoint}, null);

	// The first line is the df header. If df prints fewer than two lines, nextToken throws
	// NoSuchElementException out of this method.
	StringTokenizer st = new StringTokenizer(res, "\n");
	st.nextToken(); // this is header: Filesystem 1024-blocks   Used      ...
	String s = st.nextToken();

	st = new StringTokenizer(s);
	st.nextToken(); // filesystem

	long total = Long.parseLong(st.nextToken());
	long used = Long.parseLong(st.nextToken());
	long avail = Long.parseLong(st.nextToken());
	String capacity = st.nextToken();

	// Removes the trailing '%' from the capacity column, so "25%" becomes "25".
	String capPercent = capacity.substring(0, capacity.length() - 1);

	// The free percent is taken as the remainder of df's capacity. Sizes are in KB because of -k,
	// and diskUsageTable divides them by 1024.
	long[] percents2 = new long[] {Long.parseLong(capPercent), 100 - Long.parseLong(capPercent)};
	long[] sizes2 = new long[] {used, avail};

	// total is passed as both total and maxTotal, so the archive bar always spans the full 500 px.
	sb.append(diskUsageTable(new String[] {"Archived Data", "Free"}, sizes2, percents2, total, total));

	return sb.toString();
}//getArchiveUsage()

    /**
     * Builds the table with the predicted annual study count and study size.
     */
    public static String getVolumeInformation() throws IOException{
        // Both figures come from VolumeChecker. The size is passed as text through the "SSIZ"
        // type's displayFieldText for display.
        StringBuffer sb = new StringBuffer("&nbsp;<H3>Volume Information</H3>");

        sb.append("<TABLE bgcolor=\"#E0E0E0\" width=40%>\n");
        sb.append("<TR><TD align=center><nobr>Predicted annual study count:</nobr></td>\n");
        sb.append("<td>" + VolumeChecker.predictAnnualCount() + "</td></tr>\n");
        sb.append("<TR><TD align=center><nobr>Predicted annual study size:</nobr></td>\n");
        sb.append("<td>" + IMType.getTypeFor("SSIZ").displayFieldText
            ( "" + VolumeChecker.predictAnnualVolume(), null, null, null) + "</td></tr>\n");
        sb.append("</TABLE>\n");

        return sb.toString();
    }//getVolumeInformation()

//------------------------------------------------------------
public static String getLicenseInfo(IMSession session){
	// Decodes the license state from session variables. For CT, the count after an "ok" or "we"
	// prefix starts at the fourth character, after "gp" at the third, and after "over" at the
	// fifth. An "ok" count of "0" means no expiry. A null CT or "err" shows Invalid, and any other
	// prefix leaves the status text empty.
	StringBuffer sb = new StringBuffer("&nbsp;<H3>User License Information:</H3>\n");
	
	String str = "";
	String s1 = session.sessionVariables.getProperty("CT");
	if(s1 == null || "err".equals(s1)){
		str = "Invalid";
	}else{
		if(s1.startsWith("ok")){
			String s2 = s1.substring(3);
			if("0".equals(s2)){
				str = "Valid for ever";
			}else{
				str = "Valid for " + s2 + " days";
			}
		}else if(s1.startsWith("we")){
			String s2 = s1.substring(3);
			str = "Expires soon, valid only for " + s2 + " days";
		}else if(s1.startsWith("gp")){
			String s2 = s1.substring(2);
			str = "Expired " + s2 + " days ago";
		}else if(s1.startsWith("over")){
			String s2 = s1.substring(4);
			str = "Expired " + s2 + " days ago";
		}
	}

	// Unlike CT and CTStudyCount, CTUserCount and CTDeviceCount must be present in the session
	// because equals is called on them. A value of "0" means unlimited.
	s1 = session.sessionVariables.getProperty("CTUserCount");
	String str2 = "";
	if(s1.equals("0")){
		str2 = "Unlimited number of users";
	}else{
		str2 = s1 + " users";
	}
	
	String str3 = "";
	s1 = session.sessionVariables.getProperty("CTDeviceCount");
	if(s1.equals("0")){
		str3 = "Unlimited number of devices";
	}else{
		str3 = s1 + " devices";
	}
	
	String str4 = "";
	s1 = session.sessionVariables.getProperty("CTStudyCount");
	if(s1 == null || "0".equals(s1)){
		str4 = "Undefined volume of studies per year";
	}else{
		str4 = s1 + " studies/year";
	}
	
	// flags stays -1 when CTFlags is missing or not a number. Since -1 has every bit set, all
	// components then show Yes. Example: flags 5 sets bits 1 and 4, so HIS/RIS and Archive show
	// Yes and the rest No.
	int flags = -1;
	try{
		flags = Integer.parseInt(session.sessionVariables.getProperty("CTFlags"));
	}catch(Throwable ex){
	}
	
	String str5 = "Licensed Components:<BR>"
					+ "HIS/RIS: " + ((flags & 1) != 0 ? "Yes" : "No") + "<BR>"
					+ "Q/R: " + ((flags & 2) != 0 ? "Yes" : "No") + "<BR>"
					+ "Archive: " + ((flags & 4) != 0 ? "Yes" : "No") + "<BR>"
					+ "Exporting to DICOM Media: " + ((flags & 8) != 0 ? "Yes" : "No") + "<BR>"
					+ "DICOM printing: " + ((flags & 16) != 0 ? "Yes" : "No") + "<BR>";
	
	sb.append("<TABLE bgcolor=\"#E0E0E0\" width=40%>\n");
	sb.append("<TR>\n");
	sb.append("<TH>License Status</TH>\n");
	sb.append("</TR><TR>\n");
	sb.append("<TD align=center>" + str + "<BR>\n");
	sb.append(str2 + "<BR>\n");
	sb.append(str3 + "<BR>\n");
	sb.append(str4 + "<BR>\n");
	sb.append(str5 + "</TD>\n");
	sb.append("</TR>\n");
	sb.append("</TABLE>\n");

	return sb.toString();
}


    //------------------------------------------------------------
    public static String getDICOMOptionsForm(IMSession session) {
        // The IP address comes from "hostname -i" and is shown as text only. The other values are
        // read from ConfigQR. In support mode, the inputs are named port, portTLS, ae, arch, ts,
        // pdu, recvto, sendto, cbQRcaseMode and cbQRemptyMatching, and a hidden p_op of "Save and
        // restart" is sent with them.
        String[] cmd = new String[2];
        cmd[0] = "hostname";
        cmd[1] = "-i";
        String ip_address = Helper.runCommand(cmd, null);

        ConfigQR configQR = new ConfigQR();
        configQR.readConfig();

        // 1 means the checkbox below is checked, shown as "Case sensitive". That happens when
        // ConfigQR does not report case-insensitive matching.
        int caseMode = (configQR.isCaseInsesitive() ? 0 : 1);
        boolean emptyMatching = configQR.isEmptyMatching();

        String portTLS = configQR.getPortTLS();
        String port = configQR.getPortTCP();
        String pdusize = configQR.getMaxPDU();
        String myaetitle = configQR.getMyAETitle();
        String archiveAETitle = configQR.getArchiveAETitle();
        String transferSyntax = configQR.getTransferSyntax();
        String defaultReceiveTimeout = configQR.getDefaultReceiveTimeout();
        String defaultSendTimeout = configQR.getDefaultSendTimeout();

	boolean isSupport = (session.regRights.indexOf("@") > -1);

	StringBuffer sb = new StringBuffer("&nbsp;<H3>DICOM Server Settings</H3>\n");
	if(isSupport){
		sb.append("<FORM METHOD=POST>\n");
	}
	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>IP address:</TD><TD>" + ip_address + "</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>TCP Port:</TD><TD>" + (isSupport ? 
			("<INPUT TYPE=\"TEXT\" NAME=\"port\" VALUE=\"" + port + "\" SIZE=5 MAXLENGTH=5>") : port) + "</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>TLS Port:</TD><TD>" + (isSupport ? 
			("<INPUT TYPE=\"TEXT\" NAME=\"portTLS\" VALUE=\"" + portTLS + "\" SIZE=5 MAXLENGTH=5>") : portTLS) + "</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Storage AE:</TD><TD>" + (isSupport ? 
			("<INPUT TYPE=\"TEXT\" NAME=\"ae\" VALUE=\"" + myaetitle + "\" SIZE=16 MAXLENGTH=16>") : myaetitle) + "</TD>\n");
	sb.append("</TR>\n");
    // The archive AE row appears only when ConfigQR returns a non-null archive AE title.
    if(null != archiveAETitle) {
    	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    	sb.append("<TD>Archive Query AE:</TD><TD>" + (isSupport ? 
    			("<INPUT TYPE=\"TEXT\" NAME=\"arch\" VALUE=\"" + archiveAETitle + "\" SIZE=16 MAXLENGTH=16>") : archiveAETitle) + "</TD>\n");
    	sb.append("</TR>\n");
    }//if
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Preferred Transfer Syntax:</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
		// These option values are the keys of TRANSFER_SYNTAXES, and the labels repeat its values.
		// Adding a code means updating both places.
		sb.append("<SELECT name=\"ts\">\n");
        sb.append("<OPTION value=\"xd\"" + ("xd".equals(transferSyntax)?" SELECTED":"")
            + ">SCU Defined\n");

        sb.append("<OPTION value=\"xb\"" + ("xb".equals(transferSyntax)?" SELECTED":"")
        	+ ">Prefer Big Endian Explicit VR\n");
		sb.append("<OPTION value=\"xe\"" + ("xe".equals(transferSyntax)?" SELECTED":"")
			+ ">Prefer Little Endian Explicit VR\n");
		sb.append("<OPTION value=\"xi\"" + ("xi".equals(transferSyntax)?" SELECTED":"")
			+ ">Prefer Little Endian Implicit VR\n");
		sb.append("<OPTION value=\"xB\"" + ("xB".equals(transferSyntax)?" SELECTED":"")
			+ ">Only Big Endian Explicit VR\n");
		sb.append("<OPTION value=\"xE\"" + ("xE".equals(transferSyntax)?" SELECTED":"")
			+ ">Only Little Endian Explicit VR\n");
		sb.append("<OPTION value=\"xI\"" + ("xI".equals(transferSyntax)?" SELECTED":"")
			+ ">Only Little Endian Implicit VR\n");
		sb.append("</SELECT>\n");
	}else{
        sb.append(TRANSFER_SYNTAXES.getProperty(transferSyntax, TRANSFER_SYNTAXES.getProperty("xd")));
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Maximum receive PDU size:</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
		sb.append("<SELECT name=\"pdu\">\n");
		// The PDU options have no VALUE attribute, so the number text is submitted. A stored size
		// that is not one of the four marks no option, and the browser then shows the first.
		// pdusize must be non-null.
		sb.append("<OPTION " + (pdusize.equals("8192") ? "selected" : "") +
					">8192\n");
		sb.append("<OPTION " + (pdusize.equals("16384") ? "selected" : "") +
					">16384\n");
		sb.append("<OPTION " + (pdusize.equals("32768") ? "selected" : "") +
					">32768\n");
		sb.append("<OPTION " + (pdusize.equals("65536") ? "selected" : "") +
					">65536\n");
		sb.append("</SELECT>\n");
	}else{
		sb.append(pdusize);
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Default Receive Timeout:</TD><TD>" + (isSupport ? 
            ("<INPUT TYPE=\"TEXT\" NAME=\"recvto\" VALUE=\"" + defaultReceiveTimeout + "\" SIZE=5 MAXLENGTH=5>") : defaultReceiveTimeout) + "</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Default Send Timeout:</TD><TD>" + (isSupport ? 
            ("<INPUT TYPE=\"TEXT\" NAME=\"sendto\" VALUE=\"" + defaultSendTimeout + "\" SIZE=5 MAXLENGTH=5>") : defaultSendTimeout) + "</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Case sensitive</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
		// The checkbox name is joined to CHECKED with no space between them.
		sb.append("<INPUT TYPE=CHECKBOX NAME=\"cbQRcaseMode\"" + (caseMode != 0?"CHECKED":"")  + ">\n");
	}else{
		sb.append((caseMode != 0?"yes":"no") + "\n");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Empty matching</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
		sb.append("<INPUT TYPE=CHECKBOX NAME=\"cbQRemptyMatching\"" + (emptyMatching?"CHECKED":"")  + ">\n");
	}else{
		sb.append((emptyMatching?"yes":"no") + "\n");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	if(isSupport){
		sb.append("<TR bgcolor=\"#E0E0E0\">\n");
		sb.append("<TD> <FONT color=\"red\">\n");
		sb.append("<B>Warning: restarting the server<BR>\n");
		sb.append("will cause current uploads to abort!</B></FONT> </TD>\n");
		sb.append("<TD>\n");
        // The hidden p_op is submitted together with the inputs when the button built by
        // Button.getJsInputButton is used.
        sb.append("<input type=\"hidden\" name=\"p_op\" value = \"Save and restart\">\n");
        sb.append(Button.getJsInputButton(session, "SaveRestart", "", ""));
		sb.append("</TD>\n");
		sb.append("</TR>\n");
	}
	sb.append("</TABLE>\n");
	if(isSupport){
		sb.append("</FORM>\n");
	}
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getHL7OptionsForm(IMSession session){

    // Reading through readHL7Config means the defaults are shown when server.cfg is empty. The
    // toggle counts as on only for the exact value "on", and anything else shows Off.
    IMProperties prp = readHL7Config();

    boolean isHL7On = "on".equals(prp.getProperty("HL7_TOGGLE"));

	boolean isSupport = (session.regRights.indexOf("@") > -1);
	StringBuffer sb = new StringBuffer("&nbsp;<H3>HL7 Server Settings</H3>\n");
	
	if(isSupport){
		sb.append("<FORM METHOD=POST>\n");
	}
	sb.append("<TABLE cellpadding=2>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>HL7 communications:</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
		sb.append("<SELECT name=\"hl7Toggle\">\n");
		// The option values "on" and "off" match the HL7_TOGGLE values that readHL7Config and
		// saveHL7Config use.
		sb.append("<OPTION VALUE=\"on\" "+(isHL7On?"SELECTED":"")+">On\n");
		sb.append("<OPTION VALUE=\"off\" "+((!isHL7On)?"SELECTED":"")+">Off\n");
		sb.append("</SELECT>\n");
	}else{
		sb.append(isHL7On?"on":"off");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Port:</TD><TD>" + (isSupport ? 
			("<INPUT TYPE=\"TEXT\" NAME=\"hl7Port\" VALUE=\"" + prp.getProperty("HL7_PORT") + "\" SIZE=5 MAXLENGTH=5>") 
            : prp.getProperty("HL7_PORT")) + "</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Application ID:</TD><TD>" + (isSupport ? 
			("<INPUT TYPE=\"TEXT\" NAME=\"hl7AppID\" VALUE=\"" + prp.getProperty("HL7_APP_ID") + "\" SIZE=16 MAXLENGTH=16>") 
            : prp.getProperty("HL7_APP_ID")) + "</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Facility ID:</TD><TD>" + (isSupport ? 
			("<INPUT TYPE=\"TEXT\" NAME=\"hl7FacID\" VALUE=\"" + prp.getProperty("HL7_FAC_ID") + "\" SIZE=16 MAXLENGTH=16>") 
            : prp.getProperty("HL7_FAC_ID")) + "</TD>\n");
	sb.append("</TR>\n");

	if(isSupport){
		sb.append("<TR bgcolor=\"#E0E0E0\">\n");
		sb.append("<TD>&nbsp;</TD>\n");
		sb.append("<TD>\n");
        // Button.getJsInputButton is given p_op_s and SaveHL7 as the name and value for this
        // form's submit.
        sb.append(Button.getJsInputButton(session, "Save", "p_op_s", "SaveHL7"));
		sb.append("</TD>\n");
		sb.append("</TR>\n");
	}

	sb.append("</TABLE>\n");
	if(isSupport){
		sb.append("</FORM>\n");
	}
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getRegularTasksForm(IMSession session) {
	// Loads daily.rec through a stream and ignores any failure, in which case every field shows
	// empty. The inputs study, final, order and limit carry the values that saveDailyRec stores as
	// PurgeStudy, PurgeFinal, PurgeOrder and PurgeLimit.
	IMProperties prp = new IMProperties();
	try {
		FileInputStream fis = new FileInputStream(IMEnv.getEnv("CONF") + "/daily.rec");
		prp.recLoad(fis);
		fis.close();
	} catch (Throwable t) {}

	String purgeFinal = prp.getProperty("PurgeFinal");
	String purgeStudy = prp.getProperty("PurgeStudy");
	String purgeOrder = prp.getProperty("PurgeOrder");
	String purgeLimit = prp.getProperty("PurgeLimit");

	try {
		// When PurgeFinal is absent, it is taken from PurgeShort: the characters from index 1 up
		// to the first space. Example: "x14 y" gives "14". A missing key or a value with no space
		// throws, which is ignored, and the field stays empty.
		if (null == purgeFinal) {
			String purgeShortTmp = prp.getProperty("PurgeShort");
			purgeFinal = purgeShortTmp.substring(1, purgeShortTmp.indexOf(' '));
		}
	} catch (Throwable t) {}
	try {
		// Same fallback for PurgeStudy, taken from PurgeLong.
		if (null == purgeStudy) {
			String purgeLongTmp = prp.getProperty("PurgeLong");
			purgeStudy = purgeLongTmp.substring(1, purgeLongTmp.indexOf(' '));
		}
	} catch (Throwable t) {}

	if (null == purgeFinal)
		purgeFinal = "";
	if (null == purgeStudy)
		purgeStudy = "";
	if (null == purgeOrder)
		purgeOrder = "";
	if (null == purgeLimit)
		purgeLimit = "";

	boolean isSupport = (session.regRights.indexOf("@") > -1);
	StringBuffer sb = new StringBuffer("&nbsp;<H3>Regular Tasks</H3>\n");
	
	if(isSupport){
		sb.append("<FORM METHOD=POST>\n");
	}

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Purge Regular studies after</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
        sb.append("<INPUT type=\"text\" name=\"study\" size=6 maxlength=6 value=\"");
        sb.append(purgeStudy);
        sb.append("\"> days\n");
	}else{
        sb.append(purgeStudy);
        sb.append(" days\n");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Purge Final/Preliminary studies after</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
        sb.append("<INPUT type=\"text\" name=\"final\" size=6 maxlength=6 value=\"");
	    sb.append(purgeFinal);
	    sb.append("\"> days\n");
	}else{
        sb.append(purgeFinal);
        sb.append(" days\n");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Purge Orders after</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
        sb.append("<INPUT type=\"text\" name=\"order\" size=6 maxlength=6 value=\"");
        sb.append(purgeOrder);
        sb.append("\"> days\n");
	}else{
        sb.append(purgeOrder);
        sb.append(" days\n");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Keep new studies for</TD>\n");
	sb.append("<TD>\n");
	if(isSupport){
        sb.append("<INPUT type=\"text\" name=\"limit\" size=6 maxlength=6 value=\"");
        sb.append(purgeLimit);
        sb.append("\"> days\n");
	}else{
        sb.append(purgeLimit);
        sb.append(" days\n");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	if(isSupport){
		sb.append("<TR bgcolor=\"#E0E0E0\">\n");
		sb.append("<TD>&nbsp;</td>\n");
		sb.append("<TD>\n");
        sb.append(Button.getJsInputButton(session, "Change", "r_op", "Change"));
		sb.append("</td>\n");
		sb.append("</tr>\n");
	}

	sb.append("</table>\n");
	if(isSupport){
		sb.append("</form>\n");
	}
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getInstitutionInfoForm(IMSession session) {
	// This form is editable whatever the session's rights. The stored text is HTML-encoded inside
	// the textarea, so markup saved in the file shows literally.
	String txt = Helper.readTextFile(IMEnv.getEnv("CONF") + "/institution");

	StringBuffer sb = new StringBuffer("&nbsp;<H3>Institution Info</H3>\n");
	
	sb.append("<FORM METHOD=POST>\n");

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n");
	sb.append("<TD>Institution Name<BR>Street Address<BR>City, State, ZIP</TD>\n");
	sb.append("<TD>\n");
    sb.append("<TEXTAREA name=\"institution\" cols=50 rows=6>");
	sb.append(Helper.htmlEncode(txt));
	sb.append("</TEXTAREA>\n");
	sb.append("</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>&nbsp;</td>\n");
	sb.append("<TD>\n");
    sb.append(Button.getJsInputButton(session, "Change", "i_op", "Change"));
	sb.append("</td>\n");
	sb.append("</tr>\n");
	sb.append("</table>\n");
	sb.append("</form>\n");
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getFilteredListSettingsForm(IMSession session) {
    // Both handles a submission and renders the form. When l_op is present, oLimit is parsed,
    // written as a normalized integer and logged. A parse failure sets an error message and leaves
    // the file unchanged. The value shown is then read back from the file, so it reflects what is
    // stored. When the file is missing or invalid, the value shown is -1 or the number just
    // parsed.
    String limitFile = IMEnv.getEnv("CONF") + "/searchSelectOptionsLimit.cfg";
    Syslog syslog = new Syslog("DicomSrvToolbox", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    Defs defs = new Defs(session, null);

    int optionsLimit = -1;
    String limitError = null;

    try {
        if (session.request.getParameter("l_op") != null) {
            String newLimit = session.request.getParameter("oLimit");
            optionsLimit = Integer.parseInt(newLimit);
            // Normalizes the input before storing it, so "007" is saved as "7".
            String limitValue = String.valueOf(optionsLimit);
            Helper.writeTextFile(limitFile, limitValue);

            // Severity 6 is the syslog informational level. The entry records the acting user and
            // the submitted value formatted by Syslog.logValue.
            syslog.syslog(6, "INFO ADMIN serverfiltered " + defs.getUser() +
                    " - - - - - - - - - - - - - - - - - - - - - - - - - - - - " +
                    Syslog.logValue(newLimit) + " - - - - -");
        }//if
    } catch (Throwable e) {
        limitError = "The limit may contain only a number; it was not changed.";
    }

    try {
        // Overrides the value from the submission with the one actually stored. Read or parse
        // errors are ignored.
        String s1 = Helper.readTextFile(limitFile);
        if (null != s1) {
            optionsLimit = Integer.parseInt(s1);
        }
    } catch (Throwable e) {
    }

	StringBuffer sb = new StringBuffer("&nbsp;<H3>Filtered List Settings</H3>\n");
	if (limitError != null)
	    sb.append("<FONT color=\"red\">" + limitError + "</FONT>\n");
	sb.append("<FORM METHOD=POST>\n");

    // append table "Limit of options in Select box:"
	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD align=right>\n");
	sb.append("Limit of options in Select box:<BR>\n");
	sb.append("<FONT size=-1><I>(0=no list, -1=full list)</I></FONT>\n");
	sb.append("</TD>\n");
	sb.append("<TD>\n");
	// The help text above gives the meanings: 0 for no list and -1 for the full list.
	sb.append("<INPUT type=\"txt\" name=\"oLimit\" size=2 maxlength=3 value=\"" + optionsLimit + "\">\n");
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>&nbsp;</TD>\n<TD>");
    sb.append(Button.getJsInputButton(session, "Change", "l_op", "Change"));
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("</TABLE>\n");

	sb.append("</FORM>\n");
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getSecurityOptionsForm(IMSession session) {
	
	// This form is always editable. The Auto/On/Off options have no VALUE, so their text is
	// submitted, and the one matching optSecure is selected, with "Off" as the default. The
	// timeout defaults to 60. These are the same two keys saveSecurityRec writes.
	StringBuffer sb = new StringBuffer("&nbsp;<H3>Security Settings</H3>\n");
	
	sb.append("<FORM METHOD=POST>\n");

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Secure Connection:</TD>\n");
	sb.append("<TD>\n");
	sb.append("<SELECT name=\"vSecure\">\n");
	String s = "Auto";
// The config value is looked up again for each option, and whichever option equals it is marked
// SELECTED.
sb.append("<OPTION " + (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals(s)?"SELECTED":"") + ">");
sb.append(s + "\n");
	s = "On";
sb.append("<OPTION " + (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals(s)?"SELECTED":"") + ">");
sb.append(s + "\n");
	s = "Off";
sb.append("<OPTION " + (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals(s)?"SELECTED":"") + ">");
sb.append(s + "\n");
	sb.append("</SELECT>\n");
	sb.append("</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>\n");
	sb.append("Inactivity Timeout<BR>\n");
	sb.append("<FONT size=-1><I>(minutes, 0 for no timeout):</I></FONT>\n");
	sb.append("</TD>\n");
    sb.append("<TD>");
    sb.append("<INPUT type=\"txt\" name=\"vTimeout\" size=4 maxlength=4 value=\"");
    sb.append(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60"));
    sb.append("\">");
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>&nbsp;</TD><TD>\n");
    sb.append(Button.getJsInputButton(session, "Change", "p_op_c", "Change"));
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("</TABLE>\n");

	sb.append("</FORM>\n");
	
	return sb.toString();
}

/**
 * Returns null when the configured product name is not one of the keys in SHORT_PRODUCT_NAMES.
 */
public static String getShortProductType() {
    return SHORT_PRODUCT_NAMES.getProperty(getProductType());
}//getShortProductType()

public static String getProductType() {
    // The fallback string is the same as NAME_CLASSIC.
    return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "ProductName", "eRAD PACS Classic");
}//getProductType()

public static String getProductTypeForm(IMSession session) {
	// Only support users see this form. Everyone else gets an empty string.
	boolean isSupport = (session.regRights.indexOf("@") > -1);
    if(!isSupport) {
        return "";
    }//if

	StringBuffer sb = new StringBuffer("&nbsp;<H3>Product Type Settings</H3>\n");
	
	sb.append("<FORM METHOD=POST>\n");

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>Product Type:</TD>\n");
	sb.append("<TD>\n");
    sb.append("<SELECT name=\"productType\">\n");

    String productType = getProductType();
    for(int i=0; i<PRODUCT_NAMES.size(); ++i) {
        String s = (String)PRODUCT_NAMES.get(i);
    	// Options have no VALUE, so the full product name text is submitted, and the one equal to
    	// the current name is selected.
    	sb.append("<OPTION " + (productType.equals(s)?"SELECTED":"") + ">" + s + "\n");
    }//for
	sb.append("</SELECT>\n");
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>&nbsp;</TD><TD>\n");
    sb.append(Button.getJsInputButton(session, "Change", "pt_op", "Change"));
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("</TABLE>\n");

	sb.append("</FORM>\n");
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getChangedPresentationForm(IMSession session) {
    StringBuffer sb = new StringBuffer("&nbsp;<H3>Changed State Settings</H3>\n");

    // With no METHOD attribute, this form is submitted with GET, which is the HTML default, unlike
    // the POST forms elsewhere here.
    sb.append("<FORM>\n");

    sb.append("<TABLE cellpadding=2>\n");
    sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    sb.append("<TD>Display Mode:</TD>\n");
    sb.append("<TD>\n");
    sb.append("<SELECT name=\"changedIndicationMode\">\n");

    String mode = IMTypeCHGD.getChangedPresentation();
    for(int i=0; i<IMTypeCHGD.CHANGEDPRESENTATIONS.length; ++i) {
        String s = IMTypeCHGD.CHANGEDPRESENTATIONS[i];
        // The current mode must be non-null because equals is called on it.
        sb.append("<OPTION " + (mode.equals(s)?"SELECTED":"") + ">" + s + "\n");
    }//for
    sb.append("</SELECT>\n");
    sb.append("</TD>\n");
    sb.append("</TR>\n");

    sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    sb.append("<TD>&nbsp;</TD><TD>\n");
    sb.append(Button.getJsInputButton(session, "Change", "cp_op", "Change"));
    sb.append("</TD>\n");
    sb.append("</TR>\n");

    sb.append("</TABLE>\n");

    sb.append("</FORM>\n");

    return sb.toString();
}//getChangedPresentationForm()

public static String getNormalitySettingsForm(IMSession session) {
    StringBuffer sb = new StringBuffer("&nbsp;<H3>Normality Settings</H3>\n");

    sb.append("<FORM METHOD=POST>\n");

    sb.append("<TABLE cellpadding=2>\n");
    sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    sb.append("<TD>Displayed label of Normality state: </td>\n");
    // The current normality label is placed into the input's value attribute.
    sb.append("<td><INPUT type=\"text\" name=\"nameOfNormality\" value=\"" +
            IMTypeni.getNormalityLabel() + "\"" + " size=\"20\"" + ">" + "</TD>\n");
    sb.append("</TR>\n");

    sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    sb.append("<TD colspan=2>" +
            "<INPUT type=\"checkbox\" name=\"showNormality\" value=\"true\"" +
            (IMTypeni.isNormalityShown()?" checked=true":"") + ">" + "\n");
    sb.append("Show normality status on report edit panel</TD>\n");
    sb.append("</TR>\n");

    sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    sb.append("<TD colspan=2>" +
            "<INPUT type=\"checkbox\" name=\"normalByDefault\" value=\"true\"" +
            (IMTypeni.isNormalByDefault()?" checked=true":"") + ">" + "\n");
    sb.append("Default state of the normality field in report page is Normal</TD>\n");
    sb.append("</TR>\n");

    sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    sb.append("<TD colspan=2>\n");
    sb.append(Button.getJsInputButton(session, "Change", "nd_op", "Change"));
    sb.append("</TD>\n");
    sb.append("</TR>\n");

    sb.append("</TABLE>\n");

    sb.append("</FORM>\n");
    return sb.toString();
}//getNormalitySettingsForm()

public static String getSuppressLocalOnlyForm(IMSession session) {
    StringBuffer sb = new StringBuffer("&nbsp;<H3>Priors Settings</H3>\n");

    sb.append("<FORM method=post>\n");

    sb.append("<TABLE cellpadding=2>\n");
    sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    // The checkbox is checked when SuppressLocalOnly is "false", which is also the default.
    // Checked therefore means the local-only page is enabled, and a checked box submits the value
    // "false".
    sb.append("<TD>" +
            "<INPUT type=\"checkbox\" name=\"suppressLocalOnly\" value=\"false\"" +
            ("false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "SuppressLocalOnly", "false"))?" checked=true":"") + ">" + "\n");
    sb.append("Enable local-only version of priors page</TD>\n");
    sb.append("</TR>\n");

    sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    sb.append("<TD>\n");
    sb.append(Button.getJsInputButton(session, "Change", "slo_op", "Change"));
    sb.append("</TD>\n");
    sb.append("</TR>\n");

    sb.append("</TABLE>\n");

    sb.append("</FORM>\n");
    return sb.toString();
}//getSuppressLocalOnlyForm()


//------------------------------------------------------------
public static String getTimerSettingsForm(IMSession session) {
	// Defaults are 0 for the lock timeout and 150 for curl. The lock timeout is always editable.
	// curlTimeout is editable only for support users, and for others it is still sent as a hidden
	// field. This matters because saveSystemRec parses both values and cannot accept a missing
	// one.
	IMProperties prp = readSystemRec();
	String lTimeout = prp.getProperty("SYSTEM_LOCK_TIMEOUT");
	if(null == lTimeout)
		lTimeout = "0";	// no timeout by default

	String curlTimeout = prp.getProperty("CURL_TIMEOUT");
	if(null == curlTimeout)
		curlTimeout = "150";

	boolean isSupport = (session.regRights.indexOf("@") > -1);
	StringBuffer sb = new StringBuffer("&nbsp;<H3>Timer Settings</H3>\n");
	
	sb.append("<FORM METHOD=POST>\n");

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>\n");
	sb.append("Lock Timeout<BR>\n");
	sb.append("<FONT size=-1><I>(minutes, 0 for no timeout):</I></FONT>\n");
	sb.append("</TD>\n");

    sb.append("<TD><INPUT type=\"txt\" name=\"lTimeout\" size=4 maxlength=4 value=\"");
    sb.append(lTimeout);
	sb.append("\"></TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>\n");
	sb.append("curl Timeout<BR>\n");
	sb.append("<FONT size=-1><I>(seconds, 0 for no timeout):</I></FONT>\n");
	sb.append("</TD>\n");

    sb.append("<TD>");
	if(isSupport){
	    sb.append("<INPUT type=\"txt\" name=\"curlTimeout\" size=4 maxlength=4 value=\"");
	    sb.append(curlTimeout);
	    sb.append("\">");
	}else{
        sb.append("<INPUT type=\"hidden\" name=\"curlTimeout\" value=\"");
        sb.append(curlTimeout);
        sb.append("\">");
        sb.append(curlTimeout);
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>&nbsp;</TD><TD>\n");
    sb.append(Button.getJsInputButton(session, "Change", "s_op", "Change"));
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("</TABLE>\n");

	sb.append("</FORM>\n");
	
	return sb.toString();
}


//------------------------------------------------------------
public static String getLocalIPsForm(IMSession session) {
	// A missing localIPs.cfg shows an empty textarea. The format hints are built from SERVERIP:
	// everything before its last dot, followed by ".*" and by ".0/24". When there is no dot, the
	// fixed sample is kept. SERVERIP must be set, since lastIndexOf is called on it.
	String txt = Helper.readTextFile(IMEnv.getEnv("CONF") + "/localIPs.cfg");
	if(null == txt)
		txt = "";

	// sample formats derived from the server's own address
	String formats = "192.168.1.*&nbsp;or&nbsp;192.168.1.0/24<BR>\n";
	String serverIP = IMEnv.getEnv("SERVERIP");
	int lastDot = serverIP.lastIndexOf(".");
	if(lastDot != -1){
		String prefix = serverIP.substring(0, lastDot) + ".*&nbsp;or&nbsp;";
		formats = prefix + serverIP.substring(0, lastDot) + ".0/24<BR>\n";
	}

	StringBuffer sb = new StringBuffer("&nbsp;<H3>Local IP</H3>\n");

	sb.append("<FORM METHOD=POST name=localIPs>\n");

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\" valign=\"top\">\n");
	sb.append("<TD>LAN-accessible IP Addresses<BR><FONT size=-1><I>formats:<BR>" + formats + "</I></FONT></TD>\n");
	sb.append("<TD>\n");
	sb.append("<TEXTAREA name=\"localIPs\" cols=25 rows=5>");
	sb.append(Helper.htmlEncode(txt));
	sb.append("</TEXTAREA>\n");
	sb.append("</TD>\n");
	sb.append("</TR>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>&nbsp;</td>\n");
	sb.append("<TD>\n");
    sb.append(Button.getJsInputButton(session, "Change", "ip_op", "Change"));
    // The Test link passes the current textarea contents to the page-side function previewIPs.
    sb.append("&nbsp;&nbsp;<a href=\"JavaScript:previewIPs(document.localIPs.localIPs.value)\">" +
            Button.getJsButton(session, "Test", null) + "</a>");
	sb.append("</td>\n");
	sb.append("</tr>\n");
	sb.append("</table>\n");
	sb.append("</form>\n");

	return sb.toString();
}


//------------------------------------------------------------
public static String getEditMergeOptionsForm(IMSession session) {
	// Defaults are UserSoft and Soft. The option values are the raw codes stored under EditMode
	// and CorrectionMode, which saveEditCfg writes. Non-support users see the raw code rather than
	// its label.
	IMProperties prp = new IMProperties();
	prp.recRead(IMEnv.getEnv("IFACE_VAR") + "/edit.cfg");

	String editMode = prp.getProperty("EditMode", "UserSoft");
	String correctionMode = prp.getProperty("CorrectionMode", "Soft");

	boolean isSupport = (session.regRights.indexOf("@") > -1);
	StringBuffer sb = new StringBuffer("&nbsp;<H3>Edit/Correction Settings</H3>\n");

	if(isSupport){
		sb.append("<FORM METHOD=POST>\n");
	}

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>\n");
	sb.append("Default Edit Mode<BR>\n");
	sb.append("</TD>\n");

    sb.append("<TD>");
	if(isSupport){
		sb.append("<SELECT name=\"editMode\">\n");
		sb.append(getOption("UserSoft", "Soft (user can override)", editMode));
		sb.append(getOption("UserHard", "Hard (user can override)", editMode));
		sb.append(getOption("Soft", "Soft (cannot be overridden)", editMode));
		sb.append(getOption("Hard", "Hard (cannot be overridden)", editMode));
		sb.append("</SELECT>\n");
	}else{
		sb.append(editMode + "\n");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>\n");
	sb.append("Correction Mode<BR>\n");
	sb.append("</TD>\n");

    sb.append("<TD>");
	if(isSupport){
		sb.append("<SELECT name=\"correctionMode\">\n");
		sb.append(getOption("Soft", "Soft", correctionMode));
		sb.append(getOption("Hard", "Hard", correctionMode));
		sb.append("</SELECT>\n");
	}else{
		sb.append(correctionMode + "\n");
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	if(isSupport){
		sb.append("<TR bgcolor=\"#E0E0E0\">\n");
		sb.append("<TD>&nbsp;</TD><TD>\n");
        sb.append(Button.getJsInputButton(session, "Change", "e_op", "Change"));
		sb.append("</TD>\n");
		sb.append("</TR>\n");
	}

	sb.append("</TABLE>\n");
	if(isSupport){
		sb.append("</FORM>\n");
	}

	return sb.toString();
}//getEditMergeOptionsForm()


//------------------------------------------------------------
public static String getNameFormattingForm(IMSession session) {
	// Each format array holds a name-part reference at every even index and a separator at the
	// following odd index. Five pairs are read, so each array needs at least 10 entries. The
	// inputs are named lpart0..lpart9 and dpart0..dpart9. The sample name is shown in both list
	// and ordinary display to preview the current formats.
	IMTypePN pnType = (IMTypePN)IMType.getTypeFor("PN");
	String[] listFormat = pnType.getNameFormat("ListNameFormat");
	String[] defaultFormat = pnType.getNameFormat("DefaultNameFormat");

	StringBuffer sb = new StringBuffer("&nbsp;<H3>Person Name Settings</H3>\n");

	sb.append("<FORM METHOD=POST>\n");

	sb.append("<TABLE cellpadding=2>\n");
	for(int i = 0; i < 2; i++){
		// 'l' - list format row, 'd' - common (default) format row
		char prefix = (i == 0) ? 'l' : 'd';
		sb.append("<TR bgcolor=\"#E0E0E0\">\n");
		sb.append("<TD>\n");
		sb.append((prefix == 'l' ? "List" : "Common") + " Format:\n");
		sb.append("</TD>\n");
		for(int j = 0; j < 5; j++){
			int idx = 2 * j;
			String part = prefix == 'l' ? listFormat[idx] : defaultFormat[idx];
			int partNum = -1;
			try{
				// A part such as "$2" gives 2 and selects NAMEPARTS[2]. An empty, null or
				// non-numeric part leaves -1, which selects the empty option.
				partNum = Integer.parseInt(part.substring(1));
			}catch(Throwable ex){
			}
			String separator = prefix == 'l' ? listFormat[idx + 1] : defaultFormat[idx + 1];
			sb.append("<td>\n");
			sb.append("<select name=" + prefix + "part" + idx + ">\n");
			sb.append("<option value=\"\"" + (partNum == -1 ? " selected=true" : "") + "> &lt;empty&gt;\n");
			for(int k = 0; k < 5; k++){
				sb.append("<option value=\"$" + k + "\"" + (k == partNum ? " selected=true" : "") + "> "
					+ IMTypePN.NAMEPARTS[k] + "\n");
			}
			sb.append("</select>\n");
			sb.append("</td>\n");
			sb.append("<td>\n");
			sb.append("<input type=text name=" + prefix + "part" + (idx + 1) + " value=\"" + separator
				+ "\" size=\"1\">\n");
			sb.append("</td>\n");
		}
		sb.append("</tr>\n");
	}

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD colspan=3>\n");
	sb.append("List sample: <b>" + pnType.displayText("Jones^John^J^Mr^Jr") + "</b>\n");
	sb.append("</TD>\n");
	sb.append("<TD colspan=4>\n");
	sb.append("Common sample: <b>" + pnType.displayOrdinaryText("Jones^John^J^Mr^Jr") + "</b>\n");
	sb.append("</TD>\n");
	sb.append("<TD colspan=3>\n");
	// The PersonName filter checkbox is checked unless the config value is exactly "false".
	String checked = "false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "UsePersonNameFilter", "false")) ? ""
		: " checked";
	sb.append("<input type=checkbox name=\"cUsePersonNameFilter\" value=\"true\"" + checked
		+ ">&nbsp;&nbsp;Use PersonName filter\n");
	sb.append("</TD>\n");
	sb.append("<TD ALIGN=CENTER>\n");
	sb.append("<input type=\"hidden\" name=\"cNameFormat\" value=\"true\">\n");
    sb.append(Button.getJsInputButton(session, "Format", "", ""));
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("</TABLE>\n");

	sb.append("</FORM>\n");

	return sb.toString();
}//getNameFormattingForm()


//------------------------------------------------------------
public static String getDateFormattingForm(IMSession session) {
	// The stored date format is split into five parts: tag, separator, tag, separator, tag. These
	// fill dateTag0, dateSep1, dateTag2, dateSep3 and dateTag4. A missing time format counts as
	// "hh:mm:ss".
	String[] dateParts = IMTypeDA.divideFormatStr(Helper.readTextFile(IMEnv.getEnv("CONF") + "/dateformat.cfg"));
	String timeFormat = Helper.readTextFile(IMEnv.getEnv("CONF") + "/timeformat.cfg");
	if(timeFormat == null)
		timeFormat = "hh:mm:ss";

	String timeTag;
	// Only the length of the stored time format is used. Under 5 characters means none, 5 to 7
	// means "hh:mm", and 8 or more means "hh:mm:ss". Example: "HH:mm" has length 5 and selects
	// "hh:mm".
	if(timeFormat.length() < 5)
		timeTag = "";
	else if(timeFormat.length() < 8)
		timeTag = "hh:mm";
	else
		timeTag = "hh:mm:ss";

	StringBuffer sb = new StringBuffer("&nbsp;<H3>Date Format</H3>\n");

	sb.append("<FORM METHOD=POST>\n");

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>\n");
	sb.append("Date Format:\n");
	sb.append("</TD>\n");
	sb.append("<TD>\n");
	sb.append("<SELECT name=\"dateTag0\">\n");
	sb.append(dateTagOpt(dateParts[0]));
	sb.append("</SELECT>\n");
	sb.append("<INPUT type=TEXT name=\"dateSep1\" value=\"" + dateParts[1] + "\" SIZE=2 MAXLENGTH=2>\n");
	sb.append("<SELECT name=\"dateTag2\">\n");
	sb.append(dateTagOpt(dateParts[2]));
	sb.append("</SELECT>\n");
	sb.append("<INPUT type=TEXT name=\"dateSep3\" value=\"" + dateParts[3] + "\" SIZE=2 MAXLENGTH=2>\n");
	sb.append("<SELECT name=\"dateTag4\">\n");
	sb.append(dateTagOpt(dateParts[4]));
	sb.append("</SELECT>\n");
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>\n");
	sb.append("Time Format:\n");
	sb.append("</TD>\n");
	sb.append("<TD>\n");
	sb.append("<SELECT name=\"timeTag\">\n");
	sb.append(timeTagOpt(timeTag));
	sb.append("</SELECT>\n");
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD>\n");
	sb.append("</TD>\n");
	sb.append("<TD ALIGN=CENTER>\n");
	sb.append("<input type=\"hidden\" name=\"p_op\" value=\"Format\">\n");
    sb.append(Button.getJsInputButton(session, "Format", "", ""));
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("</TABLE>\n");

	sb.append("</FORM>\n");

	return sb.toString();
}//getDateFormattingForm()


//------------------------------------------------------------
public static String getCurrentDate() {
	String timeDate = Helper.getTimeDate();
	// Helper.getTimeDate must return year, month, day, hour, minute and second at fixed offsets
	// with one separator between each. Characters 0-3, 5-6 and 8-9 form YYYYMMDD, and 11-12, 14-15
	// and 17-18 form HHMMSS. These are shown through the DA and TM types, so the configured date
	// and time formats apply.
	String date = timeDate.substring(0, 4) + timeDate.substring(5, 7) + timeDate.substring(8, 10);
	String time = timeDate.substring(11, 13) + timeDate.substring(14, 16) + timeDate.substring(17, 19);
	return IMType.getTypeFor("DA").display(date) + " " + IMType.getTypeFor("TM").display(time);
}//getCurrentDate()


//------------------------------------------------------------
public static String getCurrentDateForm(IMSession session) {
	// Shows the server time when the page was built. The Refresh button resubmits with
	// p_op=Refresh to rebuild it.
	String currentDate = getCurrentDate();

	StringBuffer sb = new StringBuffer("&nbsp;<H3>Date And Time At Page Downloading</H3>\n");

	sb.append("<FORM METHOD=POST>\n");

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD ALIGN=CENTER>\n");
	sb.append(currentDate + "\n");
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
	sb.append("<TD ALIGN=CENTER>\n");
	sb.append("<input type=\"hidden\" name=\"p_op\" value=\"Refresh\">\n");
    sb.append(Button.getJsInputButton(session, "Refresh", "", ""));
	sb.append("</TD>\n");
	sb.append("</TR>\n");

	sb.append("</TABLE>\n");

	sb.append("</FORM>\n");

	return sb.toString();
}//getCurrentDateForm()


//------------------------------------------------------------
public static String getVersionInfo() throws IOException, InterruptedException {
	// "test -L" exits with 0 when CASES_HOME is a symbolic link, and the server is then called
	// Integration. Its component list comes from "ls -l" of HOME/component, with tail dropping the
	// first line of that listing. Otherwise the server is called Cloned and the list is read from
	// ETC/component.ls.
	Process p = Runtime.getRuntime().exec("test -L " + IMEnv.getEnv("CASES_HOME"));
	p.waitFor();

	String serverType;
	String components;
	if(p.exitValue() == 0){
		serverType = "Integration";
		String[] cmd = new String[3];
		cmd[0] = "sh";
		cmd[1] = "-c";
		cmd[2] = "ls -l " + IMEnv.getEnv("HOME") + "/component | tail +2";
		// A fixed first line is put in front of the listing so that nextValidToken below uses it
		// up as the title line, and the real listing starts at the next token.
		components = "Main version info here\n" + Helper.runCommand(cmd, null);
	}else{
		serverType = "Cloned";
		components = Helper.readTextFile(IMEnv.getEnv("ETC") + "/component.ls");
	}

	StringBuffer sb = new StringBuffer("&nbsp;<H3>Version Information</H3>\n");
	sb.append("<TABLE cellpadding=2>\n");

	ValTokenizer vt = new ValTokenizer(components, '\n');
	String firstLine = vt.nextValidToken();

	sb.append("<TR bgcolor=\"#E0E0E0\"><TD colspan=2 align=\"center\">\n");
	String title;
	if(serverType.equals("Cloned")){
		title = "Server ";
		// For a Cloned server, the title is followed by the first line's text starting at
		// "Version", if that word appears.
		int idx = firstLine.indexOf("Version");
		if(-1 != idx)
			title += firstLine.substring(idx);
	}else{
		title = serverType + " Server";
	}
	sb.append("<B>" + title + "</B>\n");
	sb.append("</td></tr>\n");

	while(vt.hasMoreTokens()){
		String line = vt.nextToken();
		// A trailing '/' on an entry is removed before it is split.
		if(line.endsWith("/"))
			line = line.substring(0, line.length() - 1);
		sb.append("<TR bgcolor=\"#E0E0E0\">\n");
		// Lines starting with 'l' are treated as "ls -l" symlink entries of the form "... name ->
		// target". Example: "lrwx ... dicom -> /opt/pkgs/dicom-build" gives name "dicom" and
		// version "dicom-build". Any other line shows only its last space-separated word.
		if(line.startsWith("l")){
			// symbolic link line of "ls -l": "... name -> target"
			int sp1 = line.lastIndexOf(' ');
			int sp2 = line.lastIndexOf(' ', sp1 - 1);
			int sp3 = line.lastIndexOf(' ', sp2 - 1);
			String target = line.substring(sp1 + 1);
			String name = line.substring(sp3 + 1, sp2);
			String version = target.substring(target.lastIndexOf('/') + 1);
			sb.append("<TD>" + name + "</td>\n");
			sb.append("<TD>" + version + "</td>\n");
		}else{
			sb.append("<TD>" + line.substring(line.lastIndexOf(' ') + 1) + "</td>\n");
			sb.append("<TD>&nbsp;</td>\n");
		}
		sb.append("</TR>\n");
	}
	sb.append("</table>\n");

	return sb.toString();
}//getVersionInfo()

public static String getSiteID() {
    // Returns an empty string when SITE_CONF has no siteID.
    return IMEnv.getConfigProperty(IMEnv.SITE_CONF, "siteID", "");
}//getSiteID()

public static void saveSiteCfg(IMSession session) {
	// Saves only when the user has support rights and the request carries a non-empty siteID.
	// Otherwise the call just logs the debug line and writes nothing.
	boolean isSupport = (session.regRights.indexOf("@") > -1);
    String siteID = session.imRequest.getVal("siteID");
    Helper.DEBUG("DicomSrvToolbox.saveSiteCfg", "isSupport=" + isSupport + ", siteID=" + siteID);

    if(siteID != null && siteID.length() > 0 && isSupport) {
        IMProperties.setValueInFile(IMEnv.SITE_CONF, "siteID", siteID);
    }//if
}//saveSiteCfg()

public static String getSiteSettingsForm(IMSession session) {
	// Support users get a POST form with a siteID input and a Change button. Others see the ID as
	// text. The table is closed in both branches.
	boolean isSupport = (session.regRights.indexOf("@") > -1);
	StringBuffer sb = new StringBuffer("&nbsp;<H3>Site Settings</H3>\n");
	
    if(isSupport)
        sb.append("<FORM METHOD=POST>\n");

	sb.append("<TABLE cellpadding=2>\n");
	sb.append("<TR bgcolor=\"#E0E0E0\">\n");
    sb.append("<TD align=right>\n");
    sb.append("Site ID:");
    sb.append("</TD>\n");

	sb.append("<TD>\n");
	if(isSupport){
		sb.append("<INPUT type=\"txt\" name=\"siteID\" size=12 maxlength=20 value=\"");
        sb.append(getSiteID());
		sb.append("\">\n");
	}else{
        sb.append(getSiteID());
	}
	sb.append("</TD>\n");
	sb.append("</TR>\n");

    if(isSupport) {
        sb.append("<TR bgcolor=\"#E0E0E0\">\n");
        sb.append("<TD>&nbsp;</TD>\n<TD>");
        sb.append(Button.getJsInputButton(session, "Change", "site_op", "Change"));
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");
    } else {
        sb.append("</TABLE>\n");
    }//else
	return sb.toString();
}//getSiteSettingsForm()

/**
 * Adds one centered single-cell row to the registration table.
 */
private static void appendLine(StringBuffer sb, String value) {
    sb.append("<TR bgcolor=\"#E0E0E0\"><TD align=\"center\">\n");
    sb.append(value);
    sb.append("</td></tr>\n");
}//appendLine()

private static void appendLine(StringBuffer sb, String text, String value) {
    // Null or empty values produce no row, so registration fields missing from the file are simply
    // left out.
    if(value != null && value.length() != 0)
        appendLine(sb, text + "<b>" + value + "</b>");
}//appendLine()

/**
 * Reads the registration file named by "reginfo_retrived" in IBSETENVPRP. An offline server shows
 * only the offline line. Otherwise it shows who registered the server, when, its ID and its
 * siteman tag, each only when present.
 */
public static String getRegistrationStatus() {
    StringBuffer sb = new StringBuffer("&nbsp;<H3>Server registration status</H3>\n");

    sb.append("<TABLE cellpadding=2 bgcolor=\"#E0E0E0\">\n");

    boolean serverRegistered = isServerRegistered();
    appendLine(sb, "<b>The server is " + (serverRegistered?"":"not ") + "registered<b>");
    if(serverRegistered) {
        String regInfoPath = IBSETENVPRP.getProperty("reginfo_retrived");
        IMProperties regPRP = new IMProperties();
        regPRP.recRead(regInfoPath, IMProperties.SHELL);

        if("yes".equals(regPRP.getProperty("offline_server"))) {
            appendLine(sb, "The server is offline");
        } else {
            appendLine(sb, "The server was registered by ", regPRP.getProperty("registered_by"));
            appendLine(sb, "The server was registered at ", regPRP.getProperty("registration_date"));
            appendLine(sb, "The ID of the server is ", regPRP.getProperty("server_id"));
            appendLine(sb, "Identifier of the siteman server: ", regPRP.getProperty("server_tag"));
        }//else
    }//if

    sb.append("</table>\n");

    return sb.toString();
}//getRegistrationStatus()

public static boolean isServerRegistered() {
    // Registered only when server_registered in that file is exactly "yes". A missing file or key
    // counts as not registered, as long as readValueFromFile returns something other than "yes" in
    // that case.
    String registrationValue = IMProperties.readValueFromFile(
        IBSETENVPRP.getProperty("reginfo_retrived"), "server_registered", IMProperties.SHELL);
    return "yes".equals(registrationValue);
}//isServerRegistered()

}//DicomSrvToolbox
