/*
 * Exercises the query history of the 1003 screen: each query is typed into 关键字 and run with the
 * IME search action, which opens a CvtActivity. The history list is read back from the
 * history_content adapter. The test expects newest-first order, a repeated or recalled query moved
 * to the front instead of duplicated, and the list kept after the screen is closed and reopened.
 */
package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.BaTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The query history of 1003 客户查询. */
public class QueryHistoryTest extends BaTestBase {
	/** Types the keyword and presses the IME action, whose edit_target_view runs 查询 (no click delay). */
	private void query(String keyword) {
		TextView kw = (TextView) CtActEnvHelper.findViewOfCtName(top(), "关键字");
		kw.setText(keyword);
		kw.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// settle lets the result screen start before the caller checks or goes back.
		settle();
	}

	private List<String> rows() {
		ListAdapter a = ((ListView) CtActEnvHelper.findViewOfCtName(top(), "history_content")).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			names.add(String.valueOf(a.getItem(i)));
		return names;
	}

	@Test
	public void queriesAreKeptNewestFirstAndRecalled() {
		open("act://cv/?cvId=1003&itemId=1");
		query("张");
		assertTrue(top() instanceof CvtActivity);
		back();
		query("王");
		back();
		query("张");
		back();
		// Querying 张 again moves it to the front; it is not added twice.
		assertEquals(Arrays.asList("张", "王"), rows());

		click("history_content#1");
		String s = screen();
		assertTrue(s.startsWith("activity: CvtActivity"));
		assertTrue(s.contains("王芳"));
		assertFalse(s.contains("张伟"));
		back();
		// Recalling 王 from the list counts as a new use and moves it first.
		assertEquals(Arrays.asList("王", "张"), rows());

		back();
		open("act://cv/?cvId=1003&itemId=1");
		assertEquals(Arrays.asList("王", "张"), rows());
	}
}
