package com.valrorio.rrtxt.utils;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, used as a file name for cached images.
	 */
	public static String md5_code(String text) {
		StringBuffer buffer = new StringBuffer();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			for (byte b : digest) {
				buffer.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}
}
