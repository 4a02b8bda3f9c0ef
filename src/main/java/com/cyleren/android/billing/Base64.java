/*
 * Thin wrappers over android.util.Base64. encode always produces one line with no line breaks
 * (NO_WRAP), and both decode overloads use the DEFAULT flags.
 */
package com.cyleren.android.billing;

/**
 * Base64 of the saved trial state and of the store's keys and signatures;
 * hands on to android.util.Base64.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}

	public static byte[] decode(byte[] source) {
		return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
	}
}
