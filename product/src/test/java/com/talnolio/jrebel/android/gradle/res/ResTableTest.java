package com.talnolio.jrebel.android.gradle.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResTableTest {

  private static final int SPEC_FLAGS = 12 + 12 + 16; // table header, package header, type spec header: flags of 0x7f010000
  private static final int ENTRY_FLAGS = SPEC_FLAGS + 8 + 20 + 8 + 2; // type header 20, 2 offsets: flags of entry 0

  /** A resources.arsc with package 0x7f holding type 1 with two public entries. */
  private static byte[] table(int packageCount) {
    ByteBuffer b = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
    b.putShort((short) 0x0002).putShort((short) 12).putInt(92).putInt(packageCount);
    b.putShort((short) 0x0200).putShort((short) 12).putInt(80).putInt(0x7f);
    b.putShort((short) 0x0202).putShort((short) 16).putInt(24).put((byte) 1).put(new byte[3]).putInt(2);
    b.putInt(Constants.SPEC_FLAG_PUBLIC).putInt(Constants.SPEC_FLAG_PUBLIC);
    b.putShort((short) 0x0201).putShort((short) 20).putInt(44).put((byte) 1).put(new byte[3]).putInt(2).putInt(28);
    b.putInt(0).putInt(8);
    b.putShort((short) 8).putShort((short) Constants.ENTRY_FLAG_PUBLIC).putInt(0);
    b.putShort((short) 8).putShort((short) Constants.ENTRY_FLAG_PUBLIC).putInt(1);
    return b.array();
  }

  @Test
  void unsetPublicFlagsClearsOnlyTheGivenIds() {
    byte[] arsc = table(1);
    new ResTable(arsc).unsetPublicFlags(Set.of(0x7f010001L));

    ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(Constants.SPEC_FLAG_PUBLIC, b.getInt(SPEC_FLAGS));
    assertEquals(0, b.getInt(SPEC_FLAGS + 4));
    assertEquals(Constants.ENTRY_FLAG_PUBLIC, b.getShort(ENTRY_FLAGS));
    assertEquals(0, b.getShort(ENTRY_FLAGS + 8));
  }

  @Test
  void malformedTableIsRefused() {
    byte[] notATable = table(1);
    notATable[0] = 3;
    assertThrows(IllegalStateException.class, () -> new ResTable(notATable));
    assertThrows(IllegalStateException.class, () -> new ResTable(table(2)));
  }
}
