package mellevex.util;

import java.io.File;

/**
 * A cached configuration read from files: checkAndLoad reads them again when one of them changed.
 */
public abstract class ConfigReader
{
	private File[] files;
	private String stamp = null;
	private Object configuration = null;

	protected ConfigReader(String[] paths)
	{
		files = new File[paths.length];
		for (int i = 0; i < paths.length; i++) files[i] = new File(String.valueOf(paths[i]));
	}

	/** Builds the configuration from the files. */
	protected abstract Object load();

	public synchronized void checkAndLoad()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < files.length; i++)
			sb.append(files[i].lastModified()).append('/').append(files[i].length()).append(' ');
		if (configuration == null || !sb.toString().equals(stamp))
		{
			configuration = load();
			stamp = sb.toString();
		}
	}

	public synchronized Object getConfiguration()
	{
		return configuration;
	}
}
