/*
 * Exercises ReportToolbox's save, approve, parse, lock and helper calls for the report pages and
 * BatchApproveToolbox's unlocking, on a study that each test creates and dropStudy removes. page
 * builds a reportview.jsp session with cGr set to the study and initSession already run; report
 * parses the stored report into its interpretations; save adds the study and stores a new REPORT
 * interpretation through checkAndDoSave; status reads the worklist status from Dcstudy. Saves and
 * approvals carry a cChangeID, and a repeated ID is shown to leave the stored report unchanged, so
 * each request that must take effect uses a fresh one.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.Fixture;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** cases/reportview.jsp and cases/getrep.jsp through ReportToolbox, and the batch unlocking of batchapprove.jsp. */
public class ReportTest
{
	/**
	 * Study uid used only by this class.
	 */
	private static final String STUDY = "9.9.6.1";

	/** The session of a report page request of sid on STUDY, after initSession. */
	private static IMSession page(String sid, String... params) throws Exception
	{
		// params are name/value pairs in turn, added as request parameters.
		Fixture page = new Fixture("/cases/reportview.jsp", sid, params);
		page.request.addParameter("cGr", STUDY);
		IMSession is = page.session();
		// initSession must run before the toolbox reads report values from the session.
		ReportToolbox.initSession(is);
		return is;
	}

	private static Vector report(IMSession is)
	{
		Vector ints = new Vector();
		// parseReport fills header, interpretations and externals; only the interpretations, one
		// Properties each, are returned and the other two are dropped.
		ReportToolbox.parseReport(is, new Properties(), ints, new Vector());
		return ints;
	}

	private static String save(String changeId, String statid, String text) throws Exception
	{
		// The study is added with status 0 and date 20200101 before each save; the save itself
		// moves the status to the one given.
		Fixture.addStudy(STUDY, "Save^Sue", 0, "20200101");
		// Returns null when the save went through and otherwise what checkAndDoSave returns;
		// impression is a header value outside the interpretations.
		return ReportToolbox.checkAndDoSave(page("s-rad", "cOp", "Save", "cChangeID", changeId, "int0_isNew", "true",
			"int0_typeid", "REPORT", "int0_statid", statid, "int0_text", text, "impression", "Normal"));
	}

	/** The study's status on the worklist. */
	private static int status() throws Exception
	{
		java.sql.PreparedStatement ps = mellevex.imsession.IMEnv.getDB().prepareStatement("select MAINST from Dcstudy where STYIUID=?");
		ps.setString(1, STUDY);
		java.sql.ResultSet rs = ps.executeQuery();
		// Assumes the study row exists; without it getInt would fail.
		rs.next();
		return rs.getInt(1);
	}

	@After
	public void dropStudy() throws Exception
	{
		Fixture.dropStudy(STUDY);
	}

	@Test
	public void aSavedReportReadsBackThroughTheParserOnce() throws Exception
	{
		assertNull(save("change-1", "50", "Findings"));
		// Saving at statid 50 moves the worklist status of the study to 50.
		assertEquals(50, status());
		IMSession is = page("s-rad");
		Properties ip = (Properties) report(is).get(0);
		assertEquals("Findings", ip.getProperty("text"));
		// The numeric statid 50 reads back as RECORDED, and the author is the user id of the
		// saving session.
		assertEquals("RECORDED", ip.getProperty("statid"));
		assertEquals("radiologist", ip.getProperty("author"));
		assertEquals("Preliminary", ReportToolbox.getState(ip.getProperty("sopiuid")));
		// Saving leaves no file whose name contains repview in tmp.
		assertFalse(String.join(",", new File(Fixture.home("tmp")).list()).contains("repview"));

		// The same cChangeID again returns null but stores nothing, so the text stays Findings.
		assertNull(save("change-1", "50", "Other"));
		assertEquals("Findings", ((Properties) report(is).get(0)).getProperty("text"));
		// Edits interpretation 0 and adds an addendum with empty text; afterwards there is still
		// one interpretation, so the empty addendum is not stored.
		assertNull(ReportToolbox.checkAndDoSave(page("s-rad", "cOp", "Save", "cChangeID", "change-1b", "int0_sopiuid", ip.getProperty("sopiuid"),
			"int0_statid", "50", "int0_statid_orig", "50", "int0_text", "Findings 2", "int1_isNew", "true", "int1_typeid", "ADDENDUM",
			"int1_statid", "0", "int1_text", "")));
		assertEquals(1, report(is).size());
		assertEquals("Findings 2", ((Properties) report(is).get(0)).getProperty("text"));

		Fixture getrep = new Fixture("/cases/getrep.jsp", "s-rad");
		// The getrep.jsp form writes name=value lines with URL-encoded values, which is why the
		// space shows as +.
		ReportToolbox.parseReport(getrep.session(), "", STUDY);
		assertTrue(getrep.output().contains("impression=Normal\n") && getrep.output().contains("int0_text=Findings+2\n"));

		// With cConfirm, moving statid from 50 to 100 sets the worklist status to 100.
		assertNull(ReportToolbox.checkAndDoSave(page("s-rad", "cOp", "Save", "cChangeID", "change-1c", "cConfirm", "true",
			"int0_sopiuid", ip.getProperty("sopiuid"), "int0_statid", "100", "int0_statid_orig", "50")));
		assertEquals(100, status());
		// Going back from 100 to 50 restores status 50 and the Preliminary state.
		assertNull(ReportToolbox.checkAndDoSave(page("s-rad", "cOp", "Save", "cChangeID", "change-1d", "cConfirm", "true",
			"int0_sopiuid", ip.getProperty("sopiuid"), "int0_statid", "50", "int0_statid_orig", "100")));
		assertEquals(50, status());
		assertEquals("Preliminary", ReportToolbox.getState(ip.getProperty("sopiuid")));
	}

	@Test
	public void approvingAsksForConfirmationThenStoresTheApprover() throws Exception
	{
		save("change-2", "50", "Findings");
		String sop = ((Properties) report(page("s-rad")).get(0)).getProperty("sopiuid");
		// Approval fields with lock id L1; each request below builds its own session from them.
		String[] approve = { "cOp", "Approve", "int0_sopiuid", sop, "int0_typeid", "REPORT", "int0_statid", "100", "cIMLockID", "L1" };
		IMSession is = page("s-rad", approve);
		// True means the page must show a message: the first approval without cConfirm asks for
		// Confirmation and stores nothing, so the state is still Preliminary.
		assertTrue(ReportToolbox.checkAndDoApprove(is, new Properties(), 0));
		assertEquals("Confirmation", is.sessionVariables.getProperty("messageType"));
		assertFalse(BatchApproveToolbox.exists("no.such.sop"));
		assertEquals("Preliminary", ReportToolbox.getState(sop));

		is = page("s-rad", approve);
		((org.springframework.mock.web.MockHttpServletRequest) is.request).addParameter("cConfirm", "true");
		((org.springframework.mock.web.MockHttpServletRequest) is.request).addParameter("cChangeID", "change-3");
		// Adding cConfirm and a new change id completes the approval: state Final, a
		// batch-approval entry for the sop, and the approving user's name as approver.
		assertFalse(ReportToolbox.checkAndDoApprove(is, new Properties(), 0));
		assertEquals("Final", ReportToolbox.getState(sop));
		assertTrue(BatchApproveToolbox.exists(sop));
		assertEquals("Welby^Marcus^^Dr", ((Properties) report(is).get(0)).getProperty("approver"));
	}

	@Test
	public void aLockOfAnotherUserOffersBreakingIt() throws Exception
	{
		save("change-4", "50", "Findings");
		// The study is locked by s-rad, so an approval from s-rad2 is stopped with a Break
		// message.
		IMLock.lockStudy(page("s-rad"), STUDY, "Lock", new Properties());
		IMSession is = page("s-rad2", "cOp", "Approve");
		Properties reportPrp = new Properties();
		assertTrue(ReportToolbox.checkAndDoApprove(is, reportPrp, 0));
		assertEquals("Break", is.sessionVariables.getProperty("messageType"));
		// The owner's name and the lock's age in milliseconds are put into the given report
		// properties for that message.
		assertEquals("Welby^Marcus^^Dr", reportPrp.getProperty("IMLockOwner"));
		assertTrue(Long.parseLong(reportPrp.getProperty("IMLockAge")) >= 0);

		is = page("s-rad2", "cOp", "Approve", "cBreak", "true");
		assertTrue(ReportToolbox.checkAndDoApprove(is, new Properties(), 0));
		assertEquals("Confirmation", is.sessionVariables.getProperty("messageType"));
		assertEquals("radiologist2", new IMLock("r_" + STUDY, is).getLockOwner());
	}

	@Test
	public void aNewerReportOnTheOwnerServerThatHasNotArrivedGivesModified() throws Exception
	{
		save("change-5", "50", "Findings");
		// ReportModified later than the local report on owner device app1 means a newer report
		// exists there that has not arrived.
		Fixture.write("data/dicom/" + STUDY + "/.info/state", "OwnerDevice=\"app1\"\nReportModified=\"29991231000000000\"\n");
		IMSession is = page("s-rad", "cOp", "Approve");
		// The approval is refused with Modified and takes no lock.
		assertTrue(ReportToolbox.checkAndDoApprove(is, new Properties(), 100));
		assertEquals("Modified", is.sessionVariables.getProperty("messageType"));
		assertFalse(new IMLock("r_" + STUDY, is).isLocked());
		// An older ReportModified no longer blocks, and approval asks for confirmation.
		Fixture.write("data/dicom/" + STUDY + "/.info/state", "OwnerDevice=\"app1\"\nReportModified=\"20000101000000000\"\n");
		is = page("s-rad", "cOp", "Approve");
		assertTrue(ReportToolbox.checkAndDoApprove(is, new Properties(), 100));
		assertEquals("Confirmation", is.sessionVariables.getProperty("messageType"));
	}

	/**
	 * Counts stack frames whose class name ends in UnlockTask over all live threads; one thread
	 * with several such frames counts each of them.
	 */
	private static int unlockThreads()
	{
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().endsWith("UnlockTask")) n++;
		return n;
	}

	@Test
	public void batchLocksAreReleasedNowOrAfterAGraceThatComingBackCancels() throws Exception
	{
		// cLocks names the lock to release, r_ followed by the study uid.
		Fixture batch = new Fixture("/cases/batchapprove.jsp", "s-rad", "cLocks", "r_" + STUDY);
		IMSession is = batch.session();
		IMLock.lockStudy(is, STUDY, "Lock", new Properties());
		// doInstantUnlocking is called with an empty regID and no request parameters and still
		// releases the lock.
		is.regID = "";
		batch.request.removeAllParameters();
		BatchApproveToolbox.doInstantUnlocking(is);
		assertFalse(new IMLock("r_" + STUDY, is).isLocked());

		IMLock.lockStudy(is, STUDY, "Lock", new Properties());
		// Calling startUnlocking twice leaves one UnlockTask running, so a repeat does not start a
		// second release.
		BatchApproveToolbox.startUnlocking(is);
		BatchApproveToolbox.startUnlocking(is);
		assertEquals(1, unlockThreads());
		// Aborting by session id ends the task before its grace runs out; the loop waits up to 50
		// × 20 ms = 1 s for its thread to go.
		BatchApproveToolbox.abortUnlocking(is._sid);
		for (int i = 0; i < 50 && unlockThreads() > 0; i++) Thread.sleep(20);
		assertEquals(0, unlockThreads());
		assertTrue(new IMLock("r_" + STUDY, is).isLocked());
	}

	@Test
	public void theConfirmFlagsOfASave() throws Exception
	{
		Properties prp = new Properties();
		// Raising statid from 50 to 100 asks for approval confirmation and fills INT0_APPROVER
		// with the user's name and INT0_STATID with APPROVED.
		assertEquals(ReportToolbox.CONFIRM_APPROVE, ReportToolbox.createSavePropertiesFromIS(page("s-rad", "int0_sopiuid", "s1",
			"int0_statid", "100", "int0_statid_orig", "50", "int0_text", "x"), prp));
		assertEquals("Welby^Marcus^^Dr", prp.getProperty("INT0_APPROVER"));
		assertEquals("APPROVED", prp.getProperty("INT0_STATID"));
		// Removes the files the save properties refer to, so this call leaves none behind.
		ReportToolbox.deleteFilesFromSavePrp(prp);
		// Lowering statid from 50 to 0 asks for confirmation of a backward step.
		assertEquals(ReportToolbox.CONFIRM_BACKWARD, ReportToolbox.createSavePropertiesFromIS(page("s-rad", "int0_sopiuid", "s1",
			"int0_statid", "0", "int0_statid_orig", "50"), new Properties()));
		prp = new Properties();
		// An unchanged statid and an empty new addendum need no confirmation.
		assertEquals(0, ReportToolbox.createSavePropertiesFromIS(page("s-rad", "int0_sopiuid", "s1", "int0_statid", "50",
			"int0_statid_orig", "50", "int1_isNew", "true", "int1_typeid", "ADDENDUM", "int1_statid", "50", "int1_text", ""), prp));
		// Two interpretations are counted, yet neither the unchanged one's sop uid nor the empty
		// addendum's type is written.
		assertEquals("2", prp.getProperty("NUM_OF_INTERPRETATIONS"));
		assertNull(prp.getProperty("INT0_SOPIUID"));
		assertNull(prp.getProperty("INT1_TYPEID"));
	}

	@Test
	public void theParserLinesFillTheHeaderInterpretationsAndExternals() throws Exception
	{
		// A header, one interpretation with URL-encoded text and a figure, a second interpretation
		// beyond numofinterpretations, one external and a line without =.
		Fixture.write("data/dicom/" + STUDY + "/.info/report", "numofinterpretations=1\nnumofexternals=1\nstatus=50\n"
			+ "int0_text=a%3Db+c\nint0_figure=ID 7%0Aclip= 64x64\nint1_text=beyond\next0_name=x\nnoise\n");
		IMSession is = page("s-rad");
		Properties header = new Properties();
		Vector ints = new Vector();
		Vector exts = new Vector();
		assertEquals(ReportToolbox.PR_OK, ReportToolbox.parseReport(is, header, ints, exts));
		assertEquals("50", header.getProperty("status"));
		// int1 is dropped because numofinterpretations is 1, and the line noise gives no value.
		assertEquals(1, ints.size());
		// %3D decodes to = and + to a space.
		assertEquals("a=b c", ((Properties) ints.get(0)).getProperty("text"));
		assertEquals("x", ((Properties) exts.get(0)).getProperty("name"));
		((Properties) ints.get(0)).setProperty("InterpretationNum", "0");
		assertFalse(ReportToolbox.processInterpretation(is, (Properties) ints.get(0)));
		// The figure ID 7 becomes a frame link in pics, and picNum0 counts one picture for
		// interpretation 0.
		assertEquals("frame.jsp?f=7\n", is.sessionVariables.getProperty("pics"));
		assertEquals("1", is.sessionVariables.getProperty("picNum0"));
	}

	@Test
	public void lockAgeTextAndTheLockTimeoutOfSystemRec() throws Exception
	{
		// 0 ms gives no text, 45000 ms gives 45 seconds, and 125 × 60000 ms gives 2 hours and 5
		// minutes, with hours and minutes padded to two places.
		assertEquals("", ReportToolbox.getLockAgeMessage("0"));
		assertEquals("<br>for 45 second(s)", ReportToolbox.getLockAgeMessage("45000"));
		assertEquals("<br>for  2 hour(s) and  5 minute(s) ", ReportToolbox.getLockAgeMessage("" + 125 * 60000));

		// Kept so the finally block can restore the system settings.
		String systemRec = Helper.readTextFile(Fixture.home("conf/system.rec"));
		try
		{
			// A lock of another user two minutes old, taken over when SYSTEM_LOCK_TIMEOUT is 1.
			Fixture.write("var/locks/r_" + STUDY, "Owner=\"radiologist\"\nLockID=\"L9\"\nTime=\"" + (System.currentTimeMillis() - 120000) + "\"\n");
			Fixture.write("conf/system.rec", "SYSTEM_LOCK_TIMEOUT=\"1\"\n");
			assertEquals("OK", IMLock.lockStudy(page("s-rad2"), STUDY, "Lock", new Properties()));
			// The same lock is refused as LOCKED when the timeout is 0.
			Fixture.write("var/locks/r_" + STUDY, "Owner=\"radiologist\"\nLockID=\"L9\"\nTime=\"" + (System.currentTimeMillis() - 120000) + "\"\n");
			Fixture.write("conf/system.rec", "SYSTEM_LOCK_TIMEOUT=\"0\"\n");
			assertEquals("LOCKED", IMLock.lockStudy(page("s-rad2"), STUDY, "Lock", new Properties()));
		}
		finally
		{
			Fixture.write("conf/system.rec", systemRec);
		}
	}

	@Test
	public void anOutdatedViewerGetsNoRight() throws Exception
	{
		Fixture getrep = new Fixture("/cases/getrep.jsp", "s-rad");
		// An older viewer's user agent is refused, and the response header IMLock tells it
		// NORIGHT.
		getrep.request.addHeader("user-agent", "PracticeBuilder 1-2-3 Version 3.5 (Build 09.0)");
		assertFalse(ReportToolbox.checkUserAgent(getrep.session()));
		assertEquals("NORIGHT", getrep.response.getHeader("IMLock"));
		getrep = new Fixture("/cases/getrep.jsp", "s-rad");
		// The user agent in supportedViewer is accepted.
		getrep.request.addHeader("user-agent", ReportToolbox.supportedViewer);
		assertTrue(ReportToolbox.checkUserAgent(getrep.session()));
	}

	@Test
	public void hiddenFieldsCarryTheNamesOfTheirParameters() throws Exception
	{
		// A parameter whose name contains & must come back with the name HTML-escaped in its
		// hidden field.
		Fixture page = new Fixture("/cases/reportview.jsp", "s-rad", "int0_R&D", "1");
		ReportToolbox.printHiddenParameters(page.session(), "int");
		assertTrue(page.output(), page.output().contains("<INPUT type=\"hidden\" name=\"int0_R&amp;D\" value=\"1\">"));
	}
}
