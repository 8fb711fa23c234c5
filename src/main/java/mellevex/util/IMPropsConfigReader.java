package mellevex.util;

/**
 * A cached record file, or a record file laid over a file of defaults.
 */
public class IMPropsConfigReader extends ConfigReader
{
	private String primaryFile;
	private String fallbackFile;

	public IMPropsConfigReader(String file)
	{
		super(new String[] { file });
		primaryFile = file;
	}

	/** The entries of primaryFile override those of fallbackFile. */
	public IMPropsConfigReader(String primaryFile, String fallbackFile)
	{
		super(new String[] { primaryFile, fallbackFile });
		this.primaryFile = primaryFile;
		this.fallbackFile = fallbackFile;
	}

	protected Object load()
	{
		IMProperties prp = new IMProperties();
		if (fallbackFile != null) prp.recRead(fallbackFile);
		prp.recRead(primaryFile);
		return new IMPropsConfiguration(prp);
	}
}
