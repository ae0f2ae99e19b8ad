package com.lorrazo.ba.util.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.lorrazo.ba.ctact.CtActEnvHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The query history of a history_tag screen (CtActivity.initHistory). Entries are kept per
 * history type, newest first, one per id, at most maxCount, as a JSON array in the app's
 * SharedPreferences file "QUERY_HISTORY" under the history type. The screen's history_content
 * list view shows the names, one plain row per entry; a row's click (on the row view, as in
 * CtListViewAdapter) recalls its index in histQueries.
 * history_layout, when present, is hidden while the list is empty. A history_help subclass may
 * override any of this.
 */
public class QueryHistoryHelper {
	public interface OnHistoryRecallEvent {
		void onRecallHistory(int histIdx);
		void onReloadHistory();
	}

	protected static final String PREFS_NAME = "QUERY_HISTORY";

	public List<QueryHistoryInfo> histQueries = new ArrayList<QueryHistoryInfo>();
	public String histType;
	protected Activity act;
	protected int maxCount;
	protected OnHistoryRecallEvent recallEvent;

	public QueryHistoryHelper() {
	}

	public void init(Activity act, String histType, int maxCount, OnHistoryRecallEvent evt) {
		this.act = act;
		this.histType = histType;
		this.maxCount = maxCount;
		this.recallEvent = evt;
		histQueries = new ArrayList<QueryHistoryInfo>();
	}

	/** Reloads histQueries from storage. */
	public void getHistoryQueries() {
		histQueries = loadHistory();
	}

	public void refreshHistoryList(List<QueryHistoryInfo> list) {
		if (act == null) return;
		boolean empty = list == null || list.isEmpty();
		View content = CtActEnvHelper.findViewOfCtName(act, "history_content");
		if (content instanceof AbsListView) {
			List<String> names = new ArrayList<String>();
			for (int i = 0; !empty && i < list.size(); i++) names.add(list.get(i).getName());
			AbsListView lv = (AbsListView) content;
			lv.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, names) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					row.setOnClickListener(recallOnClick(position));
					return row;
				}
			});
		}
		View layout = CtActEnvHelper.findViewOfCtName(act, "history_layout");
		if (layout != null) layout.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	private View.OnClickListener recallOnClick(final int histIdx) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recallEvent != null) recallEvent.onRecallHistory(histIdx);
			}
		};
	}

	/** Stores info first, drops older entries with its id, trims to maxCount and updates histQueries. */
	public void addNewBusQueryHist(QueryHistoryInfo info) {
		List<QueryHistoryInfo> list = loadHistory();
		for (int i = list.size() - 1; i >= 0; i--) {
			String id = list.get(i).getId();
			if (id == null ? info.getId() == null : id.equals(info.getId())) list.remove(i);
		}
		list.add(0, info);
		while (list.size() > Math.max(maxCount, 0)) list.remove(list.size() - 1);
		JSONArray arr = new JSONArray();
		for (QueryHistoryInfo h : list) arr.put(toJson(h));
		getPrefs().edit().putString(histType, arr.toString()).commit();
		histQueries = list;
	}

	protected SharedPreferences getPrefs() {
		return act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** A missing or unreadable entry list is an empty history. */
	protected List<QueryHistoryInfo> loadHistory() {
		List<QueryHistoryInfo> list = new ArrayList<QueryHistoryInfo>();
		if (act == null || histType == null) return list;
		try {
			JSONArray arr = new JSONArray(getPrefs().getString(histType, "[]"));
			for (int i = 0; i < arr.length() && list.size() < maxCount; i++)
				list.add(fromJson(arr.getJSONObject(i)));
		} catch (JSONException e) {
			list.clear();
		}
		return list;
	}

	private static JSONObject toJson(QueryHistoryInfo h) {
		JSONObject o = new JSONObject();
		try {
			o.put("id", h.getId()).put("name", h.getName()).put("city", h.getCity())
				.put("memo", h.getMemo()).put("queryTime", h.getQueryTime())
				.put("param1", h.getParam1()).put("param2", h.getParam2()).put("param3", h.getParam3())
				.put("param4", h.getParam4()).put("param5", h.getParam5()).put("param6", h.getParam6())
				.put("param7", h.getParam7()).put("param8", h.getParam8()).put("param9", h.getParam9());
		} catch (JSONException e) {
			// Only thrown for non-finite numbers; all values are strings.
		}
		return o;
	}

	private static QueryHistoryInfo fromJson(JSONObject o) {
		QueryHistoryInfo h = new QueryHistoryInfo();
		h.setId(o.optString("id", null));
		h.setName(o.optString("name", null));
		h.setCity(o.optString("city", null));
		h.setMemo(o.optString("memo", null));
		h.setQueryTime(o.optString("queryTime", null));
		h.setParam1(o.optString("param1", null));
		h.setParam2(o.optString("param2", null));
		h.setParam3(o.optString("param3", null));
		h.setParam4(o.optString("param4", null));
		h.setParam5(o.optString("param5", null));
		h.setParam6(o.optString("param6", null));
		h.setParam7(o.optString("param7", null));
		h.setParam8(o.optString("param8", null));
		h.setParam9(o.optString("param9", null));
		return h;
	}
}
