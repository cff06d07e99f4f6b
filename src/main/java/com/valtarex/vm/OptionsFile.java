package com.valtarex.vm;

import com.valtarex.lib.state.Log;

import java.util.ResourceBundle;

public class OptionsFile
{

	// ----------------------------------------------------------
	// Options

	public static final String EJECT_CD_AT_UNMAP = decode(toChars(""));

	public static final String JFRAME_VM = decode(toChars(""));

	public static final String USE_PASSED_TITLE = decode(toChars(""));

	public static final String SHOW_RESERVE = decode(toChars(""));

	public static final String VDISK_INFO_TIMEOUT = decode(toChars(""));

	public static final String TRACE_CONTEXT = decode(toChars(""));

	public static final String TCP_PORT_ON_PATH = decode(toChars(""));

	public static final String USE_APCP = decode(toChars(""));

	public static final String SHOW_EXTENDED_GUI_ITEMS = decode(toChars(""));

	public static final String FRAME_SET_TIMEOUT = decode(toChars(""));

	public static final String USE_BARCELONA_SETUP = decode(toChars(""));

	public static final String SHOW_USB_RESET = decode(toChars(""));

	public static final String USER_ON_PATH = decode(toChars(""));

	public static final String SPECIFIED_LOGIN_TIMEOUT = decode(toChars(""));
	
	// ----------------------------------------------------------
	// Static Definitions

	static ResourceBundle m_resourcebundle = null;

	static
	{
		try
		{
			Log.trace(TRACE_CONTEXT, decode(toChars("")));
			m_resourcebundle = ResourceBundle.getBundle(decode(toChars("")));
			Log.trace(TRACE_CONTEXT, decode(toChars("")));
		}
		catch (Exception exception)
		{
			Log.error(TRACE_CONTEXT, decode(toChars("")));
		}
	}

	private static final String[] errorMessages =
	{ decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	// ----------------------------------------------------------
	// Keyed to string

	/*******************************************************************************
	 * Basic method for reading data from option file
	 *
	 * @param key           String to extract
	 * @param defaultValue  Default value
	 *
	 * @return          String
	 ******************************************************************************/
	public static String getString(String key, String defaultValue)
	{
		String value;
		try
		{
			value = m_resourcebundle.getString(key);
		}
		catch (Exception exception)
		{
			Log.trace(TRACE_CONTEXT, errorMessages[0]);
			value = defaultValue;
		}
		return value;
	}

	/*******************************************************************************
	 * Basic method for reading data from option file
	 *
	 * @param key           String to extract
	 * @param defaultValue  Default value
	 *
	 * @return boolean
	 ******************************************************************************/
	public static boolean getBoolean(String key, boolean defaultValue)
	{
		boolean value;
		try
		{
			value = Boolean.valueOf(m_resourcebundle.getString(key)).booleanValue();
		}
		catch (Exception exception)
		{
			Log.trace(TRACE_CONTEXT, errorMessages[2]);
			value = defaultValue;
		}
		return value;
	}

	/*******************************************************************************
	 * Basic method for reading data from option file
	 *
	 * @param key           String to extract
	 * @param defaultValue  Default value
	 *
	 * @return int
	 ******************************************************************************/
	public static int getInteger(String key, int defaultValue)
	{
		int value;
		try
		{
			value = Integer.parseInt(m_resourcebundle.getString(key));
		}
		catch (Exception exception)
		{
			Log.trace(TRACE_CONTEXT, errorMessages[1]);
			value = defaultValue;
		}
		return value;
	}

	// ----------------------------------------------------------
	// String decoding

	/*******************************************************************************
	 * First decoding step: a single character is masked, other text is kept.
	 ******************************************************************************/
	private static char[] toChars(String text)
	{
		char[] chars = text.toCharArray();
		if (chars.length != 1)
			return chars;
		chars[0] ^= 0xd;
		return chars;
	}

	/*******************************************************************************
	 * Second decoding step: every character is XOR-ed with a rotating key.
	 ******************************************************************************/
	private static String decode(char[] chars)
	{
		int i = 0;
		while (i < chars.length)
		{
			chars[i] ^= keyAt(i);
			i++;
		}
		return new String(chars).intern();
	}

	private static int keyAt(int index)
	{
		switch (index % 5)
		{
		case 0:
			return 110;
		case 1:
			return 41;
		case 2:
			return 111;
		case 3:
			return 24;
		default:
			return 13;
		}
	}
}
