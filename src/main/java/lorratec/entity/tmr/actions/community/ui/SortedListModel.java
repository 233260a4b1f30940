package lorratec.entity.tmr.actions.community.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted (natural order) and without duplicates.
 *
 * @param <E> the type of the elements
 */
public class SortedListModel<E extends Comparable<? super E>> extends AbstractListModel<E> {
	private static final long serialVersionUID = 1L;

	private final SortedSet<E> model = new TreeSet<E>();

	@Override
	public int getSize() {
		return model.size();
	}

	@Override
	public E getElementAt(int index) {
		// The set is copied to a list on every call, so each lookup costs time linear in the size.
		return new ArrayList<E>(model).get(index);
	}

	/**
	 * @return the elements, sorted (the set itself)
	 */
	public SortedSet<E> getModel() {
		// Changes made through the returned set fire no list event.
		return model;
	}

	public void add(E element) {
		if (model.add(element)) {
			// An insertion can shift any index, so the whole range is reported changed.
			fireContentsChanged(this, 0, getSize());
		}
	}

	public void addAll(Collection<? extends E> elements) {
		if (model.addAll(elements)) {
			fireContentsChanged(this, 0, getSize());
		}
	}

	public boolean removeElement(Object element) {
		boolean removed = model.remove(element);
		if (removed) {
			fireContentsChanged(this, 0, getSize());
		}
		return removed;
	}

	public void clear() {
		// The size is read before clearing because the removed interval needs the old last index.
		int size = getSize();
		model.clear();
		if (size > 0) {
			fireIntervalRemoved(this, 0, size - 1);
		}
	}
}
