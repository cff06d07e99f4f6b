/*
 * Parses a connection path string into a server address, port or TCP port, user name and password,
 * a RIP id of at most 13 characters, cascade channel, device ID, server name and login timeout,
 * and exposes them through getters. The one-string constructor searches the path for each key held
 * in lookupStrings, reads the value from two characters past where that key starts, and cuts it at
 * a delimiter with getStringParam or getIntParam. It rejects a path with both a port and a RIP id,
 * and one with none of port, RIP id or TCP port. getDisplayName builds a label that falls back
 * from server name to RIP id to port to generic resource text. The key strings, the trace context
 * and the property used to pick RES are all built by keyedCharsToString during class
 * initialization.
 */
package com.valtarex.vm;

import com.valtarex.lib.process.PlatformInfo;

import java.text.MessageFormat;

/////////////////////////////////////////////////////////////////////////////
public class DSPath
{
    private static final String CNAME = keyedCharsToString(toKeyedChars(""));
    /**
     * Passed as the context argument of the trace call in the three-argument constructor.
     */
    static final String TRACE_CONTEXT = keyedCharsToString(toKeyedChars(""));

    /**
     * Chosen by a system property, which has a fallback default; getDisplayName reads its message
     * patterns and generic server name from here.
     */
    static final PlatformInfo RES = PlatformInfo.getInstance(System
            .getProperties().getProperty(keyedCharsToString(toKeyedChars("")), keyedCharsToString(toKeyedChars(""))));

    /**
     * The constructor rejects a RIP id longer than this; shorter ids, including empty, pass.
     */
    private static final int RIP_ID_EXPECTED_LENGTH = 13;

    /**
     * The defaults stay in place for any key the path lacks, so unset strings are empty and unset
     * numbers zero.
     */
    private String m_szIPAddress = "";
    private int m_nPortNumber = 0;
    private String m_szRIPId = "";
    private int m_nChannel = 0;
    private String m_szDeviceID = "";
    private String m_szServerName = "";
    private String m_szUserName = "";
    private String m_szPassword = "";
    /**
     * Kept at 30 when the timeout key is absent or its value does not parse.
     */
    private int m_nLoginTimeOut = 30;
    /**
     * Nonzero only when the option flag in the constructor moves the parsed port number here.
     */
    private int m_nTcpPortNumber = 0;

    private static final String[] lookupStrings =
    {
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars("")),
        keyedCharsToString(toKeyedChars(""))
    };

/////////////////////////////////////////////////////////////////////////////
    public DSPath(String szPath)
                throws com.valtarex.lib.errors.GenericException
    {
        // check for the server IP address
        int iIndex = szPath.indexOf(lookupStrings[12]);
        // Every other field is parsed only when this key is present; otherwise the else branch at
        // the end throws.
        if (iIndex >= 0)
        {
            // With iIndex already known to be nonnegative, this accepts the key only at the very
            // start or right after a comma. A match anywhere else leaves the address empty, but
            // parsing continues.
            if (iIndex <= 0 || szPath.charAt(iIndex - 1) == ',')
            {
                // Example: a key starting at index 10 makes the value start at index 12.
                m_szIPAddress = getStringParam(szPath.substring(iIndex + 2));
            }

            // check for a port number
            iIndex = szPath.indexOf(lookupStrings[7]);
            if (iIndex >= 0)
            {
                try
                {
                    m_nPortNumber = getIntParam(szPath.substring(iIndex + 2));
                    // When this option is on, the number is moved to the TCP port and the port is
                    // reset to 0. The later port-and-RIP-id conflict check and getDisplayName then
                    // never see it.
                    if (OptionsFile.getBoolean(lookupStrings[13], false))
                    {
                        m_nTcpPortNumber = m_nPortNumber;
                        m_nPortNumber = 0;
                    }
                }
                catch (NumberFormatException e)
                {
                    // A malformed number from getIntParam is reported as a GenericException with
                    // its own message.
                    throw new com.valtarex.lib.errors.GenericException(lookupStrings[18]);
                }
            }

            // check for a user name
            iIndex = szPath.indexOf(lookupStrings[4]);
            // A missing user name is fatal only when the option under lookupStrings[1] is set;
            // otherwise it stays empty.
            if (iIndex >= 0)
            {
                m_szUserName = getStringParam(szPath.substring(iIndex + 2));
            }
            else if (OptionsFile.getBoolean(lookupStrings[1], false))
            {
                throw new com.valtarex.lib.errors.GenericException(lookupStrings[10]);
            }

            // Check for a password
            iIndex = szPath.indexOf(lookupStrings[14]);
            // Uses the same option flag as the user-name check, so one setting makes both
            // credentials mandatory.
            if (iIndex >= 0)
            {
                m_szPassword = getStringParam(szPath.substring(iIndex + 2));
            }
            else if (OptionsFile.getBoolean(lookupStrings[1], false))
            {
                throw new com.valtarex.lib.errors.GenericException(lookupStrings[9]);
            }

            // check for the RIP id
            iIndex = szPath.indexOf(lookupStrings[6]);
            if (iIndex >= 0)
            {
                m_szRIPId = getStringParam(szPath.substring(iIndex + 2));

                // Example: a 14-character id throws here, while a 13-character one is kept.
                if (m_szRIPId.length() > RIP_ID_EXPECTED_LENGTH)
                {
                    throw new com.valtarex.lib.errors.GenericException(lookupStrings[11]);
                }
            }

            // flag a case where there's a port number and a RIP id
            if (m_nPortNumber != 0 && m_szRIPId.length() > 0)
            {
                throw new com.valtarex.lib.errors.GenericException(lookupStrings[0]);
            }

            // flag a case where there's no port number and no RIP id
            if (m_nPortNumber == 0 && m_szRIPId.length() == 0 && m_nTcpPortNumber == 0)
            {
                throw new com.valtarex.lib.errors.GenericException(lookupStrings[17]);
            }

            // check for a cascade channel
            iIndex = szPath.indexOf(lookupStrings[15]);
            // Uses the same start-or-comma rule as the address check.
            if (iIndex >= 0 && (iIndex <= 0 || szPath.charAt(iIndex - 1) == ','))
            {
                try
                {
                    m_nChannel = getIntParam(szPath.substring(iIndex + 2));
                }
                catch (NumberFormatException e)
                {
                    throw new com.valtarex.lib.errors.GenericException(lookupStrings[5]);
                }
            }

            // check for a device ID
            iIndex = szPath.indexOf(lookupStrings[16]);
            // The device ID is optional; without a matching key it stays empty.
            if (iIndex >= 0 && (iIndex <= 0 || szPath.charAt(iIndex - 1) == ','))
            {
                m_szDeviceID = getStringParam(szPath.substring(iIndex + 2));
            }

            // check for a server name
            iIndex = szPath.indexOf(lookupStrings[8]);
            if (iIndex >= 0)
            {
                // Unlike the other fields, the name runs to the end of the path and is not cut at
                // a delimiter. Any fields written after it become part of the name.
                m_szServerName = szPath.substring(iIndex + 2);

                // this value might be enclosed in matching quotes.  If so, remove them.
                if (m_szServerName.length() > 0 && m_szServerName.charAt(0) == '"')
                {
                    // this is probably enclosed on matching quotes.  We'll look for the trailing quote
                    m_szServerName = m_szServerName.substring(1);
                    // lastIndexOf keeps any inner quotes. Example: a quoted Lab "A" East becomes
                    // Lab "A" East. With no closing quote, only the leading quote is dropped.
                    int quoteIndex = m_szServerName.lastIndexOf('\"');
                    if (quoteIndex >= 0)
                    {
                        m_szServerName = m_szServerName.substring(0, quoteIndex);
                    }
                }
            }

            // check for a loginTimeOut
            iIndex = szPath.indexOf(lookupStrings[2]);
            if (iIndex >= 0)
            {
                // Read as a string and parsed separately, so a bad value does not abort
                // construction.
                String szLoginTimeOut = getStringParam(szPath.substring(iIndex + 2));

                try
                {
                    // Any parse failure is swallowed and the default of 30 remains. A negative
                    // number is accepted as is.
                    m_nLoginTimeOut = Integer.valueOf(szLoginTimeOut).intValue();
                }
                catch (Exception e)
                {}
            }
        }
        else
        {
            throw new com.valtarex.lib.errors.GenericException(lookupStrings[3]);
        }
    }

/////////////////////////////////////////////////////////////////////////////
    public DSPath(String szServerIP, String szDeviceID, String szServerName)
    {
        // Logs the three inputs, then stores them without validation. Port, RIP id, channel,
        // credentials and TCP port keep their defaults, so getDisplayName uses the server name or
        // the generic text.
        com.valtarex.lib.state.Log.trace(TRACE_CONTEXT,
                lookupStrings[24]    + szServerIP +
                lookupStrings[23]   + szDeviceID +
                lookupStrings[22]      + szServerName);

        m_szIPAddress = szServerIP;
        m_szDeviceID = szDeviceID;
        m_szServerName = szServerName;
    }

/////////////////////////////////////////////////////////////////////////////
    public final String getIPAddress()
    {
        return m_szIPAddress;
    }

/////////////////////////////////////////////////////////////////////////////
    public final int getPortNumber()
    {
        return m_nPortNumber;
    }

/////////////////////////////////////////////////////////////////////////////
    public final String getRIPId()
    {
        return m_szRIPId;
    }

/////////////////////////////////////////////////////////////////////////////
    public final int getCascadeChannel()
    {
        return m_nChannel;
    }

/////////////////////////////////////////////////////////////////////////////
    public final String getDeviceID()
    {
        return m_szDeviceID;
    }

/////////////////////////////////////////////////////////////////////////////
    public final String getServerName()
    {
        // Returns the computed display name rather than the raw field, so an empty server name
        // yields a fallback label.
        return getDisplayName();
    }

/////////////////////////////////////////////////////////////////////////////
    public final String getServerIP()
    {
        // Returns the same field as getIPAddress.
        return m_szIPAddress;
    }

/////////////////////////////////////////////////////////////////////////////
    public final String getUserName()
    {
        return m_szUserName;
    }

/////////////////////////////////////////////////////////////////////////////
    public final String getPassword()
    {
        return m_szPassword;
    }

/////////////////////////////////////////////////////////////////////////////
    public final int getLoginTimeOut()
    {
        return m_nLoginTimeOut;
    }

/////////////////////////////////////////////////////////////////////////////
    public final int getTcpPortNumber()
    {
        return m_nTcpPortNumber;
    }

/////////////////////////////////////////////////////////////////////////////
    private String getStringParam(String szSubString)
    {
        // Finds two candidate end positions for the value; the second is the first space.
        int iIndex = szSubString.indexOf("");
        int iIndexSpace = szSubString.indexOf(" ");
        int iUpperLimit;

        if ((iIndex >= 0) && (iIndexSpace >= 0))
        {
            // When both delimiters occur, the value is cut at whichever comes first.
            iUpperLimit = (iIndex > iIndexSpace) ? iIndexSpace : iIndex;
        }
        else if (iIndex >= 0)
        {
            iUpperLimit = iIndex;
        }
        else
        {
            if (iIndexSpace >= 0)
            {
                iUpperLimit = iIndexSpace;
            }
            else
            {
                // With neither delimiter, the whole remainder is the value. Example: a remainder
                // of abc gives abc, and abc def with only the space found gives abc.
                iUpperLimit = szSubString.length();
            }
        }

        return szSubString.substring(0, iUpperLimit);
    }


/////////////////////////////////////////////////////////////////////////////
    private int getIntParam(String szSubString)
                    throws NumberFormatException
    {
        // Locates the end of the number with the same rules as getStringParam.
        int iIndex = szSubString.indexOf("");
        int iIndexSpace = szSubString.indexOf(" ");
        int iUpperLimit;

        if ((iIndex >= 0) && (iIndexSpace >= 0))
        {
            iUpperLimit = (iIndex > iIndexSpace) ? iIndexSpace : iIndex;
        }
        else if (iIndex >= 0)
        {
            iUpperLimit = iIndex;
        }
        else
        {
            if (iIndexSpace >= 0)
            {
                iUpperLimit = iIndexSpace;
            }
            else
            {
                iUpperLimit = szSubString.length();
            }
        }

        // Parsing the cut text throws NumberFormatException for an empty or non-numeric value, and
        // the constructor converts that. Example: 5900 followed by more text yields 5900.
        return new Integer(szSubString.substring(0, iUpperLimit));
    }

/////////////////////////////////////////////////////////////////////////////
    public String getDisplayName()
    {
        // Fallback order: a nonempty server name first, then the RIP id, then a positive port,
        // then the generic resource text. A channel is added only when it is above 0.
        String szName = m_szServerName;

        if (szName.length() == 0)
        {
            if (m_szRIPId.length() > 0)
            {
                if (m_nChannel > 0)
                {
                    // Argument {0} is the RIP id and {1} the channel, filled into the pattern that
                    // RES supplies.
                    Object[] ao = { m_szRIPId, Integer.toString(m_nChannel)};
                    MessageFormat fmt = new MessageFormat(RES.getString(lookupStrings[21]));

                    szName = fmt.format(ao);
                }
                else
                {
                    szName = m_szRIPId;
                }
            }
            else if (m_nPortNumber > 0)
            {
                if (m_nChannel > 0)
                {
                    Object[] ao = { Integer.toString(m_nPortNumber), Integer.toString(m_nChannel) };
                    MessageFormat fmt = new MessageFormat(RES.getString(lookupStrings[20]));

                    szName = fmt.format(ao);
                }
                else
                {
                    szName = Integer.toString(m_nPortNumber);
                }
            }
            else
            {
                // generic server name
                szName = RES.getString(lookupStrings[19]);
            }
        }

        return szName;
    }

/////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString()
    {
        // Joins the server name, address, device ID, RIP id, port and channel in that order.
        return m_szServerName + "" +
                            m_szIPAddress + "" +
                            m_szDeviceID + "" +
                            m_szRIPId + "" +
                            Integer.toString(m_nPortNumber) + "" +
                            Integer.toString(m_nChannel);
    }

/////////////////////////////////////////////////////////////////////////////
    public boolean areEqual(DSPath dsp)
    {
        // The address and RIP id compare case-insensitively. Device ID, server name, credentials,
        // timeout and TCP port are ignored.
        if (m_szIPAddress.equalsIgnoreCase(dsp.m_szIPAddress) &&
                    m_szRIPId.equalsIgnoreCase(dsp.m_szRIPId) &&
                    m_nPortNumber == dsp.m_nPortNumber &&
                    m_nChannel == dsp.m_nChannel)
        {
            return true;
        }

        return false;
    }

/////////////////////////////////////////////////////////////////////////////
    private static char[] toKeyedChars(String s)
    {
        // Returns the same array it builds, after changing it in place.
        char ac[] = s.toCharArray();

        // single-character strings carry an extra key on their first character
        for (int j = 0; ac.length == 1 && j == 0; ++j)
        {
            // ac1 aliases ac, so the XOR changes the returned array. The loop body runs at most
            // once, and only for a one-character string.
            char ac1[] = ac;
            ac1[j] ^= 0x12;
        }

        return ac;
    }

/////////////////////////////////////////////////////////////////////////////
    private static String keyedCharsToString(char ac[])
    {
        // each character is XORed with a key that repeats every five positions
        for (int i = 0; i < ac.length; i++)
        {
            int key;
            // Positions 0 to 4 use keys 92, 57, 48, 113 and 18. Example: index 7 gives 7 % 5 = 2
            // and key 48.
            switch (i % 5)
            {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 18;
                    break;
            }
            // Changes the caller's array in place before it is turned into a string.
            ac[i] ^= (char) key;
        }

        // Interning makes equal results share one String instance.
        return (new String(ac)).intern();
    }

}
