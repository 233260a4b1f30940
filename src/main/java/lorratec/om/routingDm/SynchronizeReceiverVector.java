package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.Storage;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.PingSimulator;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.receiverArray;

/**
 * The routingDocuments are disk structures which can be saved to disk. A routingDm is a basic dm<br>
 * with a status indicating if each message has been already successfuly delivered<br>
 */
public class SynchronizeReceiverVector extends AbstractReceiverVector {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  public static String serialType = "synchronize";

  /** the reference of dm to send */
  private dm ref = null;

  /**
   * The URL of the component of the dm, before being forwarded. When it must be erased, the mm
   * elements will be deleted.
   */
  private String[] originalUrls = null;

  /** if set to true, the originalUrls must be deleted when all the parties are delivered */
  private boolean deleteWhenFinished;

  /**
   * @param destinationServers the destinations to which to deliver the document
   * @param deleteWhenFinished if set to true, the component documents will be erased from the HD
   *        once it has been forwarded succesfully: if several authors are concerned, wait for all
   *        to have received the dm before deleting
   */
  public SynchronizeReceiverVector(dm doc, List destinationServers, boolean deleteWhenFinished) {
    super(destinationServers);
    this.ref = doc;
    this.deleteWhenFinished = deleteWhenFinished;
    // The urls are captured before saving so that deleteOriginalUrls can still find the files
    // after headers are cleared; the vector is persisted at once so a restart can reload it.
    recordOriginalUrls();
    saveToDisk();
  }

  /** For serialization */
  protected SynchronizeReceiverVector() {
    // Only sets the directory; ref, originalUrls and deleteWhenFinished are filled later by
    // readFromFile.
    setDirectory();
  }

  /** Delete the original version of the part to be forwarded from the hard disk */
  synchronized void deleteOriginalUrls() {
    try {
      if (deleteWhenFinished && originalUrls != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("receiverVector.deleteDm :" + getName());
        }
        for (String url : originalUrls) {
          if (url != null) {
            File f = new File(url);
            if (f != null && f.exists()) {
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("receiverVector.deleting :" + f.getAbsolutePath());
              }

              if (!f.delete()) {
                System_Out_Display
                    .addSaveError("WARNING: routingDM.executeReceiverVector : impossible to delete ["
                        + url + "]");
              }
            }
          }
        }
        // Cleared and resaved before the headers are reset, so a reload after this point will not
        // try to delete the files again.
        deleteWhenFinished = false;
        if (getFile() != null) {
          saveToDisk();
        }
        originalUrls = null;
        // Header urls are nulled because the files they pointed to have just been deleted.
        for (int i = 0; i < ref.getNumberElements(); i++) {
          basicElHeader header = ref.getElementsVector().elementAt(i);
          header.setUrl(null);
        }
      }
    } catch (Throwable e) {
      System_Out_Display.addSaveError(e,
          "routingDM : error when suppressing temporary version ");
    }
  }

  /** Returns "synchro_" followed by the dm id and the patient name, if any */
  @Override
  public String getName() {
    Patient patient = ref.getUniquePatient();
    return "synchro_" + ref.getId() + (patient == null ? "" : " " + patient.getName());
  }

  @Override
  public Patient getPatient() {
    return ref.getUniquePatient();
  }

  /** If yes, all authors must receive the document before suppressing it */
  public void setDeleteWhenFinished(boolean deleteWhenFinished) {
    this.deleteWhenFinished = deleteWhenFinished;
  }

  /** Save the original URL, so that the documents can be deleted if necessary */
  private void recordOriginalUrls() {
    originalUrls = new String[ref.getNumberElements()];
    for (int i = 0; i < ref.getNumberElements(); i++) {
      originalUrls[i] = ref.getElementsVector().elementAt(i).getUrl();
    }
  }

  @Override
  public dm getDm() {
    return ref;
  }

  @Override
  public String getDmId() {
    return (ref != null) ? ref.getId() : null;
  }

  @Override
  public boolean delete() {
    boolean result = super.delete();
    // ref is finished before deleteOriginalUrls, which still reads ref's elements afterwards.
    ref.finish();
    deleteOriginalUrls();
    return result;
  }

  @Override
  protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
    // Reads lines in the order written by saveToDisk: dm id first, then the deleteWhenFinished
    // flag.
    String id = refFile.readLine();

    // load the dm
    ref = new dm();
    boolean dmLoaded = ref.loadFromDisk(id);

    // try to load from database
    LorratecSQL sql = null;
    // The disk copy is tried first; the database is only a fallback when the disk load fails.
    if (!dmLoaded && (DBmaintenance.getInstance() != null)) {
      sql = DBmaintenance.getInstance().getLorratecSQL();
      if (sql != null) {
        DocMM doc =
            sql.getDocHeaders(id, UserIdentification.getAdminUserIdentification(), true, true);
        if (doc != null) {
          ref = new dm(doc);
          dmLoaded = true;
        }
      }
    }

    if (!dmLoaded) {
      throw new Exception(
          "routingDm.receiverVector.readFromFile: impossible to load dm :" + id);
    }

    // Original urls are rebuilt from the loaded dm rather than stored in the file, so they reflect
    // its current element urls.
    recordOriginalUrls();
    deleteWhenFinished = Boolean.valueOf(refFile.readLine()).booleanValue();
  }

  @Override
  public void saveToDisk(DataOutputStream refFile) throws Exception {
    // Two lines only, read back in the same order by readFromFile.
    refFile.writeBytes(ref.getId() + "\n");
    refFile.writeBytes(deleteWhenFinished + "\n");
  }

  @Override
  protected String getSerialType() {
    return serialType;
  }

  @Override
  public boolean performLocally(LorratecSQL lorratecSQL, receiverArray rcvArray)
      throws Exception {
    String address = rcvArray.getIp();
    dm currentDM = new dm(getDm());
    log("routingDM.executeReceiverVector: rcvVect.size() = " + this.size());
    boolean result = false;

    // currentDM is a copy; only it gets the recipients, and it is finished at the end, leaving ref
    // untouched.
    currentDM.recipientsStillToDeliver = rcvArray.getDestination();

    try {
      result = synchronizeDocument(lorratecSQL);
    } catch (Throwable e) {
      System_Out_Display.addSaveError(e, "routingDM.executeReceiverVector");
    }
    log("routingDm.executeReceiverVector: result " + result + " for document " + currentDM);
    // The code, for example "synchronize-<id>-<address>", identifies this document and destination
    // so an earlier error state can be cleared on success.
    String emergencyCode = SynchronizeReceiverVector.serialType
        + ((ref != null && ref.getId() != null) ? "-" + ref.getId() : "") + "-" + address;
    if (result) {
      // only delete if all send successfully
      deleteOriginalUrls();

      // The receiverarray may have been originally not empty, which would set the
      // in handling error status, which must now be removed(if not empty)
      handleIfWasPreviouslyInError(emergencyCode);
    } else {
      traceNotDelivered(address);
      treatHandlingError(emergencyCode,
          "routingDM.LocalDestinationManager.treatReceiverVector: failed to store the document :"
              + ref + " for address " + address);
    }
    currentDM.finish();

    return result;
  }

  /**
   * Synchronizes the referenced dm with the local database
   */
  boolean synchronizeDocument(LorratecSQL lorratecSQL)
      throws NoDBconnectionException, LorratecDBException {
    log("Synchronize locally dm " + ref);
    return synchronizeDocument(lorratecSQL, ref);
  }

  /**
   * Update the header of the document assuming that add info, content and patient info are already
   * OK.
   */
  public static boolean synchronizeDocument(LorratecSQL lorratecSQL, dm referenceDm)
      throws NoDBconnectionException, LorratecDBException {
    DocMM existingDoc = null;
    if (lorratecSQL != null) {
      existingDoc = lorratecSQL.getDocHeaders(referenceDm.getId(),
          UserIdentification.getAdminUserIdentification(), false, true);
    }

    if (existingDoc == null) {
      Patient patient = referenceDm.getUniquePatient();
      System_Out_Display.addSaveError("RoutingDm.LocalSynchronistation: document does not exist locally. "
          + referenceDm.getId() + (patient == null ? "" : " - " + patient.getName()));
      // A document missing locally counts as success, so it is not retried forever.
      return true;
    }

    // Forward the document before synchronizing its elements
    lorratecSQL.forward(referenceDm, false);

    for (int i = 0; i < referenceDm.getElementsVector().size(); i++) {
      basicElHeader newBel = referenceDm.getElementsVector().elementAt(i);
      basicElHeader existingBel = existingDoc.getElement(newBel.getId());
      if (existingBel == null) {
        Patient patient = referenceDm.getUniquePatient();
        System_Out_Display.addSaveError("RoutingDm.LocalSynchronistation: element does not exist locally in the document. "
            + newBel.getId() + (patient == null ? "" : " - " + patient.getName()));
        // A missing element also returns true and stops the loop; later elements and the last
        // modification date are not synchronized.
        return true;
      }

      // Backup path, report status and generic status are updated element by element in the
      // database.
      synchronizeHeader(lorratecSQL, newBel, existingBel);
    }
    synchronizeLastModifDate(lorratecSQL, referenceDm, existingDoc);
    return true;
  }

  /**
   * The status and pathology of a mmelement is updated from the received doc to the local doc (if
   * more recent or if the local doc isn't set). Nothing is modified on the received doc.
   */
  private static void synchronizeHeader(LorratecSQL lorratecSQL, basicElHeader newBel,
      basicElHeader existingBel) throws NoDBconnectionException, LorratecDBException {
    if ((newBel.getBackupURL() != null) && (existingBel.getBackupURL() == null)) {
      Storage.updateBackupPathInDB(lorratecSQL, newBel.getId(), newBel.getBackupURL(), true);
    }
    synchronizeReportStatus(lorratecSQL, newBel, existingBel, true);
    synchronizeGenericStatus(lorratecSQL, newBel, existingBel);
  }

  /**
   * Priority is given to final status reporting. Only taken into account if existingBel.getReportDate() is more
   * than 90 minutes older than newBel.getReportDate() if getReportStatus is not equal to the database version
   * @return false if not updated
   */
  public static boolean synchronizeReportStatus(LorratecSQL lorratecSQL, basicElHeader newBel, basicElHeader existingBel,
      boolean updateDB) throws NoDBconnectionException, LorratecDBException {
    // If existingBel is null and newBel is not, the first clause is true and short-circuits; a
    // null newBel with non-null existingBel would throw at getReportStatus.
    boolean reportChanged = (((existingBel == null) && (newBel != null))
                          || (newBel.getReportStatus() != existingBel.getReportStatus())  // The report status changed
                          || (!StringUtils.equalsIgnoreCase(newBel.getReportComment(), existingBel.getReportComment()))      //the report comment changed
                          || ((existingBel.getReportDoctor() == null) && (newBel.getReportDoctor() != null))  // The report doctor was filled
                          || ((existingBel.getReportDoctor() != null)
                            && !existingBel.getReportDoctor().equals(newBel.getReportDoctor()))   // The report doctor is not the same (not clear when it does happen)
                          || ((existingBel.getReportDate() != null)               // The report date is not the same
                            && !util_2.getStringFromCalendar(existingBel.getReportDate(), 1)
                            .equals(util_2.getStringFromCalendar(newBel.getReportDate(), 1))));

    if (!reportChanged) {
      return false;
    }

    // report level changed.
    // The status is updated only if more than 90 minutes more
    // recent.
    boolean mustBeUpdated = ((newBel.getReportDate() != null) && (existingBel.getReportDate() == null))
        || ((newBel.getReportDate() != null) && (existingBel.getReportDate() != null)
            && (newBel.getReportDate().getTime().getTime() >= existingBel.getReportDate().getTime().getTime() + 5400000))

        //To handle situation where reportDates are Null including : status greater
        || (newBel.getReportStatus() > existingBel.getReportStatus());

    if (!mustBeUpdated) {
      return false;
    }

    if (updateDB) {
      Vector<Integer> v = new Vector();
      v.addElement(existingBel.getI());
      lorratecSQL.updateReportStatus(v, newBel.getReportStatus(), newBel.getReportDoctor(), newBel.getReportComment(),
          newBel.getPathology(), newBel.getReportDate());
    }
    return true;
  }

  private static void synchronizeGenericStatus(LorratecSQL lorratecSQL, basicElHeader newBel,
      basicElHeader existingBel) throws NoDBconnectionException, LorratecDBException {
    // The merged status from updateStatus is always written, even when unchanged.
    String status = basicElHeader.updateStatus(newBel.getStatus(), existingBel.getStatus());
    Vector v = new Vector();
    v.addElement(existingBel.getI());
    lorratecSQL.updateMMelStatus(v, status);
    System_Out_Display.addSaveMsg("SynchronizeReceiverVector.synchronizeGenericStatus: element ["
        + newBel.getId() + "] has new status [" + status + "]");
  }

  // Stores the lastModifDate of newDoc in the database when it is more recent than the one of
  // existingDoc.
  private static void synchronizeLastModifDate(LorratecSQL lorratecSQL, DocMM newDoc,
      DocMM existingDoc) throws NoDBconnectionException, LorratecDBException {
    Calendar date1 = newDoc.getLastModifDate();
    Calendar date2 = existingDoc.getLastModifDate();
    // Throws if newDoc has no last modification date; a null existingDoc date also fails inside
    // after.
    if (date1.after(date2)) {
      date2 = date1;
      newDoc.setLastModifDate(date2);
      lorratecSQL.updateLastModifDate(newDoc);
    }
  }

  @Override
  public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer,
      receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws Exception {
    String address = rcvArray.getIp();
    dm docCopy = new dm(getDm());
    ForwardReceiverVector.transformDocForRemoteServer(docCopy, remoteServer);
    docCopy.recipientsStillToDeliver = rcvArray.getDestination();
    try {

      log("rountingDm.executeReceiverVector: sync " + docCopy.getId() + "to other " + address
          + ")");

      if (thisLorratecApplication.getBooleanProperty("testingConnection", false)) {
        try {
          PingSimulator.ping(destProfile.getIp());
        } catch (Throwable e) {
          System_Out_Display.addSaveError(
              "routingDM.executeReceiverVector: error in ping command " + e.toString());
        }
        // timeAfterPing is in seconds; a missing or non-numeric property throws out of this
        // method.
        int pause = Integer.valueOf(thisLorratecApplication.getProperties("timeAfterPing"))
            .intValue();

        try {
          Thread.sleep(1000 * pause);
        } catch (InterruptedException e) {
          // An interrupt abandons this attempt and reports non-delivery.
          return false;
        }
      }

      try {
        boolean result = false;
        if (currentMomo != null) {
          result = currentMomo.synchronizeHeader(docCopy);
        }
        return result;
      } catch (momo.momoCodedVersionNotFound e) {
        System_Out_Display
            .addSaveMsg("RoutingDm.forwardDocument: document has been deleted since it was forwarded "
                + docCopy.getId());

        // Rethrown so the caller can stop retrying a document that no longer exists.
        throw e;
      } catch (momo.momoNetworkException e) {
        //
        // Nothing is passed : this is not an error
        //
      } catch (momo.momoNonRetryableException e) {
        throw e;
      }
      return false;
    } finally {
      // The copy is always finished, whatever the outcome.
      docCopy.finish();
    }
  }

  @Override
  protected void traceNotDelivered(String address) {
    System_Out_Display
    .addSaveError("Failed to synchronize document to " + address + " : " + this);
  }

  @Override
  public String toString() {
    return "Synchronize of " + ref.getName() + "," + ref.getId();
  }
}
