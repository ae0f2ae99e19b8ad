package com.lorrazo.ba.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps insertion order and takes null values.
 */
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
}
