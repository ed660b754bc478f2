/*
 * Turns off class redirection on the activity's class loader and finishes at once; the loader must
 * be a HookedClassLoader or the cast throws.
 */
package com.garsadex.classloaderhook;

import android.app.Activity;
import android.os.Bundle;

/**
 * 此activity用于关闭类加载器的重定向功能，随即结束
 *
 */
public class ForwardActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HookedClassLoader cl = (HookedClassLoader)this.getClassLoader();
		cl.setRedirectEnabled(false);
		this.finish();
	}
}
