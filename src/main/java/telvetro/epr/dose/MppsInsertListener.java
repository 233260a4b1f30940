/*
 * Exports MPPS dose information to a file, at most once per study, when matching objects reach
 * this database listener. An MPPSDoseMessage is exported directly through doExport. An El2D study
 * object first triggers a query for unarchived MPPS dose rows of its study; from those rows a
 * message is built and passed back into handleObject. The output folder and template come from
 * handleParameters, and until both are set every object is rejected with an error notice. doExport
 * is synchronized and checks and appends an "[epr]" marker in the status column, so a study
 * already marked is not exported again.
 */
package telvetro.epr.dose;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

import lorratec.db.El2D;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.om.DBAwareListener;
import lorratec.util.FileTemplateException;
import lorratec.util.System_Out_Display;
import lorratec.util.dose.EprMppsExporter;

import telvetro.entity.tmaa.MPPSDoseInformation;
import telvetro.entity.tmaa.MPPSDoseInformationBuilder;
import telvetro.entity.tmaa.messages.MPPSDoseMessage;

public class MppsInsertListener implements DBAwareListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private File template;
    private File outputFolder;

    /**
     * Both values stay null until handleParameters receives exactly two values, so handleObject
     * rejects objects until then.
     */
    public MppsInsertListener() {
        setOutputFolder(null);
        setTemplate(null);
    }

    @Override
    public boolean handleObject(LorratecDatabaseInterface tmSQL, Object object) {
        try {
            if (getTemplate() == null || getOutputFolder() == null) {
                String error =  "MppsInsertListener.handleMessage[" + object + "]: could not handle message, missing output folder or template! Please change configuration !! [" +
                        getOutputFolder() + "," + getTemplate();

                // With the watchdog enabled, the error is logged and reported as a failed
                // "system_check" task keyed by the output folder; otherwise it is shown as an
                // emergency message.
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);

                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "system_check", "mpps-output-" + getOutputFolder(), error);
                } else {
                    System_Out_Display.addEmergency(error);
                }

                return false;
            }

            // MPPS message
            if (object instanceof MPPSDoseMessage) {
                MPPSDoseMessage mppsDoseMessage = (MPPSDoseMessage) object;

                if (doExport(tmSQL, mppsDoseMessage.getMppsDoseInformation())) {
                    System_Out_Display.addSaveMsg("MppsInsertListener.handleMessage - file successfully exported for: " + mppsDoseMessage.getFile());
                } else {
                    System_Out_Display.addSaveMsg("MppsInsertListener.handleMessage - could not export: already exported or images not acquired yet");
                }

                // The result of the export only selects which message is shown; this branch
                // returns false in both cases.
                return false;
            }

            // study messages (El2D): fetch the MPPS data from the DB if it exists
            if (object instanceof El2D) {
                El2D im = (El2D) object;

                // Joins the dose rows to mmel on the series UID and keeps only unarchived rows of
                // this study; the study UID is escaped because it is placed inside a quoted
                // literal.
                String sqlQuery = "SELECT \t" +
                        "DMI.series_instance_uid, DMI.distance_source_to_detector, DMI.image_area_dose_product, DMI.distance_source_to_entrance, DMI.entrance_dose_in_mgy, " +
                        "DMI.total_time_of_fluoroscopy, DMI.total_number_of_exposures, DMI.comments_on_radiation_dose " +
                        " FROM dosemppsinformation DMI, mmel MM " +
                        "WHERE DMI.archived = false AND MM.seriesIUID = DMI.series_instance_uid AND MM.studyIUID = '" + escapeSql(im.getStudyInstanceUID()) + "'";
                ResultSet rs = tmSQL.executeQuery(sqlQuery);

                // build message if MPPS exists for this object
                if (rs != null && rs.next()) {
                    MPPSDoseInformationBuilder mppsDoseInformationBuilder = new MPPSDoseInformationBuilder();
                    // Every dose value in the message comes from the first row only; for example,
                    // with three series rows the message holds three series UIDs but one set of
                    // dose values.
                    mppsDoseInformationBuilder.addSeriesInstanceUID(rs.getString(1))
                            .setDistanceSourceToDetector(rs.getDouble(2))
                            .setImageAreaDoseProduct(rs.getFloat(3))
                            .setDistanceSourceToEntrance(rs.getDouble(4))
                            .setEntranceDoseInmGy(rs.getDouble(5))
                            .setTotalTimeOfFluoroscopy(rs.getShort(6))
                            .setTotalNumberOfExposures(rs.getInt(7))
                            .setCommentsOnRadiationDose(rs.getString(8));

                    // Each further row adds just its series UID, so the message covers all series
                    // of the study.
                    while (rs.next()) {
                        mppsDoseInformationBuilder.addSeriesInstanceUID(rs.getString(1));
                    }

                    MPPSDoseMessage message = new MPPSDoseMessage(mppsDoseInformationBuilder.build());
                    // Re-entering handleObject with an MPPSDoseMessage takes the export branch;
                    // the configuration check runs again first.
                    return handleObject(tmSQL, message);
                }
            }

        } catch (SQLException e) {
            System_Out_Display.addSaveError(e, "MppsInsertListener.handleObject - SQLException occurred: " + e.getMessage());
        } catch (NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "MppsInsertListener.handleObject - Exception occurred: " + e.getMessage());
        } catch (FileTemplateException e) {
            System_Out_Display.addSaveError(e, "MppsInsertListener.handleObject - Problem with file template: " + e.getMessage());
        }

        // Reached when the object is neither type, when the study has no unarchived MPPS rows, or
        // after one of the caught exceptions has been logged.
        return false;
    }

    /*
     * Exports message, returns false if the study has already been sent to the EPR
     */
    private synchronized boolean doExport(LorratecDatabaseInterface tmSQL, MPPSDoseInformation mppsDoseInformation) throws SQLException, NoDBconnectionException, FileTemplateException {
        // The study counts as already sent if any one of its series already has "[epr]" in its
        // status.
        String sqlQuery = "SELECT status FROM dosemppsinformation WHERE series_instance_uid IN " + createInClause(mppsDoseInformation.getSeriesInstanceUIDs()) + " AND status LIKE '%[epr]%'";
        ResultSet hasBeenSent = tmSQL.executeQuery(sqlQuery);
        boolean studyAlreadySentToEPR = hasBeenSent.next();

        if (!studyAlreadySentToEPR) {
            // Looks up the exam index and study UID for the series not yet marked; only the first
            // result row is used below.
            sqlQuery = "SELECT DISTINCT MM.examIndex, MM.studyIUID FROM mmel MM, dosemppsinformation DMI " +
                    "WHERE " +
                    "DMI.series_instance_uid = MM.seriesIUID AND " +
                    "seriesIUID IN " + createInClause(mppsDoseInformation.getSeriesInstanceUIDs()) + " AND " +
                    "DMI.status NOT LIKE '%[epr]%'";

            String examIndex = null;
            String studyIUID = null;
            ResultSet rs = tmSQL.executeQuery(sqlQuery);

            if (rs != null && rs.next()) {
                examIndex = rs.getString(1);
                studyIUID = rs.getString(2);
            }

            // Export happens only when both values were found; the method returns true whether or
            // not a file was written.
            if (examIndex != null && studyIUID != null) {
                EprMppsExporter.getInstance().export(mppsDoseInformation, examIndex, studyIUID, getOutputFolder(), getTemplate());

                // Appends "[epr]" to the status of every dose row of the study, so a later call
                // for any of its series stops at the first query. The update runs after the
                // export, so if the export throws, the rows stay unmarked.
                sqlQuery = "UPDATE dosemppsinformation DMI, mmel MM SET DMI.status = concat(DMI.status, '[epr]') " +
                        "WHERE DMI.series_instance_uid=MM.seriesIUID AND MM.studyIUID='" + escapeSql(studyIUID) + "'";
                tmSQL.executeUpdate(sqlQuery);
            }

            return true;

        } else {
            System_Out_Display.addSaveMsg("ERP already sent for this study: " + mppsDoseInformation.getSeriesInstanceUIDs());
            return false;
        }
    }

    private static String createInClause(String[] seriesIUIDs) {
        // Builds a parenthesized list of escaped, quoted values for SQL IN; for example,
        // ["1.2","3.4"] gives ('1.2','3.4'), and an empty array gives "()".
        String inClause = "(";

        for (int s = 0; s < seriesIUIDs.length; s++) {
            inClause += "'" + escapeSql(seriesIUIDs[s]) + "'";

            if (s < (seriesIUIDs.length - 1)) { // not last element
                inClause += ",";
            }
        }

        inClause += ")";
        return inClause;
    }

    // escapes a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes; for example, a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    @Override
    public void handleParameters(String[] additionalParameters) {
        // Exactly two values are expected, the output folder first and the template second; any
        // other count logs an error and keeps the previous values.
        if (additionalParameters.length != 2) {
            System_Out_Display.addSaveError("MppsInsertListener.handleParameters: extension not configured properly. Please provide output folder and template.");
        } else {
            setOutputFolder(new File(additionalParameters[0]));
            setTemplate(new File(additionalParameters[1]));
        }
    }

    private void setOutputFolder(File outputFolder) {
        this.outputFolder = outputFolder;
    }

    private File getOutputFolder() {
        return outputFolder;
    }

    private void setTemplate(File template) {
        this.template = template;
    }

    private File getTemplate() {
        return template;
    }
}
