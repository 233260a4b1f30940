/*
 * Carries a link-elements request for one patient through the routing queue. The full constructor
 * stores the LinkElementsInfo and its destinations and persists them at once. The no-argument
 * constructor leaves info empty until readFromFile restores it from a queued file. Local delivery
 * hands the info to LorratecSQL.linkElements and returns its result. Remote delivery forwards it
 * through momo and counts as delivered unless that call throws.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.List;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

public class LinkElementsReceiverVector extends AbstractReceiverVector
{
  public static String serialType = "LinkElements";

  private LinkElementsInfo info;

  public LinkElementsReceiverVector(LinkElementsInfo info, List<String> destinationServers) {
    super(destinationServers);
    this.info = info;
    // Runs after info is assigned because the stream overload writes info; calling it earlier
    // would serialise a null field.
    saveToDisk();
  }

  public LinkElementsReceiverVector() {
  }

  @Override
  protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception
  {
    LinkElementsInfo newInfo = new LinkElementsInfo();
    newInfo.readObject(refFile);
    this.info = newInfo;
  }

  @Override
  protected void saveToDisk(DataOutputStream refFile) throws Exception {
    info.writeObject(refFile);
  }

  @Override
  protected String getSerialType() {
    return serialType;
  }

  @Override
  public String getName() {
    // Spaces in the patient name become underscores, e.g. "A B" gives "linkElements_A_B".
    return "linkElements_" + StringUtilities.replace(info.getPatientName(), " ", "_");
  }

  @Override
  public Patient getPatient() {
    // Rebuilds a Patient from only the stored name and id.
    return new Patient(info.getPatientName(), new PersonIdentifier(info.getPatientId()), null);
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
  public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws Exception {
    return lorratecSql.linkElements(info);
  }

  @Override
  public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws Exception  {
    currentMomo.linkElements(info,  null, false);
    // Success depends only on linkElements not throwing; its outcome is not inspected.
    return true;
  }

  @Override
  protected void traceNotDelivered(String address) {
    System_Out_Display.addSaveError("Failed " + address + " : " + info);
  }

}
