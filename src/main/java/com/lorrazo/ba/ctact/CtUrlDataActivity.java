package com.lorrazo.ba.ctact;

/**
 * The screen of act://cturl/: its data comes from CtUrlDataLoader (extras tpId, dataUrl,
 * netResDataType).
 */
public class CtUrlDataActivity extends CtActivity {

	public CtDataLoader createDataLoader() { return new CtUrlDataLoader(); }
}
