package com.lorrazo.ba.ctact;

import android.content.Context;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.ArrayMap;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CvtDataLoader extends CtDataLoader
{
	public static final String CVT_CACHE_TABLENAME = "ctsys_cvt";
	
	//定义清空CT数据缓存表记录的函数
	public static void removeCacheOfCvtId(int cvtId) {
		removeCacheOfDataId(CVT_CACHE_TABLENAME, getCvtCacheType(cvtId));
	}
	
	/**
	 * Builds the cache key, e.g. 1234 gives "cvtId=1234"; doGetCtNetJsonData fetches under the
	 * same key, so removeCacheOfCvtId clears that exact cache row.
	 */
	public static String getCvtCacheType(int cvtId) {
		return "cvtId=" + Integer.toString(cvtId);
	}
	
   	public static class CvtDataOperationUrlParser implements AppUrlParserIntf {
		public String getParserName() { return "CvtDataOperationUrlParser"; } 
		public String getDescribe() { return "执行CT列表的数据请求，传要请求的列表视图ID和参数条件执行后台加载"; }
		public String getSampleUrl() { return "app://cvtdata/?showProgress=Loading...&cacheExpireTime=SHORT&cvtId=1234"; }
		public String getUrlProtocol() { return "app://cvtdata/"; }
		public boolean isMyUrl(String theAppUrl) {
			if (theAppUrl.trim().startsWith("app://cvtdata/"))
				return true;
			return false;
		}

		@Override
		public boolean gotoUrl(final Context theCtx, final String theAppUrl) {
			if (!isMyUrl(theAppUrl)) return false;
			final CvtDataLoader cvtLoader = new CvtDataLoader();
			cvtLoader.initLoaderParamUrl(theCtx, theAppUrl);
			cvtLoader.setCtDataEvt(new OnCtDataEvent() {
				
				@Override
				public void onDataLoaded(CtDataLoader loader) {
					AppUrlManager.returnURLResultData(cvtLoader.theCtx, null, cvtLoader.theAppUrl, null, cvtLoader.dataMap);
				}
				
				@Override
				public void onDataError(String errMsg) {
					AppUrlManager.returnURLResultData(cvtLoader.theCtx, null, cvtLoader.theAppUrl, null, new CtRuntimeException(errMsg));
				}
				
				@Override
				public void onDataCanceled() {
					AppUrlManager.returnURLResultData(cvtLoader.theCtx, null, cvtLoader.theAppUrl, null, new CtRuntimeCancelException());
				}

				@Override
				public void afterFetchData() {
				}
			});
			// The callbacks read these two fields, so they are set before any loading starts.
			cvtLoader.theAppUrl = theAppUrl;
			cvtLoader.theCtx = theCtx;
			String strRefresh = NetUtil.getUrlParamValue(theAppUrl, "refreshMode");
			// refreshMode=1 fetches again (loadDataEx(true)); any other value calls loadData.
			if (strRefresh!=null && "1".equals(strRefresh)) {
				cvtLoader.loadDataEx(true);
			}
			else
				cvtLoader.loadData();
			return true;
		}

	}
	
	public int cvtId;
	public int rid;     //当前记录id
	public int pid;     //父id
	public int treePid; //树形视图的id
	public int treeItemId; //树形视图的节点id
	public int pcvtId;
	public int ctId;
	public int cvId;
    public String cvtTitle;
    public String cvtColWidths;
    public String sorCol;
	public String sortWay;
    /**
     * These defaults apply only until the first parse overwrites them; getDataUrl sends pageSize
     * 2000 and no page number at first.
     */
    public int pageCount = 0;
    public int pageSize = 2000;
    public int curPageSize = 0;
	public int pageIndex = 0;
	public int colCount;
    public List<String> cvtColNames = new ArrayList<String>();

    public CvtDataLoader()
    {
    	this.cacheTableName = CVT_CACHE_TABLENAME;
    	// The l suffix makes the product a long: 31,536,000,000 ms would overflow an int.
    	cacheExpireTm = 60*60*24*365l*1000;  //1年不变参数
    }

	public void init(Context theCtx, int cvtId) {
		super.init(theCtx, cvtId);
		this.cvtId = cvtId;
	}
	
	@Override
	public boolean tryLoadFromCache() {
		return super.tryLoadFromCache();
	}
    
	/**
	 * Holds the row maps of the last parse; every getCurrentDataList* getter returns this same
	 * instance, which each parse clears and refills.
	 */
	protected List currentDataList = new ArrayList();
    
	public void loadNextPage() {
		loadDataOfPageNo(pageIndex + 1);
	}
	public void loadPrevPage() {
		loadDataOfPageNo(pageIndex - 1);
	}
	/**
	 * Valid pages are 1..pageCount, and pageCount stays 0 until a parse, so no navigation happens
	 * before the first load. For example, on page 3 of 3, loadNextPage asks for 4 and is ignored.
	 */
	public void loadDataOfPageNo(int pageNo) {
		if (pageNo <= 0 || pageNo > pageCount) return ;
		if (pageNo == pageIndex) return ;
		pageIndex = pageNo;
		loadData();
	}
    
    public Object doGetCtData()
    {
    	return super.doGetCtData();
    }
    
    @Override
	public JSONObject doGetCtNetJsonData() {
		// Records the URL in queryingUrl; refreshMode selects a different cache mode for NetUtil
		// under the same cache key.
		String url = checkCtUrlSpecVal(getDataUrl());
		queryingUrl = url;
		//刷新模式下使用另一种缓存模式
		int cacheMode = 5;
		if (refreshMode) {
			cacheMode = 3;
		}
		return NetUtil.getUrlJsonDataEx(cacheTableName, getCvtCacheType(cvtId), url, null, UserApp.curApp(), cacheExpireTm, cacheMode);
	}
    
	@Override
	public void parseJsonData(JSONObject jdata) throws JSONException
    {

		// Everything is cleared first so that fields and rows from a previous page or id don't
		// survive into this result.
		dataMap.clear();
    	currentDataList.clear();
    	cvtColNames.clear();
		if (paraMap == null)
			paraMap = new HashMap();
		paraMap.clear();
		// Each load*Field helper also stores the value in dataMap under its JSON key, so views
		// bound by field name see these values.
		hashVal = loadStringField(jdata, "hash");
    	dataTitle = cvtTitle = loadStringField(jdata, "CVT_TITLE");
    	pcvtId = loadIntField(jdata, "pcvtid");
    	ctId = loadIntField(jdata, "ctid");
        // A missing or JSON-null cvid yields 0.
        if (jdata.has("cvid") && !jdata.isNull("cvid")) {
        	cvId = loadIntField(jdata, "cvid");
    	}
        else
        	cvId = 0;
    	cvtColWidths = loadStringField(jdata, "CVT_COLWIDTHS");
        sorCol = loadStringField(jdata, "sorCol");
        sortWay = loadStringField(jdata, "sortWay");
    	pid = loadIntField(jdata, "pid");
    	treePid = loadIntField(jdata, "treepid");
    	rid = loadIntField(jdata, "rid");
    	treeItemId = loadIntField(jdata, "treeitemid");
    	pageCount = loadIntField(jdata, "pageCount");
    	pageSize = loadIntField(jdata, "pageSize");
    	curPageSize = loadIntField(jdata, "curPageSize");
    	pageIndex = loadIntField(jdata, "pageIndex");

        colCount = 0;
        JSONArray jArr;
        // The column names define the keys of every row map, in order.
        if ((jArr=jdata.getJSONArray("colNameList"))!=null) {
        	colCount = jArr.length();
        	for (int i=0; i<colCount; i++)
        		cvtColNames.add(jArr.getString(i));
        }
    	if ((jArr=jdata.getJSONArray("itemList"))!=null) {
    		JSONArray jRec;
    		for (int i=0; i<jArr.length(); i++) {
    			// Each row must have exactly colCount entries or parsing stops with an exception.
    			// For example, with columns ["id","name"], the row ["7","Tom"] becomes {id=7,
    			// name=Tom}.
    			jRec = jArr.getJSONArray(i);
    			if (jRec.length()!=colCount)
    				throw new CtRuntimeException("数组长度不一致");
    			Map recObj = new ArrayMap();
    			for (int f=0; f<colCount; f++) {
    				recObj.put(cvtColNames.get(f), jRec.getString(f));
    			}
    			currentDataList.add(recObj);
    		}
    	}
    	dataMap.put("itemList", currentDataList);
    	// The wmParams values are copied as strings, then addExtraParams(false) runs before the
    	// map is published as CVT_PARAMMAP.
    	if (jdata.has("wmParams")) {
			JSONObject jObj = jdata.getJSONObject("wmParams");
			Iterator<String> keys = jObj.keys();
	        while(keys.hasNext()){
	            String pName = keys.next();
	            paraMap.put(pName, jObj.getString(pName));
	        }
    	}
    	addExtraParams(false);
		dataMap.put("CVT_PARAMMAP", paraMap);
    	return ;
    }

	private int loadIntField(JSONObject jdata, String fldName) {
		int ret = getJSONInt(jdata, fldName);
		dataMap.put(fldName, ret);
		return ret;
	}
	private String loadStringField(JSONObject jdata, String fldName) throws JSONException {
		String ret = getJSONString(jdata, fldName);
		dataMap.put(fldName, ret);
		return ret;
	}
    
    // /////////////////////////////////////////////////////////////////
    // 直接获取URL，注意字段特性不能与传入参数冲突
    public String getDataUrl() {
		// Requires cvtId to be set first by init or initLoaderParams.
		String url = UserApp.getBaServerCvtUrl() + "&cvtid=" + Integer.toString(cvtId);
		url += "&pgsize=" + Integer.toString(pageSize);
		// 第1页不传递页码
		if (pageIndex > 1)
			url += "&page=" + Integer.toString(pageIndex);
		String addParam = extraParams;
		if (addParam == null) addParam = "";
		else if (addParam.length()>0) {				
			String[] tmps = null;
			addParam = checkSpecValueEx(addParam, null, true);
			tmps = addParam.split("&");
			addParam = "";
			for (String paraStr : tmps) {
				// Empty pieces, as from "&&", are dropped; a piece with no '=' or with '=' first
				// is appended unchanged.
				if (paraStr.length() == 0)
					continue;
				int idx = paraStr.indexOf('=');
				// 传递参数名称及其参数值
				if (idx > 0) {
					String sv;
					String sk = paraStr.substring(0, idx);
					sv = paraStr.substring(idx + 1);
					// Decoding before encoding means the value goes out encoded once, whether or
					// not extraParams already held it encoded.
					sv = NetUtil.urlDecode(sv);
					sv = NetUtil.urlEncode(sv);
					addParam += "&" + sk + "=" + sv;
				} else {
					addParam += "&" + paraStr;
				}
			}
		}
		url += addParam;
		url = checkCtUrlSpecVal(url);
		// The verify code is computed over the complete URL built so far, so it must be appended
		// last.
		if (needVerifyCode || "1".equals(NetUtil.getUrlParamValue(url, "needVerifyCode"))) {
			String verifyCode = NetUtil.getEncryptKey(url);
			url += "&verifyCode=" + verifyCode;
		}
		return url;
    }
    
    //直接获取实际数据加载后，返回的地图数据集
    public List getCurrentDataList() {
    	return currentDataList; 
    }

    /**
     * Unchecked cast of the same list; the row values filled by parseJsonData are strings.
     */
    public List<Map<String, String>> getCurrentDataListSS() {
    	return (List<Map<String, String>>)currentDataList; 
    }
    
    public List<Map<String, Object>> getCurrentDataListSO() {
    	return (List<Map<String, Object>>)currentDataList; 
    }
    
    //定义字段对应的界面项ID，重载此方法，产生不同的字段值绑定关系
    public int getFieldViewId(String fldName) {
        // Routes the itemList field to the main list view; other names fall back to the parent
        // class.
        if (fldName.equals("itemList")) {
        	//itemList字段绑定到此视图下的主数据列表
        	return getCvtListViewId();
        }
    	return super.getFieldViewId(fldName);
    }

    //获取数据集字段的项目布局ID
    public int getDsItemsLayoutId(String fldName) {
        if (fldName.equals("itemList")) {
        	return getCvtItemLayoutId();
        }
    	return super.getDsItemsLayoutId(fldName);
    }

    public int getActLayoutId() {
    	String actLName = actLayoutName;
		if (actLName == null || actLName.length() == 0) {
	    	String param = getParamValue("PARAM_WMCVT_ACTLAYOUT");
	    	if (param!=null && param.length()!=0)
	    		actLName = param;
		}
		if (actLName != null && actLName.length() != 0) {
			actLName = "res://layout/" + actLName;
		} else {
			String id = getParamValue("PARAM_WMCVT_ENNAME");
			if (id == null || id.length() == 0)
				id = HanziToPinyin.getPinYin(this.cvtTitle);
			if (id != null && id.length() > 0) {
				actLName = "res://layout/cvt_act_" + id.toLowerCase();
			}
		}
    	if (actLName!=null && actLName.length()>0) {
    		return AppUrlManager.getAndroidResourceIdOfURL(actLName);
    	}
    	return 0;
    }
    /**
     * PARAM_WMCVT_ITEMLAYOUT is used as a full resource URL. Otherwise "_item" is appended to the
     * lowercased actLayoutName, or to the same cvt_act_ name getActLayoutId derives.
     */
    public int getCvtItemLayoutId() {
    	String ln = getParamValue("PARAM_WMCVT_ITEMLAYOUT");
    	if (ln==null || ln.length()==0) {
    		if (actLayoutName!=null && actLayoutName.length()>0)
    			ln = "res://layout/" + actLayoutName.toLowerCase() + "_item";
    		else {
    			String id = getParamValue("PARAM_WMCVT_ENNAME");
    			if (id == null || id.length() == 0)
    				id = HanziToPinyin.getPinYin(this.cvtTitle);
    			if (id != null && id.length() > 0) {
    				ln = "res://layout/cvt_act_" + id.toLowerCase()
    						+ "_item";
    			}
    		}
    	}
    	if (ln!=null && ln.length()>0) 
    		return AppUrlManager.getAndroidResourceIdOfURL(ln);
    	return 0;
    }
    /**
     * Defaults to the ct_field_cvtlist id, so a list view id is always looked up.
     */
    public int getCvtListViewId() {
    	String ln = getParamValue("PARAM_WMCVT_LISTVIEW");
    	if (ln==null || ln.length()==0) {
    		ln = "res://id/ct_field_cvtlist";
    	}
    	if (ln!=null && ln.length()>0) 
    		return AppUrlManager.getAndroidResourceIdOfURL(ln);
    	return 0;
    }

	@Override
	public void initLoaderParams(Context context, Map<String, String> params) {
		// init runs before the parent's parameter handling so cvtId is set; a missing cvtId leaves
		// the current value.
		String s = params.get("cvtId");
		if (s != null) {
			int cvtId = TypeUtil.ObjectToInt(s);
			init(context, cvtId);
		}
		super.initLoaderParams(context, params);
	}
    
}
