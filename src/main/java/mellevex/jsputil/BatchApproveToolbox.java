/*
 * Schedules release of a session's study locks: startUnlocking keeps at most one delayed
 * UnlockTask thread per session id in UNLOCKTASKS, abortUnlocking interrupts and drops it, and
 * doInstantUnlocking unlocks at once on the caller's thread.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BatchApproveToolbox
{
    private static Map UNLOCKTASKS = Collections.synchronizedMap(new HashMap());

    public static boolean exists(String sopiuid) throws SQLException
    {
	try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select STYIUID," +
					 "INTID from "+IMEnv.getEnv("REPORTTBL")+
					 " where SOPIUID=?"))
	{
	    stmt.setString(1, sopiuid);
	    ResultSet rs = stmt.executeQuery();
	    // True when the report table has at least one row for the SOP instance UID.
	    return rs.first();	
	}
    }

    public static void doInstantUnlocking(IMSession session)
    {
	UnlockTask ut = new UnlockTask(session);
	ut.doUnlocking();
    }    

    public static synchronized void startUnlocking(IMSession session)
    {
	    if (UNLOCKTASKS.containsKey(session._sid)) return;
	Thread t = new Thread(new UnlockTask(session));
	t.start();
	UNLOCKTASKS.put(session._sid, t);
    }

    public static void abortUnlocking(String sessionID)
    {
	Helper.DEBUG("BatchApproveToolbox.abortUnlocking", "sessionID="+sessionID);
	Thread t = (Thread)UNLOCKTASKS.get(sessionID);
	try
	{
	    // With no thread registered, t is null; the exception is swallowed so the map entry is
	    // still removed.
	    t.interrupt();
	}
	catch (Throwable ignore) {}
	UNLOCKTASKS.remove(sessionID);
    }
}
