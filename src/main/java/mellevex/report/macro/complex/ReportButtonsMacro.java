/*
 * Builds the HTML button panel for a report view as one string, in a three-row table. The rows are
 * Print Friendly and Back to List, then Open and Edit, then Dictate. Each button is either a link
 * or a disabled image. The choice depends on the mode, the bReportRight and HasImages session
 * variables, and the right letters in session.regRights. Each inherited indent call is paired with
 * an unIndent, so the closing tag returns to the caller's indent.
 */
package mellevex.report.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.report.macro.Macro;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;

import java.util.Vector;

/**
 * report information macros. 
 * <p>
 * This class is an abstraction for the following report info inclusions:
 * ReportButtons
 * </P>
 * 
 */
public class ReportButtonsMacro extends Macro {
  
  /**
   * No properties are checked; getHtml reads everything it needs from the session on each call.
   */
  public void checkProperties() throws IMException {}

  public void init() throws IMException {}

  /**
   * 
   * @param indent 
   *              the indentation prefix for the generated lines
   * @param mode 
   *              printfriendly, batch approving, editonly or other
   */
  public String getHtml(String indent, String mode, IMSession session, 
      int start, Vector fields, Vector row, WorklistResult vg, String switch_field)
  {
    // These two modes get a single non-breaking space instead of the table, so no buttons appear
    // there.
    if (mode.equals("printfriendly") || mode.equals("batch approving")) 
      return indent + "&nbsp;";

    // Add ParentSession if needed
    String cSession = "";
    String parentS = session.imRequest.getVal("ParentSession");
    // Only a non-empty ParentSession adds the parent-session parameters, which are then appended
    // to every study link below.
    if(parentS != null && parentS.length() > 0)
        cSession = "&ParentSession=" + Helper.URLEncode(parentS) + 
                "&RefererHost=" + Helper.URLEncode(String.valueOf(session.request.getParameter("RefererHost")));

    String html = "";

    boolean showReportEditing = mode.equals("editonly");
    boolean rightsToEdit = "true".equals(session.sessionVariables.getProperty("bReportRight"));    
    String cgi   = session.sessionVariables.getProperty("urlName");
    String back  = session.sessionVariables.getProperty("back");
    String uid    = session.sessionVariables.getProperty("study");

    // Rights are single letters in regRights: 'E' enables Edit Study in edit mode and 'O' enables
    // Open; 'R' is checked later for dictation.
    boolean rightsToEditRec  = session.regRights.indexOf('E') != -1;
    boolean rightsToOpenRec  = session.regRights.indexOf('O') != -1;
    boolean hasImages = "true".equals(session.sessionVariables.getProperty("HasImages","false"));

    String httpxCgi = session.httpx_host + session.request.getRequestURI(); 
    String httpx_prefix_url = httpxCgi.substring(0, httpxCgi.indexOf(cgi));
    String queryString = session.request.getQueryString();
    // With no query string, one is rebuilt from the study uid, plus cOp=Edit in edit mode, so the
    // cLoginBack links can return to this same view.
    if (queryString == null) {
        queryString = "cGr=" + uid;
        if (showReportEditing) queryString += "&cOp=Edit";
    }
    // Encoded because it is nested inside the cLoginBack value of another URL.
    String encodedQueryString = Helper.URLEncode(queryString);
    
    // The decision flags are echoed into an HTML comment, so the page source shows why each button
    // is on or off.
    html += indent + "<!-- bEdit=" + showReportEditing
           + ", bReportRight=" + rightsToEdit
           + ", bEditRight=" + rightsToEditRec
           + ", bOpenRight=" + rightsToOpenRec
           + ", bHasImages=" + hasImages + " -->\n";
    html += indent + "<TABLE border=0 cellpadding=0 cellspacing=0>\n";
    
    //row1
    indent = indent(indent);
    html += indent + "<TR>\n";
    indent = indent(indent);
    html += indent + "<TD align=center>\n";
    indent = indent(indent);
    // In edit mode both first-row buttons are disabled images; leaving is done through the page's
    // own Cancel or Save.
    if (showReportEditing) {
      html += indent + Button.getJsButton(session, "PrintFriendly.d", " ALT=\\\"Print Friendly Disabled\\\"") ;
    } else {
      String imageSize = session.sessionVariables.getProperty("imageSize");
      html += indent +
            "<A HREF=\"javascript:openPrintFriendly('"+cgi+"?cGr="+uid+ cSession + "&cPrintFriendly=true" +
            (imageSize == null ? "" : ("&cSize=" + imageSize)) + "')\" " +
            "onMouseOver=\"window.status='Print Friendly'; return true\">";

      html += Button.getJsButton(session, "PrintFriendly", "") +
          "</a>\n";
    }
    indent = unIndent(indent);
    html += indent + "</TD>\n";
    html += indent + "<TD align=center>\n";
    indent = indent(indent);
    if (showReportEditing) {
      html += indent + Button.getJsButton(session, "BacktoList.d", " ALT=\\\"Use Cancel or Save\\\"") + "\n";
    } else {
      html += indent +
          "<A href=\"" + back + "\">" + Button.getJsButton(session, "BacktoList", "") + "</a>\n";
    }
    indent = unIndent(indent);
    html += indent + "</TD>\n";
    indent = unIndent(indent);
    html += indent + "</TR>\n";
    
    // row2
    html += indent + "<TR>\n";
    indent = indent(indent);
    html += indent + "<TD align=center>\n";
    indent = indent(indent);
    // Open needs all three conditions: the 'O' right, not editing, and images present.
    if (rightsToOpenRec && !showReportEditing && hasImages) {
      html +=
          indent + "<A HREF=\"" + httpx_prefix_url + "getpbs.jsp?cGr="+uid + cSession +
          "&cLoginBack=" + httpxCgi + "?" + encodedQueryString + "\" " +
          "onMouseOver=\"window.status='Open Study'; return true\">" +
          Button.getJsButton(session, "Open", "") + "</a>\n";
    } else {
      html += indent + Button.getJsButton(session, "Open.d", " ALT=\\\"Open Study Disabled\\\"")  +"\n";
    }
    indent = unIndent(indent);
    html += indent + "</TD>\n";
    html += indent + "<TD align=center>\n";
    indent = indent(indent);
    if (rightsToEdit && !showReportEditing) {
      IMProperties properties = new IMProperties();
      // gui.conf is read again on every render; a missing reportEditor key falls back to "viewer".
      properties.recRead(IMEnv.getEnv("CONF") + "/gui.conf");
      String reportEditor = properties.getProperty("reportEditor", "viewer");
      // "server" submits the page's editForm with 'Edit'; any other value links to getpbs.jsp
      // instead.
      if (reportEditor.equals("server")) {
        html  += indent +
                "<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\" " +
                "onMouseOver=\"window.status='Edit Report'; return true\">";                
      } else {
        String editParameterName = "cEditReport";
        // Without the 'R' right the same link sends cTranscribe=true instead of cEditReport=true.
        if ( session.regRights.indexOf('R') == -1 ) {
            editParameterName = "cTranscribe";
        } 
        html  += indent +
              "<A HREF=\"" + httpx_prefix_url + "getpbs.jsp?" + editParameterName + "=true&cGr=" + uid + cSession +
              "&cLoginBack=" + httpxCgi + "?" + encodedQueryString + "\" " +
              "onMouseOver=\"window.status='Dictate'; return true\">";
      }

      html += Button.getJsButton(session, "Edit", " ALT=\\\"Edit Report\\\"") +
              "</a>\n";
    } else if (showReportEditing && rightsToEditRec) {
      // The session's lock ID is passed to edit.jsp as cIMLockID.
      String lockID = IMLock.getLockIDFromIS(session);
      html += indent +
          "<A HREF=\"edit.jsp?cStudy="+uid + cSession + "&cIMLockID=" +
          lockID + "\" " +
          "onMouseOver=\"window.status='Edit Study'; return true\">" +
          Button.getJsButton(session, "EditStudy", "") + "</a>\n";
    } else if (showReportEditing && !rightsToEditRec) {
      html += indent + 
          Button.getJsButton(session, "EditStudy.d", " ALT=\\\"Edit Study Disabled\\\"") +"\n";
    } else {
      html += indent + 
          Button.getJsButton(session, "Edit.d", " ALT=\\\"Edit Report Disabled\\\"") + "\n";          
    }
    indent = unIndent(indent);
    html += indent + "</TD>\n";
    indent = unIndent(indent);
    html += indent + "</TR>\n";

    // row3

    html += indent + "<TR>\n";
    indent = indent(indent);
    html += indent + "<TD colspan=2 align=center>\n";
    indent = indent(indent);
    // Dictate is active only with bReportRight, the 'R' right, and not in edit mode.
    if (rightsToEdit && !showReportEditing && session.regRights.indexOf('R') != -1 ) {
      html +=
          indent + "<A HREF=\"" + httpx_prefix_url + "getpbs.jsp?cDictate=true&cGr="+uid + cSession +
          "&cLoginBack=" + httpxCgi + "?" + encodedQueryString + "\" " +
          "onMouseOver=\"window.status='Dictate'; return true\">" +
          Button.getJsButton(session, "Dictate", " ALT=\\\"Dictate Report\\\"") + "</a>\n";
    } else {
      html += indent + Button.getJsButton(session, "Dictate.d", " ALT=\\\"Dictate Report Disabled\\\"")+"\n";
    }
    indent = unIndent(indent);
    html += indent + "</TD>\n";
    indent = unIndent(indent);
    html += indent + "</TR>\n";    
    
    // This last unIndent brings the indent back to the caller's value for the closing table tag.
    indent = unIndent(indent);
    html += indent + "</Table>\n";

    return html;    
  }
}
