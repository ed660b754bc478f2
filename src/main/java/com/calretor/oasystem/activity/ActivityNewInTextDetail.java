/*
 * Shows one incoming document's fields and attachments and opens the attachments on demand.
 * initData shows a progress dialog, reads the "identification" extra and submits a DoWork Msg to
 * NetworkProcessor, which answers through onMsg. There, the XML reply is parsed into
 * arrayEntityKeyValue and arrayAttchments, and mHandler is signalled to rebuild the list adapter.
 * The adapter receives this object as its DownloadInterface, so onDownload(index) either opens a
 * cached file or submits a downLoadData Msg. That message writes the Base64-decoded attachment
 * under external storage and opens it with ACTION_VIEW. On mHandler, 1008 means a missing file,
 * 1009 only hides the dialog, and any other code rebuilds the list.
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
import com.calretor.oasystem.adapter.AdapterInTextDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.EntityKeyValue;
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

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityNewInTextDetail extends ActivityBase implements DownloadInterface, NetgCallback {

    private NavigationLayout navigationLayout;
    private ListView lvInTextDetail;
    private AdapterInTextDetail adapterInTextDetail;

    /**
     * Document id taken from the "identification" extra; it is sent as "unId" in the detail
     * request and passed on to the read-history screen.
     */
    private String fildId;

    private MediatorUser mediatorUser;
    private OAUserInfoManager userInfo;

    private ArrayList<String> arrayName;
    /**
     * Holds only attachments whose display title is non-empty; onDownload indexes into this list
     * by the position the adapter reports.
     */
    private ArrayList<AttachmentsEntity> arrayAttchments;
    /**
     * Label/tag/value rows built by addKeyValue, in the order the fields appear in the XML.
     */
    private ArrayList<EntityKeyValue> arrayEntityKeyValue;

    private String fileName;
    private String urlPath;

    /**
     * Created with no looper argument, so it handles messages on the thread that constructed the
     * activity; background work reaches the UI only through the codes sent here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message hides the progress dialog first, whatever its code.
            CustomProgressDialog.hideProgressDialog();
            // 1008 is sent when the attachment request returns "-1044".
            if (1008 == msg.what) {
                CustomToast.getInstant(ActivityNewInTextDetail.this).showToast("文件不存在");
            } else if (msg.what == 1009) {
                CustomProgressDialog.hideProgressDialog();
            } else {
                // The adapter is built from the lists the parser has just filled, and this object
                // is passed as the download callback.
                adapterInTextDetail = new AdapterInTextDetail(ActivityNewInTextDetail.this,
                        arrayEntityKeyValue, arrayAttchments,
                        ActivityNewInTextDetail.this);
                lvInTextDetail.setAdapter(adapterInTextDetail);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_intext_detail);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMsg(Msg msg) {
        // Handles the messages that initData and onDownload submitted to NetworkProcessor.
        switch (msg.getCoreMsg()) {
            case DoWork:
                // Without an "identification" extra, no detail request is sent; 1009 hides the dialog.
                if (fildId != null) {
                    // LinkedHashMap keeps the parameters in insertion order, so unId is put before
                    // userId.
                    Map<String, String> map = new LinkedHashMap<String, String>();
                    map.put("unId", fildId);
                    map.put("userId", userInfo.getUserName());
                    Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchgeneral",
                            "contentIn", map);
                    // A null reply means no detail could be fetched; 1009 only clears the dialog
                    // and leaves the list empty.
                    if (object == null) {
                        mHandler.sendEmptyMessage(1009);
                        break;
                    }

                    try {
                        parseInTextDetailData(object.toString());
                        // Code 0 falls into the handler's default branch, which builds the
                        // adapter.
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

                Map<String, String> map = new LinkedHashMap<String, String>();
                // The entity's URL is sent under "unid" and its download name under "enclousure",
                // the key names the request uses.
                map.put("unid", attachmentsEntity.getAttachmentsURL());
                map.put("enclousure", attachmentsEntity.getAttachmentsDownName());

                Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/enclosure",
                        "getEnclousure", map);
                if (object != null) {
                    if (object.toString().equals("-1044")) {
                        mHandler.sendEmptyMessage(1008);
                    } else {

                        try {
                            // Expects a reply shaped like {"data":[{"binaryStream":"..."}]}; any
                            // missing key or bad JSON is caught below and sent as 1009.
                            String binaryStream = new JSONObject(object.toString()).getJSONArray(
                                    "data").getJSONObject(0).getString("binaryStream");
                            // The display title becomes the local file name, so this is the same
                            // path that onDownload checked.
                            File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
                            if (file == null) {
                                mHandler.sendEmptyMessage(1009);
                                break;
                            }
                            // An existing file is opened as it is, without being overwritten.
                            if (!file.exists()) {

                                byte[] data = Base64.decode(binaryStream.toCharArray());
                                // Creates the OASystem folder, and any subfolder named in the
                                // title, before writing.
                                file.getParentFile().mkdirs();
                                FileOutputStream outputStream = new FileOutputStream(file);// 获取文件输出器
                                try {
                                    outputStream.write(data);// 写出文件内容，也就是向该文件写数据
                                } catch (IOException e) {
                                    // Removes a partly written file, so a later onDownload does
                                    // not find it and open a truncated copy.
                                    file.delete();
                                    throw e;
                                } finally {
                                    outputStream.close();
                                }
                            }
                            // intentShowAttachment sends 1009 itself, which hides the download
                            // dialog.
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

    @Override
    protected void initVariable() {
        arrayName = new ArrayList<String>();
        arrayAttchments = new ArrayList<AttachmentsEntity>();
        arrayEntityKeyValue = new ArrayList<EntityKeyValue>();
        // Supplies the user name sent as "userId" with the detail request.
        userInfo = OAUserInfoManager.getInstance(this);
        mediatorUser = new MediatorUser();
    }

    @Override
    protected void initView() {
        lvInTextDetail = (ListView) findViewById(R.id.lvInTextDetail);
        // The adapter is still null here; the list gets its real adapter when mHandler receives
        // the parse result.
        lvInTextDetail.setAdapter(adapterInTextDetail);

        navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
    }

    @Override
    protected void initData() {
        // The dialog stays up until mHandler receives any message from the DoWork path.
        CustomProgressDialog.showProgressDialog(this, "正在加载...");
        fildId = getIntent().getStringExtra("identification");
        // The Msg carries this object as its callback, so the result comes back through onMsg with
        // CoreMsg.DoWork.
        NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, this));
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

    /**
     * 解析来文详情
     * 
     * @param XML
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseInTextDetailData(String XML) throws XmlPullParserException,
            IOException {

        // Walks the pull-parser events, collecting known field tags as key/value rows and grouping
        // 附件 children into AttachmentsEntity objects. For example,
        // <附件><显示名称>a.doc</显示名称><名称>x</名称><路径>u</路径></附件> gives one entity with title a.doc,
        // download name x and URL u.
        XmlPullParserFactory factory = XmlPullParserFactory
                .newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(XML));

        int eventType = parser.getEventType();

        AttachmentsEntity attachmentsEntity = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {

                case XmlPullParser.START_TAG:

                    String tagName = parser.getName();
                    System.out.println(tagName);
                    // Tags ending in 数据要素 add no row.
                    if (tagName == null || tagName.endsWith("数据要素")) {
                        break;
                    } else if (tagName.equals("GwSwNo")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("GwRegDate")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("GwOrigUnit")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("GwNum")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("GwSubject")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("GwFileClass")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("GwSwClass")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("xGwSwClass")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("GwFilend")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("sendtype")) {
                        addKeyValue(parser);
                    } else if (tagName.equals("附件")) {
                        // Each 附件 start tag begins a new entity, which the following 显示名称, 名称 and
                        // 路径 tags fill.
                        attachmentsEntity = new AttachmentsEntity();
                    } else if (tagName.equals("显示名称")) {
                        // nextText moves the parser to this element's end tag, so the loop's
                        // next() call resumes after the element.
                        attachmentsEntity.setAttachmentsTitle(parser.nextText());

                    } else if (tagName.equals("名称")) {
                        attachmentsEntity.setAttachmentsDownName(parser.nextText());

                    } else if (tagName.equals("路径")) {
                        attachmentsEntity.setAttachmentsURL(parser.nextText());

                    }

                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("附件")) {
                        // An attachment with no display title is dropped, because that title is
                        // also the file name used for saving and opening.
                        if (!TextUtils.isEmpty(attachmentsEntity.getAttachmentsTitle())) {
                            arrayAttchments.add(attachmentsEntity);
                        }
                    } else if (parser.getName().equals("info")) {

                    }
                    break;

            }

            eventType = parser.next();

        }
    }

    @Override
    public void onDownload(int index) {
        // The index is the list position reported by the adapter, which was built from this same
        // list.
        AttachmentsEntity attachmentsEntity = arrayAttchments.get(index);
        if (attachmentsEntity != null) {
            File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
            if (file == null) {
                return;
            }
            // A file already present from an earlier download opens directly, with no network
            // request.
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
     * Resolves a title to a file under <external storage>/OASystem/ and returns null if the
     * canonical path falls outside that folder. For example, "a.doc" gives .../OASystem/a.doc, but
     * "../x" resolves to the parent folder and gives null.
     */
    private File getAttachmentFile(String title) {
        String basePath = new StringBuilder(Environment.getExternalStorageDirectory().getPath())
                .append("/OASystem/").toString();
        File file = new File(basePath + title);
        try {
            // The trailing separator keeps a sibling folder such as OASystem2 from passing the
            // prefix check.
            String base = new File(basePath).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                return null;
            }
        } catch (IOException e) {
            // A path that cannot be canonicalized is rejected in the same way as one outside the
            // folder.
            return null;
        }
        return file;
    }

    /**
     * 打开对应的文件附件
     * 
     * @param file
     */
    private void intentShowAttachment(File file) {
        // Posts 1009 so the progress dialog closes on the handler's thread before the viewer
        // starts.
        mHandler.sendEmptyMessage(1009);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the view intent start a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The MIME type chosen for the file decides which installed app is offered to open it.
        String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
        intent.setDataAndType(Uri.fromFile(file), type);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                overridePendingTransition(R.anim.out, R.anim.out_in);
                break;

            case R.id.btn_right:

                Intent intent = new Intent(this, ActivityReadHistory.class);
                // Passes the document id so the read-history screen can look up the same document.
                intent.putExtra(IntentNameManger.fileId, fildId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);

                break;

            default:
                break;
        }

    }

    /**
     * Uses the element's first attribute, whatever its name, as the display label and the element
     * text as the value. For example, <GwNum a="文号">12</GwNum> gives label 文号, tag GwNum and value
     * 12.
     */
    private void addKeyValue(XmlPullParser parser) {
        if (parser.getAttributeCount() >= 1) {

            String nameValue = parser.getAttributeValue(0);
            // Fields whose label is empty or the literal text "null" are left out of the list.
            if (!TextUtils.isEmpty(nameValue) && !nameValue.equals("null")) {

                EntityKeyValue entityKeyValue = new EntityKeyValue();
                entityKeyValue.setLabelName(parser.getAttributeValue(0));
                try {
                    entityKeyValue.setTagName(parser.getName());
                    // nextText reads the element's text and moves the parser to its end tag; if it
                    // fails, the row is not added.
                    entityKeyValue.setValue(parser.nextText());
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
     * When a broadcast arrives, asks NetWorkDownload for the download status of this context and
     * reacts only to the failed and successful states.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(
                    ActivityNewInTextDetail.this);

            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    // On failure, urlPath, when set, is opened with a view intent before the error
                    // toast is shown.
                    if (urlPath != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(urlPath);
                        intent1.setData(content_url);
                        startActivity(intent1);
                    }
                    CustomToast.getInstant(ActivityNewInTextDetail.this).showToast("下载失败请重试");
                    CustomProgressDialog.hideProgressDialog();
                    Log.v("down", "STATUS_FAILED");
                    break;

                case DownloadManager.STATUS_PAUSED:
                    Log.v("down", "STATUS_PAUSED");
                case DownloadManager.STATUS_PENDING:
                    Log.v("down", "STATUS_PENDING");
                // Statuses that are still in progress are only logged, and the dialog stays up.
                case DownloadManager.STATUS_RUNNING:
                    Log.v("down", "STATUS_RUNNING");
                    break;
                // On success the dialog is hidden and a toast tells the user to tap the
                // notification to open the file.
                case DownloadManager.STATUS_SUCCESSFUL:

                    Log.v("down", "下载完成");
                    CustomToast.getInstant(ActivityNewInTextDetail.this).showToast("下载成功点击通知打开");
                    CustomProgressDialog.hideProgressDialog();
                    break;
            }
        }
    };
}
