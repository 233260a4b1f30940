package com.lorratec.core.utils;

import de.danielbechler.diff.ObjectDifferBuilder;
import de.danielbechler.diff.node.DiffNode;
import de.danielbechler.diff.node.Visit;

/**
 * This class provides static methods to differentiate objects
 * 
 */
public final class ObjectDifferencesUtils {
	private ObjectDifferencesUtils() {

	}

	/**
	 * Retrieve the differences between two objects
	 * 
	 * @param before
	 *            Object T before modification
	 * @param after
	 *            Object T after modification
	 * @return String representing all the differences between the two objects
	 */
	public static <T> String getDifferences(final T before, final T after) {
		final StringBuilder result = new StringBuilder();

		// The comparison uses the default differ configuration. Both arguments should be of the
		// same type T.
		DiffNode root = ObjectDifferBuilder.buildDefault().compare(before, after);
		root.visit(new DiffNode.Visitor() {
			@Override
			public void node(DiffNode node, Visit visit) {
				if (node.hasChanges()) {
					// Only leaf nodes are reported, so a changed nested object shows up as its
					// changed properties and not as a whole. The result is an empty string when
					// nothing differs.
					if (!node.hasChildren()) {
						Object baseValue = node.canonicalGet(before);
						Object workingValue = node.canonicalGet(after);
						// Values are printed with their toString, and null appears as the word
						// null.
						result.append(node.getPath() + " changed from " + baseValue + " to " + workingValue);
						result.append(System.getProperty("line.separator"));
					}
				}
			}
		});

		return result.toString();
	}

}
