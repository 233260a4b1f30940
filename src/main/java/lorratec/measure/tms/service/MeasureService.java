/*
 * Stores, reads and reports measure annotations held in a semantic annotation repository, finding
 * them through an annotation registry and linking them to series, studies and patients kept in the
 * Lorratec SQL database. Construction reads database.properties, which initialises the RDF DAO
 * layer; the process exits if the measures store path is missing. Writes go through storeResource,
 * which uses the measures.update.range setting to decide whether to store the incoming resource,
 * patch an existing one or skip it. After writing, the per-series elmm status flag "[MEASR]" is
 * refreshed in the SQL database. Lookups by series, study, accession number, patient or image
 * resolve annotation URIs through the registry, then load each resource from the repository.
 */
package lorratec.measure.tms.service;

import com.lorratec.annotation.dao.AnnotationDao;
import com.lorratec.annotation.dao.TechnicalDao;
import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.annotation.registry.AnnotationRegistryApi;
import com.lorratec.annotation.repository.AnnotationRepositoryApi;
import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.MeasureAnnotationConverter;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.core.measure.exception.MeasureStorageException;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.core.measure.model.common.ParamType;
import com.lorratec.core.measure.server.StorageType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.Image;
import com.lorratec.model.core.PersonName;
import com.lorratec.model.core.annotation.calculation.Calculation;
import com.lorratec.model.core.annotation.calculation.Measure;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.annotation.semantics.SemanticPatient;
import com.lorratec.model.core.enums.Gender;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.resources.AnnotationResource;
import com.lorratec.model.core.resources.Resource;
import com.lorratec.model.core.users.User;
import com.lorratec.registry.services.exception.RegistryException;
import com.lorratec.rsql.AnnotationRegistryQueryBuilder;
import com.lorratec.rsql.dictionary.QueryField;
import com.lorratec.semantics.jena.JenaRdfConnectivityTemplate;
import com.lorratec.semantics.jena.JenaRdfSyntax;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.MeasuresUpdateRangeProperty;
import lorratec.measure.tms.dao.MeasureDao;
import lorratec.net.ConnectionInfo;
import lorratec.runtime.ExitCode;
import lorratec.service.MomoRMIImpl;
import lorratec.startup.ExitDoor;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class MeasureService {

	/**
	 * Shared logger for the measure category; the debug, warn and error output of every method
	 * below goes here.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	/**
	 * Lazily created singleton set by getInstance; it is public and can be reassigned from outside
	 * the class.
	 */
	public static MeasureService instance;
	/**
	 * Field initialisers run before the constructor body, so this path and dataPath are already
	 * set when loadParams reads them.
	 */
	private String logFilePath = thisLorratecApplication.getProperties("localSysInfoPath") + File.separator
			+ "ToolsMeasures.log";
	/**
	 * Used by loadParams as the XSD directory of the RDF storage parameters.
	 */
	private String dataPath = thisLorratecApplication.getProperties("localBasePath") + File.separatorChar + "data";
	/**
	 * Key in database.properties whose value becomes the TDB directory; without it the constructor
	 * ends the process.
	 */
	public static final String BASE_PATH_PROPERTY_NAME = "measuresStorePath";
	/**
	 * When this is true, the TDB store is opened with the SMALL parameter profile instead of
	 * DEFAULT.
	 */
	public static final String IS_SMALL_TDB_STORE_PARAMS_PROPERTY_NAME = "measures.isSmallTdbStoreParams";
	public static final boolean DEFAULT_IS_SMALL_TDB_STORE_PARAMS_PROPERTY_NAME = false;
	/**
	 * Passed to DaoFactory.init together with the TDB path; defaults to 2 seconds.
	 */
	public static final String SLOW_QUERY_LOG_THRESHOLD_SECONDS_PROPERTY_NAME = "measures.slowQueryLogThresholdSeconds";
	public static final int DEFAULT_SLOW_QUERY_LOG_THRESHOLD_SECONDS = 2;

	/**
	 * The LOG entry is always filled; the RDF entry is filled only when the base path property was
	 * found with a non-null value.
	 */
	private Map<StorageType, Map<ParamType, String>> params = new HashMap<>();
	/**
	 * Decides in storeResource whether incoming resources are stored as they are or are merged
	 * into existing ones.
	 */
	private MeasuresUpdateRangeProperty measuresUpdateRange;

	/**
	 * loadParams must run first because it fills the RDF entry checked next and initialises
	 * DaoFactory as a side effect.
	 */
	public MeasureService() {
		loadParams();
		// A missing RDF entry means the measures store path was absent or unreadable; a dialog is
		// shown and ExitDoor ends the application with the measures initialisation exit code.
		if (params.get(StorageType.RDF) == null) {
			System_Out_Display.addSaveError("MeasureService: the property database.properties/"+ BASE_PATH_PROPERTY_NAME +" is mandatory");
			LorratecDialog.timeOutDialog(thisLorratecApplication.getApplicationName()
					+ ": Fatal error while initializing the measure service");
			ExitDoor.exit(ExitCode.INITIALIZING_MEASURES_FAILED.getExitCode(), MeasureService.class.getName(), null,
					"Fatal error while initializing the measure service");
		}
		// The property value is mapped to an enum constant, with the property's own default used
		// when it is unset.
		measuresUpdateRange = MeasuresUpdateRangeProperty
				.find(thisLorratecApplication.getProperties(MeasuresUpdateRangeProperty.getName(), MeasuresUpdateRangeProperty.defaultValue()));
	}

	/**
	 * The null check is not synchronised, so two threads calling this at the same time may each
	 * build an instance.
	 */
	public static MeasureService getInstance() {
		if (instance == null) {
			instance = new MeasureService();
		}
		return instance;
	}

	/**
	 * Returns the live map, so changes made by callers are seen by this service.
	 */
	public Map<StorageType, Map<ParamType, String>> getParams() {
		return params;
	}

	/**
	 * sessionId is used only to read the existing resource; the store call itself always passes
	 * null.
	 */
	private void storeResource(Resource resource, String sessionId) {
		if (resource == null) {
			return;
		}
		Resource storableResource = null;
		// The cast assumes every resource passed here is an AnnotationResource.
		AnnotationResource annotationResource = (AnnotationResource) resource;
		SemanticAnnotation semanticAnnotation = annotationResource != null ? annotationResource.getAnnotation() : null;
		// Any range other than NOTHING stores the incoming resource unchanged and logs a warning
		// on every call.
		if (measuresUpdateRange != MeasuresUpdateRangeProperty.NOTHING) {
			storableResource = resource;
			LOGGER.warn(
					"'measures.update.range' property value different from \"NOTHING\": some measure updates could be saved in the database");
		} else {
			// Each link of the chain may be null; a missing annotation, calculation or measure
			// leaves measureType null.
			Calculation calculation = semanticAnnotation != null ? semanticAnnotation.getCalculation() : null;
			Measure measure = calculation != null ? calculation.getMeasure() : null;
			MeasureType measureType = measure != null ? MeasureType.getType(measure.getType()) : null;
			LocalDateTime deletedTime = semanticAnnotation != null ? semanticAnnotation.getDeletedTime() : null;
			User user = semanticAnnotation != null ? semanticAnnotation.getUser() : null;
			// A null measureType also covers a null semanticAnnotation, so the else branch can
			// safely call semanticAnnotation.getUri().
			if (measureType == null || measureType == MeasureType.SUV) {
				storableResource = resource;
			} else {
				// When the annotation already exists, only two attributes are taken from
				// the incoming resource: deletedTime and isAddedInMeasureTracker
				// (corresponding to "addedInMeasureTracker" field of SemanticAnnotation
				// class). These are updated on the existing resource when appropriate
				// instead of replacing the resource in its whole.
				Resource existingResource = AnnotationRepositoryApi.getInstance()
						.getResource(String.valueOf(semanticAnnotation.getUri()), sessionId);
				AnnotationResource existingAnnotationResource = (AnnotationResource) existingResource;
				SemanticAnnotation existingSemanticAnnotation = existingAnnotationResource != null
						? existingAnnotationResource.getAnnotation()
						: null;
				LocalDateTime existingDeletedTime = existingSemanticAnnotation != null
						? existingSemanticAnnotation.getDeletedTime()
						: null;
				// Precedence example: incoming deletedTime set, existing one null, and tracker
				// flags also different: only deletedTime and user are copied, and the flag change
				// is dropped. When neither condition holds, storableResource stays null and
				// nothing is written.
				if (existingSemanticAnnotation == null) {
					storableResource = resource;
				} else if (deletedTime != null && existingDeletedTime == null) {
					existingSemanticAnnotation.setDeletedTime(deletedTime);
					existingSemanticAnnotation.setUser(user);
					storableResource = existingResource;
				} else if (semanticAnnotation.isAddedInMeasureTracker() != existingSemanticAnnotation
						.isAddedInMeasureTracker()) {
					existingSemanticAnnotation.setAddedInMeasureTracker(semanticAnnotation.isAddedInMeasureTracker());
					storableResource = existingResource;
				}
			}
		}
		// Resources are always written with a null session id, whichever branch chose them.
		if (storableResource != null) {
			AnnotationRepositoryApi.getInstance().storeResource(storableResource, null);
		} else if (LOGGER.isDebugEnabled()) {
			// The URI is added to the debug message only when the annotation exists.
			String messageDetail = semanticAnnotation != null ? ": " + semanticAnnotation.getUri() : "";
			LOGGER.debug(
					"The passed annotation resource does not fulfill the conditions to be stored in the repository"
							+ messageDetail);
		}
	}

	/**
	 * All failures are logged and swallowed; if storing throws, the elmm status update is skipped.
	 */
	public void saveMeasure(MeasureDataModel measure, LorratecDatabaseStoreInterface db) {
		try {
			// The patient model is filled before conversion so that the converted annotation can
			// carry patient data.
			tryToFillInMissingMeasureInformation(measure, db);
			SemanticAnnotation semanticAnnotation = MeasureAnnotationConverter.getInstance().convert(measure);
			storeResource(new AnnotationResource(semanticAnnotation), null);
			// Runs after the store, so series are flagged as having measures only once storing has
			// not thrown.
			updateElmmStatusForMeasure(measure, db);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Does nothing when the model is null or already has a patient model; any failure only logs
	 * and leaves the patient model null.
	 */
	public static final void tryToFillInMissingMeasureInformation(MeasureDataModel measureDataModel,
																  LorratecDatabaseInterface db) {
		if (measureDataModel != null && measureDataModel.getPatientModel() == null) {
			try {
				// Only a LorratecDatabaseStoreInterface can back a MeasureDao. Other
				// implementations fail here and the model is left without a patient.
				if (!(db instanceof LorratecDatabaseStoreInterface)) {
					throw new IllegalArgumentException(
							"The provided db interface is not a LorratecDatabaseStoreInterface");
				}
				MeasureDao measureDao = new MeasureDao((LorratecDatabaseStoreInterface) db);
				// A missing annotated slice makes elId null, and null is passed to
				// findPatientModelByElId as it is.
				SliceModel annotatedSliceModel = measureDataModel.getAnnotatedSliceModel();
				String elId = annotatedSliceModel != null ? annotatedSliceModel.getElId() : null;
				measureDataModel.setPatientModel(measureDao.findPatientModelByElId(elId));
			} catch (Exception e) {
				LOGGER.error("Error while trying to fill in missing measure information", e);
			}
		}
	}

	/**
	 * Flags the elmm status of all the slices present in the passed measure data model
	 * as having measures.
	 * 
	 * @param measure
	 * @param db
	 */
	private void updateElmmStatusForMeasure(MeasureDataModel measure, LorratecDatabaseStoreInterface db) {
		// Each slice is flagged on its own, so a failure on one series is logged and the remaining
		// slices are still processed.
		for (SliceModel slice : measure.getSlices()) {
			String elId = slice.getElId();
			try {
				db.updateElmmStatus(elId, "[MEASR]", true);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * When a recompression is launched and was entirely successful, the elIds should
	 * be updated
	 * 
	 * @param originalDocId
	 * @param newDocId
	 */
	public void updateMeasuresElIds(String originalDocId, String newDocId) {
		// elIds are derived by appending ".1" to the document ids, for example "4521" becomes
		// "4521.1".
		try {
			String originalElId = originalDocId + ".1";
			String newElId = newDocId + ".1";
			// Deleted annotations are left out by this overload, so their series ids are not
			// renamed.
			List<AnnotationResource> annotationResources = getMeasuresFromElId(originalElId);
			for (AnnotationResource annotationResource : annotationResources) {
				for (Image image : annotationResource.getAnnotation().getImages()) {
					// Only images whose series still carries the old elId are changed; images of
					// other series in the same annotation keep their ids.
					if (originalElId.equals(image.getSeries().getInternalId())) {
						image.getSeries().setInternalId(newElId);
					}
				}
			}
			// The renamed resources are stored directly in the repository, whatever the value of
			// measures.update.range, so the new series ids are always saved.
			for (AnnotationResource annotationResource : annotationResources) {
				AnnotationRepositoryApi.getInstance().storeResource(annotationResource, null);
			}
		} catch (Exception e) {
			// A failure is logged, then reported to the watchdog when it is enabled, or otherwise
			// raised as an emergency message.
			LOGGER.error(e.getMessage(), e);
			String error = "An error occured while updating the elIds after recompression. " + e.getMessage();
			if (WatchdogManager.getInstance().isEnabled()) {
				LOGGER.error(error);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "annotation",
						"update-after-recompression", error);
			} else {
				System_Out_Display.addEmergency("annotation-update-after-recompression", error);
			}
		}
	}

	/**
	 * Retrieves a measure information from measure identifier
	 * 
	 * @param measureId
	 * @return
	 */
	public MeasureDataModel getMeasure(String measureId) {
		MeasureDataModel measureDataModel = null;
		try {
			// measureId is resolved against the annotation base URI using java.net.URI rules, so a
			// plain id replaces the last path segment of the base unless the base ends with a
			// slash.
			URI annotationUri = SemanticAnnotation.getBaseURI().resolve(measureId);
			AnnotationResource annotationResource = (AnnotationResource) AnnotationRepositoryApi.getInstance()
					.getResource(annotationUri.toString(), null);
			measureDataModel = MeasureDataModelConverter.getInstance().convert(annotationResource);
		} catch (Exception e) {
			// Any failure, including a missing resource or a failed conversion, is logged and null
			// is returned.
			LOGGER.error("Error during get measure", e);
		}
		return measureDataModel;
	}

	/**
	 * Gets the annotation resources related to the provided serie elId
	 * 
	 * @param elId
	 * @return
	 */
	public List<AnnotationResource> getMeasuresFromElId(String elId) {
		// Leaves out deleted annotations.
		return getMeasuresFromElId(elId, true);
	}

	/**
	 * Gets the annotation resources related to the provided serie elId
	 * 
	 * @param elId
	 * @param excludeDeleted
	 * @return
	 */
	public List<AnnotationResource> getMeasuresFromElId(String elId, boolean excludeDeleted) {
		// Returned as it stands on failure, so a failure partway through gives the resources
		// loaded so far, and a null elId gives an empty list.
		List<AnnotationResource> annotationResources = new ArrayList<>();
		try {
			if (elId == null) {
				throw new IllegalArgumentException("elID cannot be null");
			}
			// S'il n'y a aucune annotation à récupérer, la réponse est vide mais le traitement
			// n'échoue pas
			List<URI> annotations = AnnotationRegistryApi.getInstance()
					.getAnnotations(AnnotationRegistryQueryBuilder.build(QueryField.SERIES_ID_TM, elId, excludeDeleted));
			// A URI the repository cannot resolve adds a null entry, which callers that read
			// getAnnotation() must handle.
			for (URI annotation : annotations) {
				AnnotationResource annotationResource = (AnnotationResource) AnnotationRepositoryApi.getInstance()
						.getResource(annotation.toString(), null);
				annotationResources.add(annotationResource);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return annotationResources;
	}

	/**
	 * Gets the elId from a given serie UID
	 * 
	 * @param serieUID
	 * @param mrmi
	 * @return
	 */
	public String getElIdFromSerieUID(String serieUID, MomoRMIImpl mrmi) {
		// The empty string is returned when the lookup throws, so callers cannot tell a failure
		// from an empty result.
		String elId = "";
		try {
			// The cast means only LorratecSQL-backed RMI objects work here; other implementations
			// land in the catch block.
			elId = ((LorratecSQL) mrmi.getLorratecSQL()).getElIDFromSerieUID(serieUID);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return elId;
	}

	/**
	 * Errors are logged and not rethrown, which leaves the RDF entry absent so that the
	 * constructor's mandatory check then ends the process.
	 */
	private void loadParams() {
		try {
			// Log
			Map<ParamType, String> prms = new HashMap<ParamType, String>();
			prms.put(ParamType.LOG_FILE_PATH, logFilePath);
			params.put(StorageType.LOG, prms);
			// RDF base path
			String configPath = thisLorratecApplication.getProperties("localSQLConfigPath");
			// An empty localSQLConfigPath is treated like an absent one. The fallback folder is
			// localCfgPath; database.properties is read in that folder, as DatabasePropertiesReader does.
			if (configPath == null || configPath.isEmpty()) {
				configPath = thisLorratecApplication.getProperties("localCfgPath");
			}

			// The file name is joined with a forward slash whichever folder was chosen.
			ConfigurationFile cf = new ConfigurationFile(new File(configPath + "/database.properties"));
			cf.load(new ConfigurationFileCommon.IConfigurationFileListener() {
				@Override
				public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop)
						throws ConfigurationFileCommon.ParsingException {
					// The listener is called for each property definition; only the measures store
					// path property with a non-null value is acted on.
					if (prop != null) {
						if (prop.getName().equals(BASE_PATH_PROPERTY_NAME)) {
							if (prop.getValue() != null) {
								Map<ParamType, String> prms = new HashMap<ParamType, String>();
								prms.put(ParamType.TDB_DIR_PATH, prop.getValue());
								prms.put(ParamType.XSD_DIR_PATH, dataPath);
								params.put(StorageType.RDF, prms);

								// The threshold and the store profile are read from the
								// application properties, not from database.properties.
								int slowQueryLogThresholdSeconds = thisLorratecApplication.getIntProperty(SLOW_QUERY_LOG_THRESHOLD_SECONDS_PROPERTY_NAME, DEFAULT_SLOW_QUERY_LOG_THRESHOLD_SECONDS);
								boolean isSmallTdbStoreParams = thisLorratecApplication.getBooleanProperty(IS_SMALL_TDB_STORE_PARAMS_PROPERTY_NAME, DEFAULT_IS_SMALL_TDB_STORE_PARAMS_PROPERTY_NAME);
								// A true flag selects SMALL; every other value keeps DEFAULT, and
								// only SMALL logs a warning.
								JenaRdfConnectivityTemplate.TdbStoreParams tdbStoreParams = isSmallTdbStoreParams ? JenaRdfConnectivityTemplate.TdbStoreParams.SMALL : JenaRdfConnectivityTemplate.TdbStoreParams.DEFAULT;
								if(tdbStoreParams == JenaRdfConnectivityTemplate.TdbStoreParams.SMALL) {
									LOGGER.warn("TDB system parameters initialized through the 'SMALL' store profile (cf. '{}' server property). " +
											"This notably means that the TDB file access mode will be set to 'direct' implying " +
											"then the use of TDB's own in-heap block caching instead of memory mapped files. " +
											"By default, TDB uses memory mapped files on 64 bit Java " +
											"and its own file caching on 32 bit Java. " +
											"Leaving it to the default is strongly encouraged by Apache Jena.",
											IS_SMALL_TDB_STORE_PARAMS_PROPERTY_NAME);
								}
								// The TDB path is read back from the RDF entry just put into
								// params, so the DAO layer and params always agree on it.
								DaoFactory.getInstance().init(params.get(StorageType.RDF).get(ParamType.TDB_DIR_PATH), slowQueryLogThresholdSeconds, tdbStoreParams);

								// True is returned only after the base path was handled; every
								// other property, and a null value, returns false.
								return true;
							}
						}
					}
					return false;
				}
			});

		} catch (Exception e) {
			LOGGER.error("Error during reading the measure configuration database !", e);
		}
	}

	/**
	 * From a list of measure annotations, registers and stores them if the corresponding
	 * serie have been already stored in the repository
	 * 
	 * @param annotationResources
	 * @return
	 */
	public boolean saveMeasuresIfDocumentExists(List<AnnotationResource> annotationResources,
			LorratecDatabaseStoreInterface lorratecSQL) {
		try {
			// Groups annotations by series: an annotation is added once per image, so one spanning
			// two series ends up in both groups.
			Map<String, List<AnnotationResource>> elIdWithMeasures = new HashMap<>();
			List<String> listElIds = new ArrayList<>();
			// listElIds can hold the same elId several times, once for each image on that series.
			for (AnnotationResource annotationResource : annotationResources) {
				for (Image image : annotationResource.getAnnotation().getImages()) {
					String elId = image.getSeries().getInternalId();
					if (elIdWithMeasures.get(elId) == null) {
						elIdWithMeasures.put(elId, new ArrayList<AnnotationResource>());
					}
					elIdWithMeasures.get(elId).add(annotationResource);
					listElIds.add(elId);
				}
			}
			// Only elIds that come back as keys of this map are processed, so annotations on
			// series unknown to the database are neither stored nor flagged.
			Map<String, Integer> elIdsAndElI = lorratecSQL.getElIsOfElIds(listElIds);
			List<AnnotationResource> measuresToBeSaved = new ArrayList<>();
			for (String elId : elIdsAndElI.keySet()) {
				List<AnnotationResource> measures = elIdWithMeasures.get(elId);
				boolean allMeasuresDeleted = true;
				for (AnnotationResource annotationResource : measures) {
					if (annotationResource.getAnnotation().getDeletedTime() != null) {
						allMeasuresDeleted = false;
					}
					measuresToBeSaved.add(annotationResource);
				}
			}
			// Each resource goes through storeResource, so the measures.update.range rules still
			// decide what is actually written.
			for (AnnotationResource semanticAnnotation : measuresToBeSaved) {
				storeResource(semanticAnnotation, null);
			}
			// The status is recomputed from the registry, excluding deleted annotations, so a
			// series whose measures are all deleted gets the flag cleared.
			for (String elId : elIdsAndElI.keySet()) {
				List<AnnotationResource> measures = getMeasuresFromElId(elId);
				lorratecSQL.updateElmmStatus(elId, "[MEASR]", !measures.isEmpty());
			}
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// False is returned on any failure, but resources stored before it stay stored.
			return false;
		}

	}

	/**
	 * Saves a list of measure resources
	 * 
	 * @param semanticAnnotations
	 * @throws MeasureStorageException
	 */
	public void saveMeasures(List<AnnotationResource> semanticAnnotations) throws MeasureStorageException {
		try {
			// Stops at the first failure; earlier resources stay stored and only the message is
			// carried in MeasureStorageException.
			for (AnnotationResource annotationResource : semanticAnnotations) {
				storeResource(annotationResource, null);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new MeasureStorageException(e.getMessage());
		}

	}

	/**
	 * Retrieves the list of annotation resources of the given study, excluding the
	 * deleted ones
	 * 
	 * @param studyIdentifier
	 * @return
	 */
	public List<AnnotationResource> getMeasuresFromExam(ElMM.StudyIdentifier studyIdentifier) {
		LOGGER.debug("Retrieve measures for " + studyIdentifier);
		try {
			// Only the study instance UID of the identifier is used, and deleted annotations are
			// left out.
			return this
					.getAnnotationResourceListFromStudyInstanceUid(studyIdentifier.getStudyInstanceUid(), true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	/**
	 * Retrieves a list of annotation resources of the studies corresponding to a given
	 * accession number, excluding the deleted ones
	 * 
	 * @param accessionNumber
	 * @param db
	 * @return
	 */
	public List<AnnotationResource> getAnnotationResourceListFromAccessionNumber(String accessionNumber,
																				 LorratecDatabaseInterface db) {
		// Leaves out deleted annotations.
		return getAnnotationResourceListFromAccessionNumber(accessionNumber, true, db);
	}

	/**
	 * Retrieves a list of annotation resources of the studies corresponding to a given
	 * accession number
	 * 
	 * @param accessionNumber
	 * @param excludeDeleted
	 * @param db
	 * @return
	 */
	public List<AnnotationResource> getAnnotationResourceListFromAccessionNumber(String accessionNumber,
			boolean excludeDeleted, LorratecDatabaseInterface db) {
		List<AnnotationResource> annotationResourceList = new ArrayList<>();
		try {
			// MeasureDao needs a store interface, so any other implementation gives an empty list
			// through the catch block.
			if (!(db instanceof LorratecDatabaseStoreInterface)) {
				throw new IllegalArgumentException(
						"The provided db interface is not a LorratecDatabaseStoreInterface");
			}
			MeasureDao measureDao = new MeasureDao((LorratecDatabaseStoreInterface) db);
			// The map is built for a single accession number and read back with that same number
			// as key.
			Map<String, String> studyInstanceUidMap = measureDao
					.buildStudyInstanceUidMap(Arrays.asList(accessionNumber));
			String studyInstanceUid = studyInstanceUidMap.get(accessionNumber);
			// A missing or empty study UID is logged at info level and gives an empty list rather
			// than an error.
			if (studyInstanceUid == null || studyInstanceUid.isEmpty()) {
				LOGGER.info("No study instance UID found for '" + accessionNumber + "' accession number");
			} else {
				annotationResourceList = getAnnotationResourceListFromStudyInstanceUid(studyInstanceUid,
						excludeDeleted);
			}
		} catch (Exception e) {
			LOGGER.error(
					"Error while trying to retrieve annotation resource list from accession number: "
							+ accessionNumber,
					e);
		}
		return annotationResourceList;
	}

	/**
	 * Unlike the public lookups, this throws registry failures to its caller, which catches them.
	 */
	private List<AnnotationResource> getAnnotationResourceListFromStudyInstanceUid(String studyInstanceUid,
			boolean excludeDeleted) throws RegistryException {
		// A null UID is rejected before the registry is queried.
		if (studyInstanceUid == null) {
			throw new IllegalArgumentException("Study instance UID cannot be null");
		}
		// S'il n'y a aucune annotation à récupérer, la réponse est vide mais le traitement
		// n'échoue pas
		List<URI> annotations = AnnotationRegistryApi.getInstance().getAnnotations(
				AnnotationRegistryQueryBuilder.build(QueryField.STUDY_IUID, studyInstanceUid, excludeDeleted));
		List<AnnotationResource> annotationResources = new ArrayList<>();
		// Unresolved URIs add null entries, as in getMeasuresFromElId.
		for (URI annotation : annotations) {
			AnnotationResource annotationResource = (AnnotationResource) AnnotationRepositoryApi.getInstance()
					.getResource(annotation.toString(), null);
			annotationResources.add(annotationResource);
		}
		return annotationResources;
	}

	/**
	 * Retrieves the list of measure annotation resources of the studies corresponding to
	 * a given patient hospital ID, excluding the deleted ones
	 * 
	 * @param patientHospitalId
	 * @param db
	 * @return
	 */
	public List<AnnotationResource> getAnnotationResourceListFromPatientHospitalId(String patientHospitalId,
																				   LorratecDatabaseInterface db) {
		// Leaves out deleted annotations.
		return getAnnotationResourceListFromPatientHospitalId(patientHospitalId, true, db);
	}

	/**
	 * Retrieves the list of measure annotation resources of the studies corresponding to
	 * a given patient hospital ID
	 * 
	 * @param patientHospitalId
	 * @param excludeDeleted
	 * @param db
	 * @return
	 */
	public List<AnnotationResource> getAnnotationResourceListFromPatientHospitalId(String patientHospitalId,
			boolean excludeDeleted, LorratecDatabaseInterface db) {
		List<AnnotationResource> annotationResourceList = new ArrayList<>();
		try {
			// The store check is made first, but the later cast to LorratecSQL is stricter; any
			// other store implementation ends in the catch block with an empty list.
			if (!(db instanceof LorratecDatabaseStoreInterface)) {
				throw new IllegalArgumentException(
						"The provided db interface is not a LorratecDatabaseStoreInterface");
			}
			// The db is cast to LorratecSQL, so other store implementations fail here and return an
			// empty list.
			List<Patient> patientVector = ((LorratecSQL) db)
					.findPatientIFromIdentifiers(new PersonIdentifiers(patientHospitalId), null, null);
			// Only the first matching patient is used when the identifiers match several patients.
			Patient patient = null;
			if (patientVector != null && !patientVector.isEmpty()) {
				patient = patientVector.get(0);
			}
			if (patient == null) {
				LOGGER.info("No patient found for '" + patientHospitalId + "' hospital ID");
			} else {
				// Rebuilds the patient's semantic form so that its URI matches the one under which
				// annotations were registered; the URI depends on these identifiers, name, gender
				// and birth date.
				SemanticPatient semanticPatient = new SemanticPatient();
				semanticPatient.setIdentifiers(Arrays.asList(new Identifier(IdType.PRIMARY, patient.getKey(), null, null),
						new Identifier(IdType.PRIMARY, patientHospitalId, IssuerManager.getInstance().getLocal().namespace, null)));
				semanticPatient.setName(new PersonName(patient.getLastName(), patient.getFirstName()));
				semanticPatient.setGender(Gender.getEnum(patient.getSex().getDicomEquivalent()));
				// The birth date is turned into a LocalDate in the system default time zone, so
				// the day can change if the server zone differs from the one used at registration.
				if (patient.getBirthDate() != null) {
					Instant instant = Instant.ofEpochMilli(patient.getBirthDate().getTime().getTime());
					LocalDate birthDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate();
					semanticPatient.setBirthDate(birthDate);
				}
				// Must run after every field is set, since the registry is queried by the URI it
				// builds.
				semanticPatient.buildUri();
				List<URI> annotationUriList = AnnotationRegistryApi.getInstance().getAnnotations(
						AnnotationRegistryQueryBuilder.build(QueryField.PATIENT_URI,
								String.valueOf(semanticPatient.getUri()), excludeDeleted));
				// Read once outside the loop and reused for the technical identifier added to each
				// resource.
				Issuer local = IssuerManager.getInstance().getLocal();
				for (URI annotationUri : annotationUriList) {
					AnnotationResource annotationResource = (AnnotationResource) AnnotationRepositoryApi
							.getInstance().getResource(String.valueOf(annotationUri), null);
					// Each loaded annotation gets the hospital ID as a TECHNICAL identifier under
					// the local namespace; this is done in memory only and is not stored.
					if (annotationResource != null) {
						annotationResource.getAnnotation().getSemanticPatient().addIdentifier(
								new Identifier(IdType.TECHNICAL, patientHospitalId, local.namespace, null));
					}
					// Null resources are still added to the list, since this line is outside the
					// null check.
					annotationResourceList.add(annotationResource);
				}
			}
		} catch (Exception e) {
			LOGGER.error(
					"Error while trying to retrieve annotation resource list from patient hospital ID: "
							+ patientHospitalId,
					e);
		}
		return annotationResourceList;
	}

	/**
	 * Retrieves the list of annotation resources created for a given image UID,
	 * excluding the deleted ones
	 * 
	 * @param imageSopInstanceUid
	 * @return
	 */
	public List<AnnotationResource> getAnnotationResourceListFromImageSopInstanceUid(
			String imageSopInstanceUid) {
		// Leaves out deleted annotations.
		return getAnnotationResourceListFromImageSopInstanceUid(imageSopInstanceUid, true);
	}

	/**
	 * Retrieves the list of annotation resources created for a given image UID
	 * 
	 * @param imageSopInstanceUid
	 * @param excludeDeleted
	 * @return
	 */
	public List<AnnotationResource> getAnnotationResourceListFromImageSopInstanceUid(String imageSopInstanceUid,
			boolean excludeDeleted) {
		List<AnnotationResource> annotationResourceList = new ArrayList<>();
		try {
			// A null UID is logged through the catch block and gives an empty list.
			if (imageSopInstanceUid == null) {
				throw new IllegalArgumentException("Image SOP instance UID cannot be null");
			}
			// S'il n'y a aucune annotation à récupérer, la réponse est vide mais le
			// traitement n'échoue pas
			List<URI> annotationUriList = AnnotationRegistryApi.getInstance().getAnnotations(
					AnnotationRegistryQueryBuilder.build(QueryField.IMAGE_SOP_IUID, imageSopInstanceUid,
							excludeDeleted));
			// As in the other lookups, unresolved URIs give null entries, and a failure partway
			// through keeps the resources already loaded.
			for (URI annotationUri : annotationUriList) {
				AnnotationResource annotationResource = (AnnotationResource) AnnotationRepositoryApi
						.getInstance().getResource(String.valueOf(annotationUri), null);
				annotationResourceList.add(annotationResource);
			}
		} catch (Exception e) {
			LOGGER.error(
					"Error while trying to retrieve annotation resource list from image SOP instance UID: "
							+ imageSopInstanceUid,
					e);
		}
		return annotationResourceList;
	}

	/**
	 * Retrieves the raw serialized data of the annotation URI given as parameter
	 * 
	 * @param annotationUri
	 * @return
	 */
	public String getAnnotationSerializedDataText(URI annotationUri) {
		// Reads with a null session id; exceptions are not caught here.
		return AnnotationRepositoryApi.getInstance().getSerializedData(annotationUri, null);
	}

	/**
	 * Constructs a graph containing the input annotation URIs and their first adjacent
	 * RDF objects. The returning graph is serialized with the RDF syntax given by
	 * rdfSyntaxKey.
	 * 
	 * @param uriList
	 * @param rdfSyntaxKey
	 * @return serialized graph
	 */
	public String getUriListNearbyGraph(List<URI> uriList, String rdfSyntaxKey) {
		// The empty string is returned when building or serialising the graph fails.
		String nearbyGraph = "";
		try {
			// The technical DAO writes the serialised graph into this buffer, which is then
			// decoded as UTF-8.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TechnicalDao technicalDao = DaoFactory.getInstance().getJenaTdbTechnicalDao();
			technicalDao.constructNearbyGraph(uriList, out, new JenaRdfSyntax(rdfSyntaxKey));
			nearbyGraph = out.toString("UTF-8");
		} catch (Exception e) {
			LOGGER.error("Error while trying to retrieve the nearby graph", e);
		}
		return nearbyGraph;
	}

	/**
	 * Gets the list of existing annotation's internal ID from a list of URI.
	 * 
	 * @param uriList
	 * @return
	 * @throws RegistryException
	 */
	public Map<URI, List<String>> getExistingAnnotationInternalIdMapFromUriList(List<URI> uriList)
			throws RegistryException {
		// Exceptions from the DAO reach the caller, unlike in the lookup methods above.
		AnnotationDao annotationDao = DaoFactory.getInstance().getJenaTdbAnnotationDao();
		return annotationDao.getExistingAnnotationInternalIdMapFromUriList(uriList);
	}

	/**
	 * Gets the set of existing annotation's URI in a set of URI
	 * 
	 * @param uriSet
	 * @return
	 * @throws RegistryException
	 */
	public Set<URI> getExistingAnnotationUriSetIn(Set<URI> uriSet) throws RegistryException {
		// Gives the subset of uriSet that already exists as annotations, as reported by the DAO.
		AnnotationDao annotationDao = DaoFactory.getInstance().getJenaTdbAnnotationDao();
		return annotationDao.getExistingAnnotationUriSetIn(uriSet);
	}

	/**
	 * Traces some modifications on measures with access log entries and audit trail
	 * 
	 * @param annotationResources
	 * @param lorratecSQL
	 * @param connectedUser
	 */
	public void logMeasuresModifications(List<AnnotationResource> annotationResources,
			LorratecDatabaseStoreInterface lorratecSQL, ConnectionInfo connectedUser) {
		// An exception outside the two try blocks, for example from conversion or from building
		// the message, stops the whole loop.
		for (AnnotationResource annotationResource : annotationResources) {
			// Annotations that are not measures are skipped, so they get neither an access log
			// entry nor an audit event.
			if (!annotationResource.getAnnotation().isMeasureAnnotation()) {
				continue;
			}
			MeasureDataModel measure = MeasureDataModelConverter.getInstance().convert(annotationResource);
			// A set deletedTime marks a removal; every other annotation is audited as an addition.
			AuditorEventType auditorEventType;
			if (annotationResource.getAnnotation().getDeletedTime() != null) {
				auditorEventType = AuditorEventType.AUDIT_DELETE_MEASURE;
			} else {
				auditorEventType = AuditorEventType.AUDIT_ADD_MEASURE;
			}
			// Example entry: MSR[uri] - ELID[series internal id] - VALUE[measure value] -
			// CREATOR[login name].
			StringBuilder measuresSb = new StringBuilder();
			measuresSb.append("MSR[").append(annotationResource.getAnnotation().getUri().toString())
					.append("] - ELID[")
					.append(annotationResource.getAnnotation().getSemanticSeries().getInternalId())
					.append("]").append(" - VALUE[").append(measure.getMeasureValue()).append("]")
					.append(" - CREATOR[")
					.append(annotationResource.getAnnotation().getSemanticUser().getLoginName())
					.append("]");
			// The same deletedTime test as above chooses the access log type, so the log entry and
			// the audit event always agree.
			String type;
			if (annotationResource.getAnnotation().getDeletedTime() != null) {
				type = "MSR_REMOVED";
			} else {
				type = "MSR_UPDATED";
			}
			try {
				// The access log is written only for a known connected user; a failure is logged
				// and the audit step still runs.
				if (connectedUser != null && connectedUser.getUserInstance() != null) {
					lorratecSQL.addAccessLog(connectedUser.getUserInstance().getLogin(),
							connectedUser.getOSUser(), connectedUser.getKeyName(),
							connectedUser.getMyProfileName(),
							connectedUser.getAddress() != null ? connectedUser.getAddress().toString()
									: null,
							-1, Calendar.getInstance(), type, measuresSb.toString());

				}
			} catch (Exception e) {
				LOGGER.error("Error while updating access log for measures modification", e);
			}
			// Auditing has its own try block, so a builder failure is logged and the next
			// annotation is still processed.
			if (connectedUser != null && connectedUser.getUserInstance() != null) {
				try {
					AuditorBuilder auditorBuilder = AuditorBuilderHelper
							.generateServerSideBuilder(connectedUser, null)
							.withStudyInstance(annotationResource.getAnnotation().getSemanticStudy(),
									null)
							.withPatientInformation(
									annotationResource.getAnnotation().getSemanticPatient())
							.withSerieInstance(
									annotationResource.getAnnotation().getSemanticSeries()
											.getInstanceUid(),
									annotationResource.getAnnotation().getSemanticSeries()
											.getInternalId())
							.withMeasure(measure.getMeasureId(), measure.getType().getLabel())
							.withAuditorEventType(auditorEventType);
					Auditor.audit(auditorBuilder);
				} catch (Exception e) {
					LOGGER.error("Impossible to construct the audit element", e);
				}
			}
		}
	}
}
