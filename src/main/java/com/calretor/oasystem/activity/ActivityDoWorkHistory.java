/*
 * Shows the circulation history of one document, identified by the fildId intent extra. initData
 * shows a progress dialog and submits a message. Its callback onMsg sends fildId and the user name
 * as a roamHistory request, then parses the XML reply on the UI thread into arrayHistroy. Because
 * that list was handed to AdapterDoWorkHistory at construction, mHandler only has to hide the
 * dialog and notify the adapter.
 */
package com.calretor.oasystem.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterDoWorkHistory;
import com.calretor.oasystem.entity.DoWorkHistoryEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityDoWorkHistory extends ActivityBase implements NetgCallback {

	private NavigationLayout navigationLayout;
	private ListView lvHistory;
	/**
	 * Shared with the adapter from construction; parsing only appends to it, so each reply adds to
	 * whatever rows are already there.
	 */
	private ArrayList<DoWorkHistoryEntity> arrayHistroy;
	private AdapterDoWorkHistory adapterDoWorkHistory;
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	private String fildId;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			CustomProgressDialog.hideProgressDialog();

			adapterDoWorkHistory.notifyDataSetChanged();

		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_dowork_history);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {

		arrayHistroy = new ArrayList<DoWorkHistoryEntity>();
		adapterDoWorkHistory = new AdapterDoWorkHistory(this, arrayHistroy);
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();

	}

	@Override
	protected void initView() {
		lvHistory = (ListView) findViewById(R.id.lvHistory);
		lvHistory.setAdapter(adapterDoWorkHistory);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);

	}

	@Override
	protected void initData() {
		
		CustomProgressDialog.showProgressDialog(this, "正在加载...");

		// fildId is read before the request is submitted, because onMsg depends on it.
		fildId = getIntent().getStringExtra("fildId");

		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, this));

	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
	}

	@Override
	protected void setNav() {

		navigationLayout.getTv_title().setText("流转历史");
	}

	@Override
	public void onMsg(Msg msg) {
	
		
		// The message type is not checked, so any callback runs this request. Without a fildId
		// extra, no request is sent and the list stays empty.
		if (fildId != null) {
			Map<String, String> map = new LinkedHashMap<String, String>();

			map.put("unId", fildId);
			map.put("userId", userInfo.getUserName());

			// The request runs before the hop to the UI thread; only the reply text goes into the
			// Runnable.
			Object object = mediatorUser
					.getOaOffice(
							"http://172.21.153.40:8080/AndroidOA/jh/exchgeneral",
							"roamHistory", map);

			final String xml = object.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			try {
				parseDoWorkHistoryData(xml);
				// dispatchMessage calls handleMessage at once on the UI thread rather than queuing
				// it.
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				// After a malformed reply, entries parsed before the error stay in the list, and
				// the handler still hides the dialog and redraws.
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			} catch (IOException e) {
				e.printStackTrace();
			}
				}
			});
		}
	}

	private void parseDoWorkHistoryData(String xml)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(new StringReader(xml));

		int eventType = parser.getEventType();
		DoWorkHistoryEntity entity = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();

				System.out.println(tag);

				if (tag != null) {
					// A tag ending in 数据要素 starts an entry; the field tags fill it, and its end
					// tag appends it to arrayHistroy in reply order.
					if (tag.endsWith("数据要素")) {
						entity = new DoWorkHistoryEntity();

					} else if (tag.endsWith("序号")) {
						// 序号 matches by suffix, while the other fields need an exact tag name.
						entity.setNumber(parser.nextText());

					} else if (tag.equals("处理步骤")) {

						entity.setSetp(parser.nextText());

					} else if (tag.equals("处理人")) {

						entity.setWorker(parser.nextText());

					} else if (tag.equals("接收时间")) {

						entity.setReceiveDate(parser.nextText());
					} else if (tag.equals("业务流向")) {

						entity.setSendto(parser.nextText());

					} else if (tag.equals("完成时间")) {

						entity.setCompleteTime(parser.nextText());
					} else if (tag.equals("状态")) {

						entity.setStatus(parser.nextText());

					}

				}

				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().endsWith("数据要素")) {
					arrayHistroy.add(entity);
				}
				break;
			default:
				break;
			}

			// nextText leaves the parser on each field's end tag, so next moves past it before the
			// switch can see it.
			eventType = parser.next();

		}

	}

	@Override
	public void onClick(View v) {
		// Only the left nav button is given this listener, so any click here closes the screen.
		finish();
		overridePendingTransition(R.anim.out, R.anim.out_in);
	}

}
