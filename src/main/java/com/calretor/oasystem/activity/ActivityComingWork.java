/*
 * Shows a paged list of pending documents for the user named by OAUserInfoManager, with
 * pull-to-refresh. initData submits a DoWork message carrying this activity, which implements
 * NetgCallback and handles DoWork in onMsg. onMsg asks the server for one page, then on the UI
 * thread clears the list when on page 1 and parses the XML reply into DoWorkEntity rows, a total
 * count and an isSign flag. mHandler then ends the refresh, hides the loading dialog, updates the
 * title and refreshes the adapter. Pull-down, pull-up and the refershData broadcast all set
 * currentPage and call initData again.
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

public class ActivityComingWork extends ActivityBase implements NetgCallback
{

	private final String TAG = "ActivityDoWork";

	private MediatorUser      mediatorUser;
	private OAUserInfoManager userInfo;

	private NavigationLayout          navigationLayout;
	private PullToRefreshListView     lvDoWrok;
	// 待办文件列表
	private ArrayList<DoWorkEntity>   doWorkList;
	// 更新UI
	private Handler                   mHandler         = new Handler()
													   {
														   // Runs after both successful and failed loads, so it
														   // ends the pull-to-refresh animation and hides the
														   // dialog shown in initView; msg.what is not
														   // inspected.
														   @Override
														   public void handleMessage(
																   Message msg)
														   {
															   super.handleMessage(msg);
															   lvDoWrok.onRefreshComplete();
															   CustomProgressDialog
																	   .hideProgressDialog();

																// The title shows the parsed totalCount, not
																// doWorkList.size(), so after paging the two can
																// differ.
																if (doWorkList.size() > 0)
																   navigationLayout
																		   .getTv_title().setText(
																				   "待办文件("
																						   + totalCount
																						   + ")");
															   else
															   {
																   CustomToast getInstant = CustomToast
																		   .getInstant(ActivityComingWork.this);
																   getInstant
																		   .showToast("暂时还没有待办工作哦");
																   navigationLayout.getTv_title()
																		   .setText("待办文件(0)");
															   }

															   // Called only after doWorkList has been cleared or
															   // appended on the UI thread, so the adapter's next
															   // getView calls see the new rows.
															   mDoWorkListAdapter
																	   .notifyDataSetChanged();

														   }
													   };

	private BaseAdapter mDoWorkListAdapter;
	// 总条数
	private int                       totalCount;
	// 是否已签收
	private int                       isSign;


	private AdapterView.OnItemClickListener       onItemClickListener = new AdapterView.OnItemClickListener()
														  {

															  @Override
															  public void onItemClick(
																	  AdapterView<?> parent,
																	  View view, int position,
																	  long id)
															  {
																  // 列表带有下拉刷新头，位置需减一
																  DoWorkEntity entity = doWorkList
																		  .get(position - 1);
																  Intent intent;
																  // Items whose form is "Swdoc" open
																  // ActivityDoWorkDetail and all others open
																  // ActivityComingFileDetail; both get the same
																  // extras.
																  if (entity.getFrom().equals(
																		  "Swdoc"))
																  {
																	   intent = new Intent(
																			   ActivityComingWork.this,
																			   ActivityDoWorkDetail.class);
																	   intent.putExtra("identification",
																			   entity.getIdentification());
																	   // isSign holds one value from the last parsed
																	   // response, not one per item, so every item opens
																	   // with the same doWork flag.
																	   if (isSign == 1)
																		   intent.putExtra("doWork",
																				   true);
																	   else
																		   intent.putExtra("doWork",
																				   false);
																	   intent.putExtra("isShowBtn",
																			   true);
																	   
																	   intent.putExtra(IntentNameManger.type, 2);
																	   startActivity(intent);
																	   overridePendingTransition(
																			   R.anim.push_top_out,
																			   R.anim.push_top_in);
																  
																	} else
																	{
																	   intent = new Intent(
																			   ActivityComingWork.this,
																			   ActivityComingFileDetail.class);
																	   intent.putExtra("identification",
																			   entity.getIdentification());
																	   if (isSign == 1)
																		   intent.putExtra("doWork",
																				   true);
																	   else
																		   intent.putExtra("doWork",
																				   false);
																	   intent.putExtra("isShowBtn",
																			   true);
																	   intent.putExtra(IntentNameManger.type, 2);
																	   startActivity(intent);
																	   overridePendingTransition(
																			   R.anim.push_top_out,
																			   R.anim.push_top_in);
																	}

															  }
														  };

	private PullToRefreshBase.OnRefreshListener2<ListView>     mOnRefreshListener  = new PullToRefreshBase.OnRefreshListener2<ListView>()                                                 {
														  
														  @Override
														  public void onPullDownToRefresh(
																  PullToRefreshBase<ListView> refreshView)
														  {
															  // Restarting at page 1 makes onMsg clear the list
															  // before parsing, so a pull-down replaces the rows
															  // instead of appending.
															  currentPage = 1;
															  initData();
														  }
	
														  @Override
														  public void onPullUpToRefresh(
																  PullToRefreshBase<ListView> refreshView)
														  {
															  // The next page's rows are appended, because the
															  // list is cleared only when currentPage is 1; e.g.
															  // page 3 adds to the rows of pages 1 and 2.
															  currentPage += 1;
															  initData();
														  }
													  };
	
	/**
	 * doWorklistAdapter
	 */
	class DoWorkListAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;

		@SuppressWarnings("unused")
		private Context        mContext;

		public DoWorkListAdapter(Context c)

		{
			this.mContext = c;
			this.mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount()
		{
			return doWorkList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null; the click listener indexes doWorkList directly and does not use
			// getItem.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder = null;
			// A recycled row already carries its ViewHolder as a tag, so the two TextViews are
			// looked up only when a row is first inflated.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
				viewHolder.tvTilte = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();
			DoWorkEntity entity = doWorkList.get(position);
			if (entity != null)
			{
				viewHolder.tvTilte.setText(entity.getTitle());
				// The second line joins time, status and previous handler with slashes, e.g. time
				// T, status S, handler H gives "T/S/H".
				viewHolder.tvContent.setText(entity.getTime() + "/" + entity.getStatus() + "/"
						+ entity.getUpHandle());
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
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.do_work_layout);
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentNameManger.refershData);
		// Any refershData broadcast reloads page 1 while the activity exists; the receiver must
		// stay registered until onDestroy unregisters it.
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void initVariable()
	{
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
		// The list is created here because the adapter's getCount and the handler both read
		// doWorkList.
		doWorkList = new ArrayList<DoWorkEntity>();

	}

	@Override
	protected void initView()
	{
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvDoWrok = (PullToRefreshListView) findViewById(R.id.lvDowork);
		imageHome = (ImageView) findViewById(R.id.btnHome);
		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);
		mDoWorkListAdapter = new DoWorkListAdapter(this);
		lvDoWrok.setAdapter(mDoWorkListAdapter);
		// The dialog stays up until mHandler runs after the first response or failure.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
	}

	@Override
	protected void initData()
	{
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, ActivityComingWork.this));

	}

	@Override
	public void onMsg(Msg msg)
	{
		switch (msg.getCoreMsg())
		{
			// 获取待办工作
			case DoWork:
			{
				// LinkedHashMap keeps the parameters in insertion order, userId then page.
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("userId", userInfo.getUserName());
				map.put("page", currentPage.toString());
				Object object = mediatorUser.doWork(
						"http://203.0.113.10:8080/AndroidOA/jh/exchgeneral", "todoPage", map);
				// With no response, the list is left untouched and the handler still runs, so the
				// refresh spinner and dialog are cleared.
				if (object == null)
				{
					mHandler.sendEmptyMessage(0);
					break;
				}
				// The reply is converted to a String before switching threads, so the Runnable
				// captures only that final value.
				final String xml = object.toString();
				// Clearing, parsing and adding rows happen on the UI thread, the same thread on
				// which the adapter reads doWorkList.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				// 第一页时重新加载列表
				if (currentPage.intValue() == 1)
				{
					doWorkList.clear();
				}
				try
				{
					parseDoWorkData(xml);
					// dispatchMessage calls handleMessage immediately on this UI thread rather
					// than queueing it, so the list is redrawn right after parsing.
					mHandler.dispatchMessage(mHandler.obtainMessage(0));
				} catch (XmlPullParserException e)
				{
					e.printStackTrace();
					mHandler.dispatchMessage(mHandler.obtainMessage(0));
				} catch (IOException e)
				{
					e.printStackTrace();
					mHandler.dispatchMessage(mHandler.obtainMessage(0));
				}
					}
				});
				break;
			}
			default:
				break;
		}

	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
												  {
													  @Override
													  public void onReceive(Context context,
															  Intent intent)
													  {

														  // Behaves like a pull-down: it restarts at page 1,
														  // so the list is rebuilt.
														  currentPage = 1;
														  initData();

													  }

												  };

	@Override
	protected void setViewClick()
	{

		navigationLayout.getBtn_left().setOnClickListener(this);
		imageHome.setOnClickListener(this);
		imageRefersh.setOnClickListener(this);
		imageExit.setOnClickListener(this);
		lvDoWrok.setOnRefreshListener(mOnRefreshListener);
		lvDoWrok.setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void setNav()
	{
		navigationLayout.getBtn_right().setVisibility(View.GONE);
		navigationLayout.getTv_title().setText("待办文件");

	}
	

	/**
	 * 解析数据
	 * 
	 * @param xmlData
	 *            解析数据
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void parseDoWorkData(String xmlData) throws XmlPullParserException, IOException
	{
		// Starts null and is replaced each time an item start tag is seen; the field tags that
		// follow fill in the current entity.
		DoWorkEntity workEntity = null;
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xmlData));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					String named = parser.getName();
					System.out.println(named);
					if (named != null)
					{
						// 新的数据项
						if (named.endsWith("数据要素"))
						{
							workEntity = new DoWorkEntity();
						} else if (named.endsWith("标题"))
						{
							// Unlike the other fields, the title matches by suffix, so any tag
							// name ending in the title word sets the current entity's title.
							workEntity.setTitle(parser.nextText());

						} else if (named.equals("接收时间"))
						{
							workEntity.setTime(parser.nextText());
						} else if (named.equals("上一办理人"))
						{
							workEntity.setUpHandle(parser.nextText());
						} else if (named.equals("公文状态"))
						{
							workEntity.setStatus(parser.nextText());
						} else if (named.equals("表单"))
						{
							workEntity.setFrom(parser.nextText());
						} else if (named.equals("标识"))
						{
							workEntity.setIdentification(parser.nextText());
						} else if (named.equals("条数"))
						{
							// totalCount and isSign are activity fields, overwritten by each
							// response; they are not stored on the entities.
							totalCount = Integer.parseInt(parser.nextText());
						} else if (named.equals("isSign"))
						{
							isSign = Integer.parseInt(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("数据要素"))
					{
						doWorkList.add(workEntity);
					}
					break;
				default:
					break;
			}
			// next() moves on from the current event; after nextText the parser is already on the
			// field's end tag.
			eventType = parser.next();

		}

	}
}
