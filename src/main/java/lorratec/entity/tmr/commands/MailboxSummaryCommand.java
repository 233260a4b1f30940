/*
 * Runs a mailbox summary search through DMManager for a displayer, carrying the request, the
 * force-server and refuse-remote flags, and an optional list of remote servers. performCommand
 * passes all of these, with the command's cancel monitor, to DMManager.mailboxSummary. On failure
 * it reports an error to the manager for the displayer before rethrowing. cancel stops the
 * manager's running summary and then runs the base cancel.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.db.TmRequest;
import lorratec.entity.tmr.DMManager;
import lorratec.om.MailboxDisplayer;

/**
 * MailboxSummary command.
 *
 */
public class MailboxSummaryCommand extends DMManagerCommand {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    TmRequest request;
    MailboxDisplayer md;
    private boolean forceServerSearch = false;
    private boolean refuseRemoteSearch = false;

    /**
     * Stays null unless the five-argument constructor is used, and the null is passed on to
     * mailboxSummary as it is.
     */
    private List<String> remoteServerList = null;

    /**
     * MailboxSummary command.
     *
     */
    public MailboxSummaryCommand(final TmRequest request, final boolean forceServerSearch, final boolean refuseRemoteSearch, final MailboxDisplayer md) {
        super(null);
        this.request = request;
        this.md = md;
        this.forceServerSearch = forceServerSearch;
        this.refuseRemoteSearch = refuseRemoteSearch;
    }

    public MailboxSummaryCommand(final TmRequest request, final boolean forceServerSearch, final boolean refuseRemoteSearch, final List<String> remoteServerList, final MailboxDisplayer md) {
        this(request, forceServerSearch, refuseRemoteSearch, md);
        this.remoteServerList = remoteServerList;
    }

    /**
     * Perform MailboxSummary command
     */
    public void performCommand(final DMManager dm) {
        try {
            dm.mailboxSummary(this.request, this.forceServerSearch, this.refuseRemoteSearch, this.remoteServerList, this.md, getCancelMonitor());
        } catch (Exception e) {
            LOGGER.error("MailboxSummaryCommand.performCommand error: " + e.getMessage(), e);
            // Reports the failure for the displayer through the manager, with no further detail,
            // before the exception propagates to the caller.
            dm.mailboxSummaryError(this.md, null, null);
            throw new RuntimeException("MailboxSummaryCommand.performCommand error: " + e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     * @see lorratec.entity.tmr.commands.DMManagerCommand#cancel(lorratec.entity.tmr.DMManager)
     */
    @Override
    public void cancel(final DMManager dm) {
        LOGGER.info("DMManager.mailboxSummaryCommand: cancel");
        // The manager-side summary is cancelled before the base class cancel runs.
        dm.cancelMailboxSummaryCommand();
        super.cancel(dm);
    }

    /**
     * toString.
     */
    public String toString() {
        return "DMManagerCommand:MailboxSummary (" + this.request + "). Remote server list = [" + this.remoteServerList + "]. Displayer = " + (md != null ? md.getClass().getName() : "null");
    }

}
