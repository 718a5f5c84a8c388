// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.misc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Texts in the user's language; no translations ship, so every text is given as written. */
public class AltLang
{
	public AltLang(HttpServletRequest req, HttpServletResponse res, String application)
	{
	}

	public String getString(String text, Object[] params, String className)
	{
		return text;
	}
}
