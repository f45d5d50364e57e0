/*
 * Builds a node tree by SAX streaming: startElement adds an element under currentNode and
 * descends, endElement climbs to its parent, and characters adds or extends text leaves. Because
 * that cursor and the prefix map live on the instance, one instance runs one parse at a time.
 */
package com.zq.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler
{	
	/**
	 * Maps each tag prefix to its namespace URI; a later tag with the same prefix overwrites the
	 * entry, and unprefixed tags add nothing.
	 */
	public Map<String, String> m_xmlns = new HashMap<>();
	
	public XMLNode parse(String string) throws SAXException, ParserConfigurationException
	{
	    try
	    {
			return parse(new ByteArrayInputStream(string.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}
	
	public XMLNode parse(InputStream stream) throws SAXException, ParserConfigurationException
	{
		this.m_xmlns.clear();
		this.currentNode = this.rootNode = new XMLNode();
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser mParser = factory.newSAXParser();
		XMLReader mXR = mParser.getXMLReader();
		mXR.setContentHandler(this);
		// Never load external entities or DTDs
		mXR.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// Every external entity resolves to empty input, so references to it expand to
				// nothing.
				return new InputSource(new StringReader(""));
			}
		});
		
		try
		{
			mXR.parse(new InputSource(stream));
		} catch (IOException e)
		{
			// a document cut short by a failed read is no document
			throw new SAXException(e);
		}
				
		return rootNode;
	}
	
	private XMLNode rootNode, currentNode;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	        throws SAXException
	{
		Map<String, String> attributesMap = new HashMap<>();
		
		int pos = qName.indexOf(':');
		if (pos != -1)
		{
			String xmlns = qName.substring(0, pos);
			m_xmlns.put(xmlns, uri);
		}
		
		for (int i = 0; i < attributes.getLength(); i++)
		{
			// Keyed by local name, so two attributes sharing one under different prefixes keep
			// only the last.
			attributesMap.put(attributes.getLocalName(i), attributes.getValue(i));
		}
		
		XMLInternalNode node;
		// Names in the DAV: namespace (any case) lose their prefix; others keep it, so D:href in
		// DAV: becomes href but x:foo stays x:foo.
		if (uri != null && !uri.equalsIgnoreCase("DAV:"))
		{
			node = new XMLInternalNode(currentNode, qName, attributesMap);
		} else
		{
			node = new XMLInternalNode(currentNode, localName, attributesMap);
		}
		
		this.currentNode.children.add(node);
		currentNode = node;
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		this.currentNode = this.currentNode.parent;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		String leafValue = new String(ch, start, length);
		
		// SAX may split one text run over several calls, so text right after a leaf extends it;
		// <a>x<b/>y</a> gives leaf x, element b, leaf y.
		if (currentNode.children.size() != 0)
		{
			XMLNode lastChild = currentNode.children.get(currentNode.children.size() - 1);
			if (lastChild instanceof XMLLeafNode)
			{
				((XMLLeafNode) lastChild).value.append(leafValue);
			} else
			{
				this.currentNode.children.add(new XMLLeafNode(currentNode, leafValue));
			}
		} else
		{
			this.currentNode.children.add(new XMLLeafNode(currentNode, leafValue));
		}
	}
	
}
