/*
 * Builds a medium request whose ten parameters sit in one nested vector at message element 0, with
 * the TMP address at element 1. The overridden get and size look inside that inner vector, so the
 * parameter getters address positions 0 to 9, while getTmpAddress goes through super to reach the
 * outer element 1. The container hashtable travels flattened into alternating key and value
 * entries and is rebuilt on read.
 */
package lorratec.service.interfaces;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lorratec.db.Doctor;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.generic.AnonymousInfo;
import lorratec.net.Message;

/**
 * NewTMPMediumMessage
 *
 *   lorratec.net.Message
 *   lorratec.service.interfaces.NewTMPMediumMessage
 */

public class NewTMPMediumMessage extends Message
{
  static final long serialVersionUID = 123456L;

  public NewTMPMediumMessage(String sessionIdentifier, Vector<Vector<String>> elIdsForEachMedium, String layoutName,
      Doctor referingDoctor, String queueName, String mediaName,
      String language, int nbCopies,
      AnonymousInfo anonymousInfo, Hashtable<String, String> containerTMSs,
      String tmpAddress, MediaAuditInfo mediaAuditInfo)
  {
    super(sessionIdentifier);
    Vector param = new Vector();
    param.addElement(elIdsForEachMedium);
    param.addElement(layoutName);
    param.addElement(referingDoctor);
    param.addElement(queueName);
    param.addElement(mediaName);
    param.addElement(language);
    param.addElement(nbCopies);
    param.addElement(anonymousInfo);
    param.addElement(getVectorFromHashtable(containerTMSs));
    param.addElement(mediaAuditInfo);
    // Element 0 must be the parameter vector and element 1 the address; the get, size and
    // getTmpAddress overrides rely on this order.
    put(param);
    put(tmpAddress);
  }

  public Vector getParameters()
  {
    return (Vector) get(0);
  }

  /** overide this method to not mess the two layers of Vectors
   */
  @Override
  public Object get(int index) throws ArrayIndexOutOfBoundsException
  {
    // Every index is resolved inside the parameter vector at outer element 0; if that element is
    // not a Vector, null is returned instead.
    Object firstObject = super.get(0);
    if (firstObject instanceof Vector)
    {
      return ((Vector) firstObject).elementAt(index);
    }
    return null;
  }

  /** overide this method to not mess the two layers of Vectors
   */
  @Override
  public int size()
  {
    int toRet = 0;
    // Reports the inner vector's length, ten after construction, not the outer count of two, so
    // each getter's size guard checks that its parameter slot exists.
    Object firstObject = super.get(0);
    if (firstObject instanceof Vector)
    {
      return ((Vector) firstObject).size();
    }
    return toRet;
  }

  public Vector<Vector<String>> getElIdsForEachMedium()
  {
    if (size() > 0)
    { return (Vector<Vector<String>>) get(0); }
    return null;
  }

  public String getLayoutName()
  {
    if (size() > 1)
    {
      return (String) get(1);
    }
    return null;
  }

  public Doctor getReferring()
  {
    if (size() > 2)
    {
      return (Doctor) get(2);
    }
    return null;
  }

  public String getQueueName()
  {
    if (size() > 3)
    {
      return (String) get(3);
    }
    return null;
  }

  public String getMediaName()
  {
    if (size() > 4)
    {
      return (String) get(4);
    }
    return null;
  }

  public String getLanguage()
  {
    if (size() > 5)
    {
      return (String) get(5);
    }
    return null;
  }

  public int getNbCopies()
  {
    if (size() > 6)
    {
      return (Integer) get(6);
    }
    // -1 marks a missing copies slot, since an int cannot be null.
    return -1;
  }

  public AnonymousInfo getAnonymizationInfo()
  {
    if (size() > 7)
    {
      return (AnonymousInfo) get(7);
    }
    return null;
  }

  public Hashtable<String, String> getContainerTMSs()
  {
    if (size() > 8)
    {
      return getHashtableFromVector((Vector) get(8));
    }
    return null;
  }

  public MediaAuditInfo getMediaAuditInfo()
  {
    if (size() > 9)
    { return (MediaAuditInfo) get(9); }
    return null;
  }

  private Vector getVectorFromHashtable(Hashtable<String, String> tmses)
  {
    Vector result = new Vector();

    //Si la hashtable est null
    if (tmses == null)
    {
      // A null table is encoded as a one-element vector holding null, which getHashtableFromVector
      // maps back to null.
      result.addElement(null);
      return result;
    }

    //If not null
    Enumeration<String> enu = tmses.keys();
    // Example: {a=x, b=y} becomes [a, x, b, y], in the table's key enumeration order; an empty
    // table gives an empty vector.
    while (enu.hasMoreElements())
    {
      String core = enu.nextElement();
      result.addElement(core);
      result.addElement(tmses.get(core));
    }

    return result;
  }

  private Hashtable<String, String> getHashtableFromVector(Vector v)
  {
    // a single null element stands for a null hashtable
    if (v == null || (v.size() == 1 && v.elementAt(0) == null))
    {
      return null;
    }
    Hashtable<String, String> result = new Hashtable<String, String>();
    // Steps by two, pairing each key with the entry after it: [a, x, b, y] gives a to x and b to
    // y; an empty vector yields an empty table, not null.
    for (int i = 0; i < v.size(); i += 2)
    {
      String key = (String) v.elementAt(i);
      String value = (String) v.elementAt(i + 1);
      result.put(key, value);
    }
    return result;
  }

  //Get direct la deuxième position
  public String getTmpAddress()
  {
    // Uses super.size and super.get because the overrides only see inside the parameter vector,
    // while the address is outer element 1.
    if (super.size() > 1)
    {
      return (String) super.get(1);
    }
    return null;
  }
}
