package com.zq.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	@Test
	public void propfindBodyIsQueried() throws Exception {
		XMLNode root = new XMLParser().parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<propfind xmlns=\"DAV:\" xmlns:Z=\"urn:z\"><prop><getetag/><Z:Win32LastModifiedTime/></prop></propfind>");
		// keys are matched ignoring case, as WebHandler_DAV compares them
		XMLNode prop = root.queryNode("propfind").queryNode("PROP");
		assertEquals(2, prop.children.size());
		assertEquals("getetag", ((XMLInternalNode) prop.children.get(0)).key);
		assertEquals("Z:Win32LastModifiedTime", ((XMLInternalNode) prop.children.get(1)).key);
		assertEquals("<prop><getetag></getetag><Z:Win32LastModifiedTime></Z:Win32LastModifiedTime></prop>", prop.generateXML());
	}
}
