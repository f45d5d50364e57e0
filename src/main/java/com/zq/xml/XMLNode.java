package com.zq.xml;

import java.util.ArrayList;
import java.util.List;

public class XMLNode
{
	public XMLNode()
	{
		this(null);
	}
	
	public XMLNode(XMLNode parent)
	{
		this.parent = parent;
	}
	
	public XMLNode parent;
	public List<XMLNode> children = new ArrayList<>();
	
	// The first child element whose key is the given one, ignoring case. Only direct children are
	// searched.
	public XMLNode queryNode(String key)
	{
		for(XMLNode child : children)
		{
			if(child instanceof XMLInternalNode && ((XMLInternalNode) child).key.equalsIgnoreCase(key))
			{
				return child;
			}
		}
		return null;
	}
	
	public String generateXML()
	{
		StringBuilder sb = new StringBuilder();
		for(XMLNode child : children)
		{
			sb.append(child.generateXML());
		}
		return sb.toString();
	}
}
