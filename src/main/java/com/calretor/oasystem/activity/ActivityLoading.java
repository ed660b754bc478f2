/*
 * Plain activity that only sets the loading layout as its content when created, with nothing else.
 */
package com.calretor.oasystem.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.calretor.oasystem.R;

public class ActivityLoading extends Activity {
	private ImageView ivLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
	}

}
