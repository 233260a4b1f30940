/*
 * Turns a parsed RSQL tree into one AnnotationFieldValueQuery, accepting only an equality
 * comparison or an AND of at most two equality comparisons. OR nodes, other operators and deeper
 * nesting throw IllegalArgumentException. Each comparison yields its own query object, and an AND
 * merges the second into the first.
 */
package com.lorratec.rsql;

import com.lorratec.rsql.dictionary.QueryField;
import com.lorratec.rsql.parser.RecursiveQueryVisitor;
import com.lorratec.rsql.parser.RsqlQueryOperation;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;

public class AnnotationRegistryQueryVisitor extends RecursiveQueryVisitor<AnnotationFieldValueQuery> {

    /**
     * When null, any field is accepted; otherwise a comparison on a field outside this list is
     * rejected.
     */
    private final List<QueryField> legalFields;

    public AnnotationRegistryQueryVisitor(List<QueryField> legalFields) {
        this.legalFields = legalFields;
    }

    @Override
    public AnnotationFieldValueQuery visit(AndNode node) {
        AnnotationFieldValueQuery values = null;
        if (node == null) {
            return null;
        }
        // For example, a==1;b==2;c==3 has three children and is rejected.
        if (node.getChildren().size() > 2) {
            throw new IllegalArgumentException("Illegal number of operands: " + node);
        }
        // All children are checked before any is visited, so a nested group fails before any query
        // object is built.
        for (Node child : node.getChildren()) {
            if (!(child instanceof ComparisonNode)) {
                throw new IllegalArgumentException("Illegal number of levels: " + node);
            }
        }
        for (Node child : node.getChildren()) {
            if (values == null) {
                values = dispatchVisit(child);
            } else {
                // The first child's result is kept and returned, with each later result merged
                // into it.
                values.merge(dispatchVisit(child));
            }
        }
        return values;
    }

    @Override
    public AnnotationFieldValueQuery visit(OrNode node) {
        if (node == null) {
            return null;
        } else {
            // Any OR node is rejected, wherever it appears in the tree.
            throw new IllegalArgumentException("Illegal logical node: " + node);
        }
    }

    @Override
    public AnnotationFieldValueQuery visit(ComparisonNode node) {
        AnnotationFieldValueQuery values = null;
        if (node == null) {
            return null;
        }
        final RsqlQueryOperation operation = RsqlQueryOperation
                .getSimpleOperator(node.getOperator());
        if (operation != RsqlQueryOperation.EQUAL) {
            throw new IllegalArgumentException("Illegal operation: " + node);
        }
        final QueryField queryField = QueryField.getFieldByRsqlId(node.getSelector());
        if (legalFields != null && !legalFields.contains(queryField)) {
            throw new IllegalArgumentException(
                    "'" + queryField + "' field is not supported here. " +
                            "Legal fields are: '" + legalFields.stream()
                            .map(String::valueOf)
                            .collect(Collectors.joining("', '")) + "'");
        }
        // Only the first argument is read; any further arguments are ignored.
        final String queryFieldValue = node.getArguments().get(0);
        if (queryField == QueryField.ANNOTATION_EXCLUDE_DELETED) {
            // An unrecognised value such as "maybe" maps to null and then defaults to true, so
            // deleted records stay excluded.
            final boolean excludeDeleted = BooleanUtils.toBooleanDefaultIfNull(
                    BooleanUtils.toBooleanObject(queryFieldValue), true);
            values = new AnnotationFieldValueQuery(excludeDeleted);
        } else {
            values = new AnnotationFieldValueQuery(queryField, queryFieldValue);
        }
        return values;
    }
}
