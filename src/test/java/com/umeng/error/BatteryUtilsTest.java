/*
 * Checks that BatteryUtils.getBattery reports, as JSON text, the sticky battery broadcast that
 * DeviceState.prepare sends.
 */
package com.umeng.error;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryUtilsTest {

	@Test
	public void batteryIsTheLastBroadcastState() throws Exception {
		JSONObject battery = new JSONObject(BatteryUtils.getBattery(DeviceState.prepare()));

		assertEquals(80, battery.getInt("le"));
		assertEquals(4100, battery.getInt("vol"));
		// The broadcast carried 275, and the test expects that value back unchanged, with no
		// scaling.
		assertEquals(275, battery.getInt("temp"));
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, battery.getInt("st"));
		assertEquals(BatteryManager.BATTERY_PLUGGED_USB, battery.getInt("ct"));
	}

}
