/*
 * Runs a mailbox search across remote search servers on a new background thread. The server
 * selection is held as a comma-separated property value, taken from the client's current selection
 * unless a list or value is supplied. The thread registers the command with DMManager as a
 * background command, opens the momo connection, selects the servers and asks momo to fill the
 * displayer. After a non-server RemoteException it restarts the connection and retries once.
 * Failures end the displayer's summary with the error flag and show a dialog.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.RemoteSearchServersClientList;
import lorratec.momo.momo;
import lorratec.om.MailboxDisplayer;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

public class RemoteServerSearchCommand extends DMManagerCommand {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    private TmRequest request;
    private MailboxDisplayer md;
    private String remoteSearchServersPropertyValue;

    /**
     * MailboxSearch command on All servers.
     *
     */
    public RemoteServerSearchCommand(final TmRequest request, final MailboxDisplayer md) {
        this(request, md, RemoteSearchServersClientList.getSelectedRemoteSearchServersPropertyValue());
    }

    /**
     * MailboxSearch command.
     *
     */
    public RemoteServerSearchCommand(final TmRequest request, final MailboxDisplayer md, final String remoteSearchServersPropertyValue) {
        super(null);
        this.request = request;
        this.md = md;
        this.remoteSearchServersPropertyValue = remoteSearchServersPropertyValue;
    }

    public RemoteServerSearchCommand(final TmRequest request, final MailboxDisplayer md, final List<String> remoteServerList) {
        // A null list falls back to the current selection. Otherwise the list goes through
        // VectorUtilities.toString with a comma separator, giving the same form as the property
        // value.
        this(request, md, remoteServerList == null ? RemoteSearchServersClientList.getSelectedRemoteSearchServersPropertyValue() : VectorUtilities.toString(remoteServerList, ","));
    }

    @Override
    public void performCommand(final DMManager dm) {

        // performCommand returns at once, and all the work, including error reporting, happens on
        // the Remote Search thread.
        Runnable r = new Runnable() {

            @Override
            public void run() {

                // retried records that one recovery attempt has been made, and retry keeps the
                // loop going until the search completes.
                boolean retried = false;
                boolean retry = true;
                try {
                    if (PERF_LOGGER.isInfoEnabled()) {
                        PERF_LOGGER.info("RemoteServerSearchCommand({})", request);
                    }

                    // Registered before any remote call and removed in the finally block on every
                    // exit path, including the early returns.
                    dm.addBackgroundCommand(RemoteServerSearchCommand.this);

                    // enter the retry loop
                    while (retry) {
                        try {
                            dm.getOpenMomo(getCancelMonitor());
                        } catch (RemoteException e) {
                            LOGGER.error(e.getMessage(), e);
                            md.mailboxSummaryFinished(null, true);
                            return;
                        }

                        try {
                            // ok, now try the connection
                            md.mailboxSummaryStarted();
                            UserIdentification newLogin = thisLorratecApplication.getUserIdentification();
                            momo momo1 = dm.getMomo();
                            List<RemoteSearchServerInfo> remoteSearchServers = momo1.getRemoteSearchServersList().getSelectedSearchServers(remoteSearchServersPropertyValue, false);
                            momo1.getMailboxOnRemoteServers(newLogin, request, md, cancelMonitor, remoteSearchServers);

                            // After a cancel the loop exits without clearing retry, and the
                            // finally block still deregisters the command.
                            if (getCancelMonitor() != null && getCancelMonitor().isCanceled()) {
                                return;
                            }
                            // we are done, no more retry
                            retry = false;

                        } catch (RemoteException e) {
                            // we have no choice here
                            if (retried || e instanceof ServerException) {
                                throw e;
                            }
                            // we will try it once more no matter what
                            retried = true;
                            // If the restart fails, the displayer is told the summary finished
                            // with an error, yet retry stays true and the loop still makes its
                            // second attempt.
                            if (!dm.restartMomo()) {
                                md.mailboxSummaryFinished(null, true);
                            }

                            LOGGER.error(e.getMessage(), e);
                        }
                    }

                } catch (Exception e) {
                    LOGGER.error("Connection failed: " + e.getMessage(), e);
                    md.mailboxSummaryFinished(null, true);
                    LorratecDialog.dialog(Language.translate("Connection failed"), Language.translate("Impossible to connect the TM-Server.") + "\n" + e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
                } finally {

                    dm.removeBackgroundCommand(RemoteServerSearchCommand.this);
                    if (PERF_LOGGER.isInfoEnabled()) {
                        PERF_LOGGER.info("RemoteServerSearchCommand DONE ({})", request);
                    }
                }
            }
        };
        new Thread(r, "Remote Search").start();
    }

    /**
     * {@inheritDoc}
     * @see lorratec.entity.tmr.commands.DMManagerCommand#cancel(lorratec.entity.tmr.DMManager)
     */
    @Override
    public void cancel(final DMManager dm) {
        LOGGER.info("DMManager.RemoteServerSearchCommand: cancel");
        // Cancels the same way as MailboxSummaryCommand: the manager's summary is stopped, then
        // the base cancel runs.
        dm.cancelMailboxSummaryCommand();
        super.cancel(dm);
    }

    /**
     * toString.
     */
    public String toString() {
        return "DMManagerCommand:RemoteServerSearch (" + request + ").Servers = " + remoteSearchServersPropertyValue + ". Displayer = " + (md != null ? md.getClass().getName() : "null");
    }

}
