/*
 * Screen for composing an SMS to a comma-separated list of recipients, which can only be filled in
 * by picking people on the ActivityAreaPerson screen. Before that screen opens, the typed fields
 * are stored on the shared oaSystemAppliction object, and onResume reads them back along with the
 * chosen people. Sending shows a progress dialog and queues a Msg on NetworkProcessor. onMsg then
 * posts the form through MediatorUser and, on a non-null reply, signals mHandler, which broadcasts
 * a refresh, shows a toast and closes the screen.
 */
package com.calretor.oasystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelPerson;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityCreateSms extends ActivityBase {
	private NavigationLayout navigationLayout;
	private EditText etPhone, etContent, etConsgnee;

	private Button btnAdd;

	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo; // 用户信息管理者

	/**
	 * 发送广播去刷新内容
	 */
	private void sendRerfshBroadcast() {
		Intent intent = new Intent();
		intent.setAction(IntentNameManger.refershData);
		sendBroadcast(intent);
	}

	/**
	 * Runs the success path for any message it gets; onMsg only sends one when doWork returned a
	 * non-null result.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			sendRerfshBroadcast();
			CustomToast.getInstant(ActivityCreateSms.this).showToast("发送成功");
			ActivityCreateSms.this.finish();
			ActivityCreateSms.this
					.overridePendingTransition(R.anim.out, R.anim.out_in);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_create_sms);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The picker leaves the chosen people in this shared list. Each path is joined with a
		// trailing comma and the last comma is cut, so paths "a" and "b" become "a,b".
		ArrayList<ModelPerson> arrayNameListEntities = oaSystemAppliction.arrayNameListEntities;
		if (null != arrayNameListEntities && arrayNameListEntities.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < arrayNameListEntities.size(); i++) {
				ModelPerson nameListEntity = arrayNameListEntities.get(i);
				sb.append(nameListEntity.getPath() + ",");
			}
			etConsgnee.setText(sb.substring(0, sb.length() - 1));
			// The list is cleared after it is copied so that the same picks are not added again on
			// a later resume.
			oaSystemAppliction.arrayNameListEntities.clear();
		}
		// The field names are crossed over: title holds the message body and content holds the
		// phone text, matching how the btnAdd branch of onClick stores them.
		if (oaSystemAppliction.title != null) {
			String title = oaSystemAppliction.title;
			etContent.setText(title);
		}
		if (oaSystemAppliction.content != null) {
			String content = oaSystemAppliction.content;
			etPhone.setText(content);
		}
		oaSystemAppliction.content = "";
		oaSystemAppliction.title = "";

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The Msg type is never checked, so both the SentMail task from sendContent and the
	 * exhcangePage task from the navigation button send the same request.
	 */
	@Override
	public void onMsg(Msg msg) {
		// A LinkedHashMap keeps the parameters in the order they are inserted: sender name,
		// content, phone, then recipients.
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("sName", userInfo.getUserName());
		param.put("content", etContent.getText().toString());
		param.put("phone", etPhone.getText().toString());
		param.put("received", etConsgnee.getText().toString());
		Object obj = mediatorUser.doWork("http://172.21.153.40:8080/AndroidOA/jh/exchother", "messageSend",
				param);
		// A null result skips the handler, so no success toast is shown and the screen stays open.
		if (obj != null) {
			mHandler.sendEmptyMessage(1000);
		}

	}

	@Override
	protected void initVariable() {
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
	}

	@Override
	protected void initView() {
		etConsgnee = (EditText) findViewById(R.id.etConsgnee);
		// The recipient field is read-only; it can only change through the people picker and the
		// restore step in onResume.
		etConsgnee.setEnabled(false);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etContent = (EditText) findViewById(R.id.etContent);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		btnAdd = (Button) findViewById(R.id.btnAdd);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_right().setOnClickListener(this);
		navigationLayout.getBtn_left().setOnClickListener(this);
		btnAdd.setOnClickListener(this);
	}

	/**
	 * 发送数据
	 */
	private void sendContent() {
		// Only the recipient list is checked; an empty body or phone field is still sent.
		if (TextUtils.isEmpty(etConsgnee.getText().toString())) {
			CustomToast.getInstant(this).showToast("短信,收件人不可以为空");
		} else {
			CustomProgressDialog.showProgressDialog(this, "正在发送");
			NetworkProcessor.getImageProcessor().submitNewTask(
					new Msg(CoreMsg.SentMail, this));
		}
	}

	private void parseData(String stringResult) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(new StringReader(stringResult));
		int eventCode = xmlPullParser.getEventType();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_TAG:
				String name = xmlPullParser.getName();
				System.out.println(name);

				if (null != name) {
					if (!name.endsWith("info") && name.endsWith("msg")) {
						Message message = new Message();
						message.obj = xmlPullParser.nextText();
						mHandler.sendMessage(message);

					}
				}
				break;
			default:
				break;
			}
			eventCode = xmlPullParser.next();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		case R.id.btn_right:
			// 发送短信
			sendContent();
			break;
		case R.id.btnAdd:
			// The unsent text is saved on the shared application object, and type marks the picker
			// request as coming from SMS, so onResume can restore the fields when the picker
			// returns.
			oaSystemAppliction.title = etContent.getText().toString();
			oaSystemAppliction.content = etPhone.getText().toString();
			oaSystemAppliction.type = IntentNameManger.sms;
			Intent intent2 = new Intent(ActivityCreateSms.this,
					ActivityAreaPerson.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.push_top_out,
					R.anim.push_top_in);
			break;
		default:
			break;
		}
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("新建短信");
		navigationLayout.getBtn_right().setText("发送短信");
		// This listener replaces whatever click listener the right button had before, so a tap
		// goes through exhcangePage without the empty-recipient check in sendContent.
		navigationLayout.getBtn_right().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NetworkProcessor.getImageProcessor().submitNewTask(
								new Msg(CoreMsg.exhcangePage,
										ActivityCreateSms.this));
					}
				});

	}

}
