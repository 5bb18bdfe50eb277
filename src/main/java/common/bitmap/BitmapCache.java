/*
 * Process-wide bitmap cache keyed by string and obtained through getIns; it sums the byte size of
 * what it holds and evicts least recently used entries once the total passes a quarter of the VM's
 * maximum heap.
 */
package common.bitmap;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The simple cache for bitmap, limit allocated memory
 */
public class BitmapCache {
	private static BitmapCache cache = null;

	/**
	 * Get instance
	 */
	public static synchronized BitmapCache getIns() {
		if (cache == null) {
			cache = new BitmapCache();
		}
		return cache;
	}

	/**
	 * Access order (third argument true) makes iteration start at the least recently put or read
	 * entry, which eviction removes first.
	 */
	private final Map<String, Bitmap> map = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	private long usedMemory;

	private final long limitMemory = Runtime.getRuntime().maxMemory() / 4; // limit cache to 1/4 of the vm memory

	private BitmapCache() {
	}

	public synchronized void put(String key, Bitmap value) {
		if (map.containsKey(key)) {
			usedMemory -= BitmapU.size(map.get(key));
		}

		map.put(key, value);
		usedMemory += BitmapU.size(value);

		removeIfOverheap();
	}

	public synchronized Bitmap get(String key) {
		return map.get(key);
	}

	private void removeIfOverheap() {
		if (usedMemory > limitMemory) {
			Iterator<Map.Entry<String, Bitmap>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Bitmap> entry = iterator.next();
				usedMemory -= BitmapU.size(entry.getValue());
				iterator.remove();

				// Evicts until strictly below the limit; the new entry is last in order, so a
				// bitmap larger than the limit on its own leaves the cache empty.
				if (usedMemory < limitMemory) break;
			}

		}
	}

	public synchronized void clear() {
		this.map.clear();
		this.usedMemory = 0;
	}
}
