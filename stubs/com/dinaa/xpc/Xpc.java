// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.xpc;

import com.dinaa.DinaaException;
import com.dinaa.data.XData;
import com.dinaa.ui.UimHelper;
import com.dinaa.xpc.backend.XpcBackend;

import java.util.Arrays;

import tooltwist.misc.RAttrib;
import tooltwist.misc.REntity;
import tooltwist.misc.RXpc;

/**
 * Builds a data request, <xpc><entity method="...">children</entity></xpc>, and runs it. Without
 * start() the input is the whole request.
 */
public class Xpc
{
	private final XpcSecurity security;
	private StringBuilder buffer = new StringBuilder();
	private String started;

	public Xpc(XpcSecurity security)
	{
		this.security = security;
	}

	public void start(REntity entity, String method)
	{
		start(entity.getXpcName(), method, null);
	}

	public void start(REntity entity, String method, String attributes)
	{
		start(entity.getXpcName(), method, attributes);
	}

	public void start(RXpc object, String method)
	{
		start(object.getName(), method, null);
	}

	public void start(RXpc object, String method, String attributes)
	{
		start(object.getName(), method, attributes);
	}

	private void start(String name, String method, String attributes)
	{
		started = name;
		buffer = new StringBuilder("<xpc><" + name + " method=\"" + XData.xmlFmt(method) + "\"" + (attributes == null ? "" : " " + attributes) + ">\n");
	}

	public void attrib(String name, String value)
	{
		buffer.append("<" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n");
	}

	public void attrib(RAttrib attribute, String value)
	{
		attrib(attribute.getName(), value);
	}

	public void input(String xml)
	{
		buffer.append(xml);
	}

	/**
	 * Runs the request. A reply whose root is not one of replyTypes ("a;b") throws; a non-null
	 * dataName keeps the reply as that data set of the module.
	 */
	public XData run(UimHelper uh, String replyTypes, String dataName) throws DinaaException
	{
		String xml = buffer + (started == null ? "" : "</" + started + "></xpc>");
		buffer = new StringBuilder();
		started = null;
		XData reply = op(new XData(xml));
		if (!Arrays.asList(replyTypes.split(";")).contains(reply.getRootType()))
			throw new XpcException("Unexpected reply '" + reply.getRootType() + "' (expected " + replyTypes + "):\n" + reply.getXml());
		if (dataName != null)
			uh.setXml(dataName, reply);
		return reply;
	}

	/** Runs a whole request and returns the reply. */
	public XData op(XData request) throws XpcException
	{
		return XpcBackend.process(security, request);
	}
}
