/*
 * Stand-in for the envelope builder of the outside library that a host app ships beside this one.
 * It builds an envelope from a header and a body and stores it in the app's files directory, one
 * file per envelope, for sending; nothing goes over a network.
 */
package com.umeng.commonsdk.stateless;

import android.content.Context;
import android.os.Build;

import com.umeng.commonsdk.utils.UMUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class UMSLEnvelopeBuild {

	public static Context mContext;

	/**
	 * the envelope's header, naming the app and the device
	 * @param context
	 * @return JSONObject
	 */
	public JSONObject buildSLBaseHeader(Context context) {
		JSONObject header = new JSONObject();
		try {
			header.put("package_name", context.getPackageName());
			header.put("app_version", UMUtils.getAppVersionCode(context));
			header.put("os_version", Build.VERSION.RELEASE);
			header.put("device_model", Build.MODEL);
		} catch (JSONException e) {
		}
		return header;
	}

	/**
	 * build the envelope and store it in the folder that path names under the files directory
	 * @param context
	 * @param header
	 * @param body
	 * @param path
	 * @return the envelope, or an object whose "exception" says why it could not be stored
	 */
	public JSONObject buildSLEnvelope(Context context, JSONObject header, JSONObject body, String path) {
		try {
			JSONObject envelope = new JSONObject();
			envelope.put("header", header);
			envelope.put("body", body);
			File folder = new File(context.getFilesDir() + path);
			folder.mkdirs();
			File file = File.createTempFile("envelope", ".json", folder);
			FileWriter fw = new FileWriter(file);
			fw.write(envelope.toString());
			fw.close();
			return envelope;
		} catch (JSONException | IOException e) {
			return new JSONObject(Collections.singletonMap("exception", e.toString()));
		}
	}

}
