/*
 * Loads SSO settings from an XML asset, decrypting it first when InjectManager reports the app as
 * injected, and keeps them in a static map read through getString. init takes the app id, the SSO
 * enable flag, a tablet- or phone-specific background image and a config directory path from the
 * vpn_info element. setRecordUrl and setRandcode add values later. initOK turns true only when
 * init reaches its end with no early return and no IOException.
 */
package com.garsadex.sso;

import android.content.Context;

import com.garsadex.activity.view.UIHelper;
import com.garsadex.inject.InjectManager;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.PublicKeyEntery;
import com.garsadex.ssl.vpn.common.XmlReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class SSOConfig {
	private static final String TAG = SSOConfig.class.getSimpleName();
	
	private static final String ASSET_CONFIG_FILE = "vpn_info.xml";
	private static final String CONFIG_DIR = ".easyapp_sso";
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_PLATFORM = "platform";
	public static final String KEY_BACK_IMAGE = "back_image";
	public static final String KEY_CONFIG_DIR = "config_dir";
	public static final String KEY_RANDCODE = "rand_code";
	public static final String KEY_RECORD_URL = "record_url";
	private static final String KEY_SSO_ENABLE = "sso_enable";

	public static final String VALUE_PAD = "pad";
	public static final String VALUE_PHONE = "phone";
	
	public static final String CHARSET = "utf-8";
	/**
	 * Fetched and initialised again at the start of each init call; its isInjected result decides
	 * whether the asset is decrypted.
	 */
	private static InjectManager mInjectManager;
	
	/**
	 * Static state shared by all callers; init adds entries without clearing earlier ones.
	 */
	private static HashMap<String, Object> mSSOConfig = new HashMap<String, Object>();
	private static boolean mInitOk = false;
	private static boolean mSSOEnable = false;
	
	public static void init(Context context) {
		mInjectManager = InjectManager.getInstance();
		mInjectManager.init(context);
		
		InputStream inputStream = null;
		try {
			inputStream= context.getResources().getAssets().open( ASSET_CONFIG_FILE );			
			// The buffer is sized from available(). A read of zero or fewer bytes ends init early,
			// leaving mInitOk false.
			byte[] indata = new byte[inputStream.available()];
			
			int byteLength = inputStream.read( indata );
			if( byteLength <= 0 )
			{
				Log.error( TAG, "Read assets file failed! "+ ASSET_CONFIG_FILE);
				return;
			}
			
			if( mInjectManager.isInjected() )
			{
				String cryptKey = PublicKeyEntery.getCryptKey(context);
				// Uses the same key source as CustomValue; a null result ends init early.
				byte[] outdata = Common.decrypt(indata, cryptKey);
				if( outdata == null  )
				{
					Log.error( TAG, "Decrypt login vpn data failed!" );
					return ;
				}
				
				indata = outdata;
			}
		
			String loginInfo  = new String(indata,"UTF-8");
			@SuppressWarnings("unchecked")
			HashMap<String, Object> root = (HashMap<String, Object>)XmlReader.parse(loginInfo);
			if( root == null )
			{
				Log.error( TAG, "XmlReader parase vpn xml failed!" );
				return;
			}
			
			// Expects a vpn_info element under the root; its values are later cast to String.
			HashMap<String, Object> config = (HashMap<String, Object>)root.get("vpn_info");

			Log.info(TAG, "appid:"+config.get("appid"));

			// Only the exact string "1" enables SSO and any other value disables it. A missing key
			// leaves the flag as it was, which is false initially.
			if (config.get(KEY_SSO_ENABLE) != null) {
				if (((String) config.get(KEY_SSO_ENABLE)).equals("1")) {
					mSSOEnable = true;
				} else {
					mSSOEnable = false;
				}
			}
			Log.info(TAG, "sso enable:" + mSSOEnable);
			mSSOConfig.put(KEY_APP_ID, config.get("appid"));
			// The tablet check picks both the platform and the background image, so a tablet gets
			// pad and vpn_pad_bg.
			if (UIHelper.isTablet(context)) {
				mSSOConfig.put(KEY_PLATFORM, VALUE_PAD);
			} else {
				mSSOConfig.put(KEY_PLATFORM, VALUE_PHONE);
			}
			if (UIHelper.isTablet(context)) {
				mSSOConfig.put(KEY_BACK_IMAGE, config.get("vpn_pad_bg"));
			} else {
				mSSOConfig.put(KEY_BACK_IMAGE, config.get("vpn_phone_bg"));
			}
			// Same directory that CustomValue writes its file to.
			mSSOConfig.put(KEY_CONFIG_DIR, new File(context.getFilesDir(), CONFIG_DIR).getAbsolutePath());
		} catch (IOException e) {
			Log.error(TAG, String.format("parse %s fail", ASSET_CONFIG_FILE), e);
			return;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.error(TAG, String.format("close %s fail", ASSET_CONFIG_FILE), e);
				}
			}
		}
		
		mInitOk = true;
	}
	
	public static boolean initOK() {
		return mInitOk;
	}
	
	public static boolean isSSOEnable() {
		return mSSOEnable;		
	}
	
	public static String getString(String key) {
		Object value = mSSOConfig.get(key);
		// Missing keys and non-string values both give an empty string, never null.
		return (value != null && value instanceof String) ? (String)value : "";
	}
	
	public static void setRecordUrl(String value) {
		mSSOConfig.put(KEY_RECORD_URL, value);
	}
	
	public static void setRandcode(String value) {
		mSSOConfig.put(KEY_RANDCODE, value);
	}
}
