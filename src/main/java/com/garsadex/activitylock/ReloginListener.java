/*
 * A relogin delegate that registers a background auth result listener and then asks the VPN auth
 * to log out. If the logout call reports failure, it marks the session logged out itself, removes
 * the listener and has the listener show the login screen after 100 ms.
 */
package com.garsadex.activitylock;

import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.IReloginDelegate;
import com.garsadex.ssl.vpn.IGarsadexAuth;
import com.garsadex.ssl.vpn.common.Log;

public class ReloginListener implements IReloginDelegate {
	private static final String TAG = "EasyApp.ReloginListener";

	private AuthManager mAuthManager = null;
	private IGarsadexAuth mAuth = null;

	public ReloginListener() {
	}

	@Override
	public void onRequestRelogin() {
		Log.debug(TAG, "onRequestRelogin()");

		mAuthManager = AuthManager.getInstance();
		mAuth = mAuthManager.getGarsadexAuth();

		BackgroundAuthResultListener listener = new BackgroundAuthResultListener();
		mAuthManager.addAuthResultListener(listener);
		// 重连前logout
		Log.forEvent(6921, "session invalid, logout");
		boolean res = mAuth.vpnLogout();
		// On a failed logout call no auth result is expected, so the listener is removed before
		// the delayed login screen is scheduled.
		if (!res) {
			Log.debug(TAG, "invoke logout method failed.");
			mAuth.vpnSuccessLogout();
			mAuthManager.delAuthResultListener(listener);
			listener.showLoginActivityDelay(100);
		}
	}
}
