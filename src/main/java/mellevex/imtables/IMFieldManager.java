package mellevex.imtables;

import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.Properties;

/**
 * Shows the worklist fields through the types of their values.
 */
public class IMFieldManager
{
	private static final Properties FIELDTYPES = new Properties();
	static
	{
		FIELDTYPES.setProperty("PANM", "PN");
		FIELDTYPES.setProperty("STAT", "STAT");
	}

	/** The display text of the field's value, e.g. the patient name (PANM) in the list name format. */
	public String displayText(String value, String fieldName, Result row, Properties formatMap)
	{
		return IMType.getTypeFor(FIELDTYPES.getProperty(fieldName, "")).displayFieldText(value, fieldName, row, formatMap);
	}
}
