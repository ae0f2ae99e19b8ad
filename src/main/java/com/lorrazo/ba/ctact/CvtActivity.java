/*
 * Activity that uses a CvtDataLoader as its data loader, keeps a typed reference to it, and logs a
 * view event with the loader's data ID and current title.
 */
package com.lorrazo.ba.ctact;

import android.os.Bundle;

import com.lorrazo.ba.util.helpers.CtBaseActivityHelper;

public class CvtActivity extends CtActivity {

	public CvtDataLoader cvtDataLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public CtDataLoader createDataLoader() { return new CvtDataLoader(); }
	public void setCtDataLoader(CtDataLoader loader) {
		super.setCtDataLoader(loader);
		// The typed reference changes only when a CvtDataLoader is passed.
		if (loader instanceof CvtDataLoader) {
			cvtDataLoader = (CvtDataLoader)loader;
		}
	}
	protected void doCtActViewEvent() {
		CtBaseActivityHelper.onEvent(this, "CvtActivity_View", Integer.toString(ctDataLoader.dataId) + ":" + ctDataLoader.getCurTitle(), 1);
	}
}
