/*
 * Loads one data record for an Android screen and reports the outcome through the OnCtDataEvent
 * callbacks. The record comes either from a cache (tryLoadFromCache) or from a fetch started by
 * loadData or refreshData. loadDataEx runs doGetCtData and then doCtResultProcess either on the
 * calling thread or through CtLoaderTask, with a progress dialog on the main thread. The fetch and
 * parse hooks (doGetCtNetJsonData, getDataUrl, parseJsonData) do nothing here, so a subclass
 * supplies the real retrieval and fills dataMap. initLoaderParams turns URL-style parameters into
 * flags, extraParams and paraMap, and paraMap also drives the layout resource lookups;
 * queryCanceled and queryingUrl are shared by the load, cancel and result paths.
 */
package com.lorrazo.ba.ctact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.HanziToPinyin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CtDataLoader{
	/**
	 * afterFetchData is called inside doGetCtData, so in async mode it runs on the worker thread.
	 * The other three are called from doCtResultProcess, one per call, on the main thread in async
	 * mode.
	 */
	public interface OnCtDataEvent {
		void afterFetchData();
		void onDataLoaded(CtDataLoader ldr);
		void onDataError(String errMsg);
		void onDataCanceled();
	}
	//缓存表名定义
	public String cacheTableName = "ctsys_ct";
	//当前ID
	public int dataId=0;
	public String dataName;
	public String dataTitle;
	//当前hashVal
	public String hashVal;
	//当前考虑到可能返回的JSON缓存
	public String resultCode,theAppUrl;
	public Object resultObject;
	//分页请求参数值
	public Map<String, Object> postParams=null;
	// 通过addparam传递的自定义参数值
	public String extraParams;
	//是否需要动态编码
	public boolean needVerifyCode=false;
	public String initCmd;
	//数据MAP值
	public Map<String, Object> dataMap = new HashMap<String, Object>();
	//URL参数MAP值，包括addparam_*指定的固定参数值和addparam指定的参数默认值
	public Map<String, Object> paraMap = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	static public void removeCacheOfDataId(String appUrl,String dataId) {
		UserApp.curApp().removeFromCache(appUrl, dataId, null);
	}

	public Context theCtx;
	public String errorMessage = null;

	protected boolean refreshMode = false;
	//用户也可以通过该属性在“请求前事件“中修改（未完成）
	public String loadingTitle = null; //请等待……
	public String loadingMessage = null; //正在读取数据……
	public boolean progressCancelable = true; //是否可以Back取消，默认可以
	public ProgressDialog mProgressDlg = null;

	public long cacheExpireTm = 300000;

	protected OnCtDataEvent ctDataEvt;

	//默认显示进度框，可通过showProgress参数设为NO/0取消掉（表示在后台静默读取）
	public boolean showProgress = true;
	//不使用异步任务，即所有事件均在同一线程中执行
	//这个选项一般仅当明确知道是在其它线程中调用时才使用(如嵌入到其它Service或线程中运行时)
	public boolean dontUseAsyncTask=false;
	/**
	 * Milliseconds handed to Handler.postDelayed in hideProgress; zero or less hides the dialog at
	 * once.
	 */
	public long delayHideProgress=0;

	public void init(Context ctx) {
		init(ctx, 1);
	}
	/**
	 * A dataId above 0 means data is fetched or read from the cache; 0 or less yields an empty
	 * JSON object with no network access. The one-argument init uses 1.
	 */
	public void init(Context ctx, int dtId) {
		theCtx = ctx;
		dataId = dtId;
	}

	//如果从缓存中（包括带过期时间的缓存）读取，直接返回true
	//准备数据：JSONObject jDataObj，里面合并$status等结果（如果有的话）
	public boolean tryLoadFromCache() {
		// Results that depend on non-empty postParams are never read from the cache. With dataId
		// <= 0 an empty object is parsed and counted as a hit. Any exception, including one from
		// parseJsonData, becomes false instead of propagating.
		try {
			if (dataId > 0) {
				if (postParams!=null && postParams.size()>0) return false;
			}
			JSONObject jDataObj;
			if (dataId<=0) {
				jDataObj = createEmptyJsonData();
			} else {
				// The cache key is the table name plus getCtCacheType, e.g. dataId 12 gives
				// "dataId=12", together with the resolved source URL.
				String srcUrl = checkCtUrlSpecVal(getDataUrl());
				jDataObj = NetUtil.getUrlJsonDataEx(cacheTableName, getCtCacheType(dataId), srcUrl, null, UserApp.curApp(), cacheExpireTm, 1);
			}
			if (jDataObj==null) return false;
			parseJsonData(jDataObj);
			return true;
		} catch(Throwable e) {
			return false;
		}
	}

	//检查并替换Url中的特殊值，并按需加上服务器根地址
	public String checkCtUrlSpecVal(String s) {
		// Null or empty input is returned unchanged. After placeholder substitution, a leading "/"
		// gets the getBaServerUrl_ne prefix, a string with "://" is kept as is, and anything else,
		// e.g. "data/list", becomes getBaServerUrl()+"data/list".
		if (s==null || s.length()==0) return s;
		s = CtActEnvHelper.checkSpecValueEx(theCtx, s, this, null, true);
		if (s.startsWith("/"))
			return UserApp.getBaServerUrl_ne()+s;
		else if (s.contains("://"))
			return s;
		else
			return UserApp.getBaServerUrl()+s;
	}

	public String checkSpecValue(String s) {
		return checkSpecValueEx(s, dataMap, false);
	}

	/**
	 * vmap may be null, as addExtraParams passes it.
	 */
	public String checkSpecValueEx(String s, Map<String, Object> vmap, boolean useGlobalReserved) { //useGlobalReserved表示用全部保留字（不指定则仅部分保留字）
		return CtActEnvHelper.checkSpecValueEx(theCtx, s, this, vmap, useGlobalReserved);
	}
	private static JSONObject createEmptyJsonData() {
		return new JSONObject();
	}
	public String getCtCacheType(int dtId) {
		return "dataId=" + Integer.toString(dtId);
	}

	public void loadData() {
		loadDataEx(false);
	}
	public void refreshData() {
		loadDataEx(true);
	}
	//是否刷新远程（不用缓存）
	protected void loadDataEx(boolean refreshMode) {
		// A visible dialog or a non-null queryingUrl means a load is running, so a second call
		// returns without starting another task.
		if (mProgressDlg!=null && mProgressDlg.isShowing()) return; //已经在下载了
		if (queryingUrl!=null) return; //已经在下载了
		// The flag is reset for every load; a stale true from an earlier cancel would make
		// doGetCtData throw the cancel exception and the new load would be reported as canceled.
		queryCanceled=false;queryingUrl=null;
		this.refreshMode = refreshMode;
		if (dontUseAsyncTask) {
			//指定不使用异步任务（一般仅用于其它线程中！！！）
			//以下回调在同一线程中执行，请注意不要在其它UI线程中使用！！！
			Object rs = null;
			// Exceptions are passed on as the result object, so doCtResultProcess reports them
			// through onDataError just as in async mode.
			try {
				rs = doGetCtData();
			} catch (Throwable e) {
				e.printStackTrace();
				rs = e;
			}
			doCtResultProcess(rs);
			queryingUrl = null;
		} else {
			// AsyncTask must be started on the main thread, which is where its result callbacks
			// and the dialog run.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new RuntimeException("CT异步任务只能在主线程中调用，如需要在其它线程使用请设置为非异步模式（dontUseAsyncTask=true，所有事件均在同一线程执行）");
			}
			if (showProgress) {
				try {
					mProgressDlg = UserApp.createProgressDialog(theCtx);
					if (loadingTitle!=null && loadingTitle.length()>0)
						mProgressDlg.setTitle(loadingTitle);
					if (loadingMessage!=null && loadingMessage.length()>0)
						mProgressDlg.setMessage(loadingMessage);
					// Non-cancelable dialog: Back cannot simply dismiss it, and the key listener
					// routes Back to cancelDataLoading only when progressCancelable is set, so the
					// task is stopped along with the dialog.
					mProgressDlg.setCancelable(false);
					DialogInterface.OnKeyListener dlgKL = new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && progressCancelable) {
								cancelDataLoading();
								return true;
							} else
								return false;
						}
					};
					mProgressDlg.setOnKeyListener(dlgKL);
					DialogInterface.OnDismissListener dialogDL = new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Clearing the field lets the guard in loadDataEx and hideProgress see
							// that no dialog is up.
							mProgressDlg = null;
						}
					};
					mProgressDlg.setOnDismissListener(dialogDL);
					UserApp.showDialog(mProgressDlg);
				} catch (Throwable e) {
					e.printStackTrace();
					UserApp.showToast("显示进度框出错："+e.getMessage());
				}
			}
			loaderTask = new CtLoaderTask();
			loaderTask.execute();
		}
	}
	public void cancelDataLoading() {
		// The flag is set first so that doGetCtData throws the cancel exception once the fetch
		// returns and doCtResultProcess takes the cancel branch.
		queryCanceled=true;
		if (queryingUrl!=null) {
			NetUtil.stopNetUrl(queryingUrl);
		}
		if (loaderTask!=null) loaderTask.cancel(true);
		hideProgress();
		queryingUrl = null;
	}
	private CtLoaderTask loaderTask;
	class CtLoaderTask extends AsyncTask<String, Integer, Object> {
		private CtDataLoader owner = CtDataLoader.this;

		protected Object doInBackground(String... params) {
			return fetchDataOrError();
		}
		/**
		 * Returning the Throwable rather than letting it escape the worker thread lets
		 * doCtResultProcess recognise errors by instanceof.
		 */
		private Object fetchDataOrError() {
			try {
				return owner.doGetCtData();
			} catch (Throwable e) {
				e.printStackTrace();
				return e;
			}
		}

		/**
		 * AsyncTask skips onPostExecute once cancel(true) has run, so cancelDataLoading must hide
		 * the progress and clear queryingUrl itself; onCancelled hands the result on instead.
		 */
		protected void onPostExecute(Object rs) {
			owner.hideProgress();
			owner.doCtResultProcess(rs);
			owner.queryingUrl = null;
		}
		/**
		 * Only cancelDataLoading cancels the task, and it has already set queryCanceled, so the
		 * cancel branch is taken whatever rs holds.
		 */
		protected void onCancelled(Object rs) {
			owner.doCtResultProcess(rs);
		}
	}
	protected boolean queryCanceled = false;
	protected String queryingUrl = null;
	public void hideProgress() {
		// Only a showing dialog is hidden. hideProgressEx rechecks null because the dismiss
		// listener may clear the field during the delay.
		if (mProgressDlg!=null) {
			if (mProgressDlg.isShowing()) {
				if (delayHideProgress <= 0) {
					hideProgressEx();
				} else {
					UserApp.curApp().getAppHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							hideProgressEx();
						}
					}, delayHideProgress);
				}
			}
		}
	}
	public void hideProgressEx() {
		try {
			if (mProgressDlg==null) return;
			UserApp.hideDialog(mProgressDlg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	//请勿直接调用，仅供继承使用，返回JSONObject
	public Object doGetCtData() {
		// In async mode this runs on the worker thread. Order: fetch, cancel check, null check,
		// parse, image prefetch, then afterFetchData.
		JSONObject jDataObj;
		if (dataId<=0) {
			jDataObj = createEmptyJsonData();
		} else {
			jDataObj = doGetCtNetJsonData();
		}
		// Cancel is checked before null, so a stopped fetch that returns null is reported as
		// aborted, not as "no data found".
		if (queryCanceled) throw new CtRuntimeCancelException(UserApp.getResString("ba_msg_aborted"));
		if (jDataObj==null) throw new CtRuntimeException(UserApp.getResString("ba_ctdata_no_data_found", "未查询到任何信息"));
		// Parse failures are rewrapped with a formatted, localised message, so listeners get a
		// readable errorMessage.
		try {
			parseJsonData(jDataObj);
		} catch (Throwable e) {
			e.printStackTrace();
			String msg = UserApp.getResStringFmt("ba_ctdata_parse_json_error", "数据解释出错：%s", e.getMessage());
			throw new CtRuntimeException(msg);
		}
		// Images referenced by dataMap, which parseJsonData filled, are cached before the result
		// reaches the listener.
		CtWebImageLoader wiLoader = new CtWebImageLoader();
		wiLoader.downloadImgsToCache(dataMap);
		if (ctDataEvt!=null) ctDataEvt.afterFetchData();
		return jDataObj;
	}

	//请勿直接调用，仅供继承使用，返回从网络获取的JSON数据
	public JSONObject doGetCtNetJsonData() {
		return null;
	}
	//请勿直接调用，仅供继承使用（解释结果）
	public void doCtResultProcess(Object rs) {
		// resultObject keeps the raw outcome (the JSON object or the Throwable). Cancel is tested
		// before Throwable because the cancel exception is itself a Throwable and would otherwise
		// be reported as an error. Without a listener, toasts are shown only in async mode, where
		// this runs on the main thread.
		resultObject = rs;
		if (UserApp.isTaskCancelMessage(rs) || queryCanceled) {
			if (ctDataEvt!=null)
				ctDataEvt.onDataCanceled();
			else if (!dontUseAsyncTask)
				UserApp.showToast(theCtx, UserApp.getResString("ba_msg_aborted"));
		} else if (rs instanceof Throwable) {
			errorMessage = ((Throwable) rs).getMessage();
			if (ctDataEvt!=null) {
				ctDataEvt.onDataError(errorMessage);
			} else if (!dontUseAsyncTask)
				UserApp.showToast(theCtx, errorMessage);
		} else {
			if (ctDataEvt!=null)
				ctDataEvt.onDataLoaded(this);
		}
	}

	//准备数据：JSONObject jDataObj，里面合并$status等结果（如果有的话）
	public void parseJsonData(JSONObject jDataObj) throws JSONException {
	}

	/**
	 * Returns "" for a missing key or a JSON null, never null; e.g. {"a":null} gives "".
	 */
	public static String getJSONString(JSONObject jobj, String name) throws JSONException {
		String ret = null;
		if (jobj.has(name)) {
			if (jobj.isNull(name))
				ret = null;
			else
				ret = jobj.getString(name);
		}
		if (ret==null) ret = "";
		return ret;
	}
	/**
	 * A missing key or a value that cannot be read as an int gives 0.
	 */
	public static int getJSONInt(JSONObject jobj, String name) {
		if (jobj.has(name)) {
			try {
				return jobj.getInt(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Example: extraParams "addparam=city:BJ&addparam_id=7" gives PARAM_city=BJ and PARAM_id=7.
	 * With override false, keys already in paraMap are kept. The string is wrapped in a dummy URL
	 * so the NetUtil parameter helpers can parse it.
	 */
	public void addExtraParams(boolean override) {
		if (extraParams==null || extraParams.length()==0) return;
		if (paraMap==null) paraMap = new HashMap<String, Object>();
		//附加默认值, addparam=xx:yy;format=html
		String extraUrl = "act://tmp/?" + extraParams;
		extraUrl = checkSpecValueEx(extraUrl, null, true);
		String pp;
		while ((pp = NetUtil.getUrlParamValue(extraUrl, "addparam")) != null) {
			// The entry is removed before the colon check, so a malformed entry is dropped and the
			// loop still ends.
			extraUrl = NetUtil.removeOneUrlParam(extraUrl, "addparam");
			int k = pp.indexOf(':');
			// Entries with no colon, or a colon in first place (an empty name), are skipped.
			if (k <= 0) continue;
			String pName = "PARAM_" + pp.substring(0, k);
			String pVal = pp.substring(k + 1);
			if (override || !paraMap.containsKey(pName))
				paraMap.put(pName, pVal);
		}
		// addparam_id=xxx;addparam_name=xxx,addparam_xxx=
		Map<String, ?> xPMap = NetUtil.getUrlParamMap(extraUrl);
		for (String pKey : xPMap.keySet()) {
			// The prefix match ignores case, and substring(9) drops the nine-character prefix
			// while keeping the rest as written, e.g. "ADDPARAM_Id" gives PARAM_Id.
			if (!pKey.toLowerCase().startsWith("addparam_")) continue;
			String pName = "PARAM_" + pKey.substring(9);
			if (override || !paraMap.containsKey(pName)) {
				paraMap.put(pName, xPMap.get(pKey));
			}
		}
	}

	public String getDataUrl() {
		return null;
	}

	//存放当前参数数据
	public Map<String, Object> getCurrentDataMap() {
		return dataMap;
	}
	public void setCurrentDataMap(Map<String, Object> vals) {
		dataMap = vals;
	}

	//用于临时存放当前界面(如列表选择项）的相关参数
	public Map<String, Object> uiValMap = null;

	public OnCtDataEvent getCtDataEvt() {
		return ctDataEvt;
	}
	public void setCtDataEvt(OnCtDataEvent ctDataEvt) {
		this.ctDataEvt = ctDataEvt;
	}

	/**
	 * Keys are stored as PARAM_<name>, as built by addExtraParams.
	 */
	public String getParamValue(String name) {
		if (paraMap==null) return null;
		return TypeUtil.ObjectToString(paraMap.get(name));
	}

	public String actLayoutName;
	public String getActLayoutUrl() {
		String lyName = actLayoutName;
		if (lyName==null || lyName.length()==0)
			lyName = getParamValue("PARAM_WMCV_ACTLAYOUT");
		if (lyName==null || lyName.length()==0) {
			String enName = getParamValue("PARAM_WMCV_ENNAME");
			if (enName==null || enName.length()==0)
				enName = HanziToPinyin.getPinYin(dataName);
			if (enName!=null && enName.length()>0)
				lyName = "res://layout/cv_act_"+enName.toLowerCase();
		} else {
			lyName = "res://layout/"+lyName;
		}
		return lyName;
	}
	/**
	 * Returns 0 when no layout name can be formed.
	 */
	public int getActLayoutId() {
		String lyName = getActLayoutUrl();
		if (lyName!=null && lyName.length()>0) {
			return AppUrlManager.getAndroidResourceIdOfURL(lyName);
		}
		return 0;
	}
	public int getDsItemsLayoutId(String dsName) {
		if (dsName.startsWith("DataBand_"))
			dsName = dsName.substring(9);
		String lyName = getParamValue("PARAM_WMCV_ITEMLAYOUT_"+dsName);
		if (lyName==null || lyName.length()==0) {
			String enName = getParamValue("PARAM_WMCV_ENNAME_"+dsName);
			if (enName==null || enName.length()==0)
				enName = HanziToPinyin.getPinYin(dsName);
			if (actLayoutName!=null && actLayoutName.length()>0) {
				lyName = "res://layout/"+actLayoutName.toLowerCase()+"_item_"+enName.toLowerCase();
			} else {
				String actEnName = getParamValue("PARAM_WMCV_ENNAME");
				if (actEnName==null || actEnName.length()==0)
					actEnName = HanziToPinyin.getPinYin(dataName);
				// An empty action name still yields cv_act__item_<enName>, not a name containing
				// "null".
				if (actEnName==null) actEnName="";
				if (enName!=null && enName.length()>0)
					lyName = "res://layout/cv_act_"+actEnName.toLowerCase()+"_item_"+enName.toLowerCase();
			}
		}
		if (lyName!=null && lyName.length()>0) {
			return AppUrlManager.getAndroidResourceIdOfURL(lyName);
		}
		return 0;
	}

	public int getFieldViewId(String fld) {
		return CtActEnvHelper.getCtFieldViewId(fld);
	}
	public String getCurTitle() {
		String title = null;
		// Prefers TITLE from dataMap, which must be a String, and falls back to dataTitle when it
		// is absent or empty.
		if (dataMap!=null) title = (String)dataMap.get("TITLE");
		if (title==null || title.length()==0)
			title = dataTitle;
		return title;
	}
	public void initLoaderParamUrl(Context ctx, String qrUrl) {
		if (qrUrl==null) qrUrl = "";
		//将参数串转化为nop://test/?p1=a...的形式来解析
		if (!qrUrl.contains("?")) qrUrl="nop://test/?"+qrUrl;
		initLoaderParams(ctx, TypeUtil.CastToMap_SS(NetUtil.getUrlParamMap(qrUrl)));
	}
	//从map（URL参数）中初始化参数
	@SuppressWarnings("unchecked")
	public void initLoaderParams(Context ctx, Map<String,String> paraMap) {
		// paraMap here is the argument, which shadows the field; the field is filled only through
		// addExtraParams. An existing context is kept.
		if (theCtx == null) theCtx = ctx;
		if ("1".equals(paraMap.get("needVerifyCode"))) needVerifyCode = true;
		if (paraMap.get("cacheExpireTm")!=null) {
			String pa = paraMap.get("cacheExpireTm");
			if (pa!=null && pa.length()>0) {
				cacheExpireTm = UserApp.getCacheExpireTm(pa);
			}
		}
		//是否显示进度框(showProgress比loadingMessage优先级低）
		String sPro = paraMap.get("loadingMessage");
		if (sPro==null) {
			sPro = paraMap.get("showProgress");
			if ("YES".equals(sPro) || "1".equals(sPro) || "true".equals(sPro)) {
				sPro = null;
				showProgress = true;
			} else if ("NO".equals(sPro) || "0".equals(sPro) || "false".equals(sPro)) {
				sPro = null;
				showProgress = false;
			}
		}
		if (sPro!=null && sPro.length()>0) {
			if (sPro.equals("NONE")) showProgress=false; else {
				loadingMessage = sPro;
				showProgress = true;
			}
		}
		// Set only when the key is present; any value other than "1" turns the option off.
		if (paraMap.get("dontUseAsyncTask")!=null) {
			//仅用于其它线程中调用（即所有事件均在同一线程中执行）
			dontUseAsyncTask = "1".equals(paraMap.get("dontUseAsyncTask"));
		}

		// extraParams is rebuilt from the existing value or the "extraParams" argument, then
		// "&addparam=..." and each addparam_* key are added. A temporary "?" lets setUrlParamValue
		// treat it as a query and is stripped afterwards. addExtraParams(true) then lets these
		// values override existing paraMap entries.
		if (extraParams==null) extraParams="";
		String paParam = paraMap.get("extraParams"); //额外参数
		if (paParam!=null && paParam.length()>0) extraParams=paParam;
		 paParam = paraMap.get("addparam");
		if (paParam!=null && paParam.length()>0) extraParams += "&addparam="+paParam;
		extraParams = "?"+extraParams;
		for (String key : paraMap.keySet()) {
			if (!key.toLowerCase().startsWith("addparam_")) continue;
			extraParams = NetUtil.setUrlParamValue(extraParams, key, paraMap.get(key));
		}
		if (extraParams.length()>0) extraParams = extraParams.substring(1);
		this.addExtraParams(true);
		// initcmd and layout are taken only when non-empty, so earlier values survive blank
		// parameters.
		if (paraMap.get("initcmd")!=null) {
			String cmd = paraMap.get("initcmd");
			if (cmd!=null&&cmd.length()>0) initCmd = cmd;
		}
		if (paraMap.get("layout")!=null) {
			String lyName = paraMap.get("layout");
			if (lyName!=null&&lyName.length()>0) this.actLayoutName = lyName;
		}
	}

}
