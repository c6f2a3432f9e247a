package com.talnolio.jrebel.android;

/**
 * Yields one byte per call; no end-of-input value is defined here.
 */
public interface ByteSource2 {

	/**
	 * Returns the next byte from the source.
	 */
	byte readByte();

}
