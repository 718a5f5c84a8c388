// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package com.dinaa.xpc.backend;

import com.dinaa.xpc.XpcSecurity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The base of security plug-ins: keeps the values and preferences that login sets. */
public abstract class XpcSecurityImpl extends XpcSecurity
{
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, String> preferences = new LinkedHashMap<String, String>();

	public void setValue(String name, Object value)
	{
		values.put(name, value);
	}

	public Object getValue(String name)
	{
		return values.get(name);
	}

	public void setUserPreference(String name, String value)
	{
		preferences.put(name, value);
	}

	public Map<String, Object> getValues()
	{
		return values;
	}

	public Map<String, String> getUserPreferences()
	{
		return preferences;
	}
}
