/*
 * Applies a report status change carried by an UpdateReportStatusMessage and spreads it to the
 * local routing layer and to remote servers. When the message comes from TMR, the shared database
 * row is updated first. The number of rows that update changed then decides three things: whether
 * the local copy is updated, whether this server stamps itself as the originating server, and
 * whether access-table and audit entries are written. checkCurrentUpdateReportStatus only
 * delegates a read to LorratecSQL.
 */
package lorratec.entity.tms.report;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Calendar;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ConnectionInfo;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.profile;
import lorratec.service.interfaces.UpdateReportStatusMessage;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;

public final class ReportStatusUpdater {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger REPORTING_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REPORTING);

    /**
     * The steps must run in this order because the database update's modifiedCount controls the
     * local update, the restamping and the logging that follow.
     */
    public static void updateReportStatus(UpdateReportStatusMessage msg, LorratecSQL mLorratecSQL, ConnectionInfo currentConnection, profile owner)
        throws LorratecSQL.DocumentTooOldException, LorratecDBException, LorratecSQL.IllegalReportStatusException, NoDBconnectionException {

        UpdateReportStatusInfo info = msg.getInfo();
        boolean fromTmr = msg.getFromTmr();

        REPORTING_LOGGER
            .info("UPDATE Report_status -> important info -> Report_Doctor: < {} >, Patient: < {} >, AcqDate: < {} >, ExamIndex < {} >, FromTMR: < {} >",
                info.getDoctor(), info.getPatient(), info.getAcqDate(), info.getExamIndex(), fromTmr);
        REPORTING_LOGGER.info(
            "UPDATE Report_status -> important info -> IP address: < {} >, OriginatingServer: < {} >, Comment: < {} >",
            info.getIp(), info.getOriginatingServer(), info.getComment());

        // For non-TMR messages this stays 0, so the access and audit block further down never runs
        // for them.
        int modifiedCount = 0;
        if (fromTmr) {
            // every status except 1 gets the current date as report date
            if (info.getStatus() != 1) {
                info.setReportDate(Calendar.getInstance());
            }
            // update of the report shared in the database
            modifiedCount = mLorratecSQL.updateReportStatus(info, false);
        }

        // The local update runs for every non-TMR message, but for a TMR message only when the
        // database changed at least one row; for example fromTmr true with modifiedCount 0 skips
        // it.
        if (!fromTmr || (modifiedCount != 0)) {
            routingDm.getDefaultRoutingDm().updateReportStatusLocally(info, fromTmr);
        }
        if (fromTmr) {
            // nothing was updated here: this server becomes the originating one
            if (modifiedCount == 0) {
                // The restamp comes after the local update and before the remote forward, so the
                // forward that follows carries this server's name.
                info.setOriginatingServer(thisLorratecApplication.getProperties("lorratecName"));
            }

            // servers that must be notified of status updates
            Vector remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();

            if (!remoteServers.isEmpty()) {
                // Only server names are handed to the routing layer; the untyped Vector forces a
                // cast of each element to RemoteServer.
                Vector addresses = new Vector();
                for (int i = 0; i < remoteServers.size(); i++) {
                    RemoteServer srv = (RemoteServer) remoteServers.elementAt(i);
                    addresses.addElement(srv.getLorratecName());
                }

                REPORTING_LOGGER.info("UPDATE Report_status -> important info -> Remote_Servers: < {} >", addresses);

                routingDm.getDefaultRoutingDm().updateReportStatusRemotely(info, addresses);
            }
        }
        // Access logging and auditing happen only when rows were actually changed by this call.
        if (mLorratecSQL != null && modifiedCount > 0) {
            String operation = null;
            String comment = info.toString();
            // For any status other than 4, 2 or 5, operation stays null and updateAccessTable is
            // still called with it.
            if (info.getStatus() == 4) {
                operation = "REPORT_STATUS_DONE";
                if (info.getComment() != null && !info.getComment().isEmpty()) {
                    // The comment is passed through limitString with 100, and the suffix shows
                    // whether it ran longer: a 150-character comment ends with " ...]", while a
                    // 100-character one ends with "]".
                    comment += ", [" + StringUtilities.limitString(info.getComment(), 100) + (info.getComment().length() > 100 ? " ...]" : "]");
                }
            } else if (info.getStatus() == 2) {
                operation = "REPORT_STATUS_ASSIGN";
            } else if (info.getStatus() == 5) {
                operation = "REPORT_STATUS_TYPED";
            }
            // Every Throwable from access logging is caught and logged, so it never blocks the
            // audit step or reaches the caller.
            try {
                mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, operation, comment);
            } catch (Throwable e) {
                LOGGER.error("updateAccesTable : " + e.getMessage(), e);
            }
            // The server-side audit builder needs both the connection and the owner; without
            // either, auditing is skipped without a log entry.
            if (currentConnection != null && owner != null) {
                try {
                    ElMM.StudyIdentifier studyIdentifier =
                        new ElMM.StudyIdentifier(info.getPatient(), info.getExamIndex(), info.getAcqDate(), info.getStudyInstanceUid());
                    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection, studyIdentifier, owner)
                        .withAuditorEventType(AuditorEventType.AUDIT_UPDATE_REPORT_STATUS);
                    Auditor.audit(auditorBuilder);
                } catch (Exception e) {
                    LOGGER.error("Impossible to construct the audit element", e);
                }
            }
        }
    }

    /**
     * Reads only: it returns whatever LorratecSQL reports as the current status info for the
     * message's info, changing nothing.
     */
    public static UpdateReportStatusInfo checkCurrentUpdateReportStatus(UpdateReportStatusMessage msg, LorratecSQL mLorratecSQL) {
        return mLorratecSQL.checkCurrentUpdateReportStatusInfo(msg.getInfo());
    }
}
