package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Predicts the yearly study volume from the studies of the last 365 days in STUDYTBL: their
 * count and the size of their image files, scaled from the days they span to a year.
 */
public class VolumeChecker
{
	private static final long DAY = 24L * 3600 * 1000;

	/** { count, total bytes, days spanned (at least 1) } of the studies of the last year. */
	static long[] lastYear() throws IOException
	{
		try
		{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		long now = System.currentTimeMillis();
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select s.STYIUID, s.THEDATE, o.FNAME from "
			+ IMEnv.getEnv("STUDYTBL") + " s left join " + IMEnv.getEnv("OBJECTTBL") + " o on o.STYIUID=s.STYIUID"
			+ " where s.THEDATE>=? and s.MAINST>=0 order by s.STYIUID");
		ps.setString(1, df.format(new Date(now - 365 * DAY)));
		ResultSet rs = ps.executeQuery();
		long count = 0, bytes = 0, oldest = now;
		String last = null;
		while (rs.next())
		{
			String uid = rs.getString("STYIUID");
			if (!uid.equals(last))
			{
				count++;
				last = uid;
				try { oldest = Math.min(oldest, df.parse(rs.getString("THEDATE")).getTime()); } catch (Throwable th) {}
			}
			if (rs.getString("FNAME") != null)
				bytes += new File(IMEnv.getEnv("DICOM_DATA") + "/" + uid + "/" + rs.getString("FNAME")).length();
		}
		rs.close();
		return new long[] { count, bytes, Math.max(1, (now - oldest) / DAY) };
		}
		catch (SQLException e)
		{
			throw new IOException(e);
		}
	}

	/** The predicted number of studies a year. */
	public static long predictAnnualCount() throws IOException
	{
		long[] y = lastYear();
		return y[0] * 365 / y[2];
	}

	/** The predicted size in bytes of a year's studies. */
	public static long predictAnnualVolume() throws IOException
	{
		long[] y = lastYear();
		return y[1] * 365 / y[2];
	}
}
