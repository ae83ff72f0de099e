/*
 * Runs a crash-then-restart scenario under Robolectric and prints the library's files at each
 * stage. A worker thread throws, and the handler that ExampleApp's start installed records the
 * crash in umexecption.json. A second UMErrorDataManger.init followed by EnvelopeData then plays
 * the next process start, which stores envelopes under files/umpx_errors. The errors file is
 * printed again afterwards to show what sending left behind.
 */
package com.umeng.error.example;

import android.content.Context;

import com.umeng.error.DeviceState;
import com.umeng.error.UMErrorDataManger;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The library's example, run by "mvn -q -Pexample test": Robolectric stands in for the device and
 * creates ExampleApp, which starts the library. A thread then dies of an uncaught exception, and
 * the next start sends what was recorded. It prints what it finds and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RunExample {

	@Test
	public void crashThenSendAtTheNextStart() throws Exception {
		// The device's battery and memory, which each record reads; at this first start nothing
		// was recorded yet, so the app's start has read none of them.
		Context context = DeviceState.prepare();
		File errors = new File(context.getFilesDir(), "umexecption.json");

		Thread thread = new Thread(() -> {
			throw new IllegalStateException("the example app crashed");
		});
		thread.start();
		// join returns only after the thread has died, and the uncaught-exception handler runs
		// before that, so the crash is already on disk when the file is read.
		thread.join();
		System.out.println("umexecption.json after the crash:\n" + DeviceState.read(errors) + "\n");

		// the next start, as a restarted process does it
		UMErrorDataManger.init(context);
		// Called after init, in the same order every test uses for a start.
		UMErrorDataManger.EnvelopeData();
		for (File envelope : new File(context.getFilesDir(), "umpx_errors").listFiles()) {
			System.out.println("files/umpx_errors/" + envelope.getName() + ":\n" + DeviceState.read(envelope) + "\n");
		}
		System.out.println("umexecption.json after sending:\n" + DeviceState.read(errors));
	}

}
