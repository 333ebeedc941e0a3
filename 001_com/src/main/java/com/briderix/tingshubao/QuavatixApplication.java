/*
 * Keeps the application context in a static field once the process starts, so code without an
 * Activity can reach it. It also installs CrashHandler.getInstance() as the uncaught-exception
 * handler for threads that have none of their own.
 */
package com.briderix.tingshubao;

import android.app.Application;
import android.content.Context;

import com.briderix.tingshubao.exception.CrashHandler;

/**
 * 应用程序（供无画面的处理取得Context）
 */
public class QuavatixApplication extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}
}
