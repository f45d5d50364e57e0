/*
 * Static helpers for reading a UTF-8 stream or raw resource into a string, splitting
 * comma-separated fields and key=value lists with quote handling, trimming surrounding quotes,
 * copying and searching byte arrays, converting between string sets and lists, and writing and
 * reading length-prefixed UTF-8 strings. No state is kept. openHTMLString goes through
 * convertStreamToString, and saveString and loadString share one binary layout.
 */
package com.zq.webdav.utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utility {
	
	/**
	 * Reads the stream as UTF-8 in 1024-char chunks and closes it in the finally block; a null
	 * stream gives an empty string. On a read error the stack trace is printed and the text read
	 * before the error is still returned.
	 */
	public static String convertStreamToString(InputStream is) {
		String result = "";
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch(IOException e) {
					e.printStackTrace();
				}				
			}
			result = writer.toString();
		}
		return result;
	}
	public static String openHTMLString(Context ctx, int fileId) {			
		return convertStreamToString(ctx.getResources().openRawResource(fileId));
	}
	
	/**
	 * Splits src from index start into trimmed fields at commas outside double quotes. Quotes are
	 * removed, a backslash is dropped and makes a following quote inside quotes literal, and empty
	 * fields are skipped. Example: a, "b,c" ,,d gives [a, b,c, d].
	 */
	public static List<String> CsvSplitter(String src, int start) {
		StringBuffer sb = new StringBuffer(src);
		boolean inQuote = false;
		boolean nextEscape = false;
		List<String> csv = new ArrayList<String>();
		StringBuffer part = new StringBuffer();
		int length = sb.length();
		if (length > 0) {
			if (sb.charAt(length-1)==',' || sb.charAt(length-1)=='\n')
				--length;
		}
		// Runs one step past the end and treats that position as ',', so the last field is added.
		for (int i = start; i <= length; ++i) {
			char ch = i<length?sb.charAt(i):',';
			if (ch=='\"' && !inQuote) { // a comma within quote is not a delimitter
				inQuote = true;
				nextEscape = false;
			} else if (ch=='\"' && inQuote) {
				if (nextEscape) {
					part.append(ch);
					nextEscape = false;
				} else {
					inQuote = false;
					nextEscape = false;
				}
			} else if (ch==',' && !inQuote ) {
				if (part.length() > 0) csv.add(part.toString().trim());
				part.setLength(0);
				nextEscape = false;					
			} else if (ch=='\\') {
				// Two backslashes in a row cancel out and neither is kept.
				nextEscape = !nextEscape;
			} else {
				part.append(ch);
				nextEscape = false;					
			} 
		}
		return csv;
	}
	
	/**
	 * Parses key=value items separated by commas or newlines outside quotes, starting at index
	 * start. Only the first '=' of an item starts the value and later ones are dropped. Quotes are
	 * removed and backslashes kept. Items with a blank key are skipped, and a repeated key keeps
	 * its last value. Example: realm="x,y", nonce=abc gives realm to x,y and nonce to abc.
	 */
	public static Map<String, String> CsvValuePairSplitter(String src, int start) {
		StringBuffer sb = new StringBuffer(src);
		boolean inQuote = false;
		Map<String, String> pairs = new HashMap<String, String>();
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		boolean isValue = false;
		int length = sb.length();
		for (int i = start; i <= length; ++i) {
			// Past the end, a virtual newline closes the last item so it is stored.
			char ch = i<length?sb.charAt(i):'\n';
			if (ch=='\"' && !inQuote) { // a comma within quote is not a delimitter
				inQuote = true;
			} else if (ch=='\"' && inQuote) {
				inQuote = false;
			} else if (ch=='=' && !inQuote ) {
				if (!isValue) isValue = true;
			} else if ((ch==',' || ch=='\n') && !inQuote ) {
				if (key.toString().trim().length() > 0) {
					pairs.put(key.toString().trim(), value.toString().trim());
				}
				key.setLength(0);
				value.setLength(0);
				isValue = false;
			} else if (ch=='\\') {
				(isValue ? value : key).append(ch);
			} else if (!isValue) {
				key.append(ch);
			} else {
				value.append(ch);
			}
		}
		return pairs;
	}
	
	/**
	 * Removes at most one leading and one trailing double quote, each independently. A lone quote
	 * becomes an empty string, because the end check needs length > start.
	 */
	public static String stripeQuotes(String src) {
		String str = src;
		int start = 0;
		int length = str.length();
		if (length > 0 && str.charAt(0) == '\"') {
			start = 1;
		}
		if (length > start) {
			if (str.charAt(length-1)=='\"') --length;
		}
		if (start !=0 || length < str.length()) {
			str =  str.substring(start, length);
		}
		return str;
	}
	
	/**
	 * Copies byte by byte. If an index goes out of range, the stack trace is printed and copying
	 * stops, and the bytes already copied stay in dst.
	 */
	public static void memcpyJ(byte[] dst, int dstIdx, byte[] src, int srcIdx, int n) {
		for (int i=0; i < n; ++i) {
			try {
			dst[dstIdx+i] = src[srcIdx+i];
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}


	/**
	 * Returns the index of the first occurrence of sub within src[srcIdx, srcIdx+srcLen), or -1 if
	 * there is none. The last position tried is srcLen-subLen, so a match may end exactly at the
	 * range end.
	 */
	public static int memmemJ(byte[] src, int srcIdx, int srcLen, byte[] sub) {
		final int subLen = sub.length;		
		// srcLen becomes the last start index to try. For example, srcIdx 0, srcLen 4 and a sub of
		// length 2 try starts 0 to 2. An empty sub throws at sub[0], and the catch turns that into
		// -1.
		srcLen += srcIdx;
		srcLen -= subLen;
		while (srcIdx <= srcLen) {
			try {
			if (src[srcIdx] == sub[0]) {
				int j = 1;
				while (j < subLen && src[srcIdx+j]==sub[j]) ++j;
				if (j == subLen) {
					return srcIdx;
				}
			}
			++srcIdx;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return -1;
	}

	/**
	 * The list follows the set's iteration order.
	 */
	public static ArrayList<String> StringSetToList(Set<String> strSet) {
		ArrayList<String> list = new ArrayList<String>();
	    for (String item : strSet) {
	        list.add(item); 
	    }		
		return list;
	}
	
	/**
	 * Duplicates in the list collapse to one entry.
	 */
	public static Set<String> StringListToSet(ArrayList<String> strList) {
		Set<String> set = new HashSet<String>();
		final int len = strList.size();
		for (int i=0; i<len; ++i) {
			set.add(strList.get(i));
		}
		return set;
	}
	
	/**
	 * Writes the UTF-8 byte count as a 4-byte int and then the bytes, so the stored length counts
	 * bytes, not characters.
	 */
	public static void saveString(DataOutputStream dos, String str) throws IOException {
		byte[] data = str.getBytes("UTF-8");
		dos.writeInt(data.length);
		dos.write(data);
	}

	public static String loadString(DataInputStream dis) throws IOException {
		// Reads the count written by saveString and then exactly that many bytes. A stream that
		// ends early makes readFully throw EOFException.
		int length = dis.readInt();
		byte[] data = new byte[length];
		dis.readFully(data);
		return new String(data, "UTF-8");
	}

}
