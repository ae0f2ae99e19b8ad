/*
 * Binds a small tag language to Android view trees: a view's String tag holds newline-separated
 * name=value items and URL-like command lines, and view texts may contain ${...} placeholders and
 * $[[...]] expressions. createCtTagUI and createCtTagUIEx walk the tree through checkViewTextTags,
 * which expands each view's text and then runs its tag items (initial value, visibility, enabled
 * and selected conditions, focus, image URL) and attaches listeners taken from one shared
 * CtEnvViewEvents. Clicks, editor actions and focus changes lead to doSimpleViewClicked and
 * doUrlBlockExec, which split a tag into lines, expand each with checkSpecValueEx and hand it to
 * the caller's callback or to AppUrlManager.gotoURL. checkSpecValueEx resolves placeholders from a
 * fixed sequence of sources and evaluates expressions last. The click-debounce fields are static,
 * so every view and activity shares them.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorrazo.ba.ct.NetUtil;
import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.ba.util.HanziToPinyin;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CtActEnvHelper
{
	/**
	 * Default debounce window in milliseconds, used when the view's tag has no click_delay item.
	 */
	private static int clickDelayTime = 1000;
	/**
	 * Id and time of the last accepted click; only one pair is kept, so a click on a different
	 * view starts a new window at once.
	 */
	private static int lastClickViewId = 0;
	private static long lastClickTick = 0;
	
	/**
	 * Changes the default window for all later checks; a click_delay item in a view's tag still
	 * overrides it.
	 */
	public static void setClickDelayTime(int ms)
	{
		clickDelayTime = ms;
	}
	
	// 主要是为了防止快速点击两次
	public static boolean canViewClick(View v)
	{
		// A click is rejected only when it comes from the same view id as the last accepted click
		// and falls inside the window. With delay 1000, accepted clicks at 5000 and a repeat at
		// 5600 is rejected (600 < 1000), while 6100 is accepted. Rejected clicks do not move
		// lastClickTick, so the window is always measured from the last accepted click.
		long curTick = System.currentTimeMillis();
		long delayTime = clickDelayTime;
		String fmtTag = "";
		// The added newline gives a click_delay item on the last tag line a terminator, so the
		// search for the end of its value succeeds.
		if (v.getTag()!=null)
			fmtTag = v.getTag().toString() + "\n";
		int p = fmtTag.indexOf("click_delay=");
		if (p>=0)
		{
			int p2 = fmtTag.indexOf("\n",p);
			if (p2>=0)
			{
				// 12 is the length of "click_delay="; for a tag line "click_delay=300" the text
				// between it and the newline is "300".
				String sTime = fmtTag.substring(p+12,p2);
				delayTime = Long.parseLong(sTime);
			}
		}
		// Views are compared only by id, so two distinct views that share an id count as the same
		// view here.
		if ((lastClickViewId==v.getId()) && (curTick-lastClickTick<delayTime))
			return false;
		lastClickViewId = v.getId();
		lastClickTick = curTick;
		return true;
	}

	/**
	 * Callback that gets the first chance at each expanded command line, before AppUrlManager.
	 */
	public static interface OnCtViewUrlExecEvent
	{
		// 返回true表示执行结束
		boolean doExecUrl(Activity act, View view, String urlExec);
	}
	
	/**
	 * Listener set built once per createCtTagUIEvt call and attached to every qualifying view in
	 * the tree, so all of them capture the same activity, data map and callback.
	 */
	public static class CtEnvViewEvents
	{
		/**
		 * Set on views whose tag contains a URL command line; runs that tag when the view is
		 * clicked.
		 */
		View.OnClickListener clickListener;
		/**
		 * Set only on TextViews whose tag has an edit_target_view item.
		 */
		TextView.OnEditorActionListener editorActionListener;
		/**
		 * Set on views whose tag has an onenter_target_view or onexit_target_view item.
		 */
		View.OnFocusChangeListener focusChangeListener;
		OnCtViewUrlExecEvent urlExecEvent;
	}
	
	/**
	 * Uses the activity's content view as the root of the walk.
	 */
	public static void createCtTagUI(final Activity act, final Map<String,Object> data, final OnCtViewUrlExecEvent event)
	{
		createCtTagUIEx(act,null,data,event);
	}

	/**
	 * A null activity does nothing; when rootView is null the walk starts at android.R.id.content.
	 */
	public static void createCtTagUIEx(final Activity act, View rootView, final Map<String,Object> data, final OnCtViewUrlExecEvent event)
	{
		if (act==null)
			return;
		CtEnvViewEvents evt = createCtTagUIEvt(act,data,event);
		if (rootView!=null)
			checkViewTextTags(act,rootView,evt, null, data);
		else
			checkViewTextTags(act,act.findViewById(android.R.id.content),evt, null, data);
	}
	
	/**
	 * Returns null for a null activity; otherwise each listener closes over act, data and event,
	 * so those stay fixed for every view it is attached to.
	 */
	public static CtEnvViewEvents createCtTagUIEvt(final Activity act, final Map<String,Object> data, final OnCtViewUrlExecEvent event)
	{
		if (act==null)
			return null;
		final CtEnvViewEvents res = new CtEnvViewEvents();
		
		res.clickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Debounced first, then the clicked view's own tag is run as a command block.
				if (!canViewClick(v))
					return;
				doSimpleViewClicked(act, data, v,event);
			}};
			
		res.editorActionListener = new TextView.OnEditorActionListener(){
				@Override
				public boolean onEditorAction(TextView v,
						int actionId, KeyEvent keyEvent) {
					// Always returns false, so the keyboard action is not reported as consumed and
					// the TextView still handles it normally.
					if (!canViewClick(v))
						return false;
		    			// edit_target_view names another view whose tag commands are run when the
		    			// user presses the keyboard action on this field.
		    			String view_id = getTagItemValue(v,"edit_target_view");
		    			if ((view_id!=null) && (view_id.length()>0)) {
		    				// The nearest ancestor holding a Map tag supplies values for expanding
		    				// the view name; the map captured at creation is the fallback.
		    				Map<String,Object> dtmp = getDataMapOfView(v);
		    				if (dtmp==null)
		    					dtmp = data;
		    				String viewName = checkSpecValue(act,view_id,null,dtmp);
		    				// The search is scoped to the data-bound container around v first and
		    				// widened to the whole activity when nothing matches.
		    				final View oView = findActSubviewOfCtName(act,v,viewName);
		    				if (null != oView) {
		    					// The target's own tag is run; doSimpleUrlExec looks up the
		    					// target's data map again from the target view itself.
		    					doSimpleViewClicked(act, data, oView,event);
		    				}
		    			}
					return false;
				}};
				
		res.focusChangeListener = new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String view_id;
				// Losing focus reads onexit_target_view and gaining focus reads
				// onenter_target_view; unlike clicks, focus changes are not debounced.
				if(!hasFocus) {
	    				view_id = getTagItemValue(v,"onexit_target_view");
				} else {
	    				view_id = getTagItemValue(v,"onenter_target_view");
				}
            			if ((view_id!=null) && (view_id.length()>0)) {
                			Map<String,Object> dtmp = getDataMapOfView(v);
                			if (dtmp==null)
                				dtmp = data;
                			String viewName = checkSpecValue(act,view_id,null,dtmp);
                			final View oView = findActSubviewOfCtName(act,v,viewName);
                			if (null != oView) {
	   	    					doSimpleViewClicked(act, data, oView,event);
                			}
            			}
			}};
		res.urlExecEvent = event;
		return res;
	}

	public static void doSimpleViewClicked(Activity act, Map<String, Object> data, View v, OnCtViewUrlExecEvent event) 
	{
    	// Only String tags are command text; a Map tag, which holds row data, makes the view do
    	// nothing here.
    	if (v!=null && v.getTag() instanceof String)
    	{
    		final String urlExec = (String)v.getTag();
    		doUrlBlockExec(act,data,v,event,urlExec);
    	}
	}

	/**
	 * Runs the lines of a block one after another. A CtRuntimeCancelException from any line stops
	 * the remaining lines; other exception types are not caught here and reach the caller.
	 */
	public static void doUrlBlockExec(Activity act,
			Map<String, Object> data, View v, OnCtViewUrlExecEvent event,
			String urlBlock) {
		if (null == urlBlock)
			return;
		try {
			// Trimming first removes leading line breaks, so testing for a newline after position
			// 0 is enough to tell a multi-line block.
			urlBlock = urlBlock.trim();
	    	if (urlBlock.indexOf('\n')>0) {
	    		for (String oneUrl:urlBlock.split("\n")) {
	    			doSimpleUrlExec(act,data,event,v,oneUrl);
	    		}
	    	} else {
	    		doSimpleUrlExec(act,data,event,v,urlBlock);
	    	}
		} catch (CtRuntimeCancelException e) {
			if ("ABORT".equals(e.getMessage())) // ABORT消息不需要提示错误
				return;
			// Any other cancel message is printed and shown in a dialog with the whole block and
			// the message text.
			e.printStackTrace();
			UserApp.showMessage(act, UserApp.getResString("ba_msg_error"),
					UserApp.getResStringFmt("ba_appurl_exec_url_error", "执行URL出错 - %s ：%s", urlBlock, e.getMessage()));
		}
	}

	/**
	 * Expands the line with URL encoding turned on, so substituted values are encoded as URL
	 * parameter text. A line that is empty after expansion, or has no command part, does nothing,
	 * which lets plain items such as initval=... share a tag with command lines.
	 */
	public static void doSimpleUrlExec(Activity act, Map<String, Object> data,
			OnCtViewUrlExecEvent event, View v, String urlExec) {
		if (null == urlExec)
			return;
	// The data map comes from the nearest Map-tagged ancestor of v, falling back to the caller's
	// map.
	Map<String,Object> dtmp = getDataMapOfView(v);
	if (dtmp == null) dtmp = data;
	urlExec = checkSpecValueEx(act,urlExec,null,dtmp,true);
	urlExec = urlExec.trim();
	if (urlExec.length()==0)
		return;
	if (!hasUrlCmd(urlExec))
		return;
	// 优先使用事件来处理
	if (event!=null && event.doExecUrl(act, v, urlExec))
		return; 
	// Reached only when there is no callback or the callback returned false.
	AppUrlManager.gotoURL(act, v, urlExec);
	}
	
	public static int getCtFieldViewId(String fldName)
	{
		String dtname = fldName;
		if (dtname.startsWith(CHILD_DATABAND_NAME_PREFIX)) dtname = dtname.substring(CHILD_DATABAND_NAME_PREFIX.length());
		dtname = HanziToPinyin.getPinYin(dtname);
		return AppUrlManager.getAndroidResourceIdOfURL("res://id/ct_field_"+dtname.toLowerCase());
	}
	
	/**
	 * Pre-order walk: a view's text and tag items are handled before its children, so a parent
	 * hidden by visible_when is hidden before its children are processed. Text expansion runs for
	 * every view, tag items only for String tags, and the same evt, cdl and data go down the whole
	 * tree.
	 */
	public static void checkViewTextTags(Activity act,View v, CtEnvViewEvents evt, CtDataLoader cdl, Map<String,Object> data)
	{
		if (v==null)
			return;

		checkViewText(act,v,cdl,data);
		if (v.getTag()!=null && v.getTag() instanceof String)
			execViewTagInitCmd(act,v,evt,cdl,data);
		if (v instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup) v;
			int cnt = parent.getChildCount();
			for (int i = 0; i < cnt; i++)
				checkViewTextTags(act,parent.getChildAt(i),evt,cdl,data);
		}
	}
	
	/**
	 * Prefix of the map key that holds the drop-down rows of a field: rows for field X are stored
	 * under DROPDOWNSQL_X in the same map.
	 */
	public final static String DROP_DOWN_SQL_HEADER = "DROPDOWNSQL_";
	
	/**
	 * Items are processed in a fixed order: initval, inittagval, visible_when, enable_when,
	 * selected_when, request_focus, imgurl, then listeners. Because inittagval replaces the whole
	 * tag, every later item is read from the new tag.
	 */
	public static void execViewTagInitCmd(Activity act,View v, CtEnvViewEvents evt, CtDataLoader cdl, Map<String,Object> data)
	{
		if (v==null)
			return;
		String tvalue;
		tvalue=getTagItemValue(v,"initval");
		if (tvalue!=null && tvalue.length()>0)
		{
			// The expanded value goes through setCtViewValue, which expands it again and applies
			// any date_format or number_format item.
			tvalue = checkSpecValue(act,tvalue,cdl,data);
			setCtViewValue(act,v,null,tvalue,cdl,data);
		}
		tvalue=getTagItemValue(v,"inittagval");
		if (tvalue!=null && tvalue.length()>0)
		{
			// The new tag is expanded with URL encoding turned on, the same way command lines are
			// expanded.
			if (v!=null)
				v.setTag(checkSpecValueEx(act,tvalue,cdl,data,true));
		}
		tvalue = getTagItemValue(v,"visible_when");
		if (null!=tvalue && tvalue.length() > 0) {
			// trimExprVal drops the first two and last two characters of a value wrapped in $[[
			// and ]], so checkSpecValue leaves the expression itself to CtAcExprHelper.evalExpr
			// instead of computing it through checkRepExprValue.
			tvalue = checkSpecValue(act,trimExprVal(tvalue),cdl,data);
            // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
            if (CtAcExprHelper.evalExpr(tvalue))
                v.setVisibility(View.VISIBLE);
            else
            	v.setVisibility(View.GONE);
		}
		tvalue = getTagItemValue(v,"enable_when");
		if (null!=tvalue && tvalue.length() > 0) {
			tvalue = checkSpecValue(act,trimExprVal(tvalue),cdl,data);
            if (CtAcExprHelper.evalExpr(tvalue))
                v.setEnabled(true);
            else
            	v.setEnabled(false);
		}
		tvalue = getTagItemValue(v,"selected_when");
		if (null!=tvalue && tvalue.length() > 0) {
			tvalue = checkSpecValue(act,trimExprVal(tvalue),cdl,data);
            if (CtAcExprHelper.evalExpr(tvalue))
                v.setSelected(true);
            else
            	v.setSelected(false);
		}
        tvalue=getTagItemValue(v,"request_focus");
        if (tvalue!=null && tvalue.length()>0) {
            String strNeedFocus = checkSpecValue(act,tvalue,cdl, data);
            // "1" moves focus to the view, "0" hides the soft keyboard for the view's window, and
            // any other value does nothing.
            if ("1".equals(strNeedFocus)) {
                v.requestFocus();
            } else if ("0".equals(strNeedFocus)) {
	            InputMethodManager imm = (InputMethodManager)
	            act.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        // Runs after the conditions above, so an image URL item also reads from a tag replaced by
        // inittagval.
        checkReloadImgUrlEx(act,v,cdl,data);
		if (null!=(tvalue=getTagItemValue(v,"edit_target_view")) && tvalue.length() > 0 && (v instanceof TextView) && evt!=null && evt.editorActionListener!=null)
		{
		    ((TextView)v).setOnEditorActionListener(evt.editorActionListener);
		}
		// onenter_target_view is preferred and onexit_target_view is read only when it is missing
		// or empty; either one attaches the same listener, which reads both items again when focus
		// changes.
		if (null==(tvalue = getTagItemValue(v,"onenter_target_view")) || tvalue.length() == 0)
			tvalue = getTagItemValue(v,"onexit_target_view");
		if (tvalue!=null && tvalue.length()>0 && evt!=null && evt.focusChangeListener!=null)
		{
			v.setOnFocusChangeListener(evt.focusChangeListener);
		}

		// The tag is read again because inittagval may have replaced it above.
		Object oTag = v.getTag();
		if (oTag==null || !(oTag instanceof String))
			return;
		String strTag = (String) oTag;
		if (!hasUrlCmd(strTag))
			return ;
		// [NO_CT_CMD] anywhere in the tag keeps the click listener off, even when the tag has a
		// command line.
		if (strTag.indexOf("[NO_CT_CMD]")>=0)
			return ;
		if (evt!=null && evt.clickListener!=null)
			v.setOnClickListener(evt.clickListener);

	}
	
	/**
	 * Runs without a loader or data map, so only app-level, resource, shared preference, view and
	 * intent placeholders can resolve in the image URL.
	 */
	public static void checkReloadImgUrl(Activity act,String viewName)
	{
		if (act==null)
			return;
		View v = findViewOfCtName(act, viewName);
		if (v==null)
			return;
		checkReloadImgUrlEx(act, v,null, null);
	}
	
	/**
	 * Nothing is loaded when the item is missing or expands to an empty string.
	 */
	public static void checkReloadImgUrlEx(Activity act,View v,CtDataLoader cdl, Map<String,Object> data)
	{
		String tvalue;
		if (null!=(tvalue = getTagItemValue(v, "imgurl")) && tvalue.length() > 0) {
			tvalue = checkSpecValue(act,tvalue, cdl, data);
			if (tvalue.length()>0) {
				CtWebImageLoader.loadImageUrlToViewEx(act, v, tvalue, true);
			}
		}
	}
	
	public static boolean hasUrlCmd(String strCmd)
	{
		if ((strCmd==null) || (!strCmd.contains("://")))
			return false;
		for(String sTmp:strCmd.split("\n")) {
	         int p = sTmp.indexOf("://");
	         if (p<0) continue;
	         int p2 = sTmp.indexOf("=");
	         if ((p2 < 0) || (p2>p)) {
	             return true;
	         }
	     }
         return false;
	}

	/**
	 * Values without both the $[[ start and the ]] end are returned unchanged.
	 */
	public static String trimExprVal(String val) {
		if (val.startsWith("$[[") && val.endsWith("]]")) {
			val = val.substring(2,val.length() - 2);
        }
		return val;
	}

    /**
     * Null for a null view or a tag that is not a String.
     */
    public static String getTagItemValue(View v,String eName)
	{
		if (v==null)
			return null;
		Object oTag = v.getTag();
		if (oTag==null || !(oTag instanceof String))
			return null;
		return getTagStringValue((String)oTag,eName);
	}
	
	/**
	 * First pass: the tag is padded with newlines so that an item on the first line also matches
	 * "\nname=", and the value up to the next newline is trimmed. For tag "a=1\nb= 2 " and name b,
	 * the match is at 4, the text starts at 4+2+1=7, and " 2 " trims to "2". Second pass: lines
	 * with leading spaces are trimmed and accepted when they start with name=, and the rest of the
	 * line is returned untrimmed. A name found only in the middle of a line, or not at all, gives
	 * null.
	 */
	public static String getTagStringValue(String tagStr,String eName)
	{
		if ((tagStr == null) || (eName==null) || (eName.length()==0))
			return null;
		String fmtTag = "\n" + tagStr + "\n";
		String memTag = "\n" + eName + "=";
        int p = fmtTag.indexOf(memTag);
		if (p>=0)
		{
			String strTmp = fmtTag.substring(p+2+eName.length());
			int p1 = strTmp.indexOf("\n");
			if (p1==-1)
				return strTmp.trim();
			return strTmp.substring(0,p1).trim();
		}
		else
		{
			p = fmtTag.indexOf(eName+"=");
			if (p<0)
				return null;
			for(String sTmp:fmtTag.split("\n")) {
	        	int p2 = sTmp.indexOf(eName+"=");
	        	if (p2>=0) {
	        		sTmp = sTmp.trim();
	        		p2 = sTmp.indexOf(eName+"=");
	        	}
	        	if (p2==0) {
	        		int p1 = eName.length();
	        		return sTmp.substring(p1+1);
	        	}
	        }
            return null;
		}
	}
	
	/**
	 * A null name is ignored, a null tag starts as empty, and a non-String tag such as a data Map
	 * causes a CtRuntimeException instead of being overwritten.
	 */
	public static void setTagItemValue(View v,String eName,String eValue)
	{
		if (eName==null)
			return;
		if (v.getTag()!=null && !(v.getTag() instanceof String))
    		throw new CtRuntimeException("View Tag is in use");
		
		v.setTag(setTagStringValue((String)v.getTag(),eName,eValue));
	}
	
	/**
	 * Three cases: an item preceded by a newline is replaced in place, a name that appears
	 * elsewhere causes the lines to be rebuilt with every line starting with name= replaced, and
	 * otherwise the item is appended. Setting b=5 on "a=1\nb=2" finds "\nb=" at 3, finds no
	 * newline after it, and gives "a=1\nb=5".
	 */
	private static String setTagStringValue(String tagStr,String eName,String eValue)
	{
		if (tagStr==null)
			tagStr = "";
		if (eValue==null) eValue = "";
		String memTag = "\n" + eName + "=";
        int p = tagStr.indexOf(memTag);
		if (p>=0)
		{
			// The search starts after "\nname=", so the old value runs up to the next
			// line break, or to the end of the tag when there is none.
			int p2 = tagStr.indexOf('\n',p + memTag.length());
			if (p2 > 0)
				tagStr = tagStr.substring(0,p) + memTag + eValue + tagStr.substring(p2);
			else
				tagStr = tagStr.substring(0,p) + memTag + eValue;
		}
		else if (tagStr.indexOf(eName)>=0) {
			// 逐行重建，替换以 eName= 开头的行
			String[] tagOri = tagStr.split("\n");
			// The rebuild path covers an item on the first line or one indented with spaces, which
			// "\nname=" does not match.
			tagStr = "";
			for (String sTmp:tagOri) {
				tagStr += "\n";
				if(sTmp.trim().startsWith(eName+"=")) {
					tagStr += memTag + eValue;
				}
				else {
					tagStr += sTmp;
				}
			}
		}
		else
			tagStr = tagStr + memTag + eValue;
		// Appending to an empty tag gives "\nname=value"; dropping the leading newline leaves
		// "name=value".
		if (tagStr.startsWith("\n"))
			tagStr = tagStr.substring(1);
		return tagStr;
	}
	
	/**
	 * Removes only an item preceded by a newline, up to its line end; "a=1\nview_tag_saved=\nb=2"
	 * with name view_tag_saved becomes "a=1\nb=2". An item on the first line is left in place.
	 */
	private static String removeTagStringValue(String tagStr,String eName)
	{
		if (tagStr==null)
			tagStr = "";
		String memTag = "\n" + eName + "=";
        int p = tagStr.indexOf(memTag);
		if (p>=0)
		{
			int p2 = tagStr.indexOf('\n',p + memTag.length());
			if (p2 > 0)
				tagStr = tagStr.substring(0,p) + tagStr.substring(p2);
			else
				tagStr = tagStr.substring(0,p);
		}
		if (tagStr.startsWith("\n"))
			tagStr = tagStr.substring(1);
		return tagStr;
	}
	
	/**
	 * Text is replaced only when it contains a ${ or $[[ marker, so text that was already expanded
	 * is left as is. ToggleButton, CheckBox and RadioButton are tested before Button, and
	 * CheckedTextView before TextView, because each is a subclass of the later type and would
	 * otherwise take the wrong branch.
	 */
	public static void checkViewText(Activity act,View v, CtDataLoader cdl,Map<String,Object> data)
	{
		String str;
		if (v instanceof EditText) {
			str = ((EditText)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				((EditText)v).setText(checkTagFormatSpecValue(act, v, str, cdl, data));
			}
		} else if (v instanceof ToggleButton) {
			// A ToggleButton's on and off texts are expanded separately; the text shown at the
			// moment is not read here.
			str = ((ToggleButton)v).getTextOn().toString();
			if (hasExprVal(str)) { // check spec value first ....
				((ToggleButton)v).setTextOn(checkTagFormatSpecValue(act, v, str, cdl, data));
			}
			str = ((ToggleButton)v).getTextOff().toString();
			if (hasExprVal(str)) { // check spec value first ....
				((ToggleButton)v).setTextOff(checkTagFormatSpecValue(act, v, str, cdl, data));
			}
		} else if (v instanceof CheckBox) {
			str = ((CheckBox)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				((CheckBox)v).setText(checkTagFormatSpecValue(act, v, str, cdl, data));
			}
		} else if (v instanceof RadioButton) {
			str = ((RadioButton)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				((RadioButton)v).setText(checkTagFormatSpecValue(act, v, str, cdl, data));
			}
		} else if (v instanceof CheckedTextView) {
			str = ((CheckedTextView)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				((CheckedTextView)v).setText(checkTagFormatSpecValue(act, v, str, cdl, data));
			}
		} else if (v instanceof Button) {
			str = ((Button)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				((Button)v).setText(checkTagFormatSpecValue(act, v, str, cdl, data));
			}
		} else if (v instanceof TextView) {
			str = ((TextView)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				((TextView)v).setText(checkTagFormatSpecValue(act, v, str, cdl, data));
			}
		}
	}
	
	//判断界面元素的值中是否存在表达式
	public static boolean hasExprVal(String str)
	{
		// Null and empty strings hold no expression; otherwise a ${ or $[[ anywhere in the string
		// counts.
		if (str == null) return false;
		if (str.length() == 0) return false;
		if ((str.indexOf("${")<0) && (str.indexOf("$[[")<0))
			return false;
		return true;
	}
	
	/**
	 * The value is converted to a string, expanded without URL encoding, formatted by the tag's
	 * date_format or number_format, and applied by view type. When the tag already has an
	 * item_value item, that item is set to the same string.
	 */
	public static void setCtViewValue(Activity act,View fldView,String fldName,Object uiValue,CtDataLoader cdl, Map<String,Object> data)
	{
		String strVal = checkTagFormatSpecValue(act, fldView, TypeUtil.ObjectToString(uiValue), cdl, data);
		setUiViewVal(fldView, strVal);
		if (((String)fldView.getTag())!=null && getTagItemValue(fldView,"item_value")!=null)
			setTagItemValue(fldView,"item_value",checkTagFormatSpecValue(act, fldView, TypeUtil.ObjectToString(uiValue), cdl, data));
	}

	/**
	 * Reverse of getCtViewValue. "1" checks CheckBox, RadioButton and ToggleButton, which also
	 * accepts "true" in any case. A RadioGroup takes a child index: negative clears it, an index
	 * under the child count checks that child when it is a RadioButton, and a larger one is
	 * ignored, so "2" checks the third child. ImageView and Button treat "1" as selected and empty
	 * or "0" as not selected; any other value becomes a Button's text and is ignored by an
	 * ImageView.
	 */
	public static void setUiViewVal(View fldView, String strVal)
	{
		if (strVal == null) strVal = "";
		if (fldView instanceof EditText) {
			((EditText)fldView).setText(strVal);
		} else if(fldView instanceof ToggleButton) {
			((ToggleButton)fldView).setChecked("1".equals(strVal) || "true".equalsIgnoreCase(strVal));
		} else if(fldView instanceof CheckBox) {
			((CheckBox)fldView).setChecked("1".equals(strVal));
		} else if(fldView instanceof RadioGroup) {
			int p = TypeUtil.ObjectToInt(strVal);
			if (p<0) ((RadioGroup)fldView).clearCheck();
			else if (p<((ViewGroup)fldView).getChildCount()) {
				View childV = ((ViewGroup)fldView).getChildAt(p);
				if (childV instanceof RadioButton) {
					((RadioButton)childV).setChecked(true);
				}
			}
		} else if(fldView instanceof RadioButton) {
			((RadioButton)fldView).setChecked("1".equals(strVal));
		} else if(fldView instanceof CheckedTextView) {
			((CheckedTextView)fldView).setText(strVal);
		} else if(fldView instanceof Spinner) {
			((Spinner)fldView).setSelection(TypeUtil.ObjectToInt(strVal));
		} else if(fldView instanceof ImageView) {
			if ("1".equals(strVal)) ((ImageView)fldView).setSelected(true);
			else if (strVal==null || strVal.length() == 0 || "0".equals(strVal)) ((ImageView)fldView).setSelected(false);
		} else if(fldView instanceof Button) {
			if ("1".equals(strVal)) ((Button)fldView).setSelected(true);
			else if (strVal==null || strVal.length() == 0 || "0".equals(strVal)) ((Button)fldView).setSelected(false);
			else ((Button)fldView).setText(strVal);
		} else if(fldView instanceof TextView) {
			((TextView)fldView).setText(strVal);
		}
	}
	
	
	/**
	 * Null when the activity or the view is missing, while the View overload returns "" for a null
	 * view.
	 */
	public static String getCtViewValue(Activity act, int resultId)
	{
		if (act==null)
			return null;
		View v = act.findViewById(resultId);
		if (v==null)
			return null;
		return getCtViewValue(act,v);
	}
	
	/**
	 * The view is looked up by name across the whole activity, with no scoping base view.
	 */
	public static String getCtViewValue(Activity act, String fldName)
	{
		if (act==null)
			return null;
        View ctView = findActSubviewOfCtName(act,null,fldName);
        if (null == ctView)
        	return null;
        return getCtViewValue(act, ctView);
	}

	/**
	 * Checkable views give "1" or "0", a CheckedTextView gives its text only while checked, and a
	 * Spinner gives its selected position. Views that are not text or selection widgets, such as
	 * ImageView or layouts, fall back to the tag's item_value item, or "" when there is none.
	 */
	public static String getCtViewValue(Activity act,View ctView)
	{
		if (ctView==null)
			return "";
		if (ctView instanceof EditText)
			return ((EditText)ctView).getText().toString();
		else if (ctView instanceof ToggleButton)
			return (((ToggleButton)ctView).isChecked())?"1":"0";
		else if (ctView instanceof CheckBox)
			return (((CheckBox)ctView).isChecked())?"1":"0";
		else if (ctView instanceof RadioGroup) {
			// The index counts every child, not only RadioButtons, which matches the getChildAt
			// index used by setUiViewVal; -1 means nothing is checked and is turned back into
			// clearCheck there.
			int ckIdx = -1;
			ViewGroup vg = (ViewGroup)ctView;
			for (int i=0;i<vg.getChildCount();i++) {
				View childV = vg.getChildAt(i);
				if (childV instanceof RadioButton) {
					if (((RadioButton) childV).isChecked()) {
						ckIdx = i;
						break;
					}
				}				
			}
			return Integer.toString(ckIdx);
		} else if (ctView instanceof RadioButton)
			return (((RadioButton)ctView).isChecked())?"1":"0";
		else if (ctView instanceof CheckedTextView)
			return (((CheckedTextView)ctView).isChecked())?((CheckedTextView)ctView).getText().toString():"";
		else if (ctView instanceof Spinner)
			return TypeUtil.ObjectToString(((Spinner)ctView).getSelectedItemPosition());
		else if (ctView instanceof Button)
			return ((Button)ctView).getText().toString();
		else if (ctView instanceof TextView)
			return ((TextView)ctView).getText().toString();
		Object oTag = ctView.getTag();
		if (oTag instanceof String) {
			if (getTagItemValue(ctView,"item_value")!=null)
				return getTagItemValue(ctView,"item_value");
		}
		return "";
	}
	
	/**
	 * date_format parses the value as a date-time and formats it again; number_format formats it
	 * with DecimalFormat, so "1234.5" with "#,##0.00" gives "1,234.50". Both can apply, date
	 * first. If formatting throws, the value stays as it was, and null or empty values are
	 * returned unchanged.
	 */
	public static String formatTagValue(String strVal,View view)
	{
		if (view==null)
			return strVal;
		if (strVal==null || strVal.length()==0)
			return strVal;
		String strFmt;
		if (null!=(strFmt=getTagItemValue(view,"date_format")) && strFmt.length()>0)
		{
			Date v_date = TypeUtil.DateTimeConverter.StrToDateTime(strVal);
			try {
				strVal = TypeUtil.formatDate(v_date, strFmt);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (null!=(strFmt=getTagItemValue(view,"number_format")) && strFmt.length() > 0)
		{
			double v_dTmp = TypeUtil.ObjectToDouble(strVal);
			try {
				strVal = new DecimalFormat(strFmt).format(v_dTmp);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return strVal;
	}

	/**
	 * Walks up from v itself to the first view whose tag is a Map and returns that map; the walk
	 * stops at a parent that is not a View, such as the window root, and then returns null.
	 */
	public static Map<String, Object> getDataMapOfView(View v)
	{
		View tmp = v;
		while (tmp!=null) {
			if (tmp.getTag()!=null && tmp.getTag() instanceof Map) {
				return TypeUtil.CastToMap_SO(tmp.getTag());
			}
			ViewParent vb = tmp.getParent();
			if ((vb==null) || (!(vb instanceof View)))
				break;
			tmp = (View) vb;
		}
		return null;
	}
    
    /**
     * Key prefix for child data bands: lookups that miss a key retry with DataBand_<key>.
     */
    public final static String CHILD_DATABAND_NAME_PREFIX = "DataBand_";

    /**
     * Replaces every literal occurrence. A null replacement makes String.replace throw, which is
     * caught here, so src is returned with the placeholder still in it.
     */
    public static String replaceStr(final String src, final String patternStr, final String replaceWithStr, boolean encodeUrlParam) {
    	if (src == null) return null;
    	if (src.indexOf(patternStr)>=0) {
    		try {
    			String repWith = replaceWithStr;
    			if (encodeUrlParam && repWith!=null)
    				repWith = NetUtil.urlEncode(repWith);
    			return src.replace(patternStr, repWith);
    		} catch (Throwable e) {
    			e.printStackTrace();
    		}
    	}
		return src;    	
	}

	/**
	 * Plain map lookup, except for the ${DROPDOWNVALUE[ prefix, compared ignoring case. Then the
	 * rows under DROPDOWNSQL_<key> are searched: a value equal to some row's VALUE (or TEXT when
	 * the row has no VALUE key) is returned as is, otherwise the first row's VALUE or TEXT is
	 * returned. With rows [{VALUE:1},{VALUE:3}], "3" stays "3" and "" becomes 1.
	 */
	@SuppressWarnings("unchecked")
	private static Object GetMapPropertyValue(Map<?, ?> iMap,String valKey,String valType) {
		if (iMap==null) return null;
		Object ret = iMap.get(valKey);
		boolean isDropDown = "${DROPDOWNVALUE[".equalsIgnoreCase(valType); 
		//下拉列表转化为文本是特殊情况，单独处理。
		if (isDropDown) {
			Object dropDownRows = iMap.get(DROP_DOWN_SQL_HEADER + valKey);
			if (dropDownRows instanceof List) {
				Object retFormat = null; 
				List<?> qRet = null;
				qRet = TypeUtil.CastToList_SO(dropDownRows);
				if (qRet!=null && qRet.size() > 0) {
					// Each row is cast to a Map; the first row supplies the default value.
					Map<?,?> qRetMap = (Map<?,?>)qRet.get(0);
					if (qRetMap.containsKey("VALUE")) {
						retFormat = qRetMap.get("VALUE");
					}
					else {
						retFormat = qRetMap.get("TEXT");
					}
				}
				// A null or empty value skips the search and takes the first-row default.
				if (ret!=null && !"".equals(ret)) {
					if (qRet!=null && qRet.size() > 0) {
						for(Object row:qRet) {
							String value = null;
							Map<?,?> qRetMap = (Map<?,?>) row;
							if (qRetMap.containsKey("VALUE")) {
								 value = TypeUtil.ObjectToString(qRetMap.get("VALUE"));
							}
							else {
								 value = (String)qRetMap.get("TEXT");
							}
							if (value!=null && value.equals(ret.toString())) {
								return ret;
							}
						}
					}
				}
				ret = retFormat;
			}
		}
		return ret;
	}

	/**
	 * Resolves a dotted path one segment at a time. Maps are descended by key, with a DataBand_
	 * fallback only when the key is absent. A List switches to list mode, where the next segment
	 * must be ITEMS[n], counted from 1. "ORDER.LINES.ITEMS[2].PRICE" walks ORDER (map), LINES
	 * (list), the second row, and returns RESULT_MAP as that row with RESULT_KEY PRICE.
	 * "ORDER.LINES.COUNT" returns RESULT_LIST as the list with RESULT_KEY COUNT. A segment that
	 * reaches a scalar or a missing element gives null.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> GetMapPropertyInfo(Map<String, Object> oMap, String keyName) {
		if (oMap==null || keyName==null || "".equals(keyName)) return null;
		String key = null;
		String tmpKey = keyName;
		Map<String,Object> retMap = null;
		List<Map<String, Object>> qRet = null;
		// Splitting stops as soon as the remaining path exists as a literal key, so a map key such
		// as "A.B" is used without being split.
		while (tmpKey.indexOf('.') > 0 && (oMap==null || oMap.get(tmpKey)==null)) {
			key = tmpKey.substring(0,tmpKey.indexOf('.'));
			tmpKey = tmpKey.substring(tmpKey.indexOf('.')+1);
			Object oRet = null;
			if (oMap!=null) {
			    oRet = oMap.get(key);
                if (oRet==null) {
                    if (!oMap.containsKey(key)) {
                    	if (oMap.containsKey(CHILD_DATABAND_NAME_PREFIX+key)) {
			                oRet = oMap.get(CHILD_DATABAND_NAME_PREFIX+key);
                    	}
                    }
			    }
			    if (oRet instanceof Map)
			    	oMap = TypeUtil.CastToMap_SO(oRet);
			    else if (oRet instanceof List) {
			    	qRet = (List<Map<String, Object>>)oRet;
			    	oMap = null;
			    }
			    else
			    	return retMap;
			} else if (qRet!=null) {
				oRet = null;
				if (key.indexOf("ITEMS[")==0) {
					if (key.lastIndexOf(']')==key.length()-1) {
						// Index 6 is just past "ITEMS["; an index of 0 or above the list size
						// finds no element and the method returns null.
						int idx = TypeUtil.ObjectToInt(key.substring(6,key.length()-1));
						if (idx > 0 && idx<=qRet.size())
							oRet = qRet.get(idx-1);
					}
				}
				if (oRet instanceof Map)
				{
					oMap = TypeUtil.CastToMap_SO(oRet);
					qRet = null;
				}
				else if (oRet instanceof List) {
					oMap = null;
			    	qRet = (List<Map<String, Object>>)oRet;
				}
				else
					return retMap;
			}
			else
				return retMap;
		}
		if (oMap==null && qRet==null)
			return null;
 		// RESULT_KEY is the last segment, or the name still to resolve against the list rows.
 		retMap = new HashMap<String,Object>();
		if (qRet!=null) {
			retMap.put("RESULT_LIST", qRet);
			retMap.put("RESULT_KEY", tmpKey);
		}
		else {
			retMap.put("RESULT_MAP", oMap);
			if (!oMap.containsKey(tmpKey)) {
		    	if (oMap.containsKey(CHILD_DATABAND_NAME_PREFIX+tmpKey)) {
		    		tmpKey = CHILD_DATABAND_NAME_PREFIX+tmpKey;
		    	}
			}
			retMap.put("RESULT_KEY", tmpKey);
		}
		return retMap;
	}

	/**
	 * Bracket mode (strEnd "]}"): placeholders are resolved left to right, and each one, including
	 * its two-character end, is replaced by the resolved text. Plain mode (for example "${" with
	 * "}"): every map key is substituted literally. Missing keys resolve to "" in bracket mode and
	 * are left untouched in plain mode, so a later source can still fill them.
	 */
	@SuppressWarnings("unchecked")
	public static String checkRepMapValue(String strVal, Map<String,Object> oMap, String strStart, String strEnd, boolean encodeUrlParam) {
		if (strVal==null || "".equals(strVal) || oMap==null) return strVal;
		if (strVal.indexOf(strStart) < 0) return strVal;
		String retVal = strVal;
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			//提取[]里面的值，进行匹配拆分
			for(;retVal.indexOf(strStart)!=-1;) {
				int start = retVal.indexOf(strStart);
				int end = retVal.indexOf(strEnd,start);
				if (end<=start) break;
				if (end>start) {
					String valKey = retVal.substring(start+strStart.length(),end);
					// ${PARAM[X]} retries as PARAM_X when X is absent and not already prefixed.
					if (strStart.equals("${PARAM[")) {
						if (!oMap.containsKey(valKey) && !valKey.startsWith("PARAM_"))
							valKey = "PARAM_"+valKey;
					}
					String ret = null;
					// A key without dots is tried as given, then in upper case, then with the
					// DataBand_ prefix.
					if (valKey.indexOf('.')==-1) {
    					if (!oMap.containsKey(valKey)) {
    						if (oMap.containsKey(valKey.toUpperCase())) {
    							valKey = valKey.toUpperCase();
    						}
    						else if (oMap.containsKey(CHILD_DATABAND_NAME_PREFIX+valKey)) {
    							valKey = CHILD_DATABAND_NAME_PREFIX+valKey;
    						}
    					}
						Object oRet = GetMapPropertyValue(oMap,valKey,strStart);
						if (null == oRet)
							ret = "";
						else if (oRet instanceof List) {
							ret = "";
						} else
							ret = TypeUtil.ObjectToString(oRet);
					} else {
						Map<String,Object> valMap = GetMapPropertyInfo(oMap,valKey);
						if (valMap!=null) {
							valKey = (String) valMap.get("RESULT_KEY");
							List<Map<String, Object>> qRet = (List<Map<String, Object>>) valMap.get("RESULT_LIST");
							Map<String, Object> qRetMap = (Map<String, Object>) valMap.get("RESULT_MAP");
							if (qRet!=null) {
								// For a list, the named column is joined with commas over the rows
								// that have it, so rows [{N:a},{N:b}] give "a,b"; COUNT gives the
								// row count, here "2".
								if (!"COUNT".equalsIgnoreCase(valKey)) {
									ret = "";
        	    					for(Map<String,Object> row:qRet) {
        	    						if (row.containsKey(valKey)) {
        	    							if (ret.length()>0) ret = ret+",";
        	    							ret = ret+TypeUtil.ObjectToString(row.get(valKey));
        	    						}
        	    					}
								}
								// COUNT参数取列表的条数
        	    				else {
        	    					ret = Integer.toString(qRet.size());
        	    				}
							} else if (qRetMap!=null) {
								Object oRet = GetMapPropertyValue(qRetMap,valKey,strStart);
								if (null == oRet)
									ret = "";
								else if (oRet instanceof List) {
									ret = "";
								} else
									ret = TypeUtil.ObjectToString(oRet);
							}
						}
					}
					if (null == ret) ret = "";
					// The value is encoded after it is resolved, so characters in the data cannot
					// break a command URL.
					if (encodeUrlParam) ret = NetUtil.urlEncode(ret);
					retVal = retVal.substring(0,start) + ret + retVal.substring(end+2);
				}
			}
		} else {
			// Keys are matched case-sensitively as ${KEY}. Null becomes "", and Dates are
			// formatted as "yyyy-MM-dd HH:mm:ss", so data {NAME:"Li"} turns "Hi ${NAME}" into "Hi
			// Li".
			Iterator<String> it = oMap.keySet().iterator();
			while (it.hasNext()) {
				String valKey = it.next();
				String val = null;
				Object oRet = oMap.get(valKey);
				if (oRet instanceof String)
					val = (String)oRet;
				else if (oRet==null)
					val = "";
				else if (oRet instanceof Date)
					val = TypeUtil.formatDate((Date)oRet, "yyyy-MM-dd HH:mm:ss");
				else
					val = oRet.toString();
				retVal = replaceStr(retVal,strStart+valKey+strEnd,val,encodeUrlParam);
			}
		}
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			try {
				Pattern pt = Pattern.compile(Pattern.quote(strStart) + "([\\w|\\u4e00-\\u9fa5]+)" + Pattern.quote(strEnd), Pattern.CASE_INSENSITIVE);
				retVal = pt.matcher(retVal).replaceAll("");
			} catch (Throwable e) {
                              e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Same lookup rules as checkRepMapValue, but only the first placeholder is resolved and the
	 * raw object is returned, such as a whole list for a dotted list path. COUNT is the one case
	 * that returns a string. It returns null when there is no bracket marker or when the end
	 * marker is not "]}".
	 */
	@SuppressWarnings("unchecked")
	public static Object checkRepMapObjValue(String strVal, Map<String,Object> oMap, String strStart, String strEnd) {
		if (strVal==null || "".equals(strVal) || oMap==null) return null;
		if (strVal.indexOf(strStart) < 0) return null;
		String retVal = strVal;
		Object oRetVal = null;
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			//提取[]里面的值，进行匹配拆分
			int start = retVal.indexOf(strStart);
			int end = retVal.indexOf(strEnd,start);
			if (end<=start) return null;
			if (end>start) {
				String valKey = retVal.substring(start+strStart.length(),end);
				if (strStart.equals("${PARAM[")) {
					if (!oMap.containsKey(valKey) && !valKey.startsWith("PARAM_"))
						valKey = "PARAM_"+valKey;
				}
				if (valKey.indexOf('.')==-1) {
					if (!oMap.containsKey(valKey)) {
						if (oMap.containsKey(valKey.toUpperCase())) {
							valKey = valKey.toUpperCase();
						}
						else if (oMap.containsKey(CHILD_DATABAND_NAME_PREFIX+valKey)) {
							valKey = CHILD_DATABAND_NAME_PREFIX+valKey;
						}
					}
					oRetVal = GetMapPropertyValue(oMap,valKey,strStart);
				} else {
					Map<String,Object> valMap = GetMapPropertyInfo(oMap,valKey);
					if (valMap!=null) {
						valKey = (String) valMap.get("RESULT_KEY");
						List<Map<String, Object>> qRet = (List<Map<String, Object>>) valMap.get("RESULT_LIST");
						Map<String, Object> qRetMap = (Map<String, Object>) valMap.get("RESULT_MAP");
						if (qRet!=null) {
							if ("COUNT".equalsIgnoreCase(valKey)) {
								// COUNT参数取列表的条数
								oRetVal = Integer.toString(qRet.size());
							}
							else {
								oRetVal = qRet;
							}
						} else if (qRetMap!=null) {
							oRetVal = GetMapPropertyValue(qRetMap,valKey,strStart);
						}
					}
				}
			}
		}
		return oRetVal;
	}


	/**
	 * The key is passed verbatim to the shared preference lookup, with "" as the default, without
	 * the upper-case or DataBand_ retries used for maps.
	 */
	@SuppressWarnings("unchecked")
	public static String checkRepSharePrefValue(Context act, String strVal, String strStart, String strEnd, boolean encodeUrlParam) {
		if (strVal==null || "".equals(strVal)) return strVal;
		if (strVal.indexOf(strStart) < 0) return strVal;
		String retVal = strVal;
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			//提取[]里面的值，进行匹配拆分
			for(;retVal.indexOf(strStart)!=-1;) {
				int start = retVal.indexOf(strStart);
				int end = retVal.indexOf(strEnd,start);
				if (end<=start) break;
				if (end>start) {
					String valKey = retVal.substring(start+strStart.length(),end);
					String ret = UserApp.curApp().getSharePrefParamValue(valKey, "");
					// Encoded like the map values, so a '&' in the value cannot cut the URL short.
					if (encodeUrlParam) ret = NetUtil.urlEncode(ret);
					retVal = retVal.substring(0,start) + ret + retVal.substring(end+2);
				}
			}
		}
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			try {
				Pattern pt = Pattern.compile(Pattern.quote(strStart) + "([\\w|\\u4e00-\\u9fa5]+)" + Pattern.quote(strEnd), Pattern.CASE_INSENSITIVE);
				retVal = pt.matcher(retVal).replaceAll("");
			} catch (Throwable e) {
                              e.printStackTrace();
			}
		}
		return retVal;
	}


	/**
	 * Replaces ${RESSTR[name]} with the resource string of that name, resolved through
	 * AppUrlManager.
	 */
	@SuppressWarnings("unchecked")
	public static String checkRepResStrValue(Context act, String strVal, String strStart, String strEnd, boolean encodeUrlParam) {
		if (strVal==null || "".equals(strVal)) return strVal;
		if (strVal.indexOf(strStart) < 0) return strVal;
		String retVal = strVal;
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			//提取[]里面的值，进行匹配拆分
			for(;retVal.indexOf(strStart)!=-1;) {
				int start = retVal.indexOf(strStart);
				int end = retVal.indexOf(strEnd,start);
				if (end<=start) break;
				if (end>start) {
					String valKey = retVal.substring(start+strStart.length(),end);
					String ret = AppUrlManager.getAndroidResourceString(act, valKey);
					// Encoding is applied only when the resource text contains '%'; other text
					// goes in as is even when encoding is requested.
					if (encodeUrlParam && ret.indexOf('%')>=0) ret = NetUtil.urlEncode(ret);
					retVal = retVal.substring(0,start) + ret + retVal.substring(end+2);
				}
			}
		}
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			try {
				Pattern pt = Pattern.compile(Pattern.quote(strStart) + "([\\w|\\u4e00-\\u9fa5]+)" + Pattern.quote(strEnd), Pattern.CASE_INSENSITIVE);
				retVal = pt.matcher(retVal).replaceAll("");
			} catch (Throwable e) {
                              e.printStackTrace();
			}
		}
		return retVal;
	}
	

	/**
	 * ${VIEW[name]} becomes the current value of the named view in the activity, or "" when no
	 * such view exists.
	 */
	@SuppressWarnings("unchecked")
	public static String checkRepViewValue(Activity act, String strVal, String strStart, String strEnd, boolean encodeUrlParam) {
		if (strVal==null || "".equals(strVal)) return strVal;
		if (strVal.indexOf(strStart) < 0) return strVal;
		String retVal = strVal;
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			//提取[]里面的值，进行匹配拆分
			for(;retVal.indexOf(strStart)!=-1;) {
				int start = retVal.indexOf(strStart);
				int end = retVal.indexOf(strEnd,start);
				if (end<=start) break;
				if (end>start) {
					String valKey = retVal.substring(start+strStart.length(),end);
					String ret = null;
					View v = findViewOfCtName(act, valKey);
					if (v!=null) ret = getCtViewValue(act,v);
					if (null == ret) ret = "";
					if (encodeUrlParam) ret = NetUtil.urlEncode(ret);
					retVal = retVal.substring(0,start) + ret + retVal.substring(end+2);
				}
			}
		}
		if (retVal.indexOf(strStart) >= 0 && "]}".equals(strEnd)) {
			try {
				Pattern pt = Pattern.compile(Pattern.quote(strStart) + "([\\w|\\u4e00-\\u9fa5]+)" + Pattern.quote(strEnd), Pattern.CASE_INSENSITIVE);
				retVal = pt.matcher(retVal).replaceAll("");
			} catch (Throwable e) {
                              e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Tries the id "<name>" first and "ct_field_<name>" only when the first id does not exist as a
	 * resource. An id that exists but is not in the current layout gives null without trying the
	 * second form.
	 */
	public static View findViewOfCtName(Activity act,String viewName)
	{
		String pinYin = HanziToPinyin.getPinYin(viewName);
    	int iId = AppUrlManager.getAndroidResourceIdOfURL("res://id/"+pinYin);
    	if (iId>0) {
    		View v = act.findViewById(iId);
			if (v!=null) return v;
    	}
    	if (iId<=0) {
        	iId = AppUrlManager.getAndroidResourceIdOfURL("res://id/ct_field_"+pinYin);
        	if (iId>0) {
        		View v = act.findViewById(iId);
    			if (v!=null) return v;
        	}
    	}
		return null;
	}

	/**
	 * The search is scoped to the nearest Map-tagged view at or above baseView, which in a list
	 * limits it to the row that holds the data. When there is no such ancestor, only baseView's
	 * own subtree is searched.
	 */
	public static View findSubviewOfCtName(View baseView,String viewName)
	{
		View envV = baseView;
		View ppV = baseView;
		while (ppV!=null) {
			if (ppV.getTag()!=null && ppV.getTag() instanceof Map) {
				envV = ppV;
				break;
			}
			ViewParent vb = ppV.getParent();
			if ((vb==null) || (!(vb instanceof View)))
				break;
			ppV = (View) vb;
		}
		String pinYin = HanziToPinyin.getPinYin(viewName);
    	int iId = AppUrlManager.getAndroidResourceIdOfURL("res://id/"+pinYin);
    	if (iId<=0)
        	iId = AppUrlManager.getAndroidResourceIdOfURL("res://id/ct_field_"+pinYin);
    	View v = null;
    	if (iId>0)
    		v = envV.findViewById(iId);
		return v;
	}
	
	/**
	 * Null name gives null; the scoped search runs first and the activity-wide lookup is the
	 * fallback.
	 */
	public static View findActSubviewOfCtName(Activity act, View baseView,String viewName)
	{
		if (viewName==null)
			return null;
		View v = null;
		if (baseView!=null)
			v = findSubviewOfCtName(baseView, viewName);
		if (v==null)
			return findViewOfCtName(act, viewName);
		return v;
	}
	
	/**
	 * isShow 1 shows the view and any other value sets it to GONE. After the match from baseView,
	 * every ancestor level is searched again, and below a ListView every visible row is searched,
	 * so all copies of the named view in those rows change. Each search falls back to the first
	 * activity-wide match when its scope has none.
	 */
	public static void ShowOrHideViewById(Activity act,View baseView, String viewName , int isShow){
		View v = baseView;
		View et = null;
		et = findActSubviewOfCtName(act, baseView, viewName);
		if(et != null) {
			if(isShow==1){
				et.setVisibility(View.VISIBLE);
			}else{
				et.setVisibility(View.GONE);
			}
		}
		// 逐级查找父组件
		ViewParent parent;
		// The walk ends at a parent that is not a View, such as the window root.
		while (v != null && (parent = v.getParent()) != null) {
			if (parent instanceof ListView) {
				v = (View)parent;
				for(int i = 0; i < ((ListView)parent).getChildCount(); i++){
					if(((ListView)parent).getChildAt(i)==null)
						continue;
					et = findActSubviewOfCtName(act,((ListView)parent).getChildAt(i), viewName);
					if(et != null) {
						if(isShow==1){
							et.setVisibility(View.VISIBLE);
						}else{
							et.setVisibility(View.GONE);
						}
					}
				}
			}
			else if (parent instanceof View) {
				v = (View)parent;
				et = findActSubviewOfCtName(act,v, viewName);
				if(et != null) {
					if(isShow==1){
						et.setVisibility(View.VISIBLE);
					}else{
						et.setVisibility(View.GONE);
					}
				}
			}
			else
				break;
		}
	}
	
	/**
	 * Finds a view whose whole tag equals tagName; items inside a String tag are not matched.
	 * Map-tagged levels search their own subtree, each parent's subtree is searched while
	 * climbing, and a ListView parent also has each of its rows searched. The first hit ends the
	 * search, and null is returned once the root is passed.
	 */
	public static View findViewByTag(View baseView, String tagName)
	{
		View tmp = baseView;
		View et = null;
		while (tmp != null) {
			if ((tmp.getTag() != null) && (tmp.getTag() instanceof Map)) {
				et = tmp.findViewWithTag(tagName);
				if (et != null)
					return et;
			}
			// 逐级查找父组件
			ViewParent v = tmp.getParent();
			if (v == null)
				break;
			if (v instanceof ListView) {
				tmp = (View)v;
				et = ((ListView)v).findViewWithTag(tagName);
				if (et != null)
					break;
				for(int i=0; i < ((ListView)v).getChildCount(); i++){
					if((((ListView)v).getChildAt(i))==null)
						continue;
					et = ((ListView)v).getChildAt(i).findViewWithTag(tagName);
					if (et != null)
						break;
				}
				if (et != null)
					return et;
			} else if (v instanceof View) {
				tmp = (View)v;
				et = tmp.findViewWithTag(tagName);
				if (et != null)
					break;
			} else
				break;
		}
		return et;
	}
	
	/**
	 * Expands without URL encoding, since the result is display text, then applies the view's
	 * date_format or number_format.
	 */
	public static String checkTagFormatSpecValue(Context ctx, View fldView, String value, CtDataLoader cdl,Map<String, Object> data){
		value = checkSpecValueEx(ctx,value,cdl,data,false);
		if (fldView!=null)
			value = formatTagValue(value,fldView); 
		return value;
	}

	/**
	 * Each $[[expr]] from left to right is replaced by CtAcExprHelper.calExpr's result; the loop
	 * stops when a start has no ]] after it. In the result, #44, #40 and #41 become ',', '(' and
	 * ')', and #13 becomes a newline. When encoding, an expression containing '%' is decoded
	 * before it is computed, because substituted values were encoded earlier, and the result is
	 * encoded again.
	 */
	public static String checkRepExprValue(String strVal, boolean encodeUrlParam) {
		if (strVal==null || "".equals(strVal)) return strVal;
		if (strVal.indexOf("$[[")<0) return strVal;
		String retVal = strVal;
		for(;retVal.indexOf("$[[")>=0;) {
			int start = retVal.indexOf("$[[");
			int end = retVal.indexOf("]]",start);
			if (start<0 || end<0)
				break;
			String head = retVal.substring(0,start);
			String expr = retVal.substring(start + 3,end);
			String tail = retVal.substring(end+2);
			if (encodeUrlParam && expr.indexOf('%')>=0)
				expr = NetUtil.urlDecode(expr);
			expr = CtAcExprHelper.calExpr(expr);
			if (expr.indexOf('#')>=0) {
				expr = expr.replaceAll("#44", ",");
				expr = expr.replaceAll("#40", "(");
				expr = expr.replaceAll("#41", ")");
				expr = expr.replaceAll("#13", "\n");
			}
			if (encodeUrlParam) {
				expr = NetUtil.urlEncode(expr);
			}
			retVal = head + expr + tail;
		}
		return retVal;
	}

	/**
	 * The view is searched across the whole activity, #13 becomes a newline, and no loader or data
	 * map is passed, so only app-level placeholders in the value resolve.
	 */
	public static void setViewValue(Activity act, String viewName, String value){
		if (act==null)
			return ;
		View vSet = findActSubviewOfCtName(act,null, viewName);
		if(vSet!=null)
			setCtViewValue(act,vSet, viewName, value.replaceAll("#13", "\n"), null, null);
	}

	public static void setViewValue(Activity act, int resultId, String value){
		if (act==null)
			return ;
		View v = act.findViewById(resultId);
		if(v!=null)
			setCtViewValue(act,v, null, value.replaceAll("#13", "\n"), null, null);
	}

	/**
	 * Each idvalue param has the form name:value, as in "idvalue=Qty:3&idvalue=Note:a#13b", which
	 * sets Qty to 3 and Note to "a" and "b" on two lines. An entry with no ':' after its first
	 * character is skipped. The loop relies on NetUtil.removeOneUrlParam taking away the
	 * occurrence just read.
	 */
	public static void execSetViewCmd(Activity act, View ctView,String urlExec, CtDataLoader cdl,Map<String,Object> data, CtEnvViewEvents evt){
		String tmp = "";
		while ((tmp=NetUtil.getUrlParamValue(urlExec, "idvalue"))!=null) {
			int p = tmp.indexOf(':');
			if (p>0) {
				String key = tmp.substring(0,p);
				String val = tmp.substring(p+1);
				View vSet = findActSubviewOfCtName(act,ctView, key);
				if (vSet!=null)
					setCtViewValue(act,vSet,key, val.replaceAll("#13", "\n"), cdl, data);
			}
			urlExec = NetUtil.removeOneUrlParam(urlExec, "idvalue");
		}
		while ((tmp=NetUtil.getUrlParamValue(urlExec, "idtag"))!=null) {
			int p = tmp.indexOf(':');
			if (p>0) {
				String key = tmp.substring(0,p);
				String val = tmp.substring(p+1);
				View vSet = findActSubviewOfCtName(act,ctView, key);
				if (vSet!=null){
					// Replaces the whole tag and runs its init items at once, so new visibility
					// conditions, initial values and the click listener take effect immediately.
					vSet.setTag(val);
					execViewTagInitCmd(act, vSet, evt, cdl, data);
				}
			}
			urlExec = NetUtil.removeOneUrlParam(urlExec, "idtag");
		}
	}

	/**
	 * Writes name:value pairs into iMap. With specObjValue set, checkSpecObjValue can store raw
	 * objects such as lists, but a value whose markers are only ${DATE}-style tokens or plain
	 * ${KEY} is stored as null.
	 */
	public static void execSetMapCmd(Activity act, View ctView,String urlExec, CtDataLoader cdl,Map<String,Object> data, Map<String, Object> iMap, boolean specObjValue) {
		if (iMap==null)
			return;
		String tmp = "";
		while ((tmp=NetUtil.getUrlParamValue(urlExec, "idvalue"))!=null) {
			int p = tmp.indexOf(':');
			if (p>0) {
				String key = tmp.substring(0,p);
				String val = tmp.substring(p+1);
				if (!specObjValue)
					iMap.put(key, checkSpecValue(act, val,cdl,data));
				else
					iMap.put(key, checkSpecObjValue(act, val,cdl,data));
			}
			urlExec = NetUtil.removeOneUrlParam(urlExec, "idvalue");
		}
	}

	/**
	 * Values are expanded and put into the activity's own intent as String extras, where later
	 * ${INTENT[...]} placeholders can read them.
	 */
	public static void execSetIntentCmd(Activity act, View ctView,String urlExec, CtDataLoader cdl,Map<String,Object> data){
		if (act==null)
			return ;
		String tmp = "";
		while ((tmp=NetUtil.getUrlParamValue(urlExec, "idvalue"))!=null) {
			int p = tmp.indexOf(':');
			if (p>0) {
				String key = tmp.substring(0,p);
				String val = checkSpecValue(act, tmp.substring(p+1),cdl,data);
				act.getIntent().putExtra(key,val);
			}
			urlExec = NetUtil.removeOneUrlParam(urlExec, "idvalue");
		}
	}
	
	/**
	 * Stored values can be read back through ${SHAREPREF[name]} placeholders.
	 */
	public static void execSetSharePrefCmd(Activity act, View ctView,String urlExec, CtDataLoader cdl,Map<String,Object> data){
		String tmp = "";
		while ((tmp=NetUtil.getUrlParamValue(urlExec, "idvalue"))!=null) {
			int p = tmp.indexOf(':');
			if (p>0) {
				String key = tmp.substring(0,p);
				String val = checkSpecValue(act, tmp.substring(p+1),cdl,data);
				UserApp.curApp().setSharePrefParamValue(key, val);
			}
			urlExec = NetUtil.removeOneUrlParam(urlExec, "idvalue");
		}
	}
	
	/**
	 * Saves, for the whole subtree, the unexpanded text with its markers and a copy of the tag,
	 * both URL-encoded so their newlines cannot split tag items. This has to run before
	 * checkViewTextTags, because expanded text no longer has markers and getViewValueTemplateText
	 * would return null.
	 */
	public static void saveViewValueTemplate(Activity act, View ctView)
	{
		if (ctView==null)
			return ;
		String strFmt = getViewValueTemplateText(act, ctView);
		if (strFmt!=null) {
			setTagItemValue(ctView, "view_value_template", NetUtil.urlEncode(strFmt));
		}
		Object oTag = ctView.getTag();
		if (oTag instanceof String) {
			// The empty item is set first so that removeTagStringValue finds it below a newline
			// and strips it; the snapshot therefore never holds an older snapshot inside it.
			setTagItemValue(ctView, "view_tag_saved", "");
			String strTmpSave = removeTagStringValue((String)ctView.getTag(), "view_tag_saved");
			setTagItemValue(ctView, "view_tag_saved", NetUtil.urlEncode(strTmpSave));
		}
		if (ctView instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup) ctView;
			int cnt = parent.getChildCount();
			for (int i = 0; i < cnt; i++)
				saveViewValueTemplate(act,parent.getChildAt(i));
		}				
	}

	/**
	 * Returns raw text only when it still has a marker. A ToggleButton's two texts are joined with
	 * "\nTextOff:", which setViewValueTemplateText splits again; any other view gives null.
	 */
	public static String getViewValueTemplateText(Activity act,View v)
	{
		String str;
		if (v instanceof EditText) {
			str = ((EditText)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				return str;
			}
		} else if (v instanceof ToggleButton) {
			String strOn = ((ToggleButton)v).getTextOn().toString();
			String strOff = ((ToggleButton)v).getTextOff().toString();
			if (hasExprVal(strOn) || hasExprVal(strOff)) { // check spec value first ....
				return strOn + "\nTextOff:" + strOff;
			}
		} else if (v instanceof CheckBox) {
			str = ((CheckBox)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				return str;
			}
		} else if (v instanceof RadioButton) {
			str = ((RadioButton)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				return str;
			}
		} else if (v instanceof CheckedTextView) {
			str = ((CheckedTextView)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				return str;
			}
		} else if (v instanceof Button) {
			str = ((Button)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				return str;
			}
		} else if (v instanceof TextView) {
			str = ((TextView)v).getText().toString();
			if (hasExprVal(str)) { // check spec value first ....
				return str;
			}
		}
		return null;
	}
	
	/**
	 * A Map tag is first swapped for the value stored in it under "ListView.item.convertView.Tag".
	 * The saved snapshot then replaces the tag, and because the snapshot was taken after
	 * view_value_template was written, the template can still be read from the restored tag.
	 * Children are restored after their parent.
	 */
	public static void restoreViewValueTemplate(Activity act, View ctView)
	{
		if (ctView==null)
			return ;
		Object oTag = ctView.getTag();
		if (oTag instanceof Map)
		{
			ctView.setTag(((Map)oTag).get("ListView.item.convertView.Tag"));
		}
		String strFmt = getTagItemValue(ctView, "view_tag_saved");
		if (strFmt!=null && strFmt.length() > 0) {
			ctView.setTag(NetUtil.urlDecode(strFmt));
		}
		strFmt = getTagItemValue(ctView, "view_value_template");
		if (strFmt!=null) {
			setViewValueTemplateText(act, ctView, NetUtil.urlDecode(strFmt));
		}
		if (ctView instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup) ctView;
			int cnt = parent.getChildCount();
			for (int i = 0; i < cnt; i++)
				restoreViewValueTemplate(act,parent.getChildAt(i));
		}				
	}

	public static void setViewValueTemplateText(Activity act,View v, String strFmt)
	{
		if (v instanceof EditText) {
			((EditText)v).setText(strFmt);
		} else if (v instanceof ToggleButton) {
			// A ToggleButton is changed only when the text splits into exactly two parts.
			String[] aOnOff = strFmt.split("\nTextOff:");
			if (aOnOff.length==2) {
				((ToggleButton)v).setTextOn(aOnOff[0]);
				((ToggleButton)v).setTextOff(aOnOff[1]);
			}
		} else if (v instanceof CheckBox) {
			((CheckBox)v).setText(strFmt);
		} else if (v instanceof RadioButton) {
			((RadioButton)v).setText(strFmt);
		} else if (v instanceof CheckedTextView) {
			((CheckedTextView)v).setText(strFmt);
		} else if (v instanceof Button) {
			((Button)v).setText(strFmt);
		} else if (v instanceof TextView) {
			((TextView)v).setText(strFmt);
		}
	}

	/**
	 * Stores view values under "VAL_<id>" and "TAG_<id>". Only views with a positive id are
	 * stored, and empty values are skipped. A list's rows are skipped too: its adapter fills them,
	 * and their ids repeat the record's field ids.
	 */
	public static void saveUiValueMap(Activity act, View ctView, Map<String,Object> uiValueMap)
	{
		if (ctView==null)
			return ;
		String strFmt;
		if ((ctView.getId()>0))
		{
			// History tag and layout ids end the walk for that view and its whole subtree, since
			// the return comes before the recursion.
			if (ctView.getId() == AppUrlManager.getHistoryTagId()  || ctView.getId() == AppUrlManager.getHistoryLayoutId()) {
				return ;
			}
			strFmt = getCtViewValue(act, ctView);
			if (strFmt!=null && strFmt.length()>0) {
				uiValueMap.put("VAL_"+Integer.toString(ctView.getId()), strFmt);
			}
			// The TAG_ entry stores the same string as VAL_, the value from getCtViewValue, and is
			// stored even when that string is empty.
			if (ctView.getTag()!=null && getTagItemValue(ctView, "item_value")!=null) {
				uiValueMap.put("TAG_"+Integer.toString(ctView.getId()), strFmt);
			}
		}
		if (ctView instanceof ViewGroup && !(ctView instanceof ListView))
		{
			ViewGroup parent = (ViewGroup) ctView;
			int cnt = parent.getChildCount();
			for (int i = 0; i < cnt; i++)
				saveUiValueMap(act,parent.getChildAt(i),uiValueMap);
		}				
	}
	

	/**
	 * Mirror of saveUiValueMap: keys come from the current ids, so the tree must use the same ids
	 * it was saved with. Empty VAL_ entries are not applied, but a TAG_ entry is applied even when
	 * empty. Every value in the map must be a String because of the casts below.
	 */
	public static void restoreUiValueMap(Activity act, View ctView, Map<String,Object> uiValueMap)
	{
		if (ctView==null)
			return ;
		String strFmt;
		if ((ctView.getId()>0))
		{
			if (ctView.getId() == AppUrlManager.getHistoryTagId()  || ctView.getId() == AppUrlManager.getHistoryLayoutId()) {
				return ;
			}
			strFmt = (String)uiValueMap.get("VAL_"+Integer.toString(ctView.getId()));
			if (strFmt!=null && strFmt.length()>0) {
				setUiViewVal(ctView, strFmt);
			}
			strFmt = (String)uiValueMap.get("TAG_"+Integer.toString(ctView.getId()));
			if (strFmt!=null) {
				setTagItemValue(ctView,"item_value",strFmt);
			}
		}
		if (ctView instanceof ViewGroup && !(ctView instanceof ListView))
		{
			ViewGroup parent = (ViewGroup) ctView;
			int cnt = parent.getChildCount();
			for (int i = 0; i < cnt; i++)
				restoreUiValueMap(act,parent.getChildAt(i),uiValueMap);
		}				
	}

	/**
	 * Resolves only app-level, global, resource, preference, view and intent placeholders, with no
	 * loader, data map or URL encoding.
	 */
	public static String checkSpecValueC(Context act, String value) {
		return checkSpecValueEx(act,value,null,null,false);
	}

	public static String checkSpecValue(Context act, String value, CtDataLoader cdl,Map<String, Object> data) {
		return checkSpecValueEx(act,value,cdl,data,false);
	}
	
	/**
	 * Values without a marker, null included, come back untouched. Fixed tokens are replaced
	 * first, then global params, server URLs, resource strings and shared preferences, then view
	 * values and intent extras when ctx is an Activity, then loader and data maps, user
	 * properties, purview and history; expressions come last. Because of this order,
	 * "$[[${PRICE}*2]]" has PRICE filled in before calExpr runs.
	 */
	public static String checkSpecValueEx(Context ctx,String value, CtDataLoader cdl, Map<String,Object> data, boolean encodeUrlParam)
	{
		if (hasExprVal(value)==false) return value;
		String strFmt = "";
		strFmt = value;
		if(strFmt.indexOf("${APPNAME}")>=0)
			strFmt = replaceStr(strFmt,"${APPNAME}",UserApp.getAppName(),encodeUrlParam);
		if(strFmt.indexOf("${APPTYPE}")>=0)
			strFmt = replaceStr(strFmt,"${APPTYPE}",UserApp.getAppType(),encodeUrlParam);
		if(strFmt.indexOf("${APPVER}")>=0)
			strFmt = replaceStr(strFmt,"${APPVER}",UserApp.getAppSysVer(),encodeUrlParam);
		if(strFmt.indexOf("${APPID}")>=0)
			strFmt = replaceStr(strFmt,"${APPID}",UserApp.getAppPkgName(),encodeUrlParam);
		if(strFmt.indexOf("${DEVICEID}")>=0)
			strFmt = replaceStr(strFmt,"${DEVICEID}",UserApp.curApp().getBaDeviceId(),encodeUrlParam);
		if(strFmt.indexOf("${SYSINFO}")>=0)
			strFmt = replaceStr(strFmt,"${SYSINFO}",UserApp.curApp().getDeviceInfo(),encodeUrlParam);
		if(strFmt.indexOf("${DATE}")>=0)
			strFmt = replaceStr(strFmt,"${DATE}",TypeUtil.getCurDateStr(),encodeUrlParam);
		if(strFmt.indexOf("${TIME}")>=0)
			strFmt = replaceStr(strFmt,"${TIME}",TypeUtil.getCurTimeStr(),encodeUrlParam);
		if(strFmt.indexOf("${NOW}")>=0)
			strFmt = replaceStr(strFmt,"${NOW}",TypeUtil.getCurDateTimeStr(),encodeUrlParam);
		if(strFmt.indexOf("${TICK}")>=0)
			strFmt = replaceStr(strFmt,"${TICK}",Long.toString(System.currentTimeMillis()),encodeUrlParam);
		String s1 = checkRepMapValue(strFmt,UserApp.curApp().getGParamMap(),"${GPARAM[","]}", encodeUrlParam);
		// ${CONTEXTPATH} and ${WEBURL} both give getBaServerUrl_ne and are never encoded, even
		// when encoding is requested.
		if(s1.indexOf("${CONTEXTPATH}")>=0)
			s1 = replaceStr(s1,"${CONTEXTPATH}",UserApp.getBaServerUrl_ne(),false);
		if(s1.indexOf("${WEBURL}")>=0)
			s1 = replaceStr(s1,"${WEBURL}",UserApp.getBaServerUrl_ne(),false);
		if(s1.indexOf("${CVURL}")>=0)
			s1 = replaceStr(s1,"${CVURL}",UserApp.getBaServerCvUrl(),encodeUrlParam);
		if(s1.indexOf("${WEBCVURL}")>=0)
			s1 = replaceStr(s1,"${WEBCVURL}",UserApp.getBaServerWebCvUrl(),encodeUrlParam);
		if(s1.indexOf("${CVTURL}")>=0)
			s1 = replaceStr(s1,"${CVTURL}",UserApp.getBaServerCvtUrl(),encodeUrlParam);
		s1 = checkRepResStrValue(ctx,s1,"${RESSTR[","]}", encodeUrlParam);
		s1 = checkRepSharePrefValue(ctx,s1,"${SHAREPREF[","]}", encodeUrlParam);
		if(ctx instanceof Activity) {
			s1 = checkRepViewValue((Activity)ctx,s1,"${VIEW[","]}", encodeUrlParam);
			if (((Activity)ctx).getIntent().getExtras()!=null) {
				// A fresh map is filled from the intent extras on every call, so extras added by
				// execSetIntentCmd are seen at once.
				Map<String,Object> intentData = new HashMap<String,Object>();
				AppUrlManager.putIntentToParamMap(((Activity)ctx).getIntent(), intentData);
				s1 = checkRepMapValue(s1,intentData,"${INTENT[","]}", encodeUrlParam);
			}
		}
		Map<String,Object> paraMap = null, dataMap = data, purviewMap = null, histMap = null;
		if (cdl!=null) {
			if (cdl instanceof CvDataLoader) {
				CvDataLoader cdl1 = ((CvDataLoader)cdl);
				s1 = replaceStr(s1, "${CELLVIEWID}", TypeUtil.ObjectToString(cdl1.cvId), encodeUrlParam);
				s1 = replaceStr(s1, "${CELLVIEWNAME}", cdl1.dataName, encodeUrlParam);
				s1 = replaceStr(s1, "${CURITEMID}", TypeUtil.ObjectToString(cdl1.itemId), encodeUrlParam);
				s1 = replaceStr(s1, "${TITLE}", cdl1.getCurTitle(), encodeUrlParam);
				dataMap = cdl1.getCurrentDataMap();
				paraMap = cdl1.paraMap;
				purviewMap = cdl1.purviewMap;
				// When the caller passed no data map, the loader's current map serves for both
				// ${MAP[...]} and plain ${KEY}.
				if (data==null) data = dataMap;
				// ${HIST[...]} reads the map stored under CV_HISTMAP inside the current data map.
				histMap = TypeUtil.CastToMap_SO(dataMap.get("CV_HISTMAP"));
			} else if (cdl instanceof CvtDataLoader) {
				CvtDataLoader cdl1 = ((CvtDataLoader)cdl);
				s1 = replaceStr(s1, "${CELLVIEWTREEID}", TypeUtil.ObjectToString(cdl1.cvtId), encodeUrlParam);
				s1 = replaceStr(s1, "${CELLVIEWID}", TypeUtil.ObjectToString(cdl1.cvId), encodeUrlParam);
				s1 = replaceStr(s1, "${TITLE}", cdl1.cvtTitle, encodeUrlParam);
				paraMap = cdl1.paraMap;
				dataMap = cdl1.dataMap;
				if (data==null) data = dataMap;
			} else {
				paraMap = cdl.paraMap;
				dataMap = cdl.dataMap;
				if (data==null) data = dataMap;
			}
		}
		if (paraMap!=null) {
			s1 = checkRepMapValue(s1,paraMap,"${PARAM[","]}", encodeUrlParam);
		}
		if (dataMap!=null)
			s1 = checkRepMapValue(s1,dataMap,"${MAIN[","]}", encodeUrlParam);
		if (data!=null) {
			s1 = checkRepMapValue(s1,data,"${MAP[","]}", encodeUrlParam);
			// Plain ${KEY} from the data map runs before the same form from user properties, so
			// data {NAME:"A"} with user property NAME "B" gives "A" for ${NAME}. Fixed tokens such
			// as ${DATE} were replaced earlier, so a data key of that name cannot override them.
			s1 = checkRepMapValue(s1,data,"${","}", encodeUrlParam);
		}
		s1 = checkRepMapValue(s1,UserApp.curApp().getUserProps(),"${USERPROP[","]}", encodeUrlParam);
		s1 = checkRepMapValue(s1,UserApp.curApp().getUserProps(),"${","}", encodeUrlParam);
        if (purviewMap!=null) {
            s1 = checkRepMapValue(s1,purviewMap,"${PURVIEW[","]}", encodeUrlParam);
        }
        if (histMap!=null) {
            s1 = checkRepMapValue(s1,histMap,"${HIST[","]}", encodeUrlParam);
        }
        // Runs after every substitution, so expressions operate on values already filled in.
        if (s1.indexOf("$[[")>=0) s1 = checkRepExprValue(s1, encodeUrlParam);
		return s1;
	}

	/**
	 * Sources are tried in the order GPARAM, PARAM, MAIN, MAP, and each later match overwrites an
	 * earlier one, so with several markers the last source wins. Only the first placeholder of
	 * each source is read, and fixed tokens and plain ${KEY} are not handled, so "${DATE}" gives
	 * null.
	 */
	public static Object checkSpecObjValue(Context ctx,String value, CtDataLoader cdl, Map<String,Object> data)
	{
		if (hasExprVal(value)==false) return value;
		Object oRetVal = null;
		Map<String,Object> paraMap = null, dataMap=data;
		if (cdl!=null) {
			if (cdl instanceof CvDataLoader) {
				dataMap = ((CvDataLoader)cdl).getCurrentDataMap();
				paraMap = ((CvDataLoader)cdl).paraMap;
				if (data==null) data = dataMap;
			} else if (cdl instanceof CvtDataLoader) {
				paraMap = ((CvtDataLoader)cdl).paraMap;
				dataMap = ((CvtDataLoader)cdl).dataMap;
				if (data==null) data = dataMap;
			} else {
				paraMap = cdl.paraMap;
				dataMap = cdl.dataMap;
				if (data==null) data = dataMap;
			}
		}
		if(value.indexOf("${GPARAM[")>=0) {
			oRetVal = checkRepMapObjValue(value,UserApp.curApp().getGParamMap(),"${GPARAM[","]}");
		}
		if(value.indexOf("${PARAM[")>=0) {
			if (paraMap!=null){
				oRetVal = checkRepMapObjValue(value,paraMap,"${PARAM[","]}");
			}
		}
		if(value.indexOf("${MAIN[")>=0) {
			if (dataMap!=null)
				oRetVal = checkRepMapObjValue(value,dataMap,"${MAIN[","]}");
		}
		if(value.indexOf("${MAP[")>=0) {
			if (data!=null)
				oRetVal = checkRepMapObjValue(value,data,"${MAP[","]}");
		}
		
		return oRetVal;
	}
	
}
