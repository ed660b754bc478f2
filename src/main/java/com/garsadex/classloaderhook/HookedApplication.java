/*
 * Acts as the process's Application, preparing injection state, encrypted configuration, file
 * encryption and network hooks in attachBaseContext. In multidex-injected mode it also loads the
 * app's own Application class, attaches it to the base context and rewrites framework fields by
 * reflection so that instance becomes the process's Application. Later getPackageName and onCreate
 * calls repeat that rewiring, and onCreate is forwarded to the loaded instance.
 * mHasLoadOriginalApp, set at the end of attachBaseContext, and mRestoring, set during rewiring,
 * control when getPackageName triggers it.
 */
package com.garsadex.classloaderhook;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.garsadex.compat.ProcessCompat;
import com.garsadex.inject.InjectManager;
import com.garsadex.ssl.config.GlobalConfig;
import com.garsadex.ssl.easyapp.CryptoFilesManager;
import com.garsadex.ssl.easyapp.GarsadexNbAuth;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.PublicKeyEntery;
import com.garsadex.ssl.vpn.common.XmlReader;
import android.support.multidex.MultiDex;
import com.garsadex.work.WorkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HookedApplication extends Application {
	private static final String TAG = "EasyApp.HookedApplication";
	
	/**
	 * broadcast for trim memory 
	 */
	public static final String ACTION_ON_TRIM_MEMORY = "com.garsadex.action.ON_TRIM_MEMORY";
	/**
	 * Intent extra that carries the level given to onTrimMemory.
	 */
	public static final String KEY_LEVEL = "level";
	
	
	private static final String CLS_ACTIVITY_THREAD = "android.app.ActivityThread";
	private static final String CLS_CONTEXT_IMPL = "android.app.ContextImpl";
	private static final String CLS_LOADED_APK = "android.app.LoadedApk";
	
	private static final String LOGIN_ASSETS_FILE = "vpn_info.xml";
	
	/**
	 * Assigned in attachBaseContext, so getInstance returns null before that runs.
	 */
	private static HookedApplication sInstance = null;
	
	public static HookedApplication getInstance() {
		return sInstance;
	}

	/**
	 * test if multi-dexes injected.
	 */
	public static boolean isMultiDexInjected(InjectManager manager) {
		// True only when the app is injected and the chosen solution is the multidex one.
		return manager.isInjected() && manager.getInjectSolution() == InjectManager.SOLUTION_MULTIDEX; 
	}
	
	/**
	 * Context impl class
	 */
	private Context mBaseContext = null;
	private InjectManager mInjectManager;
	
	/**
	 * The "vpn_info" map from the config asset; stays null if reading, decrypting or parsing
	 * fails.
	 */
	public HashMap<String, Object> options = null;
	
	//file crypto
	private int mFileEnable = 0;
	/**
	 * Bit 0x1 selects document rules, otherwise the rules apply to all files.
	 */
	private int mFileMode = 0;
	
	private String  mExRules = null;
	private String mDocRules = null;
	
	private Application mOriginalApp;
	/**
	 * Turned on only at the end of attachBaseContext, so getPackageName calls made during attach
	 * return the real name instead of rewiring.
	 */
	private boolean mHasLoadOriginalApp = false;
	/**
	 * True while restoreOriginalApplication runs, so a getPackageName call made inside it returns
	 * the real name instead of re-entering.
	 */
	private boolean mRestoring = false;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		
		mBaseContext = base;
		sInstance = this;
		
		mInjectManager = InjectManager.getInstance();
		// Must run before isMultiDexInjected below, which reads its state.
		mInjectManager.init(base);

		//当-multiDex模式时，需要保存原始的Application，以备接管getPackageName()，onCreate()调用用；
		if(isMultiDexInjected(mInjectManager)) {
			//安装multiDex，以保证找到类；
			installMultiDex(base);
			// MultiDex is installed first so the app's own Application class can be found here.
			loadOriginalApplication();
		}
		
		WorkConfig.getInstance().init(base);
		
		//加载配置信息
		loadConfigInfo(base, LOGIN_ASSETS_FILE);
		
		//file-crypto
		if ((mFileEnable & 0x1) != 0) {
			GlobalConfig.put("key.ENABLE_FILE_CRYPTO", true);
			
			CryptoFilesManager fm = CryptoFilesManager.getInstance();  
			if((mFileMode & 0x1) != 0) {
				fm.addRulesForDoc(mDocRules, mExRules);
			}
			else {
				fm.addRulesForAll(base, mExRules);
			}
			
			// Recording and the file hooks start only after the rules are added.
			fm.startLoopRecord(base);
			
			fm.initFilesHook(base);
		}
		
		// init Garsadex network hook.
		if (!WorkConfig.getInstance().isCurrentAppInWork() && (mFileEnable & 0x2) == 0) {
		    GarsadexNbAuth.getInstance().initNetworkHook(base);
		}

		mHasLoadOriginalApp = true;
	}
	
	/**
	 * In multi-dex injected mode, once the original application has been loaded,
	 * this restores the original application and returns "".
	 */
	@Override
	public String getPackageName() {
		// While the three conditions hold, every call rewires again and returns an empty string;
		// otherwise it returns the base context's package name.
		Log.debug(TAG, "getPackageName, mIsInjected: " + mInjectManager.isInjected() 
				+ ", mHasCreateApp: " + mHasLoadOriginalApp
				+ ", mRestoring: " + mRestoring);
		String pn = "";
		
		if(isMultiDexInjected(mInjectManager) && mHasLoadOriginalApp && !mRestoring) {
			restoreOriginalApplication();
		}
		else {
			pn = mBaseContext.getPackageName();
		}
		
		return pn;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Forwarded only when loading the original Application succeeded; it is rewired first,
		// then given its onCreate.
		if(isMultiDexInjected(mInjectManager) && mOriginalApp != null) {
			restoreOriginalApplication();
			mOriginalApp.onCreate();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// send broadcast to other processes.
		if (!ProcessCompat.isIsolated()) {
		    Intent intent = new Intent(ACTION_ON_TRIM_MEMORY);
		    intent.putExtra(KEY_LEVEL, level);
		    mBaseContext.sendBroadcast(intent);
		}
	}

	/**
	 * @brief	加载配置信息
	 */
	private void loadConfigInfo(Context base, String configFile) {
		InputStream is = null;
		try {
			is = base.getResources().getAssets().open(configFile);			
			byte[] indata = new byte[is.available()];
			int byteLength = is.read(indata);
			if(byteLength <= 0)
			{
				Log.error(TAG, "Read assets file failed! " + configFile);
				return ;
			}
			
			//对注入后的应用程序，解密数据
	    	if(mInjectManager.isInjected()) {
		    	String key = PublicKeyEntery.getCryptKey(base);
		    	byte[] outdata = Common.decrypt(indata, key);
		    	if(outdata == null) {
		    		Log.error(TAG, "Decrypt login vpn data failed!");
		    		return ;
		    	}
		    	
		    	indata = outdata;
	    	}

	    	String cinfo = new String(indata,"UTF-8");
			HashMap<String, Object> items = (HashMap<String, Object>) XmlReader.parse(cinfo);
			if (null == items) {
				Log.error(TAG, "XmlReader parase vpn xml failed!");
				return ;
			}
			
			// May be null when the XML has no vpn_info entry; the key helpers below then return
			// their defaults.
			this.options = (HashMap<String, Object>)items.get("vpn_info");
			
			mFileEnable = IntegerForKey("file_crypto_enable", 0);
			mFileMode = IntegerForKey("file_crypto_mode", 0);
			
			mExRules = valueForKey("file_crypto_rules", null);
			mDocRules = valueForKey("file_doc_rules", null);
			Log.info(TAG, "Load crypto files options: mFileEnable = " + mFileEnable
					+ " mFileMode = " + mFileMode
					+ " mExRules = " + mExRules
					+ " mDocRules = " + mDocRules);
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * @brief	替换类加载器
	 */
	private void replaceClassLoader(Context base, ClassLoader newClassLoader) {
        // Finds the current ActivityThread, takes the LoadedApk for this package from its weakly
        // referenced mPackages map and sets that LoadedApk's class loader.
        Object mActivityThread = ReflectHelper.invokeStaticMethod(CLS_ACTIVITY_THREAD,
                "currentActivityThread",
                ReflectHelper.PARAM_TYPE_VOID);

        String packageName = base.getPackageName();
		@SuppressWarnings("unchecked")
		Map<String, WeakReference<?>> mPackages = (Map<String, WeakReference<?>>) ReflectHelper.getField(
				CLS_ACTIVITY_THREAD,
                "mPackages",
                mActivityThread);

        ReflectHelper.setField(
        		CLS_LOADED_APK,
                "mClassLoader",
                mPackages.get(packageName).get(),
                newClassLoader
                );
	}
	
    /**
     * After MultiDex.install, the app's sourceDir is added to MultiDex's private installedApk set.
     * Any reflection failure is ignored.
     */
    private void installMultiDex(Context base) {
        MultiDex.install(base);
        try {
            Class<?> cmultidex = Class.forName("android.support.multidex.MultiDex");
            Field finstalledApk = cmultidex.getDeclaredField("installedApk");
			finstalledApk.setAccessible(true);

            @SuppressWarnings("unchecked")
            Set<String> installedApk = (Set<String>) finstalledApk.get(null);

            ApplicationInfo ai = getApplicationInfo();
            installedApk.add(ai.sourceDir);
        } catch (Exception e) {
            //nothing.
        }
    }
    
    /**
     * An empty class name leaves mOriginalApp null, so onCreate forwarding is skipped. Otherwise
     * the class is built with its no-arg constructor, rewired, then attached to the base context
     * through the hidden Application.attach. Errors are only logged.
     */
    private void loadOriginalApplication() {
    	try {
    		Log.info(TAG, "Loading Originally Application...");
    		String appName = mInjectManager.getApplicationClassName();
	    	if(TextUtils.isEmpty(appName)){
	    		Log.warn(TAG, "Originally Application name is EMPTY!");
	    	}
	    	else {
		    	Class<?> capp = Class.forName(appName);
		    	mOriginalApp = (Application)capp.newInstance();
		    	restoreOriginalApplication();
		    	
		    	Method mAttach = Application.class.getDeclaredMethod("attach", Context.class);
			    mAttach.setAccessible(true);
			    
			    mAttach.invoke(mOriginalApp, mBaseContext);
			    Log.info(TAG, "Load Originally Application done.");
	    	}
    	}
    	catch(Exception err) {
    		Log.warn(TAG, "loadOriginalApplication failed:", err);
    	}
    }
    
    /**
     * Points ContextImpl.mOuterContext, LoadedApk.mApplication and
     * ActivityThread.mInitialApplication at the original app. It then reorders mAllApplications so
     * the original comes before this one; for example [this] becomes [original, this].
     */
    private void restoreOriginalApplication() {
    	try {
    		Log.info(TAG, "Restoring Originally Application...");
    		mRestoring = true;
    		
        	//替换ContextImpl中的mOuterContext，将其指向原始的Application；
	    	ReflectHelper.setField(
	        		CLS_CONTEXT_IMPL,
	                "mOuterContext",
	                mBaseContext, mOriginalApp
	                );
        	
	    	//替换LoadedApk中的mApplication，将其指向真实的Application；
	    	Object mPackageInfo = ReflectHelper.getField(
	        		CLS_CONTEXT_IMPL,
	                "mPackageInfo",
	                mBaseContext);
	    	ReflectHelper.setField(
	        		CLS_LOADED_APK,
	                "mApplication",
	                mPackageInfo,
	                mOriginalApp
	                );
	    	
	    	Object mActivityThread = ReflectHelper.getField(
	        		CLS_LOADED_APK,
	                "mActivityThread",
	                mPackageInfo);
	    	ReflectHelper.setField(CLS_ACTIVITY_THREAD, "mInitialApplication", mActivityThread,  mOriginalApp);
	        
	    	@SuppressWarnings("unchecked")
			List<Application> mAllApplications = (List<Application>)ReflectHelper.getField(CLS_ACTIVITY_THREAD, "mAllApplications", mActivityThread);
        	mAllApplications.remove(this);
        	if(!mAllApplications.contains(mOriginalApp))
        		mAllApplications.add(mOriginalApp);
        	
        	if(!mAllApplications.contains(this))
        		mAllApplications.add(this);
        	
        	Log.info(TAG, "Restore Originally Application done.");
    	}
    	catch(Exception err) {
    		Log.warn(TAG, "restoreOriginalApplication failed.", err);
    	}
    	finally {
    		// Runs even when rewiring throws, so a failure never leaves getPackageName stuck.
    		mRestoring = false;
    	}
    }
    
    /**
     * Stored values are read as strings. Example: "2" gives 2, while "abc", an empty string, a
     * missing key or null options give defValue.
     */
    private int IntegerForKey(String key, int defValue) {
    	if(options != null ) {
    		String val = (String)options.get(key);
    		if(val != null && val.length() != 0)
    		{
    			try {
    				defValue =  Integer.parseInt(val);
    			}
    			catch(NumberFormatException e) {
    			}
    		}
    	}
    	
    	return defValue;
    }
    
    /**
     * A missing or empty value, or null options, returns defaultValue.
     */
    private String valueForKey(String key, String defaultValue) {
    	if(options != null ) {
    		String val =  (String)options.get(key);
    		if(val != null && val.length() != 0)
    			defaultValue = val;
    	}
    	
    	return defaultValue;
    }
}
