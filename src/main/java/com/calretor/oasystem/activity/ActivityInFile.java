/*
 * Shows a paged, pull-to-refresh list of received documents that a server returns as XML, and lets
 * the user search it by keyword. A load starts by submitting a Msg to NetworkProcessor. onMsg then
 * runs the request for either the plain list or the search, and on the UI thread parses the reply
 * into doWorkList. mHandler finishes the load: it stops the refresh indicator, hides the progress
 * dialog, updates the title count and refreshes DoWorkListAdapter. The inherited currentPage is
 * shared by every path: page 1 replaces the list and higher pages append to it. Tapping a row
 * opens a detail screen chosen by the entry's form type.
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
 * 已收文件
 */
public class ActivityInFile extends ActivityBase implements NetgCallback{
    private final String TAG = "ActivityInFile";
    private NavigationLayout navigationLayout;
    private PullToRefreshListView lvComingFile;
    private MediatorUser mediatorUser;
    private OAUserInfoManager userInfo;
    /**
     * Holds the last search text. While it is non-empty, pulling up fetches the next search page
     * instead of the next plain-list page.
     */
    private String keyword;
    private BaseAdapter mDoWorkListAdapter;

    /**
     * Backs the adapter. It is cleared and filled only inside runnables posted with runOnUiThread,
     * so it changes on the main thread.
     */
    private ArrayList<DoWorkEntity> doWorkList;
    
    /**
     * Comes from the 条数 element of the latest parsed reply and is shown in the title. A reply
     * without that element leaves the previous value.
     */
    private int totalCount;
    
    /**
     * A new EditText is created each time the search dialog opens, and the ReceivedSearch branch
     * reads its text, so a search request needs that dialog to have been opened first.
     */
    private EditText etSearch;
    private Integer searchPage;
    private AlertDialog dialogSearch;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_coming_file);
        super.onCreate(savedInstanceState);
        // Listens for refershData broadcasts so this list can be reloaded from page 1. The
        // receiver is unregistered in onDestroy to match this registration.
        IntentFilter filter = new IntentFilter(); 
        filter.addAction(IntentNameManger.refershData); 
        registerReceiver(broadcastReceiver, filter);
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
		doWorkList = new  ArrayList<DoWorkEntity>();
		
		searchPage =1;
	}

	@Override
	protected void initView() {
		navigationLayout =(NavigationLayout) findViewById(R.id.navLayout);
		lvComingFile=(PullToRefreshListView)findViewById(R.id.lvComingFile);
		lvComingFile.getRefreshableView().setSelector(R.color.gred);
		mDoWorkListAdapter =new DoWorkListAdapter(this);
		lvComingFile.setAdapter(mDoWorkListAdapter);
		imageHome=(ImageView)findViewById(R.id.btnHome);
		imageRefersh=(ImageView)findViewById(R.id.btnRefersh);
		imageExit=(ImageView)findViewById(R.id.btnExit);
		// The dialog shown here is hidden by mHandler once the first reply has been handled.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
	}

	@Override
	protected void initData() {
		 // Only queues the plain-list request. The blocking call happens in onMsg under
		 // exhcangePage and uses whatever currentPage holds when it runs.
		 NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.exhcangePage,this));
	}

	@Override
	public void onMsg(Msg msg) {
		// Each branch does its network call here and posts the list changes through runOnUiThread,
		// so the list and adapter are touched on the main thread.
		switch(msg.getCoreMsg()){
		case exhcangePage:{
			  Map<String,String> map=new LinkedHashMap<String, String>();
			  map.put("userId", userInfo.getUserName());
			  map.put("page", currentPage.toString());
			  Object object= mediatorUser.doWork("http://172.21.153.40:8080/AndroidOA/jh/exchexchange","receivedExhcangePage", map);
			  runOnUiThread(new Runnable() {
			  	@Override
			  	public void run() {
			  // Page 1 replaces the earlier entries and later pages append. For example, pulling
			  // up from page 1 adds the page-2 entries after the page-1 ones.
			  if(currentPage==1){
		        	doWorkList.clear();
		          }
			  // A null reply adds nothing, but the handler is still called so the refresh
			  // indicator and progress dialog end.
			  if(object!=null){
			  try {
				  parseDoWorkData(object.toString());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}catch (IOException e) {
			    e.printStackTrace();
	        }
			  }
			  // dispatchMessage runs handleMessage directly on this thread. The message code is
			  // never inspected.
			  mHandler.dispatchMessage(mHandler.obtainMessage(0)); 
			  	}
			  });
		}
		break;
       case ReceivedSearch:{
		   Map<String,String> map=new LinkedHashMap<String, String>();
		   keyword =etSearch.getText().toString();
		   // An empty keyword is still sent, as an empty Condition.
		   if(TextUtils.isEmpty(keyword)){
				 map.put("Condition","");
			}else{
				map.put("Condition",keyword);
			}
		   map.put("sName", userInfo.getUserName());
		   map.put("page", currentPage.toString());
		   Object object=mediatorUser.doWork("http://172.21.153.40:8080/AndroidOA/jh/exchangeSubstance", "ReceivedSearch", map);
		   if(object!=null){
			   runOnUiThread(new Runnable() {
			   	@Override
			   	public void run() {
			   if(currentPage==1){
		           doWorkList.clear();
		       }
			try {
				parseDoWorkData(object.toString());
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mHandler.dispatchMessage(mHandler.obtainMessage(1000)); 
			   	}
			   });
		   } else {
			   // With no reply, the message is queued to mHandler, which was created with the
			   // activity, so the spinner still ends even though no runnable was posted.
			   mHandler.sendEmptyMessage(1000);
		   }
       }
		break;
	   }
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
		imageHome.setOnClickListener(this);
		imageRefersh.setOnClickListener(this);
		imageExit.setOnClickListener(this);
		lvComingFile.setOnRefreshListener(mOnRefreshListener);
		lvComingFile.getRefreshableView().setOnItemClickListener(onItemClickListener);;
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("已收文件");
		navigationLayout.getBtn_right().setText("搜索");
	}
	
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pulling down restarts the plain list at page 1 and clears keyword, so later pull-ups
			// stop continuing a search.
			currentPage = 1;
			keyword="";
			initData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The page is increased before the branch is chosen. For example, after a search on
			// page 1, pulling up requests search page 2 with the same keyword.
			++currentPage;
			if (keyword != null&&!keyword.equals("")) {
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ReceivedSearch,ActivityInFile.this));
			} else {
				initData();
			}
		}
	};
	
	/**
	 * 已收文件点击事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener =new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// The position includes the header row that the pull-to-refresh list adds, so position
			// 1 maps to doWorkList index 0.
			DoWorkEntity doWork=doWorkList.get(position-1);
			Intent intent;
			// The form value picks the screen: simplefile opens the paper-document screen,
			// form_meeting the meeting screen, form_psj ActivityFromPsj, and any other value the
			// instructions screen. Every screen gets the same three extras.
			if(doWork.getFrom().equals("simplefile")){
				intent =new Intent(ActivityInFile.this,ActivityDocumentPaperInBox.class);
				intent.putExtra("identification", doWork.getIdentification());
				intent.putExtra("inFile", true);
				intent.putExtra(IntentNameManger.type, 1);
			}else if(doWork.getFrom().equals("form_meeting")){
				intent =new Intent(ActivityInFile.this,ActivityMeetingInBox.class);
				intent.putExtra("identification", doWork.getIdentification());
				intent.putExtra("inFile", true);
				intent.putExtra(IntentNameManger.type, 1);
			}else if(doWork.getFrom().equals("form_psj")){
				intent =new Intent(ActivityInFile.this,ActivityFromPsj.class);
				intent.putExtra("identification", doWork.getIdentification());
				intent.putExtra("inFile", true);
				intent.putExtra(IntentNameManger.type, 1);
			}else{
				intent =new Intent(ActivityInFile.this,ActivityInstructionsInBox.class);
				intent.putExtra("identification", doWork.getIdentification());
				intent.putExtra("inFile", true);
				intent.putExtra(IntentNameManger.type, 1);
			}
			 startActivity(intent);
			 overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
		}
	};
	
	/**
	 * 解析xml数据
	 * @param xml
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseDoWorkData(String xml)  throws XmlPullParserException, IOException{
		// Stays null until the first record tag is seen. Fields are written to the most recently
		// started entry.
		DoWorkEntity doWork=null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String nodeName = null;
            switch (eventType) {
            // 文档开始事件
            case XmlPullParser.START_DOCUMENT:
                break;
            // 开始元素事件
            case XmlPullParser.START_TAG:
                nodeName = parser.getName();
                System.out.println(nodeName);
                if (nodeName != null) {
                    // A start tag whose name ends in 数据要素 begins a new entry, and the child tags
                    // fill it. For example, <数据要素><标识>7</标识><表单>form_psj</表单></数据要素> yields one
                    // entry with identification 7 and form form_psj.
                    if (nodeName.endsWith("数据要素")) {
                       doWork = new DoWorkEntity(); 
                    } else if (nodeName.equals("标识")) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the next call to next() moves past that tag.
                        doWork.setIdentification(parser.nextText());
                    } else if (nodeName.endsWith("标题")) {
                        doWork.setTitle(parser.nextText());
                    } else if (nodeName.equals("公文到达时间")) {
                        doWork.setTime(parser.nextText());
                    } else if (nodeName.equals("发送单位")) {
                        doWork.setUpHandle(parser.nextText());
                    } else if (nodeName.equals("公文类别")) {
                        doWork.setStatus(parser.nextText());
                    }else if (nodeName.equals("表单")) {
                        doWork.setFrom(parser.nextText());
                    }else if (nodeName.equals("条数")) {
                        // Sets the total count wherever this element appears. Text that is not a
                        // number throws NumberFormatException, which the callers' catch blocks do
                        // not handle.
                        totalCount =Integer.parseInt(parser.nextText());
                    }
                }
                 break;
            // 结束元素事件
            case XmlPullParser.END_TAG:
                nodeName = parser.getName();
                // 数据要素元素结束，说明一条记录已读取完毕
                if (nodeName.equals("数据要素")) { 
                	  doWorkList.add(doWork); 
                }
                break;
            }
            // 进入下一个元素并触发相应事件
            eventType = parser.next();
            }
	}
	 /**
     * 处理页面控件点击事件
     * @param v	
     */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The right-hand navigation button opens the keyword dialog.
		switch (v.getId()) {
		case R.id.btn_right:
			etSearch =new EditText(this);
			etSearch.setHint("关键字");
			dialogSearch =new AlertDialog.Builder(this).setTitle("请输入搜索关键字").setIcon(null)
					   .setView(etSearch)
					   .setPositiveButton("取消", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {

						   }
					   })
					   .setNegativeButton("确认",new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   // Confirming shows progress, resets to page 1 and queues the
							   // search. The keyword itself is read from etSearch later, in onMsg.
							   CustomProgressDialog.showProgressDialog(ActivityInFile.this, "正在搜索...");
							   currentPage =1;
							   NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ReceivedSearch,ActivityInFile.this));
							 
						   }
					   })
					   .show();
			default:
				break;
		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // Any refresh broadcast reloads the plain list from page 1, replacing the current
            // entries, whatever keyword was in use.
            currentPage = 1;
            initData();
        }  
    };

	/**
	 * 已收文件适配器
	 */
	class DoWorkListAdapter extends BaseAdapter {

		// 界面布局静态文件
		private LayoutInflater mInflater;
		// 上下文
		private Context mContext;

		/**
		 * The adapter reads doWorkList from the enclosing activity, so notifyDataSetChanged after
		 * parsing is enough to show new entries.
		 */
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
			ViewHolder viewHolder;
			// Rows are recycled: the ViewHolder stored in the view's tag saves repeating
			// findViewById for reused views.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
				viewHolder.tvTilte = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
		    DoWorkEntity doWork =doWorkList.get(position);
		    if(doWork!=null){
		    	viewHolder.tvTilte.setText(doWork.getTitle());
		    	// The second line joins time, category and sender with slashes, e.g. "t/c/u".
		    	viewHolder.tvContent.setText(doWork.getTime()+"/"+doWork.getStatus()+"/"+doWork.getUpHandle());
		    }
			return convertView;
		}

		private class ViewHolder {
			public TextView tvTilte;
			public TextView tvContent;
		}
	}

	/**
	 * 已收文件列表刷新处理
	 */
	private Handler mHandler = new Handler() {
		// Every load path ends here, on the main thread. It stops the pull indicator and hides the
		// progress dialog before updating the list.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			lvComingFile.onRefreshComplete();
			CustomProgressDialog.hideProgressDialog();
			// A non-empty list shows totalCount in the title. An empty list shows a toast and a
			// title count of zero.
			if (doWorkList.size() > 0) {
				navigationLayout.getTv_title().setText("已收文件("+totalCount+")");
			} else {
				CustomToast.getInstant(ActivityInFile.this).showToast("暂时没有已收文件");
				navigationLayout.getTv_title().setText("已收文件(0)");
			}
            mDoWorkListAdapter.notifyDataSetChanged();
		};
	};
}
