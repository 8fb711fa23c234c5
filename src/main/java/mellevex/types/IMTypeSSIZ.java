package mellevex.types;

/**
 * A study size in bytes, shown in KB, MB, GB or TB.
 */
public class IMTypeSSIZ extends IMType
{
	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB" };

	public String displayText(String value)
	{
		double size;
		try { size = Double.parseDouble(value); } catch (Throwable th) { return super.displayText(value); }
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1)
		{
			size /= 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf((long) size) : String.format("%.1f", size)) + " " + UNITS[unit];
	}
}
