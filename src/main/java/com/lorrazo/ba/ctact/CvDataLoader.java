package com.lorrazo.ba.ctact;

import android.content.Context;
import android.view.View;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CvDataLoader extends CtDataLoader {

	public static class CvDataOperationUrlParser implements AppUrlParserIntf {

		public String getParserName() {
			return "CvDataOperationUrlParser";
		}

		public String getDescribe() {
			return "执行CT视图的数据请求，传要请求的视图ID和参数条件执行后台加载";
		}

		public String getSampleUrl() {
			return "app://cvdata/?showProgress=Loading...&reqId=getcitylist&cacheExpireTime=SHORT&cvId=1234&itemId=5678";
		}

		public String getUrlProtocol() { return "app://cvdata/";}

		public boolean isMyUrl(String theAppUrl) {
			// The prefix is checked after trimming, so leading spaces are allowed.
			if (!theAppUrl.trim().startsWith("app://cvdata/")) return false;
			return true;
		}

		public boolean gotoUrl(Context ctx, String theAppUrl) {
			if (!isMyUrl(theAppUrl)) return false;
			String refreshMode;
			// Each URL gets its own loader; its callbacks return dataMap on success and wrap an
			// error or a cancel in an exception object as the URL result.
			final CvDataLoader cvLoader = new CvDataLoader();
			cvLoader.initLoaderParamUrl(ctx, theAppUrl);
			cvLoader.setCtDataEvt(new OnCtDataEvent() {
				public void onDataLoaded(CtDataLoader theLoader) {
					AppUrlManager.returnURLResultData(cvLoader.theCtx, null, cvLoader.theAppUrl, null, cvLoader.dataMap);
				}
				public void onDataError(String msg) {
					AppUrlManager.returnURLResultData(cvLoader.theCtx, null, cvLoader.theAppUrl, null,  new CtRuntimeException(msg));
				}
				public void onDataCanceled() {
					AppUrlManager.returnURLResultData(cvLoader.theCtx, null, cvLoader.theAppUrl, null, new CtRuntimeCancelException());
				}
				public void afterFetchData() {
				}
			});
			cvLoader.theAppUrl = theAppUrl;		// 此参数为CvDataLoader传递用
			cvLoader.theCtx = ctx;
			// Only refreshMode=1 fetches again (loadDataEx(true)); any other value or none uses loadData.
			refreshMode = NetUtil.getUrlParamValue(theAppUrl, "refreshMode");
			if (refreshMode!=null && "1".equals(refreshMode))
				cvLoader.loadDataEx(true);
			else
				cvLoader.loadData();
			return true;
		}

	}

	public static final String CV_CACHE_TABLENAME = "ctsys_cv";
	public int cvId = 0;			// 当前数据对应的ID
	public int itemId = -1;		// 当前条目的ID
	/**
	 * Null, "View" and "CellClick" count as read actions that may use the cache; any other action
	 * always goes to the network.
	 */
	public String ctAction = null;
	/**
	 * Maps field names to numbers: a value of 0 or less hides the matching view, and a positive
	 * value shows it.
	 */
	public Map<String, Object> purviewMap = null;
	public String modifySession_Data = null;
	@Override
	public void init(Context ctx,int dataId) {
		super.init(ctx, dataId);
		this.cvId = dataId;
	}
	public CvDataLoader() {
		super();
		// Set in the constructor so every instance uses the same cache table.
		cacheTableName = CV_CACHE_TABLENAME;
	}
	@Override
	public boolean tryLoadFromCache() {
		if (ctAction==null || ctAction.equals("View") || ctAction.equals("CellClick"))
			return super.tryLoadFromCache();
		else
			return false;
	}
	public static void removeCacheOfCvId(int dataId) {
		CtDataLoader.removeCacheOfDataId(CV_CACHE_TABLENAME, getCvCacheType(dataId));
	}
	public static String getCvCacheType(int dataId) {
		// For example, 1234 gives "cvId=1234", the key that removeCacheOfCvId clears.
		return "cvId="+Integer.toString(dataId);
	}
	
	public void loadData(int theItemId) {
		itemId = theItemId;
		loadData();
	}
	public void refreshData(int theItemId) {
		itemId = theItemId;
		refreshData();
	}

	@Override
	public JSONObject doGetCtNetJsonData() {
		String sUrl = checkCtUrlSpecVal(getDataUrl());
		queryingUrl = sUrl;
		// loadsrc is 5 normally and 3 in refresh mode; it is passed through to getUrlJsonDataEx
		// unchanged.
		int loadsrc = 5;
		if (refreshMode) loadsrc = 3;
		long expireTm = 0;
		// The cache expiry applies only to those read actions without post params; otherwise
		// expireTm stays 0.
		if (ctAction==null || ctAction.equals("View") || ctAction.equals("CellClick")) {
			if (postParams==null || postParams.size()==0)
				expireTm = cacheExpireTm;
		}
		return NetUtil.getUrlJsonDataEx(cacheTableName, getCvCacheType(cvId), sUrl,
				postParams,UserApp.curApp(), expireTm, loadsrc);
	}
	@Override
	public void parseJsonData(JSONObject js_data) throws JSONException {
		// All parsed state is reset so values from an earlier load cannot leak into this one.
		dataMap.clear();
		paraMap = null;
		purviewMap = null;
		modifySession_Data = null;
		errorMessage = null;
		hashVal = getJSONString(js_data, "hash");
		dataName = getJSONString(js_data, "CV_CELLVIEWNAME");
		resultCode = getJSONString(js_data, "resultCode");
		modifySession_Data = getJSONString(js_data, "ModifySession_Data");
		// The header keys are removed before the map parse so they do not show up in dataMap.
		js_data.remove("hash");
		js_data.remove("CV_CELLVIEWNAME");
		js_data.remove("resultCode");
		js_data.remove("ModifySession_Data");
		TypeUtil.parseJsonMap(js_data, dataMap);
		if (dataMap.containsKey("CV_PARAMMAP")) {
			paraMap = TypeUtil.CastToMap_SO(dataMap.get("CV_PARAMMAP"));
			dataMap.remove("CV_PARAMMAP");
		}
		// A positive ID in paraMap overrides the one in dataMap, and values of 0 or less keep the
		// old itemId. For example, data ID 7 and param ID 9 give itemId 9.
		int n = TypeUtil.ObjectToInt(dataMap.get("ID"));
		if (n>0) itemId = n;
		if (paraMap!=null) {
			n = TypeUtil.ObjectToInt(paraMap.get("CELLVIEWID"));
			if (n>0) cvId = n;
			String s = TypeUtil.ObjectToString(paraMap.get("CELLVIEWNAME"));
			if (s!=null && s.length()>0) dataName = s;
			n = TypeUtil.ObjectToInt(paraMap.get("ID"));
			if (n>0) itemId = n;
		}
		addExtraParams(false);
		if (dataMap.containsKey("WF_PURVIEW")) {
			purviewMap = TypeUtil.CastToMap_SO(dataMap.get("WF_PURVIEW"));
			dataMap.remove("WF_PURVIEW");
		}
	}
	@Override
	public String getDataUrl() {
		// For example, cvId 1234 and itemId 5678 add "&cvId=1234&itemId=5678" to the base URL.
		String sUrl = UserApp.getBaServerCvUrl()+"&cvId="+Integer.toString(cvId)+"&itemId="+Integer.toString(itemId);
		if (ctAction!=null && ctAction.length()>0)
			sUrl += "&ctAction="+ctAction;
		String s = extraParams;
		if (s==null) 
			s = "";
		else if (s.length()>0) {
			// Each value is decoded and then encoded again, so already encoded values are not
			// encoded twice; keys are kept as they are. Pieces without a '=' after the first
			// character are added unchanged, and empty pieces are dropped.
			s = checkSpecValueEx(s, null, true);
			String[] plist = s.split("&");
			s = "";
			for (String p:plist) {
				if (p.length()==0) continue;
				int pos = p.indexOf('=');
				if (pos>0) {
					String k = p.substring(0,pos);
					String v = NetUtil.urlEncode(NetUtil.urlDecode(p.substring(pos+1)));
					s += "&"+k+"="+v;
				}
				else {
					s += "&"+p;
				}
			}			
		}
		sUrl = checkCtUrlSpecVal(sUrl+s);
		// The verify code is computed over the finished URL, so it must be added last.
		if (needVerifyCode || "1".equals(NetUtil.getUrlParamValue(sUrl, "needVerifyCode"))) {
			String verCode = NetUtil.getEncryptKey(sUrl);
			sUrl += "&verifyCode="+verCode;
		}
		return sUrl;
	}
	public String getCurTitle() {
		String t = null;
		// The title comes from TITLE, then PARAM_WMCV_TITLE, then dataName, taking the first one
		// that is not empty.
		if (dataMap!=null) t = (String) dataMap.get("TITLE");
		if ((t==null || t.length()==0) && paraMap!=null)
			t = (String) paraMap.get("PARAM_WMCV_TITLE");
		if (t==null || t.length()==0) t = dataName;
		return t;
	}
	
	public void checkPurviews(View contView, Map<String, Object> map) {
		if (contView==null)
			return;
		if (purviewMap==null || purviewMap.size()==0) {
			return;
		}
		for (String n:purviewMap.keySet()) {
			// Names with no matching view ID or view are skipped.
			int vid = getFieldViewId(n);
			View v = null;
			if (vid>0) 
				v = contView.findViewById(vid);
			if (v==null) continue;
			int val = TypeUtil.ObjectToInt(purviewMap.get(n));
			if (val<=0) {
				v.setVisibility(View.GONE);
			} else
				v.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void initLoaderParams(Context theCtx, Map<String, String> params) {
		String tmp = params.get("cvId");
		String itemIdStr = params.get("itemId");
		// A missing or non-positive cvId falls back to the current cvId, and a result of 0 becomes
		// -1.
		int theId = TypeUtil.ObjectToInt(tmp);
		if (theId<=0 && this.cvId>0)
			theId = this.cvId; 
		if (theId==0) theId=-1;
		// init runs before itemId and ctAction are set, and the base class handles the rest of the
		// params last.
		this.init(theCtx, theId);
		if (itemIdStr!=null)
				this.itemId = TypeUtil.ObjectToInt(itemIdStr);
		if (params.get("ctAction")!=null) {
			tmp = params.get("ctAction");
			if (tmp.length()>0)
				ctAction = tmp;
		}
		super.initLoaderParams(theCtx, params);
	}
}
