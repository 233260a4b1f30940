package com.lorratec.core.collection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of the last used items, most recent first, holding at most a given number of items:
 * {@link #add(Object)} puts an item at the head (moving it there when it is already in the list)
 * and drops the oldest items beyond the limit. Its text form joins the items with commas.
 *
 * @param <E> type of the items
 */
public class LimitedSizeFifo<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = ",";

	/**
	 * Only add(E) and the constructor keep the limit; other ArrayList methods are not overridden.
	 */
	private final int maxSize;

	/**
	 * @param items the items, most recent first; the ones beyond the limit are dropped
	 * @param maxSize the largest number of items kept
	 */
	public LimitedSizeFifo(final Collection<? extends E> items, final int maxSize) {
		super(maxSize);
		this.maxSize = maxSize;
		for (final E item : items) {
			if (size() >= maxSize) {
				break;
			}
			// super.add appends in the given order; this.add would put each item at the head and
			// reverse them.
			super.add(item);
		}
	}

	/**
	 * Puts the item at the head of the list.
	 *
	 * @return true
	 */
	@Override
	public boolean add(final E item) {
		// Removes only the first equal item, then inserts; with maxSize 0 the list stays empty.
		super.remove(item);
		super.add(0, item);
		while (size() > maxSize) {
			super.remove(size() - 1);
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder();
		for (final E item : this) {
			if (text.length() > 0) {
				text.append(SEPARATOR);
			}
			text.append(item);
		}
		return text.toString();
	}
}
