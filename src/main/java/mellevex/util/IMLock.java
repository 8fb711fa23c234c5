package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomSrvToolbox;

import java.io.File;
import java.util.Properties;

/**
 * A named lock, kept as a record file $VAR/locks/<name> with its Owner (a user id), LockID and
 * Time (ms). A lock older than SYSTEM_LOCK_TIMEOUT minutes (system.rec, 0 = never) is no lock.
 * A study's lock is named r_<study uid>; a request carries its lock id as cIMLockID.
 */
public class IMLock
{
	private File file;
	private IMProperties prp = new IMProperties();

	public IMLock(String lockName, IMSession session)
	{
		file = new File(IMEnv.getEnv("VAR") + "/locks", lockName);
		prp.recRead(file.getPath());
	}

	public String getLockOwner()
	{
		return prp.getProperty("Owner");
	}

	public String getLockID()
	{
		return prp.getProperty("LockID");
	}

	/** The age of the lock in ms. */
	public long getAge()
	{
		try { return System.currentTimeMillis() - Long.parseLong(prp.getProperty("Time")); }
		catch (Throwable th) { return 0; }
	}

	public boolean isLocked()
	{
		if (getLockOwner() == null) return false;
		int timeout = 0;
		try { timeout = Integer.parseInt(DicomSrvToolbox.readSystemRec().getProperty("SYSTEM_LOCK_TIMEOUT", "0").trim()); }
		catch (Throwable th) {}
		return timeout <= 0 || getAge() < timeout * 60000L;
	}

	private void take(String owner, String lockID)
	{
		prp.clear();
		prp.setProperty("Owner", owner);
		prp.setProperty("LockID", lockID);
		prp.setProperty("Time", String.valueOf(System.currentTimeMillis()));
		file.getParentFile().mkdirs();
		prp.recWrite(file.getPath());
	}

	/**
	 * Lock, Unlock or Break the lock of the study for the session's user. The result gets IMLock
	 * ("OK" or "LOCKED"), and IMLockID when locked, or IMLockOwner (the owner's name) and
	 * IMLockAge (ms) when another user holds the lock. Returns the IMLock value.
	 */
	public static synchronized String lockStudy(IMSession session, String studyUid, String op, Properties result)
	{
		IMLock lock = new IMLock("r_" + studyUid, session);
		boolean other = lock.isLocked() && !lock.getLockOwner().equals(session.regID);
		if ("Break".equals(op) || ("Lock".equals(op) && !other))
		{
			String id = getLockIDFromIS(session);
			if (id == null) id = lock.isLocked() ? lock.getLockID() : generateID();
			lock.take(session.regID, id);
			result.setProperty("IMLockID", id);
		}
		else if ("Unlock".equals(op) && !other)
		{
			lock.file.delete();
		}
		else
		{
			String owner = lock.getLockOwner();
			try { owner = Helper.getUserName(owner); } catch (Throwable th) {}
			result.setProperty("IMLockOwner", owner == null ? lock.getLockOwner() : owner);
			result.setProperty("IMLockAge", String.valueOf(lock.getAge()));
			result.setProperty("IMLock", "LOCKED");
			return "LOCKED";
		}
		result.setProperty("IMLock", "OK");
		return "OK";
	}

	/** The lock id of the current request, or null. */
	public static String getLockIDFromIS(IMSession session)
	{
		String id = session.imRequest.getVal("cIMLockID");
		return id == null || id.length() == 0 ? null : id;
	}

	/** The lock id of the current request, else that of the study's lock when the session's user holds it, else null. */
	public static String getLockIDFromIS(IMSession session, String studyUid)
	{
		String id = getLockIDFromIS(session);
		if (id != null || studyUid == null) return id;
		IMLock lock = new IMLock("r_" + studyUid, session);
		return lock.isLocked() && lock.getLockOwner().equals(session.regID) ? lock.getLockID() : null;
	}

	public static String generateID()
	{
		return System.currentTimeMillis() + "." + Helper.getCounter();
	}

	/** The request's lock id as "cIMLockID=<urlencoded id>" for a request to another server, or null. */
	public static String getPassLockID(IMSession session, Properties headers)
	{
		String id = getLockIDFromIS(session);
		return id == null ? null : "cIMLockID=" + Helper.URLEncode(id);
	}
}
