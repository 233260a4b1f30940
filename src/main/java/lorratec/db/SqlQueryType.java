/*
 * Kinds of query result; only PATIENT holds a dollar string, a SELECT start on Patient and a
 * database field, while OTHER and MMEL return null from all three getters.
 */
package lorratec.db;

enum SqlQueryType {

  OTHER(null, null, null),
  PATIENT("$$$patientI$$$", "SELECT patientI FROM Patient WHERE ", "MMel.patientI"),
  MMEL(null, null, null);

  private String dbField = null;
  private String dollarString = null;
  private String sqlStartString = null;

  /**
   * Argument order differs from field order: the third argument is the database field.
   */
  private SqlQueryType(final String dollarString, final String sqlStartString, final String dbField) {
    this.dbField = dbField;
    this.dollarString = dollarString;
    this.sqlStartString = sqlStartString;
  }

  public String getDollarString() {
    return dollarString;
  }

  public String getSqlStartString() {
    return sqlStartString;
  }

  public String getDbField() {
    return dbField;
  }

}
