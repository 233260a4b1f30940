/*
 * Runs a filtered, optionally sorted and paged JPA query built from RSQL text. The query string is
 * parsed into a tree, and a visitor turns that tree into a CriteriaQuery for the given entity
 * class. The dictionary maps public field names to entity paths for both filtering and sorting.
 * The result is read eagerly into a list.
 */
package com.lorratec.utils;

import com.github.tennaito.rsql.misc.ArgumentParser;
import com.lorratec.rsql.dictionary.QueryFieldsDictionary;
import com.lorratec.rsql.exceptions.InvalidLimitResultsException;
import com.lorratec.rsql.exceptions.InvalidSortedFieldException;
import com.lorratec.rsql.jpa.CustomizedJpaCriteriaQueryVisitor;
import com.lorratec.rsql.jpa.JpaSorter;
import com.lorratec.rsql.jpa.LorratecArgumentParser;
import com.lorratec.rsql.jpa.LorratecPredicateBuilderStrategy;
import com.lorratec.rsql.limitresults.LimitResults;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;

public class DbQueryUtils {
	
	public static <T> List<T> findSpecificEntry(
			QueryFieldsDictionary<String> rsqlQueryFieldsDictionary, EntityManager em, String rsql,
			String sort, String limitResults, Class<T> entityClass)
					throws InvalidLimitResultsException, InvalidSortedFieldException {
		// The visitor must know the entity class before it visits the tree, because it builds the
		// query root from that class.
		CustomizedJpaCriteriaQueryVisitor<T> visitor = new CustomizedJpaCriteriaQueryVisitor<>(
				rsqlQueryFieldsDictionary);
		visitor.setEntityClass(entityClass);
		ArgumentParser argumentParser = new LorratecArgumentParser();
		LorratecPredicateBuilderStrategy predicateBuilder = new LorratecPredicateBuilderStrategy();
		visitor.getBuilderTools().setArgumentParser(argumentParser);
		visitor.getBuilderTools().setPredicateBuilder(predicateBuilder);
		// The library's default operators are extended with the custom "=btw=" operator. The true
		// flag marks it as multi-valued, so it takes a list argument such as a lower and an upper
		// bound.
		Set<ComparisonOperator> operators = RSQLOperators.defaultOperators();
		operators.add(new ComparisonOperator("=btw=", true));
		// The custom operator must be registered before parsing, because an unknown operator
		// symbol makes the parser reject the text.
		Node rootNode = new RSQLParser(operators).parse(rsql);
		CriteriaQuery<T> query = rootNode.accept(visitor, em);
		// A null or empty sort string leaves the query in whatever order the database returns.
		if (sort != null && !sort.isEmpty()) {
			JpaSorter sorter = new JpaSorter(rsqlQueryFieldsDictionary, sort);
			// Sorting uses the root that the visitor created, so the order clauses refer to the
			// same entity alias as the filter.
			query.orderBy(sorter.getOrders(visitor.getRoot(), em.getCriteriaBuilder()));
		}
		TypedQuery<T> typedQuery = em.createQuery(query);
		// With no limit string, every matching row is returned. Otherwise the offset and the
		// maximum count come from the parsed LimitResults, which may throw
		// InvalidLimitResultsException.
		if (limitResults != null) {
			LimitResults currentLimitResults = LimitResults.create(limitResults);
			typedQuery.setFirstResult(currentLimitResults.getOffset());
			typedQuery.setMaxResults(currentLimitResults.getMaxNumberOfResults());
		}
		
		return typedQuery.getResultList();
	}


}
