/*
 * Parses small XML documents with XMLParser and checks both the tree it builds and the XML it
 * writes back. The cases are a WebDAV propfind body queried by element name, a read error that
 * must surface as SAXException, and entity text that must stay escaped on output.
 */
package com.zq.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	@Test
	public void propfindBodyIsQueried() throws Exception {
		XMLNode root = new XMLParser().parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<propfind xmlns=\"DAV:\" xmlns:Z=\"urn:z\"><prop><getetag/><Z:Win32LastModifiedTime/></prop></propfind>");
		// keys are matched ignoring case, as WebHandler_DAV compares them
		XMLNode prop = root.queryNode("propfind").queryNode("PROP");
		// Both property elements are kept, and the prefixed name is stored as written, prefix
		// included.
		assertEquals(2, prop.children.size());
		assertEquals("getetag", ((XMLInternalNode) prop.children.get(0)).key);
		assertEquals("Z:Win32LastModifiedTime", ((XMLInternalNode) prop.children.get(1)).key);
		// Empty elements are written back as an open and close tag pair, and the namespace
		// declarations on propfind do not appear in the prop output.
		assertEquals("<prop><getetag></getetag><Z:Win32LastModifiedTime></Z:Win32LastModifiedTime></prop>", prop.generateXML());
	}

	@Test
	public void readFailureThrowsAndTextIsWrittenEscaped() throws Exception {
		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		try {
			// The stream yields an unfinished propfind, then throws on the next read; the parser
			// must report this as SAXException rather than return the partial tree.
			new XMLParser().parse(new SequenceInputStream(new ByteArrayInputStream("<propfind xmlns=\"DAV:\"><prop>".getBytes(StandardCharsets.UTF_8)), failing));
			fail("a part of a document was returned");
		} catch (SAXException e) {
			// expected
		}
		XMLNode root = new XMLParser().parse("<owner>Tom &amp; Jerry &lt;tj@example.org&gt;</owner>");
		// The output keeps &amp;, &lt; and &gt; exactly as in the input, so the text is not
		// written out raw.
		assertEquals("<owner>Tom &amp; Jerry &lt;tj@example.org&gt;</owner>", root.generateXML());
	}
}
