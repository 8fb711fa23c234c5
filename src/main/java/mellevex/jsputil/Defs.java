package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * What an administration page logs its actions with.
 */
class Defs
{
	private IMSession session;
	private String user;

	/** user: the user to log, or null for the session's user. */
	public Defs(IMSession session, String user)
	{
		this.session = session;
		this.user = user;
	}

	/** The user for the log line; "-" for none. */
	public String getUser()
	{
		String u = user != null ? user : session.regID;
		return u == null || u.length() == 0 ? "-" : u;
	}
}
