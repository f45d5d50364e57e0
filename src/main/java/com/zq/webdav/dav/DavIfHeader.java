package com.zq.webdav.dav;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebDAV If header (RFC 4918, 10.4): lists of conditions in parentheses, each list optionally
 * tagged with a resource <url>. A condition is a state token <...> or an entity tag [...], and
 * "Not" negates the one that follows.
 */
public class DavIfHeader {
	// resource tag of each list ("" when untagged) and its conditions, kept as written with a
	// leading "!" for Not, e.g. "<opaquelocktoken:x>", "![W/\"e\"]"
	private List<String> m_listTags = new ArrayList<String>();
	private List<List<String>> m_listConditions = new ArrayList<List<String>>();

	public DavIfHeader(String strHeader) {
		String strTag = "";
		List<String> listConditions = null;
		boolean bNot = false;
		int i = 0;
		while (i < strHeader.length()) {
			char c = strHeader.charAt(i);
			if (c == '<' || c == '[') {
				int nEnd = strHeader.indexOf(c == '<' ? '>' : ']', i);
				if (nEnd == -1)
					break;
				if (listConditions == null)
					strTag = strHeader.substring(i + 1, nEnd);
				else
					listConditions.add((bNot ? "!" : "") + strHeader.substring(i, nEnd + 1));
				bNot = false;
				i = nEnd + 1;
				continue;
			}
			if (c == '(') {
				listConditions = new ArrayList<String>();
			} else if (c == ')' && listConditions != null) {
				m_listTags.add(strTag);
				m_listConditions.add(listConditions);
				listConditions = null;
			} else if (strHeader.regionMatches(true, i, "Not", 0, 3)) {
				bNot = true;
				i += 3;
				continue;
			}
			i++;
		}
	}

	/**
	 * True when the header names strToken and one of its lists holds with strToken as the
	 * resource's state token and strETag as its entity tag. An empty strUrl lets a list of any
	 * resource tag apply; an empty strETag leaves entity-tag conditions unchecked.
	 */
	public boolean matches(String strUrl, String strToken, String strETag) {
		boolean bSubmitted = false;
		boolean bMatched = false;
		for (int x = 0; x < m_listConditions.size(); x++) {
			String strTag = m_listTags.get(x);
			boolean bAll = strUrl.isEmpty() || strTag.isEmpty() || strTag.equals(strUrl);
			for (String strCondition : m_listConditions.get(x)) {
				boolean bNot = strCondition.startsWith("!");
				String strItem = strCondition.substring(bNot ? 1 : 0);
				String strValue = strItem.substring(1, strItem.length() - 1);
				if (strItem.charAt(0) == '<') {
					bSubmitted |= strValue.equals(strToken);
					bAll &= bNot != strValue.equals(strToken);
				} else if (!strETag.isEmpty()) {
					bAll &= bNot != strValue.equals(strETag);
				}
			}
			bMatched |= bAll;
		}
		return bSubmitted && bMatched;
	}
}
