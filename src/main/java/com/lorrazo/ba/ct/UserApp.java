/*
 * Serves as the process-wide application object. It holds the user's session properties and
 * cookies, global parameters such as the current city, the server address, a cache helper and a
 * shared SharedPreferences handle, and it offers static helpers that reach the running instance
 * through f_curapp. onCreate sets that instance, discovers AppLibLoader plug-ins by class scan and
 * then runs initApp, which reloads persisted state and calls each loader's onAppInit. Activities
 * are expected to report onActResume, onActPause and onActStop so that pause time drives an
 * automatic re-login, and every lifecycle, URL, network and push event is fanned out to the
 * loaders in the order they were found. doAppExit releases network objects and the cache, and a
 * later onAppStart runs initApp again.
 */
package com.lorrazo.ba.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;
import com.lorrazo.ba.lib_loader.AppLibLoader;
import com.lorrazo.ba.login.CtAutoLoginHelper;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.EncryptUtil;
import com.lorrazo.ba.util.VoiceUtil;
import com.lorrazo.ba.util.helpers.CtLocHelper;

import dalvik.system.DexFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/////////////////////////////////////////////////////////////////////
public class UserApp extends Application {
    public static final String PARAM_NAME_MODIFY_SESSION_DATA="ModifySession_Data";
    public static final String TABLE_CT_COMMON_CACHE="ct_common_cache";
    /**
     * Read from the app_pub_mode string resource in onCreate; isDebugVersion reports false only
     * when this is true and temp_debug_mode is false.
     */
    protected static boolean app_pub_mode = false;
    public static boolean temp_debug_mode = false;
    //一个临时控制正式模式的标记，若设为true则在app_pub_mode=true时仍视为调试版本

    /////////////////////////////////////////////////////////////////////////////
    public static final long CAHCE_EXPIRE_TIME_IMMEDIA = 0;
    /**
     * Cache lifetimes in milliseconds, paired by position with the names in cacheExpNames; for
     * example SHORT is 5 * 60 * 1000 = 300,000.
     */
    public static final long CAHCE_EXPIRE_TIME_MINUTE = 60 * 1000;
    public static final long CAHCE_EXPIRE_TIME_SHORT = 5 * 60 * 1000;
    public static final long CAHCE_EXPIRE_TIME_HALFHOUR = 30 * 60 * 1000;
    public static final long CAHCE_EXPIRE_TIME_HOUR = 60 * 60 * 1000;
    public static final long CAHCE_EXPIRE_TIME_TWOHOURS = 2 * 60 * 60 * 1000;
    public static final long CAHCE_EXPIRE_TIME_HALFDAY = 12 * 60 * 60 * 1000;
    public static final long CAHCE_EXPIRE_TIME_DAY = 24 * 60 * 60 * 1000;
    /**
     * Still computed in int arithmetic: 7 * 24 * 60 * 60 * 1000 = 604,800,000, which is below the
     * int limit of 2,147,483,647.
     */
    public static final long CAHCE_EXPIRE_TIME_WEEK = 7 * 24 * 60 * 60 * 1000;
    /**
     * The 30L forces long arithmetic, because 30 days is 2,592,000,000 ms and would overflow int;
     * YEAR and DECADE rely on the 365L in the same way.
     */
    public static final long CAHCE_EXPIRE_TIME_MONTH = 30L * 24 * 60 * 60 * 1000;
    public static final long CAHCE_EXPIRE_TIME_YEAR = 365L * 24 * 60 * 60 * 1000;
    public static final long CAHCE_EXPIRE_TIME_DECADE = 10 * 365L * 24 * 60 * 60 * 1000;

    /////////////////////////////////////////////////////////////////////////////
    private static  String serverAddrUrl="";
    /**
     * Newline-separated list of server addresses; initServerAddr takes only the first entry as the
     * default, and a saved "serverAddr" preference overrides it.
     */
    public static String serverAddrList="";
    public static String serverSwitchList = "";
    public static String networkType = "cmnet";
    public static int timeoutConnection = 20000;
    public static int timeoutSocket = 90000;
    /**
     * Session cookies keyed by a unique name such as "sessionId", "loginETCookie" or
     * "loginMXCookie"; initApp refills the map from the USER_COOKIES preferences, and
     * setUserCookie writes the whole map back.
     */
    protected Map<String,Object> userCookies = new HashMap<String,Object>();
    public String clientInfo = null;
    /**
     * Set by doAppExit and cleared by onAppStart; while it is true, the next onAppStart runs
     * initApp again to rebuild state.
     */
    protected boolean appExited = false;
    /**
     * Set by onAppStart and cleared by doAppExit; onActResume calls onAppStart when this is false,
     * so the first resumed activity starts the app.
     */
    protected boolean appStarted = false;
    /////////////////////////////////////////////////////////////////////////////

    protected Map<String,Object> userProps = new HashMap<String,Object>();
    /**
     * Runtime key/value store; initGlobalParams seeds the city, location, demo mode and version
     * entries, and any caller may add keys through setGParamValue.
     */
    protected Map<String, Object> globalParams = new HashMap<String, Object>();
    private CacheUtil cacheUtil = null;
    /**
     * Opened lazily by getSharePrefParamValue and setSharePrefParamValue on the "APP_PARAM" file;
     * initApp and doAppExit set it to null, so the next access opens it again.
     */
    private SharedPreferences appParamPrefs;
    public AutoUpdateUtil curUpdater = null; //这个成员专门给外部使用, 本类内部不用.
    //由外部设置的主界面handler

    private Handler mainActHandler = null;

    /**
     * Created in onCreate; every message it receives is passed to each AppLibLoader through
     * doHandleMessage.
     */
    protected Handler theAppHandler = null;

    public Handler getAppHandler() {
        return theAppHandler;
    }

    /**
     * Forwards the message to each loader in discovery order; every loader sees the message,
     * whatever the others do with it.
     */
    protected void doHandleMessage(Message msg) {
        for(AppLibLoader appLib: appLibLoaders)
            appLib.doHandleMessage(msg);
    }

    /////////////////////////////////////////////////////////////////////////////
    //当前app的对象	
    protected static UserApp f_curapp = null;
    public static int userLoginCvId = 710081;
    public static int checkNewVersionCvId = 710091;
    public static int loginParamEncrypt = 0;//是否加密登录信息
    /////////////////////////////////////////////////////////////////////////////

    protected static String appType=null;
    protected static String appName=null;

    /**
     * Fills f_curapp from the context's application context only when it is still unset, and
     * throws a RuntimeException when no instance is known; curApp() passes null, so it succeeds
     * only after onCreate or initApp has stored the instance.
     */
    private static UserApp curApp(Context ctx) {
        if (ctx != null && f_curapp == null)
            f_curapp = (UserApp) ctx.getApplicationContext();
        if (f_curapp == null)
            throw new RuntimeException("cur app context未初始化");
        return f_curapp;
    }

    public static UserApp curApp() {
        return curApp(null);
    }

    public static String DEF_CVURL_HEADER = "ct/utf8cv.nx?isWM=1"; //默认获取cv数据的url
    public static String DEF_WEBURL_HEADER = "ct/cv.nx"; //网页视图中需要Post数据的缺省URL
    public static String DEF_CVTURL_HEADER = "ct/cvt.nx?isWM=1"; //默认获取cvt数据的url
    public static String DEF_CVLOGIN_HEADER = "ct/ctlogin.nx?isWM=1"; //默认登录的url
    public static String DEF_CVLOGOUT_HEADER = "logout.nx?dataType=json"; //默认注销的url
    /////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else, because LogD derives its tag through getAppType, which can
        // reach curApp() and would throw while f_curapp is unset.
        f_curapp = this;
        LogD("app create");
        // A non-empty app_pub_mode resource decides publish mode outright; only when it is missing
        // or empty does isBaSignFused switch publish mode on.
        String s = AppUrlManager.getAndroidResourceString(this, "app_pub_mode");
        if(s!=null && s.length()>0)
            app_pub_mode = Boolean.parseBoolean(s);
        else if(AppUrlManager.isBaSignFused(this))
            app_pub_mode = true;
        // A handler constructed here, in onCreate, attaches to the main thread's looper, so its
        // messages are handled on the UI thread.
        theAppHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                doHandleMessage(msg);
            }
        };
        // The same isBaSignFused check also turns off NetUtil's request logging.
        if(AppUrlManager.isBaSignFused(this))
            NetUtil.netReqLogEnabled = false;
        // Loaders must be found before initApp runs, because initApp ends by calling onAppInit on
        // each of them.
        findAppLibLoaders();
        initApp();
    }

    ///////////////////////////////////////////////////////////////////////

    protected List<AppLibLoader> appLibLoaders = new ArrayList<AppLibLoader>();
    protected void findAppLibLoaders_old() {
        try {
            DexFile df = new DexFile(this.getPackageCodePath());//通过DexFile查找当前的APK中可执行文件
            Enumeration<String> enumeration = df.entries();//获取df中的元素  这里包含了所有可执行的类名 该类名包含了包名+类名的方式
            String loadPack = "com.lorrazo.ba.lib_loader.";
            while (enumeration.hasMoreElements()) {
                String className = enumeration.nextElement();
                if(className.startsWith(loadPack)) {
                    LogD("ba_lib_loader: "+className);
                    AppLibLoader alib = (AppLibLoader)getClassLoader().loadClass(className).newInstance();
                    appLibLoaders.add(alib);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fills appLibLoaders with one instance of each class that MultiDexHelper returns for the
     * lib_loader package prefix and the AppLibLoader type, created through its no-argument
     * constructor.
     */
    protected void findAppLibLoaders() {
        try {
            // An exception from the scan or from any constructor ends the loop, but loaders added
            // before the failure stay in the list.
            List<Class<?>> clsLst = MultiDexHelper.scanClasses(this, "com.lorrazo.ba.lib_loader.", AppLibLoader.class);
            for(Class<?> cls: clsLst) {
                String className = cls.getName();
                LogD("ba_lib_loader: "+className);
                AppLibLoader alib = (AppLibLoader)cls.newInstance();
                appLibLoaders.add(alib);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        LogD("mem low");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        LogD("app term");
        // Ends the app's own state before the framework's termination handling runs.
        doAppExit();
        super.onTerminate();
    }

    /**
     * Time of the last onActPause in milliseconds; 0 means there has been no pause since start or
     * since the last auto re-login check.
     */
    protected long lastAppPauseTime = 0;
    /**
     * Idle time that triggers an automatic re-login in onActResume: 1000 * 60 * 25 = 1,500,000 ms,
     * which is 25 minutes; a value of 0 or less turns the check off.
     */
    public static long autoReloginIdleTime = 1000*60*25;
    /**
     * Time of the last real login; setIsLoggedIn(true) and afterUserLogin set it, while logout,
     * onAppStart and setIsLoggedIn(false) reset it to 0.
     */
    protected long lastRealLoginTime = 0;
    /**
     * Marks the app as started, rebuilds state if an exit happened, clears both timestamps, so
     * that isReallyLoggedIn is false until the next real login, and then notifies each loader.
     */
    public void onAppStart() {
        LogD("app on start...");
        appStarted = true;
        if(appExited)
            initApp();
        appExited = false;
        lastAppPauseTime = 0;
        lastRealLoginTime = 0;
        // Clears the extra database name used by CacheDBHelper on every start.
        CacheDBHelper.DATABASE_EXTRANAME = "";
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onAppStart();
    }

    /**
     * Reloads all runtime state; it runs from onCreate and again from onAppStart after doAppExit,
     * so each step overwrites instead of appending to earlier values.
     */
    public void initApp() {
        LogD("app init...");
        f_curapp = this;
        NetUtil.resetNetLogs();
        this.checkNetworkType();
        BaJni.appContext = this;
        // Dropping the cached preferences handle makes initServerAddr and initGlobalParams read
        // APP_PARAM afresh.
        appParamPrefs = null;
        this.initServerAddr();
        // Defaults must come first: loadUserInfo reads only the keys already present in userProps.
        this.initDefUserProps();
        this.loadUserInfo();
        SharedPreferences prefs = this.getSharedPreferences("USER_COOKIES",MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        Map<String,Object> rMap = (Map<String,Object>)prefs.getAll();
        // Cookies are replaced in full by the saved USER_COOKIES contents, so entries that were
        // only held in memory are discarded.
        this.userCookies.clear();
        this.userCookies.putAll(rMap);
        this.initGlobalParams();
        //注册常用URL解析器
        AppUrlManager.registerParser(new CtUrlDataLoader.CtNetOperationUrlParser());
        AppUrlManager.registerParser(new CvDataLoader.CvDataOperationUrlParser());
        AppUrlManager.registerParser(new CvtDataLoader.CvtDataOperationUrlParser());
        AppUrlManager.registerParser(new AutoUpdateUtil.AutoUpdateUrlParser());
        // Loaders are told last, so they see the restored user, cookies, global parameters and URL
        // parsers.
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onAppInit();
    }

    /**
     * Takes the first line of serverAddrList as the default and lets a non-empty saved
     * "serverAddr" value replace it.
     */
    protected void initServerAddr() {
        String[] addrUrls;
        // An empty list splits into one empty string, so the default address becomes "" rather
        // than staying at its old value.
        addrUrls = serverAddrList.split("\n");
        if (addrUrls.length > 0) {
            serverAddrUrl = addrUrls[0];
        }
        // Calls curApp(), which works here because initApp has already stored the instance in
        // f_curapp.
        String v = curApp().getSharePrefParamValue("serverAddr", "");
        if(v!=null && v.length()>0)
            serverAddrUrl = v;
    }

    /////////////////////////////////////////////////////////////////////////////


    public void initDefUserProps() {
        // The keys put here define the full set that saveUserInfo writes and loadUserInfo reads; a
        // key added here is persisted with no other change needed.
        userProps.clear();
        userProps.put("USERID", 0);
        userProps.put("USERNAME", "guest");
        userProps.put("REALNAME", this.getResString("ba_userapp_guest_realname", "游客"));
        userProps.put("PHONENUM","");
        userProps.put("PASSWORD", "");
        userProps.put("SAVEPWD", "0");
        userProps.put("LOGGEDIN", "0");
        userProps.put("ROLENAMES", "");
        userProps.put("ORGID", 1);
        userProps.put("DEPTID", 1);
        userProps.put("ORGNAME", "");
        userProps.put("DEPTNAME", "");
        userProps.put("USEREMAIL", "");
        userProps.put("DEPTFULLNAME", "");
        //用户登录后的网页mxcookie属性
        userProps.put("MXCOOKIE", "");
        //用户token信息
        userProps.put("LOGIN_TOKEN", "");
    }

    /**
     * Restores the saved user only when a user name was stored and SAVEPWD was saved as "1";
     * otherwise the guest defaults stay in place.
     */
    public void loadUserInfo() {
        SharedPreferences prefs = this.getSharedPreferences("USER_INFO",MODE_PRIVATE);
        String usrName = prefs.getString("USERNAME", null);
        if (usrName == null || usrName.length() == 0)
            return;
        Map<String,String> rMap = new HashMap<String,String>();
        // Every restored value is a String (missing keys become ""), so after loading USERID is a
        // string, which getUserId turns into an int through TypeUtil.ObjectToInt.
        for (String key : userProps.keySet())
            rMap.put(key, prefs.getString(key,""));
        // The check runs on the loaded copy before merging, so nothing is applied unless SAVEPWD
        // was saved as "1".
        if (!"1".equals(rMap.get("SAVEPWD")))
            return;
        userProps.putAll(rMap);
    }

    /**
     * Writes every user property as a string, with null stored as "", and commits synchronously.
     */
    public void saveUserInfo() {
        SharedPreferences prefs = this.getSharedPreferences("USER_INFO",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : userProps.keySet()) {
            String v = TypeUtil.ObjectToString(userProps.get(key));
            if (v == null)
                v = "";
            editor.putString(key, v);
        }
        editor.commit();
    }

    /**
     * Persists the whole cookie map, not just the changed entry; null values become "", which
     * getUserCookie later treats as absent.
     */
    public void saveUserCookies() {
        SharedPreferences prefs = this.getSharedPreferences("USER_COOKIES",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : userCookies.keySet()) {
            String v = TypeUtil.ObjectToString(userCookies.get(key));
            if (v == null)
                v = "";
            editor.putString(key, v);
        }
        editor.commit();
    }

    /**
     * Both "1" and "2" count as logged in, but the guest names and an empty name always count as
     * logged out.
     */
    public boolean isLoggedIn() {
        if (!"1".equals(userProps.get("LOGGEDIN")) && !"2".equals(userProps.get("LOGGEDIN")))
            return false;
        String usrName = this.getUserName();
        if ("guest".equals(usrName) || "wae".equals(usrName) || "".equals(usrName))
            return false;
        return true;
    }

    /**
     * Besides the flag, it sets the real-login time that isReallyLoggedIn and the auto re-login in
     * onActResume depend on.
     */
    public void setIsLoggedIn(boolean isLoggedIn) {
        if (isLoggedIn){
            userProps.put("LOGGEDIN", "1");
            lastRealLoginTime = System.currentTimeMillis();
        }
        else{
            userProps.put("LOGGEDIN", "0");
            lastRealLoginTime = 0;
        }
    }
    //同isLoggedIn，但还要求上次登录是一次真实登录，且距今未超过两倍的自动重登空闲时间
    public boolean isReallyLoggedIn() {
        // Unlike isLoggedIn, a LOGGEDIN value of "2" fails here, and so does a session with no
        // real-login time recorded since start or logout.
        if (!isLoggedIn()) return false;
        if (!"1".equals(userProps.get("LOGGEDIN"))) return false;
        if(lastRealLoginTime==0) return false;
        long tm = System.currentTimeMillis();
        // The shift doubles the idle time: with the default 1,500,000 ms, a login older than
        // 3,000,000 ms (50 minutes) no longer counts.
        if(tm - lastRealLoginTime >= (autoReloginIdleTime<<1))
            return false;
        return true;
    }

    public String getUserName() {
        return getUserPropValue("USERNAME");
    }
    public String getUserRealName() {
        return getUserPropValue("REALNAME");
    }
    public String getUserPhoneNum(){
        String phoneNum = getUserPropValue("PHONENUM");
        if(phoneNum == null) return "";
        return phoneNum;
    }
    /**
     * USERID may hold the default Integer or a restored String, so the value goes through string
     * conversion and then TypeUtil.ObjectToInt.
     */
    public int getUserId() {
        return TypeUtil.ObjectToInt(getUserPropValue("USERID"));
    }
    /**
     * Builds an identifier that differs per server; for user 42 it is "BA_USERID|" plus the
     * normalised server URL plus "|42".
     */
    public String getUserUniIdStr() {
        return "BA_USERID|"+getServerUrl()+"|"+Integer.toString(getUserId());
    }
    public String getUserPropValue(String key) {
        return TypeUtil.ObjectToString(userProps.get(key));
    }

    public Map<String,Object> getUserProps() {
        return userProps;
    }

    /////////////////////////////////////////////////////////////////////////////
    protected void initGlobalParams() {
        // Rebuilds the map from scratch: the city fields come from the CITY_INFO preferences with
        // built-in defaults, and switchToCity writes those same preference keys.
        globalParams.clear();
        SharedPreferences prefs = this.getSharedPreferences("CITY_INFO", MODE_PRIVATE);
        String curCityName = prefs.getString(
                "cur_city", "珠海");
        globalParams.put("CUR_CITYNAME", curCityName);
        String curCityCode = prefs.getString(
                "cur_code", "0756");
        globalParams.put("CUR_CITYCODE", curCityCode);
        String curShortName = prefs.getString(
                "cur_shortname", "粤");
        globalParams.put("CUR_SHORTNAME", curShortName);
        String curProviceName = prefs.getString(
                "cur_provicename", "广东");
        globalParams.put("CUR_PROVICENAME", curProviceName);
        String curProviceCode = prefs.getString(
                "cur_provicecode", "gd");
        globalParams.put("CUR_PROVICECODE", curProviceCode);
        String geoInfo = prefs.getString("cur_cityGeoInfo",
                "113422912,22256626,10");
        globalParams.put("CUR_CITYGEOINFO", geoInfo);
        // The location city and demo mode are read from APP_PARAM, unlike the other city fields;
        // setCurLocationCity writes to the same key.
        String locationCity = getSharePrefParamValue("CUR_LOCATIONCITY","");
        globalParams.put("CUR_LOCATIONCITY", locationCity);
        globalParams.put("LAST_MAPVIEWINFO", "");
        String demoMode = getSharePrefParamValue("DEMO_MODE", "0");
        globalParams.put("DEMO_MODE", demoMode);
        // Calls a static method that can reach curApp(), which initApp has already set.
        String appVer = getAppSysVer();
        globalParams.put("APP_VER", appVer);
    }

    public String getCurProviceName() {
        return getGParamValue("CUR_PROVICENAME");
    }

    public void setCurProviceName(String provName) {
        setGParamValue("CUR_PROVICENAME", provName);
    }


    public String getCurShortName() {
        return getGParamValue("CUR_SHORTNAME");
    }

    public void setCurShortName(String shortName) {
        setGParamValue("CUR_SHORTNAME", shortName);
    }

    public String getCurCityName() {
        return getGParamValue("CUR_CITYNAME");
    }

    public void setCurCityName(String cityName) {
        setGParamValue("CUR_CITYNAME", cityName);
    }

    public String getCurCityCode() {
        return getGParamValue("CUR_CITYCODE");
    }
    public void setCurCityCode(String cityCode) {
        setGParamValue("CUR_CITYCODE", cityCode);
    }

    public String getCurCityProperty(String propName){
        return getGParamValue(propName);
    }

    public void setCurCityProperty(String propName, String proValue){
        setGParamValue(propName, proValue);
    }

    public String getCurCityGeoInfo() {
        return getGParamValue("CUR_CITYGEOINFO");
    }
    public void setCurCityGeoInfo(String geoInfo) {
        setGParamValue("CUR_CITYGEOINFO", geoInfo);
    }
    
    public String getCurLocationCity(){
    	return getGParamValue("CUR_LOCATIONCITY");
    }

    /**
     * Null is stored as ""; the map and APP_PARAM are written only when the value differs from the
     * current one, which avoids a preference commit on every location update.
     */
    public void setCurLocationCity(String cityName) {
    	if(cityName==null) cityName = "";
    	if(!cityName.equals(getCurLocationCity())) {
        	setGParamValue("CUR_LOCATIONCITY", cityName);
        	setSharePrefParamValue("CUR_LOCATIONCITY",cityName);
    	}    		
    }

    /**
     * An empty value, which is the initial value set by initGlobalParams, is reported as null, so
     * callers can test for null alone.
     */
    public String getLastMapViewInfo() {
        String info = getGParamValue("LAST_MAPVIEWINFO");
        if(info!=null && info.length()==0) info=null;
        return info;
    }
    public void setLastMapViewInfo(String lastMapViewInfo) {
        setGParamValue("LAST_MAPVIEWINFO", lastMapViewInfo);
    }
    public String getGParamValue(String key) {
        return TypeUtil.ObjectToString(globalParams.get(key));
    }
    /**
     * The default applies only when the map returns null for the key; a stored value is converted
     * to a string even when it is empty.
     */
    public String getGParamValueDef(String key, String def) {
        Object v = globalParams.get(key);
        if(v==null) return def;
        return TypeUtil.ObjectToString(v);
    }
    public Object getGParamObject(String key) {
        return globalParams.get(key);
    }
    public void removeGParam(String key) {
        globalParams.remove(key);
    }
    public void setGParamValue(String key, Object value) {
        globalParams.put(key, value);
    }
    public Map<String,Object> getGParamMap() {
        return globalParams;
    }
    /////////////////////////////////////////////////////////////////////////////
    public void checkNetworkType()  {
        // Any failure, including an Error, leaves the static networkType as "" rather than
        // propagating.
        try {
            UserApp.networkType = NetUtil.checkNetworkType(this);
        } catch (Throwable e) {
            UserApp.networkType = "";
        }
    }

    /**
     * Works before the app exists: with no instance yet it reports false.
     */
    public static boolean isAppStarted() {
        if(f_curapp==null) return false;
        return f_curapp.appStarted;
    }

    /**
     * With no instance yet it reports true, so callers treat an app that never started as exited.
     */
    public static boolean isAppExited() {
        if(f_curapp==null) return true;
        return f_curapp.appExited;
    }

    /**
     * Loaders hear about the exit before network objects and the cache are released, so they can
     * still use both; the cache is closed and dropped, and the next getCacheUtil call creates a
     * new one.
     */
    public void doAppExit() {
        LogD("app exit..");
        appExited = true;
        appStarted = false;
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onAppExit();
        NetUtil.releaseNetObjs();
        if (cacheUtil != null) {
            try {
                cacheUtil.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            cacheUtil = null;
        }
        // Forces the next preference access to open APP_PARAM again.
        appParamPrefs = null;
    }
    /////////////////////////////////////////////////////////////////////////////
    protected static void LogE(String message) {
        // Both log helpers tag entries with getAppType, which needs a live instance once appType
        // is unresolved.
        Log.e(UserApp.getAppType(), message);
    }
    public static void LogD(String message) {
        Log.d(UserApp.getAppType(), message);
    }


    /////////////////////////////////////////////////////////////////////////////
    public static String getOriginalServerAddr() {
        return serverAddrUrl;
    }
    //设置当前登录打开的服务器（注意：使用本方法设置以后会保存设定值）
    public static void setServerAddr(String serverAddrUrl) {
        // Persists the address as well, so initServerAddr picks it up on the next initApp instead
        // of using the list default.
        curApp().setServerAddrEx(serverAddrUrl);
    }
    public void setServerAddrEx(String serverAddrUrl) {
    	UserApp.serverAddrUrl = serverAddrUrl;
        curApp().setSharePrefParamValue("serverAddr", UserApp.serverAddrUrl);
    }
    public static String getServerUrl() {
        return curApp().getServerUrlEx();
    }

    //获得综合业务平台在当前行业应用服务平台的入口cv地址。
    public static String getBaComBusinessServerUrl() {
        // Appends the fixed cv request to the normalised server URL, which already ends in "/".
        return getServerUrl()+"ct/utf8cv.nx?cvId=710001&dataType=json";
    }
    public static String getBaServerUrl() {
        return curApp().getBaServerUrlEx();
    }
    public static String getBaServerUrl_ne() {
        return curApp().getBaServerUrlEx_ne();
    }
    //补全协议头与结尾的"/"
    public String getServerUrlEx() {
        String url = serverAddrUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.contains("://"))
            url = "http://" + url;
        if (!url.endsWith("/"))
            return url + "/";
        return url;
    }
    public String getBaServerUrlEx() {
        return getServerUrl();
    }
    //去掉结尾"/"的服务器地址
    public String getBaServerUrlEx_ne() {
        String url = getBaServerUrlEx();
        return url.substring(0, url.length() - 1);
    }
    public static String getBaServerCvUrl() {
        return getBaServerUrl()+DEF_CVURL_HEADER;
    }
    public static String getBaServerWebCvUrl() {
        return getBaServerUrl()+DEF_WEBURL_HEADER;
    }
    public static String getBaServerCvtUrl() {
        return getBaServerUrl()+DEF_CVTURL_HEADER;
    }

    //通过BaServerUrl获得ba服务器域名, 用于发送请求时设置cookie中的domain参数
    public static String getBaServerUrlDomain() {
        String serverUrl = getBaServerUrl();
        int i = serverUrl.indexOf("://");
        if(i>=0) serverUrl = serverUrl.substring(i+3);
        i = serverUrl.indexOf("/");
        if(i>0) serverUrl = serverUrl.substring(0, i);
        i = serverUrl.indexOf(":");       
        if(i>0) serverUrl = serverUrl.substring(0, i);
        return serverUrl;
    }
    
    /**
     * Only "CV" and "CVT" are recognised; any other type gives null, and a null type throws
     * NullPointerException from equals.
     */
    public static String getSystemUrl(String type) {
        if (type.equals("CV"))
            return getBaServerCvUrl();
        if (type.equals("CVT"))
            return getBaServerCvtUrl();
        return null;
    }
    public static String getResString(String key) {
        return getResString(key, null);
    }
    public static String getResString(String key, String defVal) {
        return curApp().getResStringEx(key,defVal);
    }
    public static String getResString(int resID) {
        return curApp().getResources().getString(resID);
    }
    /**
     * The pattern comes from resources or the fallback, so a key with no resource and no default
     * formats the key text itself.
     */
    public static String getResStringFmt(String key, String defVal, Object...args) {
        String v = getResString(key, defVal);
        return String.format(v, args);
    }
    public String getBaReqCookie()
{
    return this.getBaReqCookieEx(null);
}
    //获得请求的cookie字符串，uniCookieName-当前系统中唯一标识某次对话的cookie标识名，如果该值为空,则返回所有类型的cookie
    public String getBaReqCookieEx(String uniCookieName)
    {
        // A null or empty name includes every known cookie; with ET value "a" and sessionId "b"
        // the result is "ET=a; JSESSIONID=b;domain=host;path=/;httponly".
        String s="";
        if(uniCookieName==null || uniCookieName.length()==0 || "loginETCookie".equals(uniCookieName))
            if(getUserCookie("loginETCookie")!=null)
                s = "ET="+getUserCookie("loginETCookie");
        if(uniCookieName==null || uniCookieName.length()==0 || "loginMXCookie".equals(uniCookieName))
            if(getUserCookie("loginMXCookie")!=null){
                if(s.length()>0) s += "; ";
                s += "MX="+getUserCookie("loginMXCookie");
            }
        if(uniCookieName==null || uniCookieName.length()==0 || "sessionId".equals(uniCookieName))
            if(getUserCookie("sessionId")!=null){
                if(s.length()>0) s += "; ";                
                s += "JSESSIONID="+getUserCookie("sessionId");
            }
        // Domain, path and httponly attributes are appended only when at least one cookie was
        // found, so a user with no cookies gets "".
        if(s.length()>0)
            s+=";domain="+UserApp.getBaServerUrlDomain()+";path=/;httponly";
        return s;
    }

    /**
     * Looks the key up as a string resource name in the app package; when none exists, it uses
     * defVal if given, otherwise the built-in text for a few common button and message keys,
     * otherwise the key itself.
     */
    public String getResStringEx(String key, String defVal) {
        if (key == null)
            return null;
        // getIdentifier returns 0 when no string resource has this name, which sends the lookup to
        // the fallbacks.
        int i = this.getResources().getIdentifier(key, "string",
                this.getPackageName());
        if (i > 0) {
            String resV = this.getResources().getString(i);
            if (resV != null) return resV;
        }
        if (defVal == null) {
            if("ba_btn_ok".equals(key)) return "确定";
            else if("ba_btn_cancel".equals(key)) return "取消";
            else if("ba_btn_yes".equals(key)) return "是";
            else if("ba_btn_no".equals(key)) return "否";
            else if("ba_btn_retry".equals(key)) return "重试";
            else if("ba_btn_login".equals(key)) return "登录";
            else if("ba_msg_loading".equals(key)) return "正在加载...";
            else if("ba_btn_delete".equals(key)) return "删除";
            else if("ba_msg_tip".equals(key)) return "提示";
            else if("ba_msg_warning".equals(key)) return "警告";
            else if("ba_msg_error".equals(key)) return "错误";
            else if("ba_msg_aborted".equals(key)) return "操作被中止";
            else if("ba_msg_error_msg".equals(key)) return "错误: %s";
            else return key;
        }
        return defVal;
    }

    ///////////////////////////////////////////////////////////////////////////
    public static void alert(String message) {
        showToastEx(null, message, false);
    }

    public static void showToast(String message) {
        showToastEx(null, message, false);
    }

    public static void showToastLong(String message) {
        showToastEx(null, message, true);
    }

    public static void logAndShowToast(Context ctx,String message) {
        LogD(message);
        showToastEx(ctx, message, false);
    }
    public static void showToast(Context ctx,String message) {
    	showToastEx(ctx, message, false);
    }

    public static void showToastLong(Context ctx,String message) {
    	showToastEx(ctx, message, true);
    }

    /**
     * Falls back to the application context when none is given or when the activity is finishing,
     * because a finishing activity's context is a poor host for new UI.
     */
    public static void showToastEx(Context ctx,String message, boolean longTm) {
        if(ctx!=null && ctx instanceof Activity && ((Activity)ctx).isFinishing())
            ctx = null;
        if(ctx==null)
            ctx = curApp(null);
        if(ctx==null) return;
        Toast.makeText(ctx,message,longTm?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }

    ///////////////////////////////////////////////////////////////////////////
    public static void showMessage(Context ctx, String title, String message) {
        showMessageEx(ctx, title, message, false);
    }

    /**
     * Requires an Activity context, since createAlertDlgBuilder throws CtRuntimeException
     * otherwise; the dialog is shown through showDialogEx, which skips finishing activities.
     */
    public static void showMessageEx(final Context ctx, String title, String message, final boolean ctxFinishWhenClose) {
        AlertDialog.Builder builder = createAlertDlgBuilder(ctx);
        if (title != null && title.length() > 0)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getResString("ba_btn_ok"),
                new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        hideDialog(dialog);
                        // Closes the calling activity after dismissal only when asked and only
                        // when the context really is an Activity.
                        if (ctxFinishWhenClose && ctx instanceof Activity)
                            ((Activity) ctx).finish();
                    }
                });
        AlertDialog backDialog = builder.create();
        curApp().showDialogEx(backDialog);
    }

    ///////////////////////////////////////////////////////////////////////////
    public String getUrlData(String urlStr) {
        return getUrlData(urlStr, null);
    }

    public String getUrlData(String urlStr, Map<String, Object> params) {
        return NetUtil.getUrlData(urlStr, params, this);
    }

    ///////////////////////////////////////////////////////////////////////////
    public JSONObject getUrlJsonData(String urlStr, Map<String, Object> params, long tm) {
        return NetUtil.getUrlJsonData(urlStr, params, this, tm);
    }

    /////////////////////////////////////////////////////////////////////////////
    public JSONObject getCvtList(int cvtId, String addParam) {
        // Normalises the extra parameters into "" or a leading "&"; "x=1" becomes "&x=1", so the
        // URL ends "...cvt.nx?isWM=1&cvtid=5&x=1".
        if (addParam == null)
            addParam = "";
        else if (addParam.length() > 0 && !addParam.startsWith("&"))
            addParam = "&" + addParam;
        String urlStr = this.getSystemUrl("CVT") + "&cvtid="
                + Integer.toString(cvtId) + addParam;
        // Passes 60,000 ms as the cache time to getUrlJsonData.
        long cachTm = CAHCE_EXPIRE_TIME_MINUTE;
        return this.getUrlJsonData(urlStr, null, cachTm);
    }

    /////////////////////////////////////////////////////////////////////////////
    public JSONObject getCvData(int cvId, String addParam) {
        // Same parameter handling as getCvtList, but the id is sent as "cvId" on the cv URL, for
        // example "...utf8cv.nx?isWM=1&cvId=5&x=1".
        if (addParam == null)
            addParam = "";
        else if (addParam.length() > 0 && !addParam.startsWith("&"))
            addParam = "&" + addParam;
        String urlStr = this.getSystemUrl("CV") + "&cvId=" + Integer.toString(cvId)
                + addParam;
        long cachTm = CAHCE_EXPIRE_TIME_MINUTE;
        return this.getUrlJsonData(urlStr, null, cachTm);
    }

    /**
     * Creates the CacheUtil lazily under a lock on the app object, checking again inside the lock
     * so that two threads do not each build one.
     */
    public CacheUtil getCacheUtil() {
        if (cacheUtil == null) {
            synchronized (this) {
                if (cacheUtil ==null) {
                    cacheUtil = new CacheUtil(this);
                }
            }
        }
        return cacheUtil;
    }

    public Object executeCacheUrl(String urlStr, Map<String, Object> params) {
        return getCacheUtil().executeCacheUrl(urlStr, params);
    }

    public Object executeCacheUrl(String urlStr) {
        return getCacheUtil().executeCacheUrl(urlStr);
    }

    public boolean isCacheTableInited(String tblName) {
        return getCacheUtil().isTableInited(tblName);
    }

    public void putToCache(String tblName, String itemCat, String cacheKey,
                           Object value, long timeout) {
        getCacheUtil().putToCache(tblName, itemCat, cacheKey, value, timeout);
    }

    public Object getFromCache(String tblName, String cacheKey) {
        return getCacheUtil().getFromCache(tblName, cacheKey);
    }

    public void removeFromCache(String tblName, String itemCat, String cacheKey) {
        getCacheUtil().removeFromCache(tblName, itemCat, cacheKey);
    }

    public boolean isCacheExists(String tblName, String cacheKey) {
        return getCacheUtil().isCacheExists(tblName, cacheKey);
    }

    public Object getCommonCache(String cacheKey) {
        return getFromCache(TABLE_CT_COMMON_CACHE, cacheKey);
    }

    public void putCommonCache(String cacheKey, Object value) {
        // Common entries go into the ct_common_cache table with no category and a timeout of 0.
        putToCache(TABLE_CT_COMMON_CACHE,null, cacheKey, value, 0);
    }

    public void disableCache(long tm) {
        getCacheUtil().disableCache(tm);
    }


    public void enableCache() {
        getCacheUtil().enableCache();
    }

    public boolean isCacheDisabled() {
        return getCacheUtil().isCacheDisabled();
    }

    /**
     * Produces a key for caching web content: it expands any "${" placeholders, returns URLs
     * without query syntax unchanged, prefers an explicit cacheKey parameter, and otherwise sets
     * the hash and verifyCode parameters to null.
     */
    public static String getWebUrlCacheKey(String s) {
        if (s.contains("${"))
            s = CtActEnvHelper.checkSpecValueEx(curApp(), s, null, null, true);
        // A URL with neither "?" nor "&" has no parameters to inspect, so it serves as its own
        // key.
        if (!s.contains("?") && !s.contains("&"))
            return s;
        String cacheKey = NetUtil.getUrlParamValue(s, "cacheKey");
        if (cacheKey != null && cacheKey.length() != 0)
            return cacheKey;
        s = NetUtil.setUrlParamValue(s, "hash", null);
        s = NetUtil.setUrlParamValue(s, "verifyCode", null);
        return s;
    }

    /**
     * Counters live in APP_PARAM as strings; for key "news" the entry
     * "APP_SETTINGS.DATA_UPDATE_COUNTER.news" goes from "0" to "1" on the first call.
     */
    public void incDataUpdateCount(String key) {
        if (key.contains("${"))
            key = CtActEnvHelper.checkSpecValueEx(curApp(), key, null, null, true);
        // Placeholders are expanded first, so a key with "${...}" counts under its resolved name,
        // matching getDataUpdateCount.
        int upCount = TypeUtil.ObjectToInt(getSharePrefParamValue("APP_SETTINGS.DATA_UPDATE_COUNTER." + key, "0"));
        upCount++;
        setSharePrefParamValue("APP_SETTINGS.DATA_UPDATE_COUNTER." + key, Integer.toString(upCount));
    }

    public int getDataUpdateCount(String key) {
        if (key.contains("${"))
            key = CtActEnvHelper.checkSpecValueEx(curApp(), key, null, null, true);
        return TypeUtil.ObjectToInt(getSharePrefParamValue("APP_SETTINGS.DATA_UPDATE_COUNTER." + key, "0"));
    }

    public boolean sendSms(String phoneNum, String sms) {
        return false;
    }

    /**
     * A null message also counts as a cancellation, as do CtRuntimeCancelException and
     * InterruptedException.
     */
    public static boolean isTaskCancelMessage(Object msgo) {
        if (msgo == null)
            return true;
        if (msgo instanceof CtRuntimeCancelException
                || msgo instanceof InterruptedException)
            return true;
        return false;

    }

    /**
     * Opens the APP_PARAM preferences once and keeps the handle until initApp or doAppExit clears
     * it.
     */
    public String getSharePrefParamValue(String key, String defV) {
        if (appParamPrefs == null)
            appParamPrefs = this.getSharedPreferences("APP_PARAM", MODE_PRIVATE);
        return appParamPrefs.getString(key, defV);
    }

    public void setSharePrefParamValue(String key, String v) {
        if (appParamPrefs == null)
            appParamPrefs = this.getSharedPreferences("APP_PARAM", MODE_PRIVATE);
        // commit writes synchronously on the calling thread before returning.
        appParamPrefs.edit().putString(key, v).commit();
    }

    /////////////////////////////////////////////////////////////////////////////
    public static void startActivityForResult(Context ctx, Class<?> activityClass,
                                              boolean hideCurActivity, Bundle ex) {
        // The context is cast to Activity to start for a result, with request code 0, so a
        // non-Activity context throws ClassCastException.
        Intent intent = new Intent(ctx, activityClass);
        if (ex != null)
            intent.putExtras(ex);
        ((Activity) ctx).startActivityForResult(intent, 0);
        // Finishing the caller after starting the new activity also casts, so a non-Activity
        // context fails here when hideCurActivity is true.
        if (hideCurActivity)
            ((Activity) ctx).finish();
    }

    public static void startActivity(Context ctx, Class<?> activityClass,
                                     boolean hideCurActivity, Bundle ex) {
        Intent intent = new Intent(ctx, activityClass);
        if (ex != null)
            intent.putExtras(ex);
        ctx.startActivity(intent);
        if (hideCurActivity)
            ((Activity) ctx).finish();
    }

    /**
     * Index-aligned with cacheExpNames: twelve entries each, so position i in one array names the
     * duration at position i in the other.
     */
    public final static long[] cacheExpTms = new long[]{CAHCE_EXPIRE_TIME_IMMEDIA, CAHCE_EXPIRE_TIME_MINUTE, CAHCE_EXPIRE_TIME_SHORT, CAHCE_EXPIRE_TIME_HALFHOUR,
            CAHCE_EXPIRE_TIME_HOUR, CAHCE_EXPIRE_TIME_TWOHOURS, CAHCE_EXPIRE_TIME_HALFDAY, CAHCE_EXPIRE_TIME_DAY,
            CAHCE_EXPIRE_TIME_WEEK, CAHCE_EXPIRE_TIME_MONTH, CAHCE_EXPIRE_TIME_YEAR, CAHCE_EXPIRE_TIME_DECADE};
    public final static String[] cacheExpNames = new String[]{"IMMEDIA", "MINUTE", "SHORT", "HALFHOUR",
            "HOUR", "TWOHOURS", "HALFDAY", "DAY",
            "WEEK", "MONTH", "YEAR", "DECADE"};

    /**
     * Matches a name case-insensitively, so "hour" gives 3,600,000; a name with no match, such as
     * "120000", is handed to TypeUtil.ObjectToLong.
     */
    public static long getCacheExpireTm(String name) {
        for (int i = 0; i < cacheExpNames.length; i++)
            if (cacheExpNames[i].equalsIgnoreCase(name))
                return cacheExpTms[i];
        return TypeUtil.ObjectToLong(name);
    }

    /////////////////////////////////////////////////////////////////////////////
    public static String theAppMarketName = "netted_dev";
    public static String lastActName = "";
    /**
     * Starts the app on the first resume, records the top-level activity name, notifies the
     * loaders, and may start an automatic re-login.
     */
    public void onActResume(Activity act)
    {
        if(!this.appStarted) onAppStart();
        // Only activities with no parent are recorded, so embedded child activities do not
        // overwrite lastActName.
        if(act!=null && act.getParent()==null)
            lastActName = act.getClass().getName();
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onActResume(act);
        long tm = 0;
        // Short-circuiting means tm is assigned only when re-login is enabled, the login is real
        // and a pause was recorded; the idle gap must exceed 1,500,000 ms by default.
        if(UserApp.autoReloginIdleTime>0 && this.isReallyLoggedIn()
                && lastAppPauseTime>0
                && (tm=System.currentTimeMillis()) - lastAppPauseTime > UserApp.autoReloginIdleTime) {
            // Moving the pause mark to now keeps a quick second resume from starting another
            // re-login; the callback ignores every outcome.
            lastAppPauseTime = tm;
            CtAutoLoginHelper.callAutoLogin(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader dataLoader) { }
                @Override
                public void onDataError(String error) { }
                @Override
                public void onDataCanceled() { }
                @Override
                public void afterFetchData() { }
            });
        }
    }

    public void onActPause(Activity act)
    {
        // Each pause records its time, which the next onActResume compares against
        // autoReloginIdleTime.
        lastAppPauseTime = System.currentTimeMillis();
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onActPause(act);
    }
    public void onActStop(Activity act)
    {
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onActStop(act);
        // After the loaders are notified, image downloads started for this activity are cancelled.
        CtWebImageLoader.autoCancelImageTasksOfContext(act);
    }

    public void onAppEvent(Context ctx, String eventName, String eventData, int eventType)
    {
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onAppEvent(ctx, eventName, eventData, eventType);
    }

    public void onAppError(String error)
    {
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onAppError(error);
    }

    /**
     * Turns the stack trace into text, appends the last activity name, user id and device id, and
     * reports it through onAppError.
     */
    public void onAppException(Throwable t)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(baos));
        String err = new String(baos.toByteArray());
        // If building the extra details fails, the error is still reported with the stack trace
        // alone.
        try {
            err += "\n"+lastActName+":"+Integer.toString(curApp().getUserId())+"@"+curApp().getBaDeviceId();
        }
        catch(Throwable tt) {}
        onAppError(err);
    }

    /////////////////////////////////////////////////////////////////////////
    public String getBaDeviceId() {
        // The id is computed once and saved as "DEVICEID" in APP_PARAM, so later calls and later
        // launches return the same value.
        String res = this.getSharePrefParamValue("DEVICEID", null);
        if (res == null || res.length() <= 0) {
            try {
                // Any failure getting the telephony id, such as a missing permission, is caught by
                // the outer block and leads to the random fallback.
                TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                res = tm.getDeviceId();
                // 拼接系统的ANDROID_ID
                try {
                    String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // When ANDROID_ID cannot be read, the raw telephony id is used without the
                    // prefix and suffix.
                    res = "andrntba_"+res+"_aid_"+androidId+"_YOUR_ID_SUFFIX";
                }
                catch(Exception ee) { }
                if (res != null && res.length() > 0) {
                    //使用密钥加密
                    String encBa = EncryptUtil.encryptWithKey(res, "YOUR_DEVICE_ID_KEY");
                    // The key-encrypted id is hashed, 27 characters from positions 3 to 29 are
                    // wrapped in fixed text, and that text is hashed again.
                    String baMd5 = EncryptUtil.getMd5(EncryptUtil.hexStringToByte(encBa));
                    String tmpS = "YOUR_SALT_PREFIX_"+baMd5.substring(3, 30)+"_YOUR_SALT_SUFFIX";
                    String finalMd5 = EncryptUtil.getMd5(tmpS.getBytes());
                    // Characters 5 to 28 of the second digest give a 24-character id.
                    res = finalMd5.substring(5, 29);
                    UserApp.LogD("NbaDevId:" + res);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // When no id could be derived, a 32-character random string is used instead, and it is
            // saved like a derived one.
            if(res == null || res.length() == 0) {
                UserApp.LogD("NbaDevId:random");
                res = EncryptUtil.getRandomString(32);
            }
            this.setSharePrefParamValue("DEVICEID", res);
        }
        return res;
    }

    public String getDeviceType() {
        return "Android_Phone";
    }

    public String getDeviceInfo() {
        try {
            return Build.MODEL+","+Build.VERSION.SDK+","+Build.VERSION.RELEASE;
        }
        catch(Throwable e){
            return "Unknown";
        }
    }

    public String getAppMarket()
    {
        return theAppMarketName;
    }

    /**
     * Returns null when not logged in; otherwise it returns the MD5 of the device id joined by "|"
     * with the app type, user name, user id and server URL.
     */
    public String getUserPushId() {
        String pushId = null;
        if(isLoggedIn()) {
            String pushKey = getBaDeviceId();
            pushKey += "|"+getAppType()+"|"+getUserName()+"|"+getUserId()+"|"+getServerUrl();
            pushId = EncryptUtil.getMd5(pushKey.getBytes());
        }
        return pushId;
    }

    /**
     * Returns an empty map when the name already matches the current city, null when the name is
     * null or no city list is cached, otherwise the cached row that matches or null.
     */
    public Map<String, String> checkIsCurCityChanged(Context ctx,
                                                     String name) {
        Map<String, String> ret = new HashMap<String, String>();
        if (name == null)
            return null;
        String cityName = curApp().getCurCityName();
        if (cityName == null)
            cityName = "";
        // A trailing "市" on the given name is accepted, so the current city "X" also matches "X市".
        if (cityName.equals(name)
                || (cityName + "市").equals(name)) {
            curApp().setSharePrefParamValue(
                    "AUTOCHECK_LOCATION_CITY", cityName);
            return ret;
        }
        CvtDataLoader dLoader = new CvtDataLoader();
        dLoader.init(ctx, 610061);
        dLoader.extraParams = "addparam=P_DEMOMODE:${GPARAM[DEMO_MODE]}";
        dLoader.cacheExpireTm = CAHCE_EXPIRE_TIME_DAY;
        // Only a cached city list is used, with no network request; without a cache entry the
        // method gives null.
        boolean hasCache = dLoader.tryLoadFromCache();
        if (!hasCache)
            return null;
        List<Map<String, String>> ds = dLoader.getCurrentDataListSS();
        Map<String, String> city = null;
        // The first row whose CITY_CODE or NAME matches, with or without the "市" suffix, is
        // returned.
        for (Map<String, String> d : ds) {
            if (name.equals(d.get("CITY_CODE"))
                    || name.equals(d.get("NAME"))
                    || name.equals(d.get("NAME") + "市")) {
                city = d;
                break;
            }
        }
        return city;
    }

    /**
     * Copies the row's fields into globalParams and the CITY_INFO preferences under the keys
     * initGlobalParams reads, so the choice survives a restart; an empty map changes nothing and a
     * null map throws NullPointerException.
     */
    public boolean switchToCity(Map<String, String> city) {
        if (!city.isEmpty()) {
            SharedPreferences prefs = this.getSharedPreferences(
                    "CITY_INFO", MODE_PRIVATE);
            String name = city.get("NAME");
            curApp().setCurCityName(name);
            prefs.edit().putString("cur_city", name).commit();
            name = city.get("CITY_CODE");
            curApp().setCurCityCode(name);
            prefs.edit().putString("cur_code", name).commit();
            name = city.get("GEOINFO");
            curApp().setCurCityGeoInfo(name);
            // Stores the value just set in globalParams, which is the same GEOINFO string.
            prefs.edit().putString("cur_cityGeoInfo", curApp().getCurCityGeoInfo())
                    .commit();
            name = city.get("SHORTNAME");
            curApp().setCurShortName(name);
            prefs.edit().putString("cur_shortname", name).commit();
            name = city.get("PROVICENAME");
            curApp().setCurProviceName(name);
            prefs.edit().putString("cur_provicename", name)
            .commit();
            name = city.get("NAME");
            curApp().setSharePrefParamValue("AUTOCHECK_LOCATION_CITY", name);
            return true;
        }
        return false;
    }

    /**
     * Debug unless publish mode is on; temp_debug_mode forces debug even in publish mode.
     */
    public static boolean isDebugVersion() {
        if(app_pub_mode && !temp_debug_mode)
            return false;
        return true;
    }

    public static String getAppPkgName() {
        return curApp().getPackageName();
    }

    /**
     * A non-empty app_compare_version resource overrides the package versionName; if the package
     * lookup fails, the resource value (null or "") is returned.
     */
    public static String getAppSysVer() {
        String s = AppUrlManager.getAndroidResourceString(null, "app_compare_version");
        if(s!=null && s.length()>0) return s;
        PackageManager manager = curApp().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getAppPkgName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Uses the app_type resource once an instance exists; when it is null or empty, the type
     * becomes "ANDROID_" plus the package name, which needs a live instance.
     */
    public static String getAppType() {
        if(appType==null && f_curapp!=null)
            appType = AppUrlManager.getAndroidResourceString(null, "app_type");
        if(appType==null || appType.length()==0)
            appType = "ANDROID_"+getAppPkgName();
        if(appType==null)
            return "ANDROID_NettedBaApp";
        return appType;
    }

    /**
     * The resource value is kept in a static field after the first lookup; without it the package
     * name is returned.
     */
    public static String getAppName() {
        if(appName==null && f_curapp!=null)
            appName = AppUrlManager.getAndroidResourceString(null, "app_name");
        if(appName==null)
            return getAppPkgName();
        return appName;
    }
    public static String getChannelName() {
        String channel="";
        try {
            ApplicationInfo appInfo = curApp().getPackageManager()
                    .getApplicationInfo(curApp().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // Returns "" when the package or its meta-data bundle is missing, and null when the
            // bundle exists but has no such key.
            channel = bundle.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            LogD("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            LogD("Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return channel;
    }
    /**
     * Null, "" and the literal text "null" all count as no cookie, so clearing a cookie by storing
     * "" makes it read as absent.
     */
    public String getUserCookie(String uniName) {
        if (uniName == null || uniName.length() == 0) return null;
        String v = TypeUtil.ObjectToString(userCookies.get(uniName));
        if (v == null) return null;
        if (v.length() == 0) return null;
        if ("null".equals(v)) return null;
        return v;
    }

    /**
     * Does nothing when the value is unchanged; otherwise it stores the value, persists the whole
     * cookie map, and resyncs WebView cookies for a new session id, or for a new MX cookie when
     * APPCONFIG.SYNC_WEBVIEW_MX_COOKIE is "1".
     */
    public void setUserCookie(String uniName, String v) {
        String oldV = TypeUtil.ObjectToString(userCookies.get(uniName));
        // Both null means nothing changed; a null old value with a non-null new one falls through
        // and is stored.
        if (oldV == null && v==null) return;
        if (oldV != null && oldV.equals(v)) return;
        userCookies.put(uniName, v);
        this.saveUserCookies();
        if("sessionId".equals(uniName))      //本地存储BASServer sessionid值发生变化时，重新同步WebView中的cookie值
            this.resyncWebViewCookie();
        if("loginMXCookie".equals(uniName))
            if("1".equals(getGParamValue("APPCONFIG.SYNC_WEBVIEW_MX_COOKIE")))
                this.resyncWebViewCookie();
    }

    //获得创建消息窗口Builder
    public static AlertDialog.Builder createAlertDlgBuilder(Context mainAct) {
        return curApp().createAlertDlgBuilderEx(mainAct);
    }
    /**
     * Dialog builders need an Activity context, so anything else fails early with
     * CtRuntimeException.
     */
    public AlertDialog.Builder createAlertDlgBuilderEx(Context mainAct) {
        if (mainAct == null || !(mainAct instanceof Activity))
            throw new CtRuntimeException("创建对话框的context必须是一个Activity");
        return new AlertDialog.Builder(mainAct);
    }

    public static ProgressDialog createProgressDialog(Context mainAct) {
    	return curApp().createProgressDialogEx(mainAct);
    }
    public ProgressDialog createProgressBarDialogEx(Context mainAct,String title) {
    	return curApp().createProgressDialogEx(mainAct);
    }
    /**
     * Requires an Activity like the dialog builder and presets the localised loading message; the
     * caller shows the dialog.
     */
    public ProgressDialog createProgressDialogEx(Context mainAct) {
        if (mainAct == null || !(mainAct instanceof Activity))
            throw new CtRuntimeException("创建进度条的context必须是一个Activity");
        ProgressDialog progressBarDialog = new ProgressDialog(mainAct);
        progressBarDialog.setMessage(UserApp.getResString("ba_msg_loading"));
        return progressBarDialog;
    }

    /**
     * Builds the dialog, applies the optional title, message and cancelable flag, and shows it
     * through showDialogEx, which skips finishing activities.
     */
    public static ProgressDialog showProgressDialog(Context mainAct,
                                                    String title, String msg, boolean cancelable) {
        ProgressDialog progressBarDialog = curApp().createProgressDialogEx(mainAct);
        progressBarDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
        if (title != null)
            progressBarDialog.setTitle(title);
        progressBarDialog.setMessage(msg);
        progressBarDialog.setCancelable(cancelable);
        curApp().showDialogEx(progressBarDialog);
        return progressBarDialog;
    }

    public static boolean callAppURL(Context ctx, View v, String urlStr) {
        return AppUrlManager.gotoURL(ctx, v, urlStr);
    }

    public static boolean callAppURL(Context ctx, String urlStr) {
        return callAppURL(ctx, null, urlStr);
    }

    public static boolean callAppURL(String urlStr) {
        return callAppURL(curApp(), null, urlStr);
    }

    public static boolean gotoURL(Context ctx, View v, String urlStr) {
        return callAppURL(ctx, v, urlStr);
    }

    public static boolean gotoURL(Context ctx, String urlStr) {
        return callAppURL(ctx, null, urlStr);
    }

    /**
     * Passes the URL through each loader in turn, each receiving the previous result; a null from
     * any loader stops the chain and cancels the call.
     */
    public String onAppURLCall(Context ctx, View v, String urlStr) {
        for(AppLibLoader appLib: appLibLoaders) {
            urlStr = appLib.onAppURLCall(ctx, v, urlStr);
            if(urlStr==null) return null;
        }
        return urlStr;
    }
    /**
     * The first loader that returns true handles the share, and the loaders after it are not
     * asked.
     */
    public boolean onAppShareInfo(Context ctx, String url, String title, Object tag) {
        for(AppLibLoader appLib: appLibLoaders) {
            if(appLib.onAppShareInfo(ctx, url, title, tag))
                return true;
        }
        return false;
    }
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        for(AppLibLoader appLib: appLibLoaders) {
            appLib.onActivityResult(act, requestCode, resultCode, data);
        }
    }
    public boolean isVoiceRecognizeEnabled() {
        return VoiceUtil.voiceUtilCls != null;
    }
    public boolean isVoiceReadEnabled() {
        return VoiceUtil.voiceUtilCls != null;
    }
    /**
     * Returns null when no VoiceUtil class is configured or it cannot be created; otherwise it
     * returns a new instance bound to the given context.
     */
    public VoiceUtil createVoiceUtil(Context context) {
        if (VoiceUtil.voiceUtilCls != null) {
            try {
                VoiceUtil ret = (VoiceUtil) VoiceUtil.voiceUtilCls.newInstance();
                if (ret != null)
                    ret.setTheCtx(context);
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public Handler getMainActHandler() {
        return mainActHandler;
    }
    public void setMainActHandler(Handler mainActHandler) {
        this.mainActHandler = mainActHandler;
    }

    public String getFavoriteShareText(String favoriteType,String textType,String textValue,String encryptName) {
        return encryptName;
    }

    public void beforeUserLogout() {
        for(AppLibLoader appLib: appLibLoaders)
            appLib.beforeUserLogout();
    }

    /**
     * Clears the real-login time and the MX cookie before notifying the loaders; the "" value
     * makes getUserCookie report the cookie as absent.
     */
    public void afterUserLogout() {
        lastRealLoginTime = 0;
        curApp().setUserCookie("loginMXCookie", "");
        for(AppLibLoader appLib: appLibLoaders)
            appLib.afterUserLogout();
    }

    /**
     * Records a real-login time and resyncs WebView cookies even when loginOk is false; loaders
     * get the flag to decide for themselves.
     */
    public void afterUserLogin(boolean loginOk) {
        lastRealLoginTime = System.currentTimeMillis();
        resyncWebViewCookie();
        for(AppLibLoader appLib: appLibLoaders)
            appLib.afterUserLogin(loginOk);
    }

    public void resyncWebViewCookie() {
        NetUtil.resyncWebViewCookie();
    }

    public void onPushMessageReceived(int pushType, String pushClass, Map<String, Object> msgParam) {
        for(AppLibLoader appLib: appLibLoaders)
            appLib.onPushMessageReceived(pushType, pushClass, msgParam);
    }
    /**
     * Any failure, including an unset ctLocClass, gives null instead of throwing.
     */
    public CtLocHelper createCtLocHelper() {
        try {
            return (CtLocHelper)CtLocHelper.ctLocClass.newInstance();
        }
        catch(Exception e) {
            return null;
        }
    }
    /**
     * The first loader returning a non-null result answers the command; null means no loader
     * handled it.
     */
    public String callCustCmd(Context context, String cmdType, String cmd, String data) {
        for(AppLibLoader appLib: appLibLoaders) {
            String ss = appLib.callCustCmd(context, cmdType, cmd, data);
            if(ss!=null)
                return ss;
        }
        return null;
    }

    public String genLoginUrl(String urlStr) {
        return urlStr;
    }

    /**
     * Any parse failure, including null input, is rethrown as CtRuntimeException carrying the
     * original message.
     */
    public JSONObject convertStrToJsonObj(String data){
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (Exception e) {
            throw new CtRuntimeException(e.getMessage());
        }
        return json;
    }

    /**
     * A non-null result from a loader stops the loop and is returned to the caller; null means no
     * loader intervened.
     */
    public Object beforeNetReq(String urlStr, String dataType, Map<String, Object> postParams, boolean post) {
        for(AppLibLoader appLib: appLibLoaders) {
            Object v = appLib.beforeNetReq(dataType, urlStr, postParams, post);
            if(v!=null) return v;
        }
        return null;
    }

    public void afterNetReq(String urlStr, String dataType, Map<String, Object> postParams, Object res, Object ex) {
        for(AppLibLoader appLib: appLibLoaders)
            appLib.afterNetReq(dataType, urlStr, postParams, res, ex);
    }

    public Throwable errorMsgTranslate(Throwable t, String urlStr)
    {
        return t;
    }
    
	public static void showDialog(Dialog dlg){
		curApp().showDialogEx(dlg);
	}
	/**
	 * Skips a null dialog or one whose owning activity is finishing, and swallows any exception
	 * from show.
	 */
	public void showDialogEx(Dialog dlg){
		if (dlg == null)
			return;
		Context ctx = dlg.getContext();
		if(ctx!=null && (ctx instanceof Activity) && ((Activity)ctx).isFinishing())
			return;
		try {
			dlg.show();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	public static void hideDialog(DialogInterface dlg){
		curApp().hideDialogEx(dlg);
	}
	public void hideDialogEx(DialogInterface dlg){
		if (dlg == null)
			return;
		try {
			dlg.dismiss();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	public static void hidePopupWindow(PopupWindow pw){
		curApp().hidePopupWindowEx(pw);
	}
	/**
	 * Skips windows that are not showing or whose content view belongs to a finishing activity;
	 * errors from dismiss are printed and ignored.
	 */
	public void hidePopupWindowEx(PopupWindow pw){
		if (pw == null || !pw.isShowing())
			return;
		if(pw.getContentView()!=null) {
			Context ctx = pw.getContentView().getContext();
			if (ctx != null && (ctx instanceof Activity) && ((Activity) ctx).isFinishing())
				return;
		}
		try {
			pw.dismiss();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Computed once when the class is initialised, from the external storage root.
	 */
	public static String cacheFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bafiles";
	protected static String cachedAppTempFilePath = null;
	/**
	 * Builds the per-package folder under cacheFilePath on first use, creating it if missing, and
	 * returns the cached path afterwards.
	 */
	public static String getAppTempFilePath() {
		if (cachedAppTempFilePath == null){
			cachedAppTempFilePath = cacheFilePath + "/" + UserApp.getAppPkgName();
			File f = new File(cachedAppTempFilePath);
			if (!f.exists())
				f.mkdirs();
		}
		return cachedAppTempFilePath;	
	}

}
