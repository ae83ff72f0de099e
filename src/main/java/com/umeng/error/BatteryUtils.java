/*
 * Reads the current sticky battery-changed broadcast and returns a JSON string holding level,
 * voltage, temperature, charge status, plug type and a timestamp. UMErrorDataManger's error
 * builder parses this string back and copies only its "le" and "temp" values into each error
 * record.
 */
package com.umeng.error;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONObject;

public class BatteryUtils {

    /**
     * get battery state
     * 
     * @param context
     * @return String
     */
	public static String getBattery(Context context){
		// Passing a null receiver registers nothing; the call only returns the last sticky battery
		// intent.
		Intent batteryInfoIntent = context.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));  
		JSONObject json = new JSONObject();
		int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		int health = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_HEALTH,
				BatteryManager.BATTERY_HEALTH_UNKNOWN);
		boolean present = batteryInfoIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
		int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		int plugged = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		int voltage = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		int temperature = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		String technology = batteryInfoIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		// If a put throws, the values already added stay and the partial object is still returned.
		try {
			json.put("le", level);
			json.put("vol", voltage);
			json.put("temp", temperature);
			json.put("ts", System.currentTimeMillis());
			json.put("st", status);
			json.put("ct", plugged);
			json.put("ts", System.currentTimeMillis());
		} catch (Exception e) {
			; //Do nothing here
		}
		return json.toString();
	}
	
}
