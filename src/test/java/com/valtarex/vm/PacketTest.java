/*
 * Unit checks with no network: PacketAPCP reads and writes its type and length through the DSData
 * it wraps, and DSPath is built from an address, device and name, compared, and rejected for a
 * malformed string.
 */
package com.valtarex.vm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.valtarex.lib.errors.GenericException;

class PacketTest
{
    @Test
    void packetAPCPCarriesMessageTypeAndLengthInItsDSData()
    {
        DSData data = new DSData(10, 4);
        PacketAPCP packet = new PacketAPCP(data);
        // The length given with the message type is written into the shared DSData, as both packet
        // length and used length, so data and packet report 300.
        packet.setMessageType(AVMPStatus.USER_LOGIN_STATUS, 300);
        assertEquals(AVMPStatus.USER_LOGIN_STATUS, packet.getMessageType());
        assertEquals(300, data.getPacketLength());
        assertEquals(300, data.getUsedLength());
        assertEquals(300, packet.getPacketLength());
        // setPacketLength overrides the 300 set with the type.
        packet.setPacketLength(12);
        assertEquals(12, packet.getPacketLength());
        assertEquals(0, data.getInfo(0));
    }

    @Test
    void dsPathFromAddressDeviceAndServerName() throws Exception
    {
        DSPath path = new DSPath("127.0.0.1", "dev", "");
        assertEquals("127.0.0.1", path.getServerIP());
        assertEquals("dev", path.getDeviceID());
        assertEquals("", path.getDisplayName());
        assertEquals("rack", new DSPath("127.0.0.1", "", "rack").getServerName());
        // areEqual compares only the server address: a different device and name still match,
        // while a different IP does not.
        assertTrue(path.areEqual(new DSPath("127.0.0.1", "other", "x")));
        assertFalse(path.areEqual(new DSPath("127.0.0.2", "dev", "")));
        // The one-string constructor throws GenericException on this form instead of parsing it.
        assertThrows(GenericException.class, () -> new DSPath("ip=127.0.0.1 port=2"));
    }
}
