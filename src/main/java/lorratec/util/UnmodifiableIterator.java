package lorratec.util;

import java.util.Iterator;

/**
 * An iterator over another one that cannot remove elements.
 *
 * @param <T> type of the elements
 */
public class UnmodifiableIterator<T> implements Iterator<T> {

	private final Iterator<T> iterator;

	public UnmodifiableIterator(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public T next() {
		return iterator.next();
	}

	@Override
	public void remove() {
		// Only removal is blocked. The elements themselves are returned as they are and can still
		// be changed.
		throw new UnsupportedOperationException("Unmodifiable iterator");
	}
}
