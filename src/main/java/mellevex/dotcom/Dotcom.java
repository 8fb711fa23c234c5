package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Server-to-server helpers of the multi-server setup.
 */
public class Dotcom
{
	/**
	 * The host of the server that must serve the study, or null when it is served here: the
	 * study has no other owner device, or (unless forWrite) a copy is staged on this device.
	 */
	public static String getProxyIP(IMSession session, String studyUid, boolean forWrite) throws IMException, SQLException
	{
		StoreState ss = new StoreState(studyUid);
		ss.load();
		String owner = ss.getAttribute("OwnerDevice", null);
		DotcomDevice self = IMEnv.getDotcomConfig().getSelfDevice();
		if (owner == null || self == null || owner.equals(self.getId())) return null;
		if (!forWrite && ss.getStagedDevices().contains(self.getId())) return null;
		DotcomDevice device = IMEnv.getDotcomConfig().getDevice(owner);
		if (device == null) throw new IMException("Unknown owner device " + owner + " of " + studyUid);
		return device.getHost();
	}

	/** Whether requests to another server use https: security.rec's optSecure On, or Auto when this session came over https. */
	public static boolean useSecureProtocol(IMSession session, String host)
	{
		String secure = IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", IMEnv.INSECURE);
		if (IMEnv.SECURE.equals(secure)) return true;
		return IMEnv.AUTO.equals(secure) && session.httpx_host != null && session.httpx_host.startsWith("https:");
	}

	/** A GET of path?params; the body, or null on failure. A port of -1 means the protocol's default. */
	public static String getURL(String protocol, String host, int port, String path, String params,
								Properties headers, Properties remoteProps)
	{
		return request(protocol, host, port, path + (params == null ? "" : "?" + params), null, headers, remoteProps);
	}

	/** A multipart POST of the body; the answer, or null on failure. */
	public static String getMultipartURL(String protocol, String host, int port, String path, byte[] body,
										 Properties headers, Properties remoteProps)
	{
		return request(protocol, host, port, path, body, headers, remoteProps);
	}

	/** Sends the request with the headers; the answer's headers go into remoteProps when it is given. */
	private static String request(String protocol, String host, int port, String file, byte[] body,
								  Properties headers, Properties remoteProps)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(protocol, host, port, file).openConnection();
			int timeout = 1000 * Integer.parseInt(DicomSrvToolbox.readSystemRec().getProperty("CURL_TIMEOUT", "150").trim());
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			for (Iterator it = headers.stringPropertyNames().iterator(); it.hasNext();)
			{
				String name = (String) it.next();
				c.setRequestProperty(name, headers.getProperty(name));
			}
			if (body != null)
			{
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			if (c.getResponseCode() / 100 != 2) return null;
			if (remoteProps != null)
			{
				for (Iterator it = c.getHeaderFields().entrySet().iterator(); it.hasNext();)
				{
					Map.Entry e = (Map.Entry) it.next();
					if (e.getKey() != null) remoteProps.setProperty((String) e.getKey(), (String) ((List) e.getValue()).get(0));
				}
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) answer.write(buf, 0, n);
			in.close();
			return answer.toString("UTF-8");
		}
		catch (Throwable th)
		{
			Helper.DEBUG("Dotcom.request", protocol + "://" + host + ":" + port + file + ": " + th);
			return null;
		}
	}
}
