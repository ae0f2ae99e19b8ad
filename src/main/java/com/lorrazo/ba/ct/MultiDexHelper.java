package com.lorrazo.ba.ct;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexFile;

/**
 * Finds the app's classes by name prefix: from the dex files of the APK, or, when the code is not
 * in dex form (as under Robolectric), from the folders of the Java class path.
 */
public class MultiDexHelper {

	/**
	 * The classes whose names start with classNamePrefix that can be instantiated (not abstract,
	 * not an interface, not nested) and, when baseClass is given, are proper subclasses of it.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> scanClasses(Context ctx, String classNamePrefix, Class<?> baseClass) throws Exception {
		List<String> names = new ArrayList<String>();
		ClassLoader loader;
		String apkPath = ctx.getPackageCodePath();
		if (apkPath != null && hasDexEntries(apkPath)) {
			// ART reads every classesN.dex of the APK.
			loader = ctx.getClassLoader();
			DexFile df = new DexFile(apkPath);
			try {
				for (Enumeration<String> en = df.entries(); en.hasMoreElements(); ) {
					String name = en.nextElement();
					if (name.startsWith(classNamePrefix))
						names.add(name);
				}
			} finally {
				df.close();
			}
		} else {
			loader = MultiDexHelper.class.getClassLoader();
			String pathPrefix = classNamePrefix.replace('.', '/');
			for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
				File f = new File(entry);
				if (f.isDirectory())
					scanDir(f, f.getPath().length() + 1, pathPrefix, names);
			}
		}
		List<Class<?>> ret = new ArrayList<Class<?>>();
		for (String name : names) {
			if (name.indexOf('$') >= 0) continue;
			Class<?> cls = Class.forName(name, false, loader);
			if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) continue;
			if (baseClass != null && (cls == baseClass || !baseClass.isAssignableFrom(cls))) continue;
			if (!ret.contains(cls)) ret.add(cls);
		}
		return (List<T>) ret;
	}

	private static boolean hasDexEntries(String apkPath) {
		if (!new File(apkPath).isFile()) return false;
		try {
			ZipFile zf = new ZipFile(apkPath);
			try {
				for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
					if (en.nextElement().getName().matches("classes\\d*\\.dex"))
						return true;
				}
			} finally {
				zf.close();
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private static void scanDir(File dir, int rootLen, String pathPrefix, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String rel = f.getPath().substring(rootLen).replace(File.separatorChar, '/');
			if (f.isDirectory()) {
				// only descend where the prefix can still match
				if (pathPrefix.startsWith(rel + "/") || rel.startsWith(pathPrefix))
					scanDir(f, rootLen, pathPrefix, names);
			} else if (rel.endsWith(".class") && rel.startsWith(pathPrefix)) {
				names.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
			}
		}
	}
}
