package com.calretor.oasystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: ActivityMail.java
 * @Package com.calretor.oasystem.activity
 * @Description: 邮箱系统
 */
public class ActivityMail extends ActivityBase {
	private RelativeLayout rl, rl2, rl3, rl4;
	private TextView tvKsMail, tvPersonMail;
	private NavigationLayout navigationLayout;
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	/** 所有数据 */
	private int ksMail, personMail, whetherMail;

	/**
	 * The Handler is created with the activity, so handleMessage runs on the UI thread. onMsg
	 * posts here so the count views are only touched from that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (ksMail == 0) {
				tvKsMail.setText("");
				tvKsMail.setVisibility(View.GONE);
			} else {
				tvKsMail.setText(ksMail + "");
				tvKsMail.setVisibility(View.VISIBLE);
			}
			if (personMail == 0) {
				tvPersonMail.setText("");
				tvPersonMail.setVisibility(View.GONE);
			} else {
				tvPersonMail.setText(personMail + "");
				tvPersonMail.setVisibility(View.VISIBLE);
			}
			if (whetherMail == 0) {
				rl.setVisibility(View.GONE);
				rl2.setVisibility(View.GONE);
			} else {
				rl.setVisibility(View.VISIBLE);
				rl2.setVisibility(View.VISIBLE);
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mail);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onMsg(Msg msg) {
		Map<String, String> parms2 = new LinkedHashMap<String, String>();
		parms2.put("sName", userInfo.getUserName());
		Object info = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchmain", "homeMailwoiunu", parms2);
		if (info != null) {
			try {
				// An empty data array, a missing key or a non-numeric count throws JSONException.
				// The exception is printed, and no refresh message is posted.
				JSONObject jObj1 = new JSONObject(info.toString());
				JSONArray jArray = jObj1.getJSONArray("data");
				JSONObject jObject = jArray.getJSONObject(0);
				if (!TextUtils.isEmpty(jObject.getString("ksmail"))) {
					ksMail = jObject.getInt("ksmail");
				}
				if (!TextUtils.isEmpty(jObject.getString("mail"))) {
					personMail = jObject.getInt("mail");
				}
				if (!TextUtils.isEmpty(jObject.getString("whetherMail"))) {
					whetherMail = jObject.getInt("whetherMail");
				}
				// The handler never reads the message code, so any value triggers the refresh.
				mHandler.sendEmptyMessage(1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void initVariable() {
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
	}

	@Override
	protected void initView() {
		rl = (RelativeLayout) findViewById(R.id.rl);
		rl2 = (RelativeLayout) findViewById(R.id.rl2);
		rl3 = (RelativeLayout) findViewById(R.id.rl3);
		rl4 = (RelativeLayout) findViewById(R.id.rl4);
		tvKsMail = (TextView) findViewById(R.id.tvNum1);
		tvPersonMail = (TextView) findViewById(R.id.tvNum2);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
	}

	@Override
	protected void initData() {
		// The queued Msg carries this activity. onMsg does not check its CoreMsg, so any message
		// delivered here starts the mail-count request.
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.homePqwoiunu, ActivityMail.this));
	}

	@Override
	protected void setViewClick() {
		rl.setOnClickListener(this);
		rl2.setOnClickListener(this);
		rl3.setOnClickListener(this);
		rl4.setOnClickListener(this);
		navigationLayout.getBtn_left().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("邮件系统");
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = null;
		// Only the four rows open a screen. Other ids, such as the back button, are handled by
		// super.onClick alone.
		switch (v.getId()) {
		case R.id.rl:
			intent = new Intent(this, ActivityDepartmentsInbox.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.rl2:
			intent = new Intent(this, ActivityDepartmentsOutbox.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.rl3:
			intent = new Intent(this, ActivityInbox.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.rl4:
			intent = new Intent(this, ActivityOutbox.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		}
	}
}
