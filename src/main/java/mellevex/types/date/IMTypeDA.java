package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * A date, stored as YYYYMMDD and shown in the format of $CONF/dateformat.cfg: up to three of the
 * tags YYYY, yy, MMM, mm and dd with separators between them, e.g. "mm/dd/YYYY".
 */
public class IMTypeDA extends IMType
{
	private static final String[] TAGS = { "YYYY", "MMM", "yy", "mm", "dd" };
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Splits a date format into { tag, separator, tag, separator, tag }, a tag being one of
	 * Y (YYYY), y (yy), M (MMM), m (mm), d (dd) or " " (none). Null gives the default mm/dd/YYYY.
	 */
	public static String[] divideFormatStr(String format)
	{
		if (format == null) format = "mm/dd/YYYY";
		format = format.trim();
		String[] r = { " ", "", " ", "", " " };
		int next = 0;
		for (int i = 0; i < format.length() && next <= 4;)
		{
			int t = 0;
			while (t < TAGS.length && !format.startsWith(TAGS[t], i)) t++;
			if (t < TAGS.length)
			{
				r[next] = TAGS[t].substring(0, 1);
				next += 2;
				i += TAGS[t].length();
			}
			else
			{
				if (next > 0) r[next - 1] += format.charAt(i);
				i++;
			}
		}
		return r;
	}

	/** The stored date YYYYMMDD in the configured format; another value is shown as it is. */
	public String display(String value)
	{
		if (value == null || value.length() != 8) return displayText(value);
		String[] f = divideFormatStr(Helper.readTextFile(IMEnv.getEnv("CONF") + "/dateformat.cfg"));
		StringBuffer sb = new StringBuffer();
		String separator = "";
		for (int k = 0; k < 5; k += 2)
		{
			char tag = f[k].charAt(0);
			String part = tag == 'Y' ? value.substring(0, 4) : tag == 'y' ? value.substring(2, 4) : tag == 'm' ? value.substring(4, 6)
				: tag == 'd' ? value.substring(6, 8) : tag == 'M' ? MONTHS[(Integer.parseInt(value.substring(4, 6)) + 11) % 12] : "";
			if (part.length() == 0) continue;
			if (sb.length() > 0) sb.append(separator);
			sb.append(part);
			separator = k < 4 ? f[k + 1] : "";
		}
		return sb.toString();
	}

	/** The date YYYYMMDD from the parts year, month and day. */
	public String convertInput(Properties parts) throws IMException
	{
		try
		{
			int y = Integer.parseInt(parts.getProperty("year").trim());
			int m = Integer.parseInt(parts.getProperty("month").trim());
			int d = Integer.parseInt(parts.getProperty("day").trim());
			java.time.LocalDate.of(y, m, d);
			return String.format("%04d%02d%02d", y, m, d);
		}
		catch (Throwable th)
		{
			throw new IMException("Invalid date");
		}
	}
}
