package lorratec.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import com.lorratec.core.collection.CollectionsUtils;

/**
 * Static helpers on vectors, lists and arrays: selection with a {@link Condition}, transformation
 * with an {@link Operation}, sorting, insertion in sorted vectors, duplicate removal.
 */
public class VectorUtilities {

	private VectorUtilities() {
	}

	/**
	 * A comparison of two objects; 0 means that they match.
	 */
	public interface Comparison extends Comparator<Object> {
		@Override
		int compare(Object object1, Object object2);
	}

	/**
	 * Tells equal objects (equals, or both null) apart from different ones: 0 when equal, -1
	 * otherwise. Meant for the equality tests of this class, not for ordering.
	 */
	public static class EqualComparator<T> implements Comparator<T> {
		@Override
		public int compare(T object1, T object2) {
			// Only zero versus non-zero carries meaning: two unequal objects give -1 in both
			// argument orders, so this comparator must not be used for sorting or binary search.
			if (object1 == null) {
				return (object2 == null) ? 0 : -1;
			}
			return object1.equals(object2) ? 0 : -1;
		}
	}

	/**
	 * Orders strings alphabetically, ignoring case or not; null comes first.
	 */
	public static class StringComparator implements Comparator<String> {
		private final boolean ignoreCase;

		public StringComparator() {
			this(false);
		}

		public StringComparator(boolean ignoreCase) {
			this.ignoreCase = ignoreCase;
		}

		@Override
		public int compare(String s1, String s2) {
			if (s1 == null || s2 == null) {
				return (s1 == s2) ? 0 : (s1 == null ? -1 : 1);
			}
			return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
		}
	}

	/**
	 * Orders integers by value; null comes first.
	 */
	public static class IntegerComparator implements Comparator<Integer> {
		@Override
		public int compare(Integer i1, Integer i2) {
			if (i1 == null || i2 == null) {
				return (i1 == i2) ? 0 : (i1 == null ? -1 : 1);
			}
			return i1.compareTo(i2);
		}
	}

	// ------------------------------------------------------------------ creation

	/**
	 * @return a new vector holding only the given element
	 */
	public static <T> Vector<T> newVector(T element) {
		Vector<T> result = new Vector<>(1);
		result.addElement(element);
		return result;
	}

	/**
	 * @return a new set holding only the given element
	 */
	public static <T> Set<T> newSet(T element) {
		Set<T> result = new HashSet<>();
		result.add(element);
		return result;
	}

	/**
	 * @return a new vector of the given size, every slot holding value
	 */
	public static <T> Vector<T> createAndFill(int size, T value) {
		// Every slot refers to the same value object, not to copies. A negative size makes the
		// Vector constructor throw IllegalArgumentException.
		Vector<T> result = new Vector<>(size);
		for (int i = 0; i < size; i++) {
			result.addElement(value);
		}
		return result;
	}

	/**
	 * @return a new vector with the same elements, or null for null
	 */
	public static <T> Vector<T> copy(Collection<? extends T> source) {
		// Unlike toVector, a null source gives null rather than an empty vector.
		return (source == null) ? null : new Vector<T>(source);
	}

	public static <T> Vector<T> toVector(T[] array) {
		Vector<T> result = new Vector<>();
		if (array != null) {
			Collections.addAll(result, array);
		}
		return result;
	}

	public static <T> Vector<T> toVector(Enumeration<? extends T> enumeration) {
		Vector<T> result = new Vector<>();
		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				result.addElement(enumeration.nextElement());
			}
		}
		return result;
	}

	public static <T> Vector<T> toVector(Collection<? extends T> collection) {
		return (collection == null) ? new Vector<T>() : new Vector<T>(collection);
	}

	/**
	 * @return the remaining tokens of the tokenizer (a StringTokenizer or a StringMultiTokenizer), in order
	 */
	public static List<String> StringTokenizerToList(Enumeration<Object> tokenizer) {
		List<String> result = new ArrayList<>();
		// Unlike the other conversions, a null tokenizer is not accepted, and each token must be
		// non-null for toString.
		while (tokenizer.hasMoreElements()) {
			result.add(tokenizer.nextElement().toString());
		}
		return result;
	}

	/**
	 * @return the elements as strings (toString of each, null kept)
	 */
	public static String[] toStringArray(Collection<?> collection) {
		if (collection == null) {
			return new String[0];
		}
		String[] result = new String[collection.size()];
		int i = 0;
		for (Object o : collection) {
			result[i++] = (o == null) ? null : o.toString();
		}
		return result;
	}

	/**
	 * @return the elements joined with the separator
	 */
	public static String toString(Collection<?> collection, String separator) {
		StringBuilder sb = new StringBuilder();
		if (collection != null) {
			boolean first = true;
			for (Object o : collection) {
				if (!first) {
					sb.append(separator);
				}
				// A null element appends "null": with separator ", " the list [a, null, b] gives
				// "a, null, b". An empty or null collection gives "".
				sb.append(o);
				first = false;
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ selection

	/**
	 * @return a new vector of the elements meeting the condition, in order
	 */
	public static <T> Vector<T> collect(Iterable<? extends T> source, Condition<? super T> condition) {
		Vector<T> result = new Vector<>();
		if (source != null) {
			for (T o : source) {
				if (condition.test(o)) {
					result.addElement(o);
				}
			}
		}
		return result;
	}

	public static <T> Vector<T> collect(T[] source, Condition<? super T> condition) {
		return (source == null) ? new Vector<T>() : collect(java.util.Arrays.asList(source), condition);
	}

	/**
	 * @return a new vector of the results of the operation on each element, in order
	 */
	public static <X, Y> Vector<Y> collect(Iterable<? extends X> source, Operation<? super X, ? extends Y> operation) {
		Vector<Y> result = new Vector<>();
		if (source != null) {
			for (X o : source) {
				result.addElement(operation.perform(o));
			}
		}
		return result;
	}

	public static <X, Y> Vector<Y> collect(X[] source, Operation<? super X, ? extends Y> operation) {
		return (source == null) ? new Vector<Y>() : collect(java.util.Arrays.asList(source), operation);
	}

	/**
	 * @return a new vector of the results of the operation on each element, in order
	 */
	public static <X, Y> Vector<Y> transform(Iterable<? extends X> source, Operation<? super X, ? extends Y> operation) {
		return collect(source, operation);
	}

	public static <T> boolean atLeastOne(Iterable<? extends T> source, Condition<? super T> condition) {
		if (source != null) {
			for (T o : source) {
				if (condition.test(o)) {
					return true;
				}
			}
		}
		return false;
	}

	public static <T> boolean atLeastOne(T[] source, Condition<? super T> condition) {
		// A null array gives false, as no element can meet the condition.
		return (source != null) && atLeastOne(java.util.Arrays.asList(source), condition);
	}

	/**
	 * @return true when every element meets the condition (true for an empty source)
	 */
	public static <T> boolean all(Iterable<? extends T> source, Condition<? super T> condition) {
		if (source != null) {
			for (T o : source) {
				if (!condition.test(o)) {
					return false;
				}
			}
		}
		return true;
	}

	public static <T> boolean all(T[] source, Condition<? super T> condition) {
		// A null array gives true, like an empty one.
		return (source == null) || all(java.util.Arrays.asList(source), condition);
	}

	/**
	 * @return the number of elements meeting the condition
	 */
	public static <T> int count(Iterable<? extends T> source, Condition<? super T> condition) {
		int count = 0;
		if (source != null) {
			for (T o : source) {
				if (condition.test(o)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * @return the number of elements equal to value
	 */
	public static int count(Iterable<?> source, Object value) {
		int count = 0;
		if (source != null) {
			for (Object o : source) {
				if ((o == null) ? (value == null) : o.equals(value)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Removes from the list every element meeting the condition.
	 */
	public static <T> void removeIf(Collection<? extends T> list, Condition<? super T> condition) {
		if (list == null) {
			return;
		}
		// The collection must be modifiable, since removal goes through its iterator.
		Iterator<? extends T> it = list.iterator();
		while (it.hasNext()) {
			if (condition.test(it.next())) {
				it.remove();
			}
		}
	}

	/**
	 * Removes the null elements of the list.
	 */
	public static void removeIfNull(Collection<?> list) {
		if (list != null) {
			list.removeIf(o -> o == null);
		}
	}

	// ------------------------------------------------------------------ equality

	/**
	 * @return true when the list holds an element matching object (comparator gives 0)
	 */
	public static <T> boolean contains(Collection<? extends T> list, T object, Comparator<? super T> comparator) {
		return indexOf(list, object, comparator) >= 0;
	}

	private static <T> int indexOf(Collection<? extends T> list, T object, Comparator<? super T> comparator) {
		if (list != null) {
			int i = 0;
			for (T o : list) {
				// The list element is the first argument and object the second, which matters for
				// comparators that are not symmetric.
				if (comparator.compare(o, object) == 0) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the first element whose key (given by the extractor) equals key, -1
	 *         when none
	 */
	public static <K, T> int indexOf(K key, List<? extends T> list, CollectionsUtils.KeyExtractor<K, T> extractor) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				K k = extractor.getKey(list.get(i));
				// A null key matches the elements whose extracted key is null.
				if ((k == null) ? (key == null) : k.equals(key)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @return true when both lists hold matching elements in the same order (both null counts as
	 *         equal)
	 */
	public static <T> boolean equals(List<? extends T> list1, List<? extends T> list2, Comparator<? super T> comparator) {
		if (list1 == null || list2 == null) {
			return list1 == list2;
		}
		if (list1.size() != list2.size()) {
			return false;
		}
		for (int i = 0; i < list1.size(); i++) {
			if (comparator.compare(list1.get(i), list2.get(i)) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when both collections hold the same elements, whatever their order and
	 *         repetitions (both null counts as equal)
	 */
	public static boolean equalsSet(Collection<?> c1, Collection<?> c2) {
		if (c1 == null || c2 == null) {
			return c1 == c2;
		}
		// Repetitions are ignored, so [a, a, b] and [b, a] are equal. Elements need a hashCode
		// consistent with equals.
		return new HashSet<Object>(c1).equals(new HashSet<Object>(c2));
	}

	/**
	 * @return true when both collections hold the same elements, whatever their order
	 */
	public static boolean setEqual(Collection<?> c1, Collection<?> c2) {
		// Same test as equalsSet, so repetitions are ignored too.
		return equalsSet(c1, c2);
	}

	/**
	 * @return a new list of the elements of list1 that match no element of list2
	 */
	public static <T> List<T> difference(Collection<? extends T> list1, Collection<? extends T> list2, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>();
		if (list1 != null) {
			for (T o : list1) {
				// A null list2 matches nothing, so all of list1 is kept. Each element scans list2,
				// so the cost is the product of both sizes.
				if (!contains(list2, o, comparator)) {
					result.add(o);
				}
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ adding and removing

	/**
	 * Adds the element when the list does not hold it yet.
	 *
	 * @return true when it was added
	 */
	public static <T> boolean addElementUnique(List<T> list, T element) {
		if (list.contains(element)) {
			return false;
		}
		list.add(element);
		return true;
	}

	/**
	 * Adds the element when no element of the list matches it (comparator gives 0).
	 *
	 * @return true when it was added
	 */
	public static <T> boolean addElementUnique(List<T> list, T element, Comparator<? super T> comparator) {
		if (contains(list, element, comparator)) {
			return false;
		}
		list.add(element);
		return true;
	}

	/**
	 * Adds to list the elements of toAdd that it does not hold yet.
	 */
	public static <T> void addUniqueElements(List<T> list, Collection<? extends T> toAdd) {
		if (toAdd == null) {
			return;
		}
		for (T o : toAdd) {
			// list grows during the loop, so a value repeated in toAdd is added only once.
			if (!list.contains(o)) {
				list.add(o);
			}
		}
	}

	/**
	 * Inserts the element in a list sorted along the comparator, after the elements that compare
	 * equal to it.
	 */
	public static <T> void addInSortedVector(List<T> sortedList, T element, Comparator<? super T> comparator) {
		int low = 0;
		int high = sortedList.size();
		while (low < high) {
			// The unsigned shift keeps the midpoint right even when low + high exceeds
			// Integer.MAX_VALUE.
			int mid = (low + high) >>> 1;
			// Using <= moves past equal elements, so equal elements keep their insertion order:
			// inserting 3 into [1, 3, 3, 5] puts it at index 3.
			if (comparator.compare(sortedList.get(mid), element) <= 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		sortedList.add(low, element);
	}

	/**
	 * Removes the repeated elements (equals), keeping the first of each.
	 */
	public static void removeDoubleEntries(List<?> list) {
		removeDoubleEntries(list, new EqualComparator<Object>());
	}

	/**
	 * Removes the elements matching (comparator gives 0) an element before them.
	 */
	public static <T> void removeDoubleEntries(List<T> list, Comparator<? super T> comparator) {
		if (list == null) {
			return;
		}
		// Walking from the end, removing index i shifts only later elements, which are already
		// handled. Each element is compared only with those before it, so the first of each is
		// kept: [a, b, a, c, b] becomes [a, b, c]. The cost grows with the square of the size.
		for (int i = list.size() - 1; i > 0; i--) {
			T o = list.get(i);
			for (int j = 0; j < i; j++) {
				if (comparator.compare(list.get(j), o) == 0) {
					list.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Moves an element to another index; an index out of the list moves it to the end.
	 */
	public static <T> void moveVectorElement(List<T> list, int from, int to) {
		// The element is removed first, so to counts in the shortened list: moving index 0 of [a,
		// b, c] to 1 gives [b, a, c], and to 2 or beyond gives [b, c, a].
		T element = list.remove(from);
		if (to < 0 || to >= list.size()) {
			list.add(element);
		} else {
			list.add(to, element);
		}
	}

	/**
	 * @return the list cut in consecutive sublists of at most length elements
	 */
	public static <T> List<List<T>> computeSublistOfLength(List<? extends T> list, int length) {
		List<List<T>> result = new ArrayList<>();
		if (list != null) {
			// length must be positive, as i advances by it. Five elements cut by 2 give sublists
			// of 2, 2 and 1, each copied so that it does not depend on the source.
			for (int i = 0; i < list.size(); i += length) {
				result.add(new ArrayList<T>(list.subList(i, Math.min(list.size(), i + length))));
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ sorting

	/**
	 * Sorts the list in place along the comparator.
	 *
	 * @return a new vector holding the sorted elements (callers such as PresetManager clear the
	 *         given list and refill it from the result)
	 */
	public static <T> Vector<T> sort(List<T> list, Comparator<? super T> comparator) {
		if (list == null) {
			return null;
		}
		// Collections.sort is stable, so elements that compare equal keep their order. The
		// returned vector is a separate list.
		Collections.sort(list, comparator);
		return new Vector<T>(list);
	}

	/**
	 * Sorts the list in place by date (unknown dates first).
	 *
	 * @param ascending true for the oldest first, false for the most recent first
	 */
	public static <T extends ChronologyComparable> void sortChronology(List<T> list, final boolean ascending) {
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				Calendar c1 = o1.getDateToCompare();
				Calendar c2 = o2.getDateToCompare();
				if (c1 == null || c2 == null) {
					// Unknown dates come first whatever the direction; ascending only reverses the
					// order of the known ones.
					return (c1 == c2) ? 0 : (c1 == null ? -1 : 1);
				}
				return ascending ? c1.compareTo(c2) : c2.compareTo(c1);
			}
		});
	}

	/**
	 * Binary search of key in a list sorted along the comparator.
	 *
	 * @return the index of key, or (-(insertion point) - 1) when it is not there
	 */
	public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> comparator) {
		// The list must be sorted along the same comparator, otherwise the result is undefined.
		// With [1, 3, 5] and key 4 the result is -3.
		return Collections.binarySearch(list, key, comparator);
	}
}
