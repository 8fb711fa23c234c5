/*
 * Tests request forwarding by running a small HTTP listener on the loopback address and checking
 * what arrives there. Before each test, the listener starts on a free port, and the HTTP_PORT
 * setting in IMEnv is pointed at that port. After each test, the listener stops and the earlier
 * HTTP_PORT value is put back. The handler keeps the latest exchange and request body, and it
 * answers with the current answer text plus an IMLock header. Each test calls a Proxy or Dotcom
 * method and then checks those fields.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.Fixture;
import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Requests proxied to another server, received by a small HTTP listener on this machine. */
public class ProxyTest
{
	private HttpServer server;
	private String httpPort;
	/**
	 * The handler overwrites this field and the body on every request, so assertions only see the
	 * most recent call.
	 */
	private HttpExchange received;
	private String body;
	/**
	 * Response text sent back by the handler; a test sets it to "refused" so that proxyRepURL
	 * returns false while proxyRepURL_ returns "refused".
	 */
	private String answer = "done\nOK\n";

	@Before
	public void listen() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received = exchange;
			// The whole request body is read before the response is written, so multipart tests
			// can inspect it afterwards.
			body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] bytes = answer.getBytes("UTF-8");
			// The caller's Properties receive this header under the key "Imlock".
			exchange.getResponseHeaders().add("IMLock", "OK");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		// Keeps the previous value so stop can restore it, then sends HTTP_PORT lookups to this
		// listener.
		httpPort = IMEnv.getEnv("HTTP_PORT");
		IMEnv.getENV().setProperty("HTTP_PORT", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop()
	{
		server.stop(0);
		IMEnv.getENV().setProperty("HTTP_PORT", httpPort);
	}

	private static IMSession session(String... params)
	{
		// Builds a session with ID s-rad; params are extra name/value request parameters, such as
		// "cIMLockID", "L 1".
		return new Fixture("/cases/reportview.jsp", "s-rad", params).session();
	}

	@Test
	public void theRequestCarriesTheSessionItsUserAndItsLock() throws Exception
	{
		Properties remote = new Properties();
		IMSession is = session("cIMLockID", "L 1");
		assertTrue(Proxy.proxyRepURL(is, "127.0.0.1", "/cases/lock.jsp", "cGr=1.2", remote));
		assertEquals("/cases/lock.jsp", received.getRequestURI().getPath());
		// Given parameters come first, then the session fields. The space in "L 1" is encoded as
		// "+".
		assertEquals("cGr=1.2&cSessionID=s-rad&cRegID=radiologist&cRegGroup=Radiologist&cRegRights=RTEO&cIMLockID=L+1&cServerRequestor=true",
			received.getRequestURI().getRawQuery());
		assertEquals("radiologist", received.getRequestHeaders().getFirst("IMRegID"));
		assertEquals("RTEO", received.getRequestHeaders().getFirst("IMRegRights"));
		assertEquals("sessionid=s-rad", received.getRequestHeaders().getFirst("cookie"));
		assertEquals("OK", remote.getProperty("Imlock"));
		answer = "refused";
		// Null parameters and a null Properties are both accepted.
		assertFalse(Proxy.proxyRepURL(is, "127.0.0.1", "/cases/lock.jsp", null, null));
		assertEquals("refused", Proxy.proxyRepURL_(is, "127.0.0.1", "/cases/lock.jsp", null, null));
	}

	@Test
	public void givenParametersAreNotRepeated() throws Exception
	{
		// The given query already has cSessionID, so nothing is appended.
		Proxy.proxyRepURL_(session(), "127.0.0.1", "/p", "cSessionID=other&x=1", null);
		assertEquals("cSessionID=other&x=1", received.getRequestURI().getRawQuery());
		// Only cServerRequestor is given, so the session fields are appended and cServerRequestor
		// is not added a second time.
		Proxy.proxyRepURL_(session(), "127.0.0.1", "/p", "x=1&cServerRequestor=false", null);
		assertEquals("x=1&cServerRequestor=false&cSessionID=s-rad&cRegID=radiologist&cRegGroup=Radiologist&cRegRights=RTEO",
			received.getRequestURI().getRawQuery());
	}

	@Test
	public void aSessionWithoutAGroupIsProxiedWithoutIt() throws Exception
	{
		IMSession is = session();
		// A null group leaves out both the IMRegGroup header and the multipart cRegGroup field.
		is.regGroup = null;
		assertTrue(Proxy.proxyRepURL(is, "127.0.0.1", "/p", null, null));
		assertNull(received.getRequestHeaders().getFirst("IMRegGroup"));
		assertTrue(Proxy.getMultipartURL(is, "127.0.0.1", "/upload", new MultipartRequest(), null));
		assertFalse(body.contains("cRegGroup"));
	}

	@Test
	public void aParentSessionGoesToTheParentServerWithoutItsFirstCharacter() throws Exception
	{
		// The host argument is null, so the host comes from this Target row. The row is deleted in
		// finally so other tests are unaffected.
		Fixture.sql("insert into Target (ID, HOST, TYPE) values ('parent', '127.0.0.1', 'P')");
		try
		{
			// The session ID "Ps-rad" reaches the server as "s-rad", without its leading "P".
			Fixture page = new Fixture("/cases/reportview.jsp", "Ps-rad", "ParentSession", "s-rad");
			assertTrue(Proxy.proxyRepURL(page.session(), null, "/p", null, null));
			assertTrue(received.getRequestURI().getRawQuery().startsWith("cSessionID=s-rad&cRegID=radiologist&"));
			assertEquals("sessionid=s-rad", received.getRequestHeaders().getFirst("cookie"));
		}
		finally
		{
			Fixture.sql("delete from Target where ID='parent'");
		}
	}

	@Test
	public void aMultipartRequestPostsItsFields() throws Exception
	{
		MultipartRequest req = new MultipartRequest();
		req.addParam("note", "two\nlines", 0);
		assertTrue(Proxy.getMultipartURL(session("cIMLockID", "L 1"), "127.0.0.1", "/upload", req, null));
		assertEquals("POST", received.getRequestMethod());
		assertEquals(req.getContentType(), received.getRequestHeaders().getFirst("Content-Type"));
		// Adding 9 skips the text "boundary=" itself.
		String boundary = req.getContentType().substring(req.getContentType().indexOf("boundary=") + 9);
		assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\ntwo\nlines\r\n"));
		assertTrue(body.contains("name=\"cRegRights\"\r\n\r\nRTEO\r\n") && body.contains("name=\"cIMLockID\"\r\n\r\nL 1\r\n"));
		assertTrue(body.endsWith("--" + boundary + "--\r\n"));
	}

	@Test
	public void theProtocolFollowsTheSecuritySetting() throws Exception
	{
		// Saves security.rec so the finally block can restore it after the settings are rewritten.
		String security = Helper.readTextFile(IMEnv.SECURITY_REC);
		try
		{
			IMSession http = session();
			Fixture https = new Fixture("/cases/reportview.jsp", "s-rad");
			https.request.setScheme("https");
			https.request.setServerPort(8443);
			assertFalse(Dotcom.useSecureProtocol(http, "h"));
			Fixture.write("conf/security.rec", "optSecure=\"Auto\"\n");
			assertFalse(Dotcom.useSecureProtocol(http, "h"));
			assertTrue(Dotcom.useSecureProtocol(https.session(), "h"));
			Fixture.write("conf/security.rec", "optSecure=\"On\"\n");
			assertTrue(Dotcom.useSecureProtocol(http, "h"));
			// When optSecure is "On", a proxy call to this plain HTTP listener returns null.
			assertNull(Proxy.proxyRepURL_(http, "127.0.0.1", "/p", null, null));
		}
		finally
		{
			Fixture.write("conf/security.rec", security);
		}
	}
}
