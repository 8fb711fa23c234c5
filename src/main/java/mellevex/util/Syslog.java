package mellevex.util;

import mellevex.imsession.IMEnv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends log lines to the syslog daemon named by SYSLOG_HOST and SYSLOG_PORT (UDP, RFC 3164 form).
 */
public class Syslog
{
	private static final String[] FACILITIES = { "kern", "user", "mail", "daemon", "auth", "syslog", "lpr", "news",
		"uucp", "cron", "authpriv", "ftp", "", "", "", "", "local0", "local1", "local2", "local3", "local4",
		"local5", "local6", "local7" };

	private String ident;
	private int facility = 1;

	/** options: no options are defined, 0 is passed. */
	public Syslog(String ident, int options, String facility)
	{
		this.ident = ident;
		for (int i = 0; i < FACILITIES.length; i++)
			if (FACILITIES[i].length() > 0 && FACILITIES[i].equals(facility)) this.facility = i;
	}

	/** Sends the message at the level (0 emergency .. 7 debug); a failure is ignored. */
	public void syslog(int level, String msg)
	{
		try
		{
			byte[] data = ("<" + (facility * 8 + level) + ">" + ident + ": " + msg).getBytes("UTF-8");
			DatagramSocket socket = new DatagramSocket();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(IMEnv.getEnv("SYSLOG_HOST")),
				Integer.parseInt(IMEnv.getEnv("SYSLOG_PORT"))));
			socket.close();
		}
		catch (Throwable th) {}
	}

	/** A value as one field of an operations log line: "-" for none, spaces as underscores. */
	public static String logValue(String value)
	{
		if (value == null || value.length() == 0) return "-";
		return value.replace(' ', '_').replace('\n', '_');
	}
}
