package biz.quasalia.util;

import java.util.Base64;

/*
* Encodes text as Base64, as HTTP Basic authentication sends "user:password"
*/
public class Base64Encoder {
	public static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes());
	}
}
