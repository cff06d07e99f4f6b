/*
 * An APCP packet with a fixed layout: bytes 0–3 hold the pattern, 4–7 the big-endian length and
 * 8–9 the message type, which fills Packet's default ten-byte header.
 */
package com.valtarex.vm;

public class PacketAPCP extends Packet
{
	private static final String recognizablePattern = decode("");

	public PacketAPCP(DSData data)
	{
		super(data, PACKET_HEADER_LENGTH, PACKET_LENGTH_OFFSET, NUM_BYTES_PACKET_LENGTH);
		// copyOf pads with zero bytes or truncates, so exactly four pattern bytes are written;
		// getBytes uses the platform default charset.
		setPacketRecognizablePattern(java.util.Arrays.copyOf(recognizablePattern.getBytes(), 4));
	}

	public void setPacketRecognizablePattern(byte pattern[])
	{
		byte bytes[] = m_dsData.getData();
		bytes[0] = pattern[0];
		bytes[1] = pattern[1];
		bytes[2] = pattern[2];
		bytes[3] = pattern[3];
	}

	public int getMessageType()
	{
		byte bytes[] = m_dsData.getData();
		// Reads an unsigned 16-bit big-endian value, so bytes 0x01, 0x02 give 258.
		return bytes[8] << 8 & 0xff00 | bytes[9] & 0xff;
	}

	public void setMessageType(int type, int length)
	{
		// Writes the length field directly at offset 4 instead of through setPacketLength, using
		// the same byte order.
		m_dsData.setUsedLength(length);
		byte bytes[] = m_dsData.getData();
		bytes[4] = (byte) (length >> 24 & 0xff);
		bytes[5] = (byte) (length >> 16 & 0xff);
		bytes[6] = (byte) (length >> 8 & 0xff);
		bytes[7] = (byte) (length & 0xff);
		bytes[8] = (byte) (type >> 8 & 0xff);
		bytes[9] = (byte) (type & 0xff);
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
			return 60;
		case 1:
			return 27;
		case 2:
			return 26;
		case 3:
			return 2;
		default:
			return 45;
		}
	}
}
