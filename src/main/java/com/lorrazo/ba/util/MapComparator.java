package com.lorrazo.ba.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Sorts rows by one field, in place and stable. Ascending order: missing values first, then
 * values that read as numbers (numerically), then the rest (as strings); descending is the
 * reverse. flag is not used.
 */
public class MapComparator {
	public static void sort(List<Map<String, Object>> list, final String field, boolean flag, final boolean ascending) {
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> m1, Map<String, Object> m2) {
				int r = compareValues(m1 == null ? null : m1.get(field), m2 == null ? null : m2.get(field));
				return ascending ? r : -r;
			}
		});
	}

	private static int compareValues(Object v1, Object v2) {
		if (v1 == null || v2 == null)
			return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
		String s1 = v1.toString(), s2 = v2.toString();
		Double d1 = toNumber(s1), d2 = toNumber(s2);
		if (d1 != null && d2 != null)
			return Double.compare(d1, d2);
		if (d1 != null || d2 != null)
			return d1 != null ? -1 : 1;
		return s1.compareTo(s2);
	}

	private static Double toNumber(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
