package com.lorrazo.ba.ct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilTest {

	@Test
	public void cacheRules() throws Exception {
		UserApp app = (UserApp) RuntimeEnvironment.getApplication();
		CacheUtil c = new CacheUtil(app);
		assertFalse(c.isTableInited("t1"));
		assertNull(c.getFromCache("t1", "k"));
		c.removeFromCache("t1", "cat", null);
		assertFalse(c.isTableInited("t1"));
		c.putToCache("t1", "catA", "short", "v1", 1);
		c.putToCache("t1", "catA", "forever", "v2", 0);
		c.putToCache("t1", "catB", "http://h/i?x=1&y=2", new byte[] {1, 2}, 60000);
		assertTrue(c.isTableInited("t1"));
		assertTrue(c.isCacheExists("t1", "http://h/i?x=1&y=2"));
		Thread.sleep(20);
		assertNull(c.getFromCache("t1", "short"));
		assertFalse(c.isCacheExists("t1", "short"));
		assertEquals("v2", c.getFromCache("t1", "forever"));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) c.getFromCache("t1", "http://h/i?x=1&y=2"));
		c.disableCache(0);
		assertNull(c.getFromCache("t1", "forever"));
		c.enableCache();
		// persists across a new CacheUtil (app restart)
		c.close();
		c = new CacheUtil(app);
		assertEquals("v2", c.getFromCache("t1", "forever"));
		c.removeFromCache("t1", "catA", null);
		assertNull(c.getFromCache("t1", "forever"));
		assertTrue(c.isCacheExists("t1", "http://h/i?x=1&y=2"));
		assertEquals(Boolean.TRUE, c.executeCacheUrl("sqldb://t1/remove?id=" + NetUtil.urlEncode("http://h/i?x=1&y=2")));
		assertFalse(c.isCacheExists("t1", "http://h/i?x=1&y=2"));
		c.putToCache("t1", null, "k", "v", 0);
		assertEquals(Boolean.TRUE, c.executeCacheUrl("sqldb://t1/clear"));
		assertNull(c.getFromCache("t1", "k"));
		assertTrue(c.isTableInited("t1"));
		assertEquals(Boolean.TRUE, c.executeCacheUrl("sqldb://t1/clear?droptable=YES"));
		assertFalse(c.isTableInited("t1"));
		assertEquals(Boolean.TRUE, c.executeCacheUrl("sqldb://missing_tbl/clear?droptable=YES"));
		assertEquals(Boolean.FALSE, c.executeCacheUrl("sqldb://x;drop table y/clear"));
		c.putToCache("bad name", null, "k", "v", 0);
		assertNull(c.getFromCache("bad name", "k"));
		// through UserApp: common cache never expires
		app.putCommonCache("ck", "cv");
		assertEquals("cv", app.getCommonCache("ck"));
		c.close();
	}
}
