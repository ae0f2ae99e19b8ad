package com.lorrazo.ba.util.helpers;

/**
 * Location plug-in point: a plug-in sets ctLocClass to its subclass; null means no location.
 */
public class CtLocHelper {
	public static Class<?> ctLocClass = null;
}
