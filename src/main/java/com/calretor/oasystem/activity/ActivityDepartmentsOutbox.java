/*
 * Shows a paged list of mail entries fetched as XML from a server, lets the user refresh or page
 * through it, and opens a detail screen or a compose screen. A load starts in initData, which
 * queues a Msg on NetworkProcessor and returns at once. onMsg then makes the request through
 * MediatorUser and hands the XML to the UI thread with runOnUiThread. There it clears the list for
 * page 1, parses the XML into doWorkList via parseDoWorkData, and dispatches to mHandler, which
 * updates the title and the adapter. doWorkList and totalCount are shared by parsing, the adapter
 * and the item click handler. Pull-to-refresh, the refresh button and a broadcast all use this
 * same load path, setting currentPage first.
 */
package com.calretor.oasystem.activity;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView.OnItemClickListener;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityDepartmentsOutbox extends ActivityBase implements NetgCallback{
	private PullToRefreshListView lvInBox;
	private DoWorkListAdapter mAdapter;
	private ArrayList<DoWorkEntity> doWorkList;
	private NavigationLayout navigationLayout;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;	
	/**
	 * Total reported by the server's count tag, set while parsing and shown in the title. It is
	 * independent of how many pages have been loaded.
	 */
	private int totalCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.do_work_layout);
		super.onCreate(savedInstanceState);
		//注冊廣播
		IntentFilter refershFilter = new IntentFilter();
		// Lets another component make this list reload from page 1 by sending the refreshData
		// action. The receiver is unregistered in onDestroy to match this registration.
		refershFilter.addAction(IntentNameManger.refershData);
		registerReceiver(broadcastReceiver, refershFilter);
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
		userInfo = OAUserInfoManager.getInstance(ActivityDepartmentsOutbox.this);
		doWorkList = new ArrayList<DoWorkEntity>();
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvInBox = (PullToRefreshListView)findViewById(R.id.lvDowork);
		imageHome = (ImageView) findViewById(R.id.btnHome);
		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);
		mAdapter = new DoWorkListAdapter(this);
		lvInBox.setAdapter(mAdapter);
		// mHandler hides this dialog after the first load finishes, whether parsing succeeded or
		// failed.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");	
	}

	@Override
	protected void initData() {
		// Only queues the request, and the result arrives later in onMsg. Callers therefore set
		// currentPage before calling this.
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.OutboxPage, this));
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case OutboxPage:{
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("userId", userInfo.getUserName());
			// currentPage is sent as the page number, so after one pull-up from page 1 the server
			// is asked for page 2.
			map.put("page", currentPage.toString());
			Object object = mediatorUser.doWork("http://172.21.153.40:8080/AndroidOA/jh/exchksmail", "mailPage", map);
			final String xml = object.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Page 1 replaces the list and any later page is appended. For example, 10 entries on
			// page 1 plus 10 parsed from page 2 gives 20 rows.
			if (currentPage.intValue() == 1) {
				doWorkList.clear();
			}
			try {
				parseDoWorkData(xml);
				// dispatchMessage runs handleMessage immediately on this thread instead of queuing
				// it. Every branch dispatches, so the dialog and the refresh indicator are cleared
				// even when parsing throws.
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
			break;}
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
		lvInBox.setOnRefreshListener(mOnRefreshListener);
		lvInBox.setOnItemClickListener(onItemClickListener);
		navigationLayout.getBtn_right().setOnClickListener(this);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			lvInBox.onRefreshComplete();
			// The count is shown only when at least one entry is present; otherwise the title
			// keeps the text from setNav.
			if (doWorkList.size()>0) {
				navigationLayout.getTv_title().setText("科室发件箱"+"("+totalCount+")");
			}
			mAdapter.notifyDataSetChanged();
		}
		
	};
	
	private OnRefreshListener2<ListView> mOnRefreshListener = new OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> aRefreshView) {
			// Pulling down restarts at page 1, so onMsg clears the list before parsing.
			currentPage = 1;
			initData();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pulling up requests the next page, whose entries are appended to those already
			// shown.
			currentPage++;
			initData();
		}
	};
	
	OnItemClickListener onItemClickListener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the pull-to-refresh header occupies position 0
			DoWorkEntity doWorkEntity = doWorkList.get(position-1);
			if (doWorkEntity!=null) {
				Intent intent = new Intent(ActivityDepartmentsOutbox.this, ActivityDepartmentsOutboxDetail.class);
				// Position 0 is the header, so the row at position 3 maps to doWorkList index 2.
				// That same index is passed to the detail screen, which is started with request
				// code 10001.
				intent.putExtra(IntentNameManger.fileId,  doWorkEntity.getIdentification());
				intent.putExtra("index", position - 1);
				startActivityForResult(intent, 10001);
				overridePendingTransition(R.anim.push_top_out,R.anim.push_top_in);
			}
		}
		
	};
	

	class DoWorkListAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		
		public DoWorkListAdapter(Context c){
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// The row count follows doWorkList directly, so notifyDataSetChanged in mHandler is
			// what makes parsed entries appear.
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
			ViewHolder viewHolder;
			// A new row view is inflated only when none is offered for recycling. The ViewHolder
			// kept in its tag avoids repeated findViewById calls.
			if (convertView==null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_in_box_item, null);
				viewHolder.tvTilte = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				viewHolder.imageStatus = (ImageView) convertView.findViewById(R.id.ivOutBox);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rows read doWorkList by position. The status icon always uses the same drawable,
			// whatever the entry's status text.
			DoWorkEntity doWorkEntity = doWorkList.get(position);
			if (doWorkEntity!=null) {
				viewHolder.tvTilte.setText(doWorkEntity.getTitle());
				// The second text line shows the entry's send time.
				viewHolder.tvContent.setText(doWorkEntity.getTime());
				viewHolder.imageStatus.setVisibility(View.VISIBLE);
				viewHolder.imageStatus.setBackgroundResource(R.drawable.outbox);
			}
			return convertView;
		}
		
		private class ViewHolder{
			public TextView tvTilte;
			public TextView tvContent;
			public ImageView imageStatus;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("科室发件箱");
		navigationLayout.getBtn_right().setText("添加");
	}
	
	/**
	 * Walks the XML events in a single pass. A record start tag creates a new entity, and field
	 * tags fill the current one through nextText, which reads the element's text and moves to its
	 * end tag.
	 */
	private void parseDoWorkData(String xmlString) throws XmlPullParserException, IOException {
		XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		// 设置要解析的XML
		parser.setInput(new StringReader(xmlString));
		int event = parser.getEventType();
		DoWorkEntity doWorkEntity = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				System.out.println(tagName);
				if (tagName!=null) {
					// Record starts and titles are matched with endsWith, so any tag name ending
					// in those words matches. The remaining fields require an exact name.
					if (tagName.endsWith("数据要素")) {
						doWorkEntity = new DoWorkEntity();
					}else if(tagName.endsWith("标题")) {
						doWorkEntity.setTitle(parser.nextText());
					}else if (tagName.equals("是否已读")) {
						doWorkEntity.setStatus(parser.nextText());
					}else if(tagName.equals("发送时间")) {
						doWorkEntity.setTime(parser.nextText());
					}else if(tagName.equals("标识")) {
						doWorkEntity.setIdentification(parser.nextText());
					}else if(tagName.equals("条数")) {
						// The count tag updates totalCount only and is not tied to any entity.
						totalCount = Integer.parseInt(parser.nextText());
					}
				}
				break;

			case XmlPullParser.END_TAG:
				// An entity is added only when its record's end tag is reached, after all of its
				// fields have been read.
				if (parser.getName().equals("数据要素")) {
					doWorkList.add(doWorkEntity);
				}
				break;
			}
			event = parser.next();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Home and the left navigation button both close this screen with the same exit animation.
		case R.id.btnHome:
			this.finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		case R.id.btnRefersh:
			// Resets to page 1 and shows the dialog again, because mHandler will hide it when the
			// reload completes.
			currentPage = 1;
			CustomProgressDialog.showProgressDialog(ActivityDepartmentsOutbox.this, "正在加载...");
			initData();
			break;
		case R.id.btnExit:
			exitApp();
			break;
		case R.id.btn_left:
			this.finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		case R.id.btn_right:
			// Records the departments type on the shared Application object before opening
			// ActivityReplyEmail.
			OASystemAppliction appliction = (OASystemAppliction) getApplication();
			appliction.type = IntentNameManger.departments;
			Intent intent = new Intent(ActivityDepartmentsOutbox.this, ActivityReplyEmail.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		default:
			break;
		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A received refreshData broadcast reloads from page 1, replacing the current list.
			currentPage = 1;
			initData();
		}};

}
