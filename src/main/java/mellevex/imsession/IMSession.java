package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The state of one page request: the request, the response, the page's output, and the user of
 * the session. The session id comes from the cSessionID parameter, else the ParentSession
 * parameter (which marks a session opened from a parent server), else the sessionid cookie. It is
 * looked up in SESSIONTBL and its user in ACCESSTBL; an unknown session has no user and no rights.
 */
public class IMSession
{
	/** The keys of the licence checker's answer that the session keeps. */
	private static final String[] LICENSE_KEYS = { "CT", "CTUserCount", "CTDeviceCount", "CTStudyCount", "CTFlags" };

	public JspWriter out;
	public HttpServletRequest request;
	public HttpServletResponse response;
	public IMRequest imRequest;
	public Properties sessionVariables = new Properties();
	public Properties COOKIE = new Properties();

	public String _sid;
	public String regCookie;
	public boolean isParentSession;
	/** The user id, group and rights (one character each); "" for none. */
	public String regID = "";
	public String regGroup = "";
	public String regRights = "";
	/** The client address. */
	public String regIP;
	/** scheme://host:port of this server as the client reached it. */
	public String httpx_host;

	public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out)
	{
		this.request = request;
		this.response = response;
		this.out = out;
		imRequest = new IMRequest(request);
		Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) COOKIE.setProperty(cookies[i].getName(), cookies[i].getValue());

		String parent = request.getParameter("ParentSession");
		isParentSession = parent != null && parent.length() > 0;
		_sid = request.getParameter("cSessionID");
		if (_sid == null || _sid.length() == 0) _sid = isParentSession ? parent : COOKIE.getProperty("sessionid");
		regCookie = _sid;
		regIP = request.getRemoteAddr();
		httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();

		if (_sid != null) readUser();
		readLicense();
	}

	private void readUser()
	{
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select USERID from " + IMEnv.getEnv("SESSIONTBL") + " where SID=?");
			ps.setString(1, _sid);
			ResultSet rs = ps.executeQuery();
			String user = rs.next() ? rs.getString("USERID") : null;
			rs.close();
			if (user == null) return;
			ps = IMEnv.getDB().prepareStatement("select AGROUP, RIGHTS from " + IMEnv.getEnv("ACCESSTBL") + " where ID=?");
			ps.setString(1, user);
			rs = ps.executeQuery();
			if (rs.next())
			{
				regID = user;
				if (rs.getString("AGROUP") != null) regGroup = rs.getString("AGROUP");
				if (rs.getString("RIGHTS") != null) regRights = rs.getString("RIGHTS");
			}
			rs.close();
		}
		catch (Throwable th)
		{
			Helper.DEBUG("IMSession.readUser", Helper.throwable2String(th));
		}
	}

	/** The licence values, asked of the licence checker (LICENSE_CHECKER) once. */
	private static Properties LICENSE = null;

	/** Puts the licence values into the session variables. */
	private void readLicense()
	{
		synchronized (LICENSE_KEYS)
		{
			if (LICENSE == null)
			{
				String answer = Helper.runCommand(new String[] { IMEnv.getEnv("LICENSE_CHECKER") }, null);
				IMProperties prp = new IMProperties();
				try { prp.recLoad(new java.io.ByteArrayInputStream(String.valueOf(answer).getBytes("UTF-8"))); } catch (Throwable th) {}
				LICENSE = new Properties();
				for (int i = 0; i < LICENSE_KEYS.length; i++)
					if (prp.getProperty(LICENSE_KEYS[i]) != null) LICENSE.setProperty(LICENSE_KEYS[i], prp.getProperty(LICENSE_KEYS[i]));
			}
		}
		sessionVariables.putAll(LICENSE);
	}
}
