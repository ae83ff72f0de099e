/*
 * Tests UMError's start and UMErrorCatch's crash recording. keepForwardedCrashes sets a default
 * handler that saves the last throwable it receives, but only while UMErrorCatch is not yet the
 * default. The test then expects UMErrorCatch, once installed, to pass each crash on to that
 * earlier handler.
 */
package com.umeng.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UMError, UMErrorCatch and their statics live on across the tests of one sandbox: the handler
 * that records crashes for the test is made the default before the first UMErrorCatch, and only
 * the start test calls UMError.init.
 */
@RunWith(RobolectricTestRunner.class)
public class UMErrorTest {

	/**
	 * Static so the lambda handler, which outlives each test instance, can store into it.
	 */
	private static Throwable forwarded;

	@Before
	public void keepForwardedCrashes() {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UMErrorCatch)) {
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded = e);
		}
	}

	@Test
	public void initInstallsTheHandlerCreatesTheFileAndSends() throws Exception {
		Context context = DeviceState.prepare();
		File dump = new File(context.getFilesDir(), "start.dmp");
		DeviceState.write(dump, "dump");

		// A null context is expected to do nothing and not throw before the real start.
		UMError.init(null);
		UMError.init(context);

		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UMErrorCatch);
		// The start is expected to create the errors file holding an empty array.
		assertEquals("[]", DeviceState.read(new File(context.getFilesDir(), "umexecption.json")));
		assertFalse(dump.exists());
		// The start.dmp dump is the only error, so exactly one envelope is stored.
		assertEquals(1, DeviceState.envelopes(context).size());
	}

	@Test
	public void uncaughtExceptionIsRecordedAndForwarded() throws Exception {
		Context context = DeviceState.prepare();
		// Both are called so the handler is installed and the data manager started before the
		// thread crashes.
		UMErrorCatch.getInstance(context);
		UMErrorDataManger.init(context);
		RuntimeException crash = new IllegalStateException("crashed on a thread");

		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		// join returns after the handler has recorded and forwarded the crash.
		thread.join();

		JSONArray errors = DeviceState.pending(context);
		assertEquals(1, errors.length());
		JSONObject error = errors.getJSONObject(0);
		assertEquals("4", error.getString("type"));
		// The context field holds the stack trace as Base64 without line breaks.
		String trace = new String(Base64.decode(error.getString("context"), Base64.NO_WRAP));
		assertTrue(trace.startsWith("java.lang.IllegalStateException: crashed on a thread"));
		for (String key : new String[] {"ts", "error_source", "disk", "sddisk", "mem", "ap", "arch", "battery", "temp"}) {
			assertTrue(key, error.has(key));
		}
		// The level of 80 from DeviceState's broadcast, stored as text.
		assertEquals("80", error.getString("battery"));
		// The very same throwable must reach the earlier default handler.
		assertSame(crash, forwarded);
	}

}
