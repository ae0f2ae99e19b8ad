/*
 * Runs three checks inside a host activity without opening a CT screen. *_when tags on a plain
 * TextView are filled from a data map and evaluated; CtActExprWatcher reports a change only
 * against its last baseline; QueryHistoryHelper keeps at most maxcount entries and recovers from
 * unreadable stored JSON.
 */
package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.BaTestBase;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.helpers.QueryHistoryHelper;
import com.lorrazo.ba.util.helpers.QueryHistoryInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules of *_when tags, the watch baseline and history storage. */
public class ScreenRulesTest extends BaTestBase {
	@Test
	public void whenTagsEvaluateTheirFilledExpression() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("EMPTY", "");
		data.put("CITY", "北京 东城");
		data.put("N", "10");
		TextView v = new TextView(host());
		// "$[[x]]" reaches evalExpr as "[x"; an empty value leaves an empty operand; no "$[[" at all.
		v.setTag("visible_when=$[[${MAP[EMPTY]}!=]]\nenable_when=$[[${MAP[CITY]}==北京 东城]]\nselected_when=${MAP[N]}>9");
		// After filling, visible_when is "!=", which is false, so the view is GONE; selected_when
		// is "10>9", which is true.
		CtActEnvHelper.execViewTagInitCmd(host(), v, null, null, data);
		assertEquals(View.GONE, v.getVisibility());
		assertTrue(v.isEnabled());
		assertTrue(v.isSelected());
		data.put("EMPTY", "x");
		data.put("N", "9.5");
		// (9.5>9) is true, but the city equals 北京 东城, so the && is false and the view is disabled.
		v.setTag("visible_when=$[[${MAP[EMPTY]}!=]]\nenable_when=$[[(${MAP[N]}>9) && ${MAP[CITY]}!=北京 东城]]\nselected_when=${MAP[N]}>10");
		CtActEnvHelper.execViewTagInitCmd(host(), v, null, null, data);
		assertEquals(View.VISIBLE, v.getVisibility());
		assertFalse(v.isEnabled());
		assertFalse(v.isSelected());
	}

	@Test
	public void watchReportsOnlyChangesAfterItsBaseline() {
		Map<String, Object> g = UserApp.curApp().getGParamMap();
		g.put("W_CITY", "珠海");
		CtActExprWatcher w = new CtActExprWatcher();
		// addWatch records the current value, 珠海, as the baseline, so there is no change yet.
		w.addWatch("${GPARAM[W_CITY]}");
		assertFalse(w.isChanged());
		g.put("W_CITY", "广州");
		// Adding the same expression again (initcmd on refresh) keeps the unseen change.
		w.addWatch("${GPARAM[W_CITY]}");
		assertTrue(w.isChanged());
		// refreshValues takes 广州 as the new baseline, which clears the change.
		w.refreshValues();
		assertFalse(w.isChanged());
		g.put("W_CITY", "深圳");
		w.removeWatch("${GPARAM[W_CITY]}");
		// A removed expression is no longer checked, so the change to 深圳 is not reported.
		assertFalse(w.isChanged());
	}

	private static List<String> names(List<QueryHistoryInfo> list) {
		List<String> n = new ArrayList<String>();
		for (QueryHistoryInfo h : list) n.add(h.getName());
		return n;
	}

	@Test
	public void historyKeepsMaxcountAndSurvivesBadStorage() {
		Activity act = host();
		QueryHistoryHelper h = new QueryHistoryHelper();
		// The history is stored under key "t" with a maxcount of 3.
		h.init(act, "t", 3, null);
		for (String id : new String[] {"a", "b", "c", "d"}) {
			QueryHistoryInfo info = new QueryHistoryInfo();
			info.setId(id);
			info.setName(id.toUpperCase());
			h.addNewBusQueryHist(info);
		}
		// The newest entry comes first, and A, the oldest, is dropped when D arrives.
		assertEquals("[D, C, B]", names(h.histQueries).toString());
		// Unparseable JSON is written under the same key; reading it back must yield an empty list
		// and not throw.
		act.getSharedPreferences("QUERY_HISTORY", Context.MODE_PRIVATE).edit().putString("t", "{oops").commit();
		h.getHistoryQueries();
		assertTrue(h.histQueries.isEmpty());
	}
}
