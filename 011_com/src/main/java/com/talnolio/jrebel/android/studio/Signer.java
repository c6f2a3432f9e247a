/*
 * Signs byte arrays and checks a signature against its data.
 */
package com.talnolio.jrebel.android.studio;

public interface Signer {

	byte[] sign(byte[] data);
	
	boolean verify(byte[] data, byte[] signature); 
}
