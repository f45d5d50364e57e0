/*
 * Holds a text run and emits it with &, < and > escaped, & first so later entities stay intact.
 */
package com.zq.xml;

public class XMLLeafNode extends XMLNode
{
	public XMLLeafNode(XMLNode parent, String leafValue)
	{
		super(parent);
		value =  new StringBuilder(leafValue);
	}

	public StringBuilder value;
	@Override
	public String generateXML()
	{
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
