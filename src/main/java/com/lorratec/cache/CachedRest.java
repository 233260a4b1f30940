package com.lorratec.cache;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.rest.BasicRestClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;

/**
 * A cache of the objects that a REST service gives. {@link #reloadConfig()} reads them again from
 * the service; the observers (e.g. {@link PersistentCachedRest}) are then told, with the result of
 * the reading as a Boolean, so that they save the cache or load a saved one instead.
 *
 * @param <T> the type of the cached objects
 */
public abstract class CachedRest<T> extends Observable {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private final BasicRestClient<?> basicRestClient;

	private final List<T> cache = new ArrayList<>();

	/**
	 * Reloading never sets this flag; it holds the last value set, and is volatile so other
	 * threads see that value.
	 */
	private volatile boolean cacheFilled;

	/**
	 * @param basicRestClient the client of the service giving the objects
	 */
	protected CachedRest(final BasicRestClient<?> basicRestClient) {
		this.basicRestClient = basicRestClient;
	}

	/**
	 * Reads all the objects from the service.
	 *
	 * @return the objects
	 * @throws Exception when the service cannot give them
	 */
	protected abstract List<T> loadFromService() throws Exception;

	/**
	 * Reads the objects from the service into the cache, then tells the observers whether it
	 * worked. On failure the cache is left empty for the observers to fill.
	 */
	public void reloadConfig() {
		boolean loaded;
		try {
			final List<T> objects = loadFromService();
			// The list is emptied and filled under its lock, so readers that lock it see the old
			// list or the new one, never a half-filled list.
			synchronized (cache) {
				cache.clear();
				if (objects != null) {
					cache.addAll(objects);
				}
			}
			loaded = true;
		} catch (final Exception e) {
			LOGGER.warn("Cannot read the objects from {}", basicRestClient.getUrl(), e);
			// On failure the cache is emptied, so observers told false start from an empty list
			// when they load a saved copy.
			synchronized (cache) {
				cache.clear();
			}
			loaded = false;
		}
		// Observable sends nothing unless marked changed; the observers run on this thread, after
		// the lock is let go.
		setChanged();
		notifyObservers(loaded);
	}

	/**
	 * @return the live list of the cached objects; synchronize on it to go through it.
	 */
	public List<T> getCache() {
		return cache;
	}

	public void addObjectToCache(final T object) {
		synchronized (cache) {
			cache.add(object);
		}
	}

	public boolean isCacheFilled() {
		return cacheFilled;
	}

	public void setCacheFilled(final boolean cacheFilled) {
		this.cacheFilled = cacheFilled;
	}

	public BasicRestClient<?> getBasicRestClient() {
		return basicRestClient;
	}
}
