/*
 * Offers the database as an online info group, at path Lorratec/Database, whose single info is
 * this object itself; it shows the result of a SQL statement the user types. The context menu
 * opens SqlInfoInputDialog. After OK, treatSql checks the password through AbstractLorratecSQL and
 * runs the text as an update or a query. The shared table model is then replaced by the row count,
 * the result set or the exception message. The last request and a command history are kept per
 * instance, and the last accepted password and its check time are kept statically, to prefill
 * later dialogs.
 */
package lorratec.db;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.table.TableModel;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.VectorUtilities;

/**
 * here as onlineInfo to gather information from the Sql Database with JUST a SQL query
 * 
 */
public class SqlOnlineInfo implements IOnlineInfoGroup, IOnlineInfo, IOnlineInfoPopupListener {

  /**
   * Static, so a second register call on any instance, even with a different AbstractLorratecSQL,
   * does nothing; the first connection stays for the JVM's lifetime.
   */
  private static boolean registered = false;

  /**
   * to register once: register the online info
   */
  public static void register(final AbstractLorratecSQL sql) {
    // A second call returns here, so only the AbstractLorratecSQL from the first call is ever
    // registered.
    if (registered) {
      return;
    }
    OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(new SqlOnlineInfo(sql));
    registered = true;
  }

  /**
   * Text of the last confirmed statement, put back into the next dialog; empty before the first
   * one.
   */
  private String lastRequest = "";

  /**
   * Every confirmed statement in order, failed ones included, browsed with the dialog's << and >>
   * buttons.
   */
  private Vector commandHistory = new Vector();

  /**
   * Shared by all instances, set only after checkPassword succeeds and cleared by Reset password;
   * it feeds the 10-minute prefill in the dialog.
   */
  private static String lastPassword = "";

  private static Calendar lastPasswordCheck = null;

  private AbstractLorratecSQL lorratecSql = null;
  private DefaultReadOnlyTableModel tableModel;

  private SqlOnlineInfo(final AbstractLorratecSQL sql) {
    lorratecSql = sql;
    // Until a statement runs, the table shows one empty cell under a header that points the user
    // to the context menu.
    tableModel = new DefaultReadOnlyTableModel(new String[][] { { "" } }, new String[] { "No Request (use context Menu)" });
  }

  @Override
  public Vector getOnlineinfos() {
    return VectorUtilities.newVector(this);
  }

  @Override
  public Vector getPath() {
    return VectorUtilities.toVector(new String[] { "Lorratec", "Database" });
  }

  @Override
  public String getName() {
    return "SQL queries";
  }

  @Override
  public TableModel getTableModel() {
    return tableModel;
  }

  /**
   * Builds one column for each column of the ten listed JDBC types and one row for each record,
   * then swaps both into the model at the end. Any other type is skipped in both the header loop
   * and the row loop, so the two switch lists must stay equal or cells shift under the wrong
   * header. A null result leaves the model unchanged.
   */
  private void buildTableModelFromResultSet(final java.sql.ResultSet result) {
    if (result == null) {
      return;
    }
    try {
      final ResultSetMetaData metadata = result.getMetaData();
      final int colCount = metadata.getColumnCount();

      // get columns names
      final Vector columnNames = new Vector();
      for (int col = 1; col <= colCount; col++) {
        switch (metadata.getColumnType(col)) {
          case java.sql.Types.TINYINT:
          case java.sql.Types.BIGINT:
          case java.sql.Types.LONGVARBINARY:
          case java.sql.Types.LONGVARCHAR:
          case java.sql.Types.CHAR:
          case java.sql.Types.INTEGER:
          case java.sql.Types.SMALLINT:
          case java.sql.Types.VARCHAR:
          case java.sql.Types.DATE:
          case java.sql.Types.TIMESTAMP:
            columnNames.addElement(metadata.getColumnLabel(col));
            break;
        }
      }

      // get contents/rows
      final Vector rows = new Vector();

      while (result.next()) {
        final Vector line = new Vector();
        for (int col = 1; col <= colCount; col++) {
          switch (metadata.getColumnType(col)) {
            case java.sql.Types.TINYINT:
            case java.sql.Types.BIGINT:
            case java.sql.Types.CHAR:
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.DATE:
            case java.sql.Types.TIMESTAMP:
              // Every short column, numeric or text as well as dates, is read through
              // getDatetimeString by column name; a null from it becomes an empty cell.
              final String date = LorratecSqlHelper.getDatetimeString(result, metadata.getColumnName(col));
              if (date != null) {
                line.addElement(date);
              } else {
                line.addElement("");
              }
              break;
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.LONGVARCHAR:
              if (result.getString(col) != null) {
                // Long text or binary values are masked as ****** unless the column label is
                // exactly description; a null value gives an empty cell.
                if ("description".equals(metadata.getColumnLabel(col))) {
                  line.addElement(result.getString(col));
                } else {
                  line.addElement("******");
                }
              } else {
                line.addElement("");
              }
              break;
          }
        }
        rows.addElement(line);
      }
      tableModel.setDataVector(rows, columnNames);
    } catch (final java.sql.SQLException e) {
      // An error while reading replaces everything built so far with a single cell holding the
      // message.
      tableModel.setDataVector(new String[][] { { e.getMessage() } }, new String[] { "Exception while parsing" });
    }
  }

  @Override
  public int[] getColumnWidth() {
    return null;
  }

  @Override
  public JPopupMenu buildPopup(final TableModel model, final int[] selectedRows, final int selectedCol, final Frame parentFrame) {
    final JPopupMenu menu = new JPopupMenu();
    final JMenuItem refreshMenuItem = new JMenuItem("Enter Sql");
    refreshMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final java.awt.event.ActionEvent e) {
        final SqlInfoInputDialog dlg = new SqlInfoInputDialog();
        dlg.setVisible(true);
        // getSql is null unless the dialog ended with OK, so Cancel runs nothing and leaves
        // history and lastRequest unchanged.
        final String sql = dlg.getSql();
        if (sql != null) {
          // The statement is recorded after it runs, whether it succeeded or not.
          treatSql(sql, dlg.getPassword());
          lastRequest = sql;
          commandHistory.addElement(sql);
        }
      }
    });
    menu.add(refreshMenuItem);
    final JMenuItem resetPasswordMenuItem = new JMenuItem("Reset password");
    resetPasswordMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final java.awt.event.ActionEvent e) {
        // With both cleared, the next dialog opens with an empty password field.
        lastPassword = "";
        lastPasswordCheck = null;
      }
    });
    menu.add(resetPasswordMenuItem);

    return menu;
  }
  private void treatSql(final String sqlQuery, final String password) {
    java.sql.ResultSet result = null;
    Throwable sqlException = null;

    try {
      // The password is checked before every statement; a refusal is thrown as SQLException, so it
      // reaches the same Exception row as database errors.
      if (!lorratecSql.checkPassword(password)) {
        throw new java.sql.SQLException("Wrong password!");
      }
      lastPassword = password;
      lastPasswordCheck = Calendar.getInstance();
      // The prefix test is on the raw text in upper case: "delete from t" counts as an update, but
      // " UPDATE t" with a leading space goes to executeQuery.
      if (sqlQuery.toUpperCase().startsWith("UPDATE") || sqlQuery.toUpperCase().startsWith("INSERT") || sqlQuery.toUpperCase().startsWith("DELETE")) {
        final int res = lorratecSql.executeUpdate(sqlQuery);
        // The model becomes a single cell with the count returned by executeUpdate.
        tableModel.setDataVector(new String[][] { { "" + res } }, new String[] { "Nb rows updated" });
      } else {
        result = lorratecSql.executeQuery(sqlQuery);
        buildTableModelFromResultSet(result);
      }
    } catch (final java.sql.SQLException | NoDBconnectionException e) {
      sqlException = e;
    }
    if (sqlException != null) {
      // Both SQL and connection errors end here, replacing the table with their message.
      tableModel.setDataVector(new String[][] { { sqlException.getMessage() } }, new String[] { "Exception" });
    }
  }

  private class SqlInfoInputDialog extends AbstractDialogOld {
    private JTextArea textArea;
    private JPasswordField passwordField;
    /**
     * Starts on the last entry, which matches the text already shown; with an empty history it is
     * -1 and both buttons change nothing.
     */
    private int historyPointer = commandHistory.size() - 1;

    public SqlInfoInputDialog() {
      super(thisLorratecApplication.getReferenceFrame(), "Enter Sql");
      buildMainPane();
      builtTheGui();
    }

    private void builtTheGui() {
      getMainPanel().setLayout(new BorderLayout(5, 5));
      getMainPanel().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      final JPanel northPanel = new JPanel();
      northPanel.setLayout(new BorderLayout(5, 5));
      northPanel.add(new JLabel("Password:"), BorderLayout.WEST);
      passwordField = new JPasswordField(20);
      northPanel.add(passwordField, BorderLayout.CENTER);

      // knowing if password last check is 10 min or so
      // if so, autocomplete with last password
      if (lastPassword != null && lastPasswordCheck != null) {
        final Calendar cal = (Calendar) lastPasswordCheck.clone();
        cal.add(Calendar.MINUTE, 10);
        if (cal.after(Calendar.getInstance())) {
          passwordField.setText(lastPassword);
        }
      }

      getMainPanel().add(northPanel, BorderLayout.NORTH);

      textArea = new JTextArea(5, 50);
      textArea.setBorder(BorderFactory.createEtchedBorder());
      getMainPanel().add(textArea, BorderLayout.CENTER);

      textArea.setText(lastRequest);

      pack();
      positionRelativeToScreen(this);
    }

    public String getSql() {
      // Returns null when the dialog was not closed with OK, which is the caller's signal to do
      // nothing.
      return isOkResult() ? textArea.getText() : null;
    }

    public String getPassword() {
      return isOkResult() ? passwordField.getText() : null;
    }

    @Override
    protected boolean validateInput() throws Exception {
      // Any text, including an empty one, is accepted.
      return true;
    }

    @Override
    protected void addButtonsBeforeOKCancel(final JPanel buttonsPanel) {
      super.addButtonsAfterOKCancel(buttonsPanel);
      final JButton previousButton = new JButton("<<");
      previousButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          showPreviousHistory();
        }
      });
      buttonsPanel.add(previousButton);
      final JButton nextButton = new JButton(">>");
      nextButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          showNextHistory();
        }
      });
      buttonsPanel.add(nextButton);
    }

    /**
     * With 3 entries the pointer goes 2, then 1, then 0 and stays at 0, so the first press shows
     * the second-to-last statement.
     */
    private void showPreviousHistory() {
      if (historyPointer > 0) {
        historyPointer--;
      }
      if (historyPointer >= 0 && historyPointer < commandHistory.size()) {
        textArea.setText((String) commandHistory.elementAt(historyPointer));
      }
    }

    /**
     * Stops at the last entry; pressing again just shows it again.
     */
    private void showNextHistory() {
      if (historyPointer < commandHistory.size() - 1) {
        historyPointer++;
      }
      if (historyPointer >= 0 && historyPointer < commandHistory.size()) {
        textArea.setText((String) commandHistory.elementAt(historyPointer));
      }
    }
  }
}
