package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;

import java.io.File;

/**
 * Removal of studies and orders.
 */
public class StudyRemover
{
	/** True if the study is an order: its flag $DICOM_DATA/<uid>/.info/order exists. */
	public static boolean getOrderFlag(String studyUid)
	{
		return new File(IMEnv.getEnv("DICOM_DATA") + "/" + studyUid + "/.info/order").exists();
	}
}
