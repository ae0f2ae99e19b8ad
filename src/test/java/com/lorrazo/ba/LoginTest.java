package com.lorrazo.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.lib_loader.TestLibLoader;
import com.lorrazo.ba.login.CtAutoLoginHelper;
import com.lorrazo.ba.login.CtLoginHelper;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import stub.BaStubServer;

/** Login, auto-login, logout and login prompts, and their rules. */
public class LoginTest extends BaTestBase {
	/** Records the last outcome of a load: "ok", "error:<text>" or "canceled". */
	public static class Evt implements CtDataLoader.OnCtDataEvent {
		/**
		 * Stays null until a callback runs; each callback overwrites it, so only the latest
		 * outcome is kept.
		 */
		public String result;
		public void afterFetchData() { }
		public void onDataLoaded(CtDataLoader l) { result = "ok"; }
		public void onDataError(String e) { result = "error:" + e; }
		public void onDataCanceled() { result = "canceled"; }
	}

	/**
	 * The failover tests fill this static list with two addresses; resetting it after each test
	 * keeps later tests from starting with them.
	 */
	@After
	public void clearServerList() {
		UserApp.serverAddrList = "";
	}

	/**
	 * Passes a null token, so the login goes by name and password; save decides whether the
	 * password is kept for a later initApp.
	 */
	private Evt login(String user, String pass, boolean save) {
		Evt e = new Evt();
		CtLoginHelper.callLogin(host(), user, pass, null, save, e);
		settle();
		return e;
	}

	private Evt autoLogin() {
		Evt e = new Evt();
		// Starts from no activity at all; only the listener is given.
		CtAutoLoginHelper.callAutoLogin(e);
		settle();
		return e;
	}

	/**
	 * Binds a free ephemeral port and closes it when the try ends, so a connection to the returned
	 * port normally fails fast.
	 */
	private static int deadPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void loginSetsUserKeepsSessionAndClearsNamedCaches() {
		// Entries go into two named tables under different keys; after the login, only the one
		// under cvId=1003 and the plain table's init state are expected to survive as checked
		// below.
		app().putToCache("ctsys_cvt", "cvtId=610061", "city", "x", 60000);
		app().putToCache("ctsys_cv", "cvId=1001", "rec", "x", 60000);
		app().putToCache("ctsys_cv", "cvId=1003", "other", "x", 60000);
		app().putToCache("ba_sample_table", null, "k", "x", 0);
		assertEquals("ok", login("admin", "123456", true).result);
		assertEquals("系统管理员", app().getUserRealName());
		assertNull(app().getFromCache("ctsys_cvt", "city"));
		assertNull(app().getFromCache("ctsys_cv", "rec"));
		assertEquals("x", app().getFromCache("ctsys_cv", "other"));
		assertFalse(app().isCacheTableInited("ba_sample_table"));
		app().initApp(); // saved user and cookie come back
		open("act://cv/?cvId=1002&itemId=1");
		String s = screen();
		assertTrue(s, s.contains("ct_field_realname: 系统管理员") && s.contains("user: admin (logged in)"));
	}

	/**
	 * Steps run in order and each relies on the state the one before it left, so they cannot be
	 * reordered freely.
	 */
	@Test
	public void loginRules() {
		// the server's text reaches onDataError, and no after-login hook runs
		TestLibLoader.calls.clear();
		assertEquals("error:登录失败：用户名或密码错误", login("admin", "bad", true).result);
		assertFalse(app().isLoggedIn());
		assertFalse(TestLibLoader.calls.toString(), TestLibLoader.calls.contains("login:false"));
		// the highest CACHEUPREC ID goes back as P_LASTUPID, so the next login clears nothing
		login("admin", "123456", true);
		app().putToCache("ctsys_cvt", "cvtId=610061", "city", "x", 60000);
		login("admin", "123456", true);
		assertEquals("x", app().getFromCache("ctsys_cvt", "city"));
		// without savePwd nothing is restored, and an auto-login failing with 登录失败 logs out
		assertEquals("ok", login("guest2", "abc", false).result);
		// The earlier saved login is what comes back here, so the guest2 login without saving left
		// nothing behind.
		app().initApp();
		assertEquals("guest", app().getUserName());
		// Fakes a logged-in guest2 directly in the user props, so the auto-login tries that
		// account and fails.
		app().getUserProps().put("USERNAME", "guest2");
		app().setIsLoggedIn(true);
		assertTrue(autoLogin().result.startsWith("error:登录失败"));
		assertFalse(app().isLoggedIn());
		// with no saved password the saved token logs in
		CtLoginHelper.callLogin(host(), "admin", "123456", "tk-admin-01", true, null);
		settle();
		// With the password blanked, only the token can make the auto-login succeed.
		app().getUserProps().put("PASSWORD", "");
		assertEquals("ok", autoLogin().result);
		assertTrue(app().isReallyLoggedIn());
		// a server given as https:// is logged in to over https
		UserApp.setServerAddr("https://127.0.0.1:" + server.getPort());
		TestLibLoader.calls.clear();
		autoLogin();
		assertTrue(TestLibLoader.calls.toString(), TestLibLoader.calls.toString().contains("before:https://127.0.0.1:" + server.getPort() + "/ct/ctlogin.nx"));
	}

	@Test
	public void autoLoginFailsOverSwitchesServerAndRelogsAfterIdle() throws Exception {
		open("act://cv/?cvId=1001&itemId=1");
		login("admin", "123456", true);
		String stub = "127.0.0.1:" + server.getPort(), dead = "127.0.0.1:" + deadPort();
		UserApp.serverAddrList = dead + "\n" + stub;
		// The current server is the dead one, so success means the auto-login moved on to the next
		// list entry.
		UserApp.setServerAddr(dead);
		assertEquals("ok", autoLogin().result);
		assertEquals(stub, UserApp.getOriginalServerAddr());
		// idle longer than autoReloginIdleTime: the next resume logs in again (new session)
		String sid = app().getUserCookie("sessionId");
		TestLibLoader.calls.clear();
		stack.peek().pause();
		// Backdates the private pause time by reflection: now minus autoReloginIdleTime minus 1000
		// ms, so at resume the idle time exceeds the limit by at least one second.
		Field f = UserApp.class.getDeclaredField("lastAppPauseTime");
		f.setAccessible(true);
		f.setLong(app(), System.currentTimeMillis() - UserApp.autoReloginIdleTime - 1000);
		stack.peek().resume();
		settle();
		assertNotEquals(sid, app().getUserCookie("sessionId"));
		assertTrue(TestLibLoader.calls.contains("login:true"));
		// CT_NEW_SERVER_URL names a second stand-in: the login is repeated there, so its screens keep the session
		BaStubServer next = BaStubServer.start(0);
		Field data = BaStubServer.class.getDeclaredField("data");
		data.setAccessible(true);
		JSONObject mover = ((JSONObject) data.get(server)).getJSONArray("users").getJSONObject(2);
		mover.put("newServer", "http://127.0.0.1:" + next.getPort() + "/");
		try {
			login("mover", "move1", true);
			assertEquals("ok", autoLogin().result);
			assertEquals("http://127.0.0.1:" + next.getPort() + "/", UserApp.getOriginalServerAddr());
			open("act://cv/?cvId=1002&itemId=1");
			assertTrue(screen().contains("middle_title: 迁移测试的账户"));
		} finally {
			mover.put("newServer", "${BASE}");
			next.stop();
		}
	}

	@Test
	public void appExitThenReturnStartsAgainAndFailsOver() throws Exception {
		open("act://cv/?cvId=1006&itemId=1");
		login("admin", "123456", true);
		// The exit is followed by a reopen in the same process, which must reset the exited flag
		// and record start again.
		app().doAppExit();
		TestLibLoader.calls.clear();
		open("act://cv/?cvId=1006&itemId=1"); // the app is opened again in the same process
		assertFalse(UserApp.isAppExited());
		assertTrue(TestLibLoader.calls.toString(), TestLibLoader.calls.contains("start"));
		String stub = "127.0.0.1:" + server.getPort(), dead = "127.0.0.1:" + deadPort();
		UserApp.serverAddrList = dead + "\n" + stub;
		UserApp.setServerAddr(dead);
		assertEquals("ok", autoLogin().result);
		assertEquals(stub, UserApp.getOriginalServerAddr());
	}

	@Test
	public void failoverStopsWithoutNetwork() throws Exception {
		login("admin", "123456", true);
		String dead = "127.0.0.1:" + deadPort();
		UserApp.serverAddrList = dead + "\n127.0.0.1:" + server.getPort();
		UserApp.setServerAddr(dead);
		// Clears the active network, so the app sees no connectivity.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(autoLogin().result.startsWith("error:"));
		// The address stays the dead one: without a network no switch is made.
		assertEquals(dead, UserApp.getOriginalServerAddr());
	}

	@Test
	public void reloginErrorLogsOutAndCheckLoginPrompts() {
		login("admin", "123456", true);
		// A session the server does not know makes the next screen's relogin fail.
		app().setUserCookie("sessionId", "expired");
		TestLibLoader.calls.clear();
		open("act://cv/?cvId=1002&itemId=1");
		String s = screen();
		assertTrue(s, s.contains("message=会话已过期，请重新登录 button=登录") && s.contains("user: guest (not logged in)"));
		String calls = TestLibLoader.calls.toString();
		assertTrue(calls, calls.contains("beforeLogout, before:" + UserApp.getBaServerUrl() + "logout.nx?dataType=json"));
		assertTrue(calls.contains("afterLogout"));
		open("act://cv/?cvId=1006&itemId=1");
		click("我的账户");
		s = screen();
		assertTrue(s, s.contains("middle_title: 常用功能") && s.contains("title=尚未登录 message=此功能需要登录后才能使用，请先执行登录操作 button=登录"));
	}

	@Test
	public void checkLoginRules() {
		open("act://cv/?cvId=1006&itemId=1");
		open("act://cv/?cvId=1002&itemId=1&checkLogin=2"); // 2: a message only
		assertTrue(screen().contains("title=尚未登录 message=此功能需要登录后才能使用 button=确定"));
		click("确定");
		open("act://cv/?cvId=1001&itemId=1&checkLogin=3");
		click("暂不登录"); // 3: goes on without login
		assertTrue(screen().contains("middle_title: 客户：张伟"));
		back();
		// a restored login is no real one: 6 asks app://login/ to log in and come back
		app().getUserProps().put("USERNAME", "admin");
		app().getUserProps().put("LOGGEDIN", "1");
		TestLibLoader.calls.clear();
		open("act://cv/?cvId=1001&itemId=2&checkLogin=6");
		// Index 1 of the recorded calls; the return URL is the opened act URL percent-encoded,
		// e.g. :// becomes %3A%2F%2F and & becomes %26.
		assertEquals("url:app://login/?returnurl=act%3A%2F%2Fcv%2F%3FcvId%3D1001%26itemId%3D2%26checkLogin%3D6", TestLibLoader.calls.get(1));
	}
}
