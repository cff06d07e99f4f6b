package com.valtarex.vm;

//! What the windows take from the session: the window title and the number of remote drives
public class SessionParameters
{
    /**
     * Filled within the package; title empty and no drives until set.
     */
    String m_szTitle = "";
    int m_nNumberOfDevices = 0;

    public int getNumberOfDevices()
    {
        return m_nNumberOfDevices;
    }
}
