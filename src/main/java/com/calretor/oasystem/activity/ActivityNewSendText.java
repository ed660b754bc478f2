/*
 * Shows a refreshable, paged list of documents fetched from a remote service, where each tapped
 * entry opens a detail screen. initData submits a DoWork message to the network processor, and
 * onMsg handles that message by requesting the current page. It then parses the XML reply into
 * doWorkList on the UI thread. Every outcome goes through mHandler, which hides the loading
 * dialog, ends the pull-to-refresh state, updates the title count and redraws the adapter. The
 * pull listener sets currentPage before calling initData again; page 1 replaces the list and later
 * pages append to it.
 */
package com.calretor.oasystem.activity;

import android.content.Context;
import android.content.Intent;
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

public class ActivityNewSendText extends ActivityBase implements NetgCallback {

	private ArrayList<DoWorkEntity> doWorkList;
	private OAUserInfoManager userInfo;
	private NavigationLayout navigationLayout;
	private PullToRefreshListView lvNewSendText;
	private MediatorUser mediatorUser;
	private DoWorkListAdapter mAdapter;
	/**
	 * Set from the reply's "条数" element and shown in the title only while doWorkList is non-empty.
	 */
	private int totalCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place for anything the base
		// class runs during creation.
		setContentView(R.layout.do_work_layout);
		super.onCreate(savedInstanceState);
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
		lvNewSendText = (PullToRefreshListView) findViewById(R.id.lvDowork);
		imageHome = (ImageView) findViewById(R.id.btnHome);
		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);
		mAdapter = new DoWorkListAdapter(ActivityNewSendText.this);
		lvNewSendText.setAdapter(mAdapter);

		// This dialog stays up until mHandler runs, which happens on success, on a null reply and
		// on a parse error.
		CustomProgressDialog
				.showProgressDialog(ActivityNewSendText.this, "正在加载...");
	}

	@Override
	protected void initData() {
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, this));
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case DoWork:
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("userId", userInfo.getUserName());
			// currentPage is kept by the pull listener: reset to 1 on pull-down and incremented on
			// pull-up.
			map.put("page", currentPage.toString());
			Object object = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchgeneral", "dipatchPage", map);

			// When there is no reply, the list is left unchanged, but the handler still clears the
			// dialog and the refresh spinner.
			if (object == null) {
				mHandler.sendEmptyMessage(0);
				break;
			}
			final String xml = object.toString();
			// The list and the adapter are touched only inside this runnable on the UI thread.
			// Because dispatchMessage calls handleMessage directly, the redraw happens right after
			// parsing, in the same runnable.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Only the first page clears the list; for example, after a pull-up to page 3, the new
			// entries are appended after pages 1 and 2.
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

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		imageHome.setOnClickListener(this);
		imageRefersh.setOnClickListener(this);
		imageExit.setOnClickListener(this);
		lvNewSendText.setOnItemClickListener(onItemClickListener);
		lvNewSendText.setOnRefreshListener(mOnRefreshListener);
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setVisibility(View.GONE);
		navigationLayout.getTv_title().setText("最新发文");

	}

	/**
	 * Ignores what the message holds; each call ends the loading state and rebuilds the title from
	 * the current list size and totalCount.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			lvNewSendText.onRefreshComplete();
			if (doWorkList.size() > 0) {
				navigationLayout.getTv_title()
						.setText("最新发文" + "(" + totalCount + ")");
			} else {
				navigationLayout.getTv_title().setText("最新发文");
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * A START_TAG whose name ends with "数据要素" starts a new entity, and later title, time and id
	 * tags fill that entity. Only an END_TAG named exactly "数据要素" adds the entity to doWorkList.
	 * Title tags are matched by suffix, while time, id and count tags must match exactly.
	 */
	private void parseDoWorkData(String xml) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(new StringReader(xml));
		int eventType = xmlPullParser.getEventType();
		DoWorkEntity doWorkEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = xmlPullParser.getName();
				System.out.println(name);
				if (name != null) {
					if (name.endsWith("数据要素")) {
						doWorkEntity = new DoWorkEntity();
					} else if (name.endsWith("标题")) {
						doWorkEntity.setTitle(xmlPullParser.nextText());
					} else if (name.equals("时间")) {
						doWorkEntity.setTime(xmlPullParser.nextText());
					} else if (name.equals("标识")) {
						doWorkEntity.setIdentification(xmlPullParser
								.nextText());
					} else if (name.equals("条数")) {
						// Overwritten by each "条数" tag in the reply, so the last one wins.
						totalCount = Integer.parseInt(xmlPullParser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (xmlPullParser.getName().equals("数据要素")) {
					doWorkList.add(doWorkEntity);
				}
				break;
			}
			// nextText() has already moved the parser to the matching end tag, so this step goes
			// past it and does not revisit the value.
			eventType = xmlPullParser.next();
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the pull-to-refresh header takes position 0
			DoWorkEntity doWorkEntity = doWorkList.get(position - 1);
			if (doWorkEntity != null) {
				Intent intent = new Intent(ActivityNewSendText.this,
						ActivityNewSendTextDetail.class);
				// The detail screen receives only the entry's identification under
				// IntentNameManger.fileId.
				intent
				.putExtra(IntentNameManger.fileId, doWorkEntity.getIdentification());
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			}
		}
	};

	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Going back to page 1 makes onMsg clear the list before parsing, so a pull-down
			// replaces the data instead of appending to it.
			currentPage = 1;
			initData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			currentPage++;
			initData();
		}
	};

	/**
	 * Reads doWorkList directly, so notifyDataSetChanged is enough to show a newly parsed page.
	 */
	class DoWorkListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused: a new row is inflated and its TextViews are cached in a ViewHolder
			// tag, and recycled rows reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
				holder.tvTilte = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DoWorkEntity doWorkEntity = doWorkList.get(position);
			if (doWorkEntity != null) {
				holder.tvTilte.setText(doWorkEntity.getTitle());
				// The second line of each row shows the entry's time, not a body text.
				holder.tvContent.setText(doWorkEntity.getTime());
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView tvTilte, tvContent;
		}
	}
}
