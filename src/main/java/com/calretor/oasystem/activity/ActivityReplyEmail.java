/*
 * Composes and sends a mail in one of three modes chosen by the type extra: reply, forward, or new
 * mail for any other value. The mode decides the prefilled fields, the visible buttons, the title
 * and the success toast. Tapping send validates the fields and submits a Msg carrying this
 * activity to NetworkProcessor; onMsg then posts the credentials plus an XML document built from
 * the fields and attachments, and parses the XML reply. Outcomes reach the UI thread through
 * mHandler as a string code. Recipients come back from ActivityAreaPerson through shared fields on
 * oaSystemAppliction, and attachments come from a system file chooser as Base32-encoded bytes.
 */
package com.calretor.oasystem.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.InboxDetailEntity;
import com.calretor.oasystem.entity.ModelPerson;
import com.calretor.oasystem.entity.NameListEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.encryption.Base32;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.textmining.text.extraction.WordExtractor;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 回复邮件
 * 
 * 
 */
public class ActivityReplyEmail extends ActivityBase {
	// 判断类型
	private String type;
	// 对象
	private InboxDetailEntity inboxDetailEntity;
	// 逻辑对象
	private MediatorUser mediatorUser;
	private String body;
	// 导航条
	private NavigationLayout navigationLayout;
	private EditText etConsgnee;
	private EditText etTheme;
	private EditText etContent;
	// 添加联系人
	private Button btnAdd;
	private Button btnUpload;
	private TextView tvFileName;
	// 全局变量
	private OAUserInfoManager userInfo;
	// 附件的名称
	private String attachmentsName;
	// 附件的内容
	private String attachmentsContent;
	// 附件名称的数组
	private ArrayList<String> arrayAttachmentsName;
	// 附件内容的数组
	private ArrayList<String> arrayAttachmentsContent;
	/**
	 * Request code for the file chooser; any request code other than IntentNameManger.resultCode
	 * is handled as a chooser result in onActivityResult.
	 */
	private int FILE_SELECT_CODE = 10004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so any view lookups made while the base class
		// creates the activity find these views.
		setContentView(R.layout.activity_reply_mail);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 接受数据
		ArrayList<ModelPerson> arrayNameListEntities = oaSystemAppliction.arrayNameListEntities;
		// Recipients picked in ActivityAreaPerson arrive through the shared application list; for
		// paths "a" and "b" the buffer holds "a,b," and the substring drops the trailing comma,
		// giving "a,b".
		if (null != arrayNameListEntities && arrayNameListEntities.size() > 0) {
			StringBuffer strBuffer = new StringBuffer();
			for (int i = 0; i < arrayNameListEntities.size(); i++) {
				ModelPerson nameListEntity = arrayNameListEntities.get(i);
				strBuffer.append(nameListEntity.getPath() + ",");
			}
			etConsgnee.setText(strBuffer.substring(0, strBuffer.length() - 1));
			// Clearing the shared list stops the same picks from overwriting the recipient field
			// on the next resume.
			oaSystemAppliction.arrayNameListEntities.clear();
		}
		if (!TextUtils.isEmpty(oaSystemAppliction.title)) {
			etTheme.setText(oaSystemAppliction.title);
		}

		if (!TextUtils.isEmpty(oaSystemAppliction.content)) {
			etContent.setText(oaSystemAppliction.content);
		}

		// The draft subject and body saved by the btnAdd click are restored once, then reset so a
		// later resume cannot overwrite what the user has typed since.
		oaSystemAppliction.title = "";
		oaSystemAppliction.content = "";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMsg(Msg msg) {
		// LinkedHashMap keeps the parameters in insertion order; the password goes out alongside
		// the XML built by getfamXmlParams.
		Map<String, String> parmsMap = new LinkedHashMap<String, String>();
		parmsMap.put("userId", userInfo.getUserName());
		parmsMap.put("pwdId", userInfo.getPassword());
		parmsMap.put("famxml", getfamXmlParams());
		String url = "http://203.0.113.10:8080/AndroidOA/jh/exchmail";
		String action = "sendMail";
		Object object = mediatorUser.doWork(url, action, parmsMap);
		try {
			// A null result and any parse exception both end in sendFailMsg. If the reply parses
			// but has no tag ending in "msg", no message reaches mHandler at all.
			if (null == object) {
				sendFailMsg();
				return;
			}
			parseData(object.toString());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			sendFailMsg();
		} catch (IOException e) {
			e.printStackTrace();
			sendFailMsg();
		}
	}

	private void sendFailMsg() {
		Message msg = new Message();
		// "1044" is the one code mHandler treats as failure; any other text is handled as success.
		msg.obj = "1044";
		mHandler.sendMessage(msg);
	}

	@Override
	protected void initVariable() {
		// Either extra may be absent; the null checks in initView and the equals calls on constant
		// strings tolerate that.
		inboxDetailEntity = (InboxDetailEntity) getIntent().getSerializableExtra(IntentNameManger.inboxDetail);
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
		type = getIntent().getStringExtra(IntentNameManger.type);
		// Attachment names and contents live in two lists kept the same length, because
		// onActivityResult always adds to both together.
		arrayAttachmentsContent = new ArrayList<String>();
		arrayAttachmentsName = new ArrayList<String>();

	}

	@Override
	protected void initView() {
		etConsgnee = (EditText) findViewById(R.id.etConsgnee);
		etTheme = (EditText) findViewById(R.id.etTheme);
		etContent = (EditText) findViewById(R.id.etContent);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		// 添加收件人文本框不可操作
		etConsgnee.setEnabled(false);
		// The recipient field cannot be typed into, so it is filled only by the sender prefill or
		// by the contact picker.
		etConsgnee.setFocusable(false);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		tvFileName = (TextView) findViewById(R.id.tvFileName);
		/**
		 * 对文本框显示数据的处理
		 */

		if (IntentNameManger.replyEmail.equals(type)) {
			// Reply mode prefills the recipient with the original sender and keeps the subject,
			// and uploading is hidden.
			if (null != inboxDetailEntity) {
				if (!TextUtils.isEmpty(inboxDetailEntity.getSender())) {
					etConsgnee.setText(inboxDetailEntity.getSender());
				}
				if (!TextUtils.isEmpty(inboxDetailEntity.getSubject())) {
					etTheme.setText(inboxDetailEntity.getSubject());
				}
			}
			btnUpload.setVisibility(View.GONE);
		} else if (IntentNameManger. forwarding.equals(type)) {
			// Forward mode keeps only the subject; the recipient must be picked, so btnAdd is
			// shown.
			if (null != inboxDetailEntity) {
				etTheme.setText(inboxDetailEntity.getSubject());
				btnAdd.setVisibility(View.VISIBLE);
			}
			btnUpload.setVisibility(View.GONE);
		} else {
			// New-mail mode leaves the upload button visible, so only this mode can attach files.
			btnAdd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_right().setOnClickListener(this);
		navigationLayout.getBtn_left().setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		// 添加点击事件
		btnAdd.setOnClickListener(this);
	}

	/**
	 * 校验输入后发送邮件
	 */
	private void sendContent() {
		// The checks run in order (recipient, subject, content), and the first empty field shows
		// its toast and stops the send before any dialog or network task starts.
		String strConsgnee = etConsgnee.getText().toString();
		String strTheme = etTheme.getText().toString();
		String strContent = etContent.getText().toString();
		if (TextUtils.isEmpty(strConsgnee)) {
			CustomToast.getInstant(ActivityReplyEmail.this).showToast("对不起,收件人不可以为空");
			return;
		}

		if (TextUtils.isEmpty(strTheme)) {
			CustomToast.getInstant(ActivityReplyEmail.this).showToast("对不起,你的主题不可以为空");
			return;
		}
		if (TextUtils.isEmpty(strContent)) {
			CustomToast.getInstant(ActivityReplyEmail.this).showToast("对不起,你的内容不可以为空");
			return;
		}
		// The dialog stays up until mHandler hides it when a result code arrives.
		CustomProgressDialog.showProgressDialog(ActivityReplyEmail.this, "正在发送");
		Msg newsMsg = new Msg(CoreMsg.SentMail, ActivityReplyEmail.this);
		NetworkProcessor.getImageProcessor().submitNewTask(newsMsg);
	}

	/**
	 * 生成发送邮件的xml参数
	 * @return
	 */
	private String getfamXmlParams() {
		// Both branches return the same XML. The text fields are HTML-escaped, and each attachment
		// becomes one 数据实体 block, with its name escaped and its Base32 content inserted as-is; for
		// one attachment "a.txt" the document gets exactly one such block.
		if (IntentNameManger.replyEmail.equals(type)) {
			StringBuffer strBoard = new StringBuffer();
			strBoard.append("<?xml version='1.0' encoding='utf-8'?>");
			strBoard.append("<交换 xmlns='exch.mail.example/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
			strBoard.append("<数据>");
			strBoard.append("<数据要素>");
			strBoard.append("<Subject>" + TextUtils.htmlEncode(etTheme.getText().toString()) + "</Subject>");
			strBoard.append("<SendTo>" + TextUtils.htmlEncode(etConsgnee.getText().toString()) + "</SendTo>");
			strBoard.append("<body>" + TextUtils.htmlEncode(etContent.getText().toString()) + "</body>");
			strBoard.append("</数据要素>");
			for (int i = 0; i < arrayAttachmentsName.size(); i++) {
				strBoard.append("<数据实体>");
				strBoard.append("<附件>");
				strBoard.append("<名称>" + TextUtils.htmlEncode(arrayAttachmentsName.get(i)) + "</名称>");
				strBoard.append("<内容>" + arrayAttachmentsContent.get(i) + "</内容>");
				strBoard.append("</附件>");
				strBoard.append("</数据实体>");
			}
			strBoard.append("</数据>");

			strBoard.append("</交换>");
			return strBoard.toString();
		} else {
			// Only this branch also fills the body field, with a copy of the document without
			// attachments.
			body = "<?xml version='1.0' encoding='utf-8'?><交换 xmlns='exch.mail.example/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><数据><数据要素>";
			body += "<Subject>" + TextUtils.htmlEncode(etTheme.getText().toString()) + "</Subject>";
			body += "<SendTo>" + TextUtils.htmlEncode(etConsgnee.getText().toString()) + "</SendTo>";
			body += "<body>" + TextUtils.htmlEncode(etContent.getText().toString()) + "</body>";
			body += "</数据要素></数据></交换>";
			StringBuffer strBoard = new StringBuffer();
			strBoard.append("<?xml version='1.0' encoding='utf-8'?>");
			strBoard.append("<交换 xmlns='exch.mail.example/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
			strBoard.append("<数据>");
			strBoard.append("<数据要素>");
			strBoard.append("<Subject>" + TextUtils.htmlEncode(etTheme.getText().toString()) + "</Subject>");
			strBoard.append("<SendTo>" + TextUtils.htmlEncode(etConsgnee.getText().toString()) + "</SendTo>");
			strBoard.append("<body>" + TextUtils.htmlEncode(etContent.getText().toString()) + "</body>");
			strBoard.append("</数据要素>");
			for (int i = 0; i < arrayAttachmentsName.size(); i++) {
				strBoard.append("<数据实体>");
				strBoard.append("<附件>");
				strBoard.append("<名称>" + TextUtils.htmlEncode(arrayAttachmentsName.get(i)) + "</名称>");
				strBoard.append("<内容>" + arrayAttachmentsContent.get(i) + "</内容>");
				strBoard.append("</附件>");
				strBoard.append("</数据实体>");
			}
			strBoard.append("</数据>");
			strBoard.append("</交换>");
			return strBoard.toString();

		}
	}

	/**
	 * 处理发送结果
	 */
	private Handler mHandler = new Handler() {

		// Runs on the thread that created the handler, the UI thread for this activity field. It
		// hides the progress dialog, then either shows a failure toast or broadcasts a refresh,
		// closes the screen and shows a toast matching the mode.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			// The code is either the sentinel from sendFailMsg or the text of a reply tag ending
			// in "msg"; even an empty reply text counts as success.
			String code = msg.obj.toString();
			if (code.equals("1044")) {
				CustomToast.getInstant(ActivityReplyEmail.this).showToast("发送失败");
			} else {
				sendRerfshBroadcast();
				finish();
				overridePendingTransition(R.anim.out, R.anim.out_in);
				if (IntentNameManger.replyEmail.equals(type)) {
					CustomToast.getInstant(ActivityReplyEmail.this).showToast("回复成功");
				} else if (IntentNameManger. forwarding.equals(type)) {
					CustomToast.getInstant(ActivityReplyEmail.this).showToast("转发成功");
				} else {
					CustomToast.getInstant(ActivityReplyEmail.this).showToast("发送成功");
				}
			}
		}
	};

	/**
	 * 发送刷新的广播
	 */
	private void sendRerfshBroadcast() {
		Intent intent = new Intent();
		// Other screens listening for this action can reload their mail lists after a send.
		intent.setAction(IntentNameManger.refershData);
		sendBroadcast(intent);
	}

	@Override
	protected void setNav() {
		if (IntentNameManger.replyEmail.equals(type)) {
			navigationLayout.getTv_title().setText("回复");
		} else if (IntentNameManger. forwarding.equals(type)) {
			navigationLayout.getTv_title().setText("转发");
		} else {
			navigationLayout.getTv_title().setText("发邮件");
		}
		navigationLayout.getBtn_right().setText("发送");
	}

	private void parseData(String xml) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		// Walks every event. Tags ending in "info" are skipped, and each tag ending in "msg" posts
		// its text to mHandler, so a reply with two such tags triggers the handler twice.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:

				break;
			case XmlPullParser.START_TAG:
				String name1 = parser.getName();
				System.out.println(name1);
				if (null != name1) {
					if (name1.endsWith("info")) {
					} else if (name1.endsWith("msg")) {
						Message msg = new Message();
						// nextText moves the parser to the matching end tag, and the parser.next()
						// call at the loop end then continues past it.
						msg.obj = parser.nextText();
						mHandler.sendMessage(msg);
					}
				}
				break;
			case XmlPullParser.END_TAG:

				break;
			}
			eventType = parser.next();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 接受数据
		if (requestCode == IntentNameManger.resultCode) {
			// Contact results join each entry's value with commas, the same way onResume joins
			// paths.
			if (null != data) {
				@SuppressWarnings("unchecked")
				ArrayList<NameListEntity> arrayNameListEntities = (ArrayList<NameListEntity>) data.getSerializableExtra(IntentNameManger.nameList);
				if (null != arrayNameListEntities && arrayNameListEntities.size() > 0) {
					StringBuffer strBuffer = new StringBuffer();
					for (int i = 0; i < arrayNameListEntities.size(); i++) {
						NameListEntity nameListEntity = arrayNameListEntities.get(i);
						strBuffer.append(nameListEntity.getValue() + ",");
					}
					etConsgnee.setText(strBuffer.substring(0, strBuffer.length() - 1));
				}
			}
		} else {
			// 接受数据
			if (resultCode == -1) {
				// The result code -1 is Activity.RESULT_OK; the attachment name is taken from the
				// text after the last slash in the URI path.
				Uri uri = data.getData();
				if (uri != null) {
					String path = uri.getPath();
					attachmentsName = path.substring(path.lastIndexOf("/") + 1);
					String result_data = "";
					result_data = readUri(uri);
					// readUri returns null on failure, and then neither list changes, which keeps
					// names and contents aligned.
					if (null != result_data) {
						arrayAttachmentsName.add(attachmentsName);
						// Each byte was stored as a char from 0 to 255, and ISO-8859-1 maps those
						// chars back to the same bytes; for example byte 0xE4 becomes char U+00E4
						// and then byte 0xE4 again, so Base32 encodes the file's raw bytes.
						result_data = new String(Base32.encode(result_data.getBytes(Charset.forName("ISO-8859-1"))));
						attachmentsContent = result_data;
						arrayAttachmentsContent.add(attachmentsContent);
						StringBuffer strBuffer = new StringBuffer();
						// The label lists every attached file name so far, one per line.
						for (int i = 0; i < arrayAttachmentsName.size(); i++) {
							strBuffer.append(arrayAttachmentsName.get(i) + "\n");
						}
						tvFileName.setText(strBuffer.toString());

					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;

		case R.id.btn_right:
			sendContent();
			break;
		case R.id.btnAdd:
			// The subject and body are parked on the application object so onResume can restore
			// them after the picker closes; the picked recipients come back through
			// arrayNameListEntities.
			oaSystemAppliction.type = IntentNameManger.departments;
			oaSystemAppliction.title = etTheme.getText().toString();
			oaSystemAppliction.content = etContent.getText().toString();
			Intent intent = new Intent(ActivityReplyEmail.this, ActivityAreaPerson.class);
			intent.putExtra(IntentNameManger.type, type);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.btnUpload:
			showFileChooser();
			break;
		default:
			break;
		}
	}

	/**
	 * 启动activity显示 文件夹列表
	 */
	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(Intent.createChooser(intent, "请选择一个要上传的文件"), FILE_SELECT_CODE);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(ActivityReplyEmail.this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the file one byte at a time into chars 0 to 255, the same encoding readUri uses; on an
	 * I/O error it shows a toast and returns null.
	 */
	public String readFile(File fileName) {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(fileName));
			int tempbyte;
			while ((tempbyte = is.read()) != -1) {
				sb.append((char) tempbyte);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			CustomToast.getInstant(ActivityReplyEmail.this).showToast("读取失败");
			return null;
		}
		return sb.toString();
	}

	private String readUri(Uri uri) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			// A null stream is turned into FileNotFoundException so it takes the same
			// toast-and-null path as other read errors.
			if (null == in) {
				throw new FileNotFoundException(uri.toString());
			}
			BufferedInputStream is = new BufferedInputStream(in);
			try {
				int tempbyte;
				while ((tempbyte = is.read()) != -1) {
					sb.append((char) tempbyte);
				}
			} finally {
				// Closing in finally releases the stream even when a read throws.
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			CustomToast.getInstant(ActivityReplyEmail.this).showToast("读取失败");
			return null;
		}
		return sb.toString();
	}
	/**
	 * 读取doc文件的文本
	 * @param fileName
	 * @return
	 */
	public String readWord(String fileName) {
		// Any exception during extraction is only printed, so the method returns null on failure,
		// and the stream is closed in finally either way.
		String buffer = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(fileName));
			WordExtractor extractor = new WordExtractor();
			buffer = extractor.extractText(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}
}
