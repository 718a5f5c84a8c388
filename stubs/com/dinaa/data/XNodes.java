// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.data;

import org.w3c.dom.NodeList;

/** A list of nodes walked with first() and next(); paths are read from the current node. */
public class XNodes
{
	private final XData owner;
	private final NodeList list;
	private int index = -1;

	XNodes(XData owner, NodeList list)
	{
		this.owner = owner;
		this.list = list;
	}

	/** Goes back to before the first node. */
	public void first()
	{
		index = -1;
	}

	public boolean next()
	{
		if (index + 1 >= list.getLength())
			return false;
		index++;
		return true;
	}

	public String getText(String xpath)
	{
		return XData.text(list.item(index), xpath, owner);
	}
}
