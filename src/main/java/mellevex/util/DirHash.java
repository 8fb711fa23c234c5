package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Spreads study directories over hashed subdirectories: the hashed path of a UID is
 * <2 hex digits>/<2 hex digits>/<uid>, taken from the MD5 of the UID.
 */
public class DirHash
{
	public static String getHashed(String uid)
	{
		try
		{
			byte[] md5 = MessageDigest.getInstance("MD5").digest(uid.getBytes("UTF-8"));
			String hex = String.format("%032x", new BigInteger(1, md5));
			return hex.substring(0, 2) + "/" + hex.substring(2, 4) + "/" + uid;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Creates the hashed directory under hashedBaseDir and makes baseDir/uid a link to it. */
	public static File createDirectory(String baseDir, String hashedBaseDir, String uid) throws IOException
	{
		File hashed = new File(hashedBaseDir, getHashed(uid));
		hashed.mkdirs();
		Files.createSymbolicLink(new File(baseDir, uid).toPath(), hashed.getAbsoluteFile().toPath());
		return hashed;
	}
}
