/*
 * Shows one received mail and opens its attachments. initData shows a progress dialog and submits
 * two tasks: the mail fetch (InBoxDetail) and the read-status report (whetherReadMail). onMsg runs
 * each task and parses the mail XML into inboxDetailEntity. It then posts to mHandler, whose
 * reloadData builds the row labels and refreshes the adapter. The adapter shares the label list
 * and entity objects with this activity. Tapping an attachment calls onDownload, which opens a
 * file already saved under the OASystem folder or submits a downLoadData task. That task decodes
 * the Base64 body to disk and then opens the file.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterInboxDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.DoWorkEntity;
import com.calretor.oasystem.entity.InboxDetailEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.ActivityFinishInterface;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.DownloadInterface;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetWorkDownload;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.encryption.Base64;
import com.calretor.oasytem.manger.IntentNameManger;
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
 * 收件箱详情
 */
public class ActivityInboxDetail extends ActivityBase implements
		ActivityFinishInterface, DownloadInterface {

	private NavigationLayout navigationLayout;
	private ListView lvInboxDetail;
	private AdapterInboxDetail adapterInboxDetail;
	/**
	 * Row labels shared with the adapter, so appending here and calling notifyDataSetChanged adds
	 * rows.
	 */
	private ArrayList<String> arrayTitle;
	/**
	 * Filled by parseDoWorkData, read by the adapter, and passed whole to the reply/forward
	 * screen.
	 */
	private InboxDetailEntity inboxDetailEntity;
	private MediatorUser mediatorUser;
	/**
	 * Mail id from the launching intent, sent as the key of both the content request and the
	 * read-status request.
	 */
	private String fileId;
	// 附件集合
	private ArrayList<AttachmentsEntity> arrayAttachmentsEntities;
	private OAUserInfoManager userInfo;
	// entity
	private DoWorkEntity doWorkEntity;
	private int index;

	/**
	 * Built lazily on the first edit tap and reused for later taps.
	 */
	private AlertDialog.Builder alertDialog;

	private String fileName;

	/**
	 * Opened in a browser by the download receiver on failure, and only when non-null.
	 */
	private String urlPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_inbox_detail);
		super.onCreate(savedInstanceState);
	}

	/**
	 * 接收核心消息
	 */
	@Override
	public void onMsg(Msg msg) {
		// Each submitted Msg carries a CoreMsg type and is dispatched here to do its network work.
		switch (msg.getCoreMsg()) {
		case InBoxDetail:
			// LinkedHashMap keeps the request parameters in insertion order.
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put(IntentNameManger.fileId, fileId);
			map.put("userId", userInfo.getUserName());

			Object result = mediatorUser
					.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchmail",
							"contentMail", map);
			// Message 1009 only hides the progress dialog, so a failed fetch leaves the list
			// without rows.
			if (result == null) {
				mHandler.sendEmptyMessage(1009);
				break;
			}
			try {
				parseDoWorkData(result.toString());
				// Any message other than 1008 or 1009 reaches the handler's else branch, so 0
				// triggers reloadData.
				mHandler.sendEmptyMessage(0);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1009);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1009);
			}
			break;

		case whetherReadMail:// 是否查看的状态
			// Without a mail id the read status is not reported; the call's result is not used.
			if (fileId != null) {
				Map<String, String> map1 = new LinkedHashMap<String, String>();
				map1.put("unId", fileId);
				map1.put("sName", userInfo.getUserName());
				mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchksmail",
						"whetherReadMail", map1);
			}
			break;
		case downLoadData:
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();

			Map<String, String> enclosureMap = new LinkedHashMap<String, String>();
			// The attachment's path value is sent as "unid" and its download name as "enclousure".
			enclosureMap.put("unid", attachmentsEntity.getAttachmentsURL());
			enclosureMap.put("enclousure",
					attachmentsEntity.getAttachmentsDownName());
			Object enclosureResult = mediatorUser.getOaOffice(
					"http://203.0.113.40:8080/AndroidOA/jh/enclosure", "getEnclousure", enclosureMap);
			if (enclosureResult != null) {
				// The literal result "-1044" means the server has no such file; 1008 hides the
				// dialog and shows the "file does not exist" toast.
				if (enclosureResult.toString().equals("-1044")) {
					mHandler.sendEmptyMessage(1008);
					return;
				}

				try {
					JSONObject object = new JSONObject(enclosureResult
							.toString());
					JSONArray array = object.getJSONArray("data");
					// Only the first element of "data" is read; its "binaryStream" holds the
					// Base64 file content.
					JSONObject jsonObject = array.getJSONObject(0);
					String content = jsonObject.getString("binaryStream");

					// 创建文件对象
					File file = getAttachmentFile(attachmentsEntity);
					// Null means the attachment title resolved outside the OASystem folder or
					// could not be resolved.
					if (file == null) {
						mHandler.sendEmptyMessage(1009);
						break;
					}

					// An existing file with the same title is reused as is and not downloaded
					// again.
					if (!file.exists()) {
						byte[] bytes = Base64.decode(content.toCharArray());
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(bytes);
						} catch (IOException e) {
							// The partial file is removed so a later tap does not treat it as
							// already downloaded; finally closes the stream on both paths.
							file.delete();
							throw e;
						} finally {
							fos.close();
						}
					}
					intentShowAttachment(file);

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				}
			} else {
				mHandler.sendEmptyMessage(1009);
			}
			break;
		}
	}

	/**
	 * Appends sender, subject and content labels, plus an attachment label when the first
	 * attachment has a non-empty title, then hides the dialog and refreshes the list.
	 */
	private void reloadData() {
		arrayTitle.add("发件人:");
		arrayTitle.add("主题:");
		arrayTitle.add("内容:");
		// 添加头标题
		if (inboxDetailEntity.getArrayAttachments().size() > 0) {
			AttachmentsEntity attachmentsEntity = inboxDetailEntity
					.getArrayAttachments().get(0);
			if (!TextUtils.isEmpty(attachmentsEntity.getAttachmentsTitle())) {
				arrayTitle.add("附件");
			}
		}

		CustomProgressDialog.hideProgressDialog();

		adapterInboxDetail.notifyDataSetChanged();

	}

	/**
	 * A no-argument Handler binds to the thread that creates the activity, so worker results
	 * posted here can touch views. 1008 hides the dialog and shows a toast, 1009 only hides it,
	 * and anything else rebuilds the rows.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (1008 == msg.what) {
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivityInboxDetail.this).showToast(
						"文件不存在");
			} else if (msg.what == 1009){
				CustomProgressDialog.hideProgressDialog();
			} else {
				reloadData();
			}
		};
	};

	@Override
	protected void initVariable() {
		// The adapter below receives these same list and entity objects, so this must run before
		// it is built.
		inboxDetailEntity = new InboxDetailEntity();
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
		fileId = getIntent().getStringExtra(IntentNameManger.fileId);

		arrayAttachmentsEntities = new ArrayList<AttachmentsEntity>();
		arrayTitle = new ArrayList<String>();
		adapterInboxDetail = new AdapterInboxDetail(this, arrayTitle,
				inboxDetailEntity, this);
		index = getIntent().getIntExtra("index", -1);
		doWorkEntity = (DoWorkEntity) getIntent().getSerializableExtra("inBox");
		finish = this;
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvInboxDetail = (ListView) findViewById(R.id.lvInboxDetail);
		lvInboxDetail.setAdapter(adapterInboxDetail);
	}

	@Override
	protected void initData() {
		// The dialog stays up until the handler receives 0, 1008 or 1009 from a task.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.InBoxDetail, this));
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.whetherReadMail, this));

	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(onClickListener);
		navigationLayout.getBtn_right().setOnClickListener(onClickListener);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
		navigationLayout.getBtn_right().setText("编辑");
	}

	/**
	 * 监听事件
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Returns result code 10001 carrying the launching intent's index extra, or -1 if it
			// had none, so the caller can tell which item was shown.
			case R.id.btn_left:
				Intent intent = new Intent();
				intent.putExtra("index", getIntent().getIntExtra("index", -1));
				setResult(10001, intent);

				finish();
				overridePendingTransition(R.anim.out, R.anim.out_in);
				break;
			case R.id.btn_right:
				createDialog();
				break;
			}
		}

	};

	/**
	 * Both choices open the reply screen with the mail entity; only the type extra differs: reply
	 * for item 0, forward otherwise.
	 */
	private void createDialog() {

		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("邮件管理")
					.setItems(new String[] { "回复", "转发" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										Intent intent = new Intent(
												ActivityInboxDetail.this,
												ActivityReplyEmail.class);
										Bundle mBundle = new Bundle();
										mBundle.putSerializable(
												IntentNameManger.inboxDetail,
												inboxDetailEntity);
										intent.putExtras(mBundle);
										intent.putExtra(IntentNameManger.type,
												IntentNameManger.replyEmail);
										startActivity(intent);
										overridePendingTransition(
												R.anim.push_top_out,
												R.anim.push_top_in);
									} else {
										Intent intent = new Intent(
												ActivityInboxDetail.this,
												ActivityReplyEmail.class);
										Bundle mBundle = new Bundle();
										mBundle.putSerializable(
												IntentNameManger.inboxDetail,
												inboxDetailEntity);
										intent.putExtras(mBundle);
										intent.putExtra(IntentNameManger.type,
												IntentNameManger.forwarding);
										startActivity(intent);
									}
									// Runs after either choice, so the reply path applies the
									// transition twice.
									overridePendingTransition(
											R.anim.push_top_out,
											R.anim.push_top_in);
								}
							})
					.setPositiveButton(null, null)
					.setNegativeButton("取消", null);
		}
		alertDialog.show();
	}

	/**
	 * 解析mail内容
	 * 
	 * @param object
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseDoWorkData(String object)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		// Pull parser over the raw response string, walked event by event until END_DOCUMENT.
		parser.setInput(new StringReader(object));

		int eventType = parser.getEventType();
		AttachmentsEntity attachmentsEntity = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();

				System.out.println(tagName);

				if (tagName == null) {
					break;
				} else if (!tagName.endsWith("数据要素")) {
					if (tagName.endsWith("SendTo")) {
						inboxDetailEntity.setSender(parser.nextText());
					} else if (tagName.equals("Subject")) {
						inboxDetailEntity.setSubject(parser.nextText());
					} else if (tagName.equals("body")) {
						inboxDetailEntity.setContent(parser.nextText());
					} else if (tagName.equals("附件")) {
						// An "附件" start tag begins a new attachment, and the following name tags
						// fill its title, download name and path. For example, a 显示名称 of a.doc
						// inside one 附件 yields one entity titled a.doc.
						attachmentsEntity = new AttachmentsEntity();
					} else if (tagName.equals("显示名称")) {
						attachmentsEntity.setAttachmentsTitle(parser.nextText());
					} else if (tagName.equals("名称")) {
						attachmentsEntity.setAttachmentsDownName(parser
								.nextText());
					} else if (tagName.equals("路径")) {
						attachmentsEntity.setAttachmentsURL(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				// A finished attachment joins the list. The list is attached to the entity only
				// when the closing "数据" tag is reached.
				if (parser.getName().equals("附件")) {
					arrayAttachmentsEntities.add(attachmentsEntity);
				} else if (parser.getName().equals("数据")) {
					inboxDetailEntity
							.setArrayAttachments(arrayAttachmentsEntities);
				}

				break;
			}
			// After nextText the parser sits on that field's end tag, so next() moves past it.
			// Those end tags never reach the END_TAG branch, which only cares about "附件" and "数据".
			eventType = parser.next();
		}
	}

	/**
	 * 下载附件
	 */
	@Override
	public void onDownload(int index) {
		// The index comes from the tapped attachment row; a file already on disk opens at once
		// without a network task.
		AttachmentsEntity attachmentsEntity = inboxDetailEntity
				.getArrayAttachments().get(index);
		if (attachmentsEntity != null) {
			// 创建文件对象
			File file = getAttachmentFile(attachmentsEntity);
			if (file == null) {
				return;
			}
			
			if (file.exists()) {
				intentShowAttachment(file);
			} else {
				CustomProgressDialog.showProgressDialog(this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(
						new Msg(CoreMsg.downLoadData, this, attachmentsEntity));
			}
		}
	}

	/**
	 * Joins the external storage root, "/OASystem/" and the attachment title. The canonical check
	 * rejects titles that escape the folder: "../a.txt" resolves to the root itself, which does
	 * not start with ".../OASystem/", so the method returns null.
	 */
	private File getAttachmentFile(AttachmentsEntity attachmentsEntity) {
		File baseDir = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/OASystem/");
		// 文件路径
		String filePath = Environment.getExternalStorageDirectory().getPath()
				+ "/OASystem/" + attachmentsEntity.getAttachmentsTitle();
		File file = new File(filePath);
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	private void intentShowAttachment(File file) {
		// Hides any progress dialog before launching the viewer.
		mHandler.sendEmptyMessage(1009);
		
		Intent intent = new Intent("android.intent.action.VIEW");

		// 在新任务中打开文件
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The MIME type from NetWorkDownload lets the system choose an app able to open this file.
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);

		startActivity(intent);

	}

	@Override
	public void finishAcitivty() {
		Intent intent = new Intent();
		intent.putExtra("index", getIntent().getIntExtra("index", -1));
		setResult(10001, intent);

		finish();
		overridePendingTransition(R.anim.out, R.anim.out_in);
	}

	// 下载状态广播接收器
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 获得下载状态
			int columnValue = NetWorkDownload.getNetWorkDownload()
					.queryDownloadStatus(ActivityInboxDetail.this);
			// Paused and pending fall through to the running case, so a paused download logs all
			// three lines before breaking.
			switch (columnValue) {
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v("down", "STATUS_RUNNING");
				// 正在下载，不做任何事情
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// 完成
				Log.v("down", "下载完成");
				CustomToast.getInstant(ActivityInboxDetail.this).showToast(
						"下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				
				break;
			case DownloadManager.STATUS_FAILED:
				// 用浏览器打开下载地址
				if (urlPath != null) {
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(urlPath);
					myIntent.setData(content_url);
					ActivityInboxDetail.this.startActivity(myIntent);
				}
				CustomToast.getInstant(ActivityInboxDetail.this).showToast(
						"下载失败请重试");
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			}
		}
	};
}
