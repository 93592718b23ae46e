/*
 * Carries the servlet objects for one request and a flattened copy of the settings parsed from it.
 * The caller sets the request, which also fetches the session and cookies, optionally sets
 * disableSessionParms, and then calls parse. Parsing builds a ZIIFormInfo and copies its values
 * into this object's fields. The session ID and template setters write back into the ZIIFormInfo,
 * so they, along with getCommandLine and templateIncludes, must only be used after parse.
 */
package biz.quasalia.zii;

import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import zim.CGIServer.ZimCGIGenException;

public class ZIIRequestState {
   private HttpServletRequest request;
   private HttpServletResponse response;
   private HttpSession session;
   private Cookie[] cookies;
   
   // When set, session-related request parameters are ignored while parsing.
   private boolean disableSessionParms = false;
   
   /**
    * Source of the parsed values; null until parse or setFormInfo is called.
    */
   private ZIIFormInfo formInfo = null;
   private boolean debug = false;
   private String connectionName = null;
   private String programName = null;
   private String template = null;
   private boolean sessionRequest = false;
   private boolean newSessionRequest = false;
   private String sessionID = null;
   private boolean cancelSession = false;
   private boolean endSession = false;
   private boolean noStyle = false;
   private boolean applyStyle = false; // Should we apply a style sheet transform?
   private String style = null; // Name of the style sheet to transform.
   private boolean noFO = false;
   private boolean applyFO = false; // Should we generate (and render) an FO?
   private String renderer = null; // How should the FO be rendered
   private boolean applyPageTemplate = false;
   private String pageTemplate = null;

   public String getCommandLine() throws ZimCGIGenException {
      return formInfo.getCommandLine();
   }

   public String getConnectionName() {
      return connectionName;
   }

   public Cookie[] getCookies() {
      return cookies;
   }

   public ZIIFormInfo getFormInfo() {
      return formInfo;
   }
   
   public String getPageTemplate() {
      return pageTemplate;
   }

   public String getProgramName() {
      return programName;
   }

   public String getRenderer() {
      return renderer;
   }

   public HttpServletRequest getRequest() {
      return request;
   }

   public HttpServletResponse getResponse() {
      return response;
   }

   public HttpSession getSession() {
      return session;
   }

   public String getSessionID() {
      return sessionID;
   }

   public String getStyle() {
      return style;
   }

   /**
    * Reads the value through from formInfo each time, so it reflects the lower-cased value from
    * putTemplate rather than the caller's original string.
    */
   public String getTemplate() {
      template = formInfo.getTemplate();
      return template;
   }

   public boolean isApplyFO() {
      return applyFO;
   }

   public boolean isApplyPageTemplate() {
      return applyPageTemplate;
   }

   public boolean isApplyStyle() {
      return applyStyle;
   }

   public boolean isCancelSession() {
      return cancelSession;
   }

   public boolean isDebug() {
      return debug;
   }

   public boolean isDisableSessionParms() {
      return disableSessionParms;
   }

   public boolean isEndSession() {
      return endSession;
   }

   public boolean isNewSessionRequest() {
      return newSessionRequest;
   }

   public boolean isNoFO() {
      return noFO;
   }

   public boolean isNoStyle() {
      return noStyle;
   }

   public boolean isSessionRequest() {
      return sessionRequest;
   }

   public void parse() throws ZimCGIGenException {
      // Uses the request, session and cookies stored by setRequest, so setRequest has to be called
      // first; any missing connection or program name surfaces here as an exception.
      setFormInfo(new ZIIFormInfo(getRequest(), getSession(), getCookies(), isDisableSessionParms()));
      return;
   }

   public void setApplyFO(boolean newApplyFO) {
      this.applyFO = newApplyFO;
   }

   public void setApplyPageTemplate(boolean newApplyPageTemplate) {
      this.applyPageTemplate = newApplyPageTemplate;
   }

   public void setApplyStyle(boolean newApplyStyle) {
      this.applyStyle = newApplyStyle;
   }

   public void setCancelSession(boolean newCancelSession) {
      this.cancelSession = newCancelSession;
   }

   public void setConnectionName(String newConnectionName) {
      this.connectionName = newConnectionName;
   }

   public void setCookies(Cookie[] newCookies) throws ZimCGIGenException {
      this.cookies = newCookies;
   }

   public void setDebug(boolean newDebug) {
      this.debug = newDebug;
   }

   public void setDisableSessionParms(boolean newDisableSessionParms) {
      this.disableSessionParms = newDisableSessionParms;
   }

   public void setEndSession(boolean newEndSession) {
      this.endSession = newEndSession;
   }

   public void setFormInfo(ZIIFormInfo newFormInfo) {
      this.formInfo = newFormInfo;
      // setSessionID is called here with formInfo's own ID, so its write-back check finds the
      // values equal and leaves the parameter map unchanged.
      setDebug(formInfo.debugOn());
      setSessionRequest(formInfo.sessionRequest());
      setConnectionName(formInfo.getConnectionName());
      setProgramName(formInfo.getProgramName());
      setNewSessionRequest(formInfo.isNewSession());
      setSessionID(formInfo.sessionID());
      setCancelSession(formInfo.cancelSession());
      setEndSession(formInfo.endSession());
      setNoStyle(formInfo.noStyle());
      setApplyStyle(formInfo.applyStyle());
      setStyle(formInfo.getStyle());
      setNoFO(formInfo.noFO());
      setApplyFO(formInfo.applyFO());
      setRenderer(formInfo.getRenderer());
      setApplyPageTemplate(formInfo.applyPageTemplate());
      setPageTemplate(formInfo.getPageTemplate());
      return;
   }

   public void setNewSessionRequest(boolean newNewSessionRequest) {
      this.newSessionRequest = newNewSessionRequest;
   }

   public void setNoFO(boolean newNoFO) {
      this.noFO = newNoFO;
   }

   public void setNoStyle(boolean newNoStyle) {
      this.noStyle = newNoStyle;
   }

   public void setPageTemplate(String newPageTemplate) {
      this.pageTemplate = newPageTemplate;
   }

   public void setProgramName(String newProgramName) {
      this.programName = newProgramName;
   }

   public void setRenderer(String newRenderer) {
      this.renderer = newRenderer;
   }
   
   public void setRequest(HttpServletRequest newRequest) throws ZimCGIGenException {
      this.request = newRequest;
      // The no-argument getSession creates a session when none exists, so a session is always
      // stored here; the cookie array may be null.
      setSession(request.getSession());
      setCookies(request.getCookies());
      return;
   }

   public void setResponse(HttpServletResponse newResponse) {
      this.response = newResponse;
   }

   public void setSession(HttpSession newSession) throws ZimCGIGenException {
      this.session = newSession;
   }

   public void setSessionID(String newSessionID) {
      this.sessionID = newSessionID;
      // Only an ID that differs from formInfo's ID is pushed into the command parameters; for
      // example, "42" against "0" makes the sessionid parameter "42". A non-numeric ID is stored
      // here but silently left out of formInfo.
      if (sessionID != null &&
          !sessionID.equals(formInfo.sessionID())) {
         try {
            formInfo.setSessionIDParam(Integer.parseInt(sessionID));
         } catch (NumberFormatException e) {
         }
      }
      return;
   }

   public void setSessionRequest(boolean newSessionRequest) {
      this.sessionRequest = newSessionRequest;
   }
   
   public void setStyle(String newStyle) {
      this.style = newStyle;
   }
   
   public void setTemplate(String newTemplate) {
      // This field keeps the caller's case while formInfo stores a lower-cased copy, and formInfo
      // must already exist.
      this.template = newTemplate;
      formInfo.putTemplate(template);
   }
   
   public boolean templateIncludes(String parmName) throws ZimCGIGenException {
      return formInfo.templateIncludes(parmName);
   }
   
   void writeDebugInfo(HttpServletRequest _request, PrintWriter _out) {
      formInfo.debugInfo(_request, _out);
   }
}
