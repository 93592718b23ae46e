/*
 * Command-line tool that asks a server running on this host to shut down by connecting to its
 * listening port and sending the CGI_SHUTDOWN code.
 */
package zim.CGIServer;

import java.net.InetAddress;
import java.net.Socket;

public class CGIEnd
{
    public static void main (String args[])
    {
        try
        {
            int cgiservport = CGIDef.DEFAULTLISTENINGPORT;
            // The port changes only when "-p" is the first of at least two arguments; e.g. "-p
            // 6000" gives 6000, otherwise DEFAULTLISTENINGPORT is used.
            if (args.length > 1)
            {
                if (args[0].equalsIgnoreCase("-p"))
                    cgiservport = Integer.parseInt(args[1]);
            }                    

            InetAddress ina = InetAddress.getLocalHost();
            String domain = ina.getHostAddress();
            Socket s = new Socket(domain,cgiservport);

            ClientInputStream cis = new ClientInputStream(s);
            cis.putInt16(CGIDef.CGI_SHUTDOWN);       
            
            cis.send();
            
            // once buffer is sent, we can close this socket. 
            s.close();
        }
        catch (Exception e)
        { 
            // Any failure, including a non-numeric port, is printed instead of thrown.
            System.out.println("End failed: " + e); 
        }
    }    
}
