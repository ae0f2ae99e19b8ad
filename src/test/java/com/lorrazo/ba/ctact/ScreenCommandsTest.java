package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.lorrazo.ba.BaTestBase;

import org.junit.Test;

import java.time.Duration;

/** The command buttons of 1001 客户资料. */
public class ScreenCommandsTest extends BaTestBase {
	@Test
	public void commandButtonsOfTheRecordScreen() {
		open("act://cv/?cvId=1001&itemId=1");
		click("提示");
		assertTrue(screen().contains("dialog: title=客户 message=张伟\n13800000001 button=确定\n"));
		click("确定");
		// cv_execwhen: 张伟 is 等级 1, not 2.
		click("等级提示");
		click("注意");
		assertTrue(screen().contains("message=请注意核对客户电话"));
		click("确定");
		assertEquals("已阅读提示", text("状态"));
		assertFalse(screen().contains("toast:"));
		click("赋值");
		assertEquals("张伟 13800000001 联系人3个", text("状态"));
		click("改标题");
		assertEquals("临时标题", text("middle_title"));
		click("排序");
		assertTrue(screen().contains("row 0: TextView ct_field_xingming: 王强 |"));

		((TextView) view("姓名")).setText("");
		click("保存");
		String s = screen();
		assertTrue(s.contains("toast: 请填写姓名的内容\n"));
		assertFalse(s.contains("dialog:"));
		((TextView) view("姓名")).setText("张伟二");
		click("新增");
		assertTrue(text("状态").matches("已新增客户 \\d+"));
		click("保存");
		click("确定");
		assertEquals("已保存", text("result_msg"));
		// backcmd: toast and cmd://return/, which goes back to the record as it was left.
		back();
		assertTrue(screen().contains("row 0: TextView ct_field_xingming: 王强 |"));
		assertEquals("", text("result_msg"));
		assertEquals("张伟二", text("姓名"));
		assertEquals("临时标题", text("middle_title"));

		// A change of the watched city reloads the record.
		click("监视");
		click("换城市");
		assertEquals("客户：张伟", text("middle_title"));
		assertTrue(text("info").contains("| 城市 广州 |"));

		click("计时");
		assertTrue(text("状态").startsWith("计时 "));
		((TextView) view("状态")).setText("-");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(text("状态").startsWith("计时 "));
		click("停止");
		((TextView) view("状态")).setText("-");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("-", text("状态"));

		open("act://cv/?cvId=1001&itemId=2");
		click("等级提示");
		assertTrue(screen().contains("toast: 金卡客户\n"));
		// selectitem=城市: the field holds its value, the choices come from DROPDOWNSQL_城市
		click("城市");
		click("深圳");
		assertEquals("深圳", text("城市"));
	}

	/** selectitem with images and no backGroundResource draws its rows; addthread without a delay is reported, not run. */
	@Test
	public void commandsWithoutOptionalParams() {
		open("act://cv/?cvId=1001&itemId=1");
		CtActivityHelper helper = ((CtActivity) top()).ctActivityHelper;
		helper.doExecUrl(view("城市"), "cmd://selectitem/?itemlist={1=银卡:res://android:drawable/star_big_on}&imagefield=IMG&cancelButton=取消");
		settle();
		assertTrue(screen().contains("item=银卡 button=取消"));
		click("银卡");
		assertEquals("银卡", text("城市"));
		helper.doExecUrl(view("状态"), "cmd://addthread/?name=t9&clickTargetView=状态");
		settle();
		assertTrue(screen().contains("计时参数delay错误"));
	}

	/** ${VIEW[..]} and ${SHAREPREF[..]} are encoded in a command like the map values, so a '&' typed in a view is kept. */
	@Test
	public void viewValueWithAmpersand() {
		open("act://cv/?cvId=1001&itemId=1");
		((TextView) view("姓名")).setText("A&B");
		((TextView) view("电话")).setText("1&2");
		click("赋值");
		assertEquals("A&B 1&2 联系人3个", text("状态"));
	}
}
