package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;

/**
 * The normality indicator of report interpretations; its settings are kept in gui.conf.
 */
public class IMTypeni
{
	public static String getNormalityLabel()
	{
		return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "NormalityLabel", "Normal");
	}

	public static boolean isNormalityShown()
	{
		return "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "ShowNormality", "false"));
	}

	public static boolean isNormalByDefault()
	{
		return "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "NormalByDefault", "false"));
	}
}
