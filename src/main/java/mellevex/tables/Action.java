package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * An action cell of a table row.
 */
public abstract class Action
{
	protected TableProperties m_properties;
	/** The name of the cell's background colour: the css class, or StudyRowBg. */
	protected String m_bgColorName;

	public Action(TableProperties props, String cssClass)
	{
		m_properties = props;
		m_bgColorName = cssClass == null ? "StudyRowBg" : cssClass;
	}

	public void printTD(IMSession sess, Result rs) throws IOException
	{
		sess.out.print("<TD bgcolor=\"" + m_properties.getColor(m_bgColorName) + "\">");
		printContent(sess, rs);
		sess.out.print("</TD>");
	}

	public abstract void printContent(IMSession sess, Result rs) throws IOException;
}
