/*
 * Works out index names and mammo classifications for a set of elements, and can also do this for
 * the patient's earlier mammo documents. It replies with the headers of every touched document.
 * The helper runs on all ids, then runs again only on ids still missing either field. Any id still
 * without an index name after that gets "NC". When a property enables it, the patient's documents
 * that have no index name are built too and added to the reply.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.image.mammo.builder.HistoryIndexNameBuilder;
import lorratec.om.image.mammo.builder.helper.IndexNameHelper;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.ComputeMammoFieldsMessage;
import lorratec.util.LorratecDBException;

public class ComputeMammoFieldsMessageHandler implements MessageHandler<ComputeMammoFieldsMessage> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    @Override
    public Message perform(ComputeMammoFieldsMessage message, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
        final Message answer = new Message();
        try {
            // The read-only view stops the helpers from changing the request's list while it is
            // iterated below.
            final List<String> elIds = Collections.unmodifiableList(message.getElIds());
            // Starts with every requested id; history ids are appended later so that all of them
            // are returned.
            final List<String> modifiedElIds = new ArrayList<>(elIds);
            final List<String> intermediateElIds = new ArrayList<>();
            final LorratecSQL lorratecSQL = (LorratecSQL) momoRMIImpl.getLorratecSQL();

            // compute and update indexname and mammo classification
            IndexNameHelper.build(elIds, lorratecSQL);

            // Collects the ids that still lack an index name or a classification. Example: with
            // [A, B, C], where A has both fields, B has no index name and C has no classification,
            // the result is [B, C].
            for (String elId : elIds) {
                final String indexname = lorratecSQL.getIndexName(elId);
                final MammoModality mammoClassification = lorratecSQL.getMammoclassification(elId);

                if (indexname != null && mammoClassification != null) {
                    continue;
                }

                intermediateElIds.add(elId);
            }

            // The second pass only covers the incomplete ids from the first pass.
            IndexNameHelper.build(intermediateElIds, lorratecSQL);

            for (String elId : intermediateElIds) {
                final String indexname = lorratecSQL.getIndexName(elId);
                // "NC" is a fallback, so every requested element leaves with some index name even
                // when both passes fail to produce one.
                if (indexname == null) {
                    lorratecSQL.updateIndexName(elId, "NC");
                }
            }

            modifiedElIds.addAll(computeMammoHistoryIndexname(elIds, lorratecSQL));
            // Headers are read as the admin user, so the reply does not depend on the caller's
            // rights.
            final List<DocMM> results = lorratecSQL.getDocHeaders(modifiedElIds, UserIdentification.getAdminUserIdentification(), false, false);
            answer.put(results);
        } catch (Exception e) {
            LOGGER.error("Problem while adding indexname", e);
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }

    /**
     * Returns the ids of the patient's documents that have no index name, or an empty list when
     * the property is off or the patient has no primary identifier.
     */
    private List<String> computeMammoHistoryIndexname(List<String> elIds, LorratecSQL lorratecSQL) throws LorratecDBException, NoDBconnectionException {
        final List<String> modifiedElIds = new ArrayList<>();

        // The history step is off unless "mammo.history.computeIndexName" is set to true.
        if (thisLorratecApplication.getBooleanProperty("mammo.history.computeIndexName", false)) {

            final List<DocMM> docs = lorratecSQL.getDocHeaders(elIds, UserIdentification.getAdminUserIdentification(), false, false);
            // Only the first patient of the first document is used, so elIds must not be empty and
            // every id is assumed to belong to that patient.
            final Patient patient = docs.get(0).getPatients().get(0);

            try {
                if (patient != null && StringUtils.isNotBlank(patient.getPrimaryIdentifierValue())) {
                    List<String> docIds = lorratecSQL.getAllMammoDocIdsWithoutIndexnameLinkedToPatient(patient.getPersonIdentifiers());

                    // Building can be switched off on its own with
                    // "document.store.computeMammoIndexes", which defaults to true.
                    if (CollectionUtils.isNotEmpty(docIds) && thisLorratecApplication.getBooleanProperty("document.store.computeMammoIndexes", true)) {
                        HistoryIndexNameBuilder.getInstance().build(docIds, lorratecSQL);
                    }

                    // The ids are returned even when building was skipped, so their headers are
                    // still sent back.
                    modifiedElIds.addAll(docIds);
                }

            } catch (Exception e) {
                LOGGER.error("Problem while computing index name for history of patient " + patient.getName(), e);
            }
        }

        return modifiedElIds;
    }

}
