package com.lorratec.rsql.jpa;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import com.github.tennaito.rsql.jpa.JpaCriteriaQueryVisitor;
import com.lorratec.rsql.dictionary.QueryFieldsDictionary;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.OrNode;

/**
 * Builds the JPA criteria query of an RSQL query, with the field names of the query translated to
 * property paths of the entity by the dictionary, and keeps the root of the query (to sort it).
 * 
 * @param <T> the entity
 */
public class CustomizedJpaCriteriaQueryVisitor<T> extends JpaCriteriaQueryVisitor<T> {

	/**
	 * Set after each visit of a top node, so it is the root of the last query this visitor built.
	 */
	private Root<T> root;

	/**
	 * @param dictionary the fields a query may name, with their property paths; a field it does not
	 *            hold is refused
	 */
	public CustomizedJpaCriteriaQueryVisitor(QueryFieldsDictionary<String> dictionary) {
		super();
		// Every selector of the query goes through the dictionary. An unknown one throws before
		// any path is built, so a query can name only the fields the dictionary holds.
		getBuilderTools().setPropertiesMapper((selector, entityClass) -> {
			if (!dictionary.contains(selector)) {
				throw new IllegalArgumentException("Unknown query field: " + selector);
			}
			return dictionary.get(selector);
		});
	}

	@Override
	public CriteriaQuery<T> visit(AndNode node, EntityManager entityManager) {
		// All three kinds of node are overridden, so the root is kept whatever node tops the tree.
		return keepRoot(super.visit(node, entityManager));
	}

	@Override
	public CriteriaQuery<T> visit(OrNode node, EntityManager entityManager) {
		return keepRoot(super.visit(node, entityManager));
	}

	@Override
	public CriteriaQuery<T> visit(ComparisonNode node, EntityManager entityManager) {
		return keepRoot(super.visit(node, entityManager));
	}

	@SuppressWarnings("unchecked")
	private CriteriaQuery<T> keepRoot(CriteriaQuery<T> query) {
		// The first root is kept; JpaSorter builds its orders on it, so sorting uses the same root
		// as the filter.
		root = (Root<T>) query.getRoots().iterator().next();
		return query;
	}

	/**
	 * @return the root of the last query built, null before
	 */
	public Root<T> getRoot() {
		return root;
	}
}
