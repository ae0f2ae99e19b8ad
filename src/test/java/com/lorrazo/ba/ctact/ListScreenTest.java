package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrazo.ba.BaTestBase;

import org.junit.Test;

public class ListScreenTest extends BaTestBase {
	/** Rows in ct_field_cvtlist with the item layout, paging through the loader, a row's CLICKURL opens its record. */
	@Test
	public void listScreen() {
		open("act://cvt/?cvtId=2001");
		assertTrue(top() instanceof CvtActivity);
		assertShows("TextView middle_title: 客户列表", "第 1/3 页", "List ct_field_cvtlist: 10 rows",
			"row 0: ImageView ct_field_imgurl_photo: image | TextView ct_field_id: 1 | TextView ct_field_xingming: 张伟 | TextView ct_field_dianhua: 13800000001");
		CvtDataLoader ldr = ((CvtActivity) top()).cvtDataLoader;
		ldr.loadNextPage();
		settle();
		assertShows("第 2/3 页", "row 0: ImageView ct_field_imgurl_photo: image | TextView ct_field_id: 11 |");
		ldr.loadPrevPage();
		settle();
		assertShows("第 1/3 页", "row 1: ImageView ct_field_imgurl_photo: image | TextView ct_field_id: 2 |");
		click("cvtlist#1");
		assertTrue(top() instanceof CvActivity);
		assertShows("TextView middle_title: 客户：王芳");
	}

	/** Reopening reads the cached JSON (READCOUNT unchanged), cmd://refresh/ fetches again, cmd://reload/ with addparam filters. */
	@Test
	public void cacheAndRefresh() {
		open("act://cv/?cvId=1001&itemId=4");
		int first = Integer.parseInt(CtActEnvHelper.getCtViewValue(top(), "readcount"));
		back();
		open("act://cv/?cvId=1001&itemId=4");
		assertShows("EditText ct_field_xingming: 刘洋", "TextView ct_field_readcount: " + first);
		click("刷新");
		assertShows("TextView ct_field_readcount: " + (first + 1));
		back();
		open("act://cvt/?cvtId=2001");
		((EditText) CtActEnvHelper.findViewOfCtName(top(), "关键字")).setText("李");
		click("筛选");
		assertShows("第 1/1 页", "List ct_field_cvtlist: 1 rows", "TextView ct_field_xingming: 李娜");
	}

	/** Paging stays within 1..pageCount: no load before page 1, for the current page or past the last page. */
	@Test
	public void pagingBounds() {
		open("act://cvt/?cvtId=2001");
		CvtDataLoader ldr = ((CvtActivity) top()).cvtDataLoader;
		ldr.loadPrevPage();
		ldr.loadDataOfPageNo(1);
		assertNull(ldr.mProgressDlg);
		ldr.loadDataOfPageNo(3);
		settle();
		assertShows("第 3/3 页，本页 5 条", "List ct_field_cvtlist: 5 rows");
		ldr.loadNextPage();
		assertNull(ldr.mProgressDlg);
		assertEquals(3, ldr.pageIndex);
	}

	/** A recycled row drops the click of the item it showed before when its new item has none. */
	@Test
	public void recycledRowDropsTheOldClick() {
		open("act://cvt/?cvtId=2001");
		ListView lv = (ListView) view("cvtlist");
		CtListViewAdapter a = (CtListViewAdapter) lv.getAdapter();
		View row = a.getView(0, null, lv);
		assertTrue(row.hasOnClickListeners());
		a.getItemMap(1).remove("CLICKURL");
		assertFalse(a.getView(1, row, lv).hasOnClickListeners());
	}

	/** A list read from the cache still pages. */
	@Test
	public void cachedListPages() {
		open("act://cvt/?cvtId=2001");
		back();
		open("act://cvt/?cvtId=2001");
		((CvtActivity) top()).cvtDataLoader.loadNextPage();
		settle();
		assertShows("第 2/3 页");
	}
}
