package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The "changed" indicator of a study (STUDYTBL CHANGED, the worklist field CHGD) and how the
 * worklist presents it (gui.conf ChangedPresentation).
 */
public class IMTypeCHGD
{
	/** Not changed since viewed, changed, new objects arrived. */
	public static final String[] CHANGEDSTATES = { "unchanged", "changed", "new" };
	/** Indicate nothing, only new objects, any change. */
	public static final String[] CHANGEDPRESENTATIONS = { "none", "newOnly", "anyChange" };

	public static String getChangedPresentation()
	{
		return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "ChangedPresentation", CHANGEDPRESENTATIONS[1]);
	}

	/** True when the configured presentation shows the study, which is not unviewed, as changed. */
	public static boolean isIndicatedAsChanged(String studyUid) throws SQLException, IMException
	{
		PreparedStatement ps = IMEnv.getIMDB().prepareStatement("select MAINST, CHANGED from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
		ps.setString(1, studyUid);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) return false;
		String chgd = rs.getString("CHANGED");
		if ("Unviewed".equals(new IMTypest().displayText(rs.getString("MAINST")))) return false;
		String presentation = getChangedPresentation();
		if (CHANGEDPRESENTATIONS[1].equals(presentation)) return CHANGEDSTATES[2].equals(chgd);
		return CHANGEDPRESENTATIONS[2].equals(presentation) && !CHANGEDSTATES[0].equals(chgd);
	}
}
