/*
 * Each method looks up UserApp.curApp() at the moment of the call and hands it the arguments
 * unchanged, keeping no state, so whichever app is current at that time receives the event.
 */
package com.lorrazo.ba.util.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.ba.ct.UserApp;

/**
 * Passes activity events on to UserApp (and so to the lib loaders).
 */
public class CtBaseActivityHelper {
	/**
	 * eventType is passed on as given, without any check.
	 */
	public static void onEvent(Context ctx, String eventName, String eventData, int eventType) {
		UserApp.curApp().onAppEvent(ctx, eventName, eventData, eventType);
	}
	public static void onResume(Activity act) {
		UserApp.curApp().onActResume(act);
	}
	public static void onPause(Activity act) {
		UserApp.curApp().onActPause(act);
	}
	public static void onStop(Activity act) {
		UserApp.curApp().onActStop(act);
	}
	public static void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		UserApp.curApp().onActivityResult(act, requestCode, resultCode, data);
	}
}
