package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.net.Message;

/**
 * This class ask for checking if the documents with the specified ids
 * are present on the backup queue specified for this server. 
 */
public class CheckIfDocsPresentMessage extends Message {
  
  static final long serialVersionUID = 123456L;
  
  public CheckIfDocsPresentMessage(String ident, Vector docIds) {
    super(ident);
    put(docIds);
  } // end of CheckIfDocsPresentMessage

  public Vector getDocIds() {
    return (Vector)get(0);
  } // end of getDocIds   
  
}
