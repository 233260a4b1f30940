/*
 * Event sent from a BorneGUI that carries a list of document IDs; the list is stored and returned
 * as the same reference, without copying.
 */
package lorratec.entity.tmr;

import java.util.List;

import lorratec.util.event.Event;

public class MailBoxSummaryEvent extends Event<BorneGUI> {

    private List<String> docIDs;

    public MailBoxSummaryEvent(BorneGUI source, List<String> ids) {
        super(source);
        this.docIDs = ids;
    }

    public List<String> getDocIds(){
        return docIDs;
    }

}
