/*
 * Collects an opinion in nine text fields and submits it to the server as an XML form. Tapping the
 * right navigation button shows a progress dialog and queues a Msg tagged SetSubmitMeeting with
 * NetworkProcessor. When onMsg is handed that tag, it builds the request parameters, calls
 * MediatorUser.doWork and posts 0 or 1009 to mHandler. The handler hides the dialog and then
 * either reports failure or closes the screen.
 */
package com.calretor.oasystem.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.calretor.oasystem.R;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityPsjOpinion extends ActivityBase
{

	private NavigationLayout navigationLayout;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;
	/**
	 * Record id read from the "fildId" intent extra in initVariable and sent as "unid". It is null
	 * when the extra is missing.
	 */
	private String detailFildId;

	/**
	 * eText through eText9 are bound in initView and read, in this order, into the nine elements
	 * built by getfamXmlParams.
	 */
	private EditText eText;
	private EditText eText2;
	private EditText eText3;
	private EditText eText4;
	private EditText eText5;
	private EditText eText6;
	private EditText eText7;
	private EditText eText8;
	private EditText eText9;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_psj_opinion);
		super.onCreate(savedInstanceState);
	}

	// 数据在数据更新进来时执行
	@Override
	public void onMsg(Msg msg)
	{
		switch (msg.getCoreMsg())
		{

		case SetSubmitMeeting:

			// A LinkedHashMap keeps the parameters in insertion order (unid, sName, formxml), so
			// doWork receives them in that order.
			Map<String, String> paramsState = new LinkedHashMap<String, String>();
			paramsState.put("unid", detailFildId);
			paramsState.put("sName", userInfo.getUserName());
			paramsState.put("formxml", getfamXmlParams());
			// onMsg uses doWork's return value directly. A null result and a reply containing the
			// text >1044< are both treated as failure.
			Object result = mediatorUser.doWork("http://172.21.153.40:8080/AndroidOA/jh/exchexchange",
					"setSubmitInstructions", paramsState);
			// The dialog is hidden; the screen closes only when the server took the opinion.
			mHandler.sendEmptyMessage(result == null || result.toString().contains(">1044<") ? 1009 : 0);
			break;

		default:
			break;
		}
	}

	/**
	 * The handler is created as a field on the thread that builds the activity, so it handles
	 * messages on that thread's Looper whatever thread onMsg runs on. That is why the toast and
	 * finish calls are made here and not in onMsg.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			CustomProgressDialog.hideProgressDialog();
			// Code 1009 leaves the screen open with the typed text still in place, so the user can
			// submit again. Any other code, here only 0, counts as success.
			if (msg.what == 1009)
			{
				CustomToast.getInstant(ActivityPsjOpinion.this).showToast("提交失败");
				return;
			}
			CustomToast.getInstant(ActivityPsjOpinion.this).showToast(
					"提交成功");
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
		}
	};

	@Override
	protected void initVariable()
	{
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		detailFildId = getIntent().getStringExtra("fildId");

	}

	@Override
	protected void initView()
	{
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		eText = (EditText) findViewById(R.id.eText);
		eText2 = (EditText) findViewById(R.id.eText2);
		eText3 = (EditText) findViewById(R.id.eText3);
		eText4 = (EditText) findViewById(R.id.eText4);
		eText5 = (EditText) findViewById(R.id.eText5);
		eText6 = (EditText) findViewById(R.id.eText6);
		eText7 = (EditText) findViewById(R.id.eText7);
		eText8 = (EditText) findViewById(R.id.eText8);
		eText9 = (EditText) findViewById(R.id.eText9);

	}

	@Override
	protected void initData()
	{

	}

	@Override
	protected void setViewClick()
	{
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
	}

	@Override
	protected void setNav()
	{
		navigationLayout.getBtn_right().setText("提交");
		navigationLayout.getTv_title().setText("填写意见");
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.btn_right:// 点击提交按钮
			CustomProgressDialog.showProgressDialog(ActivityPsjOpinion.this,
					"正在发送...");
			NetworkProcessor.getImageProcessor().submitNewTask(
					new Msg(CoreMsg.SetSubmitMeeting, ActivityPsjOpinion.this));
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the formxml body with one element per input field. Each value is HTML-encoded so
	 * typed markup cannot break the document, e.g. "a<b" becomes "a&lt;b". An empty field still
	 * yields its element, e.g. <日期></日期>.
	 */
	private String getfamXmlParams()
	{

		StringBuffer sf = new StringBuffer();
		// The header opens 交换, 数据 and 数据要素. They are closed in reverse order after the nine field
		// elements.
		sf.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><数据><数据要素>");
		sf.append("<局领导审批意见>" + TextUtils.htmlEncode(eText.getText().toString())
				+ "</局领导审批意见>");
		sf.append("<责任人>" + TextUtils.htmlEncode(eText2.getText().toString()) + "</责任人>");
		sf.append("<日期>" + TextUtils.htmlEncode(eText3.getText().toString()) + "</日期>");
		sf.append("<分管局长意见>" + TextUtils.htmlEncode(eText4.getText().toString()) + "</分管局长意见>");
		sf.append("<分管责任人>" + TextUtils.htmlEncode(eText5.getText().toString()) + "</分管责任人>");
		sf.append("<分管日期>" + TextUtils.htmlEncode(eText6.getText().toString()) + "</分管日期>");
		sf.append("<科室意见>" + TextUtils.htmlEncode(eText7.getText().toString()) + "</科室意见>");
		sf.append("<科室责任人>" + TextUtils.htmlEncode(eText8.getText().toString()) + "</科室责任人>");
		sf.append("<科室日期>" + TextUtils.htmlEncode(eText9.getText().toString()) + "</科室日期>");

		sf.append("</数据要素>");
		sf.append("</数据>");
		sf.append("</交换>");

		return (sf.toString());
	}

	class MeetingInfo
	{
		public String job;
		public String name;
		public String phone;
	}
}
