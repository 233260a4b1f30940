/*
 * Queues a label create, modify or delete operation for delivery to other servers. Only the
 * command word and the label id are persisted. On reload, readFromFile rebuilds the label: a
 * delete gets a bare default label carrying the id, and other commands look the id up in the
 * server's current label list, which yields null if the label is gone. Remote delivery maps the
 * command word onto a LabelManagementCommandType and calls modifyLabel through momo; local
 * delivery does nothing and succeeds.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.util.Vector;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.label.Label;
import lorratec.om.label.LabelManagementCommand;
import lorratec.om.label.ServerLabelManager;
import lorratec.profile.entityProfile;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

public class ModifyLabelReceiverVector extends AbstractReceiverVector
{
  /**
   * Décrit l'action de l'opérateur sur une étiquette
   * Il peut être :
   * <ul>
   * <li> create
   * <li> modify
   * <li> delete
   * </ul>
   */
  private String commandType;
  /**
   * Can be null after a reload; getName then shows "unknown", remote delivery sends nothing and
   * saving writes the id as "null".
   */
  private Label label;

  public static String serialType = "ModifyLabel";

  public ModifyLabelReceiverVector(String commandType, Label label, Vector destinations)
  {
    super(destinations);
    this.commandType = commandType;
    this.label = label;
    // Persists only after both fields are set, since the stream overload writes them.
    saveToDisk();
  }

  public ModifyLabelReceiverVector()
  {
  }

  @Override
  public dm getDm()
  {
    return null;
  }

  @Override
  public String getDmId()
  {
    return null;
  }

  @Override
  public String getName()
  {
    return commandType + "_Label_" + ((label != null) ? label.getDisplayName() : "unknown");
  }

  @Override
  public Patient getPatient()
  {
    return null;
  }

  @Override
  protected String getSerialType()
  {
    return ModifyLabelReceiverVector.serialType;
  }

  @Override
  public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws NoDBconnectionException, Exception {
    // Never done locally; the change already exists here, so true is returned and the job is treated as delivered.
    return true;
  }
  
  @Override
  public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws RemoteException, Exception {
    // With no label there is nothing to send, so the job counts as delivered instead of being
    // retried.
    if (label == null)
      return true;
    
    LabelManagementCommand.LabelManagementCommandType type;
    switch (commandType)
    {
      case "create":
        type = LabelManagementCommand.LabelManagementCommandType.LABEL_CREATE;
        break;
      case "modify":
        type = LabelManagementCommand.LabelManagementCommandType.LABEL_MODIFY;
        break;
      case "delete":
        type = LabelManagementCommand.LabelManagementCommandType.LABEL_DELETE;
        break;
      // Any unrecognised command word is sent as a create.
      default:
        type = LabelManagementCommand.LabelManagementCommandType.LABEL_CREATE;
    }
    Label labelModified = currentMomo.modifyLabel(type, label, false);
    // Delivery succeeds only when momo returns the modified label.
    return labelModified != null;
  }

  @Override
  protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception
  {
    commandType = refFile.readLine();
    String labelId = refFile.readLine();
    // For a delete the label may already be missing from the list, so a default label carrying
    // just the id is enough.
    if ("delete".equals(commandType))
    {
      // seul l'identifiant est utile pour une suppression
      label = Label.createDefaultPublicLabel();
      label.setId(labelId);
    }
    else
    {
      label = ServerLabelManager.getInstance().getLabelList().getLabelFromId(labelId);
    }
    if (label == null)
      System_Out_Display.addSaveMsg("ModifyLabelReceiverVector: label does not exist anymore:" + labelId);
  }

  @Override
  protected void saveToDisk(DataOutputStream refFile) throws Exception
  {
    refFile.writeBytes(commandType + FileUtilities.lineSeparator);
    // Two lines, command then id, in the order readFromFile reads them back.
    refFile.writeBytes(((label != null) ? label.getId() : "null") + FileUtilities.lineSeparator);
  }

  @Override
  protected void traceNotDelivered(String address)
  {
    System_Out_Display.addSaveError("Failed " + address + " : modify label " + label.getDisplayName());
  }

  @Override
  public float getReloadPriority()
  {
    // Delete reloads with priority 10, create with 1, and modify or any other word with 5.
    switch (commandType)
    {
      case "create":
        return 1.0F;
      case "delete":
        return 10.0F;
      default:
        return 5.0F;
    }
  }

}
