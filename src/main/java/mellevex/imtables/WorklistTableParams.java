package mellevex.imtables;

/**
 * The parameters of a worklist: the folder it shows (cFolder), if any.
 */
public class WorklistTableParams
{
	private String folder;

	public WorklistTableParams(String folder)
	{
		this.folder = folder;
	}

	/** True when the worklist shows a folder. */
	public boolean isFolder()
	{
		return folder != null && folder.length() > 0;
	}
}
