package mellevex.jsputil;

import java.util.StringTokenizer;

/**
 * Matches client addresses against a local IPs configuration: one pattern a line, either an
 * address ("192.168.1.5"), an address with * for any octet ("192.168.1.*") or a network in CIDR
 * form ("192.168.1.0/24"). Lines starting with "#" are comments.
 */
class LocalIp
{
	/** True if the IPv4 address matches a pattern of the configuration; a null configuration matches nothing. */
	public static boolean isLocalCore(String clientIp, String localIPsConfigText)
	{
		if (clientIp == null || localIPsConfigText == null) return false;
		long ip = toLong(clientIp);
		if (ip < 0) return false;
		StringTokenizer lines = new StringTokenizer(localIPsConfigText, "\n");
		while (lines.hasMoreTokens())
		{
			String pattern = lines.nextToken().trim();
			if (pattern.length() == 0 || pattern.startsWith("#")) continue;
			int slash = pattern.indexOf('/');
			if (slash != -1)
			{
				long net = toLong(pattern.substring(0, slash));
				int bits = -1;
				try { bits = Integer.parseInt(pattern.substring(slash + 1).trim()); } catch (NumberFormatException e) {}
				long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
				if (net >= 0 && bits >= 0 && bits <= 32 && (ip & mask) == (net & mask)) return true;
			}
			else if (matchesWildcard(clientIp.trim(), pattern)) return true;
		}
		return false;
	}

	private static boolean matchesWildcard(String ip, String pattern)
	{
		String[] a = ip.split("\\.");
		String[] p = pattern.split("\\.");
		if (a.length != 4 || p.length != 4) return false;
		for (int i = 0; i < 4; i++)
			if (!p[i].equals("*") && toOctet(p[i]) != toOctet(a[i])) return false;
		return true;
	}

	private static int toOctet(String s)
	{
		try
		{
			int n = Integer.parseInt(s.trim());
			return n >= 0 && n <= 255 ? n : -1;
		}
		catch (NumberFormatException e)
		{
			return -2;
		}
	}

	/** The address as a number, or -1 when it is no IPv4 address. */
	private static long toLong(String ip)
	{
		String[] a = ip.trim().split("\\.");
		if (a.length != 4) return -1;
		long r = 0;
		for (int i = 0; i < 4; i++)
		{
			int n = toOctet(a[i]);
			if (n < 0) return -1;
			r = r * 256 + n;
		}
		return r;
	}
}
