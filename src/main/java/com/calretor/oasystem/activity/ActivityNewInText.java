/*
 * Lists incoming documents one page at a time in a pull-to-refresh list and opens the detail
 * screen for a tapped row. initData queues a DoWork message, and onMsg requests the current page.
 * Then, on the UI thread, it clears the list for page 1, parses the XML reply into DoWorkEntity
 * records appended to doWorkList, and fires mHandler to hide the progress dialog, end the refresh
 * and redraw. Pulling down resets currentPage to 1 and pulling up advances it, and each re-runs
 * initData. The adapter reads doWorkList directly, so it stays in step only through
 * notifyDataSetChanged.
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
 * @abstract 新收文
 */
public class ActivityNewInText extends ActivityBase implements NetgCallback {
	private ArrayList<DoWorkEntity> doWorkList;
	private NavigationLayout navigationLayout;
	private PullToRefreshListView lvNewIn;
	private MediatorUser mediatorUser;
	/**
	 * Total number of records reported by the reply's count element, not the number loaded; it is
	 * shown in the title.
	 */
	private int totalCount;
	private BaseAdapter mAdapter;

	private OAUserInfoManager userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is inflated before the base onCreate runs, so lookups made during base setup
		// find these views.
		setContentView(R.layout.do_work_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
		doWorkList = new ArrayList<>();
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvNewIn = (PullToRefreshListView) findViewById(R.id.lvDowork);

		imageHome = (ImageView) findViewById(R.id.btnHome);
		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);

		mAdapter = new DoWorkListAdapter(this);
		lvNewIn.setAdapter(mAdapter);

		// Shown here for the first load and hidden in mHandler after every reply, including failed
		// ones.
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
		case DoWork:
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("userId", userInfo.getUserName());
			// Whatever page the refresh listener last set; page 1 replaces the list, and any later
			// page appends to it.
			map.put("page", currentPage.toString());

			Object object = mediatorUser.doWork(
					"http://203.0.113.40:8080/AndroidOA/jh/exchgeneral", "inPage", map);

			// Captured as a final String so the UI-thread runnable can use it; a null reply leaves
			// the list unchanged apart from the page-1 clear.
			final String xml = object == null ? null : object.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Clearing and parsing both run inside this UI-thread runnable, so they never overlap
			// with the adapter reading doWorkList.
			if (currentPage == 1) {
				doWorkList.clear();
			}

			try {
				if (xml != null) {
					parseDoWorkData(xml);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// dispatchMessage calls handleMessage directly on this thread instead of queueing
				// it, and the finally block makes it run after a parse error too.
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

		lvNewIn.setOnRefreshListener(mOnRefreshListener);
		lvNewIn.getRefreshableView().setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setVisibility(View.GONE);
		navigationLayout.getTv_title().setText("最新收文");
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			lvNewIn.onRefreshComplete();
			// With an empty list the title keeps its previous text.
			if (doWorkList.size() > 0) {
				navigationLayout.getTv_title().setText(
						"最新收文(" + totalCount + ")");
			}
			mAdapter.notifyDataSetChanged();
		};
	};

	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			currentPage = 1;
			initData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			currentPage++;
			initData();
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list's positions count one row before the data, so one is subtracted to index
			// into doWorkList.
			DoWorkEntity entity = doWorkList.get(position - 1);
			Intent intent = new Intent(ActivityNewInText.this,
					ActivityNewInTextDetail.class);
			intent.putExtra("identification", entity.getIdentification());
			startActivity(intent);
			ActivityNewInText.this.overridePendingTransition(
					R.anim.push_top_out, R.anim.push_top_in);
		}
	};

	/**
	 * Builds one entity per record element: its start tag creates a new DoWorkEntity, the title,
	 * time and identification children fill it, and its end tag appends it. The count element may
	 * appear anywhere and sets totalCount. Example: a reply with a count of 42 and two records
	 * adds two entities and sets totalCount to 42.
	 */
	private void parseDoWorkData(String xml) throws XmlPullParserException,
			IOException {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));

		int eventType = parser.getEventType();
		DoWorkEntity entity = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				System.out.println(name);
				if (name != null) {
					// Record and title tags are matched by suffix, and the other tags by exact
					// name.
					if (name.endsWith("数据要素")) {
						entity = new DoWorkEntity();
					} else if (name.endsWith("标题")) {
						entity.setTitle(parser.nextText());
					} else if (name.equals("时间")) {
						entity.setTime(parser.nextText());
					} else if (name.equals("标识")) {
						entity.setIdentification(parser.nextText().toString());
					} else if (name.equals("条数")) {
						totalCount = Integer.parseInt(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("数据要素")) {
					doWorkList.add(entity);
				}
				break;
			}
			// nextText has already moved the parser onto the end tag of the element it read, so
			// next continues after that tag.
			eventType = parser.next();
		}
	}

	// 自定义适配器
	class DoWorkListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// Reads the activity's list directly, so the count changes as soon as onMsg changes
			// the list.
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
			// Inflates a row only when no recycled view is passed in; recycled rows reuse the
			// holder stored in their tag and skip the lookups.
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

			DoWorkEntity entity = doWorkList.get(position);
			if (entity != null) {
				holder.tvTilte.setText(entity.getTitle());
				holder.tvContent.setText(entity.getTime());
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView tvTilte, tvContent;
		}
	}
}
