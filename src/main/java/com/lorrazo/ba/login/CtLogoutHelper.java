package com.lorrazo.ba.login;

import android.content.Context;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.UserApp;

/**
 * Logs the user out: tells the server (result ignored), marks the user logged out, runs the
 * logout hooks, then evt.
 */
public class CtLogoutHelper {
	public interface AfterLogoutEvent {
		void afterLogout();
	}

	/** flag is not used: no UI of its own. Call on the UI thread. */
	public static void callLogout(Context ctx, boolean flag, final AfterLogoutEvent evt) {
		final UserApp app = UserApp.curApp();
		app.beforeUserLogout();
		final String url = UserApp.getBaServerUrl() + UserApp.DEF_CVLOGOUT_HEADER;
		new Thread() {
			@Override
			public void run() {
				try {
					NetUtil.getUrlData(url, null, app);
				} catch (Throwable e) {
					UserApp.LogD("logout request failed: " + e);
				}
				app.getAppHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							app.setIsLoggedIn(false);
							app.afterUserLogout();
						} finally {
							evt.afterLogout();
						}
					}
				});
			}
		}.start();
	}
}
