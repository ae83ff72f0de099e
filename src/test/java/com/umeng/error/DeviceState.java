/*
 * Test helper that sets up the state of the Robolectric device and reads back the library's files.
 * prepare must run before the code under test looks at battery or memory. It sends a sticky
 * ACTION_BATTERY_CHANGED broadcast, so later requests for the battery intent get these extras, and
 * it sets the figures the shadow ActivityManager reports. read and write move whole files as
 * UTF-8. pending and envelopes parse umexecption.json and every file in files/umpx_errors.
 */
package com.umeng.error;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The state of the device that Robolectric stands in for, and what the library leaves in the files
 * directory.
 */
public class DeviceState {

	/**
	 * give the device a last battery broadcast and memory figures
	 * @return the application context
	 */
	public static Context prepare() {
		Context context = RuntimeEnvironment.getApplication();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
		battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
		battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 275);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
		// Sticky, so the intent stays held and reaches code that asks for it after the broadcast.
		context.sendStickyBroadcast(battery);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 1 GiB available out of 4 GiB total.
		memory.availMem = 1L << 30;
		memory.totalMem = 4L << 30;
		// Robolectric's shadow hands these figures to later getMemoryInfo calls on this
		// ActivityManager.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		return context;
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void write(File file, String text) throws Exception {
		// Replaces the whole file, creating it if it does not exist.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * the errors held in umexecption.json
	 */
	public static JSONArray pending(Context context) throws Exception {
		// Throws if the file is missing or is not a JSON array, so callers expect the library to
		// have left a valid array.
		return new JSONArray(read(new File(context.getFilesDir(), "umexecption.json")));
	}

	/**
	 * the envelopes stored in files/umpx_errors
	 */
	public static List<JSONObject> envelopes(Context context) throws Exception {
		List<JSONObject> envelopes = new ArrayList<>();
		File[] files = new File(context.getFilesDir(), "umpx_errors").listFiles();
		// listFiles gives null when the folder is absent or is a plain file; that case yields an
		// empty list.
		if (files != null) {
			for (File file : files) {
				envelopes.add(new JSONObject(read(file)));
			}
		}
		return envelopes;
	}

}
