package com.lorratec.rsql.parser;

import java.util.Arrays;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;

/**
 * The comparison operations of RSQL queries.
 */
public enum RsqlQueryOperation {
	EQUAL("=="),
	NOT_EQUAL("!="),
	/**
	 * An operation may have several symbols: "=gt=" and ">" both give GREATER_THAN.
	 */
	GREATER_THAN("=gt=", ">"),
	GREATER_THAN_OR_EQUAL("=ge=", ">="),
	LESS_THAN("=lt=", "<"),
	LESS_THAN_OR_EQUAL("=le=", "<="),
	IN("=in="),
	NOT_IN("=out="),
	/**
	 * Same symbol as LorratecPredicateBuilderStrategy.BETWEEN; the two must stay equal.
	 */
	BETWEEN("=btw=");

	private final String[] symbols;

	private RsqlQueryOperation(String... symbols) {
		this.symbols = symbols;
	}

	/**
	 * @return the operation of the operator, or null for an operator of none
	 */
	public static RsqlQueryOperation getSimpleOperator(ComparisonOperator operator) {
		if (operator == null) {
			return null;
		}
		for (RsqlQueryOperation operation : values()) {
			if (Arrays.asList(operation.symbols).contains(operator.getSymbol())) {
				return operation;
			}
		}
		return null;
	}
}
