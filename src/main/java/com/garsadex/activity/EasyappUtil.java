/*
 * Runs the VPN login screen that an injected app shows before its own launcher activity. It reads
 * its settings from the host application's options, then either goes straight to the launcher,
 * probes the network, runs a work-profile flow, or starts the VPN flow. That flow selects a line,
 * resolves its address, starts VPN init, and runs a chain of first and second authentication
 * steps. AuthManager callbacks drive the steps, and an optional pattern lock can replace a full
 * login at startup. Background threads hand their results back to the UI thread through Handler
 * messages. Static flags carry network type and lock state across instances.
 */
package com.garsadex.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calretor.oasystem.activity.ActivityLogin;
import com.garsadex.activity.delegate.BaseAuthView;
import com.garsadex.activity.delegate.SmsAuthEvent;
import com.garsadex.activity.delegate.SmsAuthView;
import com.garsadex.activity.view.AuthView;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.activitylock.ActivityMonitor;
import com.garsadex.activitylock.BackgroundAuthResultListener;
import com.garsadex.activitylock.LockActivity;
import com.garsadex.activitylock.LockActivityForWork;
import com.garsadex.activitylock.LockConfigManager;
import com.garsadex.activitylock.LockUtils;
import com.garsadex.activitylock.ReloginListener;
import com.garsadex.auth.AuthManager;
import com.garsadex.auth.SessionManager;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.emm.OnTaskFinishListener;
import com.garsadex.inject.InjectManager;
import com.garsadex.receiver.DownloadReceiver;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.vpn.common.AutoLogin;
import com.garsadex.ssl.vpn.common.GlobalSetting;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.MacMd5;
import com.garsadex.ssl.vpn.common.PublicKeyEntery;
import com.garsadex.ssl.vpn.common.Values;
import com.garsadex.ssl.vpn.line.LineHandler;
import com.garsadex.ssl.vpn.line.LineHandlerListener;
import com.garsadex.sso.GetSSOInfoTask;
import com.garsadex.sso.SSOConfig;
import com.garsadex.sso.SSOItem;
import com.garsadex.sso.SSOMonitor;
import com.garsadex.sso.SSOVerifyCode;
import com.garsadex.sso.VpnClient;
import com.garsadex.work.WorkConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the listener for every dialog, line-selection and AuthManager callback it starts, so
 * results from all of them land on this one instance.
 */
public class EasyappUtil extends BaseAuthActivity
        implements
	        CertManageDialog.CertManageEventListener,
	        RandCodeDialog.RandCodeDialogEventListener, 
	        SmsAuthEvent,
	        AuthView.OnLoginListener,
	        AuthView.OnLoginLongClickListener,
	        AuthManager.AuthResultListener,
	        LineHandlerListener,
	        SSOVerifyCode.OnVerifyResultListener {
	
	public static final String TAG = "EasyappUtil";
	public static final String SHOW_EASYAPP_REASON = "EasyApp.ShowMeReason";
	
	/**
	 * Values for the SHOW_EASYAPP_REASON intent extra. Only REASON_STARTUP (0) leads on to the
	 * launcher after login; any other reason just finishes so the caller's screen returns.
	 */
	public static final int REASON_STARTUP = 0;
	public static final int REASON_SESSION_INVALID = 1;
	public static final int REASON_NET_DISCONNECT = 2;
	
	/**
	 * Compared against mShareLogin: when it is enabled, session files go to a shared external
	 * directory and an existing session is kept.
	 */
	public static final int SHARE_LOGIN_DISABLE = 0;
	public static final int SHARE_LOGIN_ENABLE = 1;
	
    /**
     * What values selectLineSuccess and selectLineError post to mHandler, so address resolution
     * results are handled on the UI thread.
     */
    private static final int LOGIN_MSG_DNS_OK = 1;
    private static final int LOGIN_MSG_DNS_FAILED = 2;
    
    /**
     * Passed to onLoginFailed to choose between dialogs that offer a retry and ones that only
     * close or exit.
     */
    private static final int FAILURE_NORMAL = 0;
    private static final int FAILURE_RETRY = 1;
    
    private static final int REGET_SUCCESS = 0;// 重取短信成功
    private static final int REGET_AUTH_ERROR = 1;// 重取时二次验证出错
    private static final int REGET_SEND_ERROR = 2;// 短信发送失败
    private static final int REGET_USER_LOCKED = 3;// 用户已被锁定
    private static final int REGET_IP_LOCKED = 4;// IP已被锁定
    
    /**
     * Possible values of sNetworkType. UNKNOWN triggers a probe of the detect host, INTRANET skips
     * the VPN entirely, and INTERNET goes through VPN login.
     */
    private static final int NETWORK_TYPE_UNKNOWN = 0;
    private static final int NETWORK_TYPE_INTRANET = 1;
    private static final int NETWORK_TYPE_INTERNET = 2;
    
    /**
     * Values of mLoginType read from the "vpn_logintype" option. Anonymous and public users log in
     * with the configured name and password without a form, while private users get the login
     * form, second-factor dialogs and pattern lock.
     */
    public static final int LOGIN_TYPE_ANONYMOUS = 0;
	public static final int LOGIN_TYPE_PUBLIC = 1;
	public static final int LOGIN_TYPE_PRIVATE = 2;
	/**
	 * Static and public, and overwritten by loadAuthInfo from the "share_login" option each time
	 * onCreate runs, so it reflects the most recently created instance.
	 */
	public static int mShareLogin = 1;

	private InjectManager mInjectManager;
	AuthManager mAuthManager = null;
    /**
     * Resolved VPN server address and port, either restored from GlobalSetting or set by
     * selectLineSuccess. A null address means line selection has to run before login.
     */
    private InetAddress mAddr = null;
    private int mPort = -1;

    /**
     * Option map taken from HookedApplication. IntegerForKey and valueForKey read it and fall back
     * to defaults when it is null.
     */
    private HashMap<String, Object> mVpnInfo = null;
    private String mLoginUrl = null;

    private String mCertPath = null;
    private String mCertPassword = null;
    private String mLoginUsername = null;
    private String mLoginPassword = null;
    /**
     * Starts empty and is only filled after the user enters a random code, so a plain password
     * login sends an empty code.
     */
    private String mRandCode = "";
	private boolean mSavePass = false; //是否保存密码
	private boolean mAutoLogin = false; // 是否自动登录
    
    
    /*
     * type == 0 匿名用户
     * type == 1 公共用户
     * type == 2 专有用户 
     * 
     */
    private int mLoginType = LOGIN_TYPE_PRIVATE;
    
    private AuthView mLoginView = null;
    private int mPrevAuthType = -1;    // remember the last login type.
    /**
     * Set after an authentication failure classified as type 1 or 2, so later password logins go
     * through doRandCodeLogin first.
     */
    private boolean mNeedRandCode = false;

    private int mCurAuthType = 0x11;
    private BaseAuthDialog mCurAuthDialog = null;
    
    private SmsAuthDialog mSmsDialog = null;// 短信认证的对话框
    private String mSmsCode = null;
    private TokenAuthDialog mTokenDialog = null;// Token信认证的对话框
    private String mToken = null;
    private ChallengeAuthDialog mChallengeDialog = null;// Challenge认证的对话框
    private String mReply = null;
    
    private boolean mPatternLockEnabled = false;
    private boolean mSharePatternLock = false;
    /**
     * Read from the intent in startVpnRequiredInit. The work-login path never reads it, so there
     * it stays 0, which is REASON_STARTUP.
     */
    private int mShowEasyAppReason = 0;
    private LockConfigManager mLockConfigManager = null;
    /**
     * Locally stored pattern password; null means pattern unlock cannot stand in for a full login.
     */
    private String mLockPassword = null;
    private LockUtils mLockUtil = null;
    
    private GlobalSetting mSettings = null;
    
    /**
     * Network probe settings from the "lancheck" options. Detection runs only when it is enabled
     * and a host is configured.
     */
    private boolean mNetworkDetectEnabled = false;
    private String mDetectHost = null;
    private short mDetectPort = 0;
    
    /**
     * mSSORecordEnable is switched on by a long press on the login button. While it is on, login
     * success runs SSO code verification, and onResume waits until mSSOVerifySuccess is set.
     */
    private boolean mSSORecordEnable = false;
    private boolean mSSOVerifySuccess = false;
    
    /**
     * Bit field from the "file_crypto_enable" option: bit 0x01 registers the download receiver,
     * and bit 0x02 skips all login and opens the launcher directly.
     */
    private int mVpnEnable = 0;
    /**
     * Kept static so the receiver is registered on the application context only once per process.
     */
    private static DownloadReceiver sReceiver = null;
    
    /**
     * True while the startup pattern lock from showPatternLock is on screen. A new instance
     * created meanwhile finishes at once instead of starting a second login, and onActivityResult
     * clears the flag.
     */
    private static boolean sPatternLockBusy = false;
    /**
     * Caches the detection result for the process, so later instances go straight to the launcher
     * (intranet) or the VPN path (internet) without probing again.
     */
    private static int sNetworkType = NETWORK_TYPE_UNKNOWN;
    
    /**
     * Completion flags for the two parallel parts of doWorkLogin; onWorkLoginSuccess continues
     * only once both are true.
     */
    private boolean mPatternUnlockFinish = false;
    private boolean mGetSSOInfoFinish = false;
    
    private ArrayList<SSOItem> mSSOInfo = null;

    /**
     * Intent that started this activity. startLauncherActivity reuses and alters it for the
     * multidex inject solution.
     */
    private Intent mOriginalIntent = null;
    
    /**
     * If this activity was started from the launcher into a task where it is not the root,
     * finish it so that the previous task is shown instead.
     */
    private boolean fixIntent() {
    	// Check if we are the root of this task
    	if (!isTaskRoot()) {
    		// Determine if we come from launcher
    		Intent intent = getIntent();
    		String intentAction = intent.getAction();
        	// Both the launcher category and the MAIN action are required, so explicit in-app
        	// starts of a non-root instance are not finished.
        	if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.info(TAG, "Detected vulnerable new task, finish to go back to the previous task.");
        		finish();
        		return true;
        	}
    	}
    	return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.info(TAG, "enter");
    	// fixIntent runs after super.onCreate, because finish and the task checks need an
    	// initialised activity.
    	super.onCreate(savedInstanceState);
        
        if (fixIntent()) {
        	Log.info(TAG, "fix intent");
        } else if (sPatternLockBusy) {
        	Log.debug(TAG, "Pattern Lock is showing, exiting...");
        	finish();
        } else {
            // Inject state is initialised first because startLauncherActivity reads it on every
            // exit path below.
            mInjectManager = InjectManager.getInstance();
            mInjectManager.init(this);
        	
            // Saved before any branch can call startLauncherActivity, which may reuse it for the
            // multidex solution.
            mOriginalIntent = getIntent();
            
            //Set orientation
            UIHelper.init(this);
            UIHelper.setActivityOrientation(this);

            // The title feature has to be requested before setContentView, which happens later in
            // startNetworkDetect or startVpnRequiredInit.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            
            // Any locale whose language is Chinese loads the Chinese strings; every other language
            // gets English.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                Values.init_zhCN();
            } else {
                Values.init_enUS();
            }
            
            // The option fields must be loaded before the bit tests and detection settings below
            // read them.
            loadAuthInfo();
            
            // Bit 0x01 of the "file_crypto_enable" option enables the download receiver; for
            // example, a value of 3 sets both bits.
            if ((mVpnEnable & 0x01) != 0) {
            	registerDownloadReceiver();
            }
            
            // Bit 0x02 bypasses SSO, network detection and VPN login entirely.
            if ((mVpnEnable & 0x02) != 0) {
            	Log.debug(TAG, "File crypto is Debug mode, directly goto launch acitivty.");
            	startLauncherActivity();
            	finish();
            } else {
                // init SSO module before start network detect
                SSOConfig.init(this);
                if (SSOConfig.isSSOEnable()) {
                    SSOMonitor.getInstance().init(this.getApplication());
                }

            	WorkConfig.getInstance().init(this);
            	// The work path runs pattern unlock and SSO info fetch instead of VPN
            	// authentication.
            	if (WorkConfig.getInstance().isCurrentAppInWork()) {
					doWorkLogin();
            	} else {
					Log.debug(TAG, "mNetworkDetectEnabled: " + mNetworkDetectEnabled + ", host: " + mDetectHost);
					// Without both detection enabled and a host set, the VPN is always required.
					if (mNetworkDetectEnabled && mDetectHost != null) {
		                // UNKNOWN only on the first instance in a process; afterwards
		                // NetworkDetectHandler has cached the answer.
		                switch (sNetworkType) {
		                case NETWORK_TYPE_UNKNOWN:
		            		Log.info(TAG, "NETWORK_TYPE_UNKNOWN");
		            		startNetworkDetect();
		                    break;
	                    case NETWORK_TYPE_INTRANET:
	                        startLauncherActivity();
	                    	finish();
	                        break;
	                    case NETWORK_TYPE_INTERNET:
	                    	startVpnRequiredInit();
	                        break;
	                    default:
	                        throw new IllegalArgumentException("unexpected sNetworkType value");
		                }
					} else {
						startVpnRequiredInit();
					}
            	}
            }
        }
    }
    
    /**
     * Created in a field initializer, so it binds to the main looper the activity is constructed
     * on. This lets background line selection post results to the UI thread.
     */
    private VpnHandler mHandler = new VpnHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOGIN_MSG_DNS_OK:
                // Session file name is derived from the chosen server address and the app's public
                // key, so each server and key pair has its own file in the shared directory.
                String dn = GarsadexAuthForward.generateFileName(mAddr.getHostAddress(),
                        PublicKeyEntery.getPublicKey(mInstance));

                // Needs startVpnRequiredInit to have run, since that is where mSettings and
                // "Settings_SharedDir" are set.
                String filesdir = (String)mSettings.get("Settings_SharedDir", null);
                File flag = new File(filesdir, dn);
                
                // Publishes the session file path and the selected server so that later instances
                // can restore mAddr and mPort from GlobalSetting.
                mSettings.put("Settings_SessionFile", flag.getAbsolutePath());
                mSettings.put("Settings_SelectedVpnAddr", mAddr);
                mSettings.put("Settings_SelectedVpnPort", mPort);
                
                if (flag.exists()) {
                    Log.forEvent(6930, "session file exist"); 
                } else {
                    Log.forEvent(6929, "session file not exist"); 
                }
                
                //如果开启了密码手势
                if (mPatternLockEnabled) {
                    // mLockConfigManager exists here only because startVpnRequiredInit created it
                    // under the same mPatternLockEnabled condition.
                    mLockConfigManager.init(EasyappUtil.this, mAddr.getHostAddress(), mSharePatternLock, mAuth);
                    reloadPatternConfig();
                    
                    // A session counts as stale if the lock manager says so or no session file is
                    // on disk.
                    boolean sessionExpired = mLockConfigManager.isSessionExpired() || !flag.exists();
                    
                    // Pattern unlock is allowed only below 5 recorded failures; for example, a
                    // count of 5 with a saved password still forces a full login.
                    int failedTimes = Integer.parseInt(mLockConfigManager.get("AuthFailedTimes", "0"));
                    boolean uselocalauth = mLockPassword != null && failedTimes < 5;
                    
                    // Without a shared pattern lock and without usable local auth, the session is
                    // always treated as expired.
                    if (!mSharePatternLock && !uselocalauth) {
                        sessionExpired = true;
                    }
                    
                    if (sessionExpired) {
                        Log.debug(TAG, "session invalid");
                        SessionManager.clearSession();
                    }

                    // The pattern lock replaces login only at startup, with usable local auth and
                    // a live session. Every other case starts VPN init, which leads to
                    // onInitSuccess.
                    if (mShowEasyAppReason != REASON_STARTUP || 
                            !uselocalauth || sessionExpired) {
                        mInstance.startVpnAddrInit();
                    } else {
                        showPatternLock();
                    }
                } else {
                    // Without share login, any existing session is cleared so the user has to
                    // authenticate again.
                    if (mShareLogin != SHARE_LOGIN_ENABLE) {
                        SessionManager.clearSession();
                    }
                    mInstance.startVpnAddrInit();
                }
                break;
            // Reached when the line cannot be resolved, there is no active network, or selection
            // failed; it offers a retry.
            case LOGIN_MSG_DNS_FAILED:
                onLoginFailed(FAILURE_RETRY, 
                        Values.strings.CONNECT_FAILURE_TITLE, 
                        Values.strings.CONNECT_FAILURE_TEXT);

                break;
            default:
                break;
            }
        }
        
    }; 

    //legal login callback
    private final FailureDialogCallback FAILURE_DIALOG_CALLBACK = new FailureDialogCallback() {

		// Retry re-enters the flow at the earliest step not yet completed: line selection, then
		// VPN init, then the last attempted auth type with its stored inputs.
		@Override
		public void onSubmit(int dlgType) {
	        if (dlgType == DLG_BACK_RETRY ||
	        	dlgType == DLG_EXIT_RETRY) {
	        	
	        	// mAddr is still null when address resolution failed, so selection starts again.
	        	if (mAddr == null) {
	        		startSelectAddress();
	        	} else {
	                showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);
	                // -1 means no auth attempt has been made yet, so init is repeated instead of a
	                // login.
	                if (mPrevAuthType == -1) {
	                    startVpnAddrInit();
	                } else {
	                    doVpnLogin(mPrevAuthType);
	                }
	        	}
	        }
		}

		@Override
		public void onCancel(int dlgType) {
	        // Only the exit-style dialog types end the whole app on cancel; the OK and back-retry
	        // types just close.
	        if(dlgType == DLG_EXIT ||
	                dlgType == DLG_EXIT_OK ||
	                dlgType == DLG_EXIT_RETRY){
	            exitApp();
	        }
		}
	};
	
    /**
     * Switches the button text so the user sees that SSO recording mode is armed for the next
     * login.
     */
    private void enableSSORecord(boolean enable) {
        mSSORecordEnable = enable;
        if (mSSORecordEnable) {
            mLoginView.setLoginText(Values.strings.SSO_LOGIN_BTN_TEXT);
        } else {
            mLoginView.setLoginText(Values.strings.LOGIN_BTN_TEXT);
        }
    }

	@Override
	public void onLoginLongClick() {
        // Recording can only be armed when SSO is enabled and its config loaded; a failed config
        // load only shows a toast.
        if (SSOConfig.isSSOEnable()) {
            if (SSOConfig.initOK()) {
                enableSSORecord(true);
            } else {
                Log.error(TAG, "sso config init fail");
                Toast.makeText(this,
                        Values.strings.SSO_CONFIG_INIT_FAIL,
                        Toast.LENGTH_SHORT).show();
            }
        }
	}
	
    /**
     * Shows the public login view with a progress dialog while a background thread tries a direct
     * connection to the detect host. NetworkDetectHandler receives the result.
     */
    private void startNetworkDetect() {
        Log.debug(TAG, "Detecting network type...");
        
        // The view is built here, so startVpnRequiredInit reuses it instead of creating a second
        // one.
        mLoginView = new AuthView(this, mVpnInfo);
        mLoginView.setOnLoginLongClickListener(this);
        setContentView(mLoginView);
        mLoginView.showPublicView();
        
        showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.NETWORK_DETECTING);
        
        final String host = mDetectHost;
        final short port = mDetectPort;
        final Handler handler = new NetworkDetectHandler(this);
        // The start time lets the result be held back so the progress dialog stays up for at least
        // 500 ms.
        final long begin = System.currentTimeMillis();
        
        // canConnectTo blocks, so it runs off the UI thread, and the handler brings the result
        // back to the main thread.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                final Message msg = new Message();
                msg.what = NetworkDetectHandler.MSG_DETECT_NETWORK;
                // Reaching the host directly is taken to mean the device is on the intranet; any
                // failure counts as internet.
                if (GarsadexAuthForward.canConnectTo(host, port)) {
                    msg.arg1 = NETWORK_TYPE_INTRANET;
                } else {
                    msg.arg1 = NETWORK_TYPE_INTERNET;
                }

                // deliver the result no earlier than 500 ms after the detection started
                long now = System.currentTimeMillis();
                // For example, a probe that took 120 ms has its message delayed by 380 ms, while
                // one that took 700 ms is sent at once.
                if (now - begin >= 500) {
                    handler.sendMessage(msg);
                } else {
                    handler.sendMessageDelayed(msg, 500 - (now - begin));
                }
            }
        }; 
        
        thread.start();
    }
    
    private void startVpnRequiredInit() {
		Log.info(TAG, "enter");

		// The instanceof check stops repeated calls from wrapping the crash handler in another
		// CrashHandler.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		}

    	mAuthManager = AuthManager.getInstance();
		mAuth = mAuthManager.getGarsadexAuth();
		
		// Missing extra defaults to REASON_STARTUP, which is the only reason that leads on to the
		// launcher.
		mShowEasyAppReason = getIntent().getIntExtra(
				SHOW_EASYAPP_REASON,
				REASON_STARTUP);

		// An existing VPN login at startup skips authentication entirely.
		if (mAuth.isVpnLogin() && mShowEasyAppReason == REASON_STARTUP) {
			startLauncherActivity();
			finish();
		} else {
			// startNetworkDetect may already have built and shown the view.
			if (mLoginView == null) {
				mLoginView = new AuthView(this, mVpnInfo);
                mLoginView.setOnLoginLongClickListener(this);
				setContentView(mLoginView);
				mLoginView.showPublicView();
			}

			mLoginView.setOnLoginListener(this);

			MacMd5.setMacMd5(this);
			
			if (Locale.getDefault().getLanguage()
					.equalsIgnoreCase("zh")) {
				GarsadexAuthForward.setLanguage("zh_CN");
			} else {
				GarsadexAuthForward.setLanguage("en_US");
			}
			
			GarsadexAuthForward.vpnSetUserType(2);
			
			mSettings = GlobalSetting.getInstance();
			mSettings.put("Settings_UserType", mLoginType);
			mSettings.put("Settings_ShareSession", mShareLogin == SHARE_LOGIN_ENABLE);
			mSettings.put("Settings_FilesDir", this.getFilesDir().getAbsolutePath());
			// Shared session files use external storage only when share login is enabled and
			// storage is mounted; otherwise they stay in app-private storage.
			if (mShareLogin == SHARE_LOGIN_ENABLE && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File shareddir = new File(Environment.getExternalStorageDirectory(), ".easyapp_directory");
				mSettings.put("Settings_SharedDir", shareddir.getAbsolutePath());
			} else {
				File shareddir = new File(this.getFilesDir(), ".easyapp_directory");
				mSettings.put("Settings_SharedDir", shareddir.getAbsolutePath());
			}
			mAuthManager.init(getApplicationContext());
		    mAuth.clearLoginInfo();

			// Clearing first leaves this instance as the only registered listener, so callbacks
			// never reach an older, finished instance.
			mAuthManager.clearAuthResultListener();
			mAuthManager.addAuthResultListener(this);
			mAuth.setReloginDelegate(new ReloginListener());

			mActivityMonitor = ActivityMonitor.getInstance();
			mActivityMonitor.init(this.getApplication());
			mActivityMonitor.setProtectEnabled(true);

			// 非专有用户关闭手势功能
			if (mLoginType != LOGIN_TYPE_PRIVATE) {
				mPatternLockEnabled = false;
			}

			// Written after the type check, so a non-private user always has the lock disabled in
			// settings.
			mSettings.put("Settings_PatternLockEnabled", mPatternLockEnabled);

			// Restores the server selected by an earlier instance in this process; absent entries
			// give null and 0.
			mAddr = (InetAddress) mSettings.get("Settings_SelectedVpnAddr", null);
			mPort = (Integer) mSettings.get("Settings_SelectedVpnPort", 0);

			// The lock is paused while logging in so it does not cover this screen.
			if (mPatternLockEnabled) {
				mSharePatternLock = mShareLogin == 1;

				mLockConfigManager = LockConfigManager.getInstance();
				mLockUtil = LockUtils.getInstance();
				mLockUtil.pause();
				mLockConfigManager.stopRecordSessionState();

				// Saved credentials are removed when a server is known but pattern unlock cannot
				// be used, so the next login needs a fresh password.
				mLockPassword = mLockConfigManager.get("LockPassword", null);
				int failedTimes = Integer.parseInt(mLockConfigManager.get(
						"AuthFailedTimes", "0"));
				if (mAddr != null && (mLockPassword == null || failedTimes >= 5)) {
					// 清除保存的账号密码
					AutoLogin.removeUserPassFile(this);
				}
			}

			// No known server means line selection first. With a server already known, login
			// starts directly without VPN init.
			if (mAddr == null) {
				startSelectAddress();
			} else {
				// The layout refresh is posted 500 ms later, after the view has been laid out.
				doNormalLogin();
				// 延迟刷新登录界面布局
				new RefreshLayoutHandler(this).sendEmptyMessageDelayed(RefreshLayoutHandler.MSG_REFRESH_LAYOUT, 500);
			}
		}
    }
	
	/**
	 * Requires both the option and a private user, because loadAuthInfo does not apply the
	 * private-only rule on the work path.
	 */
	private boolean patternLockEnable () {
		return (mPatternLockEnabled && (mLoginType == LOGIN_TYPE_PRIVATE));
	}
	
	/**
	 * Starts pattern unlock (request 6) and the SSO info fetch together. Whichever finishes last
	 * calls onWorkLoginSuccess to complete the flow.
	 */
	private void doWorkLogin() {
        mPatternUnlockFinish = false;
        mGetSSOInfoFinish = false;
        mSSOInfo = null;
        
        mActivityMonitor = ActivityMonitor.getInstance();
        mActivityMonitor.init(this.getApplication());
        mActivityMonitor.setProtectEnabled(true);
        
        mLockUtil = LockUtils.getInstance();
        mLockUtil.pause();
        
        // Without a pattern lock, the unlock half counts as done at once.
        if (patternLockEnable()) {
            Intent intent = new Intent(this, LockActivityForWork.class);
            /**
             * These two flags will cause intent update to the activity which is currently running on the top of target task
             */
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EasyApp.Lock.AuthType", LockActivity.TYPE_AUTH);
            intent.putExtra("EasyApp.Lock.StartupAuth", true);
            // Request 6 sets mPatternUnlockFinish in onActivityResult on RESULT_OK, and finishes
            // this screen otherwise.
            startActivityForResult(intent, 6);
        } else {
            mPatternUnlockFinish = true;
        }
        
        // A null result still marks the fetch finished; only the SSO info is left unset.
        GetSSOInfoTask task = new GetSSOInfoTask(new OnTaskFinishListener() {
            @Override
            public void onTaskFinish(Object result) {
                if (result != null) {
                    mSSOInfo = (ArrayList<SSOItem>) result;
                }
                mGetSSOInfoFinish = true;
                onWorkLoginSuccess();
            }
        });
        task.execute();
	}
	
	/**
	 * Returns without effect until both flags are set, so the first finisher waits for the second.
	 */
	private void onWorkLoginSuccess() {
	    if (mPatternUnlockFinish && mGetSSOInfoFinish) {
            if (mSSOInfo != null) {
                SSOMonitor.getInstance().setSSOinfo(mSSOInfo);
            }
	        
	        if (patternLockEnable()) {
	            mLockUtil.resume();
	        }
	        
	        // On the work path the reason is always the default startup value, so the launcher is
	        // always started.
	        if (mShowEasyAppReason == REASON_STARTUP) {
	            startLauncherActivity();
	        }
	        finish();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Skipped while SSO recording waits for verification, so that onVerifyResult decides when
		// to leave.
		if (!mSSORecordEnable || mSSOVerifySuccess) {
 
			if (mLockConfigManager != null) {
                mLockConfigManager.stopRecordSessionState();
			}

			// Covers returning from another screen, such as the second-password activity, after
			// login has completed there.
			if (mAuth != null && mAuth.isVpnLogin()) {
				Log.info(TAG, "vpn login, go to launcher activity");
				startLauncherActivity();
				finish();
			}
		}
	}
	
	/**
	 * Returns false after showing a retry dialog when init cannot start. On true, the outcome
	 * arrives later through onInitSuccess or onInitFailed.
	 */
	public boolean startVpnAddrInit() {
        String errmsg = Values.strings.LOGIN_FAILURE_UNKOWN;
        // The error from vpnGeterr is only logged; the user sees the generic unknown-failure text.
        if (!mAuthManager.startVpnInit(mAddr, mPort)) {
            Log.debug(TAG, "startVpnInit failed: " + mAuth.vpnGeterr());
            onLoginFailed(FAILURE_RETRY, Values.strings.CONNECT_FAILURE_TITLE, errmsg);
            return false;
        }
        return true;
	}
	
    /**
     * Line selection runs the LineHandler chain on a worker thread. Results come back through
     * selectLineSuccess or selectLineError.
     */
    private void startSelectAddress() {
    	Toast.makeText(this, "startSelectAddress!", Toast.LENGTH_LONG).show();
    	Log.info(TAG, "startSelectAddress!");
    	showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_CONNECTING_TEXT);
    	
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                //选路
                if (mLoginUrl != null) {
                    mLoginUrl = mLoginUrl.trim();
                }
                // A blank or missing "vpn_addr" option goes straight to the DNS-failed path and
                // its retry dialog.
                if (mLoginUrl == null || mLoginUrl.equals("")) {
                    Log.error(TAG, "select url is empty!");
                    selectLineError(-1);
                    return;
                }
                
                // The listener is set before handle, because handle reports its result through it.
                LineHandler line = new LineHandler().getLineHead();
                line.setListener(EasyappUtil.this);
                line.handle(mLoginUrl);
            }
           
        });

        task.start();
    }
    
    /**
     * Returning false here and in the other AuthManager callbacks (true only for cancel and
     * logout) is the value those callbacks hand back to AuthManager.
     */
    @Override
    public boolean onInitFailed(AuthManager manager) {
        onLoginFailed(FAILURE_RETRY, Values.strings.CONNECT_FAILURE_TITLE, 
                Values.strings.LOGIN_FAILURE_UNKOWN);
    	
        Log.info(TAG, "RESULT_VPN_INIT_FAIL, error is " + mAuth.vpnGeterr());
    	return false;
    }

    @Override
    public boolean onInitSuccess(AuthManager manager) {
		// A successful init is always followed by an auth type 10 login. Its failure falls back to
		// doNormalLogin, and its success skips password saving.
		doVpnLogin(10);
    	return false;
    }

    /**
     * currAuthType 1 is the password step; its failure withdraws both the save-password and
     * auto-login choices.
     */
    @Override
	public boolean onAuthFailed(int currAuthType, String notes, AuthManager manager) {
		if (currAuthType == 1) {
			mAutoLogin = false; // 密码登录失败不允许自动登录
			mSavePass = false; // 密码登录失败不允许保存密码
		}
		// getNotesType sorts the server notes into cases: 1 and 2 require a random code, 4 is a
		// policy message, and anything else is handled by auth type.
		int type = getNotesType(notes);
		switch (type) {
		// Case 1 logs its event and then falls through into case 2's handling.
		case 1:
			Log.forEvent(6911, "evil login detected");
		case 2:
			mNeedRandCode = true;
			if (mLoginType == LOGIN_TYPE_ANONYMOUS
					|| LOGIN_TYPE_PUBLIC == mLoginType) {
				onLoginFailed(FAILURE_RETRY,
						Values.strings.LOGIN_FAILURE_TITLE,
						Values.strings.NAME_PASS_ERROR_WARNING);
			} else {
				onLoginFailed(FAILURE_NORMAL,
						Values.strings.LOGIN_FAILURE_TITLE, 
						mAuth.vpnGeterr());
			}
			break;
		// Policy notes are shown in a policy dialog instead of a failure dialog.
		case 4:
			onPolicySetting(notes);
			break;
		default: 
			// Each second-factor type keeps its own dialog and reopens it after the error is
			// shown; any other type gets the general failure dialog.
			if (currAuthType == 10){
				doNormalLogin();
			} else if (currAuthType == 2) {
				hideProgressDialog();
				processSmsAuthFailed(mAuth.vpnGeterr());
			} else if (currAuthType == 7) {
				hideProgressDialog();
				processTokenAuthFailed(mAuth.vpnGeterr());
			} else if (currAuthType == 6) {
				hideProgressDialog();
				processChallengeAuthFailed(mAuth.vpnGeterr());
			} else {
                if (mLoginType == LOGIN_TYPE_ANONYMOUS
                        || LOGIN_TYPE_PUBLIC == mLoginType) {
                    onLoginFailed(FAILURE_RETRY,
                            Values.strings.LOGIN_FAILURE_TITLE,
                            mAuth.vpnGeterr());
                } else {
                    onLoginFailed(FAILURE_NORMAL,
                            Values.strings.LOGIN_FAILURE_TITLE, 
                            mAuth.vpnGeterr());
                }

                Log.info(TAG, "RESULT_VPN_AUTH_FAIL, error is " + mAuth.vpnGeterr());
            }
		break;
		}
		
		return false;
	}

	@Override
	public boolean onAuthSuccess(int nextAuthType, String notes,
			AuthManager manager) {
		// nextAuthType 17 ends the chain. Every other value names the next factor to collect.
		if (nextAuthType == 17) {
			int enableMam = mAuth.getEnableMam();
			Log.debug(TAG, "enableMam ==" + enableMam);
			// Login completes when MAM is enabled or isUpToDate is false. Otherwise the
			// server-update dialog is shown and dismissing it logs out.
			if (enableMam == 1 || !isUpToDate()) {
				Log.info(TAG, "Ssl vpn auth success!");
				onLoginSuccess();
			} else {
				showFailureDialog(0,
						Values.strings.CONNECT_FAILURE_TITLE,
						Values.strings.MSG_NOTIFY_SERVER_UPTODATE,
						new FailureDialogCallbackAdapter() {
							@Override
							public void onCancel(int dlgType) {
								mAuth.vpnLogout();
							}
						});
			}
		} else {
			switch (nextAuthType) {
			case 1: // 第二次密码认证
				hideProgressDialog();
                if (!UIHelper.isTablet(this)) {
                    Intent intent = new Intent(this, NextPassAuthActivity.class);
                    startActivity(intent);
                } else {
                    NextPassAuthDialog dialog = new NextPassAuthDialog(this, this);
                    dialog.show();
                }
				break;
			case 2: // 二次短信认证
				// SMS as a second factor is accepted only for private users; anonymous and public
				// configurations get a config-error failure.
				if (mLoginType != 2) {
					if (mLoginType == LOGIN_TYPE_ANONYMOUS) {
						Log.forEvent(6902, "anonymous-user auth failed");
					} else {
						Log.forEvent(6904, "public-user auth failed");
					}
					onLoginFailed(FAILURE_NORMAL, Values.strings.LOGIN_FAILURE_TITLE,
                            Values.strings.CONFIG_ERROR);
					break;
				}
				// mCurAuthType tells onSubmit and onCancel which dialog the submitted code belongs
				// to.
				mCurAuthType = 2;
				mSmsDialog = new SmsAuthDialog(this, mAuth.getSmsCountdown());
				mCurAuthDialog = mSmsDialog;
				mSmsDialog.setSmsAuthEventListener(this);
				String tips;
				// The tips say either that the previous code still works or that a code went to
				// the phone number reported by the server.
				if (mAuth.getSmsIsStillValid()) {
					tips = Values.strings.SMS_AUTH_CODE_STILL_VALID;
				} else {
					tips = String.format(Values.strings.SMS_AUTH_TIPS_SENT, mAuth.getSmsPhoneNumber());
				}
				mSmsDialog.getAuthView().setTips(tips);
				hideProgressDialog();
				mSmsDialog.show();
				break;
			case 7:
				mCurAuthType = 7;// 第二次Token认证
				mTokenDialog = new TokenAuthDialog(this);
				mCurAuthDialog = mTokenDialog;
				mTokenDialog.setAuthEventListener(this);
				// Users other than private ones cannot go back to a login form, so cancel is
				// labelled as exit, and onCancel exits the process for them.
				if (mLoginType != 2) {
					mTokenDialog.getAuthView().setCancelCaption(Values.strings.EXIT_TEXT);
				}
				
				hideProgressDialog();
				mTokenDialog.show();
				break;
			case 6:
				mCurAuthType = 6;// 第二次Challenge认证
				// The challenge text from the server is appended to the tips, and
				// processChallengeAuthFailed shows it again after a failure.
				mChallengeDialog = new ChallengeAuthDialog(this, Values.strings.CHALLENGE_AUTH_TIPS + mAuth.getChallengeMsg());
				mCurAuthDialog = mChallengeDialog;
				mChallengeDialog.setAuthEventListener(this);
				if (mLoginType != 2) {
					mChallengeDialog.getAuthView().setCancelCaption(Values.strings.EXIT_TEXT);
				}
				
				hideProgressDialog();
				mChallengeDialog.show();
				break;
			// Phones get the certificate screen as an activity with the "NextAuth.Cert" extra;
			// tablets get the dialog, with no listener attached.
			case 0: // 第二次证书认证
				hideProgressDialog();
				if (mLoginType != 2) {
					if (mLoginType == LOGIN_TYPE_ANONYMOUS) {
						Log.forEvent(6902, "anonymous-user auth failed");
					} else {
						Log.forEvent(6904, "public-user auth failed");
					}
					onLoginFailed(FAILURE_NORMAL, Values.strings.LOGIN_FAILURE_TITLE,
                            Values.strings.CONFIG_ERROR);
					break;
				}

                if (!UIHelper.isTablet(this)) {
                    Intent intent = new Intent(this, CertManageActivity.class);
                    intent.putExtra("NextAuth.Cert", true);
                    startActivity(intent);
                } else {
        			CertManageDialog dialog = new CertManageDialog(this, null, true);
        			dialog.show();
                }
				
				break;
			// Any other factor type cannot be handled here, so login stops with a combined-auth
			// failure.
			default:
				Log.info(TAG, "Ssl vpn second auth not support.");
				onLoginFailed(FAILURE_NORMAL, Values.strings.LOGIN_FAILURE_TITLE, 
                        Values.strings.LOGIN_FAILURE_COMBINE);
				break;
			}
		}
		return false;
	}

	/**
	 * Cancel and logout end the same way: the session is cleared and, in some cases, a toast is
	 * shown.
	 */
	@Override
	public boolean onAuthCancel(AuthManager manager) {
		onLogoutSuccess();
		return true;
	}

	@Override
	public boolean onAuthLogout(AuthManager manager) {
		onLogoutSuccess();
		return true;
	}
	
	private void doVpnLogin(int authType){
		Log.debug(TAG, "doVpnLogin authType "+authType);
		// Stored so a retry from FAILURE_DIALOG_CALLBACK repeats this exact type, and so
		// onLoginFailed and onLoginSuccess can tell whether a user-driven attempt happened.
		mPrevAuthType = authType;
		// Set on every attempt, before the type-specific parameters.
		mAuth.setLoginParam("GarsadexSdk.AutoLogin.Off.Key", "false");
		boolean ret = false;
		
		// Each type sends only the inputs it needs from fields filled earlier by the form, dialogs
		// or activity results. An unknown type sends nothing and leaves ret false.
		switch (authType) {
		case 10:
			ret = mAuth.vpnLogin(10);
			break;
		case 1:
			mAuth.setLoginParam("NamePasswordAuth.name", mLoginUsername);
			mAuth.setLoginParam("NamePasswordAuth.password", mLoginPassword);
			mAuth.setLoginParam("NamePasswordAuth.svpn_rand_code", mRandCode);
			ret = mAuth.vpnLogin(1);
			break;
		case 0:
			mAuth.setLoginParam("CertAuth.Certs.P12File", mCertPath);
			mAuth.setLoginParam("CertAuth.Certs.PassWord", mCertPassword);
			ret = mAuth.vpnLogin(0);
			break;
		case 2:
			mAuth.setLoginParam("Message.Auth.Code", mSmsCode);
			ret = mAuth.vpnLogin(2);
			break;
		case 7:
			mAuth.setLoginParam("Token.Auth.Code", mToken);
			ret = mAuth.vpnLogin(7);
			break;
		case 6:
			mAuth.setLoginParam("Challenge.Auth.Reply", mReply);
			ret = mAuth.vpnLogin(6);
			break;
		default:
			Log.warn(TAG, "default authType "+authType);
			break;
		}
		// ret only says whether the request was issued; the real outcome arrives through
		// onAuthSuccess or onAuthFailed.
		if(ret){
			Log.info(TAG, "success to call login method");
		} else {
			Log.info(TAG, "fail to call login method");
		}
	}
	
    /**
     * Anonymous and public users log in with the configured credentials without interaction.
     * Private users get the login form and the progress dialog is hidden.
     */
    private void doNormalLogin() {
	    if (LOGIN_TYPE_PUBLIC == mLoginType  || mLoginType == LOGIN_TYPE_ANONYMOUS) {
	        doVpnLogin(1);
	    } else {
            hideProgressDialog();
            mLoginView.showPrivateView();
	    }
    }
    
	/**
	 * A missing key falls back to its default: login type 0 (anonymous), share login 1 (enabled),
	 * pattern lock, detection and file crypto off, and empty address and credentials.
	 */
	private void loadAuthInfo(){
		mVpnInfo = HookedApplication.getInstance().options;

		// This default replaces the field's initial private value, so a missing option makes the
		// user anonymous.
		mLoginType = IntegerForKey("vpn_logintype", 0);
		mShareLogin = IntegerForKey("share_login", 1);
		mPatternLockEnabled = IntegerForKey("pattern_lock", 0) == 1;
		mLoginUsername = valueForKey("vpn_username", "");
		mLoginPassword = valueForKey("vpn_password", "");
		mLoginUrl = valueForKey("vpn_addr", "");
		mNetworkDetectEnabled = (IntegerForKey("lancheck", 0) == 1);
		// Defaults to null instead of "", which keeps detection off in onCreate when no host is
		// configured.
		mDetectHost = valueForKey("lancheckaddr", null);
		mDetectPort = (short) IntegerForKey("lancheckport", 0);
		mVpnEnable = IntegerForKey("file_crypto_enable", 0);
		Log.debug(TAG, "Login info: " +
                "login url is " + mLoginUrl + " " +
                "login type is " + mLoginType + " " +
                "username is " + mLoginUsername);
	}
	
	/**
	 * Returns the default for a null map, a missing or empty value, or a non-numeric value; for
	 * example, "abc" gives defValue and "2" gives 2.
	 */
	private int IntegerForKey(String key, int defValue) {
		if (mVpnInfo != null) {
			String value = (String) mVpnInfo.get(key);
			if (value != null && value.length() != 0) {
				try {
					defValue = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		return defValue;
	}
	
	/**
	 * Empty strings count as absent, so the default is returned for both null and "".
	 */
	private String valueForKey(String key, String defaultValue) {
		if (mVpnInfo != null) {
			String value = (String) mVpnInfo.get(key);
			if (value != null && value.length() != 0) {
				defaultValue = value;
			}
		}
		return defaultValue;
	}
	
	/**
	 * <p>Jumps to the launcher activity.</p>
	 * <p>With inject solution one, the original intent is reused and pointed at the
	 * launcher component.</p>
	 */
	public void startLauncherActivity() {
	    Intent intent = null;
	    // Injected apps open ActivityLogin; otherwise SSOVerifyCodeActivity is started. Both get
	    // MAIN, DEFAULT and NEW_TASK.
	    if (mInjectManager.isInjected()) {
	        intent = new Intent(this, ActivityLogin.class);
	    } else {
	        intent = new Intent(this, SSOVerifyCodeActivity.class);
	    }
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // For multidex injection the saved original intent is altered in place. setFlags replaces
        // all its old flags with NEW_TASK alone.
        if (mInjectManager.isInjected() && mInjectManager.getInjectSolution() == InjectManager.SOLUTION_MULTIDEX) {
            // reuse the original intent with the launcher component and flag NEW_TASK
            intent = mOriginalIntent;
            intent.setComponent(mInjectManager.getLauncherComponent());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
	}
	
	public static void startLauncherActivity(boolean init) {
	}
	

    @Override
    public void onVerifyResult(boolean success) {
        if (success) {
            mSSOVerifySuccess = true;
            
            // After successful verification SSO switches to record mode before the app continues.
            SSOMonitor.getInstance().switchRunMode(SSOMonitor.RUN_MODE_RECORD);
            
            if (mShowEasyAppReason == REASON_STARTUP) {
                startLauncherActivity();
            }
            finish();
        } else {
            // A failed verification disarms recording and logs the VPN session out, so the user
            // must log in again.
            mSSOVerifySuccess = false;
            enableSSORecord(false);

            showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGOUT_TEXT);
            mAuth.vpnLogout();
        }
    }
	
	private void onLoginSuccess () {
	    mAuth.vpnSuccessLogin();
        // Auth type 10 involved no typed credentials, so saved credentials are left alone.
        if (mPrevAuthType != 10) {
            if (mSavePass) {
            	// 记录账号信息
                AutoLogin.saveUserPass(this, mAutoLogin, mLoginUsername, mLoginPassword);
            } else {
                AutoLogin.removeUserPassFile(this);
            }
        }
        
        // With SSO recording armed, SSO code verification runs next and onVerifyResult finishes
        // the flow; pattern lock handling is skipped on this path.
        if (mSSORecordEnable) {
            hideProgressDialog();
        	SSOVerifyCode verify = new SSOVerifyCode(this, this);
          	verify.execute();
        } else {
    		hideProgressDialog();
    		Toast.makeText(this, Values.strings.LOGIN_SUCCESS_TEXT, Toast.LENGTH_SHORT).show();
    		
            Log.debug(TAG, 
                    "PatternLockEnabled = " + mPatternLockEnabled + ", " +
                    "LockPassword set = " + (mLockPassword != null) + ", " +
                    "Reason = " + mShowEasyAppReason);
            
            // Reloaded so a password recorded by another instance is seen before deciding.
            if (mPatternLockEnabled) {
                reloadPatternConfig();
                
                mLockConfigManager.startRecordSessionState();
                int failedTimes = Integer.parseInt(mLockConfigManager.get(
                        "AuthFailedTimes", "0"));
                boolean uselocalauth = mLockPassword != null && failedTimes < 5;
                // A missing password or 5 or more failures requires recording a new pattern
                // (request 4). The early return leaves finishing to afterLockPasswordRecorded.
                if (!uselocalauth) {
                    // 本地保存的手势密码失效，需要清除
                    mLockPassword = null;
                    
                    Intent intent = new Intent(this, LockActivity.class);
                    intent.putExtra("EasyApp.Lock.AuthType", LockActivity.TYPE_RECORD);
                    startActivityForResult(intent, 4);
                    
                    return;
                } else {
                    // A full login resets the failure counter, so pattern unlock becomes available
                    // again.
                    mLockConfigManager.put("AuthFailedTimes", "0");
                    mLockConfigManager.save();
                    
                    mLockUtil.resume();
                }
            }
            
            if (mLoginType == LOGIN_TYPE_ANONYMOUS) {
                Log.forEvent(6901, "anonymous-user auth passed");
            } else if (mLoginType == LOGIN_TYPE_PUBLIC) {
                Log.forEvent(6903, "public-user auth passed");
            }
            Log.forEvent(6928, "all auth passed");
    		
    		// Both branches finish; only startup also opens the launcher.
    		if (mShowEasyAppReason != REASON_STARTUP) {
                finish();
    		} else {   
            	startLauncherActivity();
                finish();
    		}
        }
    }
	
	private void onLogoutSuccess () {
		Log.debug(TAG, "onLogoutSucess" + "  clearLoginInfo==================");
		hideProgressDialog();
		mAuth.clearLoginInfo();
		mAuth.vpnSuccessLogout();
		// The toast appears only when MAM is enabled or isUpToDate is false, the same condition
		// onAuthSuccess uses for a completed login.
		if (!isUpToDate() || mAuth.getEnableMam()==1) {
			Toast.makeText(this, Values.strings.LOGOUT_SUCESS_TEXT,Toast.LENGTH_SHORT).show();
		} 
	}

    public static void ELog(){
        Log.info("garsadex_ssl_hml", "garsadex_ssl_start_origin_launchable_avtivity_done");
    }
    
	/**
	 * Dialog type depends on retry versus normal failure and on whether the user can fall back to
	 * a form. Anonymous, public, or no prior attempt (-1) means exit-style dialogs.
	 */
	private void onLoginFailed(int failureType, String title, String text) {
		hideProgressDialog();
		int dlgType;
		
		// For example, a private user whose password attempt set mPrevAuthType to 1 gets
		// DLG_BACK_RETRY; the same user before any attempt gets DLG_EXIT_RETRY.
		if (FAILURE_RETRY == failureType) {
			if (mLoginType == LOGIN_TYPE_ANONYMOUS ||
                        LOGIN_TYPE_PUBLIC == mLoginType ||
                        mPrevAuthType == -1) {
				dlgType = DLG_EXIT_RETRY;
			} else {
				dlgType = DLG_BACK_RETRY;
			}
		} else {
			if (mLoginType == LOGIN_TYPE_ANONYMOUS ||
                        LOGIN_TYPE_PUBLIC == mLoginType ||
                        mPrevAuthType == -1) {
				dlgType = DLG_EXIT;
			} else {
				dlgType = DLG_OK;
			}
		}
		showFailureDialog(dlgType, title, text, FAILURE_DIALOG_CALLBACK);
	}
	
	/**
	 * Hides the progress dialog first so the policy dialog is not covered.
	 */
	private void onPolicySetting(String notes) {
		hideProgressDialog();
		showPolicyDialog(notes);
	}
	
	@Override
	public void onBackPressed() {
		// At startup, back ends the whole process. For any other reason back does nothing, because
		// super is never called.
		boolean show = (mShowEasyAppReason != 0);
		if(!show){
			System.exit(0);
		}
	}

    @Override
    public void onPasswordLogin(String username, String password,
            boolean shouldSavePass, boolean shouldAutoLogin, boolean clearLoginInfo) {
        // Login-info clearing is optional here, depending on what the form reports, unlike
        // onCertLogin, which always clears.
        if (clearLoginInfo) {
            mAuth.clearLoginInfo();
        }

        showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);
        
        mLoginUsername = username;
        mLoginPassword = password;
        
        mSavePass = shouldSavePass;
        mAutoLogin = shouldAutoLogin;
        
        // After a failure that requested a random code, every later password login collects a code
        // first; doRandCodeLogin hides the progress dialog just shown.
        if (mNeedRandCode) {
        	doRandCodeLogin();
        } else {
        	doVpnLogin(1);
        }
    }

    /**
     * Certificate login never saves credentials or enables auto-login, and it uses the path and
     * password chosen through onCertImport.
     */
    @Override
    public void onCertLogin() {
        mAuth.clearLoginInfo();
        mAutoLogin = false;
        mSavePass = false;
        
        showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);
        doVpnLogin(0);
    }

    /**
     * Phones pick a certificate in an activity (request 1, handled in onActivityResult); tablets
     * use a dialog that reports through onCertSelected.
     */
    @Override
    public void onCertImport() {
        
        if (!UIHelper.isTablet(this)) {
            Intent intent = new Intent(this, CertManageActivity.class);
            startActivityForResult(intent, 1);
        } else {
            CertManageDialog dialog = new CertManageDialog(this, this, false);
            dialog.show();
        }
    }

    /**
     * Only stores the selection and updates the view; the login starts separately through
     * onCertLogin.
     */
    @Override
    public void onCertSelected(String pathname, String password) {
        mCertPath = pathname;
        mCertPassword = password;
        
        mLoginView.updateSelectCert(mCertPath);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
        // Request 1 returns the certificate chosen on phones, like onCertSelected does on tablets.
        case 1:
            if (resultCode == RESULT_OK) {
                Bundle bundles = data.getExtras();
                mCertPath = bundles.getString("pathname");
                mCertPassword = bundles.getString("password");

                mLoginView.updateSelectCert(mCertPath);
            }
            
            break;
        // Request 2 returns the random code from RandCodeActivity, then retries the password login
        // with it.
        case 2:
            if (resultCode == RESULT_OK) {
                Bundle bundles = data.getExtras();
                mRandCode = bundles.getString("randcode");
                showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);
                doVpnLogin(1);
            }
            break;
        // Request 3 is the startup pattern lock: cancel falls back to manual login, and any other
        // result counts as unlocked.
        case 3:
            sPatternLockBusy = false;
            if (resultCode == RESULT_CANCELED) {
                startupLockAuthCanceled();
            } else {
                startupLockAuthPassed();
            }
            
            break;
        // Request 4 records a new pattern after a full login; only RESULT_OK stores it and
        // completes the flow.
        case 4:
            sPatternLockBusy = false;
            if (resultCode == RESULT_OK) {
                mLockPassword = data.getStringExtra("EasyApp.Lock.AuthPassword");
                afterLockPasswordRecorded();
            }
            break;
        // Request 6 is the work-path unlock; anything but OK closes this screen without waiting
        // for the SSO fetch.
        case 6:
            if (resultCode == RESULT_OK) {
                mPatternUnlockFinish = true;
                onWorkLoginSuccess();
            } else {
                finish();
            }
            
        default:
            break;
        }
    }

    /**
     * Queries VpnClient directly with a null argument and returns its result unchanged.
     */
    private ArrayList<SSOItem> getSSIOinfo() {
  	    ArrayList<SSOItem> ssoInfoList = null;
  	    VpnClient vpnClient = new VpnClient();
  	    
  	    ssoInfoList = vpnClient.getSSOInfo(null);

  	    return ssoInfoList;
    }   
    
    /**
     * Phones enter the code in RandCodeActivity (request 2); tablets use RandCodeDialog, which
     * answers through onClickRandCodeOk.
     */
    private void doRandCodeLogin() {
        hideProgressDialog();
        if (!UIHelper.isTablet(this)) {
            Intent intent = new Intent(this, RandCodeActivity.class);
            startActivityForResult(intent, 2);
        } else {
            RandCodeDialog dialog = new RandCodeDialog(this, this);
            dialog.show();
        }
    }
    
    /**
     * Credentials from the dialog are stored so the following type 1 login sends them together
     * with the code.
     */
    @Override
    public void onRandCodeCheck(String username, String password) {
        mLoginUsername = username;
        mLoginPassword = password;
        doRandCodeLogin();
    }

    /**
     * The code is kept in mRandCode and sent with every later password login by doVpnLogin.
     */
    @Override
    public void onClickRandCodeOk(String randcode) {
        mRandCode = randcode;
        showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);
        doVpnLogin(1);
    }
    
    public void launchBrowser(String notes) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Everything from the first occurrence of "http" to the end of the notes becomes the URI
        // to open.
        int pos = notes.indexOf("http");
        String url = notes.substring(pos);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

	@Override
	public void selectLineSuccess(String addr) throws UnknownHostException {
		if (addr == null || addr.equals("")) {
			Log.info(TAG, "select line success,but the addr is empty");
			return;
		}
		String tmpAddr = addr.substring(8);
		tmpAddr = tmpAddr.trim();
		if(tmpAddr.equals("")){
			return;
		}
		String[] addrArray = tmpAddr.split(":");// 127.0.0.1:443
		if (addrArray.length > 1) {
			mPort = Integer.parseInt(addrArray[1]);
		} else {
			mPort = 443;// 默认端口
		}
		try {
			// Resolution can block, so it runs here on the line-selection thread before the result
			// goes to mHandler.
			mAddr = InetAddress.getByName(addrArray[0]);
		} catch (UnknownHostException e) {
			mHandler.sendEmptyMessage(LOGIN_MSG_DNS_FAILED);
			e.printStackTrace();
			return;
		}

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// An address resolved with no active network is discarded, so a retry selects the line
		// again.
		if (cm != null && cm.getActiveNetworkInfo() != null &&
				cm.getActiveNetworkInfo().isAvailable()) {
			mHandler.sendEmptyMessage(LOGIN_MSG_DNS_OK);
		} else {
			mAddr = null;
			mHandler.sendEmptyMessage(LOGIN_MSG_DNS_FAILED);
		}
	}

	/**
	 * Every error code, including the -1 used for a blank address, is reported the same way, as a
	 * DNS failure.
	 */
	@Override
	public void selectLineError(int code) {
		mHandler.sendEmptyMessage(LOGIN_MSG_DNS_FAILED);
	}
	
	/**
	 * Logs the stack trace and then delegates to whatever default handler was installed before it.
	 */
	public static class CrashHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Captured when the handler is constructed, before startVpnRequiredInit installs this one
         * as the default.
         */
        private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.debug(TAG, "UnHandledException: ");
            ex.printStackTrace();
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }
	
	/**
	 * 注入时间是否已满30天（无注入时间、时间在未来或读取失败时返回true）
	 */
	public boolean isUpToDate(){
		// Returns true when the meta-data has no inject time, the time is in the future, or
		// reading or parsing throws. Otherwise it is true only once 30 or more days have passed.
		boolean ret=false;
		PackageManager packageManager = getPackageManager();
		String buildTime = null;
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA); 
			// The inject time comes from application meta-data and is parsed with the yyyy-MM-dd
			// pattern.
			buildTime = appInfo.metaData.getString("com.garsadex.easyapp.inject.time");
			Log.debug(TAG, "inject time -->"+buildTime);
			if(buildTime!=null){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
				Date injectTime=format.parse(buildTime);
				Date now=new Date();
				long d=now.getTime()-injectTime.getTime();
				if(d<0){
				    ret = true;
					return ret;
				}
				// Whole days by integer division; for example, 29.9 days gives 29 and so false,
				// while exactly 30 days gives true.
				long day=d/(1000*60*60*24);
				Log.debug(TAG,"up to date ============="+day);
				ret = (day>=30);
			} else {
			    ret = true;
			}
		} catch (Exception e) {
			ret = true;
		}
		return ret;
	}

	@Override
	public void onRegetSms(SmsAuthView view) {
		view.hideKeyboard();
        // The SMS dialog is hidden rather than dismissed, so onRegetSmsCallback can show it again.
        mSmsDialog.hide();
        showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.SMS_AUTH_REGETTING_TEXT);
        mAuth.regetSmsCode();
	}

	@Override
	public boolean onRegetSmsCallback(int result) {
	    hideProgressDialog();
	    
	    // Indexed directly by the REGET_* codes 0 to 4, so their order must match those constants.
	    String[] texts = {
	            Values.strings.SMS_AUTH_REGET_SUCCESS,
	            Values.strings.SMS_AUTH_REGET_AUTH_ERROR,
	            Values.strings.SMS_AUTH_REGET_SEND_ERROR,
	            Values.strings.SMS_AUTH_REGET_USER_LOCKED,
	            Values.strings.SMS_AUTH_REGET_IP_LOCKED };

	    SmsAuthView view = mSmsDialog.getAuthView();
		boolean shouldReAuth = false;
		
		// Auth errors and user or IP locks abandon SMS auth. A send error re-enables the reget
		// button, success restarts the countdown, and unknown codes count as a network error.
		switch (result) {
		case REGET_AUTH_ERROR:
		case REGET_USER_LOCKED:
		case REGET_IP_LOCKED:
		    shouldReAuth = true;
		    showFailureDialog(DLG_OK, 
		            Values.strings.AUTH_DLG_INPUT_ERROR_TITLE, 
		            texts[result],
		            null);
		    break;
		case REGET_SEND_ERROR:
		    view.setTips(texts[result]);
		    view.setRegetEnabled(true);
		    break;
		case REGET_SUCCESS:
		    view.setTips(String.format(texts[result], mAuth.getSmsPhoneNumber()));
		    view.setRegetTimeout(mAuth.getSmsCountdown());
		    break;
	    default:
			shouldReAuth = true;
	        showFailureDialog(DLG_OK, 
	                Values.strings.AUTH_DLG_INPUT_ERROR_TITLE,
	                Values.strings.SMS_AUTH_REGET_NETWORK_ERROR,
	                null);
	        break;
		}
	    
		// Abandoning drops the dialog and clears login info, so the next attempt starts from the
		// first factor.
		if (!shouldReAuth) {
			mSmsDialog.show();
		} else {
			mSmsDialog.dismiss();
			mSmsDialog = null;
			mAuth.clearLoginInfo();
		}
		
		return false;
	}

	@Override
	public void onCancel(BaseAuthView view) {
		view.hideKeyboard();
		mCurAuthDialog.dismiss();
        // Users other than private ones have no login form to return to, so cancelling a second
        // factor ends the process.
        if (mLoginType != LOGIN_TYPE_PRIVATE) {
            System.exit(0);
        }
	}

	@Override
	public void onSubmit(BaseAuthView view) {
		String code = view.getAuthCode();
		if (mCurAuthType == 2) {
			// An empty or whitespace-only SMS code is rejected before any request; token and
			// challenge input is sent as typed.
			if (code == null || code.trim().length() == 0) {
				showFailureDialog(DLG_OK, 
						Values.strings.AUTH_DLG_INPUT_ERROR_TITLE,
						Values.strings.AUTH_DLG_INPUT_ERROR_TEXT, 
						null);
				return;
			}
			mSmsCode = code;

			view.hideKeyboard();
			mSmsDialog.hide();
				
			showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);
				
			doVpnLogin(2);
		} else if (mCurAuthType == 7) {
			mToken = code;

			view.hideKeyboard();
			mTokenDialog.hide();
				
			showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);
				
			doVpnLogin(7);
		} else if (mCurAuthType == 6) {
			mReply = code;

			view.hideKeyboard();
			mChallengeDialog.hide();
				
			showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);
				
			doVpnLogin(6);
		}
	}

	private void processSmsAuthFailed(String notes) {
	    // Errors that mention SMS (in either language) keep the SMS dialog for another try. Any
	    // other error clears login info and drops the dialog.
	    boolean reAuth = notes.toLowerCase().contains("sms") || notes.contains("短信");
	    if (reAuth) {
            showFailureDialog(DLG_OK, 
                    Values.strings.LOGIN_FAILURE_TITLE,
                    notes, 
                    new FailureDialogCallbackAdapter() {
        		@Override
        		public void onCancel(int dlgType) {
        			mSmsDialog.show();
        		}
        	});
	    } else {
	        mAuth.clearLoginInfo();
	        mSmsDialog.dismiss();
	        mSmsDialog = null;
	        showFailureDialog(DLG_OK, Values.strings.LOGIN_FAILURE_TITLE,
	                notes, 
	                null);
	    }
	}
	
	/**
	 * Token failures always let the user try again in the same dialog once the error is dismissed.
	 */
	private void processTokenAuthFailed(String notes) {
		showFailureDialog(DLG_OK, Values.strings.LOGIN_FAILURE_TITLE, 
        		notes, 
                new FailureDialogCallbackAdapter() {
			@Override
			public void onCancel(int dlgType) {
				mTokenDialog.show();
			}
		});
	}
	
	private void processChallengeAuthFailed(String notes) {
		showFailureDialog(DLG_OK, Values.strings.LOGIN_FAILURE_TITLE, 
        		notes,  
                new FailureDialogCallbackAdapter() {
			@Override
			public void onCancel(int dlgType) {
				mChallengeDialog.show();
				// The tips are rebuilt from getChallengeMsg so the dialog shows the current
				// challenge after a failure.
				mChallengeDialog.getAuthView().setTips(Values.strings.CHALLENGE_AUTH_TIPS + mAuth.getChallengeMsg());
			}
		});
	}
	
	/**
	 * Reloads from storage before reading, so values saved by another instance are used.
	 */
	private void reloadPatternConfig() {
		mLockConfigManager.load();
		mLockPassword = mLockConfigManager.get("LockPassword", null);
	}

	/**
	 * SINGLE_TOP and CLEAR_TOP reuse a lock screen already on top instead of stacking a second
	 * one.
	 */
	private void showPatternLock() {
		Intent intent = new Intent(this, LockActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EasyApp.Lock.AuthType", LockActivity.TYPE_AUTH);
        intent.putExtra("EasyApp.Lock.StartupAuth", true);
		startActivityForResult(intent, 3);

        // Set after the start call; request 3 in onActivityResult clears it.
        sPatternLockBusy = true;
	}
	
	/**
	 * A cancelled pattern unlock falls back to the normal login for the user type.
	 */
	private void startupLockAuthCanceled() {
		doNormalLogin();
	}
	
	/**
	 * After unlock, VPN init runs in the background while the app moves on.
	 * BackgroundAuthResultListener receives the later AuthManager callbacks, since this activity
	 * finishes.
	 */
	private void startupLockAuthPassed() {
        Log.debug(TAG, "startupLockAuthPassed");
		
		AuthManager.AuthResultListener listener = new BackgroundAuthResultListener();
		mAuthManager.addAuthResultListener(listener);
		// If init cannot start, the extra listener is removed again and the retry dialog shown by
		// startVpnAddrInit keeps this screen open.
		if (startVpnAddrInit()) {
			mLockUtil.resume();

			finish();
			startLauncherActivity();
		} else {
			mAuthManager.delAuthResultListener(listener);
		}
	}
	
	/**
	 * Stores the new pattern with a failure count of 0, so the next startup can use pattern
	 * unlock.
	 */
	private void afterLockPasswordRecorded() {
		mLockConfigManager.put("LockPassword", mLockPassword);
		mLockConfigManager.put("AuthFailedTimes", "0");
		mLockConfigManager.save();
        
        // At startup the launcher opens; for other reasons this screen just finishes and returns
        // to the caller.
        if (mShowEasyAppReason == REASON_STARTUP) {
        	startLauncherActivity();        	
        }
		
		mLockUtil.resume();
		finish();
	}
	
	/**
	 * Finishes all activities the monitor knows about before ending the process. mActivityMonitor
	 * can be null if exit happens before any login path initialised it.
	 */
	private void exitApp() {
        if (mActivityMonitor != null) {
            mActivityMonitor.finishAllActivity();
        }
        System.exit(0);
    }
	
	/**
	 * Base for mHandler, giving its handleMessage an mInstance reference to this activity.
	 */
	private static class VpnHandler extends Handler {
	    protected EasyappUtil mInstance = null;
	    public VpnHandler(EasyappUtil easyapp) {
	        mInstance = easyapp;
	    }
	}
	
	private void registerDownloadReceiver() {
		// Once per process, on the application: downloads finish after this screen is gone.
		if (sReceiver == null) {
			sReceiver = new DownloadReceiver();
			getApplicationContext().registerReceiver(sReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}
	
	/**
	 * Holds the activity only weakly, so the delayed refresh message does not keep a finished
	 * screen alive and is skipped once it is gone.
	 */
	private static class RefreshLayoutHandler extends Handler {
		public static final int MSG_REFRESH_LAYOUT = 0x123;
		private WeakReference<EasyappUtil> mTarget = null;

		public RefreshLayoutHandler(EasyappUtil target) {
			mTarget = new WeakReference<EasyappUtil>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			EasyappUtil target = mTarget.get();
			// mLoginView is always set before this message is posted, because startVpnRequiredInit
			// builds the view first.
			if (msg.what == MSG_REFRESH_LAYOUT && target != null) {
				target.mLoginView.refreshLayout();
			}
		}
	}
	
    /**
     * Receives the probe result on the main thread, stores it in the static cache, and then
     * continues the flow on the activity if it is still alive.
     */
    private static class NetworkDetectHandler extends Handler {
        public static int MSG_DETECT_NETWORK = 42;

        private WeakReference<EasyappUtil> mTarget = null;

        public NetworkDetectHandler(EasyappUtil target) {
            mTarget = new WeakReference<EasyappUtil>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            EasyappUtil target = mTarget.get();
            if (target != null && msg.what == MSG_DETECT_NETWORK) {
                // Intranet skips the VPN and opens the launcher; any other result starts VPN
                // login.
                if (msg.arg1 == NETWORK_TYPE_INTRANET) {
                    sNetworkType = NETWORK_TYPE_INTRANET;
                    Log.info(TAG, "sNetworkType = NETWORK_TYPE_INTRANET");
                    Log.forEvent(6922, "intranet detected");

                    target.startLauncherActivity();
                    target.finish();
                } else {
                    sNetworkType = NETWORK_TYPE_INTERNET;
                    Log.info(TAG, "sNetworkType = NETWORK_TYPE_INTERNET");
                    Log.forEvent(6925, "internet detected");

                    target.startVpnRequiredInit();
                }
            }
        }
    }
}
