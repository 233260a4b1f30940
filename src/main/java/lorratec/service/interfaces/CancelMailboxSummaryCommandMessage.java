package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * This class is to ask Mailbox to stop sending MailboxSummaryCommandData.
 * The object contains the queryId and server information.
 */
public class CancelMailboxSummaryCommandMessage extends Message {
  
  static final long serialVersionUID = 123456L;
  
  public CancelMailboxSummaryCommandMessage(String ident, String queryId, String server) {
    super(ident);
    put(queryId);
    put(server);
  } // end of CancelMailboxSummaryCommandMessage

  public String getQueryId() {
    return (String)get(0);
  } // end of getQueryId   

  public String getServer() {
    return (String)get(1);
  } // end of getServer  
  
} // end of class CancelMailboxSummaryCommandMessage
