/*
 * Forwards a report-status update to a listener as a command. The DMManager passed to
 * performCommand is not used: the command only calls the listener's onUpdateReportStatus with the
 * stored info.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.interfaces.IReportStatusListener;

/**
 * Report status changed command.
 *
 */
public class OnReportStatusChangedCommand extends DMManagerCommand {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private UpdateReportStatusInfo info;
    /**
     * Must be non-null when performCommand runs, because it is called without a check.
     */
    private IReportStatusListener listener;

    /**
     * "Report status changed" command constructor.
     *
     */
    public OnReportStatusChangedCommand(final UpdateReportStatusInfo info, final IReportStatusListener listener) {
        super(null);
        this.info = info;
        this.listener = listener;
    }

    /**
     * Perform "Report status changed" command: notifies the listener.
     */
    public void performCommand(final DMManager dm) {
        try {
            this.listener.onUpdateReportStatus(this.info);
        } catch (RemoteException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * toString.
     */
    public String toString() {
        return "DMManagerCommand:OnReportStatusChanged";
    }

}
