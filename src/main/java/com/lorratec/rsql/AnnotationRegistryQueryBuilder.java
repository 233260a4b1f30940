package com.lorratec.rsql;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.lorratec.rsql.builder.RsqlQueryBuilder;
import com.lorratec.rsql.dictionary.QueryField;

/**
 * Annotation registry query builder.
 */
public final class AnnotationRegistryQueryBuilder {

    /**
     * Private constructor.
     */
    private AnnotationRegistryQueryBuilder() {
        // empty constructor
    }

    /**
     * Build RSQL query for annotation registry.
     *
     * @param field          field name.
     * @param value          field value.
     * @param excludeDeleted exclude deleted flag.
     * @return RSQL query expression
     */
    public static String build(final QueryField field,
                               final String value, final boolean excludeDeleted) {
        // The field condition is always present; the deleted flag is appended only when it differs
        // from the default.
        Condition<RsqlQueryBuilder> condition =
                new RsqlQueryBuilder().field(field).eq(value);
        // When excludeDeleted is true, no flag is written, so the query reads as the default; a
        // parser then fills in true.
        if (!excludeDeleted) {
            condition = new RsqlQueryBuilder().and(
                    condition, new RsqlQueryBuilder()
                            .field(QueryField.ANNOTATION_EXCLUDE_DELETED)
                            .eq(String.valueOf(excludeDeleted)));
        }
        return RsqlQueryUtils.toRsqlQuery(condition);
    }

    /**
     * Build RSQL query for annotation registry with default flag for exclude deleted records.
     *
     * @param field field name.
     * @param value field value.
     * @return RSQL query expression
     */
    public static String build(final QueryField field, final String value) {
        // Defaults to excluding deleted records, which adds no flag term to the query.
        return build(field, value, true);
    }

    /**
     * Build RSQL query for annotation registry query object.
     *
     * @param query annotation registry query object.
     * @return RSQL query expression
     */
    public static String build(final AnnotationFieldValueQuery query) {
        // The builder and the visitor should round-trip a query object through this method.
        return build(query.getField(), query.getValue(), query.isExcludeDeleted());
    }
}
