/*
 * Matches text against patterns where * covers any run of characters, ? exactly one character, and
 * a backslash makes the next pattern character literal. The private matcher walks text and pattern
 * together. At each * it recurses to try the rest of the pattern at every later text position.
 */
package com.zq.webdav.utility;

public class WildcardMatcher {
	public static boolean match(String text, String pattern) {
		return match(text, pattern, 0, 0);
	}
	
	/**
	 * Checking equality first lets a text match an identical pattern even when escapes would not
	 * match it. For example, text and pattern both a\b fail match, because the escaped b is
	 * compared with the backslash.
	 */
	public static boolean equalsOrMatch(String text, String pattern) {
		if (text.equals(pattern)) return true;
		return match(text, pattern, 0, 0);
	}

	private static boolean match(String text, String pattern, int textIdx, int patternIdx) {
		boolean nextQuote = false;
	    for (;;) {
	        // A pattern of exactly * matches any text, including an empty one.
	        if (pattern.length()==1 && pattern.charAt(0) == '*') {
	            return true;
	        } else if (textIdx >= text.length()) {
	            while (patternIdx < pattern.length() && pattern.charAt(patternIdx) == '*') patternIdx++;
	            return patternIdx >= pattern.length();
	        }
	        if (patternIdx >= pattern.length()) {
	            return false;
	        }
	        char p = pattern.charAt(patternIdx);
	        if (!nextQuote && p=='\\') {
	        	++patternIdx;
	        	nextQuote = true;
	        	continue;
	        } else if (nextQuote) {
	        	// escaped character is compared literally
	        	nextQuote = false;
	        	if (p != text.charAt(textIdx)) {
	        		return false;
	        	}
	        } else if (p == '?') {
	        	// match any one character
	        } else if (p == '*') {
	            char next = ++patternIdx < pattern.length() ? pattern.charAt(patternIdx) : 0;
	            if (next == '*') {
	                continue;
	            }
	            // Tries the longest run first, from the text end down to textIdx, where the run is
	            // empty.
	            for (int i = text.length ( ); i >= textIdx; --i) {
	                if (match(text, pattern, i, patternIdx)) {
	                    return true;
	                }
	            }
	            return false;
	        }
	        else if (p != text.charAt(textIdx)) {
	            return false;
	        }
	        textIdx++;
	        patternIdx++;
	    }
	}
	
	
	/**
	 * Returns the index of the first matching pattern, or -1.
	 */
	public static int matchOne(String text, String[] patterns) {
		for (int i=0; i < patterns.length; ++i) {
			if (match(text, patterns[i])) return i;
		}
		return -1;
	}
}
