/*
 * Signs the user in: stored credentials prefill the fields, two TextViews act as check boxes for
 * remembering the password and for auto-login, and the login button or a stored auto-login flag
 * submits a ValidationUser task. onMsg posts the credentials, parseLoginStatus reads the numeric
 * errmsg value from the XML reply and sends it to mHanlder, which shows an error toast or, on
 * success, saves the user's choices and opens the main screen. Each box keeps its state in its
 * view tag, 1 for checked and 0 for unchecked, and its drawable is swapped to match.
 */
package com.calretor.oasystem.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.garsadex.activity.EasyappUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityLogin extends ActivityBase implements NetgCallback {

	private EditText etUserName;
	private EditText etPassword;
	private TextView tvRemember;
	private TextView tvAuotLogin;
	private Button btnLogin;
	/**
	 * Codes 1 and 3 mean bad credentials, 2 means success and -1099 a server or parse failure; any
	 * other code only closes the progress dialog.
	 */
	private Handler mHanlder = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();

			switch (msg.what) {
			case 1:
				customToast.showToast("您的用户名或密码错误，请确认后再输");
				break;
			case 3:
				customToast.showToast("您的用户名或密码错误，请确认后再输");
				break;
			case -1099:
				customToast.showToast("抱歉，服务器出错");
				break;
			case 2:
				IntentToMainAct();
				break;
			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		super.onCreate(savedInstanceState);
		EasyappUtil.ELog();
		// Logs in at once only when auto-login was saved and both prefilled fields are non-empty.
		if (getOAUserInfoManager().isAutoLogin()) {
			if (checkUserInfo()) {
				CustomProgressDialog.showProgressDialog(this, "正在登录...");
				NetworkProcessor.getImageProcessor().submitNewTask(
						new Msg(CoreMsg.ValidationUser, this));
			}
		}

	}

	@Override
	protected void initVariable() {

	}

	@Override
	protected void initView() {
		etUserName = (EditText) findViewById(R.id.etUserName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		tvRemember = (TextView) findViewById(R.id.tvRemember);
		// Remember starts checked and auto-login unchecked; initView then adjusts both from the
		// stored state.
		tvRemember.setTag(1);// 1记住账号 0不记住
		tvAuotLogin = (TextView) findViewById(R.id.tvAuotLogin);
		tvAuotLogin.setTag(0);
		btnLogin = (Button) findViewById(R.id.btnLogin);

		String userName = getOAUserInfoManager().getUserName();
		String password = getOAUserInfoManager().getPassword();

		if (!TextUtils.isEmpty(userName)) {
			etUserName.setText(userName);
			// A stored user name with no stored password means remember was off at the last login,
			// because IntentToMainAct saves an empty password in that case, so the box is shown
			// unchecked.
			if (!TextUtils.isEmpty(password)) {
				etPassword.setText(password);
			} else {
				Drawable drawable = getResources().getDrawable(
						R.drawable.btn_check_unselect);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvRemember.setCompoundDrawables(drawable, null, null, null);
				tvRemember.setTag(0);
			}
		}

		if (getOAUserInfoManager().isAutoLogin()) {
			// Stored as the String "1", unlike the Integer tags elsewhere; every reader goes
			// through getTag().toString(), so both forms parse the same.
			tvAuotLogin.setTag("1");
			Drawable drawable = getResources().getDrawable(
					R.drawable.btn_check_select);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tvAuotLogin.setCompoundDrawables(drawable, null, null, null);
		}

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void setViewClick() {
		tvRemember.setOnClickListener(this);
		tvAuotLogin.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
	}

	@Override
	protected void setNav() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRemember:
			int tag = Integer.parseInt(tvRemember.getTag().toString());

			if (tag == 1) {// 如果已经是勾选状态那么更改为未勾选状态
				tvRemember.setTag(0);
				Drawable drawable = getResources().getDrawable(
						R.drawable.btn_check_unselect);
				// setCompoundDrawables draws with the drawable's own bounds, so the bounds must be
				// set first or the icon has no size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvRemember.setCompoundDrawables(drawable, null, null, null);
			} else {
				tvRemember.setTag(1);
				Drawable drawable = getResources().getDrawable(
						R.drawable.btn_check_select);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvRemember.setCompoundDrawables(drawable, null, null, null);
			}
			break;
		case R.id.tvAuotLogin:
			int tag2 = Integer.parseInt(tvAuotLogin.getTag().toString());

			if (tag2 == 1) {// 如果已经是勾选状态那么更改为未勾选状态
				tvAuotLogin.setTag(0);
				Drawable drawable = getResources().getDrawable(
						R.drawable.btn_check_unselect);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvAuotLogin.setCompoundDrawables(drawable, null, null, null);
			} else {
				tvAuotLogin.setTag(1);
				Drawable drawable = getResources().getDrawable(
						R.drawable.btn_check_select);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvAuotLogin.setCompoundDrawables(drawable, null, null, null);
			}
			break;
		case R.id.btnLogin:
			if (checkUserInfo()) {
				CustomProgressDialog.showProgressDialog(this, "正在登录...");
				NetworkProcessor.getImageProcessor().submitNewTask(
						new Msg(CoreMsg.ValidationUser, this));
			}

			break;
		}

	}

	/**
	 * Checks the user name before the password, so only the first empty field is reported.
	 */
	private boolean checkUserInfo() {
		boolean flag = false;
		String user = etUserName.getText().toString();
		String password = etPassword.getText().toString();
		if (TextUtils.isEmpty(user)) {
			CustomToast.getInstant(this).showToast("用户名不能为空");
		} else if (TextUtils.isEmpty(password)) {
			CustomToast.getInstant(this).showToast("密码不能为空");
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	public void onMsg(Msg msg) {

		switch (msg.getCoreMsg()) {
		case ValidationUser:
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("userId", etUserName.getText().toString());
			map.put("pwdId", etPassword.getText().toString());
			String URL = "http://203.0.113.40:8080/AndroidOA/jh/exch";

			Object object = getMediatorUser().validationUser(URL,
					"validationUser", map);
			// A null reply is reported as the same server error as an unparseable one.
			if (object != null) {// 调用成功
				try {
					parseLoginStatus(object.toString());
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					mHanlder.sendEmptyMessage(-1099);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				mHanlder.sendEmptyMessage(-1099);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Each errmsg element's text is parsed as an int and sent as the handler's message code; for
	 * example, <errmsg>2</errmsg> sends 2 and opens the main screen. Every errmsg element found
	 * sends its own message.
	 */
	private void parseLoginStatus(String xml) throws XmlPullParserException,
			IOException {

		String tagName;
		String result;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {

			case XmlPullParser.START_TAG:// 标签开始，如当解析到<name>时。
				tagName = parser.getName();
				System.out.println(tagName);
				if (tagName != null && tagName.equals("errmsg")) {
					// nextText leaves the parser on the element's end tag, which the parser.next
					// call below then steps past.
					result = parser.nextText();
					if (result != null) {
						mHanlder.sendEmptyMessage(Integer.parseInt(result));
					}
				}

				break;
			default:
				break;
			}

			eventType = parser.next();// 获得下一个解析事件

		}
	}

	/**
	 * The user name is always saved, and the password only when remember is checked, otherwise an
	 * empty string; the auto-login flag follows its box.
	 */
	private void IntentToMainAct() {

		// 保存用户名密码
		if (Integer.parseInt(tvRemember.getTag().toString()) == 1) {
			getOAUserInfoManager().saveUserName(
					etUserName.getText().toString(),
					etPassword.getText().toString());
		} else {
			getOAUserInfoManager().saveUserName(
					etUserName.getText().toString(), "");
		}

		// 设置是否自动登录
		if (Integer.parseInt(tvAuotLogin.getTag().toString()) == 1) {
			getOAUserInfoManager().setAutoLoginState(true);
		} else {
			getOAUserInfoManager().setAutoLoginState(false);
		}
		Intent intent = new Intent(ActivityLogin.this, MainActivity.class);
		startActivity(intent);
		// The push animations play as the main screen opens.
		overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
	}

}
