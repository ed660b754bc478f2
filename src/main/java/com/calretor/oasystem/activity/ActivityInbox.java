/*
 * Shows the signed-in user's inbox as a paged pull-to-refresh list, built from XML that the server
 * returns. initData submits a DoWork message to NetworkProcessor, and onMsg sends the request for
 * the current page. The response is handed to the UI thread, where parseDoWorkData fills the
 * shared doWorkList and mHandler refreshes the title and adapter. Pull-down, the refresh broadcast
 * and pull-up all change the inherited currentPage before fetching; page 1 replaces the list and
 * later pages append to it. Tapping a row opens the detail screen, and the returned index marks
 * that entry read.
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

public class ActivityInbox extends ActivityBase implements NetgCallback {

	/**
	 * Sends the mail-page request in onMsg and returns the raw response object, or null when
	 * nothing came back.
	 */
	private MediatorUser mediatorUser;
	/**收件箱列表**/
	private ArrayList<DoWorkEntity> doWorkList;
	/**公用头部标题布局**/
	private NavigationLayout navigationLayout;
	/**适配器**/
	private DoWorkListAdapter mAdapter;
	/**用户信息管理类**/
	private OAUserInfoManager userInfo;
	/**
	 * Taken from the "条数" element of the response; it is a server-side total, not the size of
	 * doWorkList.
	 */
	private int totalCount;
	/**收件箱列表**/
	private PullToRefreshListView lvInBox;
	/**
	 * Runs after every fetch attempt, whether it succeeded, failed to parse or returned null, so
	 * the progress dialog and the refresh animation always end. The count is only written into the
	 * title when the list is non-empty; an empty result keeps the plain title set in setNav.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			lvInBox.onRefreshComplete();
			if (doWorkList.size()>0) {
				navigationLayout.getTv_title().setText("收件箱("+totalCount+")");
			}
			mAdapter.notifyDataSetChanged();
		};
	};
	/**刷新数据广播**/
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resets to the first page so the refetched data replaces the list instead of being
			// appended.
			currentPage = 1;
			initData();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.do_work_layout);
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentNameManger.refershData);
		registerReceiver(broadcastReceiver, filter);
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
		// Pairs with the registration in onCreate; the receiver must not outlive the activity.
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
		// Hidden again by mHandler once the first fetch finishes.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
	}
	@Override
	protected void initData() {
		// The reply comes back through onMsg with CoreMsg.DoWork.
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, this));
	}
	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
			case DoWork:
				Map<String, String> map = new LinkedHashMap<String, String>();
				// The user name is sent as userId and the page number is sent as text;
				// LinkedHashMap keeps the parameters in insertion order.
				map.put("userId", userInfo.getUserName());
				map.put("page",currentPage.toString());
				Object object = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchmail","mailPage", map);
				// With no response the list is left as it was, but the handler still resets the
				// loading UI.
				if (object == null) {
					mHandler.sendEmptyMessage(0);
					break;
				}
				final String xml = object.toString();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				// Only page 1 clears the list. For example, after a pull-down sets the page to 1,
				// the old entries are dropped; after a pull-up sets it to 2, the new entries are
				// added after the existing ones.
				if (currentPage==1) {
					doWorkList.clear();
				}
				try {
					parseDoWorkData(xml);
				} catch (XmlPullParserException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();} finally {
					// dispatchMessage calls handleMessage directly on this UI thread rather than
					// queueing it.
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
		lvInBox.setOnRefreshListener(mOnRefreshListener);
		lvInBox.setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setVisibility(View.GONE);
		navigationLayout.getTv_title().setText("收件箱");
	}	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==10001) {
			// This is the list index that the click listener put in the Intent and the detail
			// screen returned; -1 means none came back.
			int index = data.getIntExtra("index", -1);
			if (index!=-1) {
				// Any status other than "0" is drawn as read by getView, so "1" switches the row's
				// icon and colours.
				doWorkList.get(index).setStatus("1");
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	 /**
	* 解析邮件数据
	* @param xml
	* @throws XmlPullParserException
	* @throws IOException
	*/
	private void parseDoWorkData(String xml) throws XmlPullParserException,IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		DoWorkEntity doWork = null;
		// Fields are filled by streaming events. A "数据要素" start tag creates a new entity, the tags
		// that follow set its fields, and the matching end tag appends it. Title tags match by
		// suffix, while the other fields need exact names. "条数" sets totalCount whether or not an
		// entity is open.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					System.out.println(tagName);
					if (tagName != null) {
						if (tagName.endsWith("数据要素")) {
							doWork = new DoWorkEntity();
						} else if (tagName.endsWith("标题")) {
							doWork.setTitle(parser.nextText());
						} else if (tagName.equals("是否已读")) {
							doWork.setStatus(parser.nextText());
						} else if (tagName.equals("发送时间")) {
							doWork.setTime(parser.nextText());
						}else if (tagName.equals("标识")) {
							doWork.setIdentification(parser.nextText());
						}else if (tagName.equals("条数")) {
							totalCount = Integer.parseInt(parser.nextText());
						}
					}
				break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("数据要素")) {
						doWorkList.add(doWork);
					}
				break;
			}
			eventType = parser.next();
		}
	}
	/**
	* 收件箱列表适配器
	*/
	class DoWorkListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}
		/**
		 * @see android.widget.ListAdapter#getCount()
		 */
			@Override
		public int getCount() {
			// Reads the same list that the parser fills, so notifyDataSetChanged is enough to show
			// new pages.
			return doWorkList.size();
		}
		/**
		 * @see android.widget.ListAdapter#getItem(int)
		 */
			@Override
		public Object getItem(int position) {
			return null;
		}
		/**
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
			@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * 装载布局文件
		 */
			@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row view is inflated only when there is no recycled view; its child views are
			// cached in a ViewHolder tag so reused rows skip the findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_in_box_item, null);
				viewHolder.tvTilte = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				viewHolder.imageStatus =(ImageView) convertView.findViewById(R.id.ivOutBox);
				viewHolder.rlayout = (RelativeLayout) convertView.findViewById(R.id.rlayout);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			DoWorkEntity doWork = doWorkList.get(position);
			if (doWork!=null) {
				viewHolder.tvTilte.setText(doWork.getTitle());
				viewHolder.tvContent.setText(doWork.getTime());
				viewHolder.imageStatus.setVisibility(View.VISIBLE);
				// Status "0" gives the unread icon, black text and the gred background; every
				// other numeric status gives the read styling.
				if (Integer.parseInt(doWork.getStatus())==0) {
					viewHolder.imageStatus.setBackgroundResource(R.drawable.wei_mail);
					viewHolder.tvContent.setTextColor(getResources().getColor(android.R.color.black));
					viewHolder.rlayout.setBackgroundColor(getResources().getColor(R.color.gred));
				}else {
					viewHolder.imageStatus.setBackgroundResource(R.drawable.yifa_mail);
					viewHolder.tvContent.setTextColor(getResources().getColor(R.color.doWork_tv));
					viewHolder.rlayout.setBackgroundColor(getResources().getColor(R.color.white));
				}
			}
			return convertView;
		}
	
		private class ViewHolder {
			public TextView tvTilte;
		    public TextView tvContent;
		    public ImageView imageStatus;
		    public RelativeLayout rlayout ;
		}
	}
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		/**
		 * 刷新
		 * 
		 * @param refreshView
		 */
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			currentPage = 1;//每次刷新页码都为1
			initData();
		}
		/**
		 * 加载更多
		 */
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Asks for the next page; because the page is no longer 1, onMsg appends the result to
			// the list.
			currentPage += 1;
			initData();
		}
	};
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent,
				View view, int position, long id) {
			
			// The clicked position is treated as one past the list index, so position 1 maps to
			// doWorkList entry 0.
			DoWorkEntity doWorkEnrty = doWorkList.get(position-1);
			if (doWorkEnrty!=null) {
				Intent intent = new Intent(ActivityInbox.this,ActivityInboxDetail.class);
				intent.putExtra(IntentNameManger.fileId, doWorkEnrty.getIdentification());
				// Returned by the detail screen so that onActivityResult can mark the same entry
				// read.
				intent.putExtra("index", position-1);
				// The request code 10001 is the one that onActivityResult checks.
				startActivityForResult(intent, 10001);
				overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			}
		}			
	};
}
