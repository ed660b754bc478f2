/*
 * Loads the read record for one file and shows it as a single block of text. initData shows a
 * loading dialog and queues a Msg tagged LookRecord. onMsg requests lookRecord with the file id
 * and user name, parses the XML reply with an XmlPullParser, and stores the readinfo text in a
 * field. Every path through onMsg then sends 0 to mHandler, which hides the dialog and copies that
 * field into the TextView.
 */
package com.calretor.oasystem.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 阅读记录
 */
public class ActivityReadHistory extends ActivityBase
{

	private NavigationLayout navigationLayout;
	/**
	 * Read from the intent extra named by IntentNameManger.fileId. When it is null no request is
	 * made.
	 */
	private String fileId;
	private OAUserInfoManager userInfo;
	private TextView tvReadHistroy;
	private MediatorUser mediatorUser;
	/**
	 * Written by parseReadHistoryData on the thread that runs onMsg and read by mHandler. It stays
	 * null if the reply has no readinfo element, and a TextView shows null as empty text.
	 */
	private String readinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_read_history);
		super.onCreate(savedInstanceState);
	}

	/**
	 * 变量初始化
	 */
	@Override
	protected void initVariable()
	{
		fileId = getIntent().getStringExtra(IntentNameManger.fileId);
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
	}

	/**
	 * view的初始化
	 */
	@Override
	protected void initView()
	{
		tvReadHistroy = (TextView) findViewById(R.id.tvReadHistory);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
	}

	/**
	 * 数据初始化
	 */
	@Override
	protected void initData()
	{
		CustomProgressDialog.showProgressDialog(ActivityReadHistory.this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.LookRecord, ActivityReadHistory.this));
	}

	/**
	 * 调用所有的的点击监听事件
	 */
	@Override
	protected void setViewClick()
	{
		navigationLayout.getBtn_left().setOnClickListener(this);
	}

	/**
	 * 设置导航栏
	 */
	@Override
	protected void setNav()
	{
		navigationLayout.getTv_title().setText("阅读记录");
	}

	/**
	 * 从网络上获取数据
	 */
	@Override
	public void onMsg(Msg msg)
	{
		
		// The message type is not checked; any Msg delivered here triggers the lookRecord request.
		// A null fileId sends no request; message 0 still hides the loading dialog.
		if (fileId != null)
		{
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("unId", fileId);
			params.put("userId", userInfo.getUserName());
			Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchgeneral", "lookRecord", params);
			if (object != null)
			{
				// On a parse error the stack trace is printed and 0 is still sent, so the loading
				// dialog is hidden.
				try
				{
					parseReadHistoryData(object.toString());
					mHandler.sendEmptyMessage(0);
				} catch (XmlPullParserException e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				} catch (IOException e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(0);
				}
			} else
			{
				mHandler.sendEmptyMessage(0);
			}
		} else
		{
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Bound to the Looper of the thread that creates the activity, so setText runs on that thread
	 * whatever thread onMsg runs on.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			tvReadHistroy.setText(readinfo);
		}
	};

	/**
	 * 解析阅读记录数据
	 * 
	 * @param xmlResDate
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void parseReadHistoryData(String xmlResDate) throws XmlPullParserException, IOException
	{
		// Walks the events one at a time until END_DOCUMENT and examines only start tags.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(new StringReader(xmlResDate));
		int event = xmlPullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
			// 判断当前事件是否是开始标签事件
			case XmlPullParser.START_TAG:
				String nodeName = xmlPullParser.getName();
				System.out.println(nodeName);
				// Matching on the end of the name also matches prefixed names, because a default
				// parser is not namespace-aware and reports a name like x:readinfo as one string.
				// A name ending in 数据要素 is passed over. If several readinfo elements appear, the
				// text of the last one is kept.
				if (nodeName != null && !nodeName.endsWith("数据要素"))
				{
					if (nodeName.endsWith("readinfo"))
					{
						// nextText leaves the parser on that element's end tag, so the next()
						// below moves past it. If the element contains child tags, nextText throws
						// XmlPullParserException, which onMsg catches.
						readinfo = xmlPullParser.nextText();
					}
				} 
				break;
			default:
				break;
			}
			event = xmlPullParser.next();
		}
	}
}
