package mellevex.http;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The request parameters of a page, copied when it is made: a task that outlives the page (a
 * delayed unlock) reads them after the container has recycled the request.
 */
public class IMRequest
{
	private Map params;

	public IMRequest(HttpServletRequest request)
	{
		params = new HashMap(request.getParameterMap());
	}

	/** The (first) value of the parameter, or null if it is absent. */
	public String getVal(String name)
	{
		String[] vals = getVals(name);
		return vals == null ? null : vals[0];
	}

	/** All values of a multi-valued parameter, or null if it is absent. */
	public String[] getVals(String name)
	{
		return (String[]) params.get(name);
	}

	/** The number of values given for the name. */
	public int size(String name)
	{
		String[] vals = getVals(name);
		return vals == null ? 0 : vals.length;
	}
}
