/*
 * Shows the user's outbox as a paged, pull-to-refresh list built from XML that a server returns.
 * initData submits a DoWork message to NetworkProcessor, and that message comes back through
 * onMsg. onMsg posts userId and page, then on the UI thread parses the reply into doWorkList and
 * totalCount. It then runs mHandler, which hides the dialog, ends the refresh, updates the title
 * and redraws the adapter. Pulling down, the refresh button and the refresh broadcast reload page
 * 1, while pulling up requests the next page.
 */
package com.calretor.oasystem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.DoWorkEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements NetgCallback so that the Msg submitted in initData is delivered back to onMsg.
 */
public class ActivityOutbox extends ActivityBase implements NetgCallback {

	private DoWorkListAdapter mAdapter;

	/**
	 * 导航布局
	 */
	private NavigationLayout navigationLayout;

	private MediatorUser mediatorUser;

	private OAUserInfoManager userInfo;

	private PullToRefreshListView lvPeriodicalInfo;

	/**
	 * Shared by the parser, the adapter and the click listener; it is only changed inside the
	 * Runnable that onMsg posts to the UI thread.
	 */
	private ArrayList<DoWorkEntity> doWorkList;

	/**
	 * Set only when the reply has a 条数 element, so a reply without one keeps the previous count.
	 */
	private int totalCount;

	/**
	 * 消息处理器
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Both loading indicators are closed here on every outcome, whether the reply was
			// missing, parsed or failed to parse.
			CustomProgressDialog.hideProgressDialog();
			lvPeriodicalInfo.onRefreshComplete();

			// When the list is empty, the title count is left untouched.
			if (doWorkList.size() > 0) {
				navigationLayout.getTv_title().setText(
						"发件箱(" + totalCount + ")");
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * 梗概条目点击监听
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked position counts one row before the first entry, so position 1 opens
			// doWorkList entry 0.
			DoWorkEntity temp = doWorkList.get(position - 1);
			if (temp != null) {
				Intent intent = new Intent(ActivityOutbox.this,
						ActivityOutboxDetail.class);
				intent.putExtra("fileId", temp.getIdentification());
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_out,
						R.anim.push_top_in);
			}
		}
	};

	/**
	 * 拉动刷新 监听
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// Resetting to page 1 makes onMsg clear the list before parsing, so the reply replaces
			// the entries instead of adding to them.
			currentPage = 1;
			initData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Keeps the current entries; the next page's records are appended after them.
			currentPage++;
			initData();
		}
	};

	/**
	 * 接收通知
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any refershData broadcast reloads the first page, for example after a mail is
			// created elsewhere.
			currentPage = 1;
			initData();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.do_work_layout);
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IntentNameManger.refershData);
		// Registered here and unregistered in onDestroy, so the receiver is active for the
		// activity's whole lifetime.
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void initVariable() {
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
		doWorkList = new ArrayList<DoWorkEntity>();
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);

		lvPeriodicalInfo = (PullToRefreshListView) findViewById(R.id.lvDowork);
		
		imageHome = (ImageView) findViewById(R.id.btnHome);
		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);

		mAdapter = new DoWorkListAdapter(this);
		lvPeriodicalInfo.setAdapter(mAdapter);

		// This dialog is dismissed in mHandler once a page load finishes, even without a reply.
		CustomProgressDialog.showProgressDialog(ActivityOutbox.this, "正在加载...");
	}

	@Override
	protected void initData() {
		// onMsg receives the returned Msg and handles the DoWork case.
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, this));
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case DoWork: {
			// userId page
			Map<String, String> param = new LinkedHashMap<String, String>();
			param.put("userId", userInfo.getUserName());
			param.put("page", currentPage.toString());
			Object object = mediatorUser.doWork(
					"http://203.0.113.40:8080/AndroidOA/jh/exchmail", "outboxPage",
					param);
			// With no reply, only the handler runs: the spinner closes and the list and title stay
			// as they were.
			if (object == null) {
				mHandler.sendEmptyMessage(0);
				break;
			}
			// The reply is turned into a final String so the UI-thread Runnable can capture it.
			final String xml = object.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Page 1 starts from an empty list; for page 2 and later the list is kept and parsed
			// records are appended.
			if (currentPage == 1) {
				doWorkList.clear();
			}
			try {
				parseDoWorkData(xml);
				// The UI is only updated through mHandler, which also runs after a failed parse so
				// the dialog and spinner are dismissed.
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			} catch (XmlPullParserException e) {
				// A parse error can leave the records read before it in the list, and the handler
				// still shows them.
				e.printStackTrace();
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			}
				}
			});
		}
			break;

		default:
			break;
		}
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		imageHome.setOnClickListener(this);
		imageRefersh.setOnClickListener(this);
		imageExit.setOnClickListener(this);
		lvPeriodicalInfo.setOnRefreshListener(mOnRefreshListener);
		lvPeriodicalInfo.getRefreshableView().setOnItemClickListener(
				onItemClickListener);
		navigationLayout.getBtn_right().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("发件箱");
		navigationLayout.getBtn_right().setText("添加");
	}

	private void parseDoWorkData(String xmlData)
			throws XmlPullParserException, IOException {
		// Walks the XML event by event. A start tag named 数据要素 opens a new entity, and later field
		// tags fill it in.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(new StringReader(xmlData));
		int eventType = xmlPullParser.getEventType();
		String nodeName = "";
		DoWorkEntity mDoWorkEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				nodeName = xmlPullParser.getName();
				System.out.println(nodeName);
				if (nodeName != null) {
					// The record start and the title are matched by suffix, while the time, the
					// identifier and the count need exact names.
					if (nodeName.endsWith("数据要素")) {
						mDoWorkEntity = new DoWorkEntity();
					} else if (nodeName.endsWith("标题")) {
						// Fields go into the entity opened by the latest 数据要素 start tag, so they
						// must appear after one.
						mDoWorkEntity.setTitle(xmlPullParser.nextText());
					} else if (nodeName.equals("发送时间")) {
						mDoWorkEntity.setTime(xmlPullParser.nextText());
					} else if (nodeName.equals("标识")) {
						mDoWorkEntity.setIdentification(xmlPullParser.nextText());
					} else if (nodeName.equals("条数")) {
						String strTotalCount = xmlPullParser.nextText();
						// A count that is not a number makes parseInt throw NumberFormatException.
						// That exception is neither of the two caught in onMsg.
						totalCount = Integer.parseInt(strTotalCount);
					}
				}
				break;

			case XmlPullParser.END_TAG:
				// An entity is appended only when a closing tag named exactly 数据要素 is reached,
				// once per record.
				if (xmlPullParser.getName().equals("数据要素")) {
					doWorkList.add(mDoWorkEntity);
				}
				break;
			}
			// nextText has already moved past a field's end tag, so that END_TAG is never seen by
			// the switch.
			eventType = xmlPullParser.next();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHome:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		// The refresh button shows the dialog itself, because initData does not show it.
		case R.id.btnRefersh:
			currentPage = 1;
			CustomProgressDialog.showProgressDialog(ActivityOutbox.this,
					"正在加载...");
			initData();
			break;
		case R.id.btnExit:
			exitApp();
			break;
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		// Opens the reply screen in create mode, chosen by the createEmail value passed under the
		// type extra.
		case R.id.btn_right: {
			Intent intent = new Intent(ActivityOutbox.this,
					ActivityDepartmentsInboxReplyEmail.class);
			intent.putExtra(IntentNameManger.type, IntentNameManger.createEmail);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
		}

			break;
		default:
			break;
		}
	}

	class DoWorkListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// The row count always follows doWorkList, so notifyDataSetChanged after parsing is
			// enough to show new rows.
			return doWorkList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows and clicks read doWorkList by position directly, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no recycled view is given; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_outbox_item, null);
				holder.tvTilte = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Row n shows the title and send time of doWorkList entry n.
			DoWorkEntity time = doWorkList.get(position);
			if (time != null) {
				holder.tvTilte.setText(time.getTitle());
				holder.tvContent.setText(time.getTime());
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView tvTilte, tvContent;
		}
	}

}
