package biz.quasalia.util;

import javax.servlet.http.HttpServletResponse;

/*
* Miscellaneous helper methods related to HTTP
*/
public class HttpServletUtils {
	static String HTTP_CACHECONTROL = "Cache-Control";
	static String HTTP_EXPIRES = "Expires";
	static String HTTP_PRAGMA = "Pragma";
	
	/*
	* Sets the cache time on an HttpResponseHeader
	*/
	public static void setCacheTime(HttpResponseHeader header, int cacheTime) {
		// max-age is in seconds, e.g. 3600 allows an hour of caching.
		header.setHeader(HTTP_CACHECONTROL, "max-age=" + cacheTime);
		header.deleteHeader(HTTP_PRAGMA);
		header.deleteHeader(HTTP_EXPIRES);
	}
	
	/*
	* Sets the cache time on an HttpServletResponse
	*/
	public static void setCacheTime(HttpServletResponse response, int cacheTime) {
		response.setHeader(HTTP_CACHECONTROL, "max-age=" + cacheTime);
	}
	
	public static void setDefaultCacheTime(HttpResponseHeader header, int cacheTime) {
		header.setDefaultHeader(HTTP_CACHECONTROL, "max-age=" + cacheTime);
	}
	
	public static void setDefaultNoCache(HttpResponseHeader header) {
		header.setDefaultHeader(HTTP_CACHECONTROL, "no-cache");
		header.setDefaultHeader(HTTP_PRAGMA, "no-cache");
		header.setDefaultDateHeader(HTTP_EXPIRES, 0);
	}
	
	/*
	* Disables caching through the cache-control, pragma and expiry headers
	*/
	public static void setNoCache(HttpResponseHeader header) {
		header.setHeader(HTTP_CACHECONTROL, "no-cache");
		header.setHeader(HTTP_PRAGMA, "no-cache");
		// Expires 0 is the epoch, a date already past.
		header.setDateHeader(HTTP_EXPIRES, 0);
	}
	
	/*
	* Disables caching through the cache-control, pragma and expiry headers
	*/
	public static void setNoCache(HttpServletResponse _response) {
		_response.setHeader(HTTP_CACHECONTROL, "no-cache");
		_response.setHeader(HTTP_PRAGMA, "no-cache");
		_response.setDateHeader(HTTP_EXPIRES, 0);
	}

}
