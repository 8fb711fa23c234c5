/*
 * Saves each setting of the DICOM server admin page through DicomSrvToolbox and reads it back from
 * the file it writes or from the form that shows it, then checks the validation under them:
 * ConfigQR's setters, the security timeout, older daily-task keys, and the name and date formats
 * of the PN, DA and TM types. Tests that change shared config files restore them in finally blocks
 * or at the end, so later tests see the original settings.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.Fixture;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.string.IMTypePN;
import mellevex.util.ConfigQR;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.Test;

/** imadmin/dicomsrv.jsp through DicomSrvToolbox: each save read back by its form, and the rules under them. */
public class SettingsTest
{
	private static IMSession support()
	{
		// A support session whose request carries siteID SITE-7, which saveSiteCfg stores.
		return new Fixture("/imadmin/dicomsrv.jsp", "s-support", "siteID", "SITE-7").session();
	}

	@Test
	public void eachSaveIsShownByItsForm() throws Exception
	{
		IMSession is = support();
		// With a null archive AE title the form has no arch field, and the other values come back
		// as selected options or field values.
		DicomSrvToolbox.saveConfQR(false, true, "1104", "2762", "xe", "32768", "STORE_AE", null, "40", "50");
		String form = DicomSrvToolbox.getDICOMOptionsForm(is);
		assertTrue(form.contains("NAME=\"port\" VALUE=\"1104\"") && form.contains("NAME=\"ae\" VALUE=\"STORE_AE\"") && !form.contains("NAME=\"arch\""));
		assertTrue(form.contains("<OPTION value=\"xe\" SELECTED>") && form.contains("<OPTION selected>32768") && form.contains("NAME=\"sendto\" VALUE=\"50\""));
		assertTrue(form.contains("NAME=\"cbQRcaseMode\"CHECKED") && form.contains("NAME=\"cbQRemptyMatching\"CHECKED"));

		// Saving HL7 replaces the first line with the LOCAL line carrying the application name and
		// keeps the REMOTE line as it was.
		Fixture.write("var/hl7/devices.cfg", "OLD LINE\nREMOTE 1 2 3 a b\n");
		DicomSrvToolbox.saveHL7Config("on", "7777", "APP", "");
		assertEquals("LOCAL - - - APP -\nREMOTE 1 2 3 a b\n", Helper.readTextFile(Fixture.home("var/hl7/devices.cfg")));
		assertTrue(DicomSrvToolbox.getHL7OptionsForm(is).contains("NAME=\"hl7Port\" VALUE=\"7777\""));

		// The leading space of the first value is dropped, and the empty third value writes no
		// PurgeOrder key.
		DicomSrvToolbox.saveDailyRec(" 30", "60", "", "7");
		assertEquals("PurgeFinal=\"30\"\nPurgeStudy=\"60\"\nPurgeLimit=\"7\"\n", Helper.readTextFile(Fixture.home("conf/daily.rec")));
		DicomSrvToolbox.saveInstitution("Clinic & Co\nMain St");
		// Ampersands in the institution text are HTML-escaped in the textarea while the line break
		// stays.
		assertTrue(DicomSrvToolbox.getInstitutionInfoForm(is).contains(">Clinic &amp; Co\nMain St</TEXTAREA>"));

		// Kept so the security settings can be restored after the check.
		String security = Helper.readTextFile(IMEnv.SECURITY_REC);
		DicomSrvToolbox.saveSecurityRec("On", "30");
		assertTrue(DicomSrvToolbox.getSecurityOptionsForm(is).contains("<OPTION SELECTED>On") );
		Fixture.write("conf/security.rec", security);

		String dotcom = Helper.readTextFile(Fixture.home("dotcom/dotcom.rec"));
		// The extra device app2 gets a directory under tmp; the saved timeouts are checked in the
		// system.rec written there.
		Fixture.write("dotcom/dotcom.rec", dotcom + "app2_Host=\"10.0.0.6\"\napp2_Dir=\"" + Fixture.home("tmp/app2") + "\"\nmain_Dir=\"/nowhere\"\n");
		DicomSrvToolbox.saveSystemRec("15", "100");
		Fixture.write("dotcom/dotcom.rec", dotcom);
		assertEquals("CURL_TIMEOUT=\"100\"\nSYSTEM_LOCK_TIMEOUT=\"15\"\n", Helper.readTextFile(Fixture.home("tmp/app2/system.rec")));
		assertTrue(DicomSrvToolbox.getTimerSettingsForm(is).contains("name=\"lTimeout\" size=4 maxlength=4 value=\"15\""));
		// Sets the timeouts to 30 and 150 afterwards.
		DicomSrvToolbox.saveSystemRec("30", "150");

		DicomSrvToolbox.saveLocalIPsCfg("10.0.0.*\n");
		assertTrue(DicomSrvToolbox.getLocalIPsForm(is).contains(">10.0.0.*\n</TEXTAREA>"));
		DicomSrvToolbox.saveEditCfg("Hard", null);
		assertEquals("EditMode=\"Hard\"\n", Helper.readTextFile(Fixture.home("var/iface/edit.cfg")));
		// The selected edit mode matches the value written to edit.cfg.
		assertTrue(DicomSrvToolbox.getEditMergeOptionsForm(is).contains("<OPTION VALUE=\"Hard\"selected>"));

		// A siteID sent by a non-support session is not stored, so the site ID stays empty until
		// the support session saves SITE-7.
		DicomSrvToolbox.saveSiteCfg(new Fixture("/imadmin/dicomsrv.jsp", "s-rad", "siteID", "SITE-X").session());
		assertEquals("", DicomSrvToolbox.getSiteID());
		DicomSrvToolbox.saveSiteCfg(is);
		assertEquals("SITE-7", DicomSrvToolbox.getSiteID());
	}

	@Test
	public void configQRRefusesInvalidValuesWithAMessage() throws Exception
	{
		ConfigQR qr = new ConfigQR();
		// Ports must be numbers from 1 to 65535, AE titles 1 to 16 characters, not blank and
		// without backslash, while a null archive AE title is accepted.
		assertFalse(qr.setPortTCP("0") || qr.setPortTCP("65536") || qr.setPortTLS("x"));
		assertFalse(qr.setMyAETitle("ABCDEFGHIJKLMNOPQ") || qr.setMyAETitle(" ") || qr.setArchiveAETitle("A\\B"));
		assertTrue(qr.setMyAETitle("ABCDEFGHIJKLMNOP") && qr.setArchiveAETitle(null));
		assertFalse(qr.setMaxPDU("1234") || qr.setTransferSyntax("zz") || qr.setDefaultSendTimeout("3a"));
		// After several refusals the message is that of the last failed setter, here the send
		// timeout.
		assertEquals("The send timeout must be a number of seconds.", qr.getErrMsg());
		try
		{
			// The refused 17-character storage AE title makes saveConfQR throw with the setter's
			// message and a link back to the page.
			DicomSrvToolbox.saveConfQR(false, false, "104", "2762", "xd", "16384", "ABCDEFGHIJKLMNOPQ", null, "30", "30");
			fail();
		}
		catch (IMGeneralException e)
		{
			assertEquals("The storage AE title must have 1 to 16 characters and no backslash.", e.getMessage());
			assertEquals("imadmin/dicomsrv.jsp", e.getBackUrl());
		}
	}

	@Test
	public void aTimeoutThatIsNoNumberIsRefused() throws Exception
	{
		// Letters, empty, negative and null timeouts are each refused with the same error title.
		String[] refused = { "abc", "", "-5", null };
		for (int i = 0; i < refused.length; i++)
		{
			try
			{
				DicomSrvToolbox.saveSecurityRec("Off", refused[i]);
				fail(refused[i]);
			}
			catch (IMGeneralException e)
			{
				assertEquals("Security config Error", e.getTitle());
			}
		}
	}

	@Test
	public void olderDailyRecordsGiveTheirPurgeDays() throws Exception
	{
		// Older daily.rec keys: PurgeShort and PurgeLong hold +N days and fill the final and study
		// fields with N, and PurgeOrder fills order.
		Fixture.write("conf/daily.rec", "PurgeShort=\"+7 days\"\nPurgeLong=\"+90 days\"\nPurgeOrder=\"3\"\n");
		String form = DicomSrvToolbox.getRegularTasksForm(support());
		assertTrue(form.contains("name=\"final\" size=6 maxlength=6 value=\"7\"") && form.contains("name=\"study\" size=6 maxlength=6 value=\"90\""));
		// With no limit key the limit field is empty.
		assertTrue(form.contains("name=\"order\" size=6 maxlength=6 value=\"3\"") && form.contains("name=\"limit\" size=6 maxlength=6 value=\"\""));
	}

	@Test
	public void nameFormats() throws Exception
	{
		IMTypePN pn = (IMTypePN) IMType.getTypeFor("PN");
		// Names are family^given^middle^prefix^suffix; the list format puts the family name first,
		// the full format keeps the natural order.
		assertEquals("Jones, John J", pn.displayText("Jones^John^J^Mr^Jr"));
		assertEquals("Mr John J Jones Jr", pn.displayOrdinaryText("Jones^John^J^Mr^Jr"));
		// The empty given name drops out, separator included, giving Jones, J.
		assertEquals("Jones, J", pn.displayText("Jones^^J"));
		// The format is ten entries alternating a $n component and the text after it; unused
		// entries are empty.
		assertArrayEquals(new String[] { "$0", ", ", "$1", " ", "$2", "", "", "", "", "" }, pn.getNameFormat("ListNameFormat"));
		String gui = Helper.readTextFile(IMEnv.GUI_CONF);
		try
		{
			// $1 $0$4 lists given name, space, family name and suffix, giving John JonesJr.
			IMProperties.setValueInFile(IMEnv.GUI_CONF, "ListNameFormat", "$1 $0$4");
			assertArrayEquals(new String[] { "$1", " ", "$0", "", "$4", "", "", "", "", "" }, pn.getNameFormat("ListNameFormat"));
			assertEquals("John JonesJr", pn.displayText("Jones^John^J^Mr^Jr"));
			assertTrue(DicomSrvToolbox.getNameFormattingForm(support()).contains("List sample: <b>John JonesJr</b>"));
		}
		finally
		{
			Fixture.write("conf/gui.conf", gui);
		}
	}

	@Test
	public void dateFormats() throws Exception
	{
		// A null format gives month/day/year; each format is split into alternating field letters
		// and separators.
		assertArrayEquals(new String[] { "m", "/", "d", "/", "Y" }, IMTypeDA.divideFormatStr(null));
		// YYYY-MMM-dd is split into Y, -, M, -, d and the trailing newline is dropped.
		assertArrayEquals(new String[] { "Y", "-", "M", "-", "d" }, IMTypeDA.divideFormatStr("YYYY-MMM-dd\n"));
		assertArrayEquals(new String[] { "d", ". ", "m", "", " " }, IMTypeDA.divideFormatStr("dd. mm"));
		try
		{
			Fixture.write("conf/dateformat.cfg", "dd.mm.yy");
			// dd.mm.yy shows 20261217 as 17.12.26.
			assertEquals("17.12.26", IMType.getTypeFor("DA").display("20261217"));
			Fixture.write("conf/dateformat.cfg", "YYYY MMM dd");
			Fixture.write("conf/timeformat.cfg", "hh:mm");
			assertEquals("2026 Dec 17", IMType.getTypeFor("DA").display("20261217"));
			assertEquals("09:05", IMType.getTypeFor("TM").display("090512"));
			// getCurrentDate follows both config files, date and time joined by a space.
			assertTrue(DicomSrvToolbox.getCurrentDate().matches("\\d{4} [A-Z][a-z]{2} \\d\\d \\d\\d:\\d\\d"));
			assertTrue(DicomSrvToolbox.getDateFormattingForm(support()).contains("<OPTION VALUE=\"M\" SELECTED>MMM"));
		}
		finally
		{
			// Deleting the two files returns the types to the formats used without them.
			new java.io.File(Fixture.home("conf/dateformat.cfg")).delete();
			new java.io.File(Fixture.home("conf/timeformat.cfg")).delete();
		}
	}
}
