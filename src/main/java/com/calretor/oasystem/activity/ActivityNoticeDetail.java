/*
 * Loads one notice's details by the id passed in the intent, parses the XML reply into a
 * NoticeDetailEntity, and shows it as labelled rows through AdapterNoticeDetail. initData shows a
 * progress dialog and submits a ContentInfoBriefing Msg to NetworkProcessor, which calls back into
 * onMsg. onMsg posts codes to mHandler, and the handler either dismisses the dialog or rebuilds
 * the title rows. Tapping an attachment calls onDownload. If the file already exists under the
 * OASystem folder on external storage, it is opened at once. Otherwise a downLoadData Msg is
 * submitted, and onMsg decodes the reply's Base64 content, writes the file and opens it with a
 * viewer app.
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
import com.calretor.oasystem.adapter.AdapterNoticeDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @description 文件详情列表
 *
 */
public class ActivityNoticeDetail extends ActivityBase implements
		DownloadInterface, NetgCallback {
	private NavigationLayout navigationLayout;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;
	private ListView lvNoticeDetail;// 详情列表
	/**
	 * Read from the "fileId" intent extra and sent as "unId" in the detail request.
	 */
	private String fildId;// 传入数据id
	/**
	 * The adapter receives this same instance, so parseNoticeDetailData fills the object the list
	 * already shows.
	 */
	private NoticeDetailEntity noticeDetailEntity;// 数据实体
	private ArrayList<AttachmentsEntity> arrayAttachmentsEntities;
	/**
	 * Row labels shared with the adapter and filled by reloadData.
	 */
	private ArrayList<String> arrayTitle;// 标题
	private AdapterNoticeDetail adapterNoticeDetail;// 详情适配器
	private String fileName;
	private String urlPath;
	/**
	 * Handler codes used in this class: 1008 means the server reported the attachment missing,
	 * 1009 only dismisses the dialog, and any other code (0 after a parse) builds the rows.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (1008 == msg.what) {
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivityNoticeDetail.this).showToast(
						"文件不存在");
			} else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			} else {
				ActivityNoticeDetail.this.reloadData();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_periodicalinfo_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		// Null when the extra is absent. onMsg then sends no request and posts no handler message,
		// so the loading dialog stays up.
		fildId = getIntent().getStringExtra("fileId");
		arrayTitle = new ArrayList<String>();
		arrayAttachmentsEntities = new ArrayList<AttachmentsEntity>();
		noticeDetailEntity = new NoticeDetailEntity();
		adapterNoticeDetail = new AdapterNoticeDetail(this, arrayTitle,
				noticeDetailEntity, this);
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvNoticeDetail = (ListView) findViewById(R.id.lvPeriodicalInfoDetail);
		lvNoticeDetail.setAdapter(adapterNoticeDetail);
	}

	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		// Only queues the request. The reply is handled in onMsg under ContentInfoBriefing.
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.ContentInfoBriefing, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		// The right button shares onClick, but onClick handles only btn_left, so taps on the right
		// button do nothing.
		navigationLayout.getBtn_right().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case ContentInfoBriefing: {
			if (fildId != null) {
				Object object = null;
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				// The logged-in user name is sent as userId next to the notice id.
				map.put("userId", userInfo.getUserName());
				object = mediatorUser.getOaOffice(
						"http://172.21.153.40:8080/AndroidOA/jh/exchgeneral",
						"contentElectronics", map);
				// A null reply counts as a failure, and 1009 just closes the dialog.
				if (object == null) {
					mHandler.sendEmptyMessage(1009);
					break;
				}

				try {
					// Fills noticeDetailEntity. Code 0 is posted only when parsing finishes
					// without an exception.
					parseNoticeDetailData(object.toString());
					mHandler.sendEmptyMessage(0);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				}
			}
			break;
		}
		case downLoadData: {
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
			Map<String, String> enclosureMap = new LinkedHashMap<String, String>();
			// The attachment's path (the "路径" tag) goes in as "unid", and its download name goes
			// in as "enclousure".
			enclosureMap.put("unid", attachmentsEntity.getAttachmentsURL());
			enclosureMap.put("enclousure",
					attachmentsEntity.getAttachmentsDownName());
			Object enclosureResult = mediatorUser.getOaOffice(
					"http://172.21.153.40:8080/AndroidOA/jh/enclosure",
					"getEnclousure", enclosureMap);
			if (enclosureResult != null) {
				// "-1044" is the server's not-found reply, which becomes code 1008 and the "文件不存在"
				// toast.
				if (enclosureResult.toString().equals("-1044")) {
					mHandler.sendEmptyMessage(1008);
				} else {
					try {
						// The reply is expected as {"data":[{"binaryStream":"..."}]}. Only the
						// first array element is read, and any JSON error lands in the catch
						// below.
						JSONObject json = new JSONObject(
								enclosureResult.toString());
						JSONArray jsonArray = json.getJSONArray("data");
						String content = jsonArray.getJSONObject(0).getString(
								"binaryStream");
						File file = getAttachmentFile(attachmentsEntity
								.getAttachmentsTitle());
						// A null file means the title resolves outside the base folder, so nothing
						// is written.
						if (file == null) {
							mHandler.sendEmptyMessage(1009);
							break;
						}

						// 文件不存在时才写入本地
						if (!file.exists()) {
							byte[] bytes = Base64.decode(content.toCharArray());
							file.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(bytes);
							} catch (IOException e) {
								// Removes the partly written file so that a later tap does not
								// find it and open a truncated copy. Rethrowing sends the error to
								// the outer catch and code 1009.
								file.delete();
								throw e;
							} finally {
								fos.close();
							}
						}

						// Also runs when the file already existed, and the downloaded content is
						// then dropped.
						intentShowAttachment(file);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(1009);
					}
				}
			} else {
				mHandler.sendEmptyMessage(1009);
			}
			break;

		}
		default:
			break;
		}
	}

	/**
	 * Appends five fixed labels and adds "附件" only when the first attachment has a non-empty
	 * display title. Each call appends again, so it should run once per load.
	 */
	private void reloadData() {
		arrayTitle.add("发布人:");
		arrayTitle.add("发布部门:");
		arrayTitle.add("发布时间:");
		arrayTitle.add("标题:");
		arrayTitle.add("内容:");
		if (noticeDetailEntity.getArrayAttachments() != null
				&& noticeDetailEntity.getArrayAttachments().size() > 0) {
			AttachmentsEntity ae = noticeDetailEntity
					.getArrayAttachments().get(0);
			if (!TextUtils.isEmpty(ae.getAttachmentsTitle())) {
				arrayTitle.add("附件");
			}
		}

		CustomProgressDialog.hideProgressDialog();
		adapterNoticeDetail.notifyDataSetChanged();

	}

	/**
	 * Walks the pull events once. Notice fields come from named start tags, and attachment fields
	 * fill the entity opened by the latest "附件" tag.
	 */
	private void parseNoticeDetailData(String xmlData)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(new StringReader(xmlData));
		int eventType = parser.getEventType();
		AttachmentsEntity attachmentsEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String nodeName = parser.getName();
				System.out.println(nodeName);
				// Tags ending in "数据要素" are skipped. "createman" is matched with endsWith, so any
				// tag ending in it sets the creator.
				if (nodeName != null && !nodeName.endsWith("数据要素")) {
					if (nodeName.endsWith("createman")) {
						// nextText moves the parser to the matching end tag, so parser.next() at
						// the loop end continues after the element.
						noticeDetailEntity.setCreater(parser.nextText());
					} else if (nodeName.equals("relDepartment")) {
						noticeDetailEntity.setCreateOffice(parser.nextText());
					} else if (nodeName.equals("reldate")) {

						noticeDetailEntity.setCreateDate(parser.nextText());
					}

					else if (nodeName.equals("Subject")) {
						noticeDetailEntity.setTitle(parser.nextText());
					} else if (nodeName.equals("category")) {
						noticeDetailEntity.setCategroyType(parser.nextText());
					}

					else if (nodeName.equals("body")) {
						noticeDetailEntity.setContent(parser.nextText());
					} else if (nodeName.equals("附件")) {
						// A new entity per "附件" element. The fields below go into the most recent
						// one.
						attachmentsEntity = new AttachmentsEntity();
					} else if (nodeName.equals("显示名称")) {
						attachmentsEntity.setAttachmentsTitle(parser.nextText());
					} else if (nodeName.equals("名称")) {
						attachmentsEntity.setAttachmentsDownName(parser
								.nextText());
					} else if (nodeName.equals("路径")) {
						attachmentsEntity.setAttachmentsURL(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:

				if (parser.getName().equals("附件")) {
					// The entity is added only when its "附件" element closes, so attachments keep
					// document order.
					arrayAttachmentsEntities.add(attachmentsEntity);
				} else if (parser.getName().equals("数据")) {
					// The list is attached to the notice only when "数据" closes. Without that tag,
					// getArrayAttachments stays as the entity left it.
					noticeDetailEntity
							.setArrayAttachments(arrayAttachmentsEntities);
				}
				break;
			}
			eventType = parser.next();
		}

	}

	@Override
	public void onDownload(int position) {
		AttachmentsEntity entity = noticeDetailEntity
				.getArrayAttachments().get(position);

		if (entity != null) {
			File file = getAttachmentFile(entity.getAttachmentsTitle());
			if (file == null) {
				return;
			}

			if (file.exists()) {
				intentShowAttachment(file);
			} else {
				CustomProgressDialog.showProgressDialog(this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(
						new Msg(CoreMsg.downLoadData, this, entity));
			}
		}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The status comes from NetWorkDownload, not from the intent's extras.
			int status = NetWorkDownload.getNetWorkDownload()
					.queryDownloadStatus(ActivityNoticeDetail.this);
			switch (status) {
			// PAUSED and PENDING have no break, so they also log the labels of the cases below
			// them.
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				// 正在下载，不做任何事情
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// 完成
				Log.v("down", "下载完成");
				CustomToast.getInstant(ActivityNoticeDetail.this).showToast(
						"下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:
				// 下载失败时用外部程序打开地址
				if (urlPath != null) {
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(urlPath);
					viewIntent.setData(content_url);
					startActivity(viewIntent);
				}

				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds externalStorage/OASystem/title and compares canonical paths. A title such as "../x"
	 * resolves outside the base folder and yields null, and an IOException also yields null.
	 */
	private File getAttachmentFile(String title) {
		String basePath = Environment.getExternalStorageDirectory().getPath()
				+ "/OASystem/";
		File file = new File(basePath + title);
		try {
			String baseCanonical = new File(basePath).getCanonicalPath()
					+ File.separator;
			if (!file.getCanonicalPath().startsWith(baseCanonical)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	private void intentShowAttachment(File file) {
		// Dismisses the progress dialog before the viewer opens, in both the download and the
		// existing-file paths.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK starts the viewer in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The MIME type from NetWorkDownload lets the system choose an app that fits the file
		// type.
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			// Plays the exit animation pair after finish.
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;

		default:
			break;
		}
	}

}
