/*
 * Static factories that start an AuditorBuilder and fill in the acting source, the server
 * destination and the audit source, plus patient, study and series data where given. The filling
 * steps sit in try blocks that log any exception and still return a builder, so callers get a
 * possibly partial builder rather than an exception from those steps. The overloads that take a
 * ConnectionInfo and study data first build source and destination, then add patient and study
 * through buildPatientStudyInformation. In the user and server-side factories, the local profile
 * from getProfile(false) names the destination, and nothing tied to it is added when it is null.
 */
package lorratec.audit;

import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.audit.model.atna.StudyInstanceDetails;
import com.lorratec.log.factory.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ClientSession;
import lorratec.net.ConnectionInfo;
import lorratec.profile.profile;

public class AuditorBuilderHelper {


    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();



    /**
     * Creates builder for data export.
     *
     * @param clientSession the session
     * @param elmm the data to export
     * @param mediaPath the path to export
     * @param mediaTypeEnum the type of media
     */
    public static AuditorBuilder generateExportBuilder(ClientSession clientSession, ElMM elmm, String mediaPath,
                                                       MediaTypeEnum mediaTypeEnum) {

        // With no session, the export is audited through the server-side builder using the profile
        // login and local host address. Otherwise the session's user and the study are recorded.
        // In both cases the media destination is appended last.
        if(clientSession != null) {
            return generateClientSideBuilder(clientSession, elmm).withMediaDestination(mediaPath, mediaTypeEnum);
        }
        return generateServerSideBuilder().withMediaDestination(mediaPath, mediaTypeEnum);
    }



    /**
     * Used when performing an action from a client.
     * @param clientSession the session
     * @param elmm the data of interest
     */
    public static AuditorBuilder generateClientSideBuilder(ClientSession clientSession, ElMM elmm) {
        // elmm must be usable here: these calls sit outside the try block, so an exception from
        // them reaches the caller instead of being logged.
        ElMM.StudyIdentifier studyIdentifier =  elmm.getStudyIdentifier();
        StudyInstanceDetails studyDetails =
            new StudyInstanceDetails(elmm.getExamIndex(), elmm.getDicomSOPClassUID(), 1);

        try {
            final AuditorBuilder auditorBuilder = AuditorBuilder.create();
            // When the session has a user instance, the source is that user, with the application
            // name and the user's last login address. Otherwise the source is the session login
            // with this host's address.
            if (clientSession.getUserInstance() != null) {
                auditorBuilder.withUserSource(thisLorratecApplication.getLorratecName(), clientSession.getUserInstance().getName(), clientSession.getUserInstance().getLastLoginAddress());
            }
            else {
                // InetAddress.getLocalHost can throw UnknownHostException, and here only the outer
                // catch handles it.
                auditorBuilder.withServerSource(clientSession.getUserLogin(), InetAddress.getLocalHost().getHostAddress());
            }

            return auditorBuilder
                    .withServerDestination(clientSession.getServerName(), clientSession.getServerAddress())
                    .withStudyInstance(StringUtils.trim(studyIdentifier.getStudyInstanceUid()), studyDetails)
                    .withPatientInformation(studyIdentifier.getPatientId(), studyIdentifier.getPatientName())
                    .withAuditSource(thisLorratecApplication.getLorratecName(), AuditSourceTypeEnum.END_USER_DISPLAY_DEVICE);
        }
        catch(Exception e) {
            LOGGER.error("Impossible to construct the audit Client source element", e);
        }
        // After a failure the partly filled builder is dropped and a new empty one is returned,
        // unlike the server-side factories, which return what they filled so far.
        return AuditorBuilder.create();
    }

    /**
     * Records the given user as the source and the application server as the audit source. When a
     * profile exists, its login with the local host address becomes the destination. A null source
     * fails on getId inside the try, so the logged builder comes back empty.
     */
    public static AuditorBuilder generateUserBuilder(UserInstance source) {
        AuditorBuilder auditor = AuditorBuilder.create();

        try {
            auditor.withUserSource(source.getId(), source.getName(), source.getLastLoginAddress());
            profile userProfile = thisLorratecApplication.getProfile(false);

            // This uses getName(), while the other builders use getLorratecName().
            auditor.withAuditSource(thisLorratecApplication.getName(), AuditSourceTypeEnum.APPLICATION_SERVER);
            if (userProfile != null) {
                try {
                    // The host lookup failure is handled here, with "Unknown" as the address, so
                    // the destination is still recorded.
                    auditor.withServerDestination(userProfile.getLogin(), InetAddress.getLocalHost()
                        .getHostAddress());
                }
                catch (UnknownHostException e) {
                    auditor.withServerDestination(userProfile.getLogin(), "Unknown");
                }
            }
        }
        catch(Exception e) {
            // The user is a placeholder argument and the exception comes last, so SLF4J logs both
            // the user and the stack trace.
            LOGGER.error("Impossible to construct the audit user element {}", source, e);
        }
        return auditor;
    }


    /**
     * Used when performing a simple action in tms.
     */
    public static AuditorBuilder generateServerSideBuilder() {

        // Source and destination are the same pair: the profile login and this host's address.
        // When the profile is null, only the audit source is set.
        final profile userProfile = thisLorratecApplication.getProfile(false);
        final AuditorBuilder auditorBuilder = AuditorBuilder.create();
        try {
            auditorBuilder.withAuditSource(thisLorratecApplication.getLorratecName(),
                    AuditSourceTypeEnum.APPLICATION_SERVER);
            if (userProfile != null) {
                try {
                    auditorBuilder.withServerSource(userProfile.getLogin(), InetAddress.getLocalHost()
                        .getHostAddress());

                    auditorBuilder.withServerDestination(userProfile.getLogin(), InetAddress.getLocalHost()
                        .getHostAddress());
                }
                catch (UnknownHostException e) {
                    // If the host lookup fails, both entries still get the login, with "Unknown"
                    // as the address.
                    auditorBuilder.withServerSource(userProfile.getLogin(), "Unknown");

                    auditorBuilder.withServerDestination(userProfile.getLogin(), "Unknown");
                }
            }
        }
        catch(Exception e) {
            LOGGER.error("Impossible to construct the audit Server source element", e);
        }
        return auditorBuilder;
    }


    /**
     * Used when performing a simple action in tms for a specific user
     */
    public static AuditorBuilder generateServerSideBuilder(String userId, String userName, String userIp) {

        final profile userProfile = thisLorratecApplication.getProfile(false);
        final AuditorBuilder auditorBuilder = AuditorBuilder.create();
        try {
            auditorBuilder.withAuditSource(thisLorratecApplication.getLorratecName(),
                    AuditSourceTypeEnum.APPLICATION_SERVER);
            // The given user is recorded as the source even when the profile is null; only the
            // destination depends on the profile.
            auditorBuilder.withUserSource(userId, userName, userIp);
            if (userProfile != null) {
                try {
                    auditorBuilder.withServerDestination(userProfile.getLogin(), InetAddress.getLocalHost()
                        .getHostAddress());
                }
                catch (UnknownHostException e) {
                    auditorBuilder.withServerDestination(userProfile.getLogin(), "Unknown");
                }
            }
        }
        catch(Exception e) {
            LOGGER.error("Impossible to construct the audit User source element from server side", e);
        }
        return auditorBuilder;
    }




    /**
     * Creates builder which contains information about involved servers (destination and source).
     * Used for performing action from server.
     * @param currentConnection the currentconnection
     * @param owner the owner profile
     */
    public static AuditorBuilder generateServerSideBuilder(ConnectionInfo currentConnection, profile owner) {
        final profile userProfile = thisLorratecApplication.getProfile(false);
        final AuditorBuilder auditorBuilder = AuditorBuilder.create();
        try {
            auditorBuilder.withAuditSource(thisLorratecApplication.getLorratecName(),
                    AuditSourceTypeEnum.APPLICATION_SERVER);
            if (userProfile != null) {

                // The destination pairs the local profile login with the address of the
                // connection's server, not the local host. A null currentConnection throws here,
                // and the catch leaves only the audit source.
                auditorBuilder.withServerDestination(userProfile.getLogin(), currentConnection.getServer()
                        .getHostAddress());
                // A connection without a user instance records the owner profile as the server
                // source. Otherwise it records the connection's user, with the connection's own
                // address as the IP.
                if(currentConnection.getUserInstance() == null) {
                    auditorBuilder.withServerSource(owner.getLogin(), owner.getAddress());
                }
                else {
                    auditorBuilder.withUserSource(currentConnection.getUserInstance().getId(), currentConnection.getUserInstance().getName(), currentConnection.getAddress().getHostAddress());
                }
            }
        }
        catch(Exception e) {
            LOGGER.error("Impossible to construct the audit server source and destination elements", e);
        }
        return auditorBuilder;
    }


    /**
     * Creates builder which contains information involved in auditing (source, destination, patient  and study).
     * Used for performing action from server.
     * @param currentConnection the current connection
     * @param elmm the study
     * @param owner the owner profile
     */
    public static AuditorBuilder generateServerSideBuilder(ConnectionInfo currentConnection, ElMM elmm, profile owner) {
        // Order matters: source and destination are set before patient and study are added to the
        // same builder.
        AuditorBuilder auditorBuilder = generateServerSideBuilder(currentConnection, owner);
        auditorBuilder = buildPatientStudyInformation(auditorBuilder, elmm);
        return auditorBuilder;
    }

    /**
     * Adds the trimmed study UID with exam index and SOP class UID, plus the patient id and name,
     * to the builder passed in and returns that same builder. On failure it logs and keeps
     * whatever was added before the exception.
     */
    public static AuditorBuilder buildPatientStudyInformation(AuditorBuilder auditorBuilder, ElMM elMM) {
        try {
            final ElMM.StudyIdentifier studyIdentifier = elMM.getStudyIdentifier();
            final StudyInstanceDetails studyDetails =
                new StudyInstanceDetails(elMM.getExamIndex(), elMM.getDicomSOPClassUID(), 1);

            auditorBuilder
                .withStudyInstance(StringUtils.trim(studyIdentifier.getStudyInstanceUid()), studyDetails)
                .withPatientInformation(studyIdentifier.getPatientId(), studyIdentifier.getPatientName());
        }
        catch(Exception e) {
            LOGGER.error("Impossible to construct the audit patient and study elements", e);
        }
        return auditorBuilder;
    }

    public static AuditorBuilder buildPatientStudySerieInformation(AuditorBuilder auditorBuilder, ElMM elMM) {
        try {
            auditorBuilder = buildPatientStudyInformation(auditorBuilder,elMM);
            // The inner call already catches its own exceptions, so only a failure while adding
            // the series reaches this catch.
            auditorBuilder.withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()), elMM.getId());
        }
        catch(Exception e) {
            LOGGER.error("Impossible to construct the audit patient and series elements", e);
        }
        return auditorBuilder;
    }



    /**
     * Creates builder which contains information involved in auditing (source, destination, patient  and study).
     * Used for performing action from server.
     * @param currentConnection the current connection
     * @param studyIdentifier the study
     * @param owner the owner profile
     */
    public static AuditorBuilder generateServerSideBuilder(ConnectionInfo currentConnection, ElMM.StudyIdentifier studyIdentifier, profile owner) {
        AuditorBuilder auditorBuilder = generateServerSideBuilder(currentConnection, owner);
        try {
            // Only an identifier is available here, so the study is added with null details,
            // unlike the ElMM overload.
            auditorBuilder.withStudyInstance(StringUtils.trim(studyIdentifier.getStudyInstanceUid()), null)
                .withPatientInformation(studyIdentifier.getPatientId(), studyIdentifier.getPatientName());
        }
        catch(Exception e) {
            LOGGER.error("Impossible to construct the patient and study elements from server side", e);
        }
        return auditorBuilder;
    }

}
