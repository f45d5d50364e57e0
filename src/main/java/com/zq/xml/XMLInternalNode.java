/*
 * Serializes one element: tag name, escaped attributes, then the base class's output, closed by
 * the same tag.
 */
package com.zq.xml;

import java.util.Map;

public class XMLInternalNode extends XMLNode
{
	public XMLInternalNode(XMLNode parent, String key, Map<String, String> attributes)
	{
		super(parent);
		this.key = key;
		this.attributes = attributes;
	}
	
	public String key;
	public Map<String, String> attributes;
	
	@Override
	public String generateXML()
	{
		StringBuilder sb = new StringBuilder();
		
		if(this.attributes != null)
		{
			for(String key : attributes.keySet())
			{
				// & goes first so entities added for < and " are not escaped again: a<b&c becomes
				// a&lt;b&amp;c.
				sb.append(String.format(" %s=\"%s\"", key, attributes.get(key).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")));
			}
		}
		
		return String.format("<%s%s>%s</%s>", key, sb.toString(), super.generateXML(), key);
	}
}
