package mellevex.actions;

import mellevex.imsession.IMEnv;

import java.io.File;

/**
 * Users' saved worklist lists, kept as files $MAIN_DATA/lists/<user>/<list>.
 */
public class UserList
{
	/** True when the list is one the user saved, which the user may delete; shared lists are not. */
	public static boolean isDeletable(String user, String listName)
	{
		if (user == null || user.length() == 0 || listName == null || listName.length() == 0) return false;
		File dir = new File(IMEnv.getEnv("MAIN_DATA") + "/lists", user);
		File list = new File(dir, listName);
		return dir.equals(list.getParentFile()) && list.isFile();
	}
}
