/*
 * Collects a title, category, optional release date, option choice and file attachments, wraps
 * them in an XML exchange document and submits it to the server. The send button checks the title
 * and category, shows a progress dialog and submits a SentMail message to the network processor,
 * which hands it back through onMsg. onMsg builds the XML from the current widget state, picks the
 * remote method from the intent type and parses the reply. Results reach the user only through
 * mHandler, which hides the dialog and shows a success or failure toast. The category text comes
 * either from a name-list result or from the application's shared person list on resume.
 */
package com.calretor.oasystem.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelPerson;
import com.calretor.oasystem.entity.NameListEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.encryption.Base64;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/* 创建 */
public class ActivityCreateDepartment extends ActivityBase {
	
	private NavigationLayout navigationLayout;
	private EditText etTitle;
	private EditText etCate;
	private Button btnAdd;
	private RadioGroup rGroup;
	private RadioButton radioButton,radioButton1;
	private Button btnUpload;
	private TextView tvFileName;
	private Button btnDate;
	private TextView tvDate;
	
	private OAUserInfoManager userInfo;
	
	/**
	 * Attachment names and Base64 contents are kept in two parallel lists; entry i of each
	 * describes the same file, and getfamXmlParams reads both at the same index.
	 */
	private String attachmentsName, attachmentsContent;
	private ArrayList<String> arrayAttachmentsContent;
	private ArrayList<String> arrayAttachmentsName;
	
	/**
	 * Holds the chosen release date; it is only read when tvDate has text, and onDateSet sets that
	 * text right after filling this calendar.
	 */
	private Calendar c = null;
	
	private MediatorUser mediatorUser;
	
	private int FILE_SELECT_CODE = 10004;
	
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_create_department);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Joins the path of every shared entry with commas and drops the trailing one, e.g. paths
		// a and b give "a,b," and then "a,b". The shared list is cleared afterwards so the same
		// selection is not applied again on the next resume.
		ArrayList<ModelPerson> arrayList = oaSystemAppliction.arrayNameListEntities;
		if (arrayList != null && arrayList.size() > 0) {
			StringBuffer consgnee = new StringBuffer();
			for (int i = 0; i < arrayList.size(); i++) {
				ModelPerson nameListEntity = arrayList.get(i);
				consgnee.append(nameListEntity.getPath() + ",");
			}
			etCate.setText(consgnee.substring(0, consgnee.length() - 1));
			oaSystemAppliction.arrayNameListEntities.clear();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMsg(Msg msg) {
		// Credentials come from the stored user info. A null reply, an XML parse error and an I/O
		// error each end in sendFailMsg, so the progress dialog is hidden in all three cases.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("userId", userInfo.getUserName());
		map.put("pwdId", userInfo.getPassword());
		map.put("famxml", getfamXmlParams());
		Object object = null;
		if (type == IntentNameManger.departments) {
			object = mediatorUser.doWork("http://203.0.113.10:8080/AndroidOA/jh/exchgeneral",
					"newBmElectronics", map);
		} else {
			object = mediatorUser.doWork("http://203.0.113.10:8080/AndroidOA/jh/exchgeneral",
					"newElectronics", map);
		}
		try {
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

	/**
	 * Posts the "1044" sentinel that mHandler treats as failure; any other text it receives counts
	 * as success.
	 */
	private void sendFailMsg() {
		Message msg = new Message();
		msg.obj = "1044";
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Walks the reply with a pull parser and, for each start tag whose name ends in "msg", posts
	 * that tag's text to mHandler. Several such tags give one toast each; if none appear, nothing
	 * is posted.
	 */
	private void parseData(String xml) throws XmlPullParserException, IOException{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		String tagName;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					System.out.println(tagName);
					if (tagName != null) {
						if (!tagName.endsWith("info")) {
							if (tagName.endsWith("msg")) {
								Message message = new Message();
								message.obj = parser.nextText();
								mHandler.sendMessage(message);
							}
						}
					}
					break;
			}
			eventType = parser.next();
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			// Compares against the sentinel string, so a server message whose text is exactly
			// "1044" also shows the failure toast.
			if (msg.obj.toString().equals("1044")) {
				CustomToast.getInstant(ActivityCreateDepartment.this).showToast("创建失败");
			} else {
				CustomToast.getInstant(ActivityCreateDepartment.this).showToast("创建成功");
			}
		}
	};
	
	@Override
	protected void initVariable() {
		arrayAttachmentsContent = new ArrayList<String>();
		arrayAttachmentsName = new ArrayList<String>();
		mediatorUser = new MediatorUser();
		userInfo = OAUserInfoManager.getInstance(this);
		// A missing type extra defaults to departments, which selects the newBmElectronics method
		// in onMsg.
		type = getIntent().getIntExtra(IntentNameManger.type, IntentNameManger.departments);
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		
		etTitle = (EditText) findViewById(R.id.etTitle);
		etCate = (EditText) findViewById(R.id.etCate);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		rGroup = (RadioGroup) findViewById(R.id.rGroup);
		radioButton = (RadioButton) findViewById(R.id.rb1);
		radioButton1 = (RadioButton) findViewById(R.id.rb2);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		tvFileName = (TextView) findViewById(R.id.tvFileName);
		btnDate = (Button) findViewById(R.id.btnDate);
		tvDate = (TextView) findViewById(R.id.tvDate);
		
	}

	@Override
	protected void initData() {
		
	}
	
	/**
	 * Title, category and attachment names are HTML-escaped so that characters such as < or &
	 * cannot break the document; attachment contents are already Base64 text and go in unchanged.
	 * The option element is 1 when the first radio button is checked, 2 for the second and 0 when
	 * neither is. The date is written in year-month-day form via %tF, or left empty when no date
	 * has been picked.
	 */
	private String getfamXmlParams() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='ns.example/data'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
		buffer.append("<数据><数据要素>");
		buffer.append("<Subject>" + TextUtils.htmlEncode(etTitle.getText().toString()) + "</Subject>");
		buffer.append("<category>" + TextUtils.htmlEncode(etCate.getText().toString()) + "</category>");
		buffer.append("<reldate>" + (tvDate.length() > 0 ? String.format("%tF", c) : "") + "</reldate>");
		buffer.append("<option>" + (radioButton.isChecked() ? 1 : radioButton1.isChecked() ? 2 : 0) + "</option>");
		buffer.append("</数据要素>");
		for (int i = 0; i < arrayAttachmentsName.size(); i++) {
			buffer.append("<数据实体><附件><名称>" + TextUtils.htmlEncode(arrayAttachmentsName.get(i)) + "</名称><内容>"
					+ arrayAttachmentsContent.get(i) + "</内容></附件></数据实体>");
		}
		buffer.append("</数据></交换>");
		return buffer.toString();
	}
	
	@Override
	protected void setViewClick() {
		btnDate.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnUpload.setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
		navigationLayout.getBtn_left().setOnClickListener(this);
		rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
			}
		});
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setText("发送");
		if (type == IntentNameManger.departments) {
			navigationLayout.getTv_title().setText("电子公告");
		} else {
			navigationLayout.getTv_title().setText("电子公告");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The name-list picker returns under IntentNameManger.resultCode; the values of its
		// entries are joined with commas into the category field, the same way onResume joins
		// paths.
		if (requestCode == IntentNameManger.resultCode) {
			if (data != null) {
				ArrayList<NameListEntity> arrayList = (ArrayList<NameListEntity>) data
						.getSerializableExtra(IntentNameManger.nameList);
				if (arrayList != null && arrayList.size() > 0) {
					StringBuffer consgnee = new StringBuffer();
					for (int i = 0; i < arrayList.size(); i++) {
						NameListEntity nameListEntity = arrayList.get(i);
						consgnee.append(nameListEntity.getValue() + ",");
					}
					etCate.setText(consgnee.substring(0, consgnee.length() - 1));
				}
				
			}
		} else {
			// Every other request code, FILE_SELECT_CODE included, is handled as a file pick; the
			// attachment name is the last segment of the URI path.
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					String path = uri.getPath();
					attachmentsName = path.substring(path.lastIndexOf("/") + 1); 
					String dataDoc = readUri(uri);
					if (dataDoc != null) {
						arrayAttachmentsName.add(attachmentsName);
						// readUri stores each byte as one char in the range 0–255, so encoding
						// back with ISO-8859-1 restores the exact bytes before Base64 encoding,
						// e.g. byte 0xE4 becomes char U+00E4 and then 0xE4 again.
						attachmentsContent = new String(Base64.encode(dataDoc.getBytes(Charset.forName("ISO-8859-1"))));
						arrayAttachmentsContent.add(attachmentsContent);
						// Rebuilds the file-name label from the whole list, one name per line, so
						// earlier attachments stay listed.
						StringBuffer name = new StringBuffer();
						for (int i = 0; i < arrayAttachmentsName.size(); i++) {
							name.append(arrayAttachmentsName.get(i) + "\n");
						}
						tvFileName.setText(name.toString());
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		case R.id.btn_right:
			sendContent();
			break;
		case R.id.btnAdd:
			Intent intent = new Intent(ActivityCreateDepartment.this, ActivityAreaPerson.class);
			startActivityForResult(intent, IntentNameManger.resultCode);
			ActivityCreateDepartment.this.overridePendingTransition(R.anim.push_top_out,
					R.anim.push_top_in);
			break;
		case R.id.btnDate: // 选择日期
			// A fresh calendar set to today supplies the dialog's initial date, and the callback
			// writes the picked date into it. The label adds one to the month because DatePicker
			// months start at zero, so January arrives as 0 and is shown as 1.
			c = Calendar.getInstance();
			Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					c.set(year, month, dayOfMonth);
					tvDate.setText("您选择了：" + year + "年" + (month + 1) + "月" + dayOfMonth + "日");
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		case R.id.btnUpload: // 选择附件
			showFileChooser();
			break;
		}
	}
	
	/**
	 * The progress dialog is shown and the send task submitted only after both checks pass, so an
	 * empty title or category never reaches onMsg.
	 */
	private void sendContent() {
		if (TextUtils.isEmpty(etTitle.getText().toString())) {
			CustomToast.getInstant(this).showToast("对不起,标题不可以为空");
		} else if (TextUtils.isEmpty(etCate.getText().toString())) {
			CustomToast.getInstant(this).showToast("对不起,分类不可以为空");
		} else {
			CustomProgressDialog.showProgressDialog(this, "正在发送");
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SentMail, this));
		}
	}
	
	/**
	 * Asks for any app that can open content of any MIME type; if there is none,
	 * startActivityForResult throws ActivityNotFoundException and a toast is shown instead.
	 */
	private void showFileChooser() {  
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
	    intent.setType("*/*");  
	    intent.addCategory(Intent.CATEGORY_OPENABLE);  
	  
	    try {  
	        startActivityForResult(  
	                Intent.createChooser(intent, "请选择一个要上传的文件"),  
	                FILE_SELECT_CODE);  
	    } catch (ActivityNotFoundException ex) {  
	        Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();  
	    }  
	}  
	
	/**
	 * Reads the stream one byte at a time, appending each byte as one char. An IOException shows a
	 * toast and returns null, and the caller then skips adding the attachment.
	 */
	private String readUri(Uri uri) {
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
			CustomToast.getInstant(ActivityCreateDepartment.this).showToast("读取失败");
			return null;
		}
		return buffer.toString();
	}
	
	/**
	 * Reads a File with the same byte-per-char method as readUri, and likewise returns null after
	 * a toast on IOException.
	 */
	public String readFile(File file){
		StringBuffer buffer = new StringBuffer();
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			int tempbyte;
			while((tempbyte = in.read()) != -1){
				buffer.append((char) tempbyte);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			CustomToast.getInstant(this).showToast("读取失败");
			return null;
		}
		return buffer.toString();
	}
	
}
