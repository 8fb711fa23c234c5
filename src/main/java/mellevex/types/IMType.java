package mellevex.types;

import mellevex.exception.IMException;
import mellevex.tables.Result;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeTM;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.enumeration.IMTypest;
import mellevex.types.string.IMTypePN;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The base of the field and value types, with the registry of the types by their keys.
 */
public class IMType
{
	private static Map TYPES = null;

	/** The type registered for the key: STAT, st, si, gr, PN, DA, TM or SSIZ; the plain type for others. */
	public static synchronized IMType getTypeFor(String key)
	{
		if (TYPES == null)
		{
			TYPES = new HashMap();
			TYPES.put("STAT", new IMTypeSTAT());
			TYPES.put("st", new IMTypest());
			TYPES.put("si", new IMTypesi());
			TYPES.put("gr", new IMTypegr());
			TYPES.put("PN", new IMTypePN());
			TYPES.put("DA", new IMTypeDA());
			TYPES.put("TM", new IMTypeTM());
			TYPES.put("SSIZ", new IMTypeSSIZ());
		}
		IMType type = (IMType) TYPES.get(key);
		return type == null ? new IMType() : type;
	}

	/** The display text of a stored value; null gives "". */
	public String displayText(String value)
	{
		return value == null ? "" : value;
	}

	/** The display text of a field of a row. */
	public String displayFieldText(String value, String fieldName, Result row, Properties formatMap)
	{
		return displayText(value);
	}

	/** Formats a stored value. */
	public String display(String value)
	{
		return displayText(value);
	}

	/** Builds a stored value from the parts of an input form; a type without inputs refuses. */
	public String convertInput(Properties parts) throws IMException
	{
		throw new IMException("No input conversion for " + getClass().getName());
	}
}
