/*
 * Tests over the app shared through BaTestBase. Each test drives UserApp directly or opens URLs
 * and clicks screens, then checks app state, toasts, the calls TestLibLoader records, or TypeUtil
 * results. Static state outlives a test, so serverAddrList is reset after each test, and
 * TestLibLoader.calls is cleared before a test reads it. The last test checks that date conversion
 * gives the same text when used from several threads.
 */
package com.lorrazo.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.lib_loader.TestLibLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** App start, plug-ins, local cache, ids, city, conversions. */
public class AppTest extends BaTestBase {
	/**
	 * UserApp.serverAddrList is static, so the address list set by the start test would otherwise
	 * reach later tests.
	 */
	@After
	public void clearServerList() {
		UserApp.serverAddrList = "";
	}

	@Test
	public void appStartReadsServerUserCookiesAndCityAndInitsPlugins() {
		UserApp app = app();
		assertEquals("游客", app.getUserRealName());
		assertFalse(app.isLoggedIn());
		// Two addresses, one per line; with no saved address, initApp takes the first as the
		// original server address.
		UserApp.serverAddrList = "127.0.0.1:81\n127.0.0.2:82";
		app.setSharePrefParamValue("serverAddr", "");
		app.getUserProps().put("USERNAME", "admin");
		app.getUserProps().put("SAVEPWD", "1");
		// Saving USERNAME and SAVEPWD lets initApp read the user name back.
		app.saveUserInfo();
		app.setUserCookie("sessionId", "s1");
		// Cleared so that the list holds only what initApp calls on the plug-in.
		TestLibLoader.calls.clear();
		app.initApp();
		assertEquals("127.0.0.1:81", UserApp.getOriginalServerAddr());
		assertEquals("admin", app.getUserName());
		assertEquals("s1", app.getUserCookie("sessionId"));
		assertEquals("珠海", app.getCurCityName());
		assertEquals("0756", app.getCurCityCode());
		assertEquals(Arrays.asList("init"), TestLibLoader.calls);
		UserApp.setServerAddr("127.0.0.3:83"); // a saved address wins over the list
		app.initApp();
		assertEquals("http://127.0.0.3:83/", UserApp.getBaServerUrl());
	}

	@Test
	public void pluginGetsLifecycleUrlAndNetHooks() {
		TestLibLoader.calls.clear();
		open("act://cv/?cvId=1006&itemId=1");
		// actRequestCode=3 makes the later back deliver result:3 to the plug-in.
		open("act://cv/?cvId=1001&itemId=1&actRequestCode=3");
		back();
		open("app://test/rewrite");
		open("app://test/swallow");
		String calls = TestLibLoader.calls.toString(), s = screen();
		// the app starts on the first resume; the net hooks come from a worker thread and may fall between the two
		int start = TestLibLoader.calls.indexOf("start");
		assertTrue(calls, start >= 0 && start < TestLibLoader.calls.indexOf("resume:CvActivity"));
		// Checks presence with contains, not order; each entry only has to be a substring, so
		// parameters after cvId=1001 in the after: URL still match.
		for (String c : new String[] {"event:CvActivity_View:1001:客户：张伟", "pause:CvActivity",
				"stop:CvActivity", "result:3", "url:act://cv/?cvId=1001&itemId=1&actRequestCode=3", "url:app://test/swallow",
				"before:" + UserApp.getBaServerUrl() + "ct/utf8cv.nx?isWM=1&cvId=1001&itemId=1", "after:" + UserApp.getBaServerUrl() + "ct/utf8cv.nx?isWM=1&cvId=1001"})
			assertTrue(c + " in " + calls, calls.contains(c));
		assertTrue(s, s.contains("toast: 已改写\nuser:"));
	}

	@Test
	public void cacheKeptAcrossRestartWithExpiryDisableAndSqldb() throws Exception {
		UserApp app = app();
		app.putToCache("ba_sample_table", "cat", "k", "v", 0);
		// Expiry 1 against 0: after the 5 ms sleep below, short must be gone while k stays.
		app.putToCache("ba_sample_table", "cat", "short", "s", 1);
		app.putCommonCache("ck", "cv");
		// Exit followed by start imitates a restart; the cached values must survive it.
		app.doAppExit();
		app.onAppStart();
		Thread.sleep(5);
		assertEquals("v", app.getFromCache("ba_sample_table", "k"));
		assertEquals("cv", app.getCommonCache("ck"));
		assertFalse(app.isCacheExists("ba_sample_table", "short"));
		// Disabling hides entries without deleting them: after enableCache, k exists again.
		app.disableCache(60000);
		assertNull(app.getFromCache("ba_sample_table", "k"));
		app.enableCache();
		assertTrue(app.isCacheExists("ba_sample_table", "k"));
		// clear empties the table but keeps it inited; only droptable=YES removes the table.
		app.executeCacheUrl("sqldb://ba_sample_table/clear");
		assertNull(app.getFromCache("ba_sample_table", "k"));
		assertTrue(app.isCacheTableInited("ba_sample_table"));
		app.executeCacheUrl("sqldb://ba_sample_table/clear?droptable=YES");
		assertFalse(app.isCacheTableInited("ba_sample_table"));
		// a table name that is no plain name is refused
		assertEquals(Boolean.FALSE, app.executeCacheUrl("sqldb://x;drop table y/clear"));
	}

	@Test
	public void deviceIdKeptAndPushIdOnlyWhenLoggedIn() {
		String id = app().getBaDeviceId();
		// At least 24 characters; the same id must come back after initApp and through
		// ${DEVICEID}.
		assertTrue(id, id.length() >= 24);
		app().initApp();
		assertEquals(id, app().getBaDeviceId());
		open("cmd://toast/?msg=dev:${DEVICEID}");
		assertTrue(toasts.contains("dev:" + id));
		// No push id until logged in; after that, 32 lower-case hex characters that change when
		// USERNAME changes.
		assertNull(app().getUserPushId());
		app().getUserProps().put("USERNAME", "admin");
		app().setIsLoggedIn(true);
		String push = app().getUserPushId();
		assertTrue(push, push.matches("[0-9a-f]{32}"));
		app().getUserProps().put("USERNAME", "guest2");
		assertNotEquals(push, app().getUserPushId());
	}

	@Test
	public void cityFoundInCachedCityListAndSwitched() {
		// null before the city list is cached; after caching, a match gives a map and the current
		// city gives an empty map.
		assertNull(app().checkIsCurCityChanged(host(), "广州"));
		open("act://cv/?cvId=1006&itemId=1");
		click("城市缓存");
		assertTrue(toasts.toString(), toasts.contains("城市列表已缓存"));
		// 广州市 must match the cached 广州 entry, whose CITY_CODE is 020.
		Map<String, String> city = app().checkIsCurCityChanged(top(), "广州市");
		assertEquals("020", city.get("CITY_CODE"));
		assertTrue(app().switchToCity(city));
		// initApp reloads the switched city with its name, code and geo info.
		app().initApp();
		assertEquals("广州", app().getCurCityName());
		assertEquals("020", app().getCurCityCode());
		assertEquals("113264385,23129112,10", app().getCurCityGeoInfo());
		assertTrue(app().checkIsCurCityChanged(top(), "广州").isEmpty());
	}

	@Test
	public void typeUtilConversions() throws Exception {
		Map<String, Object> m = TypeUtil.jsonStrToMap("{\"N\":5,\"SUB\":{\"A\":\"1\"},\"DataBand_X_WmList\":[[\"姓名\",\"电话\"],[\"张\",\"1\"],[\"李\",null]]}");
		// JSON numbers come back as strings: 5 reads as "5".
		assertEquals("5", m.get("N"));
		// The _WmList array becomes rows under DataBand_X. Its first entry gives the column names,
		// which leaves two data rows, and ITEMS is one-based, so ITEMS[2] is 李.
		assertFalse(m.containsKey("DataBand_X_WmList"));
		List<Map<String, Object>> rows = TypeUtil.CastToList_SO(m.get("DataBand_X"));
		assertEquals(Arrays.asList("姓名", "电话"), Arrays.asList(rows.get(0).keySet().toArray()));
		assertNull(rows.get(1).get("电话"));
		assertEquals(2, TypeUtil.GetMapPathVal(m, "DataBand_X.COUNT"));
		assertEquals("李", TypeUtil.GetMapPathVal(m, "DataBand_X.ITEMS[2].姓名"));
		// SetMapPathVal adds B under the existing SUB map, and mapToJsonStr writes it out.
		assertTrue(TypeUtil.SetMapPathVal(m, "SUB.B", "2"));
		JSONObject back = new JSONObject(TypeUtil.mapToJsonStr(m));
		assertEquals("2", back.getJSONObject("SUB").getString("B"));
		assertEquals("张", back.getJSONArray("DataBand_X").getJSONObject(0).getString("姓名"));
		Map<String, Object> x = TypeUtil.xmlToMap("<CV><TITLE>t &amp; u</TITLE><item><A>1</A></item><item><A>2</A></item></CV>");
		assertEquals("t & u", x.get("TITLE"));
		// Repeated item tags form a list, read one-based like the JSON rows.
		assertEquals("2", TypeUtil.GetMapPathVal(x, "item.ITEMS[2].A"));
		// repeated text-only tags: every item takes one shape
		assertEquals("[{#text=甲}, {#text=乙}, {#text=丙}]", TypeUtil.xmlToMap("<R><TAG>甲</TAG><TAG>乙</TAG><TAG>丙</TAG></R>").get("TAG").toString());
		// Slash, Chinese and minute-only forms all parse; missing parts come out as zero.
		assertEquals("2024-03-05 08:09:10", TypeUtil.DateTimeConverter.DateTimeToStr(TypeUtil.StrToDate("2024/03/05 08:09:10")));
		assertEquals("2024-03-05 00:00:00", TypeUtil.DateTimeConverter.DateTimeToStr(TypeUtil.StrToDate("2024年03月05日")));
		assertEquals("2024-03-05 08:09:00", TypeUtil.DateTimeConverter.DateTimeToStr(TypeUtil.StrToDate("2024/03/05 08:09")));
		// a 12-hour pattern is no 24-hour one
		Date pm = TypeUtil.StrToDate("2024-03-05 15:30:00");
		assertEquals("2024-03-05 03:30", TypeUtil.DateTimeConverter.DateTimeToStr(pm, "yyyy-MM-dd hh:mm"));
		// the root's only child holding text is kept as it is
		assertEquals("{A=1}", TypeUtil.xmlToMap_NoRoot("<R><A>1</A></R>").toString());
		// the header list goes before the rows of a copy, so converting again reads the same rows
		Map<String, Object> wm = TypeUtil.jsonStrToMap("{\"L\":[[\"张\",\"1\"]],\"H\":[\"姓名\",\"电话\"]}");
		assertEquals("[{姓名=张, 电话=1}]", TypeUtil.convertMapWmListToList_SO(wm, null, "L", "H").toString());
		assertEquals("[{姓名=张, 电话=1}]", TypeUtil.convertMapWmListToList_SO(wm, null, "L", "H").toString());
		// half-up rounding of decimal midpoints
		assertEquals(2.68, TypeUtil.roundNum(2.675, 2, BigDecimal.ROUND_HALF_UP), 0);
		// The same holds for float: 1.005f lies just below 1.005, yet 1.01 is expected.
		assertEquals(1.01f, TypeUtil.getNumByPlaces(1.005f, 2), 0);
	}

	/** The date conversions serve several threads at once. */
	@Test
	public void datesConvertOnSeveralThreads() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> same = new ArrayList<>();
		for (int t = 1; t <= 4; t++) {
			// One distinct date per thread; t=1 gives 2024-01-11 11:01:00.
			String d = "2024-0" + t + "-1" + t + " 1" + t + ":0" + t + ":00";
			same.add(pool.submit(() -> {
				// 2000 round trips per thread make interleaved calls likely; any mismatch returns
				// false.
				for (int i = 0; i < 2000; i++)
					if (!d.equals(TypeUtil.DateTimeConverter.DateTimeToStr(TypeUtil.StrToDate(d))))
						return false;
				return true;
			}));
		}
		// get waits for each worker and rethrows its exception, so both wrong text and errors fail
		// the test.
		for (Future<Boolean> f : same)
			assertTrue(f.get());
		pool.shutdown();
	}
}
