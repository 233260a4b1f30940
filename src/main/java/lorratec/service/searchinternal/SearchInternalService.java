/*
 * Produces the intermediate mailbox result for a search request. It tries the search-engine
 * extension first, and falls back to SQL through LorratecSqlHelper when the extension is skipped,
 * absent, throws or returns null.
 */
package lorratec.service.searchinternal;

import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.SearchEngineExtension;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.TmRequest;
import lorratec.db.TmSqlQueryCancelledException;
import lorratec.db.UserIdentification;
import lorratec.extention.ExtensionManager;
import lorratec.util.LorratecDBException;

public final class SearchInternalService {

  private SearchInternalService() {}

  @SuppressWarnings("unchecked")
  public static List<Vector> getMailbox(UserIdentification userIdentification, TmRequest request, String queryId,
      boolean usePureSqlSearches, Logger logger, LorratecDatabaseStoreInterface mLorratecSQL)
      throws LorratecDBException, NoDBconnectionException, TmSqlQueryCancelledException {
    List<Vector> intermRes = null;
    try {
      // When pure SQL searches are requested, the extension is never consulted, so intermRes stays
      // null and the SQL lookup below runs.
      if (!usePureSqlSearches) {
        SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
        if (extension != null) {
          intermRes = extension.getDocIdListAndNews(request, userIdentification, mLorratecSQL);
        }
      }
    } catch (Exception e) {
      // An extension failure is only logged, never rethrown, and intermRes stays null, so the
      // caller still gets the SQL result.
      logger.error("Impossible to search via the SearchEngine", e);
    }
    // Both a skipped extension and a failed one end up here, and the SQL helper then decides the
    // result.
    if (intermRes == null) {
      intermRes = LorratecSqlHelper.getDocIDListAndNews(mLorratecSQL, request, userIdentification, false, queryId);
    }
    return intermRes;
  }
}
