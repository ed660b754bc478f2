/*
 * Shows the details of one sent document and opens its attachments. Initial data loading posts a
 * ContentInfoBriefing task whose onMsg branch asks the server for the document by fildId and user
 * name, parses the XML reply into label/value rows and attachment entries, and signals mHandler,
 * which builds the list adapter. Tapping an attachment calls onDownload, which opens a local copy
 * under the OASystem folder or queues a downLoadData task that fetches Base64 content, writes it
 * to that folder and opens it with a system viewer. Worker results reach the UI only through
 * mHandler, which hides the progress dialog for every message it gets.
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
import com.calretor.oasystem.adapter.AdapterNewsendtextDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.EntityKeyValue;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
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
 * 发文 详情
 */
public class ActivityNewSendTextDetail extends ActivityBase implements
		DownloadInterface {
	/**
	 * Document id from the launching intent; when it is null the load sends 1009 and the list is
	 * never filled.
	 */
	private String fildId;
	private ListView lvNewsendTextDetail;
	private AdapterNewsendtextDetail adapterNewsendtextDetail;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;
	/**
	 * Filled by addKeyValue during parsing and handed to the adapter when mHandler gets message 0.
	 */
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;
	private ArrayList<String> arrayTitle;
	/**
	 * Attachment entries in parse order; onDownload indexes this list by row position.
	 */
	private ArrayList<AttachmentsEntity> arrayAttachmentsEntities;
	private NavigationLayout navigationLayout;
	/**
	 * Opened as a browser link in the receiver's failure branch, only when it is non-null.
	 */
	private String urlPath;
	private String fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_newsendtext_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		fildId = getIntent().getStringExtra(IntentNameManger.fileId);
		arrayTitle = new ArrayList<String>();
		arrayAttachmentsEntities = new ArrayList<AttachmentsEntity>();
		arrayEntityKeyValue = new ArrayList<EntityKeyValue>();
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvNewsendTextDetail = (ListView) findViewById(R.id.lvNewsendTextDetail);
	}

	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(ActivityNewSendTextDetail.this,
				"正在加载...");
		// Control comes back through onMsg with this message; results return to the screen through
		// mHandler codes.
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.ContentInfoBriefing, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);

	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
		navigationLayout.getBtn_right().setText("阅读记录");
		navigationLayout.getBtn_right().setVisibility(View.GONE);
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case ContentInfoBriefing:
			if (fildId != null) {
				Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("unId", fildId);
				params.put("userId", userInfo.getUserName());
				// Server reply is expected to be XML; a null result is reported as 1009, which
				// only hides the dialog.
				Object result = mediatorUser
						.getOaOffice(
								"http://203.0.113.10:8080/AndroidOA/jh/exchgeneral",
								"contentDipatch", params);
				if (result == null) {
					mHandler.sendEmptyMessage(1009);
					break;
				}
				try {
					// Message 0 is sent only after parsing finishes, so the adapter sees complete
					// lists.
					parseNewsendTextDetailData(result.toString());
					mHandler.sendEmptyMessage(0);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				}
			} else {
				mHandler.sendEmptyMessage(1009);
			}
			break;
		case downLoadData:
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
			Map<String, String> param = new LinkedHashMap<String, String>();
			param.put("unid", attachmentsEntity.getAttachmentsURL());
			param.put("enclousure", attachmentsEntity.getAttachmentsDownName());
			Object result = mediatorUser
					.getOaOffice(
							"http://203.0.113.10:8080/AndroidOA/jh/enclosure",
							"getEnclousure", param);
			if (result != null) {
				// The server returns the text -1044 for a missing file, mapped to 1008 so the user
				// sees a toast.
				if (result.toString().equals("-1044")) {
					// 该文件不存在！
					mHandler.sendEmptyMessage(1008);
				} else {
					try {
						JSONObject jsonObject = new JSONObject(
								result.toString());
						JSONArray jsonArray = jsonObject
								.getJSONArray("data");
						// Only the first element of the data array is read.
						String binaryStream = jsonArray.getJSONObject(0)
								.getString("binaryStream");
						// Same path check as onDownload, so a display title from the server cannot
						// place the file outside the OASystem folder.
						File file = resolveAttachmentFile(attachmentsEntity
								.getAttachmentsTitle());
						if (file == null) {
							mHandler.sendEmptyMessage(1009);
							break;
						}
						// An existing file is reused as is and not rewritten with the new content.
						if (!file.exists()) {
							byte[] decoder = Base64.decode(binaryStream
									.toCharArray());
							// The OASystem folder may not exist on first download.
							file.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(decoder);
							} catch (IOException e) {
								// A partly written file is removed so a later tap does not open it
								// as if it were complete.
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
				}
			} else {
				mHandler.sendEmptyMessage(1009);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the attachment section heading only when there are attachments, then refreshes the
	 * adapter, which must already have been built by message 0.
	 */
	private void reloadData() {
		if (arrayAttachmentsEntities != null
				&& arrayAttachmentsEntities.size() > 0) {
			arrayTitle.add("附件");
		}
		CustomProgressDialog.hideProgressDialog();
		adapterNewsendtextDetail.notifyDataSetChanged();
	}

	/**
	 * Walks the pull events once; tags starting a key/value field are read through addKeyValue,
	 * and attachment tags build AttachmentsEntity objects.
	 */
	private void parseNewsendTextDetailData(String string)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(string));
		int eventType = parser.getEventType();
		AttachmentsEntity attachmentsEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String nodeName = parser.getName();
				System.out.println(nodeName);
				if (nodeName != null) {
					// Elements whose names end with 数据要素 are passed over, along with all their
					// attributes.
					if (!nodeName.endsWith("数据要素")) {
						// Uses endsWith, so any tag name ending in GwSubject is also taken as the
						// subject field.
						if (nodeName.endsWith("GwSubject")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwmainUnit")) {
							addKeyValue(parser);
						} else if (nodeName.equals("Gwchecker")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwPrintDate")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwSigner")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwSendUnit")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwCopySendtoUnit")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwCopySendUnit")) {
							addKeyValue(parser);
						} else if (nodeName.equals("SendUnit")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwTopic")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwIssueDate")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwPrintDate")) {
							addKeyValue(parser);
						} else if (nodeName.equals("Gwattachname")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwMainSendUnit")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwCopySendUnit")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwHurry")) {
							addKeyValue(parser);
						} else if (nodeName.equals("GwLeavepapers")) {
							addKeyValue(parser);
						} else if (nodeName.equals("xGwchecker")) {
							addKeyValue(parser);
						} else if (nodeName.equals("xGwprinter")) {
							addKeyValue(parser);
						} else if (nodeName.equals("xGwprinter")) {
							addKeyValue(parser);
						} else if (nodeName.equals("xpublicyesno")) {
							addKeyValue(parser);
						} else if (nodeName.equals("附件")) {
							// 附件
							attachmentsEntity = new AttachmentsEntity();
						} else if (nodeName.equals("显示名称")) {
							// The display name, file name and path tags assume an 附件 start tag has
							// already created the entity.
							attachmentsEntity.setAttachmentsTitle(parser
									.nextText());
						} else if (nodeName.equals("名称")) {
							attachmentsEntity.setAttachmentsDownName(parser
									.nextText());
						} else if (nodeName.equals("路径")) {
							attachmentsEntity.setAttachmentsURL(parser
									.nextText());
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				// An attachment is kept only if it has a display title, since that title is also
				// its local file name.
				if (parser.getName().equals("附件")) {
					// 附件
					if (!TextUtils.isEmpty(attachmentsEntity
							.getAttachmentsTitle())) {
						arrayAttachmentsEntities.add(attachmentsEntity);
					}
				} else if (parser.getName().equals("数据")) {

				}
				break;
			}
			// nextText inside addKeyValue has already moved the parser to the field's end tag, so
			// next continues after it.
			eventType = parser.next();
		}

	}

	@Override
	public void onDownload(int position) {
		// The position must be a valid index into the parsed attachment list.
		AttachmentsEntity attachmentsEntity = arrayAttachmentsEntities
				.get(position);
		if (null != attachmentsEntity) {
			File file = resolveAttachmentFile(attachmentsEntity
					.getAttachmentsTitle());
			if (file == null) {
				return;
			}
			// A file already on storage opens at once with no network request.
			if (file.exists()) {
				intentShowAttachment(file);
			} else {
				CustomProgressDialog.showProgressDialog(
						ActivityNewSendTextDetail.this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(
						new Msg(CoreMsg.downLoadData, this, attachmentsEntity));
			}
		}
	}

	// 附件保存位置，须位于 OASystem 目录内
	private File resolveAttachmentFile(String title) {
		// For title a.pdf this gives the external storage root plus /OASystem/a.pdf; a title such
		// as ../x resolves outside the folder and yields null.
		String basePath = Environment.getExternalStorageDirectory().getPath()
				+ "/OASystem/";
		File file = new File(basePath + title);
		try {
			// The trailing separator stops a sibling folder whose name merely starts with OASystem
			// from passing the prefix test.
			String baseCanonical = new File(basePath).getCanonicalPath()
					+ File.separator;
			if (file.getCanonicalPath().startsWith(baseCanonical)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 使用系统应用打开附件
	private void intentShowAttachment(File file) {
		// Sends 1009 first so the download progress dialog is hidden before the viewer opens.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the viewer start in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The MIME type chosen from the file lets the system pick a matching viewer app.
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			// Plays the exit animation in place of the default transition.
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		case R.id.btn_right:
			Intent intent = new Intent(ActivityNewSendTextDetail.this,
					ActivityReadHistory.class);
			// Passes the same document id so the read history screen shows records for this
			// document.
			intent.putExtra(IntentNameManger.fileId, fildId);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;

		default:
			break;
		}
	}

	/**
	 * Treats the first attribute as the row label and the element's text as the value; a missing,
	 * empty or literal null label drops the field.
	 */
	private void addKeyValue(XmlPullParser parser) {
		if (parser.getAttributeCount() >= 1) {
			String nameValue = parser.getAttributeValue(0);
			if (!TextUtils.isEmpty(nameValue) && !nameValue.equals("null")) {
				EntityKeyValue keyValue = new EntityKeyValue();
				keyValue.setLabelName(parser.getAttributeValue(0));
				try {
					keyValue.setTagName(parser.getName());
					// nextText consumes the text up to the matching end tag; a parse error there
					// drops only this field.
					keyValue.setValue(parser.nextText());
					arrayEntityKeyValue.add(keyValue);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created during field set-up on the UI thread, so it runs messages on the main looper; 1008
	 * shows a toast, 1009 just hides the dialog, and any other code builds the adapter from the
	 * parsed lists.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (1008 == msg.what) {
				CustomToast.getInstant(ActivityNewSendTextDetail.this)
						.showToast("文件不存在");
				return;
			} else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			} else {
				// A new adapter is built on every success message in place of refreshing an old
				// one.
				adapterNewsendtextDetail = new AdapterNewsendtextDetail(
						ActivityNewSendTextDetail.this, arrayEntityKeyValue,
						arrayAttachmentsEntities, ActivityNewSendTextDetail.this);
				lvNewsendTextDetail.setAdapter(adapterNewsendtextDetail);
			}
		}
	};

	/**
	 * Reacts to download broadcasts by querying the status through NetWorkDownload; paused and
	 * pending fall through to running, so they only log.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 查询下载状态
			int value = NetWorkDownload.getNetWorkDownload()
					.queryDownloadStatus(ActivityNewSendTextDetail.this);
			switch (value) {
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
				CustomToast.getInstant(ActivityNewSendTextDetail.this)
						.showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:
				// On failure the link in urlPath is handed to a viewer app so the user can fetch
				// the file there.
				if (urlPath != null) {
					Intent mIntent = new Intent();
					mIntent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(urlPath);
					mIntent.setData(content_url);
					startActivity(mIntent);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			default:
				break;
			}
		}
	};

}
