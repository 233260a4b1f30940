/*
 * Carries one print job from a MediumInCreationInfo through the routing queue and stores it as a
 * line-based file. Locally, only an application whose globalName property is tmp acts on it: it
 * rebuilds a MediaInCreationInfo and passes it to TMPCManager.newMedia. Remotely, the same fields
 * are packed into a NewTMPMediumMessage addressed to the first destination and executed on the
 * momo interface. readFromFile and saveToDisk must keep the same line order.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.db.Doctor;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmp.MediumInCreationInfo;
import lorratec.entity.tmp.TMPCManager;
import lorratec.entity.tms.RemoteServer;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.service.interfaces.NewTMPMediumMessage;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

/**
 * This object manages the transmission of a print job
 */

public class PrintMediaReceiverVector extends AbstractReceiverVector {
  public static String serialType = "printmedia";

  /**
   * Element ids of a single medium, stored as strings and written comma-joined on disk.
   */
  Vector elIds = null;
  String layoutName = null;
  Doctor refPhys = null;
  String queueName = null;
  String mediaName = null;
  String language = null;
  int nbCopies = 0;
  // Anonymization info for printing purpose
  AnonymousInfo anonymizationInfo = null;
  // Container TMSs info for printing purpose
  Hashtable<String, String> containerTMSs = null;

  private MediaAuditInfo auditInfo;

  public PrintMediaReceiverVector(Vector recipients, String defaultAddress, MediumInCreationInfo mediumInCreation) {
    // This superclass constructor takes the default address first, then the recipients.
    super(defaultAddress, recipients);
    this.elIds = mediumInCreation.getElIdsForThisMedium();
    this.layoutName = mediumInCreation.getLayoutName();
    this.refPhys = mediumInCreation.getReferring();
    this.queueName = mediumInCreation.getQueueName();
    this.mediaName = mediumInCreation.getMediaName();
    this.language = mediumInCreation.getLanguage();
    this.nbCopies = mediumInCreation.getNbCopies();
    this.anonymizationInfo = mediumInCreation.getAnonymizationInfo();
    this.containerTMSs = mediumInCreation.getContainerTms();
    this.auditInfo = mediumInCreation.getAuditInfo();
    // Persisted only after every field is copied, since the stream overload writes them all.
    saveToDisk();
  }

  protected PrintMediaReceiverVector() {
    // The reload constructor sets the working directory; readFromFile fills the fields.
    setDirectory();
  }

  @Override
  public String getName() {
    String firstElID = null;
    if (elIds != null && !elIds.isEmpty()) {
      // For mediaName "M1" and ids ["12","34"] this gives "printmedia_M1_12"; with no ids it gives
      // "printmedia_M1".
      firstElID = "_" + (String) elIds.elementAt(0);
    }
    else {
      firstElID = "";
    }
    return "printmedia_" + mediaName + firstElID;
  }

  @Override
  public Patient getPatient() {
    // The job is listed under its media name in place of a patient name.
    return new Patient(mediaName, null);
  }

  @Override
  public dm getDm() {
    return null;
  }

  @Override
  public String getDmId() {
    return null;
  }

  @Override
  protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
    // Reads in saveToDisk's order: ids, layout, referring name, queue, media name, language,
    // copies, anonymisation line, TMS count and pairs, then the audit line.
    StringTokenizer st = new StringTokenizer(refFile.readLine(), ",");
    elIds = new Vector();
    while (st.hasMoreElements()) {
      elIds.addElement(st.nextElement());
    }
    layoutName = refFile.readLine();
    // Only the referring physician's name is restored; the other Doctor fields are null.
    refPhys = new Doctor(refFile.readLine(), null, null);
    queueName = refFile.readLine();
    mediaName = refFile.readLine();
    language = refFile.readLine();
    nbCopies = Integer.valueOf(refFile.readLine()).intValue();
    try {
      // If this line cannot be parsed, the error is logged and loading continues with
      // anonymizationInfo left null.
      anonymizationInfo = AnonymousInfo.readFromDumpedLine(refFile.readLine());
    }
    catch (Throwable t) {
      // This is probably a writer version <= 3.90
      System_Out_Display.addSaveError(t, "Reading anonymousInfo: Probably the writer version of this PrintMediaReceiverVector <= 3.90");
    }
    try {
      // A count line is followed by that many "key<TAB>value" lines. StringTokenizer's default
      // delimiters include tab, so each line splits into two tokens. A line without exactly two
      // tokens is consumed but dropped, and a count of 0 leaves the map null.
      int nbItems = Integer.valueOf(refFile.readLine()).intValue();
      if (nbItems > 0) {
        containerTMSs = new Hashtable<String, String>();
        for (int i = 0; i < nbItems; i++) {
          String line = refFile.readLine();
          st  = new StringTokenizer(line);
          if (st.countTokens() == 2) {
            containerTMSs.put(st.nextToken(), st.nextToken());            
          }
        }
      }
    } catch (Throwable t) {
      // This is probably a writer version <= 3.90
      System_Out_Display.addSaveError(t, "Reading AuditInfp: Probably the writer version of this PrintMediaReceiverVector <= 3.90");
    }
    // Still read even if the TMS block failed, so the audit line is recovered whenever it is
    // present.
    auditInfo = MediaAuditInfo.deserialize(refFile.readLine());
  }

  @Override
  public void saveToDisk(DataOutputStream refFile) throws Exception {
    String ids = "";
    // Ids "12" and "34" give the line "12,34"; an empty list writes an empty line.
    for (int i = 0; i < elIds.size(); i++) {
      if (i > 0) {
        ids += "," + (String) elIds.elementAt(i);
      }
      else {
        ids += (String) elIds.elementAt(i);
      }
    }
    refFile.writeBytes(ids + "\n");
    // Null strings are written as empty lines, so they reload as empty strings, not null.
    refFile.writeBytes(((layoutName != null) ? layoutName : "") + "\n");
    // writeBytes keeps only the low byte of each char, so the physician name is encoded with
    // getBytes and the platform default charset instead.
    refFile.write((((refPhys != null) ? ((refPhys.getName() != null) ? refPhys.getName() : "") : "") + "\n").getBytes());
    refFile.writeBytes(((queueName != null) ? queueName : "") + "\n");
    refFile.writeBytes(((mediaName != null) ? mediaName : "") + "\n");
    refFile.writeBytes(((language != null) ? language : "") + "\n");
    refFile.writeBytes(nbCopies + "\n");
    refFile.write(AnonymousInfo.writeToDumpedLine(anonymizationInfo).getBytes());
    // A null map is written as count 0, which readFromFile turns back into null.
    if (containerTMSs != null) {
      refFile.writeBytes(containerTMSs.size() + "\n");
      Enumeration<String> keys = containerTMSs.keys();
      String key = null;
      while (keys.hasMoreElements()) {
        key = keys.nextElement();
        refFile.writeBytes(key + "\t" + containerTMSs.get(key) + "\n");
      }
    } else {
      refFile.writeBytes("0\n");
    }
    refFile.writeBytes(MediaAuditInfo.serialize(auditInfo) + "\n"); 
  }

  @Override
  protected String getSerialType() {
    return serialType;
  }

  @Override
  public boolean performLocally(LorratecSQL lorratecSQL, receiverArray rcvArray) throws Exception {
    log("routingDm.executeReceiverVector: own server");

    // Outside a TMP, the job is reported delivered with an error logged, so it is dropped instead
    // of retried.
    if (!"tmp".equals(thisLorratecApplication.getMandatoryProperty("globalName"))) {
      System_Out_Display.addSaveError("PrintMediaReceiverVector.performLocally has no sense if not on a TMP.");
      return true;
    }

    TMPCManager tmpcm = TMPCManager.getInstance();
    if (tmpcm == null) {
      System_Out_Display.addSaveError("PrintMediaReceiverVector.performLocally: impossible to get the TMPCManager");
      // Returning false keeps the job queued until the TMPCManager is available.
      return false;
    }

    Vector elIdss = new Vector();
    // elIds becomes the single entry of a per-medium list, so exactly one medium is requested.
    elIdss.addElement(elIds);
    MediaInCreationInfo mediaInCreation = new MediaInCreationInfo(auditInfo);
    mediaInCreation.setElIdsForEachMedium(elIdss);
    mediaInCreation.setLayoutName(layoutName);
    mediaInCreation.setReferring(refPhys);
    mediaInCreation.setQueueName(queueName);
    mediaInCreation.setMediaName(mediaName);
    mediaInCreation.setLanguage(language);
    mediaInCreation.setNbCopies(nbCopies);
    mediaInCreation.setAnonymizationInfo(anonymizationInfo);
    mediaInCreation.setContainerTmsForElements(containerTMSs);
    // The returned media are only logged; success does not depend on their content.
    Vector mediaIs = tmpcm.newMedia(mediaInCreation);
    log("routingDm: PrintMediaReceiverVector.performLocally: media " + mediaIs + " successfully queued");
    return true;
  }
  
  @Override
  public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws RemoteException, Exception {
    try {
      Vector v = new Vector();
      v.addElement(elIds);
      NewTMPMediumMessage msg = new NewTMPMediumMessage(currentMomo.getClientSession().getSessionIdentifier(), v, layoutName, refPhys, queueName, mediaName, language, Integer
          .valueOf(nbCopies), anonymizationInfo, containerTMSs, rcvArray.getDestination().get(0), auditInfo);
      currentMomo.getInterface().execute(msg);
    }
    catch (Throwable ce) {
      System_Out_Display.addSaveError(ce, "PrintMediaReceiverVector.performRemotely");
      throw new RemoteException(ce.toString());
    }
    return true;
  }

  @Override
  protected void traceNotDelivered(String address) {
  }
  
  @Override
  public String toString() {
    return "PrintMedia [" + mediaName + "] with [" + elIds + "]";
  }
  
}
