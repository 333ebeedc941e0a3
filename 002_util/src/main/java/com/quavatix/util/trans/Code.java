/*
 * Holds a shared status code, distinct from the 1000 and -1 codes set by ContainerKit.
 */
package com.quavatix.util.trans;

public interface Code {

	/**
	 * 服务器没有校验用户已经在了gcm上
	 */
	public static final int CODE_UNREGIST_GCM = -2;
}
