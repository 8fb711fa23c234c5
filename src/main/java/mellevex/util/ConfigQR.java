/*
 * Holds the DICOM server settings in a record loaded from and saved to $DICOM_VAR/server.cfg.
 * readConfig replaces the in-memory entries with the file's, setters check and store single
 * values, and writeConfig saves all entries, so changes are kept only if writeConfig follows them.
 * A setter that rejects its input returns false, leaves the stored value unchanged and records the
 * reason for getErrMsg. Getters return the stored text, or a fixed default when the key is absent.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.jsputil.DicomSrvToolbox;

/**
 * The settings of the DICOM storage and query/retrieve server: the record file
 * $DICOM_VAR/server.cfg. Each setter checks its value; an invalid one is refused and
 * getErrMsg tells why.
 */
public class ConfigQR
{
	/**
	 * setMaxPDU compares these strings exactly, so " 8192" or "08192" is refused.
	 */
	private static final String[] PDU_SIZES = { "8192", "16384", "32768", "65536" };

	private IMProperties prp = new IMProperties();
	/**
	 * Only refuse sets it, so it holds the latest refusal's message, or null before any.
	 */
	private String errMsg = null;

	private static String file()
	{
		return IMEnv.getEnv("DICOM_VAR") + "/server.cfg";
	}

	public void readConfig()
	{
		// recRead only merges, so clearing first drops keys that are gone from the file; a missing
		// file leaves no entries and all getters give defaults.
		prp.clear();
		prp.recRead(file());
	}

	public void writeConfig()
	{
		prp.recWrite(file());
	}

	public String getErrMsg()
	{
		return errMsg;
	}

	private boolean refuse(String msg)
	{
		errMsg = msg;
		return false;
	}

	public void setCaseMode(boolean caseSensitive)
	{
		prp.setProperty("CaseSensitive", caseSensitive ? "yes" : "no");
	}

	public void setEmptyMatching(boolean emptyMatching)
	{
		prp.setProperty("EmptyMatching", emptyMatching ? "yes" : "no");
	}

	/**
	 * An absent CaseSensitive counts as "no", so case-insensitive matching is the default.
	 */
	public boolean isCaseInsesitive()
	{
		return "no".equals(prp.getProperty("CaseSensitive", "no"));
	}

	public boolean isEmptyMatching()
	{
		return "yes".equals(prp.getProperty("EmptyMatching", "no"));
	}

	private boolean setPort(String key, String label, String port)
	{
		int n = -1;
		// A null, blank or non-numeric port leaves n at -1 and is refused; " 104 " is stored as
		// "104".
		try { n = Integer.parseInt(port.trim()); } catch (Throwable th) {}
		if (n < 1 || n > 65535) return refuse(label + " must be a number from 1 to 65535.");
		prp.setProperty(key, String.valueOf(n));
		return true;
	}

	public boolean setPortTCP(String port)
	{
		return setPort("PortTCP", "The TCP port", port);
	}

	public boolean setPortTLS(String port)
	{
		return setPort("PortTLS", "The TLS port", port);
	}

	public boolean setTransferSyntax(String ts)
	{
		if (ts == null || !DicomSrvToolbox.TRANSFER_SYNTAXES.containsKey(ts)) return refuse("Unknown transfer syntax: " + ts);
		prp.setProperty("TransferSyntax", ts);
		return true;
	}

	public boolean setMaxPDU(String pdu)
	{
		for (int i = 0; i < PDU_SIZES.length; i++)
			if (PDU_SIZES[i].equals(pdu))
			{
				prp.setProperty("MaxPDU", pdu);
				return true;
			}
		return refuse("The maximum PDU size must be one of 8192, 16384, 32768 and 65536.");
	}

	private boolean setAETitle(String key, String label, String ae)
	{
		String t = ae == null ? "" : ae.trim();
		// Control characters are refused too; an accepted title is stored trimmed, e.g. " PACS1 "
		// as "PACS1".
		if (t.length() == 0 || t.length() > 16 || t.indexOf('\\') != -1 || !t.equals(t.replaceAll("\\p{Cntrl}", "")))
			return refuse(label + " must have 1 to 16 characters and no backslash.");
		prp.setProperty(key, t);
		return true;
	}

	public boolean setMyAETitle(String ae)
	{
		return setAETitle("MyAETitle", "The storage AE title", ae);
	}

	/** A null title leaves the archive AE title as it is. */
	public boolean setArchiveAETitle(String ae)
	{
		return ae == null || setAETitle("ArchiveAETitle", "The archive query AE title", ae);
	}

	private boolean setTimeout(String key, String label, String timeout)
	{
		String t = timeout == null ? "" : timeout.trim();
		// Only digits pass, so "0" is accepted while "-5" or "30s" is refused.
		if (t.length() == 0 || !Helper.containsOnly(t, "0..9")) return refuse(label + " must be a number of seconds.");
		prp.setProperty(key, t);
		return true;
	}

	public boolean setDefaultReceiveTimeout(String timeout)
	{
		return setTimeout("ReceiveTimeout", "The receive timeout", timeout);
	}

	public boolean setDefaultSendTimeout(String timeout)
	{
		return setTimeout("SendTimeout", "The send timeout", timeout);
	}

	public String getPortTCP()
	{
		return prp.getProperty("PortTCP", "104");
	}

	public String getPortTLS()
	{
		return prp.getProperty("PortTLS", "2762");
	}

	public String getMaxPDU()
	{
		return prp.getProperty("MaxPDU", "16384");
	}

	public String getMyAETitle()
	{
		return prp.getProperty("MyAETitle", "MELLEVEX");
	}

	/** The archive AE title, or null when there is no archive. */
	public String getArchiveAETitle()
	{
		return prp.getProperty("ArchiveAETitle");
	}

	public String getTransferSyntax()
	{
		return prp.getProperty("TransferSyntax", "xd");
	}

	public String getDefaultReceiveTimeout()
	{
		return prp.getProperty("ReceiveTimeout", "30");
	}

	public String getDefaultSendTimeout()
	{
		return prp.getProperty("SendTimeout", "30");
	}
}
