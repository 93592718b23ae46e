package biz.quasalia.util;

import java.util.Base64;

/*
* Decodes Base64 text, as HTTP Basic authentication sends "user:password"
*/
public class Base64Decoder {
	public static String decode(String s) {
		return new String(Base64.getDecoder().decode(s.trim()));
	}
}
