/*
 * Handles one client request on its own thread. The request-specific constructor reads the form
 * input, resolves the named CGIConnection, checks that the program may run, checks out a
 * ZISConnection (an existing session, a new session or any free connection) and builds the command
 * line. run() then executes that command line over JDBC. It either streams the result set back in
 * buffers or runs a file copy command, ends the session if asked, and checks the connection back
 * in. run() relies on zisconn, cmdline, cis and cos, so only an Agent built through the request
 * constructor can run.
 */
package zim.CGIServer;

import java.io.IOException;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Every setup failure in the request constructor becomes a ZimCGIReplyException bound to cis and
 * carrying a CGIDef error code, so the caller can report it to the client.
 */
public class Agent extends Thread {
    private ZISConnection zisconn;
    private String cmdline;
    private ClientInputStream cis;
    private ClientOutputStream cos;
    private FileCopyCommand fcc;
    private boolean fDebug = false;
    /**
     * When true, run() executes the command as a callable statement whose first parameter returns
     * the end-session flag; otherwise it runs a plain prepared statement.
     */
    private boolean fEndSessionParamIsPresent;
    /**
     * Copied from the connection's captureno option; when set, results are not streamed and a
     * FileCopyCommand built from the output stream's file name runs afterwards.
     */
    private boolean fCaptureNo = false;
    /**
     * Starts from the form's end-session request; run() can also set it from a nonzero output
     * parameter, and when true the session is ended before checkin.
     */
    private boolean fEndThisSession;

    public Agent() {
        super();
    }

    public Agent(Runnable target) {
        super(target);
    }

    public Agent(Runnable target, String name) {
        super(target, name);
    }

    public Agent(String name) {
        super(name);
    }

    public Agent(ThreadGroup group, Runnable target) {
        super(group, target);
    }

    public Agent(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
    }

    public Agent(ThreadGroup group, String name) {
        super(group, name);
    }

    /**
     * Order matters: cis is opened first so that each later failure can be reported through it,
     * and the ZISConnection is checked out last, so only the command-line failure below has a
     * connection to give back.
     */
    public Agent(CGIConnectionSet cgicset, Socket socket, ClientOutputStream cos) throws IOException, ZimCGIReplyException {
        this.cos = cos;
        try {
            cis = new ClientInputStream(socket);
        } catch ( IOException ioe ) {
            System.err.println("ZimWeb: Caught trying to get ClientInputStream " + ioe.getMessage());
            throw ioe;
        }
        
        int methodtype = cos.getMethodType();
        if ( CGIDef.isVerbose() )
            System.err.println("ZimWeb: " + "Agent has the method type of " + methodtype + ".");
        
        CGIFormInfo forminfo;
        try {
            forminfo = new CGIFormInfo(cos.getFormInput(),methodtype);
        } catch (ZimCGIGenException e) {
            throw new ZimCGIReplyException(e.getMessage(),cis,e.getErrorCode());
        }

        fDebug = forminfo.debugOn();
        fEndSessionParamIsPresent = forminfo.endSessionParamIsPresent();
        fEndThisSession = forminfo.endSession();
        

        if ( debugOn() )
            forminfo.spewInfo();

        CGIConnection cgiconn = cgicset.getConnection(forminfo.getConnectionName());
        if ( cgiconn == null ) {
            cgicset.addNoConn();
            throw new ZimCGIReplyException("Connection 3\"" + forminfo.getConnectionName() + "\" not found.",cis,CGIDef.CGI_CONNECTIONNOTFOUND);
        }

        if ( CGIDef.isVerbose() )
            System.err.println("ZimWeb: Agent has the connection " + forminfo.getConnectionName() + ".");
                
        if ( !cgiconn.isRunnable(forminfo.getProgramName()) ) {
            cgiconn.addNoPermission();
            throw new ZimCGIReplyException("No permission to run program \"" + forminfo.getProgramName() + "\".",cis,CGIDef.CGI_NOPERMISSION);
        }

        // Continuing a session looks up the connection holding that numeric session ID; a miss is
        // counted as a timeout and reported with CGI_SESSIONTIMEOUT.
        if ( forminfo.sessionRequest() && !forminfo.isNewSession() ) {
            int sessionid = Integer.parseInt(forminfo.sessionID());
            zisconn = cgiconn.getSessionConnection(sessionid,debugOn());
            if ( zisconn == null ) {
                cgiconn.addTimeout();
                doCGIReset();
                throw new ZimCGIReplyException("Session ID " + sessionid + " is not valid." + " Possibly timed out.",cis,CGIDef.CGI_SESSIONTIMEOUT);
            }
        } else {
            // New sessions get a connection bound to a fresh session ID, while stateless requests
            // take any free connection; both lookups may restart dropped connections before
            // returning null.
            if ( forminfo.isNewSession() )
                zisconn = cgiconn.getConnectionForSession(debugOn());
            else
                zisconn = cgiconn.getFreeConnection(debugOn());
            if ( zisconn == null ) {
                cgiconn.addTooBusy();
                throw new ZimCGIReplyException("All sessions busy.",cis,CGIDef.CGI_NOCONNECTIONS);
            }
            // The assigned session ID is stored in the form before the command line is built
            // below.
            if ( forminfo.isNewSession() )
                forminfo.setSessionIDParam(zisconn.sessionID());
        }


        fCaptureNo = cgiconn.captureNo();
        if ( fCaptureNo )
            fcc = new FileCopyCommand(cos.getFileName());
        else
            fcc = null;
        
        try {
            cmdline = forminfo.getCommandLine(cgiconn.captureNo());
        } catch (ZimCGIGenException e) {
            // Here zisconn is already checked out, so this path ends any session and checks the
            // connection back in before reporting the error.
            doCGIReset();
            zisconn.checkIn();
            throw new ZimCGIReplyException(e.getMessage(),cis,e.getErrorCode());
        }
    }

    protected boolean debugOn() {
        return fDebug;
    }

    /**
     * Ends the session held on the checked-out connection; it does nothing when no connection was
     * obtained or it has no JDBC Connection.
     */
    private void doCGIReset() {
        if ( zisconn == null )
            return;
        Connection conn = zisconn.getZISConnection();
        if ( conn == null )
            return;
        if ( CGIDef.isVerbose() )
            System.err.println("ZimWeb: " + "Calling CGIReset on session " + zisconn.sessionID());

        zisconn.endSession();
    }

    private boolean outputParamIsPresent() {
        return fEndSessionParamIsPresent;
    }

    public void run() {
        try {
            try {
                PreparedStatement fcstatement = null;
                Connection conn = zisconn.getZISConnection();
                if ( outputParamIsPresent() ) {
                    CallableStatement cstatement = null;
                    if ( debugOn() )
                        System.out.println("Attempting " + cmdline);

                    zisconn.getConnStats().setActivity(cmdline);
                    cstatement = conn.prepareCall(cmdline);
                    try {
                        // Parameter 1 is registered as SMALLINT and read after execution; any
                        // nonzero value marks the session to be ended after this request.
                        cstatement.registerOutParameter(1,Types.SMALLINT,0);
                        cstatement.execute();
                        if ( !fCaptureNo )
                            sendClientResults(cstatement.getResultSet());
                        short es;
                        if ( (es = cstatement.getShort(1)) != 0 )
                            fEndThisSession = true;
                        if ( debugOn() )
                            System.out.println("EndSession flag = " + es);
                    } finally {
                        cstatement.close();
                    }
                } else {
                    PreparedStatement pstatement = null;
                    if ( CGIDef.isVerbose() )
                        System.err.println("ZimWeb: " + "Agent running command line " + cmdline);

                    zisconn.getConnStats().setActivity(cmdline);
                    pstatement = conn.prepareStatement(cmdline);
                    try {
                        pstatement.execute();
                        if ( !fCaptureNo )
                            sendClientResults(pstatement.getResultSet());
                    } finally {
                        pstatement.close();
                    }
                }
                // In capture mode nothing was streamed, so the client gets a single CGI_OK only
                // after the file copy statement succeeds.
                if ( fCaptureNo ) {
                    if ( debugOn() )
                        System.out.println("Attempting " + fcc.toString());

                    zisconn.getConnStats().setActivity(fcc.toString());
                    fcstatement = conn.prepareStatement(fcc.toString());
                    fcstatement.execute();
                    fcstatement.close();
                    cis.putInt16(CGIDef.CGI_OK);
                    cis.send();
                    cis.close();
                }
                // The session is ended before checkIn so the connection goes back to the pool
                // without it.
                if ( fEndThisSession )
                    doCGIReset();
                zisconn.checkIn();
            } catch( SQLException e ) {
                System.out.println(e);
		// For these two error codes the connection is marked with toasted() before checkin; every
		// SQL failure is reported to the client as CGI_EXECUTIONFAILURE.
		if ( e.getErrorCode() == 9261 || e.getErrorCode() == 9262 )
		    zisconn.toasted();
                zisconn.checkIn();
                throw new ZimCGIReplyException("Execution Failure: " + e.getMessage(),cis,CGIDef.CGI_EXECUTIONFAILURE);
            } catch( IOException e ) {
                zisconn.checkIn();
                throw e;
            } finally {
                // Both streams are closed on every path, including after the capture branch has
                // already closed cis.
                cis.close();
                cos.close();
            }
        } catch (IOException e) {
            System.out.println(e);
        } catch (ZimCGIReplyException e) { }
    }

    /**
     * Streams the result set buffer by buffer: each buffer goes out as CGI_OK plus its bytes, then
     * the client's reply is read. Only CGI_SENDMOREBUFFERS continues the loop. For example, with
     * two buffers and two CGI_SENDMOREBUFFERS replies, the third getBytes returns null and status
     * 9276 follows. Any other reply, or a failed read, returns without sending 9276.
     */
    private void sendClientResults(ResultSet rs) throws IOException, SQLException {
        byte[] data;
        if ( rs != null ) {
            while ( (data = rs.getBytes(0)) != null ) {
                // Clearing before each buffer keeps one buffer's bytes from being resent with the
                // next.
                cis.clear();
                cis.putInt16(CGIDef.CGI_OK);

                if ( CGIDef.isVerbose() )
                    System.err.println("ZimWeb: Agent sent CGI_OK");

                cis.putBytes(data);
                cis.send();
                try {
                    cos.clear();
                    cos.receive();
                    if ( cos.getInt16() == CGIDef.CGI_SENDMOREBUFFERS )
                        continue;
                    else 
                        return;
                } catch (IOException e) {
                    return;
                }
            } 
        }
        // Also reached directly when the statement produced no result set, so the client always
        // gets this status in that case.
        cis.clear();
        cis.putInt16((short) 9276);

        if ( CGIDef.isVerbose() )
            System.err.println("ZimWeb: Agent sent NOMORESENDBFFER");
                
        cis.send();
    }
}
