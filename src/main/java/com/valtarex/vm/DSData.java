/*
 * Wraps a packet buffer with a used length and two offsets: the header length and the position of
 * a 4-byte length field. getPacketLength reads that field as a big-endian int, and
 * clearHeaderAndCommand zeroes the header plus the eight bytes after it.
 */
package com.valtarex.vm;

import java.util.Arrays;

/** This class wraps around the buffer containing the packet */
class DSData
{
    /**
     * The default buffer is 8220 bytes. setData(byte[]) can swap in an array of any size, and
     * getSize then reports that array's length.
     */
    private static final int MAX_DATA_SIZE       = 8220;
    private byte[]           m_data              = new byte[MAX_DATA_SIZE];
    private int              m_nUsedLength       = 0;
    private int m_nDataID;
    private int m_nPacketHeaderLength;
    private int m_nPacketLengthOffset;

    public DSData(int nPacketHeaderLength, int nPacketLengthOffset)
    {
        m_nPacketHeaderLength = nPacketHeaderLength;
        m_nPacketLengthOffset = nPacketLengthOffset;
    }

    public DSData(int nID, int nPacketHeaderLength, int nPacketLengthOffset)
    {
        m_nDataID = nID;
        m_nPacketHeaderLength = nPacketHeaderLength;
        m_nPacketLengthOffset = nPacketLengthOffset;
    }

    public void setUsedLength(int nLength)
    {
        m_nUsedLength = nLength;
    }

    public int getUsedLength()
    {
        return m_nUsedLength;
    }

    public byte[] getData()
    {
        return m_data;
    }

    public void setData(byte[] data)
    {
        m_data = data;
    }

    /**
     * The index is a signed byte, so only positions 0 to 127 can be written, and a negative index
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setData(byte index, byte data)
    {
        m_data[index] = data;
    }
    
    public int getPacketLength()
    {
        // The first byte is not masked, so its sign becomes the sign of the result. For example,
        // bytes 00 00 01 F4 give 500. Offset + 3 must lie inside the buffer.
        return  ((m_data[m_nPacketLengthOffset] << 24)
                 | ((m_data[m_nPacketLengthOffset + 1] << 16) & 0x00FF0000)
                 | ((m_data[m_nPacketLengthOffset + 2] << 8) & 0x0000FF00)
                 | (m_data[m_nPacketLengthOffset + 3] & 0x000000FF));
    }
    
    public void clearHeaderAndCommand()
    {
        // Zeroes m_nPacketHeaderLength + 8 bytes from index 0; a header length of 12, for example,
        // clears indices 0 to 19.
        for(int i = 0; i < m_nPacketHeaderLength + 8; i++)
            m_data[i] = 0;
    }
    
    public int getSize()
    {
        return m_data.length;
    }
    
    private void clearAll() {
    	Arrays.fill(m_data, (byte)0);
    }

    public byte getInfo(int index) {
        return m_data[index];
    }
}
