package mellevex.util;

import java.io.UnsupportedEncodingException;

/**
 * Builds a multipart/form-data body of form fields.
 */
public class MultipartRequest
{
	/** The kind of a plain form field. */
	public static final int FIELD = 0;

	private String boundary = "----MellevexBoundary" + System.currentTimeMillis() + "." + Helper.getCounter();
	private StringBuffer body = new StringBuffer();

	public String getContentType()
	{
		return "multipart/form-data; boundary=" + boundary;
	}

	/** Adds a field; kind is FIELD, the only kind there is. */
	public void addParam(String name, String value, int kind)
	{
		body.append("--").append(boundary).append("\r\n");
		body.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n");
		body.append(value).append("\r\n");
	}

	public byte[] getMultipartBody() throws UnsupportedEncodingException
	{
		return (body.toString() + "--" + boundary + "--\r\n").getBytes("UTF-8");
	}
}
