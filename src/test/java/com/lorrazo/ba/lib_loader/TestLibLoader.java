/*
 * Records each plug-in hook it receives as a short string in the shared list calls, so a test can
 * read which hooks ran and in what order. Each hook adds its name, sometimes with one detail such
 * as a URL, activity class name or request id. Only onAppURLCall picks its return value from its
 * input.
 */
package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A plug-in as an app would add one; found by MultiDexHelper.scanClasses from the class path. Records the hooks it gets. */
public class TestLibLoader extends AppLibLoader {
	/**
	 * Static and not cleared in this class, so entries build up across instances and tests. Each
	 * add is synchronized, but iterating the list still needs a lock on it.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Override public void onAppInit() { calls.add("init"); }
	@Override public void onAppStart() { calls.add("start"); }
	@Override public void onActResume(Activity act) { calls.add("resume:" + act.getClass().getSimpleName()); }
	@Override public void onActPause(Activity act) { calls.add("pause:" + act.getClass().getSimpleName()); }
	@Override public void onActStop(Activity act) { calls.add("stop:" + act.getClass().getSimpleName()); }
	@Override public void onAppEvent(Context ctx, String evtType, String evtName, int evtCtrlId) { calls.add("event:" + evtType + ":" + evtName); }
	@Override public void beforeUserLogout() { calls.add("beforeLogout"); }
	@Override public void afterUserLogout() { calls.add("afterLogout"); }
	@Override public void afterUserLogin(boolean isAutoLogin) { calls.add("login:" + isAutoLogin); }
	@Override public void onActivityResult(Activity act, int reqId, int resultId, Intent intent) { calls.add("result:" + reqId); }
	@Override public Object beforeNetReq(String fmt, String url, Map<String, Object> args, boolean isAsync) { calls.add("before:" + url); return null; }
	@Override public void afterNetReq(String fmt, String url, Map<String, Object> args, Object ret, Object error) { calls.add("after:" + url); }

	/** app://test/rewrite becomes a toast; app://test/swallow is taken by the plug-in. */
	@Override
	public String onAppURLCall(Context ctx, View v, String url) {
		// Every URL is recorded before the checks, rewritten and swallowed ones included.
		calls.add("url:" + url);
		if (url.startsWith("app://test/rewrite"))
			return "cmd://toast/?msg=已改写";
		return url.startsWith("app://test/swallow") ? null : url;
	}
}
