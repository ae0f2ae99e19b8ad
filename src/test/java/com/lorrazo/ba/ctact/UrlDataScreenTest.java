package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.lorrazo.ba.BaTestBase;
import com.lorrazo.ba.ct.UserApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UrlDataScreenTest extends BaTestBase {
	/** act://cturl/ opens CtUrlDataActivity for json, xml and string data. */
	@Test
	public void urlDataScreen() {
		open("act://cturl/?dataUrl=[[ct/utf8cv.nx?isWM=1&cvId=1001&itemId=3]]&netResDataType=json");
		assertTrue(top() instanceof CtUrlDataActivity);
		assertShows("TextView middle_title: 客户：李娜", "EditText ct_field_dianhua: 13800000003");
		back();
		open("act://cturl/?dataUrl=[[ct/utf8cv.nx?isWM=1&cvId=1001&itemId=5&dataType=xml]]&netResDataType=xml");
		assertShows("TextView middle_title: 客户：陈静", "EditText ct_field_dianhua: 13800000005");
		back();
		open("act://cturl/?dataUrl=[[ct/utf8cv.nx?isWM=1&cvId=1001&itemId=6]]&netResDataType=string&layout=ct_loading");
		String text = (String) ((CtActivity) top()).ctDataLoader.dataMap.get("result");
		assertTrue(text, text.startsWith("{") && text.contains("杨磊"));
	}

	/** A server error shows 错误, [HINT] a 提示; OK closes the screen; back on the progress dialog aborts and closes it. */
	@Test
	public void loadFailureAndCancel() {
		open("act://cv/?cvId=1005&itemId=1");
		assertShows("dialog: title=提示 message=暂无新公告，请稍后再来查看");
		click("确定");
		assertFalse(top() instanceof CtActivity);
		open("act://cv/?cvId=1001&itemId=99");
		assertShows("dialog: title=错误 message=未找到记录：cvId=1001 itemId=99");
		click("确定");
		assertFalse(top() instanceof CtActivity);
		// the slow view answers after 3 s: start its screen without waiting, then press back on the progress dialog
		UserApp.callAppURL(host(), "act://cv/?cvId=1007&itemId=1");
		stack.push(Robolectric.buildActivity(CvActivity.class, shadowOf(app()).getNextStartedActivity()).setup());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		back();
		assertShows("toast: 操作被中止");
		assertFalse(top() instanceof CtActivity);
	}

	/** initcmd (view and intent extra), pausecmd, act_result_cmd_1 after 1003's 选定, resumecmd, backcmd, stopcmd. */
	@Test
	public void lifecycleViews() {
		open("act://cv/?cvId=1001&itemId=1&initcmd=[[cmd://setview/?idvalue=result_msg:初始]]");
		assertShows("ct_field_zhuangtai: 已打开 客户：张伟", "ct_field_result_msg: 初始");
		click("查询");
		assertEquals("1001", app().getSharePrefParamValue("LAST_PAUSE_CV", null));
		((EditText) CtActEnvHelper.findViewOfCtName(top(), "关键字")).setText("王");
		click("选定");
		assertTrue(top() instanceof CvActivity);
		assertShows("ct_field_zhuangtai: 查询返回 王", "resume_state: 已回到本界面");
		back();
		assertShows("toast: 返回");
		assertFalse(top() instanceof CtActivity);
		assertEquals("1", CtActEnvHelper.checkSpecValueC(app(), "${GPARAM[LAST_STOP_ITEM]}"));
	}
}
