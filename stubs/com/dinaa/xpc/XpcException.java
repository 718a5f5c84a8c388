// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.xpc;

import com.dinaa.DinaaException;

public class XpcException extends DinaaException
{
	private static final long serialVersionUID = 1L;

	public XpcException(String message)
	{
		super(message);
	}

	public XpcException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
