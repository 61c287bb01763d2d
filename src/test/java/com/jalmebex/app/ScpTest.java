/*
 * Plain JUnit tests of the Scp packet helpers: checksums in both forms, fragmenting and
 * reassembly, matching replies to commands, and reading usage. The packets are built by hand.
 */
package com.jalmebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScpTest {
  // Checksums worked out apart from Scp.crc.
  static final byte[] SHORT = Scp.hex("00 01 08 05 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 C3");
  /**
   * Bit 0x10 in byte 2 selects the two-byte checksum, so LONG ends in two checksum bytes and
   * SHORT, with 0x08 there, ends in one.
   */
  static final byte[] LONG = Scp.hex("00 C9 10 22 01 01 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13 14 15 16 17"
      + " 18 19 1A 1B 1C 1D 1E 1F 20 21 22 23 24 25 6C 0C");
  static final byte[] REPLY = Scp.hex("00 C9 90 12 01 01 55 00 00 00 00 00 00 01 00 00 00 00 23 01 00 8E 26 54");

  @Test
  public void validChecksBothForms() {
    assertTrue(Scp.valid(Scp.TELEMETRY));
    assertTrue(Scp.valid(SHORT));
    assertTrue(Scp.valid(LONG));
    var broken = SHORT.clone();
    // Flipping a single payload bit is enough to fail the check.
    broken[10] ^= 1;
    assertFalse(Scp.valid(broken));
    // A length byte of 03 against two payload bytes fails, and so does a first byte of 01.
    assertFalse(Scp.valid(Scp.hex("00 C9 10 03 01 01 75 D6")));
    assertFalse(Scp.valid(Scp.hex("01 C9 10 02 01 01 75 D6")));
  }

  @Test
  public void fragmentsAndAssemblerRoundTrip() {
    // The 40-byte LONG splits into three fragments, the last holding 2 bytes. The first byte is 2
    // on the opening fragment and 0 on the final one.
    var parts = Scp.fragments(LONG);
    assertEquals(3, parts.size());
    assertEquals(20, parts.get(1).length);
    assertEquals(2, parts.get(2).length);
    assertEquals(2, parts.get(0)[0]);
    assertEquals(0, parts.get(2)[0]);
    var assembler = new Scp.Assembler();
    assertNull(assembler.push(parts.get(0)));
    assertNull(assembler.push(parts.get(1)));
    assertArrayEquals(LONG, assembler.push(parts.get(2)));
    // The same assembler is reused after completing a packet, and a one-fragment packet completes
    // at once.
    assertArrayEquals(Scp.TELEMETRY, assembler.push(Scp.fragments(Scp.TELEMETRY).get(0)));

    assertNull(assembler.push(parts.get(0)));
    // A closing fragment arriving right after an opening one, with the middle skipped, throws with
    // the order message.
    var error = assertThrows(IllegalArgumentException.class, () -> assembler.push(parts.get(2)));
    assertEquals("BLE paket sırası bozuk", error.getMessage());
    assertThrows(IllegalArgumentException.class, () -> Scp.fragments(Scp.hex("00 01")));
  }

  @Test
  public void matchesAReplyToItsCommand() {
    // Matching is one-directional, a different byte 5 breaks it, and a reply flagged with 0x20
    // still matches its command.
    assertTrue(Scp.matches(Scp.TELEMETRY, REPLY));
    assertFalse(Scp.matches(REPLY, Scp.TELEMETRY));
    var other = REPLY.clone();
    other[5] = 2;
    assertFalse(Scp.matches(Scp.TELEMETRY, other));
    var refused = REPLY.clone();
    refused[2] |= 0x20;
    assertTrue(Scp.matches(Scp.TELEMETRY, refused));
  }

  @Test
  public void usageReadsThe8eRecord() {
    // Reads the little-endian bytes 23 01 of the record ending in 0x8e; a packet without that
    // record gives -1.
    assertEquals(0x0123, Scp.usage(REPLY));
    assertEquals(-1, Scp.usage(Scp.TELEMETRY));
  }
}
