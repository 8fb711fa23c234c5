package mellevex.http;

import javax.servlet.http.HttpServletRequest;

/**
 * The request parameters of a page.
 */
public class IMRequest
{
	private HttpServletRequest request;

	public IMRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	/** The (first) value of the parameter, or null if it is absent. */
	public String getVal(String name)
	{
		return request.getParameter(name);
	}

	/** All values of a multi-valued parameter, or null if it is absent. */
	public String[] getVals(String name)
	{
		return request.getParameterValues(name);
	}

	/** The number of values given for the name. */
	public int size(String name)
	{
		String[] vals = getVals(name);
		return vals == null ? 0 : vals.length;
	}
}
