/*
 * Host Application subclass that starts the error library from onCreate, passing itself as
 * context.
 */
package com.umeng.error.example;

import android.app.Application;

import com.umeng.error.UMError;

/**
 * The host app's part: the library is started from the Application's onCreate.
 */
public class ExampleApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		UMError.init(this);
	}

}
