/*
 * Shows one document's detail screen and lets the user submit an opinion on it or open its
 * attachments. Work is sent as Msg tasks to NetworkProcessor, which hands each back to onMsg; that
 * method makes the remote call through MediatorUser and parses the XML or JSON reply. Parsing
 * fills the label/value and attachment lists that AdapterDoWorkDetail was built on, so the list
 * only needs a refresh afterwards. Results reach the UI as numeric codes sent to mHandler, which
 * always hides the progress dialog first and then shows the list or a toast. initData must set
 * fildId before the DoWork task runs, because every request keys on it.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterDoWorkDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.DepartmentEntity;
import com.calretor.oasystem.entity.DoWorkDetailEntity;
import com.calretor.oasystem.entity.DoWorkNewDetailEntity;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements NetgCallback to receive the submitted Msg tasks in onMsg, and DownloadInterface so
 * the adapter can ask for an attachment by its list position.
 */
public class ActivityInstructionsInBox extends ActivityBase implements DownloadInterface, NetgCallback {
    private NavigationLayout navigationLayout;
    private ListView lvDoWorkDetail;
    private AdapterDoWorkDetail adapterDoWork;
    private EntityKeyValue opinionKeyValue;
    private ArrayList<String> arrayData;
    private ArrayList<String> arrayContent;

    /**
     * fildId comes from the "identification" extra; it is sent as unid/unId in requests and passed
     * on to both history screens as "fildId".
     */
    private String fildId, fileName;
    private DoWorkDetailEntity doWorkDetail;
    /**
     * The same list object is given to the adapter, so onDownload's position indexes directly into
     * it.
     */
    private ArrayList<AttachmentsEntity> arrayAttchments;
    /**
     * Filled only by parseSendData, one entry per 环节 element of a submit reply.
     */
    private ArrayList<DepartmentEntity> arrayDepartment;
    /**
     * Shared with the adapter and filled by addKeyValue; mHandler scans it for the "replay" row to
     * decide whether opinion input is allowed.
     */
    private ArrayList<EntityKeyValue> arrayEntityKeyValue;
    private DoWorkNewDetailEntity doWorkNewDetailEntity;
    private AlertDialog.Builder builder;
    private EditText etSignin;
    private String opinionValue;
    private OAUserInfoManager userInfo;

    private Button btnInput, btnReadRecord, btnPerson;
    private boolean isDoWork;

    private boolean isShowBtn;

    private AlertDialog alertDialog;
    /**
     * Set from the UniversalID element of the detail reply.
     */
    private String detailFildId;

    private MediatorUser mediatorUser;
    /**
     * When a watched download fails, this address is opened in a viewer if it is non-null.
     */
    private String urlPath;

    private int type;

    /**
     * Defaults to true when the caller passes no "inFile" extra; it selects which buttons initView
     * and mHandler show.
     */
    private boolean inFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_docment);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initVariable() {
        this.userInfo = OAUserInfoManager.getInstance(this);
        this.mediatorUser = new MediatorUser();
        this.arrayData = new ArrayList<String>(20);
        this.arrayContent = new ArrayList<String>(20);
        this.doWorkDetail = new DoWorkDetailEntity();
        this.arrayAttchments = new ArrayList<AttachmentsEntity>();
        this.arrayDepartment = new ArrayList<DepartmentEntity>();
        this.arrayEntityKeyValue = new ArrayList<EntityKeyValue>();
        this.adapterDoWork = new AdapterDoWorkDetail(this, arrayEntityKeyValue, arrayAttchments, this);
        this.doWorkNewDetailEntity = new DoWorkNewDetailEntity();
        // Missing extras fall back to type 1 and inFile true.
        this.type = getIntent().getIntExtra(IntentNameManger.type, 1);
        this.inFile = getIntent().getBooleanExtra("inFile", true);
    }

    @Override
    protected void initView() {
        this.lvDoWorkDetail = (ListView) findViewById(R.id.lvDoWorkDetail);
        this.lvDoWorkDetail.setAdapter(adapterDoWork);
        // Kept hidden until message 1000 arrives after a successful parse.
        this.lvDoWorkDetail.setVisibility(View.INVISIBLE);
        this.navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
        this.isDoWork = getIntent().getBooleanExtra("doWork", false);
        this.btnInput = (Button) findViewById(R.id.btnInput);
        this.btnReadRecord = (Button) findViewById(R.id.btnReadRecord);
        this.btnPerson = (Button) findViewById(R.id.btnPerson);
        // Only this button's listener is set here; the navigation buttons and btnInput get theirs
        // in setViewClick.
        this.btnReadRecord.setOnClickListener(this);

        // With inFile, btnInput is left as laid out here and decided later from the loaded data;
        // otherwise only the read-record button stays visible.
        if (inFile) {
            this.btnReadRecord.setVisibility(View.GONE);
            this.btnPerson.setVisibility(View.GONE);
        } else {
            this.btnReadRecord.setVisibility(View.VISIBLE);
            this.btnPerson.setVisibility(View.GONE);
            this.btnInput.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData() {
        // Stays up until mHandler receives any message, since handleMessage hides it before
        // checking the code.
        CustomProgressDialog.showProgressDialog(this, "正在加载...");
        // Read before the task is queued because the DoWork branch of onMsg does nothing when
        // fildId is null.
        this.fildId = getIntent().getStringExtra("identification");
        NetworkProcessor.getImageProcessor().submitNewTask(
                new Msg(CoreMsg.DoWork, this));
    }

    // 设置监听器
    @Override
    protected void setViewClick() {
        this.navigationLayout.getBtn_left().setOnClickListener(this);
        this.navigationLayout.getBtn_right().setOnClickListener(this);
        this.btnInput.setOnClickListener(this);
    }

    @Override
    protected void setNav() {
        this.navigationLayout.getTv_title().setText("详情");
        this.navigationLayout.getBtn_right().setText("流转历史");
    }

    /**
     * Builds a single-field input dialog whose confirm listener does nothing with the entered
     * text.
     */
    private void createDialog() {
        etSignin = new EditText(this);
        builder = new AlertDialog.Builder(this)
                .setTitle("承办情况")
                .setIcon(android.R.drawable.ic_dialog_info).setView(etSignin)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i) {

                    }
                }).setNegativeButton("取消", null);
        builder.show();
    }


    @Override
    public void onMsg(Msg msg) {
        // Each branch makes its remote call through getOaOffice with a service address, an
        // operation name and ordered parameters, and reports the outcome through a code sent to
        // mHandler.
        switch (msg.getCoreMsg()) {
            case DoWork: {
                // 加载数据
                if (this.fildId != null) {
                    Map<String, String> params = new LinkedHashMap<String, String>();
                    params.put("unid", this.fildId);
                    params.put("userId", this.userInfo.getUserName());
                    // A null reply means the load failed and is reported as 1010.
                    Object object = this.mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchangeSubstance", "contentExhcange", params);

                    if (object == null) {
                        mHandler.sendEmptyMessage(1010);
                        break;
                    }
                    final String xml = object.toString();
                    // Parsing runs on the UI thread because it appends to lists the adapter reads;
                    // dispatchMessage then calls handleMessage at once instead of queueing, so the
                    // list refreshes right after the lists are filled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    try {
                        parseDoWorkDetailData(xml);
                        Log.i("doWorkDetail:", xml);
                        mHandler.dispatchMessage(mHandler.obtainMessage(1000));
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(1010);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(1010);
                    }
                        }
                    });
                }
            }
            break;
            // Submits the opinion text; onClick builds this Msg with the text as its third
            // argument, so getUrl here returns the typed opinion, not an address.
            case SetSubmitMeeting: {
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("unId", this.fildId);
                params.put("sName", this.userInfo.getUserName());
                // The opinion travels wrapped in the XML envelope built by getfamXmlParams.
                params.put("famxml", getfamXmlParams(msg.getUrl()));
                Object object = this.mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchexchange", "setSubmitBumph", params);
                if (object != null) {
                    Log.i("提交:", object.toString());
                    try {
                        // parseSendData posts 1003 with the reply's msg text; parse errors or a
                        // null reply become 1011.
                        parseSendData(object.toString());
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(1011);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(1011);
                    }
                } else {
                    mHandler.sendEmptyMessage(1011);
                }
            }
            break;
            // Fetches one attachment; the reply is either the string "-1044", treated as a missing
            // file, or JSON whose data array holds a base64 binaryStream.
            case downLoadData: {
                AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
                Map<String, String> attachmentParams = new LinkedHashMap<String, String>();

                attachmentParams.put("unid", attachmentsEntity.getAttachmentsURL());
                attachmentParams.put("enclousure", attachmentsEntity.getAttachmentsDownName());

                Object objAttachment = this.mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/enclosure", "getEnclousure", attachmentParams);

                if (objAttachment != null) {
                    if (objAttachment.toString().equals("-1044")) {
                        mHandler.sendEmptyMessage(1008);
                    } else {
                        try {
                            JSONObject object1 = new JSONObject(objAttachment.toString());
                            JSONArray jsonArray = object1.getJSONArray("data");
                            // Only the first element of data is used; an empty array or a missing
                            // key throws and ends in 1012.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String content = jsonObject.getString("binaryStream");
                            // A null file means the title would resolve outside the storage
                            // folder, which is reported the same way as a missing file.
                            File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
                            if (file == null) {
                                mHandler.sendEmptyMessage(1008);
                                break;
                            }
                            // A file already on disk is opened as is, so the decoded content is
                            // written only once per title.
                            if (!file.exists()) {
                                byte[] data = Base64.decode(content
                                        .toCharArray());

                                // 保存数据到文件
                                file.getParentFile().mkdirs();
                                FileOutputStream fos = new FileOutputStream(file);
                                // On a write error the stream is closed and the partial file
                                // deleted before rethrowing, so a later attempt does not find a
                                // truncated file and open it.
                                try {
                                    fos.write(data);
                                    fos.close();
                                } catch (IOException e) {
                                    try {
                                        fos.close();
                                    } catch (IOException ignored) {
                                    }
                                    file.delete();
                                    throw e;
                                }
                            }
                            // Opening the file also sends 1009, which hides the download progress
                            // dialog.
                            intentShowAttachment(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(1012);
                        }
                    }
                } else {
                    mHandler.sendEmptyMessage(1012);
                }
            }
            break;
        }
    }

    /**
     * Returns false only when opinionValue is set and str is empty, in which case it sends 1055,
     * which mHandler handles only by hiding the dialog. For other text except "-1", every row
     * whose label equals opinionValue gets str plus the OS release, e.g. "同意" on release 10
     * becomes "同意(Android10)".
     */
    private boolean setChangeContent(String str) {
        boolean flag = true;
        if (!TextUtils.isEmpty(opinionValue)) {
            if (TextUtils.isEmpty(str)) {
                CustomProgressDialog.hideProgressDialog();
                mHandler.sendEmptyMessage(1055);
                flag = false;
            } else {
                if (!str.equals("-1")) {
                    for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
                        EntityKeyValue entityKeyValue = arrayEntityKeyValue
                                .get(i);
                        if (entityKeyValue != null) {
                            if (opinionValue
                                    .equals(entityKeyValue.getLabelName())) {
                                entityKeyValue.setValue(str
                                        + "(Android"
                                        + Build.VERSION.RELEASE
                                        + ")");
                            }
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Builds the fixed exchange envelope with the opinion as the only data element.
     */
    private String getfamXmlParams(String str) {
        /*
         * <?xml version="1.0" encoding="utf-8"?> <交换 xmlns="..."
		 * xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"> <数据> <数据要素>
		 * <意见>string</意见> </数据要素> </数据> </交换>
		 */
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version='1.0' encoding='utf-8'?>");
        sb.append("<交换 xmlns='exch.exchange-office.example/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
        sb.append("<数据>");
        sb.append("<数据要素>");
        // 转义用户输入，避免破坏XML结构
        sb.append("<意见>" + (str == null ? null : TextUtils.htmlEncode(str)) + "</意见>");

        sb.append("</数据要素>");
        sb.append("</数据>");
        sb.append("</交换>");

        return sb.toString();
    }

    /**
     * Joins a 名称/内容 pair for each attachment of doWorkDetail in list order, or returns an empty
     * string when it has none.
     */
    private String getAttchmentsContent() {
        StringBuffer mStringBuffer = new StringBuffer();
        if (doWorkDetail.getArrayAttachments() != null
                && doWorkDetail.getArrayAttachments().size() > 0) {
            for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); i++) {
                AttachmentsEntity attachmentsEntity = doWorkDetail
                        .getArrayAttachments().get(i);
                mStringBuffer.append("<名称>"
                        + attachmentsEntity.getAttachmentsTitle() + "</名称>");
                mStringBuffer
                        .append("<内容>" + attachmentsEntity.getAttachmentsURL()
                                + "</内容>");
            }
        }
        return mStringBuffer.toString();
    }

    /**
     * Walks the submit reply by pull events, matching tag names by suffix so prefixed names such
     * as "ns:msg" also match. info and 标识 carry no data of their own; msg and each 环节 are read.
     */
    private void parseSendData(String strData) throws XmlPullParserException,
            IOException {
        /*
         * < ? xml version = "1.0" encoding = "utf-8" ?> <!-- 返回数据 --> <交换
         * xmlns="..."> <info> <标识></标识> <环节 编号=""></环节>
         * <环节 编号=""></环节> </info> <msg></msg> </交换>
         */
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(strData));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {

                case XmlPullParser.START_TAG:
                    String startTagName = parser.getName();
                    System.out.println(startTagName);
                    if (startTagName == null || startTagName.endsWith("info")) {

                    } else if (startTagName.endsWith("msg")) {
                        Message message = new Message();
                        message.what = 1003;
                        // nextText moves the parser to the matching end tag, so the loop's next()
                        // carries on after this element.
                        message.obj = parser.nextText() + "";
                        mHandler.sendMessage(message);
                    } else if (startTagName.endsWith("标识")) {

                    } else if (startTagName.endsWith("环节")) {
                        // Each 环节 becomes a department entry: its first attribute is the step
                        // number and its text the value, both tagged with the current fildId.
                        DepartmentEntity departmentEntity = new DepartmentEntity();
                        departmentEntity.setFileid(fildId);
                        departmentEntity.setDepartment(parser
                                .getAttributeValue(0));
                        departmentEntity.setDepartmentValue(parser.nextText());
                        arrayDepartment.add(departmentEntity);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();
                    if (endTagName.equals("环节")) {

                    }
                    break;
            }
            // 用下一个标签
            eventType = parser.next();
        }
    }

    /**
     * Reads the detail reply into the shared lists. Field elements become label/value rows through
     * addKeyValue, matched by exact name except GwPrintDate, which is matched by suffix.
     * Attachment data is collected between 附件 start and end tags. Entries are appended, and
     * earlier ones are not cleared.
     */
    private void parseDoWorkDetailData(String strData)
            throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(strData));
        int eventType = parser.getEventType();
        // Holds the attachment currently being read; its child tags 显示名称, 名称 and 路径 fill the
        // title, download name and path.
        AttachmentsEntity attachmentsEntity = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {

                case XmlPullParser.START_TAG:
                    String startTagName = parser.getName();
                    System.out.println(startTagName);
                    if (startTagName == null || startTagName.equals("数据要素")) {

                    } else if (startTagName.equals("UniversalID"))
                        this.detailFildId = parser.nextText();
                    else if (startTagName.equals("GwSigner")) {
                        addKeyValue(parser);
                    } else if (startTagName.endsWith("GwPrintDate")) {
                        addKeyValue(parser);
                    } else if (startTagName.equals("GwFileType")) {
                        addKeyValue(parser);
                    } else if (startTagName.equals("GwFstword")) {
                        addKeyValue(parser);
                    } else if (startTagName.equals("GwSubject")) {
                        addKeyValue(parser);
                    } else if (startTagName.equals("Gwrequstbm")) {
                        addKeyValue(parser);
                    } else if (startTagName.equals("publicyesno")) {
                        addKeyValue(parser);
                    } else if (startTagName.equals("Gwmemo")) {
                        addKeyValue(parser);
                    } else if (startTagName.equals("replay")) {
                        addKeyValue(parser);
                    } else if (startTagName.equals("附件")) {
                        attachmentsEntity = new AttachmentsEntity();
                    } else if (startTagName.equals("显示名称")) {
                        attachmentsEntity
                                .setAttachmentsTitle(parser.nextText());
                    } else if (startTagName.equals("名称")) {
                        attachmentsEntity.setAttachmentsDownName(parser
                                .nextText());
                    } else if (startTagName.equals("路径")) {
                        attachmentsEntity.setAttachmentsURL(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();
                    // The attachment is added to the list only when its element closes, after all
                    // its child tags have been read.
                    if (endTagName.equals("附件")) {
                        arrayAttchments.add(attachmentsEntity);
                    } else if (endTagName.equals("数据实体")) {
                        // When the data entity closes, doWorkDetail is given the same list object
                        // that the adapter already shows.
                        doWorkDetail.setArrayAttachments(arrayAttchments);
                    }
                    break;
            }
            // 用下一个标签
            eventType = parser.next();
        }

    }

    /**
     * Adds a row only when the element has a first attribute that is neither empty nor the literal
     * "null". That attribute becomes the label and the tag name is kept so mHandler can find
     * "replay". For example, an element GwSubject with first attribute "Subject" and text "Notice"
     * yields label Subject, tag GwSubject and value Notice.
     */
    private void addKeyValue(XmlPullParser parser) {
        if (parser.getAttributeCount() >= 1) {
            String nameValue = parser.getAttributeValue(0);
            if (!TextUtils.isEmpty(nameValue) && !nameValue.equals("null")) {
                EntityKeyValue entityKeyValue = new EntityKeyValue();
                entityKeyValue.setLabelName(parser.getAttributeValue(0));
                try {
                    entityKeyValue.setTagName(parser.getName());
                    // nextText leaves the parser on this element's end tag, so the caller's loop
                    // continues after it; if reading fails, the row is not added.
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

    // 获取ListView指定位置的条目视图
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition
                + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * A file already stored under the attachment's title is opened directly; otherwise a download
     * task is queued, and onMsg writes the file and opens it.
     */
    @Override
    public void onDownload(int position) {
        AttachmentsEntity attachmentsEntity = this.arrayAttchments
                .get(position);
        if (attachmentsEntity != null) {
            File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
            if (file == null) {
                mHandler.sendEmptyMessage(1008);
                return;
            }
            if (file.exists()) {
                intentShowAttachment(file);
            } else {// 下载文件
                CustomProgressDialog.showProgressDialog(this, "正在下载");
                NetworkProcessor.getImageProcessor().submitNewTask(
                        new Msg(CoreMsg.downLoadData, this, attachmentsEntity));
            }
        }
    }

    /**
     * Places the title under OASystem in external storage, then compares canonical paths so titles
     * such as "../x.doc" that resolve outside the folder return null. The trailing separator stops
     * a sibling folder like "OASystem2" from passing the prefix test. Path resolution errors also
     * return null.
     */
    private File getAttachmentFile(String title) {
        String basePath = Environment.getExternalStorageDirectory().getPath() + "/OASystem/";
        File file = new File(basePath + title);
        try {
            String canonicalBase = new File(basePath).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(canonicalBase)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * The NEW_TASK flag is set on the viewer intent, whose MIME type comes from NetWorkDownload
     * and whose data is a file URI.
     */
    private void intentShowAttachment(File file) {
        mHandler.sendEmptyMessage(1009);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
        intent.setDataAndType(Uri.fromFile(file), type);
        startActivity(intent);
    }

    /**
     * Reacts to download broadcasts by querying NetWorkDownload for the current status.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = NetWorkDownload.getNetWorkDownload()
                    .queryDownloadStatus(ActivityInstructionsInBox.this);
            switch (status) {
                // Paused and pending have no break, so they also log the running message.
                case DownloadManager.STATUS_PAUSED: {
                    Log.v("down", "STATUS_PAUSED");
                }
                case DownloadManager.STATUS_PENDING:
                    Log.v("down", "STATUS_PENDING");
                case DownloadManager.STATUS_RUNNING:// 正在下载
                    Log.v("down", "STATUS_RUNNING");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:// 完成
                    Log.v("down", "下载完成");
                    CustomToast.getInstant(ActivityInstructionsInBox.this)
                            .showToast("下载成功点击通知打开");
                    CustomProgressDialog.hideProgressDialog();
                    break;
                // On failure, urlPath is opened in a viewer if present, and the progress dialog is
                // hidden either way.
                case DownloadManager.STATUS_FAILED: {
                    if (urlPath != null) {
                        Intent openIntent = new Intent();
                        openIntent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(urlPath);
                        openIntent.setData(content_url);
                        startActivity(openIntent);
                    }
                    CustomProgressDialog.hideProgressDialog();
                    Log.v("down", "STATUS_FAILED");
                }
            }
        }
    };

    /**
     * Turns result codes into UI changes on the main thread; every message hides the progress
     * dialog before the code is checked.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CustomProgressDialog.hideProgressDialog();
            if (msg.what == 1000) {// 填充数据

                lvDoWorkDetail.setVisibility(View.VISIBLE);
                adapterDoWork.notifyDataSetChanged();
                // With inFile, btnInput becomes visible if any row tagged "replay" has the value
                // "是"; without inFile it is hidden. Rows come only from addKeyValue, which always
                // sets the tag name.
                for (EntityKeyValue entityKeyValue : arrayEntityKeyValue) {
                    if (inFile) {
                        if (entityKeyValue.getTagName().equals("replay")) {
                            if (entityKeyValue.getValue().equals("是"))
                                btnInput.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btnInput.setVisibility(View.GONE);
                    }
                }
            } else if (msg.what == 1002) {
                CustomToast.getInstant(ActivityInstructionsInBox.this)
                        .showToast("保存成功");
            } else if (msg.what == 1003) {
                // The text from the submit reply's msg element decides the toast: "1044" shows a
                // server error, and anything else shows success.
                CustomToast.getInstant(ActivityInstructionsInBox.this)
                        .showToast(msg.obj.equals("1044") ? "服务器错误" : "发送成功");
            } else if (msg.what == 1008) {
                CustomToast.getInstant(ActivityInstructionsInBox.this)
                        .showToast("文件不存在");
            } else if (msg.what == 1009) {
                CustomProgressDialog.hideProgressDialog();
            } else if (msg.what == 1010) {
                CustomToast.getInstant(ActivityInstructionsInBox.this)
                        .showToast("加载失败");
            } else if (msg.what == 1011) {
                CustomToast.getInstant(ActivityInstructionsInBox.this)
                        .showToast("发送失败");
            } else if (msg.what == 1012) {
                CustomToast.getInstant(ActivityInstructionsInBox.this)
                        .showToast("下载失败");
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches clicks from the buttons registered in initView and setViewClick.
        switch (v.getId()) {
            case R.id.btnInput:
                etSignin = new EditText(this);
                // The button that submits is the one labelled 确认 in the negative slot; the 取消
                // button in the positive slot has no listener and just closes the dialog.
                builder = new AlertDialog.Builder(this)
                        .setTitle("填写意见.")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(etSignin)
                        .setPositiveButton("取消",
                                null)
                        .setNegativeButton("确认",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // An empty string is sent when the field has no text; the
                                        // progress dialog is then shown before the submit task is
                                        // queued.
                                        String content = "";
                                        if (etSignin.getText() != null)
                                            content = etSignin.getText()
                                                    .toString();
                                        CustomProgressDialog.showProgressDialog(
                                                ActivityInstructionsInBox.this,
                                                "正在发送...");
                                        NetworkProcessor
                                                .getImageProcessor()
                                                .submitNewTask(
                                                        new Msg(
                                                                CoreMsg.SetSubmitMeeting,
                                                                ActivityInstructionsInBox.this,
                                                                content));
                                    }
                                });
                builder.show();
                break;
            // tvSignin and the left navigation button both close the screen with the exit
            // animation.
            case R.id.tvSignin:
            case R.id.btn_left:
                finish();
                overridePendingTransition(R.anim.out, R.anim.out_in);
                break;
            // Opens the workflow history for this document, passing fildId under the "fildId"
            // extra.
            case R.id.btn_right:
                Intent doWorkHistoryIntent = new Intent(this,
                        ActivityDoWorkHistory.class);
                doWorkHistoryIntent.putExtra("fildId", fildId);
                startActivity(doWorkHistoryIntent);
                overridePendingTransition(R.anim.push_top_out,
                        R.anim.push_top_in);
                break;
            // Opens the read-record history for the same document.
            case R.id.btnReadRecord:
                Intent intentHistory = new Intent(this,
                        ActivityOutFileReadHistory.class);
                intentHistory.putExtra("fildId", fildId);
                startActivity(intentHistory);
                overridePendingTransition(R.anim.push_top_out,
                        R.anim.push_top_in);
                break;
        }
    }

}
