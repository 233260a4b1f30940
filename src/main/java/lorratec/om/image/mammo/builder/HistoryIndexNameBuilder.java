package lorratec.om.image.mammo.builder;

import com.lorratec.log.factory.LoggerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import lorratec.db.LorratecSQL;
import lorratec.om.image.mammo.builder.helper.IndexNameHelper;

/**
 * Class for the creation of the indexName for the mammo data in a history
 * 
 * 
 */
public final class HistoryIndexNameBuilder {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final HistoryIndexNameBuilder INSTANCE = new HistoryIndexNameBuilder();

    private HistoryIndexNameBuilder() {
    }

    /**
     * Getter on the instance.
     * 
     * @return the unique instance
     */
    public static HistoryIndexNameBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * For the given list of documents (history), will get the indexName if possible and write it in LorratecDb.
     * 
     * @param docIds the docIds (elId in fact) of the documents of the study
     * @param lorratecSQL the lorratec db connection
     * @throws Exception if a error occured.
     */
    public void build(final List<String> docIds, final LorratecSQL lorratecSQL) throws Exception {
        // A set, so identical messages for several documents are logged once and counted once.
        Set<String> errorMessages = new HashSet<>();
        // Everything from the last dot on is dropped, e.g. "1234.5" becomes "1234". An id with no
        // dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
        List<String> cleanedDocIds = docIds.stream().map(d -> d.substring(0, d.lastIndexOf("."))).collect(Collectors.toList());
        errorMessages.addAll(IndexNameHelper.build(cleanedDocIds, lorratecSQL));

        if (!errorMessages.isEmpty()) {
            // The count is of distinct messages, not of documents.
            LOGGER.error(errorMessages.size() + " documents for which no indexname has been found :");
            for (String errorMessage : errorMessages) {
                LOGGER.error(errorMessage);
            }
        }

    }

}
