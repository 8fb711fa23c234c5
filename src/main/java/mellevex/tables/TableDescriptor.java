package mellevex.tables;

import mellevex.imtables.IMFieldManager;

/**
 * What a table is shown with: its properties, its parameters and the manager of its fields.
 */
public class TableDescriptor
{
	private TableProperties tableProperties;
	private Object tableParams;
	private IMFieldManager fieldManager = new IMFieldManager();

	public TableDescriptor(TableProperties tableProperties, Object tableParams)
	{
		this.tableProperties = tableProperties;
		this.tableParams = tableParams;
	}

	public TableProperties getTableProperties()
	{
		return tableProperties;
	}

	public Object getTableParams()
	{
		return tableParams;
	}

	public IMFieldManager getFieldManager()
	{
		return fieldManager;
	}
}
