/*
 * Throwable whose three-argument constructor also sends an error reply of the code followed by the
 * message over the given stream. It appends to whatever is already in that stream's buffer, and a
 * send failure is printed, not thrown.
 */
package zim.CGIServer;

import java.io.IOException;

public class ZimCGIReplyException extends Throwable {

			
    public ZimCGIReplyException() {}

    public ZimCGIReplyException(String message) {
        super(message);
    }
    
    public ZimCGIReplyException(String msg, ClientInputStream cis, short ec) {
    	super(msg);
    	try {
    		cis.putInt16(ec);
    		cis.putLengthChar(msg);
    		cis.send();
    	}
    	catch (IOException e) {
    		System.out.println("CGI Server: " + e);
    	}
    }
}
