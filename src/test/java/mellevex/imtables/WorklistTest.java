package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.Fixture;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.Properties;

import org.junit.Test;

/** The worklist of cases/index.jsp: status links, action cells and the rules under them. */
public class WorklistTest
{
	private static Properties rights(String rights)
	{
		Properties formatMap = new Properties();
		formatMap.setProperty("Rights", rights);
		return formatMap;
	}

	private static Result row(String stat, String source)
	{
		Properties values = new Properties();
		values.setProperty("SYUI", "1.2.3.200");
		values.setProperty("STAT", stat);
		return new Result(values, source);
	}

	@Test
	public void aSeededStudysRowLinksItsReportAndWritesItsActions() throws Exception
	{
		Fixture page = new Fixture("/cases/index.jsp", "s-rad");
		IMSession is = page.session();
		TableDescriptor table = new TableDescriptor(new TableProperties(), new WorklistTableParams(null));
		WorklistResult worklist = new WorklistResult();
		while (worklist.next() && !"1.2.3.200".equals(worklist.getValue("SYUI")));

		IMTypeSTAT stat = (IMTypeSTAT) IMType.getTypeFor("STAT");
		assertEquals("<A href=\"/cases/reportview.jsp?cGr=1.2.3.200&cBack=" + Helper.URLEncode("http://localhost:8080/cases/index.jsp")
			+ "\">Preliminary</A>", stat.displayField(worklist.getValue("STAT"), "STAT", worklist, rights(is.regRights), is));
		new ComboAction(table, null, is.regRights, 100).printTD(is, worklist);
		assertTrue(page.output(), page.output().contains("comboWrite(\"RTEO\", \"Roe, Richard\", \"1.2.3.200\", \"1\", true, true, true, null, false, null, "
			+ "\"http://localhost:8080\", \"s-rad\", true, false);"));
	}

	@Test
	public void displayFieldLinksByRightsStatusAndRecordSource() throws Exception
	{
		IMSession is = new Fixture("/cases/index.jsp", "s-rad").session();
		IMTypeSTAT stat = (IMTypeSTAT) IMType.getTypeFor("STAT");
		assertEquals("Preliminary", stat.displayField("50", "STAT", row("50", "LOCAL"), rights("EO"), is).replaceAll("<[^>]*>", ""));
		assertTrue(stat.displayField("50", "STAT", row("50", "LOCAL"), rights("EO"), is).startsWith("<A "));
		assertEquals("Dictated", stat.displayField("20", "STAT", row("20", "LOCAL"), rights("EO"), is));
		assertTrue(stat.displayField("20", "STAT", row("20", "LOCAL"), rights("T"), is).startsWith("<A "));
		assertTrue(stat.displayField("-5", "STAT", row("-5", "LOCAL"), rights("R"), is).startsWith("<A "));
		assertEquals("Scheduled", stat.displayField("-40", "STAT", row("-40", "LOCAL"), rights("R"), is));
		assertEquals("Unviewed", stat.displayField("0", "STAT", row("0", "LOCAL"), rights("R"), is));
		assertEquals("Final", stat.displayField("100", "STAT", row("100", "REMOTE"), rights("R"), is));
		assertEquals("", stat.displayField("x", "STAT", row("x", "LOCAL"), rights("R"), is));
		assertEquals("Final", stat.displayField("100", "STAT", null, null, is));
	}

	@Test
	public void theStatusSelectStopsAtTheLimitOfTheRights() throws Exception
	{
		IMTypeSTAT stat = (IMTypeSTAT) IMType.getTypeFor("STAT");
		Fixture page = new Fixture("/cases/index.jsp", "s-rad");
		IMSession is = page.session();
		is.regRights = "T";
		String select = stat.inputField("STAT", "10", new Properties(), null, false, is);
		assertTrue(select.contains("<INPUT type=hidden name='qo_STAT' value='10'>"));
		assertTrue(select.contains("<OPTION value='10' SELECTED>") && select.contains("<OPTION value='50'>"));
		assertFalse(select.contains("'100'") || select.contains("'0'"));
		is.regRights = "R";
		assertTrue(stat.inputField("STAT", "10", new Properties(), null, false, is).contains("<OPTION value='100'>"));
		is.regRights = "O";
		assertEquals("Viewed", stat.inputField("STAT", "10", new Properties(), null, false, is).trim().replaceAll("<[^>]*>", "").trim());
		page.request.addParameter("qe_STAT", "*");
		assertEquals(null, stat.convertNewValue(page.request, "STAT"));
	}

	@Test
	public void theChangedStateFollowsThePresentation() throws Exception
	{
		Fixture.addStudy("9.9.4.1", "Changed^Carl", 50, "20200101");
		Fixture.sql("update Dcstudy set CHANGED='changed' where STYIUID='9.9.4.1'");
		TableDescriptor table = new TableDescriptor(new TableProperties(), new WorklistTableParams(null));
		try
		{
			assertFalse(IMTypeCHGD.isIndicatedAsChanged("9.9.4.1"));
			IMProperties.setValueInFile(IMEnv.GUI_CONF, "ChangedPresentation", "anyChange");
			assertTrue(IMTypeCHGD.isIndicatedAsChanged("9.9.4.1"));
			Fixture page = new Fixture("/cases/index.jsp", "s-rad");
			WorklistResult worklist = new WorklistResult();
			while (worklist.next() && !"9.9.4.1".equals(worklist.getValue("SYUI")));
			new ComboAction(table, null, "RTEO", 100).printContent(page.session(), worklist);
			assertTrue(page.output().contains("\"s-rad\", true, false);"));
			Fixture.sql("update Dcstudy set MAINST=0 where STYIUID='9.9.4.1'");
			assertFalse(IMTypeCHGD.isIndicatedAsChanged("9.9.4.1"));
		}
		finally
		{
			IMProperties.setValueInFile(IMEnv.GUI_CONF, "ChangedPresentation", "newOnly");
			Fixture.dropStudy("9.9.4.1");
		}
	}

	@Test
	public void theFolderCellTellsWhetherTheStudyIsFixedInTheFolder() throws Exception
	{
		Fixture.write("data/main/folders/radiologist/knees", "1.2.3.200=\"static\"\n");
		TableDescriptor table = new TableDescriptor(new TableProperties(), new WorklistTableParams("radiologist/knees"));
		Fixture page = new Fixture("/cases/index.jsp", "s-rad", "cFolder", "radiologist/knees");
		new ComboAction(table, null, "RTEO", 100).printContent(page.session(), row("50", "LOCAL"));
		assertTrue(page.output().contains(", \"radiologist/knees\", false);"));
		Fixture.write("data/main/folders/radiologist/knees", "1.2.3.200=\"dynamic\"\n");
		page = new Fixture("/cases/index.jsp", "s-rad", "cFolder", "radiologist/knees");
		new ComboAction(table, null, "RTEO", 100).printContent(page.session(), row("50", "LOCAL"));
		assertTrue(page.output().contains(", \"radiologist/knees\", true);"));
	}

	@Test
	public void theOtherCellsTakeTheirValuesFromRealData() throws Exception
	{
		TableDescriptor table = new TableDescriptor(new TableProperties(), null);
		Properties values = new Properties();
		values.setProperty("SYUI", "1.2.3.100");
		values.setProperty("PANM", "Doe^Jane");
		values.setProperty("LUSR", "radiologist");
		values.setProperty("LLST", "my list");
		values.setProperty("FLDR", "radiologist/knees");
		Fixture page = new Fixture("/cases/index.jsp", "s-rad");
		IMSession is = page.session();
		new ComboAction(table, ComboAction.TYPE_QR, "R").printContent(is, new Result(values, "REMOTE"));
		Fixture.write("data/dicom/1.2.3.100/.info/staged", "");
		new ComboAction(table, ComboAction.TYPE_MEDIA, "R").printContent(is, new Result(values, "LOCAL"));
		new ComboAction(table, ComboAction.TYPE_QR, "R").printContent(is, new Result(values, "REMOTE"));
		new ComboAction(table, ComboAction.TYPE_LIST, "R").printContent(is, new Result(values, "LOCAL"));
		Fixture.write("data/main/lists/radiologist/my list", "");
		new ComboAction(table, ComboAction.TYPE_LIST, "R").printContent(is, new Result(values, "LOCAL"));
		new ComboAction(table, ComboAction.TYPE_FOLDER, "R").printContent(is, new Result(values, "LOCAL"));
		new java.io.File(Fixture.home("data/dicom/1.2.3.100/.info/staged")).delete();
		new java.io.File(Fixture.home("data/main/lists/radiologist/my list")).delete();
		String out = page.output();
		assertTrue(out, out.contains("comboWriteQR(\"R\", \"\", \"1.2.3.100\", \"Doe^Jane\", true, false, false);"));
		assertTrue(out.contains("comboWriteMedia(\"R\", \"1.2.3.100\", \"Doe^Jane\", true);"));
		assertTrue(out.contains("\"Doe^Jane\", true, true, false);"));
		assertTrue(out.contains("\"my list\", \"my_0020list\", false);") && out.contains("\"my list\", \"my_0020list\", true);"));
		assertTrue(out.contains("comboWriteFolder(\"R\", \"radiologist\", \"knees\");"));

		values.setProperty("PANM", "Doe^Jane \"JJ\"");
		values.setProperty("LLST", "\"urgent\" cases");
		new ComboAction(table, ComboAction.TYPE_QR, "R").printContent(is, new Result(values, "REMOTE"));
		new ComboAction(table, ComboAction.TYPE_MEDIA, "R").printContent(is, new Result(values, "LOCAL"));
		new ComboAction(table, ComboAction.TYPE_LIST, "R").printContent(is, new Result(values, "LOCAL"));
		out = page.output();
		assertTrue(out, out.contains("\"1.2.3.100\", \"Doe^Jane \\u0022JJ\\u0022\", true, false, false);"));
		assertTrue(out.contains("comboWriteMedia(\"R\", \"1.2.3.100\", \"Doe^Jane \\u0022JJ\\u0022\", true);"));
		assertTrue(out.contains("\"radiologist\", \"\\u0022urgent\\u0022 cases\", \""));
	}
}
