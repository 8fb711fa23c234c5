/*
 * Checks that IMEnv takes CONF from the laid-out server home and that its database returns the
 * seeded patient name for study 1.2.3.100.
 */
package mellevex.imsession;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class IMEnvTest
{
	@Test
	public void readsTheLaidOutHomeAndQueriesTheSeededDatabase() throws Exception
	{
		// The home here is the same root that Fixture.home builds its paths on.
		assertEquals(System.getProperty("user.home") + "/conf", IMEnv.getEnv("CONF"));
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select PNAME from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?");
		ps.setString(1, "1.2.3.100");
		ResultSet rs = ps.executeQuery();
		rs.next();
		assertEquals("Doe^Jane^^Ms", rs.getString(1));
	}
}
