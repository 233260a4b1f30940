package com.lorratec.rsql.jpa;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

import com.lorratec.rsql.dictionary.QueryFieldsDictionary;
import com.lorratec.rsql.exceptions.InvalidSortedFieldException;

/**
 * The order of the results of a query, given as the query fields separated by commas, each
 * ascending or, with a leading "-", descending (a leading "+" is allowed), e.g. "-date,name".
 */
public class JpaSorter {

	private final List<String> propertyPaths = new ArrayList<>();
	private final List<Boolean> ascending = new ArrayList<>();

	/**
	 * @throws InvalidSortedFieldException for a field the dictionary does not hold
	 */
	public JpaSorter(QueryFieldsDictionary<String> dictionary, String sort) throws InvalidSortedFieldException {
		// Parts are trimmed, so "-date, name" works. String.split drops trailing empty parts, so
		// "name," sorts on name only.
		for (String part : sort.split(",")) {
			String field = part.trim();
			boolean isAscending = true;
			if (field.startsWith("-") || field.startsWith("+")) {
				// Only the sign decides: "+name" is ascending, "-name" descending. The text after
				// the sign is trimmed too, so "- name" works.
				isAscending = field.startsWith("+");
				field = field.substring(1).trim();
			}
			if (!dictionary.contains(field)) {
				throw new InvalidSortedFieldException("The results cannot be sorted on '" + field + "'");
			}
			// Paths and directions are two lists of the same length, read by index in getOrders.
			propertyPaths.add(dictionary.get(field));
			ascending.add(isAscending);
		}
	}

	/**
	 * @return the orders of the query of the root, in the order of the fields
	 */
	public List<Order> getOrders(Root<?> root, CriteriaBuilder builder) {
		List<Order> orders = new ArrayList<>();
		for (int i = 0; i < propertyPaths.size(); i++) {
			Path<?> path = root;
			// A dotted path walks the properties, e.g. "study.date" gives
			// root.get("study").get("date").
			for (String property : propertyPaths.get(i).split("\\.")) {
				path = path.get(property);
			}
			orders.add(ascending.get(i) ? builder.asc(path) : builder.desc(path));
		}
		return orders;
	}
}
