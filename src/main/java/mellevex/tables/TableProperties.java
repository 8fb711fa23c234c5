package mellevex.tables;

import mellevex.imsession.IMEnv;

import java.util.Properties;

/**
 * The colours of the GUI: the defaults here, each of which gui.conf may set (e.g. BodyBg="#ffffff").
 */
public class TableProperties
{
	private static final Properties DEFAULTS = new Properties();
	static
	{
		DEFAULTS.setProperty("BodyBg", "#ffffff");
		DEFAULTS.setProperty("BodyText", "#000000");
		DEFAULTS.setProperty("BodyLink", "#0000c0");
		DEFAULTS.setProperty("BodyVlink", "#600080");
		DEFAULTS.setProperty("StudyRowBg", "#e0e0e0");
		DEFAULTS.setProperty("StudyRowShadow", "#c0c0c0");
		DEFAULTS.setProperty("FieldEditRow", "#d0d0e0");
		DEFAULTS.setProperty("FilEditSelector", "#f0f0f0");
	}

	/** The colour "#rrggbb" of the name; an unknown name gives the body background. */
	public String getColor(String name)
	{
		return IMEnv.getConfigProperty(IMEnv.GUI_CONF, name, DEFAULTS.getProperty(name, DEFAULTS.getProperty("BodyBg")));
	}
}
