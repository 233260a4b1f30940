package com.lorratec.rsql;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.visitors.RSQLVisitor;
import com.lorratec.rsql.builder.RsqlQueryBuilder;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.Node;

/**
 * Writes and reads RSQL queries.
 */
public final class RsqlQueryUtils {

	private RsqlQueryUtils() {
	}

	/**
	 * @return the RSQL text of the condition
	 */
	public static String toRsqlQuery(Condition<RsqlQueryBuilder> condition) {
		// The field names in the text are the RSQL ids that RsqlQueryBuilder.field writes.
		return condition.query(new RSQLVisitor());
	}

	/**
	 * @return the tree of the RSQL query
	 * @throws cz.jirutka.rsql.parser.RSQLParserException for a text that is not RSQL
	 */
	public static Node getRootNode(String rsqlQuery) {
		// A new parser on each call, so nothing is kept between calls.
		return new RSQLParser().parse(rsqlQuery);
	}
}
