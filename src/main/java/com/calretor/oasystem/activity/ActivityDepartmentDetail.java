/*
 * Shows one document's detail screen. On start it queues a ContentInfoBriefing request, and onMsg
 * handles that request by fetching the record named by the "fileId" intent extra, parsing the XML
 * reply into the shared NoticeDetailEntity and attachment list, and signalling mHandler to fill
 * the label rows. The adapter holds the same label list and entity, so filling them and calling
 * notifyDataSetChanged is how the screen updates. Tapping an attachment comes back through
 * onDownload, which either opens a copy already under the OASystem folder on external storage or
 * queues a downLoadData request that fetches, decodes and saves the file before opening it.
 * mHandler's message codes drive the progress dialog: 0 fills the view, 1008 reports a missing
 * file, and 1009 only hides the dialog.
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

public class ActivityDepartmentDetail extends ActivityBase implements DownloadInterface,NetgCallback{

	/**
	 * navigationLayout
	 */
	private NavigationLayout navigationLayout;
	/**
	 * 标题
	 */
	private ArrayList<String> arrayTitle;
	
	/**
	 * lvPeriodicalInfoDetail
	 */
	private ListView lvNoticeDetail;
	/**
	 * 详情Adapter
	 */
	private AdapterNoticeDetail adapterNoticeDetail;
	
	/**
	 * 下载失败时打开的地址
	 */
	private String urlPath;
	/**
	 * 详情实体
	 */
	private NoticeDetailEntity noticeDetailEntity;
	/**
	 * mediatorUser
	 */
	private MediatorUser mediatorUser;
	
	/**
	 * fildId
	 */
	private String fildId;
	/**
	 * fileName
	 */
	private String fileName;
	/**
	 * userInfo
	 */
	private OAUserInfoManager userInfo;
	
	/**
	 * 附件集合
	 */
	private ArrayList<AttachmentsEntity> arrayAttachmentsEntities;
	
	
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
		noticeDetailEntity = new NoticeDetailEntity();
		// The adapter gets the same arrayTitle and noticeDetailEntity objects that parsing and
		// reloadData fill later, plus this activity as its DownloadInterface for attachment taps.
		adapterNoticeDetail = new AdapterNoticeDetail(this,arrayTitle,noticeDetailEntity,this);
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout)findViewById(R.id.navLayout);
		lvNoticeDetail = (ListView)findViewById(R.id.lvPeriodicalInfoDetail);
		lvNoticeDetail.setAdapter(adapterNoticeDetail);
	}

	@Override
	protected void initData() {
		// The dialog stays up until mHandler receives 0, 1008 or 1009; the queued message carries
		// this activity as its callback, and onMsg handles that message kind.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ContentInfoBriefing, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		// Both navigation buttons report to onClick, which acts only on the left one.
		navigationLayout.getBtn_right().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
	}

	
	/**
	 * 处理信息接收
	 */
	@Override
	public void onMsg(Msg msg) {
		// Views change only through codes posted to mHandler, whose handleMessage runs on the
		// thread that built this activity.
		switch (msg.getCoreMsg()) {
		case ContentInfoBriefing:
			// Without a "fileId" extra no request is made and 1009 hides the loading dialog.
			if (fildId != null) {
				Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("unId", fildId);
				params.put("userId", userInfo.getUserName());
				// The request sends unId as the fileId extra and userId as the signed-in user's
				// name; a null reply leaves nothing to parse.
				Object objer = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchgeneral", "contentElectronics", params);
				if (objer == null) {
					mHandler.sendEmptyMessage(1009);
					break;
				}
				try {
					parseNoticeDetailData(objer.toString());
					// Reached only after parsing succeeds. A null reply or a parser exception
					// sends 1009, which only hides the loading dialog.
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
			Map<String, String> params = new LinkedHashMap<String, String>();
			// The attachment's path goes out as unid and its stored name as enclousure, both
			// values parsed from its XML entry.
			params.put("unid", attachmentsEntity.getAttachmentsURL());
			params.put("enclousure", attachmentsEntity.getAttachmentsDownName());
			Object objer = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/enclosure", "getEnclousure", params);
			if (objer != null) {
				// A reply of exactly "-1044" counts as a missing file and sends 1008, which shows
				// a toast; any other reply is read as JSON.
				if (objer.toString().equals("-1044")) {
					mHandler.sendEmptyMessage(1008);
				} else {
					try {
						// Expects data[0].binaryStream to hold the whole file as Base64; a missing
						// key, an empty array or a bad encoding throws into the catch, which sends
						// 1009.
						JSONObject objJSONObject = new JSONObject(objer.toString());
						JSONArray datas = objJSONObject.getJSONArray("data");
						JSONObject demo = datas.getJSONObject(0);
						String binaryStream = demo.getString("binaryStream");
						// attachmentFile throws for a title that resolves outside the folder,
						// which also ends in 1009. The file is written only if it is absent, so an
						// existing copy with the same title is opened as it is.
						File file = attachmentFile(attachmentsEntity.getAttachmentsTitle());
						if (!file.exists()) {
							byte[] input = com.calretor.oasytem.encryption.Base64
									.decode(binaryStream.toCharArray());
							file.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(input);
							} catch (IOException e) {
								// The partial file is deleted because onDownload opens any
								// existing file without fetching it again.
								file.delete();
								throw e;
							} finally {
								fos.close();
							}
						}
						// intentShowAttachment also posts 1009, which closes the download dialog.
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
	 * 加载界面
	 */
	private void reloadData() {
		// There are five fixed labels, one per field row. The attachment label is added only when
		// the first parsed attachment has a non-empty display title, so a document whose
		// attachments lack titles shows no attachment row.
		arrayTitle.add("发布人:");
		arrayTitle.add("发布部门:");
		arrayTitle.add("发布时间:");
		arrayTitle.add("标题:");
		arrayTitle.add("内容:");
		if(noticeDetailEntity.getArrayAttachments() != null && noticeDetailEntity.getArrayAttachments().size() > 0)
		{
			AttachmentsEntity attachmentsEntity = noticeDetailEntity.getArrayAttachments().get(0);
			if (!TextUtils.isEmpty(attachmentsEntity.getAttachmentsTitle())) {
				arrayTitle.add("附件");
			}
		}
		// notifyDataSetChanged makes the adapter reread the arrayTitle and noticeDetailEntity it
		// already holds.
		CustomProgressDialog.hideProgressDialog();
		adapterNoticeDetail.notifyDataSetChanged();
	}
	
	/**
	 * 解析详情
	 * @param xml 详情XML
	 * */
	private void parseNoticeDetailData(String xml) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = factory.newPullParser();
		pullParser.setInput(new StringReader(xml));
		int evenType = pullParser.getEventType();
		AttachmentsEntity attachmentsEntity = null;
		// The loop walks the events once. For example, <附件><显示名称>a.doc</显示名称>…</附件> creates an
		// entity at the start tag, fills its title, name and path from the child tags, and adds it
		// to arrayAttachmentsEntities at the end tag. The 数据 end tag then hands the list to
		// noticeDetailEntity.
		while (evenType != XmlPullParser.END_DOCUMENT) {
			switch (evenType) {
			case XmlPullParser.START_TAG:
				String tag = pullParser.getName();
				System.out.println(tag);
				// Tags ending in 数据要素 are passed over. createman matches by suffix, and every
				// other tag matches only by its exact name.
				if((tag != null) && !tag.endsWith("数据要素"))
				{
                    if (tag.endsWith("createman")) {
                    	// nextText reads the element's text and leaves the parser on its end tag,
                    	// so the next() call at the bottom of the loop steps past it.
                    	noticeDetailEntity.setCreater(pullParser.nextText());
					} else if (tag.equals("relDepartment")) {
						noticeDetailEntity.setCreateOffice(pullParser.nextText());
					} else if (tag.equals("reldate")) {
						noticeDetailEntity.setCreateDate(pullParser.nextText());
					} else if (tag.equals("Subject")) {
						noticeDetailEntity.setTitle(pullParser.nextText());
					} else if (tag.equals("category")) {
						noticeDetailEntity.setCategroyType(pullParser.nextText());
					} else if (tag.equals("body")) {
						noticeDetailEntity.setContent(pullParser.nextText());
					} else if (tag.equals("附件")) {
						attachmentsEntity = new AttachmentsEntity();
					} else if (tag.equals("显示名称")) {
						attachmentsEntity.setAttachmentsTitle(pullParser.nextText());
					} else if (tag.equals("名称")) {
						attachmentsEntity.setAttachmentsDownName(pullParser.nextText());
					} else if (tag.equals("路径")) {
						attachmentsEntity.setAttachmentsURL(pullParser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (pullParser.getName().equals("附件")) {
					arrayAttachmentsEntities.add(attachmentsEntity);
				} else if (pullParser.getName().equals("数据")) {
					noticeDetailEntity.setArrayAttachments(arrayAttachmentsEntities);
				}
				break;
			default:
				break;
			}
			evenType = pullParser.next();
		}
	}
	
	/**
	 * The handler is created as a field, so it binds to the looper of the thread constructing the
	 * activity, and messages posted from onMsg are handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 1008 and 1009 both close the dialog. Every other code rebuilds the labels; in
			// practice that is the 0 sent after a successful parse.
			if (msg.what == 1008) {
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivityDepartmentDetail.this).showToast("文件不存在");
			}else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			} else {
				reloadData();
			}
		}
	};
	
	@Override
	public void onDownload(int selectPosition) {
		// selectPosition indexes the attachment list that parsing stored in noticeDetailEntity.
		AttachmentsEntity entity = noticeDetailEntity.getArrayAttachments().get(selectPosition);
		if(entity != null)
		{
			File file;
			try {
				// If attachmentFile rejects the title, the tap does nothing beyond logging the
				// stack trace.
				file = attachmentFile(entity.getAttachmentsTitle());
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// A file already on disk opens at once. Otherwise the dialog shows, and the
			// downLoadData request carries the entity so onMsg can fetch it.
			if(file.exists())
			{
				intentShowAttachment(file);
			}else {
				CustomProgressDialog.showProgressDialog(this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.downLoadData, this, entity));
			}
		}
	}

	/**
	 * 附件在OASystem目录下的文件
	 */
	private File attachmentFile(String title) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/OASystem/");
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/OASystem/" + title);
		// Comparing canonical paths, with a trailing separator on the folder, rejects titles that
		// step out of it. For the title "a.pdf" the file is <storage>/OASystem/a.pdf, which
		// passes; "../a.pdf" resolves to <storage>/a.pdf and throws.
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid attachment name: " + title);
		}
		return file;
	}

	/**
	 * 下载状态接收
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(ActivityDepartmentDetail.this);
			switch (state) {
			
			case DownloadManager.STATUS_FAILED:
				if(urlPath != null) {
					Intent intent1 = new Intent();
					intent1.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(urlPath);
					intent1.setData(content_url);
					startActivity(intent1);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v("down", "STATUS_RUNNING");
				break;

			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v("down", "下载完成");
				CustomToast.getInstant(ActivityDepartmentDetail.this).showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 跳转查看附件
	 */
	private void intentShowAttachment(File filename) {
		
		// Posting 1009 first closes any open progress dialog before the viewer starts.
		mHandler.sendEmptyMessage(1009);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(filename);
		intent.setDataAndType(Uri.fromFile(filename), type);
		startActivity(intent);
	}
	
	/**
	 * click事件
	 * */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
	        // Called right after finish so that the out and out_in animations replace the default
	        // exit transition.
	        overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		default:
			break;
		}
	}
}
