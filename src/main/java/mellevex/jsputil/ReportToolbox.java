/*
 * Drives the report view and edit pages of a study, using the helper object passed in as
 * IMSession. initSession fills is.sessionVariables with the study id, return URL, rights and
 * flags, and most later methods read those values, so it runs first on each request. Report
 * content comes from the external parserep.sh script: one overload parses its output into header,
 * interpretation and external property sets, and the other streams it to the client. Saving and
 * approving turn request parameters into a Report.putrep property set, with long texts passed as
 * temporary files that are then deleted. When a lock or confirmation step is needed, messageType
 * and confirmType go into the session, and checkAndPrintMessageWindow renders a dialog whose
 * hidden form posts the same parameters again with cConfirm or cBreak.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.report.macro.complex.ReportButtonsMacro;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MessageBox;
import mellevex.util.Report;
import mellevex.util.StoreState;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * All members are static, so the colour values and the checkedStudies set are shared by every
 * request that the JVM serves.
 */
public class ReportToolbox {
    /**
     * Return codes of both parseReport overloads; the streaming overload also returns PR_OK when
     * the script produced no output file at all.
     */
    public static final int PR_OK = 0;
    public static final int PR_INVALID_VERSION = 1;
    public static final int PR_ERROR = 2;

    /**
     * checkUserAgent compares client user agents against this string with compareVersions and
     * rejects any whose digit sequence sorts lower.
     */
    public static final String supportedViewer = "PracticeBuilder 1-2-3 Version 3.6 (Build 01.0)";

    /**
     * Bit flags that createSavePropertiesFromIS combines with OR and stores as confirmType, so a
     * value of 3 means both an approval and a backward status change need confirmation.
     */
    public static final int CONFIRM_NONE = 0x0;
    public static final int CONFIRM_APPROVE = 0x1;
    public static final int CONFIRM_BACKWARD = 0x2;

    /**
     * Page colours are loaded once, when the class is initialised; printPageHeader uses colBodyBg
     * for print-friendly output and colHeaderBg otherwise.
     */
    public static String colBodyBg;
    public static String colBodyText;
    public static String colBodyLink;
    public static String colBodyVlink;

    public static String colMessageWindowBg;
    public static String colHeaderBg;
    public static String colEditLeftBg;
    public static String colTextViewBg;


    static {
        // Each getColor key selects one colour from the table properties; changing a key here
        // changes the colour for every page using this class.
        TableProperties tableProperties = new TableProperties();

        colBodyBg = tableProperties.getColor("BodyBg");
        colBodyText = tableProperties.getColor("BodyText");
        colBodyLink = tableProperties.getColor("BodyLink");
        colBodyVlink = tableProperties.getColor("BodyVlink");

        colMessageWindowBg = tableProperties.getColor("StudyRowBg");
        colHeaderBg = tableProperties.getColor("StudyRowShadow");
        colEditLeftBg = tableProperties.getColor("FieldEditRow");
        colTextViewBg = tableProperties.getColor("FilEditSelector");
    }

    /**
     * The logger is created once, with the facility taken from the LOG_FACILITY environment
     * setting; DEBUG below sends every message at the fixed priority 7.
     */
    protected static Syslog m_logger = new Syslog("ReportToolbox", 0, IMEnv.getEnv("LOG_FACILITY"));

    protected static final boolean DEBUG = true;

    protected static void DEBUG(String message) {
        m_logger.syslog(7, message);
    }

    /**
     * Holds the study ids that checkAndDoSave is currently working on; add returns false for a
     * study that is already present, so a concurrent save for that study returns null without
     * doing anything. The set is wrapped as synchronized because requests run on several threads,
     * and each path in checkAndDoSave after a successful add removes the id again.
     */
    private static Set checkedStudies = Collections.synchronizedSet(new HashSet());



    /**
     * Returns false, with an otherwise empty property set, when the cGr study parameter is
     * missing; callers must not use the session values in that case. The whole sessionVariables
     * set is replaced, so nothing from an earlier request survives.
     */
    public static boolean initSession(IMSession is) throws IOException {
        is.sessionVariables = new Properties();
        is.sessionVariables.setProperty("urlName", "reportview.jsp");

        String gr = is.request.getParameter("cGr");
        String back = is.request.getParameter("cBack");
        if (gr == null)
            return false;

        is.sessionVariables.setProperty("study", gr);

        // The return address falls back from the cBack parameter to the Referer header, and then
        // to a script that steps back in the browser history.
        if (null == back) {
            back = is.request.getHeader("REFERER");
            if (null == back)
                back = "javascript:self.history.back();";
        }
        is.sessionVariables.setProperty("back", back);

        // urlParam is the query-string prefix that the Back and Cancel buttons of the message
        // window reuse; only the back URL is URL-encoded here, the study id is inserted as given.
        is.sessionVariables.setProperty("urlParam",
                "cGr=" + gr + "&cBack=" + Helper.URLEncode(back) + "&");

        // Right letters come from regRights: 'R' grants report and approve rights, 'T' only the
        // report right, and 'A' the admin right.
        boolean hasReportRight = (is.regRights.indexOf('R') != -1);
        boolean hasApproveRight = (is.regRights.indexOf('T') != -1);
        boolean hasAdminRight = (is.regRights.indexOf('A') != -1);

        // Starts false, so if the StoreState cannot be loaded, all three derived rights below
        // become false; they are also false when DontEdit is "yes".
        boolean hasIndividualReportRight = false;
        try {
            StoreState storeState = new StoreState(gr);
            storeState.load();
            hasIndividualReportRight = !"yes".equals(storeState.getAttribute("DontEdit"));
        } catch (Throwable e) {}

        String cOp = is.request.getParameter("cOp");
        is.sessionVariables.setProperty("bEdit", "Edit".equals(cOp) ? "true" : "false");

        // Example: regRights "T" with DontEdit unset gives bReportRight true and bApproveRight
        // false, while "R" gives both true.
        boolean bReportRight = (hasReportRight || hasApproveRight) && hasIndividualReportRight;
        boolean bApproveRight = hasReportRight && hasIndividualReportRight;
        boolean bAdminRight = hasAdminRight && hasIndividualReportRight;

        // Rights are stored as the strings "true" or "false"; readers compare them with "true", so
        // any other value counts as no right.
        is.sessionVariables.setProperty("bReportRight", "" + bReportRight);
        is.sessionVariables.setProperty("bApproveRight", "" + bApproveRight);
        is.sessionVariables.setProperty("bAdminRight", "" + bAdminRight);

        String cSize = is.request.getParameter("cSize");
        if (cSize != null)
            is.sessionVariables.setProperty("imageSize", cSize);

        // Clearing messageType keeps a lock or confirmation dialog from the previous request from
        // being shown again by checkAndPrintMessageWindow.
        is.sessionVariables.remove("messageType");

        // HasImages is set only when the study row reports more than zero images, and
        // proposedStudy only when PSTYIUID is non-empty; a missing row or an SQL error leaves both
        // unset.
        String query = "select NUMOFIMG,PSTYIUID from " + IMEnv.getEnv("STUDYTBL") +
                        " where STYIUID=?";
        try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(query)) {
            ResultSet rs;

            pstmt.setString(1, gr);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                if (rs.getInt("NUMOFIMG") > 0)
                    is.sessionVariables.setProperty("HasImages", "true");
                String proposedStudy = rs.getString("PSTYIUID");
                if ((proposedStudy != null) && (!"".equals(proposedStudy)))
                    is.sessionVariables.setProperty("proposedStudy", proposedStudy);
            }
        } catch (SQLException e) {}

        try {
            String styiuid = gr;

            // Creates the study's hashed cache directory when it is missing; isInsideDir refuses
            // ids that would resolve outside CACHE, such as one containing "..". Any failure is
            // ignored.
            File fl = new File(IMEnv.getEnv("CACHE") + "/" + styiuid);

            if (! fl.exists() && isInsideDir(IMEnv.getEnv("CACHE"), fl))
                DirHash.createDirectory(IMEnv.getEnv("CACHE"), IMEnv.getEnv("HASHED_CACHE"), styiuid);
        } catch (Throwable e) {}

        try {
            String styiuid = gr;

            // Same directory check and creation for the PROCESSED tree.
            File fl = new File(IMEnv.getEnv("PROCESSED") + "/" + styiuid);

            if (!fl.exists() && isInsideDir(IMEnv.getEnv("PROCESSED"), fl))
                DirHash.createDirectory(IMEnv.getEnv("PROCESSED"), IMEnv.getEnv("HASHED_PROCESSED"), styiuid);
        } catch (Throwable e) {}
		// Reaching this point always returns true, even if the database lookup or the directory
		// creation failed.
		return true;
    }


    /**
     * Copies each request parameter whose name starts with prefix, keyed by the rest of the name;
     * for example, with prefix "int0_rectime_", the parameter "int0_rectime_h" becomes key "h". An
     * empty prefix copies every parameter, and only the first value of a multi-valued parameter is
     * kept.
     */
    public static Properties makeProp(IMSession is, String prefix) {
        Properties retval = new Properties();
        String curName;

        int prefLen = prefix.length();

        Enumeration iter = is.request.getParameterNames();

        while (iter.hasMoreElements()) {
            curName = (String) iter.nextElement();
            if (curName.startsWith(prefix)) {
                retval.setProperty(curName.substring(prefLen), is.request.getParameter(curName));
            }
        }
        return retval;
    }


    /*
     *  Run parserep.sh, put fields to headerPrp. parse and put images info
     *  to intPrpArray and extPrpArray.
     */
    public static int parseReport(IMSession is, Properties headerPrp, Vector intPrpVector, Vector extPrpVector) {
        String curLine;
        String study = is.sessionVariables.getProperty("study");
        int retCode = PR_OK;

        // The script is run for the study held in the session, with -w as its fixed last option;
        // the streaming overload below chooses between -w and -e.
        String[] cmd = new String [4];
        cmd[0] = IMEnv.getEnv("SR_HOME") + "/parserep.sh";
        cmd[1] = "-S";
        cmd[2] = study;
        cmd[3] = "-w";

        // The child process gets only HOME as its environment, so it inherits none of the server's
        // other variables.
        String[] envp = new String [1];
        envp[0] = "HOME=" + IMEnv.getEnv("HOME");

        // Both arrays stay null until their count line arrives, and int or ext lines seen before
        // that are skipped.
        Properties intPrpArray [] = null;
        Properties extPrpArray [] = null;

        Process repProcess = null;
        try {
            repProcess = Runtime.getRuntime().exec(cmd, envp);

            // ISO-8859-1 maps every byte to one character, so no input byte can cause a decoding
            // error.
            BufferedReader inStream =
                new BufferedReader(new InputStreamReader(repProcess.getInputStream(), "ISO-8859-1"));

            String labelName;
            String labelVal;

            while (null != (curLine = inStream.readLine())) {
                // Reading stops at this marker, but any interpretation and external arrays already
                // built are still appended to the vectors before PR_INVALID_VERSION is returned.
                if (curLine.startsWith("INVALID VERSION")) {
                    retCode = PR_INVALID_VERSION;
                    break;
                }
                else if (curLine.startsWith("numofinterpretations=")) {
                    int numofints = -1;
                    try {
                        numofints = Integer.parseInt(curLine.substring(21));
                    } catch (Throwable e) {} // oops, it happends
                    if (numofints == -1)
                        continue;
                    intPrpArray = new Properties[numofints];
                    for (int i = 0; i < numofints; i++)
                        intPrpArray[i] = new Properties();
                }
                else if (curLine.startsWith("numofexternals=")) {
                    int numofexts = -1;
                    try {
                        numofexts = Integer.parseInt(curLine.substring(15));
                    } catch (Throwable e) {} // oops, it happends
                    if (numofexts == -1)
                        continue;
                    extPrpArray = new Properties [numofexts];
                    for (int i = 0; i < numofexts; i++)
                        extPrpArray[i] = new Properties();
                }
                else if (curLine.startsWith("int")) {
                    int intNum = -1;
                    int posa = curLine.indexOf("_");
                    try {
                        intNum = Integer.parseInt(curLine.substring(3, posa));
                    } catch (Throwable e) {}
                    if (intNum == -1)
                        continue;
                    // Indices at or beyond the announced count are skipped rather than growing the
                    // array.
                    if ((intPrpArray == null) || (intNum >= intPrpArray.length))
                        continue;
                    // The search for "=" starts after the underscore, so the label is the text
                    // between the first "_" and the next "=".
                    posa = curLine.indexOf("=", posa);
                    if (posa == -1)
                        continue;
                    labelName = curLine.substring(curLine.indexOf("_") + 1, posa);
                    // If URL decoding throws, labelVal keeps the raw undecoded text, because it
                    // was assigned before the decode call.
                    labelVal = "";
                    try {
                        labelVal = curLine.substring(posa + 1);
                        labelVal = Helper.URLDecode(labelVal);
                    } catch (Throwable e) {}
                    intPrpArray [intNum].setProperty(labelName, labelVal);
                }
                else if (curLine.startsWith("ext")) {
                    int extNum = -1;
                    int posa = curLine.indexOf("_");
                    try {
                        extNum = Integer.parseInt(curLine.substring(3, posa));
                    } catch (Throwable e) {};
                    if (extNum == -1)
                        continue;
                    if ((extPrpArray == null) || (extNum >= extPrpArray.length))
                        continue;
                    posa = curLine.indexOf("=", posa);
                    if (posa == -1)
                        continue;
                    labelName = curLine.substring(curLine.indexOf("_") + 1, posa);
                    labelVal = "";
                    try {
                        labelVal = curLine.substring(posa + 1);
                        labelVal = Helper.URLDecode(labelVal);
                    } catch (Throwable e) {}
                    extPrpArray [extNum].setProperty(labelName, labelVal);
                }
                else {
                    int posa = curLine.indexOf("=");
                    if (posa == -1)
                        continue;
                    labelName = curLine.substring(0, posa);
                    labelVal = "";
                    try {
                        labelVal = curLine.substring(posa + 1);
                        labelVal = Helper.URLDecode(labelVal);
                    } catch (Throwable e) {}
                    headerPrp.setProperty(labelName, labelVal);
                }
            }
            // Standard output is fully read and closed before waitFor, so the process ends before
            // its results are used.
            inStream.close();
            repProcess.waitFor();
            repProcess.destroy();
        } catch (IOException e) {
            try {
                is.out.println("EXCEPTION " + e.toString());
            } catch (IOException ee) {}
            return PR_ERROR;
        } catch (InterruptedException e) {
            try {
                is.out.println("EXCEPTION " + e.toString());
            } catch (IOException ee) {}
            return PR_ERROR;
        } finally {
            // destroy also closes the process's streams when reading fails
            if (repProcess != null)
                repProcess.destroy();
        }
        // Elements are appended in index order, so a vector position matches the N in intN_ or
        // extN_; slots that got no lines stay as empty Properties.
        if (intPrpArray != null) {
            for (int i = 0; i < intPrpArray.length; i++)
                intPrpVector.add(intPrpArray [i]);
        }
        if (extPrpArray != null) {
            for (int i = 0; i < extPrpArray.length; i++)
                extPrpVector.add(extPrpArray [i]);
        }
        return retCode;
    }



    /**
     * Renders the report buttons macro in "viewonly" mode straight to the page.
     */
    public static void printButtons(IMSession is) throws IOException {
        ReportButtonsMacro rbm = new ReportButtonsMacro();
        is.out.println(rbm.getHtml("", "viewonly", is, 0, null, null, null, null));
    }


    /**
     * Writes one table row with three cells: the institution text, the report title, and either
     * the buttons or a blank placeholder.
     */
    public static void printPageHeader(IMSession is, String title) throws IOException {
        JspWriter out = is.out;

        boolean bEdit = "true".equals(is.sessionVariables.getProperty("bEdit"));
        boolean bReportRight = "true".equals(is.sessionVariables.getProperty("bReportRight"));
        // Print-friendly mode is taken from the request parameter, not the session, so it applies
        // only to the current request.
        boolean cPrintFriendly = "true".equals(is.request.getParameter("cPrintFriendly"));

        out.println("<TR>");

        boolean editAllowed = (bEdit && bReportRight);

        String headerBg = cPrintFriendly ? colBodyBg : colHeaderBg;
        // Only the buttons cell width depends on edit mode: 21% when editing is allowed and 33%
        // otherwise.
        String nameTdWidth = editAllowed ? "33%" : "33%";
        String rTitleTdWidth = editAllowed ? "34%" : "34%";
        String buttonsTdWidth = editAllowed ? "21%" : "33%";

        // The institution text comes from the CONF/institution file, with the session's instname
        // added on a new line; when both are empty, a non-breaking space fills the cell.
        String institution = Helper.readTextFile(IMEnv.getEnv("CONF") + "/institution");
        String instName = is.sessionVariables.getProperty("instname");

        if (instName != null) {
            if ((null == institution) || ("".equals(institution)))
                institution = instName;
            else
                institution = institution + "\n" + instName;
        }

        String instEnc;
        if ((null == institution) || ("".equals(institution)))
            instEnc = "&nbsp";
        else
            instEnc = Helper.htmlEncode(institution, false, true);

        out.println("<TD bgcolor=\"" + headerBg + "\" width=\"" + nameTdWidth + "\" CLASS=instname>");
        out.println(instEnc);
        out.println("</td>");

        out.print("<TD align=center bgcolor=\"" + headerBg + "\" width=\"");
        out.println(rTitleTdWidth + "\" CLASS=rtitle>");
        // The caller's title is written followed by the word Report.
        out.println(title + "&nbsp;Report");

        out.println("</TD>");

        out.println("<TD align=\"center\" width=\"" + buttonsTdWidth + "\" CLASS=deftd>");

        // Print-friendly output replaces the buttons with an empty line so the row keeps its
        // height.
        if (cPrintFriendly)
            out.println("&nbsp;<BR>");
        else
            printButtons(is);

        out.println("</TD></TR>");
    }


    /*
     *  This method answers for the following:
     *    - collect pics and picSizes
     *    - increase picSum
     *    - put picNum of the interpretation to sessionVars
     *  Returns whether the interpretation is approved.
     */

    public static boolean processInterpretation(IMSession is, Properties intPrp) {
        // Figure text is split on newlines: a line starting with "ID" adds a frame URL built from
        // the text after its third character, and a line starting with "clip" adds a size taken
        // from its seventh character on. Example: "ID 12\nclip: 640x480" appends "frame.jsp?f=12"
        // to pics and "640x480" to picSizes, raises picSum by 1, and sets picNum plus
        // InterpretationNum to 1.
        String intFigure = intPrp.getProperty("figure");
        String intNumOf = intPrp.getProperty("InterpretationNum");
        int picSumInt = 0;
        // A missing statid defaults to CREATED, so the interpretation counts as approved only when
        // statid is exactly "APPROVED".
        boolean isApproved = "APPROVED".equals
            (intPrp.getProperty("statid", "CREATED"));

        if (intFigure != null) {
            String curText;
            ValTokenizer intTokenizer;
            String pics = is.sessionVariables.getProperty("pics", "");
            String picSizes = is.sessionVariables.getProperty("picSizes", "");
            // A picSum that cannot be parsed is treated as 0.
            String picSum = is.sessionVariables.getProperty("picSum", "0");
            int frames = 0;

            try {
                picSumInt = Integer.parseInt(picSum);
            } catch (Throwable e) {}

            intTokenizer = new ValTokenizer(intFigure, '\n');
            while (intTokenizer.hasMoreTokens()) {
                curText = intTokenizer.nextToken();
                if (curText.startsWith("ID")) {
                    frames++;
                    pics = pics + "frame.jsp?f=" + curText.substring(3).trim() + "\n";
                }
                else if (curText.startsWith("clip")) {
                    picSizes = picSizes + curText.substring(6).trim() + "\n";
                }
            }

            // Nothing is stored unless at least one ID line was found, so clip sizes alone are
            // dropped; the values add up across calls in the same session, one call per
            // interpretation.
            if (frames > 0) {
                is.sessionVariables.setProperty("picSum", "" + (picSumInt + frames));
                is.sessionVariables.setProperty("picNum" + intNumOf, "" + frames);
                is.sessionVariables.setProperty("pics", pics);
                is.sessionVariables.setProperty("picSizes", picSizes);
            }
        }
        return isApproved;
    }

    /**
     * Same lock check as the four-argument overload, using the study stored in the session.
     */
    public static String checkReportLock(IMSession is, Properties reportPrp, int timeout) {
        return checkReportLock(is,
                               is.sessionVariables.getProperty("study"), reportPrp, timeout);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires the file to be
     * strictly below the base. For example, base /c with file /c/../x resolves to /x and returns
     * false, and /c itself also returns false; an IOException yields false.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir + "/").getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            String path = file.getCanonicalPath();
            return path.startsWith(base) && path.length() > base.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Acts as a one-use token: the first request with a given cChangeID creates TMP/cChangeID and
     * gets true, and any repeat finds the file and gets false, so a form posted again does not
     * save or approve twice. A missing or escaping id returns false, so saving and approving need
     * this parameter. The method is synchronized so two threads of this class cannot both pass the
     * exists check for the same id.
     */
    private static synchronized boolean checkAndCreateFlagFile(IMSession is) {
        String changeID = is.request.getParameter("cChangeID");
        if (changeID == null)
            return false;
        File flagFile = new File(IMEnv.getEnv("TMP") + "/" + changeID);
        if (!isInsideDir(IMEnv.getEnv("TMP"), flagFile))
            return false;
        if (flagFile.exists())
            return false;

        // FIXME: error handling
        Helper.writeTextFile(IMEnv.getEnv("TMP") + "/" + changeID, "ON");
        return true;
    }

    /**
     * Approves with ourStudy set to true.
     */
    public static boolean doApprove(IMSession is,
                                    String study, String sopiuid, String typeId) {
        return doApprove(is, study, sopiuid, typeId, true);
    }

    public static boolean doApprove(IMSession is,
                                    String study, String sopiuid, String typeId, boolean ourStudy) {
        return setState(is, study, sopiuid, typeId, "APPROVED", ourStudy);
    }

    /**
     * Builds a one-interpretation putrep request: the INT0 fields carry the sopiuid, type and new
     * state, and STATUS is fixed at "100". The approver is added only when the user name for regID
     * can be looked up.
     */
    private static boolean setState(IMSession is,
                                    String study, String sopiuid, String typeId, String state, boolean ourStudy) {
        Properties prp = new Properties();
        prp.setProperty("STUDY", study);
        prp.setProperty("STATUS", "100");
        prp.setProperty("NUM_OF_INTERPRETATIONS", "1");
        prp.setProperty("INT0_SOPIUID", sopiuid);
        prp.setProperty("INT0_TYPEID",  typeId);
        prp.setProperty("INT0_STATID",  state);
        prp.setProperty("SILENT", "true");
        String approver = null;
        try {
            approver = Helper.getUserName(is.regID);
        } catch (Throwable e) {}
        if (approver != null)
            prp.setProperty("INT0_APPROVER", approver);
        return Report.putrep(is, prp, ourStudy);
    }

    /**
     * Sets the interpretation back to RECORDED through the same putrep request as approval.
     */
    public static boolean doCorrect(IMSession is,
                                    String study, String sopiuid, String typeId, boolean ourStudy) {
        return setState(is, study, sopiuid, typeId, "RECORDED", ourStudy);
    }


    /**
     * Returns an empty string when no report row has this SOPIUID; otherwise it returns the
     * display text of the ISTATUS value under type "si". SQL errors propagate to the caller.
     */
    public static String getState(String sopiuid) throws SQLException {
        String state = "";

        String reportQuery = "select ISTATUS from " + IMEnv.getEnv("REPORTTBL") + " where SOPIUID=?";
        try (PreparedStatement reportStmt = IMEnv.getDB().prepareStatement(reportQuery)) {
            reportStmt.setString(1, sopiuid);
            ResultSet rs = reportStmt.executeQuery();

            if (rs.first()) {
                IMTypesi typesi = (IMTypesi) IMType.getTypeFor("si");
                state = typesi.displayText(rs.getString("ISTATUS"));
            }
        }
        return state;
    }


    /**
     * Returns false when the request is not an Approve or the user lacks the approve right.
     * Otherwise it returns true on the first pass and false on the confirmed pass. First pass: the
     * lock is taken, and if that succeeds, "Confirmation" is stored so the page shows the dialog.
     * Confirmed pass (cConfirm present): the lock is not checked again, the cChangeID token is
     * consumed, and doApprove runs.
     */
    public static boolean checkAndDoApprove(IMSession is, Properties reportPrp, int timeout)
        throws IMException {

        boolean bApproveRight = "true".equals(is.sessionVariables.getProperty("bApproveRight"));
        boolean bApprove = "Approve".equals(is.request.getParameter("cOp"));
        boolean bConfirm = (null != is.request.getParameter("cConfirm"));
        String study = is.sessionVariables.getProperty("study");
        String int0sopiuid = is.request.getParameter("int0_sopiuid");
        String int0typeid = is.request.getParameter("int0_typeid");

        if (bApprove && bApproveRight) {
            String locked = null;
            if (!bConfirm) {
                locked = checkReportLock(is, reportPrp, timeout);
                if (null == locked)
                    locked = "Confirmation";
            }
            if (null == locked) {
                // A missing or already used change id ends the call with true, without approving.
                if (!checkAndCreateFlagFile(is))
                    return true;
                if (doApprove(is, study, int0sopiuid, int0typeid)) {
                    // RemoteWarning is set only after a successful approval of a study that
                    // Report.isOurStudy does not claim.
                    if (!Report.isOurStudy(study))
                        is.sessionVariables.setProperty("RemoteWarning", "true");
                }
            }
            if (locked != null) {
                is.sessionVariables.setProperty("messageType", locked);
                // confirmType 1 equals CONFIRM_APPROVE, which makes addConfirmButton show an
                // Approve button and selects the matching approval message text.
                is.sessionVariables.setProperty("confirmType", "1");
            }
            return !bConfirm;
        }
        return false;
    }


    /**
     * Writes value to a new temporary file in tmpDir and records the file's path under name. On an
     * IOException the property is not set, so that content is not passed to putrep;
     * deleteFilesFromSavePrp removes the files that were created.
     */
    private static void addAsFile(
            String    value,
            Properties array,
            String    name,
            String    tmpPrefix,
            String    tmpSuffix,
            File      tmpDir) {
        try {
            String tmpFileName = File.createTempFile
                                 (tmpPrefix, tmpSuffix, tmpDir).getPath();
            Helper.writeTextFile(tmpFileName, value);
            array.setProperty(name, tmpFileName);
        }
        catch (IOException e) {}
    }


    /**
     * Fills savePrp for Report.putrep from the request and returns the OR of the CONFIRM_ flags
     * that the changes need, or 0 when none is needed.
     */
    public static int createSavePropertiesFromIS(IMSession is, Properties savePrp)
            throws IOException {
        int int_num = 0;
        String tmpv;
        Properties dateTimeFields;
        int retval = 0;

        // Counts consecutive intN_statid parameters starting at 0; for example, int0 and int1
        // present with int2 missing gives 2, and any int3 is ignored.
        while (is.request.getParameter("int" + int_num + "_statid") != null)
            int_num++;

        File tmp_ldir = new File(IMEnv.getEnv("TMP"));

        savePrp.setProperty("STUDY", is.sessionVariables.getProperty("study"));

        String proposedStudy = is.sessionVariables.getProperty("proposedStudy");
        if (proposedStudy != null)
            savePrp.setProperty("PROPOSED_STUDY", proposedStudy);

        // Impression text and HTML are passed as temporary files, while the checksum and sopiuid
        // are passed as plain values.
        tmpv = is.request.getParameter("impression");
        if (tmpv != null)
            addAsFile(tmpv, savePrp, "RESULTS_IMPRESSION_FILE",
                      "repview_imp", ".txt", tmp_ldir);

        tmpv = is.request.getParameter("impression_html");
        if (tmpv != null) {
            addAsFile(tmpv, savePrp, "RESULTS_IMPRESSION_HTML_FILE",
                      "repview_imp", ".html", tmp_ldir);
        }

        tmpv = is.request.getParameter("impression_checksum");
        if (tmpv != null) {
            savePrp.setProperty("RESULTS_IMPRESSION_CHECKSUM", tmpv);
        }

        tmpv = is.request.getParameter("results_sopiuid");
        if (tmpv != null) {
            savePrp.setProperty("RESULTS_SOPIUID", tmpv);
        }

        // The count covers every interpretation in the request, including those the filter below
        // skips, so INT<i>_ keys may be missing for some i.
        savePrp.setProperty("NUM_OF_INTERPRETATIONS", "" + int_num);

        for (int i = 0; i < int_num; i++) {
            String prp_prefix = "INT" + i + "_";
            String i_prefix = "int" + i + "_";
            String i_sopiuid = is.request.getParameter(i_prefix + "sopiuid");
            String i_author = is.request.getParameter(i_prefix + "author");
            String i_text = is.request.getParameter(i_prefix + "text");
            String i_text_html = is.request.getParameter(i_prefix + "text_html");
            String i_text_checksum = is.request.getParameter
                (i_prefix + "text_checksum");
            String i_note = is.request.getParameter(i_prefix + "note");
            String i_typeid = is.request.getParameter(i_prefix + "typeid");
            String i_statid = is.request.getParameter(i_prefix + "statid");
            String i_normality = is.request.getParameter(i_prefix + "normality");
            String i_statid_orig = is.request.getParameter(i_prefix + "statid_orig");

            boolean i_isnew = "true".
                equals(is.request.getParameter(i_prefix + "isNew"));

            // With no recdate_ parameters, an IMException is thrown on purpose so date and time
            // both stay null. A four-character time gets seconds appended, so "1430" becomes
            // "143000". If the date converts but the time does not, the date is kept and time
            // stays null.
            String date = null;
            String time = null;
            try {
                dateTimeFields = makeProp(is, i_prefix + "recdate_");
                if (dateTimeFields.size() == 0)
                    throw new IMException();
                date = IMType.getTypeFor("DA").convertInput(dateTimeFields);
                dateTimeFields = makeProp(is, i_prefix + "rectime_");
                time = IMType.getTypeFor("TM").convertInput(dateTimeFields);
                if (time.length() == 4)
                    time = time + "00";
            } catch (IMException e) {}

            // A missing statid counts as 50; if the current statid cannot be parsed, both values
            // stay 0. In the filter below, a new interpretation is saved when its status is above
            // 50, its text is non-empty, or its type is REPORT. An existing one is saved when a
            // text parameter is present, even an empty one, or its status changed; for example,
            // one with no text and an unchanged status is skipped.
            int i_statid_int = 0;
            int i_statid_orig_int = 0;
            try {
                i_statid_int =
                        (i_statid == null ? 50 : Integer.parseInt(i_statid));
                i_statid_orig_int =
                        (i_statid_orig == null ? 50 : Integer.parseInt(i_statid_orig));
            }
            catch (Throwable e) {}

            // save only not empty property (if it new) or not unchanged (if old)
            if (i_isnew ?
                (i_statid_int > 50) || ((i_text != null) && (!"".equals(i_text))) || ("REPORT".equals(i_typeid)) :
                (i_text != null) || (i_statid_int != i_statid_orig_int)
               ) {

                if (i_sopiuid != null)
                    savePrp.setProperty(prp_prefix + "SOPIUID", i_sopiuid);

                if ((i_author != null) && (!"".equals(i_author)))
                    savePrp.setProperty(prp_prefix + "AUTHOR", i_author);

                if (i_text != null) {
                    addAsFile(i_text, savePrp, prp_prefix + "TEXT_FILE",
                              "repview_int" + i, ".txt", tmp_ldir);
                }

                if (i_text_html != null) {
                    addAsFile(i_text_html, savePrp, prp_prefix + "TEXT_HTML_FILE",
                              "repview_int" + i, ".html", tmp_ldir);
                }

                if (i_note != null) {
                    addAsFile(i_note, savePrp, prp_prefix + "NOTE_FILE",
                              "repview_int", ".note", tmp_ldir);
                }

                if (i_text_checksum != null) {
                    savePrp.setProperty(prp_prefix + "TEXT_CHECKSUM", i_text_checksum);
                }

                // A status number lower than the original, for example 40 against 60, marks a
                // backward change that needs confirmation.
                if (i_statid_int < i_statid_orig_int) 
                    retval |= CONFIRM_BACKWARD;

                if (i_typeid != null)
                    savePrp.setProperty(prp_prefix + "TYPEID", i_typeid);

                if (i_statid != null) {
                    IMTypesi statusType = (IMTypesi) IMType.getTypeFor("si");
                    // The stored STATID is the value converted by getStatusFromPBStatus, not the
                    // number from the request.
                    savePrp.setProperty(prp_prefix + "STATID", statusType.getStatusFromPBStatus(i_statid));
                }

                if ((i_normality != null) && (!"".equals(i_normality)))
                    savePrp.setProperty(prp_prefix + "NORMALITY", i_normality);

                // The approver name and the CONFIRM_APPROVE flag are added only when the status
                // moves into APPROVED from some other status.
                IMTypesi statusType = (IMTypesi) IMType.getTypeFor("si");
                if ("APPROVED".equals(statusType.getStatusFromPBStatus(i_statid)))
                      if (!"APPROVED".equals(statusType.getStatusFromPBStatus(i_statid_orig))) {
					String approver = null;
					try {
						approver = Helper.getUserName(is.regID);
					} catch (Throwable e) {}
					if (approver != null)
						savePrp.setProperty(prp_prefix + "APPROVER", approver);
					retval |= CONFIRM_APPROVE;
				}

                // TIME is written only together with DATE, and OVERRIDE_RECORDED marks that an
                // explicit date was given in the request.
                if (date != null) {
                    savePrp.setProperty(prp_prefix + "DATE", date);
                    if (time != null)
                        savePrp.setProperty(prp_prefix + "TIME", time);
                    savePrp.setProperty(prp_prefix + "OVERRIDE_RECORDED", "true");
                }
            }
        }
		if (is.regID != null)
			savePrp.setProperty("USERID", is.regID);
        return retval;
    }

    /**
     * Deletes every temporary file path recorded in savePrp. If NUM_OF_INTERPRETATIONS cannot be
     * parsed, only the impression files are deleted; the results of delete are ignored.
     */
    public static void deleteFilesFromSavePrp(Properties savePrp) {
        if (savePrp.getProperty("RESULTS_IMPRESSION_FILE") != null)
            (new File(savePrp.getProperty("RESULTS_IMPRESSION_FILE"))).delete();
        if (savePrp.getProperty("RESULTS_IMPRESSION_HTML_FILE") != null)
            (new File(savePrp.getProperty("RESULTS_IMPRESSION_HTML_FILE"))).delete();

        int int_num = 0;
        try {
            int_num = Integer.parseInt(savePrp.getProperty("NUM_OF_INTERPRETATIONS"));
        } catch (Throwable e) {}
        for (int i = 0; i < int_num; i++) {
            if (savePrp.getProperty("INT" + i + "_TEXT_FILE") != null)
                (new File(savePrp.getProperty("INT" + i + "_TEXT_FILE"))).delete();
            if (savePrp.getProperty("INT" + i + "_TEXT_HTML_FILE") != null)
                (new File(savePrp.getProperty("INT" + i + "_TEXT_HTML_FILE"))).delete();
            if (savePrp.getProperty("INT" + i + "_NOTE_FILE") != null)
                (new File(savePrp.getProperty("INT" + i + "_NOTE_FILE"))).delete();
        }
    }


    /**
     * Returns an error message for the page, or null when the save succeeded, was not requested,
     * was a duplicate, or now waits for confirmation. On success into a proposed study, the
     * session switches over to that study.
     */
    public static String checkAndDoSave(IMSession is) {
        String study = is.sessionVariables.getProperty("study");
        String proposedStudy = is.sessionVariables.getProperty("proposedStudy");
        // The RemoteWarning check uses the proposed study when there is one, because that is the
        // study being saved into.
        String curStudy = (proposedStudy == null ? study : proposedStudy);

        // A second concurrent request for the same study returns here without saving; see
        // checkedStudies.
        if (!checkedStudies.add(study))
            return null;
        DEBUG("checkAndDoSave: starting");

        boolean bReportRight = "true".equals(is.sessionVariables.getProperty("bReportRight"));
        boolean bSave = "Save".equals(is.request.getParameter("cOp"));
        boolean bConfirm = (null != is.request.getParameter("cConfirm"));

        if (bSave && bReportRight) {
            int conf_type = 0;
            try {
                Properties savePrp = new Properties();
                conf_type = createSavePropertiesFromIS(is, savePrp);

                DEBUG("checkAndDoSave: #1");

                // When the changes need confirmation and none was given, the temporary files are
                // removed and the IMException is caught below. That handler stores messageType
                // Confirmation with the flag value as confirmType, so the dialog's form posts
                // again with cConfirm and a new cChangeID.
                if (conf_type != 0 && !bConfirm) {
                    deleteFilesFromSavePrp(savePrp);
                    checkedStudies.remove(study);
                    throw new IMException("Confirmation need");
                }

                DEBUG("checkAndDoSave: #2");

                // A false result means the change id is missing or was already used, so the
                // request ends quietly without saving.
                if (!checkAndCreateFlagFile(is)) {
                    deleteFilesFromSavePrp(savePrp);
                    DEBUG("checkAndDoSave: returning null: ! checkAndCreateFlagFile(is)");
                    checkedStudies.remove(study);
                    return null;
                }

                DEBUG("checkAndDoSave: #3");

                savePrp.setProperty("SILENT", "true");
                // A failed putrep becomes a Throwable whose message the catch below returns to the
                // caller.
                if (!Report.putrep(is, savePrp)) {
                    deleteFilesFromSavePrp(savePrp);
                    checkedStudies.remove(study);
                    throw new Throwable("An error occured while saving data");
                }
                DEBUG("checkAndDoSave: #4");
                if (!Report.isOurStudy(curStudy))
                    is.sessionVariables.setProperty("RemoteWarning", "true");

                DEBUG("checkAndDoSave: #5");
                deleteFilesFromSavePrp(savePrp);
                DEBUG("checkAndDoSave: #6");
            } catch (IMException e) {

                is.sessionVariables.setProperty("messageType", "Confirmation");
                is.sessionVariables.setProperty("confirmType", "" + conf_type);
            } catch (Throwable e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                DEBUG("checkAndDoSave:Throwable catched! " + e.getClass() + ": " + sw.toString());
                is.sessionVariables.setProperty("bEdit", "true");
                String errorMessage = e.getMessage();
                if ((errorMessage == null) || ("".equals(errorMessage)))
                    errorMessage = "An error occured while saving report.";
                checkedStudies.remove(study);
                return errorMessage;
            }
            DEBUG("checkAndDoSave:SUCCESS!");
            checkedStudies.remove(study);
            // After saving into the proposed study, the session points at it and urlParam is
            // rebuilt with the same back URL, so later links open the new study.
            if (proposedStudy != null) {
                is.sessionVariables.setProperty("study", proposedStudy);
                String back = is.sessionVariables.getProperty("back");
                is.sessionVariables.setProperty("urlParam",
                        "cGr=" + proposedStudy + "&cBack=" + Helper.URLEncode(back) + "&");
                is.sessionVariables.remove("proposedStudy");
            }
            return null;
        }
        DEBUG("checkAndDoSave: nothing to do:" + bSave + ", " + bReportRight);
        checkedStudies.remove(study);
        return null;
    }

    /**
     * Copies one interpretation's request values into intProp under lowercase keys, so a page
     * shown again displays what was submitted. If the date conversion throws, both date and time
     * stay unset; if only the time throws, the date is kept.
     */
    public static void setIntPropertiesFromRequest(IMSession is, Properties intProp, int i) {
        String i_prefix = "int" + i + "_";
        String i_text = is.request.getParameter(i_prefix + "text");
        String i_statid = is.request.getParameter(i_prefix + "statid");
        String i_author = is.request.getParameter(i_prefix + "author");

        String i_recdate = null;
        String i_rectime = null;
        try {
            Properties dateTimeFields = makeProp(is, i_prefix + "recdate_");
            i_recdate = IMType.getTypeFor("DA").convertInput(dateTimeFields);
            dateTimeFields = makeProp(is, i_prefix + "rectime_");
            i_rectime = IMType.getTypeFor("TM").convertInput(dateTimeFields);
            if (i_rectime.length() == 4)
                i_rectime += "00";
        } catch (IMException e) {}

        if (i_text != null)
          intProp.setProperty("text", i_text);
        if (i_statid != null)
          intProp.setProperty("statid", i_statid);
        if (i_author != null)
          intProp.setProperty("author", i_author);
        if (i_recdate != null) {
          intProp.setProperty("recdate", i_recdate);
        }
        if (i_rectime != null)
          intProp.setProperty("rectime", i_rectime);
    }


    /**
     * Overlays submitted header and interpretation values onto the parsed report properties. Each
     * intN with a sopiuid updates the parsed interpretation with the same "sopiuid". Every intN
     * without one is written into the single extProp, so later ones overwrite earlier keys. The
     * loop stops at the first index with no statid parameter.
     */
    public static void setPropertiesFromRequest
            (IMSession is, Properties headerProp, Vector intProperties, Properties extProp) {

        String status = is.request.getParameter("status");
        String impression = is.request.getParameter("impression");
        int int_num = intProperties.size();

        if (status != null)
            headerProp.setProperty("status", status);

        if (impression != null)
            headerProp.setProperty("impression", impression);

        for (int i = 0; is.request.getParameter("int" + i + "_statid") != null; i++) {
            String i_sopiuid = is.request.getParameter("int" + i + "_sopiuid");
            if (i_sopiuid == null)
                setIntPropertiesFromRequest(is, extProp, i);
            else
                for (int j = 0; j < int_num; j++) {
                    Properties intProp = (Properties) intProperties.elementAt(j);
                    if (i_sopiuid.equals(intProp.getProperty("sopiuid"))) {
                        setIntPropertiesFromRequest(is, intProp, i);
                    }
                }
        }
    }


    /**
     * Prints the common hidden fields with no prefix and an empty cOp.
     */
    public static void printCommonHidden(IMSession is) throws IOException {
        is.out.println(getCommonHidden(is, ""));
    }

    /**
     * Header-level parameters that printHiddenParameters carries over into the confirm and break
     * forms.
     */
    public static String []resultsParams = new String []
        {
            "impression", "status", "results_sopiuid"
        };

    public static String getCommonHidden(IMSession is, String prefix) {
        return getCommonHidden(is, prefix, null);
    }

    /**
     * Builds the hidden inputs that a follow-up form needs: the lock id, study, back URL and cOp.
     * The lock id is reused from IMLock for this study when one exists and newly generated
     * otherwise. ParentSession and RefererHost are added only for parent sessions. prefix goes
     * before each input, and the last input has no trailing newline.
     */
    public static String getCommonHidden(IMSession is, String prefix, String operation) {
        String study = is.sessionVariables.getProperty("study");
        String back = is.sessionVariables.getProperty("back");

        String output = "";

        String imLockID = IMLock.getLockIDFromIS(is, study);

        if (imLockID == null)
            imLockID = IMLock.generateID();

        if (is.isParentSession) {
            String parentSession = is.request.getParameter("ParentSession");
            output += prefix + "<INPUT type=\"hidden\" name=\"ParentSession\" value=\"" + (parentSession == null ? null : Helper.htmlEncode(parentSession)) + "\">\n";
            String refererHost = is.request.getParameter("RefererHost");
            if (refererHost != null)
                output += prefix + "<INPUT type=\"hidden\" name=\"RefererHost\" value=\"" + Helper.htmlEncode(refererHost) + "\">\n";
        }

        output += prefix + "<INPUT type=\"hidden\" name=\"cIMLockID\" value=\"" + imLockID + "\">\n";
        output += prefix + "<INPUT type=\"hidden\" name=\"cGr\" value=\"" + (study == null ? null : Helper.htmlEncode(study)) + "\">\n";
        output += prefix + "<INPUT type=\"hidden\" name=\"cBack\" value=\"" + (back == null ? null : Helper.htmlEncode(back)) + "\">\n";
        // When operation is null, cOp is sent with no value attribute.
        output += prefix + "<INPUT type=\"hidden\" name=\"cOp\"" +
                  (operation != null ? " value=\"" + operation + "\"" : "") + ">";

        return output;
    }

    /**
     * Re-emits everything that createSavePropertiesFromIS reads: the common fields, the results
     * parameters, and every intN_ parameter up to the first missing statid. This lets a confirm or
     * break form repeat the original save.
     */
    public static void printHiddenParameters(IMSession is) throws IOException {
        printCommonHidden(is);

        for (int i = 0; i < resultsParams.length; i++) {
            String curValue = is.request.getParameter(resultsParams[i]);
            if (curValue != null)
                is.out.println("<INPUT type=\"hidden\" name=\"" + resultsParams[i] + "\" value=\"" +
                               Helper.htmlEncode(curValue) +
                               "\">");
        }

        for (int i = 0; is.request.getParameter("int" + i + "_statid") != null; i++) {
            printHiddenParameters(is, "int" + i + "_");
        }
    }

    /**
     * Returns nothing when confirmType is missing or lacks the approve bit. A value of exactly 1
     * gives the text that names the Approve button; 3 gives the OK variant, ending in line breaks
     * so the backward warning can follow. These texts match the labels that addConfirmButton
     * chooses.
     */
    public static String checkAndGetApproveMessage(IMSession is) {
        int confirmType = -1;
        try {
            confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
        } catch (Throwable e) {}
        if (confirmType == -1)
            return "";
        if ((confirmType & CONFIRM_APPROVE) != CONFIRM_APPROVE)
            return "";
        if (confirmType == CONFIRM_APPROVE)
            return "By setting the state to Final, you are officially<BR>" +
                   "approving the content of this report or addendum.<BR>" +
                   "Click Approve to finalize the respective section<BR>" +
                   "of this report.  Click Cancel to leave the report<BR>" +
                   "or addendum in the Preliminary state.";
        else
            return "By setting the state to Final, you are officially<BR>" +
                   "approving the content of this report or addendum.<BR>" +
                   "Click OK to finalize the respective section<BR>" +
                   "of this report.  Click Cancel to leave the report<BR>" +
                   "or addendum in the Preliminary state.<BR><BR>";
    }

    /**
     * Returns the red backward warning only when the CONFIRM_BACKWARD bit is set, so for
     * confirmType 3 it follows the approval text.
     */
    public static String checkAndGetSetBackwardMessage(IMSession is) {
        int confirmType = -1;
        try {
            confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
        } catch (Throwable e) {}
        if (confirmType == -1)
            return "";
        if ((confirmType & CONFIRM_BACKWARD) != CONFIRM_BACKWARD)
            return "";
        return "<font color=\"#ff0000\">You are about to set the status of this report<BR>" +
               "or addendum backward<BR>" +
               "Click OK to set the status of the respective<BR>" +
               "section of this report backward. Click Cancel to leave the status<BR>" +
               "of the report or addendum in the current state.</font>";
    }

    /**
     * Adds no buttons when confirmType is missing. With 1, the button is labelled Approve and
     * submits Approve or Save according to the current cOp. With 2, only the title changes. For
     * any other value, including 3, it stays a Save labelled OK. Cancel always goes back in the
     * browser history.
     */
    public static void addConfirmButton(MessageBox mb, IMSession is) {
        int confirmType = -1;
        try {
            confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
        } catch (Throwable e) {}
        if (confirmType == -1)
            return;
        boolean isApprove = "Approve".equals
            (is.request.getParameter("cOp"));

        String onConfirmAction = "Save";
        String onConfirmTitle  = "Save report";
        String onConfirmLabel  = "OK";

        if (confirmType == CONFIRM_APPROVE) {
            onConfirmAction = isApprove ? "Approve" : "Save";
            onConfirmTitle  = "Yes, approve";
            onConfirmLabel  = "Approve";
        } else if (confirmType == CONFIRM_BACKWARD) {
            onConfirmTitle  = "Yes, set status backward";
        }
        mb.addButton(new Button("javascript:doSubmit(self.document.confirmForm,'" +
                                onConfirmAction + "');",
                                onConfirmLabel, onConfirmTitle, true));
        mb.addButton(new Button("javascript:self.history.back();", "Cancel", "Cancel", true));
    }

    /**
     * Returns false when no messageType is set, so the caller renders the normal page. Otherwise
     * it prints the dialog and closes the document, then returns true so the caller stops. An
     * unknown messageType prints no box but still closes the page and returns true.
     */
    public static boolean checkAndPrintMessageWindow(IMSession is, Properties reportPrp) throws IOException {
        String messageType = is.sessionVariables.getProperty("messageType");
        if (null == messageType)
            return false;

        JspWriter out = is.out;

        String urlName = is.sessionVariables.getProperty("urlName");
        String urlParam = is.sessionVariables.getProperty("urlParam");
        boolean isApprove = "Approve".equals(is.request.getParameter("cOp"));

        MessageBox mb = null;
        // The Modified and Interrupted dialogs offer only a Back link, which reloads the page with
        // the stored urlParam.
        if ("Modified".equals(messageType)) {
            mb = new MessageBox("Modified", "60%");
            mb.setMessage("<H2>" +
                          "<BR>The report has been modified on the owner server, and hasn't arrived yet." +
                          "<P>Try later, please.<BR><BR></H2>");
            mb.addButton(new Button(urlName + "?" + urlParam, "Back", "Back", true));
        } else if ("Interrupted".equals(messageType)) {
            mb = new MessageBox("Lock unavailable", "60%");
            mb.setMessage("<H2>" +
                          "<BR>Can't lock the study on the owner server." +
                          "<P> Try later please.<BR><BR></H2>");
            mb.addButton(new Button(urlName + "?" + urlParam, "Back", "Back", true));
        } else if ("Break".equals(messageType)) {
            String imLockOwner = reportPrp.getProperty("IMLockOwner");
            String imLockAge = reportPrp.getProperty("IMLockAge");
            String tmpOwner =
                null == imLockOwner ?
                     "another user" :
                     ((IMTypePN) IMType.getTypeFor("PN")).displayOrdinaryText(imLockOwner);

            mb = new MessageBox("Locked", "60%");
            mb.setMessage("<H2>" +
                    "<BR>The study has been locked by " + tmpOwner +
                    getLockAgeMessage(imLockAge) +
                    "<P>Break the lock ?" +
                    "<BR><BR></H2>");
            mb.addButton(new Button("javascript:doSubmit(self.document.breakForm,'" + (isApprove ? "Approve" : "Edit") + "');",
                                    "Break", "Break the lock", true));
            mb.addButton(new Button(urlName + "?" + urlParam, "Cancel", "Cancel", true));
            out.println("<FORM action=\"" + urlName + "\" method=post name=\"breakForm\">");
            out.println("<INPUT type=\"hidden\" name=\"cBreak\" value=\"true\">");
            printHiddenParameters(is);
            out.println("</FORM>");
        }
        else if ("Confirmation".equals(messageType)) {
            mb = new MessageBox("Confirmation", "60%");
            mb.setMessage("<table border=0 cellpadding=0 cellspacing=0><tr><td><h3>" +
                          checkAndGetApproveMessage(is) +
                          checkAndGetSetBackwardMessage(is) +
                          "</H3></td></tr></table>");
            addConfirmButton(mb, is);
            out.println("<FORM action=\"" + urlName + "\" method=post name=\"confirmForm\">");
            out.println("<INPUT type=\"hidden\" name=\"cConfirm\" value=\"true\">");
            printHiddenParameters(is);
            out.println("<INPUT type=\"hidden\" name=\"cChangeID\" value=\"" +
                         System.currentTimeMillis() + "." + Helper.getCounter() +"\">");
            out.println("</FORM>");
        }
        if (mb != null)
            mb.print(out);
        out.println("</center></body></html>");
        return true;
    }

    /**
     * Only user agents starting with the viewer prefix are checked; every other client passes. An
     * outdated viewer gets a plain-text body starting with "text=" and the header IMLock set to
     * NORIGHT, and the method returns false so the caller sends nothing else.
     */
    public static boolean checkUserAgent(IMSession is) throws IOException {
        String userAgent = is.request.getHeader("user-agent");
        if (userAgent != null &&
            userAgent.startsWith("PracticeBuilder 1-2-3 Version")) {
            if (compareVersions(userAgent, supportedViewer) < 0) {
                String messageText = "text=" +
                    Helper.URLEncode("\n\n" +
                                     "     *******************************************************************************\n" +
                                     "      This version of the viewer is out of date and therefore cannot display a \n" +
                                     "      report or save changes to the study.  Please download and install the \n" +
                                     "      latest viewer by clicking the Download Viewer tab on the worklist.\n" +
                                     "     ******************************************************************************* \n");
                is.response.setHeader("IMLock", "NORIGHT");
                is.response.setContentType("text/plain");
                // The extra 1 counts the line break that println appends, assuming a one-character
                // line separator.
                is.response.setContentLength(messageText.length() + 1);
                is.out.println(messageText);
                return false;
            }
        }
        return true;
    }

    /** Compares the numbers of two version strings in turn, so that "Version 10.0" is newer than "Version 3.6". */
    private static int compareVersions(String a, String b) {
        // Each digit run becomes one number, so "1-2-3 Version 3.5" yields 1,2,3,3,5, which is
        // lower than 1,2,3,3,6 at the fifth place. BigInteger handles digit runs of any length,
        // and leading zeros such as "01" compare as 1.
        String[] x = a.replaceAll("[^0-9]+", " ").trim().split(" ");
        String[] y = b.replaceAll("[^0-9]+", " ").trim().split(" ");
        for (int i = 0; i < x.length && i < y.length; i++) {
            int c = new BigInteger(x[i]).compareTo(new BigInteger(y[i]));
            if (c != 0)
                return c;
        }
        // When one sequence is a prefix of the other, the shorter one is older; an agent that
        // omits the build numbers therefore sorts below supportedViewer.
        return x.length - y.length;
    }

    /**
     * Maps null and the literal "Empty+Value" to an empty string and returns any other value
     * unchanged.
     */
    public static String GV(String value) throws Exception {
        if ((null == value) || ("Empty+Value".equals(value)))
          return "";
        return value;
    }

    /**
     * Runs the script into a uniquely named TMP file and streams that file to the client as plain
     * text, passing -e when embedded_sound is "true" and -w otherwise. An empty file sets length 0
     * and returns PR_ERROR. The version marker returns PR_INVALID_VERSION before anything is
     * written. A missing file returns PR_OK with no output; in the first two cases the finally
     * block deletes the file.
     */
    public static int parseReport(IMSession is, String useless, String styiuid)
        throws IOException {
        JspWriter out = is.out;

        boolean embeddedSound = "true".equals(is.request.getParameter("embedded_sound"));

        String tmpName = IMEnv.getEnv("TMP") + "/getrep." + System.currentTimeMillis() + "." + Helper.getCounter();
        String[] cmd = new String [6];
        cmd[0] = IMEnv.getEnv("SR_HOME") + "/parserep.sh";
        cmd[1] = "-S";
        cmd[2] = styiuid;
        cmd[3] = "-o";
        cmd[4] = tmpName;
        cmd[5] = embeddedSound ? "-e" : "-w";

        Helper.runCommand(cmd, null);

        File tmpFile = new File(tmpName);

        if (tmpFile.exists()) {
            BufferedReader filein = new BufferedReader(new FileReader(tmpName));
            try {
                String s = filein.readLine();

                if (null == s) {
                    is.response.setContentType("text/plain");
                    is.response.setContentLength(0);
                    return PR_ERROR;
                }

                if (s.startsWith("INVALID VERSION"))
                  return PR_INVALID_VERSION;

                is.response.setContentType("text/plain");
                // The content length is the file's byte size, and each line is then written again
                // with println.
                is.response.setContentLength((int)tmpFile.length());

                out.println(s);
                while (null != (s = filein.readLine()))
                    out.println(s);
            } finally {
                filein.close();
                tmpFile.delete();
            }
        }
        return PR_OK;
    }


    /**
     * Moves a report file named PBREPORT_SOPCLASSPREFIX plus "." plus the SOP class UID from
     * IMAGE_DATA into curReportLocation when it exists there. Only one directory level is created,
     * and a failed rename or any exception is ignored.
     */
    public static void moveOldReportToDicomData(String curReportLocation, String sopClassUID) {
        File curReportDir = new File(curReportLocation);
        final File reportFile =
            new File(curReportDir, IMEnv.getEnv("PBREPORT_SOPCLASSPREFIX") + "." + sopClassUID);

        try {
            File oldReportFile = new File(IMEnv.getEnv("IMAGE_DATA") + "/" + reportFile.getName());
            if (oldReportFile.exists()) {
                if (!curReportDir.exists())
                    curReportDir.mkdir();
                oldReportFile.renameTo(reportFile);
            }
        } catch (Throwable e) {}
    }

    /**
     * Turns a lock age in milliseconds into text. For example, 3723000 is 62 minutes, which
     * becomes "<br>for  1 hour(s) and  2 minute(s) ". 45000 gives "<br>for 45 second(s)". Zero,
     * null or non-numeric input gives an empty string.
     */
    public static String getLockAgeMessage(String ageProp) {
        String output = "";

        try {
            long ageLong = Long.parseLong(ageProp);
            if (ageLong == 0)
                throw new Throwable();

            if (ageLong >= 60 * 1000) {
                ageLong /= 60 * 1000;
                long[] times = new long[3];
                String timeNames[] = new String[]{ "minute(s)", "hour(s)", "day(s)" };
                int timesPos = 0;

                // The minute count is split into minutes within the hour, hours within the day,
                // and whole days.
                times[0] = ageLong % 60;
                times[1] = (ageLong /= 60) % 24;
                times[2] = ageLong / 24;

                for (int i = 0; i < times.length; i++)
                    if (times[i] > 0)
                        timesPos++;

                // Parts are written from days down to minutes; "and" goes after the part written
                // while exactly two non-zero parts remain.
                for (int i = times.length - 1; i >= 0; i--) {
                    if (times[i] > 0)
                        output = output + " " + times[i] + " " + timeNames[i] + (timesPos-- == 2 ? " and " : " ");
                }
            }
            else
                output = (ageLong / 1000) + " second(s)";

            output = "<br>for " + output;
        } catch (Throwable e) {}

        return output;
    }


    /**
     * Compares the timestamps as strings, so the order is lexicographic. A missing
     * LastModifiedDateTime becomes "", which is never greater, so null properties or a missing key
     * give false.
     */
    public static boolean hasNewerReport(Properties properties, String study) {
        if ((properties != null) &&
            (properties.getProperty("LastModifiedDateTime", "").compareTo(Report.getLastModified(study)) > 0))
            return true;

        return false;
    }

    /**
     * Returns null when the lock is held and no newer report is pending. It returns "Modified"
     * when a newer report still has not arrived after waiting, in which case the lock is released.
     * It returns "Interrupted" or "Break" when the lock was not granted.
     */
    public static String checkReportLock(IMSession is, String study, Properties reportPrp, int timeout) {
        boolean bBreak = "true".equals(is.request.getParameter("cBreak"));
        String locked = null;

        Properties reportModified = null;
        // The IMLock, IMLockID and IM_INTERRUPTED values tested below are read from reportPrp
        // after this call.
        if (bBreak) // break existing lock and get new modified dateTime
            reportModified = Report.getReportModified(is, study, "Break", reportPrp);
        else // lock report and get modified dateTime
            reportModified = Report.getReportModified(is, study, "Lock", reportPrp);

        if (("OK".equals(reportPrp.getProperty("IMLock"))) &&
             (null != reportPrp.getProperty("IMLockID"))) {
            int sleepTime = 0;
            if (reportModified != null) {
                // Polls every 50 ms until the newer report has arrived or timeout ms have passed;
                // for example, a timeout of 200 allows at most four sleeps.
                while (hasNewerReport(reportModified, study) && (sleepTime < timeout)) {
                    try { Thread.sleep(50); } catch (InterruptedException e) {}
                    sleepTime += 50;
                }
                if (hasNewerReport(reportModified, study)) {
                    IMLock.lockStudy(is, study, "Unlock", new Properties());
                    locked = "Modified";
                }
            }
        } else {
            locked = "true".equals(reportPrp.getProperty("IM_INTERRUPTED"))
                     ? "Interrupted" : "Break";
        }
        return locked;
    }

    /**
     * Joins the study row with the object row of its MINSOPIUID and copies each non-null column
     * under its column name. Only the first row is used, and no row or an SQL error leaves only
     * the defaults below.
     */
    public static Properties getDBProperties(String studyuid) {
        Properties dbProperties = new Properties();
        String query = "select * from " + IMEnv.getEnv("STUDYTBL") +
                       " as s, " + IMEnv.getEnv("OBJECTTBL") + " as o" +
                       " where s.STYIUID=?" +
                       " and s.STYIUID=o.STYIUID and s.MINSOPIUID=o.SOPIUID";
        try (PreparedStatement getData = IMEnv.getDB().prepareStatement(query)) {
            getData.setString(1, studyuid);
            ResultSet results = getData.executeQuery();
            ResultSetMetaData rsmd = results.getMetaData();
            int nc = rsmd.getColumnCount();

            if (results.next()) {
                for (int i = 1; i <= nc; i++) {
                    String key   = rsmd.getColumnName(i);
                    String value = results.getString(i);
                    if ((key != null) && (value != null))
                        dbProperties.setProperty(key, value);
                }
            }
            results.close();
        } catch (SQLException e) {
        }
        if (dbProperties.getProperty("NAMEOFPHREAD") == null)
            dbProperties.setProperty("NAMEOFPHREAD", "");
        // A missing NOOFFRAMES, or the literal "----", becomes "1".
        if (dbProperties.getProperty("NOOFFRAMES", "----").equals("----"))
            dbProperties.setProperty("NOOFFRAMES", "1");
        if (dbProperties.getProperty("MAINST") == null)
            dbProperties.setProperty("MAINST", "0");
        return dbProperties;
    }


    /**
     * Writes a hidden input for every request parameter whose name starts with prefix,
     * HTML-encoding both name and value and keeping only the first value.
     */
    public static void printHiddenParameters(IMSession is, String prefix) throws IOException {
        Enumeration names = is.request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.startsWith(prefix)) {
                String value = is.request.getParameter(name);
                is.out.println("<INPUT type=\"hidden\" name=\"" + Helper.htmlEncode(name) + "\" value=\"" + Helper.htmlEncode(value) + "\">");
            }
        }
    }
}
