/*
 * Static helpers for input checks with precompiled regular expressions, a password-strength count
 * and MD5 hashing.
 */
package com.ixberix.ebook.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * 文本校验及加密
 */
public class TextUtil {

	// 昵称中不允许出现的字符
	public static final String[] ILLEGALCHAR = { "'", "\"", "<", ">", "&", "\\", "/", "%", ";", "=", "#", "*", "?", " " };

	/**
	 * matches must cover the whole text, a 1 followed by exactly ten digits: "13800000001" passes
	 * and "+8613800000001" fails.
	 */
	private static final Pattern CELLPHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

	/**
	 * 是否为11位手机号码
	 */
	public static boolean isCellphone(String text) {
		return CELLPHONE.matcher(text).matches();
	}

	public static boolean isEmail(String text) {
		return EMAIL.matcher(text).matches();
	}

	/**
	 * 是否含有汉字
	 */
	public static boolean isTextChinese(String text) {
		// find succeeds on one character in the range, so "abc中" counts.
		return CHINESE.matcher(text).find();
	}

	/**
	 * 密码强度：用到的字符种类数（数字、字母、其他），"1"弱，"2"中，"3"强
	 */
	public static String checkPassword(String password) {
		int kinds = 0;
		if (password.matches(".*\\d.*"))
			kinds++;
		if (password.matches(".*[a-zA-Z].*"))
			kinds++;
		if (password.matches(".*[^a-zA-Z\\d].*"))
			kinds++;
		// An empty password gives "0"; "abc123" gives "2"; "abc123!" gives "3".
		return String.valueOf(kinds);
	}

	/**
	 * MD5加密，返回小写十六进制
	 */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask stops negative bytes from printing as long sign-extended hex; each of
				// the 16 digest bytes gives two digits, so the result is 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Wrapped as unchecked because every Java platform is required to provide MD5 and
			// UTF-8.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
