/*
 * Login test screen that checks four form controls against fixed expected values when the button
 * is pressed. It opens the success screen only when all of them match, and otherwise shows a
 * failure toast. onCreate binds the views and then calls initCtrls, which fills the spinner and
 * sets the expected index. checkInput reads both of those on every click.
 */
package com.garsadex.sso.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.calretor.oasystem.R;

public class NormalLoginIdActivity extends Activity {

	private final static String TAG = NormalLoginIdActivity.class.getSimpleName();
	
	/**
	 * The comparison uses equals on the full text, so it is case-sensitive, and leading or
	 * trailing spaces make the check fail.
	 */
	private String 	mTextResult = "garsadex"; // 指定的输入内容
	private int		mSpinnerResult;          // 指定的选项
	
	private Button 		mLogin;
	private EditText    mText;
	private Spinner     mSpinner;
	private RadioButton mMan;
	private CheckBox    mCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abc_action_bar_decor_include);
		
		// 初始化组件
		mSpinner = (Spinner) findViewById(com.garsadex.ssl.easyapp.R.id.spinner1);
		mMan = (RadioButton) findViewById(com.garsadex.ssl.easyapp.R.id.radio0);
		mCheck = (CheckBox) findViewById(com.garsadex.ssl.easyapp.R.id.checkbox1);
		mText = (EditText) findViewById(com.garsadex.ssl.easyapp.R.id.customUserEditText);
		mLogin = (Button) findViewById(com.garsadex.ssl.easyapp.R.id.backToStartButton);	
		
		// This must run after the findViewById calls, because it dereferences mSpinner. It must
		// also run before any click, or mSpinnerResult stays 0.
		initCtrls();
		
		mLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkInput()) {
					// Passes the activity as the Context, and Util adds FLAG_ACTIVITY_NEW_TASK.
					Util.goSuccessActivity(NormalLoginIdActivity.this);
				} else {
					Toast.makeText(NormalLoginIdActivity.this, "登录失败", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * 校验用户输入
	 */
	private boolean checkInput() {
		// 每个组件的状态，都需要进行校验
		return mSpinner.getSelectedItemPosition() ==
				mSpinnerResult
				&&
				mMan.isChecked()
				&&
				mCheck.isChecked()
				&&
				mText.getText().toString().equals(mTextResult);
	}
	
	/**
	 * 初始化控件
	 */
	private void initCtrls() {
		// 初始化Spinner
		String[] items = {"广东", "湖南", "湖北"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		mSpinner.setAdapter(adapter);
		// Index 2 is the third entry of items, so only that selection passes checkInput.
		mSpinnerResult = 2;
	}
}
