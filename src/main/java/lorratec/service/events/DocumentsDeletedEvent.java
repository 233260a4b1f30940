package lorratec.service.events;

import java.util.List;

import lorratec.db.DocMM;
import lorratec.db.LorratecSQL;
import lorratec.util.event.Event;

/**
 * Event raised after documents are deleted; carries the deleted documents and the LorratecSQL
 * passed to the base Event.
 */
public class DocumentsDeletedEvent extends Event<LorratecSQL>
{
	
	private final List<DocMM> documents;

    public DocumentsDeletedEvent(List<DocMM> documents, LorratecSQL lorratecSQL) {
        super(lorratecSQL);
        this.documents = documents;
    }

    public List<DocMM> getDocuments() {
        return documents;
    }
}
