/*
 * Stores one saved login, made of an auto-login flag, a username and a password, as an encrypted
 * XML file in the app's private files directory, and can read or delete that file. saveUserPass
 * builds the XML, encrypts it with the key from PublicKeyEntery.getCryptKey and overwrites the
 * file. loadUserPass reverses those steps with the same key and the default charset, so the two
 * methods must stay in step. All three public methods find the file through makeFileName.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class AutoLogin {
  
	
	static public String TAG = "EasyappUtil";

	/**
	 * Returns true only once the encrypted bytes are written. A null context, a null username or
	 * password, an empty username, a failed encryption or any IO exception gives false, but an
	 * empty password is accepted.
	 */
	static public boolean saveUserPass(Context context,boolean need_autologin, String username, String password)
	{
		boolean ret =false;
		Log.debug(TAG,"Saving Password");
		if(null ==context){
			Log.error(TAG,"context is null!");
			return ret;
		}

		if(null != username && null != password && username.length() > 0)
		{
			String nAutoLogin = "0";
			String nPassword = "";
			String nUserName = "";
			if(need_autologin == true){
				nAutoLogin = "1";
			}
			nUserName = username;
			nPassword = password;
			String userPassFile = makeFileName(context);
			String info ="";
			// Values are escaped so that a name like a<b cannot break the tags that loadUserPass
			// parses back.
			info  = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
							+"<private_login_info>\n"
							+"<private_autologin>"+ nAutoLogin +"</private_autologin>\n"
							+"<private_username>"+ escapeXml(nUserName) +"</private_username>\n"
							+"<private_password>"+ escapeXml(nPassword) +"</private_password>\n"
							+"</private_login_info>";

			OutputStream output = null;
			try {
				String cryptKey = PublicKeyEntery.getCryptKey(context);
				byte[] endryptedBytes = Common.encrypt(info.getBytes(Charset.defaultCharset()), cryptKey);
				if(null == endryptedBytes){
					Log.error(TAG, "Encrypt failed :"+userPassFile);
					return ret;
				}
				// Passing false truncates any earlier file, so only the latest login is kept.
				output = new FileOutputStream(userPassFile, false);
				output.write(endryptedBytes);
				ret = true;
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					if(output!=null)
						output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			Log.error(TAG,"username or password null!");
		}

		return ret;
	}

	/**
	 * Returns the private_login_info child map, in which private_autologin holds 1 or 0, or
	 * returns null if any step fails.
	 */
	static public  Map<String, String> loadUserPass(Context context)
	{
		Map<String, String> result = null;
		String userPassFile = makeFileName(context);
		File fileInfo = new File(userPassFile);
		if (!fileInfo.exists()){
			Log.error(TAG,"Load "+userPassFile+"failed!");
			return result;
		}
		InputStream input = null;;
		try {
			new HashMap<String, String>();
			input = new FileInputStream(userPassFile);
			// The buffer is sized by available(), so an empty file gives a zero-length read, u is
			// 0 and null is returned.
			byte[] indata = new byte[input.available()];
			int u = input.read(indata);
			if (u<=0) {
				Log.error(TAG,"Read use and pass  file failed! "+userPassFile);
				return result;
			}
			String cryptKey = PublicKeyEntery.getCryptKey(context);
			byte[] decryptBytes = Common.decrypt(indata, cryptKey);
			if(null == decryptBytes){
				Log.error(TAG, "Decrypt failed :"+userPassFile);
				return result;
			}
			String text = new String(decryptBytes, Charset.defaultCharset());
			Map<?, ?> config = (HashMap<?, ?>) XmlReader.parse(text);
			if (config!=null){
				Map<String, String> loginInfoMap = null;
				loginInfoMap = (HashMap<String, String>) config.get("private_login_info");
				if(null == loginInfoMap){
					Log.error(TAG,"private_login_info node not found!");
					return result;
				}

				// Only values that are present but empty are rejected. A missing tag gives null,
				// which does not equal the empty string, so the map is still returned.
				if("".equals(loginInfoMap.get("private_autologin")) || "".equals(loginInfoMap.get("private_username"))){
					Log.error(TAG,"load user and password failed!");
					return result;
				}
				return loginInfoMap;
			}
			Log.error(TAG,"parse xml string failed!");
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if (input!= null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	static public void removeUserPassFile(Context context)
	{
		Log.debug(TAG,"remove password file.");
		String userPassFile = makeFileName(context);

		File file = new File(userPassFile);
		if (file.exists()){
			file.delete();
		}
	}

	/**
	 * Ampersands are replaced first so the entities added after them are not escaped again; for
	 * example, < becomes &lt; and not &amp;lt;.
	 */
	private static String escapeXml(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String makeFileName(Context context)
	{
		File dir = new File(context.getFilesDir(), ".easyapp_directory");
		// A plain file at the directory path is deleted and replaced by a directory. If nothing
		// exists there, delete does nothing and mkdirs creates the directory.
		if (!dir.isDirectory()){
			dir.delete();
			dir.mkdirs();
		}

		return dir.getAbsolutePath() + "/private_auth.info";
	}
}
