// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.ui;

import com.dinaa.DinaaException;

public class UiModuleException extends DinaaException
{
	private static final long serialVersionUID = 1L;

	public UiModuleException(String message)
	{
		super(message);
	}
}
