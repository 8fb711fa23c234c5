package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.io.StringWriter;
import java.sql.PreparedStatement;

import javax.servlet.http.Cookie;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/**
 * A page request as the servlet container hands it to a page (http://localhost:8080<uri>), and the
 * database and file helpers of the tests.
 */
public class Fixture
{
	public MockHttpServletRequest request;
	public MockHttpServletResponse response = new MockHttpServletResponse();
	private StringWriter text = new StringWriter();
	private MockJspWriter out = new MockJspWriter(text);

	/** A request of the session sid (null: none) with name, value pairs as parameters. */
	public Fixture(String uri, String sid, String... params)
	{
		request = new MockHttpServletRequest("GET", uri);
		request.setServerName("localhost");
		request.setServerPort(8080);
		if (sid != null) request.setCookies(new Cookie("sessionid", sid));
		for (int i = 0; i < params.length; i += 2) request.addParameter(params[i], params[i + 1]);
	}

	/** The session the page builds. */
	public IMSession session()
	{
		return new IMSession(request, response, out);
	}

	/** What the page printed. */
	public String output() throws Exception
	{
		out.flush();
		return text.toString();
	}

	/** Runs SQL with the given parameters. */
	public static void sql(String statement, Object... params) throws Exception
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement(statement);
		for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
		ps.execute();
	}

	/** A study row of STUDYTBL, unless it is there (removed again by dropStudy). */
	public static void addStudy(String uid, String pname, int status, String date) throws Exception
	{
		sql("insert ignore into Dcstudy (STYIUID, THEDATE, THETIME, MODALITY, PNAME, MAINST, NUMOFIMG) values (?, ?, '120000', 'CT', ?, ?, 1)",
			uid, date, pname, status);
	}

	public static void dropStudy(String uid) throws Exception
	{
		sql("delete from Dcstudy where STYIUID=?", uid);
		sql("delete from Dcobject where STYIUID=?", uid);
		sql("delete from Dcreport where STYIUID=?", uid);
		Helper.runCommand(new String[] { "rm", "-rf", home("data/dicom/" + uid), home("var/locks/r_" + uid) }, null);
	}

	/** A path in the server home. */
	public static String home(String path)
	{
		return System.getProperty("user.home") + "/" + path;
	}

	/** Writes a file of the server home, making its folder. */
	public static void write(String path, String content)
	{
		new File(home(path)).getParentFile().mkdirs();
		Helper.writeTextFile(home(path), content);
	}
}
