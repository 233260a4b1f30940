package com.lorratec.rsql.parser;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

/**
 * Visitor of RSQL query trees that needs no parameter: each kind of node has its visit, and
 * {@link #dispatchVisit} visits a child node with this visitor.
 * 
 * @param <T> what the visit gives
 */
public abstract class RecursiveQueryVisitor<T> implements RSQLVisitor<T, Void> {

	public abstract T visit(AndNode node);

	public abstract T visit(OrNode node);

	public abstract T visit(ComparisonNode node);

	/**
	 * The parameter is always Void, so it is dropped.
	 */
	@Override
	public T visit(AndNode node, Void param) {
		return visit(node);
	}

	@Override
	public T visit(OrNode node, Void param) {
		return visit(node);
	}

	@Override
	public T visit(ComparisonNode node, Void param) {
		return visit(node);
	}

	/**
	 * @return the visit of the node by this visitor
	 */
	protected T dispatchVisit(Node node) {
		// accept without a parameter passes null as the Void one and lands on the one-argument
		// visit of the node's kind, so subclasses recurse into children with it.
		return node.accept(this);
	}
}
