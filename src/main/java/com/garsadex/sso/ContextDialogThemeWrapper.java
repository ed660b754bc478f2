/*
 * Wraps a base Context and supplies its own Theme, built from a stored style resource. The Theme
 * is created lazily, on the first getTheme or setTheme call. Each later setTheme applies the new
 * style on top of that same Theme object rather than replacing it, so attributes the new style
 * does not set are kept.
 */
package com.garsadex.sso;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.garsadex.ssl.vpn.common.Log;

public class ContextDialogThemeWrapper extends ContextWrapper {
    private static final String TAG = "ContextDialogThemeWrapper";

    private Resources.Theme mTheme;
    private int mThemeResource;

    public ContextDialogThemeWrapper(Context base, int themeres) {
        super(base);
        mThemeResource = themeres;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void setTheme(int resid) {
        Log.error(TAG, "resid:" + resid);
        mThemeResource = resid;
        initializeTheme();
    }

    @Override
    public Resources.Theme getTheme() {
        if (mTheme != null) {
            return mTheme;
        }

        initializeTheme();

        return mTheme;
    }

    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        Log.error(TAG, "apply resid:" + resid);
        // applyStyle with force true lets this resource's attributes overwrite any the theme
        // already holds.
        theme.applyStyle(resid, true);
    }

    private void initializeTheme() {
        // first is true only when no Theme exists yet; it is passed on, but the
        // onApplyThemeResource shown here does not use it.
        final boolean first = mTheme == null;
        if (first) {
            mTheme = getResources().newTheme();
        }
        onApplyThemeResource(mTheme, mThemeResource, first);
    }

}
