/*
 * Holds the settings of one named connection, filled in line by line by processCfgLine, and a
 * fixed pool of ZISConnection objects that connect() creates from them. Agents check pool entries
 * out for stateless requests, new sessions or existing sessions. When no connected entry accepts,
 * the stateless and new-session lookups recreate dropped entries and try them. The class also
 * keeps synchronized counters of busy, permission and timeout refusals, and writeConfig writes the
 * settings back in the option format that processCfgLine reads. connect() must run after
 * configuration and before any checkout, status or stats call, since those read the pool array.
 */
package zim.CGIServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CGIConnection {
    private String name;
    private int timeout;
    private int maxZSVConns;
    private int myportnumber;
    private int ZSVportnumber;
    /**
     * Kept as text and passed unparsed to each ZISConnection; it defaults to
     * CGIDef.DEFAULTSOTIMEOUT.
     */
    private String sotimeout      = new String(String.valueOf(CGIDef.DEFAULTSOTIMEOUT));
    private String ZSVDomain;
    private String ZSVServer;
    private String ZSVDatabase;
    private String ZSVUser        = "";
    private String ZSVPassword    = "";
    private Security security;
    private boolean captureno     = false;
    private boolean enabled       = true;
    /**
     * Pool entries are replaced in place when a dropped connection is restarted, so callers must
     * not keep indices across restarts.
     */
    private ZISConnection[] zis;
    /**
     * Set by connect() to the pool length; the checkout, restart and disconnect loops run over
     * this value.
     */
    private int size;
    private String url;
    /**
     * Refusal counters, incremented under the object lock and cleared by resetStats().
     */
    private int toobusycnt        = 0;
    private int nopermissioncnt   = 0;
    private int timeoutcnt        = 0;

    /**
     * Option keywords are matched case-insensitively as line prefixes by processCfgLine and reused
     * by writeConfig, so written output uses the same keywords.
     */
    private final String domainopt      = new String("zim_server_domain");
    private final String servportopt    = new String("zim_server_port");
    private final String databaseopt    = new String("zim_server_database");
    private final String useropt        = new String("zim_server_user");
    private final String passwordopt    = new String("zim_server_password");
    private final String cgiportopt     = new String("cgi_port");
    private final String timeoutopt     = new String("session_timeout");
    private final String maxconnopt     = new String("max_server_connections");
    private final String securityopt    = new String("security");
    private final String sotimeoutopt   = new String("so_timeout");
    private final String capturenoopt   = new String("captureno");
    
    /**
     * Server and database start as null, so valid() stays false until both options have been read.
     */
    public CGIConnection(String connname) {
        name = new String(connname);
        timeout = CGIDef.DEFAULTTIMEOUT;
        maxZSVConns = CGIDef.DEFAULTMAXZISCONNS;
        myportnumber = CGIDef.DEFAULTLISTENINGPORT;
        ZSVDatabase = null;
        ZSVServer = null;
        security = new Security();
        ZSVportnumber = 0;
    }

    public synchronized void addNoPermission() {
        nopermissioncnt++;
    }

    public synchronized void addTimeout() {
        timeoutcnt++;
    }

    public synchronized void addTooBusy() {
        toobusycnt++;
    }

    protected boolean captureNo() {
        return captureno;
    }

    /**
     * Builds the URL once, then creates one ZISConnection per slot named "name#index"; a
     * SQLException from any slot propagates out of connect().
     */
    protected void connect() throws SQLException,UnknownHostException {
        CGILog.logEvent("Creating connections",0,CGILog.CGI_INFORMATIONMSG,this.toString());
        url = createURL(getDomain(),getServer(),getDatabase());
        zis = new ZISConnection[getMaxConnections()];
        for ( int i = 0; i < getMaxConnections(); ++i ) {
            zis[i] = new ZISConnection(getTimeout(),getURL(),getUser(),getPassword(),getSOTimeout(),name + "#" + i);
        }
        size = getMaxConnections();
        CGILog.logEvent("Connections created",0,CGILog.CGI_INFORMATIONMSG,this.toString());
    }

    private String createURL(String domain,String server,String database) throws UnknownHostException {
        if ( domain == null ) { 
            InetAddress ina = InetAddress.getLocalHost();
            domain = ina.getHostAddress();
        } else if ( !isRawIPAddress(domain) ) {
            InetAddress ina = InetAddress.getByName(domain);
            domain = ina.getHostAddress();
        }
        return new String("jdbc:zim://" + domain + ":" + server + "/" + database);
    }

    /**
     * Only connected entries are disconnected and logged.
     */
    public void disconnect() {
        CGILog.logEvent("Disconnecting connections",0,CGILog.CGI_INFORMATIONMSG,this.toString());
        for ( int i = 0; i < size; ++i ) {
            if ( zis[i].isConnected() ) {
                CGILog.logEvent("Disconnecting " + url,0,CGILog.CGI_INFORMATIONMSG,this.toString() + "#" + i);
                zis[i].disconnect();
            }
        }
        CGILog.logEvent("Connections disconnected",0,CGILog.CGI_INFORMATIONMSG,this.toString());
    }

    public int getAgents() {
        return maxZSVConns;
    }

    /**
     * Counts entries that are both connected and busy.
     */
    public int getAgentsBusy() {
        int count = 0;
        for ( int i = 0; i < maxZSVConns; ++i) 
            if ( zis[i].isConnected() && zis[i].isBusy() )
                ++count;
        return count;
    }

    public int getAgentsConnected() {
        int count = 0;
        for ( int i = 0; i < maxZSVConns; ++i)
            if ( zis[i].isConnected() )
                ++count;
        return count;
    }

    /**
     * One session ID is drawn up front and offered to each connected entry in order, and the first
     * to accept is returned. If none accepts, the restart path draws a new ID of its own.
     */
    public ZISConnection getConnectionForSession(boolean debug) {
        if ( !isEnabled() )
            return null;
        int sid = CGIStart.nextSessionID();
        for ( int i=0; i<size; ++i ) {
            if ( zis[i].isConnected() ) {
                if ( zis[i].checkOutNewSession(sid,debug) )
                    return zis[i];
            }
        }
        return getRestartForSession(debug);
    }

    public int getConnPort() {
        return ZSVportnumber;
    }

    /**
     * An empty configured value is reported as null.
     */
    public String getDatabase() {
        if ( ZSVDatabase.length() <= 0 )
            return null;
        else
            return ZSVDatabase;
    }

    public String getDomain() {
        if ( ZSVDomain == null || ZSVDomain.length() <= 0 )
            return null;
        else
            return new String(ZSVDomain);
    }

    public ZISConnection getFreeConnection(boolean debug) {
        if ( !isEnabled() )
            return null;
        for ( int i = 0; i < size; ++i ) {
            if ( zis[i].isConnected() ) {
                if ( zis[i].checkOutNonSession(debug) )
                    return zis[i];
            }
        }
        return getRestart(debug);
    }

    /**
     * Unlike the one-argument form, this draws a fresh session ID for each entry it tries when
     * newsession is true.
     */
    public ZISConnection getFreeConnection(boolean newsession, boolean debug) {
        if ( !isEnabled() )
            return null;
        for ( int i = 0; i < size; ++i ) {
            if ( zis[i].isConnected() ) {
                if ( newsession ) {
                    if ( zis[i].checkOutNewSession(CGIStart.nextSessionID(),debug) )
                        return zis[i];
                } else {
                    if ( zis[i].checkOutNonSession(debug) )
                        return zis[i];
                }
            }
        }
        return getRestart(debug);
    }

    public int getMaxConnections() {
        return maxZSVConns;
    }

    public String getName() {
        return name;
    }

    protected synchronized short getNoPermission() {
        return (short) nopermissioncnt;
    }

    public String getPassword() {
        return ZSVPassword;
    }

    /* restart a dropped connection and check it out for a non-session request */
    private ZISConnection getRestart(boolean debug) {
        for ( int i = 0; i < size; ++i ) {
            if ( !zis[i].isConnected() )
                try {
                    CGILog.logEvent("Attempting to restart " + url,0,CGILog.CGI_INFORMATIONMSG,this.toString() + "#" + i);
                    zis[i] = new ZISConnection(getTimeout(),getURL(),getUser(),getPassword(),getSOTimeout(),this.toString() + "#" + i);
                    // The replacement counts as a restart only if it actually connected; a failed
                    // checkout or a SQLException moves on to the next dropped slot. The new entry
                    // keeps the "name#index" label, because toString() returns the name.
                    if ( zis[i].isConnected() ) {
                        zis[i].getConnStats().addRestart();
                        if ( zis[i].checkOutNonSession(debug) )
                            return zis[i];
                    }
                } catch (SQLException e) {
                    CGILog.logEvent("Restart of " + url + "failed: " + e.getMessage(),0,CGILog.CGI_INFORMATIONMSG,this.toString() + "#" + i);
                }
        }
        return null;
    }

    /* restart a dropped connection and check it out for a new session */
    private ZISConnection getRestartForSession(boolean debug) {
        for ( int i = 0; i < size; ++i ) {
            if ( !zis[i].isConnected() )
                try {
                    CGILog.logEvent("Attempting to restart " + url,0,CGILog.CGI_INFORMATIONMSG,this.toString() + "#" + i);
                    zis[i] = new ZISConnection(getTimeout(),getURL(),getUser(),getPassword(),getSOTimeout(),this.toString() + "#" + i);
                    if ( zis[i].isConnected() ) {
                        zis[i].getConnStats().addRestart();
                        // A session ID is drawn only after a slot has reconnected.
                        if ( zis[i].checkOutNewSession(CGIStart.nextSessionID(),debug) )
                            return zis[i];
                    }
                } catch (SQLException e) {
                    CGILog.logEvent("Restart of " + url + "failed: " + e.getMessage(),0,CGILog.CGI_INFORMATIONMSG,this.toString() + "#" + i);
                }
        }
        return null;
    }

    public Security getSecurity() {
        return security;
    }

    public String getServer() {
        if ( ZSVServer.length() <= 0 )
            return null;
        else
            return new String(ZSVServer);
    }

    /**
     * Unlike the other checkouts, this never restarts dropped entries; it returns null when no
     * connected entry accepts the session ID.
     */
    public ZISConnection getSessionConnection(int sid,boolean debug) {
        if ( !isEnabled() )
            return null;
        for ( int i = 0; i < size; ++i ) {
            if ( zis[i].isConnected() ) {
                if ( zis[i].checkOutSession(sid,debug) )
                    return zis[i];
            }
        }
        return null;
    }

    public String getSOTimeout() {
        return sotimeout;
    }

    /**
     * Returns an empty string when no Security object is set.
     */
    public String getTemplate(String templateName) {
        if ( security == null )
            return "";
        else
            return security.getTemplate(templateName);
    }

    public int getTimeout() {
        return timeout;
    }

    protected short getTimeoutCnt() {
        return (short) timeoutcnt;
    }

    protected synchronized short getTooBusy() {
        return (short) toobusycnt;
    }

    protected String getURL() {
        return url;
    }

    public String getUser() {
        return ZSVUser;
    }

    /**
     * Builds a fresh array on each call, with entry i holding pool entry i's stats object.
     */
    protected ZISConnectionStats[] getZISStats() {
        ZISConnectionStats[] ziscs = new ZISConnectionStats[getMaxConnections()]; 
        for (int i = 0; i < getMaxConnections(); ++i)
            ziscs[i] = zis[i].getConnStats();
        return ziscs;
    }

    /**
     * True only when at least one allowed program has been configured.
     */
    public boolean hasSecurity() {
        if ( security.getAllowedPrograms().size() == 0 )
            return false;
        else 
            return true;
    }

    public boolean hasTemplate(String templateName) {
        if ( security == null )
            return false;
        else
            return security.hasTemplate(templateName);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Accepts only non-empty strings made of digits: "8080" passes, while "-1", "8 0" and "" fail.
     */
    protected boolean isNumber(String value) {
        for ( int i=0; i<value.length(); ++i )
            if (!Character.isDigit(value.charAt(i)))
		        return false;
        return value.length() > 0;
    }

    /* treats any name with exactly three dots as a dotted IPv4 address */
    private static boolean isRawIPAddress(String domain) {
        int c = 0;
        for( int i=0; i<domain.length(); ++i )
            if ( domain.charAt(i) == '.' )
                ++c;
        if ( c == 3 )
            return true;
        else
            return false;
    }

    public boolean isRunnable(String programName) {
        if ( security == null )
            return true;
        else
            return security.isRunnable(programName);
    }

    public int listeningPort() {
        return myportnumber;
    }

    /**
     * Expects a non-empty line, and a leading '%' marks the whole line as ignored. Each option is
     * matched as a lower-cased prefix, and its value is the rest of the line, trimmed. Lines
     * matching no option are logged as errors and otherwise ignored.
     */
    protected void processCfgLine(String cfgline) {
        if ( cfgline.charAt(0) == '%' )
            return;
        if ( cfgline.toLowerCase().startsWith(domainopt) ) 
            ZSVDomain = new String(cfgline.substring(domainopt.length()).trim());
        else if ( cfgline.toLowerCase().startsWith(servportopt) ) 
            ZSVServer = new String(cfgline.substring(servportopt.length()).trim());
        else if ( cfgline.toLowerCase().startsWith(databaseopt) ) 
            ZSVDatabase = new String(cfgline.substring(databaseopt.length()).trim());
        else if ( cfgline.toLowerCase().startsWith(useropt) )
            ZSVUser = new String(cfgline.substring(useropt.length()).trim());
        else if ( cfgline.toLowerCase().startsWith(passwordopt) ) 
            ZSVPassword = new String(cfgline.substring(passwordopt.length()).trim());
        else if ( cfgline.toLowerCase().startsWith(cgiportopt) ) { 
            String scgiport = new String(cfgline.substring(cgiportopt.length()).trim());
            // Numeric options change only for all-digit values above zero: "cgi_port 8080" sets
            // 8080, while "cgi_port 0" or "cgi_port x" keeps the previous value.
            if ( isNumber(scgiport) ) {
                if ( Integer.parseInt(scgiport.trim()) > 0 )
                    myportnumber = Integer.parseInt(scgiport.trim());
            }
        } else if ( cfgline.toLowerCase().startsWith(timeoutopt) ) { 
            String stimeout = new String(cfgline.substring(timeoutopt.length()).trim());
            if ( isNumber(stimeout) && (Integer.parseInt(stimeout.trim()) > 0) )
                timeout = Integer.parseInt(stimeout.trim());
        } else if ( cfgline.toLowerCase().startsWith(maxconnopt) ) { 
            String smaxZSVConns = new String(cfgline.substring(maxconnopt.length()).trim());
            if ( isNumber(smaxZSVConns) && (Integer.parseInt(smaxZSVConns.trim()) > 0) )
                maxZSVConns = Integer.parseInt(smaxZSVConns.trim());
        } else if ( cfgline.toLowerCase().startsWith(securityopt) ) 
            security.add(cfgline.substring(securityopt.length()).trim());
        else if ( cfgline.toLowerCase().startsWith(sotimeoutopt) ) 
            sotimeout = new String(cfgline.substring(sotimeoutopt.length()).trim());
        else if ( cfgline.toLowerCase().startsWith(capturenoopt) ) 
            captureno = true;
        else
            CGILog.logEvent("Unknown configuration option: " + cfgline,0,CGILog.CGI_ERRORMSG,name);
    }

    /**
     * Works like the restart lookups but tries every dropped slot and checks none out; each
     * failure is logged and the loop goes on.
     */
    public void reconnect() {
        CGILog.logEvent("Reconnecting connections",0,CGILog.CGI_INFORMATIONMSG,this.toString());
        for ( int i = 0; i < size; ++i ) {
            if ( !zis[i].isConnected() )
                try {
                    zis[i] = new ZISConnection(getTimeout(),getURL(),getUser(),getPassword(),getSOTimeout(),this.toString() + "#" + i);
                    if ( zis[i].isConnected() )
                        zis[i].getConnStats().addRestart();
                } catch (SQLException e) {
                    CGILog.logEvent("Reconnect of " + url + "failed: " + e.getMessage(),0,CGILog.CGI_INFORMATIONMSG,this.toString() + "#" + i);
                }
        }
        CGILog.logEvent("Connections reconnected",0,CGILog.CGI_INFORMATIONMSG,this.toString());
    }

    /**
     * Clears each pool entry's stats and the three refusal counters.
     */
    public void resetStats() {
        for ( int i=0; i < maxZSVConns; ++i ) 
            zis[i].resetStats();
        toobusycnt = 0;
        nopermissioncnt = 0;
        timeoutcnt = 0;
    }

    /**
     * While disabled, every checkout method returns null at once, so requests are refused as busy
     * or timed out.
     */
    public void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
        if ( enabled )
            CGILog.logEvent("Connection enabled",0,CGILog.CGI_INFORMATIONMSG,this.toString());
        else
            CGILog.logEvent("Connection disabled",0,CGILog.CGI_INFORMATIONMSG,this.toString());
    }

    public void setSecurity(Security newSecurity) {
        security = newSecurity;
    }

    public String toString() {
        return getName();
    }

    /**
     * Valid once both the server and database options have been read, even with empty values.
     */
    public boolean valid() {
        if ( ZSVServer == null || ZSVDatabase == null )
            return false;
        else
            return true;
    }

    /**
     * Writes a bracketed section header, then one line per option. The password is always written
     * as asterisks, so the output does not carry the real password. Each security line is the
     * program name followed directly by its template text with no separator, or the name alone
     * when the template is empty.
     */
    public void writeConfig(PrintWriter out) throws IOException {
        out.println("[" + name + "]");
        if ( ZSVDomain != null )
            out.println(domainopt + " " + ZSVDomain);
        out.println(servportopt + " " + ZSVServer);
        out.println(databaseopt + " " + ZSVDatabase);
        out.println(useropt + " " + ZSVUser);
        out.println( passwordopt + " " + "********");
        out.println(maxconnopt + " " + maxZSVConns);
        out.println(timeoutopt + " " + timeout);
        out.println(sotimeoutopt + " " + sotimeout);
        out.println(cgiportopt + " " + myportnumber);
        if ( captureno )
            out.println(capturenoopt);
        
        Map allowedPrograms = security.getAllowedPrograms();
        Set entries = allowedPrograms.entrySet();
        for ( Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String programName = (String) entry.getKey();
            String programTemplate = (String) entry.getValue();
            if ( programTemplate.equals("") )
                out.println(securityopt + " " + programName);
            else
                out.println(securityopt + " " + programName + programTemplate);
        }
    }
}
