package mellevex.types.enumeration;

/**
 * The study status: negative for orders, 0 for a study nobody has viewed, 50 and over with a report.
 */
public class IMTypest extends IMTypeEnumeration
{
	public IMTypest()
	{
		super(new String[][] { { "-80", "Ordered" }, { "-40", "Scheduled" }, { "-5", "Arrived" }, { "0", "Unviewed" },
			{ "10", "Viewed" }, { "20", "Dictated" }, { "50", "Preliminary" }, { "100", "Final" } });
	}
}
