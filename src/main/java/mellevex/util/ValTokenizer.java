package mellevex.util;

/**
 * Splits a text at a delimiter character. Unlike StringTokenizer it gives empty tokens between
 * two delimiters; a final delimiter ends the last token and adds none.
 */
public class ValTokenizer
{
	private String text;
	private char delim;
	private int pos = 0;

	public ValTokenizer(String text, char delim)
	{
		this.text = text == null ? "" : text;
		this.delim = delim;
	}

	public boolean hasMoreTokens()
	{
		return pos < text.length();
	}

	public String nextToken()
	{
		int end = text.indexOf(delim, pos);
		if (end == -1) end = text.length();
		String token = text.substring(pos, end);
		pos = end + 1;
		return token;
	}

	/** The next non-empty token, or null if none is left. */
	public String nextValidToken()
	{
		while (hasMoreTokens())
		{
			String token = nextToken();
			if (token.trim().length() > 0) return token;
		}
		return null;
	}
}
