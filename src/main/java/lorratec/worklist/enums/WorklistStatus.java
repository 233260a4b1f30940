package lorratec.worklist.enums;

/**
 * <b> Status of a worklist <br>.
 */
public enum WorklistStatus {

  ACTIVE("Active"),
  TERMINATED("Terminated"),
  CLEANED("Cleaned");

  String sqlName = null;

  /**
   * Creates a status with its SQL name.
   * 
   * @param sqlName
   *          the sql name
   */
  WorklistStatus(String sqlName) {
    this.sqlName = sqlName;
  }

  /**
   * Returns the status of a type given the sqlName.
   * 
   * @return the status of the type
   * @param sqlName
   *          the sql name
   * @exception IllegalArgumentException
   *              if the name is null or unknown
   */
  public static WorklistStatus getItemFromSqlName(String sqlName) throws IllegalArgumentException {
    // Checked first so a null name fails with its own message instead of matching nothing.
    if (sqlName == null) {
      throw new IllegalArgumentException("Illegal NULL value"); //$NON-NLS-1$
    }
    // Lookup is case-insensitive, so "active" and "ACTIVE" both yield ACTIVE; the first constant
    // whose SQL name matches wins.
    for (WorklistStatus worklistStatus : values()) {
      if (worklistStatus.getSqlName().equalsIgnoreCase(sqlName)) {
        return worklistStatus;
      }
    }
    throw new IllegalArgumentException("Illegal sql name [" + sqlName + "]"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Returns the SQL name of a type.
   * 
   * @return the SQL name of the type
   */
  public String getSqlName() {
    return sqlName;
  }

}
