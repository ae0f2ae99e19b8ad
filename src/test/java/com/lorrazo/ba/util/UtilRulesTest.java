/*
 * Pins three util helpers to fixed inputs and outputs: Hanzi-to-pinyin naming, the E2 login
 * password encoding and decoding, and MapComparator's ordering of rows that hold numbers, text and
 * null.
 */
package com.lorrazo.ba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void pinyinNames() {
		assertEquals("dingdan", HanziToPinyin.getPinYin("订单"));
		assertEquals("chengshiliebiao", HanziToPinyin.getPinYin("城市列表"));
		assertEquals("btnOk_1", HanziToPinyin.getPinYin("btnOk_1"));
		// Only Hanzi turn into lowercase pinyin with no separator; Latin letters, digits and
		// underscores stay, so 列表A_2 gives liebiaoA_2.
		assertEquals("liebiaoA_2", HanziToPinyin.getPinYin("列表A_2"));
		assertEquals("", HanziToPinyin.getPinYin(""));
		assertNull(HanziToPinyin.getPinYin(null));
	}

	@Test
	public void loginPasswordRoundTrip() {
		for (String p : new String[] {"abc123", "密码 pw!", ""}) {
			// A body already taken out comes back unchanged from getEncPassBody, and
			// getUserPassword restores the plain password, the empty one included.
			String b = EncryptUtil.getEncPassBody(EncryptUtil.encryptLoginPass(p));
			assertEquals(b, EncryptUtil.getEncPassBody(b));
			assertEquals(p, EncryptUtil.getUserPassword(b));
		}
		// 'a' (0x61) XOR 'c' (0x63) = 0x02
		assertEquals("E202", EncryptUtil.encryptLoginPass("a"));
		assertEquals("E2", EncryptUtil.encryptLoginPass(""));
		assertEquals("", EncryptUtil.getEncPassBody(""));
		assertNull(EncryptUtil.getEncPassBody(null));
		assertEquals("", EncryptUtil.getUserPassword(null));
		// Input without the E2 prefix, or with non-hex digits after it, decodes to an empty string
		// instead of failing.
		assertEquals("", EncryptUtil.getUserPassword("plain"));
		assertEquals("", EncryptUtil.getUserPassword("E2ZZ"));
	}

	@Test
	public void sortOrder() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Object v : new Object[] {"10", "abc", null, "9", "B", "2.5"}) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("V", v);
			rows.add(m);
		}
		MapComparator.sort(rows, "V", false, true);
		// With true, null comes first, numeric strings go by value (2.5, 9, 10) ahead of text, and
		// B precedes abc. False gives the exact reverse.
		assertEquals(Arrays.asList(null, "2.5", "9", "10", "B", "abc"), values(rows));
		MapComparator.sort(rows, "V", false, false);
		assertEquals(Arrays.asList("abc", "B", "10", "9", "2.5", null), values(rows));
	}

	private static List<Object> values(List<Map<String, Object>> rows) {
		List<Object> r = new ArrayList<Object>();
		for (Map<String, Object> m : rows)
			r.add(m.get("V"));
		return r;
	}
}
