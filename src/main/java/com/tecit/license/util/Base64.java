package com.tecit.license.util;

/**
 * Base64 decoding of keys and signatures, handed on to Android's own.
 */
public class Base64 {

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
