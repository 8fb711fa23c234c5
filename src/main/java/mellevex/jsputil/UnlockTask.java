/*
 * Releases the study locks named by the request's cLocks values on behalf of a session, either
 * directly through doUnlocking or, run as a thread, after a one-minute wait that an interrupt
 * cancels. When the session has no regID, the id and rights are first written into the session
 * from the session and access tables, then IMLock.lockStudy is called with "Unlock" for each
 * study.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

class UnlockTask implements Runnable
{
    private IMSession session;

    public UnlockTask(IMSession session)
    {
	this.session = session;
    }

    public void doUnlocking()
    {
	try
	{
	    Helper.DEBUG("UnlockTask.doUnlocking", "unlocking for "+Helper.session2String(session));
	}
	catch (IOException e)
	{
	    Helper.DEBUG("UnlockTask.doUnlocking", Helper.throwable2String(e));
	}
	
	String[] retLocks = session.imRequest.getVals("cLocks");
	String[] studyIUIDs;
	if (retLocks!=null && retLocks.length > 0)
	{
	    studyIUIDs = new String[retLocks.length];
	    for (int i = 0; i < studyIUIDs.length; i++)
	    {
		// Each cLocks entry is an encoded list whose first item is the study UID; an "r_" prefix
		// is stripped, so "r_1.2.3" becomes "1.2.3".
		String studyIUID = (String)Helper.decomposeEncodedList(retLocks[i]).get(0);
		if (studyIUID.startsWith("r_")) studyIUID = studyIUID.substring(2);
		studyIUIDs[i] = studyIUID;
	    }
	}
	else 
	{
	    studyIUIDs = new String[0];
	}
	if (session.regID == null || session.regID.length() == 0)
	{
	    try
	    {
		PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT USERID FROM "+IMEnv.getEnv("SESSIONTBL")+" WHERE SID=?");
		try
		{
		    stmt.setString(1, session._sid);
		    ResultSet rs = stmt.executeQuery();
		    if (rs.next())
		    {
			session.regID = rs.getString("USERID");
			rs.close();
			stmt.close();
			stmt = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM "+IMEnv.getEnv("ACCESSTBL")+" WHERE ID=?");
			stmt.setString(1, session.regID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
			    session.regRights = rs.getString("RIGHTS");
			}
			else
			{
			    session.regRights = "";
			}
		    }
		}
		finally
		{
		    stmt.close();
		}
	    }
	    catch (SQLException ignore)
	    {
		// On a database error unlocking still proceeds, with regID "-" and empty rights.
		session.regID = "-";
		session.regRights = "";
	    }
	}
	if (studyIUIDs != null && studyIUIDs.length > 0)
	{
	    for (int ii=0; ii<studyIUIDs.length; ii++)
	    {
		Helper.DEBUG("UnlockTask.doUnlocking", "unlocking "+studyIUIDs[ii]);
		Helper.DEBUG("UnlockTask.doUnlocking", "returned "+IMLock.lockStudy(session, studyIUIDs[ii], "Unlock", new Properties()));
	    }
	}
    }

    public void run()
    {
	Helper.DEBUG("UnlockTask.run", "started");
	try
	{
	    // An interrupt from abortUnlocking during this wait ends the task without unlocking
	    // anything.
	    Thread.sleep(60000);
	}
	catch (InterruptedException e)
	{
	    Helper.DEBUG("UnlockTask.run", "interrupted");
	    return;
	}

	doUnlocking();
	// Removes this thread's own map entry so a later startUnlocking for the session can start a
	// new thread; the interrupt it also sends hits this thread, which then just returns.
	BatchApproveToolbox.abortUnlocking(session._sid);
    }
}
