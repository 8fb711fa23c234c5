package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Proxies replication requests to a remote server.
 * The request is sent with the local cSessionID, cRegID, cRegGroup and cRegRights
 * and the lock IDs that the session currently holds, so the remote side runs
 * as if it was the originator of the request.
 */
public class Proxy {

    private static Syslog debugLogger = null;
    static {
        debugLogger = new Syslog("Proxy",0,IMEnv.getEnv("LOG_FACILITY"));
    }
    
    private static void debugLog(String log) {
        if((null != debugLogger) && (null != log)) {
            debugLogger.syslog(7 /* debug */,log);
        }
    }
    
    /**
     * The general low level method.
     * This method returns the full "String" response from the replication server.
     * @param imses The IMSession
     * @param serverName The host for the request. If this is a parent session and no host is given, the parent host is looked up.
     * @param urlPath The path of the request
     * @param urlParams The parameters of the request.
     * @param remoteProps Passed on to the request.
     * @return The full servlet response, or null on failure
     */
    public static String proxyRepURL_(IMSession imses,
                                   String serverName,
                                   String urlPath,
                                   String urlParams,
                                   Properties remoteProps) {
        String res = null;
        try {
            String sessionid = imses.COOKIE.getProperty("sessionid");
            if (imses.isParentSession) {
                // Parent sessions drop the first character of the cookie's session id, and that
                // shortened id goes into both the cookie header and cSessionID. A missing cookie
                // value throws here, so the call returns null.
                sessionid = sessionid.substring(1);
                if (serverName == null) {
                    // The first row of type P gives the host. With no row or an SQL error,
                    // serverName stays null and the request still goes ahead.
                    try (Statement st = IMEnv.getDB().createStatement()) {
                        ResultSet rs = st.executeQuery("select HOST from Target where TYPE='P'");
                        if (rs.first())
                            serverName = rs.getString("HOST");
                    }
                    catch (SQLException e) {
                        Helper.DEBUG("",Helper.throwable2String(e));
                    }
                }
            }
            debugLog("proxyRepURL_ "+serverName+" "+urlPath);
            
            // -1 stays when the port variable is missing or not numeric.
            int serverPort = -1;
            boolean useSSL = Dotcom.useSecureProtocol(imses, serverName);
            String proxyProtocol = (useSSL ? "https" : "http");
            String proxyPort = (useSSL ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT"));
            try {serverPort = Integer.parseInt(proxyPort);} 
            catch(Throwable thr) {} //use default port

            Properties headers = new Properties();
            if (imses.regID != null) headers.setProperty("IMRegID",imses.regID);
            if (imses.regGroup != null) headers.setProperty("IMRegGroup",imses.regGroup);
            if (imses.regRights != null) headers.setProperty("IMRegRights",imses.regRights);

            headers.setProperty("cookie","sessionid="+sessionid);
            // The result is appended as a query fragment, so it is expected in "name=value" form.
            String lockstring = IMLock.getPassLockID(imses,headers);

            // Every part starts with "&" so parts can be joined freely. The first "&" is cut off
            // when req becomes the whole parameter string.
            String req = "";
            if (sessionid != null)
                req += "&cSessionID="+Helper.URLEncode(sessionid);
            if (imses.regID != null)
                req += "&cRegID="+Helper.URLEncode(imses.regID);
            if (imses.regGroup != null)
                req += "&cRegGroup="+Helper.URLEncode(imses.regGroup);
            if (imses.regRights != null)
                req += "&cRegRights="+Helper.URLEncode(imses.regRights);

            //add lockinfo
            if (lockstring != null)
                req += "&"+lockstring;

            // cServerRequestor is added only when neither the path nor the params already carry it
            // as "&cServerRequestor=". A copy at the very start of urlParams, without the "&", is
            // not detected.
            boolean addProxyParam = true;
            //lets see if we have this already
            if (null != urlPath && -1 != urlPath.indexOf("&cServerRequestor=")) {
                //we're okay
                addProxyParam = false;
            } else if (null != urlParams && -1 != urlParams.indexOf("&cServerRequestor=")) {
                //we're okay
                addProxyParam = false;
            }
            if (addProxyParam)
                req += "&cServerRequestor=true";

            if (!"".equals(req)) { /* we have things to append ... */
                if (null == urlParams) {
                    urlParams = req.substring(1);
                } else { /* append */
                    String ts = "&"+urlParams;
                    // The leading "&" lets a cSessionID at the very start of urlParams be found.
                    // If the caller already passed it, nothing from req is appended, including
                    // lock info and cServerRequestor.
                    if (-1 == ts.indexOf("cSessionID"))
                        urlParams += req;
                }
            }
            res = Dotcom.getURL(proxyProtocol,serverName,serverPort,urlPath,urlParams,headers,remoteProps);
            debugLog("Resp Body is NULL: "+(res==null));
        }
        catch(Throwable chuckedThrowable) { /* ignored, null is returned */ }
        return(res);
    }

    /**
     * This boolean version of the general low level method.
     * Unlike the String version the response will be parsed for an "OK".
     * @param imses The IMSession
     * @param serverName The host for the request. If this is a parent session and no host is given, the parent host is looked up.
     * @param urlPath The path of the request
     * @param urlParams The parameters of the request.
     * @param remoteProps Passed on to the request.
     * @return true if the server response ends with "OK", false in all other cases.
     */
    public static boolean proxyRepURL(IMSession imses,
                                   String serverName,
                                   String urlPath,
                                   String urlParams,
                                   Properties remoteProps) {
        String servletReturn = proxyRepURL_(imses,serverName,urlPath,urlParams,remoteProps);
        if (null == servletReturn)
            return(false);
        // Only the tail is checked, so a body whose trimmed text ends in OK counts as success,
        // e.g. "done\nOK\n".
        return(servletReturn.trim().endsWith("OK"));
    }

    /**
     * This returns the full page response of a multipart request.
     */
    public static String getMultipartURL_(IMSession imses,
                                      String serverName,
                                      String urlPath,
                                      MultipartRequest req,
                                      Properties remoteProps) {
        String res = null;
        try {
            debugLog("getMultipartURL_ "+serverName+" "+urlPath);
            
            int serverPort = -1;
            boolean useSSL = Dotcom.useSecureProtocol(imses, serverName);
            String proxyProtocol = (useSSL ? "https" : "http");
            String proxyPort = (useSSL ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT"));
            try {serverPort = Integer.parseInt(proxyPort);} 
            catch(Throwable thr) { } //use default port
            
            Properties headers = new Properties();
            // The content type carries the multipart boundary and must match the body that req
            // builds.
            headers.setProperty("Content-Type",req.getContentType());
            if (imses.regID != null) headers.setProperty("IMRegID",imses.regID);
            if (imses.regGroup != null) headers.setProperty("IMRegGroup",imses.regGroup);
            if (imses.regRights != null) headers.setProperty("IMRegRights",imses.regRights);

            headers.setProperty("cookie","sessionid="+imses.COOKIE.getProperty("sessionid"));
            String sessionid;
            String lockstring = IMLock.getPassLockID(imses,headers);
            
            // Unlike the plain request, no character is dropped and no parent host is looked up
            // here.
            sessionid = imses.COOKIE.getProperty("sessionid");
            
            /* -----*/
            if (sessionid != null  )     req.addParam("cSessionID", sessionid, MultipartRequest.FIELD);
            if (imses.regID       != null)     req.addParam("cRegID",       imses.regID, MultipartRequest.FIELD);
            if (imses.regGroup    != null)     req.addParam("cRegGroup",    imses.regGroup, MultipartRequest.FIELD);
            if (imses.regRights   != null)     req.addParam("cRegRights",   imses.regRights, MultipartRequest.FIELD);

            //add lockinfo
            if (lockstring != null && !"".equals(lockstring))  {
                // The lock string is split at its first "=" into field name and URL-decoded value,
                // because multipart fields carry raw values. Without an "=" the substring throws
                // and the lock field is left out.
                int ix = lockstring.indexOf("=");
                try {
                    req.addParam(lockstring.substring(0,ix),Helper.URLDecode(lockstring.substring(ix+1)),MultipartRequest.FIELD);
                } catch(Throwable ttt) { } /* ...caught */
            }
            
            /* -----*/                      

            res = Dotcom.getMultipartURL(proxyProtocol,serverName,serverPort,urlPath,req.getMultipartBody(),headers,remoteProps);
            debugLog("Resp Body is NULL: "+(res==null));
        }
        catch(Throwable chuckedThrowable) { /* ignored, null is returned */ }
        return(res);
    }

    /**
     * This boolean version checks whether the page response ends with "OK".
     */
    public static boolean getMultipartURL(IMSession imses,
                                      String serverName,
                                      String urlPath,
                                      MultipartRequest req,
                                      Properties remoteProps) {
        String servletReturn = getMultipartURL_(imses,serverName,urlPath,req,remoteProps);
        if (null == servletReturn)
            return(false);
        return(servletReturn.trim().endsWith("OK"));
    }

}
