/*
 * Runs a search against one named remote server, using the momo stub held by RemoteMomoWallet. It
 * checks that the server is a known search server, maps the user to its identity on that server,
 * fetches the mailbox, and keeps only document ids absent from localDocIds. It then fetches their
 * headers and drops invalid entries. Each remote call is retried once after restarting that
 * server's momo. Errors are logged and collected rather than thrown, so callers inspect isInError,
 * getErrors and getDocs after run.
 */
package lorratec.service.searchinternal;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.entity.tms.RemoteServersList;
import lorratec.momo.momo;
import lorratec.service.InvalidDicomResultCondition;
import lorratec.service.RemoteMomoWallet;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

public class SearchRemoteRunnable implements Runnable {

  private UserIdentification userIdentification;
  private TmRequest request;
  private String queryId;
  private Logger logger;
  /**
   * May be null, in which case every remote document id is kept.
   */
  private List<String> localDocIds;
  private String remoteServer;
  private RemoteMomoWallet momoWallet;
  private List<String> errors = new ArrayList<>();
  private List<DocMM> searchResult = new ArrayList<>();

  public SearchRemoteRunnable(UserIdentification userIdentification, TmRequest request, String queryId, Logger logger,
      List<String> localDocIds, String remoteServer, RemoteMomoWallet momoWallet) {
    super();
    this.userIdentification = userIdentification;
    this.request = request;
    this.queryId = queryId;
    this.logger = logger;
    this.localDocIds = localDocIds;
    this.remoteServer = remoteServer;
    this.momoWallet = momoWallet;
  }

  @Override
  public void run() {
    // An unknown or non-searchable server is recorded as an error, and run ends with searchResult
    // still empty.
    if (RemoteServersList.getInstance().getRemoteSearchServer(remoteServer) == null) {
      manageOneError("Remote server unknown or not searchable (" + remoteServer + ") for " + request, null);
      return;
    }
    List<String> docIds = new ArrayList<>();
    List intermRes = null;
    UserIdentification remoteUser = null;
    try {
      remoteUser = RemoteServersList.getInstance().computeRemoteServerUser(userIdentification, remoteServer);
      if (logger.isDebugEnabled()) {
        logger.debug("searchRemoteRunnable(" + remoteServer + "): remoteUser = " + remoteUser);
      }
      // Allows one retry. The first failure restarts this server's momo and loops to fetch a fresh
      // one; the second failure is rethrown to the outer catch.
      boolean retried = false;
      while (true) {
        momo m = momoWallet.getRemoteServerMomo(remoteServer);
        try {
          intermRes = m.getMailbox(remoteUser, request, true, null, queryId);
          break;
        } catch (CancellationException e) {
          manageOneError("", e);
          break;
        } catch (Exception e) {
          if (retried) {
            throw e;
          } else {
            retried = true;
            momoWallet.restartRemoteServerMomo(remoteServer);
            logger.error(e.getMessage(), e);
          }
        }
      }
    } catch (Exception e) {
      // Catches a failed user mapping or a second mailbox failure. intermRes is still null then,
      // so run returns right after the debug log.
      manageOneError("Failed to contact remote search server", e);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("searchRemoteRunnable(" + remoteServer + "): intermRes = " + intermRes);
    }
    if (intermRes == null) {
      return;
    }

    // The remote result list itself holds the couples, unlike the local search, which reads its
    // first vector. For example, remote ids A, B and C with B in localDocIds leave docIds as A and
    // C.
    for (int i = 0; i < intermRes.size(); i++) {
      if ((intermRes.get(i) instanceof couple)
          && ((localDocIds == null) || (!localDocIds.contains((String) ((couple) intermRes.get(i)).getFirst())))) {
        docIds.add((String) ((couple) intermRes.get(i)).getFirst());
      }
    }

    try {
      if (logger.isDebugEnabled()) {
        logger.debug("searchRemoteRunnable(" + remoteServer
            + "): after removing the locally available docs, now getting the headers for " + docIds.size() + " docs");
      }
      // Uses the same single-retry pattern as the mailbox call, but only a RemoteException
      // restarts the momo. Any other exception goes straight to the outer catch.
      boolean retried = false;
      if (!docIds.isEmpty()) {
        while (true) {
          momo m = momoWallet.getRemoteServerMomo(remoteServer);
          try {
            searchResult = m.getHeader(docIds, remoteUser, null, false);
            if (searchResult == null) {
              searchResult = Collections.emptyList();
              // A null answer is replaced by an empty list and recorded, pointing to the remote
              // side for details.
              manageOneError("Error when querying server " + remoteServer + ". See remote server logs", null);
            } else {
              VectorUtilities.removeIf(searchResult, new InvalidDicomResultCondition());
            }
            break;
          } catch (RemoteException e) {
            if (retried) {
              throw e;
            } else {
              retried = true;
              momoWallet.restartRemoteServerMomo(remoteServer);
              logger.error(e.getMessage(), e);
            }
          }
        }
      }
    } catch (Exception e) {
      manageOneError("", e);
    }

    // searchResult cannot be null here: it starts as an empty list, it is only reassigned when
    // getHeader returns, and a null return is replaced.
    if (logger.isDebugEnabled()) {
      logger.debug(
          "searchRemoteRunnable(" + remoteServer + "): " + searchResult.size() + " headers retrieved from remote server");
    }
  }

  private void manageOneError(String s, Exception e) {
    logger.error(s, e);
    errors.add(s + ": " + e);
  }

  public List<DocMM> getDocs() {
    return searchResult;
  }

  public boolean isInError() {
    return !errors.isEmpty();
  }

  public List<String> getErrors() {
    return errors;
  }

  @Override
  public String toString() {
    return "SearchRemoteRunnable(" + remoteServer + ") - " + request;
  }
}
