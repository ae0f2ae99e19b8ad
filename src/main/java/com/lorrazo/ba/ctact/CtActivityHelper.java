package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.MapComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtActivityHelper {
	/**
	 * The activity every command acts on; theAct.ctDataLoader is read afresh at each use because
	 * cvpost and return replace it.
	 */
	protected CtActivity theAct;
	protected CtActEnvHelper.CtEnvViewEvents onViewTagEvents;
	public CtActExprWatcher exprWatcher = new CtActExprWatcher();
	/**
	 * Timer slots. A slot's index is its what value and the Message.what the handler receives, so
	 * stopping one slot blanks its name ("") instead of removing it; only stopAllThread(true)
	 * empties the list.
	 */
	protected ArrayList<CtThreadListItem> threads = new ArrayList<CtThreadListItem>();
	
	public CtActivityHelper(CtActivity act) {
		theAct = act;
		onViewTagEvents = new CtActEnvHelper.CtEnvViewEvents();
		onViewTagEvents.clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks that CtActEnvHelper.canViewClick rejects are dropped without running the
				// view's action.
				if (!CtActEnvHelper.canViewClick(v)) return;
				doViewClicked(v);
			}			
		};
		// The edit_target_view tag names another view; the name is expanded against this view's
		// data map, resolved, and that view is clicked. Returning false leaves the key event to
		// default handling.
		onViewTagEvents.editorActionListener = new EditText.OnEditorActionListener() {		
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	String tvn = CtActEnvHelper.getTagItemValue(v, "edit_target_view");
		    	if (tvn!=null && tvn.length()>0) {
		    		Map<String,Object> dataMap = CtActEnvHelper.getDataMapOfView(v);
		    		tvn = CtActEnvHelper.checkSpecValue(theAct, tvn, theAct.ctDataLoader, dataMap);
		    		View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, v, tvn); 
		    		if (targetView!=null) {
		    			doViewClicked(targetView);
		    		}
		    	}         
		        return false;
		    }
		};
		onViewTagEvents.focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus loss reads onexit_target_view and focus gain reads onenter_target_view;
				// the name is expanded and resolved like edit_target_view, then the view is
				// clicked.
				String tag = "";
				if (hasFocus == false) // lose focus
					tag = CtActEnvHelper.getTagItemValue(v, "onexit_target_view");
				else tag = CtActEnvHelper.getTagItemValue(v, "onenter_target_view");
    	    	if (tag!=null && tag.length()>0) {
    	    		Map<String,Object> dataMap = CtActEnvHelper.getDataMapOfView(v);
    	    		tag = CtActEnvHelper.checkSpecValue(theAct, tag, theAct.ctDataLoader, dataMap);
    	    		View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, v, tag); 
    	    		if (targetView!=null) {
    	    			doViewClicked(targetView);
    	    		}
    	    	}				
			}			
		};
	}
	/**
	 * Every programmatic click in this class goes through here to the activity.
	 */
	public void doViewClicked(View v) {
		theAct.doViewClick(v);
	}
	/**
	 * A trimmed command containing a newline runs line by line, in order. A cancel exception from
	 * any line stops the remaining lines; the message "ABORT" ends silently, while any other
	 * message is printed and shown in an error dialog together with the command.
	 */
	public void doExecUrl(View v,String urlcmd) {
		if (urlcmd == null) return;
		try {
			urlcmd = urlcmd.trim();
			int i = urlcmd.indexOf('\n');
			if (i>0) {
				for (String s : urlcmd.split("\n")) {
					doExecUrlEx(v, s);
				}
				return;
			}
			doExecUrlEx(v,urlcmd);
		}
		catch (CtRuntimeCancelException ex) { 
			if ("ABORT".equals(ex.getMessage())) return;
			ex.printStackTrace();
			UserApp.showMessage(theAct, UserApp.getResString("ba_msg_error")
					, UserApp.getResStringFmt("ba_appurl_exec_url_error","\u6267\u884cURL\u51fa\u9519 - %s \uff1a%s",urlcmd,ex.getMessage()));
		}
	}
	/**
	 * Runs one command. Blank lines and imgurl= lines are skipped. The steps run in a fixed order:
	 * expand placeholders, offer the result to the activity, handle watch, apply the cv_ guards,
	 * then dispatch on the prefix. The first matching prefix returns.
	 */
	protected void doExecUrlEx(final View v,String urlcmd) {
		if (urlcmd==null) return;
		urlcmd = urlcmd.trim();
		if (urlcmd.length()==0) return;
		String furl = null;
		if (urlcmd.startsWith("imgurl=")) {
			return;
		}
		final Map<String, Object> dataMap = CtActEnvHelper.getDataMapOfView(v);
		String oldUrlCmd = urlcmd;
		// The expanded text is used from here on. oldUrlCmd keeps the raw text, which watch and
		// the *oval commands read, so their expressions arrive unexpanded.
		urlcmd = theAct.ctDataLoader.checkSpecValueEx(urlcmd, dataMap, true);
		// When the activity reports the command as handled, nothing below runs, watch included.
		if (theAct.doExecUrl(v,urlcmd)) return;
		if (oldUrlCmd.startsWith("cmd://watch/")) {
			String s;
			s = NetUtil.getUrlParamValue(oldUrlCmd, "expr");
			if (s!=null && s.length()>0) {
				exprWatcher.addWatch(s);
			}
			s = NetUtil.getUrlParamValue(oldUrlCmd, "unexpr");
			if (s!=null && s.length()>0) {
				exprWatcher.removeWatch(s);
			}
			return;
		}
		// A command that expands to nothing, or that hasUrlCmd rejects, ends here silently.
		if (urlcmd == null || urlcmd.length() == 0) return;
		if (!CtActEnvHelper.hasUrlCmd(urlcmd)) return;
		String checkLoginType = null;
		if (urlcmd.startsWith("cmd://")) {
			checkLoginType = NetUtil.getUrlParamValue(urlcmd, "checkLogin");
			if (checkLoginType!=null && checkLoginType.length()>0) {
				if (!UserApp.curApp().isLoggedIn()) {
					AppUrlManager.showLoginForm(theAct, null, checkLoginType);
					return;
				}
			}
		}
		// cv_checkviews is checked before any dialog; a failing field shows its toast inside
		// checkViewValues and stops the command.
		furl = NetUtil.getUrlParamValue(urlcmd, "cv_checkviews");
		if (!checkViewValues(furl)) return;
		// cv_confirm and cv_tip each show a dialog and stop. OK reruns the command with that one
		// parameter removed, so the rerun passes every earlier step again and reaches the later
		// guards. cv_confirm also has a Cancel button that drops the command, while cv_tip has
		// only OK. "#13" in the text becomes a line break.
		furl = NetUtil.getUrlParamValue(urlcmd, "cv_confirm");
		if (furl!=null && furl.length()>0) {
			final String cmd = NetUtil.removeOneUrlParam(urlcmd, "cv_confirm");
			AlertDialog.Builder builder = UserApp.createAlertDlgBuilder(theAct);
			builder.setMessage(furl.replaceAll("#13", "\n"));
			builder.setPositiveButton(UserApp.getResString("ba_btn_ok")
					, new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int whichButton) {
						UserApp.hideDialog(dialog);
        				doExecUrlEx(v, cmd);
					}});
			builder.setNegativeButton(UserApp.getResString("ba_btn_cancel"), null);
			UserApp.showDialog(builder.create());
			return;
		}
		furl = NetUtil.getUrlParamValue(urlcmd, "cv_tip");
		if (furl!=null && furl.length()>0) {
			final String cmd = NetUtil.removeOneUrlParam(urlcmd, "cv_tip");
			AlertDialog.Builder builder = UserApp.createAlertDlgBuilder(theAct);
			builder.setMessage(furl.replaceAll("#13", "\n"));
			builder.setPositiveButton(UserApp.getResString("ba_btn_ok")
					, new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int whichButton) {
        				UserApp.hideDialog(dialog);
        				doExecUrlEx(v, cmd);
					}});
			UserApp.showDialog(builder.create());
			return;
		}
		// cv_execwhen, whenever present (even empty), is trimmed and evaluated; a false result
		// stops the command.
		furl = NetUtil.getUrlParamValue(urlcmd, "cv_execwhen");
		if (furl!=null) {
			furl = CtActEnvHelper.trimExprVal(furl);
			if (!CtAcExprHelper.evalExpr(furl)) {
				return;
			}
		}
		// cv_addtohistory=1 records history before the dispatch, whatever command follows.
		furl = NetUtil.getUrlParamValue(urlcmd, "cv_addtohistory");
		if ("1".equals(furl)) {
			theAct.addToHistory();
		}
		// alert shows msg, with "#13" turned into line breaks, and an optional title.
		// clickTargetView is resolved now, before the dialog opens, and clicked after OK. An empty
		// msg shows nothing.
		if (urlcmd.startsWith("cmd://alert/")) {
			furl = NetUtil.getUrlParamValue(urlcmd, "msg");
			String title = NetUtil.getUrlParamValue(urlcmd, "title");
			String tv = NetUtil.getUrlParamValue(urlcmd, "clickTargetView");
			if (furl!=null && furl.length()>0) {
				furl = furl.replaceAll("#13", "\n");
				AlertDialog.Builder builder = UserApp.createAlertDlgBuilder(theAct);
				if (title!=null && title.length()>0) {
					builder.setTitle(title);
				}
				builder.setMessage(furl);
				final View tview = CtActEnvHelper.findActSubviewOfCtName(theAct, v, tv);
				builder.setPositiveButton(UserApp.getResString("ba_btn_ok")
						, new DialogInterface.OnClickListener() 
						{
						public void onClick(DialogInterface dialog, int whichButton) {
	        				UserApp.hideDialog(dialog);
	        				if (tview!=null) {
	        					doViewClicked(tview);
	        				}
						}});
				UserApp.showDialog(builder.create());
			}
			return;
		}
		if (urlcmd.startsWith("cmd://clearhistory/")) {
			theAct.ctDataLoaderStack.clear();
			return;
		}
		// return pops the back stack through checkReturn, or finishes the activity when the stack
		// is empty.
		if (urlcmd.startsWith("cmd://return/")) {
			if (theAct.ctDataLoaderStack.size() == 0) {
				theAct.finishAct();
			}
			else checkReturn();
			return;
		}
		if (urlcmd.startsWith("cmd://refresh/")) {
			theAct.loadData(true);
			return;
		}
		// reload rebuilds the loader's extraParams. Example: extraParams p=1 and one addparam a
		// take extp from "?p=1" to "?p=1&addparam=a", and dropping the first character gives
		// "p=1&addparam=a".
		if (urlcmd.startsWith("cmd://reload/")) {
			String extp = NetUtil.getUrlParamValue(urlcmd, "extraParams");
			if (extp==null) extp=theAct.ctDataLoader.extraParams;
			if (extp==null) extp="";
			extp = "?"+extp;
			furl = NetUtil.removeOneUrlParam(urlcmd, "extraParams");
			// Each addparam is removed from furl after it is read, so the loop reaches the next
			// occurrence. urlcmd serves as the loop value and is null afterwards; only furl is
			// read from here on.
			while ((urlcmd = NetUtil.getUrlParamValue(furl, "addparam")) != null) {
				furl = NetUtil.removeOneUrlParam(furl, "addparam");
				if (extp.length()>0) extp += "&";
				extp += "addparam="+urlcmd;
			}
			// Keys starting with addparam_, in any case, are copied into extp with their values.
			Map<String, Object> sm = NetUtil.getUrlParamMap(furl);
			for (String k : sm.keySet()) {
				if (k.toLowerCase().startsWith("addparam_")) {
					if (extp.length()>0) extp += "&";
					extp = NetUtil.setUrlParamValue(extp, k, TypeUtil.ObjectToString(sm.get(k)));
				}
			}
			// extp always starts with "?", which is dropped here; an empty result leaves the
			// loader's previous extraParams unchanged.
			if (extp.length()>0) 
				extp = extp.substring(1);
			if (extp.length() > 0) {
				theAct.ctDataLoader.extraParams = extp;
			}
			
			// refresh=1 forces a reload; otherwise loadData(false) runs.
			furl = NetUtil.getUrlParamValue(furl, "refresh");
			if ("1".equals(furl)) {
				theAct.loadData(true);
			}
			else theAct.loadData(false);
			return;
		}
		if (urlcmd.startsWith("cmd://refreshview/")) {
			theAct.refreshCtView();
			return;
		}
		if (urlcmd.startsWith("cmd://setview/")) {
			CtActEnvHelper.execSetViewCmd(theAct, v, urlcmd, theAct.ctDataLoader, dataMap, onViewTagEvents);
			return;
		}
		if (urlcmd.startsWith("cmd://clickview/")) {
			String tv = NetUtil.getUrlParamValue(urlcmd, "id");
			if (tv!=null && tv.length()>0) {
				View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, v, tv); 
				if (targetView!=null) {
					doViewClicked(targetView);
				}
			}
			return;
		}
		// The set*value commands differ only in the map they write: the view's data map, the
		// loader's dataMap, its paraMap, or the app's global param map. The *oval variants below
		// pass the raw command and true.
		if (urlcmd.startsWith("cmd://setmapvalue/")) {
			CtActEnvHelper.execSetMapCmd(theAct, v, urlcmd, theAct.ctDataLoader, dataMap, dataMap, false);
			return;
		}
		if (urlcmd.startsWith("cmd://setmainvalue/")) {
			CtActEnvHelper.execSetMapCmd(theAct, v, urlcmd, theAct.ctDataLoader, dataMap, theAct.ctDataLoader.dataMap, false);
			return;
		}
		if (urlcmd.startsWith("cmd://setparamvalue/")) {
			CtActEnvHelper.execSetMapCmd(theAct, v, urlcmd, theAct.ctDataLoader, dataMap, theAct.ctDataLoader.paraMap, false);
			return;
		}
		if (urlcmd.startsWith("cmd://setgparamvalue/")) {
			CtActEnvHelper.execSetMapCmd(theAct, v, urlcmd, theAct.ctDataLoader, dataMap, UserApp.curApp().getGParamMap(), false);
			return;
		}
		if (urlcmd.startsWith("cmd://setshareprefvalue/")) {
			CtActEnvHelper.execSetSharePrefCmd(theAct, v, urlcmd, theAct.ctDataLoader, dataMap);
			return;
		}
		if (urlcmd.startsWith("cmd://setmapoval/")) {
			CtActEnvHelper.execSetMapCmd(theAct, v, oldUrlCmd, theAct.ctDataLoader, dataMap, dataMap, true);
			return;
		}
		if (urlcmd.startsWith("cmd://setmainoval/")) {
			CtActEnvHelper.execSetMapCmd(theAct, v, oldUrlCmd, theAct.ctDataLoader, dataMap, theAct.ctDataLoader.dataMap, true);
			return;
		}
		if (urlcmd.startsWith("cmd://setparamoval/")) {
			CtActEnvHelper.execSetMapCmd(theAct, v, oldUrlCmd, theAct.ctDataLoader, dataMap, theAct.ctDataLoader.paraMap, true);
			return;
		}
		if (urlcmd.startsWith("cmd://setgparamoval/")) {
			CtActEnvHelper.execSetMapCmd(theAct, v, oldUrlCmd, theAct.ctDataLoader, dataMap, UserApp.curApp().getGParamMap(), true);
			return;
		}
		if (urlcmd.startsWith("cmd://selectitem/")) {
			doExecSelectItem(v, urlcmd);
			return;
		}
		// sort needs a list, a field and an order of asc or desc, or it does nothing. The list is
		// taken from the current data map under its name or its DataBand_ name and sorted in
		// place. The ListView found through listview (default: the list name) is redrawn when its
		// adapter is an ArrayAdapter.
		if (urlcmd.startsWith("cmd://sort/")) {
			String listname = NetUtil.getUrlParamValue(urlcmd, "list");
			String field = NetUtil.getUrlParamValue(urlcmd, "field");
			String order = NetUtil.getUrlParamValue(urlcmd, "order");
			if (("desc".equals(order) || "asc".equals(order)) && listname!=null&&field!=null) {
				Map<String, Object> curDataMap = theAct.ctDataLoader.getCurrentDataMap();
				Object obj = curDataMap.get(listname);
				if (obj==null && curDataMap.containsKey("DataBand_"+listname)) {
					obj = curDataMap.get("DataBand_"+listname);
				}
				List<Map<String, Object>> data = TypeUtil.CastToList_SO(obj);
				if (data != null) {
					MapComparator.sort(data,field,false,"asc".equals(order));
					String listview = NetUtil.getUrlParamValue(urlcmd, "listview");
					if (listview==null || listview.length()==0) listview=listname;
					int fieldViewId = theAct.ctDataLoader.getFieldViewId(listview);
					View fview = theAct.findViewById(fieldViewId);
					if (fview instanceof ListView) {
						ListView lv = (ListView)fview;
						ListAdapter la = lv.getAdapter();
						if (la instanceof ArrayAdapter<?>) {
							((ArrayAdapter<?>)la).notifyDataSetChanged();
						}
					}
				}
			}
			return;
		}
		if (urlcmd.startsWith("cmd://cvpost/")) {
			final Map<String,String> cmdParams = TypeUtil.CastToMap_SS(NetUtil.getUrlParamMap(urlcmd));
			String postFields = cmdParams.get("postfields");
			Map<String, Object> oldPostParams = new HashMap<String, Object> ();
			if ("1".equals(cmdParams.get("useCurCvHelper")) || "1".equals(cmdParams.get("usePrevPostFields"))) {
				if (theAct.ctDataLoader.postParams!=null)
					oldPostParams.putAll(theAct.ctDataLoader.postParams);
			}
			Map<String,Object> pm = getCvPostMap(oldPostParams,postFields);
			if (!"1".equals(cmdParams.get("useCurCvHelper"))) {
				Map<String,Object> uiValMap = new HashMap<String,Object> ();
				CtActEnvHelper.saveUiValueMap(theAct, theAct.getRootView(), uiValMap);
				if (uiValMap.size()==0) uiValMap=null;
				theAct.ctDataLoader.uiValMap = uiValMap;
				theAct.ctDataLoaderStack.add(theAct.ctDataLoader);
				theAct.setCtDataLoader(new CvDataLoader());
			}
			// initLoaderParams applies to whichever loader is now current, the new one or the kept
			// one; a non-empty post map forces a reload.
			theAct.ctDataLoader.initLoaderParams(theAct, cmdParams);
			boolean reload = "1".equals(cmdParams.get("forceRefresh"));
			if (pm.size()>0) {
				theAct.ctDataLoader.postParams = pm;
				reload = true;
			}
			theAct.loadData(reload);
			return;
		}
		// cvadd loads into a separate loader and keeps the current page and loader; see
		// runCvRequest.
		if (urlcmd.startsWith("cmd://cvadd/")) {
			final Map<String,String> cmdParams = TypeUtil.CastToMap_SS(NetUtil.getUrlParamMap(urlcmd));
			runCvRequest(v, cmdParams);
			return;
		}
		// Acts only when the current loader is a CvDataLoader. Missing cvId and itemId are filled
		// from that loader, and the reply is stored under CellClick_Res.
		if (urlcmd.startsWith("cmd://cvcellclick/")) {
			if (theAct.ctDataLoader instanceof CvDataLoader) {
				CvDataLoader loader = (CvDataLoader)theAct.ctDataLoader;
				Map<String,String> cmdParams = TypeUtil.CastToMap_SS(NetUtil.getUrlParamMap(urlcmd));
				if (!cmdParams.containsKey("cvId")) cmdParams.put("cvId", Integer.toString(loader.dataId));
				if (!cmdParams.containsKey("itemId")) cmdParams.put("itemId", Integer.toString(loader.itemId));
				cmdParams.put("ctAction", "CellClick");
				cmdParams.put("targetMapName", "CellClick_Res");
				runCvRequest(v, cmdParams);
			}
			return;
		}
		if (urlcmd.startsWith("cmd://addthread/")) {
			doExecThreadAdd(v,urlcmd);
			return;
		}
		if (urlcmd.startsWith("cmd://stopthread/")) {
			doExecThreadStop(v,urlcmd);
			return;
		}
		// Any command whose prefix matched nothing above is handed over as a navigation URL.
		AppUrlManager.gotoURL(theAct, v, urlcmd);
	}
	/**
	 * Pops the top of ctDataLoaderStack, makes it current and redraws, then reapplies the UI
	 * values saved by cvpost. An empty stack does nothing.
	 */
	public void checkReturn() {
		if (theAct.ctDataLoaderStack.size() == 0) return;
		theAct.setCtDataLoader(theAct.ctDataLoaderStack.remove(theAct.ctDataLoaderStack.size()-1));
		theAct.refreshCtView();
		if (theAct.ctDataLoader.uiValMap!=null) {
			CtActEnvHelper.restoreUiValueMap(theAct, theAct.getRootView(), theAct.ctDataLoader.uiValMap);
		}
	}
	/**
	 * Loads CV data into a fresh CvDataLoader and stores its dataMap in the current loader's
	 * dataMap under targetMapName, defaulting to "CV_ADD_MAP_" plus the dataId (e.g.
	 * CV_ADD_MAP_12). Without forceRefresh and without post fields, a cache hit is used at once.
	 * Otherwise the load runs with callbacks, and the map goes into whichever loader is current
	 * when the data arrives. clickTargetView is clicked after the map is stored.
	 */
	private void runCvRequest(final View v,final Map<String,String> cmdParams) {
		String postFields = cmdParams.get("postfields");
		Map<String, Object> oldPostParams = new HashMap<String, Object> ();
		if ("1".equals(cmdParams.get("usePrevPostFields"))) {
			if (theAct.ctDataLoader.postParams!=null)
				oldPostParams.putAll(theAct.ctDataLoader.postParams);
		}
		Map<String,Object> pm = getCvPostMap(oldPostParams,postFields);
		final CvDataLoader cvLoader = new CvDataLoader();
		cvLoader.initLoaderParams(theAct, cmdParams);
		boolean reload = "1".equals(cmdParams.get("forceRefresh"));
		if (pm.size()>0) {
			cvLoader.postParams = pm;
			reload = true;
		}
		String mapName = cmdParams.get("targetMapName");
		if (mapName == null || mapName.length()==0) mapName="CV_ADD_MAP_"+Integer.toString(cvLoader.dataId);
		final String mapName0 = mapName;
		final String clickTarget = cmdParams.get("clickTargetView");
		if (!reload && cvLoader.tryLoadFromCache()) {
			theAct.ctDataLoader.dataMap.put(mapName0, cvLoader.dataMap);
			if (clickTarget != null && clickTarget.length()>0) {
				View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, v, clickTarget); 
				if (targetView!=null) {
					doViewClicked(targetView);
				}
			}
		}
		else {
			cvLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
				public void onDataError(String message) {
					// Errors that AppUrlManager treats as login errors are handled there; all
					// others show a dialog with an OK button.
					if (AppUrlManager.showLoginError(theAct,message)) return;
					AlertDialog.Builder builder = UserApp.createAlertDlgBuilder(theAct);
					builder.setTitle(UserApp.getResString("ba_msg_error"));
					builder.setMessage(message);
					builder.setPositiveButton(UserApp.getResString("ba_btn_ok"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							UserApp.hideDialog(dialog);
						}});
					UserApp.showDialog(builder.create());
				}
				public void onDataCanceled() {
				}
				public void onDataLoaded(CtDataLoader loader) {
					theAct.ctDataLoader.dataMap.put(mapName0, cvLoader.dataMap);
					if (clickTarget != null && clickTarget.length()>0) {
						View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, v, clickTarget); 
						if (targetView!=null) {
							doViewClicked(targetView);
						}
					}
				}
				@Override
				public void afterFetchData() {
				}
			});
			if (reload) cvLoader.refreshData();
			else cvLoader.loadData();
		}
	}
	/**
	 * Parses "name=expr,name2:expr2" into postMap, creating a new map when postMap is null; the
	 * given map is modified and returned. Each expr is wrapped as ${expr} and expanded, and when
	 * the expansion returns the wrapper unchanged the bare text is stored as a literal. Entries
	 * without = or : are skipped, a repeated name overwrites the earlier value, and splitting at
	 * commas means an expr cannot hold one.
	 */
	public Map<String,Object> getCvPostMap(Map<String,Object> postMap,String postFields) {
		if (postMap == null) postMap = new HashMap<String,Object> (); 
		if (postFields!=null && postFields.length()>0) {
			String sf = postFields;
			while (sf != null && !"".equals(sf)) {
				int i = sf.indexOf(',');
				String s;
				if (i>=0) {
					s = sf.substring(0,i);
					sf = sf.substring(i+1);
				}
				else {
					s = sf;
					sf = null;
				}
				i = s.indexOf('=');
				if (i<0) i = s.indexOf(':');
				if (i>=0) {
					String fn = s.substring(0,i);
					String fs = s.substring(i+1);
					String si = "${"+fs+"}";
					String v = CtActEnvHelper.checkSpecValue(theAct,si, theAct.ctDataLoader, null);
					if (si.equals(v)) v = fs;
					postMap.put(fn, v);
				}
			}
		}
		return postMap;
	}
	
	/**
	 * Checks comma-separated "viewName=label" pairs by reading ${VIEW[viewName]}. A plain label
	 * means the view is required, and an empty value toasts the field-not-nullable message with
	 * the label. [NOTNULL]label does the same without the prefix, [NOTNULL_MSG]text toasts the
	 * text verbatim, and other bracketed labels impose nothing. The first failure returns false;
	 * null or empty input returns true.
	 */
	public boolean checkViewValues(String viewVals) {
		if (viewVals!=null && viewVals.length()>0) {
			String sf = viewVals;
			while (sf != null && !"".equals(sf)) {
				int i = sf.indexOf(',');
				String s;
				if (i>=0) {
					s = sf.substring(0,i);
					sf = sf.substring(i+1);
				}
				else {
					s = sf;
					sf = null;
				}
				i = s.indexOf('=');
				if (i<0) i = s.indexOf(':');
				if (i>=0) {
					String fn = s.substring(0,i);
					String fs = s.substring(i+1);
					String si = "${VIEW["+fn+"]}";
					String v = CtActEnvHelper.checkSpecValue(theAct,si, theAct.ctDataLoader, null);
					if (!fs.startsWith("[") && (v==null || v.length()==0)) {
						UserApp.showToast(theAct,UserApp.getResStringFmt("ba_ctact_field_not_nullable", "\u8bf7\u586b\u5199%s\u7684\u5185\u5bb9",fs));
						return false;
					}
					if (fs.startsWith("[NOTNULL]") && (v==null || v.length()==0)) {
						UserApp.showToast(theAct,UserApp.getResStringFmt("ba_ctact_field_not_nullable", "\u8bf7\u586b\u5199%s\u7684\u5185\u5bb9",fs.substring("[NOTNULL]".length())));
						return false;
					}
					if (fs.startsWith("[NOTNULL_MSG]") && (v==null || v.length()==0)) {
						UserApp.showToast(theAct,fs.substring("[NOTNULL_MSG]".length()));
						return false;
					}
				}
			}
		}
		return true;
	}
	protected void doExecSelectItem(final View v,String urlcmd) {
		String itemListStr = NetUtil.getUrlParamValue(urlcmd, "itemlist");
		final String itemTarget = NetUtil.getUrlParamValue(urlcmd, "target");
		String textField = NetUtil.getUrlParamValue(urlcmd, "textfield");
		String valueField = NetUtil.getUrlParamValue(urlcmd, "valuefield");
		String imageField = NetUtil.getUrlParamValue(urlcmd, "imagefield");
		String logo = NetUtil.getUrlParamValue(urlcmd, "backGroundResource");
		final String setvalue = NetUtil.getUrlParamValue(urlcmd, "setvalue");
		final String resultKey = NetUtil.getUrlParamValue(urlcmd, "result");
		String needtrim = NetUtil.getUrlParamValue(urlcmd, "needtrim");
		boolean needTrim = needtrim!=null && needtrim.equals("1");
		List<Map<String, Object>> dataList = null;
		if (itemListStr!=null&&itemListStr.length()>0) {
			// inline item list: {value=text,value=text,...} or {text,text,...}
			if (itemListStr.startsWith("{") && itemListStr.endsWith("}")) {
				// Example: "{1=Yes,0=No}" yields rows TEXT=Yes,VALUE=1 and TEXT=No,VALUE=0 and
				// sets the value field to VALUE, while "{Red,Blue}" yields TEXT-only rows and uses
				// TEXT as the value. Items split at each comma, and value and text split at the
				// first = or else the first colon.
				dataList = new ArrayList<Map<String,Object>>();
				String vals = itemListStr.substring(1,itemListStr.length()-1);
				// Inline lists override any textfield and valuefield given in the command.
				valueField = textField = "TEXT";
				while (vals != null && !"".equals(vals)) { // more items
					int i = vals.indexOf(',');
					String itemText;
					if (i>=0) {
						itemText = vals.substring(0,i);
						vals = vals.substring(i+1);
					}
					else {
						itemText = vals;
						vals = null;
					}
					String itemImage="";
					i = itemText.indexOf('=');
					if (i<0) i = itemText.indexOf(':');
					String itemValue=null;
					if (i>=0) {
						itemValue = itemText.substring(0,i);
						itemText = itemText.substring(i+1);
						// With imagefield set, an item that has a value part can also carry an
						// image after a colon: "1=Yes:icon" gives text Yes, with icon stored under
						// the imagefield name.
						if(imageField!=null&&!imageField.equals("")) {
							int j = itemText.indexOf(':');
							if(j>=0) {
								itemImage=itemText.substring(j+1);
								itemText=itemText.substring(0,j);
							}
						}
					}
					Map<String,Object> m = new HashMap<String, Object>();
					if (needTrim && itemText!=null) m.put("TEXT", itemText.trim());
					else m.put("TEXT", itemText);
					if(itemImage!=null&&!itemImage.equals("")) {
						m.put(imageField, itemImage);
					}
					if (i>=0) // has value
					{
						if (needTrim && itemValue!=null) m.put("VALUE", itemValue.trim());
						else m.put("VALUE", itemValue);
						valueField = "VALUE";
					}
					// With needtrim, an item whose value and text are both blank is left out;
					// without needtrim, blank items are kept.
					if(needTrim && ((itemValue==null||itemValue.trim()==null||itemValue.trim().equals("")) && (itemText==null||itemText.trim()==null||itemText.trim().equals(""))))
					{
					}
					else {
						dataList.add(m);
					}
				}
			}
			else {
				// Lookup order: the name itself when it holds a list, then DROPDOWNSQL_ and DataBand_ prefixes, then a
				// property path whose RESULT_LIST or RESULT_MAP[RESULT_KEY] supplies the list.
				Map<String, Object> ctMap = theAct.ctDataLoader.getCurrentDataMap();
				if (ctMap.get(itemListStr) instanceof List)
					dataList = TypeUtil.CastToList_SO(ctMap.get(itemListStr));
				if (dataList == null)
					dataList = TypeUtil.CastToList_SO(ctMap.get("DROPDOWNSQL_"+itemListStr));
				if (dataList == null)
					dataList = TypeUtil.CastToList_SO(ctMap.get("DataBand_"+itemListStr));
				if (dataList==null) {
					Map<String, Object> vfm = CtActEnvHelper.GetMapPropertyInfo(ctMap, itemListStr);
					if (vfm != null) {
						Object obj;
						String vs = (String)vfm.get("RESULT_KEY");
						List<Object> dl = (List<Object>)vfm.get("RESULT_LIST");
						Map<String, Object> dm = (Map<String, Object>)vfm.get("RESULT_MAP");
						if (dl != null) {
							dataList =TypeUtil.CastToList_SO( dl);
						}
						else if (dm != null && (obj=dm.get(vs)) instanceof List) {
							dataList = TypeUtil.CastToList_SO(obj);
						}
					}
				}
			}
		}
		if (dataList == null || dataList.size() == 0) {
			urlcmd = NetUtil.getUrlParamValue(urlcmd, "emptyHint");
			if (urlcmd!=null && urlcmd.length()>0) {
				UserApp.showToast(theAct, urlcmd);
			}
			return;
		}
		// Defaults for named lists: text comes from TEXT, and the value from VALUE when the first
		// row has that key, else from the text field.
		if (textField == null || textField.length()==0) textField = "TEXT";
		if (valueField == null || valueField.length()==0) {
			Map<String,Object> rowMap = dataList.get(0);			
			valueField = rowMap.containsKey("VALUE") ? "VALUE" : textField;
		}
		// current value of the view's item_value tag
		String curVal = CtActEnvHelper.getTagItemValue(v,"item_value");
		// Placeholders in the tag are expanded. The first row whose value equals the result is
		// preselected, else row 0.
		curVal = CtActEnvHelper.checkSpecValue(theAct, curVal, theAct.ctDataLoader, null);
		if (curVal == null) curVal = "";
		// construct text/value list
		String[] ss = new String[dataList.size()];
		String[] sv = new String[dataList.size()];
		int defIndex = -1;
		for (int i=0;i<dataList.size();i++) {
			Map<String,Object> rowMap = dataList.get(i);
			String t = TypeUtil.ObjectToString(rowMap.get(textField));
			// A missing text shows as "index:null" and a missing value falls back to the index, so
			// every row can be shown and chosen.
			if (t==null) t=Integer.toString(i)+":null";
			ss[i] = t;
			sv[i] = TypeUtil.ObjectToString(rowMap.get(valueField));
			if (sv[i] == null) sv[i] = Integer.toString(i);
			if (defIndex < 0 && curVal.equals(sv[i])) defIndex = i;
		}
		if (defIndex < 0) defIndex = 0;
		final String[] sval = sv;
		final List<Map<String, Object>> clist = dataList;
		final String[] cshown = ss;
		final String clickTarget = NetUtil.getUrlParamValue(urlcmd, "clickTargetView");
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				UserApp.hideDialog(dialog);
				String curv = sval[which];
				String curmsg = cshown[which];
				if (resultKey!=null && resultKey.length()> 0) {
					theAct.ctDataLoader.paraMap.put(resultKey, clist.get(which));
				}
				CtActEnvHelper.setTagItemValue(v, "item_value", curv);
				View msgv = null;
				if (itemTarget!=null&&itemTarget.length()>0) {
					// target is looked up as an id resource of that name, then as ct_field_ plus
					// the name. Without target, the clicked view itself is used when it is a
					// TextView.
					int itid =AppUrlManager.getAndroidResourceIdOfURL("res://id/"+itemTarget); 
					if (itid<=0) itid = AppUrlManager.getAndroidResourceIdOfURL("res://id/ct_field_"+itemTarget);
					if (itid>0) msgv = theAct.findViewById(itid);
				}
				else if ((v instanceof TextView) || (v instanceof EditText) || (v instanceof Button)) {
					msgv = v;
				}
				if (msgv != null) {
					if(setvalue!=null&&setvalue.equals("1")) {
						CtActEnvHelper.setCtViewValue(theAct, msgv, null, curv, theAct.ctDataLoader, null);
					}
					else {
						// set value by text
						CtActEnvHelper.setCtViewValue(theAct, msgv, null, curmsg, theAct.ctDataLoader, null);
					}
				}
				// execute clickTargetView
				if (clickTarget != null && clickTarget.length()>0) {
					View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, v, clickTarget); 
					if (targetView!=null) {
						doViewClicked(targetView);
					}
				}
			}
		};
		// imagefield switches to the image-list dialog. backGroundResource is read as hex after
		// "0x" or as a number, and as a resource URL when parsing throws. This path uses no
		// preselection and no hideRadioBox.
		if(imageField!=null&&!imageField.equals("")) {
			int logoId =0;
			if(logo!=null&&!logo.equals("")) {
				try{
					if (logo.startsWith("0x"))
			            logoId = Integer.parseInt(logo.substring(2, logo.length()),16);
					else logoId = TypeUtil.ObjectToInt(logo);
				}
				catch(Throwable e){
					logoId=AppUrlManager.getAndroidResourceIdOfURL(logo);
				}
				
			}
			showSelect(theAct,NetUtil.getUrlParamValue(urlcmd, "title"),textField,valueField,clickTarget,imageField,dataList
				,NetUtil.getUrlParamValue(urlcmd, "cancelButton"),ocl,logoId);
			return;
		}
		AlertDialog.Builder wb = UserApp.createAlertDlgBuilder(theAct);
		String title = NetUtil.getUrlParamValue(urlcmd, "title");
		if (title!=null && title.length()>0) wb.setTitle(title);
		
		//不显示选择框
		if ("1".equals(NetUtil.getUrlParamValue(urlcmd, "hideRadioBox"))){
			// setItems closes the dialog on tap by itself; the single-choice list relies on
			// hideDialog inside ocl.
			wb.setItems(ss, ocl);
		}else
			//显示选择框
		wb.setSingleChoiceItems(ss, defIndex, ocl);
		String cancelBtn = NetUtil.getUrlParamValue(urlcmd, "cancelButton");
		if (cancelBtn!=null && cancelBtn.length()>0) {
			wb.setNegativeButton(cancelBtn, null);
		}
		UserApp.showDialog(wb.create());
	}
	/**
	 * Each map becomes a row. The txkey and vlkey values are cast to String, and imgkey holds a
	 * hex "0x…" id, a number, or a resource URL resolved by AppUrlManager when parsing throws.
	 * Rows keep dataList order, so the position passed to onclick matches the arrays built in
	 * doExecSelectItem. A null title uses the default selector title, and the cancel button only
	 * dismisses.
	 */
	public void showSelect(Context context,String title,String txkey,String vlkey,String cmdkey,String imgkey,List<Map<String,Object>> dataList,String cancel,DialogInterface.OnClickListener onclick,int logo) {  
	    // 自定义一个内部数据列表类
	    ArrayList<CtImageListItem> listItems = new ArrayList<CtImageListItem>();
	    for(Map<String,Object> data:dataList) {
	    	CtImageListItem lItem = new CtImageListItem();
	    	lItem.text = (String)data.get(txkey);
	    	lItem.value = (String)data.get(vlkey);
	    	String idURI = (String)data.get(imgkey);
	    	try{
				if (idURI.startsWith("0x"))
					lItem.imgid = Integer.parseInt(idURI.substring(2, idURI.length()),16);
				else lItem.imgid=TypeUtil.ObjectToInt(idURI);
			}
			catch(Throwable e){
				lItem.imgid=AppUrlManager.getAndroidResourceIdOfURL(idURI);
			}
	    	listItems.add(lItem);
	    }    
	    // 自定义一个继承ArrayAdapter的Adapter类
	    CtImageListAdapter listAdapter = new CtImageListAdapter((Activity)context, listItems,logo);
	    // 用创建的Adapter，构造AlertDialog 
	    AlertDialog.Builder builder = UserApp.createAlertDlgBuilder(context);
	    if(title==null){
	    	builder.setTitle(UserApp.getResStringFmt("ba_ctact_selector_title", "\u8bf7\u9009\u62e9"));
	    }
	    else builder.setTitle(title);
	    builder.setAdapter(listAdapter,onclick);
	    if(cancel!=null&&cancel.length()>0)
	    	builder.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    		}});
	    UserApp.showDialog(builder.create());
	} 
	/**
	 * Returns false when no watched expression changed. Otherwise the stored values are refreshed
	 * first. With no command attached the data reloads without forcing; otherwise the commands run
	 * against the content root view. Returns true in both cases.
	 */
	public boolean checkWatchExpr() {
		if (exprWatcher.isChanged()) {
			String cmd = exprWatcher.getChangedCmds();
			if (cmd == null || cmd.length()==0) {
				exprWatcher.refreshValues();
				theAct.loadData(false);
			}
			else {
				exprWatcher.refreshValues();
				doExecUrl(theAct.findViewById(android.R.id.content), cmd);
			}
			return true;
		}
		return false;
	}

	/**
	 * Registers a named repeating click timer. A delay that does not parse as an int throws a
	 * cancel exception carrying the error message, which doExecUrl shows. A name already in use
	 * makes this a no-op. Otherwise the first blank slot is reused or a new one is appended, and
	 * what is set to the slot index.
	 */
	protected void doExecThreadAdd(final View v,String urlcmd) {
		//cmd://addthread/?name=...&clickTargetView=...&delay=100
		final String name = NetUtil.getUrlParamValue(urlcmd, "name");
		final String clickTarget = NetUtil.getUrlParamValue(urlcmd, "clickTargetView");
		final String delay = NetUtil.getUrlParamValue(urlcmd, "delay");
		// A missing or malformed delay is reported with the command, as doExecUrl reports errors.
		int delayMillis;
		try {
			delayMillis = Integer.parseInt(delay);
		} catch (NumberFormatException e) {
			throw new CtRuntimeCancelException(UserApp.getResStringFmt("ba_ctact_thread_delay_error", "计时参数delay错误：%s", delay));
		}
	
		for(int i=0; i<threads.size();i++) {
			CtThreadListItem item = threads.get(i);
			if(item.name.equals(name)) { //thread name exists
				return;
			}
		}
		for(int i=0; i<threads.size();i++) {
			CtThreadListItem item = threads.get(i);
			if(item.name.equals("")) { //reserve a free item
				
				 item.name=name;
				 item.delayMillis=delayMillis;
				 item.clickview=clickTarget;
				 item.what = i;
				
				 // The new Thread only runs the first pass, which sends one Message and schedules
				 // the runnable on handler. Every later pass runs on the handler's looper every
				 // delayMillis, each sending a Message whose what selects this slot.
				 Runnable mUpdateResults = new Runnable() {
					 public void run() {
						 Message msg = new Message();
						 msg.what = item.what;
						 handler.sendMessage(msg);
						 handler.postDelayed(this, item.delayMillis);
					 }
				 };
				 item.runnable = mUpdateResults;
				 item.view = v;
				 Thread thread = new Thread(item.runnable);
				 item.thread = thread;
				 // startTick is written as NAME_STARTTICK into the view's data map on every tick.
				 item.startTick = System.currentTimeMillis();
				 thread.start();
				 return;
			}
		}
		// No free slot: append a new one, whose what is the list size before adding.
		CtThreadListItem item = new CtThreadListItem();
		item.name=name;
		item.delayMillis=delayMillis;
		item.clickview=clickTarget;
		item.what = threads.size();
		
		threads.add(item);
		
		 Runnable mUpdateResults = new Runnable() {
			 public void run() {
				 Message msg = new Message();
				 msg.what = item.what;
				 handler.sendMessage(msg);
				 handler.postDelayed(this, item.delayMillis);
			 }
		 };
		 item.runnable = mUpdateResults;
		 item.view = v;
		 Thread thread = new Thread(item.runnable);
		 item.thread = thread;
		 item.startTick = System.currentTimeMillis();
		 thread.start();
	}
	/**
	 * all=1 stops and clears every timer. Otherwise the named slot's pending callback is removed
	 * and the slot blanked for reuse, leaving the other indexes unchanged; an unknown name does
	 * nothing.
	 */
	protected void doExecThreadStop(final View v,String urlcmd) {
		//cmd://stopthread/?name=...
		String all = NetUtil.getUrlParamValue(urlcmd, "all");
		if(all!=null&&all.equals("1")) {
			stopAllThread(true);
			return;
		}
		final String name = NetUtil.getUrlParamValue(urlcmd, "name");
		int i=0;
		for(i=0; i<threads.size();i++) {
			CtThreadListItem item = threads.get(i);
			if(item.name.equals(name)) { //thread name exists
				if(handler!=null && item.runnable != null)
					handler.removeCallbacks(item.runnable);
				item.name="";
				item.runnable=null;
				item.thread=null;
				return;
			}
		}
	}
	/**
	 * realstop=true blanks all names and empties the list. false keeps the names and settings but
	 * nulls runnable and thread, which is the paused state that resumeAllThread looks for.
	 */
	public void stopAllThread(boolean realstop) {
		for(int i=0; i<threads.size();i++) {
			CtThreadListItem item = threads.get(i);
			if(!item.name.equals("")) {
				if(handler!=null && item.runnable != null)
					handler.removeCallbacks(item.runnable);
				if(realstop) item.name="";
				item.runnable=null;
				item.thread=null;
			}
		}
		if(realstop) threads.clear();
	}
	
	/**
	 * Restarts every named slot paused by stopAllThread(false), keeping its what, view, delay and
	 * original startTick.
	 */
	public void resumeAllThread() {
		for(int i=0; i<threads.size();i++) {
			final CtThreadListItem item = threads.get(i);
			if(!item.name.equals("") && item.runnable == null && item.thread == null) {
				 Runnable mUpdateResults = new Runnable() {
					 public void run() {
						 Message msg = new Message();
						 msg.what = item.what;
						 handler.sendMessage(msg);
						 handler.postDelayed(this, item.delayMillis);
					 }
				 };
				 item.runnable = mUpdateResults;
				 Thread thread = new Thread(item.runnable);
				 item.thread = thread;
				 thread.start();
			}
		}
	}
	/**
	 * One row of the image picker: display text, value, and the image resource id.
	 */
	public static class CtImageListItem {
		public String text;
		public String value;
		public int imgid;
	}
	 // 自定义的一个 Adapter
    public static class CtImageListAdapter extends ArrayAdapter<CtImageListItem> {
      
        private Activity activity;
        private List<CtImageListItem> objects;
        // default background drawable resource id
        private int background=2130838015;
        
        /**
         * A logo greater than 0 replaces the default row background; 0 keeps it.
         */
        public CtImageListAdapter(Activity activity, List<CtImageListItem> objects,int logo) {
          super(activity, 0, objects);   
          this.activity = activity;
          this.objects = objects;
          if(logo>0)	 	   
	       background =logo; 
         }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new RelativeLayout for each row without reusing convertView. The image sits
            // at the left, centred vertically, with a 10dp left margin and 30dp top and bottom
            // margins; the text sits to its right in black at size 18.
            CtImageListItem data = objects.get(position);
            // 整个布局管理器
            RelativeLayout layout = new RelativeLayout(activity);
            layout.setBackgroundResource(background);
            // 图片
            ImageView image = new ImageView(activity);
            RelativeLayout.LayoutParams imageParams = 
                  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageParams.leftMargin = CtActivityHelper.dip2px(activity, 10);
            imageParams.topMargin = CtActivityHelper.dip2px(activity, 30);
            imageParams.bottomMargin = CtActivityHelper.dip2px(activity, 30);
            image.setLayoutParams(imageParams);
            image.setBackgroundResource(data.imgid);
            // The image's id is set to its resource id so that the title's RIGHT_OF rule can refer
            // to it.
            image.setId(data.imgid);
            layout.addView(image, imageParams);
            //文字标题       
            TextView titleText = new TextView(activity);
            RelativeLayout.LayoutParams titleParams = 
            		new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.RIGHT_OF, image.getId());
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            titleParams.leftMargin = CtActivityHelper.dip2px(activity, 10);
            titleText.setLayoutParams(titleParams);
            titleText.setTextColor(Color.BLACK);
            titleText.setTextSize(18);
            titleText.setText(data.text);
            layout.addView(titleText, titleParams);
            return layout;
           }
    }
    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Example: at density 2.0, 10dp gives 10*2+0.5=20.5, which truncates to 20; adding 0.5
        // rounds positive values to the nearest pixel.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dip
     */
    public static int px2dip(Context context, float pxValue) {
        // Inverse of dip2px: 45px at density 2.0 gives 22.5+0.5=23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * Bookkeeping for one timer slot; a name of "" marks the slot free.
     */
    public static class CtThreadListItem {
    	public int what;
    	public String name;
    	public String clickview;
    	public int delayMillis;
    	public View view;
    	public Runnable runnable;
    	public Thread thread;
    	public long startTick;
    }
    /**
     * Created with the helper; the no-argument Handler binds to the Looper of the constructing
     * thread. A what outside the list is ignored. Otherwise NAME_STARTTICK and NAME_CURTICK
     * (milliseconds as strings) go into the registering view's data map before clickTargetView is
     * clicked, so the clicked view's command can read them. When the target is not found, the tick
     * does nothing.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) { // process incoming messages here
        	if(msg.what >=0 && msg.what < threads.size()) {
        		CtThreadListItem item = threads.get(msg.what);
        		View targetView = CtActEnvHelper.findActSubviewOfCtName(theAct, item.view, item.clickview);
        		if(targetView!=null) {
        			Map<String,Object> dm = CtActEnvHelper.getDataMapOfView(item.view);
        			dm.put(item.name+"_STARTTICK", Long.toString(item.startTick));
        			long curTick = System.currentTimeMillis();
        			dm.put(item.name+"_CURTICK", Long.toString(curTick));
        			doViewClicked(targetView);
        		}
        	}
            super.handleMessage( msg );
        }
    };
    /**
     * Passes straight through to CtActEnvHelper's click delay setting.
     */
    public void setClickDelayTime(int time)
    {
    	CtActEnvHelper.setClickDelayTime(time);
    }
    /**
     * Orders map rows by fieldName. Both values are converted to double when possible and compared
     * numerically, falling back to string order when conversion throws; desc negates the result.
     * Example: "10" vs "9" sorts 9 first numerically, whereas string order would put "10" first.
     */
    public static class ListSortComparator implements Comparator<Object>{
    	private String fieldName;
    	private boolean desc;
    	
    	public ListSortComparator(String fieldName,boolean desc) {
    		this.fieldName=fieldName;
    		this.desc=desc;
    	}
    	public int compare(Object obj1,Object obj2) { 
    		int ret = 0;
    		String s1, s2;
    		try {
    			Map<String,Object> m1 = (Map<String,Object>)obj1;
    			Map<String,Object> m2 = (Map<String,Object>)obj2;
    		
    			// A missing field counts as "", and rows that are not maps or hold non-String
    			// values compare equal (0).
    			s1 = m1.get(fieldName)==null?"":(String)m1.get(fieldName);
    			s2 = m2.get(fieldName)==null?"":(String)m2.get(fieldName);
	    	} catch(Exception e) {
	    		return 0;
	    	}
    		try {
    			double d1 = TypeUtil.ObjectToDouble(s1);
    			double d2 = TypeUtil.ObjectToDouble(s2);
    			ret = Double.compare(d1, d2);
    			if (desc) ret = -ret;
    		} catch (Exception e) {
    			ret = s1.compareTo(s2);
    			if (desc) ret = -ret;
    		}
    		return ret;
    	}
    }
   
}
