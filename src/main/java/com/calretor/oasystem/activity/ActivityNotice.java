/*
 * Shows a paged, pull-to-refresh list of electronic notices. initData queues a DoWork message on
 * the network processor, and onMsg handles it: it posts the user name and current page, then
 * parses the XML reply into doWorkList on the UI thread. mHandler then closes the progress dialog,
 * ends the refresh and redraws the adapter. Page 1 replaces the list and later pages append to it.
 * Tapping a row opens its detail screen by identifier, and the right navigation button opens the
 * creation screen in notice mode.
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

import com.calretor.oasystem.OASystemAppliction;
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
 * 功能描述：电子公告列表
 * 
 */
public class ActivityNotice extends ActivityBase implements NetgCallback {
	private PullToRefreshListView lvNotice;
	private DoWorkListAdapter mAdapter;
	/**
	 * Total notice count read from the reply's 条数 element; it is shown in the title, not the
	 * number of rows loaded.
	 */
	private int totalCount;
	private ArrayList<DoWorkEntity> doWorkList;
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;// 配置信息
	private NavigationLayout navigationLayout;
	/**
	 * Built as a field of the activity, so it is bound to the thread creating the activity; every
	 * load, failed or not, must reach it to clear the dialog and the refresh spinner.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
            CustomProgressDialog.hideProgressDialog();
			lvNotice.onRefreshComplete();
			// The count is only put in the title once at least one row exists; an empty result
			// keeps the plain title set in setNav.
			if (doWorkList.size() > 0) {
				navigationLayout.getTv_title().setText(
						"电子公告(" + totalCount + ")");
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Layout is set before the base onCreate, so any view lookup made during that call finds
		// these views.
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

		lvNotice = (PullToRefreshListView) findViewById(R.id.lvDowork);
		imageHome = (ImageView) findViewById(R.id.btnHome);
		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);
		mAdapter = new DoWorkListAdapter(this);
		lvNotice.setAdapter(mAdapter);
		// The dialog stays up until mHandler runs after the first load.
		CustomProgressDialog.showProgressDialog(this, "正在加载");
		
	}

	@Override
	protected void initData() {
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, this));

	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		// 获取电子公告
		case DoWork: {

			// Insertion order is kept, so userId is always sent before page.
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("userId", userInfo.getUserName());
			map.put("page", currentPage.toString());

			Object result = mediatorUser.doWork(
					"http://203.0.113.40:8080/AndroidOA/jh/exchgeneral",
					"electronicsPage", map);
			// No reply still goes through the handler, so the dialog and refresh state are cleared
			// even though the list is unchanged.
			if (result == null) {
				mHandler.sendEmptyMessage(0);
				break;
			}
			final String xml = result.toString();
			// The list is cleared and filled on the UI thread, because the adapter reads
			// doWorkList there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Pull-down sets page 1 and wipes the list; pull-up moves to page 2, 3 and so on, and
			// the parsed rows are added after the existing ones.
			if (currentPage == 1) {
				doWorkList.clear();
			}

			try {
				parseDoWorkData(xml);
				// dispatchMessage calls handleMessage at once on this UI thread rather than
				// queueing it.
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			} catch (IOException e) {
				e.printStackTrace();
			}
				}
			});

		}

			break;

		default:
			break;
		}

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions from the pull-to-refresh list count its header row, so position 1 maps to
			// doWorkList index 0.
			DoWorkEntity doWorkEntity = doWorkList.get(position - 1);
			if (doWorkEntity != null) {
				Intent intent = new Intent(ActivityNotice.this,
						ActivityNoticeDetail.class);
				intent.putExtra("fileId", doWorkEntity.getIdentification());
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_out,
						R.anim.push_top_in);
			}
		}

	};
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Resets paging so the next reply replaces the list instead of appending to it.
			currentPage = 1;
			initData();

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			currentPage++;
			initData();

		}

	};

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);

		imageHome.setOnClickListener(this);
		imageRefersh.setOnClickListener(this);
		imageExit.setOnClickListener(this);
		lvNotice.setOnRefreshListener(mOnRefreshListener);
		lvNotice.setOnItemClickListener(onItemClickListener);

	}

	@Override
	protected void setNav() {

		navigationLayout.getTv_title().setText("电子公告");
		navigationLayout.getBtn_right().setText("新建");

		navigationLayout.getBtn_right().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The notice mode is stored both on the application object and in the
						// intent extra, so the next screen can read it from either.
						OASystemAppliction appcation = (OASystemAppliction) getApplication();
						appcation.type = IntentNameManger.notice;
						Intent intent = new Intent(ActivityNotice.this,
								ActivityCreateDepartment.class);
						intent.putExtra(IntentNameManger.type, IntentNameManger.notice);
						startActivity(intent);
						overridePendingTransition(R.anim.push_top_out,
								R.anim.push_top_in);
					}
				});
	}

	private void parseDoWorkData(String result) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = factory.newPullParser();
		pullParser.setInput(new StringReader(result));
		int event = pullParser.getEventType();
		DoWorkEntity doworkEntity = null;

		// Example: <数据要素><标题>A</标题><接收时间>T</接收时间><标识>7</标识></数据要素> yields one entity with title A,
		// time T and identifier 7, added when the closing 数据要素 tag is reached.
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = pullParser.getName();
				System.out.println(name);

				if (name != null) {
					// A start tag ending in 数据要素 begins a new record; title tags match by suffix,
					// while time, identifier and count must match exactly.
					if (name.endsWith("数据要素")) {
						doworkEntity = new DoWorkEntity();
					} else if (name.endsWith("标题")) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the next() call below moves past that element.
						doworkEntity.setTitle(pullParser.nextText());

					} else if (name.equals("接收时间")) {
						doworkEntity.setTime(pullParser.nextText());

					} else if (name.equals("标识")) {
						doworkEntity.setIdentification(pullParser.nextText());

					} else if (name.equals("条数")) {
						totalCount = Integer.parseInt(pullParser.nextText());
					}
				}

				break;

			case XmlPullParser.END_TAG:
				String tag = pullParser.getName();
				// Only an exact 数据要素 end tag commits the record built since the matching start
				// tag.
				if (tag.equals("数据要素")) {
					doWorkList.add(doworkEntity);
				}
				break;
			}
			event = pullParser.next();
		}

	}

	class DoWorkListAdapter extends BaseAdapter {

		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		/**
		 * Row count follows doWorkList directly, so notifyDataSetChanged is enough after the list
		 * is changed.
		 */
		public int getCount() {
			return doWorkList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder saved in the tag, so findViewById runs only once
			// per inflated row.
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
				// The second text view shows the notice's receive time.
				holder.tvContent.setText(doWorkEntity.getTime());
			}

			return convertView;
		}

		private Context mContext;
		private LayoutInflater mInflater;

		private class ViewHolder {
			public TextView tvContent, tvTilte;
		}

	}
}
