// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa;

public class DinaaException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DinaaException(String message)
	{
		super(message);
	}

	public DinaaException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
