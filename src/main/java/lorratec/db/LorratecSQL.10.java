package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.ServerLabelManager;
import lorratec.om.routingDm.SynchronizeReceiverVector;
import lorratec.om.routingDm.UpdateElementInfo;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;

public class LorratecSQL extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private static final DefaultEventProducer eventProducer = new DefaultEventProducer();
	
	private int maxAbsoluteNumberOfConnections = -1;
	
	private void buildCommandToUpdateDocument(Vector <String> sqlCommands, basicElHeader element, basicElHeader existingEl)
	throws NoDBconnectionException, LorratecDBException
	{
		try
		{
			String updateEl = "UPDATE MMel SET ";
			if (Users.getUserIFromTmAddress(element.getCreator()) != 0)
				updateEl += "creatorUserI=" + Users.getUserIFromTmAddress(element.getCreator());
			else
				updateEl += "creatorEntityI=" + EntityList.getEntityIFromTmAddress(element.getCreator()); 
			int descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
					"MM_description", "descriptionI", "description", element.getDescription());
			if( descrI >= 0 )
				updateEl += ", descriptionI=" + descrI;
			if( element.getStatus() != null && !element.getStatus().equals(existingEl.getStatus()) )
				updateEl += ", status='"+basicElHeader.updateStatus(element.getStatus(), existingEl.getStatus())+"'";
			if( element.getSite() != null && !element.getSite().equals(existingEl.getSite()) )
				updateEl += ", site="+util_2.Quote(element.getSite());
			if( element.getTechnician() != null && !element.getTechnician().equals(existingEl.getTechnician()) )
				updateEl += ", technician="+util_2.Quote(element.getTechnician());
			if( element.getFilterName() != null && !element.getFilterName().equals(existingEl.getFilterName()) )
				updateEl += ", filterName="+util_2.Quote(element.getFilterName());
			if( element.getDicomStudyId() != null && !element.getDicomStudyId().equals(existingEl.getDicomStudyId()) )
				updateEl += ", dicomStudyId="+util_2.Quote(element.getDicomStudyId());
			if (SynchronizeReceiverVector.synchronizeReportStatus(this, element, existingEl, false)) {
				updateEl += ", reportStatus="+element.getReportStatus();
				//Next, we must manage the reportComment without duplicating data every time the comment is modified
				int repComI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_ReportComment", "repComI", "reportComment", element.getReportComment());
				if( repComI >= 0 )
					updateEl += ", repComI=" + repComI;
				if( element.getReportDate()!=null )
					updateEl += ", reportDate='"+util_2.getStringFromCalendar(element.getReportDate(),1)+"'";
				if( element.getReportDoctor()!=null )
					updateEl += ", reportDoctor="+util_2.Quote(element.getReportDoctor().getName());
				if( element.getPathology() != null && !element.getPathology().isEmpty() )
					updateEl += ", pathology="+util_2.Quote(element.getPathology().getUniqueId());
			}
			//Now the specific "elMM" fields
			if( element instanceof ElMM )
			{
				ElMM mEl = (ElMM) element;
				String tmpSt = util_2.getStringFromCalendar(mEl.getAcquisitionDate(), 0) ;
				if( tmpSt!=null )
					updateEl += ", acquisitionDate='"+tmpSt+"'";
				else
					updateEl += ", acquisitionDate='"+util_2.getStringFromCalendar(Calendar.getInstance(), 0)+"'";
				if( mEl.getExamIndex() != null && !mEl.getExamIndex().isEmpty() )
					updateEl += ", examIndex="+util_2.trimAndQuote(mEl.getExamIndex());
				int ordPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_OrdPhys", "ordPhysI", "orderingPhysician",
						(mEl.getOrderingPhysician()!=null ? mEl.getOrderingPhysician().getName() : null));
				if( ordPhysI >= 0 )
					updateEl += ", ordPhysI=" + ordPhysI;
				int perfPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_perfPhys", "perfPhysI", "performingPhysician",
						(mEl.getPerformingPhysician()!=null ? mEl.getPerformingPhysician().getName() : null));
				if( perfPhysI >= 0 )
					updateEl += ", perfPhysI=" + perfPhysI;
				descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_seriesDescription", "seriesDescI", "seriesDescription", mEl.getSeriesDescription());
				if( descrI >= 0 )
					updateEl += ", seriesDescI=" + descrI;
				descrI = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_studyDescription", "studyDescI", "studyDescription", mEl.getStudyDescription());
				if( descrI >= 0 )
					updateEl += ", studyDescI=" + descrI;
				if( mEl.getImageType() != null && !mEl.getImageType().isEmpty())
					updateEl += ",imageType="+util_2.Quote(mEl.getImageType());
				int index = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_ExamOrient", "examOrientI", "examOrientation", mEl.getExamOrientation());
				if( index >= 0 )
					updateEl += ", examOrientI=" + index;
				if( mEl.getRoom() != null && !mEl.getRoom().trim().isEmpty())
					updateEl += ", room="+util_2.Quote(mEl.getRoom());
				if( mEl.getManufacturerModelName() != null && !mEl.getManufacturerModelName().trim().isEmpty())
					updateEl += ", manufacturerModel="+util_2.Quote(mEl.getManufacturerModelName());
				if( mEl.getRequestNumber() != null && !mEl.getRequestNumber().trim().isEmpty())
					updateEl += ", studyDemandNumber="+util_2.Quote(mEl.getRequestNumber());
			}
			//And the fields of El2D
			if( element instanceof El2D )
			{
				El2D mEl = (El2D) element;
				int index = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_ExamType", "examTypeI", "examType", mEl.getExamType());
				if( index >= 0 )
					updateEl += ", examTypeI=" + index;
			}
			//Then, the specific ElBundle fields
			if( element instanceof ElBundle)
			{
				ElBundle mEl = (ElBundle) element;
				updateEl += ", bundleFileName="+util_2.Quote(mEl.getOriginalFileName(getMMelBundleFileNameFieldLength()));
				int index = LorratecSqlHelper.getFieldIForMMelSubTable(this,
						"MM_ExamType", "examTypeI", "examType", mEl.getExamType());
				if( index >= 0 )
					updateEl += ", examTypeI=" + index;
			}
			//Finally, the patient
			int patientI = 0;
			if ( element instanceof ElMM )
			{
				Patient patient = element.getPatient();
				patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, patient);
				//If the PatientI is equal to 0, we search if the existing patient has one of the qualified
				//	identifiers of the incoming patient.
				//Otherwise, we have to create the new patient and associate it to this document
				Patient existingPatient = existingEl.getPatient();
				boolean updatePatientData = true;
				if (patientI == 0 && existingPatient != null && patient != null)
				{
					Iterator<PersonIdentifier> it = patient.getQualifiedIdentifierList().iterator();
					while (it.hasNext())
					{
						PersonIdentifier identifier = it.next();
						if (existingPatient.hasIdentifier(identifier))
						{
							//The incoming patient shares an identifier with the existing patient:
							//	the existing patient data is kept unchanged
							updatePatientData = false;
							patientI = existingPatient.getPatientI();
							if(LOGGER.isDebugEnabled())
								LOGGER.debug("Patient found with qualified identifier (oid {}), no update of the patient table.",
										identifier.getIssuer());
							break;
						}
					}
				}
				if (updatePatientData && (patientI == 0) && patient != null )
				{
					//We have to get the internal patient number from InternalCounter
					int nextPatientI = 0;
					boolean transactionFinished = false;
					try {
						//--- BEGIN TRANSACTION
						startTransaction();
						//And get a new value of the record (the counter of number patients in the DB)
						ResultSet rs = executeQuery("SELECT nextPatientI FROM InternalCounter FOR UPDATE;");
						rs.next();
						nextPatientI = rs.getInt("nextPatientI");
						//Now update the counter
						executeUpdate("UPDATE InternalCounter SET nextPatientI=" + (nextPatientI+1) + ";");
						//--- END TRANSACTION
						commitTransaction();
						transactionFinished = true;
					} catch (NoDBconnectionException e) {
						throw new NoDBconnectionException("LorratecSQL.storeDoc : "+e.getMessage(), e);
					} catch (Throwable e) {
						SQLerror(e, "LorratecSQL.storeDoc: Unable to get the internal counters value", true);
					} finally {
						//To be sure to rollback all if an exception occurred
						if (!transactionFinished) {
							rollbackTransactionNoThrow();
						}
					}
					
					//then we can insert the patient inside the DB !
					StringBuilder sbStorePatientSQL = new StringBuilder("INSERT INTO Patient SET patientI=")
							.append(nextPatientI);
					patientI = nextPatientI;
					if( patient.getName()!=null )
						sbStorePatientSQL.append(", name=").append(util_2.Quote(StringUtilities.trimHats(patient.getName())));
					if( patient.getBirthDate()!=null )
						sbStorePatientSQL.append(", birthDate='")
						.append(util_2.getStringFromDateCalendar(patient.getBirthDate(), 0)).append("'");
					if( patient.getStatus() > 0 )
						sbStorePatientSQL.append(", status=").append(patient.getStatus());
					sbStorePatientSQL.append(";");
					sqlCommands.addElement(sbStorePatientSQL.toString());
					//Then we insert all the patient identifiers
					PersonIdentifiers personIdentifiers = patient.getPersonIdentifiers();
					for (PersonIdentifier identifier : personIdentifiers.getAllIdentifiers())
					{
						LorratecSqlHelper.addPersonIdentifier(this, identifier, patientI);
					}
				}
				updateEl += ", patientI="+patientI;
			}
			
			if (element instanceof ElMM) {
				ElMM mEl = (ElMM) element;
				if (mEl.getLabels() != null && ! mEl.getLabels().isEmpty())
					for (Label label : mEl.getLabels()) {
						String id = null;
						if (! label.isPrivate()) {
							String name =label.getName();
							LabelList labelsFromName = ServerLabelManager.getInstance().getLabelList().getPublicLabels().getLabelsFromName(name);
							if (labelsFromName.isEmpty()) {
								LOGGER.error("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: no public label found with name: [" +
										name + "]");
								continue;
							} else {
								id = labelsFromName.get(0).getId();
								if (id != null && !id.isEmpty()) {
									if (!existsLabelForDocument(id, mEl.getI())) {
										VectorUtilities.addElementUnique(sqlCommands,
												"INSERT IGNORE INTO JoinElLabel SET labelId=" + util_2.Quote(id)+", elI="+mEl.getI());
									}
								}
							}
						}
					}
			}

			sqlCommands.addElement(updateEl + " WHERE elI=" + existingEl.getI() + ";");
		}	
		catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.storeDoc" + e.getMessage(), e);
		}
		catch (Throwable e) {
			SQLerror (e, "LorratecSQL.storeDoc", true);
		}
	}
	
	
	public static class UrlToDelete
	{
		private String url;
		private long size = -1;
		private boolean toDelete;
		
		public UrlToDelete (String url, long size, boolean toDelete) {
			this.url = url;
			this.size = size;
			this.toDelete = toDelete;
		}
		
		public long getSize() {
			return size;
		}

		public boolean isToDeleteFromDisk() {
			return toDelete;
		}
		
		public void setToDeleteFromDisk(boolean del) {
			this.toDelete = del;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public String toString() {
			return "[" + url + "], size=" + size + ", to delete from disk = " + toDelete;
		}
	}

	/**
	 *
	 * @return true if the elements of the doc were removed from ElementMedia
	 */
	public boolean deleteFromPublisherTables (DocMM docToDelete)
	throws NoDBconnectionException, LorratecDBException
	{
		if (docToDelete == null)
			return false;
		//------------ Update ElementMedia ------------
		try{
			//Count the number of documents in the database with this id
			String sql = "SELECT COUNT(*) FROM MMDoc WHERE docID="+util_2.Quote(String.valueOf(docToDelete.getId()));
			ResultSet rs = executeQuery(sql);
			rs.next();
			if( rs.getInt(1) > 0 )
				return false;//there is still at least a document in DB with this id
		}catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.deleteFromPublisherTables : "+e.getMessage(), e);
		} catch (Exception e) {
			SQLerror(e,"LorratecSQL.deleteFromPublisherTables: unable to count"
					+" the number of docs remaining in the DB with id ["+docToDelete.getId()+"]", true);
		}
		if( docToDelete.getNumberElements() > 0 )
		{
			String sql ="DELETE FROM ElementMedia WHERE elID IN(";
			for( int i=0; i<docToDelete.getNumberElements(); i++ )
			{
				sql += (i>0 ? "," : "")+util_2.Quote(String.valueOf(((basicElHeader) docToDelete.getElementsVector().elementAt(i)).getId()));
			}
			sql += ");";
			try {
				executeUpdate(sql);
				return true;
			}catch (NoDBconnectionException e) {
				throw new NoDBconnectionException("LorratecSQL.deleteFromPublisherTables : "+e.getMessage(), e);
			}
			catch (Exception e) {
				SQLerror (e, "LorratecSQL.deleteFromPublisherTables: unable to remove from ElementMedia elements from doc ["+docToDelete.getId()+"]", true);
			}
		}
		return false;
	}

	@Override
	public void setMaxAbsoluteNumberOfDbAnswers(int maxNb) {
		this.maxAbsoluteNumberOfConnections = maxNb;
	}

	@Override
	public int getMaxAbsoluteNumberOfDbAnswers() {
		return maxAbsoluteNumberOfConnections;
	}

	
	void checkUpgradeDB() throws Exception {
		double dbVersion = 0;
		try {
			String entity = thisLorratecApplication.getMandatoryProperty("globalName");

			if (!"tms".equals(entity) && !"tmp".equals(entity)) {
				LOGGER.info("Automatic DB upgrade is only active for TMS and TMP");
				return;
			}
			double entityVersion = Double.parseDouble(thisLorratecApplication.getMandatoryProperty("version").substring(entity.length()+1, entity.length()+5));

			ResultSet rs = executeQuery("SELECT version FROM DbVersion;");

			if (rs.next()) {
				dbVersion = rs.getDouble("version");
			}

			if (dbVersion == 0) {
				LOGGER.error("LorratecSQL.checkUpgradeDB: impossible to extract the DB version from the DB");
				return;
			}

			if (entityVersion != dbVersion) {
				throw new LorratecDBFatalException("DB version " + dbVersion +
					" doesn't match entity version " + entityVersion);
			}

			if (dbVersion != 4.98) {			
				throw new LorratecDBFatalException("DB and entity versions "+ dbVersion +
					" don't match source code 4.98"); 
			}
			LOGGER.info("Current DB tables version = " + dbVersion);
		} catch (Exception t) {
			LOGGER.error("checking DB for version (current version = " + dbVersion + ")", t);
			throw t;
		}
	}
	
	
	/**
	 * @param info the data about the element
	 * @return True if the updated has been done
	 */
	public boolean updateElement(UpdateElementInfo info) {
		if (info == null || info.getElIds() == null || info.getElIds().isEmpty()) {
			return false;
		}
		try {
			String sql ="UPDATE MMel SET ";
			boolean firstField = true;
			for (UpdateElementInfo.FieldToUpdate update : info.getUpdates()) {
				sql += ((!firstField) ? ", " : "" )+ update.getFieldDefinition() + " = " + util_2.Quote(String.valueOf(update.getNewValue()));
				firstField = false;
			}
			sql += " WHERE elId IN (";
			firstField = true;
			for (String elId : (Vector<String>) info.getElIds()) {
				sql += (!firstField ? ", " : "") + util_2.Quote(String.valueOf(elId));
				firstField = false;
			}
			sql += ");";
			executeUpdate(sql);
			try {
				SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
				if (extension != null) {
					extension.updateDocs(info.getElIds(), this);
				}
			} catch (Exception e) {
				LOGGER.error("Impossible to update an element in the SearchEngine", e);
			}
			return true;
		} catch (Throwable e) {
			LOGGER.error("Executing " + info, e);
			return false;
		}
	}
	
	@Override
	public void updateElmmStatus(String elId, String tag, boolean addTag) throws LorratecDBException, NoDBconnectionException {
		if (elId == null || tag == null)
			return;
		String sql = null;
		try {
			sql ="SELECT status FROM MMel WHERE elId="+util_2.Quote(elId)+";";
			ResultSet rsTmp = executeQuery(sql);
			rsTmp.next();
			if (!rsTmp.isAfterLast()) {
				String originalStatus = rsTmp.getString("status");
				String modifiedStatus = null;
				if (addTag) {
					if (! originalStatus.contains(tag))
						modifiedStatus = originalStatus + tag;
				} else {
					modifiedStatus = originalStatus.replace(tag, "");
				}
				
				if (modifiedStatus != null) {
					sql = "UPDATE MMel SET status="+util_2.Quote(modifiedStatus)+" WHERE elId="+util_2.Quote(elId)+";";
					executeUpdate(sql);
					sql ="UPDATE MMdoc SET lastModifDate='"+
							util_2.getStringFromCalendar(Calendar.getInstance(), 0)+
							"' WHERE docID="+util_2.Quote(String.valueOf(DocMM.getDocIdFromElId(elId)))+";";
					executeUpdate(sql);
				}
			}
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.updateElmmStatus : "+e.getMessage(), e);
		} catch (Throwable te) {
			SQLerror(te, "LorratecSQL.updateElmmStatus: Error in sending to the database the command [" + sql + "]", false);
			throw new LorratecDBException("LorratecSQL.updateElmmStatus: Error in sending to the database the command [" + sql + "]", te);
		}
	}

	
	
	/**
	 * Get ElID value from a Series UID
	 * @param serieUID the series instance UID
	 * @return the elID of the element, or an empty string if serieUID is empty
	 */
	public String getElIDFromSerieUID(String serieUID) throws LorratecDBException, NoDBconnectionException {
		if (serieUID.isEmpty())
			return "";

		String sql = null;
		ResultSet rs = null;	
		try {
			sql ="SELECT elID FROM MMEL WHERE seriesIUID = " + util_2.Quote(serieUID) + ";";
			rs = executeQuery(sql);
			rs.next();
			return String.valueOf(rs.getString("elID"));
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.getElIDFromSerieUID : "+e.getMessage(), e);
		} catch (Throwable te) {
			SQLerror(te, "LorratecSQL.getElIDFromSerieUID: Error in sending to the database the command [" + sql + "]", false);
			throw new LorratecDBException("LorratecSQL.getElIDFromSerieUID: Error in sending to the database the command [" + sql + "]", te);
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	public List<Integer> getElIsFromElIds(Collection<String> elIds) throws LorratecDBException, NoDBconnectionException {
		return getElIsFromList(elIds, false);
	}

	
	/**
	 * @return a list of internal element identifiers, or null if ids is empty
	 * @param ids the list of elId
	 * @param elIdAreDocIds: special case where the given list does not contain element IDs but
	 * 				document IDs; a ".%" suffix is then added to the values
	 * @throws LorratecDBException
	 * @throws NoDBconnectionException
	 */
	private List<Integer> getElIsFromList(Collection<String> ids, boolean elIdAreDocIds) throws LorratecDBException, NoDBconnectionException {
		if (ids.isEmpty())
			return null;

		String sql = null;
		ResultSet rs = null;	
		String suffix = elIdAreDocIds ? ".%" : "";
		
		try {
			StringBuilder sbSql = new StringBuilder("SELECT elI FROM MMEL WHERE elId in (");
			boolean first = true;
			for (String id : ids) {
				if (!first)
					sbSql.append(",");
				sbSql.append(util_2.Quote(id + suffix));
				first = false;
			}
			sbSql.append(");");
			sql = sbSql.toString();
			rs = executeQuery(sql);
			List<Integer> result = new ArrayList<>();
			while (rs.next()) {
				int elI = rs.getInt("elI");
				result.add(elI);
			}
			return result;
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSQL.getElIFromElId : "+e.getMessage(), e);
		} catch (Throwable te) {
			SQLerror(te, "LorratecSQL.getElIFromElId: Error in sending to the database the command [" + sql + "]", false);
			throw new LorratecDBException("LorratecSQL.getElIFromElId: Error in sending to the database the command [" + sql + "]", te);
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}
	
	public static DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	private boolean existsLabelForDocument(String labelId, int elI) {
		try {
			String sql = "SELECT * FROM joinellabel WHERE labelId=" + util_2.Quote(labelId) + " and elI=" + elI + ";";
			ResultSet rs = executeQuery(sql);
			return rs.next();
		} catch (Throwable t) {
			LOGGER.error("Impossible to read labels from DB for labelId [" + labelId + "], elI [" + elI + "]", t);
			return true; // reported as existing so that no insert is done
		}
	}
}
