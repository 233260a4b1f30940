/*
 * Turns an RSQL comparison whose operator is "=btw=" into a JPA between predicate: it rejects any
 * other node, operator or argument count, finds the property path of the selector, reads both
 * arguments as that property's Java type and compares the path with them.
 */
package com.lorratec.rsql.jpa;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

import com.github.tennaito.rsql.builder.BuilderTools;
import com.github.tennaito.rsql.jpa.PredicateBuilder;
import com.github.tennaito.rsql.jpa.PredicateBuilderStrategy;

import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.Node;

/**
 * Builds the predicates of the operators the RSQL JPA library does not know: "=btw=" (the property
 * is between its two arguments, both included).
 */
public class LorratecPredicateBuilderStrategy implements PredicateBuilderStrategy {

	public static final String BETWEEN = "=btw=";

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> Predicate createPredicate(Node node, From root, Class<T> entity, EntityManager manager, BuilderTools tools) throws IllegalArgumentException {
		if (!(node instanceof ComparisonNode)) {
			throw new IllegalArgumentException("Unknown node: " + node);
		}
		ComparisonNode comparison = (ComparisonNode) node;
		if (!BETWEEN.equals(comparison.getOperator().getSymbol())) {
			throw new IllegalArgumentException("Unknown operator: " + comparison.getOperator());
		}
		// The first argument is the lower bound and the second the upper, so "size=btw=(10,20)"
		// keeps sizes from 10 to 20.
		if (comparison.getArguments().size() != 2) {
			throw new IllegalArgumentException("The operator " + BETWEEN + " needs two arguments: " + node);
		}
		Path<?> path = PredicateBuilder.findPropertyPath(comparison.getSelector(), root, manager, tools);
		Class<?> type = path.getJavaType();
		// Primitive types pass because their parsed values are boxed into comparable wrappers.
		if (!type.isPrimitive() && !Comparable.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException("The property " + comparison.getSelector() + " cannot be compared");
		}
		// The arguments are parsed as the property's type so that the bounds match the path's
		// type; an unreadable argument fails in the parser.
		List<?> bounds = tools.getArgumentParser().parse(comparison.getArguments(), type);
		CriteriaBuilder builder = manager.getCriteriaBuilder();
		return builder.between((Expression<Comparable>) path, (Comparable) bounds.get(0), (Comparable) bounds.get(1));
	}
}
