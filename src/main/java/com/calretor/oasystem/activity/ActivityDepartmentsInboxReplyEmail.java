/*
 * Composes and sends a reply, a forward or a new mail, depending on the type extra read in
 * initVariable. initView and setNav pre-fill the form and set the title for that type, and onClick
 * routes the buttons. sendContent checks the form and submits a CoreMsg.SentMail task to
 * NetworkProcessor. That task calls back into onMsg, which builds the XML request, calls
 * MediatorUser.doWork, parses the reply and posts the outcome to mHandler, which closes the screen
 * on success. Recipients, subject and body pass through the shared application object when the
 * person picker is opened and when onResume runs, and attachments pile up in two index-paired
 * lists.
 */
package com.calretor.oasystem.activity;

import android.app.Activity;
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

import com.calretor.oasystem.OASystemAppliction;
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
import java.io.Reader;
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
 * 部门信件回复
 */
public class ActivityDepartmentsInboxReplyEmail extends ActivityBase {
	/** 收件人  */
	private EditText etConsgnee;
	/** 邮件主题 */
	private EditText etTheme;
	/** 邮件内容 */
	private EditText etContent;
	/** 导航条 */
	private NavigationLayout navigationLayout;
	/** 收件箱相关邮件实体 */
	private InboxDetailEntity inboxDetailEntity;
	/** 控制层 */
	private MediatorUser mediatorUser;
	/** OA系统用户信息管理器 */
	private OAUserInfoManager userInfo;
	/** 类别  回复或转发 */
	private String type;
	/** 选择附件 */
	private Button btnUpload;
	/** 选择文件选则code */
	private int FILE_SELECT_CODE = 10004;
	/** 附件内容 */
	private String attachmentsContent;
	/** 附件名称 */
	private String attachmentsName;	
	/** 添加附件内容集合 */
	private ArrayList<String> arrayAttachmentsContent;
	/** 添加附件名称集合 */
	private ArrayList<String> arrayAttachmentsName;
	/** 文件名步 */
	private TextView tvFileName;
	/** 添加收件人 */
	private Button btnAdd;
	/** 正文 */
	private String body;
	/**
	 * Every send outcome reaches the UI through this handler. msg.obj holds either "1044" from
	 * sendFailMsg or the text of a response tag found by parseData, and any value other than
	 * "1044" counts as success.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog shown by sendContent is hidden first, so it closes on both
			// failure and success.
			CustomProgressDialog.hideProgressDialog();
			//发送邮件返回结果:[发送失败]1044  [成功]
			if(msg.obj.toString().equals("1044")){
				CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("发送失败");
			}else{
				// The refresh broadcast goes out before the screen closes, so receivers can reload
				// their data.
				sendRerfshBroadcast();
				finish();
				overridePendingTransition(R.anim.out,R.anim.out_in);
				// The success toast follows the type extra; for example forwarding shows the
				// forward message, and a null or unknown type falls through to the plain sent
				// message.
				if(IntentNameManger.replyEmail.equals(type)){
					CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("回复成功");
				}else if(IntentNameManger.forwarding.equals(type)){
					CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("转发成功");
				}else{
					CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("发送成功");
				}
			}
		}
	};
	/**
	 * 发送刷新数据广播
	 */
	private void sendRerfshBroadcast(){
		// An action-only broadcast using IntentNameManger.refershData; it carries no extras, so
		// receivers must reload from their own source.
		Intent broadcast = new Intent();
		broadcast.setAction(IntentNameManger.refershData);
		sendBroadcast(broadcast);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_reply_mail);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recipients picked in ActivityAreaPerson come back through the application object as
		// ModelPerson entries. Their paths are joined with commas, for example paths "a" and "b"
		// give "a,b", and the list is then cleared so a later resume does not apply them again.
		ArrayList<ModelPerson> arrayNameListEntities = oaSystemAppliction.arrayNameListEntities;
		if(arrayNameListEntities != null && arrayNameListEntities.size() > 0){
			StringBuffer stringBuffer = new StringBuffer();
			for(int index = 0 ; index < arrayNameListEntities.size() ; index ++){
				ModelPerson nameListEntity = arrayNameListEntities.get(index);
				stringBuffer.append(nameListEntity.getPath() + ",");
			}
			// The size check above guarantees at least one trailing comma, so removing the last
			// character is always in range.
			etConsgnee.setText(stringBuffer.substring(0,stringBuffer.length() -1));
			oaSystemAppliction.arrayNameListEntities.clear();
		}
		// Subject and body saved in onClick before opening the picker are restored here. They are
		// then reset to "" so a later resume does not overwrite text typed since.
		if(!TextUtils.isEmpty(oaSystemAppliction.title)) etTheme.setText(oaSystemAppliction.title);
		if(!TextUtils.isEmpty(oaSystemAppliction.content)) etContent.setText(oaSystemAppliction.content);
		
		oaSystemAppliction.title = "";
		oaSystemAppliction.content = "";
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMsg(Msg msg) {
		//发送邮件接口
		Map<String, String> map = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps the parameters in insertion order: userId, pwdId, then famxml.
		map.put("userId",userInfo.getUserName());
		map.put("pwdId", userInfo.getPassword());
		map.put("famxml", getfamXmlParams());
		// A null result from doWork is reported as a failure, and any other result is parsed for
		// its message tag.
		Object object = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchmail","sendMail",map);
		try {
			if (null == object) {
				sendFailMsg();
				return;
			}
			// parseData posts the outcome to mHandler itself, so nothing more is done here on
			// success.
			parseData(object.toString());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			sendFailMsg();
		} catch (IOException e) {
			e.printStackTrace();
			sendFailMsg();
		}
	}

	/**
	 * Builds a message carrying the "1044" marker that mHandler treats as failure.
	 */
	private void sendFailMsg() {
		Message msg = new Message();
		msg.obj = "1044";
		mHandler.sendMessage(msg);
	}

	@Override
	protected void initVariable() {
		// The type extra selects reply, forward or, for any other value including null, a new
		// mail. The entity supplies the original sender and subject.
		inboxDetailEntity = (InboxDetailEntity) getIntent().getSerializableExtra(IntentNameManger.inboxDetail);
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
		type = getIntent().getStringExtra(IntentNameManger.type);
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
		
		// The recipient field cannot be typed into. It is filled only from the original sender,
		// the person picker (onResume) or the name list returned to onActivityResult.
		etConsgnee.setEnabled(false);
		etConsgnee.setFocusable(false);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		tvFileName = (TextView) findViewById(R.id.tvFileName);
		
		// Reply fills in the original sender and subject and hides attachments. Forward copies
		// only the subject, shows add-recipient only when an entity was passed, and hides
		// attachments. A new mail gets add-recipient and keeps the upload button.
		if(IntentNameManger.replyEmail.equals(type)){
			if(inboxDetailEntity != null){
				if(!TextUtils.isEmpty(inboxDetailEntity.getSender())){
					etConsgnee.setText(inboxDetailEntity.getSender());
				}
				if(!TextUtils.isEmpty(inboxDetailEntity.getSubject())){
					etTheme.setText(inboxDetailEntity.getSubject());
				}
			}
			
			btnUpload.setVisibility(View.GONE);
		}else if(IntentNameManger.forwarding.equals(type)){
			if(inboxDetailEntity != null){
				etTheme.setText(inboxDetailEntity.getSubject());
				btnAdd.setVisibility(View.VISIBLE);
			}
			btnUpload.setVisibility(View.GONE);
		}else{
			btnAdd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void setViewClick() {
		// All four buttons share this activity's onClick, which dispatches on the view id.
		navigationLayout.getBtn_right().setOnClickListener(this);
		navigationLayout.getBtn_left().setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
	}
	/**
	 * 发送内容
	 */
    private void sendContent(){
    	// Checks run in order: recipient, subject, content. The first empty field shows its toast
    	// and stops, and only a complete form shows the dialog and submits the task that later
    	// runs onMsg.
    	if(TextUtils.isEmpty(etConsgnee.getText().toString())){
    		CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("对不起,收件人不可以为空");
    	}else if(TextUtils.isEmpty(etTheme.getText().toString())){
    		CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("对不起,你的主题不可以为空");
    	}else if(TextUtils.isEmpty(etContent.getText().toString())){
    		CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("对不起,你的内容不可以为空");
    	}else{
    		CustomProgressDialog.showProgressDialog(ActivityDepartmentsInboxReplyEmail.this,"正在发送");
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SentMail, ActivityDepartmentsInboxReplyEmail.this));
    	}
    }
    /**
     * 获取发送邮件的参数
     * @return
     */
    private String getfamXmlParams(){
    	/**
    	 * 返回xml数据
    	<?xml version='1.0' encoding='utf-8'?>
		<交换 xmlns='exch.jhsx.gov.cn/data' 
			xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>
			<数据>
				<数据要素>
					<Subject>主题</Subject>
					<SendTo>收件人（若多个收件人，使用|分割）</SendTo>
					<body>邮件正文</body>
				</数据要素>
				<数据实体>
				 	<附件>
						<名称>C:\addd.txt</名称>
						<内容>对文件内容进行BASE64加密后的内容</内容>
					</附件>
				</数据实体>
				<数据实体>
				 	<附件>
						<名称>C:\addd.pdf</名称>
						<内容>对文件内容进行BASE64加密后的内容</内容>
					</附件>
				</数据实体>
			</数据>
		</交换>
    	 */
    	if(IntentNameManger.replyEmail.equals(type)){
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("<?xml version='1.0' encoding='utf-8'?>" + 
					"<交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
					"<数据>" + "<数据要素>");
			strBuffer.append("<Subject>" + TextUtils.htmlEncode(etTheme.getText().toString()) + "</Subject>");
			strBuffer.append("<SendTo>" + TextUtils.htmlEncode(etConsgnee.getText().toString()) + "</SendTo>");
			strBuffer.append("<body>" + TextUtils.htmlEncode(etContent.getText().toString()) + "</body>");
			strBuffer.append("</数据要素>");
			//添加附件内容
			for(int index = 0 ; index < arrayAttachmentsName.size(); index ++){
				strBuffer.append("<数据实体>");
				strBuffer.append("<附件>");
				strBuffer.append("<名称>" + TextUtils.htmlEncode(arrayAttachmentsName.get(index))  + "</名称>");
				strBuffer.append("<内容>" + arrayAttachmentsContent.get(index) + "</内容>");
				strBuffer.append("</附件>");
				strBuffer.append("</数据实体>");
			}
			strBuffer.append("</数据>");
			strBuffer.append("</交换>");
			return strBuffer.toString();
		}else{
	    	String str = "<?xml version='1.0' encoding='utf-8'?>" + 
	    			"<交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
	    			"<数据>" + "<数据要素>" +
	    			"<Subject>" + etTheme.getText().toString() + "</Subject>" + 
	    			"<SendTo>" + etConsgnee.getText().toString() + "</SendTo>"
					+ "<body>" + etContent.getText().toString() + "</body>" + 
	    			"</数据要素>" + "</数据>" + "</交换>"; 
	    	// body keeps an unescaped variant of the request that has no attachment elements; the
	    	// string that is sent is the escaped one built next.
	    	body = str;
	    	StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("<?xml version='1.0' encoding='utf-8'?>" + 
					"<交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
					"<数据>" + "<数据要素>");
			strBuffer.append("<Subject>" + TextUtils.htmlEncode(etTheme.getText().toString()) + "</Subject>");
			strBuffer.append("<SendTo>" + TextUtils.htmlEncode(etConsgnee.getText().toString()) + "</SendTo>");
			strBuffer.append("<body>" + TextUtils.htmlEncode(etContent.getText().toString()) + "</body>");
			strBuffer.append("</数据要素>");
			//添加附件内容
			for(int index = 0 ; index < arrayAttachmentsName.size(); index ++){
				strBuffer.append("<数据实体>");
				strBuffer.append("<附件>");
				strBuffer.append("<名称>" + TextUtils.htmlEncode(arrayAttachmentsName.get(index))  + "</名称>");
				strBuffer.append("<内容>" + arrayAttachmentsContent.get(index) + "</内容>");
				strBuffer.append("</附件>");
				strBuffer.append("</数据实体>");
			}
			strBuffer.append("</数据>");
			strBuffer.append("</交换>");
	    	return strBuffer.toString();
		}
    }
	/**
	 * 设置当前导航内容
	 */
	@Override
	protected void setNav() {
		// The title follows the same type rule as initView and the toasts, and the right button
		// always reads 发送.
		if(IntentNameManger.replyEmail.equals(type)){
			navigationLayout.getTv_title().setText("回复");
		}else if(IntentNameManger.forwarding.equals(type)){
			navigationLayout.getTv_title().setText("转发");
		}else{
			navigationLayout.getTv_title().setText("发邮件");
		}
		navigationLayout.getBtn_right().setText("发送");
	}
	/**
	 * 解析返回的数据
	 * @param object
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 */
	private void parseData(String object) throws XmlPullParserException, IOException {
		// Walks the response and, at each start tag whose name ends in "msg" and not in "info",
		// posts that element's text to mHandler. For example, a tag named resultmsg containing
		// 1044 triggers the failure toast, and any other text counts as success.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();//得到解释器
		XmlPullParser parser = factory.newPullParser();
		Reader readertwo = new StringReader(object);
		parser.setInput(readertwo);//处理数据
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				System.out.println(name);
				if (name != null) {
					if (!name.endsWith("info")) {
						if (name.endsWith("msg")) {
							Message message = new Message();
							// nextText moves the parser to the element's end tag, so the following
							// next() call continues after it.
							message.obj = parser.nextText();
							mHandler.sendMessage(message);
						}
					}
				}
				
				break;

			default:
				break;
			}
			eventType = parser.next();		
		}
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result carrying IntentNameManger.resultCode as its request code is a name list. Its
		// values are comma-joined and replace the recipient field. Any other request code, such as
		// FILE_SELECT_CODE 10004, is handled as a file pick and only when the result is RESULT_OK.
		if(requestCode == IntentNameManger.resultCode){
			if(data != null){
	    		ArrayList<NameListEntity> arrayNameListEntities = (ArrayList<NameListEntity>) data.getSerializableExtra(IntentNameManger.nameList);
	    		if(arrayNameListEntities != null && arrayNameListEntities.size() > 0){
	    			StringBuffer stringBuffer = new StringBuffer();
	    			for(int index = 0 ; index < arrayNameListEntities.size() ; index ++){
	    				NameListEntity nameListEntity = arrayNameListEntities.get(index);
	    				stringBuffer.append(nameListEntity.getValue() + ",");
	    			}
	    			
	    			etConsgnee.setText(stringBuffer.substring(0,stringBuffer.length() -1));
	    		}
			}
		}else{
			 if (resultCode == Activity.RESULT_OK) {
			        Uri uri = data.getData();
			        if (uri != null) {
			            String path = uri.getPath();
			            //提取出文件名
		            	attachmentsName = path.substring(path.lastIndexOf("/") + 1);
		            	//读取文件的内容
		            	String dataDoc = readUri(uri);
			            if(dataDoc != null){
			            	arrayAttachmentsName.add(attachmentsName);
			            	// readUri maps each byte to a char from 0 to 255, so encoding back
			            	// with ISO-8859-1 restores the file's bytes exactly before Base32
			            	// encoding.
			            	attachmentsContent = new String(Base32.encode(dataDoc.getBytes(Charset.forName("ISO-8859-1"))));
			            	arrayAttachmentsContent.add(attachmentsContent);
			            	//将文件名称显示到TextView上
			            	StringBuffer stringBuffer = new StringBuffer();
			            	// The label is rebuilt from the whole list each time, showing every
			            	// attached name on its own line.
			            	for(int index = 0 ; index < arrayAttachmentsName.size() ; index ++){
			            		stringBuffer.append(arrayAttachmentsName.get(index) + "\n");
			            	}
			            	tvFileName.setText(stringBuffer.toString());
			            }
			        }
			    }
			 super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAdd:
			// The current subject and body are saved in the application object before the picker
			// opens, so onResume can put them back when the user returns. The type is set to mail.
			OASystemAppliction oaSystemAppliction = (OASystemAppliction) getApplication();
			oaSystemAppliction.type = IntentNameManger.mail;
			this.oaSystemAppliction.title = etTheme.getText().toString();
			this.oaSystemAppliction.content = etContent.getText().toString();
			Intent intent = new Intent(ActivityDepartmentsInboxReplyEmail.this, ActivityAreaPerson.class);
	    	startActivity(intent);
	    	overridePendingTransition(R.anim.push_top_out,R.anim.push_top_in);
			
			break;
		case R.id.btnUpload:
			showFileChooser();
			break;
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out,R.anim.out_in);
			break;
		case R.id.btn_right:
			sendContent();
			break;
		default:
			break;
		}
	}
	
	private void showFileChooser() {
	    // Asks for any openable file through a chooser. The pick comes back to onActivityResult
	    // under FILE_SELECT_CODE.
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	    intent.setType("*/*"); 
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    
	    try {
	        startActivityForResult(Intent.createChooser(intent, "请选择一个要上传的文件"), FILE_SELECT_CODE);
	    } catch (ActivityNotFoundException ex) {
	        Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
	    }
	}
	
	private String readUri(Uri uri) {
		// Reads the stream one byte at a time. read returns 0 to 255 or -1 at the end, so each
		// char in the buffer stands for exactly one byte. An IOException shows a toast and returns
		// null, and onActivityResult then skips the attachment.
		StringBuffer buffer = new StringBuffer();
		try {
			InputStream in = new BufferedInputStream(getContentResolver().openInputStream(uri));
			int tempbyte;
			while ((tempbyte = in.read()) != -1) {
				buffer.append((char) tempbyte);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("读取失败");
			return null;
		}
		return buffer.toString();
	}
	
	public String readFile(File file) {
	    // Uses the same byte-to-char reading as readUri, but on a local File. It returns null
	    // after a toast when reading fails.
	    StringBuffer buffer = new StringBuffer();
		try {
			BufferedInputStream in = 
					new BufferedInputStream(new FileInputStream(file));
			while (true) {
				int tempbyte = in.read();
				if (tempbyte == -1) {
					break;
				}
				buffer.append((char) tempbyte);
			}
			  in.close();
		} catch (IOException e) {
			e.printStackTrace();
			CustomToast.getInstant(ActivityDepartmentsInboxReplyEmail.this).showToast("读取失败");
			return null;
		}
		return buffer.toString();
	}
	/**
	 * 读取word文件
	 * @param file
	 * @return
	 */
	public String readWord(String file) {
		// Returns the text extracted from the Word file at the given path, or null when the file
		// is missing or extraction throws.
		String str = null;
		try {
			FileInputStream in = new FileInputStream(new File(file));
			WordExtractor extractor = new WordExtractor();
			str = extractor.extractText(in);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
}
