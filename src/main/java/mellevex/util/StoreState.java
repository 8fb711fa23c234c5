package mellevex.util;

import mellevex.imsession.IMEnv;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The stored state of a study or order: the record file $DICOM_DATA/<uid>/.info/state with
 * OwnerDevice, StagedDevices (space-separated device ids), DontEdit and, for a study another
 * server owns, ReportModified (when its report was last saved there). A study without the file
 * has no attributes.
 */
public class StoreState
{
	private String uid;
	private IMProperties attributes = new IMProperties();

	public StoreState(String uid)
	{
		this.uid = uid;
	}

	public void load()
	{
		attributes.clear();
		attributes.recRead(IMEnv.getEnv("DICOM_DATA") + "/" + uid + "/.info/state");
	}

	public String getAttribute(String name)
	{
		return attributes.getProperty(name);
	}

	public String getAttribute(String name, String defaultValue)
	{
		return attributes.getProperty(name, defaultValue);
	}

	/** The ids of the devices the study is staged on. */
	public Set getStagedDevices()
	{
		Set s = new HashSet();
		for (StringTokenizer st = new StringTokenizer(attributes.getProperty("StagedDevices", "")); st.hasMoreTokens();)
			s.add(st.nextToken());
		return s;
	}
}
