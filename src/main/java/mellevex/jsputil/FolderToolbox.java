package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * Users' study folders. A folder is named "<owner>/<name>" and kept as the record file
 * $MAIN_DATA/folders/<owner>/<name>, one entry per study UID: "static" for a study fixed in
 * the folder, "dynamic" for one the folder's search may update.
 */
public class FolderToolbox
{
	/** { owner, name } of a folder name; a name without an owner gives { "", name }. */
	public static String[] decomposeFolderName(String fldr)
	{
		int slash = fldr.indexOf('/');
		if (slash == -1) return new String[] { "", fldr };
		return new String[] { fldr.substring(0, slash), fldr.substring(slash + 1) };
	}

	/** True if the study is fixed in the folder. */
	public static boolean isStudyStatic(String studyUid, String folder)
	{
		if (folder == null) return false;
		String[] name = decomposeFolderName(folder);
		File base = new File(IMEnv.getEnv("MAIN_DATA") + "/folders");
		File f = new File(new File(base, name[0]), name[1]);
		IMProperties prp = new IMProperties();
		prp.recRead(f.getPath());
		return "static".equals(prp.getProperty(studyUid));
	}
}
