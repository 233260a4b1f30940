/*
 * Runs a local search as a Runnable. It asks SearchInternalService for the mailbox, collects the
 * document ids found in its first vector, then loads their headers from LorratecSQL and drops
 * entries matched by InvalidDicomResultCondition. Failures never escape run(): each one is logged
 * and appended to errors. Callers read isInError, getErrors, getDocs and getDocIds once run has
 * finished.
 */
package lorratec.service.searchinternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.service.InvalidDicomResultCondition;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

public class SearchLocalRunnable implements Runnable {

  private UserIdentification userIdentification;
  private TmRequest request;
  private String queryId;
  private boolean usePureSqlSearches;
  private Logger logger;
  private LorratecSQL lorratecSql;
  /**
   * Filled only by run and returned as the live list by getDocIds, with no copy made.
   */
  private List<String> docIds = new ArrayList<>();
  private List<DocMM> searchResult = new ArrayList<>();
  private List<String> errors = new ArrayList<>();

  public SearchLocalRunnable(UserIdentification userIdentification, TmRequest request, String queryId,
      boolean usePureSqlSearches, Logger logger, LorratecSQL lorratecSql) {
    super();
    this.userIdentification = userIdentification;
    this.request = request;
    this.queryId = queryId;
    this.usePureSqlSearches = usePureSqlSearches;
    this.logger = logger;
    this.lorratecSql = lorratecSql;
  }

  @Override
  public void run() {
    List<Vector> intermRes = null;
    try {
      intermRes = SearchInternalService.getMailbox(userIdentification, request, queryId, usePureSqlSearches, logger,
          lorratecSql);
    } catch (NoDBconnectionException e) {
      manageOneError("Server has lost connection to database", e);
    } catch (Exception e) {
      manageOneError("", e);
    }
    // After a mailbox error, intermRes is null and docIds stays empty, so the header lookup below
    // is skipped.
    if (intermRes != null) {
      // Only the first vector of the result is read. Elements that are not couple instances are
      // ignored, and each couple's first value is cast to String as a document id.
      Vector tempV = intermRes.get(0);
      if (tempV != null) {
        for (int i = 0; i < tempV.size(); i++) {
          if (tempV.get(i) instanceof couple) {
            docIds.add((String) ((couple) tempV.get(i)).getFirst());
          }
        }
      }
    }
    if (!docIds.isEmpty()) {
      try {
        searchResult = lorratecSql.getDocHeaders(docIds, userIdentification, false, false);
        // A null answer is replaced by an empty list and recorded as an error, so a later getDocs
        // call sees an empty list rather than null.
        if (searchResult == null) {
          searchResult = Collections.emptyList();
          manageOneError("Error when querying local server: NULL answer", null);
        } else {
          VectorUtilities.removeIf(searchResult, new InvalidDicomResultCondition());
        }
      } catch (LorratecDBException | NoDBconnectionException e) {
        manageOneError("Impossible to find the headers corresponding to the docIds", e);
      }
    }
  }
  
  /**
   * Each entry has the form "message: exception". With a null exception it ends in ": null", and
   * an empty message gives ": " followed by the exception text.
   */
  private void manageOneError(String s, Exception e) {
    logger.error(s, e);
    errors.add(s + ": " + e);
  }

  public List<DocMM> getDocs() {
    return searchResult == null ? Collections.emptyList() : searchResult;
  }

  public List<String> getDocIds() {
    return docIds;
  }

  public boolean isInError() {
    return !errors.isEmpty();
  }

  public List<String> getErrors() {
    return errors;
  }
}
