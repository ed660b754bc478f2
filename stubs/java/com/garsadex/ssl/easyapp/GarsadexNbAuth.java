/*
 * Stand-in for the SDK's VPN engine GarsadexNbAuth (a sign-in service; the real one is native
 * code and not in the tree). It keeps the engine's state in Java and asks the gateway given to
 * vpnInit over HTTPS. The platform's default certificate checks apply, so the gateway's
 * certificate must be trusted by the JVM and name the IP address.
 *
 * Gateway protocol: POST https://<ip>:<port><path>, body JSON (UTF-8), reply HTTP 200 + JSON.
 * Every body holds "lang" (from GarsadexAuthForward.setLanguage), "user_type" (vpnSetUserType) and
 * "harid", the device-id hash that MacMd5.setMacMd5 handed to the native library.
 * Every reply holds "result" (0 = ok) and may hold "note" (text for the user) and "twfid"; a
 * "twfid" in any reply becomes the session id, sent from then on as header "TWFID: <id>".
 *   /engine/init      {}                      -> {result}
 *   /engine/login     {type, params:{...}}    -> {result, next, note, twfid, user, validity,
 *                                                 sms_phone, sms_countdown, sms_valid, challenge}
 *       type/next are IVpnDelegate auth types; next 17 = all steps done. params are the
 *       setLoginParam pairs except CertAuth.* : for type 0 the PKCS#12 file is presented as the
 *       TLS client certificate instead. Type 10 sends the TWFID saved in the session file.
 *   /engine/randcode  {}                      -> {result, image: base64 PNG}
 *   /engine/sms       {}                      -> {result: 0 sent, 1 auth error, 2 send error,
 *                                                 3 user locked, 4 IP locked, sms_phone, sms_countdown}
 *   /engine/session   {}                      -> {result, validity: s, last_access: epoch s}
 *                                                 result != 0: session gone, relogin is requested
 *   /engine/logout    {}                      -> {result}
 * After the last step the VPN URL (https://ip:port) and the TWFID go to libauth_forward through
 * nSetSession, where SSLHttpRequest.nGetVpnUrl/nGetTwfId read them; with SSO on, the SSO items are
 * asked for the session's user (the "user" of the reply, also for a shared session). vpnSuccessLogin saves the
 * TWFID (encrypted) in the session file that EasyappUtil checks; logout deletes it.
 */
package com.garsadex.ssl.easyapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.garsadex.auth.AuthResultObject;
import com.garsadex.ssl.vpn.IGarsadexAuth;
import com.garsadex.ssl.vpn.IReloginDelegate;
import com.garsadex.ssl.vpn.IVpnDelegate;
import com.garsadex.ssl.vpn.IVpnRandCodeDelegate;
import com.garsadex.ssl.vpn.SFException;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.GlobalSetting;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.PublicKeyEntery;
import com.garsadex.ssl.vpn.common.Values;
import com.garsadex.sso.AuthInfo;
import com.garsadex.sso.SSOConfig;
import com.garsadex.sso.SSOItem;
import com.garsadex.sso.VpnClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class GarsadexNbAuth implements IGarsadexAuth {
	private static final String TAG = "EasyApp.Engine";
	private static final int TIMEOUT = 15000;
	private static final String CERT_FILE = IVpnDelegate.CERT_P12_FILE_NAME;
	private static final String CERT_PASSWORD = IVpnDelegate.CERT_PASSWORD;

	static {
		System.loadLibrary("auth_forward");
	}

	private static native void nSetSession(String vpnUrl, String twfId);

	private static native String nGetMacMd5();

	private static class InstanceHolder {
		static final GarsadexNbAuth INSTANCE = new GarsadexNbAuth();
	}

	public static GarsadexNbAuth getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "vpn-engine");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Map<String, String> mParams = new HashMap<String, String>();

	private volatile Context mContext;
	private volatile IVpnDelegate mDelegate;
	private volatile IVpnRandCodeDelegate mRandCodeDelegate;
	private volatile IReloginDelegate mReloginDelegate;
	private volatile String mHost;
	private volatile int mPort;
	private volatile File mSessionFile;
	private volatile String mTwfId;
	private volatile boolean mLogin = false;
	private volatile int mCurrentAuthType = IVpnDelegate.AUTH_TYPE_INIT;
	private volatile String mErr = "";
	private volatile String mSmsPhone = "";
	private volatile int mSmsCountdown = 0;
	private volatile boolean mSmsValid = false;
	private volatile String mChallenge = "";
	private volatile long mValidity = 0;
	private volatile long mLastAccess = 0;

	private GarsadexNbAuth() {
	}

	public void initNetworkHook(Context context) {
		mContext = context;
	}

	@Override
	public void init(Context context, IVpnDelegate vpnDelegate) throws SFException {
		if (context == null || vpnDelegate == null) {
			throw new SFException("context and delegate are required");
		}
		mContext = context.getApplicationContext();
		mDelegate = vpnDelegate;
	}

	@Override
	public boolean vpnInit(long ip, int port) {
		mHost = String.format("%d.%d.%d.%d", ip >>> 24 & 255, ip >>> 16 & 255, ip >>> 8 & 255, ip & 255);
		mPort = port;
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = request("/engine/init", new JSONObject(), null);
				callback(reply != null ? IVpnDelegate.RESULT_VPN_INIT_SUCCESS : IVpnDelegate.RESULT_VPN_INIT_FAIL,
						IVpnDelegate.AUTH_TYPE_INIT, null, reply != null ? reply.optString("note", "") : mErr);
			}
		});
		return true;
	}

	@Override
	public void vpnSetFileName(String filename) {
		String dir = (String) GlobalSetting.getInstance().get(GlobalSetting.KEY_SHARED_DIR,
				new File(mContext.getFilesDir(), ".easyapp_directory").getAbsolutePath());
		mSessionFile = new File(dir, GarsadexAuthForward.generateFileName(filename,
				PublicKeyEntery.getPublicKey(mContext)));
	}

	@Override
	public boolean setLoginParam(String key, String value) {
		synchronized (mParams) {
			if (value == null) {
				mParams.remove(key);
			} else {
				mParams.put(key, value);
			}
		}
		return true;
	}

	@Override
	public boolean vpnLogin(final int type) {
		if (mHost == null) {
			mErr = Values.strings.CONNECT_FAILURE_TEXT;
			return false;
		}
		mCurrentAuthType = type;
		final Map<String, String> params;
		synchronized (mParams) {
			params = new HashMap<String, String>(mParams);
		}
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					for (Map.Entry<String, String> p : params.entrySet()) {
						if (!p.getKey().startsWith("CertAuth.")) {
							body.put(p.getKey(), p.getValue());
						}
					}
					body = new JSONObject().put("type", type).put("params", body);
					SSLSocketFactory factory = null;
					if (type == IVpnDelegate.AUTH_TYPE_SHARED_LOGIN) {
						mTwfId = readSessionFile();
						if (mTwfId == null) {
							failLogin(type, "no shared session");
							return;
						}
					} else if (type == IVpnDelegate.AUTH_TYPE_CERTIFICATE) {
						factory = clientCertFactory(params.get(CERT_FILE), params.get(CERT_PASSWORD));
					}
					JSONObject reply = request("/engine/login", body, factory);
					if (reply == null) {
						if (type == IVpnDelegate.AUTH_TYPE_SHARED_LOGIN) {
							mTwfId = null;
						}
						callback(IVpnDelegate.RESULT_VPN_AUTH_FAIL, type, null, mErr);
						return;
					}
					int next = reply.optInt("next", IVpnDelegate.AUTH_TYPE_NONE);
					mValidity = reply.optLong("validity", mValidity);
					mSmsPhone = reply.optString("sms_phone", mSmsPhone);
					mSmsCountdown = reply.optInt("sms_countdown", mSmsCountdown);
					mSmsValid = reply.optBoolean("sms_valid", false);
					mChallenge = reply.optString("challenge", mChallenge);
					ArrayList<SSOItem> sso = null;
					if (next == IVpnDelegate.AUTH_TYPE_NONE) {
						nSetSession(String.format("https://%s:%d", mHost, mPort), mTwfId);
						if (SSOConfig.isSSOEnable()) {
							sso = new VpnClient().getSSOInfo(AuthInfo.create(reply.optString("user", value(params, IVpnDelegate.PASSWORD_AUTH_USERNAME)),
									value(params, IVpnDelegate.PASSWORD_AUTH_PASSWORD), value(params, CERT_FILE)));
						}
					}
					callback(IVpnDelegate.RESULT_VPN_AUTH_SUCCESS, next, sso, reply.optString("note", ""));
				} catch (Exception e) {
					Log.error(TAG, "login failed", e);
					failLogin(type, e.toString());
				}
			}
		});
		return true;
	}

	@Override
	public int vpnGetRndCode() {
		if (mHost == null) {
			return -1;
		}
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = request("/engine/randcode", new JSONObject(), null);
				final IVpnRandCodeDelegate delegate = mRandCodeDelegate;
				if (reply != null && delegate != null) {
					final byte[] image = Base64.decode(reply.optString("image"), Base64.DEFAULT);
					mMain.post(new Runnable() {
						@Override
						public void run() {
							delegate.vpnRndCodeCallback(image);
						}
					});
				}
			}
		});
		return 0;
	}

	@Override
	public void regetSmsCode() {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				int status = -1;
				JSONObject reply = mHost == null ? null : post("/engine/sms", new JSONObject(), null);
				if (reply != null) {
					status = reply.optInt("result", -1);
					mSmsPhone = reply.optString("sms_phone", mSmsPhone);
					mSmsCountdown = reply.optInt("sms_countdown", mSmsCountdown);
				}
				final int result = status;
				mMain.post(new Runnable() {
					@Override
					public void run() {
						mDelegate.regetSmsCallback(result);
					}
				});
			}
		});
	}

	@Override
	public boolean vpnLogout() {
		if (mTwfId == null) {
			return false;
		}
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				request("/engine/logout", new JSONObject(), null);
				dropSession();
				callback(IVpnDelegate.RESULT_VPN_AUTH_LOGOUT, mCurrentAuthType, null, "");
			}
		});
		return true;
	}

	@Override
	public boolean vpnCancelLogin() {
		if (mLogin) {
			return false;
		}
		mTwfId = null;
		callback(IVpnDelegate.RESULT_VPN_AUTH_CANCEL, mCurrentAuthType, null, "");
		return true;
	}

	@Override
	public boolean vpnQuit() {
		clearLoginInfo();
		dropSession();
		return true;
	}

	@Override
	public void vpnSuccessLogin() {
		mLogin = true;
		File file = mSessionFile;
		if (file == null || mTwfId == null) {
			return;
		}
		try {
			file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			os.write(Common.encrypt(mTwfId.getBytes("UTF-8"), PublicKeyEntery.getCryptKey(mContext)));
			os.close();
		} catch (IOException e) {
			Log.error(TAG, "write session file failed", e);
		}
	}

	@Override
	public void vpnSuccessLogout() {
		mLogin = false;
		mTwfId = null;
		nSetSession(null, null);
	}

	@Override
	public void clearLoginInfo() {
		synchronized (mParams) {
			mParams.clear();
		}
		if (!mLogin) {
			mTwfId = null;
		}
	}

	@Override
	public boolean isVpnLogin() {
		return mLogin;
	}

	@Override
	public int getCurrentAuthType() {
		return mCurrentAuthType;
	}

	@Override
	public String vpnGeterr() {
		return mErr;
	}

	@Override
	public boolean getSmsIsStillValid() {
		return mSmsValid;
	}

	@Override
	public int getSmsCountdown() {
		return mSmsCountdown;
	}

	@Override
	public String getSmsPhoneNumber() {
		return mSmsPhone;
	}

	@Override
	public String getChallengeMsg() {
		return mChallenge;
	}

	@Override
	public long getResValidityPeriod() {
		return mValidity;
	}

	/**
	 * Asks the gateway on the calling thread (a timer thread). A session the gateway no longer
	 * knows ends the login here and asks the relogin delegate for a new one.
	 */
	@Override
	public long getResLastAccessTime() {
		if (!mLogin || mTwfId == null) {
			return mLastAccess;
		}
		JSONObject reply = post("/engine/session", new JSONObject(), null);
		if (reply != null && reply.optInt("result", -1) == 0) {
			mValidity = reply.optLong("validity", mValidity);
			mLastAccess = reply.optLong("last_access", mLastAccess);
		} else if (reply != null) {
			mLogin = false;
			final IReloginDelegate delegate = mReloginDelegate;
			if (delegate != null) {
				mMain.post(new Runnable() {
					@Override
					public void run() {
						delegate.onRequestRelogin();
					}
				});
			}
		}
		return mLastAccess;
	}

	@Override
	public void setReloginDelegate(IReloginDelegate reloginDelegate) {
		mReloginDelegate = reloginDelegate;
	}

	@Override
	public void setDelegateExt(IVpnRandCodeDelegate delegate) {
		mRandCodeDelegate = delegate;
	}

	/**
	 * The licence/MAM switch is never on in this stand-in.
	 */
	@Override
	public int getEnableMam() {
		return 0;
	}

	/**
	 * Subject DN of the first certificate in the PKCS#12 file; "" when it cannot be opened with
	 * the password.
	 */
	public String vpnGetCertSubject(String p12Path, String password) {
		try {
			KeyStore store = loadP12(p12Path, password);
			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				Certificate cert = store.getCertificate(e.nextElement());
				if (cert instanceof X509Certificate) {
					return ((X509Certificate) cert).getSubjectX500Principal().getName();
				}
			}
		} catch (Exception e) {
			Log.info(TAG, "cannot open certificate " + p12Path + ": " + e);
		}
		return "";
	}

	private static KeyStore loadP12(String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream is = new FileInputStream(path);
		try {
			store.load(is, password.toCharArray());
		} finally {
			is.close();
		}
		return store;
	}

	private static SSLSocketFactory clientCertFactory(String path, String password) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(loadP12(path, password), password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context.getSocketFactory();
	}

	private static String value(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null ? "" : value;
	}

	/**
	 * One gateway call. Returns the reply when its result is 0; otherwise keeps the note (or the
	 * connection error) for vpnGeterr and returns null.
	 */
	private JSONObject request(String path, JSONObject body, SSLSocketFactory factory) {
		JSONObject reply = post(path, body, factory);
		if (reply == null) {
			return null;
		}
		if (reply.optInt("result", -1) != 0) {
			mErr = reply.optString("note", Values.strings.LOGIN_FAILURE_UNKOWN);
			return null;
		}
		return reply;
	}

	/**
	 * Returns the parsed reply whatever its result, or null when the exchange failed.
	 */
	private JSONObject post(String path, JSONObject body, SSLSocketFactory factory) {
		HttpsURLConnection conn = null;
		try {
			body.put("lang", GarsadexAuthForward.sLanguage).put("user_type", GarsadexAuthForward.sUserType)
					.put("harid", nGetMacMd5());
			conn = (HttpsURLConnection) new URL("https", mHost, mPort, path).openConnection();
			if (factory != null) {
				conn.setSSLSocketFactory(factory);
			}
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (mTwfId != null) {
				conn.setRequestProperty("TWFID", mTwfId);
			}
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			JSONObject reply = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
			if (reply.has("twfid")) {
				mTwfId = reply.getString("twfid");
			}
			return reply;
		} catch (Exception e) {
			Log.error(TAG, "gateway " + path + " failed", e);
			mErr = Values.strings.CONNECT_FAILURE_TEXT;
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		is.close();
		return bos.toByteArray();
	}

	private String readSessionFile() throws IOException {
		File file = mSessionFile;
		if (file == null || !file.exists()) {
			return null;
		}
		byte[] plain = Common.decrypt(readAll(new FileInputStream(file)), PublicKeyEntery.getCryptKey(mContext));
		return plain == null || plain.length == 0 ? null : new String(plain, "UTF-8");
	}

	private void dropSession() {
		mLogin = false;
		mTwfId = null;
		nSetSession(null, null);
		File file = mSessionFile;
		if (file != null) {
			file.delete();
		}
	}

	private void failLogin(int type, String note) {
		mErr = note;
		callback(IVpnDelegate.RESULT_VPN_AUTH_FAIL, type, null, note);
	}

	/**
	 * Delivers a vpnCallback on the main thread; a null note is passed as "".
	 */
	private void callback(final int result, final int type, ArrayList<SSOItem> sso, String note) {
		final AuthResultObject obj = new AuthResultObject(sso, note == null ? "" : note);
		mMain.post(new Runnable() {
			@Override
			public void run() {
				mDelegate.vpnCallback(result, type, obj);
			}
		});
	}
}
