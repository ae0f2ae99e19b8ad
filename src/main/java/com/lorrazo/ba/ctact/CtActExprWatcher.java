package com.lorrazo.ba.ctact;

import com.lorrazo.ba.ct.UserApp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cmd://watch/ expressions of one screen. A watch holds the expression's text as expanded by
 * CtActEnvHelper.checkSpecValueC against the app (no screen data, so ${GPARAM[..]},
 * ${SHAREPREF[..]}, ${USERPROP[..]} and the like), taken when it is added and again on
 * refreshValues. A watch carries no commands: getChangedCmds is null, so a change reloads the
 * screen (CtActivityHelper.checkWatchExpr). Used on the UI thread only.
 */
public class CtActExprWatcher {
	private final Map<String, String> watches = new LinkedHashMap<String, String>();

	public CtActExprWatcher() {
	}

	/**
	 * initcmd runs again on every view refresh, so adding an expression that is already watched
	 * keeps its value: a change not yet seen is still reported.
	 */
	public void addWatch(String expr) {
		if (expr == null || watches.containsKey(expr)) return;
		watches.put(expr, currentValue(expr));
	}

	public void removeWatch(String expr) {
		watches.remove(expr);
	}

	public boolean isChanged() {
		for (Map.Entry<String, String> e : watches.entrySet()) {
			if (!e.getValue().equals(currentValue(e.getKey()))) return true;
		}
		return false;
	}

	public String getChangedCmds() {
		return null;
	}

	public void refreshValues() {
		for (Map.Entry<String, String> e : watches.entrySet()) {
			e.setValue(currentValue(e.getKey()));
		}
	}

	private static String currentValue(String expr) {
		try {
			String v = CtActEnvHelper.checkSpecValueC(UserApp.curApp(), expr);
			return v == null ? "" : v;
		} catch (RuntimeException e) {
			return "";
		}
	}
}
