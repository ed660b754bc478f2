/*
 * Shows the current user's incoming documents in a pull-to-refresh list and lets the user sign for
 * one. Loading and signing are submitted as Msg tasks to NetworkProcessor, which calls back into
 * onMsg. Each request goes through MediatorUser, and parseDoWorkData parses its XML reply into
 * doWorkList and the status field. Results reach mHandler as codes 1001 (list loaded), 1002
 * (signed) and 1003 (error), which update the list, open a detail screen or show an error. Pulling
 * down, pulling up and a refresh broadcast all change currentPage before reloading through
 * initData.
 */
package com.calretor.oasystem.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class ActivityComingFile extends ActivityBase implements NetgCallback{

	private final String TAG = ActivityComingFile.class.getSimpleName();

	private NavigationLayout navigationLayout;
	private PullToRefreshListView lvComingFile;
	
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	
	private BaseAdapter mDoWorkListAdapter;
	/**
	 * Backing list for the adapter; page 1 replaces it and later pages append to it, in server
	 * order.
	 */
	private ArrayList<DoWorkEntity> doWorkList;
	/**
	 * Entry the user confirmed for signing; it stays null until the first confirmation, and the
	 * SignIn branch and the 1002 handler both read it.
	 */
	private DoWorkEntity doWork;
	private int totalCount;
	private String fildId;
	/**
	 * Last value parsed from a msg element; it keeps that value across later loads until another
	 * msg element replaces it.
	 */
	private Integer status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_coming_file);
		super.onCreate(savedInstanceState);
		// Listens for the app's refresh action so another screen can make this list reload; the
		// receiver is removed again in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IntentNameManger.refershData);
		registerReceiver(broadcastReceiver, intentFilter);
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
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout)findViewById(R.id.navLayout);
		lvComingFile = (PullToRefreshListView)findViewById(R.id.lvComingFile);
		lvComingFile.getRefreshableView().setSelector(R.color.gred);
		mDoWorkListAdapter = new DoWorkListAdapter(ActivityComingFile.this);
		lvComingFile.setAdapter(mDoWorkListAdapter);
		
		// 获取底部按钮
		imageHome = (ImageView)findViewById(R.id.btnHome);
		imageRefersh = (ImageView)findViewById(R.id.btnRefersh);
		imageExit = (ImageView)findViewById(R.id.btnExit);
		
		// The dialog stays up until mHandler hides it, which happens on every path that reaches
		// the handler.
		CustomProgressDialog.showProgressDialog(this,"正在加载...");
	}

	@Override
	protected void initData() {
		// The task carries this activity as its callback, so the reply arrives in onMsg with
		// CoreMsg.exhcangePage.
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.exhcangePage, this));
	}

	@Override
	public void onMsg(Msg msg) {
		Object object;
		Map<String, String> map;
		switch (msg.getCoreMsg()) {
		case exhcangePage:
			// A LinkedHashMap keeps the parameters in insertion order, userId first and then page.
			map = new LinkedHashMap<String, String>();
			map.put("userId", userInfo.getUserName());
			map.put("page", currentPage.toString());
			object = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchexchange", "exhcangePage", map);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Page 1 starts a fresh list, so a pull-down or broadcast drops old rows before
			// parsing, while higher pages are appended.
			if(currentPage ==1)
				doWorkList.clear();
			try {
				parseDoWorkData(object.toString());
				// dispatchMessage calls handleMessage directly on this UI thread instead of
				// queueing, so the list is refreshed before run returns.
				mHandler.dispatchMessage(mHandler.obtainMessage(1001));
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mHandler.dispatchMessage(mHandler.obtainMessage(1001));
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.dispatchMessage(mHandler.obtainMessage(1001));
			}catch (Exception e) {
				e.printStackTrace();
				mHandler.dispatchMessage(mHandler.obtainMessage(1001));
			}
				}
			});
			break;
		case SignIn:
			 // Only runs after a confirmed item click; unid identifies the document and sName is
			 // the signing user.
			 if(doWork != null){
				map = new LinkedHashMap<String, String>();
				map.put("unid", doWork.getIdentification());
				map.put("sName", userInfo.getUserName());
				object = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchexchange", "signExhcange", map);
				// A null reply is reported as a server error (1003) without parsing.
				if (object == null) {
					mHandler.sendEmptyMessage(1003);
					break;
				}
				Log.i("签收:",object.toString());
				 try {
					 // The sign reply goes through the same parser, so its msg element sets
					 // status, which mHandler checks before acting on 1002.
					 parseDoWorkData(object.toString());
					 mHandler.sendEmptyMessage(1002);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1003);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1003);
				}
			 }
			 break;
		default:
			break;
		}
	}

	@Override
	protected void setViewClick() {
		// 返回按钮
		navigationLayout.getBtn_left().setOnClickListener(this);
		// 底部三个按钮添加点击事件
		imageHome.setOnClickListener(this);
		imageRefersh.setOnClickListener(this);
		imageExit.setOnClickListener(this);
		// PullRefersh刷新事件
		lvComingFile.setOnRefreshListener(mOnRefreshListener);
		// 点击ListView的转签收
		lvComingFile.getRefreshableView().setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setVisibility(View.GONE);
		TextView tvTitle = navigationLayout.getTv_title();
		tvTitle.setText("待收文件");
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// While status equals 1004, every message takes this branch, including 1001 and 1002,
			// so a server-side failure code overrides the result code.
			if((status != null && status == 1004) || msg.what == 1003){
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivityComingFile.this).showToast("服务器错误");
			}else if(msg.what == 1002){
				Intent intent = null;
				// The form type picks the detail screen: simplefile opens the paper inbox,
				// form_meeting the meeting inbox, and any other value the instructions inbox. All
				// three receive the same extras.
				if(doWork.getFrom().equals("simplefile")){
					intent = new Intent(ActivityComingFile.this,ActivityDocumentPaperInBox.class);
					intent.putExtra("identification", doWork.getIdentification());
					intent.putExtra("doWork", true);
					intent.putExtra(IntentNameManger.type, 1);
				}else if(doWork.getFrom().equals("form_meeting")){
					intent = new Intent(ActivityComingFile.this,ActivityMeetingInBox.class);
					intent.putExtra("identification", doWork.getIdentification());
					intent.putExtra("doWork", true);
					intent.putExtra(IntentNameManger.type, 1);
				}else{
					intent = new Intent(ActivityComingFile.this,ActivityInstructionsInBox.class);
					intent.putExtra("identification", doWork.getIdentification());
					intent.putExtra("doWork", true);
					intent.putExtra(IntentNameManger.type, 1);
				}
				CustomProgressDialog.hideProgressDialog();
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_out,R.anim.push_top_in);
			}else{
			// Code 1001: ends the pull animation and redraws from doWorkList, with a notice if it
			// is empty.
			lvComingFile.onRefreshComplete();
			CustomProgressDialog.hideProgressDialog();
			if(doWorkList.size() <= 0)
				CustomToast.getInstant(ActivityComingFile.this).showToast("暂时没有在待收文件");
			mDoWorkListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The pull-to-refresh list counts its header view as position 0, so the first document
			// row arrives as position 1 and maps to index 0.
			final DoWorkEntity doWork = doWorkList.get(position - 1);
			new AlertDialog.Builder(ActivityComingFile.this).setTitle("确认")
			.setMessage("是否签收?")
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The field is set only when the user confirms, so choosing the negative
					// button leaves the previous selection untouched.
					ActivityComingFile.this.doWork = doWork;
					CustomProgressDialog.showProgressDialog(ActivityComingFile.this,"正在签收");
					NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SignIn,ActivityComingFile.this));
				}
			}).setNegativeButton("否", null).show();
		}
	};

	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Resetting to 1 makes the load clear the list first.
			currentPage = 1;
			initData();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Asks for the next page; for example, from page 2 this requests page 3 and appends
			// its rows.
			currentPage++;
			initData();
		}
	};
	
	/**
	 * Walks the XML with a pull parser. A 数据要素 start tag opens a new entity, its child tags fill
	 * fields through nextText, and the matching end tag appends the entity to doWorkList.
	 */
	private void parseDoWorkData(String str) throws XmlPullParserException, IOException {
		DoWorkEntity mXModel = null;
		/**创建xmlPull解析工厂*/
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		/**创建解析器*/
		XmlPullParser parser = factory.newPullParser();
		/**设置xml源文件*/
		StringReader reader = new StringReader(str);
		parser.setInput(reader);
		int type = parser.getEventType();
		/**定义标签名字*/
		String name = "";
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			// 如果开始标签 <container>
			case XmlPullParser.START_TAG:
				name = parser.getName();
				System.out.println(name);
				if (null != name) {
					// Child tags are matched by name wherever they appear, so they fill whichever
					// entity was opened most recently.
					if (name.equals("数据要素")) {
						// 给对象赋值
						mXModel = new DoWorkEntity();
					}else if(name.equals("标题")){
						mXModel.setTitle(parser.nextText());
					}else if(name.equals("公文到达时间")){
						mXModel.setTime(parser.nextText());
					}else if(name.equals("发送单位")){
						mXModel.setUpHandle(parser.nextText());
					}else if(name.equals("公文类别")){
						mXModel.setStatus(parser.nextText());
					}else if(name.equals("表单")){
						mXModel.setFrom(parser.nextText());
					}else if(name.equals("标识")){
						mXModel.setIdentification(parser.nextText());
					}else if(name.equals("条数")){
						// 条数 carries the total record count; Integer.parseInt throws
						// NumberFormatException on non-numeric text.
						if(parser.getText()!=null)
							this.totalCount =  Integer.parseInt(parser.nextText());
					}else if(name.equals("msg")){
						// Sets the status code that mHandler checks, for example 1004 for the
						// error branch.
						this.status = Integer.parseInt(parser.nextText());
					}
				}
				break;
			// 当解析元素 是结束标签时 如: </container>
			case XmlPullParser.END_TAG:
				// Only the 数据要素 end tag adds an entry; all other end tags are ignored.
				if (parser.getName().equals("数据要素")) {
					// 把需要的对象加入到集合中
					doWorkList.add(mXModel);
				}
				break;
			}
			type = parser.next();
		}
	}
	
	class DoWorkListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		
		public DoWorkListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// The adapter has no copy of its own and reads the activity's list, so
			// notifyDataSetChanged is enough after doWorkList changes.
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
			// Inflates a row only when no recycled view is given; recycled rows reuse the holder
			// stored in their tag and skip findViewById.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
				viewHolder.tvTilte = (TextView)convertView.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			DoWorkEntity doWorkModel = doWorkList.get(position);

			if (doWorkModel != null) {
				viewHolder.tvTilte.setText(doWorkModel.getTitle());
				// The second line joins arrival time, document category and sending unit with
				// slashes, for example time/category/sender.
				viewHolder.tvContent.setText(doWorkModel.getTime() + "/" + doWorkModel.getStatus()
						+ "/" + doWorkModel.getUpHandle());
			}
			return convertView;
		}

		private class ViewHolder {
			
			public TextView tvTilte;
			public TextView tvContent;
		}
	}
	
	/**
	 * 收到刷新广播时重新加载数据
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 // Same as a pull-down: the list reloads from the first page and replaces its
			 // contents.
			 currentPage = 1;
			 initData();
		}
	};
}
