/*
 * Makes a worklist entry serializable together with its person identifiers. The base fields are
 * written first, then the identifiers between a start tag and an end tag, and reading mirrors that
 * same order.
 */
package lorratec.worklist;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.db.identifier.PersonIdentifiers;

/**
 * wrapper class to serialize a WkObject together with its person identifiers
 */
public class WkObjectSerialize extends WkObject
{
  private static final String SERIAL_NAME="WkObject";
  private static final long serialVersionUID = 1840370821145405598L;
  
  public WkObjectSerialize(WkObject wkObject)
  {
    super(wkObject);
  }

  private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
  {
    writeObjectSerialization(oos);
    oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_NAME));
    getPersonIdentifiers().writeToOOS(oos);
    oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_NAME));
  }
       
  /**
   * Must stay in step with writeObject: base fields, seek the start tag, identifiers up to the end
   * tag, then past the end tag.
   */
  private void readObject(ObjectInputStream ois) throws Exception
  {
    readObjectSerialization(ois);
    TMSerialiser.seek(ois, "s" + SERIAL_NAME);
    PersonIdentifiers personIdentifiers = new PersonIdentifiers();
    personIdentifiers.fillFromOIS(ois, "e" + SERIAL_NAME);
    setPersonIdentifiers(personIdentifiers);
    TMSerialiser.seek(ois, "e" + SERIAL_NAME);
  }
}
