package lorratec.measure.tms.dao;

import com.lorratec.core.measure.model.PatientModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.Image;
import com.lorratec.model.core.Modality;
import com.lorratec.model.core.PersonName;
import com.lorratec.model.core.Series;
import com.lorratec.model.core.Study;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.dicom.DicomUtilities;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.enums.StandardModality;
import com.lorratec.model.core.resources.AnnotationResource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.db.LorratecSqlHelper;

public class MeasureDao {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	private LorratecDatabaseStoreInterface db;

	public MeasureDao(LorratecDatabaseStoreInterface db) {
		this.db = db;
	}
	
	/**
	 * Returns null for a null id, or when the failure happens before the Patient is created. Once
	 * created, the Patient is returned even if extraction fails partway, with patientI preset to 0
	 * before LorratecSqlHelper fills it from the rows.
	 */
	public Patient findPatientByElId(String elID) {
		
		if (elID == null) {
			return null;
		}
		
		Patient patient = null;
		
		String sql = "select patient.name, birthDate, patient.status,birthPlace, sex, vipStatus, personidentifier.*, patient.patientI as patientI " + 
				"from mmel as m join patient on m.patientI=patient.patientI " + 
						"right join personidentifier on personidentifier.patientI = patient.patientI " + 
				" where elID=?";
		
		
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			preparedStatement = db.getConnection().prepareStatement(sql);
			preparedStatement.setString(1, elID);
			resultSet = preparedStatement.executeQuery();

			patient = new Patient();
			patient.setPatientI(0);
			
			LorratecSqlHelper.extractPatientFromResultSet(patient, resultSet);
			
		} catch (SQLException e) {
			LOGGER.error("Error while trying to retrieve patient information" , e );
		}
		finally {
            // The result set is closed before its statement, and each close has its own try, so a
            // failure on the first still lets the second run.
            if(resultSet != null){
                try{
                	resultSet.close();
                } catch (SQLException e1){
                	LOGGER.error("Error while closing the patient information result set" , e1 );
                }
            }
            if(preparedStatement != null){
                try{
                	preparedStatement.close();
                } catch (SQLException e1){
                	LOGGER.error("Error while closing the patient information prepared statement" , e1 );
                }
            }
        }
		
		return patient;
	}

	/**
	 * Converts the stored patient into a PatientModel, and gives null whenever findPatientByElId
	 * yields null.
	 */
	public PatientModel findPatientModelByElId(String elID) {
		PatientModel patientModel = null;
		
		Patient patient = findPatientByElId(elID);
		
		if (patient != null) {

			// An empty or null stored name skips DICOM parsing and keeps this blank PersonName.
			PersonName patientName = new PersonName();
			if(StringUtils.isNotEmpty(patient.getName())) {
				patientName = DicomUtilities.dicomStringToPersonName(patient.getName());
			}
			
			Person.PersonSex patientPersonSex = patient.getSex();
			// A missing sex becomes the empty string instead of a DICOM code.
			String patientSex = patientPersonSex != null ? patientPersonSex.getDicomEquivalent() : "";
			
			patientModel = new PatientModel(
					patient.getKey(), 
					patientName.getFamilyName(), 
					patientName.getGivenName(), 
					patient.getBirthDate(), 
					patientSex
					);
		}
		
		return patientModel;
	}
	
	/**
	 * Maps each accession number found in mmel to its study UID. A null or empty list returns an
	 * empty map without touching the database, and an SQL error returns whatever rows were read so
	 * far.
	 */
	public Map<String, String> buildStudyInstanceUidMap(List<String> accessionNumberList) {
		Map<String, String> studyInstanceUidMap = new HashMap<>();

		if (accessionNumberList != null && !accessionNumberList.isEmpty()) {
			// There is one placeholder per entry: three accession numbers give "examIndex in (?,
			// ?, ?)".
			List<String> sqlParam = Collections.nCopies(accessionNumberList.size(), "?");
			String sql = "select distinct examIndex, studyIUID "
					+ "from mmel where examIndex in (" + sqlParam.stream().collect(Collectors.joining(", ")) + ");";

			PreparedStatement preparedStatement = null;
			ResultSet resultSet = null;
			try {
				preparedStatement = db.getConnection().prepareStatement(sql);

				// JDBC parameters are 1-based, so binding follows list order starting at 1.
				int i = 1;
				for (String accessionNumber : accessionNumberList) {
					preparedStatement.setString(i++, accessionNumber);
				}

				resultSet = preparedStatement.executeQuery();
				while (resultSet.next()) {
					String accessionNumber = resultSet.getString("examIndex");
					String studyInstanceUid = resultSet.getString("studyIUID");

					// If one accession number appears with several study UIDs, the last row read
					// wins.
					studyInstanceUidMap.put(accessionNumber, studyInstanceUid);
				}
			} catch (SQLException e) {
				LOGGER.error("Error while trying to retrieve study instance UID information", e);
			} finally {
				if (resultSet != null) {
					try {
						resultSet.close();
					} catch (SQLException e1) {
						LOGGER.error("Error while closing the study instance UID information result set" , e1 );
					}
				}
				if (preparedStatement != null) {
					try {
						preparedStatement.close();
	                } catch (SQLException e1){
	                	LOGGER.error("Error while closing the study instance UID information prepared statement" , e1 );
	                }
				}
			}

		}
		return studyInstanceUidMap;
	}

	/**
	 * Mutates and returns the same resource. The series id of the annotated image is used as elID
	 * to look up the modality and accession number, which are set on the series and its study, and
	 * the patient gets a local secondary identifier.
	 */
	public AnnotationResource enrichAnnotationResource(AnnotationResource annotationResource) {

		if (annotationResource == null) {
			return null;
		}

		SemanticAnnotation semanticAnnotation = annotationResource.getAnnotation();

		Image annotatedImage = semanticAnnotation.retrieveAnnotatedImage();
		Series series = annotatedImage != null ? annotatedImage.getSeries() : null;

		// Without an image or series, elId stays null, no query runs and every later step is
		// skipped.
		String elId = series != null ? series.getInternalId() : null;

		String modalityAcronym = null;
		String accessionNumber = null;
		if(elId != null) {

			String sql = "select distinct modality, examIndex from mmel where elID=?;";

			PreparedStatement preparedStatement = null;
			ResultSet resultSet = null;
			try {
				preparedStatement = db.getConnection().prepareStatement(sql);

				preparedStatement.setString(1, elId);

				resultSet = preparedStatement.executeQuery();
				// Only the first row is read; any other rows for the same elID are ignored.
				if (resultSet.next()) {
					modalityAcronym = resultSet.getString("modality");
					accessionNumber = resultSet.getString("examIndex");
				}
			} catch (SQLException e) {
				LOGGER.error("Error while trying to retrieve mmel information", e);
			} finally {
				if (resultSet != null) {
					try {
						resultSet.close();
					} catch (SQLException e1) {
						LOGGER.error("Error while closing the mmel information result set" , e1 );
					}
				}
				if (preparedStatement != null) {
					try {
						preparedStatement.close();
	                } catch (SQLException e1){
	                	LOGGER.error("Error while closing the mmel information prepared statement" , e1 );
	                }
				}
			}
		}

		if (series != null && modalityAcronym != null) {
			Modality modality = StandardModality.getModality(modalityAcronym);
			// An acronym unknown to StandardModality is still recorded, wrapped in a new Modality
			// with a null second argument.
			if (modality == null) {
				series.setModality(new Modality(modalityAcronym, null));
			}
			else {
				series.setModality(modality);
			}
		}

		Study study = series != null ? series.getStudy() : null;
		if (study != null && accessionNumber != null) {
			study.setAccessionNumber(accessionNumber);
		}

		com.lorratec.model.core.Patient patient = study != null ? study.getPatient() : null;
		if(patient != null) {
			// The primary identifier from the local patient record is attached as a SECONDARY
			// identifier tagged "local"; empty values are not added.
			Patient tmdbPatient = elId != null ? findPatientByElId(elId) : null;
			if (tmdbPatient != null && StringUtils.isNotEmpty(tmdbPatient.getPrimaryIdentifierValue())) {
				patient.addIdentifier(new Identifier(IdType.SECONDARY, tmdbPatient.getPrimaryIdentifierValue(), "local", null));
			}
		}
		
		return annotationResource;
	}
}
