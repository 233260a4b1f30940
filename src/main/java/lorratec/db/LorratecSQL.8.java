package lorratec.db;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmaa.ElementsLinker;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomUidList;
import lorratec.om.pathology.PathologyInformation;
import lorratec.om.routingDm.LinkElementsInfo;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

public class LorratecSQL extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface
{

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();


    public void updateReportStatusOfNewDocument(DocMM doc, Vector<Integer> createdElIs) throws NoDBconnectionException, LorratecDBException
    {

        if(doc.getElementsVector().isEmpty())
        {
            LOGGER.warn("NO ELEMENT IN DOCUMENT [" + doc.getId() + "]");
            return;
        }

        //for each element of document
        for(basicElHeader header : doc.getElementsVector())
        {
            try
            {
                //if header is not an ElMM, skip
                if(!(header instanceof ElMM))
                {
                    continue;
                }
                ElMM el = (ElMM) header;

                //generate sql query to find already stored elements related to this element
                String select = StudyIdentifierDAO.generateSqlSelectForUpdateReportStatusOfNewDoc(el, createdElIs);
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("LorratecSQL.updateReportStatusOfNewDocument: " + select);
                }
                ResultSet rs = executeQuery(select);

                //find reference status
                int count = 0;
                UpdateReportStatusInfo repStatusInfo = new UpdateReportStatusInfo();
                repStatusInfo.setStatus(1);
                Vector<Integer> existingElIs = new Vector<>();

                while(rs.next())
                {
                    count++;
                    int status = rs.getInt("reportStatus");

                    // update status if new one is higher than memorized one
                    if(status > repStatusInfo.getStatus())
                    {
                        repStatusInfo.setStatus(status);

                        String reportDoctorName = rs.getString("reportDoctor");
                        if(reportDoctorName != null)
                        {
                            repStatusInfo.setDoctor(new ReportDoctor(reportDoctorName));
                        }
                        repStatusInfo.setComment(rs.getString("reportComment"));

                        final String dateString = rs.getString("reportDate");
                        if(dateString != null)
                        {
                            repStatusInfo.setReportDate(util.getCalendarFromString(dateString, 0));
                        }
                        repStatusInfo.setPathology(PathologyInformation.createFromUniqueId(rs.getString("pathology")));
                    }

                    existingElIs.addElement(rs.getInt("elI"));
                }

                //if no result
                if(count == 0)
                {
                    //search status in temp table
                    if(!checkIfAReportStatusIsStoredInTempTableForThisDoc(repStatusInfo, el))
                    {
                        return;
                    }
                }
                // Nothing to propagate while the status is 0 or 1 and the header status is below 4
                if((repStatusInfo.getStatus() == 1 || repStatusInfo.getStatus() == 0)
                        && header.getReportStatus() < 4)
                {
                    return;
                }

                if(repStatusInfo.getStatus() < header.getReportStatus())
                {
                    repStatusInfo.setStatus(header.getReportStatus());
                    VectorUtilities.addUniqueElements(createdElIs, existingElIs);
                }
                //update report status
                updateReportStatus(createdElIs, repStatusInfo.getStatus(), repStatusInfo.getDoctor(), repStatusInfo.getComment(), repStatusInfo.getPathology(), repStatusInfo.getReportDate());
            }
            catch(SQLException | StudyIdentifierDAO.InvalidParameterException e)
            {
                throw new LorratecDBException(e.getMessage(), e);
            }
        }
    }


    public boolean linkElements(LinkElementsInfo info) throws NoDBconnectionException, LorratecDBException
    {

        String elIdTo = info.getElIdTo();
        String studyIUID = info.getStudyIUID();
        String seriesIUID = info.getSeriesIUID();
        String refFrameUID = info.getRefFrameUID();
        String elIdFrom = info.getElIdFrom();
        try
        {
            if(LOGGER.isDebugEnabled())
            {
                LOGGER.debug("LorratecSQL.linkElements: " + info);
            }
            String selectElIFrom = null;

            //search elements to link from (from element)
            if(elIdFrom == null)
            {
                // Use seriesIUID in first place
                selectElIFrom = "SELECT MMel.elI, MMel.modality, MMel.elId FROM MMel WHERE MMel.seriesIUID=" + util.Quote(seriesIUID);
                if(!thisLorratecApplication.getBooleanProperty("linkOnSeriesOnly", true))
                    selectElIFrom = selectElIFrom + " OR MMel.studyIUID=" + util.Quote(studyIUID) + " OR MMel.referenceFrameIUID=" + util.Quote(refFrameUID);
                selectElIFrom = selectElIFrom + ";";
            }
            else
            {
                //find element by id
                selectElIFrom = "SELECT MMel.elI, MMel.modality, MMel.elId FROM MMel WHERE MMel.elId=" + util.Quote(elIdFrom) + ";";
            }

            ResultSet rsFrom = executeQuery(selectElIFrom);

            //get all elIs to link from
            Vector<Integer> elIFrom = new Vector<>();
            while(rsFrom.next())
            {
                if(!elIdTo.equals(rsFrom.getString("elId")) && !ElementsLinker.isLinkedModality(rsFrom.getString("modality")))
                {
                    elIFrom.addElement(rsFrom.getInt("elI"));
                }
            }

            if(elIFrom.isEmpty())
            {
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("LorratecSQL.linkElements: No father with specified ElId found.");
                }
                return false;
            }

            //search elements to link to (toElement)
            String selectElITo = "SELECT MMel.elI FROM MMel WHERE MMel.elId=" + util.Quote(elIdTo) + ";";
            ResultSet rsTo = executeQuery(selectElITo);
            int elITo = -1;
            while(rsTo.next())
            {
                elITo = rsTo.getInt("elI");
            }

            if(elITo == -1)
            {
                if(LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("LorratecSQL.linkElements: No father element with specified ElId found.");
                }
                return false;
            }

            for(int i = 0; i < elIFrom.size(); i++)
            {
                int from = elIFrom.elementAt(i);
                // Check if link is already in database
                String checkDuplicate = "SELECT LinkedMMel.fromElI FROM LinkedMMel WHERE LinkedMMel.fromElI=" + from + " AND LinkedMMel.toElI=" + elITo + ";";
                ResultSet rsDuplicate = executeQuery(checkDuplicate);
                if(!rsDuplicate.next())
                {
                    // if the link is not in database then put it
                    String insertLink = "INSERT LinkedMMel VALUES (" + from + "," + elITo + ");";
                    int modified = executeUpdate(insertLink);
                    if(modified > 0)
                    {
                        if(LOGGER.isDebugEnabled())
                        {
                            LOGGER.debug("LorratecSQL.linkElements: link " + from + " --> " + elITo);
                        }
                        // Update the last modification date of the documents holding the linked element
                        String docIs = "SELECT JoinDocEl.docI from JoinDocEl WHERE JoinDocEl.elI=" + from + ";";
                        ResultSet rsDocIs = executeQuery(docIs);
                        while(rsDocIs.next())
                        {
                            String docIFrom = rsDocIs.getString("docI");
                            String update = "UPDATE MMdoc SET lastModifDate=NOW() WHERE docI=" + docIFrom + ";";
                            executeUpdate(update);
                        }
                    }
                }
                else
                {
                    if(LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("LorratecSQL.linkElements: Link already present " + from + " --> " + elITo);
                    }
                }
            }
            //update to has links the elements fathers
            for(int i = 0; i < elIFrom.size(); i++)
            {
                int from = elIFrom.elementAt(i);
                final String updateHasLinks = "UPDATE MMel SET hasLinks=1 WHERE MMel.elI=" + from + ";";
                executeUpdate(updateHasLinks);
            }
            return true;
        }
        catch(SQLException e)
        {
            throw new LorratecDBException(e.getMessage(), e);
        }
    }


    public void updateMMelFromPatientI(List<Integer> elIs, int patientI) throws LorratecDBException, NoDBconnectionException
    {
        if(elIs == null || elIs.size() < 1)
        {
            return;
        }
        if(patientI <= 0)
        {
            return;
        }
        String sql = null;
        try
        {
            String listOfElIs = "";
            for(int i = 0; i < elIs.size(); i++)
            {
                if(i > 0)
                {
                    listOfElIs = listOfElIs + ",";
                }
                listOfElIs = listOfElIs + elIs.get(i).toString();
            }

            startTransaction();

            sql = "UPDATE MMel SET patientI=" + patientI + " WHERE elI IN (" + listOfElIs + ");";
            executeUpdate(sql);

            sql = "UPDATE MMdoc,joindocel SET lastModifDate=NOW() WHERE mmdoc.docI = joindocel.doci AND joindocel.elI IN  (" + listOfElIs + ");";
            executeUpdate(sql);


            commitTransaction();
        }
        catch(NoDBconnectionException e)
        {
            try
            {
                rollbackTransaction();
            }
            catch(SQLException e1)
            {
                LOGGER.error("Impossible to rollback transaction (last SQL = [{}]", sql);
            }
            throw new NoDBconnectionException("LorratecSQL.updateMMelFromPatientI : " + e.getMessage(), e);
        }
        catch(Throwable te)
        {
            try
            {
                rollbackTransaction();
            }
            catch(SQLException e1)
            {
                LOGGER.error("Impossible to rollback transaction (last SQL = [{}]", sql);
            }
            SQLerror(te, "LorratecSQL.updateMMelFromPatientI: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updateMMelFromPatientI: Error in sending to the database the command [" + sql + "]");
        }
    }


    public void updateMMelStatus(Vector<Integer> elIs, String newStatus) throws LorratecDBException, NoDBconnectionException
    {
        if(elIs == null || elIs.size() < 1)
        {
            return;
        }
        if(newStatus == null)
        {
            return;
        }
        String sql = null;
        try
        {
            sql = "UPDATE MMel SET status=" + util.Quote(newStatus) + " WHERE elI IN (";
            for(int i = 0; i < elIs.size(); i++)
            {
                if(i > 0)
                {
                    sql = sql + ",";
                }
                sql = sql + elIs.elementAt(i).toString();
            }
            sql = sql + ");";
            executeUpdate(sql);

            try
            {
                SearchEngineExtension extension = ExtensionManager.<SearchEngineExtension>getSearchEngineExtension();
                if(extension != null)
                {
                    extension.updateStatus(elIs, null, newStatus, this);
                }
            }
            catch(Exception e)
            {
                LOGGER.error("Impossible to update an element status in the SearchEngine", e);
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.updateMMelStatus : " + e.getMessage(), e);
        }
        catch(Throwable te)
        {
            SQLerror(te, "LorratecSQL.updateMMelStatus: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updateMMelStatus: Error in sending to the database the command [" + sql + "]", te);
        }
    }


    public void updateMMelStatus(String elId, String newStatus) throws LorratecDBException, NoDBconnectionException
    {
        if(elId == null)
        {
            return;
        }
        if(newStatus == null)
        {
            return;
        }
        String sql = null;
        try
        {
            sql = "UPDATE MMel SET status=" + util.Quote(newStatus) + " WHERE elId=" + util.Quote(elId) + ";";
            executeUpdate(sql);

            try
            {
                SearchEngineExtension extension = ExtensionManager.<SearchEngineExtension>getSearchEngineExtension();
                if(extension != null)
                {
                    extension.updateStatus(null, elId, newStatus, this);
                }
            }
            catch(Exception e)
            {
                LOGGER.error("Impossible to update an element status in the SearchEngine", e);
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.updateMMelStatus : " + e.getMessage(), e);
        }
        catch(Throwable te)
        {
            SQLerror(te, "LorratecSQL.updateMMelStatus: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updateMMelStatus: Error in sending to the database the command [" + sql + "]", te);
        }
    }


    public void updateMMelStatus(basicElHeader beh) throws LorratecDBException, NoDBconnectionException
    {
        if(beh == null)
        {
            return;
        }
        updateMMelStatus(beh.getId(), beh.getStatus());
    }


    public int createPatientInDB(Patient patient) throws LorratecDBException, NoDBconnectionException, SQLException
    {
        return createPatientInDB(patient, null);
    }


    public int createPatientInDB(Patient patient, PatientModifObject pmo) throws LorratecDBException, NoDBconnectionException, SQLException
    {

        int nextPatientI = -1;
        if(pmo != null && pmo.getType() != 1)
        {
            nextPatientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, patient);
            if(nextPatientI > 0)
            {
                return nextPatientI;
            }
        }
        // Retrieve patientI last counter value
        boolean transactionFinished = false;
        try
        {
            startTransaction();
            ResultSet rs = executeQuery("SELECT nextPatientI FROM InternalCounter FOR UPDATE;");
            rs.next();
            nextPatientI = rs.getInt(1);

            //update patientI last counter
            executeUpdate("UPDATE InternalCounter SET nextPatientI=" + (nextPatientI + 1) + ";");
            commitTransaction();
            transactionFinished = true;
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.createPatientInDB : " + e.getMessage(), e);
        }
        catch(Throwable e)
        {
            //should not go in case of exception in transaction
            SQLerror(e, "LorratecSQL.createPatientInDB: Unable to get the internal counters value", true);
        }
        finally
        {
            if(! transactionFinished)
            {
                rollbackTransactionNoThrow();
            }
        }

        String StorePatient = null;//store the patient into the database
        try
        {
            startTransaction();
            StorePatient = "INSERT INTO Patient SET patientI=" + nextPatientI;
            if(patient.getName() != null)
            {
                StorePatient = StorePatient + ", name=" + util.Quote(StringUtilities.trimHats(patient.getName()));
            }
            if(patient.getBirthDate() != null && patient.getBirthDate().after(LorratecSqlHelper.calendar1890))
            {
                StorePatient = StorePatient + ", birthDate='" + util.getStringFromDateCalendar(patient.getBirthDate(), 0) + "'";
            }
            if(patient.getSex() != null)
            {
                StorePatient = StorePatient + ", sex=" + util.Quote(patient.getSex().getDicomEquivalent());
            }

            //add patient status if it is > 0
            if(patient.getStatus() > 0)
            {
                StorePatient = StorePatient + ", status=" + patient.getStatus();
            }
            if(patient.vipStatus)
            {
                StorePatient = StorePatient + ", vipStatus=1";
            }
            StorePatient = StorePatient + ";";
            executeUpdate(StorePatient);
            PersonIdentifiers personIdentifiers = patient.getPersonIdentifiers();//person identifiers for patient (primary, secondary)

            personIdentifiers.manageLocalIdentifierForStorage(patient);

            for(PersonIdentifier identifier : personIdentifiers.getAllIdentifiers())
            {
                try
                {
                    LorratecSqlHelper.addPersonIdentifier(this, identifier, nextPatientI);
                }
                catch(Exception e)
                {
                    LOGGER.error("Add person identifier [value:{}, issuer namespace:{}, issuer oid:{}] in db, error ", identifier.getValue(), identifier.getIssuer(), identifier.getIssuerUid(), e);
                    if(IdType.PRIMARY.equals(identifier.getType()))
                    {
                        LOGGER.error("Impossible to store the local id [value:{}, issuer namespace:{}, issuer oid:{}], operation canceled",
                                identifier.getValue(), identifier.getIssuer(), identifier.getIssuerUid());
                        throw new Throwable();
                    }
                    else
                    {
                        LOGGER.warn("Impossible to store other patient id [value:{}, issuer namespace:{}, issuer oid:{}], operation canceled",
                                identifier.getValue(), identifier.getIssuer(), identifier.getIssuerUid());
                    }
                }
            }
            commitTransaction();
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.createPatientInDB : " + e.getMessage(), e);
        }
        catch(Throwable e)
        {
            //should not go in case of exception in transaction
            SQLerror(e, "LorratecSQL.createPatientInDB: Unable to store the patient", true);
            rollbackTransaction();
        }

        try
        {
            AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
                    .withPatientInformation(
                            patient.getPrimaryIdentifierValue(),
                            patient.getName(),
                            patient.getIdentifiersForAudit()
                    )
                    .withAuditorEventType(AuditorEventType.AUDIT_ADD_PATIENT);

            Auditor.audit(auditorBuilder);
        }
        catch(Exception e)
        {
            LOGGER.error("Impossible to construct the audit element", e);
        }
        patient.setPatientI(nextPatientI);
        return nextPatientI;
    }


    @Override
    public void storeDicomUidList(DicomUidList info, String elI, List<String> sqlCommands) throws NoDBconnectionException, LorratecDBException
    {


        try
        {
            String table = "DicomInstance";
            String columns = "instanceUID,classUID,instanceNumber,elI";
            String values = "";
            final int elementI = Integer.parseInt(elI.trim());
            ResultSet rs = executeQuery("SELECT elI FROM DicomInstance WHERE elI=" + elementI + ";");
            if(! rs.next())
            {
                for(DicomUidList.DicomSopUid uid : info.getUids())
                {
                    if(uid != null && uid.getSopInstanceUid() != null)
                    {
                        values += "(" + util.Quote(uid.getSopInstanceUid()) + "," + util.Quote(uid.getSopClassUid()) + "," + uid.getInstanceNumber() + "," + elementI + "),";

                        // flush the values into a separate insert once they get too long
                        final int maxQueryLength = 50000;
                        if(values.length() > maxQueryLength)
                        {
                            String insert = "INSERT INTO " + table + " (" + columns + ") VALUES " + values.subSequence(0, values.length() - 1) + ";";
                            VectorUtilities.addElementUnique(sqlCommands, insert);
                            values = "";
                        }

                    }
                }
                if(! values.isEmpty())
                {
                    String insert = "INSERT INTO " + table + " (" + columns + ") VALUES " + values.subSequence(0, values.length() - 1) + ";";
                    VectorUtilities.addElementUnique(sqlCommands, insert);
                    values = "";
                }
            }
        }
        catch(SQLException | NumberFormatException e)
        {
            throw new LorratecDBException(e.getMessage(), e);
        }

    }


    public DicomUidList getDicomUidList(int elI) throws LorratecDBException, NoDBconnectionException
    {

        try
        {
            String query = "SELECT instanceUID,classUID,instanceNumber FROM DicomInstance WHERE elI=" + elI + ";";
            ResultSet rs = executeQuery(query);
            try
            {
                DicomUidList result = new DicomUidList();
                while(rs.next())
                {
                    String instanceUid = rs.getString("instanceUid");
                    String classUid = rs.getString("classUid");
                    int instanceNumber = rs.getInt("instanceNumber");
                    result.addDicomSopUid(new DicomUidList.DicomSopUid(instanceUid, classUid, instanceNumber));
                }
                return result;
            }
            finally
            {
                if(rs != null)
                {
                    Statement st = rs.getStatement();
                    st.close();
                }
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.getStoredDicomUidList for " + elI + ": " + e.getMessage(), e);
        }
        catch(SQLException e)
        {
            SQLerror(e, "LorratecSQL.getStoredDicomUidList: Unable to get Dicom UID list", true);
            return null;
        }
    }


    public DicomUidList getDicomUidList(DicomUidList baseList) throws LorratecDBException, NoDBconnectionException
    {
        try
        {
            List<DicomUidList.DicomSopUid> baseUids = baseList.getUids();
            String baseUidList = "";
            for(DicomUidList.DicomSopUid dicomSopUid : baseUids)
            {
                baseUidList += util.Quote(dicomSopUid.getSopInstanceUid());
                if(baseUids.indexOf(dicomSopUid) < baseUids.size() - 1)
                {
                    baseUidList += ",";
                }
            }
            String query = "SELECT DISTINCT instanceUID,classUID,instanceNumber FROM DicomInstance WHERE instanceUID IN (" + baseUidList + ");";
            ResultSet rs = executeQuery(query);
            try
            {
                DicomUidList result = new DicomUidList();
                while(rs.next())
                {
                    String instanceUid = rs.getString("instanceUid");
                    DicomUidList.DicomSopUid uid = baseList.getDicomSopUid(instanceUid);
                    if(uid != null)
                    {
                        String classUid = rs.getString("classUid");
                        if(uid.getSopClassUid() == null || uid.getSopClassUid().isEmpty() || uid.getSopClassUid().equals(classUid))
                        {
                            int instanceNumber = rs.getInt("instanceNumber");
                            if(uid.getInstanceNumber() < 0 || uid.getInstanceNumber() == instanceNumber)
                            {
                                result.addDicomSopUid(new DicomUidList.DicomSopUid(uid.getSopInstanceUid(), classUid, instanceNumber));
                            }
                        }
                    }
                }
                return result;
            }
            finally
            {
                if(rs != null)
                {
                    Statement st = rs.getStatement();
                    st.close();
                }
            }
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.getStoredDicomUidList : " + e.getMessage(), e);
        }
        catch(SQLException e)
        {
            SQLerror(e, "LorratecSQL.getStoredDicomUidList: Unable to get Dicom UID list", true);
            return null;
        }
    }

    public void updateLastModifDate(DocMM doc) throws NoDBconnectionException, LorratecDBException
    {
        String sql = null;
        try
        {
            sql = "UPDATE MMDoc SET lastModifDate='" + util.getStringFromCalendar(doc.getLastModifDate(), 0) + "' WHERE docID=" + util.Quote(doc.getId()) + ";";
            executeUpdate(sql);
        }
        catch(NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.updateLastModifDate : " + e.getMessage(), e);
        }
        catch(Throwable te)
        {
            SQLerror(te, "LorratecSQL.updateLastModifDate: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updateLastModifDate: Error in sending to the database the command [" + sql + "]", te);
        }
    }
}
