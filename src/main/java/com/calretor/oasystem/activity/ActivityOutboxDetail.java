/*
 * Shows one sent mail and its attachments. initData shows a progress dialog and submits a
 * ContentMail task. onMsg then requests the mail as XML, parses it into outBoxDetail and
 * arrayAttchments, and signals mHandler, which fills the text views and the attachment list.
 * Tapping an attachment either opens a file already stored under the OASystem folder on external
 * storage, or submits a downLoadData task. That task fetches a Base64 payload inside JSON, writes
 * it to that file and opens it with an ACTION_VIEW intent. Results reach the screen only through
 * mHandler's message codes: 0 means the load finished, 1008 means an attachment failed and 1009
 * means the viewer was launched.
 */
package com.calretor.oasystem.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterAttachmens;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.OutboxDetailEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetWorkDownload;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasystem.widget.MyListView;
import com.calretor.oasytem.encryption.Base64;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *类 名：发件箱详情
 */
@SuppressLint("HandlerLeak")
public class ActivityOutboxDetail extends ActivityBase implements NetgCallback{
	private NavigationLayout navigationLayout;

	private TextView tvReceiver, tvOriginator, tvTheme, tvContent, tvAttarch;
	private ListView lvOutboxDetail;
	private MyListView lvAttatch;
	private MediatorUser mediatorUser;
	/**
	 * Set by parseOutboxDetailData; mHandler treats null as a failed load and shows a server error
	 * instead of filling the views.
	 */
	private OutboxDetailEntity outBoxDetail;
	/**
	 * Filled during parsing with attachments whose display title is not empty; its indexes match
	 * the list rows, so a tapped position picks its entity directly.
	 */
	private ArrayList<AttachmentsEntity> arrayAttchments;
	private ArrayList<String> arrayTitle;
	private OAUserInfoManager userInfo;
	/**
	 * fileId comes from the launching intent and is sent as the mail's unId; it must be set before
	 * the ContentMail task is submitted.
	 */
	private String fileName, fileId, urlPath;
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_outbox_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		arrayAttchments = new ArrayList<AttachmentsEntity>();

	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		tvReceiver = (TextView) findViewById(R.id.tvReceiver);
		tvOriginator = (TextView) findViewById(R.id.tvOriginator);
		tvTheme = (TextView) findViewById(R.id.tvTheme);
		tvContent = (TextView) findViewById(R.id.tvContent);
		lvAttatch = (MyListView) findViewById(R.id.lvAttatch);
		tvAttarch = (TextView) findViewById(R.id.tvAttarch);
		scrollView = (ScrollView) findViewById(R.id.scrollViewOutBox);
	}

	@Override
	protected void initData() {
		// The dialog stays up until mHandler receives any message, because every message path
		// hides it first.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		fileId = getIntent().getStringExtra("fileId");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ContentMail, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
	}

	@Override
	public void onMsg(Msg msg) {
		Map<String, String> map;
		Object object;
		switch (msg.getCoreMsg()) {
		case ContentMail:
			map = new LinkedHashMap<String, String>();
			map.put("unId", fileId);
			map.put("userId", userInfo.getUserName());
			// The user name from OAUserInfoManager is sent as userId next to the mail id; a null
			// reply skips parsing and still signals code 0, so the spinner closes.
			object = mediatorUser.doWork("http://172.21.153.40:8080/AndroidOA/jh/exchmail", "contentMail", map);
			if(object == null) {
				mHandler.sendEmptyMessage(0);
				break;
			}
			try {
				parseOutboxDetailData(object.toString());
				mHandler.sendEmptyMessage(0);
				
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				outBoxDetail = null;
				mHandler.sendEmptyMessage(0);
			} catch (IOException e) {
				e.printStackTrace();
				outBoxDetail = null;
				mHandler.sendEmptyMessage(0);
			}
			
			break;
		case downLoadData:
			AttachmentsEntity entity = msg.getAttachmentsEntity();
			map = new LinkedHashMap<String, String>();
			// The attachment's path becomes the unid key and its stored name becomes the
			// enclousure key, both as set by the parser.
			map.put("unid", entity.getAttachmentsURL());
			map.put("enclousure", entity.getAttachmentsDownName());
			object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/enclosure", "getEnclousure", map);
			if(object != null) {
				// A reply of exactly "-1044" is handled like a missing file, before any JSON
				// parsing is tried.
				if(object.toString().equals("-1044")) {
					mHandler.sendEmptyMessage(1008);
					break;
				}
				try {
					// Expected reply shape: {"data":[{"binaryStream":"<Base64>"}]}; only the first
					// array element is read, and a missing key lands in the catch below as code
					// 1008.
					JSONObject o = new JSONObject(object.toString());
					JSONArray oJsonArray = o.getJSONArray("data");
					String outOBect = oJsonArray.getJSONObject(0).getString("binaryStream");
					
					// Uses the same path rule as onDownload, so a file written here is found there
					// next time and opened without a request.
					File file = attachmentFile(entity);
					if(file == null) {
						mHandler.sendEmptyMessage(1008);
						break;
					}
					// An existing file is not overwritten; the payload is decoded and written only
					// when the file is absent.
					if(!file.exists()) {
			           byte[] bArray = Base64.decode(outOBect.toCharArray());
			           file.getParentFile().mkdirs();
			           FileOutputStream fos = new FileOutputStream(file);
			           boolean written = false;
			           try {
			               fos.write(bArray);
			               written = true;
			           } finally {
			               fos.close();
			               if (!written) {
			                   file.delete();
			               }
			           }
					}
					intentShowAttachment(file);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1008);
				}
			} else {
				mHandler.sendEmptyMessage(1008);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Created without a Looper argument, so it runs on the thread that built the activity; every
	 * message first hides the progress dialog.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if(msg.what == 1008) {
				CustomToast.getInstant(ActivityOutboxDetail.this).showToast("文件不存在");
				return;
			}
			
			// 1009 is sent just before a viewer is launched and only needs the dialog closed.
			if(msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
				return;
			}
			
			if(outBoxDetail == null) {
				CustomToast.getInstant(ActivityOutboxDetail.this).showToast("服务器出错");
				return;
			}
			
			// A missing recipient is shown as an empty string; the string resources are read as
			// HTML, so markup in them is rendered.
			Spanned sendTo = Html.fromHtml(getResources().getString(
					R.string.outbox_receiver, 
					outBoxDetail.getSendTo() == null ? "" : outBoxDetail.getSendTo()));
			if(sendTo != null) {
				tvReceiver.setText(sendTo);
			}
			
			Spanned sourceFrom = Html.fromHtml(getResources().getString(
					R.string.outbox_originator, 
					outBoxDetail.getSourceFrom()));
			if(sourceFrom != null) {
				tvOriginator.setText(sourceFrom);
			}
			
			Spanned title = Html.fromHtml(getResources().getString(
					R.string.outbox_theme, 
					outBoxDetail.getTitle()));
			if(title != null) {
				tvTheme.setText(title);
			}
			
			Spanned content = Html.fromHtml(getResources().getString(
					R.string.outbox_content, 
					outBoxDetail.getContent()));
			if(content != null) {
				tvContent.setText(content);
			}
			
			// The attachment list, its click handler and its label are set up only when at least
			// one titled attachment was parsed.
			if (arrayAttchments.size() > 0) {
				lvAttatch.setAdapter(new AdapterAttachmens(ActivityOutboxDetail.this, arrayAttchments));
				lvAttatch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onDownload(arrayAttchments.get(position));
					}

				});
				tvAttarch.setVisibility(View.VISIBLE);
			}
			// Scrolls back to the top 200 ms later, after the newly set text has been laid out,
			// since filling the views can leave the scroll position moved.
			mHandler.postDelayed(runnable, 200);
		};
	};
	private Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
	        scrollView.scrollTo(0, 0);
	    }
	};
	/**
	 * Pull-parses the mail XML. A tag ending in 数据要素 starts a new detail entity, and later SendTo,
	 * From, Subject and body tags fill it. A 附件 tag starts an attachment whose child tags supply
	 * title, name and path. nextText moves the parser to the child's end tag, so only the 附件 end
	 * tag reaches the END_TAG case.
	 */
	private void parseOutboxDetailData(String data) throws XmlPullParserException, IOException{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		AttachmentsEntity entity = null;
		parser.setInput(new StringReader(data));
		 int eventType = parser.getEventType();
		 String tag;
		 while (eventType != XmlPullParser.END_DOCUMENT) {
		  
			 switch (eventType) {
			  case  XmlPullParser.START_TAG:
			   tag= parser.getName();
			   System.out.println(tag);
			   if (tag != null) {
				   // SendTo and the record tag match by suffix, so prefixed names such as a
				   // namespaced SendTo still match; the other tags must match exactly.
				   if(tag.endsWith("数据要素")) {
						outBoxDetail = new OutboxDetailEntity();
					} else if(tag.endsWith("SendTo")) {
						outBoxDetail.setSendTo(parser.nextText());
					} else if(tag.equals("From"))  {
						outBoxDetail.setSourceFrom(parser.nextText());
					} else if(tag.equals("Subject"))  {
						outBoxDetail.setTitle(parser.nextText());
					} else if(tag.equals("body"))   {
						outBoxDetail.setContent(parser.nextText());
					}else if(tag.equals("附件"))  {
						entity = new AttachmentsEntity();
					}else if (tag.equals("显示名称")) {
						entity.setAttachmentsTitle(parser.nextText());
					}else if (tag.equals("名称")) {
						entity.setAttachmentsDownName(parser.nextText());
					}else if (tag.equals("路径")) {
						entity.setAttachmentsURL(parser.nextText());
					}
			   } 
			   break;
			  case XmlPullParser.END_TAG:
				  // The name check runs first, so entity is read only at a 附件 end tag; an
				  // attachment without a display title is dropped.
				  if(parser.getName().equals("附件") && !TextUtils.isEmpty(entity.getAttachmentsTitle())) {
					  arrayAttchments.add(entity);
				  }
			   break;
			  default :
			   break;
			 }
		   eventType = parser.next();
			}
	}

	/**
	 * A file already on disk opens at once with no network call; otherwise a download task is
	 * queued and the dialog stays up until mHandler hears back.
	 */
	public void onDownload(AttachmentsEntity entity) {
		if(entity != null) {
			File file = attachmentFile(entity);
			if(file == null) {
				CustomToast.getInstant(ActivityOutboxDetail.this).showToast("文件不存在");
				return;
			}
			if(file.exists()) {
				intentShowAttachment(file);
			} else {
				CustomProgressDialog.showProgressDialog(this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.downLoadData, this, entity));
			}
		}
	}
	
	/**
	 * Builds the OASystem folder path from the attachment's display title; a null title becomes
	 * the name "null". Returns null when the canonical path leaves that folder. For example,
	 * "report.pdf" becomes <external>/OASystem/report.pdf and is kept, while "../a.txt" resolves
	 * to <external>/a.txt and is rejected.
	 */
	private File attachmentFile(AttachmentsEntity entity) {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/OASystem/");
		File file = new File(dir, String.valueOf(entity.getAttachmentsTitle()));
		try {
			if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is set on the intent. The MIME type comes from the file via
	 * NetWorkDownload, so the system picks an app able to open that type.
	 */
	private void intentShowAttachment(final File file) {
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The toast is posted through mHandler so it is shown on the handler's thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					CustomToast.getInstant(ActivityOutboxDetail.this).showToast("没有可打开此文件的应用");
				}
			});
		}
	}
	
	
	/**
	 * Reacts to DownloadManager broadcasts by asking NetWorkDownload for the current status.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int result = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(
					ActivityOutboxDetail.this);
			switch (result) {

			// On failure, and if urlPath is set, the address is opened with a plain ACTION_VIEW
			// intent; the dialog is hidden either way.
			case DownloadManager.STATUS_FAILED:
				// 下载失败时改用浏览器打开
				if(urlPath  != null) {
					Intent  i = new  Intent ();
					i.setAction(Intent.ACTION_VIEW);
					Uri   content_url   =   Uri.parse(urlPath);
			        i.setData(content_url);  
			        startActivity(i);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			// Paused and pending only log and then fall through to the running case's break, so
			// all three leave the dialog up.
			case DownloadManager.STATUS_PAUSED:
				
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				// 正在下载，不做任何事情
				Log.v("down", "STATUS_RUNNING");
				break;
				
			// Success only informs the user; the file is opened from the download notification,
			// not from here.
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v("down", "下载完成"); 
				CustomToast.getInstant(ActivityOutboxDetail.this).showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			}

		}

	};
}
