package mellevex.types.enumeration;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 *  This class extends the IMTypest class
 *  this is STAT field object for the imObject. 
 */
public class IMTypeSTAT extends IMTypest
{
	/** returns simple text for Status field. */
	public String displayFieldText(String value, String name, Result fields, Properties formatMap) {
		return displayText(value);
	}


	public String displayField(String value, String name, Result fields, 
							   Properties formatMap, IMSession sess)
	{
		if (fields == null && formatMap == null){
			return displayText(value);
		}

		String displayVal = displayFieldText(value, name, fields, formatMap);
		String retVal = Helper.htmlEncode(displayVal);

		boolean changed = "true".equals(fields.getValue("CHGD"));
		if (changed && (!"Unviewed".equals(retVal))) {
		}

		int statusVal;

		try {
			statusVal = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			// cannot parse status
			return "";
		}

		String rights = null;
		try {
			rights = formatMap.getProperty("Rights");
		} catch(Throwable t) {
			// no rights
		}
		String study_uid = fields.getValue( "SYUI" );
		boolean writeApproval = false;
		if (rights == null) rights = "";
		if (rights.indexOf("R") != -1 || rights.indexOf("T") != -1) 
			writeApproval = true;

		//if we don't have rights and we are not READY
		//and we are not LOCAL study - then leave retVal as is;
		if ( ((statusVal < 50) && (!writeApproval || (statusVal < -5) || (statusVal == 0))) ||
			 !"LOCAL".equals(fields.getRecordSource())){
			return retVal;
		}
		
		//for the tables where Status can be typed as 'Unviewed'
		//and we are in dbOnly mode get closest from the DB mode
		//particular URL
		String prefix = "";
		String cSession = "";

		try {
			if(RedirectToolbox.isDbOnly()){
				cSession = "ParentSession=" + sess._sid + "&RefererHost=" +
						RedirectToolbox.getThisHostEnc(sess);	
				if (!DotcomConfig.hasMultipleClusters() &&
					StudyRemover.getOrderFlag(study_uid)) {
					// redirect to the orders config
					prefix = RedirectToolbox.getRedirectForOrder(sess, study_uid);
				}
				else { // make usual call
					prefix = RedirectToolbox.getClosestRedirectForStudy(sess,study_uid);
				}
				if(prefix == null) prefix = "";
			}
		}
		catch(IMException imExct) { // do nothing
		}
		
		if (formatMap.getProperty("BackParams") == null) {
			String backParams = formatMap.getProperty("Fields");
			String cBack;
			if (backParams != null) {
				if(cSession.length() > 0) cSession = "&" + cSession;
				cBack = "&cBack=" +
				Helper.URLEncode(sess.httpx_host + "/cases/index.jsp?" + backParams.substring(1) + cSession);
			} else {
				if(cSession.length() > 0) cSession = "?" + cSession;
				cBack = "&cBack=" + Helper.URLEncode(sess.httpx_host + 
										  "/cases/index.jsp" + cSession);
			}
			
			retVal = "<A href=\"" +prefix+"/cases/reportview.jsp?cGr=" + study_uid + cBack + "\">" +
				retVal + "</A>";
		} else {
			if(cSession.length() > 0) cSession = "&" + cSession;
			retVal = "<A href=\"JavaScript: redirPage_b('" + prefix + 
			"/cases/reportview.jsp?cGr=" + study_uid + cSession + "')\">" + retVal + "</A>";
    	}

		return retVal; 
	}

	/** Builds the STAT select box, limited to the values the user's rights allow */
	String inputSTATselect(IMSession sess, String value, Properties fieldProperties) {
		// figure out some things for the virtual STAT parameterization
		int maxv;
		int statv = 0;
		try { statv = Integer.parseInt(value); } catch( Throwable t ) { statv = -80; value = "-80"; }
		boolean deltaInsp = (statv < 0);

		// find the maximum value possibly displayed for inputSTAT,
		// based on authorization types...
		//
		maxv = 20;		// default
		boolean bDoSTAT = fieldProperties.containsKey("Admin");	// passed into the next section
		boolean bGotLimit = bDoSTAT;
		IMTypest typest = new IMTypest();
		String[] avals = typest.enumValues();

		// ... obtain the value maximum according to the particular VG field
		if( !"true".equals(fieldProperties.getProperty("HasReport", "false")) ) {
			if( fieldProperties.containsKey("Admin") ) {	// check for special "Admin" so-called field
				maxv = 100;
				bGotLimit = true;
			} else {
				String iStatFiles[] = { IMEnv.getEnv("CONF") + "/inputSTAT.conf", IMEnv.getEnv("CASES_HOME") + "/cfg/inputSTAT.conf" };
				for( int k = 0; k < sess.regRights.length(); k++ ) {
					char cright = sess.regRights.charAt(k);
					String rStr = IMEnv.getConfigProperty(iStatFiles,"rights_"+cright);
					if( rStr != null ) {
						bGotLimit = true;
						try {
							maxv = Math.max(maxv,Integer.parseInt(rStr));
						} catch( NumberFormatException nfe ) { 	}
					}
				}
			}
		}
		if( !bGotLimit ) return displayFieldText(value,null,null,null); //display value so user at least sees what it is
		if( maxv < statv ) return displayFieldText(value,null,null,null); //display value so user at least sees what it is

		// have the maximum value (integer), and now output the <select></select>
		StringBuffer sb = new StringBuffer("\n<SELECT name='qe_STAT'>\n");
		boolean foundit = false;
		for( int k = 0; k < avals.length; k++ ) {
			int intv = 0;
			try { intv = Integer.parseInt(avals[k]); } catch( Throwable t ) { sb.append("parseInt error "+value); continue; }
			if( intv > maxv ) break;	// we have exceeded displayable maximum
			String aval = avals[k];
			String selected = "";
			if( deltaInsp )
				if( 0 == intv )
					break;
			if( intv == statv ) {
				foundit = true;
				selected = " SELECTED";
			}
			if( (!bDoSTAT || deltaInsp || 0 <= intv) && (bDoSTAT || foundit) ) {		// didn't find it on the list, so suppress it here
				String atext = Helper.htmlEncode(typest.display(aval),true);

				sb.append(" <OPTION value='").append(aval).append('\'').append(selected)
					.append("> ").append(atext).append('\n');
			}
		}
		sb.append("</SELECT>\n");
		return sb.toString();
	}


	/*
	* This function displays the STAT select box for the editing fields,
	* preceded by a hidden field with the old value unless "EmptyInit" is set.
	*
	* @param fieldName the name of the field
	* @param value the field value
	* @param fieldProperties the field properties
	* @return the input field text
	*/
	public String inputField(String fieldName, String value, 
							  Properties fieldProperties, IMFieldManager manager, 
							  boolean isDataEntryClerk,
							  IMSession sess)
		throws java.io.IOException
	{
		int statv;
		try {
			statv = Integer.parseInt(value);
		} catch (Throwable t) {
			statv = -80;
			value = "-80";
		}

		boolean haveRep = 
			"true".equals(fieldProperties.getProperty("HasReport", "false"));
		if(statv > 20 && haveRep) {
			return displayFieldText(value,null,null,null);
		}

		// let's make a select box.
		if (fieldProperties.containsKey("EmptyInit"))
			return inputSTATselect( sess, value, fieldProperties );

		// we will construct a select box with qe_STAT and a hidden field qo_STAT
		StringBuffer retVal = new StringBuffer();
		retVal.append("\n<INPUT type=hidden name='qo_STAT' value='");
		retVal.append(Helper.htmlEncode(value))
			  .append("'>\n")
			  .append(inputSTATselect( sess, value, fieldProperties ));

		return retVal.toString();
	}

	public String convertNewValue(HttpServletRequest request, String fieldName)
	{
		String str = request.getParameter("qe_STAT");
		if ("*".equals(str)) {
			return null;
		}
		return str;
	}


	// disable selectField
	public String selectField(String fieldName, String value, 
							  String dummy, IMFieldManager manager)
		   throws java.io.IOException {
		return "&nbsp;";
	}
}
