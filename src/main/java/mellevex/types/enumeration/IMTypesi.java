package mellevex.types.enumeration;

/**
 * The state of a report interpretation (REPORTTBL ISTATUS).
 */
public class IMTypesi extends IMTypeEnumeration
{
	public IMTypesi()
	{
		super(new String[][] { { "CREATED", "Draft" }, { "RECORDED", "Preliminary" }, { "APPROVED", "Final" } });
	}

	/** The state for a viewer status: 100 and over APPROVED, 50 and over RECORDED, else CREATED; none counts as 50. */
	public String getStatusFromPBStatus(String pbStatus)
	{
		int status = 50;
		try { status = Integer.parseInt(pbStatus.trim()); } catch (Throwable th) {}
		return status >= 100 ? "APPROVED" : status >= 50 ? "RECORDED" : "CREATED";
	}
}
