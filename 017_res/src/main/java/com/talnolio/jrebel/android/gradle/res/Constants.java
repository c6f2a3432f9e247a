package com.talnolio.jrebel.android.gradle.res;

/**
 * Chunk types and flags of the Android resource table format.
 */
public class Constants {
	public static final int RES_TABLE_TYPE = 0x0002;
	public static final int RES_TABLE_PACKAGE_TYPE = 0x0200;
	public static final int RES_TABLE_TYPE_TYPE = 0x0201;
	public static final int RES_TABLE_TYPE_SPEC_TYPE = 0x0202;

	/**
	 * SPEC_FLAG_PUBLIC masks each 32-bit spec word; ENTRY_FLAG_PUBLIC masks each entry's 16-bit
	 * flags.
	 */
	public static final int SPEC_FLAG_PUBLIC = 0x40000000;
	public static final int ENTRY_FLAG_PUBLIC = 0x0002;
}
