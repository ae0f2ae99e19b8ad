package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.lorrazo.ba.BaTestBase;
import com.lorrazo.ba.LoginTest;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.login.CtLoginHelper;

import org.junit.Test;

public class RecordScreenTest extends BaTestBase {
	/** Layout cv_act_kehuziliao (pinyin of 客户资料), middle_title, each field kind, 积分 hidden by WF_PURVIEW, DataBand rows. */
	@Test
	public void recordScreen() {
		open("act://cv/?cvId=1001&itemId=1");
		assertTrue(top() instanceof CvActivity);
		String s = screen();
		assertFalse(s, s.contains("ct_field_jifen"));
		assertShows("TextView middle_title: 客户：张伟", "EditText ct_field_xingming: 张伟", "Button ct_field_chengshi: 珠海",
			"RadioButton xingbie_nv: 女 [x]", "Spinner ct_field_dengji: 银卡", "CheckBox ct_field_guanzhu: 关注 [x]",
			"List ct_field_lianxiren: 3 rows",
			"row 2: TextView ct_field_xingming: 王强 | TextView ct_field_dianhua: 13900000003 | TextView ct_field_zhiwu: 经理");
		// an upper-case PARAM_WMCV_ENNAME finds the act layout and the DataBand item layout alike
		open("act://cv/?cvId=1001&itemId=1&addparam_WMCV_ENNAME=KeHuZiLiao");
		assertShows("row 0: TextView ct_field_xingming: 张小明 |");
	}

	/** A positive purview shows the field; the intent's title wins; radio group and spinner read back as indexes. */
	@Test
	public void bindingRules() {
		CtLoginHelper.callLogin(host(), "admin", "123456", null, false, null);
		settle();
		open("act://cv/?cvId=1001&itemId=1&title=一号客户");
		assertShows("TextView ct_field_jifen: 40", "TextView middle_title: 一号客户");
		assertEquals("1", CtActEnvHelper.getCtViewValue(top(), "性别"));
		assertEquals("1", CtActEnvHelper.getCtViewValue(top(), "等级"));
	}

	/** IMGURL field, imgurl tag and res:// name load into image views; the http images sit in CtLruCache and ct_image_cache. */
	@Test
	public void images() {
		open("act://cv/?cvId=1001&itemId=1");
		assertShows("ImageView ct_field_imgurl_photo: image", "ImageView ct_field_img_star: image", "ImageView tubiao: image");
		for (String img : new String[] {"photo", "logo"}) {
			String key = UserApp.getWebUrlCacheKey(UserApp.getBaServerUrl() + "img/" + img + ".png");
			assertNotNull(img, CtWebImageLoader.getLruCache().get(key));
			assertTrue(img, app().isCacheExists(CtWebImageLoader.TABLE_CT_IMG_CACHE, key));
		}
	}

	/** An image load cancelled hides its progress, reports the cancel and frees the view for the next load; an Error is reported too. */
	@Test
	public void imageLoadCancelAndError() {
		open("act://cv/?cvId=1001&itemId=1");
		CtWebImageLoader ldr = new CtWebImageLoader();
		LoginTest.Evt e = new LoginTest.Evt();
		ldr.dataEvt = e;
		ImageView iv = new ImageView(top());
		String url = UserApp.getBaServerUrl() + "img/logo.png?v=2";
		ldr.init(top(), iv, url);
		ldr.cancelDataLoading();
		settle();
		assertEquals("canceled", e.result);
		assertNull(ldr.mProgressDlg);
		assertNotEquals(url, CtActEnvHelper.getTagItemValue(iv, "ct_web_img_loading_url"));
		ldr = new CtWebImageLoader();
		ldr.dataEvt = e;
		ldr.doOnPostExec(new OutOfMemoryError("内存不足"));
		assertEquals("error:内存不足", e.result);
	}

	/** The table refills the memory cache; a memory copy without its table row is not used. */
	@Test
	public void imageCacheRules() {
		open("act://cv/?cvId=1001&itemId=1");
		String url = UserApp.getBaServerUrl() + "img/photo.png", key = UserApp.getWebUrlCacheKey(url);
		CtWebImageLoader.getLruCache().remove(key);
		assertNotNull(CtWebImageLoader.loadImageOfUrlFromCache(url, null));
		assertNotNull(CtWebImageLoader.getLruCache().get(key));
		app().removeFromCache(CtWebImageLoader.TABLE_CT_IMG_CACHE, null, key);
		assertNull(CtWebImageLoader.loadImageOfUrlFromCache(url, null));
	}
}
