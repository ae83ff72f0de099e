/*
 * Singleton default uncaught-exception handler. Building it puts it in front of the previous
 * default handler and passes the app's files directory to the native library, the same directory
 * where UMErrorDataManger looks for .dmp files. Each Java crash is first stored through
 * UMErrorDataManger and then handed on to the previous handler.
 */
package com.umeng.error;

import android.content.Context;

public class UMErrorCatch implements Thread.UncaughtExceptionHandler {

	private static UMErrorCatch instance = null;

	private Thread.UncaughtExceptionHandler previousHandler;

	private static Context context = null;

	private UMErrorCatch() {
		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			return;
		}
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		try {
			System.loadLibrary("umeng_error_catch"); 
			initUMNativeError(context.getFilesDir().toString());
		} catch (Throwable e) {
			;
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		UMErrorDataManger.handleJavaException(e);
		if (previousHandler != null && previousHandler != Thread.getDefaultUncaughtExceptionHandler()) {
			previousHandler.uncaughtException(t, e);
		}
	}

	public static void init() {
	}

	public static UMErrorCatch getInstance(Context context) {
		if (instance == null) {
			// The static context must be set before construction, because the constructor reads it
			// to get the files directory.
			UMErrorCatch.context = context;
			instance = new UMErrorCatch();
		}
		return instance;
	}

	/**
	 * init the native error catching with the directory given
	 */
	public native void initUMNativeError(String dirpath);
	
}
