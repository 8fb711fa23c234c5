package mellevex.exception;

/**
 * A user-facing error: the message, the page to go back to and the title of the error window.
 */
public class IMGeneralException extends IMException
{
	private String backUrl;
	private String title;

	public IMGeneralException(String message, String backUrl, String title, Throwable cause)
	{
		super(message);
		this.backUrl = backUrl;
		this.title = title;
		if (cause != null) initCause(cause);
	}

	public String getBackUrl()
	{
		return backUrl;
	}

	public String getTitle()
	{
		return title;
	}
}
