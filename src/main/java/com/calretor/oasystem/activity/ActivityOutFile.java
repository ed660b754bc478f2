/*
 * Shows the sent documents of the user named by OAUserInfoManager as a paged pull-to-refresh list,
 * with keyword search. Loads are queued as Msg tasks on NetworkProcessor, and onMsg sends the
 * request through MediatorUser. Then, on the UI thread, onMsg clears the list for page 1, parses
 * the XML reply into doWorkList, and lets mHandler stop the spinners, set the count title and
 * refresh the adapter. Pull-down, the refresh broadcast and pull-up change currentPage or
 * searchPage before reloading, and searchMode decides which request pull-up repeats. Tapping a row
 * opens a detail screen chosen by the entry's form value.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.calretor.oasystem.widget.CustomToast;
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
 * 已发文件
 */
public class ActivityOutFile extends ActivityBase implements NetgCallback{
	
	private final String TAG = "ActivityInFile"; 
	
	private PullToRefreshListView lvComingFile;
	private BaseAdapter mDoWorkListAdapter;
	
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	
	/**
	 * Shared by the parser, the adapter and the click listener; the shown loaders change it only
	 * inside runOnUiThread blocks.
	 */
	private ArrayList<DoWorkEntity> doWorkList;
	
	private AlertDialog dialogSearch;
	private EditText etSearch;
	/**
	 * One-based page for search requests; confirming the dialog resets it to 1, and each pull-up
	 * in searchMode raises it by one.
	 */
	private Integer searchPage;
	/**
	 * True after a search is confirmed and false after pull-down; chooses which request pull-up
	 * repeats.
	 */
	private boolean searchMode;
	
	/**
	 * Total taken from the reply's 条数 tag and shown in the title; parsed with Integer.parseInt, so
	 * a non-numeric value throws NumberFormatException.
	 */
	private int totalCount;
	
	private NavigationLayout navigationLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_coming_file);
		super.onCreate(savedInstanceState);
		
		// Any broadcast with the refershData action reloads page 1; onDestroy unregisters it so
		// the receiver does not outlive the activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentNameManger.refershData);
		registerReceiver(broadcastReceiver,filter);
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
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
		searchPage = 1;
		
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout)findViewById(R.id.navLayout);
		lvComingFile = (PullToRefreshListView) findViewById(R.id.lvComingFile);
		lvComingFile.getRefreshableView().setSelector(R.color.gred);
		mDoWorkListAdapter = new DoWorkListAdapter(this);
		
		lvComingFile.setAdapter(mDoWorkListAdapter);
		
		imageHome = (ImageView) findViewById(R.id.btnHome);
		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);
		
		// Stays up until mHandler handles the reply to the first load.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
	}

	@Override
	protected void initData() {
		//加载网络数据
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.exhcangePage, this));
	}
	
	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case ReceivedSearch:
			// Plain-list paging restarts at 1 whenever a search runs.
			currentPage = 1;
			Map<String,String> mapSearch = new LinkedHashMap<String,String>();
			String condition = etSearch.getText().toString();
			// An empty keyword is sent as an empty Condition.
			if (TextUtils.isEmpty(condition)) {
				mapSearch.put("Condition", "");
			}else {
				mapSearch.put("Condition", condition);
			}
			mapSearch.put("sName", userInfo.getUserName());
			mapSearch.put("page", searchPage.toString());
			
			Object objSearch = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchangeSubstance", "PostedSearch",mapSearch );
			
			// Parsing and list changes run on the UI thread, where the adapter reads doWorkList;
			// page 1 replaces the rows and later pages append, e.g. searchPage 2 adds below the
			// first page's rows.
			if (objSearch != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				if (searchPage == 1) {
					doWorkList.clear();
				}
				
				try {
					parseDoWorkData(objSearch.toString());
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// dispatchMessage runs handleMessage at once on this UI thread, after parsing has
				// finished.
				mHandler.dispatchMessage(mHandler.obtainMessage(1000));
					}
				});
			} else {
				// With no reply the message is still posted, so the spinners stop and the current
				// list is kept.
				mHandler.sendEmptyMessage(1000);
			}
			
			break;
		case exhcangePage:
			Map<String,String> mapPage = new LinkedHashMap<String,String>();
			mapPage.put("userId", userInfo.getUserName());
			mapPage.put("page", currentPage.toString());
			
			Object objPage = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchexchange", "sendExhcangePage",mapPage );
			// A null reply still reaches the handler, so the refresh indicator and progress dialog
			// close.
			if (objPage == null) {
				mHandler.sendEmptyMessage(0);
				break;
			}
			final String xml = objPage.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// currentPage 1 replaces the rows; pull-up pages (2, 3, …) append below them.
			if(currentPage == 1){
				doWorkList.clear();
			}
			
			try {
				parseDoWorkData(xml);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mHandler.dispatchMessage(mHandler.obtainMessage(0));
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
		
		lvComingFile.setOnRefreshListener(mOnRefreshListener);
		lvComingFile.getRefreshableView().setOnItemClickListener(onItemClickListener);
		navigationLayout.getBtn_right().setOnClickListener(this);
		
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setText("搜索");
		navigationLayout.getTv_title().setText("已发文件");
		
	}
	
	/**
	 * Created on the main thread, so posted messages run there; the what code (0 or 1000) is
	 * ignored and every reply ends the same way: spinners stop, the title shows totalCount, e.g.
	 * 已发文件(37), or (0) with a toast when the list is empty.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//刷新完成
			lvComingFile.onRefreshComplete();
			CustomProgressDialog.hideProgressDialog();
			if (doWorkList.size() > 0) {
				navigationLayout.getTv_title().setText("已发文件("+totalCount+")");
			}else {
				CustomToast.getInstant(ActivityOutFile.this).showToast("暂时没有已发文件");
				navigationLayout.getTv_title().setText("已发文件(0)");
			}
			
			mDoWorkListAdapter.notifyDataSetChanged();
			
		};
	};

	/**
	 * Walks pull-parser events: a start tag ending in 数据要素 begins a new DoWorkEntity, field tags
	 * fill it through nextText, which moves to the field's end tag, and an end tag named exactly
	 * 数据要素 appends it to doWorkList. Field tags fill the entity started most recently, so they
	 * must appear inside such an element; 条数 sets totalCount instead.
	 */
	private void parseDoWorkData(String strContent) throws XmlPullParserException, IOException {
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(new StringReader(strContent));
		
		DoWorkEntity mDoWorkData = null;
		
		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			
			switch(eventType)
			{
			case XmlPullParser.START_TAG:
				String strTag = xmlPullParser.getName();
				
				System.out.println(strTag);
				
				if (strTag != null) {
					
					if(strTag.endsWith("数据要素"))
					{
						mDoWorkData = new DoWorkEntity();
					}
					else if(strTag.equals("标识"))
					{
						mDoWorkData.setIdentification(xmlPullParser.nextText());
					}
					else if(strTag.endsWith("标题"))
					{
						mDoWorkData.setTitle(xmlPullParser.nextText());
					}
					else if(strTag.equals("公文发送时间"))
					{
						mDoWorkData.setTime(xmlPullParser.nextText());
					}
					else if(strTag.equals("发送单位"))
					{
						mDoWorkData.setUpHandle(xmlPullParser.nextText());
					}
					else if(strTag.equals("公文类别"))
					{
						mDoWorkData.setStatus(xmlPullParser.nextText());
					}
					else if(strTag.equals("表单"))
					{
						mDoWorkData.setFrom(xmlPullParser.nextText());
					}else if(strTag.equals("条数")) {
						totalCount = Integer.parseInt(xmlPullParser.nextText());
					}
					
					
				}
				
				break;

			case XmlPullParser.END_TAG:
				
				// Entries are added only on an exact 数据要素 end tag, while starts match by suffix.
				if(xmlPullParser.getName().equals("数据要素"))
				{
					doWorkList.add(mDoWorkData);
				}
				
				break;
			default:
				break;
			}
			
			eventType = xmlPullParser.next();// 获得下一个事件类型
		}
		
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions are one ahead of list indexes: position 1 reads doWorkList index 0.
			DoWorkEntity dowork = doWorkList.get(position-1);
			
			Intent intentFromMeeting;
			
			// The form value picks the detail screen: simplefile, form_meeting and form_psj each
			// have their own activity, and any other value opens the instructions screen; every
			// branch passes the identification, inFile false and type 1.
			if (dowork.getFrom().equals("simplefile")) {
				 intentFromMeeting = new Intent(ActivityOutFile.this, ActivityDocumentPaperInBox.class);
				 intentFromMeeting.putExtra("identification", dowork.getIdentification());
				 intentFromMeeting.putExtra("inFile", false);
				 intentFromMeeting.putExtra(IntentNameManger.type, 1);
			}else if(dowork.getFrom().equals("form_meeting")){
				intentFromMeeting = new Intent(ActivityOutFile.this, ActivityMeetingInBox.class);
				intentFromMeeting.putExtra("identification", dowork.getIdentification());
				intentFromMeeting.putExtra("inFile", false);
				intentFromMeeting.putExtra(IntentNameManger.type, 1);
			}else if(dowork.getFrom().equals("form_psj")){
				intentFromMeeting = new Intent(ActivityOutFile.this, ActivityFromPsj.class);
				intentFromMeeting.putExtra("identification", dowork.getIdentification());
				intentFromMeeting.putExtra("inFile", false);
				intentFromMeeting.putExtra(IntentNameManger.type, 1);
			}else{
				intentFromMeeting = new Intent(ActivityOutFile.this, ActivityInstructionsInBox.class);
				intentFromMeeting.putExtra("identification", dowork.getIdentification());
				intentFromMeeting.putExtra("inFile", false);
				intentFromMeeting.putExtra(IntentNameManger.type, 1);
			}
			
			startActivity(intentFromMeeting);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
		}
	};
	
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-down leaves search mode and reloads the plain list from page 1.
			searchMode = false;
			currentPage = 1;
			
			initData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// In search mode pull-up asks for the next search page, reusing the keyword still held
			// in etSearch.
			if (searchMode) {
				searchPage = searchPage + 1;
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ReceivedSearch, ActivityOutFile.this));
				return;
			}
			currentPage = currentPage + 1;//上拉加载下一页
			
			initData();
			
			
		}
	};
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The refresh broadcast always requests page 1 of the plain list.
			currentPage = 1;
			initData();
		}
	};

	/**
	 * Reads doWorkList directly, so rows change only after mHandler calls notifyDataSetChanged.
	 */
	class DoWorkListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private Context mContext;
		
		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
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
			ViewHolder viewHolder = null;
			
			// Inflates a row and caches its two TextViews in a ViewHolder tag; recycled rows reuse
			// that holder instead of looking the views up again.
			if (convertView == null) {
				
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
				viewHolder.tvTilte = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				
				//保存ViewHolder以便复用
				convertView.setTag(viewHolder); 
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			DoWorkEntity doWork = doWorkList.get(position);
			if (doWork != null) {
				viewHolder.tvTilte.setText(doWork.getTitle());
				// The second line joins send time and document category with a slash, e.g.
				// time/category.
				viewHolder.tvContent.setText(doWork.getTime()+"/"+doWork.getStatus());
				
			}
			return convertView;
		} 
		
		private class ViewHolder
		{
			public TextView tvTilte;
			public TextView tvContent;
		
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Builds a fresh EditText and dialog on each tap; the 确认 button resets searchPage to 1,
		// turns on searchMode, shows a spinner and queues the search, while 取消 only closes the
		// dialog.
		case R.id.btn_right: //搜索
			etSearch = new EditText(this);
			etSearch.setHint("关键字");
			dialogSearch = new AlertDialog.Builder(this).setTitle("请输入搜索关键字").setIcon(null)
					.setView(etSearch).setPositiveButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
						}).setNegativeButton("确认", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								searchPage = 1;
								searchMode = true;
								CustomProgressDialog.showProgressDialog(ActivityOutFile.this, "正在搜索...");
								NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ReceivedSearch, ActivityOutFile.this));
							}
						}).show();
			
			break;

		default:
			break;
		}
		
	}
	
}
