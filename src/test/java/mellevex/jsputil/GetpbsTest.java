package mellevex.jsputil;

import static org.junit.Assert.assertEquals;

import mellevex.Fixture;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.io.File;

import org.junit.Test;

/** What cases/getpbs.jsp answers a viewer. */
public class GetpbsTest
{
	@Test
	public void aSeededStudyOpensWithItsImagesAndRadiologists() throws Exception
	{
		IMSession is = new Fixture("/cases/getpbs.jsp", "s-rad", "cGr", "1.2.3.100").session();
		// The t parameter is the newer modification time of the study's two image files, so the
		// expected URL matches whatever the home holds.
		long t = Math.max(new File(Fixture.home("data/dicom/1.2.3.100/img1.dcm")).lastModified(),
			new File(Fixture.home("data/dicom/1.2.3.100/img2.dcm")).lastModified());
		String url = "http://localhost:8080/cases/herpa.jsp?f=1.2.3.100&nImgs=2&t=" + t + "\n";
		assertEquals("# Modality: CT\n# Radiologists: House^Gregory^^Dr|Welby^Marcus^^Dr\n# Packed: " + url + "# StudyURL: " + url + "# PackedNo: 2\n",
			GetpbsToolbox.getPerStudyPart(is, "1.2.3.100"));
		// An unknown study gives no lines at all.
		assertEquals("", GetpbsToolbox.getPerStudyPart(is, "no.such.study"));
	}

	@Test
	public void theRequestChoosesTheLinesAndTheStatusAddsTheirs() throws Exception
	{
		Fixture.addStudy("9.9.5.9", "Ann^Order", -10, "20200101");
		// The proposed study and the changed value set here are what the ProposedStudyIUID and
		// Changed lines below assert.
		Fixture.sql("update Dcstudy set PSTYIUID='1.2.3.100', CHANGED='new' where STYIUID='9.9.5.9'");
		try
		{
			String body = GetpbsToolbox.getPerStudyPart(new Fixture("/cases/getpbs.jsp", "s-rad", "cTranscribe", "true").session(), "9.9.5.9");
			assertEquals(true, body.contains("# PatientsName: Ann^Order\n# StudyDate: 20200101\n# StudyTime: 120000\n# PatientID: \n"));
			assertEquals(true, body.contains("# ProposedStudyIUID: 1.2.3.100\n"));
			assertEquals(true, body.contains("# TranscribeURL: http://localhost:8080/cases/herpa.jsp?f=9.9.5.9&nImgs=0&t=0&cTranscribe=true\n# Changed: true\n"));
			body = GetpbsToolbox.getPerStudyPart(new Fixture("/cases/getpbs.jsp", "s-rad", "cDictate", "true").session(), "9.9.5.9");
			// With cDictate instead of cTranscribe the dictation lines appear and the StudyTime
			// line does not.
			assertEquals(true, body.contains("# Dictate: http") && body.contains("# DictationURL: http") && !body.contains("# StudyTime"));
		}
		finally
		{
			Fixture.dropStudy("9.9.5.9");
		}
	}

	@Test
	public void prevAndNextSkipOrdersAndNeedTheStudyOnTheList() throws Exception
	{
		IMSession is = new Fixture("/cases/getpbs.jsp", "s-rad").session();
		// the seeded worklist, newest first: 1.2.3.300 (an order), 1.2.3.200, 1.2.3.100
		assertEquals("# NextURL: /cases/getpbs.jsp?cGr=1.2.3.100&cContext=c&cPrevNext=true&cClone=false",
			GetpbsToolbox.getPrevNextPart(is, new WorklistResult(), "1.2.3.200", "c"));
		assertEquals("# PrevURL: /cases/getpbs.jsp?cGr=1.2.3.200&cContext=c&cPrevNext=true&cClone=false",
			GetpbsToolbox.getPrevNextPart(is, new WorklistResult(), "1.2.3.100", "c"));
		assertEquals("", GetpbsToolbox.getPrevNextPart(is, new WorklistResult(), "1.2.3.300", "c"));
	}
}
