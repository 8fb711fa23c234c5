/*
 * Prints a one-column HTML table to a JSP writer: a header row with the HTML-encoded title, a row
 * with the message and a row of the buttons, all set before print is called.
 */
package mellevex.util;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * A message window: a title, a message and a row of buttons.
 */
public class MessageBox
{
	private String title;
	private String width;
	private String message = "";
	private Vector buttons = new Vector();

	public MessageBox(String title, String width)
	{
		this.title = title;
		this.width = width;
	}

	public void setMessage(String html)
	{
		message = html;
	}

	public void addButton(Button button)
	{
		buttons.add(button);
	}

	public void print(JspWriter out) throws IOException
	{
		out.println("<TABLE width=\"" + width + "\" border=1 cellpadding=4 cellspacing=0>");
		out.println("<TR><TH bgcolor=\"#999999\">" + Helper.htmlEncode(title) + "</TH></TR>");
		out.println("<TR><TD align=center>" + message + "</TD></TR>");
		out.print("<TR><TD align=center>");
		// Buttons print through their toString in the order added, each followed by a non-breaking
		// space.
		for (int i = 0; i < buttons.size(); i++) out.print(buttons.get(i) + "&nbsp;");
		out.println("</TD></TR></TABLE>");
	}
}
