/*
 * Stores broadcast messages as .msg property files in a messages folder under the MAIN_DATA
 * environment path, and decides for each user whether a message is still shown. An instance holds
 * one message's properties and its effective start time: load fills them from disk, the getters
 * and setters change them, and save writes them back with an activation time. The lifetime in
 * minutes added to that start time gives the deadline, and each user's acknowledgement is kept as
 * a notified_<user> timestamp key in the same file. The HTML builders produce an edit form that
 * parseEditResult reads back, a read-only summary, and a banner whose OK button leads to
 * acknowledgement.
 */
package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.string.IMTypePN;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class IMMessage {
	public static final String CONTENT = "content";
	private static final String LIFETIME = "lifetime";
	private static final String GROUPS = "groups";
	private static final String USERS = "users";
	private static final String NOTIFIEDPREFIX = "notified_";
	private static final String CREATOR = "creator";
	private static final String ACTIVATION = "activation";
	public static final String MESSAGENAME = "messagename";
	
	/**
	 * Parallel to TIMEUNITMULTIPLIERS: the unit at index i is worth TIMEUNITMULTIPLIERS[i]
	 * minutes, so the order of the two arrays must match.
	 */
	private static final String[] TIMEUNITS = { "Minutes", "Hours", "Days" }; 
	private static final int[] TIMEUNITMULTIPLIERS = { 1, 60, 1440 };

	private IMProperties props = new IMProperties();
	/**
	 * -1 until a file has been loaded. After that it holds the stored activation time in epoch
	 * milliseconds, or the file's last-modified time if there is none.
	 */
	private long fileTime = -1;
	private String messageName;

/* ---------------------------------------------------------------------------	
 * Static
 * ---------------------------------------------------------------------------
 */	
	private static IMMessage TMPMSG = new IMMessage();
	/**
	 * Acknowledges on the file, not on a caller's instance, so several requests update the same
	 * message through one shared scratch instance.
	 */
	public static void doAcknowledge(String messageName, String user) {
		// The lock makes load, check and save one step, so two users acknowledging at once cannot
		// overwrite each other's notified_ key. Only the first acknowledgement of a user is
		// stored; later calls keep the first timestamp.
		synchronized(TMPMSG) {
			TMPMSG.load(messageName);
			// a message deleted meanwhile is not written again
			if (exists(messageName) && TMPMSG.whenNotified(user) == null) {
				TMPMSG.doAcknowledge(user);
				TMPMSG.save();
			}
		}
	}
	
	/**
	 * Resolved once when the class loads, so a MAIN_DATA value that changes later is not picked
	 * up.
	 */
	public static final File MESSAGEDIR =
		new File(IMEnv.getEnv("MAIN_DATA") + "/messages");
	static {
		// The result is ignored; if the folder cannot be created, later reads simply find no
		// files.
		MESSAGEDIR.mkdirs();
	}
	
	/**
	 * Returns bare file names with the .msg suffix, for use with loadFile. Returns null if the
	 * directory cannot be read.
	 */
	public static String[] listMessageFiles() {
		return MESSAGEDIR.list(
			new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".msg");
				}
			}
		);
	}
	
	/**
	 * Returns null unless the resolved file sits directly in MESSAGEDIR. "news.msg" passes, while
	 * "sub/news.msg" or "../news.msg" have a different canonical parent and are refused. Every
	 * read, write, delete and rename goes through this check.
	 */
	private static File messageFile(String fileName) {
		File f = new File(MESSAGEDIR, fileName);
		try {
			File parent = f.getParentFile();
			if (parent == null
				|| !parent.getCanonicalPath().equals(MESSAGEDIR.getCanonicalPath())) {
				return null;
			}
		}
		catch (IOException e) {
			return null;
		}
		return f;
	}
	
	/**
	 * Refused names and failed deletes are ignored without any signal.
	 */
	public static void delete(String messageName) {
		File f = messageFile(messageName + ".msg");
		if (f == null) return;
		f.delete();
	}
	
	/**
	 * Does nothing if either name is refused. The boolean result of renameTo is discarded, so an
	 * existing target or a failed rename is not reported.
	 */
	public static void rename(String messageName, String newMessageName) {
		File from = messageFile(messageName + ".msg");
		File to = messageFile(newMessageName + ".msg");
		if (from == null || to == null) return;
		from.renameTo(to);
	}
	
	/**
	 * Rejects names that contain quotes, tabs, line breaks, slashes, backslashes, semicolons or
	 * question marks. The name ends up in file names, HTML attributes and a URL.
	 */
	public static boolean isMessageNameValid(String messageName) {
		return
				messageName.indexOf('\'') == -1
			&&	messageName.indexOf('\t') == -1
			&&	messageName.indexOf('\r') == -1
			&&	messageName.indexOf('\n') == -1
			&&	messageName.indexOf('/') == -1
			&&	messageName.indexOf(';') == -1
			&&	messageName.indexOf('"') == -1
			&&	messageName.indexOf('\\') == -1
			&&	messageName.indexOf('?') == -1;
	}
	
	/**
	 * False both for a missing file and for a name that messageFile refuses.
	 */
	public static boolean exists(String messageName) {
		File f = messageFile(messageName + ".msg");
		return f != null && f.exists(); 
	}

/* ---------------------------------------------------------------------------	
 * Loading/Saving/Reading
 * ---------------------------------------------------------------------------
 */
	public void loadFile(String fileName) {
		// A name without the .msg suffix returns at once and leaves the previous name, properties
		// and fileTime unchanged.
		if (!fileName.endsWith(".msg")) return;

		// Removes the four characters of ".msg", so "news.msg" becomes "news".
		messageName = fileName.substring(0, fileName.length() - 4);
		// State is reset before the existence check, so a missing file leaves an empty message
		// with fileTime -1.
		props.clear();
		fileTime = -1;
		
		File f = messageFile(fileName);
		if (f == null || !f.exists()) {
			Helper.DEBUG(
				"IMMessage.loadFile", "file not found: "
					+ (f == null ? fileName : f.getAbsolutePath())
			);
			return;
		}
		
		// The fallback start time, used when the file has no usable activation value.
		fileTime = f.lastModified();
		props.recRead(f.getAbsolutePath());
		// Set after reading, so the file name always wins over any messagename value stored in the
		// file.
		props.setProperty(MESSAGENAME, messageName);
		
		if (props.containsKey(ACTIVATION)) {
			try {
				// A malformed value is ignored, and fileTime keeps the last-modified time.
				fileTime = Long.parseLong(props.getProperty(ACTIVATION));
			}
			catch (NumberFormatException e) {}
		}
	}
	
	public void load(String messageName) {
		loadFile(messageName + ".msg");
	}
	
	public void save() {
		save(messageName);
	}
	
	/**
	 * Writes under the given name, which can differ from messageName; a refused name writes
	 * nothing.
	 */
	public void save(String messageName) {
		String fileName = messageName + ".msg";
		File f = messageFile(fileName);
		if (f == null) return;

		// an edit clears the activation time and so restarts the lifetime; an acknowledgement keeps it
		if (!props.containsKey(ACTIVATION))
			props.setProperty( ACTIVATION, "" + System.currentTimeMillis());
		
		// Activation is only added when absent. parseEditResult removes it when it rebuilds the
		// properties, so an edit gets a fresh start time, while the acknowledgement path keeps the
		// loaded one.
		props.recWrite(f.getAbsolutePath());
		// Set to the save time, not to the stored activation value, until the next load.
		fileTime = System.currentTimeMillis();
	}
	
	public long getFileTime() {
		return fileTime;
	}

/* ---------------------------------------------------------------------------	
 * Reading fields
 * ---------------------------------------------------------------------------
 */
	public String getContent() {
		return Helper.htmlDecode(props.getProperty(CONTENT));
	}
	
	public void setContent(String content) {
		props.setProperty(CONTENT, Helper.htmlEncode(content));
	}
	
	public String getCreator() {
		return props.getProperty(CREATOR, "<support>");
	}
	
	public void setCreator(String creator) {
		if ("<support>".equals(creator)) return;
		props.setProperty(CREATOR, creator);
	}
	
	/**
	 * Example: activation at T with the default 1440 minutes gives T + 86,400,000 ms.
	 */
	public long getDeadline() {
		return fileTime + getLifetimeMillis();
	}
	
	/**
	 * Lifetime in minutes.
	 * By default, returns 24*60.
	 */
	public long getLifetime() {
		// A value that is present but not a number also falls back to the default.
		if (props.containsKey(LIFETIME)) {
			try {
				return Long.parseLong(props.getProperty(LIFETIME));
			}
			catch (NumberFormatException e) { /* fall through to return 60*24 */ }
		}
		return 60*24;
	}
	
	public long getLifetimeMillis() {
		return 60000L * getLifetime();
	}
	
	public void setLifetime(long lifetime) {
		props.setProperty(LIFETIME, "" + lifetime);
	}
	
	/**
	 * Multi-valued properties are newline-joined strings. StringTokenizer skips empty tokens, so
	 * "a\n\nb" gives [a, b], and a blank value gives null, which callers treat the same as an
	 * absent key.
	 */
	private List getVals(String key) {
		if (!props.containsKey(key)) return null;
		String val = props.getProperty(key);
		List r = new ArrayList();
		StringTokenizer t = new StringTokenizer(val, "\n");
		while (t.hasMoreTokens()) {
			r.add(t.nextToken());
		}

		if (r.isEmpty()) {
			return null;
		}
		else {
			return r;
		}
	}
	
	public void setVals(String key, String[] vals) {
		if (vals == null || vals.length == 0) {
			props.remove(key);
		}
		else {
			// Example: {"x","y"} is stored as "x\ny"; a null or empty array removes the key
			// instead.
			String newProp = vals[0];
			for (int i=1; i<vals.length; i++) {
				newProp += "\n" + vals[i];
			}
			props.setProperty(key, newProp);
		}
	}
	
	//------------------------------------------------------------------------ 
	//	groups
	//------------------------------------------------------------------------ 
	public List getGroups() {
		return getVals(GROUPS);
	}

	public void setGroups(String[] groups) {
		setVals(GROUPS, groups);
	}

	
	//------------------------------------------------------------------------ 
	//	users
	//------------------------------------------------------------------------ 
	public List getUsers() {
		// The edit form stores values from the ID column of Access here, so shouldShow matches its
		// user argument against IDs.
		return getVals(USERS);
	}

	public void setUsers(String[] users) {
		setVals(USERS, users);
	}

/* ---------------------------------------------------------------------------	
 * Functions for display
 * ---------------------------------------------------------------------------
 */
	public boolean shouldShow(String user, String userGroup) {
		// check the deadline
		if (System.currentTimeMillis() > getDeadline()) return false;
		
		// check if already notified
		if (whenNotified(user) != null) return false;

		// okay, we got this far, now check groups
		List users = getUsers();
		List groups = getGroups();
		
		// No users and no groups means the message is global. Otherwise a match on either the
		// group or the user is enough.
		if (users == null && groups == null) return true;

		if (groups != null && groups.contains(userGroup)) {
			return true;
		}

		if (users != null && users.contains(user)) {
			return true;
		}
		
		return false;
	}
	
	/*
	 * If overrideCreator is specified, then it automatically means we're
	 * creating a new message.
	 */
	public String getEditForm(IMSession session, String overrideCreator) {
		// A non-null overrideCreator switches the form into create mode: the name becomes an
		// editable field, and the reset flag is sent as a hidden true.
		boolean createNewOne = overrideCreator != null;
		String creator = getCreator();
		if (createNewOne) creator = overrideCreator;

		StringBuffer buff = new StringBuffer(1024);
		
		buff.append( "<table width=100% border=1 cellspacing=0 cellpadding=0 bgcolor=\"#cccccc\">\n" );
		buff.append( "<TR>" + Helper.header3D("Field,Edit") + "</TR>\n" );
		buff.append( "<tr>\n" );
		buff.append( "<td bgcolor=\"#999999\">Creator</td><td>" + Helper.htmlEncode(creator) + "<input type=hidden name=\"" + CREATOR + "\" value=\"" + Helper.htmlEncode(creator) + "\"></td></tr>\n");

		if (createNewOne) {
			buff.append( "<tr><td bgcolor=\"#999999\">Message name</td><td><input type=\"text\" name=\"" + MESSAGENAME + "\" value=\"\"></td></tr>\n" );
		}
		else {
			// In edit mode the name goes back as a hidden field, which parseEditResult uses to
			// reload the same file.
			buff.append( "<input type=hidden name=\"" + MESSAGENAME + "\" value=\"" + messageName + "\">\n" );
		}

		//------------------------------------------------------------------------ 
		//	users & groups
		//------------------------------------------------------------------------ 
		buff.append( "<tr><td bgcolor=\"#999999\">Display to<br><i>(select nothing to display globally)</i></td>\n" );
		buff.append( "<td><table sellspacing=0 cellpadding=0><tr><td>Users:</td><td>" );
		buff.append( "<select name=\"users\" MULTIPLE size=6>\n" );
		List sUsers = getUsers();
		// Sorted by name, then ID, so users with the same name still appear in a fixed order.
		String sqlCmd = "SELECT ID,USERNAME FROM Access ORDER BY USERNAME,ID";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sqlCmd)) {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String id = rs.getString("ID");
				String uname = rs.getString("USERNAME");
				uname = ((IMTypePN)IMType.getTypeFor("PN")).displayOrdinaryText(uname);
				// Users are matched by ID, so an option is preselected only if its ID was stored.
				boolean selected = (sUsers != null) && sUsers.contains(id);
				buff.append( "  <option value=\"" + id + "\"" + (selected ? " SELECTED" : "") + ">" + uname + " (" + id + ")\n" );
			}
		}
		catch (SQLException e) {
			// On a database error the list keeps whatever options were already appended, and the
			// form is still produced.
			Helper.DEBUG("IMMessage.getEditForm", Helper.throwable2String(e));
		}
		
		buff.append( "</select>\n" );
		buff.append( "</td><td>Groups:</td><td>" );
		buff.append( "<select name=\"groups\" MULTIPLE size=6>\n" );

		// The group choices come from the gr type's enumeration values and are stored by name.
		String[] sGroups = ((IMTypegr)IMType.getTypeFor("gr")).enumValues();
		List msgGroups = getGroups();
		for (int i=0; i<sGroups.length; i++) {
			String ug = sGroups[i];
			boolean selected = (msgGroups != null) && msgGroups.contains(ug);
			buff.append( "  <option value=\"" + ug + "\"" + (selected ? " SELECTED" : "") + ">" + ug + "\n" );
		}
		
		buff.append( "</select>\n" );
		buff.append( "</td></tr></table></td></tr>\n" );
		
		//------------------------------------------------------------------------ 
		//	lifetime
		//------------------------------------------------------------------------ 
		long lifetime = getLifetime();
		// Shows the lifetime in the largest unit that divides it exactly: 2880 is shown as 2 Days,
		// 180 as 3 Hours, 90 as 90 Minutes. A lifetime of 0 shows as 0 Days.
		long timeMagnitude = lifetime;
		int timeMultIndex = 0;
		if (lifetime % TIMEUNITMULTIPLIERS[2] == 0) {
			timeMagnitude = lifetime / TIMEUNITMULTIPLIERS[2];
			timeMultIndex = 2;
		}
		else if (lifetime % TIMEUNITMULTIPLIERS[1] == 0) {
			timeMagnitude = lifetime / TIMEUNITMULTIPLIERS[1];
			timeMultIndex = 1;
		}
			
		buff.append( "<tr><td bgcolor=\"#999999\">Display for</td><td>");
		buff.append( "<input type=text name=\"lifetime\" value=\"" + timeMagnitude + "\">&nbsp;\n" );
		buff.append( "<select name=\"timeMultiplier\">\n" );
		for (int i=0; i<TIMEUNITS.length; i++) {
			// Each option's value is the minute multiplier that parseEditResult multiplies with
			// the number typed in.
			buff.append( "<option value=\"" + TIMEUNITMULTIPLIERS[i] + "\"" + (i==timeMultIndex ? " selected" : "") + ">" + TIMEUNITS[i] + "\n");	
		}				
		buff.append( "</select></td></tr>\n" );
		
		//------------------------------------------------------------------------ 
		//	content
		//------------------------------------------------------------------------ 
		String msg = getContent();
		if (msg == null) msg = "";
		buff.append( "<tr><td bgcolor=\"#999999\">Content</td><td><textarea cols=100 rows=10 name=\"" + CONTENT + "\">" + Helper.htmlEncode(msg) + "</textarea>" );
		
		buff.append( "&nbsp;&nbsp;<a href=\"JavaScript:doPreview()\">" + Button.getJsButton(session,"Preview","") + "</a></td></tr>\n" );
		
		//------------------------------------------------------------------------ 
		//	Save/Cancel
		//------------------------------------------------------------------------ 
		buff.append( "<tr><td align=right colspan=2>" + (createNewOne ? "<input type=hidden name=\"shouldReset\" value=\"true\">" : "<input type=checkbox name=\"shouldReset\" value=\"true\"> reset message state&nbsp;&nbsp;") + Button.getJsInputButton(session,"Save","","") + "&nbsp;&nbsp;<a href=\"JavaScript:history.back()\">" + Button.getJsButton(session,"Cancel","") + "</a></td></tr>\n" );

		buff.append( "</table>\n" );
		
		return buff.toString();
	}
	
	public void parseEditResult(IMRequest request) {
		Helper.DEBUG("IMMessage.parseEditResult", "called");
		// Taken from the form as it is; the name is not checked with isMessageNameValid here.
		messageName = request.getVal(MESSAGENAME);
		// Without a reset, the stored file is reloaded so that acknowledgements and the lifetime
		// carry over. With a reset, nothing is reloaded, and the result is this object's current
		// properties plus the form's values.
		boolean shouldReset = "true".equals(request.getVal("shouldReset"));
		
		if (!shouldReset) {
			load(messageName);
		
			Enumeration keys = props.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// the lifetime stays unless the form gives a valid one
				if (key.startsWith(NOTIFIEDPREFIX) || key.equals(LIFETIME)) continue;
				// Removing the activation key here is what makes the next save start a new
				// lifetime. Users and groups are also removed, so a form with nothing selected
				// turns the message global.
				props.remove(key);
			}
		}

		// A "<support>" creator is not stored, because getCreator already returns it as the
		// default.
		setCreator(request.getVal(CREATOR));
		
		if (request.size("users") > 0) setUsers(request.getVals("users"));
		if (request.size("groups") > 0) setGroups(request.getVals("groups"));
		
		try {
			// Minutes are magnitude times multiplier, for example 3 and 60 give 180. If either
			// field is missing or not a number, the previous or default lifetime stays.
			setLifetime(
				Long.parseLong(request.getVal("lifetime"))
				* Long.parseLong(request.getVal("timeMultiplier"))
			);
		}
		catch (NumberFormatException e) {}
		
		setContent(request.getVal(CONTENT));
	}
	
	public String generateQuickView(IMSession session) {
		StringBuffer buff = new StringBuffer(1024);
		String creator = getCreator();
		
		buff.append( "<table border=1 cellspacing=0 cellpadding=0 bgcolor=\"#cccccc\" width=\"100%\">\n" );
		buff.append( "<tr>\n" );
		buff.append( "<td bgcolor=\"#999999\"> Creator</td><td>" + Helper.htmlEncode(creator) + "</td></tr>\n");
		
		//------------------------------------------------------------------------ 
		//	users & groups
		//------------------------------------------------------------------------ 
		List users = getUsers();
		List groups = getGroups();
		buff.append( "<tr><td bgcolor=\"#999999\">Displayed to</td>" );
		if (users == null && groups == null) {
			buff.append( "<td>everybody</td></tr>\n" );
		}
		else {
			buff.append( "<td>\n" );
			buff.append( "<table><tr>" );
			// Each non-empty list gets its own column; an empty side is left out.
			if (groups != null && groups.size() > 0) {
				buff.append( "<td><i>GROUPS:</i><br>\n" );
				for (int i=0; i<groups.size(); i++) {
					buff.append( groups.get(i) + "<br>" );
				}
				buff.append( "</td>\n" );
			}
			
			if (users != null && users.size() > 0) {
				buff.append( "<td><i>USERS:</i><br>\n" );
				for (int i=0; i<users.size(); i++) {
					buff.append( users.get(i) + "<br>" );
				}
				buff.append( "</td>\n" );
			}
			
			buff.append( "</tr></table></td></tr>\n" );
		}
		
		//------------------------------------------------------------------------ 
		//	lifetime
		//------------------------------------------------------------------------ 
		long lifetime = getLifetime();
		long timeMagnitude = lifetime;
		int timeMultIndex = 0;
		// Uses the same largest-exact-unit conversion as the edit form, so both show one lifetime
		// the same way.
		if (lifetime % TIMEUNITMULTIPLIERS[2] == 0) {
			timeMagnitude = lifetime / TIMEUNITMULTIPLIERS[2];
			timeMultIndex = 2;
		}
		else if (lifetime % TIMEUNITMULTIPLIERS[1] == 0) {
			timeMagnitude = lifetime / TIMEUNITMULTIPLIERS[1];
			timeMultIndex = 1;
		}
			
		// fileTime is the activation time when one is stored, so this is the start of the display
		// period.
		buff.append( "<tr><td bgcolor=\"#999999\">Display for</td><td>" + timeMagnitude + " " + TIMEUNITS[timeMultIndex] + " from " + Helper.longToDateTimeSeparated(fileTime) + "</td></tr>\n");
		
		//------------------------------------------------------------------------ 
		//	content
		//------------------------------------------------------------------------ 
		String msg = getContent();
		if (msg == null) msg = "";
		buff.append("<tr><td bgcolor=\"#999999\">Content</td><td><table border=1><tr><td>" + msg + "</td></tr></table></td></tr>\n" );

		//------------------------------------------------------------------------ 
		//	notified
		//------------------------------------------------------------------------ 
		Set usersNotified = getNotifiedUsers();
		// Lays the acknowledgements out four per row. Five users give two rows, with three blank
		// cells padding the second. The order follows the HashSet and is not fixed.
		if (!usersNotified.isEmpty()) {
			buff.append("<tr><td bgcolor=\"#999999\">Notified users</td><td><table>");
			Iterator iter = usersNotified.iterator();
			while (iter.hasNext()) {
				buff.append("<tr>");
				for (int i=0; i<4; i++) {
					if (iter.hasNext()) {
						String user = (String)iter.next();
						Long when = whenNotified(user);
						if (when != null) {
							buff.append(
								"<td>"
								+	"<b>" + user + "</b>: " + Helper.longToDateTimeSeparated(when.longValue())
								+ "</td>"
							);
							// Skips the blank padding cell. A user whose timestamp cannot be
							// parsed falls through and gets a blank cell instead.
							continue;
						}
					}
					
					buff.append("<td>&nbsp;</td>");
				}
				
				buff.append("</tr>");
			}
			
			buff.append("</table></td></tr>\n");
		}

		//------------------------------------------------------------------------ 
		//	Back
		//------------------------------------------------------------------------ 
		buff.append( "<tr><td align=center colspan=2><a href=\"JavaScript:history.back()\">" + Button.getJsButton(session,"Back","") + "</a></td></tr>\n" );

		buff.append( "</table>\n" );
		
		return buff.toString();		
	}
	
	public Set getNotifiedUsers() {
		// Collects user names by removing the notified_ prefix from each key, so "notified_ann"
		// gives "ann".
		Iterator keys = props.keySet().iterator();
		Set r = new HashSet();
		while (keys.hasNext()) {
			String key = (String)keys.next();
			if (!key.startsWith(NOTIFIEDPREFIX)) continue;
			r.add(key.substring(NOTIFIEDPREFIX.length()));
		}
		return r;
	}
	
	public void doAcknowledge(String user) {
		// Overwrites any earlier timestamp for this user; only the static doAcknowledge checks
		// first.
		props.setProperty(NOTIFIEDPREFIX + user, "" + System.currentTimeMillis());
	}
	
	public Long whenNotified(String user) {
		
		if (!props.containsKey(NOTIFIEDPREFIX + user)) return null;
		try {
			return new Long(props.getProperty(NOTIFIEDPREFIX + user));
		}
		catch (NumberFormatException e) {
			// A timestamp that cannot be parsed counts as not acknowledged, so shouldShow would
			// show the message again.
			return null;
		}
	}
	
	public String getMessageHTML(IMSession session) {
		StringBuffer buff = new StringBuffer(1024);

		buff.append(
			"<table width=\"100%\" border=1 cellpadding=2 cellspacing=0><tr><td bgcolor=\"#ff0000\">\n"
		);
		buff.append(
			"<table width=\"100%\" border=0 cellpadding=0 cellspacing=0><tr><td bgcolor=\"#cccccc\">\n"
		);
		// The decoded content is inserted as markup, so any HTML in the message is rendered.
		buff.append(getContent());
		buff.append(
			"\n</td></tr><tr><td bgcolor=\"#cccccc\" align=right>"
		);
		// Opens the acknowledgement page in a popup with the message name URL-encoded, then
		// reloads the current page so the acknowledged banner disappears.
		buff.append("<a href=\"JavaScript:jsPopup('/main/acknowledge.jsp?cMessage=" + Helper.URLEncode(messageName) + "',true);location.reload(true);\">"
				+ Button.getJsButton(session, "OK", "") + "</a>"
				+ "&nbsp;&nbsp;");
		buff.append("</td></tr></table>");
		buff.append("</td></tr></table>");
		return buff.toString();
	}
	
	public static String getPlainMessageHTML(String content) {
		// content must not be null, because its length sizes the buffer; 125 extra characters
		// cover the surrounding table markup.
		StringBuffer buff = new StringBuffer(125 + content.length());
		buff.append(
			"<table width=\"100%\" border=1 cellpadding=0 cellspacing=0><tr><td bgcolor=\"#cccccc\">\n"
		);
		buff.append(content);
		buff.append(
			"\n</td></tr></table>"
		);
		
		return buff.toString();
	}
}
