package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.util.ConfigReader;
import mellevex.util.IMProperties;

/**
 * Reads the multi-server ("dotcom") configuration, the record file that DOTCOM_CONFIG names,
 * and reads it again when it changes.
 */
public class DotcomConfigReader extends ConfigReader
{
	private String file;

	public DotcomConfigReader()
	{
		this(IMEnv.getEnv("DOTCOM_CONFIG"));
	}

	public DotcomConfigReader(String file)
	{
		super(new String[] { file });
		this.file = file;
	}

	protected Object load()
	{
		IMProperties prp = new IMProperties();
		boolean read = prp.recRead(file);
		return new DotcomConfig(prp, read);
	}
}
