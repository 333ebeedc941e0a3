/*
 * Eagerly created singleton for uncaught exceptions: it logs the throwable under the failing
 * thread's name, then ends the whole process with exit status 0.
 */
package com.briderix.tingshubao.exception;

import com.briderix.tingshubao.utils.LogUtil;

/**
 * 全局未捕获异常处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler  {
	// 日志标记
	private static final String TAG = CrashHandler.class.getSimpleName();
	
	// 单例
	private static final CrashHandler me = new CrashHandler(); 
	
	// 单例CTOR
	private CrashHandler(){}
	
	public static CrashHandler getInstance(){
		return me;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		LogUtil.e(TAG, thread.getName(), throwable);
		
		System.exit(0);
	}	
}
