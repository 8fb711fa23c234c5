package mellevex.types.string;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;

/**
 * A person name, its DICOM parts separated by "^" (family^given^middle^prefix^suffix). A name
 * format (gui.conf ListNameFormat for lists, DefaultNameFormat elsewhere) is a text in which
 * $0 .. $4 stand for the parts, e.g. "$0, $1 $2".
 */
public class IMTypePN extends IMType
{
	public static final String[] NAMEPARTS = { "Family name", "Given name", "Middle name", "Prefix", "Suffix" };

	/** The format as 5 pairs of a part ("$<n>" or "") and the separator after it. */
	public String[] getNameFormat(String key)
	{
		String fmt = IMEnv.getConfigProperty(IMEnv.GUI_CONF, key, "ListNameFormat".equals(key) ? "$0, $1 $2" : "$3 $1 $2 $0 $4");
		String[] r = { "", "", "", "", "", "", "", "", "", "" };
		int k = 0;
		boolean started = false;
		for (int i = 0; i < fmt.length(); i++)
		{
			char c = fmt.charAt(i);
			if (c == '$' && i + 1 < fmt.length() && fmt.charAt(i + 1) >= '0' && fmt.charAt(i + 1) <= '4')
			{
				if (started) k += 2;
				if (k > 8) break;
				r[k] = fmt.substring(i, ++i + 1);
			}
			else r[k + 1] += c;
			started = true;
		}
		return r;
	}

	private String format(String name, String[] fmt)
	{
		if (name == null) return "";
		String[] parts = name.split("\\^", -1);
		StringBuffer sb = new StringBuffer();
		String separator = "";
		for (int k = 0; k < fmt.length; k += 2)
		{
			int n = fmt[k].length() == 2 ? fmt[k].charAt(1) - '0' : -1;
			String value = n >= 0 && n < parts.length ? parts[n].trim() : "";
			if (value.length() == 0) continue;
			if (sb.length() > 0) sb.append(separator);
			sb.append(value);
			separator = fmt[k + 1];
		}
		return sb.toString();
	}

	/** The name in the list format. */
	public String displayText(String name)
	{
		return format(name, getNameFormat("ListNameFormat"));
	}

	/** The name in the common format. */
	public String displayOrdinaryText(String name)
	{
		return format(name, getNameFormat("DefaultNameFormat"));
	}
}
