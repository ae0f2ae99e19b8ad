package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.BaTestBase;

import org.junit.Test;

/** The view tags and placeholders of 1001 客户资料 as they show on screen. */
public class ViewTagsTest extends BaTestBase {
	@Test
	public void tagsAndPlaceholdersOfTheRecordScreen() throws Exception {
		open("act://cv/?cvId=1001&itemId=1");
		// 张伟: 等级 1, 关注 1, 积分 40.
		assertEquals("BA 1.0 | 用户 guest | 城市 珠海 | 记录 1001-1 | 客户资料 | 电话 13800000001 | 暂停于  | 积分过百 0", text("info"));
		assertEquals("张伟的积分加十：50", text("初始值"));
		assertEquals(View.GONE, view("vip_mark").getVisibility());
		assertTrue(view("关注").isSelected());
		assertTrue(view("拨号").isEnabled());
		assertTrue(view("姓名").isFocused());
		assertNotNull(((ImageView) view("tubiao")).getDrawable());
		click("问候");
		assertTrue(screen().contains("toast: 您好，张伟\n"));

		// edit_target_view: the editor action of 电话 clicks 拨号.
		((TextView) view("电话")).onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals(1, outsideIntents.size());
		assertTrue(outsideIntents.get(0).contains("android.intent.action.DIAL"));
		// click_delay=300: a second click at once is dropped, one after 300 ms runs.
		view("拨号").performClick();
		view("拨号").performClick();
		settle();
		assertEquals(2, outsideIntents.size());
		Thread.sleep(400);
		view("拨号").performClick();
		settle();
		assertEquals(3, outsideIntents.size());

		// 王芳: 等级 2, 关注 0; 1001 wrote LAST_PAUSE_CV when it paused.
		open("act://cv/?cvId=1001&itemId=2");
		assertTrue(text("info").endsWith("| 记录 1001-2 | 客户资料 | 电话 13800000002 | 暂停于 1001 | 积分过百 0"));
		assertEquals(View.VISIBLE, view("vip_mark").getVisibility());
		assertFalse(view("关注").isSelected());

		// inittagval expands its command URL-encoded: a '&' in the saved 姓名 reaches the toast whole.
		((TextView) view("姓名")).setText("强&弱贸易");
		click("保存");
		click("确定");
		click("问候");
		assertTrue(screen().contains("toast: 您好，强&弱贸易\n"));
	}

	/** onexit_target_view: focusing 备注, far down the record, and leaving it clicks memo_exit. */
	@Test
	public void leavingMemoClicksItsExitView() {
		open("act://cv/?cvId=1001&itemId=1");
		assertTrue(view("备注").requestFocus());
		assertTrue(view("电话").requestFocus());
		settle();
		assertEquals("备注已编辑", text("状态"));
	}
}
