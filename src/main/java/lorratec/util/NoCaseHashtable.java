package lorratec.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * A hashtable whose string keys ignore case: "Host" and "HOST" are the same key. Keys are stored
 * in lower case.
 *
 * @param <V> type of the values
 */
public class NoCaseHashtable<V> extends Hashtable<String, V> {

	private static final long serialVersionUID = 1L;

	private static Object normalize(Object key) {
		// Locale.ROOT folds keys the same way whatever the default locale, so "ID" never becomes a
		// dotless-i key. Non-string keys pass unchanged.
		return (key instanceof String) ? ((String) key).toLowerCase(Locale.ROOT) : key;
	}

	@Override
	public synchronized V put(String key, V value) {
		return super.put((String) normalize(key), value);
	}

	@Override
	public synchronized void putAll(Map<? extends String, ? extends V> map) {
		for (Map.Entry<? extends String, ? extends V> e : map.entrySet()) {
			// Each entry goes through put so that every key is lowered.
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(normalize(key));
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(normalize(key));
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(normalize(key));
	}
}
