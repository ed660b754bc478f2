/*
 * Shows one department outbox item. It fetches the item's XML by id from the OA server, turns
 * chosen elements into label and value rows plus attachment entries, and lists them through one
 * adapter. Server calls are queued as Msg tasks, and their results come back through onMsg, which
 * reports to mHandler by message code. Attachments are cached as files in an OASystem folder on
 * external storage. A tap opens a cached copy at once; otherwise the Base64 content is downloaded,
 * written to that folder and handed to another app by MIME type.
 */
package com.calretor.oasystem.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterDoWorkDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.EntityKeyValue;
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
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 部门发件详情界面
 */
public class ActivityDepartmentsOutboxDetail extends ActivityBase implements DownloadInterface, NetgCallback{
	private NavigationLayout navigationLayout; // 导航
	private MediatorUser mediatorUser;
	private AdapterDoWorkDetail adapterDoWork;
	private ListView lvNoticeDetail; // 公告详情控件
	private String fileName; // 文件名

	private ArrayList<String> arrayTitle;
	/**
	 * These lists are passed to the adapter in initVariable. Parsing and downloads fill them in
	 * place, so a later notifyDataSetChanged is enough to show new rows.
	 */
	private ArrayList<AttachmentsEntity> arrayAttachmentsEntities;
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;

	/**
	 * Starts as the fileId intent extra and is replaced by the 标识 value while parsing, so later
	 * attachment requests send the parsed id.
	 */
	private String fildId; // 文件id
	private String urlPath; // 文件下载路径
	private OAUserInfoManager userInfo;
	private NoticeDetailEntity noticeDetailEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
		adapterDoWork = new AdapterDoWorkDetail(this, arrayEntityKeyValue, arrayAttachmentsEntities, this); // 公文详情适配器
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvNoticeDetail = (ListView) findViewById(R.id.lvPeriodicalInfoDetail);
		lvNoticeDetail.setAdapter(adapterDoWork);
	}

	@Override
	protected void initData() {
		// The dialog stays up until mHandler gets a message. The ContentMail branch sends code 0
		// both for a null result and after parsing.
		CustomProgressDialog.showProgressDialog(ActivityDepartmentsOutboxDetail.this, "正在加载...");
		NetworkProcessor.getImageProcessor()
				.submitNewTask(new Msg(CoreMsg.ContentMail, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case ContentMail:
			// Without an id no request is made.
			if (fildId != null) {
				Map<String, String> param = new LinkedHashMap<String, String>();
				param.put("unId", fildId);
				param.put("userId", userInfo.getUserName());
				Object object = mediatorUser
						.getOaOffice(
								"http://203.0.113.40:8080/AndroidOA/jh/exchksmail",
								"contentMail", param);
				// A null result still sends code 0, which hides the dialog and shows the list as
				// it is.
				if (object == null) {
					mHandler.sendEmptyMessage(0);
					break;
				}
				final String xml = object.toString();
				// Parsing and the refresh run on the UI thread because they change the adapter's
				// lists. dispatchMessage calls handleMessage directly rather than queueing, so the
				// list refreshes right after parsing in the same run.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				// Parse errors are only logged. Rows added before the error stay in the lists and
				// are still shown.
				try {
					parseDoWorkDetailData(xml);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mHandler.dispatchMessage(mHandler.obtainMessage(0));
					}
				});
			}
			break;
		case downLoadData:
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
			Map<String, String> param = new LinkedHashMap<String, String>();
			param.put("unid", fildId);
			param.put("enclousure", attachmentsEntity.getAttachmentsTitle());
			Object object = mediatorUser.getOaOffice(
					"http://203.0.113.40:8080/AndroidOA/jh/enclosure",
					"getEnclousure", param);
			if (object != null) {
				// The server answer "-1044" is treated as a missing attachment.
				if (object.toString().equals("-1044")) {
					mHandler.sendEmptyMessage(1008);
					return;
				}
				try {
					// The file content is read as a Base64 string from data[0].binaryStream. A
					// missing key or an empty array throws and ends in code 1008.
					String content = new JSONObject(object.toString())
							.getJSONArray("data").getJSONObject(0)
							.getString("binaryStream");
					File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
					if (file == null) {
						mHandler.sendEmptyMessage(1008);
						return;
					}
					// An existing file is reused without writing again. Otherwise the decoded
					// bytes are written after the folder is created.
					if (!file.exists()) {
						byte[] bytes = Base64.decode(content.toCharArray());
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(bytes);
						} catch (IOException e) {
							// A failed write removes the partial file, so a later tap won't open
							// it as a cached copy. Rethrowing lets the outer catch report code
							// 1008.
							file.delete();
							throw e;
						} finally {
							fos.close();
						}
					}
					// Opening also sends code 1009, which hides the dialog shown by onDownload.
					intentShowAttachment(file);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1008);
				}
			} else {
				mHandler.sendEmptyMessage(1008);
			}
			break;
		}
	}

	/**
	 * 数据还原
	 */
	private void reloadData() {
		// Runs for every mHandler message other than 1008 and 1009.
		CustomProgressDialog.hideProgressDialog();
		lvNoticeDetail.setVisibility(View.VISIBLE);
		adapterDoWork.notifyDataSetChanged();
	}

	/**
	 * Walks the pull parser events once until END_DOCUMENT. Known field tags become rows through
	 * addKeyValue. Each 附件 element becomes one AttachmentsEntity, which its 显示名称, 名称 and 路径
	 * children fill and which is added to the list at its end tag. Those three child tags write to
	 * the current entity, so they rely on an open 附件 element before them.
	 */
	@SuppressWarnings("static-access")
	private void parseDoWorkDetailData(String xml) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventCode = parser.getEventType();
		AttachmentsEntity attachmentsEntity = null;
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				System.out.println(tagName);
				// Tags named 数据要素 are skipped. Any other tag not matched below is ignored as well,
				// but its children are still visited.
				if (tagName != null && !tagName.equals("数据要素")) {
					if (tagName.equals("标识")) {
						fildId = parser.nextText();
					} else if (tagName.equals("Subject")) { // 公文标题
						addKeyValue(parser);
					} else if (tagName.endsWith("SendTo")) { // 接受者
						addKeyValue(parser);
					} else if (tagName.equals("From")) { // 发送者
						addKeyValue(parser);
					} else if (tagName.equals("body")) { // 信件正文
						addKeyValue(parser);
					} else if (tagName.equals("flow_yj6")) {
						addKeyValue(parser);
					} else if (tagName.equals("flow_yj5")) {
						addKeyValue(parser);
					} else if (tagName.equals("flow_yj4")) {
						addKeyValue(parser);
					} else if (tagName.equals("GwOrigUnit")) { // 针对单位
						addKeyValue(parser);
					} else if (tagName.equals("GwSubject")) { // 公文主题
						addKeyValue(parser);
					} else if (tagName.equals("GwNum")) { // 份数
						addKeyValue(parser);
					} else if (tagName.equals("GwIssueDate")) { // 公文日期
						addKeyValue(parser);
					} else if (tagName.equals("GwSwClass")) { // 公文类型
						addKeyValue(parser);
					} else if (tagName.equals("swfs")) { // 发送种类
						addKeyValue(parser);
					} else if (tagName.equals("GwHurry")) { // 紧急
						addKeyValue(parser);
					} else if (tagName.equals("sendtype")) { // 发送类型
						addKeyValue(parser);
					} else if (tagName.equals("GwFileClass")) { // 文件级别
						addKeyValue(parser);
					} else if (tagName.equals("GwRegister")) { // 登记人
						addKeyValue(parser);
					} else if (tagName.equals("sendmemo")) { // 备注
						addKeyValue(parser);
					}else if (tagName.equals("附件")) { // 附件
						attachmentsEntity = new AttachmentsEntity();
					} else if (tagName.equals("显示名称")) {
						attachmentsEntity.setAttachmentsTitle(parser.nextText());
					} else if (tagName.equals("名称")) {
						attachmentsEntity.setAttachmentsDownName(parser.nextText());
					} else if (tagName.equals("路径")) {
						attachmentsEntity.setAttachmentsURL(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if(parser.getName().equals("附件")){
					arrayAttachmentsEntities.add(attachmentsEntity);
				}else if(parser.getName().equals("数据实体")){
				}
				break;
			case XmlPullParser.START_DOCUMENT:
				break;
			default:
				break;
			}
			// After nextText the parser already sits on the element's END_TAG, so next moves past
			// it. This is why field end tags never reach the END_TAG case, while 附件, read without
			// nextText, does.
			eventCode = parser.next();
		}
	}

	/**
	 * Adds one row only when the element's first attribute value is neither empty nor the text
	 * "null". That value becomes the label, the tag name is kept, and the element text becomes the
	 * value. For example, a GwNum element with first attribute 份数 and text 3 gives label 份数, tag
	 * GwNum and value 3. With first attribute "null" nothing is added, and the main loop then
	 * steps over its text.
	 */
	private void addKeyValue(XmlPullParser parser) {
		if (parser.getAttributeCount() >= 1) {
			String nameValue = parser.getAttributeValue(0);
			if (TextUtils.isEmpty(nameValue) || nameValue.equals("null")) {
				return;
			}
			EntityKeyValue keyValue = new EntityKeyValue();
			keyValue.setLabelName(parser.getAttributeValue(0));
			try {
				keyValue.setTagName(parser.getName());
				keyValue.setValue(parser.nextText());
				arrayEntityKeyValue.add(keyValue);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The adapter calls this with the tapped attachment's position in arrayAttachmentsEntities. A
	 * cached file opens at once. Otherwise a downLoadData task is queued, and the dialog stays up
	 * until code 1008 or 1009 arrives.
	 */
	@Override
	public void onDownload(int position) {
		AttachmentsEntity attachmentsEntity = arrayAttachmentsEntities.get(position);
		if (attachmentsEntity != null) {
			File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
			if (file == null) {
				CustomToast.getInstant(this).showToast("文件不存在");
				return;
			}
			if (file.exists()) {
				intentShowAttachment(file);
			} else {
				CustomProgressDialog.showProgressDialog(this, "正在下载");
				NetworkProcessor
						.getImageProcessor()
						.submitNewTask(
								new Msg(CoreMsg.downLoadData, this,
										attachmentsEntity));
			}
		}
	}

	/**
	 * 获取附件在本地附件目录中的文件，不在该目录内时返回null
	 */
	private File getAttachmentFile(String title) {
		String dirPath = Environment.getExternalStorageDirectory().getPath()
				+ "/OASystem/";
		File file = new File(dirPath + title);
		try {
			// The base ends with a separator so that a sibling folder such as OASystem2 fails the
			// prefix test. A title like a.doc resolves inside OASystem and is kept, while ../a.doc
			// resolves outside and gives null.
			String base = new File(dirPath).getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	/**
	 * 使用第三方应用程序打开附件
	 */
	private void intentShowAttachment(File file) {
		// The dialog is told to hide before the viewer starts.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);// 获取文件的MIME类型
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	/**
	 * Code 1008 hides the dialog and shows the not-found toast, 1009 only hides it, and any other
	 * code, 0 here, refreshes the list.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1008) {
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivityDepartmentsOutboxDetail.this).showToast("文件不存在");
			} else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			} else {
				reloadData();
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = NetWorkDownload.getNetWorkDownload()
					.queryDownloadStatus(ActivityDepartmentsOutboxDetail.this);
			// PAUSED and PENDING have no break, so they fall through and also log the RUNNING line
			// before leaving the switch.
			switch (status) {
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				// 正在下载，不做任何事情
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v("down", "下载完成");
				// 完成
				CustomToast.getInstant(ActivityDepartmentsOutboxDetail.this).showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:
				// On failure, the link in urlPath is opened in a viewer instead, when it is set.
				Intent view_url = new Intent();
				view_url.setAction(Intent.ACTION_VIEW);
				// 把url字符串转换成URI对象
				if (urlPath != null) {
					Uri content_url = Uri.parse(urlPath);
					view_url.setData(content_url);
					startActivity(view_url);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Only the left button acts. Clicks on the right button, which setViewClick also
		// registers, reach default and do nothing.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;

		default:
			break;
		}
	}
}
