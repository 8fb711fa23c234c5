/*
 * Checks how RedirectToolbox, GetpbsToolbox and the STAT type choose between this server and its
 * child server app1 for a study whose state file names app1 as owner, and how LocalIp matches a
 * client address against a local-IP list. Every test runs between addChild, which creates the
 * study, the Target row, app1's local-IP file and the state file, and removeChild, which undoes
 * them and rereads the configuration. Tests that need a device layout call setup first, because
 * RedirectToolbox.readConfig must run after dotcom.rec is written for the new layout to take
 * effect.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.Fixture;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.util.DirHash;
import mellevex.util.Helper;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The choice of server in a multi-server setup: a child application server app1 of this server. */
public class RedirectTest
{
	/**
	 * Study uid of this class, distinct from the uids the other test classes create, so dropping
	 * it touches nothing else.
	 */
	private static final String STUDY = "9.9.5.1";
	/**
	 * dotcom.rec as it was before the test, read in addChild and written back in removeChild so
	 * that setup's rewrite does not reach later tests.
	 */
	private String dotcom;

	private void setup(boolean dbOnly) throws Exception
	{
		Fixture.write("dotcom/dotcom.rec", "SelfDevice=\"main\"\nmain_Host=\"127.0.0.1:8080\"\nmain_DbOnly=\"" + (dbOnly ? "yes" : "no")
			+ "\"\nmain_Children=\"app1\"\napp1_Host=\"10.0.0.5\"\n");
		// Without rereading, the configuration loaded before the file was written would still be
		// used.
		RedirectToolbox.readConfig();
	}

	private IMSession session(String ip)
	{
		// The remote address set below is what the local-IP check against app1's list sees.
		Fixture page = new Fixture("/cases/getpbs.jsp", "s-rad");
		page.request.setRemoteAddr(ip);
		return page.session();
	}

	@Before
	public void addChild() throws Exception
	{
		// Read before anything in the test writes the file, so removeChild can restore it.
		dotcom = Helper.readTextFile(Fixture.home("dotcom/dotcom.rec"));
		Fixture.addStudy(STUDY, "Far^Away", 50, "20200101");
		Fixture.sql("insert into Target (ID, HOST, TYPE) values ('app1', '10.0.0.5', 'C')");
		Fixture.write("var/dicom/devices/app1_localIPs.cfg", "10.0.0.0/24\n# Host: http://app1.example:8080\n# ServerLocal: false\n");
		Fixture.write("data/dicom/" + STUDY + "/.info/state", "OwnerDevice=\"app1\"\n");
	}

	@After
	public void removeChild() throws Exception
	{
		Fixture.write("dotcom/dotcom.rec", dotcom);
		Fixture.sql("delete from Target where ID='app1'");
		Fixture.dropStudy(STUDY);
		RedirectToolbox.readConfig();
	}

	@Test
	public void aDatabaseOnlySiteSendsTheViewerAndTheWorklistToTheChild() throws Exception
	{
		setup(true);
		// In database-only mode a client inside app1's range gets ServerLocal true and a study URL
		// on the Host from app1's local-IP file, with ParentSession carrying the session id.
		String body = GetpbsToolbox.getPerStudyPart(session("10.0.0.7"), STUDY);
		assertTrue(body, body.contains("# ServerLocal: true\n"));
		assertTrue(body.contains("# StudyURL: http://app1.example:8080/cases/herpa.jsp?f=" + STUDY + "&nImgs=0&t=0&ParentSession=s-rad\n"));
		body = GetpbsToolbox.getPerStudyPart(session("192.168.9.9"), STUDY);
		assertTrue(body.contains("# ServerLocal: false\n") && body.contains("# StudyURL: http://10.0.0.5/cases/herpa.jsp?f="));

		IMSession is = session("10.0.0.7");
		Properties values = new Properties();
		values.setProperty("SYUI", STUDY);
		Properties formatMap = new Properties();
		formatMap.setProperty("Rights", "R");
		// With right R, the STAT field of a LOCAL result links the report view on app1 and passes,
		// URL-encoded, the address of this server's worklist as cBack.
		assertTrue(((IMTypeSTAT) IMType.getTypeFor("STAT")).displayField("50", "STAT", new mellevex.tables.Result(values, "LOCAL"), formatMap, is)
			.startsWith("<A href=\"http://app1.example:8080/cases/reportview.jsp?cGr=" + STUDY + "&cBack="
				+ Helper.URLEncode("http://localhost:8080/cases/index.jsp?ParentSession=s-rad&RefererHost=http%3A%2F%2Flocalhost%3A8080") + "\">"));
		assertEquals("http://app1.example:8080", RedirectToolbox.getRedirectForStudy(is, STUDY));
		assertEquals("http://app1.example:8080", RedirectToolbox.getRedirectForOrder(is, STUDY));
	}

	@Test
	public void elsewhereOnlyALocalClientOfAStudyNotBeingForwardedGoesThere() throws Exception
	{
		// Without database-only mode the redirect depends on the client being local and on the
		// study not being forwarded.
		setup(false);
		assertEquals("app1", RedirectToolbox.getClosestRedirectHostForStudy(session("10.0.0.7"), STUDY));
		assertNull(RedirectToolbox.getClosestRedirectHostForStudy(session("192.168.9.9"), STUDY));
		// Unlike database-only mode, no study redirect is given even to a local client.
		assertNull(RedirectToolbox.getRedirectForStudy(session("10.0.0.7"), STUDY));
		assertFalse(RedirectToolbox.isRedirectLocalByDefault(session("10.0.0.7"), "app1"));
		assertTrue(RedirectToolbox.isRedirectLocalByDefault(session("10.0.0.7"), null));
		// A reference whose REFERRER is forward_app1 marks the study as being forwarded to app1,
		// which removes app1 as redirect host.
		Fixture.write("var/refcount/OBJECTFILE/" + STUDY + "/ref1", "REFERRER=\"forward_app1\"\n");
		assertNull(RedirectToolbox.getClosestRedirectHostForStudy(session("10.0.0.7"), STUDY));
		// Replacing OwnerDevice by a StagedDevices list that contains app1 still makes app1 the
		// closest host once the forwarding reference is gone.
		Fixture.write("data/dicom/" + STUDY + "/.info/state", "StagedDevices=\"app2 app1\"\n");
		Helper.runCommand(new String[] { "rm", "-r", Fixture.home("var/refcount/OBJECTFILE/" + STUDY) }, null);
		assertEquals("app1", RedirectToolbox.getClosestRedirectHostForStudy(session("10.0.0.7"), STUDY));
		// With neither an owner nor a staged device in the state file there is no order redirect.
		Fixture.write("data/dicom/" + STUDY + "/.info/state", "DontEdit=\"no\"\n");
		assertNull(RedirectToolbox.getRedirectForOrder(session("10.0.0.7"), STUDY));
	}

	@Test
	public void theForwardingCheckReadsThePlainAndTheHashedReferenceFolders() throws Exception
	{
		assertFalse(RedirectToolbox.isStudyForwardingTo(STUDY, "app1"));
		// An autoforward reference in the hashed folder counts as forwarding to app1.
		Fixture.write("var/refcount/OBJECTFILE/" + DirHash.getHashed(STUDY) + "/ref1", "REFERRER=\"autoforward\"\n");
		assertTrue(RedirectToolbox.isStudyForwardingTo(STUDY, "app1"));
		// forward_app2 in the hashed folder and local in the plain folder together mean forwarding
		// to app2 only.
		Fixture.write("var/refcount/OBJECTFILE/" + DirHash.getHashed(STUDY) + "/ref1", "REFERRER=\"forward_app2\"\n");
		Fixture.write("var/refcount/OBJECTFILE/" + STUDY + "/ref1", "REFERRER=\"local\"\n");
		assertFalse(RedirectToolbox.isStudyForwardingTo(STUDY, "app1"));
		assertTrue(RedirectToolbox.isStudyForwardingTo(STUDY, "app2"));
		// The whole reference tree is removed and recreated empty so later tests start with no
		// references.
		Helper.runCommand(new String[] { "rm", "-r", Fixture.home("var/refcount/OBJECTFILE") }, null);
		new java.io.File(Fixture.home("var/refcount/OBJECTFILE")).mkdirs();
	}

	@Test
	public void localIpPatterns() throws Exception
	{
		// One comment line, a trailing wildcard, a /16 range and an exact address padded with
		// spaces.
		String config = "# Host: http://x\n192.168.1.*\n10.1.0.0/16\n  172.16.5.9  \n";
		assertTrue(LocalIp.isLocalCore("192.168.1.77", config));
		assertFalse(LocalIp.isLocalCore("192.168.2.77", config));
		assertTrue(LocalIp.isLocalCore("10.1.200.3", config));
		assertFalse(LocalIp.isLocalCore("10.2.0.1", config));
		assertTrue(LocalIp.isLocalCore("172.16.5.9", config));
		assertFalse(LocalIp.isLocalCore("172.16.5.90", config));
		// A /0 range matches any address.
		assertTrue(LocalIp.isLocalCore("8.8.8.8", "0.0.0.0/0"));
		// A pattern behind # is ignored, and a null list or an address that is not dotted numbers
		// never matches.
		assertFalse(LocalIp.isLocalCore("192.168.1.77", "# 192.168.1.*\n"));
		assertFalse(LocalIp.isLocalCore("192.168.1.77", null));
		assertFalse(LocalIp.isLocalCore("not.an.ip.x", config));
	}
}
