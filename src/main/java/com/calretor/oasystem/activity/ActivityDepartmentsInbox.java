/*
 * Shows a paged department inbox list that is fetched from a server as XML, and opens a detail
 * screen for a tapped item. A pull-down gesture or a refresh broadcast sets currentPage to 1 and
 * calls initData. A pull-up gesture increments currentPage first. initData submits an OutboxPage
 * task whose reply arrives in onMsg, which requests the page and then switches to the UI thread.
 * There it clears doWorkList for page 1, parses the XML into that list, and ends in mHandler,
 * which refreshes the adapter and title. doWorkList, currentPage and totalCount are shared by the
 * parser, the adapter, the handler and the click listener.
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
import android.widget.RelativeLayout;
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
 * 科室收件箱
 * 
 */

public class ActivityDepartmentsInbox extends ActivityBase implements
		NetgCallback {
	private NavigationLayout navigationLayout;
	private PullToRefreshListView lvInBox;
	private DoWorkListAdapter mAdapter;

	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	/**
	 * Backing list for the adapter and the click handler; a page 1 response replaces its contents,
	 * and later pages append to it.
	 */
	private ArrayList<DoWorkEntity> doWorkList;

	@Override
	protected void onCreate(Bundle bundle) {
		setContentView(R.layout.do_work_layout);
		super.onCreate(bundle);
		// 注册刷新数据的广播
		IntentFilter intentFileter = new IntentFilter();
		intentFileter.addAction(IntentNameManger.refershData);
		// The receiver is registered here and unregistered in onDestroy, so it stays active for
		// the whole lifetime of the activity.
		registerReceiver(broadcastReceiver, intentFileter);
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	// 更新当前的页面数据
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Resetting to the first page makes the next response replace the list instead of
			// appending to it.
			currentPage = 1;
			initData();

		}
	};

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// 取消注册的广播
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
		lvInBox = (PullToRefreshListView) findViewById(R.id.lvDowork);
		imageHome = (ImageView) findViewById(R.id.btnHome);

		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);

		mAdapter = new DoWorkListAdapter(this);
		lvInBox.setAdapter(mAdapter);

		// The dialog stays visible until mHandler hides it, which happens after the first response
		// whether it succeeds or fails.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
	}

	@Override
	protected void initData() {
		// The task carries this activity as its callback, so the server reply comes back through
		// onMsg.
		NetworkProcessor
				.getImageProcessor()
				.submitNewTask(new Msg(CoreMsg.OutboxPage, this));

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every path in onMsg ends here, so the spinner and the pull-to-refresh indicator are
			// cleared on success, on a null result and on a parse error.
			CustomProgressDialog.hideProgressDialog();
			lvInBox.onRefreshComplete();
			mAdapter.notifyDataSetChanged();
			// The count is shown only when the list has items, for example totalCount 37 gives the
			// title 科室收件箱(37); an empty list keeps whatever title was set before.
			if (doWorkList.size() > 0) {
                navigationLayout.getTv_title().setText(
                        "科室收件箱" + "(" + totalCount + ")");
                


            }

		}

	};

	@Override
	public void onMsg(Msg msg) {

		switch (msg.getCoreMsg()) {
		case OutboxPage:
			// LinkedHashMap keeps the parameters in insertion order: userId, then page.
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("userId", userInfo.getUserName());
			params.put("page", currentPage.toString());
			Object result = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchksmail",
					"outboxPage", params);
			final String xml = result != null ? result.toString() : null;
			// Clearing the list, parsing and notifying the adapter are all done on the UI thread,
			// so the list and the adapter are only touched there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			if (xml == null) {
				// dispatchMessage runs handleMessage immediately on this thread instead of
				// queueing the message.
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
				return;
			}
			// 清一下数据
			if (currentPage.intValue() == 1) {
				doWorkList.clear();
			}

			try {
				parseDoWorkData(xml);

				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			} catch (XmlPullParserException e) {

				e.printStackTrace();
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			} catch (IOException e) {

				e.printStackTrace();
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			}
				}
			});

			break;
		default:
			break;
		}

	}

	// 设置点击事件
	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		imageHome.setOnClickListener(this);
		imageRefersh.setOnClickListener(this);
		imageExit.setOnClickListener(this);
		lvInBox.setOnRefreshListener(mOnRefreshListener);

		lvInBox.setOnItemClickListener(onItemClickListener);

	}

	// //item 里面的点击事件
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions from the pull-to-refresh list are offset by one, so position 1 maps to
			// doWorkList index 0; the same index is sent as the index extra.
			DoWorkEntity doWorkEntity = doWorkList.get(position - 1);
			if (doWorkEntity != null) {
				Intent intent = new Intent(ActivityDepartmentsInbox.this,
						ActivityDepartmentsInboxDetail.class);
				// 传一下该文件的id
				intent.putExtra(IntentNameManger.fileId,
						doWorkEntity.getIdentification());
				intent.putExtra("index", position-1);
				// onActivityResult has an empty body, so nothing returned by the detail screen is
				// used here.
				startActivityForResult(intent, 10001);
				overridePendingTransition(R.anim.push_top_out,
						R.anim.push_top_in);
			}

		}
	};
	// 刷新监听
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			currentPage = 1;
			initData();

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			// The next page is requested, and its items are appended because currentPage is no
			// longer 1.
			currentPage++;
			initData();

		};

	};

	// 设置导航
	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setVisibility(View.GONE);
		navigationLayout.getTv_title().setText("科室收件箱");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	// //解析数据
	private void parseDoWorkData(String responseXMLStr)
			throws XmlPullParserException, IOException {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(new StringReader(responseXMLStr));
		int eventType = xmlPullParser.getEventType();
		DoWorkEntity doWork = null;

		// A field tag can only be filled after a 数据要素 start tag has created doWork, so the field
		// elements must appear inside a 数据要素 element. Each entity is added to the list at the
		// matching end tag.
		while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String nodeName = xmlPullParser.getName();
                    System.out.println(nodeName);
                    if (nodeName != null) {
                        // endsWith also matches tag names that carry a prefix before 数据要素 or 标题,
                        // while the other tags must match exactly.
                        if (nodeName.endsWith("数据要素")) {
                            // 新建一个对象
                            doWork = new DoWorkEntity();

                        } else if (nodeName.endsWith("标题")) {
                            doWork.setTitle(xmlPullParser.nextText());

                        } else if (nodeName.equals("是否已读")) {
                            doWork.setStatus(xmlPullParser.nextText());
                        } else if (nodeName.equals("发送时间")) {
                            doWork.setTime(xmlPullParser.nextText());
                        } else if (nodeName.equals("标识")) {
                            doWork.setIdentification(xmlPullParser.nextText());
                        } else if (nodeName.equals("条数")) {
                            // The text of 条数 must be a decimal integer.
                            totalCount = Integer.parseInt(xmlPullParser.nextText());
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if (xmlPullParser.getName().equals("数据要素")) {
                        doWorkList.add(doWork);

                    }
                    break;

            }
            // nextText leaves the parser on the end tag of the field, and next moves past it to
            // the following event.
            eventType = xmlPullParser.next();
        }

	}

	/**
	 * Holds the total count from the last response that contained 条数; a response without that tag
	 * keeps the previous value.
	 */
	private int totalCount;

	// adapter
	class DoWorkListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);

		}

		/***
		 * 获取item的数量
		 */
		@Override
		public int getCount() {
			// getItem and getItemId return placeholders, so the click handler reads entries from
			// doWorkList directly by index.
			return doWorkList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * 每一个item的样式
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows reuse the views found earlier, which are stored in a ViewHolder
			// attached as the row's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_in_box_item, null);
				holder.tvTilte = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				holder.imageStatus = (ImageView) convertView
						.findViewById(R.id.ivOutBox);
				holder.rlayout = (RelativeLayout) convertView
						.findViewById(R.id.rlayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final DoWorkEntity doWork = doWorkList.get(position);
			// For a null entry the row is returned unchanged, so a recycled row keeps the content
			// it showed before.
			if (doWork != null) {
				holder.tvTilte.setText(doWork.getTitle());
				holder.tvContent.setText(doWork.getTime());
				holder.imageStatus.setVisibility(View.VISIBLE);
				// The status text must be numeric. A value of 0 gets the wei_mail icon, a black1
				// title and a gred background; any other number gets the yifa_mail icon, a
				// doWork_tv title and a white background.
				if (Integer.parseInt(doWork.getStatus()) == 0) {
					holder.imageStatus
							.setBackgroundResource(R.drawable.wei_mail);
					holder.tvTilte.setTextColor(getResources().getColor(
							R.color.black1));
					holder.rlayout.setBackgroundColor(getResources().getColor(
							R.color.gred));

				} else {
					holder.imageStatus
							.setBackgroundResource(R.drawable.yifa_mail);
					holder.tvTilte.setTextColor(getResources().getColor(
							R.color.doWork_tv));
					holder.rlayout.setBackgroundColor(getResources().getColor(
							R.color.white));

				}
			}

			return convertView;
		}

		/**
		 * 控件的封装
		 */
		private class ViewHolder {
			public TextView tvTilte;
			public TextView tvContent;
			public ImageView imageStatus;
			public RelativeLayout rlayout;

		}
	}

}
