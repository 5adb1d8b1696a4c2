/*
 * Stand-in for the outside com.codec.base.Base64Util, which no registry serves: hands on to the
 * JDK's Base64 (standard alphabet, padded, no line breaks).
 */
package com.codec.base;

import java.util.Base64;

public class Base64Util {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
