package com.lorrazo.ba.lib_loader;

/** A plug-in as an app would add one; found by MultiDexHelper.scanClasses from the class path. */
public class TestLibLoader extends AppLibLoader {
}
