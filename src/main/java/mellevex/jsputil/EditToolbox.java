package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Editing of study records.
 */
public class EditToolbox
{
	/**
	 * Returns when the study may be edited: it is in STUDYTBL and its state does not forbid
	 * editing (DontEdit). Otherwise throws. user and rights are not looked at ("" is passed).
	 */
	public static boolean isStudyEditable(String studyUid, String user, String rights) throws IMGeneralException
	{
		boolean known = false;
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
			ps.setString(1, studyUid);
			ResultSet rs = ps.executeQuery();
			known = rs.next();
			rs.close();
		}
		catch (Throwable th)
		{
			throw new IMGeneralException("The study cannot be read.", "cases/index.jsp", "Edit Error", th);
		}
		if (!known) throw new IMGeneralException("No such study: " + studyUid, "cases/index.jsp", "Edit Error", null);
		StoreState ss = new StoreState(studyUid);
		ss.load();
		if ("yes".equals(ss.getAttribute("DontEdit")))
			throw new IMGeneralException("The study may not be edited.", "cases/index.jsp", "Edit Error", null);
		return true;
	}
}
