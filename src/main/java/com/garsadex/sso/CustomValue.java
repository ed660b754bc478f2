/*
 * Keeps a process-wide map from control names to string values and saves it as an encrypted JSON
 * array of control/value objects in a file under the app's files directory. init must run first,
 * since it sets the directory, file path and crypt key; the file name comes from native code.
 * updateValue changes only memory until save is called, and save writes the whole map.
 */
package com.garsadex.sso;

import android.content.Context;

import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.PublicKeyEntery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomValue {
	private static final String TAG = CustomValue.class.getSimpleName();
	private static final String CONFIG_DIR = ".easyapp_sso";	
	private static final String KEY_CONTROL = "control";
	private static final String KEY_VALUE = "value";
	
	private String mDir = "";
	private String mFilePath = "";
	private String mCryptKey = "";
	
	/**
	 * Filled by init from the file and by updateValue; a later put for the same control replaces
	 * the earlier value.
	 */
	private HashMap<String, String> mValues = new HashMap<String, String>();
	
	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
	 * initialisation makes that happen once.
	 */
	private static class InstanceHolder {
		public static CustomValue INSTANCE = new CustomValue();
	}
	
	private CustomValue() {
	}
	
	public static CustomValue getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	public void init(Context context) {
		String file = nGetCustomFileName();
		String fileName = String.format("%s.sso", file);
		Log.info(TAG, "custom file:" + fileName);

		mDir = new File(context.getFilesDir(), CONFIG_DIR).getAbsolutePath();
		mFilePath = new File(mDir, fileName).getAbsolutePath();
		mCryptKey = PublicKeyEntery.getCryptKey(context);

		File config = new File(mFilePath);
		// With no saved file the map is left as it is, so values already set in memory stay.
		if (!config.exists()) {
			Log.info(TAG, "no saved sso info");
			return;
		}

		try {
			FileInputStream is = new FileInputStream(mFilePath);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			buffer = Common.decrypt(buffer, mCryptKey);
			String customValues = new String(buffer,"utf-8");
			// Cleared only after decryption and UTF-8 decoding succeed; if the parse loop throws,
			// the map keeps the entries read so far and the error is only logged.
			mValues.clear();
			JSONTokener jsonParser = new JSONTokener(customValues);
			// The top-level JSON value must be an array; anything else throws ClassCastException,
			// which the catch below logs.
			JSONArray valueArray = (JSONArray) jsonParser.nextValue();
			for (int i = 0; i < valueArray.length(); ++i) {
				JSONObject valueObject = valueArray.getJSONObject(i);
				String control = valueObject.getString(KEY_CONTROL);
				String value = valueObject.getString(KEY_VALUE);
				mValues.put(control, value);
			}
			Log.info(TAG, "saved sso info parse finish");
		} catch (Exception e) {
			Log.error(TAG, "parse sso custom values fail", e);
		}
	}
	
	public String getValue(String control) {
		Log.info(TAG, String.format("get (%s)", control));
		return mValues.get(control);
	}
	
	public void updateValue(String control, String value) {
		Log.info(TAG, String.format("update (%s)", control));
		mValues.put(control, value);
	}
	
	private void createDir() {
		File dir = new File(mDir);
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				return;
			}
			
			dir.delete();
		}
		
		dir.mkdir();
	}
	
	public void save() {
		Log.info(TAG, "save sso info");
		
		try {
			JSONArray valueArray = new JSONArray();
			Iterator<Map.Entry<String, String>> iter = mValues.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				JSONObject valueObject = new JSONObject();
				valueObject.put(KEY_CONTROL, entry.getKey());
				valueObject.put(KEY_VALUE, entry.getValue());
				valueArray.put(valueObject);
			}
			
			createDir();
			String json = valueArray.toString();
			byte[] buffer = json.getBytes("utf-8");
			buffer = Common.encrypt(buffer, mCryptKey);
			// A null result from encrypt ends the save before the file is opened, so the previous
			// file is left untouched.
			if (buffer == null) {
				Log.error(TAG, "encrypt sso custom values fail");
				return;
			}
			
			// FileOutputStream truncates any existing file; the finally closes it even if write
			// throws.
			FileOutputStream os = new FileOutputStream(mFilePath);
			try {
				os.write(buffer);
			} finally {
				os.close();
			}
		} catch(Exception e) {
			Log.error(TAG, "save sso custom values fail", e);
		}
	}

	private static native String nGetCustomFileName();
}
