package mellevex.report.macro;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.util.Vector;

/**
 * A macro of the report pages: a piece of HTML built for the session.
 */
public abstract class Macro
{
	private static final String INDENT = "  ";

	public abstract void checkProperties() throws IMException;

	public abstract void init() throws IMException;

	/** The macro's HTML, its lines starting with indent; mode is printfriendly, batch approving, editonly or viewonly. */
	public abstract String getHtml(String indent, String mode, IMSession session, int start, Vector fields, Vector row,
								   WorklistResult vg, String switchField);

	/** One level deeper. */
	protected String indent(String indent)
	{
		return indent + INDENT;
	}

	/** One level less deep. */
	protected String unIndent(String indent)
	{
		return indent.length() < INDENT.length() ? "" : indent.substring(INDENT.length());
	}
}
