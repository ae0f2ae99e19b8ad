/*
 * Every query helper works on the list built by parseUrlParams, which keeps each name=value
 * segment's position so get, set and remove can splice the original string instead of rebuilding
 * it. All request methods end in doRequest: a non-null result from app.beforeNetReq replaces the
 * network; otherwise doHttp runs, and afterNetReq gets the body or the error. doHttp registers
 * each connection in runningConns under the caller's url string; stopNetUrl and releaseNetObjs
 * move connections into canceledConns and disconnect them, and checkCanceled turns the failure
 * that follows into CtRuntimeCancelException. The runningConns monitor guards both collections and
 * netReqCount.
 */
package com.lorrazo.ba.ct;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * URL parameter helpers, HTTP requests (HttpURLConnection) and the JSON request cache.
 * All members are static.
 */
public class NetUtil {
	/**
	 * Switches off the per-request log lines of doHttp.
	 */
	public static boolean netReqLogEnabled = true;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Keys starting with "REQUEST." are control entries: they are never sent as form fields,
	 * multipart fields or headers.
	 */
	private static final String REQ_POST_DATA_STRING = "REQUEST.POST_DATA_STRING";
	private static final String REQ_UPLOAD_PARAMS = "REQUEST.UPLOAD_PARAMS";
	private static final String REQ_UPLOAD_FILES = "REQUEST.UPLOAD_FILES";
	private static final String JSON_URL_CACHE_TABLE = "ctsys_url";

	// url string -> connection of the request started with it (for stopNetUrl)
	private static final Map<String, HttpURLConnection> runningConns = new HashMap<String, HttpURLConnection>();
	/**
	 * Weak keys let a canceled connection be collected once nothing else holds it; doHttp also
	 * removes it in its finally block. Guarded by the runningConns monitor.
	 */
	private static final Set<HttpURLConnection> canceledConns =
			Collections.newSetFromMap(new WeakHashMap<HttpURLConnection, Boolean>());
	/**
	 * Numbers the log lines; only resetNetLogs sets it back.
	 */
	private static int netReqCount = 0;

	/////////////////////////////////////////////////////////////////////////////
	// Query strings: one tokenizer shared by every parameter helper.

	private static class UrlParam {
		/**
		 * The positions let cutUrlParam and setUrlParamValue edit the string without re-encoding
		 * the other parameters.
		 */
		int start, end;	// segment [start,end) in the url
		String name, rawValue;
	}

	// Parameters start after the first '?'; a string without '?' but with '&' is a query itself.
	private static int queryStart(String url) {
		// Examples: "x?a=1" gives 2, "a=1&b=2" gives 0, "page" gives -1 and so has no parameters.
		int q = url.indexOf('?');
		if (q >= 0) return q + 1;
		if (url.indexOf('&') >= 0) return 0;
		return -1;
	}

	private static List<UrlParam> parseUrlParams(String url) {
		List<UrlParam> ret = new ArrayList<UrlParam>();
		if (url == null) return ret;
		int p = queryStart(url);
		if (p < 0) return ret;
		int len = url.length();
		int segStart = p;
		int i = p;
		// The loop runs up to i == len so that the last segment is closed like the others.
		while (i <= len) {
			if (i == len || url.charAt(i) == '&') {
				if (i > segStart) {
					// A segment without '=' is skipped; for "?flag&a=1" the '=' found for "flag"
					// lies past i, in the next segment, so "flag" is ignored.
					int eq = url.indexOf('=', segStart);
					if (eq >= 0 && eq < i) {
						UrlParam up = new UrlParam();
						up.start = segStart;
						up.end = i;
						up.name = url.substring(segStart, eq);
						up.rawValue = url.substring(eq + 1, i);
						ret.add(up);
					}
				}
				segStart = i + 1;
				i++;
				continue;
			}
			// text from [[ to the next ]] is opaque
			if (url.startsWith("[[", i)) {
				int e = url.indexOf("]]", i + 2);
				if (e >= 0) {
					i = e + 2;
					continue;
				}
			}
			i++;
		}
		return ret;
	}

	private static UrlParam findUrlParam(String url, String name) {
		for (UrlParam up : parseUrlParams(url))
			if (up.name.equals(name)) return up;
		return null;
	}

	private static String decodeParamValue(String raw) {
		// The value comes back verbatim, with no percent decoding, only when the first "]]" is the
		// one at the end; "[[a]]b]]" goes through urlDecode.
		if (raw.length() >= 4 && raw.startsWith("[[") && raw.indexOf("]]", 2) == raw.length() - 2)
			return raw.substring(2, raw.length() - 2);
		return urlDecode(raw);
	}

	public static String getUrlParamValue(String url, String name) {
		UrlParam up = findUrlParam(url, name);
		if (up == null) return null;
		return decodeParamValue(up.rawValue);
	}

	/** Removes the first occurrence of the parameter and one adjoining '&'. */
	public static String removeOneUrlParam(String url, String name) {
		UrlParam up = findUrlParam(url, name);
		if (up == null) return url;
		return cutUrlParam(url, up);
	}

	private static String cutUrlParam(String url, UrlParam up) {
		int s = up.start, e = up.end;
		// The following '&' is cut when there is one, else the preceding one. Example: "x?a=1&b=2"
		// loses a as "x?b=2" and b as "x?a=1", while "x?a=1" becomes "x?".
		if (e < url.length() && url.charAt(e) == '&') e++;
		else if (s > 0 && url.charAt(s - 1) == '&') s--;
		return url.substring(0, s) + url.substring(e);
	}

	/** null removes every occurrence; otherwise the first occurrence is replaced or the parameter appended. */
	public static String setUrlParamValue(String url, String name, String value) {
		if (value == null) {
			if (url == null) return null;
			UrlParam up;
			// Parsing again after each cut is needed because every cut shifts the positions of the
			// later parameters.
			while ((up = findUrlParam(url, name)) != null)
				url = cutUrlParam(url, up);
			return url;
		}
		if (url == null) url = "";
		// Only the value is encoded; the name is used as given.
		String pv = name + "=" + urlEncode(value);
		UrlParam up = findUrlParam(url, name);
		if (up != null)
			return url.substring(0, up.start) + pv + url.substring(up.end);
		return appendUrlParams(url, pv);
	}

	// params ("a=1&b=2") go after '?', or after the query's last '&'
	private static String appendUrlParams(String url, String params) {
		if (queryStart(url) < 0) return url + "?" + params;
		// Examples: "x" gives "x?a=1", "x?" gives "x?a=1", "x?b=2" gives "x?b=2&a=1".
		if (url.endsWith("?") || url.endsWith("&")) return url + params;
		return url + "&" + params;
	}

	public static Map<String, Object> getUrlParamMap(String url) {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		for (UrlParam up : parseUrlParams(url))
			if (!ret.containsKey(up.name))
				ret.put(up.name, decodeParamValue(up.rawValue));
		return ret;
	}

	/** UTF-8 percent encoding; space becomes %20; null gives "". */
	public static String urlEncode(String s) {
		if (s == null) return "";
		try {
			// URLEncoder writes a space as '+' and a literal '+' as %2B, so this replace turns
			// only spaces into %20.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException; it is not expected for UTF-8, which
			// every Java platform supports.
			throw new CtRuntimeException(e);
		}
	}

	/** Decodes %XX sequences only (UTF-8); '+' and a stray '%' stay literal. */
	public static String urlDecode(String s) {
		// A string without '%' is returned as it is.
		if (s == null || s.indexOf('%') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			int h, l;
			// A '%' needs two hex digits after it; "a%4" and "%zz" stay literal.
			if (c == '%' && i + 2 < len && (h = Character.digit(s.charAt(i + 1), 16)) >= 0
					&& (l = Character.digit(s.charAt(i + 2), 16)) >= 0) {
				// Bytes are buffered until the next literal character, so a multi-byte sequence
				// such as %C3%A9 decodes to one character.
				bytes.write(h * 16 + l);
				i += 2;
				continue;
			}
			if (bytes.size() > 0) {
				sb.append(new String(bytes.toByteArray(), UTF8));
				bytes.reset();
			}
			sb.append(c);
		}
		if (bytes.size() > 0)
			sb.append(new String(bytes.toByteArray(), UTF8));
		return sb.toString();
	}

	/////////////////////////////////////////////////////////////////////////////
	// URL preparation

	public static String checkCtUrlSpecVal(String url, Context ctx) {
		if (url == null || url.length() == 0) return url;
		// After the special values are filled in, a leading "/" gets the getBaServerUrl_ne()
		// prefix, a url with "://" is kept, and any other text gets the getBaServerUrl() prefix:
		// "/a/b" becomes getBaServerUrl_ne() + "/a/b".
		url = CtActEnvHelper.checkSpecValueEx(ctx, url, null, null, true);
		if (url.startsWith("/"))
			return UserApp.getBaServerUrl_ne() + url;
		else if (url.contains("://"))
			return url;
		else
			return UserApp.getBaServerUrl() + url;
	}

	/** verifyCode of a URL: lowercase md5 hex of the full URL (UTF-8). */
	public static String getEncryptKey(String url) {
		if (url == null) url = "";
		return EncryptUtil.getMd5(url.getBytes(UTF8));
	}

	/////////////////////////////////////////////////////////////////////////////
	// JSON requests and cache modes:
	// 1 cache only, 3 network then cache write, 4 network only, 5 (and others) cache then network.
	// expireTm <= 0 or post params: no cache read or write.

	public static JSONObject getUrlJsonDataEx(String cacheTable, String cacheType, String url,
			Map<String, Object> postParams, UserApp app, long expireTm, int mode) {
		if (app == null) app = UserApp.curApp();
		// POST parameters, an expireTm of 0 or less or an empty table name turn the cache off for
		// both reading and writing.
		boolean useCache = expireTm > 0 && (postParams == null || postParams.isEmpty())
				&& cacheTable != null && cacheTable.length() > 0;
		String cacheKey = null;
		if (useCache) {
			// The cache key comes from getWebUrlCacheKey, not from the raw url.
			cacheKey = UserApp.getWebUrlCacheKey(url);
			if (mode != 3 && mode != 4) {
				// A cached text that is no JSON object counts as a miss (fromNet false), and the
				// request goes to the network.
				JSONObject js = parseJsonText(readCacheText(app, cacheTable, cacheKey), false);
				if (js != null) return js;
			}
		}
		// Mode 1 never uses the network, so it also gives null when the cache is off.
		if (mode == 1) return null;
		String text = (String) doRequest(url, postParams, null, app, "json", false);
		// A non-JSON reply throws its text as the message, and an empty reply gives null, which is
		// not cached.
		JSONObject js = parseJsonText(text, true);
		if (useCache && js != null && mode != 4) {
			try {
				// The raw text is stored, not the object, so each cache hit parses a fresh
				// JSONObject; a failed write is only logged and the reply is still returned.
				app.putToCache(cacheTable, cacheType, cacheKey, text, expireTm);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return js;
	}

	/** Same as getUrlJsonDataEx: connection failures throw, any reply (CT_NEW_SERVER_URL too) is returned. */
	public static JSONObject getUrlJsonDataTryEx(String cacheTable, String cacheType, String url,
			Map<String, Object> postParams, UserApp app, long expireTm, int mode) {
		return getUrlJsonDataEx(cacheTable, cacheType, url, postParams, app, expireTm, mode);
	}

	public static JSONObject getUrlJsonData(String url, Map<String, Object> postParams, UserApp app, long expireTm) {
		// Mode 5 reads the cache first, in table ctsys_url with category "url".
		return getUrlJsonDataEx(JSON_URL_CACHE_TABLE, "url", url, postParams, app, expireTm, 5);
	}

	/** The response body as a String; no cache. */
	public static String getUrlData(String url, Map<String, Object> postParams, UserApp app) {
		return (String) doRequest(url, postParams, null, app, "string", false);
	}

	public static Object getUrlDataEx(String url, Map<String, Object> postParams, Map<String, Object> reqInfo,
			UserApp app, boolean needStream) {
		return getUrlDataEx(url, postParams, reqInfo, app, needStream, false);
	}

	/** needStream: an InputStream of the body, else the body as a String. forcePost: POST even without params. */
	public static Object getUrlDataEx(String url, Map<String, Object> postParams, Map<String, Object> reqInfo,
			UserApp app, boolean needStream, boolean forcePost) {
		Object body = doRequest(url, postParams, reqInfo, app, needStream ? "stream" : "string", forcePost);
		// The stream wraps the bytes that were already read in full, so the connection is already
		// finished.
		if (needStream) return new ByteArrayInputStream((byte[]) body);
		return body;
	}

	private static String readCacheText(UserApp app, String table, String key) {
		try {
			Object v = app.getFromCache(table, key);
			// Byte values are decoded as UTF-8.
			if (v instanceof byte[]) return new String((byte[]) v, UTF8);
			return v == null ? null : v.toString();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	// A fresh JSONObject per call; empty text gives null. A reply that is no JSON object throws
	// its text when fromNet (the server's message), else gives null.
	private static JSONObject parseJsonText(String text, boolean fromNet) {
		if (text == null) return null;
		// Every byte-order mark is removed, not only a leading one, and then the text is trimmed.
		text = text.replace("\uFEFF", "").trim();
		if (text.length() == 0) return null;
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			if (fromNet) throw new CtRuntimeException(text);
			return null;
		}
	}

	private static String bytesToText(byte[] b) {
		return b == null ? null : new String(b, UTF8);
	}

	/////////////////////////////////////////////////////////////////////////////
	// The request itself

	private static boolean isNotEmpty(Map<String, Object> m) {
		return m != null && !m.isEmpty();
	}

	private static String valStr(Object v) {
		String s = TypeUtil.ObjectToString(v);
		return s == null ? "" : s;
	}

	private static byte[] hookResultToBytes(Object v) throws IOException {
		if (v instanceof byte[]) return (byte[]) v;
		// A null connection means readAll makes no cancel checks.
		if (v instanceof InputStream) return readAll((InputStream) v, null);
		return v.toString().getBytes(UTF8);
	}

	// The body: byte[] for dataType "stream", else its text (decoded once, for the caller and afterNetReq).
	private static Object doRequest(String urlStr, Map<String, Object> postParams, Map<String, Object> reqInfo,
			UserApp app, String dataType, boolean forcePost) {
		if (app == null) app = UserApp.curApp();
		// Either upload key in reqInfo makes the request multipart, and multipart is always a
		// POST.
		boolean multipart = reqInfo != null && (reqInfo.containsKey(REQ_UPLOAD_FILES) || reqInfo.containsKey(REQ_UPLOAD_PARAMS));
		boolean post = forcePost || multipart || isNotEmpty(postParams);
		boolean stream = "stream".equals(dataType);
		Object hookRes = app.beforeNetReq(urlStr, dataType, postParams, post);
		// The hook's result is returned without calling afterNetReq.
		if (hookRes != null) {
			try {
				byte[] b = hookResultToBytes(hookRes);
				return stream ? b : bytesToText(b);
			} catch (IOException e) {
				throw new CtRuntimeException(e);
			}
		}
		Object res = null;
		Throwable err = null;
		try {
			byte[] body = doHttp(urlStr, postParams, reqInfo, app, post, multipart);
			// res is set before the finally block runs, so afterNetReq gets the body on success
			// and null with err on a RuntimeException.
			res = stream ? body : bytesToText(body);
			return res;
		} catch (RuntimeException e) {
			err = e;
			throw e;
		} finally {
			app.afterNetReq(urlStr, dataType, postParams, res, err);
		}
	}

	private static byte[] doHttp(String urlStr, Map<String, Object> postParams, Map<String, Object> reqInfo,
			UserApp app, boolean post, boolean multipart) {
		long tm0 = System.currentTimeMillis();
		int reqNo;
		synchronized (runningConns) {
			// The counter shares the runningConns monitor, which keeps the request numbers unique
			// across threads.
			reqNo = ++netReqCount;
		}
		String reqUrl = urlStr;
		byte[] body = null;
		String contentType = null;
		if (!multipart && isNotEmpty(postParams)) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, Object> e : postParams.entrySet()) {
				// Null keys and REQUEST.* entries are skipped; a null value is sent as an empty
				// string.
				if (e.getKey() == null || e.getKey().startsWith("REQUEST.")) continue;
				if (form.length() > 0) form.append('&');
				form.append(urlEncode(e.getKey())).append('=').append(urlEncode(valStr(e.getValue())));
			}
			// Example: {REQUEST.POST_DATA_STRING: "{...}", a: "1"} sends "{...}" as the body and
			// appends "a=1" to the url.
			if (postParams.containsKey(REQ_POST_DATA_STRING)) {
				// raw body; any other params go into the query
				body = valStr(postParams.get(REQ_POST_DATA_STRING)).getBytes(UTF8);
				if (form.length() > 0)
					reqUrl = appendUrlParams(reqUrl, form.toString());
			} else
				body = form.toString().getBytes(UTF8);
			// The form content type is also used for a raw body, but a Content-Type from reqInfo
			// wins.
			contentType = "application/x-www-form-urlencoded; charset=UTF-8";
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(reqUrl).openConnection();
			synchronized (runningConns) {
				// The key is urlStr, not reqUrl, so stopNetUrl needs the caller's exact string; a
				// second request with the same string takes over the entry.
				runningConns.put(urlStr, conn);
			}
			conn.setConnectTimeout(UserApp.timeoutConnection);
			conn.setReadTimeout(UserApp.timeoutSocket);
			conn.setUseCaches(false);
			conn.setRequestMethod(post ? "POST" : "GET");
			// The cookie goes only to the server domain, with any ";domain=" suffix cut off.
			if (conn.getURL().getHost().equalsIgnoreCase(UserApp.getBaServerUrlDomain())) {
				String ck = app.getBaReqCookie();
				int i = ck.indexOf(";domain=");
				if (i >= 0) ck = ck.substring(0, i);
				if (ck.length() > 0) conn.setRequestProperty("Cookie", ck);
			}
			if (reqInfo != null) {
				for (Map.Entry<String, Object> e : reqInfo.entrySet()) {
					// Entries become headers and are set after Cookie, so a "Cookie" entry
					// replaces it.
					if (e.getKey() == null || e.getKey().startsWith("REQUEST.") || e.getValue() == null) continue;
					conn.setRequestProperty(e.getKey(), valStr(e.getValue()));
				}
			}
			if (multipart) {
				writeMultipart(conn, app, postParams, reqInfo);
			} else if (post) {
				if (contentType != null && conn.getRequestProperty("Content-Type") == null)
					conn.setRequestProperty("Content-Type", contentType);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				// forcePost without parameters sends an empty body.
				if (body != null) os.write(body);
				os.close();
			}
			int code = conn.getResponseCode();
			// Cookies are stored before the status is checked, so an error reply can still update
			// the session.
			storeRespCookies(conn, app);
			if (code >= 400) {
				InputStream es = conn.getErrorStream();
				// A blank error body is replaced by a message naming the HTTP code.
				String msg = es == null ? "" : bytesToText(readAll(es, conn));
				if (msg.trim().length() == 0)
					msg = UserApp.getResStringFmt("ba_net_http_error", "服务器返回错误：HTTP %d", code);
				throw new CtRuntimeException(msg);
			}
			byte[] res = readAll(conn.getInputStream(), conn);
			// The check follows a full read, because a disconnect may end the stream without an
			// exception.
			checkCanceled(conn);
			if (netReqLogEnabled)
				UserApp.LogD("net#" + reqNo + " " + (post ? "POST " : "GET ") + urlStr + " -> " + code + ", "
						+ res.length + " bytes, " + (System.currentTimeMillis() - tm0) + "ms");
			return res;
		} catch (CtRuntimeException e) {
			// Messages already prepared, such as the HTTP error above, pass on unchanged.
			throw e;
		} catch (Exception e) {
			// If the request was stopped, the IO failure surfaces as CtRuntimeCancelException
			// instead of a connection error.
			checkCanceled(conn);
			if (netReqLogEnabled)
				UserApp.LogD("net#" + reqNo + " " + urlStr + " failed: " + e);
			String m = e.getMessage();
			// An exception without a message is named by its class, such as
			// SocketTimeoutException.
			if (m == null || m.length() == 0) m = e.getClass().getSimpleName();
			throw new CtRuntimeException(UserApp.getResStringFmt("ba_net_connect_failed", "网络连接失败：%s", m), e);
		} finally {
			if (conn != null) {
				synchronized (runningConns) {
					// The entry is removed only if it still holds this connection, so a later
					// request under the same string stays registered.
					if (runningConns.get(urlStr) == conn) runningConns.remove(urlStr);
					canceledConns.remove(conn);
				}
			}
		}
	}

	private static void checkCanceled(HttpURLConnection conn) {
		if (conn == null) return;
		synchronized (runningConns) {
			// The set is checked under the lock, but the exception is thrown outside it.
			if (!canceledConns.contains(conn)) return;
		}
		throw new CtRuntimeCancelException(UserApp.getResString("ba_msg_aborted"));
	}

	private static byte[] readAll(InputStream is, HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				bo.write(buf, 0, n);
				// Checking after each chunk stops a download soon after a cancel.
				checkCanceled(conn);
			}
		} finally {
			is.close();
		}
		return bo.toByteArray();
	}

	private static void writeMultipart(HttpURLConnection conn, UserApp app, Map<String, Object> postParams,
			Map<String, Object> reqInfo) throws IOException {
		// The boundary comes from System.nanoTime in hex.
		String boundary = "----CtFormBoundary" + Long.toHexString(System.nanoTime());
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		List<Map<String, Object>> fieldMaps = new ArrayList<Map<String, Object>>();
		// postParams fields come first, then the REQUEST.UPLOAD_PARAMS fields, each in map order
		// and as text.
		if (postParams != null) fieldMaps.add(postParams);
		Map<String, Object> up = TypeUtil.CastToMap_SO(reqInfo.get(REQ_UPLOAD_PARAMS));
		if (up != null) fieldMaps.add(up);
		for (Map<String, Object> fm : fieldMaps) {
			for (Map.Entry<String, Object> e : fm.entrySet()) {
				if (e.getKey() == null || e.getKey().startsWith("REQUEST.")) continue;
				os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + valStr(e.getValue()) + "\r\n").getBytes(UTF8));
			}
		}
		Map<String, Object> files = TypeUtil.CastToMap_SO(reqInfo.get(REQ_UPLOAD_FILES));
		if (files != null) {
			for (Map.Entry<String, Object> e : files.entrySet()) {
				if (e.getValue() == null) continue;
				// The field name is also the file name, and every file is sent as
				// application/octet-stream.
				os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + e.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
				InputStream is = openUploadStream(e.getValue(), app);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = is.read(buf)) != -1)
						os.write(buf, 0, n);
				} finally {
					// The stream is closed after copying, even an InputStream the caller passed
					// in.
					is.close();
				}
				os.write("\r\n".getBytes(UTF8));
			}
		}
		// The closing delimiter ends with "--".
		os.write(("--" + boundary + "--\r\n").getBytes(UTF8));
		os.close();
	}

	// File, android Uri, java URI; byte[] and InputStream as content; any other object as its text
	private static InputStream openUploadStream(Object f, UserApp app) throws IOException {
		if (f instanceof File) return new FileInputStream((File) f);
		if (f instanceof Uri) {
			// A null stream from the ContentResolver becomes an IOException naming the Uri.
			InputStream is = app.getContentResolver().openInputStream((Uri) f);
			if (is == null) throw new IOException(UserApp.getResStringFmt("ba_net_cannot_open_file", "无法打开文件：%s", f));
			return is;
		}
		if (f instanceof URI) return ((URI) f).toURL().openStream();
		if (f instanceof byte[]) return new ByteArrayInputStream((byte[]) f);
		if (f instanceof InputStream) return (InputStream) f;
		return new ByteArrayInputStream(f.toString().getBytes(UTF8));
	}

	private static void storeRespCookies(HttpURLConnection conn, UserApp app) {
		for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
			// Header names are matched case-insensitively, since HttpURLConnection keeps them as
			// received.
			if (h.getKey() == null || !h.getKey().equalsIgnoreCase("Set-Cookie") || h.getValue() == null) continue;
			for (String c : h.getValue()) {
				int i = c.indexOf(';');
				if (i >= 0) c = c.substring(0, i);
				i = c.indexOf('=');
				// Only the name=value before the first ';' is kept, and an empty name is skipped.
				if (i <= 0) continue;
				String n = c.substring(0, i).trim();
				String v = c.substring(i + 1).trim();
				// Only these three cookies are stored, under the app's cookie keys; any other
				// cookie is ignored.
				if ("JSESSIONID".equals(n)) app.setUserCookie("sessionId", v);
				else if ("MX".equals(n)) app.setUserCookie("loginMXCookie", v);
				else if ("ET".equals(n)) app.setUserCookie("loginETCookie", v);
			}
		}
	}

	/** Aborts the request started with exactly this url string; the aborted call throws CtRuntimeCancelException. */
	public static void stopNetUrl(String url) {
		HttpURLConnection conn;
		synchronized (runningConns) {
			// The connection is unregistered and marked as canceled under the lock, and
			// disconnected after the lock is released.
			conn = runningConns.remove(url);
			if (conn == null) return;
			canceledConns.add(conn);
		}
		disconnectQuietly(conn);
	}

	private static void disconnectQuietly(final HttpURLConnection conn) {
		// disconnect may touch the socket; keep it off the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					conn.disconnect();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/////////////////////////////////////////////////////////////////////////////
	// Network state, cookies, lifecycle

	/** "wifi", the mobile network's type (APN or subtype, lowercase), or "" without a network. Never throws. */
	public static String checkNetworkType(Context ctx) {
		try {
			NetworkInfo ni = activeNetwork(ctx);
			if (ni == null) return "";
			if (ni.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
			// A mobile network is named by its extra info, else its subtype name, else its type
			// name.
			String s = ni.getExtraInfo();
			if (s == null || s.length() == 0) s = ni.getSubtypeName();
			if (s == null || s.length() == 0) s = ni.getTypeName();
			return s == null ? "" : s.toLowerCase();
		} catch (Throwable e) {
			return "";
		}
	}

	/** Never throws; when the state cannot be read the network counts as connected. */
	public static boolean isConnect(Context ctx) {
		try {
			NetworkInfo ni = activeNetwork(ctx);
			return ni != null && ni.isConnected();
		} catch (Throwable e) {
			// A failure to read the state reports a connection, so callers still try the request.
			return true;
		}
	}

	// null ctx: the app's
	private static NetworkInfo activeNetwork(Context ctx) {
		if (ctx == null) ctx = UserApp.curApp();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/** Copies the BA cookies (ET, MX, JSESSIONID) to the WebView CookieManager; a cleared one expires there. */
	public static void resyncWebViewCookie() {
		try {
			UserApp app = UserApp.curApp();
			CookieManager cm = CookieManager.getInstance();
			String url = UserApp.getBaServerUrl();
			String[][] names = {{"loginETCookie", "ET"}, {"loginMXCookie", "MX"}, {"sessionId", "JSESSIONID"}};
			for (String[] n : names) {
				String c = app.getBaReqCookieEx(n[0]);
				if (c == null || c.length() == 0)
					c = n[1] + "=;domain=" + UserApp.getBaServerUrlDomain() + ";path=/;expires=Thu, 01 Jan 1970 00:00:00 GMT";
				cm.setCookie(url, c);
			}
			// flush writes the cookie store to disk.
			cm.flush();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void resetNetLogs() {
		synchronized (runningConns) {
			// Only the log numbering restarts; running requests are not touched.
			netReqCount = 0;
		}
	}

	/** Aborts every running request; NetUtil stays usable afterwards. */
	public static void releaseNetObjs() {
		List<HttpURLConnection> conns;
		synchronized (runningConns) {
			// The connections are copied under the lock and disconnected outside it; each doHttp
			// clears its own cancel mark in its finally block.
			conns = new ArrayList<HttpURLConnection>(runningConns.values());
			runningConns.clear();
			canceledConns.addAll(conns);
		}
		for (HttpURLConnection c : conns)
			disconnectQuietly(c);
	}
}
