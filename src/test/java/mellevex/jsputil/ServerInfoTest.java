/*
 * Checks the server information and maintenance calls of DicomSrvToolbox: component status rows
 * with restart buttons, disk usage from var/disk_info, licence, version and registration text, the
 * disk limit config and its form, restarting a component by name, and VolumeChecker's annual
 * prediction. ctrl runs a component's control script under the home directly, so tests that stop a
 * component start it again.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.Fixture;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.VolumeChecker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** imadmin/srvinfo.jsp through DicomSrvToolbox. */
public class ServerInfoTest
{
	/**
	 * Returns the script's output, for example Running followed by a newline for status.
	 */
	private static String ctrl(String component, String op)
	{
		return Helper.runCommand(new String[] { Fixture.home("component/" + component + "/ctrl"), op }, null);
	}

	@Test
	public void statusDiskLicenceVersionAndRegistration() throws Exception
	{
		IMSession is = new Fixture("/imadmin/srvinfo.jsp", "s-support").session();
		// taskd is stopped only while the status is read, so its row shows Stopped with a restart
		// button.
		ctrl("taskd", "stop");
		String status = DicomSrvToolbox.getServerStatus(is);
		ctrl("taskd", "start");
		assertTrue(status, status.contains("Dicom storage server:</TD><TD>Running\n</TD>"));
		assertTrue(status.contains("srvinfo.jsp?p_op=Restart&p_cmp=dicom"));
		assertTrue(status.contains("Task Queue server</A>:</TD><TD>Stopped\n</TD><TD><A href=\"srvinfo.jsp?p_op=Restart&p_cmp=taskd\">"
			+ "<script language=\"JavaScript\">document.write(\"<BUTTON type=button>Restart</BUTTON>\");</script></A></TD></TR>"));

		// Sizes in kilobytes: data and processed share the file system /a and so one disk, while
		// the cache is on /b.
		Fixture.write("var/disk_info", "DATA_TOTAL=\"1024000\"\nDATA_FREE=\"409600\"\nDATA_ACTUAL_USED=\"102400\"\nDATA_FS=\"/a\"\n"
			+ "PROCESSED_TOTAL=\"1024000\"\nPROCESSED_FREE=\"409600\"\nPROCESSED_ACTUAL_USED=\"51200\"\nPROCESSED_FS=\"/a\"\n"
			+ "CACHE_TOTAL=\"2048\"\nCACHE_FREE=\"1024\"\nCACHE_ACTUAL_USED=\"512\"\nCACHE_FS=\"/b\"\n");
		// Tags and &nbsp; are stripped and white space collapsed so the rows can be matched as
		// plain text.
		String disk = DicomSrvToolbox.getDiskUsage().replace("&nbsp;", " ").replaceAll("<[^>]*>", "").replaceAll("\\s+", " ");
		// Disk 1: 1024000 / 1024 = 1000 M total, 409600 free = 400 M (40 %), data 100 M (10 %),
		// processed 50 M (5 %), and system is the rest, 1000 − 400 − 100 − 50 = 450 M (45 %).
		assertTrue(disk, disk.contains("Disk 1 (a) System 450 M 45 % Data 100 M 10 % Processed 50 M 5 % Free 400 M 40 % Total 1000 M 100 %"));
		// Disk 2: 2048 total = 2 M, free 1 M (50 %), cache 512 = 0 M after truncation (25 %), and
		// system the remaining 512 (25 %).
		assertTrue(disk.contains("Disk 2 (b) System 0 M 25 % Cache 0 M 25 % Free 1 M 50 % Total 2 M 100 %"));

		assertTrue(DicomSrvToolbox.getLicenseInfo(is).contains("<TD align=center>Invalid<BR>"));
		String version = DicomSrvToolbox.getVersionInfo();
		assertTrue(version.contains("<B>Server Version 1.0</B>") && version.contains("<TD>hl7</td>\n<TD>hl7-1.0</td>"));
		assertTrue(DicomSrvToolbox.getRegistrationStatus().contains("The server is not registered"));
	}

	@Test
	public void theDiskLimitsMustBeNumbersAndPositiveToBeSaved() throws Exception
	{
		DicomSrvToolbox.saveLimitConf("12", "20");
		try
		{
			// A percent sign makes the free limit no number, and the save is refused with
			// IMException.
			DicomSrvToolbox.saveLimitConf("12%", "20");
			fail();
		}
		catch (IMException e) {}
		// A free limit of 0 keeps the saved 12, while the cache size 25 is stored.
		DicomSrvToolbox.saveLimitConf("0", "25");
		assertEquals("MINIMAL_CACHE_SIZE=\"25\"\nSAFETY_FREE_LIMIT=\"12\"\n", Helper.readTextFile(Fixture.home("conf/limit.conf")));
		String form = DicomSrvToolbox.getDiskLimitForm(new Fixture("/imadmin/srvinfo.jsp", "s-support").session());
		assertTrue(form.contains("NAME=\"freelimit\" VALUE=\"12\""));
		// A session without the support rights gets the form without input fields.
		assertFalse(DicomSrvToolbox.getDiskLimitForm(new Fixture("/imadmin/srvinfo.jsp", "s-rad").session()).contains("<INPUT"));
	}

	@Test
	public void onlyAComponentOfTheHomeIsRestarted() throws Exception
	{
		// Empty, dot, parent and escaping paths are refused with IOException before anything runs.
		String[] refused = { "", "../component", ".", "dicom/../../etc" };
		for (int i = 0; i < refused.length; i++)
		{
			try
			{
				DicomSrvToolbox.restart(refused[i]);
				fail(refused[i]);
			}
			catch (IOException e) {}
		}
		ctrl("hl7", "stop");
		DicomSrvToolbox.restart("hl7");
		// Waits up to 50 × 20 ms = 1 s for the restarted component to write its pid file.
		for (int i = 0; i < 50 && !new File(Fixture.home("component/hl7/hl7.pid")).exists(); i++) Thread.sleep(20);
		assertEquals("Running\n", ctrl("hl7", "status"));
	}

	@Test
	public void theYearIsPredictedFromTheDaysTheStudiesSpan() throws Exception
	{
		// The date 365 days back in yyyyMMdd, the format the query compares THEDATE with.
		String yearAgo = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 365L * 24 * 3600 * 1000));
		Fixture.addStudy("9.9.7.1", "Old^Olga", 50, yearAgo);
		try
		{
			java.sql.ResultSet rs = mellevex.imsession.IMEnv.getDB().createStatement()
				.executeQuery("select count(*) from Dcstudy where MAINST>=0 and THEDATE>='" + yearAgo + "'");
			rs.next();
			// The predicted count equals the studies with MAINST of 0 or more dated since a year
			// ago.
			assertEquals(rs.getLong(1), VolumeChecker.predictAnnualCount());
			long volume = VolumeChecker.predictAnnualVolume();
			// A 1000-byte file registered as an object of the study raises the predicted volume by
			// exactly 1000.
			Fixture.write("data/dicom/9.9.7.1/big.dcm", new String(new char[1000]).replace('\0', 'x'));
			Fixture.sql("insert into Dcobject (SOPIUID, STYIUID, FNAME, IROWS, ICOLUMNS) values ('9.9.7.1.1', '9.9.7.1', 'big.dcm', 8, 8)");
			assertEquals(volume + 1000, VolumeChecker.predictAnnualVolume());
			// The volume page shows the figure in SSIZ's display format.
			assertTrue(DicomSrvToolbox.getVolumeInformation().contains("<td>" + IMType.getTypeFor("SSIZ").displayText("" + (volume + 1000)) + "</td>"));
		}
		finally
		{
			Fixture.dropStudy("9.9.7.1");
		}
	}
}
