package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.Result;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The worklist: a cursor over the studies of STUDYTBL, newest first. Each row has the fields
 * SYUI (study UID), PANM (patient name), STAT (status), NIMG (number of images), CHGD (changed
 * state) and PSYU (proposed study UID); its record source is LOCAL.
 */
public class WorklistResult extends Result
{
	private static final String[][] FIELDS = { { "SYUI", "STYIUID" }, { "PANM", "PNAME" }, { "STAT", "MAINST" },
		{ "NIMG", "NUMOFIMG" }, { "CHGD", "CHANGED" }, { "PSYU", "PSTYIUID" } };

	private Vector rows = new Vector();
	private int pos = -1;

	public WorklistResult() throws SQLException
	{
		super(null, "LOCAL");
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select * from " + IMEnv.getEnv("STUDYTBL")
			+ " order by THEDATE desc, THETIME desc, STYIUID");
		while (rs.next())
		{
			Properties row = new Properties();
			for (int i = 0; i < FIELDS.length; i++)
			{
				String value = rs.getString(FIELDS[i][1]);
				if (value != null) row.setProperty(FIELDS[i][0], value);
			}
			rows.add(row);
		}
		rs.close();
	}

	/** Moves to the next row; false after the last one. */
	public boolean next()
	{
		if (pos + 1 >= rows.size()) return false;
		values = (Properties) rows.get(++pos);
		return true;
	}
}
