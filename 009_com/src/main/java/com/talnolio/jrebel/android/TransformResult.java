package com.talnolio.jrebel.android;

/**
 * A class as instrumented: its name, its bytes, and the accessor class or accessor interface generated beside it
 * (null where none is).
 */
public final class TransformResult {
  public final String name;
  public final byte[] bytes;
  public final byte[] accessor;
  public final byte[] accessorInterface;

  public TransformResult(String name, byte[] bytes, byte[] accessor, byte[] accessorInterface) {
    this.name = name;
    this.bytes = bytes;
    this.accessor = accessor;
    this.accessorInterface = accessorInterface;
  }
}
