/*
 * Wraps the IMProperties that IMPropsConfigReader.load merges from its files, handing back that
 * same object.
 */
package mellevex.util;

/**
 * The entries an IMPropsConfigReader read.
 */
public class IMPropsConfiguration
{
	private IMProperties properties;

	public IMPropsConfiguration(IMProperties properties)
	{
		this.properties = properties;
	}

	public IMProperties getProperties()
	{
		return properties;
	}
}
