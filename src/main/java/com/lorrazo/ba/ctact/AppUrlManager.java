package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorrazo.ba.ct.MultiDexHelper;
import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.login.CtLogoutHelper;
import com.lorrazo.ba.util.CtRuntimeCancelException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// APP地址管理器
// 可以使用URL地址来打开某个页面、执行某些行为：
// act:// 代表激活某个本地Activity
//    如  act://com.lorrazo.ba.ctact.CtUrlDataActivity/?ctp=CT_USERACTIVITY
// broadcast:// 代表发送某个broadcast事件
// cmd:// 代表执行某个内置命令
// URL中可以携带QueryString格式的参数：<url-prot>://<cmd-url-prot-params>?<queryString-params>
public class AppUrlManager {
	/**
	 * Stays null until initRes finds a current application; once set it is never reloaded, and
	 * getAndroidResourceIdOfURL returns 0 while it is still null.
	 */
	private static Resources ress = null;
	private static String pkgName = "";
	/**
	 * checkRegParsers walks this list from the end, so the most recently registered parser gets
	 * the first chance at a URL; isUrl walks it from the start.
	 */
	private static List<AppUrlParserIntf> urlParsers = new ArrayList<AppUrlParserIntf>();
	private static Map<String, String> actParsers = new HashMap<String, String>();
	/**
	 * Maps a URL prefix to a replacement URL; the text after the prefix is appended to the
	 * replacement as query parameters. Every entry is tested against the already-rewritten URL, so
	 * one replacement can feed another, and the order follows HashMap iteration, which is not
	 * fixed.
	 */
	private static Map<String, String> urlReplaces = new HashMap<String, String>();
	/**
	 * Registering the same prefix again overwrites the earlier activity name.
	 */
	public static void registerActParser(String prefix, String actName) {
		actParsers.put(prefix, actName);
	}
	/**
	 * Registering the same prefix again overwrites the earlier replacement.
	 */
	public static void registerUrlReplacer(String prefix, String replace) {
		urlReplaces.put(prefix, replace);
	}
	/**
	 * Duplicates are not filtered, so adding the same parser twice makes it run twice in
	 * checkRegParsers.
	 */
	public static void registerParser(AppUrlParserIntf parser) {
		urlParsers.add(parser);
	}
	/**
	 * Returns early without caching when there is no current application yet, leaving ress null so
	 * that a later call tries again.
	 */
	public static void initRes() {
		if (ress != null) return;
		if (UserApp.curApp() == null)
			return;
		ress = UserApp.curApp().getResources();
		pkgName = UserApp.curApp().getPackageName();
	}
	public static List<String> getAllUrlInfo() {
		List<String> ret = new ArrayList<String>();
		ret.addAll(urlReplaces.keySet());
		for (AppUrlParserIntf srv : urlParsers) {
			ret.add(srv.getSampleUrl());
		}
		for (String k : actParsers.keySet()) {
			ret.add("act://"+k+"/");
		}
		return ret;
		
	}
	public static int getAndroidResourceIdOfURL(String url) {
		if (url == null || url.length() == 0) return 0;
		url = url.trim();
		if (url == null || url.length() == 0) return 0;
		initRes();
		if (ress == null) return 0;
		// 只支持res协议
		if (!url.startsWith("res://")) return 0;
		// 获取资源方式：
		// res://type/resName   - 资源类型，在当前应用的资源中根据名称搜索
		// res://pkg:type/resName  - 从指定的包内搜索资源
		url = url.substring(6);
		// Only a colon after the first character splits off a package. For example,
		// "android:drawable/icon" gives pkg "android" and leaves "drawable/icon".
		int p = url.indexOf(':');
		String pkg = pkgName;
		if (p > 0) {
			pkg = url.substring(0, p);
			url = url.substring(p+1);
		}
		// The text before the first slash is the resource type. For example, "id/history_tag"
		// gives type "id" and name "history_tag"; with no slash the type stays null and the whole
		// string is the name.
		p = url.indexOf('/');
		String resType = null;
		if (p > 0) {
			resType = url.substring(0, p);
			url = url.substring(p+1);
		}
		return ress.getIdentifier(url, resType, pkg);
	}
	/**
	 * Returns false for empty input, a null context, a non-act scheme, or a target that no
	 * activity resolves. Once the launch is attempted it returns true, even if the launch throws,
	 * because the error is only shown as a toast.
	 */
	public static boolean startActivity(Context context, String url) {
		// 实现格式：
		// act://[<pkg>:]<activity>/?aa=b&cc=d
		// 如：act://com.lorrazo.ba.ctact.CtUrlDataActivity/?ProcID=9999

		if (url == null || url.length() == 0) return false;
		if (context == null) return false;
		// The untouched URL is kept for the not-found message, because url is consumed piece by
		// piece below.
		String origUrl = url;
		
		initRes();

		// 只支持act协议
		if (!url.startsWith("act://")) return false;
		url = url.substring(6);
		int p = url.indexOf(':');
		int p2 = url.indexOf('/');
		// A colon counts as the package separator only when it comes before the first slash. In
		// ".Foo/?Uri=tel:1" the colon sits in the query, past the slash, so p becomes -1 and no
		// package is split off.
		if (p2 > 0 && p > 0 && p > p2) p = -1;
		String pkg = pkgName;
		if (p > 0) {
			pkg = url.substring(0, p);
			url = url.substring(p+1);
		}
		// Query parameters are read from the remaining text before the path is cut down, so they
		// survive the truncation on the next lines.
		Map<String, Object> pMap = NetUtil.getUrlParamMap(url); 
		int p0 = url.indexOf('/');
		// Only the segment before the first slash is kept as the target, so "com.x.Foo/?a=1"
		// becomes "com.x.Foo".
		if (p0 > 0) url = url.substring(0, p0);
		// A leading dot makes the name relative to pkg. For example, ".ctact.CtActivity" with pkg
		// "com.lorrazo.ba" becomes "com.lorrazo.ba.ctact.CtActivity".
		if (url.charAt(0) == '.') url = pkg + url;
		// If the target is one of these standard action names, or "view", it becomes the intent
		// action and url is set to null. No component is then set, and Android picks the handler
		// from the action, Uri and type.
		String act = Intent.ACTION_VIEW;
		if (url.equals(Intent.ACTION_VIEW) || url.equals("view")) {
			act = Intent.ACTION_VIEW;
			url = null;
		} else if (url.equals(Intent.ACTION_DIAL)) {
			act = url;
			url = null;
		} else if (url.equals(Intent.ACTION_CALL)) {
			act = url;
			url = null;
		} else if (url.equals(Intent.ACTION_SENDTO)) {
			act = url;
			url = null;
		} else if (url.equals(Intent.ACTION_SEND)) {
			act = url;
			url = null;
		}
		// The IntentType and Uri parameters become the intent's type and data; putParamMapToIntent
		// skips both keys, so they are not also added as extras.
		String tp = (String)pMap.get("IntentType");
		Uri uri = null;
		String uriStr = (String)pMap.get("Uri");
		if (uriStr != null && uriStr.length() > 0) {
			uri = Uri.parse(uriStr);
		}
		Intent intent = null;
		if (uri != null)
			intent = new Intent(act, uri);
		else 
			intent = new Intent(act);
		if (tp != null && tp.length() > 0)
			intent.setType(tp);
		// The alias lookup runs before the built-in short names, so an alias may map onto "ct",
		// "cturl", "cv" or "cvt" and still be expanded. A null url (the action case) simply finds
		// no alias.
		if (actParsers.get(url) != null)
			url = actParsers.get(url);
		if ("ct".equals(url)) url = "com.lorrazo.ba.ctact.CtActivity";
		if ("cturl".equals(url)) url = "com.lorrazo.ba.ctact.CtUrlDataActivity";
		if ("cv".equals(url)) url = "com.lorrazo.ba.ctact.CvActivity";
		if ("cvt".equals(url)) url = "com.lorrazo.ba.ctact.CvtActivity";
		// The package from the URL, or the app's own package, is used as the component's package,
		// together with the class name.
		if (url != null) intent.setClassName(pkg, url);
		putParamMapToIntent(pMap, intent);
		// 检查目标是否存在，如果不存在，就不继续执行。
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			UserApp.logAndShowToast(context, UserApp.getResStringFmt("ba_appurl_object_not_found", "未找到对象%s", origUrl)); 
			return false;
		}
		try {
			// An actRequestCode parameter launches for a result only when the context is an
			// Activity; otherwise the code is ignored and a plain start is used. The parameter is
			// also copied into the intent as a string extra.
			if (pMap.containsKey("actRequestCode") && context instanceof Activity) {
				int requestCode = TypeUtil.ObjectToInt(pMap.get("actRequestCode"));
				((Activity)context).startActivityForResult(intent, requestCode);
			}
			else
				context.startActivity(intent);
		} catch (Throwable err) {
			err.printStackTrace();
			UserApp.logAndShowToast(context, UserApp.getResStringFmt("ba_appurl_exec_error", "执行出错：%s", err.getMessage()));
		}
		// True means the launch was attempted, not that it succeeded.
		return true;
	}
	public static Intent getActUrlIntent(Context context, String url) {
		
		// 对替换后的url进行检查并返回intent，失败返回空
		
		String u0 = url;
		if (u0 == null || u0.length() == 0) return null;
		for (Map.Entry<String, String> kv : urlReplaces.entrySet())
			if (u0.startsWith(kv.getKey())) {
				String param = u0.substring(kv.getKey().length());
				u0 = kv.getValue();
				if (param != null && param.length() > 0) {
					if (u0.indexOf('?') > 0) {
						if (param.startsWith("?"))
							u0 = u0 + "&" + param.substring(1);
						else if (param.startsWith("&"))
							u0 = u0 + param;
						else
							u0 += "&"+param;
					} else {
						if (param.startsWith("?"))
							u0 += param;
						else
							u0 += "?" + param;
					}
				}
			}
		// Expression expansion runs on the rewritten URL; a null or empty result makes the method
		// return null.
		u0 = CtActEnvHelper.checkSpecValueEx(context, u0, null, null, true);
		if (u0 == null || u0.length() == 0) return null;
		url = u0;
		// The context is checked only after expansion, which receives it as given, possibly null.
		if (context == null) return null;

		initRes();

		// 只支持act协议
		if (!url.startsWith("act://")) return null;
		url = url.substring(6);
		int p = url.indexOf(':');
		int p2 = url.indexOf('/');
		if (p2 > 0 && p > 0 && p > p2) p = -1;
		String pkg = pkgName;
		if (p > 0) {
			pkg = url.substring(0, p);
			url = url.substring(p+1);
		}
		Map<String, Object> pMap = NetUtil.getUrlParamMap(url); 
		int p0 = url.indexOf('/');
		if (p0 > 0) url = url.substring(0, p0);
		if (url.charAt(0) == '.') url = pkg + url;
		String act = Intent.ACTION_VIEW;
		if (url.equals(Intent.ACTION_VIEW) || url.equals("view")) {
			act = Intent.ACTION_VIEW;
			url = null;
		} else if (url.equals(Intent.ACTION_DIAL)) {
			act = url;
			url = null;
		} else if (url.equals(Intent.ACTION_CALL)) {
			act = url;
			url = null;
		} else if (url.equals(Intent.ACTION_SENDTO)) {
			act = url;
			url = null;
		} else if (url.equals(Intent.ACTION_SEND)) {
			act = url;
			url = null;
		}
		String tp = (String)pMap.get("IntentType");
		Uri uri = null;
		String uriStr = (String)pMap.get("Uri");
		if (uriStr != null && uriStr.length() > 0) {
			uri = Uri.parse(uriStr);
		}
		Intent intent = null;
		if (uri != null)
			intent = new Intent(act, uri);
		else 
			intent = new Intent(act);
		if (tp != null && tp.length() > 0)
			intent.setType(tp);
		if (actParsers.get(url) != null)
			url = actParsers.get(url);
		if ("ct".equals(url)) url = "com.lorrazo.ba.ctact.CtActivity";
		if ("cturl".equals(url)) url = "com.lorrazo.ba.ctact.CtUrlDataActivity";
		if ("cv".equals(url)) url = "com.lorrazo.ba.ctact.CvActivity";
		if ("cvt".equals(url)) url = "com.lorrazo.ba.ctact.CvtActivity";
		if (url != null) intent.setClassName(pkg, url);
		putParamMapToIntent(pMap, intent);
		return intent;
	}
	/**
	 * Parses the query of url and copies each parameter into the intent through the same
	 * typed-extra rules as putParamMapToIntent.
	 */
	public static void putUrlParamToIntent(String url, Intent intent) {
		Map<String, Object> pMap = NetUtil.getUrlParamMap(url); 
		putParamMapToIntent(pMap, intent);
	}
	/**
	 * Values prefixed "(Integer)" (9 chars), "(Double)" (8) or "(Boolean)" (9) are stored as typed
	 * extras. For example, "(Integer)5" becomes int 5, and any other string stays a String extra.
	 * A malformed number throws NumberFormatException to the caller. The keys IntentType and Uri
	 * are skipped.
	 */
	public static void putParamMapToIntent(Map<String, Object> pMap, Intent intent) {
		for (String k:pMap.keySet()) {
			if (k.equals("IntentType")) continue;
			if (k.equals("Uri")) continue;
			String v = TypeUtil.ObjectToString(pMap.get(k));
			if (v != null) {
				if (v.startsWith("(Integer)"))
					intent.putExtra(k, Integer.parseInt(v.substring(9)));
				else if (v.startsWith("(Double)"))
					intent.putExtra(k, Double.parseDouble(v.substring(8)));
				else if (v.startsWith("(Boolean)"))
					intent.putExtra(k, Boolean.parseBoolean(v.substring(9)));
				else
					intent.putExtra(k, v);
			}
			else
				intent.putExtra(k, v);
		}
	}
	/**
	 * Copies every intent extra into pMap as a string, except the addparam keys, which are
	 * compared case-insensitively. Those are collected into one query string and stored under
	 * extraParams.
	 */
	public static void putIntentToParamMap(Intent intent, Map<String, Object> pMap) {
		Bundle b = intent.getExtras();
		if (b == null) return;
		// The string starts as "?", so "addparam" with value "k=v" yields "?&addparam=k=v".
		// Dropping the first character below leaves "&addparam=k=v".
		String addParam = "?";
		for (String k : b.keySet()) {
			if (k.equalsIgnoreCase("addparam"))
				addParam += "&addparam="+TypeUtil.ObjectToString(b.get(k));
			else if (k.toLowerCase().startsWith("addparam_"))
				addParam = NetUtil.setUrlParamValue(addParam, k, TypeUtil.ObjectToString(b.get(k)));
			else
				pMap.put(k, TypeUtil.ObjectToString(b.get(k)));
		}
		// addParam always starts with "?", so this drop always happens. If no addparam key was
		// seen, the result is empty and extraParams is not set.
		if (addParam.length() > 0) addParam = addParam.substring(1);
		if (addParam.length() > 0) pMap.put("extraParams", addParam);
	}
	public static boolean sendBroadCast(Context context, String url) {
		// 实现格式：
		// broadcast://<action-completename>?param-string
		// 如：broadcast://long_valA/?ctp=CT_USERACTIVITY
		
		if (url == null || url.length() == 0) return false;
		if (context == null) return false;
		
		initRes();

		// 只支持broadcast协议
		if (!url.startsWith("broadcast://")) return false;
		url = url.substring(12);
		// The full remainder is kept for parameter parsing, because url is cut down to the action
		// name next.
		String pstr = url;
		int p0 = url.indexOf('/');
		if (p0 > 0) url = url.substring(0, p0);
		Map<String, Object> pMap = NetUtil.getUrlParamMap(pstr); 
		Intent intent = new Intent(url);
		putParamMapToIntent(pMap, intent);
		try {
			context.sendBroadcast(intent); 
		} catch (Throwable err) {
			err.printStackTrace();
			UserApp.showToast(context, UserApp.getResStringFmt("ba_appurl_exec_error", "执行出错：%s", err.getMessage()));
			return true;
		}
		return true;
	}
	/**
	 * Returns false when no activity resolves the ACTION_VIEW intent, so gotoURL can report it.
	 * Once launched it returns true, even if the launch throws.
	 */
	public static boolean startUri(Context context, String url) {
		if (url == null || url.length() == 0) return false;
		if (context == null) return false;
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// 没有能处理该URI的程序时不执行
		if (context.getPackageManager().resolveActivity(intent, 0) == null) return false;
		try {
			context.startActivity(intent);
		} catch (Throwable err) {
			err.printStackTrace();
			UserApp.logAndShowToast(context, UserApp.getResStringFmt("ba_appurl_exec_url_error", "执行URL出错 - %s ：%s", url, err.getMessage()));
		}
		return true;
	}
	/**
	 * Runs the pipeline described at the top of the class. It returns true when the URL was
	 * handled, dropped on purpose, or deferred to a dialog, and false when it was blank, dropped
	 * by the application hook, or unsupported.
	 */
	public static boolean gotoURL(Context context, View srcView, String url) {
		String u0 = url;
		if (u0 == null || u0.length() == 0) return false;
		// This is the same prefix-replacement merge as in getActUrlIntent; see the worked example
		// there.
		for (Map.Entry<String, String> kv : urlReplaces.entrySet())
			if (u0.startsWith(kv.getKey())) {
				String param = u0.substring(kv.getKey().length());
				u0 = kv.getValue();
				if (param != null && param.length() > 0) {
					if (u0.indexOf('?') > 0) {
						if (param.startsWith("?"))
							u0 = u0 + "&" + param.substring(1);
						else if (param.startsWith("&"))
							u0 = u0 + param;
						else
							u0 += "&"+param;
					} else {
						if (param.startsWith("?"))
							u0 += param;
						else
							u0 += "?" + param;
					}
				}
			}
		// 检查URL中的表达式设置
		u0 = CtActEnvHelper.checkSpecValueEx(context, u0, null, null, true);
		url = u0;
		
		// The application hook may rewrite the URL; a null or empty return stops processing with
		// false.
		url = UserApp.curApp().onAppURLCall(context, srcView, url);
		if (url == null || url.length() == 0) return false;
		UserApp.LogD("gotourl: "+url);
		// A true result here means the URL was consumed by a login prompt, a dialog or a false
		// cv_execwhen condition, so nothing more runs now.
		if (checkCvUrlTips(context, srcView, url)) return true;
		if (checkRegParsers(context, url)) return true;
		if (url.startsWith("act://"))
			return startActivity(context, url);
		else if (url.startsWith("broadcast://"))
			return sendBroadCast(context, url);
		else if (url.startsWith("cmd://")) {
			// The unsupported-command toast appears only when executeCmdUrl matched no command.
			boolean done = executeCmdUrl(context, srcView, url);
			if (!done)
				UserApp.showToast(context, UserApp.getResStringFmt("ba_appurl_cmd_url_not_supported", "不支持的cmdURL - %s", url));
			return done;
		}
		else if (url.startsWith("app://gotourl/")) {
			// The target URL comes from the url parameter and goes through the whole pipeline
			// again, including replacements and checks.
			String gotoUrl = NetUtil.getUrlParamValue(url, "url");
			return gotoURL(context, srcView, gotoUrl);
		}
		else if (url.startsWith("nop://")) {
			return true;
		}
		else if (url.startsWith("uri://")) {
			if (!startUri(context, url.substring(6)))
				UserApp.logAndShowToast(context, UserApp.getResStringFmt("ba_appurl_uri_not_found", "未找到URI的执行方式 - %s", url));
			return true;
		}
		// Any other scheme, such as http, is tried as a plain view URI before being reported as
		// unsupported.
		if (startUri(context, url)) 
			return true;
		UserApp.logAndShowToast(context, UserApp.getResStringFmt("ba_appurl_url_not_supported", "不支持的URL - %s", url));
		return false;
	}
	/**
	 * Checks run in this order: checkLogin, cv_confirm, cv_tip, cv_execwhen, cv_finish_parent. A
	 * true result means the caller must stop.
	 */
	public static boolean checkCvUrlTips(Context context, View srcView, String url) {
		String needLogin = NetUtil.getUrlParamValue(url, "checkLogin");
		if (needLogin != null && needLogin.length() > 0) {
			// Any non-empty checkLogin blocks a user who is not logged in. Value "6" additionally
			// requires isReallyLoggedIn.
			if (!UserApp.curApp().isLoggedIn()) {
				showLoginForm(context, url, needLogin);
				return true;
			} else if ("6".equals(needLogin)) {
				if (!UserApp.curApp().isReallyLoggedIn()) {
					showLoginForm(context, url, needLogin);
					return true;
				}
			}
		}
		String confirmMsg = NetUtil.getUrlParamValue(url, "cv_confirm");
		if (confirmMsg != null && confirmMsg.length() > 0) {
			// cv_confirm is removed before re-entry, so confirming runs the URL without asking
			// again. Other checks, such as checkLogin and cv_tip, are still applied on the second
			// pass.
			final String confirmedUrl = NetUtil.removeOneUrlParam(url, "cv_confirm");
			AlertDialog.Builder dlg = UserApp.createAlertDlgBuilder(context);
			dlg.setMessage(confirmMsg);
			dlg.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					UserApp.hideDialog(dlgI);
					AppUrlManager.gotoURL(context, srcView, confirmedUrl);
				}
			});
			dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
			UserApp.showDialog(dlg.create());
			return true;
		}
		// A tip has only an OK button, so the URL runs only if the user presses it.
		String tipMsg = NetUtil.getUrlParamValue(url, "cv_tip");
		if (tipMsg != null && tipMsg.length() > 0) {
			final String confirmedUrl = NetUtil.removeOneUrlParam(url, "cv_tip");
			AlertDialog.Builder dlg = UserApp.createAlertDlgBuilder(context);
			dlg.setMessage(tipMsg);
			dlg.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					UserApp.hideDialog(dlgI);
					AppUrlManager.gotoURL(context, srcView, confirmedUrl);
				}
			});
			UserApp.showDialog(dlg.create());
			return true;
		}
		String execWhen = NetUtil.getUrlParamValue(url, "cv_execwhen");
		// A present condition that evaluates false silently drops the URL while still returning
		// true.
		if (execWhen != null && !CtAcExprHelper.evalExpr(CtActEnvHelper.trimExprVal(execWhen)))
			return true;
		String finishParent = NetUtil.getUrlParamValue(url, "cv_finish_parent");
		// The current activity is finished, but false is returned, so the URL is still dispatched
		// with the finishing activity as its context.
		if (finishParent != null && "1".equals(finishParent) && context instanceof Activity) {
			((Activity)context).finish();
		}
		return false;
	}
	/**
	 * The first parser returning true wins; later-registered parsers are asked first.
	 */
	public static boolean checkRegParsers(Context context, String url) {
		for (int i = urlParsers.size()-1;i>=0;i--) {
			AppUrlParserIntf p = urlParsers.get(i);
			if (p.gotoUrl(context, url))
				return true;
		}
		return false;
	}
	public static boolean showLoginError(final Context context, String errMsg) {
		if (errMsg.indexOf("请重新登录") < 0 &&  errMsg.indexOf("please relogin") < 0)
			return false;
		CtLogoutHelper.callLogout(context, false, new CtLogoutHelper.AfterLogoutEvent() {
			@Override
			public void afterLogout() {
				UserApp.curApp().initDefUserProps();
				UserApp.curApp().saveUserInfo();
			}
		});
		AlertDialog.Builder dlg = UserApp.createAlertDlgBuilder(context);
		dlg.setTitle(UserApp.getResString("ba_msg_error"));
		dlg.setMessage(errMsg);
		dlg.setPositiveButton(UserApp.getResString("ba_btn_login"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlgI, int which) {
				UserApp.hideDialog(dlgI);
				AppUrlManager.gotoURL(context, null, "app://login/");
			}
		});
		dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
		UserApp.showDialog(dlg.create());
		return true;
	}
	/**
	 * The dialog title comes from the URL's checkLoginName parameter; showLoginFormEx substitutes
	 * a default when it is empty.
	 */
	public static void showLoginForm(final Context context, final String url, String needLogin) {
		String title = NetUtil.getUrlParamValue(url, "checkLoginName");
		showLoginFormEx(context, url, needLogin, title);
	}
	/**
	 * Mode "1": a dialog whose login button returns to the full URL afterwards. Mode "4": returns
	 * only when redirect=1, with checkLogin and redirect removed. Mode "2": a message only. Mode
	 * "3": either log in now or run the URL without checkLogin. Mode "5": go to login with no
	 * return URL. Mode "6": go to login with a return URL. Any other value shows nothing, yet
	 * checkCvUrlTips still reports the URL as consumed.
	 */
	public static void showLoginFormEx(final Context context, final String url, String needLogin, String title) {
		if (title == null || title.length() == 0) title = UserApp.getResString("ba_appurl_not_logged_in", "尚未登录");
		if ("1".equals(needLogin)) {
			AlertDialog.Builder dlg = UserApp.createAlertDlgBuilder(context);
			dlg.setTitle(title);
			dlg.setMessage(UserApp.getResString("ba_appurl_please_login_first", "此功能需要登录后才能使用，请先执行登录操作"));
			dlg.setPositiveButton(UserApp.getResString("ba_btn_login"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					UserApp.hideDialog(dlgI);
					// The return URL still carries checkLogin, so after login it passes through
					// the check again, which succeeds once the user is logged in.
					String returnUrl = "app://login/";
					if (url != null && url.length() > 0)
						returnUrl = NetUtil.setUrlParamValue(returnUrl, "returnurl", url);
					AppUrlManager.gotoURL(context, null, returnUrl);
				}
			});
			dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
			UserApp.showDialog(dlg.create());
		} else if ("4".equals(needLogin)) {
			AlertDialog.Builder dlg = UserApp.createAlertDlgBuilder(context);
			dlg.setTitle(title);
			dlg.setMessage(UserApp.getResString("ba_appurl_please_login_first", "此功能需要登录后才能使用，请先执行登录操作"));
			dlg.setPositiveButton("登录", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					UserApp.hideDialog(dlgI);
					String returnUrl = "app://login/";
					String redirect = NetUtil.getUrlParamValue(url, "redirect");
					if (redirect != null && redirect.equals("1")) {
						String url1 = NetUtil.removeOneUrlParam(url, "checkLogin");
						url1 = NetUtil.removeOneUrlParam(url1, "redirect");
						returnUrl = NetUtil.setUrlParamValue(returnUrl, "returnurl", url1);
					} 
					AppUrlManager.gotoURL(context, null, returnUrl);
				}
			});
			dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
			UserApp.showDialog(dlg.create());
		} else if ("2".equals(needLogin)) {
			UserApp.showMessage(context, title, UserApp.getResString("ba_appurl_function_need_login", "此功能需要登录后才能使用"));
		} else if ("3".equals(needLogin)) {
			AlertDialog.Builder dlg = UserApp.createAlertDlgBuilder(context);
			dlg.setTitle(title);
			dlg.setMessage(UserApp.getResString("ba_appurl_full_function_need_login", "此功能需要登录后才能完全使用，未登录状态下只能完成部分操作"));
			dlg.setPositiveButton(UserApp.getResString("ba_appurl_btn_login_now", "立即登录"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					UserApp.hideDialog(dlgI);
					String returnUrl = "app://login/";
					if (url != null && url.length() > 0)
						returnUrl = NetUtil.setUrlParamValue(returnUrl, "returnurl", url);
					AppUrlManager.gotoURL(context, null, returnUrl);
				}
			});
			dlg.setNeutralButton(UserApp.getResString("ba_appurl_btn_login_later", "暂不登录"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					UserApp.hideDialog(dlgI);
					if (url != null && url.length() > 0) {
						// Removing checkLogin lets the URL run while logged out, in the reduced
						// form this dialog describes.
						String url1 = NetUtil.removeOneUrlParam(url, "checkLogin");
						AppUrlManager.gotoURL(context, null, url1);
					}
				}
			});
			dlg.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
			UserApp.showDialog(dlg.create());
		} else if ("5".equals(needLogin) || "6".equals(needLogin)) {
			String returnUrl = "app://login/";
			if ("6".equals(needLogin) && url != null && url.length() > 0)
				returnUrl = NetUtil.setUrlParamValue(returnUrl, "returnurl", url);
			AppUrlManager.gotoURL(context, null, returnUrl);
		}
	}
	/**
	 * Tests the URL against each command prefix in order, and the first match runs. It returns
	 * true for any matched command and false when none match. act stays null when the context is
	 * not an Activity.
	 */
	public static boolean executeCmdUrl(Context context, View srcView, String url) {
		if (url == null || url.length() == 0) return false;
		Activity act = null;
		if (context instanceof Activity) act = (Activity)context;
		if (url.equals("cmd://activity/finish") || url.equals("cmd://return/") || url.equals("cmd://finish/")) {
			if (context instanceof Activity)
				{act.finish();}
			return true;
		}
		if (url.startsWith("cmd://alert/")) {
			String msg = NetUtil.getUrlParamValue(url, "msg");
			String title = NetUtil.getUrlParamValue(url, "title");
			if (msg != null && msg.length() > 0) {
				// The literal "#13" in a message is turned into a line break; the same convention
				// applies to the other message commands.
				msg = msg.replaceAll("#13", "\n");
				UserApp.showMessage(context, title, msg);
			}
			return true;
		}
		if (url.startsWith("cmd://dialing/")) {
			String telNum = NetUtil.getUrlParamValue(url, "to");
			if (telNum == null) telNum = "";
			// A missing to parameter opens the dialer with an empty "tel:" number.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNum));
		    context.startActivity(intent);
			return true;
		}
		if (url.startsWith("cmd://sendsms/")) {
			String telNum = NetUtil.getUrlParamValue(url, "to");
			String smsBody = NetUtil.getUrlParamValue(url, "msg");
			if (smsBody != null) smsBody = smsBody.replaceAll("#13", "\n");
			if (telNum == null) telNum = "";
			// The SMS text travels in the "sms_body" extra; a missing number gives a bare
			// "smsto:".
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telNum));
              intent.putExtra("sms_body", smsBody);
              context.startActivity(intent);
			return true;
		}
		if (url.startsWith("cmd://sendmsg/")) {
			String subject = NetUtil.getUrlParamValue(url, "title");
			String msgBody = NetUtil.getUrlParamValue(url, "msg");
			if (msgBody != null) msgBody = msgBody.replaceAll("#13", "\n");
			// Shares plain text with the title as subject and msg as body, letting Android choose
			// the receiving app.
			Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, msgBody);
            context.startActivity(intent);
			return true;
		}
		if (url.startsWith("cmd://abort_if/")) {
			String testVal = NetUtil.getUrlParamValue(url, "test");
			// When the test expression is true, CtRuntimeCancelException propagates out of
			// executeCmdUrl and gotoURL to whoever called them.
			if (testVal != null && CtAcExprHelper.evalExpr(CtActEnvHelper.trimExprVal(testVal)))
				throw new CtRuntimeCancelException("ABORT");
			return true;
		}
		if (url.startsWith("cmd://hint/")) {
			String msg = NetUtil.getUrlParamValue(url, "msg");
			if (msg != null && msg.length() > 0) {
				msg = msg.replaceAll("#13", "\n");
				// hint shows a toast through the given context, whereas the toast command below
				// uses the overload without a context.
				UserApp.showToast(context, msg);
			}
			return true;
		}
		if (url.startsWith("cmd://toast/")) {
			String msg = NetUtil.getUrlParamValue(url, "msg");
			if (msg != null && msg.length() > 0) {
				msg = msg.replaceAll("#13", "\n");
				UserApp.showToast(msg);
			}
			return true;
		}
		if (url.startsWith("cmd://settingdialog/")) {
			String type = NetUtil.getUrlParamValue(url, "type");
			String msg = NetUtil.getUrlParamValue(url, "msg");
			String msgReplace = msg == null ? null : msg.replaceAll("#13", "\n");
			String title = NetUtil.getUrlParamValue(url, "title");
			String targetURL = NetUtil.getUrlParamValue(url, "target");
			if (msgReplace!=null && msgReplace.length() > 0) {
				// Only type gps with a non-empty message checks the GPS provider, prompting when
				// it is off. Any other type, or an empty message, goes straight to the target URL.
				if ("gps".equalsIgnoreCase(type)){
					boolean isOpen=isCheckGpsOpen(act);
					if (isOpen) {
						gotoURL(context, srcView, targetURL);
					}else {
						showSettingDialogMessage(type,title,msgReplace,targetURL,act);
					}	
				}						
				else{
					gotoURL(context, srcView, targetURL);	
				}
			} else {
				gotoURL(context, srcView, targetURL);
			}
			return true;
		}
		if (url.startsWith("cmd://finish/")) {
			finishAct(act);
			return true;
		}
		if (url.startsWith("cmd://finish_result/")) {
			// Every query parameter becomes a string extra of the RESULT_OK intent before the
			// activity finishes, so the context must be an Activity.
			Map<String,Object> pMap = NetUtil.getUrlParamMap(url); 
			Intent intent = new Intent();
			for (String s : pMap.keySet()) {
				intent.putExtra(s, TypeUtil.ObjectToString(pMap.get(s)));
			}
			act.setResult(Activity.RESULT_OK, intent);
			finishAct(act);
			return true;
		}
		if (url.startsWith("cmd://showview/")) {
			String tagId = NetUtil.getUrlParamValue(url, "id");
			String value = NetUtil.getUrlParamValue(url, "value");
			if (tagId != null && tagId.length() > 0) {
				String isAll = NetUtil.getUrlParamValue(url, "all");
				// With all=1 the shared ShowOrHideViewById helper shows the matches and value is
				// ignored. Otherwise a single view found by its ct name is changed.
				if (isAll != null && "1".equals(isAll)) {
					CtActEnvHelper.ShowOrHideViewById(act, srcView, tagId, 1);
				} else {
					View v = CtActEnvHelper.findActSubviewOfCtName(act, srcView, tagId);
					if (v != null) {
						// "toggle" switches between VISIBLE and GONE, "0" hides, and any other
						// value, including a missing one, shows the view.
						if ("toggle".equals(value)) {
							if (v.getVisibility() == View.VISIBLE) 
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						} else if ("0".equals(value))
							v.setVisibility(View.GONE);
						else
							v.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				// Without an id, the view is found by tag starting from srcView, with the same
				// value rules.
				tagId = NetUtil.getUrlParamValue(url, "tag");
				if (tagId != null && tagId.length() > 0) {
					View v = CtActEnvHelper.findViewByTag(srcView, tagId);
					if (v != null) {
						if ("toggle".equals(value)) {
							if (v.getVisibility() == View.VISIBLE) 
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						} else if ("0".equals(value))
							v.setVisibility(View.GONE);
						else
							v.setVisibility(View.VISIBLE);
					}
				}		
			}
			// idvalue=<id>:<0|1>，可重复出现
			String idValue = NetUtil.getUrlParamValue(url, "idvalue");
			// Each pass applies the first idvalue, removes it and reads the next, so
			// "idvalue=a:0&idvalue=b:toggle" hides a and then flips b. An entry without a colon
			// after its first character is skipped but still removed, so the loop ends.
			while (idValue != null) {
				int p = idValue.indexOf(':');
				if (p > 0) {
					String dstId = idValue.substring(0, p);
					String dstVal = idValue.substring(p+1);
					View v = CtActEnvHelper.findActSubviewOfCtName(act, srcView, dstId);
					if (v != null) {
						if ("toggle".equals(dstVal)) {
							if (v.getVisibility() == View.VISIBLE) 
								v.setVisibility(View.GONE);
							else
								v.setVisibility(View.VISIBLE);
						} else if ("0".equals(dstVal))
							v.setVisibility(View.GONE);
						else
							v.setVisibility(View.VISIBLE);
					}
				}
				url = NetUtil.removeOneUrlParam(url, "idvalue");
				idValue = NetUtil.getUrlParamValue(url, "idvalue");
			}
			return true;
		}
		if (url.startsWith("cmd://hideview/")) {
			String tagId = NetUtil.getUrlParamValue(url, "id");
			if (tagId != null && tagId.length() > 0) {
				String isAll = NetUtil.getUrlParamValue(url, "all");
				if (isAll != null && "1".equals(isAll)) {
					// This mirrors showview, but the value is always hidden: all=1 passes 0 to the
					// shared helper, and single matches are set to GONE.
					CtActEnvHelper.ShowOrHideViewById(act, srcView, tagId, 0);
				} else {
					View v = CtActEnvHelper.findActSubviewOfCtName(act, srcView, tagId);
					if (v != null)
						v.setVisibility(View.GONE);
				}
			}
			else {
				tagId = NetUtil.getUrlParamValue(url, "tag");
				if (tagId != null && tagId.length() > 0) {
					View v = CtActEnvHelper.findViewByTag(srcView, tagId);
					if (v != null)
						v.setVisibility(View.GONE);
				}					
			}
			return true;
		}
		if (url.startsWith("cmd://setview/")) {
			// All the parsing of setview is done inside CtActEnvHelper; this branch only forwards
			// the activity, view and URL.
			CtActEnvHelper.execSetViewCmd(act, srcView, url, null, null, null);
			return true;
		}
		if (url.startsWith("cmd://focusview/")) {
			String tagId = NetUtil.getUrlParamValue(url, "id");
			if (tagId != null && tagId.length() > 0) {
				View v = CtActEnvHelper.findActSubviewOfCtName(act, srcView, tagId);
				if (v != null)
					v.requestFocus();
			}
			return true;
		}
		if (url.startsWith("cmd://hidekeyboard/") || url.startsWith("cmd://hidekb/")) {
			String tagId = NetUtil.getUrlParamValue(url, "id");
			// Without an Activity there is no window to act on, so the command is accepted and
			// does nothing.
			if (act == null) return true;
			if (tagId != null && tagId.length() > 0) {
				View v = CtActEnvHelper.findActSubviewOfCtName(act, srcView, tagId);
				if (v != null) {
					InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			} else {
				// With no id, the keyboard is hidden for whichever view holds focus; with no
				// focused view nothing happens.
				if (act.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			return true;
		}
		if (url.startsWith("cmd://showkeyboard/") || url.startsWith("cmd://showkb/")) {
			String tagId = NetUtil.getUrlParamValue(url, "id");
			if (tagId != null && tagId.length() > 0) {
				View v = CtActEnvHelper.findActSubviewOfCtName(act, srcView, tagId);
				if (v != null) {
					InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Focus is requested before the forced show, so the keyboard attaches to that
					// view.
					v.requestFocus();
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				}
			} 
			return true;
		}
		if (url.startsWith("cmd://clickview/")) {
			String tagId = NetUtil.getUrlParamValue(url, "id");
			if (tagId != null && tagId.length() > 0) {
				View v = CtActEnvHelper.findActSubviewOfCtName(act, srcView, tagId);
				if (v != null)
					v.performClick();
			}
			return true;
		}
		if (url.startsWith("cmd://setgparamvalue/") || url.startsWith("cmd://setgparam/")) {
			// Writes parameters into the application's global parameter map, the same map that
			// selectitem's GPARAM[name] lists read from.
			CtActEnvHelper.execSetMapCmd(act, srcView, url, null, null, UserApp.curApp().getGParamMap(), false);
			return true;
		}
		if (url.startsWith("cmd://setshareprefvalue/") || url.startsWith("cmd://setsharepref/")) {
			CtActEnvHelper.execSetSharePrefCmd(act, srcView, url, null, null);
			return true;
		}
		if (url.startsWith("cmd://setintentvalue/") || url.startsWith("cmd://setintent/")) {
			CtActEnvHelper.execSetIntentCmd(act, srcView, url, null, null);
			return true;
		}
		if (url.startsWith("cmd://selectitem/")) {
			// The selection dialog runs asynchronously, and the command counts as handled once it
			// is shown.
			doExecSelectItem(context, srcView, url);
			return true;
		}
		return false;
	}
	/**
	 * The context must be an Activity, since it is cast directly. Items come from an inline
	 * itemList, from a global parameter, or from itemData JSON, which wins when it parses. Results
	 * go back through returnURLResultData.
	 */
	public static void doExecSelectItem(Context context, View srcView, String url) {
		final Activity act = (Activity)context;
		String title = NetUtil.getUrlParamValue(url, "title");
		String msg = NetUtil.getUrlParamValue(url, "msg");
		String itemList = NetUtil.getUrlParamValue(url, "itemList");
		if (itemList == null || itemList.length() == 0)
			itemList = NetUtil.getUrlParamValue(url, "itemlist");
		String itemData = NetUtil.getUrlParamValue(url, "itemData");
		String textField = NetUtil.getUrlParamValue(url, "textfield");
		if (textField == null || textField.length() == 0)
			textField = NetUtil.getUrlParamValue(url, "name_field");
		String valueField = NetUtil.getUrlParamValue(url, "valuefield");
		final String checkField = NetUtil.getUrlParamValue(url, "check_field");
		String cancelButton = NetUtil.getUrlParamValue(url, "cancelButton");
		final String needResMap = NetUtil.getUrlParamValue(url, "needResMap");
		List<Map<String, Object>> itemMaps = null;
		if (itemList != null && itemList.length() > 0) {
			// Inline example: "{1=One,2:Two,Three}" gives {TEXT=One,VALUE=1}, {TEXT=Two,VALUE=2}
			// and {TEXT=Three}. '=' is preferred over ':', and commas cannot appear inside texts.
			// Once any pair has a value, valueField is VALUE, and items without one fall back to
			// their index as value.
			if (itemList.startsWith("{") && itemList.endsWith("}")) {
				// 采用 {value=text,value:text,text} 的形式定义组合数据
				Map<String, Object> oneRec = null;
				textField = "TEXT";
				valueField = "TEXT";
				itemMaps = new ArrayList<Map<String,Object>>();
				String objStr = itemList.substring(1, itemList.length()-1);
				while (objStr != null && !"".equals(objStr)) {
					int sp = objStr.indexOf(',');
					String onePair = null;
					if (sp >= 0) {
						onePair = objStr.substring(0, sp);
						objStr = objStr.substring(sp+1);
					} else {
						onePair = objStr;
						objStr = null;
					}
					sp = onePair.indexOf('=');
					if (sp < 0) sp = onePair.indexOf(':');
					String valuePart = null, textPart = null;
					if (sp >= 0) {
						valuePart = onePair.substring(0, sp);
						textPart = onePair.substring(sp+1);
					} else
						textPart = onePair;
					oneRec = new HashMap<String, Object>();
					oneRec.put("TEXT", textPart);
					if (sp >= 0) {
						oneRec.put("VALUE", valuePart);
						valueField = "VALUE";
					}
					itemMaps.add(oneRec);
				}
			} else if (itemList.startsWith("GPARAM[")) {
				// Any failure to cast the global parameter to a list of maps is reported as a
				// toast and ends the command.
				String gParamName = TypeUtil.extractCompStr(itemList, "GPARAM[", "]", true);
				if (gParamName != null && gParamName.length() > 0) {
					try {
						itemMaps = TypeUtil.CastToList_SO(UserApp.curApp().getGParamObject(gParamName));
					} catch (Throwable err) {
						err.printStackTrace();
						UserApp.showToast(context, UserApp.getResStringFmt("ba_msg_error_msg", "错误：%s", err.getMessage()));
						return;
					}	
				}	
			}
		}
		try {
			if (itemData != null && itemData.length() > 0) {
				// When the JSON parses to a map, its itemList entry replaces any list built from
				// itemList above.
				Map<String, Object> m = TypeUtil.jsonStrToMap(itemData);
				if (m != null)
					itemMaps = TypeUtil.CastToList_SO(m.get("itemList")); 
			}
		} catch (Throwable err) {
			err.printStackTrace();
			UserApp.showToast(context, UserApp.getResStringFmt("ba_msg_error_msg", "错误：%s", err.getMessage()));
			return;
		}
		// With no items, the emptyHint parameter, or a default text, is shown as a toast instead
		// of a dialog.
		if (itemMaps == null || itemMaps.size() == 0) {
			String msgNoData = NetUtil.getUrlParamValue(url, "emptyHint");
			if (msgNoData == null || msgNoData.length() == 0)
				msgNoData = UserApp.getResString("ba_appurl_no_item_found", "对不起，没有可选择的内容");
			UserApp.showToast(context, msgNoData);
			return;	
		}
		if (textField == null || textField.length() == 0) textField = "TEXT";
		// Without an explicit value field, VALUE is used if the first item has it; otherwise the
		// text doubles as the value.
		if (valueField == null || valueField.length() == 0) {
			Map<String, Object> t0 = itemMaps.get(0);
			if (t0.containsKey("VALUE"))
				valueField = "VALUE";
			else
				valueField = textField;	
		}
		// The source view's item_value tag, after expression expansion, selects the initially
		// checked row. It is the first row whose value matches, or row 0 when none matches.
		String sVal = CtActEnvHelper.getTagItemValue(srcView, "item_value");
		sVal = CtActEnvHelper.checkSpecValue(act, sVal, null, null);
		if (sVal == null) sVal = "";
		String[] items = new String[itemMaps.size()];
		final String[] values = new String[itemMaps.size()];
		final List<Map<String, Object>> itemsFinal = itemMaps;
		boolean[] checks = new boolean[itemMaps.size()];
		int checkedItem = -1;
		for(int i=0;i<itemMaps.size();i++){
			Map<String, Object> ti = itemMaps.get(i);
			String s1 = TypeUtil.ObjectToString(ti.get(textField));
			// Missing text is shown as "<index>:null", so a row never has a null label.
			if (s1 == null) s1 = Integer.toString(i)+":null";
			items[i] = s1;
			values[i] = TypeUtil.ObjectToString(ti.get(valueField));
			if (values[i] == null) values[i] = Integer.toString(i);
			// A check value of 1 pre-checks the row. The state is also written under "<field>_new"
			// directly in the item maps, including maps owned by a global parameter.
			if (checkField != null && checkField.length() > 0) {
				int cV = TypeUtil.ObjectToIntDef(ti.get(checkField), 0);
				checks[i] = cV==1;
				ti.put(checkField+"_new", cV);
			}
			if (checkedItem < 0 && sVal.equals(values[i]))
				checkedItem = i;
		}
		if (checkedItem < 0) checkedItem = 0;
		AlertDialog.Builder dlg = UserApp.createAlertDlgBuilder(act);
		if (title != null && title.length() > 0)
			dlg.setTitle(title);
		if (msg != null && msg.length() > 0)
			dlg.setMessage(msg);
		// Single choice: tapping a row closes the dialog and returns either its value or, with
		// needResMap=1, its whole map, each under its own request id. hideRadioBox=1 shows a plain
		// list without radio buttons.
		if (checkField == null || checkField.length() == 0) {
			DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					UserApp.hideDialog(dlgI);
					String s = values[which];
					Map<String, Object> m = itemsFinal.get(which);
					if(needResMap != null&&"1".equals(needResMap))
						AppUrlManager.returnURLResultData(act, srcView, url, "selectitem_itemlist_datarow", m);//由此传递给被调用的地址	
					else
						AppUrlManager.returnURLResultData(act, srcView, url, "selectitem_itemlist_datavalue", s);//由此传递给被调用的地址
				}
			};
			String hideRadio = NetUtil.getUrlParamValue(url, "hideRadioBox");
			if ("1".equals(hideRadio))
				dlg.setItems(items, lst);
			else
				dlg.setSingleChoiceItems(items, checkedItem, lst);
			if (cancelButton != null && cancelButton.length() > 0)
				dlg.setNegativeButton(cancelButton, null);
		} else {
			// Each tick updates "<field>_new" in place; cancelling does not undo the ticks already
			// made.
			DialogInterface.OnMultiChoiceClickListener multiLst = new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dlgI, int which, boolean isChecked) {
					Map<String, Object> m = itemsFinal.get(which);
					m.put(checkField+"_new", isChecked?1:0);
				}
			};
			DialogInterface.OnClickListener lst = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					// On OK the whole item list is returned, and the caller reads each row's
					// "<field>_new" to get the choices.
					AppUrlManager.returnURLResultData(act, srcView, url, "selectitem_itemlist_datalist", itemsFinal);//由此传递给被调用的地址
				}
			};
			dlg.setMultiChoiceItems(items, checks, multiLst);
			String okText = NetUtil.getUrlParamValue(url, "okButton");
			if (okText == null || okText.length() == 0)
				okText = UserApp.getResString("ba_btn_ok");
			dlg.setPositiveButton(okText, lst);
			if (cancelButton != null && cancelButton.length() > 0)
				dlg.setNegativeButton(cancelButton, null);
		}
		UserApp.showDialog(dlg.create());
	}
	/**
	 * The request id can be overridden by the URL's urlResType, or else its reqId parameter. The
	 * result is passed to a public onCtUrlResult(String, String, Object, View) found by reflection
	 * on the context's class, and a context without one is skipped silently. Unless the result is
	 * a Throwable, the clickTargetView view is then clicked.
	 */
	public static void returnURLResultData(Context context, View v, String url, String reqId, Object result) {
		
		String reqType = NetUtil.getUrlParamValue(url, "urlResType");
		if(reqType == null || reqType.length() == 0) reqType = NetUtil.getUrlParamValue(url, "reqId");
		if(reqType != null && reqType.length() > 0) reqId = reqType;
		try {
			Method m = context.getClass().getMethod("onCtUrlResult", String.class, String.class, Object.class, View.class);
			if (m == null) return;
			m.invoke(context, url, reqId, result, v);
		} catch (NoSuchMethodException nsme) {	
		} catch (Exception err) {
			err.printStackTrace();
			UserApp.showToast(UserApp.getResStringFmt("ba_appurl_url_callback_error", "返回URL结果给Activity出错：%s", err.getMessage()));
		}	
		if (result instanceof Throwable) return;
		String clickTargetId = NetUtil.getUrlParamValue(url, "clickTargetView");
		if(clickTargetId!=null && clickTargetId.length()>0&&context instanceof Activity){
			View tagVw = CtActEnvHelper.findActSubviewOfCtName((Activity)context, v, clickTargetId);
			if (tagVw != null)
				tagVw.performClick();
		}
		return;
	}
	private static void finishAct(Activity act){
		act.finish();
		return ;
	}
	/**
	 * For gps, OK stores the target URL in the global parameter CLICK_TARGET_URL and opens the
	 * location settings with request code 100, so that returnTo can resume there. Cancel goes to
	 * the target URL at once.
	 */
	private static void showSettingDialogMessage(final String type, String title, String msg, final String target, final Activity act){
		AlertDialog.Builder dlg1 = UserApp.createAlertDlgBuilder(act);
    	if(title !=null &&title.length()>0)
    		dlg1.setTitle(title);
        dlg1.setMessage(msg);
        dlg1.setPositiveButton(UserApp.getResString("ba_btn_ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlgI, int which) {
						UserApp.hideDialog(dlgI);
						if ("gps".equalsIgnoreCase(type)) {
							UserApp.curApp().setGParamValue(CLICK_TARGET_URL, target);
							showGpsOptions(act);
						}
					}
				});
        dlg1.setNegativeButton(UserApp.getResString("ba_btn_cancel"),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgI, int which) {
					UserApp.hideDialog(dlgI);
					AppUrlManager.gotoURL(act, null, target);
				}
			});    				    	    
    	UserApp.showDialog(dlg1.create());
	}
	private static boolean isCheckGpsOpen(Activity context) {
		// Only the GPS provider is checked; network location being on does not count.
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	/**
	 * Global parameter key linking showSettingDialogMessage to returnTo across the settings
	 * screen.
	 */
	static final public String CLICK_TARGET_URL = "Click_Target_Url";
	private static void showGpsOptions(Activity context) {
		try {
			Intent gpsOptionsIntent = new Intent(  
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
			// Request code 100 must match the check in returnTo; if starting settings fails, the
			// error is only printed and nothing resumes.
			context.startActivityForResult(gpsOptionsIntent, 100);  
		} catch(Throwable err) {
			err.printStackTrace();
		}
	}
	/**
	 * Resumes at the stored URL for request code 100 whatever the resultCode is, so the target
	 * runs whether or not GPS was turned on. Other request codes are ignored.
	 */
	public static void returnTo(int requestCode , int resultCode , Intent data,Activity context) {
		if(requestCode == 100){
			String targetUrl = UserApp.curApp().getGParamValue(CLICK_TARGET_URL);		
			gotoURL(context, null, targetUrl);	
		}
	}
	public static boolean isUrl(String url) {
		if (url == null || url.length() == 0) return false;
		if (url.startsWith("act://")) return true;
		for (AppUrlParserIntf p : urlParsers) {
			if (p.isMyUrl(url)) return true;
		}
		return false;
	}
	/**
	 * -1 means not yet looked up; any result, including 0 for not found, is kept, so the lookup
	 * runs at most once.
	 */
	private static int histTagId = -1;
	public static int getHistoryTagId() {
		if (histTagId == -1) histTagId = getAndroidResourceIdOfURL("res://id/history_tag");
		return histTagId;
	}
	/**
	 * Same one-time caching as histTagId, for the history_layout id.
	 */
	private static int histLayoutId = -1;
	public static int getHistoryLayoutId() {
		if (histLayoutId == -1) histLayoutId = getAndroidResourceIdOfURL("res://id/history_layout");
		return histLayoutId;
	}
	/**
	 * Same one-time caching as histTagId, for the history_content id.
	 */
	private static int histContentId = -1;
	public static int getHistoryContentId() {
		if (histContentId == -1) histContentId = getAndroidResourceIdOfURL("res://id/history_content");
		return histContentId;
	}
	/**
	 * Looks up a string resource by name in the app's own package and returns "" when it is not
	 * found. A null context falls back to the current application.
	 */
	public static String getAndroidResourceString(Context context, String resId) {
		int rId = AppUrlManager.getAndroidResourceIdOfURL("res://string/"+resId);
		String ret = null;
		if (rId > 0) {
			if (context == null) context = UserApp.curApp();
			ret = context.getResources().getString(rId);
		}
		if (ret == null) ret = "";
		return ret;
	}
	/**
	 * Cached result of isBaSignFused: 0 means not yet checked, 1 means true and -1 means false.
	 */
	static public int f_ba_ofused = 0;
	public static boolean isBaSignFused(Application app) {
		if (f_ba_ofused == 1) return true;
		if (f_ba_ofused == -1) return false;
		List<String> alist = null;
		try {
			alist = MultiDexHelper.scanClasses(app, "com.lorrazo.ba.ct.NetUtil", null);
			// The loop body runs only when the scan returns at least one entry, and then caches
			// false. An empty list, or a failure in the scan, including a null list, falls through
			// and caches true.
			for (Iterator iter = alist.iterator(); iter.hasNext(); ) {
				f_ba_ofused = -1;
				return false;
			}
		}
		catch (Exception err) {
			err.printStackTrace();
		}			
		f_ba_ofused = 1;
		return true;
	}
}
