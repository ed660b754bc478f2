package com.garsadex.ssl.vpn.utils.network;

import android.os.Build;

import com.garsadex.ssl.vpn.common.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 用于发送HttpURLConnection请求
 *
 */
public class HttpConnect {
	// cookie管理器
	private static List<BasicClientCookie> cookieList = new CopyOnWriteArrayList<BasicClientCookie>();

	/**
	 * Chunk size used when copying the upload file into the request body.
	 */
	private static int BUFFER = 4096;

	private static byte[] B_ARRAY = new byte[BUFFER];
	// 超时时间(毫秒)
	private int timeOut = 30000;
	private boolean isUseCache = true;
	private Map<String, String> headMap = new HashMap<String, String>();
	/**
	 * Stays -1 until a status is read; each requestWithURL call resets it, and it remains -1 when
	 * reading the status throws.
	 */
	private int responseCode = -1;
	/**
	 * When non-null, its socket factory is set on https connections in makeHttpConn; null leaves
	 * the platform default.
	 */
	private SSLContext sslContext = null;
	/**
	 * One-shot: requestWithURL clears it after sending, whether the copy succeeds or throws
	 * IOException.
	 */
	private File uploadFile = null;

	public HttpConnect() {
		// 设置http请求头部
		this.addRequestHeader("User-Agent",
				"Mozilla/5.0 (Linux; U; Google; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		// Below SDK 9, keep-alive is turned off process-wide through the system property and also
		// by header; otherwise every request asks for keep-alive.
		if (Build.VERSION.SDK_INT < 9) {
			System.setProperty("http.keepAlive", "false");
			this.addRequestHeader("connection", "close");
		} else {
			this.addRequestHeader("connection", "keep-alive");
		}
		this.sslContext = null;
	}

	/**
	 * 添加cookie
	 * 
	 * @param cookie
	 */
	public void addCookie(BasicClientCookie cookie) {
		cookieList.add(cookie);
	}

	/**
	 * 删除cookie
	 * 
	 * @param cookie
	 */
	public void delCookie(BasicClientCookie cookie) {
		cookieList.remove(cookie);
	}

	/**
	 * 获取所有的cookie
	 * 
	 * @return
	 */
	public List<BasicClientCookie> getAllCookie() {
		return cookieList;
	}

	/**
	 * 获得指定的cookie的值
	 * 
	 * @param src
	 * @param name
	 * @return
	 */
	public String getCookie(String src, String name) {
		if (src == null || name == null)
			return "";

		URL url = null;
		try {
			url = new URL(src);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		}

		String domain = url.getHost().toLowerCase();
		String result = "";
		for (BasicClientCookie cookie : cookieList) {
			if (cookie.getDomain().equals(domain) && cookie.getName().equals(name)) {
				result = cookie.getValue();
				break;
			}
		}
		return result;
	}

	/**
	 * 设置指定的cookie的值
	 * 
	 * @param src
	 * @param name
	 * @param value
	 */
	public void setCookie(String src, String name, String value) {
		// value must not be null because it is lowercased. Every cookie with this name and host is
		// updated, or removed when value is "deleted" in any case.
		URL url = null;

		if (src == null || name == null)
			return;

		try {
			url = new URL(src);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}

		BasicClientCookie cookie = null;
		// 遍历副本，以便在循环中删除cookie
		for (BasicClientCookie tmpCookie : new ArrayList<BasicClientCookie>(cookieList)) {
			if (tmpCookie.getName().equals(name) && tmpCookie.getDomain().equals(url.getHost().toLowerCase())) {
				cookie = tmpCookie;

				// 如果cookie值是deleted则删除这个cookie
				if (value.toLowerCase().equals("deleted")) {
					delCookie(tmpCookie);
				} else {
					cookie.setValue(value);
				}
			}
		}

		// 如果没有这个cookie，那么创建一个新的
		if (cookie == null && !value.toLowerCase().equals("deleted")) {
			cookie = new BasicClientCookie(name, value);
			cookie.setDomain(url.getHost().toLowerCase());
			addCookie(cookie);
		}
	}

	/**
	 * 初始化Cookie管理器
	 */
	public static void initializeCookies() {
		// Clears the static list, so every instance loses its cookies.
		cookieList.clear();
	}

	/**
	 * 设置sslcontext，用于支持https
	 * 
	 * @param context
	 */
	public void setSSLContext(SSLContext context) {
		this.sslContext = context;
	}

	/**
	 * 设置HttpConnect超时时间
	 * 
	 * @param time
	 */
	public void setTimeOut(int time) {
		// Zero or negative values are ignored and the previous timeout (default 30000 ms) stays.
		if (time > 0)
			this.timeOut = time;
	}

	/**
	 * 设置HttpConnect是否使用缓存
	 * 
	 * @param isUseCache
	 */
	public void setUseCache(boolean isUseCache) {
		this.isUseCache = isUseCache;
	}

	/**
	 * 设置要上传的文件
	 * 
	 * @param file
	 */
	public void setUploadFile(File file) {
		this.uploadFile = file;
	}

	/**
	 * 获得HttpConnect的超时时间
	 * 
	 * @return
	 */
	public int getTimeOut() {
		return this.timeOut;
	}

	/**
	 * 获得返回值
	 * 
	 * @return
	 */
	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * 添加http请求头部
	 * 
	 * @param key
	 * @param value
	 */
	public void addRequestHeader(String key, String value) {
		if (key == null)
			return;

		// 强制覆盖
		if (headMap.containsKey(key))
			headMap.remove(key);
		// Keys are case-sensitive map keys, so "Connection" and "connection" become two separate
		// entries; a null key is ignored.
		headMap.put(key, value);
	}

	/**
	 * 将制定的http 请求头部添加到HttpURLConnection请求中
	 * 
	 * @param httpConn
	 */
	private void applyRequestHeader(HttpURLConnection httpConn) {
		if (httpConn == null) {
			return;
		}

		// Must run before connect(), because request properties cannot be changed once the
		// connection is open; requestWithURL calls it just before connecting.
		Set<String> keys = headMap.keySet();
		for (String key : keys) {
			String value = headMap.get(key);
			httpConn.setRequestProperty(key, value);
		}
		this.applyCookieHeader(httpConn);
	}

	/**
	 * 将制定的cookie添加到HttpURLConnection请求中
	 * 
	 * @param httpConn
	 */
	private void applyCookieHeader(HttpURLConnection httpConn) {
		String src = httpConn.getURL().toString();
		String cookies = makeCookiesString(src);
		if (cookies.length() > 0) {
			// addRequestProperty appends rather than replaces, so a "Cookie" header stored with
			// addRequestHeader is sent alongside this one.
			httpConn.addRequestProperty("Cookie", cookies);
		}
	}

	/**
	 * Joins the cookies for the exact host as name=value separated by ';' with no space, e.g. a=1
	 * and b=2 give "a=1;b=2"; null or malformed input gives "".
	 */
	private String makeCookiesString(String src) {
		if (src == null) {
			return "";
		}

		String result = "";
		URL url = null;
		try {
			url = new URL(src);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		}

		String domain = url.getHost().toLowerCase();
		StringBuilder sb = new StringBuilder();
		for (BasicClientCookie cookie : cookieList) {
			if (cookie.getDomain().equals(domain)) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(cookie.getName());
				sb.append('=');
				sb.append(cookie.getValue());
			}
		}
		result = sb.toString();
		return result;
	}

	/**
	 * 将制定的http 返回头部提取
	 * 
	 * @param httpConn
	 */
	private void readResponseHeader(HttpURLConnection httpConn) {
		if (httpConn == null) {
			return;
		}

		// 获得头部中的Set-Cookie
		List<String> cookies = httpConn.getHeaderFields().get("set-cookie");
		if (cookies != null) {

			for (String cookie : cookies) {
				// Keeps the text before the first ';', so attributes such as Path or Expires are
				// dropped and the domain is always the request host; the limit of 2 keeps '='
				// inside values, e.g. "sid=a=b; Path=/" gives name "sid", value "a=b". Entries
				// without '=' are skipped.
				String simgleCookie = cookie.split(";")[0];
				String[] tmps = simgleCookie.split("=", 2);
				if (tmps.length == 2) {
					String name = tmps[0];
					String value = tmps[1];

					// 将新的cookie更新
					boolean isFind = false;
					// Unlike setCookie, only the first matching cookie is updated or removed.
					for (BasicClientCookie tmpCookie : cookieList) {
						if (tmpCookie.getName().equals(name)
								&& tmpCookie.getDomain().equals(httpConn.getURL().getHost().toLowerCase())) {
							if (value.toLowerCase().equals("deleted")) {
								delCookie(tmpCookie);
								isFind = true;
								break;
							} else {
								tmpCookie.setValue(value);
								isFind = true;
								break;
							}
						}
					}
					// 如果cookie未找到，那么就建立一个新的
					if (!isFind) {
						BasicClientCookie newCookie = new BasicClientCookie(name, value);
						newCookie.setDomain(httpConn.getURL().getHost().toLowerCase());
						addCookie(newCookie);
					}
				}
			}
		}
	}

	private String getDomainFromURL(String URL) {
		String result = null;
		if (URL != null) {
			String[] stringList = URL.split("//");

			if (stringList.length > 1) {
				result = stringList[1].split("/")[0].split(":")[0];
			}
		}
		return result;
	}

	/**
	 * Builds key=value pairs joined by '&' in map iteration order, e.g. {q: "a b"} gives "q=a+b".
	 * Only values are URL-encoded, with the one-argument URLEncoder.encode; keys go in as they
	 * are, and a null value gives "key=".
	 */
	protected static StringBuilder makeStringBuilder(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		if (map != null) {
			Set<String> keys = map.keySet();
			for (String key : keys) {
				if (sb.length() != 0) {
					sb.append('&'); // 分隔不同的参数
				}
				sb.append(key);
				sb.append('=');
				if (map.get(key) == null) {
					sb.append("");
				} else {
					// 将参数编码
					sb.append(URLEncoder.encode(map.get(key)));
				}
			}
		}
		return sb;
	}

	/**
	 * 创建一个HttpURLConnection实例
	 * 
	 * @param url
	 * @param method
	 * @param isDoOutput
	 * @param isUseCache
	 * @param isHttps
	 * @return
	 * @throws Exception
	 */
	protected HttpURLConnection makeHttpConn(String url, String method, int timeOut, boolean isDoOutput,
			boolean isUseCache, boolean isHttps) throws Exception {
		// Returns null for an empty URL. Automatic redirects are turned off so requestWithURL can
		// store cookies from 301/302 responses before following them; timeOut applies to both
		// connect and read.
		HttpURLConnection httpConn = null;
		if (url == null || url.length() == 0) {
			return null;
		}

		if (isHttps == true) {
			httpConn = (HttpsURLConnection) new URL(url).openConnection();

			SSLContext context = this.sslContext;
			if (context != null) {
				((HttpsURLConnection) httpConn).setSSLSocketFactory(context.getSocketFactory());
			}
		} else {
			httpConn = (HttpURLConnection) new URL(url).openConnection();
		}

		httpConn.setRequestMethod(method);
		httpConn.setDoOutput(isDoOutput);
		httpConn.setUseCaches(isUseCache);
		httpConn.setConnectTimeout(timeOut);
		httpConn.setReadTimeout(timeOut);
		httpConn.setInstanceFollowRedirects(false);

		return httpConn;
	}

	public String requestStringWithURL(String url, Map<String, String> params) throws Exception {
		byte[] ret = null;
		ret = this.requestWithURL(url, params, "POST");
		return ret == null ? null : new String(ret, "utf-8");
	}

	public String requestStringWithURL(String url, Map<String, String> params, String type) throws Exception {
		byte[] ret = null;
		ret = this.requestWithURL(url, params, type);
		return ret == null ? null : new String(ret, "utf-8");
	}

	public byte[] requestBytesWithURL(String url, Map<String, String> params, String type, String charset)
			throws Exception {
		byte[] ret = null;
		ret = this.requestWithURL(url, params, type);
		return ret;
	}

	public byte[] requestWithURL(String url, Map<String, String> params) throws Exception {
		return this.requestWithURL(url, params, "POST");
	}

	/**
	 * type must not be null. GET and POST parameter placement compares type case-insensitively,
	 * but only the exact string "GET" turns output off. Returns null for an empty URL, a failed
	 * status read or any status other than 200.
	 */
	public byte[] requestWithURL(String url, Map<String, String> params, String type) throws Exception {
		String src = url;
		boolean isHttps = false;
		this.responseCode = -1;

		// 判断是否是空
		if (url == null || url.length() == 0) {
			Log.warn("network", String.format("[%d]url is empty.", Thread.currentThread().getId()));
			return null;
		}

		// http 协议
		if (this.isHttpsAddr(url) == true) {
			isHttps = true;
		} else if (this.isHttpAddr(url)) {
			isHttps = false;
		} else {
			// 未指定协议时默认使用http
			src = "http://" + url;
		}

		// 将GET参数添加到URL
		if (type.toUpperCase().equals("GET") && params != null) {
			String param = makeStringBuilder(params).toString();

			String contain = "?";
			if (src.contains("?"))
				contain = "&";

			if (param != null && param.length() > 0) {
				src = String.format("%s%s%s", src, contain, param);
			}
		}

		/*
		 * 建立连接
		 */
		boolean isDoOutput = true;
		if (type.equals("GET"))
			isDoOutput = false;
		HttpURLConnection httpConn = this.makeHttpConn(src, type, this.timeOut, isDoOutput, this.isUseCache, isHttps);
		if (httpConn == null) {
			Log.warn("network", String.format("[%d]make http connection failed!", Thread.currentThread().getId()));
			return null;
		}

		// 设置各项参数
		this.applyRequestHeader(httpConn);

		// 连接服务器
		httpConn.connect();

		// 设置post参数
		if (type.toUpperCase().equals("POST") && params != null && params.size() > 0) {
			StringBuilder sb = makeStringBuilder(params);
			OutputStream outStream = httpConn.getOutputStream();
			outStream.write(sb.toString().getBytes("utf-8"));
			outStream.flush();
		}

		// 设置上传文件
		if (this.uploadFile != null) {
			FileInputStream inFile = null;
			OutputStream outStream = null;
			try {
				inFile = new FileInputStream(this.uploadFile);
				outStream = httpConn.getOutputStream();

				int number;
				byte[] buffer = new byte[BUFFER];
				while ((number = inFile.read(buffer, 0, BUFFER)) != -1) {
					outStream.write(buffer, 0, number);
				}
				outStream.flush();
			} catch (IOException e) {
				// Cleared before rethrowing so the next request does not send the file again.
				this.uploadFile = null;
				throw e;
			} finally {
				if (inFile != null) {
					try {
						inFile.close();
					} catch (IOException e) {
					}
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
					}
				}

			}
			this.uploadFile = null;
		}

		// 发送请求
		try {
			// Reading the status completes the request; on IOException it is logged, responseCode
			// stays -1 and the method falls through to return null.
			this.responseCode = httpConn.getResponseCode();
		} catch (IOException e) {
			Log.error("network",
					String.format("[%d]fail to get Response Code", Thread.currentThread().getId()), e);
		}

		if (this.responseCode != HttpURLConnection.HTTP_OK) // 这里仅处理200;
		{
			switch (this.responseCode) {
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_MOVED_PERM:
				this.readResponseHeader(httpConn);
				String location = httpConn.getHeaderField("Location");
				httpConn.disconnect();
				return this.requestWithURL(location == null ? null : new URL(httpConn.getURL(), location).toString(), null, "GET");
			default:
				break;
			}
			httpConn.disconnect();
			return null;
		}

		// 读取相应的Cookie
		this.readResponseHeader(httpConn);

		byte[] data = null;

		try {
			// An IOException while reading leaves data null, so the caller gets null after the
			// connection is closed.
			data = readStream(httpConn.getInputStream());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		httpConn.disconnect();
		return data;
	}

	/**
	 * Always a POST with caches off and the given timeout. It does not use stored headers or
	 * cookies, does not read Set-Cookie, does not update responseCode and does not follow
	 * redirects. Map-valued header entries are sent as url-encoded query strings, and other values
	 * through String.valueOf.
	 */
	public byte[] request(String url, Map<String, Object> head, Map<String, String> param, String type, int timeOut)
			throws Exception {
		String src = url;
		boolean isHttps = false;

		// 判断是否是空
		if (url == null || url.length() == 0) {
			Log.warn("network", "url is empty.");
			return null;
		}

		// http 协议
		if (this.isHttpsAddr(url) == true) {
			isHttps = true;
		} else if (this.isHttpAddr(url)) {
			isHttps = false;
		} else {
			// 未指定协议时默认使用http
			src = "http://" + url;
		}

		/*
		 * 建立连接
		 */
		HttpURLConnection httpConn = this.makeHttpConn(src, "POST", timeOut, true, false, isHttps);
		if (httpConn == null) {
			Log.warn("network", "make http connection failed!");
			return null;
		}

		// 设置各项参数
		if (head != null && head.size() > 0) {
			Set<String> keys = head.keySet();
			for (String key : keys) {
				String value = null;
				Object obj = head.get(key);
				if (obj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> tmpMap = (Map<String, String>) obj;

					value = makeStringBuilder(tmpMap).toString();
				} else {
					value = String.valueOf(obj);
				}
				httpConn.setRequestProperty(key, value);
			}
		}

		// 连接服务器
		httpConn.connect();

		// 设置post参数
		if (param != null && param.size() > 0) {
			StringBuilder sb = makeStringBuilder(param);
			OutputStream outStream = httpConn.getOutputStream();
			outStream.write(sb.toString().getBytes("utf-8"));
			outStream.flush();
		}

		// 发送请求
		int responseCode = 0;
		try {
			responseCode = httpConn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			Log.debug("network", "fail to connect service.");
			return null;
		}

		if (responseCode != HttpURLConnection.HTTP_OK) {
			httpConn.disconnect();
			Log.debug("network", String.format("fail to connect service:%d.", responseCode));
			return null;
		}

		byte[] data = null;

		try {
			data = readStream(httpConn.getInputStream());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		httpConn.disconnect();
		return data;
	}

	/**
	 * 从InputStream中读取数据到byte[]
	 * 
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	private static byte[] readStream(InputStream stream) throws IOException {
		// Reads in 4096-byte chunks until read returns -1. FileNotFoundException is logged and the
		// bytes gathered so far are returned, possibly none; any other IOException is logged and
		// rethrown.
		ByteArrayOutputStream response = new ByteArrayOutputStream();

		byte[] buff = new byte[1024 << 2];
		int ireadcount;

		BufferedInputStream inStream = null;

		try {
			inStream = new BufferedInputStream(stream);
			while (true) {
				ireadcount = inStream.read(buff, 0, 1024 << 2);
				if (ireadcount >= 0) {
					response.write(buff, 0, ireadcount);
				} else {
					break;
				}
			}
		} catch (FileNotFoundException e) {
			Log.warn("network", "read input stream fail:FileNotFoundException.", e);
		} catch (IOException e) {
			Log.warn("network", "read input stream fail:IOException.", e);
			throw e;
		}

		if (inStream != null)
			inStream.close();
		return response.toByteArray();
	}

	public static class TrustAnyTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}
	}

	public static class TrustAnyHostnameVerifier implements HostnameVerifier {

		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/**
	 * 判断是否是https
	 * 
	 * @param addr
	 * @return
	 */
	public static boolean isHttpsAddr(String addr) {
		return addr.toLowerCase().indexOf("https://") == 0;
	}

	/**
	 * 判断是否是http
	 * 
	 * @param addr
	 * @return
	 */
	public static boolean isHttpAddr(String addr) {
		return addr.toLowerCase().indexOf("http://") == 0;
	}

}
