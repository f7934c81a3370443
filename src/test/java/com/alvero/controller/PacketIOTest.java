/*
 * Checks the PacketIO binary format on in-memory Data streams: values written after a header read
 * back in the same order, and an error packet read as a header turns into CommunicationException.
 */
package com.alvero.controller;

import com.alvero.ak.CommunicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PacketIOTest {
    @Test
    void valuesRoundTrip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Packet type 7 here; checkPacketType below is given the same 7 along with a command name.
        PacketIO.writeHeader(out, 7);
        PacketIO.writeInt(out, -5);
        PacketIO.writeLong(out, 1L << 40);
        PacketIO.writeBoolean(out, true);
        PacketIO.writeString(out, "h\u00e9llo");
        // Two nulls are written but only the first is read back as nullable; the second is read as
        // a plain string below.
        PacketIO.writeNullableString(out, null);
        PacketIO.writeNullableString(out, null);
        PacketIO.flush(out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        PacketIO.checkPacketType(in, 7, "cmd");
        assertEquals(-5, PacketIO.readInt(in));
        assertEquals(1L << 40, PacketIO.readLong(in));
        assertTrue(PacketIO.readBoolean(in));
        assertEquals("h\u00e9llo", PacketIO.readString(in));
        assertNull(PacketIO.readNullableString(in));
        // readString on a null written by writeNullableString must throw CommunicationException,
        // so the two string forms are not interchangeable.
        assertThrows(CommunicationException.class, () -> PacketIO.readString(in));
    }

    @Test
    void errorPacketBecomesCommunicationException() throws IOException {
        CommunicationException unknown = assertThrows(CommunicationException.class,
                () -> PacketIO.readHeader(errorPacket("Unknown packet type: 42"), "set_jvm_version_number"));
        // For an unknown-packet-type error, the message must name the command and keep the agent's
        // text.
        assertTrue(unknown.getMessage().contains("set_jvm_version_number"), unknown.getMessage());
        assertTrue(unknown.getMessage().contains("Unknown packet type: 42"), unknown.getMessage());

        CommunicationException other = assertThrows(CommunicationException.class,
                () -> PacketIO.readHeader(errorPacket("disk full"), "set_jvm_version_number"));
        // Any other error text comes through alone, without the command name.
        assertEquals("disk full", other.getMessage());
    }

    /**
     * An error packet is a header of type 0 followed by a string message.
     */
    private static DataInputStream errorPacket(String message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        PacketIO.writeHeader(out, 0);
        PacketIO.writeString(out, message);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
