/*
 * Binds a list of string-keyed maps to list rows built from one layout. getView inflates or
 * recycles a row, saving or restoring its template values, and makes the item map the row's tag.
 * It then lets the host activity adjust the row, fills tagged text, and copies each map entry into
 * the child view whose id matches the key. A row becomes clickable when its template tag or its
 * CLICKURL entry carries a URL. With a CtActivity host, hooks, clicks and URL runs go to that
 * activity; otherwise CtActEnvHelper handles them through a UI event object created on first use.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.ba.ct.TypeUtil;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtListViewAdapter extends BaseAdapter {
	public List<Map<String,Object>> itemList = new ArrayList<Map<String,Object>>();
	public Activity theAct;
	public int itemLayoutId;
	protected CtActivity theCtAct;
	public CtDataLoader ctDataLoader;
	public CtActEnvHelper.CtEnvViewEvents theCtUIEvt;

	public CtListViewAdapter() {

	}

	public CtListViewAdapter(Activity act, List<Map<String,Object>> itemList,
			int itemLayoutResource) {
		super();
		theAct = act;
		if (theAct instanceof CtActivity){
			theCtAct = (CtActivity)theAct;
			ctDataLoader = theCtAct.ctDataLoader;
		}
		this.itemLayoutId = itemLayoutResource;
		this.setItemList(itemList,false);
	}

	public Activity getTheAct(){
		return theAct;
	}
	
	public void setTheAct(Activity act){
		theAct = act;
	}
	
	/**
	 * Copies the entries into the adapter's own list, replacing them unless append is true; a null
	 * list makes addAll throw NullPointerException, and with append false the list has already
	 * been cleared by then.
	 */
	public void setItemList(List<Map<String,Object>> listVal,boolean append){
		if (!append)
			itemList.clear();
		itemList.addAll(listVal);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	public Map<String,Object> getItemMap(int position){
		return TypeUtil.CastToMap_SO(getItem(position));
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}


	public List<Map<String,Object>> getItemList() {
		return itemList;
	}
	
	public int getItemLayoutId(int position){
		return itemLayoutId;
	}
	
	public void setItemLayoutId(int layoutId){
		// Zero is ignored, so the current layout stays in use.
		if (layoutId!=0)
			itemLayoutId = layoutId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (theAct==null){
			throw new CtRuntimeException("CtListViewAdapter: theAct should not be null");
		}
		if (convertView == null) {
			convertView = theAct.getLayoutInflater().inflate(getItemLayoutId(position), null);
			CtActEnvHelper.saveViewValueTemplate(theAct, convertView);
		}
		else
			CtActEnvHelper.restoreViewValueTemplate(theAct, convertView);

		// Read before setTag below overwrites it; it is saved in the item map under
		// "ListView.item.convertView.Tag" so the template's tag stays reachable.
		Object theClickUrl = convertView.getTag();
		
		Map<String, Object> itemMap = getItemMap(position);
		// A null item still gets an empty map, so the row gets a tag and the key loop sees only
		// the saved-tag key.
		if (itemMap==null) itemMap = new HashMap<String,Object>();
		final Map<String, Object> itemData = itemMap;
		// This writes into the map returned by getItemMap, which is the map the text tags, key
		// loop and click handlers read.
		itemData.put("ListView.item.convertView.Tag", theClickUrl);
		convertView.setTag(itemData);
		beforeListItemViewRefresh(this, position,convertView,parent,itemData);
		if (theCtAct!=null)
			theCtAct.checkViewTextTags(convertView, itemData);
		else{
			if (this.theCtUIEvt==null)
				this.theCtUIEvt = CtActEnvHelper.createCtTagUIEvt(theAct, null, null);
			CtActEnvHelper.checkViewTextTags(theAct, convertView, theCtUIEvt, null, itemData);
		}
		for (String key : itemData.keySet()) {
			int viewId = 0;
			if (ctDataLoader!=null)
				viewId = ctDataLoader.getFieldViewId(key);
			else
				viewId = CtActEnvHelper.getCtFieldViewId(key);
			View theView = null;
			// Keys that resolve to no positive id are skipped, as are ids the row layout does not
			// contain.
			if (viewId>0)
				theView = convertView.findViewById(viewId);
			if (theView != null) {
				Object objVal = itemData.get(key);
				// Only keys starting with "IMG" that land on an ImageView are loaded as images
				// from the value's string; every other match goes to setCtViewValue.
				if (key.startsWith("IMG")&& theView instanceof ImageView) {
                    ImageView theImgView = (ImageView)theView;
					if (theImgView != null) {
				        CtWebImageLoader.setImageDrawable(theImgView, TypeUtil.ObjectToString(objVal));
					}
				} else {
					CtActEnvHelper.setCtViewValue(theAct, theView, key, objVal,ctDataLoader,itemData);
				}
			}
		}
		String clickUrl = null;
		if (theClickUrl instanceof String){
			String tmpUrl = (String)theClickUrl;
			// A URL in the template tag wins unless it contains "[NO_CT_CMD]"; otherwise the
			// CLICKURL entry, which must be a String, is used.
			if (CtActEnvHelper.hasUrlCmd(tmpUrl) && tmpUrl.indexOf("[NO_CT_CMD]")<0)
				clickUrl = tmpUrl;
		}
		if (clickUrl==null || clickUrl.length()==0)
			clickUrl = (String) itemData.get("CLICKURL");
		if (clickUrl!=null && clickUrl.length() > 0) {
			final String tmpClickUrl = clickUrl;
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!CtActEnvHelper.canViewClick(v)) return;
					// A true result from doListItemClick consumes the click, so the URL is not
					// run.
					if (doListItemClick(CtListViewAdapter.this, v, position, itemData)) return;
					doExecViewUrls(v,itemData,tmpClickUrl);
				}
			});
		}	
		else if (convertView.hasOnClickListeners()) {
			// A recycled row drops the click of the item it showed before.
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}
		if (theClickUrl!=null && theClickUrl.toString().indexOf("cmd://doItemClick/")>=0){
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doListItemClick(CtListViewAdapter.this, v, position, itemData);
				}
			});
		}
		afterListItemViewRefresh(this, position,convertView,parent,itemData);
		return convertView;
	}

	/**
	 * Runs through the activity helper when hosted by a CtActivity, otherwise through
	 * CtActEnvHelper with the lazily created event's urlExecEvent, or with none if no event
	 * exists.
	 */
	protected void doExecViewUrls(View v, Map<String,Object> data,String url){
		if (theCtAct!=null)
			theCtAct.ctActivityHelper.doExecUrl(v, url);
		else if (theCtUIEvt!=null){
			CtActEnvHelper.doUrlBlockExec(theAct, data, v, theCtUIEvt.urlExecEvent, url);
		}
		else
			CtActEnvHelper.doUrlBlockExec(theAct, data, v, null, url);
	}
	
	public void beforeListItemViewRefresh(CtListViewAdapter adapter,
			int position, View convertView, ViewGroup parent,Map<String,Object> itemData){
		if (theCtAct!=null)
			theCtAct.beforeListItemViewRefresh(adapter, position, convertView, parent, itemData);
	}

	public void afterListItemViewRefresh(CtListViewAdapter adapter,
			int position, View convertView, ViewGroup parent,Map<String,Object> itemData){
		if (theCtAct!=null)
			theCtAct.afterListItemViewRefresh(adapter, position, convertView, parent, itemData);
	}

	/**
	 * Without a CtActivity this returns false, so the row's click URL is executed.
	 */
	public boolean doListItemClick(CtListViewAdapter adapter, View view, int position,
			Map<String, Object> itemData){
		if (theCtAct!=null)
			return theCtAct.doListItemClick(adapter, view, position, itemData);
		return false;
	}
	
	
}
