/*
 * Carries one external access code update for a study (study instance UID, accession number and
 * code) to destination servers through the AbstractReceiverVector machinery. Each constructor
 * fills the fields and then saves at once. saveToDisk(DataOutputStream) writes the three values
 * one per line, and readFromFile reads them back in the same order, turning the text "null" back
 * into null. performLocally does no local work and reports success, while performRemotely passes
 * the three values to the given momo's updateExternalAccessCode. getPatient, getDm and getDmId all
 * return null, because the update is identified only by study UID and accession number.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.receiverArray;

public class UpdateExternalAccessCodeReceiverVector extends AbstractReceiverVector {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Value returned by getSerialType. It is a non-final static, so reassigning it changes the
     * result for every instance.
     */
    public static String serialType = "ExternalAccessCode";


    private String studyInstanceUID;

    private String accessionNumber;

    private String externalAccessCode;

    /**
     * Only the five-argument constructor sets this, and it does so after the save has already run.
     * saveToDisk(DataOutputStream) does not write it, so it exists in memory only.
     */
    private boolean fromScheduler;


    /**
     * The three fields are assigned before saveToDisk() runs, so the saved entry holds them.
     * destinationServers goes to the superclass unchanged.
     */
    public UpdateExternalAccessCodeReceiverVector(final String studyInstanceUID, final String accessionNumber,
                                                  String externalAccessCode, final List<String> destinationServers) {
        super(destinationServers);

        this.studyInstanceUID = studyInstanceUID;
        this.accessionNumber = accessionNumber;
        this.externalAccessCode = externalAccessCode;

        saveToDisk();
    }

    public UpdateExternalAccessCodeReceiverVector(final String studyInstanceUID, final String accessionNumber,
                                                  String externalAccessCode, final List<String> destinationServers,
                                                  final boolean fromScheduler) {
        this(studyInstanceUID, accessionNumber, externalAccessCode, destinationServers);

        // Set after the delegating constructor has already saved, so this flag never affects what
        // was written.
        this.fromScheduler = fromScheduler;
    }

    @Override
    protected void readFromFile(final BufferedReader refFile, int fileVersion) throws Exception {
        try {
            this.studyInstanceUID = fromStoredText(refFile.readLine().trim());
            this.accessionNumber = fromStoredText(refFile.readLine().trim());
            this.externalAccessCode = fromStoredText(refFile.readLine().trim());
        } catch (IOException e) {
            LOGGER.error("Error while reading UpdateExternalAccessCodeReceiver");
        }
    }

    /**
     * The match is exact and case-sensitive: "null" becomes null but "NULL" stays as text. A real
     * value spelled "null" also comes back as null.
     */
    private static String fromStoredText(final String value) {
        return "null".equals(value) ? null : value;
    }

    @Override
    protected void saveToDisk(final DataOutputStream refFile) throws Exception {
        // Each value is written with its text form, so a null field is stored as the text "null"
        // and readFromFile turns that text back into null.
        String lineSeparator = System.getProperty("line.separator");
        refFile.writeBytes(this.studyInstanceUID + lineSeparator);
        refFile.writeBytes(this.accessionNumber + lineSeparator);
        refFile.writeBytes(this.externalAccessCode + lineSeparator);
    }

    @Override
    protected String getSerialType() {
        return serialType;
    }

    @Override
    public String getName() {
        // Concatenates the UID and the accession number with no separator, and a null part becomes
        // empty. For example, "1.2.3" and "A42" give "ExternalAccessCode_1.2.3A42", and two nulls
        // give "ExternalAccessCode_".
        return "ExternalAccessCode_" + Optional.ofNullable(studyInstanceUID).orElse("") + Optional.ofNullable(accessionNumber).orElse("");
    }

    @Override
    public Patient getPatient() {
        return null;
    }

    @Override
    public dm getDm() {
        return null;
    }

    @Override
    public String getDmId() {
        return null;
    }

    @Override
    public boolean performLocally(final LorratecSQL lorratecSql, final receiverArray rcvArray) throws Exception {
        return true;
    }

    @Override
    public boolean performRemotely(final LorratecSQL lorratecSql, final RemoteServer remoteServer, final receiverArray rcvArray, final momo currentMomo, final entityProfile destProfile) throws Exception {
        // The fourth argument is always false here. Any exception from the call propagates to the
        // caller instead of yielding false.
        currentMomo.updateExternalAccessCode(this.studyInstanceUID, this.accessionNumber, this.externalAccessCode, false);
        return true;
    }

    @Override
    protected void traceNotDelivered(String address) {
        // Logs the failed address together with the toString form, so the study UID, accession
        // number and code appear in the log.
        LOGGER.error("Failed " + address + " : " + toString());
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String getExternalAccessCode() {
        return externalAccessCode;
    }

    public void setExternalAccessCode(String externalAccessCode) {
        this.externalAccessCode = externalAccessCode;
    }

    @Override
    public String toString() {
        return "UpdateExternalAccessCodeReceiverVector {" +
                "studyInstanceUID='" + studyInstanceUID + '\'' +
                ", accessionNumber='" + accessionNumber + '\'' +
                ", externalAccessCode='" + externalAccessCode + '\'' +
                '}';
    }
}
