/*
 * Keeps an ordered list of SOP entries, each holding an instance UID, a class UID and an instance
 * number, built from a dicomHeader or from given values. Java serialization is routed through
 * writeToOOS and fillFromOIS, which frame the list and each entry between start and end TAG
 * objects from TMSerialiser. The list writes its entry count before the entries. Reading seeks to
 * the start tag, reads fields in the order they were written, then seeks to the end tag.
 */
package lorratec.om.image;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lorratec.db.TMSerialiser;

/**
 * 
 * Class to record SOP Class and Instance UID's of studies and instances.
 * 
 * 
 */
public class DicomUidList implements Serializable {

  static final long serialVersionUID = 123456L;
  
  public DicomUidList()
  {
  }
  
  /**
   * Kept in insertion order with no duplicate check, so getDicomSopUid returns the first entry
   * added with a given instance UID.
   */
  private List<DicomSopUid> uids = new ArrayList<DicomSopUid>();
  
  public void addDicomSopUid(dicomHeader header)
   {
     uids.add(new DicomSopUid(header));
   }
  
  public void addDicomSopUid(DicomSopUid uid)
  {
    uids.add(uid);
  }
  
  /**
   * Linear scan calling equals on the argument, so a null uid throws NullPointerException once the
   * list is non-empty; entries with a null instance UID never match, and null is returned when
   * nothing matches.
   */
  public DicomSopUid getDicomSopUid(String uid)
  {
    for( DicomSopUid uidToCompare : uids)
    {
      if ( uid.equals(uidToCompare.getSopInstanceUid()) )
    return uidToCompare;
    }
    return null;
  }
  
  public static class DicomSopUid implements Serializable
   {
     static final long serialVersionUID = 123456L;
     private String sopInstanceUid;
     private String sopClassUid;
     private int instanceNumber;
     
     public DicomSopUid()
     {
     }
     
     /**
      * Private, so outside code builds entries from a header only through
      * addDicomSopUid(dicomHeader); the casts require a String for each UID and an Integer for the
      * number.
      */
     private DicomSopUid(dicomHeader header)
     {
       // Tags (0008,0018) SOP Instance UID, (0008,0016) SOP Class UID, (0020,0013) Instance Number
       sopInstanceUid = (String)header.getTlvValue(524312);
       sopClassUid = (String)header.getTlvValue(524310);
       // The value is tested for null before the Integer cast because unboxing null would throw; a
       // missing number becomes 0.
       if ( header.getTlvValue(2097171) != null )
         instanceNumber = (Integer)header.getTlvValue(2097171);
       else
     instanceNumber = 0;
     }
     
     /**
      * @return the sopClassUid
      */
     public String getSopClassUid() {
       return sopClassUid;
     }

     /**
      * @return the sopInstanceUid
      */
     public String getSopInstanceUid() {
       return sopInstanceUid;
     }

     /**
      * @return the instanceNumber
      */
     public int getInstanceNumber() {
       return instanceNumber;
     }

     /**
      * The middle three objects must stay in the same order that fillFromOIS reads them, so both
      * methods change together.
      */
     public void writeToOOS(ObjectOutputStream oos,int streamingMethod) throws Exception {
       oos.writeObject(new TMSerialiser.TAG("sDicomSopUid"));
       oos.writeObject(getSopInstanceUid());
       oos.writeObject(getSopClassUid());
       oos.writeObject(instanceNumber);
       oos.writeObject(new TMSerialiser.TAG("eDicomSopUid"));
     }
     
     public void fillFromOIS(ObjectInputStream ois,String version,String headerPath,int streamingMethod) throws Exception 
     {
       
       try
          {
            Object obj=null;
            TMSerialiser.seek(ois,"sDicomSopUid");
            String tag = "eDicomSopUid";
          // If TMSerialiser throws EndTAGException, the catch below ends the read quietly, and
          // fields not yet read keep their earlier values.
          obj = TMSerialiser.getNextObject(ois,tag);            //LIRE SOPINSTANCEUID
          sopInstanceUid=(String)obj;
          obj = TMSerialiser.getNextObject(ois,tag);            //LIRE SOPCLASSUID
          sopClassUid=(String)obj;
          obj = TMSerialiser.getNextObject(ois,tag);            //LIRE INSTANCENUMBER
          // Unboxing into the int field throws NullPointerException on a null object, and that
          // exception is not caught below.
          instanceNumber=(Integer)obj;
            TMSerialiser.seek(ois,tag);
          }
        catch(EOFException eofE)
          {
            // Both running out of stream and meeting primitive data are reported as
            // ClassNotFoundException with the same message.
            throw new ClassNotFoundException("TAG [DicomSopUid] not found in input stream");
          }
        catch(OptionalDataException ode)
          {
            throw new ClassNotFoundException("TAG [DicomSopUid] not found in input stream");
          }
        catch(TMSerialiser.EndTAGException endTagException)
          {
          }
     }
    
     /**
      * Default field writing is bypassed, so the tagged format is the only form this entry takes
      * on a stream; -1 is passed as streamingMethod.
      */
     private void writeObject(java.io.ObjectOutputStream oos) throws Exception {
       writeToOOS(oos,-1);
     }
     private void readObject(java.io.ObjectInputStream ois) throws Exception {
       fillFromOIS(ois,"","",-1);
     }
   
     /////////////////////////////////////////////////////////////////////////////
     // Constructors
     /////////////////////////////////////////////////////////////////////////////
     public DicomSopUid(String instanceUid, String classUid, int instanceNum) {
       this.sopInstanceUid = instanceUid;
       this.sopClassUid = classUid;
       this.instanceNumber = instanceNum;
     }
  }

  /**
   * @return the uids
   */
  public List<DicomSopUid> getUids() {
    // Returns the field itself, so changes made through it affect lookups and later serialization.
    return uids;
  }
  
  public void writeToOOS(ObjectOutputStream oos,int streamingMethod) throws Exception {
    oos.writeObject(new TMSerialiser.TAG("sDicomUidList"));
    // The count is written as a short, so a list round-trips only up to 32767 entries; 40000 is
    // written as -25536, and the read loop then reads none.
    oos.writeObject((short)uids.size());
    for ( DicomUidList.DicomSopUid uid : uids) uid.writeToOOS(oos,streamingMethod);
    oos.writeObject(new TMSerialiser.TAG("eDicomUidList"));
  }
  
  public void fillFromOIS(ObjectInputStream ois,String version,String headerPath,int streamingMethod) throws Exception 
  {
    
    try
       {
     Object obj=null;
       TMSerialiser.seek(ois,"sDicomUidList");
       String tag = "eDicomUidList";
      obj = TMSerialiser.getNextObject(ois,tag);            //LIRE Nombre DE UIDs
      int nbUids=((Short)obj).intValue();
      // Needed because deserialization does not run the field initializer, so uids would otherwise
      // be null when read through readObject; it also discards any earlier entries.
      uids = new ArrayList<DicomSopUid>();
      for(int i=0;i<nbUids;i++)
      {
        DicomSopUid uid = new DicomSopUid();
        // Each entry seeks its own start tag and reads through its own end tag, leaving the stream
        // at the next entry.
        uid.fillFromOIS(ois,version,headerPath,streamingMethod);
        uids.add(uid);
      }
       TMSerialiser.seek(ois,tag);
       }
     catch(EOFException eofE)
       {
         throw new ClassNotFoundException("TAG [DicomUidList] not found in input stream");
       }
     catch(OptionalDataException ode)
       {
         throw new ClassNotFoundException("TAG [DicomUidList] not found in input stream");
       }
     catch(TMSerialiser.EndTAGException endTagException)
       {
       }
  }
  /**
   * Both hooks use the tagged format, passing -1 as streamingMethod and empty strings as version
   * and headerPath.
   */
  private void writeObject(java.io.ObjectOutputStream oos) throws Exception {
 writeToOOS(oos,-1);
  }
  private void readObject(java.io.ObjectInputStream ois) throws Exception {
    fillFromOIS(ois,"","",-1);
  }

}
