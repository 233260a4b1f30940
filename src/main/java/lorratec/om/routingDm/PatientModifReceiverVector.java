/*
 * Queues a patient modification for delivery to local and remote servers, with PatientModifObject
 * doing its own serialisation. getName joins the object's routing file name with its event date
 * and time. Locally, treatLocalDB decides the outcome: 1 keeps the job queued for retry. 0 means
 * applied, after which the worklist database and the access table may also be updated. 2 skips
 * those steps, and for 0 and 2 the object is deleted and the job reported done. Remotely, the
 * object is marked as not the originator and sent through momo.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecWkDbSql;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.net.WorklistDbServer;
import lorratec.om.dm;
import lorratec.patientModifications.PatientModifObject;
import lorratec.profile.entityProfile;
import lorratec.util.receiverArray;

public class PatientModifReceiverVector extends AbstractReceiverVector
{
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  public static String serialType = "patientModification";
  private PatientModifObject patientModif = null;

  protected PatientModifReceiverVector() {
    // The reload constructor sets the working directory before readFromFile fills patientModif.
    setDirectory();
  }

  public PatientModifReceiverVector(PatientModifObject object, List destinationServers)
  {
    super(destinationServers);
    patientModif = object;
    // Saved after patientModif is set because the stream overload delegates to it.
    saveToDisk();
  }

  @Override
  protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception
  {
    patientModif = new PatientModifObject();
    patientModif.readFromFile(refFile);
  }

  @Override
  protected String getSerialType()
  {
    return serialType;
  }

  @Override
  protected void saveToDisk(DataOutputStream refFile) throws Exception
  {
    patientModif.saveToDisk(refFile);
  }

  @Override
  public String getName()
  {
    // Date and time strings come from the same event calendar, so two modifications of one kind
    // differ by event time.
    return patientModif.getFileNameForRoutingDM() + util_2.getDicomStringFromDateCalendar(patientModif.getEventDateTime(), 0) + util_2.getDicomStringFromTimeCalendar(patientModif.getEventDateTime(), 0);
  }

  @Override
  public Patient getPatient()
  {
    return null;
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
  public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws Exception {
    LOGGER.info("PatientModifReceiverVector.performLocally");
    int resultTreat = patientModif.treatLocalDB(lorratecSql);
    switch (resultTreat)
    {
      case 1:
            // Returning false leaves the vector queued so the modification is retried.
            return false;
      case 0:
        {
          WorklistDbServer worklistDbServer = WorklistDbServer.getInstance();
          // The worklist is touched only when its server exists and the modification type is 1 or
          // 2.
          if (worklistDbServer != null && (patientModif.getType() == 1 || patientModif.getType() == 2))
          {
            LOGGER.debug("Start modification of worklist database");

            LorratecWkDbSql lorratecWkDbSql = worklistDbServer.gettSql();

            int wkResultTreat = patientModif.treatLocalWklDB(lorratecWkDbSql);
            // A worklist failure is only logged; the main result is still success.
            if (wkResultTreat == 1)
              LOGGER.error("Error while updating the worklist db with : {}", patientModif);
          }
          
          // Manual modifications get no access-table entry; a failure while writing it is logged
          // and does not change the result.
          if (patientModif.getSource() != PatientModifObject.Source.MANUAL && lorratecSql != null) {
            // Ajout dans la table d'acces
            try
            {
              lorratecSql.updateAccessTable(-1, null, false, null, "PATIENT_MODIF", patientModif.toString());
            }
            catch (Throwable e)
            {
              LOGGER.error("Failed to update AccessTable: pmo = [" + patientModif + "]", e);
            }
          }
        }
        break;
      case 2:
        {
          // Deletes and returns before the worklist and access-table steps. Any result other than
          // 0, 1 or 2 falls through to the same delete and true below.
          patientModif.delete();
          return true;
        }
    }
    patientModif.delete();
    return true;
  }

  @Override
  public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws Exception {
    
    LOGGER.info("PatientModifReceiverVector.performRemotely");
    try
    {
      boolean result = false;
      // Without a momo connection the result stays false, so delivery is retried.
      if (currentMomo != null)
      {
        patientModif.setEventOriginator(false);
        result = currentMomo.sendPatientModifObject(patientModif);
      }
      return result;
    }
    catch (momo.momoNetworkException e)
    {
      // A network error returns false so the job is retried, while a non-retryable error is
      // rethrown to the caller.
      return false;
    }
    catch (momo.momoNonRetryableException e)
    {
      throw e;
    }
  }

  @Override
  protected void traceNotDelivered(String address)
  {
    LOGGER.error("TraceNotDelivered for {}", patientModif);
  }

}
