/*
 * Shows one department-inbox mail. On start it requests the mail's XML content and makes a second
 * call for the id passed in the intent. The XML's labelled fields and attachment records go into
 * two lists owned by a shared adapter, and the list is refreshed through a Handler. Tapping an
 * attachment row reaches onDownload, which either opens a cached copy under the OASystem folder or
 * queues a task whose JSON response carries the file as Base64; that file is written to disk and
 * opened in a viewer chosen by MIME type. The right navigation button opens a reply/forward
 * chooser that passes the subject and sender captured while parsing.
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
import com.calretor.oasystem.adapter.AdapterDoWorkDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.EntityKeyValue;
import com.calretor.oasystem.entity.InboxDetailEntity;
import com.calretor.oasystem.entity.NoticeDetailEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.DownloadInterface;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetWorkDownload;
import com.calretor.oasystem.network.NetgCallback;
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
 * @descriptionot ：部门收件箱详情
 */
public class ActivityDepartmentsInboxDetail extends ActivityBase implements
		DownloadInterface, NetgCallback {

	private InboxDetailEntity inboxDetailEntity;
	/**
	 * Built on the first tap of the right button and reused by every later tap.
	 */
	private AlertDialog.Builder alertDialog;// 提示框

	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;
	private NavigationLayout navigationLayout;
	private ListView lvNoticeDetail;
	private AdapterDoWorkDetail adapterDoWork;
	private ArrayList<String> arrayTitle;
	private ArrayList<AttachmentsEntity> arrayAttachmentsEntities;
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;
	private String fileName;
	/**
	 * Mail id taken from the "fileId" intent extra and sent as unId by both mail requests; parsing
	 * replaces it with the text of a 标识 element when one appears.
	 */
	private String fildId;
	private NoticeDetailEntity noticeDetailEntity;
	/**
	 * Read only by the download receiver, which opens it with ACTION_VIEW after a failed download
	 * when it is non-null.
	 */
	private String urlPath;
	
	// 接收来自服务端的消息
	private Handler mHandler = new Handler() {
		// Code 1008 hides the progress dialog and reports a missing file, and 1009 only hides the
		// dialog. Any other code, such as the 0 sent after parsing, hides the dialog and redraws
		// the list from the parsed data.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1008) {
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivityDepartmentsInboxDetail.this)
						.showToast("文件不存在");
			} else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			} else {
				reloadData();
			}
		}
	};

	/**
	 * Text of the field labelled 标题, set by addKeyValue and copied into the reply or forward
	 * entity; it stays null if no such field is parsed.
	 */
	private String Subject;

	/**
	 * Text of the field labelled 发件人, set by addKeyValue and passed on as the sender for reply or
	 * forward.
	 */
	private String SendTo;

	/** 接收下载完成后系统发出的广播 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			// The status comes from NetWorkDownload's own query, not from the broadcast's extras.
			int status = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(ActivityDepartmentsInboxDetail.this);

			switch (status) {

			// Paused and pending have no break, so they fall through to the running case and all
			// three only log.
			case DownloadManager.STATUS_PAUSED:

				Log.v("down", "STATUS_PAUSED");

			case DownloadManager.STATUS_PENDING:

				Log.v("down", "STATUS_PENDING");

			case DownloadManager.STATUS_RUNNING:

				Log.v("down", "STATUS_RUNNING");

				break;

			case DownloadManager.STATUS_SUCCESSFUL:

				// 下载成功，可以点击通知
				Log.v("down", "下载完成");
				CustomToast.getInstant(ActivityDepartmentsInboxDetail.this)
						.showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;

			case DownloadManager.STATUS_FAILED:

				// On failure, a non-null urlPath is handed to whatever app handles ACTION_VIEW for
				// it, and the progress dialog is closed either way.
				if (null != urlPath) {
					Intent intent2 = new Intent();
					intent2.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(urlPath);
					intent2.setData(content_url);
					ActivityDepartmentsInboxDetail.this.startActivity(intent2);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so any view lookups made during the base
		// class's creation find this layout.
		setContentView(R.layout.activity_periodicalinfo_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {

		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		fildId = getIntent().getStringExtra("fileId");
		arrayTitle = new ArrayList<String>();
		arrayAttachmentsEntities = new ArrayList<AttachmentsEntity>();
		arrayEntityKeyValue = new ArrayList<EntityKeyValue>();
		// The adapter holds these exact list instances and gets this activity as its download
		// callback. Parsing therefore fills the lists in place and notifyDataSetChanged shows the
		// result; assigning new lists would leave the adapter showing the old ones.
		adapterDoWork = new AdapterDoWorkDetail(this, arrayEntityKeyValue,
				arrayAttachmentsEntities, this);

	}

	@Override
	protected void initView() {

		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvNoticeDetail = (ListView) findViewById(R.id.lvPeriodicalInfoDetail);
		lvNoticeDetail.setAdapter(adapterDoWork);

	}

	@Override
	protected void initData() {

		// The progress dialog stays up until the ContentMail result is handled through mHandler,
		// either by reloadData or by code 1009.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.ContentMail, this));
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.whetherReadMail, this));

	}

	@Override
	protected void setViewClick() {

		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);

	}

	@Override
	protected void setNav() {

		navigationLayout.getTv_title().setText("详情");
		navigationLayout.getBtn_right().setText("编辑");

	}

	@Override
	public void onMsg(Msg msg) {

		switch (msg.getCoreMsg()) {

		// Posts the mail id and user name to the contentMail method and treats the response's
		// string form as XML.
		case ContentMail:
			if (fildId != null) {
				String URL = "http://172.21.153.40:8080/AndroidOA/jh/exchksmail";
				String methodName = "contentMail";
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("userId", userInfo.getUserName());
				Object response = mediatorUser.getOaOffice(URL, methodName, map);
				// With no response, code 1009 only closes the dialog, so the list keeps whatever
				// it held before.
				if (response == null) {
					mHandler.sendEmptyMessage(1009);
					break;
				}
				final String xml = response.toString();
				// Parsing and the handler call run on the UI thread because they fill the
				// adapter's lists. dispatchMessage calls handleMessage at once instead of queuing
				// it. Parse errors still dispatch code 0, so fields read before the error are
				// shown.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				try {
					parseDoWorkDetailData(xml);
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
			}
			break;
		case whetherReadMail:
			if (fildId != null) {
				String URL = "http://172.21.153.40:8080/AndroidOA/jh/exchksmail";
				String methodName = "whetherReadMail";
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("sName", userInfo.getUserName());
				// The result of this call is not used.
				mediatorUser.getOaOffice(URL, methodName, map);
			}
			break;
		case downLoadData:
			// 获取文件对象
			final AttachmentsEntity attachmentsEntity = msg
					.getAttachmentsEntity();
			String URL2 = "http://172.21.153.40:8080/AndroidOA/jh/enclosure";
			String methodName2 = "getEnclousure";
			Map<String, String> map2 = new LinkedHashMap<String, String>();
			map2.put("unid", attachmentsEntity.getAttachmentsURL());
			map2.put("enclousure", attachmentsEntity.getAttachmentsDownName());
			Object response2 = mediatorUser.getOaOffice(URL2, methodName2, map2);

			if (response2 != null) {
				// 接口返回-1044表示文件不存在
				if (response2.toString().equals("-1044")) {
					mHandler.sendEmptyMessage(1008); // 1008文件不在
					return;
				}

				try {
					// Expects a shape like {"data":[{"binaryStream":"..."}]}; only the first
					// element of data is read.
					JSONObject json = new JSONObject(response2.toString());
					JSONArray jsonArray = json.getJSONArray("data");
					JSONObject json1 = jsonArray.getJSONObject(0);
					String binaryStream = json1.getString("binaryStream");
					// 文件
					File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
					// An existing file is not rewritten; it is opened as it is.
					if (file.exists()) {

					} else {
						byte[] bytes = Base64.decode(binaryStream.toCharArray());
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						// A failed write deletes the partial file before rethrowing. Otherwise
						// onDownload would find it on the next tap and open it as a finished
						// download.
						try {
							fos.write(bytes);
						} catch (IOException e) {
							file.delete();
							throw e;
						} finally {
							fos.close();
						}
					}
					intentShowAttachment(file);
				} catch (Exception e) {
					e.printStackTrace();
					onDownloadFailed();
				}
			} else {
				onDownloadFailed();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Called only through mHandler, after parsing has filled the adapter's lists.
	 */
	private void reloadData() {

		CustomProgressDialog.hideProgressDialog();
		lvNoticeDetail.setVisibility(View.VISIBLE);
		adapterDoWork.notifyDataSetChanged();

	}

	/**
	 * Posted to the UI thread so the toast and dialog can be used from whatever thread handles the
	 * download.
	 */
	private void onDownloadFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivityDepartmentsInboxDetail.this)
						.showToast("下载失败");
			}
		});
	}

	/**
	 * Walks the XML with a pull parser. Recognised field tags become key/value rows through
	 * addKeyValue, and elements named 附件 become attachment records. Results are appended to the
	 * existing lists and never cleared, so a second parse adds a second set of rows.
	 */
	private void parseDoWorkDetailData(String xmlString) throws XmlPullParserException, IOException {

		XmlPullParserFactory factory = XmlPullParserFactory
				.newInstance();
		XmlPullParser mXmlParser = factory.newPullParser();
		mXmlParser.setInput(new StringReader(xmlString));
		int eventType = mXmlParser.getEventType();
		AttachmentsEntity attachmentsEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG: {
				String name = mXmlParser.getName();
				System.out.println(name);
				// Tags not matched below, including 数据要素, are skipped, and so is all text outside
				// the matched elements.
				if (name == null || name.equals("数据要素")) {
					break;
				} else if (name.equals("标识")) {
					// nextText moves the parser to this element's END_TAG, and the following
					// next() moves past it, so the END_TAG case never sees elements read this way.
					fildId = mXmlParser.nextText();
					break;
				} else if (name.equals("Subject")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.endsWith("SendTo")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("From")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("body")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("flow_yj6")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("flow_yj5")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("flow_yj4")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("GwOrigUnit")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("GwSubject")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("GwNum")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("GwIssueDate")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("GwSwClass")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("swfs")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("GwHurry")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("sendtype")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("GwFileClass")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("GwRegister")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("sendmemo")) {
					addKeyValue(mXmlParser);
					break;
				} else if (name.equals("附件")) {
					// A new record is started at each 附件 element. The child tags below fill in its
					// title, download name and path, which the downLoadData request later sends as
					// the enclousure and unid parameters.
					attachmentsEntity = new AttachmentsEntity();
					break;
				} else if (name.equals("显示名称")) {
					attachmentsEntity.setAttachmentsTitle(mXmlParser.nextText());
					break;
				} else if (name.equals("名称")) {
					attachmentsEntity
							.setAttachmentsDownName(mXmlParser.nextText());
					break;
				} else if (name.equals("路径")) {
					attachmentsEntity.setAttachmentsURL(mXmlParser.nextText());
					break;
				}
				break;
			}
			case XmlPullParser.END_TAG: {
				// 附件 is never read with nextText, so its END_TAG reaches this case, and the
				// finished record is added only when its element closes.
				if (mXmlParser.getName().equals("附件")) {
					arrayAttachmentsEntities.add(attachmentsEntity);
				} else if (mXmlParser.getName().equals("数据实体")) {
				}
				break;
			}
			}
			eventType = mXmlParser.next();
		}
	}

	/**
	 * 解析xml数据
	 * 
	 * @param mXmlParser
	 */
	private void addKeyValue(XmlPullParser mXmlParser) {
		// The first attribute, whatever its name, is the row's label. An element with no
		// attributes, an empty label or the literal label "null" adds no row, and its text is then
		// skipped by the main loop. For example, <Subject x="标题">Hi</Subject> adds label 标题, tag
		// Subject and value Hi, and sets Subject to "Hi".
		if (mXmlParser.getAttributeCount() >= 1) {
			String Value = mXmlParser.getAttributeValue(0);
			if (TextUtils.isEmpty(Value) || Value.equals("null")) {
			} else {
				EntityKeyValue entityKeyValue = new EntityKeyValue();
				entityKeyValue.setLabelName(mXmlParser.getAttributeValue(0));
				try {
					entityKeyValue.setTagName(mXmlParser.getName());
					// nextText leaves the parser on this element's END_TAG, which the caller's
					// next() then passes.
					entityKeyValue.setValue(mXmlParser.nextText());
					
					// These two labels are also kept in fields for the reply and forward screens.
					if (entityKeyValue.getLabelName().equals("标题")) {
						Subject = entityKeyValue.getValue();
					}
					
					if (entityKeyValue.getLabelName().equals("发件人")) {
						SendTo = entityKeyValue.getValue();
					}
					
					arrayEntityKeyValue.add(entityKeyValue);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called by the adapter with a row index into arrayAttachmentsEntities. If the title gives a
	 * path outside the base folder, nothing happens. An existing file opens straight away;
	 * otherwise the dialog is shown and the downLoadData task is queued with this attachment.
	 */
	public void onDownload(int position) {
		AttachmentsEntity attachmentsEntity = arrayAttachmentsEntities.get(position);
		if (null != attachmentsEntity) {
			File file;
			try {
				file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
			} catch (IOException e) {
				e.printStackTrace();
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
	 * Builds the path as <external storage>/OASystem/<title> and compares canonical paths to keep
	 * it inside that folder. For example, "a.doc" stays under OASystem/, but "../a.doc" resolves
	 * to <external storage>/a.doc, which lacks the "OASystem/" prefix and throws.
	 */
	private File getAttachmentFile(String title) throws IOException {
		File baseDir = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/OASystem/");
		File file = new File(baseDir.getPath() + "/" + title);
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid attachment name: " + title);
		}
		return file;
	}

	private void intentShowAttachment(File file) {
		// Code 1009 closes the progress dialog through the handler before the viewer starts.
		mHandler.sendEmptyMessage(1009);

		// 执行点击下载的文件
		 Intent intent = new Intent(Intent.ACTION_VIEW);
         // FLAG_ACTIVITY_NEW_TASK lets the viewer start as its own task.
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
         intent.setDataAndType(Uri.fromFile(file), type);
         startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The left button closes this screen with a custom exit animation, and the right button
		// opens the reply/forward chooser.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		
		case R.id.btn_right:
			createDialog();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 创建回复邮件|转发弹框
	 */
	private void createDialog() {
		// The builder and its listener are created once, and later taps show the same items again.
		// Subject and SendTo are read at the moment an item is tapped, so they reflect the latest
		// parse.
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("邮件管理")
					.setItems(new String[] { "回复", "转发" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Item 0, reply, opens the department reply screen with type
									// replyEmail. Both branches pass an InboxDetailEntity holding
									// SendTo as sender and Subject as subject.
									if (which == 0) {
										Intent intent = new Intent(
												ActivityDepartmentsInboxDetail.this,
												ActivityDepartmentsInboxReplyEmail.class);
										inboxDetailEntity = new InboxDetailEntity();
										inboxDetailEntity.setSender(SendTo);
										inboxDetailEntity.setSubject(Subject);
										Bundle mBundle = new Bundle();
										mBundle.putSerializable(IntentNameManger.inboxDetail,
												inboxDetailEntity);
										intent.putExtras(mBundle);
										intent.putExtra(IntentNameManger.type, IntentNameManger.replyEmail);
										startActivity(intent);
										overridePendingTransition(R.anim.push_top_out,
												R.anim.push_top_in);
									} else{
										// Item 1, forward, opens ActivityReplyEmail with type
										// forwarding, using the same entity contents as the reply
										// branch.
										Intent intent = new Intent(
												ActivityDepartmentsInboxDetail.this,
												ActivityReplyEmail.class);
										Bundle mBundle = new Bundle();
										
										inboxDetailEntity = new InboxDetailEntity();
										inboxDetailEntity.setSender(SendTo);
										inboxDetailEntity.setSubject(Subject);
										mBundle.putSerializable(IntentNameManger.inboxDetail,
												inboxDetailEntity);
										intent.putExtras(mBundle);
										intent.putExtra(IntentNameManger.type, IntentNameManger.forwarding);
										startActivity(intent);
									}
									overridePendingTransition(R.anim.push_top_out,
											R.anim.push_top_in);
								}
							}).setPositiveButton(null, null)
					.setNegativeButton("取消", null);
		}
		alertDialog.show();
	}
}
