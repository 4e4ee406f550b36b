/*
 * Stand-in for the support library's array map: hands each call on to android.util.ArrayMap.
 */
package android.support.v4.b;

import android.util.ArrayMap;

import java.util.AbstractMap;
import java.util.Set;

public class a<K, V> extends AbstractMap<K, V> {

	private final ArrayMap<K, V> map = new ArrayMap<>();

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
