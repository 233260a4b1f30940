package lorratec.db.search.lucene;

import lorratec.entity.tms.dailyactions.DailyAction;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.util.XmlUtilities;

/**
 * Daily action that fully rebuilds the Lucene indexes.
 */
public class IndexBuilderDailyAction extends DailyAction {

  public IndexBuilderDailyAction(XmlUtilities xml) throws IllegalArgumentException {
    super(xml);
  }

  /**
   * perform main action. return false if the action failed
   */
  @Override
  protected boolean perform() throws Exception {
    // Builds a fresh IndexBuilder on the daily actions database connection.
    IndexBuilder builder = new IndexBuilder(DailyActionManager.getLorratecSQL());
    builder.rebuildIndexes();

    // Always reports success, because rebuildIndexes logs its errors and does not throw.
    return true;
  }

}
