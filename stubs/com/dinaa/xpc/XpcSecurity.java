// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.xpc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A login: the security plug-in that logged the session in, with the values it set. */
public abstract class XpcSecurity
{
	public static final String SESSION_ATTRIBUTE = "xpcSecurity.";

	/** The login kept in the session by the host, or null before the session is logged in. */
	public static XpcSecurity getSecurityFromSession(HttpServletRequest req, HttpServletResponse res, String application)
	{
		return (XpcSecurity) req.getSession(true).getAttribute(SESSION_ATTRIBUTE + application);
	}

	public abstract boolean login(String userType, String userName, String password, XpcSecurityPlugginParameter details)
		throws XpcSecurityException, XpcException;

	public abstract boolean mayAccessEntity(String entityName, String operation);

	public abstract boolean mayAccessModule(String name);

	public abstract boolean hasRole(String role);

	public abstract Object getValue(String name);

	public abstract Map<String, Object> getValues();

	public abstract Map<String, String> getUserPreferences();
}
