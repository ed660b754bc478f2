/*
 * Static helpers that do nothing when given a null context. One starts SuccessActivity with
 * FLAG_ACTIVITY_NEW_TASK, which Android requires from non-activity contexts. The other shows a
 * long failure toast.
 */
package com.garsadex.sso.test;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Util {

	public static void goSuccessActivity(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, SuccessActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	public static void showLoginError(Context context) {
		if (context != null) {
			Toast.makeText(context, "登录失败", Toast.LENGTH_LONG).show();
		}
	}
}
