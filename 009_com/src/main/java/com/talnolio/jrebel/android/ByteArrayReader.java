/*
 * Reads the wrapped array one byte per call; reading past its end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.talnolio.jrebel.android;

public final class ByteArrayReader implements ByteSource2 {
  private final byte[] classData;
  private int position;

  public ByteArrayReader(byte... cd) {
    this.classData = cd;
  }

  public final byte readByte() {
    return classData[position++];
  }

}
