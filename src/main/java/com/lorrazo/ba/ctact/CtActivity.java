/*
 * Base activity for a data-driven screen. onCreate runs doInit, which builds the CtDataLoader and
 * hands it the launching intent's parameters. loadData then gets data from the cache or through
 * the loader. refreshCtView inflates the loader's layout and binds each data map entry to the view
 * found for its key. Lifecycle and back-key events are forwarded to views found by special names
 * (backcmd, resumecmd, pausecmd, stopcmd, initcmd), whose actions ctActivityHelper runs.
 * Subclasses plug in through empty hook methods that are called at fixed points of loading and
 * view refresh.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.helpers.CtBaseActivityHelper;
import com.lorrazo.ba.util.helpers.QueryHistoryHelper;
import com.lorrazo.ba.util.helpers.QueryHistoryInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtActivity extends Activity {
	/**
	 * When this list is empty, a back press finishes the activity; otherwise
	 * ctActivityHelper.checkReturn handles it.
	 */
	public List<CtDataLoader> ctDataLoaderStack = new ArrayList<CtDataLoader>();
	/**
	 * Assigned in doInit; most methods below use it without a null check, so doInit must have run
	 * first.
	 */
	public CtDataLoader ctDataLoader;
	/**
	 * Set by a BACK key-down and cleared by the matching key-up, so the back action runs only for
	 * a press whose down event this activity saw.
	 */
	private boolean backKeyDown = false;
	/**
	 * Becomes true only at the end of a successful refreshCtView. Until then, load failures finish
	 * the activity instead of calling checkReturn, and lifecycle command views are not clicked.
	 */
	protected boolean isUiInited = false;
	public CtActivityHelper ctActivityHelper = new CtActivityHelper(this);
	// 浏览历史操作句柄
	public QueryHistoryHelper historyHelper;
	/**
	 * First line of the history_tag view's tag; its query values steer history behaviour. It stays
	 * null when no history is configured and is reset on every refreshCtView.
	 */
	public String historyInitUrl;
	// Back Key处理标志，置true表示Activity里面自行处理Back
	public boolean skipBackKey = false;
	// 当前已设置的根布局资源ID，0表示尚未设置
	protected int curRootLayout = 0;
	/**
	 * Comes from the intent's "title" parameter and takes precedence over any title text in the
	 * layout.
	 */
	protected String initTitle = null;
	/**
	 * When non-null, it replaces the loader's actLayoutName during onCreate.
	 */
	protected String defaultLayoutName = null;
	/**
	 * Shown in the diagnostic text when the layout cannot be resolved.
	 */
	public String ctActGuid = TypeUtil.genCtGuid();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreate();
    }
    
    protected void doOnCreate() {
        doCreateWithLayout(defaultLayoutName);
    }
    
    /**
     * Order matters: doInit creates the loader and applies intent parameters, then the layout
     * override, then the afterCtInit hook, then a non-refresh load that may be served from cache.
     */
    protected void doCreateWithLayout(String layoutName) {
        doInit();
        // Applied after initLoaderParams, so it replaces whatever value that call left.
        if (layoutName != null) ctDataLoader.actLayoutName = layoutName;
        afterCtInit();
    	loadData(false);
    }
    
    public void doInit() {
		setCtDataLoader(createDataLoader());
		if (ctDataLoader != null && ctDataLoader.theCtx==null) {ctDataLoader.theCtx = this;}
		Bundle extras = getIntent().getExtras(); 
		// With no extras, initTitle stays null and initLoaderParams is never called.
		if (extras == null) return;
		Map<String, Object> dataMap = new HashMap<String, Object>();
		AppUrlManager.putIntentToParamMap(getIntent(), dataMap);
		Map<String, String> paramMap = TypeUtil.CastToMap_SS(dataMap);
		initTitle = paramMap.get("title");
		String anim = paramMap.get("anim");
		// An "anim" value of "0" suppresses the activity transition animation.
		if ("0".equals(anim)) this.overridePendingTransition(0, 0);
		ctDataLoader.initLoaderParams(this, paramMap);
    }
	
    /**
     * Subclasses override this to supply their own loader type.
     */
    public CtDataLoader createDataLoader() {
    	return new CtDataLoader();
    }
    
	public void setCtDataLoader(CtDataLoader dataLoader) {
		this.ctDataLoader = dataLoader;
		// The context is filled in only when the loader has none, so a loader built for another
		// context keeps it.
		if (this.ctDataLoader!=null && this.ctDataLoader.theCtx==null) {this.ctDataLoader.theCtx = this;}
	}
    
	protected void afterCtInit() {
		
	}
	
    @Override    
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	// With skipBackKey set, BACK goes through normal dispatch like any other key.
    	if (skipBackKey) return super.dispatchKeyEvent(event);
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				backKeyDown = true;
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				// A key-up without a preceding down, for example one left over from a press in
				// another window, is consumed and ignored.
				if (!backKeyDown) return true;
				backKeyDown = false;
				execBackKey();
				return true;
			}
		}
    	return super.dispatchKeyEvent(event);
	}

    public void execBackKey() {
    	// Precedence: a backcmd view's action first, then finishing when the loader stack is
    	// empty, else checkReturn.
    	View backCmdView = CtActEnvHelper.findViewOfCtName(this, "backcmd");
    	if (backCmdView != null) {
    		ctActivityHelper.doViewClicked(backCmdView);
    		return;
    	}
		if (ctDataLoaderStack.size() == 0) finishAct(); else
			ctActivityHelper.checkReturn();
    }
    
    public void finishAct() {
		finish();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		CtBaseActivityHelper.onResume(this);
		ctActivityHelper.checkWatchExpr();
		ctActivityHelper.resumeAllThread();
		// The history list is reloaded on resume only when the init URL carries
		// refresh_on_resume=1.
		if (historyHelper!=null && historyInitUrl!=null 
			&& "1".equals(NetUtil.getUrlParamValue(historyInitUrl, "refresh_on_resume")))
			historyHelper.refreshHistoryList(historyHelper.histQueries);
		// Before the first refreshCtView the loading page is shown, so the layout's command views
		// are not searched.
		if (isUiInited) {
			View resumeView = CtActEnvHelper.findViewOfCtName(this, "resumecmd");
			if (resumeView!=null)
				ctActivityHelper.doViewClicked(resumeView);
		}
	}
	
	@Override
	protected void onPause() {
		// The helper and the pausecmd action run before super.onPause.
		CtBaseActivityHelper.onPause(this);
		ctActivityHelper.stopAllThread(false);
		if (isUiInited) {
			View pauseView = CtActEnvHelper.findViewOfCtName(this, "pausecmd");
			if (pauseView!=null)
				ctActivityHelper.doViewClicked(pauseView);
		}
		super.onPause();
	}

	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			ctActivityHelper.checkWatchExpr();
		}
	}
	
	@Override
	protected void onStop() {
		CtBaseActivityHelper.onStop(this);
		ctActivityHelper.stopAllThread(false);
		if (isUiInited) {
			View stopView = CtActEnvHelper.findViewOfCtName(this, "stopcmd");
			if (stopView!=null)
				ctActivityHelper.doViewClicked(stopView);
		}
		super.onStop();
	}
	
	protected void displayLoadingPage() {
		// Once any root layout is set, a later reload keeps the current content instead of
		// switching back to a loading page.
		if (curRootLayout>0) return;
		Bundle extras = getIntent().getExtras(); 
		int lloid = 0;
		String loadingLayoutName;
		// A "loadingLayout" extra of "none" skips the loading page. A name that resolves to no
		// layout id falls back to ct_loading.
		if (extras != null && (loadingLayoutName=extras.getString("loadingLayout"))!=null && loadingLayoutName.length()>0) {
			if (loadingLayoutName.equals("none")) return;
			lloid = AppUrlManager.getAndroidResourceIdOfURL("res://layout/"+loadingLayoutName);
		}
		if (lloid==0) {
			lloid = AppUrlManager.getAndroidResourceIdOfURL("res://layout/ct_loading");
		}
		// If neither layout resolves, the content view is left unchanged.
		if (lloid>0) {
	        setContentView(lloid);
	        curRootLayout = lloid;
	        String loadingTitle;
	        if (extras != null && (loadingTitle = extras.getString("loadingTitle"))!=null 
	        	&& loadingTitle.length()>0)  {
	        	// The optional "loadingTitle" extra is written into the ct_loading_title view when
	        	// the layout has one.
	        	int lti = AppUrlManager.getAndroidResourceIdOfURL("res://id/ct_loading_title");
	        	if (lti>0) {
	        		TextView ltv = (TextView)findViewById(lti);
	        		if (ltv!=null) ltv.setText(loadingTitle);
	        	}
	        }
		}
	}
	
	/**
	 * A non-refresh load first tries the cache synchronously. Otherwise the loading page is shown.
	 * The callbacks are installed either way before loading starts, so results, also of later
	 * loads that the loader starts itself (such as paging), come back to this activity.
	 */
	public void loadData(boolean refresh) {
		beforeLoadData(refresh);//preprocess before data load
		// A refresh never reads the cache. On a cache hit the view is built at once and no fetch
		// is started below.
		final boolean fromCache = !refresh && ctDataLoader.tryLoadFromCache();
		if (fromCache) {
			afterDataLoaded();
			refreshCtView();
		} else {
			displayLoadingPage();
		}
		{
			final CtActivity activity = this;
			// Each call replaces the loader's event listener with one bound to this activity.
			ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){

				@Override
				public void onDataCanceled() {
					// A subclass returns true from doCtDataCanceled to take over cancellation
					// handling.
					if (activity.doCtDataCanceled()) return;
					UserApp.showToast(activity, UserApp.getResString("ba_msg_aborted"));
					if (!activity.isUiInited) {
						activity.finishAct();
					} else {
						activity.ctActivityHelper.checkReturn();
					}
				}

				@Override
				public void onDataError(String errMsg) {
					if (activity.doCtDataError(errMsg)) return;
					// When showLoginError reports the message as handled, no dialog is shown and
					// the screen is only closed or returned from.
					if (AppUrlManager.showLoginError(activity, errMsg)) {
						if (!activity.isUiInited) {
							activity.finishAct();
						} else {
							activity.ctActivityHelper.checkReturn();
						}
						return;
					}
					AlertDialog.Builder builder = UserApp.createAlertDlgBuilder(activity);
					String errTitle;
					// The 6-character "[HINT]" prefix selects a tip title and is stripped. For
					// example, "[HINT]Busy" shows title ba_msg_tip with message "Busy".
					if (errMsg.startsWith("[HINT]")) {
						errTitle = UserApp.getResString("ba_msg_tip");
						errMsg = errMsg.substring(6);
					} else {
						errTitle = UserApp.getResString("ba_msg_error");
					}
					builder.setTitle(errTitle);
					builder.setMessage(errMsg);
					builder.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							UserApp.hideDialog(dialog);
							if (!activity.isUiInited) {
								activity.finishAct();
							} else {
								activity.ctActivityHelper.checkReturn();
							}
						}
					});
					UserApp.showDialog(builder.create());
				}

				@Override
				public void onDataLoaded(CtDataLoader loader) {
					activity.afterDataLoaded();
					activity.refreshCtView();
				}

				@Override
				public void afterFetchData() {
					activity.afterFetchData();
				}
				
			});
			// Three cases: refresh calls refreshData; a non-refresh load that missed the cache
			// calls loadData; a cache hit starts nothing.
			if (refresh) {
				ctDataLoader.refreshData();
			} else if (!fromCache) {
				ctDataLoader.loadData();
			}
		}
	}
	
	protected boolean doCtDataError(String errMsg) {
		return false;
	}
	
	protected boolean doCtDataCanceled() {
		return false;
	}
	
	protected void refreshCtView() {
		// History state is cleared because the layout is replaced; initHistory below rebuilds it
		// if the new layout has a history_tag view.
		historyHelper=null;
		historyInitUrl=null;
        int actLayoutId = ctDataLoader.getActLayoutId();
		// If the layout id cannot be resolved, a plain TextView shows the loader class, layout
		// URL, time and guid. Hooks are skipped and isUiInited stays false.
		if (actLayoutId<=0) {
	    	TextView tv = new TextView(this);
	    	setContentView(tv);
	    	String ms = ctDataLoader.getClass().getName() + ": Layout Not Found - " + ctDataLoader.getActLayoutUrl()
	    			+ "\nCreateTime: " + TypeUtil.getCurDateTimeStr()+"\nGuid: "+ctActGuid;
	    	tv.setText(ms);
	    	return;
		}
    	setContentView(actLayoutId);
    	curRootLayout = actLayoutId;
    	// Runs after setContentView, so the event and beforeCtViewRefresh see the new layout.
    	doCtActViewEvent();
    	beforeCtViewRefresh();
        int mtid = AppUrlManager.getAndroidResourceIdOfURL("res://id/middle_title");
        if (mtid>0) {
        	TextView titleView = (TextView)findViewById(mtid);
        	if (titleView != null) {
        		// Title precedence: intent title, then static text already in the layout, then the
        		// loader's getCurTitle.
        		if (initTitle!=null && initTitle.length()>0) {
        			titleView.setText(initTitle);
        		} else {
            		String titleText = titleView.getText().toString();
            		if (titleText==null || titleText.length()==0) {
            			titleView.setText(ctDataLoader.getCurTitle());
            		}
        		}
        		titleView.requestFocus();
        	}
        }
        View rootView = getRootView();
        // A missing root view or data map aborts the refresh with a CtRuntimeException.
        if (rootView==null) throw new CtRuntimeException("Can not find ROOTVIEW"); 
        Map<String, Object> dataMap = ctDataLoader.getCurrentDataMap();
        if (dataMap==null) throw new CtRuntimeException("未找到数据MAP");
        rootView.setTag(dataMap);
        // The loader's initCmd runs before the initcmd view's action and before any field is
        // bound.
        if (ctDataLoader.initCmd!=null) {
        	ctActivityHelper.doExecUrlEx(rootView, ctDataLoader.initCmd);
        }
		View initCmdView = CtActEnvHelper.findViewOfCtName(this, "initcmd");
		if (initCmdView!=null)
			ctActivityHelper.doViewClicked(initCmdView);
		// Text tags are resolved before the field loop, so field values bound below are applied
		// after them.
		checkViewTextTags(rootView, null);
        // Each data key is bound only if the loader maps it to a view id that exists in this
        // layout; other keys are skipped.
        for (String fldKey : dataMap.keySet()) {
        	int viewId = ctDataLoader.getFieldViewId(fldKey);
        	View subView = null;
        	if (viewId>0) {
        		subView = findViewById(viewId);
        	}
        	if (subView==null) continue;
        	Object fldValue = dataMap.get(fldKey);
        	// List views take a value only if it is a List. With an item layout they get a
        	// CtListViewAdapter; otherwise an ArrayAdapter shows each row map's toString.
        	if (subView instanceof AbsListView) {
        		AbsListView alView = (AbsListView)subView;
        		int ditemRid = ctDataLoader.getDsItemsLayoutId(fldKey);
        		if (fldValue instanceof List<?>) {
        			if (ditemRid>0)
        				alView.setAdapter(new CtListViewAdapter(this, TypeUtil.CastToList_SO(fldValue), ditemRid));
        			else
        				alView.setAdapter(new ArrayAdapter<Map<String,Object>>(this, android.R.layout.simple_expandable_list_item_1, TypeUtil.CastToList_SO(fldValue)));
        		}
        	} else if (fldKey.startsWith("IMG") && subView instanceof ImageView) {
        		ImageView imgView = (ImageView)subView;
        		if (imgView!=null) {
        			String url = TypeUtil.ObjectToString(fldValue);
        			CtWebImageLoader.setImageDrawable(imgView, url);
        		}
        	} else {
        		CtActEnvHelper.setCtViewValue(this,subView, fldKey, fldValue,ctDataLoader,dataMap);
        	}
        }
        initHistory();
        // Set only after binding and history setup, right before the afterCtViewRefresh hook.
        isUiInited = true;
    	afterCtViewRefresh();
    	ctActivityHelper.checkWatchExpr();
	}
	
	protected void doCtActViewEvent() {
		CtBaseActivityHelper.onEvent(this, "CtActivity_View", 
				Integer.toString(ctDataLoader.dataId)+":"+ctDataLoader.getCurTitle(), 1);
	}
	
	public void checkViewTextTags(View rootCtView, Map<String, Object> localVarMap) {
		CtActEnvHelper.checkViewTextTags(this, rootCtView, ctActivityHelper.onViewTagEvents, ctDataLoader, localVarMap);
	}
	
	public void beforeLoadData(boolean refresh) {
		
	}
	
	public void afterDataLoaded() {
		
	}
	
	public void afterFetchData() {
		
	}

	public void beforeCtViewRefresh() {
        
	}
	
	public void afterCtViewRefresh() {
        
	}
	
	protected void initHistory() {
		View histTagView = CtActEnvHelper.findViewOfCtName(this, "history_tag");
		if (histTagView==null) return;
		Object histTag = histTagView.getTag();
		if (!(histTag instanceof String)) return;
		String histTagStr = ((String)histTag).trim();
		if (!histTagStr.startsWith("history://init/?")) return;
		String histInitUrl, dataMapStr;
		int dataLinePos = histTagStr.indexOf('\n');
		if (dataLinePos<0) {
			histInitUrl = histTagStr;
			dataMapStr = "";
		} else {
			histInitUrl = histTagStr.substring(0,dataLinePos);
			dataMapStr = histTagStr.substring(dataLinePos+1);
		}
		// The tag is replaced before any check below, so after the first call it no longer starts
		// with the init prefix and later calls return early.
		histTagView.setTag(dataMapStr);
		String histType = NetUtil.getUrlParamValue(histInitUrl, "history_type");
		String helperClass = NetUtil.getUrlParamValue(histInitUrl, "history_help");
		// Without a history_type, historyHelper stays null even though the tag was already
		// consumed.
		if (histType==null || histType.length()==0) return;
		// history_help must name a QueryHistoryHelper subclass with a public no-argument
		// constructor; any failure is rethrown as a RuntimeException.
		if (helperClass == null || helperClass.length()==0)
			historyHelper = new QueryHistoryHelper();
		else
			try {
				Class<?> helpClass = Class.forName(helperClass);
				Constructor<?> ct = helpClass.getConstructor();
				historyHelper = (QueryHistoryHelper)ct.newInstance();
			} catch (Exception e) {
				throw new RuntimeException("加载CT历史"+helperClass+"失败："+e.getMessage());
			}
		historyInitUrl = histInitUrl;
		QueryHistoryHelper.OnHistoryRecallEvent recallEvt = new QueryHistoryHelper.OnHistoryRecallEvent(){

			@Override
			public void onRecallHistory(int histIdx) {
				recallHistBusQuery(histIdx);
			}

			@Override
			public void onReloadHistory() {
				reloadHistoryData();
			}
		};
		// Twelve entries are kept unless maxcount is given; a non-numeric maxcount throws
		// NumberFormatException.
		int histCount = 12;
		String histCountStr = NetUtil.getUrlParamValue(histInitUrl, "maxcount");
		if (histCountStr!=null && histCountStr.length()>0) histCount = Integer.parseInt(histCountStr);
		historyHelper.init(this, histType, histCount, recallEvt);
		reloadHistoryData();
	}
	
	public void reloadHistoryData() {
		// Called for its effect before histQueries is handed to refreshHistoryList.
		historyHelper.getHistoryQueries();
		historyHelper.refreshHistoryList(historyHelper.histQueries);
	}
	
	public void addToHistory() {
		// Nothing is recorded unless history is configured and the init URL has a non-empty name
		// parameter.
		if (historyInitUrl==null) return;
		String name = NetUtil.getUrlParamValue(historyInitUrl, "name");
		if (name==null || name.length()==0) return;
		QueryHistoryInfo newHist = new QueryHistoryInfo();
		// Each field comes from the init URL parameter of the same name, resolved through
		// checkSpecValue; param9 always holds the history type.
		newHist.setId(getHistParam("id"));
		newHist.setName(getHistParam("name"));
		newHist.setCity(getHistParam("city"));
		newHist.setMemo(getHistParam("memo"));
		newHist.setParam1(getHistParam("param1"));
		newHist.setParam2(getHistParam("param2"));
		newHist.setParam3(getHistParam("param3"));
		newHist.setParam4(getHistParam("param4"));
		newHist.setParam5(getHistParam("param5"));
		newHist.setParam6(getHistParam("param6"));
		newHist.setParam7(getHistParam("param7"));
		newHist.setParam8(getHistParam("param8"));
		newHist.setParam9(historyHelper.histType);
		// An empty id falls back to the name, and an empty city falls back to the app's current
		// city code.
		if (newHist.getId()==null || newHist.getId().length()==0)
			newHist.setId(newHist.getName());
		if (newHist.getCity()==null || newHist.getCity().length()==0)
			newHist.setCity(UserApp.curApp().getCurCityCode());
		newHist.setQueryTime(TypeUtil.getCurDateTimeStr());
		historyHelper.addNewBusQueryHist(newHist);
		// The list is redrawn right after adding only when refresh_on_new=1.
		if ("1".equals(NetUtil.getUrlParamValue(historyInitUrl, "refresh_on_new")))
			historyHelper.refreshHistoryList(historyHelper.histQueries);
	}
	
	private String getHistParam(String paramName) {
		String paramVal = NetUtil.getUrlParamValue(historyInitUrl, paramName);
		// Missing or empty parameters become "" without going through checkSpecValue.
		if (paramVal==null || paramVal.length()==0) return "";
		return CtActEnvHelper.checkSpecValue(this, paramVal, ctDataLoader, null);
	}
	
	protected void recallHistBusQuery(int histIdx) {
		View histTagView = CtActEnvHelper.findViewOfCtName(this, "history_tag");
		if (histTagView==null) return;
		// histIdx must be a valid index into histQueries.
		QueryHistoryInfo histQuery = historyHelper.histQueries.get(histIdx);
		Map<String, String> histMap = new HashMap<String, String>();
		histMap.put("id", histQuery.getId());
		histMap.put("name", histQuery.getName());
		histMap.put("city", histQuery.getCity());
		histMap.put("memo", histQuery.getMemo());
		histMap.put("query_time", histQuery.getQueryTime());
		histMap.put("param1", histQuery.getParam1());
		histMap.put("param2", histQuery.getParam2());
		histMap.put("param3", histQuery.getParam3());
		histMap.put("param4", histQuery.getParam4());
		histMap.put("param5", histQuery.getParam5());
		histMap.put("param6", histQuery.getParam6());
		histMap.put("param7", histQuery.getParam7());
		histMap.put("param8", histQuery.getParam8());
		histMap.put("param9", histQuery.getParam9());
		// The recalled entry is put under CV_HISTMAP before the history_tag view's action runs, so
		// that action can read it.
		ctDataLoader.dataMap.put("CV_HISTMAP", histMap);
		ctActivityHelper.doViewClicked(histTagView);
	}
	
	public View getRootView() {
		// android.R.id.content is the frame that holds the content view.
		return findViewById(android.R.id.content);
	}
	
	public String getViewValue(int viewId)
    {
    	return CtActEnvHelper.getCtViewValue(this, viewId);
    }

    public String getViewValue(String viewName) { return CtActEnvHelper.getCtViewValue(this, viewName); }

	public void setViewValue(int viewId, Object value)
    {
		CtActEnvHelper.setViewValue(this, viewId, TypeUtil.ObjectToString(value));
    }

    public void setViewValue(String viewName, Object value) {
    	CtActEnvHelper.setViewValue(this, viewName, TypeUtil.ObjectToString(value));
    }

    public boolean isViewVisible(int viewId) {
		View v = this.findViewById(viewId);
		if (v==null) return false;
		// INVISIBLE and GONE both count as not visible.
		if (v.getVisibility()==View.VISIBLE) return true;
		return false;
	}

	public boolean isViewVisible(String viewName) {
		View v = CtActEnvHelper.findViewOfCtName(this, viewName);
		if (v==null) return false;
		if (v.getVisibility()==View.VISIBLE) return true;
		return false;
	}

	public void setViewVisible(int viewId, boolean visible) {
		View v = this.findViewById(viewId);
		if (v==null) return;
		// Hiding uses GONE, so the view also gives up its layout space.
		if (visible) v.setVisibility(View.VISIBLE); else v.setVisibility(View.GONE);
	}
	
	public void setViewVisible(String viewName, boolean visible) {
		View v = CtActEnvHelper.findViewOfCtName(this, viewName);
		if (v==null) return;
		if (visible) v.setVisibility(View.VISIBLE); else v.setVisibility(View.GONE);
	}

	/**
	 * Falls back to the loader's data map when there is no view or the view yields no map.
	 */
	public Map<String, Object> getDataMapOfView(View ctView) {
		if (ctView==null) return ctDataLoader.dataMap;
		Map<String, Object> dm = CtActEnvHelper.getDataMapOfView(ctView);
		if (dm==null) return ctDataLoader.dataMap;
		return dm;
	}
	
	public String checkSpecValue(String value, Map<String, Object> dataMap) {
    	return ctDataLoader.checkSpecValueEx(value, dataMap, false);
	}
	/**
	 * Empty hooks that subclasses can use around the binding of each list row.
	 */
	public void beforeListItemViewRefresh(CtListViewAdapter adapter, 
			int dpos, View contentView, ViewGroup parent, Map<String, Object> rowData) {
		
	}
	public void afterListItemViewRefresh(CtListViewAdapter adapter, 
			int dpos, View contentView, ViewGroup parent, Map<String, Object> rowData) {
		
	}
	
	/**
	 * Returns false here; an override can return true for clicks it handles itself.
	 */
	public boolean doListItemClick(CtListViewAdapter adapter, View contentView, int dpos, Map<String, Object> rowData) {
		return false;
	}
	
	public void doViewClick(View clickView) {
		// Only a String tag is treated as a URL to execute.
		if (clickView!=null && clickView.getTag() instanceof String) {
			String url = (String)clickView.getTag();
			ctActivityHelper.doExecUrl(clickView, url);
		}
	}

	/**
	 * Returns false here; an override can return true to handle the URL itself.
	 */
	public boolean doExecUrl(View curView, String url) { return false; }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CtBaseActivityHelper.onActivityResult(this, requestCode, resultCode, data);
		// Both helpers receive every result, before the RESULT_OK check.
		AppUrlManager.returnTo(requestCode, resultCode, data, this);
		if (resultCode==RESULT_OK) {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			if (data!=null && data.getExtras()!=null) {
				Bundle extras = data.getExtras();
				// All extras are stored as strings. For requestCode 7 the map goes under
				// "ACT_RESULT_7" and the view "act_result_cmd_7" is clicked.
				for (String key : extras.keySet()) {
					resultMap.put(key, TypeUtil.ObjectToString(extras.get(key)));
				}
			}
			// 记录返回值到dataMap
			ctDataLoader.dataMap.put("ACT_RESULT_"+Integer.toString(requestCode), resultMap);
			View actResultView = CtActEnvHelper.findViewOfCtName(this, "act_result_cmd_"+Integer.toString(requestCode));
			if (actResultView!=null) {
				ctActivityHelper.doViewClicked(actResultView);
			}
		}
	}
	
	public void onCtUrlResult(String url, String resultValue, Object resultOBJ, View ctView) {
		if (url.startsWith("app://net/")) {
			String resultMapName, frmurl;
			int frmInd = url.indexOf("?URL_=");
			if (frmInd==-1) frmInd = url.indexOf("&URL_=");
			if (frmInd>=0) frmurl = url.substring(0, frmInd);
			else frmurl = url;
			resultMapName = NetUtil.getUrlParamValue(frmurl, "targetMapName");
			// The result is stored only when a name is given and the result object is a Map.
			if (resultMapName != null && resultMapName.length()>0 
				&& resultOBJ != null && resultOBJ instanceof Map<?, ?>)
				ctDataLoader.dataMap.put(resultMapName, resultOBJ);
		}
	}

	public void setClickDelayTime(int delayTimeMillis) {
		// Delegates to a static setter, so the delay is not stored per activity.
		CtActEnvHelper.setClickDelayTime(delayTimeMillis);
	}

	
}
