package com.lorratec.core.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Grouping and counting of collections by a key taken from their elements.
 */
public final class CollectionsUtils {

	/**
	 * Gives the key of an element.
	 *
	 * @param <K> type of the key
	 * @param <T> type of the elements
	 */
	public interface KeyExtractor<K, T> {

		/**
		 * @param element an element
		 * @return its key, may be null
		 */
		K getKey(T element);
	}

	private CollectionsUtils() {
	}

	/**
	 * Groups elements by their key.
	 *
	 * @param elements the elements
	 * @param extractor gives the key of each element
	 * @return for each key (null included), the elements of this key in their order; the keys are in
	 *         the order they are first met
	 */
	public static <K, T> Map<K, List<T>> classify(final Collection<? extends T> elements,
			final KeyExtractor<K, T> extractor) {
		// LinkedHashMap keeps keys in first-met order and accepts a null key, which gets its own
		// group.
		final Map<K, List<T>> classified = new LinkedHashMap<>();
		for (final T element : elements) {
			classified.computeIfAbsent(extractor.getKey(element), key -> new ArrayList<>()).add(element);
		}
		return classified;
	}

	/**
	 * @return the key that most elements have (null counts as a key); on a tie the key met first.
	 *         Null when there is no element.
	 */
	public static <K, T> K getMostCommonValue(final Collection<? extends T> elements, final KeyExtractor<K, T> extractor) {
		// A null result means either no element or null being the most common key.
		return mostCommon(elements, extractor, false);
	}

	/**
	 * @return the non-null key that most elements have; on a tie the key met first. Null when no
	 *         element has a key.
	 */
	public static <K, T> K getMostCommonValueNotNull(final Collection<? extends T> elements,
			final KeyExtractor<K, T> extractor) {
		return mostCommon(elements, extractor, true);
	}

	private static <K, T> K mostCommon(final Collection<? extends T> elements, final KeyExtractor<K, T> extractor,
			final boolean skipNull) {
		// Counting in a LinkedHashMap keeps first-met order, which decides ties below.
		final Map<K, Integer> counts = new LinkedHashMap<>();
		for (final T element : elements) {
			final K key = extractor.getKey(element);
			if (key != null || !skipNull) {
				counts.merge(key, 1, Integer::sum);
			}
		}
		K best = null;
		int bestCount = 0;
		for (final Map.Entry<K, Integer> entry : counts.entrySet()) {
			// Strictly greater, so on a tie the earlier key stays; with bestCount starting at 0,
			// an empty input returns null.
			if (entry.getValue() > bestCount) {
				best = entry.getKey();
				bestCount = entry.getValue();
			}
		}
		return best;
	}

	/**
	 * @return the distinct non-null keys of the elements, in their natural order.
	 */
	public static <K extends Comparable<? super K>, T> List<K> getSortedUniqueValues(final Collection<? extends T> elements,
			final KeyExtractor<K, T> extractor) {
		// Nulls are skipped because a naturally ordered TreeSet rejects them; keys comparing as 0
		// count once.
		final TreeSet<K> values = new TreeSet<>();
		for (final T element : elements) {
			final K key = extractor.getKey(element);
			if (key != null) {
				values.add(key);
			}
		}
		return new ArrayList<>(values);
	}
}
