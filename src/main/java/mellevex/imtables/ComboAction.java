/*
 * Renders one table cell per result row holding a script call that builds an action combo box in
 * the browser; the type given at construction picks which JavaScript function is called and which
 * row columns feed it. The three batch types write a call with only the rights string and need no
 * row; the other types read row values and may query the study table, folder state, lock owner,
 * proxy and redirect settings before writing. Text placed in the script is escaped, URL-encoded or
 * quoted depending on the type. Only the first constructor sets the table descriptor, maximum
 * status and folder flag, which only TYPE_NORMAL reads.
 */
package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.RedirectToolbox;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;
import mellevex.util.IMLock;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class ComboAction extends Action
{
	// Most params what need: table descriptor and rights
	// Params for ORDERGROUP: extraPars with cBack

	public static final int TYPE_NORMAL = 0;
	/**
	 * Codes compared in printContent to choose the script function; each value is distinct.
	 */
	public static final int TYPE_BATCH = 1;
	public static final int TYPE_LIST = 2;
	public static final int TYPE_LIST_BATCH = 3;
	public static final int TYPE_FOLDER = 4;
	public static final int TYPE_QR = 5;
	public static final int TYPE_MEDIA = 6;
	public static final int TYPE_ORDERGROUP = 7;
	public static final int TYPE_TASK = 8;
	public static final int TYPE_TASK_BATCH = 9;


	/**
	 * Fixed at construction; the first constructor always uses TYPE_NORMAL.
	 */
	private final int type;
	private String rights;
	/**
	 * Upper bound for the numeric STAT value; rows whose status exceeds it are written with
	 * withinMaxStat false. Left at 0 by the other constructors.
	 */
	private int maxStat;

	/**
	 * Set only by the first constructor; TYPE_NORMAL calls getFieldManager on it, so that type
	 * needs this constructor.
	 */
	private TableDescriptor tableDescriptor;
	/**
	 * True only for worklist tables whose params report a folder view; enables the static-study
	 * check per row.
	 */
	private boolean isFolderNormal = false;


	
	/**
	 * Null for the first constructor; only TYPE_ORDERGROUP reads it, for cBack.
	 */
	private Properties extraPars;
	
	public ComboAction(TableDescriptor table, String cssClass, String _rights, int _maxStat) {
		super(table.getTableProperties(), cssClass);
		if(table.getTableParams() instanceof WorklistTableParams)
			isFolderNormal = ((WorklistTableParams)table.getTableParams()).isFolder();
		type = TYPE_NORMAL;
		rights = _rights;
		maxStat = _maxStat;
		tableDescriptor = table;
	}

	public ComboAction(TableDescriptor table, int type, String _rights) {
		// An empty Properties means a missing cBack is null and is written as the quoted text
		// "null".
		this(table, type, _rights, new Properties());
	}

	public ComboAction(TableDescriptor table, int type, String _rights, Properties extraPars) {
		super(table.getTableProperties(), null);
		this.extraPars = extraPars;
		this.type = type;
		rights = _rights;
	}

	/**
	 * Backslashes are doubled first so the backslashes added for double quotes are not doubled
	 * again; single quotes become backticks. Example: a"b becomes a\"b.
	 */
	private String protect(String s) 
	{
		return Helper.replace(Helper.replace(Helper.replace(s, "\\" , "\\\\"), "\"", "\\\""), "'", "`");
	}

	private static String jsStringEscape(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++) sb.append('0');
				sb.append(hex);
			}
			else sb.append(c);
		}
		return sb.toString();
	}

	public void printTD(IMSession sess, Result rs) throws IOException 
	{
		sess.out.print("<TD bgcolor=\""+ m_properties.getColor(m_bgColorName) + "\" nowrap>");
		printContent(sess, rs);
		sess.out.print("</TD>");
	}

	public void printContent(IMSession sess, Result rs) throws IOException {

		// Batch types return here, before the null-row check, because their call carries only the
		// rights string.
		if(type == TYPE_BATCH) 
		{
			sess.out.println("<script language=\"JavaScript\">comboWriteBatch(\""+rights+"\");</script>");
			return;
		} 
		else if(type == TYPE_LIST_BATCH) 
		{
			sess.out.println("<script language=\"JavaScript\">comboWriteListBatch(\""+rights+"\");</script>");
			return;
		} 
		else if (type == TYPE_TASK_BATCH)
		{			
			sess.out.println("<script language=\"JavaScript\">comboWriteTaskBatch(\""+rights+"\");</script>");
			return;
		}
		// all remaining types need a result
		if(rs == null) {
			throw new RuntimeException("ComboAction::null result in non-Batch printContentPage()");
		}
		if(type == TYPE_LIST) 
		{
			String lusr_plain = rs.getValue("LUSR", "");
			// LLST is sent twice: escaped plain text for display and the encodeByRty form for
			// later requests.
			String llst_encoded = Helper.encodeByRty(rs.getValue("LLST", "")); // encoded to avoid character collisions

			String llst_plain = rs.getValue("LLST", "");
			
			boolean del = UserList.isDeletable(lusr_plain, llst_plain);
			sess.out.println("<script language=\"JavaScript\">comboWriteList(\""+rights+"\", \""+jsStringEscape(lusr_plain)+"\", \""+jsStringEscape(llst_plain)+"\", \""+llst_encoded+"\", "+del+");</script>");
			return;

		} 
		else if (type == TYPE_FOLDER)
		{
			String luser = Helper.URLEncode(rs.getValue("LUSR", ""));
			// Only element 1 of the decomposed folder name is passed on, URL-encoded.
			String folder_name = FolderToolbox.decomposeFolderName(rs.getValue("FLDR", ""))[1];
			String folder_name_encoded = Helper.URLEncode(folder_name);
			sess.out.println("<script language=\"JavaScript\">comboWriteFolder(\""+rights+"\", \""+luser+"\", \""+folder_name_encoded+"\");</script>");
			return;
		} 
		else if (type == TYPE_TASK)
		{			
			String task_file_encoded = Helper.URLEncode(rs.getValue("TSKF", ""));
			sess.out.println("<script language=\"JavaScript\">comboWriteTask(\""+rights+"\", \""+task_file_encoded+"\");</script>");
			return;
		} 
		else if (type == TYPE_QR)
		{
			String study_uid = rs.getValue("SYUI");
			String pname = rs.getValue("PANM", "");
			String res = rs.getValue("RSRC");
			// A missing RSRC is written as an empty string.
			res = Helper.URLEncode(res == null ? "" : res);

			// e is true only when the study exists in the table named by STUDYTBL; a failed query
			// is written as an HTML comment and leaves e false.
			String q = "select STYIUID from " + IMEnv.getEnv ("STUDYTBL") + " where STYIUID=?";
			boolean e = false;
			try (PreparedStatement ps = IMEnv.getDB ().prepareStatement (q))
			{
				ps.setString (1, study_uid);
				// first() is true when the result has at least one row.
				e = ps.executeQuery ().first ();
			}
			catch (Throwable th)
			{
				sess.out.println ("<!--" + q + ":\n" + Helper.throwable2String (th) + "-->");
			}
			boolean staged = PriorToolbox.isStagedQR (study_uid);

			// The user counts as admin when the session rights contain "A".
			boolean isAdmin = sess.regRights.indexOf ("A") > -1;
			sess.out.println("<script language=\"JavaScript\">comboWriteQR(\""+rights+"\", \""+res+"\", \""+study_uid+"\", \""+jsStringEscape(pname)+"\", "+e+", "+staged+", "+isAdmin+");</script>");
			return;
		} 
		else if (type == TYPE_MEDIA)
		{
			String study_uid = rs.getValue("SYUI");
			String pname = rs.getValue("PANM", "");

			String q = "select STYIUID from " + IMEnv.getEnv ("STUDYTBL") + " where STYIUID=?";
			boolean e = false;
			try (PreparedStatement ps = IMEnv.getDB ().prepareStatement (q))
			{
				ps.setString (1, study_uid);
				e = ps.executeQuery ().first ();
			}
			catch (Throwable th)
			{
				sess.out.println ("<!--" + q + ":\n" + Helper.throwable2String (th) + "-->");
			}
			sess.out.println("<script language=\"JavaScript\">comboWriteMedia(\""+rights+"\", \""+study_uid+"\", \""+jsStringEscape(pname)+"\", "+e+");</script>");
			return;
		} 
		else if (type == TYPE_ORDERGROUP)
		{
			String PSYU = rs.getValue("PSYU");
			String cBack = extraPars.getProperty("cBack");
			// Grouping is offered only for two or more orders: ONUM "1", or text that does not
			// parse and so counts as 0, blanks PSYU.
			String ONUM = rs.getValue("ONUM", "0");
			int onum = 0;
			try { onum = Integer.parseInt (ONUM);} catch (Throwable th){;}
			if (onum < 2) PSYU = "";
			sess.out.println("<script language=\"JavaScript\">comboWriteOrderGrouping(\""+PSYU+"\", \""+cBack+"\");</script>");
			return;
		}
		else if(type == TYPE_NORMAL) 
		{
			String study_uid = rs.getValue("SYUI");
			// Start Unviewed change
			String nimgStr = rs.getValue("NIMG", "0");
			String chgd = rs.getValue("CHGD");

			String s_val = rs.getValue("STAT");			
			String s_dis = IMType.getTypeFor("STAT").displayFieldText(s_val, "STAT", rs, null);
			s_dis = Helper.htmlEncode(s_dis);
			String presentation = IMTypeCHGD.getChangedPresentation();
			boolean changed=false;
			// With newOnly, a row is changed when its status is not shown as Unviewed and CHGD
			// equals CHANGEDSTATES[2]; with anyChange, when CHGD differs from CHANGEDSTATES[0];
			// any other presentation leaves it false.
			if("newOnly".equals(presentation))
				changed = !"Unviewed".equals(s_dis) && IMTypeCHGD.CHANGEDSTATES[2].equals(chgd); 
			else if("anyChange".equals(presentation))
				changed = !"Unviewed".equals(s_dis) && !IMTypeCHGD.CHANGEDSTATES[0].equals(chgd);
			
			int nimg = 0;
			try { nimg = Integer.parseInt (nimgStr); } catch (Throwable th){}
			// End Unviewed change
			String pname = protect(protect(tableDescriptor.getFieldManager().displayText(rs.getValue("PANM"),"PANM", rs, null)));

			boolean isFolderfileUpdatable=false;
			String folder = sess.imRequest.getVal("cFolder");
			if(isFolderNormal)
			{
				isFolderfileUpdatable = !FolderToolbox.isStudyStatic(study_uid, folder);
			}
			// A missing or non-numeric STAT counts as 0, which stays within any non-negative
			// maxStat.
			String cStat = rs.getValue("STAT", "--");
			int nStat = 0;
			try { nStat = Integer.parseInt (cStat);} catch (Throwable th){;}
			

			boolean e = false;
			// The study counts as editable only if isStudyEditable returns without an
			// IMGeneralException.
			try
			{ 
			   EditToolbox.isStudyEditable(study_uid, "", "");
			   e = true;
			}
			catch (IMGeneralException se) { e = false; }
			boolean pxy = true;

			// pxy is true when no proxy IP is found; on IMException or SQLException the error is
			// logged and pxy stays true.
			try 
			{ pxy = Dotcom.getProxyIP (sess, study_uid, false) == null; } 
			catch (IMException imex){ Helper.DEBUG("ComboAction.getContent", Helper.throwable2String (imex));} 
			catch (SQLException se){ Helper.DEBUG("ComboAction.getContent", Helper.throwable2String (se));}
			
			String locked = null;
			boolean myLock = false;
			// The lock is checked only without a proxy; the owner is kept only while the lock is
			// active, compared with regID before quoting, then quoted so JavaScript gets a string
			// or a bare null.
			if(pxy) 
			{
				IMLock ilock = new IMLock("r_"+study_uid, sess);
				locked = ilock.getLockOwner();
				if(!ilock.isLocked())
					locked = null;
				myLock = sess.regID.equals(locked);
				if(locked != null)
					locked = "\""+locked+"\"";
			}
			
			// An empty folder counts as none; only a real folder adds the two extra arguments, the
			// escaped name and the updatable flag.
			if("".equals(folder)) folder = null;
			String folderStr = "";
			if(null != folder)
			{
				folderStr =", \""+jsStringEscape(folder)+"\""+", "+isFolderfileUpdatable+"";
			} 
			boolean redir = false;
			String dotcom_host;
			String dotcom_sess_id;

			// figure out if redirect is needed
			dotcom_host = null;
			StringBuffer debug = new StringBuffer();
			try
			{
				// A database-only device asks for a redirect; if the study has an order flag file,
				// hasMultipleClusters decides instead, and a redirect is dropped when no closest
				// host is found.
				DotcomConfig dotcomConfig = IMEnv.getDotcomConfig ();
				DotcomDevice device = dotcomConfig.getSelfDevice();
				redir = device.isDbOnly();
				debug.append("shouldRedirect = " + redir +"\n");
				
				if (new File (IMEnv.getEnv("DICOM_DATA") + "/" + study_uid + "/.info/order").exists()) 
				{
					debug.append("order flag file exists for " + study_uid +"\n");
					// for ordered studies hasMultipleClusters() decides the redirect
					redir = device.hasMultipleClusters();
					debug.append("shouldRedirect after hasMultipleClusters() " + redir +"\n");
				}
				
				// The redirect reasoning is emitted as an HTML comment in the page.
				sess.out.println("<!-- \n" + debug + " -->");
				
				if(redir)
				{
					dotcom_host = RedirectToolbox.getClosestRedirectForStudy(sess, study_uid);					
					if (null == dotcom_host) redir = false;
				}
			}
			catch (Throwable th)
			{
				// redirect information is optional
			}
			// Values are quoted here, so a missing host or session id stays a bare JavaScript
			// null.
			String local_host = "\"" + sess.httpx_host + "\"";
			if (null != dotcom_host) dotcom_host = "\"" + dotcom_host + "\"";
			// for redirect to Dotcom
			dotcom_sess_id = null;
			if (null != sess._sid) dotcom_sess_id = "\"" + sess._sid + "\"";
			// values are quoted here so that a missing value is written as JavaScript null
			boolean withinMaxStat = nStat <= maxStat;
			
			sess.out.println ("<script language=\"JavaScript\">");
			// Argument order must match the comboWrite parameters; folderStr, when present, adds
			// the last two.
			sess.out.println("  comboWrite(\""+rights+"\", \""+pname+"\", \""+study_uid+"\", \""+nimg+"\", "+withinMaxStat+", "+e+", "+pxy+	", "+locked+", "+
					     redir+", "+dotcom_host+", "+local_host+", "+dotcom_sess_id+", "+changed+", "+myLock+folderStr+");");
			sess.out.println ("</script>");
			return;
		}
		else throw new RuntimeException("ComboAction:Unhandled type: " + type);
	}
}
