/*
 * Paged list of department notices with pull-to-refresh. initData queues a DoWork Msg on
 * NetworkProcessor, and onMsg fetches page currentPage through MediatorUser. The XML reply is
 * parsed on the UI thread into doWorkList, and mHandler then updates the title count, stops the
 * refresh animation and redraws the list. Pulling down reloads from page 1 and replaces the list,
 * while pulling up asks for the next page and appends it. Tapping a row opens ActivityNoticeDetail
 * with that notice's identifier, and the right navigation button opens ActivityCreateDepartment.
 */
package com.calretor.oasystem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class ActivityDepartment extends ActivityBase implements NetgCallback {
	private NavigationLayout navigationLayout;
	private PullToRefreshListView lvNotice;
	private MediatorUser mediatorUser;
	private ArrayList<DoWorkEntity> doWorkList;
	private OAUserInfoManager userInfo; // 用户信息管理者
	private DoWorkListAdapter mAdapter;

	/**
	 * Holds the total number of notices from the most recent reply's 条数 element, not the number
	 * loaded so far.
	 */
	private int totalCount;

	/**
	 * It is invoked through dispatchMessage, which runs handleMessage at once on the calling
	 * thread, here the UI thread, rather than queueing the message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			lvNotice.onRefreshComplete();
			// The count is only shown once at least one notice has loaded; otherwise the title
			// stays as set in setNav.
			if (doWorkList.size() > 0) {
				navigationLayout.getTv_title().setText(
						"部门通知(" + totalCount + ")");
				// 标题中显示通知总数
			}
			mAdapter.notifyDataSetChanged();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
		// The dialog opened here stays up until the first reply reaches mHandler.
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
			// Sends the user name as userId along with the page number, so each request returns
			// one page of notices.
			Map<String, String> param = new LinkedHashMap<String, String>();
			param.put("userId", userInfo.getUserName());
			param.put("page", currentPage.toString());
			// 分页获取数据
			Object obj = mediatorUser.doWork("http://172.21.153.40:8080/AndroidOA/jh/exchgeneral",
					"depelectronicsPage", param);
			// The reply is turned into a final String so the Runnable can use it on the UI thread.
			final String xml = obj == null ? null : obj.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Only a successful page-1 fetch clears the list, so a failed refresh keeps the old
			// rows and later pages are added after earlier ones.
			if (currentPage == 1 && xml != null) {
				doWorkList.clear();
			}
			try {
				if (xml != null) {
					parseDoWorkData(xml);
				}
				// mHandler runs whether or not parsing succeeded, so the progress dialog and
				// refresh animation always stop.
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
		lvNotice.setOnRefreshListener(mOnRefreshListener);
		lvNotice.setOnItemClickListener(onItemClickListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The pull-to-refresh list puts a header row at position 0, so the notice at
			// doWorkList index n is at position n + 1.
			DoWorkEntity notiteEntity = doWorkList.get(position - 1);
			if (notiteEntity != null) {
				Intent intent = new Intent(ActivityDepartment.this,
						ActivityNoticeDetail.class);
				intent.putExtra("fileId", notiteEntity.getIdentification());
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_out,
						R.anim.push_top_in);
			}
		}

	};

	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// Page 1 makes onMsg clear the list before parsing, which replaces the contents.
			currentPage = 1;
			initData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// For example, when page 2 is showing, this asks for page 3, and its notices are added
			// to the end of doWorkList.
			currentPage++;
			initData();
		}

	};

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("部门通知");
		navigationLayout.getBtn_right().setText("新建");
		navigationLayout.getBtn_right().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActivityDepartment.this,
								ActivityCreateDepartment.class);
						// The type extra tells the creation screen that it is making a department
						// notice.
						intent.putExtra(IntentNameManger.type, IntentNameManger.departments);
						startActivity(intent);
						overridePendingTransition(R.anim.push_top_out,
								R.anim.push_top_in);

					}
				});

	}

	/**
	 * Adapter
	 */
	class DoWorkListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// The adapter reads doWorkList directly, so any change to that list needs
			// notifyDataSetChanged, which mHandler calls.
			return doWorkList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are never looked up through the adapter; item clicks read doWorkList
			// themselves.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById only runs
			// when a row is first inflated.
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
				holder.tvContent.setText(doWorkEntity.getTime());
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView tvTilte; // 标题
			public TextView tvContent; // 内容
		}
	}

	/**
	 * 解析部门通知数据
	 * 
	 * @param stringResult
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseDoWorkData(String stringResult)
			throws XmlPullParserException, IOException {
		// Builds one DoWorkEntity for each 数据要素 element. For example, 数据要素 holding 标题 A, 接收时间 T
		// and 标识 7 adds an entity with title A, time T and identifier 7.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = factory.newPullParser();
		pullParser.setInput(new StringReader(stringResult));
		int eventCode = pullParser.getEventType();
		DoWorkEntity doWorkEntity = null;
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_TAG:
				String name = pullParser.getName();
				System.out.println(name);
				if (null != name) {
					// The opening tag starts a new record, and the fields that follow are written
					// into it until the matching end tag.
					if (name.endsWith("数据要素")) {
						doWorkEntity = new DoWorkEntity();
					} else if (name.endsWith("标题")) {
						doWorkEntity.setTitle(pullParser.nextText());
					} else if (name.equals("接收时间")) {
						doWorkEntity.setTime(pullParser.nextText());
					} else if (name.equals("标识")) {
						// 设定ID识别标志
						doWorkEntity.setIdentification(pullParser.nextText());
					} else if (name.equals("条数")) {
						// 条数 is parsed as an int for the total shown in the title.
						totalCount = Integer.parseInt(pullParser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				// The entity is added only when its closing tag is reached, after all of its
				// fields have been set.
				if (pullParser.getName().equals("数据要素")) {
					// 将记录添加到容器中
					doWorkList.add(doWorkEntity);
				}
				break;
			default:
				break;
			}
			eventCode = pullParser.next();
		}
	}
}
