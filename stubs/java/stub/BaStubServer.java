// Stand-in for the BA server: a small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 that
// answers the requests the app sends (ct/utf8cv.nx, ct/ctlogin.nx, ct/cvt.nx, logout.nx, upload,
// images, APK) from the data in stubs/data/server.json, keeping changes and sessions in memory.
// It is not the real BA server. Start: BaStubServer.start(port) in-process, or main with the port.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaStubServer implements HttpHandler {
	static final int VERSION_CV = 710091;
	final HttpServer server;
	final ExecutorService pool = Executors.newCachedThreadPool();
	final File dataDir;
	final JSONObject data;
	final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>(); // JSESSIONID -> user
	final Map<String, Integer> readCounts = new HashMap<String, Integer>();
	final SecureRandom random = new SecureRandom();

	/** An answer with a non-2xx status and the text as body. */
	static class HttpError extends RuntimeException {
		final int code;
		HttpError(int code, String msg) { super(msg); this.code = code; }
	}

	BaStubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "server.json").toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("server.json: " + e.getMessage(), e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(pool);
	}

	/** Starts on 127.0.0.1:port (0 = a free port), data from System property ba.stub.data (default stubs/data). */
	public static BaStubServer start(int port) throws IOException {
		BaStubServer s = new BaStubServer(port, new File(System.getProperty("ba.stub.data", "stubs/data")));
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		BaStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("BaStubServer (stand-in for the BA server) on http://127.0.0.1:" + s.getPort() + "/  port " + s.getPort());
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, List<String>> q = parseQuery(ex.getRequestURI().getRawQuery(), false);
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/img/") || path.equals("/apk/app.apk")) {
				String name = path.startsWith("/img/") ? "img/" + path.substring(5) : "app.apk";
				File f = new File(dataDir, name);
				if (name.contains("..") || !f.isFile()) throw new HttpError(404, "文件不存在：" + path);
				send(ex, 200, Files.readAllBytes(f.toPath()), name.endsWith(".apk") ? "application/vnd.android.package-archive"
						: name.endsWith(".png") ? "image/png" : "application/octet-stream");
				return;
			}
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			if (ctype == null) ctype = "";
			Map<String, String> post = new LinkedHashMap<String, String>();
			if (body.length > 0 && !ctype.startsWith("multipart/")) {
				for (Map.Entry<String, List<String>> e : parseQuery(new String(body, StandardCharsets.ISO_8859_1), true).entrySet())
					post.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
			JSONObject view = path.endsWith("/utf8cv.nx") ? data.getJSONObject("views").optJSONObject(one(q, "cvId")) : null;
			if (view != null && view.optLong("delay") > 0) Thread.sleep(view.optLong("delay"));
			String out;
			synchronized (this) {
				JSONObject user = sessions.get(cookie(ex, "JSESSIONID"));
				int cvId = toInt(one(q, "cvId"));
				if (path.endsWith("/ctlogin.nx"))
					out = login(ex, q).toString();
				else if (path.endsWith("/utf8cv.nx") && cvId == VERSION_CV)
					out = version(addParams(q)).toString();
				else if (path.endsWith("/utf8cv.nx")) {
					JSONObject r = record(view, q, post, user);
					out = "xml".equals(one(q, "dataType")) ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + toXml("CV", r) : r.toString();
				} else if (path.endsWith("/cvt.nx"))
					out = list(q, user).toString();
				else if (path.endsWith("/logout.nx")) {
					sessions.remove(cookie(ex, "JSESSIONID"));
					out = new JSONObject().put("resultCode", "1").toString();
				} else if (path.endsWith("/upload.nx"))
					out = upload(ctype, body, post);
				else
					throw new HttpError(404, "未找到地址：" + path);
			}
			out = out.replace("${BASE}", base);
			send(ex, 200, out.getBytes(StandardCharsets.UTF_8), out.startsWith("<") ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8");
		} catch (HttpError e) {
			send(ex, e.code, e.getMessage().getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		} catch (Exception e) {
			send(ex, 500, ("服务器错误：" + e).getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		}
	}

	// ---- login (cvId 710081) and version check (cvId 710091)

	JSONObject login(HttpExchange ex, Map<String, List<String>> q) throws JSONException {
		String name = one(q, "username"), pass = one(q, "password"), token = one(q, "token");
		if (pass != null && "2".equals(one(q, "encrypt"))) pass = decodePass(pass);
		JSONObject user = findUser(name);
		boolean ok = user != null && (pass != null && pass.length() > 0 ? pass.equals(user.optString("password"))
				: "1".equals(one(q, "isAutoLogin")) && token != null && token.length() > 0 && token.equals(user.optString("token")));
		if (!ok) throw new HttpError(403, "登录失败：用户名或密码错误");
		String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.remove(cookie(ex, "JSESSIONID"));
		sessions.put(sid, user);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; HttpOnly");
		Map<String, String> ap = addParams(q);
		JSONObject r = new JSONObject().put("CV_CELLVIEWNAME", "登录").put("resultCode", "1").put("USERINFO", userInfo(user));
		JSONArray ups = new JSONArray(), all = data.optJSONArray("cacheUpRec");
		int last = toInt(ap.get("P_LASTUPID"));
		for (int i = 0; all != null && i < all.length(); i++)
			if (toInt(all.getJSONObject(i).optString("ID")) > last) ups.put(all.getJSONObject(i));
		r.put("CACHEUPREC", ups);
		if ("1".equals(one(q, "isAutoLogin"))) {
			JSONObject upd = version(ap).optJSONObject("UPDATEINFO");
			if (upd != null) r.put("UPDATEINFO", upd);
			if (user.has("newServer")) r.put("CT_NEW_SERVER_URL", user.getString("newServer"));
		}
		return r;
	}

	/** encrypt=2: "E2" + hex of the UTF-8 bytes XORed with "ctlogin2". */
	static String decodePass(String b) {
		if (!b.startsWith("E2") || b.length() % 2 != 0) return "";
		byte[] key = "ctlogin2".getBytes(StandardCharsets.UTF_8), d = new byte[(b.length() - 2) / 2];
		try {
			for (int i = 0; i < d.length; i++) d[i] = (byte) (Integer.parseInt(b.substring(2 + 2 * i, 4 + 2 * i), 16) ^ key[i % key.length]);
		} catch (NumberFormatException e) {
			return "";
		}
		return new String(d, StandardCharsets.UTF_8);
	}

	JSONObject findUser(String name) throws JSONException {
		JSONArray us = data.getJSONArray("users");
		for (int i = 0; i < us.length(); i++)
			if (us.getJSONObject(i).optString("USERNAME").equals(name)) return us.getJSONObject(i);
		return null;
	}

	static JSONObject userInfo(JSONObject user) throws JSONException {
		JSONObject r = new JSONObject(user.toString());
		r.remove("password");
		r.remove("token");
		r.remove("newServer");
		return r;
	}

	JSONObject version(Map<String, String> ap) throws JSONException {
		JSONObject v = data.getJSONObject("version");
		JSONObject r = new JSONObject().put("CV_CELLVIEWNAME", "版本检测").put("resultCode", "1");
		if (toDouble(v.optString("VERSIONSTR")) > toDouble(ap.get("P_CURVER"))) {
			JSONObject u = new JSONObject(v.toString());
			u.put("UPDATEURL", "${BASE}/apk/app.apk");
			r.put("UPDATEINFO", u);
		}
		return r;
	}

	// ---- CV records (ct/utf8cv.nx)

	void checkAccess(JSONObject view, JSONObject user) {
		if (view.optBoolean("login") && user == null) throw new HttpError(401, "会话已过期，请重新登录");
		if (view.has("hint")) throw new HttpError(409, "[HINT]" + view.optString("hint"));
	}

	JSONObject record(JSONObject view, Map<String, List<String>> q, Map<String, String> post, JSONObject user) throws JSONException {
		String cvId = one(q, "cvId"), id = one(q, "itemId"), action = one(q, "ctAction");
		if (view == null) throw new HttpError(404, "未找到视图：cvId=" + cvId);
		checkAccess(view, user);
		if (!view.has("items")) view.put("items", new JSONObject());
		JSONObject items = view.getJSONObject("items"), item = items.optJSONObject(id == null ? "" : id);
		String msg = null;
		if (!post.isEmpty()) {
			if ("Add".equals(action) || item == null) {
				int max = 0;
				for (Iterator<String> it = items.keys(); it.hasNext(); ) max = Math.max(max, toInt(it.next()));
				id = Integer.toString(max + 1);
				item = new JSONObject();
				items.put(id, item);
				msg = "已新增";
			} else
				msg = "已保存";
			for (Map.Entry<String, String> e : post.entrySet())
				if (!e.getKey().equals("ID")) item.put(e.getKey(), e.getValue());
		} else if (item == null) {
			if (toInt(id) > 0) throw new HttpError(404, "未找到记录：cvId=" + cvId + " itemId=" + id);
			item = new JSONObject(); // itemId <= 0: an empty record to fill in
			id = "";
		}
		JSONObject fields = merge(view.optJSONObject("defaults"), item);
		if (view.optBoolean("user") && user != null) fields = merge(fields, userInfo(user));
		String name = view.optString("name");
		JSONObject r = new JSONObject().put("CV_CELLVIEWNAME", name).put("resultCode", msg != null ? "1" : "0");
		JSONObject pm = new JSONObject().put("CELLVIEWID", cvId).put("ID", id).put("CELLVIEWNAME", name);
		copy(view.optJSONObject("params"), pm);
		r.put("CV_PARAMMAP", pm);
		JSONObject pv = view.optJSONObject("purview");
		if (pv != null) {
			JSONObject p = user != null ? pv.optJSONObject(user.optString("USERNAME")) : null;
			r.put("WF_PURVIEW", p != null ? p : pv.optJSONObject("*"));
		}
		if (view.has("title")) r.put("TITLE", fill(view.getString("title"), fields));
		for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = fields.get(k);
			if (k.startsWith("DataBand_") && v instanceof JSONArray) r.put(k + "_WmList", wmList((JSONArray) v));
			else r.put(k, v);
		}
		r.put("ID", id);
		if (msg == null && id.length() > 0) {
			String key = cvId + "/" + id;
			readCounts.put(key, readCounts.containsKey(key) ? readCounts.get(key) + 1 : 1);
			r.put("READCOUNT", Integer.toString(readCounts.get(key)));
		}
		if (msg != null) r.put("RESULT_MSG", msg);
		r.put("hash", md5(r.toString()));
		return r;
	}

	/** [{a:1,b:2},..] -> [[a,b],[1,2],..] (columns in first-seen order). */
	static JSONArray wmList(JSONArray rows) throws JSONException {
		List<String> cols = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++)
			for (Iterator<String> it = rows.getJSONObject(i).keys(); it.hasNext(); ) { String c = it.next(); if (!cols.contains(c)) cols.add(c); }
		JSONArray out = new JSONArray().put(new JSONArray(cols));
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = new JSONArray();
			for (String c : cols) row.put(rows.getJSONObject(i).optString(c, ""));
			out.put(row);
		}
		return out;
	}

	// ---- CVT lists (ct/cvt.nx)

	JSONObject list(Map<String, List<String>> q, JSONObject user) throws JSONException {
		String cvtId = one(q, "cvtid");
		JSONObject lst = data.getJSONObject("lists").optJSONObject(cvtId == null ? "" : cvtId);
		if (lst == null) throw new HttpError(404, "未找到列表：cvtid=" + cvtId);
		checkAccess(lst, user);
		JSONArray cols = lst.getJSONArray("columns");
		List<List<String>> rows = new ArrayList<List<String>>();
		String src = lst.optString("source", null);
		if (src != null) {
			JSONObject view = data.getJSONObject("views").getJSONObject(src), items = view.optJSONObject("items");
			List<String> ids = new ArrayList<String>();
			for (Iterator<String> it = items.keys(); it.hasNext(); ) ids.add(it.next());
			java.util.Collections.sort(ids, (a, b) -> toInt(a) - toInt(b));
			for (String id : ids) {
				JSONObject f = merge(view.optJSONObject("defaults"), items.getJSONObject(id)).put("ID", id);
				List<String> row = new ArrayList<String>();
				for (int c = 0; c < cols.length(); c++) row.add(f.optString(cols.getString(c), ""));
				rows.add(row);
			}
		} else {
			JSONArray rs = lst.getJSONArray("rows");
			for (int i = 0; i < rs.length(); i++) {
				List<String> row = new ArrayList<String>();
				for (int c = 0; c < cols.length(); c++) row.add(rs.getJSONArray(i).optString(c, ""));
				rows.add(row);
			}
		}
		// addparam=NAME:value keeps rows whose column NAME contains value; KEYWORD looks in every column
		for (Map.Entry<String, String> f : addParams(q).entrySet()) {
			int c = -1;
			for (int i = 0; i < cols.length(); i++) if (cols.getString(i).equals(f.getKey())) c = i;
			if ((c < 0 && !f.getKey().equals("KEYWORD")) || f.getValue().length() == 0) continue;
			for (Iterator<List<String>> it = rows.iterator(); it.hasNext(); ) {
				List<String> row = it.next();
				boolean hit = false;
				for (int i = 0; i < row.size(); i++) hit |= (c < 0 || c == i) && row.get(i).contains(f.getValue());
				if (!hit) it.remove();
			}
		}
		JSONArray names = new JSONArray();
		for (int i = 0; i < cols.length(); i++) names.put(cols.getString(i));
		String click = lst.optString("clickUrl", null);
		if (click != null) names.put("CLICKURL");
		int size = toInt(one(q, "pgsize")), max = lst.optInt("pageSize", 0), total = rows.size();
		if (size <= 0) size = 20;
		if (max > 0 && size > max) size = max;
		int pageCount = Math.max(1, (total + size - 1) / size);
		int page = Math.min(Math.max(1, toInt(one(q, "page"))), pageCount);
		JSONArray itemList = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(total, page * size); i++) {
			JSONArray row = new JSONArray(rows.get(i));
			if (click != null) {
				JSONObject f = new JSONObject();
				for (int c = 0; c < cols.length(); c++) f.put(cols.getString(c), rows.get(i).get(c));
				row.put(fill(click, f));
			}
			itemList.put(row);
		}
		JSONObject r = new JSONObject().put("CVT_TITLE", lst.optString("title")).put("cvid", src == null ? 0 : toInt(src))
				.put("pageCount", pageCount).put("pageIndex", page).put("pageSize", size).put("curPageSize", itemList.length())
				.put("colNameList", names).put("itemList", itemList)
				.put("wmParams", lst.has("params") ? lst.getJSONObject("params") : new JSONObject());
		r.put("hash", md5(r.toString()));
		return r;
	}

	// ---- uploads: multipart/form-data (or a form), answered with what was received

	String upload(String ctype, byte[] body, Map<String, String> post) throws Exception {
		JSONObject up = new JSONObject(), params = new JSONObject();
		JSONArray files = new JSONArray();
		for (Map.Entry<String, String> e : post.entrySet()) params.put(e.getKey(), e.getValue());
		int bp = ctype.indexOf("boundary=");
		if (ctype.startsWith("multipart/") && bp > 0) {
			String boundary = ctype.substring(bp + 9).replace("\"", "").split(";")[0].trim();
			for (byte[] part : split(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
				int he = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
				if (he < 0) continue;
				String head = new String(part, 0, he, StandardCharsets.UTF_8);
				int end = part.length;
				if (end - 2 >= he + 4 && part[end - 2] == '\r' && part[end - 1] == '\n') end -= 2;
				byte[] content = java.util.Arrays.copyOfRange(part, he + 4, end);
				String name = headerAttr(head, "name"), fileName = headerAttr(head, "filename");
				if (name == null) continue;
				if (fileName == null) params.put(name, new String(content, StandardCharsets.UTF_8));
				else files.put(new JSONObject().put("name", name).put("fileName", fileName).put("size", content.length));
			}
		}
		up.put("resultCode", "1").put("params", params).put("files", files);
		return up.toString();
	}

	static String headerAttr(String head, String attr) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** The pieces between the delimiters, without the leading CRLF of each piece. */
	static List<byte[]> split(byte[] b, byte[] delim) {
		List<byte[]> r = new ArrayList<byte[]>();
		int p = indexOf(b, delim, 0);
		while (p >= 0) {
			int s = p + delim.length;
			if (s + 1 < b.length && b[s] == '-' && b[s + 1] == '-') break;
			if (s + 1 < b.length && b[s] == '\r' && b[s + 1] == '\n') s += 2;
			int n = indexOf(b, delim, s);
			r.add(java.util.Arrays.copyOfRange(b, s, n < 0 ? b.length : n));
			p = n;
		}
		return r;
	}

	static int indexOf(byte[] b, byte[] d, int from) {
		outer:
		for (int i = from; i <= b.length - d.length; i++) {
			for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- helpers

	/** Query or form text: split on '&' (text from "[[" to "]]" kept whole), "[[X]]" gives X as is, else %XX-decoded UTF-8. */
	static Map<String, List<String>> parseQuery(String raw, boolean form) {
		Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
		if (raw == null) return m;
		int i = 0, n = raw.length();
		while (i < n) {
			int j = i;
			while (j < n && raw.charAt(j) != '&') {
				if (raw.startsWith("[[", j)) { int k = raw.indexOf("]]", j + 2); j = k < 0 ? n : k + 2; } else j++;
			}
			String seg = raw.substring(i, j);
			int eq = seg.indexOf('=');
			if (eq > 0) {
				String v = seg.substring(eq + 1);
				v = v.startsWith("[[") && v.endsWith("]]") ? v.substring(2, v.length() - 2) : decode(v, form);
				String k = decode(seg.substring(0, eq), form);
				if (!m.containsKey(k)) m.put(k, new ArrayList<String>());
				m.get(k).add(v);
			}
			i = j + 1;
		}
		return m;
	}

	/** %XX (UTF-8) decoding; a stray '%' stays; '+' is a space only in form bodies; chars of a Latin-1 request line are taken as bytes. */
	static String decode(String s, boolean form) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && form) b.write(' ');
			else if (c < 256) b.write(c);
			else { byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8); b.write(u, 0, u.length); }
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The first value of a parameter (these occur once), or null. */
	static String one(Map<String, List<String>> q, String name) {
		List<String> v = q.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/** addparam=NAME:value, repeated; a later NAME wins. */
	static Map<String, String> addParams(Map<String, List<String>> q) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		List<String> l = q.get("addparam");
		if (l != null) for (String s : l) { int k = s.indexOf(':'); if (k > 0) r.put(s.substring(0, k), s.substring(k + 1)); }
		return r;
	}

	static String cookie(HttpExchange ex, String name) {
		List<String> hs = ex.getRequestHeaders().get("Cookie");
		if (hs != null) for (String h : hs) for (String c : h.split(";")) {
			c = c.trim();
			if (c.startsWith(name + "=")) return c.substring(name.length() + 1);
		}
		return null;
	}

	static JSONObject merge(JSONObject a, JSONObject b) throws JSONException {
		JSONObject r = new JSONObject();
		copy(a, r);
		copy(b, r);
		return r;
	}

	static void copy(JSONObject from, JSONObject to) throws JSONException {
		if (from == null) return;
		for (Iterator<String> it = from.keys(); it.hasNext(); ) { String k = it.next(); to.put(k, from.get(k)); }
	}

	/** ${KEY} from the fields, unknown keys give ""; ${BASE} is left for the whole answer. */
	static String fill(String tpl, JSONObject f) {
		for (Iterator<String> it = f.keys(); it.hasNext(); ) { String k = it.next(); tpl = tpl.replace("${" + k + "}", f.optString(k)); }
		return tpl.replaceAll("\\$\\{(?!BASE\\})[^}]*\\}", "");
	}

	static String toXml(String tag, Object v) throws JSONException {
		StringBuilder sb = new StringBuilder("<" + tag + ">");
		if (v instanceof JSONObject) {
			for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) { String k = it.next(); sb.append(toXml(k, ((JSONObject) v).get(k))); }
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) sb.append(toXml("item", a.get(i)));
		} else
			sb.append(String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		return sb.append("</").append(tag).append(">").toString();
	}

	static int toInt(String s) {
		try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	static double toDouble(String s) {
		try { return s == null ? 0 : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
