/*
 * Wraps a DSData buffer whose header holds a recognizable pattern, set by subclasses, and a
 * big-endian length field of two or four bytes at a configurable offset. The constructors fix the
 * header size, the length offset and the length width. setDataAndType stores the pattern and the
 * length, and getPacketLength reads the length back. Writing the length also updates the buffer's
 * used length.
 */
package com.valtarex.vm;

import com.valtarex.lib.state.Log;

public abstract class Packet
{
	private static final String TRACE_CONTEXT;
	protected static final int PACKET_HEADER_LENGTH = 10;
	protected static final int PACKET_LENGTH_OFFSET = 4;
	protected static final int NUM_BYTES_PACKET_LENGTH = 4;
	protected DSData m_dsData;
	private int m_nPacketHeaderLength;
	private int m_nPacketLengthOffset;
	private int m_nNumBytesPacketLength;
	private static final String logPrefix;

	static
	{
		// Both strings come from decode, which XORs each character with a key that repeats every
		// five positions.
		TRACE_CONTEXT = decode("");
		logPrefix = decode("");
	}

	public Packet()
	{
		m_dsData = new DSData(PACKET_HEADER_LENGTH, PACKET_LENGTH_OFFSET);
		m_nPacketHeaderLength = PACKET_HEADER_LENGTH;
		m_nPacketLengthOffset = PACKET_LENGTH_OFFSET;
		m_nNumBytesPacketLength = NUM_BYTES_PACKET_LENGTH;
	}

	public Packet(int headerLength, int lengthOffset, int numBytesPacketLength)
	{
		m_dsData = new DSData(headerLength, lengthOffset);
		m_nPacketHeaderLength = headerLength;
		m_nPacketLengthOffset = lengthOffset;
		m_nNumBytesPacketLength = numBytesPacketLength;
	}

	public Packet(DSData data, int headerLength, int lengthOffset, int numBytesPacketLength)
	{
		m_dsData = data;
		m_nPacketHeaderLength = headerLength;
		m_nPacketLengthOffset = lengthOffset;
		m_nNumBytesPacketLength = numBytesPacketLength;
	}

	public DSData getData()
	{
		return m_dsData;
	}

	public void setData(DSData data)
	{
		m_dsData = data;
	}

	public void setData(byte value, int i)
	{
		m_dsData.getData()[i] = value;
	}

	/**
	 * Hands the buffer over and nulls it in the source, so the source must not be read afterwards;
	 * getData(int) on it would throw NullPointerException.
	 */
	protected void transferDataObject(Packet packet)
	{
		m_dsData = packet.m_dsData;
		packet.m_dsData = null;
	}

	public byte getData(int i)
	{
		return m_dsData.getData()[i];
	}

	public void setDataAndType(DSData data, byte pattern[], short length)
	{
		setData(data);
		setPacketRecognizablePattern(pattern);
		// A four-byte field takes the int form. When branchFlag is zero the method stops there;
		// otherwise the two-byte form is also written at the same offset.
		if (m_nNumBytesPacketLength == 4)
		{
			setPacketLength((int) length);
			if (AbstractJFrameVM.branchFlag == 0)
				return;
		}
		setPacketLength(length);
	}

	protected void clearDataObject()
	{
		m_dsData = null;
	}

	public abstract void setPacketRecognizablePattern(byte pattern[]);

	protected short getPacketLength()
	{
		byte bytes[] = m_dsData.getData();
		// Bytes are big-endian. For a four-byte field only the low two bytes are read, so a stored
		// 300 (00 00 01 2C) gives (0x01<<8)|0x2C = 300, and values above 32767 wrap negative in
		// the short.
		if (m_nNumBytesPacketLength == 2)
			return (short) (bytes[m_nPacketLengthOffset] << 8 & 0xff00 | bytes[m_nPacketLengthOffset + 1] & 0xff);
		if (m_nNumBytesPacketLength == 4)
			return (short) (bytes[m_nPacketLengthOffset + 2] << 8 & 0xff00 | bytes[m_nPacketLengthOffset + 3] & 0xff);
		// Any other width is logged and reads as 0.
		Log.error(TRACE_CONTEXT, logPrefix + m_nNumBytesPacketLength);
		return 0;
	}

	public void setPacketLength(short length)
	{
		byte bytes[] = m_dsData.getData();
		// Writes the value big-endian into the first two bytes of the field, so 300 becomes 0x01,
		// 0x2C.
		bytes[m_nPacketLengthOffset] = (byte) (length >> 8 & 0xff);
		bytes[m_nPacketLengthOffset + 1] = (byte) (length & 0xff);
		m_dsData.setUsedLength(length);
	}

	public void setPacketLength(int length)
	{
		byte bytes[] = m_dsData.getData();
		bytes[m_nPacketLengthOffset + 0] = (byte) (length >> 24 & 0xff);
		bytes[m_nPacketLengthOffset + 1] = (byte) (length >> 16 & 0xff);
		bytes[m_nPacketLengthOffset + 2] = (byte) (length >> 8 & 0xff);
		bytes[m_nPacketLengthOffset + 3] = (byte) (length & 0xff);
		m_dsData.setUsedLength(length);
	}

	protected byte getHeaderLength()
	{
		return (byte) m_nPacketHeaderLength;
	}

	// Every character is XOR-ed with a rotating key
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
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
			return 19;
		case 1:
			return 55;
		case 2:
			return 116;
		case 3:
			return 6;
		default:
			return 4;
		}
	}
}
