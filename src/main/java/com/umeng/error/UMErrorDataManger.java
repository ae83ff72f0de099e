package com.umeng.error;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild;
import com.umeng.commonsdk.statistics.common.DataHelper;
import com.umeng.commonsdk.utils.UMUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pending errors live in errorList and are mirrored to umexecption.json in the files directory as
 * one JSON array. Entries leave the list only when saveErrors drops those flagged delflag.
 */
public class UMErrorDataManger {

	private static JSONArray errorList;// errorInfo JSONArray
	private static String filePath = "/sdcard/umeng_cache/umexecption.json";// exceptionFile pull path
	private static String cacheDir = "/sdcard/umeng_cache";// dump file pull path
	private static Context appContext = null;

	/**
	 * init exception data cahce getting from the file
	 * @param context
	 */
	public static void init(Context context) {
		// init context
		appContext = context.getApplicationContext();
		// init cacheDir
		cacheDir = appContext.getFilesDir().toString();
		// init umexeptionPath
		filePath = cacheDir + "/umexecption.json";

		// load the cached errors from the file
		try {
			FileReader fr = new FileReader(filePath);
			BufferedReader br = new BufferedReader(fr);
			String tline = null;
			// Only the first line is read. Both writers store the array on a single line, and an
			// empty file counts as an empty list.
			if ((tline = br.readLine()) == null) {
				loadErrors("[]");
			} else {
				loadErrors(tline);
			}
			br.close();
			fr.close();

		} catch (FileNotFoundException e) {
			try {
				File file = new File(filePath);
				// A missing file is created empty and the list starts as an empty array.
				file.createNewFile();
				loadErrors("[]");
			} catch (Exception e1) {
				;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * parse exception data
	 * @param JSONstring
	 */
	private static void loadErrors(String JSONstring) {
		try {
			// If parsing fails, for example for a file cut short, errorList starts empty.
			errorList = new JSONArray(JSONstring);
		} catch (JSONException e1) {
			errorList = new JSONArray();
		}
	}

	/**
	 *  envelope data if needed
	 */
	public static void EnvelopeData() {
		String pred_apkv = null;
		int packetSize = 0;
		JSONArray packet = null;
		String[] apkvs = new String[errorList.length()];
		try {
			packet = new JSONArray("[]");
		} catch (JSONException e1) {
			;//do nothing
		}
		// Consecutive errors with the same "ap" app version share a packet. When the version
		// changes, the current packet is sent first. The "ap" key is removed from each error
		// before it is packed, and put back below on the errors that stay unsent, for a later start.
		for (int i = 0; i < errorList.length(); i++) {
			try {
				JSONObject error = errorList.getJSONObject(i);
				String currApkv = error.getString("ap");
				apkvs[i] = currApkv;
				error.remove("ap");
				if (pred_apkv == null || currApkv.equals(pred_apkv)) {
					packetSize = addWithinLimit(packetSize, error, packet);
				} else {
					packet = uploadErrors(packet);
					packetSize = 0;
					packetSize = addWithinLimit(packetSize, error, packet);
				}
				pred_apkv = currApkv;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Native dump files are added after the Java errors. The remainder is then sent, and
		// unsent errors are written back to the file.
		packet =  collectDumpFiles(packetSize, packet);
		uploadErrors(packet);
		for (int i = 0; i < apkvs.length; i++) {
			try {
				JSONObject error = errorList.getJSONObject(i);
				if (apkvs[i] != null && !error.has("delflag")) {
					error.put("ap", apkvs[i]);
				}
			} catch (JSONException e) {
			}
		}
		saveErrors();
	}
	

	/**
	 * replace the file path in "context" with the Base64 encoded file content.
	 * @param object
	 * @return
	 */
	private static JSONObject encodeFileContext(JSONObject object) {
		try {
			String contextPath = object.getString("context");
			File file = new File(contextPath);
			Long filelength = file.length();
			byte[] filecontent = new byte[filelength.intValue()];
			try {
				FileInputStream in = new FileInputStream(file);
				in.read(filecontent);
				in.close();
				object.put("context", Base64.encodeToString(filecontent, Base64.NO_WRAP));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e2) {
		}
		return object;
	}

	/**
	 * collect dmp file from root path.
	 * @param packetSize
	 * @param packet
	 * @return
	 */
	private static JSONArray collectDumpFiles(int packetSize, JSONArray packet) {
		File rootpath = new File(cacheDir);
		if (rootpath.exists()) {
			if (rootpath.isDirectory()) {
				File[] dmpfiles = rootpath.listFiles();
				for (File dmpfile : dmpfiles) {
					if (dmpfile.isFile()) {
						if (dmpfile.getName().contains(".dmp")) {
							try {
								String dmpPath = dmpfile.getPath();
								JSONObject errorInfo = buildErrorInfo();
								errorInfo.put("context", dmpPath);
								errorInfo.put("type", "1");
								String[] paths = dmpPath.split("/");
								// The uuid is the file name without the directory and the ".dmp"
								// suffix; for example, ".../files/1234.dmp" gives "1234".
								String filename = paths[paths.length - 1].split(".dmp")[0];
								errorInfo.put("uuid", filename);
								errorInfo = encodeFileContext(errorInfo);
								packetSize = addWithinLimit(packetSize, errorInfo, packet);
							} catch (Throwable e) {
							}
							// The dump file is deleted once it has been read, whether or not it
							// was packed or sent.
							dmpfile.delete();
						}
					}
				}
			}
		}
		return packet;
	}

	/**
	 * add the error to the packet if it fits the size limit, enveloping the packet first when it is full.
	 * @param packetSize
	 * @param error
	 * @param packet
	 * @return int
	 */
	private static int addWithinLimit(int packetSize, JSONObject error, JSONArray packet) {
		// The limit counts characters of the serialized error, up to 1991680 per packet. For
		// example, a packet at 1,900,000 plus an error of 100,000 goes over the limit, so the
		// packet is sent first and the error starts a new packet with size 100,000.
		int length = error.toString().length();
		// an error larger than the limit is never added and is flagged for deletion
		if (length > 1991680) {
			try {
				error.put("delflag", true);
			} catch (JSONException e) {
			}
		}
		// if the packet would exceed the limit, envelope it and start a new one
		else {
			if (packetSize + length > 1991680) {
				uploadErrors(packet);
				packetSize = 0;
			}
			packetSize += length;
			packet.put(error);
		}
		return packetSize;
	}

	/**
	 * drop errors flagged for deletion and save the rest to the file
	 */
	private static void saveErrors() {
		JSONArray errors = null;
		try {
			errors = new JSONArray("[]");
		} catch (JSONException e) {
			;
		}
		int errorcount = errorList.length();
		for (int i = 0; i < errorcount; i++) {
			try {
				JSONObject object = errorList.getJSONObject(i);
				// Sent errors and oversized errors carry delflag and are dropped. Everything else
				// is kept for the next start.
				if (!object.has("delflag")) {
					errors.put(object);
				}
			} catch (JSONException e) {
			}
		}
		errorList = errors;
		try {
			FileWriter fw = new FileWriter(filePath);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(errorList.toString());
			bw.close();
			fw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * build an envelope from the error packet; on success the errors are flagged for deletion.
	 * The packet is emptied either way, so that the caller's packet starts anew
	 * @param packet
	 * @return JSONArray
	 */
	private static JSONArray uploadErrors(JSONArray packet) {
		// An empty packet is returned unchanged and no envelope is built.
		if (packet.length() > 0) {
			UMSLEnvelopeBuild.mContext = appContext;
			UMSLEnvelopeBuild envelopeBuild = new UMSLEnvelopeBuild();
			JSONObject header = envelopeBuild.buildSLBaseHeader(appContext);
			try {
				header.put("e_sdk_v", "1.0.0");
				JSONObject content = new JSONObject();
				content.put("errors", packet);
				JSONObject sendDat = null;
				if ((sendDat = envelopeBuild.buildSLEnvelope(appContext, header, content, "/umpx_errors")) != null) {
					// The send counts as successful only when an envelope comes back without an
					// "exception" key. Otherwise its errors stay pending in errorList.
					if (!sendDat.has("exception")) {
						// mark all error in packet as sended data
						for (int i = 0; i < packet.length(); i++) {
							JSONObject object = packet.getJSONObject(i);
							// These are the same objects held in errorList, so saveErrors sees the
							// flag.
							object.put("delflag", true);
						}
					}
				}
			} catch (JSONException e) {
			}
			// The packet is emptied whether or not it was sent, so that it never grows past the limit.
			while (packet.length() > 0) {
				packet.remove(0);
			}
		}
		return packet;
	}

	/**
	 * handle the java exception, build a new error info and then flush the cache to the file
	 * @param throwable
	 */
	public static void handleJavaException(Throwable throwable) {
		// The stack trace text is Base64 encoded without line breaks.
		String exceptionStr = Base64.encodeToString(
				DataHelper.convertExceptionToString(throwable).getBytes(), Base64.NO_WRAP);
		try {
			JSONObject javaerror = buildErrorInfo();
			javaerror.put("context", exceptionStr);
			javaerror.put("type", "4");
			// after create error json,add to json array
			errorList.put(javaerror);
			// flush the cache to the file when exception occurs
			try {
				// The list is written straight away because the process may end after this
				// handler. Sending waits until the next init.
				FileWriter fw = new FileWriter(filePath);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(errorList.toString());
				bw.close();
				fw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * build error info except context & type filed.
	 * @return JSONObject
	 */
	private static JSONObject buildErrorInfo() {
		try {
			JSONObject info = new JSONObject();
			info.put("ts", System.currentTimeMillis());
			info.put("error_source", "1");

			// system disk
			long freeSpace = Environment.getRootDirectory().getFreeSpace();
			long totalSpace = Environment.getRootDirectory().getTotalSpace();
			// This is the integer percent used; for example, a total of 100 with 25 free gives 75.
			long systemDiskUtil = (totalSpace - freeSpace) * 100 / totalSpace;
			info.put("disk", systemDiskUtil);

			// sd card
			long sdDiskUtil = 0;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // have sd deck
				long sdFreeSpace = Environment.getExternalStorageDirectory().getFreeSpace();
				long sdTotalSpace = Environment.getExternalStorageDirectory().getTotalSpace();
				sdDiskUtil = (sdTotalSpace - sdFreeSpace) * 100 / sdTotalSpace;
			}
			info.put("sddisk", sdDiskUtil);

			// memory
			ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(minfo);
			long memLeft = minfo.availMem;
			long memTotal = minfo.totalMem;
			long memUtil = (memTotal - memLeft) * 100 / memTotal;
			info.put("mem", memUtil);

			// app version
			info.put("ap", UMUtils.getAppVersionCode(appContext));

			// arch
			info.put("arch", UMUtils.getCPU());

			// battery
			JSONObject battery = new JSONObject(BatteryUtils.getBattery(appContext));
			// getString stores the battery level and temperature as strings.
			info.put("battery", battery.getString("le"));
			info.put("temp", battery.getString("temp"));
			return info;
		} catch (Throwable e) {
			return null;
		}
	}

}
