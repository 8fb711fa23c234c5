package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties kept in record files: one NAME="value" line each, where a backslash escapes
 * a quote, a backslash or a line break (\n) inside the value. Lines starting with # are comments.
 */
public class IMProperties extends Properties
{
	/** Record file mode. */
	public static final int RECORD = 0;
	/** Shell mode: lines may start with "export " and values may be unquoted or in single quotes. */
	public static final int SHELL = 1;

	public IMProperties()
	{
		super();
	}

	/** Merges the entries of the record file into this object; a missing file adds nothing. */
	public boolean recRead(String path)
	{
		return recRead(path, RECORD);
	}

	/** Merges the entries of the file, read in the given mode (RECORD or SHELL). */
	public boolean recRead(String path, int mode)
	{
		String text = path == null ? null : Helper.readTextFile(path);
		if (text == null) return false;
		parse(text, mode);
		return true;
	}

	/** Merges the entries of a record stream. */
	public void recLoad(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		parse(out.toString("UTF-8"), RECORD);
	}

	private void parse(String text, int mode)
	{
		int pos = 0;
		while (pos < text.length())
		{
			int eol = text.indexOf('\n', pos);
			if (eol == -1) eol = text.length();
			String line = text.substring(pos, eol).trim();
			pos = eol + 1;
			if (mode == SHELL && line.startsWith("export ")) line = line.substring(7).trim();
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq <= 0) continue;
			String value = line.substring(eq + 1);
			char q = value.length() > 0 ? value.charAt(0) : 0;
			if (q == '"' || (q == '\'' && mode == SHELL))
				value = unquote(value, q);
			setProperty(line.substring(0, eq).trim(), value);
		}
	}

	private static String unquote(String value, char q)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == q) break;
			if (c == '\\' && q == '"' && i + 1 < value.length())
			{
				c = value.charAt(++i);
				if (c == 'n') c = '\n';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** The entries as record lines, sorted by name. */
	public String toRecordText()
	{
		StringBuffer sb = new StringBuffer();
		for (Iterator it = new TreeSet(stringPropertyNames()).iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			sb.append(key).append("=\"");
			String v = getProperty(key);
			for (int i = 0; i < v.length(); i++)
			{
				char c = v.charAt(i);
				if (c == '\n') sb.append("\\n");
				else if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c != '\r') sb.append(c);
			}
			sb.append("\"\n");
		}
		return sb.toString();
	}

	/** Writes all entries to the record file. */
	public boolean recWrite(String path)
	{
		return Helper.writeTextFile(path, toRecordText());
	}

	/** Sets one entry of a record file, keeping the others. */
	public static synchronized boolean setValueInFile(String path, String name, String value)
	{
		IMProperties prp = new IMProperties();
		prp.recRead(path);
		prp.setProperty(name, value);
		return prp.recWrite(path);
	}

	/** One value of a file read in the given mode, or null. */
	public static String readValueFromFile(String path, String name, int mode)
	{
		IMProperties prp = new IMProperties();
		prp.recRead(path, mode);
		return prp.getProperty(name);
	}
}
