/*
 * Reads and writes the fields of a binary packet protocol over Data streams, which use big-endian
 * order. Each packet starts with a header made of an 8-byte magic long and a 4-byte type int. A
 * type of 0 marks an error packet whose body is a string message, and readHeader turns it into a
 * CommunicationException. Strings travel as a 4-byte length followed by the encoded bytes, and the
 * length -1 stands for null. Malformed input is reported as a CommunicationException carrying
 * ProtocolConstants.INVALID_RESPONSE_MESSAGE.
 */
package com.alvero.controller;

import com.alvero.ak.CommunicationException;
import com.alvero.ak.StringCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PacketIO {
    /**
     * Written first in every header and compared on read; any other value makes readHeader fail
     * before the type is read.
     */
    public static final long HEADER_MAGIC = 123456789;

    private PacketIO() {
    }

    public static void writeHeader(@NotNull DataOutputStream out, int packetType) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        writeLong(out, HEADER_MAGIC);
        writeInt(out, packetType);
    }

    /**
     * Returns the packet type after checking the magic; command names the request in the
     * exceptions thrown for error packets.
     */
    public static int readHeader(@NotNull DataInputStream in, @NotNull String command) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (command == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        long magic = in.readLong();
        if (HEADER_MAGIC != magic) {
            throw new IOException("Invalid header magic number:" + magic);
        }
        int type = in.readInt();
        if (type == 0) {
            String errMsg = readString(in);
            // An error that names an unknown packet type is reported with the command attached, so
            // the caller can tell which request the other side did not recognize; other errors
            // carry only the message.
            if (errMsg.startsWith("Unknown packet type:")) {
                throw new CommunicationException(command, errMsg);
            }
            throw new CommunicationException(errMsg);
        }
        return type;
    }

    /**
     * Reads the header and requires its type to equal expectedType; for example, with expectedType
     * 5 and a received type 7 it throws "Wrong packet type: 7, expected 5". Error packets are
     * raised by readHeader before this comparison.
     */
    public static void checkPacketType(@NotNull DataInputStream in, int expectedType, @NotNull String command) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (command == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        int type = readHeader(in, command);
        if (type != expectedType) {
            throw new CommunicationException(command, "Wrong packet type: " + type + ", expected " + expectedType);
        }
    }

    public static void writeInt(@NotNull DataOutputStream out, int data) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        out.writeInt(data);
    }

    public static int readInt(@NotNull DataInputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return in.readInt();
    }

    /**
     * Reads an int count; zero is accepted, and negatives throw a CommunicationException.
     */
    public static int readCount(@NotNull DataInputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final int count = readInt(in);
        if (count < 0) {
            throw new CommunicationException(ProtocolConstants.INVALID_RESPONSE_MESSAGE, "negative count: " + count);
        }
        return count;
    }

    public static void writeBoolean(@NotNull DataOutputStream out, boolean data) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // A boolean takes one byte, 1 or 0, and readBoolean treats any nonzero byte as true.
        out.writeByte(data ? 1 : 0);
    }

    public static boolean readBoolean(@NotNull DataInputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return in.readByte() != 0;
    }

    public static void writeLong(@NotNull DataOutputStream out, long data) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        out.writeLong(data);
    }

    public static long readLong(@NotNull DataInputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return in.readLong();
    }

    public static void writeNullableString(@NotNull DataOutputStream out, @Nullable String data) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Null is encoded as the length -1 alone, four bytes, which readNullableString maps back
        // to null.
        if (data == null) out.writeInt(-1);
        else writeString(out, data);
    }

    public static void writeString(@NotNull DataOutputStream out, @NotNull String data) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // For example, a string that encodes to 3 bytes is written as the int 3 followed by those
        // 3 bytes, 7 bytes in all.
        byte[] bytes = StringCodec.encode(data);
        out.writeInt(bytes.length);
        for (byte b : bytes) out.writeByte(b);
    }

    @Nullable
    public static String readNullableString(@NotNull DataInputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        int length = in.readInt();
        // -1 is the null marker from writeNullableString; any other negative can only come from
        // bad data.
        if (length == -1) return null;
        if (length < 0) {
            throw new CommunicationException(ProtocolConstants.INVALID_RESPONSE_MESSAGE, "Negative string length: " + length);
        }
        final byte[] b;
        // A huge length from bad data could exceed the heap, so the allocation failure is reported
        // as an invalid response instead of an OutOfMemoryError.
        try {
            b = new byte[length];
        } catch (OutOfMemoryError e) {
            throw new CommunicationException(ProtocolConstants.INVALID_RESPONSE_MESSAGE, "Cannot allocate " + length + " bytes");
        }
        // readByte throws EOFException if the stream ends before length bytes arrive.
        for (int i = 0; i < b.length; i++) {
            b[i] = in.readByte();
        }
        return StringCodec.decode(b);
    }

    @NotNull
    public static String readString(@NotNull DataInputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        String s = readNullableString(in);
        if (s == null) {
            throw new CommunicationException(ProtocolConstants.INVALID_RESPONSE_MESSAGE, "Unexpected null string");
        }
        if (s == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return s;
    }

    public static void flush(@NotNull DataOutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        out.flush();
    }
}
