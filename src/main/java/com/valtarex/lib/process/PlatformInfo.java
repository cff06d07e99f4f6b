package com.valtarex.lib.process;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

//! Named platform resources: strings, command templates and values read by key from a resource bundle.
//! A name or key it does not hold gives the key back.
public class PlatformInfo
{
	public static boolean checkFlag;

	/**
	 * One instance per name, kept for the life of the class, including names with no bundle.
	 */
	private static final Map instances = new HashMap();

	private ResourceBundle bundle;

	private PlatformInfo(String name)
	{
		try
		{
			bundle = ResourceBundle.getBundle(name);
		}
		catch (RuntimeException e)
		{
			// With no bundle, every lookup gives its key back.
			bundle = null;
		}
	}

	/**
	 * Synchronized, because the HashMap is shared by every caller.
	 */
	public static synchronized PlatformInfo getInstance(String name)
	{
		PlatformInfo info = (PlatformInfo) instances.get(name);
		if (info == null)
		{
			info = new PlatformInfo(name);
			instances.put(name, info);
		}
		return info;
	}

	public static PlatformInfo forName(String name)
	{
		return getInstance(name);
	}

	public String getString(String key)
	{
		try
		{
			// Any RuntimeException, from a missing key or from having no bundle, gives the key
			// back.
			return bundle.getString(key);
		}
		catch (RuntimeException e)
		{
			return key;
		}
	}

	public String getTemplate(String key)
	{
		return getString(key);
	}

	public String getValue(String key)
	{
		return getString(key);
	}
}
