/*
 * Fetches the single sign-on configuration for this app from the VPN gateway and turns it into
 * SSOItem objects. Each item's controls carry match rules and the values to fill in. getSSOInfo
 * sends an authenticated POST, reads enable_sso from the XML reply, Base64-decodes sso_info into a
 * JSON array and parses each entry through parseSSOItem and parseSSOControl. It stores the
 * AuthInfo before parsing, so setSSOValue can replace user and password placeholders in values
 * with the given credentials. getRecordUrl uses the same request path to learn where recording
 * data goes.
 */
package com.garsadex.sso;

import android.text.TextUtils;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.XmlReader;
import com.garsadex.ssl.vpn.utils.network.HttpsRequest;
import com.garsadex.ssl.vpn.utils.network.SSLHttpRequest;
import com.dd.plist.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * SSO相关
 * 获取SSO配置信息，并解析为SSOItem
 */
public class VpnClient {
	private static final String TAG = VpnClient.class.getSimpleName();
	private static final String VPN_USER = "{username}";
	private static final String VPN_USER_NO_DOMAIN = "{user}";
	private static final String VPN_PASSWORD = "{password}";
	private static final String CSP_SSO_INFO_URL = "/por/mobile_sso.csp";
	private static final String CSP_GET_RECORD_URL = "/por/mobile_sso_record.csp";
	private static final String PHP_SSO_RECORD_URL = "/cgi-bin/php-cgi/html/appSsoApi.php";
	/**
	 * Codes for a control's value_type: -1 sets a checked state or list index from the value, 0 to
	 * 2 set text after placeholder replacement, and 3 marks the value as custom.
	 */
	private static final int VALUE_TYPE_OTHER = -1;
	private static final int VALUE_TYPE_TEXT = 0;
	private static final int VALUE_TYPE_VPN_USER = 1;
	private static final int VALUE_TYPE_VPN_PASSWORD = 2;
	private static final int VALUE_TYPE_CUSTOM = 3;
	/**
	 * Holds the credentials from the last getSSOInfo call that got a non-empty reply; the replace
	 * helpers return values unchanged while it is null.
	 */
	private AuthInfo mAuthInfo = null;

	public String getRecordUrl() {
		String recordUrl = null;

		String url = getUrl(CSP_GET_RECORD_URL);
		String result = sendRequest(url);
		if (TextUtils.isEmpty(result)) {
			Log.error(TAG, "get record url fail");
		} else {
			try {
				// A reply lacking SSORecord or RecordUrl ends as null, through the caught
				// exception or the null check; the PHP path is appended only when a base URL is
				// present.
				Map<String, Object> xml = XmlReader.parse(result);
				@SuppressWarnings("unchecked")
				Map<String, String> record = (Map<String, String>) xml
						.get("SSORecord");

				recordUrl = record.get("RecordUrl");
				if (recordUrl != null)
					recordUrl += PHP_SSO_RECORD_URL;
			} catch (Exception e) {
				Log.error(TAG, "parse record url fail", e);
			}
		}

		return recordUrl;
	}

	/*
	 * 获取SSO配置信息流程： 1. 请求mobile_sso.csp，返回XML格式的SSO配置信息，解析
	 * enable_sso的值。如果该值等于1，再去获取sso_info的值
	 * 2. 通过Base64对sso_info进行解码，解码后的数据为JSONArray格式。
	 * 3. 把一个个JSONObject解析成一个个SSOItem。
	 */
	public ArrayList<SSOItem> getSSOInfo(AuthInfo info) {
		ArrayList<SSOItem> ssos = null;
		String url = getUrl(CSP_SSO_INFO_URL);
		// The query string is appended to the URL; the POST itself is sent without a body.
		String postData = String.format("?app_id=%s&type=%s",
				SSOConfig.getString("app_id"), SSOConfig.getString("platform"));
		url += postData;
		String result = sendRequest(url);

		if (TextUtils.isEmpty(result)) {
			Log.info(TAG, "current app has not sso info");
		} else {
			// Set before parsing because parseSSOControl calls setSSOValue, which reads these
			// credentials.
			mAuthInfo = info;
			try {
				Map<String, Object> xml = XmlReader.parse(result);
				@SuppressWarnings("unchecked")
				Map<String, Object> sso = (Map<String, Object>) xml.get("sso");
				String enable = (String) sso.get("enable_sso");
				if (!enable.equals("1")) {
					Log.info(TAG, "sso is disabled");
				} else {
					String ssoInfo = (String) sso.get("sso_info");
					// sso_info is Base64-encoded JSON text; new String decodes the bytes with the
					// platform default charset.
					byte[] decoded = Base64.decode(ssoInfo);
					String json = new String(decoded);
					JSONTokener tokener = new JSONTokener(json);
					JSONArray activities = (JSONArray) tokener.nextValue();
					ssos = new ArrayList<SSOItem>();
					for (int i = 0; i < activities.length(); i++) {
						JSONObject activity = activities.getJSONObject(i);
						SSOItem item = parseSSOItem(activity);
						ssos.add(item);
					}

					Log.info(TAG, String.format(
							"%d activities have sso info", ssos.size()));
				}
			} catch (Exception e) {
				Log.error(TAG, "parse sso info fail", e);
				// One malformed entry discards the whole list, so callers get null rather than a
				// partial result, the same as for an empty reply or disabled SSO.
				ssos = null;
			}
		}
		
		return ssos;
	}

	private String getUrl(String relativeUrl) {
		String vpnUrl = SSLHttpRequest.getVpnUrl();
		
		return String.format("%s%s", vpnUrl, relativeUrl);
	}

	private String sendRequest(String url) {
		Log.info(TAG, "send request to " + url);

		String result = null;
		HttpsRequest req = null;
		try {
			HashMap<String, String> headers = new HashMap<String, String>();
			// The TWFID header carries the session id from SSLHttpRequest; on any failure null is
			// returned, and the connection is closed in finally either way.
			headers.put("TWFID", SSLHttpRequest.getTwfId());
			req = new HttpsRequest();
			result = req.sendPOSTRequest(url, headers, null, "utf-8",
					null);
		} catch (Exception e) {
			Log.error(TAG, "send request fail", e);
		} finally {
			if (req != null) {
				try {
					req.closeConnection();
				} catch (Exception e) {
					Log.error(TAG, "close connection fail", e);
				}
			}
		}

		return result;
	}

	private String trimDomain(String user) {
		if (!TextUtils.isEmpty(user)) {
			int at = user.indexOf('@');
			if (at != -1)
				user = user.substring(0, at);
			else {
				int slash = user.indexOf('\\');
				user = user.substring(slash + 1, user.length());
			}
		}

		return user;
	}

	private String replaceUser(String value) {
		if (mAuthInfo != null) {
			try {
				if (!TextUtils.isEmpty(value)) {
					// Only the {username} placeholder is filled here; a {user} placeholder stays
					// in the text.
					value = value.replace(VPN_USER, mAuthInfo.getUser());
				}

			} catch (Exception e) {
				Log.error(TAG, "replace user info exception", e);
			}
		}

		return value;
	}

	private String replaceUserInfo(String value) {
		if (mAuthInfo != null) {
			try {
				if (!TextUtils.isEmpty(value)) {
					// {user} gets the name without its domain and {username} the full name; if
					// getUser throws or returns null, the error is logged and the value keeps only
					// the replacements already made.
					String user = trimDomain(mAuthInfo.getUser());
					value = value.replace(VPN_USER_NO_DOMAIN, user);
					value = value.replace(VPN_USER, mAuthInfo.getUser());
				}
			} catch (Exception e) {
				Log.error(TAG, "replace user info exception", e);
			}
		}

		return value;
	}

	private String replacePassword(String value) {
		if (mAuthInfo != null) {
			try {
				if (!TextUtils.isEmpty(value)) {
					value = value.replace(VPN_PASSWORD,
							mAuthInfo.getPassword());
				}
			} catch (Exception e) {
				Log.error(TAG, "replace user info exception", e);
			}
		}

		return value;
	}

	private void setSSOValue(SSOControl ctrl, long type,
			String value) {
		assert ctrl != null && value != null;
		// The long from the JSON is cast to int for the switch; codes outside -1 to 3 leave the
		// control unset.
		switch ((int) type) {
		case VALUE_TYPE_OTHER:
			if (ctrl.getType().equals("radiobutton")
					|| ctrl.getType().equals("checkbox")) {
				// "1" checks a radio button or checkbox and any other text unchecks it; a listview
				// gets the parsed index, a non-numeric value is logged and ignored, and other
				// types are left unchanged.
				boolean checked = value.equals("1") ? true : false;
				ctrl.setCheckedValue(checked);
			} else if (ctrl.getType().equals("listview")) {
				try {
					int selectValue = Integer.parseInt(value);
					ctrl.setIndexValue(selectValue);
				} catch (Exception e) {
					Log.error(TAG, "parse index value exception", e);
				}

			}
			break;
		case VALUE_TYPE_TEXT:
			value = replaceUserInfo(value);
			ctrl.setTextValue(value);
			break;
		case VALUE_TYPE_VPN_USER:
			value = replaceUser(value);
			ctrl.setTextValue(value);
			break;
		case VALUE_TYPE_VPN_PASSWORD:
			value = replacePassword(value);
			ctrl.setTextValue(value);
			break;
		case VALUE_TYPE_CUSTOM:
			// The custom case ignores the configured value.
			ctrl.setValueIsCustom();
			break;
		default:
			break;
		}
	}

	// 解析sso每项中的单个控件信息，包括捕获匹配信息和要输入的内容值信息
	private SSOControl parseSSOControl(JSONObject ctrl, String ssoId)
			throws JSONException {
		String type = ctrl.getString("type");
		long delay = ctrl.getLong("delay");
		SSOControl ssoCtrl = new SSOControl(ssoId, type, delay);

		// parse match information.
		JSONArray matches = ctrl.getJSONArray("match");
		for (int j = 0; j < matches.length(); ++j) {
			JSONObject match = matches.getJSONObject(j);
			// Match rules whose enable is not "1" are skipped; type "id" and "coded_id" set those
			// keys, and any other type is treated as text.
			String enable = match.getString("enable");
			if (!enable.equals("1"))
				continue;

			String t = match.getString("type");
			String v = match.getString("value");
			if (t.equals("id"))
				ssoCtrl.setId(v);
			else if (t.equals("coded_id"))
				ssoCtrl.setCodedId(v);
			else
				ssoCtrl.setText(v);
		}

		// parse value information.
		long valueType = VALUE_TYPE_OTHER;
		// A missing value_type makes getString throw and fails the whole parse, while an empty one
		// falls back to VALUE_TYPE_OTHER; a missing value becomes the empty string.
		String strValueType = ctrl.getString("value_type");
		if (!TextUtils.isEmpty(strValueType))
			valueType = Long.parseLong(strValueType);
		String value = "";
		if (ctrl.has("value"))
			value = ctrl.getString("value");
		setSSOValue(ssoCtrl, valueType, value);

		return ssoCtrl;
	}

	// 解析单个SSO项配置信息
	private SSOItem parseSSOItem(JSONObject activity) throws JSONException {
		// Every control in the entry gets the entry's id, and controls keep their JSON order.
		String id = activity.getString("id");
		ArrayList<SSOControl> ctrlItems = new ArrayList<SSOControl>();
		JSONArray controls = activity.getJSONArray("controls");
		for (int j = 0; j < controls.length(); j++) {
			JSONObject control = controls.getJSONObject(j);
			SSOControl ssoCtrl = parseSSOControl(control, id);
			ctrlItems.add(ssoCtrl);
		}

		return new SSOItem(id, ctrlItems);
	}
}
