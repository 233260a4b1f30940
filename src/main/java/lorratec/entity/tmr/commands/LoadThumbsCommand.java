/*
 * Wraps a thumbnail load for a list of documents as a command: the constructor captures the
 * documents, a status value and the displayer, and performCommand hands all three to
 * DMManager.loadThumbs, storing what it returns as the manager's pass result.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;
import lorratec.om.MailboxDisplayer;

public class LoadThumbsCommand extends DMManagerCommand {

    public static enum STATUS {
        FIRST_ITEM, DEFAULT, INTERMEDIATE_RESULT_ITEM, LAST_ITEM
    }

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private final MailboxDisplayer mailboxDisplayer;
    private final STATUS status;
    private final List<DocMM> docs;

    /**
     * Load Thumbnails command constructor.
     * 
     */
    public LoadThumbsCommand(final List<DocMM> docs, final STATUS status, final MailboxDisplayer mailboxDisplayer) {
        this.status = status;
        this.mailboxDisplayer = mailboxDisplayer;
        this.docs = docs;
    }

    /**
     * Perform Load Thumbnails command
     */
    public void performCommand(final DMManager dm) {
        try {
            // Any failure is logged and rethrown unchecked, so the code running the command sees
            // it, and no pass result is set in that case.
            dm.setPassResult(dm.loadThumbs(this.docs, this.status, this.mailboxDisplayer));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "LoadThumbsCommand(" + this.docs.size() + " docs, status " + this.status + ")";
    }

}
