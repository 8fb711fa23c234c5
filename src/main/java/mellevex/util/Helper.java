package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Iterator;

/**
 * Static utilities of the server classes.
 */
public class Helper
{
	private static long counter = 0;

	/** Writes a debug line through the debug logger. */
	public static void DEBUG(String where, String msg)
	{
		IMEnv.debugLog(where + ": " + msg);
	}

	/** The stack trace as text. */
	public static String throwable2String(Throwable th)
	{
		StringWriter sw = new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** A dump of the session for the log. */
	public static String session2String(IMSession session) throws IOException
	{
		return "sid=" + session._sid + " regID=" + session.regID + " regGroup=" + session.regGroup
			+ " regRights=" + session.regRights + " regIP=" + session.regIP + " host=" + session.httpx_host
			+ " parent=" + session.isParentSession;
	}

	/** A dump of the properties, one sorted "name=value" line each. */
	public static String props2String(Properties props)
	{
		StringBuffer sb = new StringBuffer();
		for (Iterator it = new TreeSet(props.stringPropertyNames()).iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			sb.append(key).append('=').append(props.getProperty(key)).append('\n');
		}
		return sb.toString();
	}

	/** Runs the command (env null: the inherited environment) and returns its output, or null if it could not run. */
	public static String runCommand(String[] cmd, String[] env)
	{
		RunCommandResult rcr = runCommandEx(cmd, env);
		return rcr.getExitCode() == -1 ? null : rcr.getOutput();
	}

	/** Runs the command and gives its exit code (-1 if it could not run), output and error output. */
	public static RunCommandResult runCommandEx(String[] cmd, String[] env)
	{
		try
		{
			final Process p = Runtime.getRuntime().exec(cmd, env);
			p.getOutputStream().close();
			final ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread errReader = new Thread()
			{
				public void run()
				{
					try { copy(p.getErrorStream(), err); } catch (IOException e) {}
				}
			};
			errReader.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(p.getInputStream(), out);
			int code = p.waitFor();
			errReader.join();
			return new RunCommandResult(code, out.toString("UTF-8"), err.toString("UTF-8"));
		}
		catch (Throwable th)
		{
			return new RunCommandResult(-1, "", th.toString());
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException
	{
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
	}

	/** The whole file, or null if it cannot be read. */
	public static String readTextFile(String path)
	{
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (Throwable th)
		{
			return null;
		}
	}

	/** Overwrites the file with the text; false if it could not be written. */
	public static boolean writeTextFile(String path, String content)
	{
		try
		{
			Files.write(new File(path).toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Throwable th)
		{
			DEBUG("Helper.writeTextFile", path + ": " + th);
			return false;
		}
	}

	/** Replaces every occurrence of from. */
	public static String replace(String s, String from, String to)
	{
		if (s == null) return null;
		return s.replace(from, to);
	}

	public static String URLEncode(String s)
	{
		if (s == null) return "";
		try { return URLEncoder.encode(s, "UTF-8"); } catch (IOException e) { return s; }
	}

	public static String URLDecode(String s)
	{
		if (s == null) return null;
		try { return URLDecoder.decode(s, "UTF-8"); } catch (IOException e) { return s; }
	}

	/** Escapes HTML; null gives "". */
	public static String htmlEncode(String s)
	{
		return htmlEncode(s, false, false);
	}

	/** Escapes HTML, with spaces as non-breaking spaces when nbsp is set. */
	public static String htmlEncode(String s, boolean nbsp)
	{
		return htmlEncode(s, nbsp, false);
	}

	/** Escapes HTML, with spaces as non-breaking spaces when nbsp is set and line breaks as BR when br is set. */
	public static String htmlEncode(String s, boolean nbsp, boolean br)
	{
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else if (c == '\'') sb.append("&#39;");
			else if (c == ' ' && nbsp) sb.append("&nbsp;");
			else if (c == '\n' && br) sb.append("<BR>\n");
			else if (c == '\r' && br) continue;
			else sb.append(c);
		}
		return sb.toString();
	}

	/** The inverse of htmlEncode; null gives null. */
	public static String htmlDecode(String s)
	{
		if (s == null) return null;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
			.replace("&nbsp;", " ").replace("&amp;", "&");
	}

	/**
	 * True if every character of s is allowed by the specification: single characters and
	 * ranges such as "0..9", e.g. "a..z0..9_".
	 */
	public static boolean containsOnly(String s, String charSpec)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			boolean ok = false;
			for (int j = 0; j < charSpec.length() && !ok;)
			{
				if (j + 3 < charSpec.length() && charSpec.startsWith("..", j + 1))
				{
					ok = c >= charSpec.charAt(j) && c <= charSpec.charAt(j + 3);
					j += 4;
				}
				else ok = c == charSpec.charAt(j++);
			}
			if (!ok) return false;
		}
		return true;
	}

	/** Splits an encoded list: comma-separated, URL-encoded items. */
	public static List decomposeEncodedList(String s)
	{
		List r = new ArrayList();
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens()) r.add(URLDecode(st.nextToken()));
		return r;
	}

	/** Encodes a text for a JavaScript string: letters and digits stay, any other character becomes _ and four hex digits. */
	public static String encodeByRty(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
			else
			{
				String hex = Integer.toHexString(c);
				sb.append('_').append("0000".substring(hex.length())).append(hex);
			}
		}
		return sb.toString();
	}

	/** A process-unique counter. */
	public static synchronized long getCounter()
	{
		return ++counter;
	}

	/** The current time as "YYYY-MM-DD hh:mm:ss". */
	public static String getTimeDate()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The time as "YYYY-MM-DD hh:mm:ss". */
	public static String longToDateTimeSeparated(long millis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** The name of the user (ACCESSTBL USERNAME), or null for an unknown user. */
	public static String getUserName(String userId) throws java.sql.SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select USERNAME from " + IMEnv.getEnv("ACCESSTBL") + " where ID=?");
		ps.setString(1, userId);
		ResultSet rs = ps.executeQuery();
		String name = rs.next() ? rs.getString("USERNAME") : null;
		rs.close();
		return name;
	}

	/** Header cells for the comma-separated titles. */
	public static String header3D(String commaList)
	{
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(commaList, ",");
		while (st.hasMoreTokens())
			sb.append("<TD bgcolor=\"#999999\"><B>").append(htmlEncode(st.nextToken())).append("</B></TD>");
		return sb.toString();
	}
}
