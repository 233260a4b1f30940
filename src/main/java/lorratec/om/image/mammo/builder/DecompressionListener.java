/*
 * Writes two mammo fields of one image's MMel row, the index name and the mammo classification,
 * when refresh is called for a DICOM instance. refresh asks IndexNameBuilder for the name and
 * MammoImageClassifier for the classification, then runs one UPDATE for each value it obtained.
 * Each value it could not obtain is recorded as a message in the set the caller supplied.
 * setControl must be called before refresh, because refresh uses the controller first and the
 * constructor leaves it unset.
 */
package lorratec.om.image.mammo.builder;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.SQLException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.ElHeader;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.generic.IControlable;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.image.AbstractDecompressionListener;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.dicomStudySpy;
import lorratec.util.StringUtilities;

/**
 * Listener for the refresh of the mammo fields for an image.
 * 
 */
public final class DecompressionListener extends AbstractDecompressionListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private LorratecSQL lorratecSQL;
    private IControlable control;
    /**
     * Owned by the caller. refresh only adds to it, so listeners sharing one set accumulate their
     * messages and identical texts collapse into one.
     */
    private Set<String> errorMessages;

    /**
     * Constructor.
     * 
     * @param dicomOriginated the element which hold the image for which the refresh will be done
     * @param lorratecSQL the lorratecDB connection
     * @param errorMessages a set which will be filled with errors occurring while refreshing the mammo fields of
     * the study
     */
    public DecompressionListener(final DicomOriginated dicomOriginated, final LorratecSQL lorratecSQL,
            final Set<String> errorMessages) {
        super(dicomOriginated);

        this.lorratecSQL = lorratecSQL;
        this.errorMessages = errorMessages;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public boolean refresh(DicomInstance instance, int sliceNumber, int downSampling, dicomStudySpy dicomStudySpy) {

        try {
            // control is dereferenced here, so refresh fails with a NullPointerException if
            // setControl was never called, and no update runs.
            control.setControlerState(0, 1);

            String indexName = IndexNameBuilder.getInstance().build(instance);

            // The slice count picks the classification: 3 slices give TOMO and 1 gives MAMMO. When
            // ds is null the count stays 1.
            int nbSlices = 1;
            if (ds != null) {
                nbSlices = ds.getNbSlices();
            }
            MammoModality mammoClassification = MammoImageClassifier.getInstance().classify(instance, "MG", nbSlices);
            if (ds == null) {
                LOGGER.error("Not able to build the mammo fields: no dataset available");
                return false;
            }

            ElMM elMM = ds.getElMM();
            Patient patient = ((ElHeader) ds).getPatient();

            // true is returned only when both UPDATEs ran. A blank index name leaves this false,
            // and a missing classification forces it false. For example, name RMLO on a
            // single-slice image gives two updates and true.
            boolean updated = false;
            if (StringUtils.isNotBlank(indexName)) {
                String query = "UPDATE MMel SET indexName=" + StringUtilities.sqlQuote(indexName) + " WHERE elId='" + ds.getElMM().getId()
                        + "'";
                // Only the indexName column of the row matching the element id changes. An
                // SQLException here skips the classification update and goes to the catch.
                lorratecSQL.executeUpdate(query);
                updated = true;
            } else {
                String message = "Not able to build the indexname for patient " + patient.getName() + " (id = '"
                        + patient.getPersonIdentifiers().toString() + "') for the study " + elMM.getExamIndex()
                        + " with elId " + elMM.getId();
                // A missing index name is reported but does not prevent the classification update
                // below.
                errorMessages.add(message);
            }

            if (mammoClassification != null) {
                String query = "UPDATE MMel SET mammoClassification='" + mammoClassification.getValue()
                        + "' WHERE elId='" + ds.getElMM().getId() + "'";
                lorratecSQL.executeUpdate(query);
                updated &= true;
            } else {
                String message = "Not able to build the mammo classification for patient " + patient.getName()
                        + " (id = '" + patient.getPersonIdentifiers().toString() + "') for the study "
                        + elMM.getExamIndex() + " with elId " + elMM.getId();
                errorMessages.add(message);
                updated = false;
            }

            return updated;

        }

        catch (SQLException | NoDBconnectionException e) {
            LOGGER.error("Problem while updating mammo fields", e);
            setState(0, 2);
        } finally {
            // Runs on each exit from the try, including the early return when ds is null, so the
            // instance is finished in every case.
            instance.finish();

        }

        // Reached only after the catch, since every path through the try returns. This failure is
        // logged with patient and study details but is not added to errorMessages.
        ElMM elMM = ds.getElMM();
        Patient patient = ((ElHeader) ds).getPatient();
        String message = "Not able to build the mammo fields for patient " + patient.getName() + " (id : '"
                + patient.getPersonIdentifiers().toString() + "') for the study " + elMM.getExamIndex()
                + " with elId " + elMM.getId();
        LOGGER.error(message);

        return false;
    }

    /**
     * Set the controler.
     * 
     * @param control an instance of {@link IControlable}
     */
    public void setControl(final IControlable control) {
        this.control = control;
    }

}
