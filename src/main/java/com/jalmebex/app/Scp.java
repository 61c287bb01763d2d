/*
 * Checks, splits and reassembles framed byte packets sent as BLE fragments, and reads one value
 * out of a telemetry reply. valid accepts two frame forms, picked by bit 0x10 of byte 2: a 16-bit
 * checksum form whose length comes from byte 3, or an 8-bit checksum form whose body size comes
 * from bits 2–3 of byte 2. matches pairs a reply with the command it answers. fragments cuts a
 * valid packet into countdown-numbered pieces, and Assembler rebuilds packets from those pieces
 * across push calls. usage uses both valid and matches before it reads a record.
 */
package com.jalmebex.app;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class Scp {

    static final byte[] TELEMETRY = hex("00 C9 10 02 01 01 75 D6");

    static byte[] hex(String value) {
        String[] items = value.split(" ");
        byte[] out = new byte[items.length];
        for (int i = 0; i < out.length; ++i) {
            out[i] = (byte) Integer.parseInt(items[i], 16);
        }
        return out;
    }

    static int u(byte value) {
        return value & 0xff;
    }

    /**
     * Bitwise MSB-first CRC over packet[2..end), so the first two bytes are excluded; it starts at
     * 0 and applies no final XOR. With wide set, each byte is fed into the high byte of a 16-bit
     * register.
     */
    static int crc(byte[] packet, int end, boolean wide) {
        int crc = 0;
        int topBit = wide ? 0x8000 : 0x80;
        int polynomial = wide ? 0x755B : 0x07;
        int mask = wide ? 0xffff : 0xff;
        for (int i = 2; i < end; ++i) {
            crc ^= u(packet[i]) << (wide ? 8 : 0);
            for (int bit = 0; bit < 8; ++bit) {
                crc = ((crc & topBit) != 0 ? polynomial : 0) ^ (crc << 1);
                crc &= mask;
            }
        }
        return crc;
    }

    static boolean valid(byte[] p) {
        if (p.length < 5 || p[0] != 0) {
            return false;
        }
        boolean crc16 = (p[2] & 0x10) != 0;
        // The checksum takes the last one or two bytes; for example, a 10-byte 16-bit frame sums
        // bytes 2–7 and stores the result little-endian in bytes 8–9.
        int sumEnd = p.length - (crc16 ? 2 : 1);
        if (crc16) {
            // The 16-bit form has 6 framing bytes around a body of byte 3's length, so byte 3 = 4
            // requires exactly 10 bytes.
            return p.length >= 6
                    && p.length == u(p[3]) + 6
                    && (crc(p, sumEnd, true) == (u(p[sumEnd]) | (u(p[sumEnd + 1]) << 8)));
        }
        int[] bodySizes = {0, 4, 14, 24};
        // Bits 2–3 of byte 2 index the table; for example, index 1 gives a 4-byte body and a
        // required length of 9.
        int bodySize = bodySizes[(p[2] >> 2) & 3];
        return p.length == bodySize + 5 && crc(p, sumEnd, false) == u(p[sumEnd]);
    }

    static boolean matches(byte[] command, byte[] reply) {
        // Only the reply must carry bit 0x80 in byte 2, and both must agree on the 0x10
        // form bit.
        if (reply.length < 5 || (reply[2] & 0x80) == 0) {
            return false;
        }
        int mask = command[2] ^ reply[2];
        if ((mask & 0x10) != 0) {
            return false;
        }
        // The 16-bit form compares the low five bits of byte 2 and bytes 4–5; the short form
        // compares only the low two bits and byte 3.
        if ((command[2] & 0x10) != 0) {
            return command.length >= 8
                    && reply.length >= 8
                    && ((command[2] & 0x1f) == (reply[2] & 0x1f))
                    && command[4] == reply[4]
                    && command[5] == reply[5];
        }
        return ((command[2] & 0x03) == (reply[2] & 0x03)) && command[3] == reply[3];
    }

    static List<byte[]> fragments(byte[] packet) {
        if (!valid(packet)) {
            throw new IllegalArgumentException("Geçersiz SCP komutu");
        }
        List<byte[]> result = new ArrayList<>();
        // Byte 0 is never sent, so this is ceil((length - 1) / 19); for example, a 30-byte packet
        // leaves 29 bytes and gives 2 parts, of 19 and 10 data bytes.
        int count = (packet.length + 17) / 19;
        for (int i = 0; i < count; ++i) {
            int offset = i * 19;
            int length = Math.min(19, packet.length - 1 - offset);
            byte[] part = new byte[1 + length];
            // The header counts down, so the last part carries 0, which the Assembler treats as
            // the end.
            part[0] = (byte) (count - i - 1);
            System.arraycopy(packet, 1 + offset, part, 1, length);
            result.add(part);
        }
        return result;
    }

    static int usage(byte[] telemetry) {
        if (!valid(telemetry) || !matches(TELEMETRY, telemetry) || (telemetry[2] & 0x20) != 0) {
            return -1;
        }
        // A 6-byte header and 2-byte checksum surround whole 8-byte records; other lengths are
        // rejected.
        if ((telemetry.length - 8) % 8 != 0) {
            return -1;
        }
        // The first record whose last byte is 0x8e wins, and its bytes 4–5 are read little-endian.
        for (int i = 6; i < telemetry.length - 2; i += 8) {
            if (u(telemetry[i + 7]) == 0x8e) {
                return u(telemetry[i + 4]) | (u(telemetry[i + 5]) << 8);
            }
        }
        return -1;
    }

    static final class Assembler {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        /**
         * Holds the countdown of the last accepted fragment, or -1 when no packet is in progress.
         */
        private int expected = -1;

        void reset() {
            buffer.reset();
            expected = -1;
        }

        byte[] push(byte[] fragment) {
            if (fragment.length == 0) {
                throw new IllegalArgumentException("Boş BLE paketi");
            }
            int count = u(fragment[0]);
            // A lone fragment counted 0 is already a whole packet, since its count byte doubles as
            // the leading zero.
            if (expected == -1 && count == 0) {
                if (fragment.length > 261) {
                    throw new IllegalArgumentException("Büyük BLE paketi");
                }
                return fragment.clone();
            }
            // The reset drops any partial packet, so the next push starts a new one.
            if (fragment.length < 2
                    || fragment.length > 20
                    || (count > 0 && fragment.length != 20)
                    || (expected != -1 && expected - 1 != count)) {
                reset();
                throw new IllegalArgumentException("BLE paket sırası bozuk");
            }
            if (buffer.size() == 0) {
                // Restores the leading zero byte that fragments dropped.
                buffer.write(0);
            }
            buffer.write(fragment, 1, fragment.length - 1);
            if (buffer.size() > 261) {
                reset();
                throw new IllegalArgumentException("Büyük BLE paketi");
            }
            // More fragments are due, so null tells the caller to keep feeding.
            if (count > 0) {
                expected = count;
                return null;
            }
            byte[] out = buffer.toByteArray();
            reset();
            return out;
        }
    }
}
