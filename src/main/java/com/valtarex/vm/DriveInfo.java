/*
 * Holds a drive's type, status and capability bits exactly as given to the constructor and returns
 * them through getters; two type constants are offered for comparing types.
 */
package com.valtarex.vm;

public class DriveInfo
{
    public static final int TYPE_FLOPPY = 1;
    public static final int TYPE_CD     = 2;
    
/////////////////////////////////////////////////////////////////////////////
    public DriveInfo(byte bDriveType, byte bDriveStatus, short sDriveCapabilities)
    {
        // Overwrites the zero defaults of the package-visible fields, which code in the same
        // package can still change afterwards.
        m_bDriveType = bDriveType;
        m_bDriveStatus = bDriveStatus;
        m_sDriveCapabilities = sDriveCapabilities;
    }
/////////////////////////////////////////////////////////////////////////////
    public byte getDriveType()
    {
        return m_bDriveType;
    }
/////////////////////////////////////////////////////////////////////////////
    public byte getDriveStatus()
    {
        return m_bDriveStatus;
    }
/////////////////////////////////////////////////////////////////////////////
    public short getDriveCapabilities()
    {
        return m_sDriveCapabilities;
    }
    byte m_bDriveType = 0;
    byte m_bDriveStatus = 0;
    short m_sDriveCapabilities = 0;
}
