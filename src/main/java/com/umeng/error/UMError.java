/*
 * Single entry point for error capture, guarded by a synchronized flag so it runs only once per
 * process.
 */
package com.umeng.error;

import android.content.Context;
import android.util.Log;

public class UMError {
	
	private static boolean initialized = false;

	public static synchronized void init(Context context) {
		Log.d("break","init error");
		if (!initialized) {
			// The flag stays false here, so a later call with a real context can still initialize.
			if (context == null) {
				Log.d("umerror","UMError init function parm context is null");
				return;
			}
			UMErrorCatch.getInstance(context.getApplicationContext());
			UMErrorCatch.init();
			UMErrorDataManger.init(context.getApplicationContext());
			UMErrorDataManger.EnvelopeData();
			initialized = true;
		}
	}

}
