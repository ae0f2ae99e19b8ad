/*
 * Logs the user in again in the background with the credentials kept in the user props, as a data
 * loader for the user login view. callAutoLogin cancels any running auto-login, creates a new
 * instance from the configurable ctAutoLoginHelperClass, and keeps it in curAutoLoginHelper. init
 * reads the stored user name, password or token, and last cache-update id. doGetCtNetJsonData
 * tries the original server first and then each backup address. parseLoginResult stores the
 * returned user info and applies cache updates, and doCtResultProcess reports a successful
 * auto-login and releases curAutoLoginHelper.
 */
package com.lorrazo.ba.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.EncryptUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CtAutoLoginHelper extends CvDataLoader {
	/**
	 * Setting this to a subclass makes callAutoLogin create that subclass instead. It needs a
	 * public no-argument constructor, and any failure is wrapped in a CtRuntimeException.
	 */
	public static Class<?> ctAutoLoginHelperClass = CtAutoLoginHelper.class;
	/**
	 * Highest cache-update id already applied, read from shared prefs and sent as P_LASTUPID.
	 */
	protected int lastCacheUpId = 0;
	public String userName;
	protected String password;
	protected String token;
	protected String curAppVer;
	protected String curChannelName;
	@Override
	public void init(Context ctx) {
		// callAutoLoginEx passes null, so the application is used as the context.
		if (ctx == null)
			ctx = UserApp.curApp();
		super.init(ctx, UserApp.userLoginCvId);
		userName = UserApp.curApp().getUserName();
		password = EncryptUtil.getEncPassBody(UserApp.curApp().getUserPropValue("PASSWORD"));
		token = null; //密码配套token
		// The stored token is only used when there is no password body or getUserPassword turns it
		// into an empty string.
		if (password == null || EncryptUtil.getUserPassword(password).length() == 0) {
			token = UserApp.curApp().getUserPropValue("LOGIN_TOKEN");
		}
		curAppVer = UserApp.getAppSysVer();
		lastCacheUpId = TypeUtil.ObjectToInt(UserApp.curApp().getSharePrefParamValue("lastCacheUpId", "0"));
		itemId = 1;
		cacheExpireTm = 0;
		showProgress = false;
		needVerifyCode = true;
    	// If the app declares no meta-data, metaData is null, and the NullPointerException below
    	// leaves curChannelName null.
    	try {
			ApplicationInfo appInfo = theCtx.getPackageManager().getApplicationInfo(theCtx.getPackageName(), 
					PackageManager.GET_META_DATA);
			curChannelName = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			UserApp.LogD("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			UserApp.LogD("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
	}
	/**
	 * Non-null while an auto-login is running. doCtResultProcess resets it only when the finishing
	 * helper is still this one.
	 */
	public static CtAutoLoginHelper curAutoLoginHelper = null;
	public static boolean isAutoLoginInProgress() {
		return curAutoLoginHelper != null;
	}
	public static void stopAutoLogin() {
		if (curAutoLoginHelper != null)
			curAutoLoginHelper.cancelDataLoading();
	}
	public static void callAutoLogin(OnCtDataEvent ctDataEvt) {
		// Cancels any earlier attempt first, so only the newest helper stays registered.
		stopAutoLogin();
		try {
			curAutoLoginHelper = ctAutoLoginHelperClass.asSubclass(CtAutoLoginHelper.class).newInstance();
		} catch (Exception e) {
			throw new CtRuntimeException(e);
		}
		curAutoLoginHelper.callAutoLoginEx(ctDataEvt);
	}
	public void callAutoLoginEx(OnCtDataEvent ctDataEvt) {
		init(null);
		doCallAutoLogin(ctDataEvt);
	}
	public void doCallAutoLogin(OnCtDataEvent ctDataEvt) {
		setCtDataEvt(ctDataEvt);
		UserApp.curApp().getUserProps().put("LOGGEDIN", "2");
		loadData(itemId);
	}
	/**
	 * Keeps only the first error across all server attempts, so later failures on backup servers
	 * do not hide why the original server failed.
	 */
	protected Throwable lastError = null;
	public String getDataUrl(String baServer) {
		String dataURL = null;
		String stayLogin = UserApp.curApp().getGParamValue("APPCONFIG.REMEMBER_ME_ON_LOGIN");
		if (stayLogin==null || "".equals(stayLogin))
			stayLogin = "1";
		dataURL = (baServer.contains("://") ? "" : "http://")+baServer+"/"+UserApp.DEF_CVLOGIN_HEADER + "&cvId=" + Integer.toString(cvId) + "&itemId=1" +
			"&rememberMe=" + stayLogin + "&addparam=P_CURVER:" + curAppVer +
			"&username=" + NetUtil.urlEncode(userName) +
			"&password=" + NetUtil.urlEncode(password) +
			"&encrypt=2" +
			"&isAutoLogin=1&addparam=P_LASTUPID:" + Integer.toString(lastCacheUpId) + 
			"&addparam=P_APPTYPE:" + UserApp.getAppType() + 
			"&addparam=P_DEVID:" + UserApp.curApp().getBaDeviceId() + 
			"&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.curApp().getDeviceInfo()) + 
			"&addparam=P_MARKET:" + UserApp.curApp().getAppMarket() +
			"&addparam=P_APPID:" + UserApp.getAppPkgName();
		// The token is left out when it is empty or is the text "null".
		if (token != null && token.length() > 0 && !"null".equals(token)) {
			dataURL = dataURL + "&token="+NetUtil.urlEncode(token);
		}
		dataURL +="&tk="+Long.toString(System.currentTimeMillis());
		String verifyCode = NetUtil.getEncryptKey(dataURL); //服务器端校验码
		dataURL += "&verifyCode=" + verifyCode;
		return UserApp.curApp().genLoginUrl(dataURL);
	}
	@Override
	public JSONObject doGetCtNetJsonData() {

		// Index -1 is the original server and 0 to 10 are lines of serverAddrList. This gives at
		// most 12 attempts, and the loop ends as soon as getLoginSv returns null.
		for (int i = -1; i <= 10; i++) {
			try {
				String serverAddr = getLoginSv(i);
				if (serverAddr == null)
					break;
				if (serverAddr.startsWith("http://"))
					serverAddr = serverAddr.substring(7);
				if (serverAddr.endsWith("/"))
					serverAddr = serverAddr.substring(0, serverAddr.length()-1);
				// Backups are skipped once the app has exited, and also when a backup equals the
				// original server already tried at index -1.
				if (i>=0) {
					if (UserApp.isAppExited())
						break;
					//原服务地址已尝试过，跳过
					if (serverAddr.equals(UserApp.getOriginalServerAddr()))
						continue;
					UserApp.LogD("原服务连接出错，尝试备用服务"+serverAddr);
				}
				String dataURL = getDataUrl(serverAddr);
				queryingUrl = dataURL;
				JSONObject ret = NetUtil.getUrlJsonDataTryEx(CV_CACHE_TABLENAME, getCvCacheType(cvId), dataURL, postParams, UserApp.curApp(), 0, 4);
				// The server can redirect with CT_NEW_SERVER_URL. The new address becomes the
				// app's server, and the request is made once more against it without a trailing
				// slash.
				if (ret != null && ret.has("CT_NEW_SERVER_URL")) {
					serverAddr = ret.getString("CT_NEW_SERVER_URL");
					UserApp.setServerAddr(serverAddr);
					queryingUrl = getDataUrl(serverAddr.replaceFirst("/$", ""));
					ret = NetUtil.getUrlJsonDataEx(CV_CACHE_TABLENAME, getCvCacheType(cvId), queryingUrl, postParams, UserApp.curApp(), 0, 4);
					UserApp.LogD("已切换到新服务地址"+serverAddr);
				} else if (ret != null && i>=0 && !serverAddr.equals(UserApp.getOriginalServerAddr())) {
					UserApp.setServerAddr(serverAddr);
					UserApp.LogD("原服务连接出错，已切换到备用服务"+serverAddr);
				}
				return ret;
			} catch (Throwable e) {
				if (lastError == null)
					lastError = e;
				// With no network connection, trying the remaining servers is pointless, so the
				// loop stops.
				if (!NetUtil.isConnect(theCtx))
					break;
			}
		}
		if (lastError != null) {
			// If the user was marked logged in and the error says the login failed, that state is
			// cleared and saved. RuntimeExceptions are rethrown as they are, and other errors are
			// wrapped.
			if (UserApp.curApp().isLoggedIn()) {
				String errMsg = lastError.getMessage();
				if (errMsg != null && (errMsg.contains("登录失败") || errMsg.toLowerCase().contains("login failed"))) {
					UserApp.curApp().setIsLoggedIn(false);
					UserApp.curApp().saveUserInfo();
				}
			}
			if (lastError instanceof RuntimeException)
				throw (RuntimeException)lastError;
			throw new RuntimeException(lastError);
		}
		else
			throw new RuntimeException(UserApp.getResString("ba_login_unknown_error", "自动登录出错：未知错误"));
	}
	/**
	 * Example: with serverAddrList "a\nb", index 1 gives "b" and index 2 gives null. An empty line
	 * also gives null, which ends the caller's loop at that line.
	 */
	public String getLoginSv(int idx) {
		String ret = null;
		if (idx == -1) {
			ret = UserApp.getOriginalServerAddr();
		} else {
			String[] lst = UserApp.serverAddrList.split("\n");
			if (idx < lst.length) ret = lst[idx];
		}
		if (ret != null && ret.length() == 0) ret=null;
		return ret;
	}
	@Override
	public void parseJsonData(JSONObject json) throws JSONException {
		super.parseJsonData(json);
		parseLoginResult(json);
	}
	/**
	 * Throws unless USERINFO is a map with a non-empty USERNAME.
	 */
	protected void parseLoginResult(JSONObject json) {
		Map<String, Object> p = TypeUtil.CastToMap_SO(dataMap.get("USERINFO"));
		if (p == null) 
			throw new CtRuntimeException(UserApp.getResString("ba_login_get_user_info_failed", "获取用户信息失败"));
		userName = (String)p.get("USERNAME");
		if (userName == null || userName.length() == 0) 
			throw new CtRuntimeException(UserApp.getResString("ba_login_get_user_info_failed", "获取用户信息失败"));
		//记录用户信息
		Map<String, Object> userProps = UserApp.curApp().getUserProps();
		// The server fields are merged and saved only when SAVEPWD is "1" and the user is not
		// "guest" or "wae". Cache updates are applied in every case.
		if ("1".equals(userProps.get("SAVEPWD")) && !"guest".equals(userName) && !"wae".equals(userName)) {
			userProps.putAll(p);
			UserApp.curApp().setIsLoggedIn(true);
			UserApp.curApp().saveUserInfo();
		}
		//处理登录成功后的更新
		List<Map<String,Object>> cacheUps = TypeUtil.CastToList_SO(dataMap.get("CACHEUPREC")); 
		CtLoginHelper.checkCacheUpdate(cacheUps);
	}
	@Override
	public void doCtResultProcess(Object retObj) {
		super.doCtResultProcess(retObj);
		// Success means the result is not a Throwable and the load was not canceled. With
		// dontUseAsyncTask the callback is posted to the app handler instead of running directly,
		// and true marks it as an auto-login.
		if (!(retObj instanceof Throwable) && !queryCanceled) {
			if (dontUseAsyncTask)
				UserApp.curApp().getAppHandler().post(new Runnable() {
					public void run() {
						UserApp.curApp().afterUserLogin(true);
					}
				});
			else
				UserApp.curApp().afterUserLogin(true);
		}
		// The comparison keeps an older helper that finishes late from clearing a newer one
		// started by callAutoLogin.
		if (curAutoLoginHelper == this) 
			curAutoLoginHelper = null;
	}

}
