package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * A time of day, stored as hhmmss and shown in the format of $CONF/timeformat.cfg: "hh:mm:ss",
 * "hh:mm" or "" (no time).
 */
public class IMTypeTM extends IMType
{
	public String display(String value)
	{
		if (value == null || value.length() < 4) return displayText(value);
		String format = Helper.readTextFile(IMEnv.getEnv("CONF") + "/timeformat.cfg");
		int len = format == null ? 8 : format.trim().length();
		if (len < 5) return "";
		String time = value.substring(0, 2) + ":" + value.substring(2, 4);
		return len < 8 || value.length() < 6 ? time : time + ":" + value.substring(4, 6);
	}

	/** The time hhmm, or hhmmss when a second is given, from the parts hour, minute and second. */
	public String convertInput(Properties parts) throws IMException
	{
		try
		{
			int h = Integer.parseInt(parts.getProperty("hour").trim());
			int m = Integer.parseInt(parts.getProperty("minute").trim());
			String s = parts.getProperty("second", "").trim();
			if (h < 0 || h > 23 || m < 0 || m > 59) throw new IMException();
			String time = String.format("%02d%02d", h, m);
			if (s.length() == 0) return time;
			int sec = Integer.parseInt(s);
			if (sec < 0 || sec > 59) throw new IMException();
			return time + String.format("%02d", sec);
		}
		catch (Throwable th)
		{
			throw new IMException("Invalid time");
		}
	}
}
