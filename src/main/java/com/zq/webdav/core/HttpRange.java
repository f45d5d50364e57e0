/*
 * Parses an HTTP Range request header or a Content-Range header into begin/end byte pairs plus an
 * optional total length. Each parse call resets both fields first, so the object reflects only the
 * last header parsed. An lEnd of -1 means the range runs to the end, and a negative lBegin means a
 * suffix of that many bytes.
 */
package com.zq.webdav.core;

public class HttpRange {
	public class RangePair {
		public long lBegin = 0;
		public long lEnd = -1;

		RangePair() {}
	}
	
	/**
	 * Stays null after a null header or a failed parse, because pairs are stored only once parsing
	 * succeeds.
	 */
	private RangePair[] rangePairs = null;
	public long lLength = -1;
	
	public long GetBegin() {
		long lBegin = 0;
		if (rangePairs != null) {
			lBegin = rangePairs[0].lBegin;
		}
		return lBegin;
	}
	public long GetEnd() {
		long lEnd = -1;
		if (rangePairs != null) {
			lEnd = rangePairs[0].lEnd;
		}
		return lEnd;
	}
	
	public RangePair[] GetRanges() {
		if (rangePairs == null) {
			// Lazily builds one 0..lLength pair; it then persists, so a later change to lLength is
			// not reflected until the next parse.
			rangePairs = new RangePair[1];
			rangePairs[0] = new RangePair();
			rangePairs[0].lBegin = 0;
			rangePairs[0].lEnd = lLength;
		}
		return rangePairs;
	}

	public boolean parseRange(String rangeHeader) {
		rangePairs = null;
		lLength = -1;
		
		if (rangeHeader == null) {
			return true;
		}
		
		int i = rangeHeader.indexOf('=');
		if (i == -1) {
			return false;
		}
		
		String strUnit = rangeHeader.substring(0, i).trim();
		if (!strUnit.equals("bytes")) {
			return false;
		}
		
		String strRange = rangeHeader.substring(i + 1);
		// Splits on commas with any surrounding whitespace, e.g. "bytes=0-99, 200-" gives "0-99"
		// and "200-".
		String[] sRangeList = strRange.trim().split("\\s*,\\s*");
		int nCount = sRangeList.length;
		RangePair[] pairs = new RangePair[nCount];
		for (i = 0; i < nCount; i++) {
			int iSplitPos = sRangeList[i].indexOf('-');
			if (iSplitPos == -1) {
				return false;
			}
			pairs[i] = new RangePair();
			
			try {
				if (iSplitPos > 0) {
					// begin-end
					pairs[i].lBegin = Long.parseLong(sRangeList[i].substring(0, iSplitPos));

					String strTemp = sRangeList[i].substring(iSplitPos + 1).trim();
					if (!strTemp.isEmpty()) {
						pairs[i].lEnd = Long.parseLong(strTemp);
						if (pairs[i].lBegin > pairs[i].lEnd) {
							return false;
						}
					} else {
						pairs[i].lEnd = -1;
					}
				} else {
					// -end
					String strTemp = sRangeList[i].substring(iSplitPos + 1).trim();
					if (strTemp.isEmpty()) {
						return false;
					}
					
					// A suffix such as "-500" is stored as lBegin -500 and lEnd -1, meaning the
					// last 500 bytes.
					pairs[i].lBegin = Long.parseLong(strTemp) * -1;
					pairs[i].lEnd = -1;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		
		// Clips each pair against the one before it: for 0-99, 50-199 the second begins at 100. If
		// clipping passes its end, as with 0-99, 50-80, it becomes begin 101, end 100. Only
		// neighbouring pairs are compared.
		for (i = 0; i < nCount - 1; i++) {
			if (pairs[i + 1].lBegin >= 0 && (pairs[i].lEnd >= pairs[i + 1].lBegin + 1)) {
				pairs[i + 1].lBegin = pairs[i].lEnd + 1;
				if (pairs[i + 1].lEnd >= 0 && pairs[i + 1].lBegin > pairs[i + 1].lEnd) {
					pairs[i + 1].lEnd = pairs[i + 1].lBegin;
					pairs[i + 1].lBegin += 1;
				}
			}
		}
		
		rangePairs = pairs;
		return true;
	}
	
	public boolean parseContentRange(String rangeHeader) {
		rangePairs = null;
		lLength = -1;
		
		if (rangeHeader == null) {
			return true;
		}
		
		rangeHeader = rangeHeader.trim();
		
		int i = rangeHeader.indexOf(' ');
		if (i == -1) {
			return false;
		}
		
		String strUnit = rangeHeader.substring(0, i).trim();
		if (!strUnit.equals("bytes")) {
			return false;
		}
		
		String strRange;
		// For "bytes 0-99/1000", lLength becomes 1000 and the range text is "0-99"; a "*" length
		// leaves lLength at -1.
		int index = rangeHeader.indexOf('/');
		if (index > 0) {
			String strLength = rangeHeader.substring(index + 1).trim();
			if (!strLength.equals("*")) {
				try {
					lLength = Long.parseLong(strLength);
				} catch (NumberFormatException e) {
					return false;
				}
			}
			
			strRange = rangeHeader.substring(i + 1, index);
		} else {
			strRange = rangeHeader.substring(i + 1);
		}
		
		// A "*" range keeps begin 0 and end lLength; an explicit range needs both numbers and an
		// end no greater than a known length.
		long lBegin = 0, lEnd = lLength;
		if (!strRange.equals("*")) {
			int iSplitPos = strRange.indexOf('-');
			if (iSplitPos <= 0) {
				return false;
			}
			
			try {
				lBegin = Long.parseLong(strRange.substring(0, iSplitPos));
				
				String strTemp = strRange.substring(iSplitPos + 1).trim();
				if (!strTemp.isEmpty()) {
					lEnd = Long.parseLong(strTemp);
					if (lBegin > lEnd) {
						return false;
					}
					if (lLength != -1 && lEnd > lLength) {
						return false;
					}
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		
		rangePairs = new RangePair[1];
		rangePairs[0] = new RangePair();
		rangePairs[0].lBegin = lBegin;
		rangePairs[0].lEnd = lEnd;
		
		return true;
	}
}
