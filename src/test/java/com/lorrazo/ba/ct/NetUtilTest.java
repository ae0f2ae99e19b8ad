/*
 * Tests NetUtil's URL-parameter helpers and its HTTP calls against a local HttpServer that is
 * created before each test and stopped after it. The server's single handler counts every request
 * in hits and chooses its reply by path suffix: /err, /slow, /echo or a default JSON reply that
 * also sets a session cookie. The cache test compares hits before and after a call to tell a
 * network fetch from a cache read. startServer points UserApp at the server's port, so base is the
 * URL prefix every request uses.
 */
package com.lorrazo.ba.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
	private HttpServer server;
	private String base;
	/**
	 * JUnit creates a new instance for each test, so the count starts at 0 in every test; it is
	 * atomic because requests run on the server's pool threads.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@Test
	public void urlParamRules() {
		// A value wrapped in [[...]] keeps its inner '&' and '=' and comes back raw, with %41 left
		// undecoded.
		assertEquals("http://h/p?z=1&t=%41", NetUtil.getUrlParamValue("app://net/?url=[[http://h/p?z=1&t=%41]]&x=1", "url"));
		assertEquals("1", NetUtil.getUrlParamValue("app://net/?url=[[http://h/p?z=1&t=%41]]&x=1", "x"));
		assertEquals("$[[a&&b]]", NetUtil.getUrlParamValue("c://x/?e=$[[a&&b]]&f=1", "e"));
		// Only the first idvalue is removed, so a get/remove loop can step through repeats.
		assertEquals("cmd://v/?idvalue=b:2", NetUtil.removeOneUrlParam("cmd://v/?idvalue=a:1&idvalue=b:2", "idvalue"));
		assertEquals("?k=7", NetUtil.setUrlParamValue("?", "k", "7"));
		// A null value removes the parameter; the next line shows that every occurrence of it
		// goes.
		assertEquals("h?x=1", NetUtil.setUrlParamValue("h?x=1&hash=a", "hash", null));
		assertEquals("h?b=2", NetUtil.setUrlParamValue("h?a=1&b=2&a=3", "a", null));
		assertEquals("app://login/?r=a%3A%2F%2Fb%3Fc%3D1", NetUtil.setUrlParamValue("app://login/", "r", "a://b?c=1"));
		assertEquals("h?a=9&b=2", NetUtil.setUrlParamValue("h?a=1&b=2", "a", "9"));
		// Names match whole and case-sensitively, so addparam_id and Name give null.
		assertNull(NetUtil.getUrlParamValue("?addparam_id=1", "addparam"));
		assertNull(NetUtil.getUrlParamValue("?Name=1", "name"));
		assertNull(NetUtil.getUrlParamValue(null, "a"));
		// "a=" gives an empty string, while "&b" with no '=' holds no value.
		assertEquals("", NetUtil.getUrlParamValue("x?&a=&b", "a"));
		assertEquals("#13?x", NetUtil.getUrlParamValue("x?a=#13?x", "a"));
		// the get/remove loop ends and sees every occurrence in order
		String u = "cmd://v/?idvalue=a:1&addparam_id=9&&idvalue=b%3A2", v;
		List<String> seen = new ArrayList<String>();
		// Each pass removes one occurrence, so the loop ends; b%3A2 comes back decoded as b:2.
		while ((v = NetUtil.getUrlParamValue(u, "idvalue")) != null) {
			seen.add(v);
			u = NetUtil.removeOneUrlParam(u, "idvalue");
		}
		assertEquals("[a:1, b:2]", seen.toString());
		// The empty pair left by "&&" survives as a trailing '&'.
		assertEquals("cmd://v/?addparam_id=9&", u);
		Map<String, Object> m = NetUtil.getUrlParamMap("a?x=1&y=%20&x=2&z");
		// The repeated x keeps its first value, z without '=' is dropped, and %20 decodes to a
		// space.
		assertEquals("{x=1, y= }", m.toString());
		assertTrue(NetUtil.getUrlParamMap("nothing").isEmpty());
		String odd = "a&b=c ?#$[]{}\n中文+%";
		String enc = NetUtil.urlEncode(odd);
		assertFalse(enc.matches(".*[&=?#$\\[\\]{} \\n+].*"));
		assertEquals(odd, NetUtil.urlDecode(enc));
		assertEquals(odd, NetUtil.getUrlParamValue(NetUtil.setUrlParamValue("h?a=1", "k", odd), "k"));
		// A '%' with too few hex digits stays as written, and '+' is not turned into a space.
		assertEquals("50%", NetUtil.urlDecode("50%"));
		assertEquals("10%3 a+b", NetUtil.urlDecode("10%3%20a+b"));
		assertEquals("", NetUtil.urlEncode(null));
		assertEquals("d47674ac2c7e54972b55dccb0338e717", NetUtil.getEncryptKey(""));
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for setServerAddr.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			hits.incrementAndGet();
			if (p.endsWith("/err")) {
				reply(ex, 500, "[HINT]请重新登录");
			} else if (p.endsWith("/slow")) {
				// The 3000 ms sleep is longer than the 2500 ms bound in errorsAndCancel, so that
				// test passes only if the cancel returns early.
				try { Thread.sleep(3000); } catch (InterruptedException e) { }
				reply(ex, 200, "late");
			} else if (p.endsWith("/echo")) {
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				// A multipart Content-Type carries a changing boundary, so it is reduced to "mp"
				// to keep the reply comparable.
				reply(ex, 200, ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Cookie") + "|"
						+ (ct != null && ct.startsWith("multipart") ? "mp" : ct) + "|" + new String(readAll(ex.getRequestBody()), "UTF-8"));
			} else {
				// The cookie value comes from the hit count, so the test can see which response
				// set the session: s5 after five requests.
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s" + hits.get() + "; Path=/");
				reply(ex, 200, "{\"n\":" + hits.get() + "}");
			}
		});
		// A cached pool lets other requests be served while /slow sleeps.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		UserApp.setServerAddr("127.0.0.1:" + server.getAddress().getPort());
		base = UserApp.getBaServerUrl();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
		byte[] b = body.getBytes("UTF-8");
		// The length is sent before the body; the body is always fully in memory.
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	/**
	 * Every call uses the same view name and parameter string, so only url, tm and mode change
	 * between calls.
	 */
	private JSONObject get(String url, long tm, int mode) {
		return NetUtil.getUrlJsonDataEx("ctsys_cv", "cvId=1", url, null, (UserApp) RuntimeEnvironment.getApplication(), tm, mode);
	}

	@Test
	public void cacheModesAndCookies() throws Exception {
		UserApp app = (UserApp) RuntimeEnvironment.getApplication();
		String url = base + "json?cvId=1&hash=x";
		// Mode 1 only reads the cache: it is empty here, so null comes back and the server is not
		// hit.
		assertNull(get(url, 60000, 1));
		assertEquals(0, hits.get());
		assertEquals(1, get(url, 60000, 5).getInt("n"));
		JSONObject js = get(url, 60000, 5);
		assertEquals(1, js.getInt("n"));
		// Removing the key from the returned object does not change what a later read gets.
		js.remove("n");
		assertEquals(1, get(url, 60000, 1).getInt("n"));
		assertEquals(1, get(base + "json?cvId=1&hash=y", 60000, 1).getInt("n"));	// hash is no part of the key
		assertEquals(1, hits.get());
		// Mode 3 fetches (hit 2) and stores the result; mode 4 fetches (hit 3) but the following
		// mode-5 read still returns 2.
		assertEquals(2, get(url, 60000, 3).getInt("n"));
		assertEquals(2, get(url, 60000, 5).getInt("n"));
		assertEquals(3, get(url, 60000, 4).getInt("n"));
		assertEquals(2, get(url, 60000, 5).getInt("n"));
		String url2 = base + "json?cvId=2";
		// With tm 0, every mode-5 read goes to the server (hits 4 and 5), and the mode-1 read
		// after them finds nothing.
		assertEquals(4, get(url2, 0, 5).getInt("n"));
		assertEquals(5, get(url2, 0, 5).getInt("n"));
		assertNull(get(url2, 60000, 1));
		assertEquals("s5", app.getUserCookie("sessionId"));
		// The stored session cookie is sent back on the next request.
		assertEquals("GET|JSESSIONID=s5|null|", NetUtil.getUrlData(base + "echo", null, app));
	}

	@Test
	public void postsAndUpload() throws Exception {
		UserApp app = (UserApp) RuntimeEnvironment.getApplication();
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("a", "1 2&");
		// A parameter map turns the request into a form POST; the space and '&' are
		// percent-encoded.
		assertEquals("POST|null|application/x-www-form-urlencoded; charset=UTF-8|a=1%202%26", NetUtil.getUrlData(base + "echo", p, app));
		p.put("REQUEST.POST_DATA_STRING", "{raw}");
		assertTrue(NetUtil.getUrlData(base + "echo", p, app).endsWith("|{raw}"));
		Map<String, Object> files = new HashMap<String, Object>();
		files.put("f.txt", "file-body".getBytes("UTF-8"));
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("k", "v");
		Map<String, Object> ld = new HashMap<String, Object>();
		ld.put("REQUEST.UPLOAD_PARAMS", fields);
		ld.put("REQUEST.UPLOAD_FILES", files);
		// With the upload keys, the body is multipart: one part per field and one per file, and
		// the reply is read as a stream.
		InputStream is = (InputStream) NetUtil.getUrlDataEx(base + "echo", null, ld, app, true, true);
		String r = new String(readAll(is), "UTF-8");
		assertTrue(r, r.startsWith("POST|null|mp|") && r.contains("name=\"k\"\r\n\r\nv\r\n")
				&& r.contains("filename=\"f.txt\"") && r.contains("\r\n\r\nfile-body\r\n"));
	}

	@Test
	public void errorsAndCancel() throws Exception {
		final UserApp app = (UserApp) RuntimeEnvironment.getApplication();
		try {
			// The 500 reply's body becomes the exception message as-is.
			NetUtil.getUrlJsonDataEx("ctsys_cv", "cvId=1", base + "err", null, app, 60000, 5);
			fail();
		} catch (CtRuntimeException e) {
			assertEquals("[HINT]请重新登录", e.getMessage());
		}
		try {
			// Port 1 refuses the connection, which must also surface as CtRuntimeException.
			NetUtil.getUrlData("http://127.0.0.1:1/x", null, app);
			fail();
		} catch (CtRuntimeException e) {
			assertTrue(e.getMessage().length() > 0);
		}
		final String url = base + "slow";
		final Object[] res = new Object[1];
		Thread t = new Thread(() -> {
			try {
				res[0] = NetUtil.getUrlData(url, null, app);
			} catch (Throwable e) {
				res[0] = e;
			}
		});
		long t0 = System.currentTimeMillis();
		t.start();
		// This waits up to 2 s for /slow to reach the server: /err was hit 1, and the refused
		// port-1 call never hit the server.
		while (hits.get() < 2 && System.currentTimeMillis() - t0 < 2000)
			Thread.sleep(20);
		// stopNetUrl matches the exact URL, so this call leaves the running request alone.
		NetUtil.stopNetUrl(url + "?other");	// another url: no effect
		NetUtil.stopNetUrl(url);
		t.join(10000);
		assertTrue(String.valueOf(res[0]), res[0] instanceof CtRuntimeCancelException);
		assertTrue(System.currentTimeMillis() - t0 < 2500);
	}
}
