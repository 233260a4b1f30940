package lorratec.entity.tmr;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.SwingUtilities;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.net.LoginEvent;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecCheckBoxDialog;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Displays information about search progress in a dialog box. Only one dialog box should be opened at any
 * given time, independently of the number of searches in progress, therefore a wrapper around the dialog
 * displays the progress messages for all searches.
 */
public class ServerSearchProgress implements IEventListener {
  /**
   * One failed server and its reason, shown as "server: msg" in the end-of-search report.
   */
  private static class FailedSearchElement {
    private String server = null;
    private String msg = null;

    public FailedSearchElement(String server, String msg) {
      this.server = server;
      this.msg = msg;
    }

    @Override
    public String toString() {
      return server + ": " + msg;
    }
  }

  private BorneGUI borneGui = null;
  private ServerSearchProgressDialog progressDlg = null;
  private int searchType = 0;
  private String currentSearchServer = null;
  private Vector<FailedSearchElement> failedSearches = null;
  private boolean searchComplete = false;
  private boolean searchAborted = false;
  private int numPendingHeaderDownloads = 0;
  /**
   * Static, so ticking "Do not show this message again" hides the error dialog for every later
   * search in this session.
   */
  private static boolean showErrorDialog = true;
  private int searchLimit = 0;

  public ServerSearchProgress(BorneGUI borneGui, int searchType) {
    this.borneGui = borneGui;
    this.searchType = searchType;
    failedSearches = new Vector<>();
  }

  /** Initializes the dialog and shows it to the user. */
  public void startProgress(Frame parent, boolean forceShowDialog) {
    // Do not display a dialog if this is a local-only search
    if ((searchType & 1) == 0) {
      // But do not display one either if the main window has no focus owner; instead,
      // always display a progress dialog if it must be forced; also, do not show a
      // dialog during the stress test
      if (forceShowDialog
          || borneGui.getFocusOwner() != null
              && !thisLorratecApplication.getBooleanProperty("stressTestMode", false)) {
        progressDlg = new ServerSearchProgressDialog(parent);
        progressDlg.setCancelable(true);
        progressDlg.setVisible(true);
      }
      // Listens for login events so the dialog can show "Checking server" while a connection is
      // made.
      ClientSessionManager.getEventProducer().addEventListener(this);
    }
    borneGui.lastOperationStatusLabel.setEmpty();
    searchComplete = false;
    searchAborted = false;
  }

  /** Cleanup in-progress GUI elements. */
  public void cleanup() {
    // Safe to call more than once: the listener is removed and the dialog reference is cleared.
    ClientSessionManager.getEventProducer().removeEventListener(this);
    if (progressDlg != null)
      progressDlg.dispose();
    progressDlg = null;
  }

  /** Ends the progression and closes the dialog box. */
  public boolean endProgress() {
    // Cleanup first to avoid display interference between dialog box & message box displays
    cleanup();

    if (searchAborted) {
      borneGui.lastOperationStatusLabel.setError(
          Language.translate("Errors during last search"), Language.translate("The search was aborted"));
    } else if (failedSearches.isEmpty()) {
      // A searchLimit above zero means the results were cut off, so the outcome is shown as a
      // warning, not a success.
      if (searchLimit <= 0) {
        borneGui.lastOperationStatusLabel.setSuccess(
            Language.translate("Last search completed successfully"), null);
      } else {
        String tooltip =
            StringUtilities.formatMessage(
                Language.translate("The search result has been truncated to {0} documents"),
                new Object[] {searchLimit});
        borneGui.lastOperationStatusLabel.setWarning(
            Language.translate("Search results truncated"), tooltip);
      }
    } else {
      // Combine all error messages into a single formatted string
      String msg = "";
      // A bullet is used only when more than one server failed; a single failure goes on its own
      // line.
      String bullet = (failedSearches.size() > 1) ? "\n- " : "\n";
      for (int i = 0; i < failedSearches.size(); i++)
        msg += bullet + failedSearches.elementAt(i);
      msg =
          StringUtilities.formatMessage(
              Language.translate("Problems searching on the following server(s): {0}"), new Object[] {msg});

      // Any mention of "cancel" counts as a user cancel; it is only logged, with no dialog, but
      // the status label still shows an error.
      if (msg.toLowerCase().contains("cancel")) {
        System_Out_Display.addSaveMsg("Search on server cancelled [" + msg + "]");
      } else if (showErrorDialog
          && !thisLorratecApplication.getBooleanProperty("stressTestMode", false)) {
        LorratecCheckBoxDialog dlg =
            new LorratecCheckBoxDialog(
                Language.translate("Search Errors"),
                msg,
                Language.translate("Do not show this message again"),
                thisLorratecApplication.getReferenceFrame(),
                LorratecDialog.ICON_ERROR);
        dlg.setVisible(true);

        showErrorDialog = !dlg.isCheckBoxChecked();
      }
      // The tooltip is HTML, so newlines become <br> to keep one server per line.
      String tooltipMsg = "<html><body>" + StringUtilities.replace(msg, "\n", "<br>") + "</body></html>";
      borneGui.lastOperationStatusLabel.setError(
          Language.translate("Errors during last search"), tooltipMsg);
    }
    // Returns true when the search was aborted, as set by setSearchComplete.
    return searchAborted;
  }

  /**
   * Activates or deactivates animation within the dialog box.
   *
   * @param animate true to start animation, false to stop it.
   */
  public void animateProgress(boolean animate) {
    if (progressDlg != null) {
      if (animate) {
        progressDlg.startProgress();
      } else {
        progressDlg.stopProgress();
      }
    }
  }

  /** Indicates to the listener that the server search is completed. */
  public void setSearchComplete(boolean aborted) {
    searchComplete = true;
    searchAborted = aborted;
  }

  /** Indicates to the listener that the server search has exceeded the search limit. */
  public void setSearchTruncated(int searchLimit) {
    this.searchLimit = searchLimit;
  }

  /** Returns whether the server search is completed or not. */
  public boolean isSearchComplete() {
    return searchComplete;
  }

  /** Sets the current server that is being searched. */
  public void setSearchServer(RemoteSearchServerInfo serverInfo) {
    currentSearchServer = getServerName(serverInfo);
    setProgressMessage(null);
  }

  /** Sets the progress message in the dialog box. */
  public void setProgressMessage(final String message) {
    // Dialog updates must run on the Swing event thread; if the caller is already on it, the
    // update runs at once.
    Runnable runnable =
        new Runnable() {
          @Override
          public void run() {
            if (progressDlg != null) {
              // With no current server the bare message is shown, and null clears the note.
              if (currentSearchServer == null) {
                progressDlg.setNote(message);
              } else if (message != null && !message.isEmpty()) {
                progressDlg.setNote(
                    Language.translate("Searching") + " " + currentSearchServer + ": " + message);
              } else {
                progressDlg.setNote(
                    Language.translate("Searching") + " " + currentSearchServer + "...");
              }
            }
          }
        };
    if (SwingUtilities.isEventDispatchThread())
      runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }

  /**
   * Adds information to be displayed at the end of the search indicating that this search failed.
   *
   * @param msg a displayable message containing the failure reason or null if none
   */
  public void addFailedSearch(RemoteSearchServerInfo serverInfo, String msg) {
    // Cancel messages are replaced by one translated text, so endProgress can still spot "cancel"
    // in them.
    if (msg != null && msg.toLowerCase().contains("cancel")) {
      msg = Language.translate("Search cancelled by the user");
    }
    failedSearches.addElement(new FailedSearchElement(getServerName(serverInfo), msg));
  }

  /** Returns the server name attached with given RemoteSearchServerInfo */
  private String getServerName(RemoteSearchServerInfo serverInfo) {
    // With no server info, the name falls back to the current session login, or to the
    // defaultServer property when there is no session.
    if (serverInfo == null) {
      ClientSession session = ClientSessionManager.getCurrentSession();
      if (session == null) {
        return thisLorratecApplication.getProperties("defaultServer");
      }
      return session.getServerLogin().toString();
    } else {
      return serverInfo.getLogin();
    }
  }

  /** Indicates that new pending header downloads are expected from the server. */
  public void incrementPendingHeaderDownloads() {
    // Not synchronized; increments and decrements are assumed to come from one thread.
    numPendingHeaderDownloads++;
  }

  /** Indicates that one of the pending header downloads was completed by the server. */
  public void decrementPendingHeaderDownloads() {
    numPendingHeaderDownloads--;
  }

  /** Returns the number of pending header downloads from the server. */
  public int getPendingHeaderDownloads() {
    return numPendingHeaderDownloads;
  }

  /** Returns the type of search, e.g. online/offline, server, both... */
  public int getSearchType() {
    return searchType;
  }

  @Override
  public void eventReceived(Event event) {
    if (event instanceof LoginEvent) {
      animateProgress(true);
      setProgressMessage(Language.translate("Checking server") + " ...");
    }
  }

  /** Returns the ICancelMonitor for this search. */
  public ICancelMonitor getCancelMonitor() {
    // Null when no dialog was shown, for example in a local-only search or stress test mode.
    return progressDlg;
  }
}
