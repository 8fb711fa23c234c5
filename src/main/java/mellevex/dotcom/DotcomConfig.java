package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The multi-server ("dotcom") configuration. SelfDevice names this server's device; each device
 * <id> has <id>_Host, and may have <id>_Children and <id>_Clusters (space-separated lists)
 * and <id>_DbOnly (yes|no).
 */
public class DotcomConfig
{
	private Map devices = new HashMap();
	private String selfId;
	private boolean read;

	public DotcomConfig(Properties prp, boolean read)
	{
		this.read = read;
		selfId = prp.getProperty("SelfDevice");
		for (Iterator it = prp.stringPropertyNames().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			if (!key.endsWith("_Host")) continue;
			String id = key.substring(0, key.length() - 5);
			devices.put(id, new DotcomDevice(id, prp.getProperty(key), prp.getProperty(id + "_Children", ""),
				"yes".equals(prp.getProperty(id + "_DbOnly")), prp.getProperty(id + "_Clusters", "")));
		}
	}

	/** This server's device, or null when the file does not hold it. */
	public DotcomDevice getSelfDevice() throws IMException
	{
		if (!read) throw new IMException("The dotcom configuration could not be read");
		return selfId == null ? null : getDevice(selfId);
	}

	/** The device, or null for an unknown id. */
	public DotcomDevice getDevice(String deviceId)
	{
		return (DotcomDevice) devices.get(deviceId);
	}

	/** True when this server's device belongs to more than one cluster. */
	public static boolean hasMultipleClusters() throws IMException
	{
		DotcomDevice self = IMEnv.getDotcomConfig().getSelfDevice();
		return self != null && self.hasMultipleClusters();
	}
}
