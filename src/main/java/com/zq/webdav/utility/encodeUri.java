/*
 * Percent-encodes URL text with URLEncoder while keeping structural characters: encodeUri keeps
 * ':' and '/', encodeParameter keeps '&' and '=', and encodeString keeps none. Each method splits
 * on its kept characters plus space, and writes space as %20 instead of URLEncoder's '+'.
 */
package com.zq.webdav.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class encodeUri {
	public static String encodeUrl(String input) {
		String result = "";
		// The query is appended only when exactly one '?' splits the input. For example, /a b?x=1
		// 2 gives /a%20b?x=1%202.
		String[] parts = input.split("\\?");
		result += encodeUri(parts[0]);
		if (parts.length == 2) {
			result += "?";
			result += encodeParameter(parts[1]);
		}
		return result;
	}

	public static String encodeUri(String input) {
		String result = "";
		StringTokenizer st = new StringTokenizer(input, ":/ ", true);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.equals(":")) {
				result += ":";
			} else if (s.equals("/")) {
				result += "/";
			} else if (s.equals(" ")) {
				result += "%20";
			} else {
				try {
					// Each token is form-encoded, so a '+' in a name becomes %2B.
					result += URLEncoder.encode(s, "UTF-8");
				} catch(UnsupportedEncodingException e) {}					
			}		
		}
		return result;
	}
	
	public static String encodeParameter(String input) {
		String result = "";
		StringTokenizer st = new StringTokenizer(input, "&= ", true);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.equals("&")) {
				result += "&";
			} else if (s.equals("=")) {
				result += "=";
			} else if (s.equals(" ")) {
				result += "%20";
			} else {
				try {
					result += URLEncoder.encode(s, "UTF-8");
				} catch(UnsupportedEncodingException e) {}					
			}		
		}
		return result;		
	}

	public static String encodeString(String input) {
		String result = "";
		StringTokenizer st = new StringTokenizer(input, " ", true);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.equals(" ")) {
				result += "%20";
			} else {
				try {
					result += URLEncoder.encode(s, "UTF-8");
				} catch(UnsupportedEncodingException e) {}					
			}		
		}
		return result;		
	}
}
