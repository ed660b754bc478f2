/*
 * A process-wide singleton that keeps lock settings as a string map in memory and stores them as
 * an encrypted XML file. init must run first, and later calls are ignored: it picks the storage
 * folder, builds the file path from the host and public key, and fetches the encryption key used
 * by load and save. load decrypts and parses the file and replaces the map, while save rebuilds
 * the XML from the map and encrypts it. startRecordSessionState saves the current access time and
 * then polls the auth object on a Timer, handing newer times to a Handler that reloads, merges and
 * saves. isSessionExpired compares the elapsed seconds with the stored validity period.
 */
package com.garsadex.activitylock;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.garsadex.ssl.config.GlobalConfig;
import com.garsadex.ssl.easyapp.CryptoFilesManager;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.vpn.IGarsadexAuth;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.PublicKeyEntery;
import com.garsadex.ssl.vpn.common.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LockConfigManager {
	private static final String TAG = "EasyApp.Lock.Config";

	/**
	 * Suffix appended to the generated file name to form the config file's name.
	 */
	private static final String SALT_STR = "_EXT";
	/**
	 * Timer period in milliseconds, so the auth object is polled every 5 seconds.
	 */
	private static final int RECORD_PERIOD = 5 * 1000;// 统计应用活跃时间的周期
	private static final int BUF_SIZE = 1024;

	private IGarsadexAuth mAuth = null;
	private String mFilePath;
	private Timer mRecordTimer = null;
	private boolean mInited = false;
	private Map<String, Object> mConfig;
	private String mPublicKey;
	private String mEncryptKey;

	private LockConfigManager() {
		mConfig = new HashMap<String, Object>();
	}

	private static class InstanceHolder {
		static final LockConfigManager INSTANCE = new LockConfigManager();
	}

	public static LockConfigManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void init(Context context, String host, boolean onSD, IGarsadexAuth auth) {
		if (!mInited) {
			mAuth = auth;
			// The internal files directory is the default; external storage is used only when onSD
			// is set and the media is mounted.
			File appFolder = new File(context.getFilesDir(), ".easyapp_directory");
			if (onSD && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File sd = Environment.getExternalStorageDirectory();
				appFolder = new File(sd, ".easyapp_directory");
			}
			// A plain file at the folder path is deleted first so that mkdirs can create the
			// directory in its place.
			if (!appFolder.isDirectory()) {
				appFolder.delete();
				appFolder.mkdirs();
			}

			mEncryptKey = PublicKeyEntery.getCryptKey(context);
			mPublicKey = PublicKeyEntery.getPublicKey(context);
			String fileName = GarsadexAuthForward.generateFileName(host, mPublicKey);
			File cfgFile = new File(appFolder, fileName + SALT_STR);
			mFilePath = cfgFile.getAbsolutePath();

			// With file crypto on, the config path is registered as an exclusion rule with
			// CryptoFilesManager.
			if (GlobalConfig.getBoolean("key.ENABLE_FILE_CRYPTO")) {
				Log.info(TAG, "file crypto enable,exclude lock config file");
				CryptoFilesManager.getInstance().addExRule(mFilePath);
			}

			mInited = true;
		}
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void put(String key, String value) {
		mConfig.put(key, value);
	}

	public String get(String key, String defValue) {
		String value = (String) mConfig.get(key);
		if (value == null) {
			value = defValue;
		}
		return value;
	}

	public void clear() {
		mConfig.clear();
	}

	/**
	 * The whole file is read into memory and then decrypted. A missing or unreadable file is only
	 * logged and a null decrypt returns early, and in both cases the in-memory map is left as it
	 * was.
	 */
	public void load() {
		InputStream is = null;
		try {
			is = new FileInputStream(mFilePath);
			// 读取文件内容
			byte[] buf = new byte[BUF_SIZE];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while (true) {
				int len = is.read(buf);
				if (len == -1) {
					break;
				}
				bos.write(buf, 0, len);
			}

			// 解密
			byte[] srcData = bos.toByteArray();
			byte[] destData = Common.decrypt(srcData, mEncryptKey);
			String content = null ;
			if (destData != null) {
				content = new String(destData);
			} else {
				return ;
			}
			// 解析xml内容
			Map<String, Object> xmlCfg = XmlReader.parse(content);
			// Only a map under the LockConfig element replaces mConfig; any other parse result
			// empties the map.
			if (xmlCfg != null && xmlCfg.containsKey("LockConfig") && xmlCfg.get("LockConfig") instanceof Map<?, ?>) {
				mConfig = (Map<String, Object>) xmlCfg.get("LockConfig");
			} else {
				mConfig.clear();
			}
		} catch (Exception e) {
			Log.error(TAG, "load config fail", e);
		} finally {
			if (is != null) {
				closeQuietly(is);
			}
		}
	}

	/**
	 * Each entry becomes one element named by its key, for example AuthFailedTimes=2 gives
	 * <AuthFailedTimes>2</AuthFailedTimes>, and the text is encoded with the platform default
	 * charset before encryption. Errors are printed and not rethrown.
	 */
	public void save() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append("<LockConfig>\n");
		for (Map.Entry<String, Object> entry : mConfig.entrySet()) {
			sb.append("<").append(entry.getKey()).append(">").append(entry.getValue()).append("</").append(entry.getKey()).append(">\n");
		}
		sb.append("</LockConfig>");

		OutputStream os = null;
		try {
			os = new FileOutputStream(mFilePath);
			byte[] srcData = sb.toString().getBytes();
			byte[] destData = Common.encrypt(srcData, mEncryptKey);
			os.write(destData);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				closeQuietly(os);
			}
		}
	}

	public boolean isSessionExpired() {
		boolean isResExpired = false;
		try {
			// Stored times are in seconds. Example: last access 1000, period 300 and now 1400 give
			// 400 > 300, so the session is expired, while now 1300 gives 300, which is not
			// expired. Missing keys read as 0, so any positive now counts as expired, and a parse
			// failure returns false.
			long oldAccessTime = Long.parseLong(get(LockConfig.KEY_RES_LAST_ACCESS_TIME, "0"));
			long oldValidityPeriod = Long.parseLong(get(LockConfig.KEY_RES_VALIDITY_PERIOD, "0"));
			long nowAccessTime = System.currentTimeMillis() / 1000;
			Log.debug(TAG, "prev: " + oldAccessTime + ", timeout: " + oldValidityPeriod + ", curr: " + nowAccessTime);
			if (nowAccessTime - oldAccessTime > oldValidityPeriod) {
				isResExpired = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isResExpired;
	}

	public void startRecordSessionState() {
		// A timer that is already running makes this a no-op until stopRecordSessionState clears
		// it.
		if (mRecordTimer == null) {
			// 第一次更新本地资源访问时间信息
			put(LockConfig.KEY_RES_LAST_ACCESS_TIME, Long.toString(System.currentTimeMillis() / 1000));
			put(LockConfig.KEY_RES_VALIDITY_PERIOD, Long.toString(mAuth.getResValidityPeriod()));
			save();

			// 定时更新本地资源访问时间信息
			mRecordTimer = new Timer();
			// The Handler is created with no Looper argument, so it binds to the calling thread's
			// Looper, and handleMessage runs on that thread rather than on the Timer thread.
			final UpdateSessionStateHandler handler = new UpdateSessionStateHandler(this);
			mRecordTimer.schedule(new TimerTask() {
				// The baseline is the access time saved just above, so only strictly newer times
				// from the auth object are forwarded.
				private long mResLastAccessTime = Long.parseLong(get(LockConfig.KEY_RES_LAST_ACCESS_TIME, "0"));

				@Override
				public void run() {
					long currAccessTime = mAuth.getResLastAccessTime();
					if (currAccessTime > mResLastAccessTime) {
						mResLastAccessTime = currAccessTime;
						long validityPeriod = mAuth.getResValidityPeriod();
						// Times travel in the int message arguments, cast from the long values
						// returned by the auth object.
						Message msg = handler.obtainMessage(UpdateSessionStateHandler.MSG_UPDATE, (int) currAccessTime, (int) validityPeriod);
						msg.sendToTarget();
					}
				}
			}, 0, RECORD_PERIOD);
		}
	}

	public void stopRecordSessionState() {
		if (mRecordTimer != null) {
			// cancel followed by purge stops the task; nulling the field lets the next start
			// create a new timer and save fresh times again.
			mRecordTimer.cancel();
			mRecordTimer.purge();
			mRecordTimer = null;
		}
	}

	private static class UpdateSessionStateHandler extends Handler {
		public static final int MSG_UPDATE = 0x123;
		/**
		 * The manager is held weakly, and messages are ignored once it has been collected.
		 */
		private WeakReference<LockConfigManager> mTarget;

		public UpdateSessionStateHandler(LockConfigManager target) {
			mTarget = new WeakReference<LockConfigManager>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.debug(TAG, "update resource time");
			LockConfigManager lcm = mTarget.get();
			if (lcm != null && msg.what == MSG_UPDATE) {
				// Reloading first replaces the in-memory map with the file contents, so values put
				// but not saved are dropped; the save only happens when the new time is later than
				// the stored one.
				lcm.load();
				long prevAccessTime = Long.parseLong(lcm.get(LockConfig.KEY_RES_LAST_ACCESS_TIME, "0"));

				long currAccessTime = msg.arg1;
				long validityPeriod = msg.arg2;
				if (currAccessTime > prevAccessTime) {
					lcm.put(LockConfig.KEY_RES_LAST_ACCESS_TIME, Long.toString(currAccessTime));
					lcm.put(LockConfig.KEY_RES_VALIDITY_PERIOD, Long.toString(validityPeriod));
					lcm.save();
				}
				Log.debug(TAG, "resAccessTime: " + currAccessTime + ", validityPeriod: " + validityPeriod);
			}
		}
	}

	/**
	 * Close errors are swallowed on purpose, because callers use this only in finally blocks.
	 */
	private void closeQuietly(Closeable res) {
		try {
			res.close();
		} catch (Exception e) {
		}
	}

	/**
	 * These key strings also serve as XML element names in the saved file.
	 */
	public static final class LockConfig {
		public static final String KEY_RES_LAST_ACCESS_TIME = "ResourceLastAccessTime";
		public static final String KEY_RES_VALIDITY_PERIOD = "ResourceValidityPeriod";

		public static final String KEY_AUTH_FAIL_TIMES = "AuthFailedTimes";

		public static final String KEY_PASSWORD = "LockPassword";
	}

	/*
	 * <LockConfig> <AuthFailedTimes></AuthFailedTimes> <ResourceLastAccessTime></ResourceLastAccessTime> <ResourceValidityPeriod></ResourceValidityPeriod> <LockPassword></LockPassword>
	 * </LockConfig>
	 */
}
