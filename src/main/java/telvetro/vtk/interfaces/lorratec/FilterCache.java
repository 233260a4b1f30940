package telvetro.vtk.interfaces.lorratec;

import java.util.Set;

/**
 * Caches filtered data per viewer id; getKeys and clear take the same viewer id that getViewerIds
 * lists.
 */
public interface FilterCache {
	FilterCacheEntry get(FilterCacheKey key);

	Set<String> getViewerIds();

	Set<FilterCacheKey> getKeys(String viewerId);

	void clear(String viewerId);

	/**
	 * When switched off, entries can remain in place; only clear removes them for a viewer.
	 */
	void setActive(boolean isActive);

	/**
	 * Is the cache active
	 * 
	 * @return
	 */
	boolean isActive();

	/**
	 * Cache entry for filtered data. Contains the information to reconstruct an
	 * ImageData to match the MIP slabs.
	 * 
	 */
	public interface FilterCacheEntry {
		public ScalarDataAndInformation getData();
	}

	/**
	 * Cache key.
	 * 
	 */
	public interface FilterCacheKey {
		/**
		 * get the key info, the key can have additionnal informations which are not
		 * taken in mind when the key is used
		 * 
		 * @return
		 */
		String getKeyInfo();

		/**
		 * get the data of the key, two keys created with different informations can 
		 * have the same data.
		 * 
		 * @return
		 */
		String getKeyDataAsString();
	}
}
