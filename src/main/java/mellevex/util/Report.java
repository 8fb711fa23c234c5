package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Saving and locking reports. The report of a study is the file $DICOM_DATA/<uid>/.info/report
 * in the line format that parserep.sh prints: numofinterpretations=N, numofexternals=0,
 * int<i>_<label>=<urlencoded value> for each interpretation and <label>=<urlencoded value> for
 * the header. REPORTTBL holds a row (SOPIUID, STYIUID, INTID, ISTATUS) per interpretation.
 */
public class Report
{
	/** The putrep keys of an interpretation (INT<i>_<key>) and the report labels they are stored as. */
	private static final String[][] INT_FIELDS = { { "TYPEID", "typeid" }, { "STATID", "statid" },
		{ "APPROVER", "approver" }, { "AUTHOR", "author" }, { "TEXT_CHECKSUM", "text_checksum" },
		{ "NORMALITY", "normality" }, { "DATE", "recdate" }, { "TIME", "rectime" }, { "TEXT_FILE", "text" },
		{ "TEXT_HTML_FILE", "text_html" }, { "NOTE_FILE", "note" } };
	private static final String[][] HEADER_FIELDS = { { "STATUS", "status" }, { "RESULTS_SOPIUID", "results_sopiuid" },
		{ "RESULTS_IMPRESSION_CHECKSUM", "impression_checksum" }, { "RESULTS_IMPRESSION_FILE", "impression" },
		{ "RESULTS_IMPRESSION_HTML_FILE", "impression_html" } };

	static File reportFile(String studyUid)
	{
		return new File(IMEnv.getEnv("DICOM_DATA") + "/" + studyUid + "/.info/report");
	}

	/** Reads the stored report: the header into header, one Properties per interpretation into ints. */
	static void read(String studyUid, Properties header, Vector ints)
	{
		ValTokenizer vt = new ValTokenizer(Helper.readTextFile(reportFile(studyUid).getPath()), '\n');
		while (vt.hasMoreTokens())
		{
			String line = vt.nextToken();
			int eq = line.indexOf('=');
			if (eq <= 0 || line.startsWith("num")) continue;
			String label = line.substring(0, eq);
			String value = Helper.URLDecode(line.substring(eq + 1));
			int us = label.indexOf('_');
			if (label.startsWith("int") && us > 3)
			{
				int n = Integer.parseInt(label.substring(3, us));
				while (ints.size() <= n) ints.add(new Properties());
				((Properties) ints.get(n)).setProperty(label.substring(us + 1), value);
			}
			else header.setProperty(label, value);
		}
	}

	private static void appendLines(StringBuffer sb, String prefix, Properties prp)
	{
		for (Iterator it = new TreeSet(prp.stringPropertyNames()).iterator(); it.hasNext();)
		{
			String label = (String) it.next();
			sb.append(prefix).append(label).append('=').append(Helper.URLEncode(prp.getProperty(label))).append('\n');
		}
	}

	/** Copies the given putrep values into the report properties; *_FILE values are read from their files. */
	private static void copyFields(Properties from, String prefix, String[][] fields, Properties to)
	{
		for (int i = 0; i < fields.length; i++)
		{
			String value = from.getProperty(prefix + fields[i][0]);
			if (value != null && fields[i][0].endsWith("_FILE")) value = Helper.readTextFile(value);
			if (value != null) to.setProperty(fields[i][1], value);
		}
	}

	/** Saves the report of the study, as putrep with ourStudy telling whether this server owns the study. */
	public static boolean putrep(IMSession session, Properties prp)
	{
		return putrep(session, prp, isOurStudy(prp.getProperty("STUDY")));
	}

	/**
	 * Saves the interpretations and header values of prp into the report of STUDY (or of
	 * PROPOSED_STUDY when given). An interpretation with a known SOPIUID is updated, others are
	 * added; one with no INT<i>_ values is left out. Only the server that owns the study (ourStudy) sets the study's status to
	 * STATUS, or without it to 100 when an interpretation is APPROVED, 50 when one is RECORDED.
	 */
	public static synchronized boolean putrep(IMSession session, Properties prp, boolean ourStudy)
	{
		try
		{
			String study = prp.getProperty("PROPOSED_STUDY", prp.getProperty("STUDY"));
			String user = prp.getProperty("USERID", session == null ? null : session.regID);
			Properties header = new Properties();
			Vector ints = new Vector();
			read(study, header, ints);
			String now = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date());
			int num = Integer.parseInt(prp.getProperty("NUM_OF_INTERPRETATIONS", "0"));
			for (int i = 0; i < num; i++)
			{
				String p = "INT" + i + "_";
				boolean given = false;
				for (Iterator it = prp.stringPropertyNames().iterator(); it.hasNext() && !given;)
					given = ((String) it.next()).startsWith(p);
				if (!given) continue;
				String sopiuid = prp.getProperty(p + "SOPIUID");
				Properties ip = null;
				for (int j = 0; j < ints.size() && ip == null; j++)
					if (sopiuid != null && sopiuid.equals(((Properties) ints.get(j)).getProperty("sopiuid")))
						ip = (Properties) ints.get(j);
				if (ip == null)
				{
					ip = new Properties();
					ip.setProperty("sopiuid", sopiuid != null ? sopiuid : study + "." + System.currentTimeMillis() + Helper.getCounter());
					ip.setProperty("InterpretationNum", String.valueOf(ints.size()));
					ip.setProperty("typeid", "REPORT");
					ip.setProperty("statid", "CREATED");
					ip.setProperty("recdate", now.substring(0, 8));
					ip.setProperty("rectime", now.substring(9));
					if (user != null) ip.setProperty("author", user);
					ints.add(ip);
				}
				copyFields(prp, p, INT_FIELDS, ip);
			}
			copyFields(prp, "", HEADER_FIELDS, header);
			// Without a given STATUS the status follows the highest stored state; drafts alone leave it.
			String status = null;
			for (int j = 0; j < ints.size(); j++)
			{
				String state = ((Properties) ints.get(j)).getProperty("statid");
				if ("APPROVED".equals(state)) status = "100";
				else if ("RECORDED".equals(state) && status == null) status = "50";
			}
			status = prp.getProperty("STATUS", status);
			if (status != null) header.setProperty("status", status);

			StringBuffer sb = new StringBuffer();
			sb.append("numofinterpretations=").append(ints.size()).append("\nnumofexternals=0\n");
			appendLines(sb, "", header);
			for (int j = 0; j < ints.size(); j++) appendLines(sb, "int" + j + "_", (Properties) ints.get(j));
			reportFile(study).getParentFile().mkdirs();
			if (!Helper.writeTextFile(reportFile(study).getPath(), sb.toString())) return false;

			Connection db = IMEnv.getDB();
			PreparedStatement ps = db.prepareStatement("delete from " + IMEnv.getEnv("REPORTTBL") + " where STYIUID=?");
			ps.setString(1, study);
			ps.executeUpdate();
			ps = db.prepareStatement("insert into " + IMEnv.getEnv("REPORTTBL") + " (SOPIUID, STYIUID, INTID, ISTATUS) values (?, ?, ?, ?)");
			for (int j = 0; j < ints.size(); j++)
			{
				Properties ip = (Properties) ints.get(j);
				ps.setString(1, ip.getProperty("sopiuid"));
				ps.setString(2, study);
				ps.setInt(3, j);
				ps.setString(4, ip.getProperty("statid"));
				ps.executeUpdate();
			}
			if (ourStudy && status != null)
			{
				ps = db.prepareStatement("update " + IMEnv.getEnv("STUDYTBL") + " set MAINST=? where STYIUID=?");
				ps.setInt(1, Integer.parseInt(status));
				ps.setString(2, study);
				ps.executeUpdate();
			}
			return true;
		}
		catch (Throwable th)
		{
			Helper.DEBUG("Report.putrep", Helper.throwable2String(th));
			return false;
		}
	}

	/** False when another server owns the study. */
	public static boolean isOurStudy(String studyUid)
	{
		try
		{
			return Dotcom.getProxyIP(null, studyUid, true) == null;
		}
		catch (Throwable th)
		{
			return false;
		}
	}

	/** The time of the last save of the study's report (yyyyMMddHHmmssSSS), or "" when it has none. */
	public static String getLastModified(String studyUid)
	{
		File f = reportFile(studyUid);
		return f.exists() ? new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(f.lastModified())) : "";
	}

	/**
	 * Locks the study's report for the session's user (op "Lock", or "Break" to take another
	 * user's lock); reportPrp gets the IMLock values. Returns, when locked, LastModifiedDateTime:
	 * the time of the last save here, or for a study another server owns the time of its last
	 * save there (the study state's ReportModified), if it is known. Else null.
	 */
	public static Properties getReportModified(IMSession session, String studyUid, String op, Properties reportPrp)
	{
		if (!"OK".equals(IMLock.lockStudy(session, studyUid, op, reportPrp))) return null;
		String lastModified = getLastModified(studyUid);
		if (!isOurStudy(studyUid))
		{
			StoreState ss = new StoreState(studyUid);
			ss.load();
			lastModified = ss.getAttribute("ReportModified", lastModified);
		}
		Properties modified = new Properties();
		modified.setProperty("LastModifiedDateTime", lastModified);
		return modified;
	}
}
