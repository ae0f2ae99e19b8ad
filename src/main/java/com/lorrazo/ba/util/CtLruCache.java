package com.lorrazo.ba.util;

import android.util.LruCache;

/**
 * LRU cache limited by the total of sizeOf; thread-safe.
 */
public class CtLruCache<K, V> extends LruCache<K, V> {
	public CtLruCache(int maxSize) {
		super(maxSize);
	}
}
