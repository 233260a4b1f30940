/*
 * Packs a thumbnail request as a flat list: the first document's container server at index 0, the
 * number of ids at index 1, then each document id in order; the getters read that layout back.
 */
package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.net.Message;

public class GetThumbnailMessage extends Message
{

  // fields ************************************************************
  static final long serialVersionUID = 123456L;

  // constructors **********************************************************
  /**
   * Constructor taking documents
   *
   * @param sessionIdentifier - identifier of the session
   * @param docs - vector of DocMM whose thumbnails are requested
   */
  public GetThumbnailMessage(String sessionIdentifier, Vector docs)
  {
    super(sessionIdentifier);
    setSecurityLevel(4);
    // With null or empty docs nothing is put, so getDocIds returns null.
    if (docs == null || docs.isEmpty())
      return;

    // Only the first document's server is sent; the other documents' servers are not recorded.
    DocMM d = (DocMM) docs.elementAt(0);
    //add first SERVER
    put(d.getContainerTms());

    Vector docIds = new Vector();
    for (int i = 0; i < docs.size(); i++)
      docIds.addElement(((DocMM) docs.elementAt(i)).getId());

    put(docIds.size());
    for (int i = 0; i < docIds.size(); i++)
      put(docIds.elementAt(i));
  }

  public Vector getDocIds()
  {
    if (size() > 1)
    {
      int size;
      Vector result = new Vector();
      // The count at index 1 gives how many ids follow; for example, [server, 3, idA, idB, idC]
      // reads elements 2 to 4.
      size = ((Integer) get(1)).intValue();
      for (int i = 0; i < size; i++)
        result.addElement(get(2 + i));
      return result;
    }
    return null;
  }

  public String getServer()
  {
    return (String) get(0);
  }
}
