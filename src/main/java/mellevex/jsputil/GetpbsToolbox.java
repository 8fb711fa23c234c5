/*
 * Builds the "# Key: value" header text returned for a study viewer request. getPerStudyPart reads
 * the request flags, the study row and its image count, asks RedirectToolbox for a nearby server,
 * and emits modality, patient, locality, radiologist and URL lines, logging the open to syslog.
 * getLastTime supplies the newest image file time used as the t= parameter, getRadiologistsPart
 * the radiologist list, and getPrevNextPart the neighbour links from a worklist.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetpbsToolbox
{
    public static String getParGr(String[] parGrs)
    {
	String cParGr = null;
	String tmp = "";
	if (parGrs==null) cParGr = null;
	else
	{
	    // Each element gets a leading newline and the first one is dropped, so {"a","b"} becomes
	    // "a\nb" and an empty array gives "" rather than null.
	    for (int i=0; i < parGrs.length; i++) tmp += "\n"+parGrs[i];
	    if (!tmp.equals("")) tmp = tmp.substring(1);
	    cParGr = tmp;
	}	
	if (cParGr!=null)
	    cParGr = Helper.replace( Helper.replace(cParGr, "\n\n", "\n"), "\r", "");
	return cParGr;
    }    

    public static String getPrevNextPart(IMSession session, WorklistResult worklistResult, String gid, String context)
    {
	String nextURL = null;
	String prevURL = null;
	int state = 0;
	String prevGr = null;
	String nextGr = null;
	// state 0: gid not yet met, prevGr holds the last visible group before it; 1: gid met, the
	// next visible group becomes nextGr; 2: stop. The loop advances worklistResult's cursor, so
	// the caller gets it consumed up to that point.
	while ((state!=2) && worklistResult.next())
	{
	    // Rows whose STAT starts with "-" are neither neighbours nor the match: A, B with STAT
	    // "-x", gid, C gives prev A and next C.
	    if (worklistResult.getValue("STAT", "").startsWith("-")) continue;
	    String cGr = worklistResult.getValue("SYUI", "");
	    if (state == 0)
		if (!gid.equals(cGr))
		    prevGr = cGr;
		else
		    state = 1;
	    else    if (state == 1)
	    {
		nextGr = cGr;
		state = 2;
	    }
	}	
	// If gid was never found state is still 0 and the result is empty; at either end of the list
	// only one link appears.
	if (state >= 1)
	{
	    if (prevGr!=null) 
		prevURL = "/cases/getpbs.jsp?cGr="+prevGr+"&cContext="+context+"&cPrevNext=true&cClone=false";
	    if (nextGr!=null) 
		nextURL = "/cases/getpbs.jsp?cGr="+nextGr+"&cContext="+context+"&cPrevNext=true&cClone=false";
	}
	String info= "";
	if (nextURL!=null) info+="\n# NextURL: "+nextURL;
	if (prevURL!=null) info+="\n# PrevURL: "+prevURL;
	if (info.length() > 0) info = info.substring(1);
	return info;
    }

    public static long getLastTime(String thisStudy) throws SQLException
    {
	long lastTime = 0;
	String  dir = IMEnv.getEnv("DICOM_DATA") + "/" + thisStudy + "/";
	StringBuffer stmtStr = new StringBuffer("select FNAME from Dcobject WHERE ");
	stmtStr.append("STYIUID=?");
	stmtStr.append(" AND IROWS<>0 AND ICOLUMNS<>0 ORDER BY SOPIUID"); 		
	try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(stmtStr.toString()))
	{
	    stmt.setString(1, thisStudy);
	    ResultSet rs = stmt.executeQuery();
	    // Only objects with non-zero IROWS and ICOLUMNS count; files absent under
	    // DICOM_DATA/<study>/ are skipped, and with none found the result stays 0.
	    while (rs.next())
	    {
		String file = rs.getString("FNAME");
		File f = new File(dir + file);
		if (f.exists()) 
		{
		    long ft = f.lastModified();
		    if (ft > lastTime ) lastTime = ft;
		}
	    }
	}
	return lastTime;
    }    

    public static String getRadiologistsPart()
    {
	String result = "";
	String stmt = "select distinct USERNAME from "+IMEnv.getEnv("ACCESSTBL")+
	    " where AGROUP="+"'Radiologist'"+" order by USERNAME";
	try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(stmt))
	{
	    ResultSet rs = pstmt.executeQuery();
	    while (rs.next())
	    {
		result+="|"+rs.getString("USERNAME");
	    }
	}
	catch (SQLException ignore)
	{
	    // A query error is only logged; names read before it are still returned.
	    Helper.DEBUG("getpbs.jsp", Helper.throwable2String(ignore));
	}
	// Names are joined with "|", e.g. "# Radiologists: u1|u2\n", or "# Radiologists: \n" when
	// there are none.
	if (result.length() >0) result = result.substring(1);
	return "# Radiologists: " + result+"\n";
    }    

    public static String getPerStudyPart(IMSession session, String thisStudy) throws SQLException, IMException
    {
	StringBuffer fresults = new StringBuffer("");
	
	// Each flag counts only when its value is exactly "true"; a missing value is false.
	boolean onlyDictate = "true".equals( session.imRequest.getVal("cDictate") );
	boolean onlyEditReport = "true".equals( session.imRequest.getVal("cEditReport") );
	boolean transcribe = "true".equals( session.imRequest.getVal("cTranscribe") );
	
	long lastTime = getLastTime(thisStudy);
	
	StringBuffer stmtStr = new StringBuffer("select STYIUID,THEDATE,THETIME,MODALITY,PNAME,PID,PSEX,PBDATE,ACCNO,REFPHNAME,STYDESCR,THERAD,PSTYIUID,MAINST from Dcstudy WHERE ");
	stmtStr.append("STYIUID=?");
	PreparedStatement stmt = IMEnv.getDB().prepareStatement(stmtStr.toString());
	stmt.setString(1, thisStudy);
	
	stmtStr = new StringBuffer("select COUNT(*) as N from Dcobject WHERE ");
	stmtStr.append("STYIUID=?");
	stmtStr.append(" AND IROWS<>0 AND ICOLUMNS<>0");
	PreparedStatement stmt2 = IMEnv.getDB().prepareStatement(stmtStr.toString());
	stmt2.setString(1, thisStudy);
	
	try
	{
	    ResultSet rs2 = null;
	    ResultSet rs = null;
	
	    String reqURI = session.request.getRequestURI();
	    // Precondition: the request URI contains "getpbs.jsp", else indexOf gives -1 and substring
	    // throws. For "/app/cases/getpbs.jsp" prefix is "/app/cases/".
	    String prefix = reqURI.substring(0, reqURI.indexOf("getpbs.jsp"));
	    String SelfURL = session.httpx_host + prefix;
		
	    rs = stmt.executeQuery();
	    rs2 = stmt2.executeQuery();
	    // With no study row the result is the empty string, though getLastTime has already scanned
	    // the files.
	    if (rs.next())
	    {
		String pname = rs.getString("PNAME");
		String modalities = rs.getString("MODALITY");	    
		String thedate = rs.getString("THEDATE");
		// Stays "0" when the count query returns no row.
		String totalCount = "0";
		if (rs2.next())
		    totalCount = rs2.getString("N");
	    
		String strippedPname;
		// Spaces become underscores so the name is one token in the log line; an empty or null
		// name logs as "-".
		if ((pname != null) && !"".equals(pname)) strippedPname = pname.replace(' ', '_');
		else strippedPname = "-";
		fresults.append("# Modality: ").append(modalities).append("\n");
		String redirectHost = RedirectToolbox.getClosestRedirectHostForStudy(session, thisStudy);
		String localURL = RedirectToolbox.getClosestRedirectForStudy(session, thisStudy);
		if (redirectHost != null)
		{
		    boolean isLocalDefault = RedirectToolbox.isRedirectLocalByDefault(session, redirectHost);
		    // This unbraced if governs the whole if/else below, so a ServerLocal line appears only
		    // when both a redirect host and its URL were found.
		    if (localURL != null)
		    if (isLocalDefault)
		    {
			fresults.append("# ServerLocal: true\n");
		    }
		    else
		    {
			fresults.append("# ServerLocal: false\n");
		    }
		}
		if (onlyDictate)
		{
		    fresults.append("# PatientsName: ").append((pname == null) ? "" : pname).append("\n");
		    fresults.append("# StudyDate: ").append((thedate == null) ? "": thedate).append("\n");
		}
		if (onlyEditReport || transcribe)
		{
		    fresults.append("# PatientsName: ").append((pname == null) ? "" : pname).append("\n");
		    fresults.append("# StudyDate: ").append((thedate == null) ? "": thedate).append("\n");
		    String thetime = rs.getString("THETIME");
		    fresults.append("# StudyTime: ").append((thetime == null) ? "" : thetime).append("\n");
		    String pid = rs.getString("PID");
		    fresults.append("# PatientID: ").append((pid == null) ? "" : pid).append("\n");
		    String psex = rs.getString("PSEX");
		    fresults.append("# PatientsSex: ").append((psex == null) ? "" : psex).append("\n");
		    String pbdate = rs.getString("PBDATE");
		    fresults.append("# BirthDate: ").append((pbdate == null) ? "" : pbdate).append("\n");
		    String accno = rs.getString("ACCNO");
		    fresults.append("# OrderNr: ").append((accno == null) ? "" : accno).append("\n");
		    String refPh = rs.getString("REFPHNAME");
		    fresults.append("# Referrer: ").append((refPh == null) ? "" : refPh).append("\n");
		    String styDescr = rs.getString("STYDESCR");
		    fresults.append("# Reason: ").append((styDescr == null) ? "" : styDescr).append("\n");
		}
		if (rs.getInt("MAINST") < 0)
		{
		    String proposedSTYIUID = rs.getString("PSTYIUID");
		    fresults.append("# ProposedStudyIUID: ").append((proposedSTYIUID == null) ? "" : proposedSTYIUID).append("\n");
		}
		fresults.append(getRadiologistsPart());
		Syslog syslog = new Syslog("getpbs", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
		StringBuffer logstr = new StringBuffer().append(session.regID);
		logstr.append(" - ").append(thisStudy).append(" ").append(strippedPname).append(" ").append(modalities);
		if (localURL != null) logstr.append(" ").append(localURL);
		syslog.syslog(6, new StringBuffer()
		    .append("INFO STUDY open ")
		    .append(logstr)
		    .append(" - - - - - - - -")
		    .toString());
	    
		String packedLabel = "# Packed: ";
		String urlLabel = "# StudyURL: ";
		if (onlyDictate)
		{
		    packedLabel = "# Dictate: ";
		    urlLabel = "# DictationURL: ";
		}
		// Later flags win: with cDictate and cTranscribe both true the labels are "# Packed: " and
		// "# TranscribeURL: ".
		if (onlyEditReport)
		{
			packedLabel = "# Packed: ";
			urlLabel = "# EditReportURL: ";
		}
		if (transcribe)
		{
			packedLabel = "# Packed: ";
			urlLabel = "# TranscribeURL: ";
		}
		fresults.append(packedLabel)
		    .append(SelfURL).append("herpa.jsp?f=").append(thisStudy)
		    .append("&nImgs=").append(totalCount)
		    .append("&t=").append(lastTime)
		    .append("\n");
		fresults.append(urlLabel).append( (localURL != null) ? localURL+prefix : SelfURL )
		    .append("herpa.jsp?f=").append(thisStudy)
		    .append("&nImgs=").append(totalCount)
		    .append("&t=").append(lastTime)
		    .append(transcribe?"&cTranscribe=true":"")
		    .append( (localURL != null) ? "&ParentSession="+session.regCookie :"")
		    .append("\n");
	    
		if (IMTypeCHGD.isIndicatedAsChanged(thisStudy)) fresults.append("# Changed: true\n");
		fresults.append("# PackedNo: ").append(totalCount).append("\n");
	    }
	}
	finally
	{
	    // Closing both statements also closes their result sets, and this runs even when building
	    // the text throws.
	    stmt.close();
	    stmt2.close();
	}
	return fresults.toString();
    }
}
