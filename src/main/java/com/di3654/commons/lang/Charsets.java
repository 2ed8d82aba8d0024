/*
 * Maps a possibly null Charset to the platform default; otherwise it returns the charset
 * unchanged.
 */
package com.di3654.commons.lang;

import java.nio.charset.Charset;

public class Charsets {

	private Charsets() {
	}

	/**
	 * 如果charset为null使用默认字符集，否则使用该字符集
	 * <p>
	 * @param charset 指定字符集
	 */
	public static Charset toCharset(Charset charset) {
		return charset == null ? Charset.defaultCharset() : charset;
	}
}
