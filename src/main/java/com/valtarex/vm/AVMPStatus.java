/*
 * Defines protocol message codes, video encoding values and login result codes, plus the
 * per-session state gathered during login. That state covers the login result, the client and
 * appliance random numbers, the user name, video socket and encryption flags, preemption options
 * and the video encoding. The accessors read and write fields without validation or
 * synchronization, so callers coordinate access to one instance themselves.
 */
package com.valtarex.vm;

public class AVMPStatus
{
    /**
     * Message-type codes are int values, wider than the byte status codes below.
     */
    public static final int USER_LOGIN_STATUS                      = 0x8300;
    public static final int USER_LOGIN_STATUS_NEW_TYPE             = 0x8305;
    public static final int VIDEO_CONNECT_STATUS                   = 0x84;
                                
    /**
     * The encoding values are distinct single bits (4, 8 and 16), so each can be tested with a
     * mask.
     */
    public static final byte VIDEO_ENCODING_AVC                    = 0x04;
    public static final byte VIDEO_ENCODING_DVC7                   = 0x08;
    public static final byte VIDEO_ENCODING_DVC15                  = 0x10;

    //
    // Status for user login
    //
    public static final byte LOGIN_SUCCEEDED                                        = 0x00;
    /**
     * 0xff cast to byte is -1, the same value the constructor puts in m_byLoginStatus, so a status
     * that was never set reads as LOGIN_FAILED.
     */
    public static final byte LOGIN_FAILED                                           = (byte)0xff;
    /**
     * Specific failure reasons use consecutive codes from 0x01 to 0x17 (23).
     */
    public static final byte LOGIN_FAILED_INVALID_USER_NAME                         = 0x01;
    public static final byte LOGIN_FAILED_INVALID_PASSWORD                          = 0x02;
    public static final byte LOGIN_FAILED_CHANNEL_ACCESS_DENIED                     = 0x03;
    public static final byte LOGIN_FAILED_CHANNEL_IN_USE                            = 0x04;
    public static final byte LOGIN_FAILED_CHANNEL_NOT_FOUND                         = 0x05;
    public static final byte LOGIN_FAILED_SERVER_NOT_AVAILABLE_CAN_PREEMPT          = 0x06;
    public static final byte LOGIN_FAILED_CHANNEL_IN_USE_BY_LOCAL_USER              = 0x07;
    public static final byte LOGIN_FAILED_ALL_CHANNELS_IN_USE                       = 0x08;
    public static final byte LOGIN_FAILED_INSUFFICIENT_ACCESS_RIGHTS                = 0x09;
    public static final byte LOGIN_FAILED_USER_LOCKED_OUT                           = 0x0A;
    public static final byte LOGIN_FAILED_CHANNEL_IN_USE_BY_LOCAL_USER_CAN_PREEMPT  = 0x0B;
    public static final byte LOGIN_FAILED_CHANNEL_IN_USE_BY_EXCLUSIVE_LOCAL_USER    = 0x0C;
    public static final byte LOGIN_FAILED_CHANNEL_UPGRADE_IN_PROGRESS               = 0x0D;
    public static final byte LOGIN_FAILED_CHANNEL_IN_USE_BY_EXCLUSIVE_USER          = 0x0E;
    public static final byte LOGIN_FAILED_SHARE_REQUEST_DENIED                      = 0x0F;
    public static final byte LOGIN_FAILED_SHARE_REQUEST_TIMED_OUT                   = 0x10;
    public static final byte LOGIN_FAILED_EXCLUSIVE_REQUEST_FAILED                  = 0x11;
    public static final byte LOGIN_FAILED_PEM_BLOCKAGE                              = 0x12;
    public static final byte LOGIN_FAILED_PEM_BLOCKAGE_USER_CAN_PREEMPT             = 0x13;
    public static final byte LOGIN_FAILED_PEM_BLOCKAGE_BY_LOCAL_USER                = 0x14;
    public static final byte LOGIN_FAILED_PEM_BLOCKAGE_BY_LOCAL_USER_CAN_PREEMPT    = 0x15;
    public static final byte LOGIN_FAILED_NETWORK_AUTH_SERVER_ERROR                 = 0x16;
    public static final byte LOGIN_FAILED_INVALID_EXPIRED_CERT_ERROR                = 0x17;


    /**
     * Timeout-info variants use a separate range, from 0x32 (50) to 0x36 (54).
     */
    public static final byte LOGIN_FAILED_CHANNEL_IN_USE_BY_LOCAL_USER_CAN_PREEMPT_TIMEOUT_INFO    = 0x32;
    public static final byte LOGIN_FAILED_SERVER_NOT_AVAILABLE_CAN_PREEMPT_TIMEOUT_INFO             = 0x33;
    public static final byte LOGIN_FAILED_PREEMPT_REJECTED                                          = 0x34;
    public static final byte LOGIN_FAILED_PEM_BLOCKAGE_BY_LOCAL_USER_CAN_PREEMPT_TIMEOUT_INFO       = 0x35;
    public static final byte LOGIN_FAILED_PEM_BLOCKAGE_USER_CAN_PREEMPT_TIMEOUT_INFO                = 0x36;

    /**
     * A further range runs from 0x3c (60) to 0x40 (64).
     */
    public static final byte LOGIN_FAILED_MAX_NUMBER_SHARED_USERS                   = 0x3c;
    public static final byte LOGIN_FAILED_PREEMPTION_IN_PROGRESS                    = 0x3d;
    public static final byte LOGIN_FAILED_EXCLUSIVE_MODE_NOT_AVAILABLE_THIS_USER    = 0x3e;
    public static final byte LOGIN_FAILED_EXCLUSIVE_MODE_NOT_AVAILABLE_ANY_USER     = 0x3f;
    public static final byte LOGIN_FAILED_NO_PREEMPTION_PRIVILEGES                  = 0x40;

    /**
     * 0x64 is 100, outside every login range, and marks a network failure rather than a refused
     * login.
     */
    public static final byte CONNECTION_FAILED_NETWORK_PROBLEM                      = 0x64;


    /**
     * Stays -1, equal to LOGIN_FAILED, until a result is stored.
     */
    private byte             m_byLoginStatus             = -1;
    /**
     * Zero until a value is stored with setApplianceRandom.
     */
    private int              m_nApplianceRandom          = 0;
    private int              m_nClientRandom             = 0;
    private String           m_szUserName                = null;
    /**
     * Starts true, unlike the other flags, until setVideoSocketUsed changes it.
     */
    private boolean          m_bVideoSocketUsed          = true;
    private boolean          m_bVideoEncrypted           = false;
    private boolean          m_bOtherUserCanRejectPreemption = false;
    private byte             m_byVideoEncoding           = 0;
    private byte             m_bySessionType             = 0;
    private byte                    m_byPreemptionTimeout   = 0;
    private byte                    m_bySharePreemptionMode   = 0;
    
    /**
     * Math.random returns a value in [0,1), so the client random is an integer from 0 to 9999999;
     * for example, 0.12345678 gives 1234567. The remaining assignments repeat the field
     * initializers.
     */
    public AVMPStatus()
    {
        m_nClientRandom = (int)(Math.random() * 10000000);
        m_byLoginStatus    = -1;
        m_nApplianceRandom = 0;
        m_szUserName       = null;
    }

    public final byte getLoginStatus()
    {
        return m_byLoginStatus;
    }

    /**
     * Accepts any byte; nothing checks it against the codes above.
     */
    public final void setLoginStatus(byte byLoginStatus)
    {
        m_byLoginStatus = byLoginStatus;
    }

    public final int getClientRandom()
    {
        return m_nClientRandom;
    }

    public final int getApplianceRandom()
    {
        return m_nApplianceRandom;
    }

    public final void setApplianceRandom(int nApplianceRandom)
    {
        m_nApplianceRandom = nApplianceRandom;
    }

    public final String getUserName()
    {
        return m_szUserName;
    }

    public final void setUserName(String szUserName)
    {
        m_szUserName = szUserName;
    }
    
    public final boolean canOtherUserRejectPreemption()
    {
        return m_bOtherUserCanRejectPreemption;
    }
    
    public final void setOtherUserCanRejectPreemption(boolean bCanAppRejectPreemption)
    {
        m_bOtherUserCanRejectPreemption = bCanAppRejectPreemption;
    }

    /**
     * The value is a signed byte, so anything above 127 reads back negative; mask it with 0xff to
     * get 0 to 255.
     */
    public final byte getPreemptionTimeout()
    {
        return m_byPreemptionTimeout;
    }
    
    public final void setPreemptionTimeout(byte byPreemptionTimeout)
    {
        m_byPreemptionTimeout = byPreemptionTimeout;
    }

    public final boolean isVideoSocketUsed()
    {
        return m_bVideoSocketUsed;
    }
    
    public final void setVideoSocketUsed(boolean bVideoSocketUsed)
    {
        m_bVideoSocketUsed = bVideoSocketUsed;
    }
    
    public final boolean isVideoEncrypted()
    {
        return m_bVideoEncrypted;
    }
    
    public final void setVideoEncrypted(boolean bVideoEncrypted)
    {
        m_bVideoEncrypted = bVideoEncrypted;
    }
    
    public final byte getSharePreemptionMode()
    {
        return m_bySharePreemptionMode;    
    }
    
    public final void setSharePreemptionMode(byte bySharePreemptionMode)
    {
        m_bySharePreemptionMode = bySharePreemptionMode;
    }

    /**
     * Zero until a value is stored with setVideoEncodingType.
     */
    public final byte getVideoEncodingType()
    {
        return m_byVideoEncoding;
    }
    
    public final void setVideoEncodingType(byte byVideoEncodingType)
    {
        m_byVideoEncoding = byVideoEncodingType;
    }

}
