/*
 * Throwable carrying a message and an optional short error code, which is 0 when the code is not
 * given.
 */
package zim.CGIServer;

public class ZimCGIGenException extends Throwable {

			
    public ZimCGIGenException() {}

    public ZimCGIGenException(String message) {
        super(message);
    }
    
    public ZimCGIGenException(String message, short ec) {
        super(message);
        errorcode = ec;
    }
    
    public short getErrorCode() {
    	return errorcode;
    }
    
    private short errorcode;
}
