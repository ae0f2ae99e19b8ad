package com.lorrazo.ba;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.login.CtLoginHelper;

import org.junit.Test;

/**
 * The start: Robolectric creates UserApp from the manifest; this points it at the server given by
 * -Dba.server (or a stand-in started here), logs in with -Dba.login=user:password, opens -Dba.url,
 * clicks each name of -Dba.click=a,b in turn, presses back with -Dba.back=1, and prints the screen
 * after each step.
 */
public class AppRun extends BaTestBase {
	@Test
	public void run() {
		print("start");
		String login = System.getProperty("ba.login");
		if (login != null && login.contains(":")) {
			String[] up = login.split(":", 2);
			CtLoginHelper.callLogin(host(), up[0], up[1], null, true, new CtDataLoader.OnCtDataEvent() {
				@Override
				public void onDataLoaded(CtDataLoader dataLoader) { System.out.println("login: ok, " + UserApp.curApp().getUserName()); }
				@Override
				public void onDataError(String error) { System.out.println("login: error, " + error); }
				@Override
				public void onDataCanceled() { System.out.println("login: canceled"); }
				@Override
				public void afterFetchData() { }
			});
			settle();
			print("login");
		}
		String url = System.getProperty("ba.url");
		if (url != null) {
			open(url);
			print("open " + url);
		}
		String clicks = System.getProperty("ba.click");
		if (clicks != null)
			for (String name : clicks.split(","))
				if (!name.trim().isEmpty()) {
					click(name.trim());
					print("click " + name.trim());
				}
		if ("1".equals(System.getProperty("ba.back"))) {
			back();
			print("back");
		}
	}

	private void print(String step) {
		System.out.println("== " + step + " ==");
		System.out.print(screen());
	}
}
