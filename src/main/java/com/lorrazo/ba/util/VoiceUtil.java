package com.lorrazo.ba.util;

import android.content.Context;

/**
 * Voice plug-in point: a plug-in sets voiceUtilCls to its subclass; null means no voice.
 */
public class VoiceUtil {
	public static Class<?> voiceUtilCls = null;

	protected Context theCtx;

	public void setTheCtx(Context ctx) {
		theCtx = ctx;
	}
}
