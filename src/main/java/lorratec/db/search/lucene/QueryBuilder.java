/*
 * Accumulates SQL text with a space before each piece; consecutive field appends are joined by ",
 * " instead, so fields appended in a row form a select list.
 */
package lorratec.db.search.lucene;

class QueryBuilder {
    private StringBuffer buffer = new StringBuffer();
    private boolean lastAppendIsField;

    QueryBuilder() {
    }

    QueryBuilder append(String text) {
        this.buffer.append(" ").append(text);
        this.lastAppendIsField = false;
        return this;
    }

    QueryBuilder append(TMField field) throws IndexBuilder.IndexException {
        this.buffer.append(this.lastAppendIsField ? ", " : " ").append(field.getSQLExpression());
        this.lastAppendIsField = true;
        return this;
    }

    @Override
    public String toString() {
        return this.buffer.toString();
    }
}
