/*
 * Pairs a SQL string with the SqlQueryType describing its result; the type is fixed at
 * construction while the string can be replaced.
 */
package lorratec.db;

/**
 * class to contain a SQL query and some of it's properties
 * 
 *
 */
public class SqlQuery {

  private SqlQueryType type = SqlQueryType.OTHER;
  private String sql = null;

  public SqlQuery(final SqlQueryType typeOfQueryResult, final String sqlQuery) {
    type = typeOfQueryResult;
    sql = sqlQuery;
  }

  public SqlQueryType getTypeOfQueryResult() {
    return type;
  }

  public String getSqlQueryString() {
    return sql;
  }

  public void setSqlQueryString(final String sql) {
    this.sql = sql;
  }

  /**
   * Null and the empty string both count as empty.
   */
  public boolean isEmpty() {
    return sql == null || sql.isEmpty();
  }

  @Override
  public String toString() {
    return "SQL " + type.name() + " [" + sql + "]";
  }

}
