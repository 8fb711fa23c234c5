package mellevex.jsputil;

import mellevex.imsession.IMEnv;

import java.io.File;

/**
 * Prior studies fetched from other archives by query/retrieve.
 */
public class PriorToolbox
{
	/** True while a retrieved study is being staged: its flag $DICOM_DATA/<uid>/.info/staged exists. */
	public static boolean isStagedQR(String studyUid)
	{
		return new File(IMEnv.getEnv("DICOM_DATA") + "/" + studyUid + "/.info/staged").exists();
	}
}
