/*
 * Wraps a HashMap and passes every Map operation through to it, except keySet and values, which
 * return new copies. Only keySet is sorted, by comparing the keys' toString forms character by
 * character.
 */
package com.bririvo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 有序Map，keySet按键的字符串逐字符排序后返回
 * 
 */
public class OrderMap<K, V> implements Map<K, V> {

	private Map<K, V> innerStore = new HashMap<K, V>();

	public void clear() {
		innerStore.clear();
	}

	public boolean containsKey(Object key) {
		return innerStore.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return innerStore.containsValue(value);
	}

	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return innerStore.entrySet();
	}

	public V get(Object key) {
		return innerStore.get(key);
	}

	public boolean isEmpty() {
		return innerStore.isEmpty();
	}

	/**
	 * The returned LinkedHashSet is a snapshot, so removing from it leaves the map unchanged. A
	 * null key would make the comparator throw a NullPointerException on toString.
	 */
	public Set<K> keySet() {
		Set<K> keys = this.innerStore.keySet();
		List<K> orderList = new ArrayList<K>();
		for (K key : keys) {
			orderList.add(key);
		}

		Collections.sort(orderList, new Comparator<K>() {
			public int compare(K lhs, K rhs) {
				String lstr = lhs.toString();
				String rstr = rhs.toString();
				// Example: "ab" vs "abc" matches on every char of "ab", then the final length test
				// returns -1. "abc" vs "ab" hits the length check at i = 2 and returns 1, so a
				// shorter prefix sorts first.
				for (int i = 0; i < lstr.length(); i++) {
					char li = lstr.charAt(i);
					if (rstr.length() <= i) {
						return 1;
					}
					char ri = rstr.charAt(i);
					if (li > ri) {
						return 1;
					} else if (li < ri) {
						return -1;
					}
				}
				return lstr.length() < rstr.length() ? -1 : 0;
			}
		});
		Set<K> result = new LinkedHashSet<K>();
		for (K key : orderList) {
			result.add(key);
		}
		return result;

	}

	public V put(K key, V value) {
		return innerStore.put(key, value);
	}

	public void putAll(Map<? extends K, ? extends V> map) {
		innerStore.putAll(map);
	}

	public V remove(Object key) {
		return innerStore.remove(key);
	}

	public int size() {
		return innerStore.size();
	}

	/**
	 * Values follow the inner HashMap's key order, not the sorted keySet order, and the list is a
	 * copy.
	 */
	public Collection<V> values() {
		List<V> vs = new ArrayList<V>();
		for (K key : this.innerStore.keySet()) {
			vs.add(innerStore.get(key));
		}
		return vs;
	}

}
