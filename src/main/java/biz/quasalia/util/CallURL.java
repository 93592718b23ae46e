/*
 * Fetches the URL given as the first argument and prints its response body to standard output line
 * by line. With a username and password as well, it joins them as "name:password", passes them
 * through Base64Encoder.encode, and sends the result in an HTTP Basic Authorization header.
 */
package biz.quasalia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the contents of a URL with simple HTTP Basic Authentication support
 */
class CallURL {
	/**
	 * Provides console output of reading a URL
	 * @param args command-line arguments
	 */
	public static void main(String[] args) {
		try {
			// Only one or three arguments are accepted; any other count prints the usage line.
			if (args.length==1 || args.length==3) {
				String _url = args[0];
				String userPassEncoded = null;
				boolean authenticate = false;
				if (args.length==3) {
					String _userName = args[1];
					String _password = args[2];
					String userPass  = _userName+":"+_password;
					userPassEncoded = Base64Encoder.encode(userPass);
					authenticate = true;
				}
				URL url = new URL(_url);
				HttpURLConnection uc = (HttpURLConnection)url.openConnection();
				if (authenticate) {
					uc.setRequestProperty ("Authorization", "Basic " + userPassEncoded);
				}
				BufferedReader in = new  BufferedReader(new  InputStreamReader(uc.getInputStream()));
				String line;
	            while ((line = in.readLine()) != null) {
	                System.out.println(line);
	            }
			}
			else System.out.println("Usage: java biz.quasalia.util.CallURL <URL> [ <username> <password> ]");
		}
		catch (MalformedURLException e) {
			// Caught ahead of IOException, its superclass; otherwise the general handler would
			// take bad URLs too.
			System.out.println("Invalid URL");
		}
		catch (IOException e) {
			System.out.println("Error reading URL");			
		}
	}
}
