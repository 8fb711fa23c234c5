package mellevex.types.enumeration;

import mellevex.types.IMType;

/**
 * A type whose values are a fixed list of codes, each with its label.
 */
public class IMTypeEnumeration extends IMType
{
	private String[][] table;

	protected IMTypeEnumeration(String[][] table)
	{
		this.table = table;
	}

	/** The codes, in their order. */
	public String[] enumValues()
	{
		String[] values = new String[table.length];
		for (int i = 0; i < table.length; i++) values[i] = table[i][0];
		return values;
	}

	/** The label of the code; an unknown code is shown as it is. */
	public String displayText(String code)
	{
		for (int i = 0; i < table.length; i++)
			if (table[i][0].equals(code)) return table[i][1];
		return super.displayText(code);
	}
}
