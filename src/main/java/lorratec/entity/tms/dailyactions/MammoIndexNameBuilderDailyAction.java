/*
 * Builds mammography index names for the documents matched by the action's query by passing their
 * ids and the shared LorratecSQL to IndexNameHelper. It then logs one combined error that lists
 * every document left without an index name. cleanUp stops a running build by signalling the
 * helper and setting a static flag that perform checks before building.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import lorratec.db.LorratecSQL;
import lorratec.om.image.mammo.builder.helper.IndexNameHelper;
import lorratec.util.XmlUtilities;

public class MammoIndexNameBuilderDailyAction extends DailyActionOnDocument {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);
    private final LorratecSQL lorratecSQL = DailyActionManager.getLorratecSQL();

    /**
     * Static and reset at the start of each run: a clean up stops the running build only. It is
     * volatile, so a clean up ordered from another thread is seen at once.
     */
    private static volatile boolean stopTheProcess;

    public MammoIndexNameBuilderDailyAction(XmlUtilities xml) throws IllegalArgumentException {
        super(xml);
    }

    @Override
    protected boolean perform() throws Exception {
        stopTheProcess = false;
        List<String> docIds = this.retrieveDocumentIds();
        Set<String> errorMessages = new HashSet<>();
        // The flag is only true here if cleanUp ran after the reset above, for example while the
        // ids were being retrieved.
        if(!stopTheProcess) {
            errorMessages.addAll(IndexNameHelper.build(docIds, lorratecSQL, true));
        }

        if (!errorMessages.isEmpty()) {
            // The messages are collected in a set, so duplicates count once. The run returns true
            // even when some documents got no index name.
            String emergencyMessage = "MammoIndexNameBuilderDailyAction -> " + errorMessages.size() + " documents for which no indexname has been found :";
            LOGGER.error(errorMessages.size() + " documents for which no indexname has been found :");

            for (String errorMessage : errorMessages) {
                emergencyMessage += "\n" + errorMessage;
            }
            emergencyMessage += "\n\nPlease check if the mammo.indexname.identifiers property should be filled.";

            LOGGER.error(emergencyMessage);
        }

        return true;
    }

    @Override
    public void cleanUp() {
        IndexNameHelper.orderTheProcessToStop();
        stopTheProcess = true;
        // The stopped run is recorded as successful.
        this.setLastReturnCode(true);
    }
}
