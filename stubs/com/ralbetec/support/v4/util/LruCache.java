/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's LruCache.
 */
package com.ralbetec.support.v4.util;

public class LruCache<K, V> extends android.support.v4.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}

	/** get(K) */
	public V a(K key) {
		return get(key);
	}

	/** put(K, V) */
	public V a(K key, V value) {
		return put(key, value);
	}

	@Override
	protected int sizeOf(K key, V value) {
		return b(value);
	}

	/** sizeOf(K, V), which weighs the value alone */
	protected int b(V value) {
		return super.sizeOf(null, value);
	}
}
