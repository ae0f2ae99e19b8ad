package com.lorrazo.ba.ctact;

import android.content.Context;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CtUrlDataLoader extends CtDataLoader {
	public final static String CTURL_CACHE_TABLENAME = "ctsys_cturl"; 
	
	public int tpId = 1;
	public String custDataUrl = null;
	public String postDataString = null;
	public String netResDataType = null;
	public Object netResDataObject = null;
	
	public CtUrlDataLoader() {
		this.dataId = tpId;
		this.cacheTableName = CTURL_CACHE_TABLENAME;
	}

	@Override
	public void init(Context ctx, int tpId) {
		// Zero or negative ids fall back to 1, so the cache key is never "tpId=0".
		if (tpId<=0) tpId = 1;
		super.init(ctx, tpId);
		this.tpId = tpId;
	}
	
	public static void removeCacheOftpId(int tpId){
		// Uses the same table and key as doGetCtNetJsonData, so a later load for that tpId has no
		// cached entry.
		removeCacheOfDataId(CTURL_CACHE_TABLENAME, getCtUrlCacheType(tpId));
	}

	public static String getCtUrlCacheType(int tpId){
		// For example tpId 3 gives "tpId=3".
		return "tpId="+Integer.toString(tpId);
	}
	
	@Override
	public JSONObject doGetCtNetJsonData() {
		String ctDataUrl = this.checkCtUrlSpecVal(this.getDataUrl());
		queryingUrl = ctDataUrl;
		// cache mode passed to NetUtil: 5 normally, 3 when refreshing
		int cacheMode = 5;
		if (this.refreshMode)
			cacheMode = 3;
		long cacheExpireTm = this.cacheExpireTm;

		if (this.postDataString!=null && postDataString.length()>0){
			// Post data is sent as the REQUEST.POST_DATA_STRING parameter and removed when empty,
			// so a string from an earlier call is not sent again.
			if (postParams==null) postParams = new HashMap<String,Object>();
			postParams.put("REQUEST.POST_DATA_STRING", postDataString);
		}
		else if (this.postParams!=null)
			postParams.remove("REQUEST.POST_DATA_STRING");
		// Any post parameter sets the local expiry to 0; the cacheExpireTm field itself is left
		// unchanged.
		if (postParams!=null && postParams.size()>0)
			cacheExpireTm = 0;
		JSONObject theDataMap = null;
		// A missing, empty or "json" type uses the cached JSON fetch; "xml" and "string" fetch
		// without the cache table.
		if (netResDataType==null || netResDataType.length()==0 || "json".equals(netResDataType)){
			theDataMap = NetUtil.getUrlJsonDataEx(this.cacheTableName, getCtUrlCacheType(tpId), ctDataUrl, postParams, UserApp.curApp(),cacheExpireTm, cacheMode);
			// netResDataObject keeps the raw response: the JSONObject here, the response text in
			// the other branches.
			netResDataObject = theDataMap;
		}
		else if ("xml".equals(netResDataType)) {
			String result = NetUtil.getUrlData(ctDataUrl,postParams,UserApp.curApp());
			netResDataObject = result;
			Map<String, Object> map = TypeUtil.xmlToMap(result);
			theDataMap = new JSONObject();
			try {
				TypeUtil.mapToJsonStrEx(theDataMap, map);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		else if ("string".equals(netResDataType)){
			String result = NetUtil.getUrlData(ctDataUrl,postParams,UserApp.curApp());
			netResDataObject = result;
			theDataMap = new JSONObject();
			try {
				// Plain text is wrapped as {"result": text} so callers always get a JSONObject.
				theDataMap.put("result", result);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		else{
			throw new CtRuntimeException("不支持的结果类型 - "+this.netResDataType);
		}
		return theDataMap;
	}

	@Override
	public void parseJsonData(JSONObject jsonData) throws JSONException {
		// Clears the results of any earlier parse before filling them again.
		dataMap.clear();
		paraMap = null;
		errorMessage = null;
		hashVal = getJSONString(jsonData,"hash");
		dataName = getJSONString(jsonData,"CV_CELLVIEWNAME");
		resultCode = getJSONString(jsonData,"resultCode");
		// These keys are removed from the caller's object so they do not end up in dataMap.
		jsonData.remove("hash");
		jsonData.remove("CV_CELLVIEWNAME");
		jsonData.remove("resultCode");
		jsonData.remove("ModifySession_Data");

		TypeUtil.parseJsonMap(jsonData, dataMap);
		addExtraParams(false);
		return;
	}

	@Override
	public String getDataUrl() {
		// Throws when no URL was set, so initLoaderParams or custDataUrl must be set before a
		// fetch.
		if (this.custDataUrl==null || custDataUrl.length()==0){
			throw new CtRuntimeException("custDataUrl为空");
		}
		String url = this.custDataUrl;
		//校验extraParams
		String extP = this.extraParams;
		if (extP == null){
			extP = "";
		} else if (extP.length() > 0){
			extP = checkSpecValueEx(extP, null, true);
			// Each key=value pair is decoded and then encoded again, so raw and already-encoded
			// values end up the same; empty pieces are dropped, and pieces without '=' or starting
			// with it are kept as they are. For example "a=x&&b" becomes "&a=x&b".
			String[] aKeyVal = extP.split("&");
			extP = "";
			for (String keyVal : aKeyVal) {
				if (keyVal.length()==0) continue;
				int pos = keyVal.indexOf('=');
				if (pos > 0){
					String key = keyVal.substring(0,pos);
					String val = keyVal.substring(pos+1);
					val = NetUtil.urlEncode(NetUtil.urlDecode(val));
					extP = extP + "&" + key + "=" + val;
				}else{
					extP = extP + "&" + keyVal;
				}					
			}
		}
	
		url = this.checkCtUrlSpecVal(url + extP);
		// The verify code is computed over the URL before "&verifyCode=" is appended to it.
		if (this.needVerifyCode || "1".equals(NetUtil.getUrlParamValue(url, "needVerifyCode"))){
			String verifyStr = NetUtil.getEncryptKey(url);
			url=url+"&verifyCode="+verifyStr;
		}
		return url;
	}

	@Override
	public String getCurTitle() {
		String title=null;
		if (dataMap!=null)
			title = (String) dataMap.get("TITLE");
		// Falls back to the CV_CELLVIEWNAME value kept in dataName when the data has no non-empty
		// TITLE.
		if (title==null || title.length()==0) title = dataName;
		return title;
	}

	@Override
	public void initLoaderParams(Context context, Map<String, String> params) {
		int tmpId = TypeUtil.ObjectToInt(params.get("tpId"));
		// A missing or non-positive tpId keeps the current one; an id that is still 0 becomes -1,
		// which init then turns into 1.
		if (tmpId<=0 && this.tpId>0) tmpId = this.tpId;
		if (tmpId==0) tmpId=-1;
		init(context,tmpId);
		String strDataUrl = params.get("dataUrl");
		if (strDataUrl != null && strDataUrl.length()>0)
			custDataUrl = strDataUrl;
		netResDataType = params.get("netResDataType");
		postDataString = params.get("postDataString");
		super.initLoaderParams(context, params);
	}
	
	public static class CtNetOperationUrlParser implements AppUrlParserIntf{
		@Override
		public String getParserName() {
			return "CtNetOperationUrlParser";
		}

		@Override
		public String getDescribe() {
			return "执行URL的网络请求，传要请求的url执行后台加载";
		}

		@Override
		public String getSampleUrl() {
			return "app://net/?showProgress=Loading...&reqId=getcitylist&cacheExpireTime=SHORT&url=[[http://xxx/yy?zz=1&tt=2]]&URL_=http://xxx/yy?zz=1&tt=2"; 
		}

		@Override
		public String getUrlProtocol() {
			return "app://net/";
		}

		@Override
		public boolean isMyUrl(String url) {
			if (url.trim().startsWith("app://net/"))
				return true;
			return false;
		}

		@Override
		public boolean gotoUrl(Context theCtx, String url) {
			if (!isMyUrl(url)) return false;
			String paramStr = null;
			String oldUrl = url;
			int iUrlPos = url.indexOf("?URL_=");
			if (iUrlPos==-1)
				iUrlPos = url.indexOf("&URL_=");
			if (iUrlPos>=0){
				paramStr = url.substring(iUrlPos + 6);
				url = url.substring(0,iUrlPos);			
			}else
				paramStr = NetUtil.getUrlParamValue(url, "url");
			// An empty target still counts as handled, but nothing is loaded or returned.
			if (paramStr==null || paramStr.length()==0) return true;
			final CtUrlDataLoader loader = new CtUrlDataLoader();
			loader.custDataUrl = paramStr;
			loader.initLoaderParamUrl(theCtx, url);
			final OnCtDataEvent event = new OnCtDataEvent(){
				@Override
				public void onDataLoaded(CtDataLoader dataLoader) {
					AppUrlManager.returnURLResultData(loader.theCtx, null, loader.theAppUrl, null, loader.dataMap);
				}
				@Override
				public void onDataError(String error) {
					AppUrlManager.returnURLResultData(loader.theCtx, null, loader.theAppUrl, null, new CtRuntimeException(error));
				}
				@Override
				public void onDataCanceled() {
					AppUrlManager.returnURLResultData(loader.theCtx, null, loader.theAppUrl, null, new CtRuntimeCancelException());
				}
				@Override
				public void afterFetchData() {
				}
			};
			loader.setCtDataEvt(event);
			// The full original URL is stored so results are returned to the caller that sent it.
			loader.theAppUrl = oldUrl;
			loader.theCtx = theCtx;
			String tmp = NetUtil.getUrlParamValue(url, "refreshMode");
			// refreshMode=1 reloads through loadDataEx(true); otherwise a cache hit is reported
			// immediately on this thread, and a miss starts loadData.
			if ("1".equals(tmp)){
				loader.loadDataEx(true);
			}else{
				if (loader.tryLoadFromCache()){
					event.onDataLoaded(loader);
				} else{
					loader.loadData();
				}
			}
			return true;
		}
	}

}
