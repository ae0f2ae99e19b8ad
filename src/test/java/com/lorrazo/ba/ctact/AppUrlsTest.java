package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lorrazo.ba.BaTestBase;
import com.lorrazo.ba.ct.UserApp;

import org.junit.Test;

import java.util.List;

/** The buttons of 1006 常用功能. */
public class AppUrlsTest extends BaTestBase {
	@Test
	public void appUrls() {
		AppUrlManager.registerUrlReplacer("app://kehu/", "act://cv/?cvId=1001");
		AppUrlManager.registerActParser("kehu", CvActivity.class.getName());
		open("act://cv/?cvId=1006&itemId=1");
		String start = screen();
		click("空操作");
		click("中止");
		// 空操作 and 中止 change nothing, so the whole screen dump is the same as before.
		assertEquals(start, screen());
		click("隐藏");
		assertEquals(View.GONE, view("说明").getVisibility());
		click("显示");
		assertEquals(View.VISIBLE, view("说明").getVisibility());
		click("全局参数");
		assertEquals("DEMO_MODE=1 FROM=常用功能", text("说明"));
		assertEquals("1", UserApp.curApp().getGParamMap().get("DEMO_MODE"));
		click("消息");
		click("弹窗");
		String s = screen();
		assertTrue(s.contains("dialog: title=标题 message=第一行\n第二行 button=确定\n"));
		assertTrue(s.contains("toast: 这是toast消息\n"));
		// The dialog is dismissed first, so the next click reaches the screen beneath it.
		click("确定");
		click("拨号");
		assertTrue(screen().contains("intent: Intent { act=android.intent.action.DIAL"));
		// sendsms and sendmsg without msg still open their composers
		open("cmd://sendsms/?to=10086");
		open("cmd://sendmsg/?title=问候");
		s = screen();
		assertTrue(s, s.contains("act=android.intent.action.SENDTO") && s.contains("act=android.intent.action.SEND typ=text/plain"));
		click("广播");
		// Only the most recent broadcast is checked for its msg extra.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals("hello", sent.get(sent.size() - 1).getStringExtra("msg"));

		// act://cv/ with typed extras and a title.
		click("二号客户");
		assertTrue(top() instanceof CvActivity);
		// The extra is read as an int, so the URL's typed extras arrive as numbers and not as
		// text.
		assertEquals(2, top().getIntent().getIntExtra("itemId", 0));
		assertEquals("二号客户", text("middle_title"));
		back();
		// Through the replacer, this opens cvId 1001 with itemId=3 and shows that record's title.
		open("app://kehu/?itemId=3");
		assertEquals("客户：李娜", text("middle_title"));
		back();
		open("act://kehu/?cvId=1001&itemId=4");
		assertEquals("客户：刘洋", text("middle_title"));
		back();
		click("空白界面");
		assertEquals(CtActivity.class, top().getClass());
		back();
		click("跳转");
		assertTrue(top() instanceof CvtActivity);
		back();
		click("返回");
		// 返回 finishes the screen, so the host is back on top.
		assertFalse(top() instanceof CtActivity);
	}

	@Test
	public void backgroundRequestsReachTheScreen() {
		open("act://cv/?cvId=1006&itemId=1");
		click("网络请求");
		assertEquals("客户：王芳 13800000002", text("网络结果"));
		click("后台读取");
		click("城市缓存");
		String s = screen();
		// Both toasts appear in order, while the record screen stays on top.
		assertTrue(s.contains("toast: 后台读取完成\ntoast: 城市列表已缓存\n"));
		assertTrue(s.startsWith("activity: CvActivity"));
	}

	/** app://net/ posts its postDataString as the body and keeps the answer under targetMapName. */
	@Test
	public void netRequestPostsItsDataString() {
		open("act://cv/?cvId=1006&itemId=1");
		// The [[...]] wrapping keeps the inner '&' of the url and of postDataString inside their
		// values.
		open("app://net/?url=[[ct/utf8cv.nx?isWM=1&cvId=1001&itemId=6]]&postDataString=[[memo=posted]]&targetMapName=POSTED");
		java.util.Map<?, ?> m = (java.util.Map<?, ?>) ((CtActivity) top()).ctDataLoader.dataMap.get("POSTED");
		assertEquals("已保存 posted", m.get("RESULT_MSG") + " " + m.get("memo"));
	}

	/** app://cvdata/ with refreshMode=1 fetches again and caches what the screen then reads. */
	@Test
	public void backgroundRefreshModeFetchesAgain() {
		open("act://cv/?cvId=1001&itemId=5");
		int first = Integer.parseInt(CtActEnvHelper.getCtViewValue(top(), "readcount"));
		back();
		open("app://cvdata/?cvId=1001&itemId=5&refreshMode=1");
		open("act://cv/?cvId=1001&itemId=5");
		// The background call fetched once, and the screen opened after it reads that cached copy,
		// so the count is one higher and not two.
		assertShows("TextView ct_field_readcount: " + (first + 1));
	}
}
