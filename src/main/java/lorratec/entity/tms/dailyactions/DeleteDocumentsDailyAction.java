/*
 * Implements a daily action whose perform step deletes every document id returned by
 * retrieveDocumentIds, through the shared LorratecSQL and with the administrator identity.
 */
package lorratec.entity.tms.dailyactions;

import java.util.Vector;

import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

/**
 * Daily action that deletes the documents it retrieves.
 */
public class DeleteDocumentsDailyAction extends DailyActionOnDocument {
    
    public DeleteDocumentsDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
        super(xml);
    }
    
    /**
     * Deletes all the retrieved documents.
     */
    @Override
    protected boolean perform() throws Exception {
        Vector docIds = retrieveDocumentIds();
        // A null id list is logged as 0 and, like an empty one, ends the run as a success without
        // touching the database.
        System_Out_Display.addSaveMsg("DeleteDocumentsDailyAction: Number of documents to delete: " + (docIds != null ? docIds.size() : 0));
        if (docIds == null || docIds.isEmpty()) {
            return true;
        }
        
        LorratecSQL sql = DailyActionManager.getLorratecSQL();
        sql.deleteDoc(docIds, UserIdentification.getAdminUserIdentification());
        return true;
    }
    
}
