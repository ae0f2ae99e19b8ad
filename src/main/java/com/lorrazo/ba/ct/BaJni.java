package com.lorrazo.ba.ct;

import android.content.Context;

/**
 * Holds the application context for native code; no native methods are declared.
 */
public class BaJni {
	public static Context appContext = null;
}
