/*
 * Client-side request for the DocMMs of one exam, holding the exam index at position 0.
 */
package lorratec.service.interfaces;

import lorratec.entity.tmr.DMManager;
import lorratec.net.Message;

/**
 * A message used by the GUI Client.
 */
public class GetDocMMForOneExamMessage extends Message {

    private static final long serialVersionUID = 6809012066715301722L;

    public GetDocMMForOneExamMessage(String examIndex) {
        // The session identifier comes from the browser DMManager, so this constructor needs that
        // manager and its client session to already exist.
        super(DMManager.getBrowserDMManager().getMomo().getClientSession().getSessionIdentifier());
        put(examIndex);
    }

    public String getExamIndex() {
        return (String) get(0);
    }
}
