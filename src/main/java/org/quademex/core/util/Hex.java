/*
 * Turns bytes into lowercase hexadecimal text, two characters per byte.
 */
package org.quademex.core.util;

import java.util.HexFormat;

public class Hex {

	public static String encodeHexString(byte[] data) {
		return HexFormat.of().formatHex(data);
	}
}
