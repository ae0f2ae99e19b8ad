package com.lorrazo.ba.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

public class EncryptUtil {
	private static final String LOGIN_PASS_KEY = "ctlogin2";
	private static final String LOGIN_PASS_PREFIX = "E2";
	private static final String HEX = "0123456789abcdef";
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();

	/** Lower-case hex, 32 characters. */
	public static String getMd5(byte[] data) {
		try {
			return byteToHexString(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new CtRuntimeException(e);
		}
	}

	/** Lower-case hex of the UTF-8 bytes of s, each XORed with the key's bytes in turn. */
	public static String encryptWithKey(String s, String key) {
		return byteToHexString(xorWithKey(s.getBytes(StandardCharsets.UTF_8), key));
	}

	// in place: each byte XORed with the key's UTF-8 bytes in turn
	private static byte[] xorWithKey(byte[] data, String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++)
			data[i] ^= k[i % k.length];
		return data;
	}

	private static String byteToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
		return sb.toString();
	}

	/** Either case; two characters a byte. */
	public static byte[] hexStringToByte(String hex) {
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}

	/** Letters and digits only, so URL-safe. */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	/** encrypt=2: "E2" + upper-case hex of the UTF-8 bytes XORed with "ctlogin2"; "" gives "E2". */
	public static String encryptLoginPass(String plain) {
		return LOGIN_PASS_PREFIX + encryptWithKey(plain, LOGIN_PASS_KEY).toUpperCase();
	}

	/** The form that is sent and stored; an encoded password stays as it is. */
	public static String getEncPassBody(String s) {
		if (s == null) return null;
		return s.trim();
	}

	/** The plain password of an encoded one; "" when there is none or it is not of that form. */
	public static String getUserPassword(String encPass) {
		if (encPass == null || !encPass.startsWith(LOGIN_PASS_PREFIX) || encPass.length() % 2 != 0)
			return "";
		try {
			byte[] data = hexStringToByte(encPass.substring(LOGIN_PASS_PREFIX.length()));
			return new String(xorWithKey(data, LOGIN_PASS_KEY), StandardCharsets.UTF_8);
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
