/*
 * Feeds header strings to HttpRange's two parsers and reads the parsed ranges back as flat
 * begin/end arrays through pairs(). Malformed strings make the parsers return false, and each bad
 * case is reported under its own text.
 */
package com.zq.webdav.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Range (GET) and Content-Range (PUT) headers as clients send them. */
public class HttpRangeTest {

	/**
	 * Flattens the ranges to {begin0, end0, begin1, end1, ...}, so a whole parse can be checked
	 * with one assertArrayEquals.
	 */
	private static long[] pairs(HttpRange range) {
		HttpRange.RangePair[] lvRanges = range.GetRanges();
		long[] lvPairs = new long[lvRanges.length * 2];
		for (int x = 0; x < lvRanges.length; x++) {
			lvPairs[x * 2] = lvRanges[x].lBegin;
			lvPairs[x * 2 + 1] = lvRanges[x].lEnd;
		}
		return lvPairs;
	}

	@Test
	public void parsesRangeLists() {
		HttpRange range = new HttpRange();
		assertTrue(range.parseRange("bytes=0-99,50-199,300-"));
		// 50-199 overlaps 0-99 and comes back as 100-199, with the overlap trimmed off. The open
		// range 300- keeps -1 as its end.
		assertArrayEquals(new long[] {0, 99, 100, 199, 300, -1}, pairs(range));
		assertTrue(range.parseRange("bytes=-500"));
		// A suffix range such as the last 500 bytes is stored as begin -500 with end -1.
		assertArrayEquals(new long[] {-500, -1}, pairs(range));
		for (String strBad : new String[] {"0-99", "items=0-99", "bytes=9-2", "bytes=5", "bytes=-", "bytes=a-b"}) {
			assertFalse(strBad, range.parseRange(strBad));
		}
	}

	@Test
	public void parsesContentRange() {
		HttpRange range = new HttpRange();
		assertTrue(range.parseContentRange("bytes 5-9/10"));
		assertArrayEquals(new long[] {5, 9}, pairs(range));
		assertEquals(10, range.lLength);
		assertTrue(range.parseContentRange("bytes 0-4/*"));
		assertArrayEquals(new long[] {0, 4}, pairs(range));
		// A total length of "*" is stored as lLength -1.
		assertEquals(-1, range.lLength);
		// Rejected in turn: "=" instead of a space, another unit, a reversed range, an end of 11
		// when the total is 10 (the last valid byte is 9), a missing end, and a length that is not
		// a number.
		for (String strBad : new String[] {"bytes=0-4/10", "items 0-4/10", "bytes 4-0/10", "bytes 0-11/10", "bytes 5-/10", "bytes 0-4/x"}) {
			assertFalse(strBad, range.parseContentRange(strBad));
		}
	}
}
