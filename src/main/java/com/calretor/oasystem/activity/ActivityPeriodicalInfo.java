/*
 * Shows a paged, pull-to-refresh list of periodical entries fetched as XML from a server. initData
 * submits a DoWork message to NetworkProcessor. onMsg then posts the user name and page number
 * and, on the UI thread, parses the reply into DoWorkEntity items in arrayPeriodcalInfo before
 * calling mHandler, which hides the progress dialog, ends the refresh and redraws the list.
 * Tapping a row opens the detail screen with that entry's identification. arrayPeriodcalInfo is
 * the shared state read by the adapter, the click listener and the handler.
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

public class ActivityPeriodicalInfo extends ActivityBase implements NetgCallback {

	private PullToRefreshListView lvPeriodicalInfo;
	private BaseAdapter mAdapter;
	/**
	 * Filled only on the UI thread inside onMsg's runnable, so the adapter never reads it while it
	 * is being changed.
	 */
	private ArrayList<DoWorkEntity> arrayPeriodcalInfo;
	private NavigationLayout navigationLayout;
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	/**
	 * Taken from the count tag of the latest parsed reply; shown in the title only once at least
	 * one entry is loaded.
	 */
	private int totalCount;

	/**
	 * Both success and failure paths in onMsg end here, so the progress dialog and the
	 * pull-to-refresh spinner are always cleared after a request.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			lvPeriodicalInfo.onRefreshComplete();
			if (arrayPeriodcalInfo.size() > 0) {
				navigationLayout.getTv_title().setText(
						"期刊信息" + "(" + totalCount + ")");

			}
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Pull-down restarts at page 1, which makes onMsg clear the list. Pull-up asks for the next
	 * page, which is appended, so after two pull-ups currentPage goes 1, 2, 3 and the request
	 * carries page "3".
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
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

			// The pull-to-refresh list puts a header row at position 0, so row positions are one
			// past their index in arrayPeriodcalInfo.
			DoWorkEntity doWorkEntity = arrayPeriodcalInfo.get(position - 1);

			if (doWorkEntity != null) {
				Intent intent = new Intent(ActivityPeriodicalInfo.this,
						ActivityPeriodicalInfoDetail.class);
				intent.putExtra("fileId", doWorkEntity.getIdentification());
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_out,
						R.anim.push_top_in);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so that any view lookups made while the base
		// class creates the activity find these views.
		setContentView(R.layout.do_work_layout);
		super.onCreate(savedInstanceState);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calretor.oasystem.activity.ActivityBase#initVariable()
	 */
	@Override
	protected void initVariable() {
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
		arrayPeriodcalInfo = new ArrayList<DoWorkEntity>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calretor.oasystem.activity.ActivityBase#initView()
	 */
	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvPeriodicalInfo = (PullToRefreshListView) findViewById(R.id.lvDowork);
		mAdapter = new DoWorkListAdapter(ActivityPeriodicalInfo.this);
		lvPeriodicalInfo.setAdapter(mAdapter);
		imageHome = (ImageView) findViewById(R.id.btnHome);
		imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
		imageExit = (ImageView) findViewById(R.id.btnExit);
		// The dialog stays up until mHandler handles a message after the first request.
		CustomProgressDialog
				.showProgressDialog(ActivityPeriodicalInfo.this, "正在加载...");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calretor.oasystem.activity.ActivityBase#initData()
	 */
	@Override
	protected void initData() {
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, ActivityPeriodicalInfo.this));
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case DoWork:
			// A LinkedHashMap keeps the parameters in insertion order, userId then page.
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("userId", userInfo.getUserName());
			map.put("page", currentPage.toString());
			Object object;
			object = mediatorUser.doWork(
					"http://203.0.113.40:8080/AndroidOA/jh/exchgeneral",
					"infojbPage", map);

			// A null reply still notifies the handler, so the dialog and refresh end. The list is
			// left as it was.
			if (object == null) {
				mHandler.sendEmptyMessage(0);
				break;
			}
			final String xml = object.toString();
			// List changes and parsing are moved to the UI thread, the thread that reads the list
			// through the adapter.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Page 1 replaces the list, while later pages append to it.
			if (currentPage == 1) {
				arrayPeriodcalInfo.clear();
			}
			try {
				parseDoWorkData(xml);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// dispatchMessage runs handleMessage at once on this thread instead of queueing
				// it. Because it sits in finally, the refresh ends even if parsing throws.
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
			}
				}
			});
			break;

		default:
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calretor.oasystem.activity.ActivityBase#setViewClick()
	 */
	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		imageHome.setOnClickListener(this);
		imageRefersh.setOnClickListener(this);
		imageExit.setOnClickListener(this);
		lvPeriodicalInfo.setOnRefreshListener(mOnRefreshListener);
		lvPeriodicalInfo.setOnItemClickListener(onItemClickListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calretor.oasystem.activity.ActivityBase#setNav()
	 */
	@Override
	protected void setNav() {
		// The right navigation button is hidden and the base title is set. The total count is
		// appended later by mHandler.
		navigationLayout.getBtn_right().setVisibility(View.GONE);
		navigationLayout.getTv_title().setText("期刊信息");
	}

	/**
	 * 解析期刊数据；
	 * 
	 * @param xml
	 */
	private void parseDoWorkData(String xml) throws XmlPullParserException,
			IOException {

		// Walks the pull events in order. A start tag whose name ends with the entity suffix
		// creates a new entity. The tags that follow fill its title, time and identification from
		// their text, and the matching end tag appends it to arrayPeriodcalInfo. A count tag sets
		// totalCount. Tags that match none of these are passed over.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = factory.newPullParser();
		pullParser.setInput(new StringReader(xml));
		int event = pullParser.getEventType();
		DoWorkEntity doWorkEntity = null;
		while (event != XmlPullParser.END_DOCUMENT) {

			switch (event) {
			case XmlPullParser.START_TAG:
				String start_tag = pullParser.getName();
				System.out.println(start_tag);
				if (start_tag != null) {
					if (start_tag.endsWith("数据要素")) {
						doWorkEntity = new DoWorkEntity();
					} else if (start_tag.endsWith("标题")) {
						String title = pullParser.nextText();
						doWorkEntity.setTitle(title);

					} else if (start_tag.equals("接收时间")) {
						String time = pullParser.nextText();
						doWorkEntity.setTime(time);
					} else if (start_tag.equals("标识")) {
						String identification = pullParser.nextText();
						doWorkEntity.setIdentification(identification);
					} else if (start_tag.equals("条数")) {
						/**
						 * 获取总条数；
						 */
						totalCount = Integer.parseInt(pullParser.nextText());
					}

				}

				break;
			case XmlPullParser.END_TAG:
				String end_tag = pullParser.getName();
				if (end_tag != null) {
					if (end_tag.equals("数据要素")) {
						arrayPeriodcalInfo.add(doWorkEntity);
					}

				}
				break;
			}

			// Advancing at the end of the loop handles the first event, START_DOCUMENT, before the
			// first next call.
			event = pullParser.next();

		}

	}

	class DoWorkListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public DoWorkListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		/**
		 * Row count follows the list directly, so notifyDataSetChanged is enough after onMsg
		 * changes it.
		 */
		public int getCount() {
			return arrayPeriodcalInfo.size();
		}

		/**
		 * Returns null and 0 for item and id. The click listener reads arrayPeriodcalInfo itself
		 * instead of going through the adapter.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled rows carry their ViewHolder as the tag, so the two TextView lookups happen
			// only when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
				viewHolder.tvTilte = (TextView) convertView
						.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			DoWorkEntity doWorkEntity = arrayPeriodcalInfo.get(position);
			if (doWorkEntity != null) {
				// The title goes in the first text view and the receive time in the second.
				viewHolder.tvTilte.setText(doWorkEntity.getTitle());
				viewHolder.tvContent.setText(doWorkEntity.getTime());
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView tvTilte;
			public TextView tvContent;

		}
	}

}
