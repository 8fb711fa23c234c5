/*
 * Lists the five user groups as an enumeration in which each group's code is also its label.
 */
package mellevex.types.enumeration;

/**
 * The user groups (ACCESSTBL AGROUP).
 */
public class IMTypegr extends IMTypeEnumeration
{
	public IMTypegr()
	{
		super(new String[][] { { "Administrator", "Administrator" }, { "Radiologist", "Radiologist" },
			{ "Physician", "Physician" }, { "Technologist", "Technologist" }, { "Transcriptionist", "Transcriptionist" } });
	}
}
