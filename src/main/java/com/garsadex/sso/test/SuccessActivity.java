package com.garsadex.sso.test;

import android.app.Activity;

public class SuccessActivity extends Activity {
}
