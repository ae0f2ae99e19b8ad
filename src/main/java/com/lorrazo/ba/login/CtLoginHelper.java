/*
 * Performs an explicit login with credentials the user supplies, as a data loader for the user
 * login view. callLogin cancels any auto-login, creates a new instance from the configurable
 * ctLoginHelperClass, and runs init and then doCallLogin. doCallLogin encrypts the given password
 * and starts the load. getDataUrl builds a signed request against the current server, and
 * parseLoginResult stores the user info and, depending on savePwd, the password and token.
 * checkCacheUpdate is static and is also used after auto-login, to clear caches the server marks
 * as changed.
 */
package com.lorrazo.ba.login;

import android.app.Activity;
import android.content.Context;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.EncryptUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CtLoginHelper extends CvDataLoader {
	/**
	 * Setting this to a subclass makes callLogin create that subclass. It needs a public
	 * no-argument constructor.
	 */
	public static Class<?> ctLoginHelperClass = CtLoginHelper.class;
	protected int lastCacheUpId = 0;
	protected String curAppVer;
	public String userName;
	protected String password;
	public boolean savePwd = true;
	protected String token; //密码配套token
	@Override
	public void init(Context ctx) {
		if (ctx == null)
			ctx = UserApp.curApp();
		super.init(ctx, UserApp.userLoginCvId);
		userName = UserApp.curApp().getUserName();
		password = EncryptUtil.getEncPassBody(UserApp.curApp().getUserPropValue("PASSWORD"));
		// This is only the stored default, and doCallLogin replaces it with the caller's choice.
		savePwd = "1".equals(UserApp.curApp().getUserPropValue("SAVEPWD"));
		curAppVer = UserApp.getAppSysVer();
		lastCacheUpId = TypeUtil.ObjectToInt(UserApp.curApp().getSharePrefParamValue("lastCacheUpId", "0"));
		itemId = 1;
		cacheExpireTm = 0;
		needVerifyCode = true;
	}
	@Override
	public String getDataUrl() {
		String dataURL = null;
		String stayLogin = UserApp.curApp().getGParamValue("APPCONFIG.REMEMBER_ME_ON_LOGIN");
		if (stayLogin==null || "".equals(stayLogin))
			stayLogin = "1";
		// Unlike auto-login, this uses only the current server URL with no backup list, sends
		// isAutoLogin=0 and always adds the token parameter. tk comes before verifyCode, because
		// the code is computed over the URL built so far.
		dataURL = UserApp.getBaServerUrl()+UserApp.DEF_CVLOGIN_HEADER + "&cvId=" + Integer.toString(cvId) + "&itemId=1" +
			"&rememberMe=" + stayLogin + "&addparam=P_CURVER:" + UserApp.getAppSysVer() +
			"&username=" + NetUtil.urlEncode(userName) +
			"&password=" + NetUtil.urlEncode(password) +
			"&encrypt=2" +	
			"&isAutoLogin=0&addparam=P_LASTUPID:" + Integer.toString(lastCacheUpId) + 
			"&addparam=P_DEVID:" + UserApp.curApp().getBaDeviceId() + 
			"&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.curApp().getDeviceInfo()) + 
			"&addparam=P_APPTYPE:" + UserApp.getAppType() + 
			"&addparam=P_MARKET:" + UserApp.curApp().getAppMarket() +
			"&addparam=P_APPID:" + UserApp.getAppPkgName() +
			"&token="+NetUtil.urlEncode(token);
		dataURL +="&tk="+Long.toString(System.currentTimeMillis());
		String verifyCode = NetUtil.getEncryptKey(dataURL); //服务器端校验码
		dataURL += "&verifyCode=" + verifyCode;
		return UserApp.curApp().genLoginUrl(dataURL);
	}
	public static void callLogin(Activity mainAct, String userName, String password, String token, boolean savePwd, OnCtDataEvent ctDataEvt) {
		CtAutoLoginHelper.stopAutoLogin();
		CtLoginHelper ctLogin = null;
		try {
			ctLogin = ctLoginHelperClass.asSubclass(CtLoginHelper.class).newInstance();
		} catch (Exception e) {
			throw new CtRuntimeException(e);
		}
		// init has to run first, because doCallLogin then overwrites the fields it loaded.
		ctLogin.init(mainAct);
		ctLogin.doCallLogin(mainAct, userName, password, token, savePwd, ctDataEvt);
	}
	public void doCallLogin(Activity mainAct, String userName, String password, String token, boolean savePwd, OnCtDataEvent ctDataEvt) {
		// These run before the request, so whatever they persist stays in place even if the login
		// fails.
		UserApp.curApp().initDefUserProps();
		UserApp.curApp().saveUserInfo();
		this.userName = userName;
		this.token = token;
		try {
			// The password is put in the same encrypted form that init reads from the stored
			// PASSWORD, and any encryption failure becomes a CtRuntimeException.
			this.password = EncryptUtil.getEncPassBody(EncryptUtil.encryptLoginPass(password));
		} catch (Exception e) {
			e.printStackTrace();
			throw new CtRuntimeException("信息加密失败");
		}
		this.savePwd = savePwd;
		setCtDataEvt(ctDataEvt);
		loadingMessage = UserApp.getResString("ba_logging_in", "正在登录...");
		loadData(itemId);
	}
	@Override
	public void parseJsonData(JSONObject json) throws JSONException {
		super.parseJsonData(json);
		parseLoginResult(json);
	}
	protected void parseLoginResult(JSONObject json) {
		Map<String, Object> p;
		p = TypeUtil.CastToMap_SO(dataMap.get("USERINFO"));
		if (p == null) 
			throw new CtRuntimeException(UserApp.getResString("ba_login_get_user_info_failed", "获取用户信息失败"));
		userName = (String)p.get("USERNAME");
		if (userName == null || userName.length() == 0) 
			throw new CtRuntimeException(UserApp.getResString("ba_login_get_user_info_failed", "获取用户信息失败"));
		//记录用户信息
		Map<String, Object> userProps = UserApp.curApp().getUserProps();
		// Server fields go in first, so the PASSWORD, SAVEPWD and LOGIN_TOKEN values set below
		// override any keys of the same name.
		userProps.putAll(p);
		if (savePwd) {
			userProps.put("PASSWORD", password);
			userProps.put("SAVEPWD", "1");
			// An empty token leaves LOGIN_TOKEN as it is.
			if (token != null && token.length() > 0)
				userProps.put("LOGIN_TOKEN", token);		
		} else {
			// When the password is not saved, all three credential props are blanked, so a later
			// auto-login has no credentials from here.
			userProps.put("PASSWORD", "");
			userProps.put("SAVEPWD", "0");
			userProps.put("LOGIN_TOKEN", "");
		}
		UserApp.curApp().setIsLoggedIn(true);
		UserApp.curApp().saveUserInfo();
		//处理登录成功后的更新
		List<Map<String,Object>> cacheUps = TypeUtil.CastToList_SO(dataMap.get("CACHEUPREC")); 
		checkCacheUpdate(cacheUps);
		UserApp.curApp().setSharePrefParamValue("lastUserName", userName);
	}
	/**
	 * For each row, UPTYPE "CV" or "CVT" clears the cache of view id UPITEMID. "TABLE" clears the
	 * sqldb table named by UPTABLE, or by PARAM1 if UPTABLE is empty, and drops it when PARAM2 is
	 * "droptable=YES". A null or empty list returns without touching lastCacheUpId.
	 */
	public static void checkCacheUpdate(List<Map<String,Object>> cacheUps) {
		if (cacheUps == null || cacheUps.size() == 0)
			return;
		int lastUpId = TypeUtil.ObjectToInt(UserApp.curApp().getSharePrefParamValue("lastCacheUpId", "0"));
		int newUpId = 0;
		for (Map<String,Object> dr : cacheUps) {
			int curUpId = TypeUtil.ObjectToInt(dr.get("ID"));
			String upType = TypeUtil.ObjectToString(dr.get("UPTYPE"));
			int upItemId = TypeUtil.ObjectToInt(dr.get("UPITEMID"));
			String upTable = TypeUtil.ObjectToString(dr.get("UPTABLE"));
			String param1 = TypeUtil.ObjectToString(dr.get("PARAM1"));
			String param2 = TypeUtil.ObjectToString(dr.get("PARAM2"));
			// Tracks the highest ID of all rows, whatever their type.
			if (curUpId > newUpId)
				newUpId = curUpId;
			if ("CV".equals(upType)) {
				//清除缓存
				CvDataLoader.removeCacheOfCvId(upItemId);
			} else if ("CVT".equals(upType)) {
				//清除缓存
				CvtDataLoader.removeCacheOfCvtId(upItemId);
			} else if ("TABLE".equals(upType)) {
				String tableName = null;
				if (upTable != null && upTable.length() > 0)
					tableName = upTable;
				else if (param1 != null && param1.length() > 0)
					tableName = param1;
				if (tableName != null && tableName.length() > 0) {
					if ("droptable=YES".equals(param2))
						UserApp.curApp().executeCacheUrl("sqldb://"+tableName+"/clear?droptable=YES");
					else
						UserApp.curApp().executeCacheUrl("sqldb://"+tableName+"/clear");
				}
			}
		}
		// The stored id only moves up. Example: with rows of IDs 5, 9 and 7 and a stored 6, it
		// becomes 9, but with a stored 12 it stays 12.
		if (newUpId > lastUpId)
			UserApp.curApp().setSharePrefParamValue("lastCacheUpId", Integer.toString(newUpId));
	}
	@Override
	public void doCtResultProcess(Object retObj) {
		super.doCtResultProcess(retObj);
		// false marks this as a login the user started, not an auto-login.
		if (!(retObj instanceof Throwable) && !queryCanceled)
			UserApp.curApp().afterUserLogin(false);
	}
}
