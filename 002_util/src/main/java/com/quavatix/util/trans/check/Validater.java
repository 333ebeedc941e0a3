package com.quavatix.util.trans.check;

import com.quavatix.util.trans.Container;

/**
 * 传输数据的校验
 */
public interface Validater {

	/** 校验码中数字之间的分隔字母 */
	char[] CHAR_DICT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	/**
	 * CHAR_DICT holds 52 letters, a to z then A to Z, indexed 0 to 51.
	 */
	boolean check(Container container);

	String create(String data);
}
