package lorratec.util;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A set that holds its elements through weak references, in the order they were added: an
 * element no longer used elsewhere leaves the set once garbage collected.
 *
 * @param <E> type of the elements
 */
public class WeakReferencesList<E> extends AbstractSet<E> {

	private final List<WeakReference<E>> references = new ArrayList<>();

	/** Drops the references whose element was collected. */
	private void purge() {
		references.removeIf(r -> r.get() == null);
	}

	@Override
	public boolean add(E element) {
		if (element == null) {
			throw new NullPointerException("WeakReferencesList holds no null element");
		}
		// Elements are compared with equals, so an element equal to one still alive is refused.
		if (contains(element)) {
			return false;
		}
		references.add(new WeakReference<>(element));
		return true;
	}

	@Override
	public boolean contains(Object o) {
		for (WeakReference<E> r : references) {
			E e = r.get();
			if (e != null && e.equals(o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean remove(Object o) {
		Iterator<WeakReference<E>> it = references.iterator();
		while (it.hasNext()) {
			E e = it.next().get();
			if (e != null && e.equals(o)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	@Override
	public int size() {
		// Purging first counts only live elements; a collection right after may still shrink the
		// set.
		purge();
		return references.size();
	}

	@Override
	public void clear() {
		references.clear();
	}

	/**
	 * Iterates over the elements still alive, in the order they were added.
	 */
	@Override
	public Iterator<E> iterator() {
		purge();
		final Iterator<WeakReference<E>> it = references.iterator();
		return new Iterator<E>() {
			private WeakReference<E> nextRef;
			private WeakReference<E> lastRef;
			// Holding the next element strongly keeps it from being collected between hasNext and
			// next.
			private E next = advance();

			private E advance() {
				// Changing the set (add, remove, size, iterator) while this iterator is in use can
				// make it throw ConcurrentModificationException.
				while (it.hasNext()) {
					WeakReference<E> r = it.next();
					E e = r.get();
					if (e != null) {
						nextRef = r;
						return e;
					}
				}
				return null;
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public E next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				E result = next;
				lastRef = nextRef;
				next = advance();
				return result;
			}

			@Override
			public void remove() {
				if (lastRef == null) {
					throw new IllegalStateException();
				}
				// Clearing the reference hides the element at once; the next purge drops the
				// entry.
				lastRef.clear();
				lastRef = null;
			}
		};
	}
}
