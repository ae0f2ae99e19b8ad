/*
 * Activity that uses a CvDataLoader as its data loader and keeps a typed reference to it. It logs
 * a view event with the data ID and current title. After the base class handles a view's text
 * tags, it applies the loader's purview visibility rules.
 */
package com.lorrazo.ba.ctact;

import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.util.helpers.CtBaseActivityHelper;

import java.util.Map;

public class CvActivity extends CtActivity {

	public CvDataLoader cvDataLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public CtDataLoader createDataLoader() { return new CvDataLoader(); }
	public void setCtDataLoader(CtDataLoader loader) {
		super.setCtDataLoader(loader);
		// The typed reference changes only when a CvDataLoader is passed; other loader types leave
		// it as it was.
		if (loader instanceof CvDataLoader) {
			cvDataLoader = (CvDataLoader)loader;
		}
	}
	protected void doCtActViewEvent() {
		CtBaseActivityHelper.onEvent(this, "CvActivity_View", Integer.toString(ctDataLoader.dataId) + ":" + ctDataLoader.getCurTitle(), 1);
	}
	public void checkViewTextTags(View newView,Map<String,Object> theMap) {
		super.checkViewTextTags(newView,theMap);
		// Needs cvDataLoader to be set, which happens only when the loader is a CvDataLoader.
		cvDataLoader.checkPurviews(newView, theMap);
	}
}
