package mellevex.dotcom;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * One device (server) of the multi-server configuration.
 */
public class DotcomDevice
{
	private String id;
	private String host;
	private Set children;
	private boolean dbOnly;
	private Set clusters;

	public DotcomDevice(String id, String host, String children, boolean dbOnly, String clusters)
	{
		this.id = id;
		this.host = host;
		this.children = toSet(children);
		this.dbOnly = dbOnly;
		this.clusters = toSet(clusters);
	}

	private static Set toSet(String list)
	{
		Set s = new HashSet();
		for (StringTokenizer st = new StringTokenizer(list); st.hasMoreTokens();) s.add(st.nextToken());
		return s;
	}

	public String getId()
	{
		return id;
	}

	public String getHost()
	{
		return host;
	}

	/** True for a database-only site, whose clients are sent to application servers. */
	public boolean isDbOnly()
	{
		return dbOnly;
	}

	public boolean hasMultipleClusters()
	{
		return clusters.size() > 1;
	}

	/** True if the device is a child of this one. */
	public boolean isChild(String deviceId)
	{
		return children.contains(deviceId);
	}
}
