package mellevex.jsputil;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Chooses which device's server a client is sent to for a study or order. It uses the TARGETTBL
 * type 'C' rows and each device's localIPs.cfg file.
 */
public class RedirectToolbox
{
    protected static final boolean DEBUG = false;
    protected static Syslog m_logger = new Syslog("ReportPart", 0, IMEnv.getEnv("LOG_FACILITY"));
    protected static void DEBUG(String msg){}
    static Properties configs = null;
    static Properties hosts = null;
    static Properties dbHosts = null;
    static Properties locals = null;

    // read configuration from database
    static
    {
	// Loaded once at class initialisation. Errors are logged, and the maps stay as far as they
	// were filled.
	readConfig();
    }

    public static synchronized void readConfig() {

	// Fresh maps are filled and then replace the old ones, so a reload drops devices no longer in
	// the table and readers never see a half-filled map.
	Properties configs = new Properties();
	Properties hosts = new Properties();
	Properties dbHosts = new Properties();
	Properties locals = new Properties();
	String sql = "select ID, HOST from " + IMEnv.getEnv("TARGETTBL") + " where TYPE='C'";
	try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql))
	{
	    // read hosts
	    ResultSet rs = stmt.executeQuery();
	    while (rs.next())
	    {
		String id  = rs.getString("ID");
		String ip = rs.getString("HOST");
		DEBUG("readConfig: id=" + id + ", ip=" + ip);
		hosts.setProperty(id, "http://" + ip);
		dbHosts.setProperty(id, "http://" + ip);
		String config = Helper.readTextFile(IMEnv.getEnv("DICOM_VAR") + "/devices/" + id + "_localIPs.cfg");
		if (config != null)
		{
		    configs.setProperty(id, config);
		    StringTokenizer lines = new StringTokenizer(config, "\n");
		    while (lines.hasMoreTokens())
		    {
			String line = lines.nextToken().trim();
			if (line.startsWith("# Host:"))
			{
			    // Skips the 7-character "# Host:" and the character after it, e.g. "# Host: h"
			    // gives "h".
			    hosts.setProperty(id, line.substring(8).trim());
			}
			if (line.startsWith("# ServerLocal:"))
			{
			    // "# ServerLocal:" is 14 characters, e.g. "# ServerLocal: false" gives "false".
			    locals.setProperty(id, line.substring(14).trim());
			}
		    }
		}
	    }
	}
	catch (Throwable e)
	{
	    Helper.DEBUG("RedirectToolbox.readConfig", Helper.throwable2String(e));
	}
	finally
	{
	    RedirectToolbox.configs = configs;
	    RedirectToolbox.hosts = hosts;
	    RedirectToolbox.dbHosts = dbHosts;
	    RedirectToolbox.locals = locals;
	}
    }

    /**
     *   Returns the current server host, URL-encoded.
     */
    public static String getThisHostEnc(IMSession session)
    {
	return Helper.URLEncode(session.httpx_host);
    }

    /**
     *   Returns the scheme and host of the referring server, or an empty
     *   string if there is none.
     */
    public static String getReferringHost(IMSession session) throws IMException, SQLException
    {
	if (session.isParentSession)
	{
	    // Check if there is an explicit value for that first
	    String referer = session.imRequest.getVal("RefererHost");
	    // An explicit RefererHost request value wins over the header. Both header spellings are
	    // tried.
	    if (referer == null) referer = session.request.getHeader("Referer");
	    if (referer == null) referer = session.request.getHeader("referer");
	    
	    // If there is a REFERER string, use that
	    if (null != referer)
	    {
		return referer.split("/")[0]+"//"+referer.split("/")[2];
	    }
	    
	    // If not, look up the host in the target table
	    else
	    {
		String stmt = "select HOST, PROTOCOL from "+IMEnv.getEnv("TARGETTBL")+" where TYPE='P'";

		try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(stmt))
		{
		    ResultSet rs = pstmt.executeQuery();

		    // Only the first type 'P' row is used. A PROTOCOL of "S" means https.
		    if (rs.next())
		    {
			String key_host = rs.getString("HOST");
			boolean key_https = "S".equals(rs.getString("PROTOCOL"));
			
			return (key_https?"https://":"http://")+key_host;
		    }

		    rs.close();
		}
	    }
	}

	// Non-parent sessions, and parent sessions without a 'P' row, get "".
	return "";
    }

    public static boolean isDbOnly() throws IMException
    {
	return IMEnv.getDotcomConfig().getSelfDevice().isDbOnly();
    }

    /**
     * Order of choice: the owner device, a sole staged device, the SaveOn device from
     * reportsaving.cfg if the dotcom configuration knows it, and otherwise the first staged
     * device, or null when there is none. A failed load is ignored.
     */
    public static String getRedirectForOrder(IMSession session, String orderiuid)
    {
	StoreState ss = new StoreState(orderiuid);
	try
	{
	    ss.load();
	}
	catch (Throwable ignore) {}

	String ownerDevice = ss.getAttribute("OwnerDevice", null);
	if (ownerDevice != null)
	{
	    return getURL(ownerDevice, session.regIP, null);
	}
	
	Set staged = ss.getStagedDevices();
	if (staged.size() == 1)
	{
	    return getURL((String)staged.iterator().next(), session.regIP, null);
	}

	String savedOnDevice = IMEnv.getConfigProperty(IMEnv.getEnv("CONF")+"/"+"reportsaving.cfg", "SaveOn", null);
	if (savedOnDevice != null && IMEnv.getDotcomConfig().getDevice(savedOnDevice) != null)
	{
	    return getURL(savedOnDevice, session.regIP, null);
	}

	return getURL(staged.isEmpty() ? null : (String)staged.iterator().next(), session.regIP, null);
    }

    public static String getRedirectForStudy(IMSession session, String studyiuid)
	throws IMException
    {
	// for "db only" sites we need to redirect, not only when study is from other workstation
	if (IMEnv.getDotcomConfig().getSelfDevice().isDbOnly())
	{
	    return getClosestRedirectForStudy(session, studyiuid);
	}
	else
	{
	    return null;
	}
    }

    public static String getClosestRedirectForStudy(IMSession session, String studyiuid)
	throws IMException
    {
	return getURL(getClosestRedirectHostForStudy(session, studyiuid), session.regIP, null);
    }

    public static String getClosestRedirectHostForStudy(IMSession session, String studyiuid)
	throws IMException
    {
	return getClosestRedirectHostForStudy(session, studyiuid, IMEnv.getDotcomConfig().getSelfDevice().isDbOnly());
    }

    /**
     * Returns the owner device if it is a child of this device and either onlyDb holds or the
     * client is local to it and the study is not forwarding there. Otherwise it returns the first
     * whitespace-separated staged device meeting the same test, else null. "NULL" marks a missing
     * attribute.
     */
    public static String getClosestRedirectHostForStudy(IMSession session, String studyiuid, boolean onlyDb)
	throws IMException
    {
	StoreState ss = new StoreState(studyiuid);
	ss.load();
	String od = ss.getAttribute("OwnerDevice", "NULL");
	String sd = ss.getAttribute("StagedDevices", "NULL");

	DotcomDevice self = IMEnv.getDotcomConfig().getSelfDevice();
	if (self == null)
	{
	    throw new IMException("The dotcom configuration file does not contain information on current device");
	}

	if (
	    self.isChild(od) &&
	    (
	     onlyDb ||
	     (
	      LocalIp.isLocalCore(session.regIP, configs.getProperty(od)) &&
	      !isStudyForwardingTo(studyiuid, od)
	     )
	     )
	    )
	{
	    // we are in appserver's subnet and the study is not being pushed;
	    // or DB only site
	    return od;
	}
	else if (!"NULL".equals(sd))
	{
	    for (StringTokenizer tok = new StringTokenizer(sd); tok.hasMoreTokens();)
	    {
		String device = tok.nextToken();
		if (
		    self.isChild(device) &&
		    (
		     onlyDb ||
		     (
		      LocalIp.isLocalCore(session.regIP, configs.getProperty(device)) &&
		      !isStudyForwardingTo(studyiuid, device)
		     )
		     )
		    )
		{
		    // we are in appserver's subnet and the study is not being pushed
		    // OR: DB only site
		    return device;
		}
	    }	        	    		            		    	    
	}

	return null;
    }

    /**
     * Greps the study's reference files for a REFERRER line naming forward_<device> or
     * autoforward. It checks both the plain and the DirHash-hashed directory under OBJECTFILE and
     * returns false when neither exists.
     */
    public static boolean isStudyForwardingTo(String studyiuid, String device)
    {
	String objFileName = IMEnv.getEnv("REFCOUNT_VAR")+"/OBJECTFILE/"+studyiuid;
	String objFilePath = "";
	if (new File(objFileName).exists())
	{
	    objFilePath =" \"$2\"/*";
	}
	String objFile2Name = IMEnv.getEnv("REFCOUNT_VAR")+"/OBJECTFILE/"+DirHash.getHashed(studyiuid);
	String objFile2Path;
	if (new File(objFile2Name).exists())
	{
	    objFile2Path =" \"$3\"/*";
	}
	else
	{
	    if (objFilePath.length() == 0)
	    {
		Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Reference directory in OBJECTFILE not found!");
		return false;
	    }
	    objFile2Path = "";
	}
	
	// "sh" becomes $0, and the device and the two paths become $1 to $3, so they are passed as
	// arguments rather than spliced into the script. Only existing directories get a glob.
	RunCommandResult rcr = Helper.runCommandEx(new String[] {"/bin/sh", "-c", "grep -e \"^REFERRER=\\\"forward_$1\\\"\" -e \"^REFERRER=\\\"autoforward\\\"\""+objFilePath+objFile2Path, "sh", String.valueOf(device), objFileName, objFile2Name}, null);
	if (rcr.getExitCode() > 1)
	{
	    Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Grepping failed ("+rcr.getExitCode()+"): "+rcr.getError());
	}
		    
	// grep exits 0 on a match and 1 on none. Exit codes above 1 are logged and, since only 1 gives
	// false, count as forwarding.
	return (rcr.getExitCode() != 1);
    }

    /**
     * A null device gives null, as does a device missing from hosts. With a study UID, locality
     * also requires that the study is not forwarding there.
     */
    public static String getURL(String device, String regIP, String studyIUID)
    {
	Helper.DEBUG("RedirectToolbox.getURL", "called with host="+device+" regIP="+regIP+" study="+studyIUID);
	// Get the URL for the appserver in whose subnet the
	// workstation resides

	if (device == null)
	{
	    return null;
	}

	boolean isLocal = LocalIp.isLocalCore(regIP, configs.getProperty(device));
	if (studyIUID != null)
	{
	    isLocal = isLocal && !isStudyForwardingTo(studyIUID, device);
	}
	
	String url = hosts.getProperty(device);
	try
	{
	    // On db-only sites a non-local client gets the table host instead of the configured "#
	    // Host:" override.
	    if (!isLocal && IMEnv.getDotcomConfig().getSelfDevice().isDbOnly())
	    {
		url = dbHosts.getProperty(device);
	    }
	}
	catch (IMException e)
	{
	    Helper.DEBUG("RedirectToolbox.getURL", Helper.throwable2String(e));
	}
	
	RedirectToolbox.DEBUG("getURL: host=" + device + " URL=" + url);
	if (url == null) RedirectToolbox.DEBUG(Helper.props2String(hosts));
	return url;
    }

    /**
     * A null device counts as local. On db-only sites locality follows the client IP. Otherwise
     * only a configured ServerLocal of "false" gives false.
     */
    public static boolean isRedirectLocalByDefault(IMSession session, String device) throws IMException
    {
	if (device == null)
	{
	    return true;
	}
	else if (isDbOnly())
	{
	    return LocalIp.isLocalCore(session.regIP, configs.getProperty(device));
	}
	else
	{
	    return !"false".equals(locals.getProperty(device));
	}
    }
}
