package mellevex.tables;

import java.util.Properties;

/**
 * One row of a table: its field values by field name, and where the row comes from ("LOCAL" for
 * this server's database).
 */
public class Result
{
	protected Properties values = new Properties();
	protected String recordSource;

	public Result(Properties values, String recordSource)
	{
		if (values != null) this.values = values;
		this.recordSource = recordSource;
	}

	/** The value of the field, or null. */
	public String getValue(String field)
	{
		return values.getProperty(field);
	}

	public String getValue(String field, String defaultValue)
	{
		return values.getProperty(field, defaultValue);
	}

	public String getRecordSource()
	{
		return recordSource;
	}
}
