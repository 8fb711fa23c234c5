package mellevex.exception;

/**
 * The checked application exception of the server classes.
 */
public class IMException extends Exception
{
	public IMException()
	{
		super();
	}

	public IMException(String message)
	{
		super(message);
	}
}
