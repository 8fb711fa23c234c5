package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * A button of the GUI; the static methods give the HTML or JavaScript of named buttons.
 */
public class Button
{
	private String href;
	private String label;
	private String title;
	private boolean enabled;

	public Button(String href, String label, String title, boolean enabled)
	{
		this.href = href;
		this.label = label;
		this.title = title;
		this.enabled = enabled;
	}

	public String toString()
	{
		if (!enabled) return "<BUTTON type=button disabled>" + Helper.htmlEncode(label) + "</BUTTON>";
		return "<A HREF=\"" + href + "\" TITLE=\"" + Helper.htmlEncode(title) + "\"><BUTTON type=button>"
			+ Helper.htmlEncode(label) + "</BUTTON></A>";
	}

	/**
	 * A script that writes the named button; a ".d" suffix gives it disabled. extraAttrs are
	 * added to the button tag, with quotes escaped for a JavaScript string.
	 */
	public static String getJsButton(IMSession session, String name, String extraAttrs)
	{
		boolean disabled = name.endsWith(".d");
		if (disabled) name = name.substring(0, name.length() - 2);
		return "<script language=\"JavaScript\">document.write(\"<BUTTON type=button" + (disabled ? " disabled" : "")
			+ (extraAttrs == null ? "" : extraAttrs) + ">" + name + "</BUTTON>\");</script>";
	}

	/** A script that writes a submit button that posts inputName=inputValue (nothing when inputName is empty). */
	public static String getJsInputButton(IMSession session, String name, String inputName, String inputValue)
	{
		return "<script language=\"JavaScript\">getInputButton(\"" + name + "\", \"" + inputName + "\", \"" + inputValue + "\");</script>";
	}
}
