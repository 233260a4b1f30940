/*
 * Keeps one shared registry of measure data models keyed by measure ID and ties it to image
 * viewers, the measure management window and the server. Viewer and drawing-tool events arrive
 * through eventReceived, which records new or removed measures and forwards the events to
 * listeners of this manager's own producer. Measures reach the registry from those events, from
 * server queries converted from annotation resources, and from XML import. They are drawn back
 * onto viewers by building one typed overlay object per measure and slice. Saving runs the
 * registry through consistency, permission and update-range filters, then sends annotation and
 * semantic document messages to the server, each retried once after restarting the connection. A
 * viewer's SOP and exam information (updateSop, updatePatientInfoFromIsv) must be filled before
 * measures can be shown or listed for it.
 */
package lorratec.measure.tmr;

import com.lorratec.annotation.repository.converter.AnnotationResourceConverter;
import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.annotation.repository.converter.annotation.measuredatamodel.SemiaAnnotationConverter;
import com.lorratec.annotation.repository.converter.document.measuredatamodel.SemanticDocumentConverter;
import com.lorratec.core.measure.exception.MeasureRetrieveException;
import com.lorratec.core.measure.exception.MeasureStorageException;
import com.lorratec.core.measure.model.AngleDataModel;
import com.lorratec.core.measure.model.CircleDataModel;
import com.lorratec.core.measure.model.CobbAngleDataModel;
import com.lorratec.core.measure.model.DistanceDataModel;
import com.lorratec.core.measure.model.DosePointerDataModel;
import com.lorratec.core.measure.model.Echo1DataModel;
import com.lorratec.core.measure.model.Echo2aDataModel;
import com.lorratec.core.measure.model.Echo2bDataModel;
import com.lorratec.core.measure.model.Echo3DataModel;
import com.lorratec.core.measure.model.EllipseDataModel;
import com.lorratec.core.measure.model.HeightDataModel;
import com.lorratec.core.measure.model.HounsfieldDataModel;
import com.lorratec.core.measure.model.LabelTextDataModel;
import com.lorratec.core.measure.model.LineDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureDataModelWithData;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.core.measure.model.MeasureValueModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.PixelSpacingModel;
import com.lorratec.core.measure.model.PointDataModel;
import com.lorratec.core.measure.model.PolylineDataModel;
import com.lorratec.core.measure.model.QuickLabelDataModel;
import com.lorratec.core.measure.model.RectangleDataModel;
import com.lorratec.core.measure.model.RightAngleDataModel;
import com.lorratec.core.measure.model.RoiDataModel;
import com.lorratec.core.measure.model.SUVDataModel;
import com.lorratec.core.measure.model.SegmentDataModel;
import com.lorratec.core.measure.model.SerieModel;
import com.lorratec.core.measure.model.ShortAxisDataModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.core.measure.model.VolumeDataModel;
import com.lorratec.core.measure.model.VolumeWithMaskDataModel;
import com.lorratec.core.measure.model.common.MeasureLabel;
import com.lorratec.core.measure.model.common.ParamType;
import com.lorratec.core.measure.server.MeasureRetrieveProvider;
import com.lorratec.core.measure.server.MeasureStorageProvider;
import com.lorratec.core.measure.server.StorageType;
import com.lorratec.core.measure.server.aim.MeasureRetrieveAim;
import com.lorratec.core.measure.server.aim.MeasureStorageAim;
import com.lorratec.core.measure.server.log.MeasureStorageLog;
import com.lorratec.dicom.DicomBuilderManager;
import com.lorratec.dicom.builders.DicomBuilder;
import com.lorratec.dicom.builders.DicomType;
import com.lorratec.dicom.propagation.PropagationChannel;
import com.lorratec.dicom.propagation.PropagationChannelManager;
import com.lorratec.dicom.propagation.PropagationChannelType;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.PersonName;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.annotation.semantics.SemanticDocument;
import com.lorratec.model.core.dicom.DicomUtilities;
import com.lorratec.model.core.resources.AnnotationResource;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.MeasuresUpdateRangeProperty;
import lorratec.measure.message.AddDocumentJsonMessage;
import lorratec.measure.message.AddMeasuresJsonMessage;
import lorratec.measure.message.GetDocumentJsonMessage;
import lorratec.measure.message.GetElIdFromSerieUIDMessage;
import lorratec.measure.message.GetHospitalIdFromNameAndBirthdateMessage;
import lorratec.measure.message.GetMeasuresFromExamJsonMessage;
import lorratec.measure.message.GetUserIdFromLoginMessage;
import lorratec.measure.tmr.events.MeasuresRemovedFromTrackerEvent;
import lorratec.measure.tmr.events.NewMeasureEvent;
import lorratec.measure.tmr.events.RemoveMeasureEvent;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.model.MeasureManagementModel;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.measure.tmr.model.ExamInfoModel;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.Viewer;
import lorratec.om.ViewerWithFusion;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.OrthoWindowUtilities;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextCache;
import lorratec.om.image.events.RetrieveMeasureFailedEvent;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectAngle;
import lorratec.om.image.layer.ComplexObjectCircle;
import lorratec.om.image.layer.ComplexObjectCircleROI;
import lorratec.om.image.layer.ComplexObjectCobbAngle;
import lorratec.om.image.layer.ComplexObjectDistance;
import lorratec.om.image.layer.ComplexObjectDosePointer;
import lorratec.om.image.layer.ComplexObjectEcho1;
import lorratec.om.image.layer.ComplexObjectEcho2a;
import lorratec.om.image.layer.ComplexObjectEcho2b;
import lorratec.om.image.layer.ComplexObjectEcho3;
import lorratec.om.image.layer.ComplexObjectEllipse;
import lorratec.om.image.layer.ComplexObjectHeight;
import lorratec.om.image.layer.ComplexObjectHoundsfield;
import lorratec.om.image.layer.ComplexObjectLabelText;
import lorratec.om.image.layer.ComplexObjectLine;
import lorratec.om.image.layer.ComplexObjectPoint;
import lorratec.om.image.layer.ComplexObjectPolygonalROI;
import lorratec.om.image.layer.ComplexObjectPolyline;
import lorratec.om.image.layer.ComplexObjectQuickLabel;
import lorratec.om.image.layer.ComplexObjectRectangle;
import lorratec.om.image.layer.ComplexObjectRectangleROI;
import lorratec.om.image.layer.ComplexObjectRightAngle;
import lorratec.om.image.layer.ComplexObjectSegment;
import lorratec.om.image.layer.ComplexObjectShortAxis;
import lorratec.om.image.layer.ComplexObjectVolumeWithMask;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.ObjectReferences;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.om.image.layer.actions.ActionObjectDrawOrMeasure;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.image.volume.ComplexObjectVolumeDetection;
import lorratec.om.image.volume.toolbar.VolumeDetectionToolbar;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecDialogMessageContent;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;
import lorratec.util.thisLorratecApplicationCommon;

import telvetro.om.image.dynamic.DynamicImageSequence;
import telvetro.om.image.dynamic.DynamicImageWindow;

public final class MeasureManager implements IEventListener {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
	/**
	 * Viewers announced by new-viewer events, held without duplicates; when the last one is
	 * removed through removeImageSlice, the whole manager state is disposed.
	 */
	private List<ImageSliceViewer> imageSliceViewers;
	/**
	 * Created lazily by getInstance; the constructor registers this instance as a listener on four
	 * event sources.
	 */
	private static MeasureManager instance;
	/**
	 * Receives every event this manager forwards to its own listeners; setEventProducer can
	 * replace it.
	 */
	private IEventProducer eventProducer;
	/**
	 * Created on first need by several entry points: loading on a viewer, loading for an exam,
	 * showWindow and the document-open callbacks. dispose drops it, and many methods do nothing
	 * while it is null.
	 */
	private MeasureManagementController controller;

	/**
	 * Main registry keyed by measure ID; the blocks that fill, copy or clear it synchronize on
	 * this map.
	 */
	private Map<String, MeasureDataModel> measures = new HashMap<String, MeasureDataModel>();


	/**
	 * Maps a measure ID to the keys (see getSliceKey) of the slices where an object was already
	 * created for it, so the same measure is not drawn twice on one slice.
	 */
	private Map<String, Set<String>> slices = new HashMap<String, Set<String>>();
	/**
	 * Exam information per viewer, filled by updatePatientInfoFromIsv; a viewer with no entry is
	 * refused by the loading, external-measure and new-measure paths.
	 */
	private Map<ImageSliceViewer, ExamInfoModel> patientInfos = new HashMap<ImageSliceViewer, ExamInfoModel>();
	/**
	 * SOP instance UID currently shown on each viewer's default slice, with a "|frame" suffix for
	 * multi-frame origins; the controller filters its table with this value.
	 */
	private Map<ImageSliceViewer, String> sops = new HashMap<ImageSliceViewer, String>();

	/**
	 * Exam information used when measures are loaded for an exam header rather than for a viewer.
	 */
	private ExamInfoModel patientInfo;

	/**
	 * Set as a side effect of getFilteredMeasures when a selected measure carries a
	 * measure-tracker label that forbids editing; saveMeasures reads it right after that call.
	 */
	private boolean hasMeasureTrackerMeasure;
	
	/**
	 * Folder passed to the XML storage and retrieval providers as the schema directory.
	 */
	private String dataPath = thisLorratecApplication.getProperties("localBasePath")+File.separatorChar+"data";
	
	/**
	 * Log file given to the log storage provider on each save.
	 */
	private String logFilePath = thisLorratecApplication.getProperties("localSysInfoPath")+File.separator+"ToolsMeasures.log";
	
	/**
	 * Data models taken off a viewer because they could not be displayed or saved, grouped by
	 * viewer; containsMeasureInError and removeMeasureInError read and edit these lists.
	 */
	private Map<ImageSliceViewer, List<MeasureDataModel>> measuresInError;

	/**
	 * Private, so getInstance is the only way to get the manager; listeners are registered last,
	 * after the collections that event handling touches exist.
	 */
	private MeasureManager() {
		super();
		this.eventProducer = new DefaultEventProducer();
		this.measuresInError = new HashMap<ImageSliceViewer, List<MeasureDataModel>>();
		this.imageSliceViewers = new ArrayList<ImageSliceViewer>();
		this.initListeners();
	}
	
	/**
	 * Subscribes to viewer lifecycle, drawing tool, volume detection toolbar and preview frame
	 * events, all handled by eventReceived.
	 */
	private void initListeners() {
		ViewerManager.getEventProducer().addEventListener(this);
		ActionObjectDrawOrMeasure.getEventProducer().addEventListener(this);
		VolumeDetectionToolbar.getEventProducer().addEventListener(this);
		PreviewFramesManager.getInstance().addEventListener(this);
	}

	/**
	 * Creates the manager on the first call and returns that same instance on every later call.
	 */
	public static MeasureManager getInstance() {
		if (instance == null) {
			instance = new MeasureManager();
		}
		return instance;
	}

	/**
	 * Toggles the selection of a measure object and mirrors it in the management window. The
	 * current state is read first, then treated as unselected when forceSelection is set or the
	 * object is silently selected, so those cases always end selected and highlighted. Otherwise a
	 * selected object is unhighlighted (null passed to the controller) and deselected. An object
	 * without a data model, or a call made while no controller exists, changes nothing.
	 */
	public void select(ComplexObject co, boolean forceSelection) {
		boolean selected = co.isSelected();
		if(forceSelection){
			selected = false;
		}		
		if (co.getDataModel() == null) {
			return;
		}

		if (co.isSilentSelected()) {
			selected = false;
		}

		if (controller != null) {
			controller.highLightMeasure(selected ? null : co);
			co.setSelected(!selected);
		}
	}

	/**
	 * Highlights the object in the management table without touching its selected flag.
	 */
	public void silentSelect(ComplexObject co) {
		if (controller != null) {
			controller.highLightMeasure(co);
		}
	}

	/**
	 * Reports whether a viewer shows several studies. More than one displayed study is enough.
	 * Otherwise it also counts as fusion when the viewer concerns more than one document while its
	 * study has fewer than two joined documents. Example: one displayed study, 2 concerned
	 * documents and 0 joined gives true; the same with 2 joined gives false. A null viewer gives
	 * false.
	 */
	public boolean isFusion(ImageSliceViewer viewer) {
		if (viewer == null) {
			return false;
		}
		DisplayedStudyList displayedStudyList = viewer.getDisplayedStudies();
		if (displayedStudyList != null && displayedStudyList.size() > 1) {
			return true;
		}
		List<DocMM> concernedDocuments = viewer.getConcernedDocuments();
		int concernedDocumentsSize = concernedDocuments != null ? concernedDocuments.size() : 0;
		DisplayedStudy displayedStudy = viewer.getCurrentDisplayedStudy();
		// The current displayed study is preferred, and the viewer's own study is the fallback; a
		// missing study counts as zero joined documents.
		dicomStudy study = displayedStudy != null ? displayedStudy.getDicomStudy() : viewer.getDicomStudy();
		List<DocMM> joinedDocuments = study != null ? study.getJoinedDocuments() : null;
		int joinedDocumentsSize = joinedDocuments != null ? joinedDocuments.size() : 0;
		return concernedDocumentsSize > 1 && joinedDocumentsSize < 2;
	}

	/**
	 * Finds the selected measure among the visible objects of the image shown on the default slice
	 * and returns its data model. The object found is deselected as a side effect. Returns null
	 * when there is no default slice or layer list, when no measure is selected, or when an
	 * exception is caught and logged.
	 */
	public MeasureDataModel getLastMeasure(ImageSliceViewer viewer) {
		try {
			ImageSlice imageSlice = viewer.getDefaultImageSlice();
			if (imageSlice == null) {
				return null;
			}
			DisplayedImage displayedImage = imageSlice.getCurrentDisplayedImage();
			// The displayed image wins over the slice's own image when both exist; a missing image
			// or layer list ends in null.
			dicomImage displayedDicomImage = displayedImage != null ? displayedImage.getDicomImage() : imageSlice.getDicomImage();
			ImageLayerList imageLayerList = displayedDicomImage != null ? displayedDicomImage.getImageLayers() : null;
			List<ObjectOverlay> measures = imageLayerList != null ? imageLayerList.getVisibleObjects() : null;
			if (measures == null) {
				return null;
			} else if (!measures.isEmpty()) {
				ComplexObject selectedMeasure = null;
				// Walking from the last index down gives the first hit to the object nearest the
				// end of the list.
				for (int i = measures.size(); i > 0; i--) {
					ObjectOverlay measure = measures.get(i - 1);
					if (measure instanceof ComplexObject) {
						if (((ComplexObject) measure).getDataModel() == null) {
							// do nothing
						} else {
							ComplexObject measureObject = (ComplexObject) measure;
							if (measureObject.isSelected()) {
								selectedMeasure = measureObject;
								selectedMeasure.setSelected(false);
								break;
							}
						}
					}
				}
				return selectedMeasure == null ? null : selectedMeasure.getDataModel();
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Collects the data models of the given type from the visible objects of the default slice's
	 * current image, in reverse list order. Returns null only when the viewer has no default
	 * slice; returns an empty list when nothing matches or when an exception is logged.
	 */
	public List<MeasureDataModel> getAllMeasures(ImageSliceViewer viewer, MeasureType measureType) {
		List<MeasureDataModel> measureList = new ArrayList<MeasureDataModel>();
		try {
			ImageSlice imageSlice = viewer.getDefaultImageSlice();
			if (imageSlice == null) {
				return null;
			}
			DisplayedImage displayedImage = imageSlice.getCurrentDisplayedImage();
			dicomImage displayedDicomImage = displayedImage != null ? displayedImage.getDicomImage() : imageSlice.getDicomImage();
			ImageLayerList imageLayerList = displayedDicomImage != null ? displayedDicomImage.getImageLayers() : null;
			List<ObjectOverlay> measures = imageLayerList != null ? imageLayerList.getVisibleObjects() : null;
			if (measures != null && !measures.isEmpty()) {

				for (int i = measures.size(); i > 0; i--) {
					ObjectOverlay measure = measures.get(i - 1);
					if (measure instanceof ComplexObject) {
						if (((ComplexObject) measure).getDataModel() == null) {
							// do nothing
						} else {
							ComplexObject measureObject = (ComplexObject) measure;
							MeasureDataModel measureDataModel = measureObject.getDataModel();
							if (measureDataModel != null && measureDataModel.getType().equals(measureType)) {
								measureList.add(measureDataModel);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return measureList;
	}


	/**
	 * Lists the data models of the measure objects on a viewer. In a 3D viewer, a null slice means
	 * every displayed image of every slice, and a given slice means all objects of that slice's
	 * image, visible or not. In other viewers, a given slice contributes the visible objects of
	 * its displayed images, and a null slice those of the default slice. Empty when the viewer has
	 * no default slice; an exception is logged and the partial result is returned.
	 */
	private List<MeasureDataModel> getMeasuresOnCurrentSlice(ImageSliceViewer viewer, ImageSlice imageSlice) {
		List<MeasureDataModel> results = new ArrayList<MeasureDataModel>();
		if (viewer.getDefaultImageSlice() == null) {
			return results;
		}
		try {
			List<ObjectOverlay> measures = new ArrayList<ObjectOverlay>();
			if (viewer.getTypeOfViewer() == ViewerType.VIEWER_3D) {
				if (imageSlice == null) {
					for (ImageSlice slice : viewer.getImageSlices()) {
						List<DisplayedImage> displayedImages = slice.getDisplayedImages();
						for (DisplayedImage displayedImage : displayedImages) {
							measures.addAll(displayedImage.getDicomImage().getImageLayers().getVisibleObjects());
						}
					}
				} else {
					measures.addAll(imageSlice.getDicomImage().getObjects());
				}
			} else {
				if (imageSlice != null) {
					List<DisplayedImage> displayedImages = imageSlice.getDisplayedImages();
					for (DisplayedImage displayedImage : displayedImages) {
						measures.addAll(displayedImage.getDicomImage().getImageLayers().getVisibleObjects());
					}
				} else {
					// This takes the layer's own list rather than a new one, and it is only read
					// below.
					measures = viewer.getDefaultImageSlice().getDicomImage().getImageLayers().getVisibleObjects();
				}
			}
			for (int i = measures.size(); i > 0; i--) {
				ObjectOverlay measure = measures.get(i - 1);
				if (measure instanceof ComplexObject) {
					if (((ComplexObject) measure).getDataModel() == null) {
						// do nothing
					} else {
						MeasureDataModel measureDataModel = ((ComplexObject) measure).getDataModel();
						results.add(measureDataModel);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * A measure counts as displayed when either the slice registry or the objects present on the
	 * slice know it. The second check also finds objects attached by openDocumentOnSlice, which
	 * never go through addMeasureToSliceList. The method is synchronized on the manager instance.
	 */
	private synchronized boolean isMeasureAlreadyDisplayed(MeasureDataModel measure, ImageSliceViewer viewer, ImageSlice imageSlice) {
		return isMeasureAlreadyDisplayedMap(measure, viewer, imageSlice) || isMeasureAlreadyDisplayedList(measure, viewer, imageSlice);
	}

	/**
	 * Looks the measure ID up in the slices registry and checks for the key of this viewer and
	 * slice.
	 */
	private boolean isMeasureAlreadyDisplayedMap(MeasureDataModel measure, ImageSliceViewer viewer, ImageSlice imageSlice) {
		String measureID = measure.getMeasureId();
		
		String sliceKey = getSliceKey(viewer, imageSlice);
		Set<String> slicesForMeasure = slices.get(measureID);
		boolean result = slicesForMeasure != null && slicesForMeasure.contains(sliceKey);
		// Logging is guarded because building the arguments calls into the slice and the viewer.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Measure '{}' is {} displayed on slice  ['#{}' -> '{}'] for  viewer ['#{}' -> '{}']", measureID, (result ? "already" : "not yet"), sliceKey, imageSlice.getSliceParam().getSliceNumber(), viewer.hashCode(), viewer.getTitle());
		}

		return result;
	}

	/**
	 * Relies on MeasureDataModel.equals to match the measure against each model found on the
	 * slice.
	 */
	private boolean isMeasureAlreadyDisplayedList(MeasureDataModel measure, ImageSliceViewer viewer, ImageSlice imageSlice) {
		boolean found = false;
		List<MeasureDataModel> availableMeasures = getMeasuresOnCurrentSlice(viewer, imageSlice);
		for (MeasureDataModel measureFound : availableMeasures) {
			if (measureFound.equals(measure)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Builds a key from the hash codes of the viewer and the slice joined by "$"; a viewer hashing
	 * to 12345 and a slice hashing to 678 give "12345$678".
	 */
	private String getSliceKey(ImageSliceViewer viewer, ImageSlice imageSlice) {
		String sliceKey = viewer.hashCode() + "$";
		sliceKey += imageSlice.hashCode();
		return sliceKey;
	}
	
	/**
	 * Applies the focus point stored in the measure to the viewer
	 * and notifies the viewer of a user navigation.
	 *   
	 * @param measureDataModel
	 * 			a measure holding a focus point
	 * @param imageSliceViewer
	 * 			the viewer where the focus point is applied
	 */
	private static void setMeasureFocusPoint(MeasureDataModel measureDataModel, ImageSliceViewer imageSliceViewer){
		// Nothing happens when the measure stores no focus point. After navigation is reported,
		// each slice's navigating flag is cleared again.
		if (measureDataModel.getFocusPoint() != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Manually setting the viewer #{} as the last one the user was navigating", imageSliceViewer.hashCode());
			}
			// The stored focus point is cast to PatientPosition3D, so it must have been saved as
			// one.
			imageSliceViewer.setFocusPoint((PatientPosition3D) measureDataModel.getFocusPoint()); 
			String reason = "MeasureManager.setMeasureFocusPoint from measure ["+measureDataModel.getMeasureId()+"]";
			imageSliceViewer.onUserNavigated(reason);
			imageSliceViewer.getImageSlices().forEach(s -> s.setNavigating(false));
		}
	}
	
	/**
	 * Retrieve the dicomImage associated with the measureDataModel
	 */
	private static dicomImage retrieveMeasureDicomImage(MeasureDataModel measureDataModel, ImageSliceViewer imageSliceViewer){
		// Searches every image list of the viewer for the image whose SOP instance UID equals the
		// SOP of the measure's first slice. The break only leaves the inner list, so a later list
		// holding the same SOP replaces the earlier match. Returns null when the measure has no
		// slices or no image matches.
		List<List<dicomImage>> allDicomImages = imageSliceViewer.getAllDicomImages();
		dicomImage measureDicomImage = null;
		for (List<dicomImage> dicomImages : allDicomImages) {
			for (dicomImage candidateImage : dicomImages) {
				String sop = candidateImage.getDicomHeader().getSOPInstanceUID();
				if (sop != null && measureDataModel.getSlices() != null && !measureDataModel.getSlices().isEmpty() && sop.equals(measureDataModel.getSlices().get(0).getSOP())) {
					measureDicomImage = candidateImage;
					break;
				}
			}
		}	
		return measureDicomImage;
	}

	/**
	 * Brings the image a measure was drawn on into view, reusing an open viewer of the measure's
	 * document or opening the document when none fits. Measures of dimension 3 go through 3D
	 * viewers and their MPR layout; all others go through 2D viewers. It only acts when the
	 * application's reference frame is a BorneGUI, because the element lookup comes from it. Any
	 * exception is logged with the measure ID.
	 */
	public void openDocumentOnSlice(MeasureDataModel measure, final boolean loadMeasures) {
		if (measure == null) {
			LOGGER.error("Impossible to open document for NULL measure");
			return;
		}
		try {
			String elId = measure.getAnnotatedSliceModel().getElId();
			boolean openNewDoc = true;
			//Only Borneo supported at the moment as the ElId-to-ElMM conversion is borneo-only 
			if(!(thisLorratecApplication.getReferenceFrame() instanceof BorneGUI)){
				return;
			}
			BorneGUI born = (BorneGUI)thisLorratecApplication.getReferenceFrame();
			// May be null; only the 2D branch checks it, to report a missing document.
			ElMM element = born.getElMMfromElId(elId);
			if (measure.getDimension().intValue() == 3) {
				// find viewer for this document
				List<Viewer> viewers = ViewerManager.getViewerListForDoc(elId);
				boolean changeLayout = false;
				ImageSliceViewer lastSliceViewer = null;

				// A SUV measure with more than one slice is handled as a fusion measure: its
				// reslice axes are never changed, and the document is reopened through the fusion
				// open call.
				boolean suvDoneInFusion = (measure.getSlices().size() > 1 && measure instanceof SUVDataModel);
				
				//0. Measure MPR layout (default layout if the measure has none)
				String layout = OrthoWindowUtilities.getDefaultLayout().getId();
				// The measure's own layout replaces the default only when it is not empty.
				if(!measure.getMprLayout().isEmpty()){
					layout = measure.getMprLayout();
				}
				
				// Each 3D viewer of the document is tried in turn. The loop stops at the first one
				// where the measure could be shown, and changeLayout reflects only the last viewer
				// examined.
				for (Viewer viewer : viewers) {

					if (viewer instanceof ImageSliceViewer) {
						
						//Viewer 3D Exist
						if (((ImageSliceViewer) viewer).getTypeOfViewer() == ViewerType.VIEWER_3D) {
							openNewDoc = false;
							
							ImageSliceViewer sliceViewer = (ImageSliceViewer) viewer;
							//1. In the case of a SUV we need to call the "applySUV"
							if (measure instanceof SUVDataModel && viewer instanceof ImageSliceViewerWithSUV) {
								ImageSliceViewerWithSUV suvViewer = (ImageSliceViewerWithSUV) viewer;
								suvViewer.applySUV((SUVDataModel) measure);
							}

							//2. Find the MPR slice matching the measure orientation, the working panel by default
							ImageSlice sliceToDisplay = sliceViewer.getWorkingPanel();
							boolean sliceFound = false;
							String msrMprSliceName = measure.getMprSliceName();
							// The orientation is the part of the slice name before the first "-",
							// or the whole name when there is none, compared without case: a
							// measure slice named "X-2" matches a panel whose MPR ID is "x-1".
							String msrMprOrientation = StringUtils.substringBefore(msrMprSliceName, "-");
							for (ImageSlice is : sliceViewer.getImageSlices()) {
								String imgSliceMprOrientation = StringUtils.substringBefore(is.getMprId(), "-");
								if (msrMprOrientation.equalsIgnoreCase(imgSliceMprOrientation)) {
									sliceToDisplay = is;
									sliceFound = true;
									break;
								}
							}
							
							//3. Are we on a wrong slice? (based on measure's model[layout + slice] vs viewer's layout) ?
							if (!sliceFound && !sliceViewer.getWorkspaceId().equals(layout)) {
								// The layout must change only when no panel has the measure's
								// orientation and the viewer is not already on the measure's
								// layout; the viewer is remembered for the switch done after the
								// loop.
								changeLayout = true;
								lastSliceViewer = sliceViewer;
							}else{
								
								//3b. Move and show the MPR Associated slice
								changeLayout = false;
								
								//4. Retrieve the measure's Dicom Image (on the correct phase for fusion)
								dicomImage diOfTheMeasure = retrieveMeasureDicomImage(measure, sliceViewer);
								// When no image of the viewer carries the measure's SOP, the phase
								// is left as it is and step 6 is skipped.
								if (diOfTheMeasure != null) {
									sliceViewer.changePhase(diOfTheMeasure);
								}

								//5. Update the slice's axes according to the Measure [KEY: ImagePosition (2097202) / ImageOrientation (2097207) ]
								dicomImage di = sliceToDisplay.getDicomImage();
								// Writing the stored DICOM image position and orientation into the
								// panel image's header, then recomputing its patient axes, is what
								// lets buildResliceAxes reslice the volume onto the measured
								// plane.
								di.getDicomHeader().modifyTLV(0x00200032, measure.getImagePosition());
								di.getDicomHeader().modifyTLV(0x00200037, measure.getImageOrientation());
								di.recomputePatientAxes();
								if(!suvDoneInFusion) {
									VoxelResliceAxes voxelResliceAxes = sliceToDisplay.buildResliceAxes(di.getPatientAxes().getData());
									sliceViewer.changeAxesOnSlice(voxelResliceAxes, sliceToDisplay);
								}
								
								//5b: Apply the focuspoint that might have been stored in the measure
								if (!"Main".equals(sliceToDisplay.getMprId())) {
									//Since the viewer is already navigated and it's a MPR we need to explicitly set the last navigated ImageSliceViewer (before the update)
									setMeasureFocusPoint(measure, sliceViewer);
								}

								//5c: If the measure is not displayed yet, attach its object to the slice
								if (!isMeasureAlreadyDisplayed(measure, sliceViewer, sliceToDisplay)) {
									ComplexObject co = controller.getModel().getObjectFromMeasure(measure);
									if (co != null) {
										co.setReference(sliceToDisplay, co.getMultiSliceObject());
										co.getObjectOverlayParams().getObjectReferences().setAxes(di.getPatientAxes());
										co.getObjectOverlayParams().getObjectReferences().setImageOrientation(di.getImageOrientation());
										co.setImageSlice(sliceToDisplay);
									}										
									controller.updateMeasures(sops.get(sliceViewer), patientInfos.get(sliceViewer));
								}			

								//6. Update the slice model
								if (diOfTheMeasure != null) {
									//Update the Texts and "Arrow" location
									DisplayedTextCache cache = sliceViewer.getDisplayedTextCache();
									cache.updateDicomImage(diOfTheMeasure, null);
									
									//Show the slice
									sliceViewer.setVisible(true);
								}
								break;
							}
						}
					}
				}
				
				// The layout switch returns the viewer to use, which may differ from the
				// remembered one. The same header, axis, focus point and object updates are then
				// applied to it, and measures are reloaded on it.
				if (changeLayout) {
					ImageSliceViewer viewer = lastSliceViewer.changeMprLayout(layout);
					
					if (viewer == null) {
						LOGGER.error("Impossible to open document. Can't switch to M.P.R. layout '"+layout+"'");
						return;
					}
					
					ImageSlice sliceToDisplay = viewer.getWorkingPanel();
					// The header rewritten below belongs to the working panel's image, taken
					// before the orientation match may point sliceToDisplay at another panel.
					dicomImage di = sliceToDisplay.getDicomImage();

					String msrMprSliceName = measure.getMprSliceName();
					String msrMprOrientation = StringUtils.substringBefore(msrMprSliceName, "-");
					for (ImageSlice is : viewer.getImageSlices()) {
						String imgSliceMprOrientation = StringUtils.substringBefore(is.getMprId(), "-");
						if (msrMprOrientation.equalsIgnoreCase(imgSliceMprOrientation)) {
							sliceToDisplay = is;
							break;
						}
					}
					
					di.getDicomHeader().modifyTLV(0x00200032, measure.getImagePosition());
					di.getDicomHeader().modifyTLV(0x00200037, measure.getImageOrientation());
					di.recomputePatientAxes();
					if(!suvDoneInFusion) {
						VoxelResliceAxes voxelResliceAxes = sliceToDisplay.buildResliceAxes(di.getPatientAxes().getData());
						viewer.changeAxesOnSlice(voxelResliceAxes, sliceToDisplay);
					}
					
					// As in the loop above, the panel whose MPR ID is "Main" does not receive the
					// stored focus point.
					if (!"Main".equals(sliceToDisplay.getMprId())) {
						setMeasureFocusPoint(measure, viewer);
					}
					
					ComplexObject co = controller.getModel().getObjectFromMeasure(measure);
					if (co != null) {
						co.setReference(sliceToDisplay, co.getMultiSliceObject());
						co.getObjectOverlayParams().getObjectReferences().setAxes(di.getPatientAxes());
						co.getObjectOverlayParams().getObjectReferences().setImageOrientation(di.getImageOrientation());
						co.setImageSlice(sliceToDisplay);
					}		
					controller.updateMeasures(sops.get(viewer), patientInfos.get(viewer));						
					
					// getInstance returns this same singleton.
					getInstance().loadMeasureManagementOnViewer(loadMeasures, viewer);
				}

				// Reached only when no 3D viewer of the document exists; the document is opened,
				// and the callback places the measure once loading ends.
				if (openNewDoc) {

					DMManager.DocumentLoadedCallback documentLoadedCallback = new DMManager.DocumentLoadedCallback() {
						
						@Override
						public void onViewerOpened(Set<Viewer> concernedViewers) {
							// For a fusion SUV measure, a listener is added on each new viewer so
							// that the SUV is applied again when its fusion finishes.
							if (measure instanceof SUVDataModel && suvDoneInFusion) {
								for (Viewer viewer : concernedViewers) {
									IEventListener l = event -> {
										if(event instanceof ImageSliceViewer.FusionFinishedEvent) {
											ImageSliceViewer fusionViewer = ((ImageSliceViewer.FusionFinishedEvent) event).getSource();
											((ImageSliceViewerWithSUV)fusionViewer).applySUV((SUVDataModel) measure);
										}
									};
									((ImageSliceViewer) viewer).getEventProducer().addEventListener(l);
								}
							}
						}
						
						@Override
						public void onDocumentLoaded(Set<Viewer> concernedViewers) {
							// For each loaded viewer, in order: apply the SUV, load the measure
							// management, switch to the measured phase, rewrite the working panel
							// header, pick the panel by orientation, bookmark its position,
							// reslice, apply the focus point, and re-bind the object.
							try {
								for (Viewer viewer : concernedViewers) {
									ImageSliceViewer imageSliceViewer = (ImageSliceViewer) viewer;
									if (measure instanceof SUVDataModel && viewer instanceof ImageSliceViewerWithSUV) {
										ImageSliceViewerWithSUV suvViewer = (ImageSliceViewerWithSUV) viewer;
										suvViewer.applySUV((SUVDataModel) measure);
									}

									loadMeasureManagementOnViewer(loadMeasures, imageSliceViewer);
									// A controller built here starts with no objects and the
									// exam-level patientInfo.
									if (controller == null) {
										controller = new MeasureManagementController(new ArrayList<ComplexObject>(), getListMeasures(), patientInfo);
									}
									dicomImage diOfTheMeasure = retrieveMeasureDicomImage(measure, imageSliceViewer);
									// This return leaves the whole callback, so viewers after one
									// without the measured image are not processed.
									if (diOfTheMeasure == null) {
										return;
									}
									imageSliceViewer.changePhase(diOfTheMeasure);
									ComplexObject co = controller.getModel().getObjectFromMeasure(measure);

									ImageSlice sliceToDisplay = imageSliceViewer.getWorkingPanel();
									dicomImage di = sliceToDisplay.getDicomImage();
									di.getDicomHeader().modifyTLV(0x00200032, measure.getImagePosition());
									di.getDicomHeader().modifyTLV(0x00200037, measure.getImageOrientation());
									di.recomputePatientAxes();
									
									String msrMprSliceName = measure.getMprSliceName();
									String msrMprOrientation = StringUtils.substringBefore(msrMprSliceName, "-");
									for (ImageSlice is : imageSliceViewer.getImageSlices()) {
										String imgSliceMprOrientation = StringUtils.substringBefore(is.getMprId(), "-");
										if (msrMprOrientation.equalsIgnoreCase(imgSliceMprOrientation)) {
											sliceToDisplay = is;
											break;
										}
									}

									sliceToDisplay.bookmarkCurrentPosition();
									if(!suvDoneInFusion) {
										VoxelResliceAxes voxelResliceAxes = sliceToDisplay.buildResliceAxes(di.getPatientAxes().getData());
										imageSliceViewer.changeAxesOnSlice(voxelResliceAxes, sliceToDisplay);
									} 
									if (!"Main".equals(sliceToDisplay.getMprId())) {
										setMeasureFocusPoint(measure, imageSliceViewer);
									}
									
									if (co != null) {
										co.setReference(sliceToDisplay, co.getMultiSliceObject());
										co.getObjectOverlayParams().getObjectReferences().setAxes(di.getPatientAxes());
										co.getObjectOverlayParams().getObjectReferences().setImageOrientation(di.getImageOrientation());
										co.setImageSlice(sliceToDisplay);
									}
									sliceToDisplay.refresh();
								}
							} catch (Exception e) {
								LOGGER.error("An error occured when trying to display measure on its slice", e);
							}
						}
					};
					// The fusion open gets the elIds of the measure's slices at positions 2 and 1,
					// in that order; the 2D branch below uses positions 1 then 2.
					if(suvDoneInFusion) {
						born.doDocumentFusionOpen(Arrays.asList(measure.getSliceAt(2).getElId(), measure.getSliceAt(1).getElId()), ViewerType.VIEWER_3D, layout, documentLoadedCallback);
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Manually requesting the upcoming viewer for document '{}' to be the last one the user was navigating in", elId.toString());
						}
						born.doDocumentOpen(elId, true, null, null, ViewerType.VIEWER_3D, layout, documentLoadedCallback, true);
					}
				}
			} else {
				// find viewer for this document
				List<Viewer> viewers = ViewerManager.getViewerListForDoc(elId);
				// Each 2D viewer of the document is moved to the measured slice. openNewDoc turns
				// false at the first one, even if its slice index cannot be found.
				for (Viewer viewer : viewers) {
					if (viewer instanceof ImageSliceViewer) {
						if (((ImageSliceViewer) viewer).getTypeOfViewer() == ViewerType.VIEWER_2D) {
							openNewDoc = false;
							((ImageSliceViewer) viewer).setCurrentDisplayedStudy(measure.getAnnotatedSliceModel().getElId());
							// The index comes from the SOP of the slice at position 1, while the
							// open callback below uses the annotated slice's SOP. A negative index
							// means the SOP is not in the study, and that viewer is skipped.
							String SOP = measure.getSliceAt(1).getSOP();
							int indexSlice = ((ImageSliceViewer) viewer).getDicomStudy().getSlicePositionFromSop(SOP);
							if (indexSlice < 0) {
								LOGGER.error("Unable to retrieve slice index from SOP: " + SOP + " for measure: " + measure);
								continue;
							}
							// The measure enters the registry only if its ID is not there yet.
							addMeasure(measure);
							ImageWindow window = (ImageWindow) viewer;
							// In dynamic windows, each sequence long enough for the index is
							// stopped and moved to it, instead of the window being scrolled.
							if (window instanceof DynamicImageWindow) {
								for (int i = 0; i < window.getImageSlices().size(); i++) {
									DynamicImageSequence sequence = ((DynamicImageWindow) window).getSequenceManager().getSequence(i);
									if (sequence != null && indexSlice < sequence.getNumberOfImages()) {
										if (sequence.isPlaying()) {
											sequence.setPlaying(false);
										}
										sequence.setCurrentIndex(indexSlice);
										window.redrawInside();
									}
								}
							} else {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Manually setting the viewer #{} as the last one the user was navigating", viewer.hashCode());
								}
								String reason = "MeasureManager.openDocumentOnSlice slice index '"+indexSlice+"' from measure ["+measure.getMeasureId()+"]";
								window.onUserNavigated(reason);
								// Other windows are first marked as navigated by the user, then
								// moved to the slice index and shown.
								window.updateFirstValue(indexSlice, false);
								window.setVisible(true);
							}
						}
					}
				}
				if(!openNewDoc) {
					return;
				}
				// Opening a new 2D viewer needs the document element; without it, the user is told
				// the document was not found.
				if (element != null) {

					DMManager.DocumentLoadedCallback documentLoadedCallback = new DMManager.DocumentLoadedCallback() {
						@Override
						public void onViewerOpened(Set<Viewer> concernedViewers) {
		
						}

						@Override
						public void onDocumentLoaded(Set<Viewer> concernedViewers) {
							try {
								for (Viewer viewer : concernedViewers) {
									ImageSliceViewer imageSliceViewer = (ImageSliceViewer) viewer;
									String SOP = measure.getAnnotatedSliceModel().getSOP();
									int indexSlice = imageSliceViewer.getDicomStudy().getSlicePositionFromSop(SOP);
									if (indexSlice < 0) {
										LOGGER.error("Unable to retrieve slice index from SOP: " + SOP + " for measure: " + measure);
										continue;
									}
									getInstance().loadMeasureManagementOnViewer(loadMeasures, imageSliceViewer);
									addMeasure(measure);
									ImageWindow window = (ImageWindow) viewer;
									if (window instanceof DynamicImageWindow) {
										for (int i = 0; i < window.getImageSlices().size(); i++) {
											DynamicImageSequence sequence = ((DynamicImageWindow) window).getSequenceManager().getSequence(i);
											if (sequence != null && indexSlice < sequence.getNumberOfImages()) {
												if (sequence.isPlaying()) {
													sequence.setPlaying(false);
												}
												Thread.sleep(500);
												sequence.setCurrentIndex(indexSlice);
												window.redrawInside();
											}
										}
									} else {
										window.updateFirstValue(indexSlice, false);
										window.redrawInside();
									}
								}
							} catch (Exception e) {
								LOGGER.error("An error occured when trying to display measure on its slice", e);
							}
						}
					};
					// The study's default display parameters come from the display layout manager.
					// Their tools application domain is then set to the one selected in the
					// default image window, when such a window exists.
					ImageWindowParam defaultParams = DisplayLayoutManager.getInstance().findAndApplyDisplay((dicomStudy) element, false, ViewerType.VIEWER_2D, null);
					// current selected app domain as default used in main
					ImageWindow iw = HangingProtocolManager.getInstance().getDefaultImageWindow();
					if (iw != null) {
						int actualTAD = iw.getSelectedTAD();
						defaultParams.setToolsApplicationDomain(actualTAD);
					}

					// A measure with more than one slice reopens its two documents as a 2D fusion,
					// without the display parameters computed above.
					if(measure.getSlices().size() > 1) {
						born.doDocumentFusionOpen(Arrays.asList(measure.getSliceAt(1).getElId(), measure.getSliceAt(2).getElId()), ViewerType.VIEWER_2D, null, documentLoadedCallback);
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Manually requesting the upcoming viewer for document '{}' to be the last one the user was navigating in", elId.toString());
						}
						born.doDocumentOpen(elId, true, null, defaultParams, ViewerType.VIEWER_2D, null, documentLoadedCallback, true);
					}
				}else {
					LOGGER.error("Document " + elId + " was not found.");
					LorratecDialog.okDialog(Language.translate("Document not found"), Language.translateMessage("The document {0} was not found", elId), getMeasureMainFrame(), LorratecDialog.ICON_WARNING);

				}
			}
		} catch (Exception ex) {
			LOGGER.error("An error occured when trying to load document from measure : " + measure.getMeasureId(), ex);
		}
	}

	/**
	 * Put-if-absent: an existing model with the same ID is kept, unlike addExternalMeasure and
	 * manageRemoveMeasureEvent, which replace it.
	 */
	private void addMeasure(MeasureDataModel measure) {
		synchronized (measures) {
			if (measures.get(measure.getMeasureId()) == null) {
				measures.put(measure.getMeasureId(), measure);
			}
		}
	}

	/**
	 * Adds the specified new and external MeasureDataModel into the main measure list according to its current measure ID.
	 * If a MeasureDataModel with the same measure ID already exists in the main measure list, the previous one is replaced.
	 * 
	 * @param measure An external MeasureDataModel that has not yet been saved.
	 * @param isv The caller image slice viewer.
	 */
	public void addExternalMeasure(MeasureDataModel measure, ImageSliceViewer isv) {
		if (measure == null) {
			// No measure
			// -> nothing to do
			return;
		}
		// Exam information is refreshed first; without it, the measure is dropped and the table is
		// not updated.
		updatePatientInfoFromIsv(isv);
		if (patientInfos.get(isv) == null) {
			// No valid patient information
			// -> drop it
			return;
		}
		synchronized (measures) {
			// Add or replace external MeasureDataModel into the main measure list according to its current measure ID
			measures.put(measure.getMeasureId(), measure);
		}
		if (this.controller != null) {
			this.controller.updateMeasures(sops.get(isv), patientInfos.get(isv));
		}
	}

	/**
	 * Marks the specified MeasureModel as deleted, unless the user is not allowed to delete it.
	 *
	 * @param measure The MeasureModel to remove.
	 */
	public void removeExternalMeasure(MeasureModel measure) {
		// Only flags the model as deleted with "1"; nothing is sent to the server until a save.
		// When canDeleteMeasure gives a reason, it is shown in an error dialog and nothing
		// changes.
		if (measure == null) return;
		// Check if user can delete current measure
		MeasureDataModel measureDataModel = measure.getMeasureDataModel();
		if (measureDataModel == null) return;
		LorratecDialogMessageContent whyCannotDelete = canDeleteMeasure(measureDataModel);
		if (whyCannotDelete != null) {
			LorratecDialog.errorDialog(getMeasureMainFrame(), whyCannotDelete);
			return;
		}
		// Set the measure as deleted and refresh the table
		measureDataModel.setDeleted("1");
		this.controller.getModel().updateTable();
	}

	/**
	 * Returns the measure objects (those with a data model) on a viewer, in reverse list order. A
	 * 3D viewer gives all objects of every slice's image; other viewers give only the visible
	 * objects of the default slice. Empty for a viewer without a default slice or in a mednuc
	 * workspace; exceptions are logged.
	 */
	public List<ComplexObject> getMeasuresObjectOnCurrentSlice(ImageSliceViewer viewer) {
		List<ComplexObject> results = new ArrayList<ComplexObject>();
		if (viewer.getDefaultImageSlice() == null || viewer.isMednucWorkspace()) {
			return results;
		}
		try {
			List<ObjectOverlay> measures = new ArrayList<ObjectOverlay>();
			if (viewer.getTypeOfViewer() == ViewerType.VIEWER_3D) {
				for (ImageSlice slice : viewer.getImageSlices()) {
					measures.addAll(slice.getDicomImage().getObjects());
				}
			} else {
				measures = viewer.getDefaultImageSlice().getDicomImage().getImageLayers().getVisibleObjects();
			}
			for (int i = measures.size(); i > 0; i--) {
				ObjectOverlay measure = measures.get(i - 1);
				if (measure instanceof ComplexObject) {
					if (((ComplexObject) measure).getDataModel() == null) {
						// do nothing
					} else {
						results.add((ComplexObject) measure);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Draws a 2D measure on each showing slice whose displayed SOP equals the measure's annotated
	 * SOP. For a multi-frame origin the frame index is appended as in updateSop, so "abc" at frame
	 * 4 compares as "abc|4"; an empty SOP or a negative frame index keeps the plain SOP.
	 */
	private void addMeasureOnSlices(MeasureDataModel measure, ImageSliceViewer viewer) {
		for (ImageSlice is : viewer.getImageSlices()) {
			if (is.isShowing()) {
				String sop = is.getCurrentlyDisplayedDicomImage().getDicomHeader().getSOPInstanceUID();
				if (is.getCurrentlyDisplayedDicomImage().getDicomHeader().isMultiFrameOrigin()) {
					int frameIndex = is.getCurrentlyDisplayedDicomImage().getDicomHeader().getIndexInMultiFrame();
					if (!sop.isEmpty() && frameIndex >= 0) {
						sop += "|" + String.valueOf(frameIndex);
					}
				}
				if (sop.equals(measure.getAnnotatedSliceModel().getSOP())) {
					addMeasureOnSlice(measure, viewer, is);
				}
			}
		}
	}

	/**
	 * Records that the measure now has an object on this slice, creating the measure's set on
	 * first use. The key uses the slice's own viewer, which must be the viewer later passed to
	 * isMeasureAlreadyDisplayedMap for the check to match.
	 */
	private void addMeasureToSliceList(MeasureDataModel measure, ImageSlice slice){
		String measureID = measure.getMeasureId();
		Set<String> slicesForMeasure = slices.get(measure.getMeasureId());
		if (slicesForMeasure == null) {
			slicesForMeasure = new HashSet<>();
			slices.put(measureID, slicesForMeasure);

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Creating slices associations mapping for measure '{}'", measureID);
			}
		}
		ImageSliceViewer viewer = slice.getImageSliceViewer();
		String sliceKey = getSliceKey(viewer, slice);
		slicesForMeasure.add(sliceKey);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Associating slice ['#{}' -> '{}'] for  viewer ['#{}' -> '{}'] to measure '{}'", sliceKey, slice.getSliceParam().getSliceNumber(), viewer.hashCode(), viewer.getTitle(), measureID);
		}		
	
	}

	/**
	 * Builds the overlay object matching the measure's data model class and attaches it to the
	 * right slice. It then applies calibration and unit settings, registers the slice, and checks
	 * that the displayed values still equal the stored ones. Returns early when the measure is
	 * already displayed, the viewer has no study layers, or the class is unknown. All exceptions
	 * are logged.
	 */
	private void addMeasureOnSlice(MeasureDataModel measure, ImageSliceViewer viewer, ImageSlice slice) {
		try {
			if (isMeasureAlreadyDisplayed(measure, viewer, slice)) {
				return;
			}
			if (viewer == null || viewer.getStudyLayers() == null){
				return;
			}
			// The copy is taken before any object sees the model, so checkSavedMeasure can compare
			// the stored values with the values the object computes.
			MeasureDataModel initialMeasureCopy = new MeasureDataModel(true);
			initialMeasureCopy.copy(measure);
			// The layer picks the multi-slice object that receives the new object; the flag says
			// whether the measure is 3D.
			StudyLayerObjects slo = (StudyLayerObjects) viewer.getCurrentLayer();
			MultiSliceObject msobj = slo.getObjectToAddTo(measure.getDimension().intValue() == 3);
			ComplexObject object = null;
			// Branches are tested in order and the first matching class wins, so a model matching
			// two branches gets the earlier one.
			if (measure instanceof DistanceDataModel) {
				object = new ComplexObjectDistance((DistanceDataModel) measure, slice);
			} else if (measure instanceof AngleDataModel) {
				object = new ComplexObjectAngle((AngleDataModel) measure, slice);
			} else if (measure instanceof CobbAngleDataModel) {
				object = new ComplexObjectCobbAngle((CobbAngleDataModel) measure, slice);
			} else if (measure instanceof RoiDataModel) {
				switch (measure.getType()) {
				case ROI_RECTANGLE:
					object = new ComplexObjectRectangleROI((RoiDataModel) measure, slice);
					break;
				case ROI_CIRCLE:
					object = new ComplexObjectCircleROI((RoiDataModel) measure, slice);
					break;
				case ROI_POLY:
					object = new ComplexObjectPolygonalROI((RoiDataModel) measure, slice);
					break;
				default:
					break;
				}

			} else if (measure instanceof ShortAxisDataModel) {
				object = new ComplexObjectShortAxis((ShortAxisDataModel) measure, slice);
			} else if (measure instanceof Echo1DataModel) {
				object = new ComplexObjectEcho1((Echo1DataModel) measure, slice);
			} else if (measure instanceof Echo2aDataModel) {
				object = new ComplexObjectEcho2a((Echo2aDataModel) measure, slice);
			} else if (measure instanceof Echo2bDataModel) {
				object = new ComplexObjectEcho2b((Echo2bDataModel) measure, slice);
			} else if (measure instanceof Echo3DataModel) {
				object = new ComplexObjectEcho3((Echo3DataModel) measure, slice);
			} else if (measure instanceof SUVDataModel) {
				if (viewer instanceof ImageSliceViewerWithSUV) {
					ImageSliceViewerWithSUV suvViewer = (ImageSliceViewerWithSUV) viewer;
					suvViewer.applySUV((SUVDataModel) measure);
				}
			} else if (measure instanceof QuickLabelDataModel) {
				object = new ComplexObjectQuickLabel((QuickLabelDataModel) measure, slice);
			} else if (measure instanceof LabelTextDataModel) {
				object = new ComplexObjectLabelText((LabelTextDataModel) measure, slice);
			} else if (measure instanceof PointDataModel) {
				object = new ComplexObjectPoint((PointDataModel) measure, slice);
			} else if (measure instanceof LineDataModel) {
				object = new ComplexObjectLine((LineDataModel) measure, slice);
			} else if (measure instanceof RectangleDataModel) {
				object = new ComplexObjectRectangle((RectangleDataModel) measure, slice);
			} else if (measure instanceof CircleDataModel) {
				object = new ComplexObjectCircle((CircleDataModel) measure, slice);
			} else if (measure instanceof PolylineDataModel) {
				object = new ComplexObjectPolyline((PolylineDataModel) measure, slice);
			} else if (measure instanceof SegmentDataModel) {
				object = new ComplexObjectSegment((SegmentDataModel) measure, slice);
			} else if (measure instanceof EllipseDataModel) {
				object = new ComplexObjectEllipse((EllipseDataModel) measure, slice);
			} else if (measure instanceof RightAngleDataModel) {
				object = new ComplexObjectRightAngle((RightAngleDataModel) measure, slice);
			} else if (measure instanceof HeightDataModel) {
				object = new ComplexObjectHeight((HeightDataModel) measure, slice);
			} else if (measure instanceof HounsfieldDataModel) {
				object = new ComplexObjectHoundsfield((HounsfieldDataModel) measure, slice);
			} else if (measure instanceof DosePointerDataModel) {
				object = new ComplexObjectDosePointer((DosePointerDataModel) measure, slice);
			} else if (measure instanceof VolumeWithMaskDataModel) {
				object = new ComplexObjectVolumeWithMask((VolumeWithMaskDataModel) measure, slice);
			} else if (measure instanceof VolumeDataModel) {
				object = new ComplexObjectVolumeDetection((VolumeDataModel) measure, slice);
			} else {
				LOGGER.warn("MeasureManager.addMeasureOnSlice() must be updated for unknwon measure type: " + measure);
				return;
			}
			// Length measures keep the display unit of their master value
			MeasureValueModel masterMeasureValueModel = measure.getMasterValueModel();
			// A missing master value falls back to GENERIC, which selects no unit.
			MeasureValueType masterMeasureValueType = masterMeasureValueModel != null ? masterMeasureValueModel.getType() : MeasureValueType.GENERIC;
			String masterMeasureValueUnitIfLength;
			switch (masterMeasureValueType) {
			case DISTANCE_D1:
			case HEIGHT:
			case SAX_LONG:
			case SAX_SHORT:
			case SAX_SUM:
				masterMeasureValueUnitIfLength = masterMeasureValueModel.getUnit();
				break;
			default:
				masterMeasureValueUnitIfLength = null;
				break;
			}
			// With one argument, isNoneEmpty is true when the unit is neither null nor empty; only
			// then is the object's display unit overridden.
			if (object != null && StringUtils.isNoneEmpty(masterMeasureValueUnitIfLength)) {
				object.getObjectOverlayParams().setMeasureDisplayUnit(masterMeasureValueUnitIfLength);
			}
			ImageSlice sliceToDisplay = null;
			if (object != null && msobj != null) {
				// In a 3D viewer, a 3D measure is placed on the panel of its orientation, and that
				// panel is resliced onto the measured plane while the object is added.
				if(viewer.getTypeOfViewer() == ViewerType.VIEWER_3D && measure.getDimension().intValue() == 3) {
					sliceToDisplay = viewer.getWorkingPanel();
					String msrMprSliceName = measure.getMprSliceName();
					String msrMprOrientation = StringUtils.substringBefore(msrMprSliceName, "-");
					for (ImageSlice is : viewer.getImageSlices()) {
						String imgSliceMprOrientation = StringUtils.substringBefore(is.getMprId(), "-");
						if (msrMprOrientation.equalsIgnoreCase(imgSliceMprOrientation)){
							sliceToDisplay = is;
							break;
						}
					}

					// Without the measured image, the method ends here, before the object is
					// attached or registered.
					dicomImage diOfTheMeasure = retrieveMeasureDicomImage(measure, viewer);
					if (diOfTheMeasure == null) {
						return;
					}
					// Keep the current axes to restore them afterwards
					VoxelResliceAxes oldVoxelResliceAxes = sliceToDisplay.getVoxelResliceAxes();
					boolean suvDoneInFusion = (measure.getSlices().size() > 1 && measure instanceof SUVDataModel);
					dicomImage di = sliceToDisplay.getDicomImage();
					di.getDicomHeader().modifyTLV(0x00200032, measure.getImagePosition());
					di.getDicomHeader().modifyTLV(0x00200037, measure.getImageOrientation());
					di.recomputePatientAxes();
					sliceToDisplay.bookmarkCurrentPosition();
					if(!suvDoneInFusion) {
						VoxelResliceAxes voxelResliceAxes = sliceToDisplay.buildResliceAxes(di.getPatientAxes().getData());
						viewer.changeAxesOnSlice(voxelResliceAxes, sliceToDisplay);
					}
					ObjectReferences objectReferences = sliceToDisplay.getObjectReferences();
					objectReferences.setAxes(di.getPatientAxes());
					objectReferences.setImageOrientation(di.getImageOrientation());
					objectReferences.setOriginalKey(diOfTheMeasure);	
					object.getObjectOverlayParams().setObjectReferences(objectReferences);
					object.setMultiSliceObject(msobj);
					object.setImageSlice(sliceToDisplay);
					sliceToDisplay.getObjectsProvider().addObject(object);
					if(!suvDoneInFusion) {
						// Restore the previous axes
						viewer.changeAxesOnSlice(oldVoxelResliceAxes, sliceToDisplay);
					}
				} else {
					// In every other case the object is attached to the given slice, or to the
					// default slice when none is given, using that slice's current axes.
					sliceToDisplay = slice == null ? viewer.getDefaultImageSlice() : slice;
					dicomImage di = sliceToDisplay.getDicomImage();
					ObjectReferences objectReferences = sliceToDisplay.getObjectReferences();
					objectReferences.setAxes(di.getPatientAxes());
					objectReferences.setImageOrientation(di.getImageOrientation());
					object.getObjectOverlayParams().setObjectReferences(objectReferences);
					object.setMultiSliceObject(msobj);
					object.setImageSlice(sliceToDisplay);
					sliceToDisplay.getObjectsProvider().addObject(object);
				}
			}
			if (sliceToDisplay != null) {
				dicomImage di = sliceToDisplay.getDicomImage();
				// In 2D, a measure whose annotated slice or series was calibrated brings its pixel
				// spacing back. The user is told, and the spacing is applied to the whole series
				// when the series flag is set, otherwise to the current slice only. The object's
				// axes and orientation are then refreshed from the image.
				if (di != null && viewer.getTypeOfViewer() == ViewerType.VIEWER_2D) {
					SliceModel annotatedSliceModel = measure.getAnnotatedSliceModel();
					PixelSpacingModel pixelSpacingModel = annotatedSliceModel != null ? annotatedSliceModel.getPixelSpacing() : null;
					if (pixelSpacingModel != null) {
						SerieModel serieModel = annotatedSliceModel.getSerie();
						boolean isSeriesCalibrated = serieModel != null ? serieModel.isCalibrated() : false;
						boolean isCalibrated = annotatedSliceModel.isCalibrated() || isSeriesCalibrated;
						if (isCalibrated) {
							String title = Language.translate("Calibration information");
							String msgDetail = isSeriesCalibrated ? Language.translate("This calibration will be applied to the series") : Language.translate("This calibration will be applied to the current slice only");
							String msg = Language.translate("The measure was done with a different calibration.") + " " + msgDetail;
							LorratecDialog.okDialog(title, msg, viewer, LorratecDialog.ICON_INFORMATION);
							di.calibrateImage((float) pixelSpacingModel.getX(), (float) pixelSpacingModel.getY(), isSeriesCalibrated);
						}
						object.getObjectOverlayParams().getObjectReferences().setAxes(di.getPatientAxes());
						object.getObjectOverlayParams().getObjectReferences().setImageOrientation(di.getImageOrientation());
					}
				}
				sliceToDisplay.repaint();
				if (LOGGER.isTraceEnabled()) {
					String sliceKey = getSliceKey(viewer, slice);
					LOGGER.trace("Adding measure '{}' on slice ['#{}' -> '{}'] for  viewer ['#{}' -> '{}']", measure.getMeasureId(), sliceKey, slice.getSliceParam().getSliceNumber(), viewer.hashCode(), viewer.getTitle());
				}					
				// Registration happens only after the object is attached, so an attach that throws
				// leaves the slice unregistered.
				addMeasureToSliceList(measure, sliceToDisplay);
			}			
			if (object != null && object.getImageSlice() != null && object.getImageSlice().getDicomImage() != null) {
				List<USRegionCalibrationModule> usRegionCalibrationModules = object.getImageSlice().getDicomImage().getUSRegionCalibrationModules();
				// The stored US region ID is used as an index into the image's region calibration
				// modules, and only when it is in range: ID 2 needs at least 3 modules, and -1
				// leaves the object without one.
				if (measure.getUsRegionId() > -1 && measure.getUsRegionId() < usRegionCalibrationModules.size()) {
					try {
						object.setUSRegionCalibrationModule(usRegionCalibrationModules.get(measure.getUsRegionId()));
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
				// The values are recomputed after any region calibration set just above.
				object.forceUpdateMeasure();
			}
			object.loadFromDataModel();

			// Disable measure edition for measures displayed from the measure manager
			object.setEnabled(false);
			sliceToDisplay.refresh();
			// Compares the stored copy with what the object now holds; a mismatch removes the
			// object on a background thread.
			checkSavedMeasure(initialMeasureCopy, viewer, object);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Drops from the save list each non-SUV measure that is flagged in error or whose values
	 * differ from its displayed object. The user is told once; each dropped measure is marked in
	 * error, its displayed model is recorded in measuresInError for its viewer, and its object is
	 * removed from the slice. Without a controller model nothing is filtered. The list passed in
	 * is changed in place.
	 */
	private void filterInconsistentMeasures(List<MeasureDataModel> measureToSaveList) {
		List<MeasureDataModel> inconsistentMeasures = new ArrayList<>();
		MeasureManagementModel measureManagementModel = this.controller != null ? this.controller.getModel() : null;
		if (measureManagementModel == null) {
			LOGGER.warn("Measures inconsistency check not possible due to missing measure management model");
			return;
		}

		for (MeasureDataModel measureToSave : measureToSaveList) {
			if (measureToSave instanceof SUVDataModel) continue;
			ComplexObject complexObject = measureManagementModel.getObjectFromMeasure(measureToSave);
			// Passing false checks unsaved measures too; the call also leaves the object flagged
			// as being updated.
			List<MeasureDataModel> inconsistentDataModels = retrieveInconsistentMeasureDataModels(measureToSave, complexObject, false);
			if (measureToSave.isError() || !inconsistentDataModels.isEmpty()) {
				inconsistentMeasures.add(measureToSave);
			}
		}

		if (!inconsistentMeasures.isEmpty()) {
			// Show a warning message on the UI
			showUnableToSaveSomeMeasuresMessage();
			// Inconsistent measures are not saved in the database and removed from the viewer
			for (MeasureDataModel inconsistentMeasure : inconsistentMeasures) {
				measureToSaveList.remove(inconsistentMeasure);
				inconsistentMeasure.setError(true);
				ComplexObject complexObject = measureManagementModel.getObjectFromMeasure(inconsistentMeasure);
				ImageSlice imageSlice = complexObject != null ? complexObject.getImageSlice() : null;
				ImageSliceViewer imageSliceViewer = imageSlice != null ? imageSlice.getImageSliceViewer() : null;
				if (imageSliceViewer != null) {
					if (this.measuresInError.get(imageSliceViewer) == null) {
						this.measuresInError.put(imageSliceViewer, new ArrayList<MeasureDataModel>());
					}
					this.measuresInError.get(imageSliceViewer).add(complexObject.getDataModel());
				}
				if (complexObject != null) {
					complexObject.removeMe();
					if (imageSlice != null) {
						imageSlice.repaint();
					}
				}
			}
		}
	}

	/**
	 * Filters out the measures from the specified list that are already saved and disabled, except soft deletes.
	 * 
	 * @param measureToSaveList 	The list of measures to be saved.
	 */
	private void filterDisabledMeasuresExceptDeleted(final List<MeasureDataModel> measureToSaveList) {
		// Returns at once for a null or empty list; the caller's list is changed in place.
		if (measureToSaveList == null || measureToSaveList.isEmpty()) return;
		// The update range comes from the application property, using the enum's default when the
		// property is absent; only the NOTHING value filters anything.
		final MeasuresUpdateRangeProperty measuresUpdateRange = MeasuresUpdateRangeProperty
				.find(thisLorratecApplication.getProperties(MeasuresUpdateRangeProperty.getName(), MeasuresUpdateRangeProperty.defaultValue()));
		if (measuresUpdateRange == MeasuresUpdateRangeProperty.NOTHING) {
			List<MeasureDataModel> disabledMeasures = new ArrayList<>();
			MeasureManagementModel measureManagementModel = this.controller != null ? this.controller.getModel() : null;
			if (measureManagementModel == null) {
				LOGGER.warn("Measures disabling check not possible due to missing measure management model");
				return;
			}
			for (MeasureDataModel measureToSave : measureToSaveList) {
				if (measureToSave instanceof SUVDataModel) continue;
				// Retrieve related measure model and related complex object on the current viewer from it
				MeasureModel relatedMeasureModel = measureManagementModel.getRelatedMeasureModel(measureToSave);
				ComplexObject complexObject = relatedMeasureModel != null ? relatedMeasureModel.getComplexObject() : null;
				// Add the measure to the disabled measure list if it is already saved, is not a soft delete of it and its related complex object is disabled
				if (measureToSave.getIsSaved() && relatedMeasureModel != null && !relatedMeasureModel.becameDeleted() && complexObject != null && !complexObject.isEnabled()) {
					// The model of the related table entry is collected, and removeAll later
					// matches it against the list by equals.
					disabledMeasures.add(relatedMeasureModel.getMeasureDataModel());
					if (LOGGER.isDebugEnabled()) {
						List<String> measureDescriptions = new ArrayList<>();
						MeasureType measureType = measureToSave.getType();
						if (measureType != null) {
							measureDescriptions.add(measureType.getLabel());
						}
						measureDescriptions.add(measureToSave.getMeasureValue(", "));
						String measureDescription = measureDescriptions.stream().collect(Collectors.joining(" "));
						LOGGER.debug(measureDescription + " measure update will not be sent for save to the server because updates other than soft delete are not allowed");
					}
				}
			}
			// Remove disabled measures from the measure list to be saved
			measureToSaveList.removeAll(disabledMeasures);
		} else {
			LOGGER.warn("'measures.update.range' property value different from \"NOTHING\": some measure updates could be saved in the database");
		}
	}

	/**
	 * Returns an empty list when the values agree or the check does not apply, or exactly two
	 * entries, the given measure then the object's displayed model, when they differ. A null
	 * object or a deleted measure is never checked; with checkSavedMeasureOnly, unsaved measures
	 * are not checked either. Any object that is checked is left flagged as being updated.
	 */
	private List<MeasureDataModel> retrieveInconsistentMeasureDataModels(MeasureDataModel measure, ComplexObject object, boolean checkSavedMeasureOnly) {

		List<MeasureDataModel> inconsistentMeasureDataModels = new ArrayList<>();

		if (object == null) return inconsistentMeasureDataModels;

		// Only need to be checked if related measure is saved, and not deleted
		if (checkSavedMeasureOnly) {
			if (!measure.getIsSaved()) {
				return inconsistentMeasureDataModels;
			}
		}
		if (measure.isDeleted()) return inconsistentMeasureDataModels;

		object.setMeasureBeingUpdated(true);

		MeasureDataModel dispMeasure = object.getDataModel();

		if (dispMeasure != null && !measure.areValuesEquals(dispMeasure)) {
			inconsistentMeasureDataModels.add(measure);
			inconsistentMeasureDataModels.add(dispMeasure);
			return inconsistentMeasureDataModels;
		}
		return inconsistentMeasureDataModels;
	}

	/**
	 * Only saved measures that are not deleted reach the comparison. The mismatch handling runs on
	 * a new thread, so it may complete after this method returns.
	 */
	private void checkSavedMeasure(MeasureDataModel measure, ImageSliceViewer viewer, ComplexObject object) {

		List<MeasureDataModel> inconsistentDataModels = retrieveInconsistentMeasureDataModels(measure, object, true);
		if (inconsistentDataModels.size() == 2) {
			MeasureDataModel dispMeasureDataModel = inconsistentDataModels.get(1);
			new Thread(new Runnable() {
				@Override
				public void run() {
					handleMeasureInconsistency(dispMeasureDataModel, viewer, object);
				}
			}).start();
		}
	}

	/**
	 * Shows the cannot-display message, flags the displayed model as in error, records the
	 * object's model under the viewer, and removes the object from its slice; it runs on the
	 * thread started by checkSavedMeasure.
	 */
	private void handleMeasureInconsistency(MeasureDataModel dispMeasureDataModel, ImageSliceViewer viewer, ComplexObject object) {

		MeasureManager.getInstance().showUnableToDisplayMeasureMessage();
		dispMeasureDataModel.setError(true);
		if (measuresInError.get(viewer) == null) {
			measuresInError.put(viewer, new ArrayList<MeasureDataModel>());
		}
		measuresInError.get(viewer).add(object.getDataModel());
		object.removeMe();
		object.getImageSlice().repaint();
	}

	/**
	 * Reduces the first layer of the given image to the one object carrying the measure's ID,
	 * taken from the visible objects of the viewer's default slice, and stops that layer from
	 * showing objects on all slices. A null measure falls back to getLastMeasure, which also
	 * deselects it. The layer is left as it is when no object matches, but the flag is set anyway.
	 * Returns the measure used, or null.
	 */
	public MeasureDataModel displayOnlyMeasure(dicomImage di, MeasureDataModel measure, ImageSliceViewer viewer) {
		if (measure == null) {
			measure = getLastMeasure(viewer);
		}
		try {
			if (measure == null) {
				return null;
			}
			ImageLayerObjects imageLayerObjects = di.getImageLayers().getLayerObjects().get(0);
			List<ObjectOverlay> measures = viewer.getDefaultImageSlice().getDicomImage().getImageLayers().getVisibleObjects();

			ComplexObject objectToAdd = null;

			// The scan continues after a match, so when several objects share the ID, the one with
			// the lowest index is kept.
			for (int i = measures.size(); i > 0; i--) {
				ObjectOverlay object = measures.get(i - 1);
				if (object instanceof ComplexObject) {
					ComplexObject co = (ComplexObject) object;
					if (co.getDataModel() != null) {
						if (co.getDataModel().getMeasureId().equals(measure.getMeasureId())) {
							objectToAdd = co;
						}
					}
				}
			}
			if (objectToAdd != null) {
				imageLayerObjects.getObjects().clear();
				imageLayerObjects.getObjects().add(objectToAdd);
			}
			imageLayerObjects.setDoNotDisplayObjectOnAllSlices(true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return measure;
	}

	/**
	 * Makes visible each object on the viewer's slices whose model has the measure's ID; other
	 * objects keep their visibility. The table is refreshed when a controller exists.
	 */
	public void displayOnlyMeasureInFusion(MeasureDataModel measure, ImageSliceViewer viewer) {
		try {
			List<ObjectOverlay> measures = new ArrayList<>();
			if (viewer.getImageSlices() == null) {
				return;
			}
			for (ImageSlice slice : viewer.getImageSlices()) {
				measures.addAll(slice.getCurrentlyDisplayedDicomImage().getImageLayers().getVisibleObjects());
			}
			for (int i = measures.size(); i > 0; i--) {
				ObjectOverlay currentMeasure = measures.get(i - 1);
				if (currentMeasure instanceof ComplexObject) {
					if (((ComplexObject) currentMeasure).getDataModel() != null) {
						MeasureDataModel currentMeasureDataModel = ((ComplexObject) currentMeasure).getDataModel();
						if (currentMeasureDataModel.getMeasureId().equals(measure.getMeasureId())) {
							((ComplexObject) currentMeasure).setVisible(true);
						}
					}
				}
			}
			if (this.controller != null) {
				this.controller.getModel().updateTable();
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	/**
	 * Draws registry measures on a viewer whose measures are shown and whose SOP is known. The
	 * registry is copied under its lock, so drawing, which can open calibration dialogs, happens
	 * without holding it. A measure is considered only when its dimension matches the viewer: 3
	 * for a 3D viewer and 2 for a 2D viewer.
	 */
	private void displayMeasuresOnSlice(ImageSliceViewer viewer) {
		if (!viewer.areMeasuresShown()) {
			return;
		}
		if (sops.get(viewer) == null || sops.get(viewer).isEmpty()) {
			return;
		}
		try {
			ArrayList<MeasureDataModel> measureList;
			synchronized (measures) {
				measureList = new ArrayList<MeasureDataModel>(measures.values());
			}
			for (MeasureDataModel measure : measureList) {
				// SUV measures are not displayed as objects
				if (measure.getType() == MeasureType.SUV) {
					continue;
				}
				if ((viewer.getTypeOfViewer() == ViewerType.VIEWER_3D && measure.getDimension().intValue() == 3) || (viewer.getTypeOfViewer() == ViewerType.VIEWER_2D && measure.getDimension().intValue() == 2)) {
					if (viewer.getTypeOfViewer() == ViewerType.VIEWER_3D) {

						boolean closestDicomImageFound = false;
						dicomStudy viewerStudy = viewer.getDicomStudy();
						List<dicomImage> dicomImages = viewer.getCurrentDicomImages();
						// In 3D, a measure is drawn only when the image closest to the viewer's
						// focus point belongs to the measure's series and the measure is not
						// deleted; the panel is then chosen by orientation, as in
						// openDocumentOnSlice.
						if (!dicomImages.isEmpty()) {
							dicomImage[] currentDicomImages = dicomImages.stream().toArray(dicomImage[]::new);
							dicomImage closestDicomImage = viewerStudy.getClosestDicomImage(viewer.getDefaultImageSlice().getImageSliceViewer().getFocusPoint(), currentDicomImages);

							if (closestDicomImage != null) {
								if ((closestDicomImage.getSeriesInstanceUID().equals(measure.getAnnotatedSliceModel().getSerie().getSerieUID())) && !measure.isDeleted()) {
									// select the slice matching the measure MPR orientation
									closestDicomImageFound = true;
									ImageSlice sliceToDisplay = viewer.getWorkingPanel();
									String msrMprSliceName = measure.getMprSliceName();
									String msrMprOrientation = StringUtils.substringBefore(msrMprSliceName, "-");
									for (ImageSlice is : viewer.getImageSlices()) {
										String imgSliceMprOrientation = StringUtils.substringBefore(is.getMprId(), "-");
										if (msrMprOrientation.equalsIgnoreCase(imgSliceMprOrientation)) {
											sliceToDisplay = is;
											break;
										}
									}
									if (LOGGER.isTraceEnabled()) {
										LOGGER.trace("'{}' measure '{}' available on M.P.R. viewer ['#{}' -> '{}']", measure.getClass().getSimpleName(), measure.getMeasureId(), viewer.hashCode(), viewer.getTitle());
									}									
									addMeasureOnSlice(measure, viewer, sliceToDisplay);
								}
							}
						}
						if (!closestDicomImageFound) {
							if (LOGGER.isTraceEnabled()) {
								LOGGER.trace("Unable to get the closest dicom image on M.P.R. viewer ['#{}' -> '{}']", measure.getClass().getSimpleName(), measure.getMeasureId(), viewer.hashCode(), viewer.getTitle());
							}		
						}
					} else {
						if (!measure.isDeleted()) {
							if (LOGGER.isTraceEnabled()) {
								LOGGER.trace("'{}' measures '{}' available on 2D viewer ['#{}' -> '{}']", measure.getClass().getSimpleName(), measure.getMeasureId(), viewer.hashCode(), viewer.getTitle());
							}
							// 2D measures that are not deleted are matched slice by slice on their
							// SOP.
							addMeasureOnSlices(measure, viewer);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Dispatches on the event class. New and removed measures update the registry and are
	 * forwarded only when consumed; tracker removals and recorded items are always forwarded.
	 * Viewer events keep the viewer list, the SOP map and the measure display in step. Closing all
	 * preview viewers clears the per-viewer maps, while the registry itself stays.
	 */
	@Override
	public void eventReceived(Event event) {
		if (event instanceof NewMeasureEvent) {
			if (!manageNewMeasureEvent((NewMeasureEvent) event)) {
				return;
			}
		} else if (event instanceof RemoveMeasureEvent) {
			if (!manageRemoveMeasureEvent((RemoveMeasureEvent) event)) {
				return;
			}
		} else if (event instanceof MeasuresRemovedFromTrackerEvent) {
			MeasuresRemovedFromTrackerEvent msrRemovedEvent = (MeasuresRemovedFromTrackerEvent) event;
			for (MeasureDataModel msr : msrRemovedEvent.getRemovedMeasures()) {
				// Only measures already in the registry lose their tracker label and are marked
				// for change checking; unknown IDs are ignored.
				MeasureDataModel msrDataModel = this.measures.get(msr.getMeasureId());
				if (msrDataModel != null) {
					msrDataModel.getLabels().remove(MeasureLabel.MEASURE_TRACKER);
					msrDataModel.setCheckChanges(true);
				}
			}
			eventProducer.fireEvent(msrRemovedEvent);
		} else if (event instanceof RecordedItemEvent) {
			RecordedItemEvent recordedItemEvent = (RecordedItemEvent) event;
			eventProducer.fireEvent(recordedItemEvent);
		} else if (event instanceof ViewerManager.NewViewerEvent) {
			ViewerManager.NewViewerEvent newViewerEvent = (ViewerManager.NewViewerEvent) event;
			// Each ImageSliceViewer is registered once, and its exam information is collected
			// right away.
			if (newViewerEvent.getSource() instanceof ImageSliceViewer && !this.imageSliceViewers.contains(newViewerEvent.getSource())) {
				imageSliceViewers.add((ImageSliceViewer) newViewerEvent.getSource());
				updatePatientInfoFromIsv((ImageSliceViewer) newViewerEvent.getSource());
			}
		} else if (event instanceof ViewerManager.CurrentImageSliceViewerChangeEvent) {
			ViewerManager.CurrentImageSliceViewerChangeEvent viewerChangedEvent = (ViewerManager.CurrentImageSliceViewerChangeEvent) event;
			ImageSliceViewer currentImageSliceViewer = viewerChangedEvent.getCurrentViewer();
			// A viewer without a URL gets no SOP update.
			if (currentImageSliceViewer != null && currentImageSliceViewer.getURL() != null) {
				updateSop(currentImageSliceViewer);
			}
		} else if (event instanceof ViewerManager.CurrentPhaseChangeEvent) {
			ViewerManager.CurrentPhaseChangeEvent viewerChangedEvent = (ViewerManager.CurrentPhaseChangeEvent) event;
			ImageSliceViewer currentViewer = viewerChangedEvent.getCurrentViewer();

			// Only reload measures once the decompression is finished
			if(currentViewer.isDecompressionFinished()) {
				// The reload does not query the server, and nothing is reloaded until
				// decompression has finished.
				loadMeasureManagementOnViewer(false, currentViewer);
			}
		} else if (event instanceof PreviewFramesManager.PreviewFrameCloseAllViewersEvent) {
			if(this.imageSliceViewers != null) {
				this.imageSliceViewers.clear();
				this.sops.clear();
				this.patientInfos.clear();
			}
		} 
	}

	/**
	 * Manages a RemoveMeasureEvent sent when a measure was deleted.
	 * 
	 * @param event {@link RemoveMeasureEvent}.
	 * @return whether the event has been consumed or not.
	 */
	private boolean manageRemoveMeasureEvent(RemoveMeasureEvent event) {
		// The removed measure's model is stored in the registry, replacing any entry with the same
		// ID, rather than being taken out of it. An event whose object has no model is not
		// forwarded.
		RemoveMeasureEvent measureEvent = event;
		MeasureDataModel measure = measureEvent.getObject().getDataModel();
		if (measure == null) {
			return false;
		}
		this.measures.put(measure.getMeasureId(), measure);
		eventProducer.fireEvent(measureEvent);
		return true;

	}
	
	/**
	 * Manages a NewMeasureEvent.
	 * 
	 * @param event {@link NewMeasureEvent}.
	 * @return whether the event has been consumed or not.
	 */
	private boolean manageNewMeasureEvent(NewMeasureEvent event) {

		// Returns true when the new measure was registered and forwarded. A non-SUV measure in a
		// 3D viewer showing exactly two studies is refused unless the
		// testing.measures.showInFusion property is true. The viewer must have exam information;
		// the event then gets the exam's unique identifier before it is forwarded, and an existing
		// registry entry with the same ID is kept.
		NewMeasureEvent measureEvent = event;
		// Retrieve image slice viewer and measure data model related to the
		// new measure event
		ImageSliceViewer imageSliceViewer = measureEvent.getViewer();
		MeasureDataModel measure = retrieveMeasureDataModel(measureEvent);
		if (measure == null) {
			return false;
		}

		// Ignore non SUV measures in a 3D fusion unless the testing property allows them
		boolean showFusionMeasures = thisLorratecApplicationCommon.getBooleanProperty("testing.measures.showInFusion", false);
		if (!showFusionMeasures && "3D".equals(imageSliceViewer.getViewerType()) && imageSliceViewer.getDisplayedStudies().size() == 2 && !(measure instanceof SUVDataModel)) {
			return false;
		}
		
		// Retrieve patient information from the image slice viewer
		updatePatientInfoFromIsv(imageSliceViewer);
		if (patientInfos.get(imageSliceViewer) == null) {
			return false;
		}
		
		// Set unique exam identifier of the event from the exam information of the viewer
		measureEvent.setUniqueExamId(patientInfos.get(imageSliceViewer).getExamUniqueIdentifier());
		synchronized (measures) {
			if (!measures.containsKey(measure.getMeasureId())) {
				measures.put(measure.getMeasureId(), measure);
			}
		}
		if (this.controller != null) {
			this.controller.updateMeasures(sops.get(measureEvent.getViewer()), patientInfos.get(measureEvent.getViewer()));
		}

		eventProducer.fireEvent(measureEvent);
		return true;
	}

	/**
	 * Prefers the model carried by the event and falls back to the model of the event's object;
	 * null when neither exists.
	 */
	private MeasureDataModel retrieveMeasureDataModel(NewMeasureEvent measureEvent) {
		MeasureDataModel measure = measureEvent.getMeasureDataModel();
		if (measure == null && measureEvent.getObject() != null) {
			measure = measureEvent.getObject().getDataModel();
		}
		if (measure == null) {
			return null;
		}
		return measure;
	}

	/**
	 * Queries the server for the measures of each network document the viewer concerns, one exam
	 * at a time, and asks nothing while offline. When the viewer's own document is local, the
	 * query goes on only if the study has joined documents and none of them is local. Any
	 * throwable is logged and stops the remaining documents.
	 */
	private void retrieveMeasuresFromServer(ImageSliceViewer viewer) {
		if (!DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return;
		}
		
		BorneGUI borneGui = null;
		if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			borneGui = (BorneGUI) thisLorratecApplication.getReferenceFrame();
		}

		// Skip local documents
		if (borneGui != null && borneGui.isLocalDocument(viewer.getDicomStudy().getElMM().getDmRef().getId())) {
			if (viewer.getDicomStudy().getJoinedDocuments() == null) {
				return;
			}
			for (DocMM joinedDoc : viewer.getDicomStudy().getJoinedDocuments()) {
				if (borneGui.isLocalDocument(joinedDoc.getId())) {
					return;
				}
			}
		}
		try {
			List<DocMM> concernedNetworkDocuments = viewer.getConcernedNetworkDocuments();
			for (DocMM concernedNetworkDocument : concernedNetworkDocuments) {
				ExamInfoModel examInfoModel = new ExamInfoModel();
				examInfoModel.updateInfo((ElMM) concernedNetworkDocument.getFirstElement());
				retrieveMeasuresFromServer(examInfoModel);
			}
		} catch (Throwable ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Fetches the exam's measure annotations as JSON, merges their semantic documents, and caches
	 * the result. A socket or remote failure on the first send restarts the connection and sends
	 * once more. A failure of that second send, or any other exception, is logged and a connection
	 * error dialog is shown. A server error answer or unreadable JSON fires
	 * RetrieveMeasureFailedEvent with the study identifier.
	 */
	private void retrieveMeasuresFromServer(ExamInfoModel examInfo) {
		if (!DMManager.getBrowserDMManager().isCurrentlyConnected()) {
			return;
		}
		try {
			GetMeasuresFromExamJsonMessage msg = new GetMeasuresFromExamJsonMessage(examInfo.getStudyIdentifier(), true);
			Message answer = null;
			boolean retrySendMessage = false;
			try {
				answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
			} catch (java.net.SocketException | RemoteException e) {
				retrySendMessage = true;
			}
			if (retrySendMessage) {
				LOGGER.warn("Something went wrong while sending GetMeasuresFromExamJsonMessage to the server. A new attempt is starting...");
				DMManager.getBrowserDMManager().restartMomo();
				answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
			}
			if (answer != null) {
				if (answer.first() instanceof ErrorMessage) {
					ErrorMessage error = (ErrorMessage) answer.first();
					LOGGER.error(error.getMessage());
					eventProducer.fireEvent(new RetrieveMeasureFailedEvent(this, examInfo.getStudyIdentifier()));
				} else {
					Object object = answer.first();
					if (object != null) {
						try {
							List<AnnotationResource> annotationResources = JsonUtil.fromJsonList((String) object, AnnotationResource.class);
							cacheMeasure(mergeAnnotation(annotationResources));
						} catch (IOException e) {
							LOGGER.error(e.getMessage(), e);
							eventProducer.fireEvent(new RetrieveMeasureFailedEvent(this, examInfo.getStudyIdentifier()));
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Exception during GetMeasuresFromExamJsonMessage sending second attempt", e);
			displayConnectionErrorDialog();
		}

	}
	
	/**
	 * Keeps only the measure annotations of the specified list and completes each of them
	 * with the characterizations and the URI of its semantic document retrieved from the server.
	 **/
	public static List<AnnotationResource> mergeAnnotation(List<AnnotationResource> semanticAnnotations) {
		// Null input gives null. Each measure annotation is sent to the server to fetch its
		// semantic document. For each semantic annotation in that document, the input annotation
		// with the same URI is looked up, and the first one having characterizations passes them
		// to the measure annotation; the document URI is then set. A null answer skips the
		// annotation. Any exception, including finding no annotation with a matching URI, stops
		// the loop and returns all measure annotations, with the remaining ones unmerged.
		if (semanticAnnotations == null) {
			return null;
		}

		List<AnnotationResource> measureAnnotations = new ArrayList<AnnotationResource>();
		for (AnnotationResource annotationResource : semanticAnnotations) {
			if (annotationResource.getAnnotation().isMeasureAnnotation()) {
				measureAnnotations.add(annotationResource);
			}
		}
		for (AnnotationResource measureAnnotation : measureAnnotations) {
			try {
				GetDocumentJsonMessage msg = new GetDocumentJsonMessage(JsonUtil.toJson(measureAnnotation), true);
				Message answer = null;
				boolean retrySendMessage = false;
				try {
					answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
				} catch (SocketException | RemoteException e) {
					retrySendMessage = true;
				}
				if (retrySendMessage) {
					LOGGER.warn("Something went wrong while sending GetDocumentJsonMessage to the server. A new attempt is starting...");
					DMManager.getBrowserDMManager().restartMomo();
					answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(msg);
				}
				
				Object document = answer.first();
				if (document == null) {
					continue;
				}
				SemanticDocument semanticDocument = JsonUtil.fromJson((String) document, SemanticDocument.class);

				for (SemanticAnnotation annotationResource : semanticDocument.getSemanticAnnotations()) {
					AnnotationResource semiaAnnotation = semanticAnnotations.stream().filter(annotation -> annotation.getAnnotation().getUri().equals(annotationResource.getUri())).findFirst().get();
					if (!semiaAnnotation.getAnnotation().getCharacterizations().isEmpty()) {
						measureAnnotation.getAnnotation().setCharacterizations(semiaAnnotation.getAnnotation().getCharacterizations());
						break;
					}
				}
				measureAnnotation.getAnnotation().setDocumentUri(semanticDocument.getUri());
			} catch (Exception e) {
				LOGGER.warn("Could be due to a release difference between client and server.", e);
				return measureAnnotations;
			}
		}

		return measureAnnotations;
	}

	private void displayConnectionErrorDialog() {
		LorratecDialog.errorDialog(getMeasureMainFrame(), Language.translate("Connection error"), Language.translate("Connection with server has been lost.") + "\n"
				+ Language.translate("Reconnect and try again"));
	}

	/**
	 * Converts annotations to measure models and adds them to the registry, replacing entries with
	 * the same ID. The measures.show property, USER by default, decides: USER keeps only measures
	 * whose login equals the connected user's and keeps none when no user is connected; ALL keeps
	 * every measure; any other value caches nothing.
	 */
	private void cacheMeasure(List<AnnotationResource> list) {
		if (list == null) {
			return;
		}
		List<MeasureDataModel> measureDataModels = new ArrayList<MeasureDataModel>();
		for (AnnotationResource annotation : list) {
			measureDataModels.add(MeasureDataModelConverter.getInstance().convert(annotation));
		}
		String showMeasureConfigProp = thisLorratecApplication.getProperties("measures.show", "USER");
		if ("USER".equalsIgnoreCase(showMeasureConfigProp)) {
			if (thisLorratecApplication.getCurrentUserInstance() == null) {
				// No user connected, operation skipped
				return;
			}
			String userLogin = thisLorratecApplication.getCurrentUserInstance().getLogin();
			for (MeasureDataModel measure : measureDataModels) {
				if (measure.getUserLogin() != null && measure.getUserLogin().equals(userLogin)) {
					synchronized (measures) {
						measures.put(measure.getMeasureId(), measure);
					}
				}
			}
		} else if ("ALL".equalsIgnoreCase(showMeasureConfigProp)) {
			synchronized (measures) {
				for (MeasureDataModel measure : measureDataModels) {
					measures.put(measure.getMeasureId(), measure);
				}
			}
		}
	}

	/**
	 * Snapshot of the registry values taken under its lock, so callers can iterate while other
	 * threads change the map.
	 */
	private List<MeasureDataModel> getListMeasures() {
		List<MeasureDataModel> list = new ArrayList<MeasureDataModel>();
		synchronized (measures) {
			for (String key : measures.keySet()) {
				list.add(measures.get(key));
			}
		}
		return list;
	}
	
	/**
	 * Selects the registry measures whose IDs are keys of the label map. A measure whose tracker
	 * label allows editing is kept unless it is in error and not deleted; a measure whose label
	 * forbids editing is left out and sets hasMeasureTrackerMeasure. Example: a is editable and
	 * fine, b is editable and in error, c is editable, in error and deleted, d is tracker-locked;
	 * the result is a and c, and the flag is true.
	 */
	private List<MeasureDataModel> getFilteredMeasures(Map<String, MeasureDataModel> measuresLabelMap) {
		hasMeasureTrackerMeasure = false;
		List<MeasureDataModel> list = new ArrayList<MeasureDataModel>();
		synchronized (measures) {
			for (String key : measures.keySet()) {
				if(measuresLabelMap.containsKey(key)) {
					if(measures.get(key).getMeasureLabel(MeasureLabel.MEASURE_TRACKER).canEdit()) {
						if(!measures.get(key).isError() || (measures.get(key).isError() && measures.get(key).isDeleted())) {
							list.add(measures.get(key));
						}
					} else {
						hasMeasureTrackerMeasure = true;
					}
				}	
			}
		}
		return list;
	}

	/**
	 * Resets the manager to an empty state while holding the registry lock. It clears the
	 * measures, slice registry, viewers, errors, SOPs and exam information, and disposes and drops
	 * the controller. The singleton and its listener registrations remain.
	 */
	public void dispose() {
		synchronized (measures) {
			measures.clear();
			slices.clear();
			if (controller != null) {
				controller.dispose();
			}
			if (imageSliceViewers != null) {
				imageSliceViewers.clear();
			}
			if (measuresInError != null) {
				measuresInError.clear();
			}
			sops.clear();
			patientInfos.clear();
			controller = null;
		}
	}

	/**
	 * Prepares and shows measures for one viewer. The viewer's SOP is computed when missing, and
	 * the method stops when there is still no SOP or no exam information. With
	 * loadMeasureFromServer, server measures enter the registry first and the window may open
	 * automatically. The controller is created from the viewer's objects or fed the registry
	 * snapshot; measures are drawn, then the table is filtered to the viewer's SOP and exam. All
	 * throwables are logged.
	 */
	public void loadMeasureManagementOnViewer(boolean loadMeasureFromServer, ImageSliceViewer viewer) {
		try {
			if ((sops.get(viewer) == null || sops.get(viewer).isEmpty())) {
				updateSop(viewer);
				if ((sops.get(viewer) == null || sops.get(viewer).isEmpty())) {
					return;
				}
			}
			updatePatientInfoFromIsv(viewer);
			if (patientInfos.get(viewer) == null) {
				return;
			}
			if (loadMeasureFromServer) {
				// A close-all-viewers event or dispose clears both maps; if either is empty after
				// the query, both are restored from these copies.
				Map<ImageSliceViewer, String> sopsCopy = new HashMap<ImageSliceViewer, String>(sops);
				Map<ImageSliceViewer, ExamInfoModel> patientInfosCopy = new HashMap<ImageSliceViewer, ExamInfoModel>(patientInfos);
				this.retrieveMeasuresFromServer(viewer);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Retrieving measures from server");
				}				
				// replacing sops and patientInfos values in case they are cleaned up during retrieving measures
				if(sops.isEmpty() || patientInfos.isEmpty()) {
					sops = new HashMap<ImageSliceViewer, String>(sopsCopy);
					patientInfos = new HashMap<ImageSliceViewer, ExamInfoModel>(patientInfosCopy);
				}
			}

			if (this.controller == null) {
				this.controller = new MeasureManagementController(this.getMeasuresObjectOnCurrentSlice(viewer), this.getListMeasures(), this.patientInfos.get(viewer));
			} else {
				this.controller.addMeasures(this.getListMeasures(), this.patientInfos.get(viewer));
			}
			this.displayMeasuresOnSlice(viewer);
			this.controller.updateMeasures(sops.get(viewer), patientInfos.get(viewer));
			if (loadMeasureFromServer) {
				// From the config parameter
				if (thisLorratecApplication.getBooleanProperty("autoShowMeasuresManagementWindow", false)) {
					this.controller.showView();
				}
			}
		} catch (java.lang.Throwable ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Shows the management window for an exam header, outside any viewer, using the exam-level
	 * patientInfo; the header must be an ElMM. The window opens at once with a progress indicator.
	 * The server query, the table update with an empty SOP filter, and hiding the indicator run on
	 * a new thread.
	 */
	public void loadMeasureManagerForExam(basicElHeader header) {
		ElMM el = (ElMM) header;
		this.updatePatientInfoFromHeader(el);
		if (this.controller == null) {
			this.controller = new MeasureManagementController(new ArrayList<ComplexObject>(), getListMeasures(), patientInfo);
		}
		this.controller.showView();
		this.controller.getView().displayProgress(true, Language.translate("Loading measures"));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				retrieveMeasuresFromServer(patientInfo);
				controller.addMeasures(getListMeasures(), patientInfo);
				controller.updateMeasures("", patientInfo);
				controller.getView().displayProgress(false, "");
			}
		});
		thread.start();
	}

	/**
	 * Looks for the viewer's study in this order: the best SUV study of a finished fusion, the
	 * study of a 3D viewer, then the real study of the default slice's image. The first element of
	 * that study's document feeds the viewer's ExamInfoModel, which is created on first use and
	 * updated in place afterwards. With no study or element nothing changes; exceptions are logged
	 * by message only.
	 */
	private void updatePatientInfoFromIsv(ImageSliceViewer viewer) {
		basicElHeader header = null;
		dicomStudy study = null;
		try {
			if (viewer instanceof ViewerWithFusion && ((ViewerWithFusion) viewer).isFusionDone()) {
				study = viewer.getBestSUVDisplayedStudy().getDicomStudy();
			} else if (viewer.getTypeOfViewer() == ViewerType.VIEWER_3D) {
				study = viewer.getDicomStudy();
			} else if (viewer.getDefaultImageSlice() != null && viewer.getDefaultImageSlice().getDicomImage() != null) {
				study = viewer.getDefaultImageSlice().getDicomImage().getRealDicomStudy();
			}

			if (study != null && study.getDmRef() != null) {
				header = study.getDmRef().getFirstElement();
			}
			ElMM el = (ElMM) header;
			if (el == null) {
				return;
			}
			ExamInfoModel examInfoModel = this.patientInfos.get(viewer);
			if (examInfoModel == null) {
				examInfoModel = new ExamInfoModel();
				patientInfos.put(viewer, examInfoModel);
			}
			examInfoModel.updateInfo(el);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Creates the exam-level model on first use and refreshes it from the header; a failing update
	 * is logged at debug level only.
	 */
	private void updatePatientInfoFromHeader(ElMM el) {
		if (patientInfo == null) {
			patientInfo = new ExamInfoModel();
		}
		try {
			this.patientInfo.updateInfo(el);
		} catch (Exception e) {
			LOGGER.debug(e.getMessage());
		}
	}


	/**
	 * Shows the measure management window, creating its controller from the viewer if needed.
	 * 
	 * @param viewer
	 *            the current image slice viewer
	 */
	public void showWindow(ImageSliceViewer viewer) {
		// An existing controller is reused even when a viewer is given.
		if (this.controller == null && viewer != null) {
			this.controller = new MeasureManagementController(this.getMeasuresObjectOnCurrentSlice(viewer), this.getListMeasures(), this.patientInfos.get(viewer));
		}
		this.controller.showView();
	}

	/**
	 * True only when the reference frame is a BorneGUI that reports the measure's annotated
	 * document as local.
	 */
	public boolean isLocalMeasure(MeasureDataModel measure) {
		BorneGUI borneGui = null;
		if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			borneGui = (BorneGUI) thisLorratecApplication.getReferenceFrame();
		}
		return borneGui != null && borneGui.isLocalDocument(measure.getAnnotatedSliceModel().getElId());
	}

	/**
	 * Saves the measures listed in the label map, keyed by measure ID, and only when the
	 * saveMeasuresPermission property is true. Label, description and deleted state are copied
	 * from each map value to the registry model. Measures on local documents are removed from the
	 * caller's map and not saved; when all are local, nothing is sent. The rest are filtered and
	 * saved, and each document referenced by a registry measure has its status updated. Storage
	 * errors are rethrown; other errors are wrapped.
	 */
	public void saveMeasures(Map<String, MeasureDataModel> measuresLabelMap) throws MeasureStorageException {
		if (!thisLorratecApplication.getBooleanProperty("saveMeasuresPermission", false)) {
			return;
		}
		boolean hasLocalDocument = false;
		boolean allLocalDocument = true;
		List<MeasureDataModel> measuresFromTrackerChanged = new ArrayList<MeasureDataModel>();
		if (measuresLabelMap.isEmpty()) {
			// No measures, nothing to save
			return;
		}
		Map.Entry<String, MeasureDataModel> entry = null;
		try {
			BorneGUI borneGui = null;
			if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
				borneGui = (BorneGUI) thisLorratecApplication.getReferenceFrame();
			}
			Map<String, List<MeasureDataModel>> elIdWithMeasures = new HashMap<>();
			for (Iterator<Map.Entry<String, MeasureDataModel>> iterator = measuresLabelMap.entrySet().iterator(); iterator.hasNext();) {
				entry = iterator.next();
				MeasureDataModel measureDataModel = null;
				synchronized (this.measures) {
					// Each key of the map is expected to be in the registry.
					measureDataModel = this.measures.get(entry.getKey());
				}
				measureDataModel.setMeasureLabelValue(entry.getValue().getMeasureLabelValue());
				measureDataModel.setMeasureDescriptionValue(entry.getValue().getMeasureDescriptionValue());
				measureDataModel.setDeleted(entry.getValue().getDeleted());
				// Do not save local measures
				if (borneGui != null && borneGui.isLocalDocument(measureDataModel.getAnnotatedSliceModel().getElId())) {
					hasLocalDocument = true;
					iterator.remove();
				} else {
					allLocalDocument = false;
				}
			}

			if(allLocalDocument) {
				return;
			}

			// The status map is built from the whole registry, not only from the measures being
			// saved, so a document's status reflects all of its measures; local documents get an
			// empty list.
			for (String key : this.measures.keySet()) {
				// Add measure with URL to be updated
				for (SliceModel slice : this.measures.get(key).getSlices()) {
					String elId = slice.getElId();
					if (elIdWithMeasures.get(elId) == null) {
						elIdWithMeasures.put(elId, new ArrayList<MeasureDataModel>());
					}
					if (borneGui != null && !borneGui.isLocalDocument(elId)) {
						elIdWithMeasures.get(elId).add(this.measures.get(key));
					}
				}
			}
			List<MeasureDataModel> measuresToSave = getFilteredMeasures(measuresLabelMap);
			// The tracker check runs only when filtering met a locked measure; the changed
			// measures it returns are listed in the dialog below.
			if(hasMeasureTrackerMeasure) {
				measuresFromTrackerChanged = this.controller.getModel().checkMeasureTrackerModifications();
			}
			saveMeasures(measuresToSave);
			for (String elId : elIdWithMeasures.keySet()) {
				List<MeasureDataModel> measures = elIdWithMeasures.get(elId);
				// A document with at least one measure that is not deleted keeps its measure
				// marker; an empty list counts as all deleted.
				boolean allMeasuresDeleted = true;
				for (MeasureDataModel measure : measures) {
					if (!measure.isDeleted()) {
						allMeasuresDeleted = false;
					}
				}
				updateElmmStatus(elId, allMeasuresDeleted);
			}
		} catch (MeasureStorageException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MeasureStorageException("Unable to save measures ".concat(entry != null ? entry.getValue().toString() : ""), ex);
		} finally {
			// Runs on every exit, including the early return when all documents are local; the
			// dialogs are skipped when autoSaveMeasures is "always".
			String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
			if (!"always".equals(autoSaveMeasures.toLowerCase())) {
				if (hasLocalDocument) {
					if (!allLocalDocument) {
						LorratecDialog.okDialog(Language.translate("Local documents"), Language.translate("Some measures were made on local document and cannot be saved."), getMeasureMainFrame(),
								LorratecDialog.ICON_WARNING, false, true);
					} else {
						LorratecDialog.okDialog(Language.translate("Local documents"), Language.translate("All measures were made on local document and cannot be saved."),
								getMeasureMainFrame(), LorratecDialog.ICON_WARNING, false, true);
					}
				}
				if (!measuresFromTrackerChanged.isEmpty()) {
					StringBuilder messageSb = new StringBuilder();
					for (MeasureDataModel msr : measuresFromTrackerChanged) {
						messageSb.append("\n").append(msr.getName()).append(" ").append(msr.getType().getLabel()).append(" ").append(msr.getMeasureValue());
					}
					LorratecDialog.okDialog(Language.translate("Measure follow-up measures"),
							Language.translate("The following measures are used in a measure follow-up and cannot be modified") + ":" + messageSb.toString(), getMeasureMainFrame(),
							LorratecDialog.ICON_WARNING, false, true);
				}
			}
		}
	}

	public void showUnableToDisplayMeasureMessage() {
		LorratecDialog.okDialog(Language.translate("Error"),
				Language.translate("The measure cannot be displayed, please check or redo this measure.") + "\n" + Language.translate(
						"This can occur for instance when using different calibrations."),
				getMeasureMainFrame(), LorratecDialog.ICON_WARNING, false, true);
	}

	public void showUnableToDisplayExternalMeasureMessage() {
		LorratecDialog.okDialog(Language.translate("Information"), Language.translate("Imported external measures cannot be displayed in a viewer."), getMeasureMainFrame(),
				LorratecDialog.ICON_INFORMATION, false, true);
	}

	public void showUnableToSaveSomeMeasuresMessage() {
		LorratecDialog.okDialog(Language.translate("Error"), Language.translate("A problem occurred while saving some measures.") + "\n" + Language.translate("Please check or redo the measures."),
				getMeasureMainFrame(), LorratecDialog.ICON_WARNING, false, true);
	}

	/**
	 * Filters the list in place, then writes it to the log storage provider and sends it to the
	 * server. Log storage failures are only logged. Off the event dispatch thread the send runs
	 * directly; on it, the send runs on a new thread, and a failure there is logged and never
	 * reaches the caller.
	 */
	private void saveMeasures(List<MeasureDataModel> measuresToSave) throws MeasureStorageException {
		
		//Verify if there is "incosistent" measures and remove them from the list
		filterInconsistentMeasures(measuresToSave);
		filterDisabledMeasuresExceptDeleted(measuresToSave);
		if (measuresToSave.isEmpty()) {
			return;
		}
		try {
			Map<StorageType, Map<ParamType, String>> params = new HashMap<>();
			Map<ParamType, String> prms = new HashMap<>();
			prms.put(ParamType.LOG_FILE_PATH, logFilePath);
			params.put(StorageType.LOG, prms);
			// Only providers that are MeasureStorageLog instances are used here; MeasureStorageAim
			// providers serve the XML export instead.
			List<Extension> ext = ExtensionManager.getExtension("com.lorratec.core.measure.server.MeasureStorageProvider");
			if (!ext.isEmpty()) {
				for (Extension anExt : ext) {
					if (anExt instanceof MeasureStorageProvider) {
						MeasureStorageProvider storage = (MeasureStorageProvider) anExt;
						if (storage instanceof MeasureStorageLog) {
							try {
								storage.save(measuresToSave, params);
							} catch (Throwable ex) {
								LOGGER.error(ex.getMessage(), ex);
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			sendAddMeasureMessage(measuresToSave);
		} else {
			// Do not block the event dispatch thread
			Thread myThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						sendAddMeasureMessage(measuresToSave);
					} catch (MeasureStorageException e) {
						LOGGER.error("Unable to save measures", e);
					}
				}
			});
			myThread.start();
		}
	}

	/**
	 * Converts each measure to an annotation resource, first building and sending a DICOM object
	 * for a measure carrying data. A measure whose image annotation holds any inference,
	 * observation or physical entity also produces a semantic annotation and a semantic document
	 * pairing it with the measure annotation. That document's URI is built from the measure's
	 * document ID when there is one. All annotations go in one message, then all documents in a
	 * second one, each retried once after a connection restart. Any failure is wrapped in
	 * MeasureStorageException.
	 */
	private void sendAddMeasureMessage(List<MeasureDataModel> measuresToSave) throws MeasureStorageException {
		try {
			List<AnnotationResource> annotationResources = new ArrayList<>();
			List<SemanticDocument> semanticDocuments = new ArrayList<>();
			for (MeasureDataModel measureDataModel : measuresToSave) {
				if (measureDataModel instanceof MeasureDataModelWithData) {
					generateAndSendDicom(measureDataModel);
				}
				AnnotationResource annotationResource = AnnotationResourceConverter.getInstance().convert(measureDataModel);
				annotationResources.add(annotationResource);
				if (measureDataModel.getImageAnnotation() != null && (!measureDataModel.getImageAnnotation().getInferenceEntityModels().isEmpty()
						|| !measureDataModel.getImageAnnotation().getImagingObservationEntityModels().isEmpty()
						|| !measureDataModel.getImageAnnotation().getImagingPhysicalEntityModels().isEmpty())) {
					SemanticAnnotation semiaAnnotation = SemiaAnnotationConverter.getInstance().convert(measureDataModel);
					annotationResources.add(new AnnotationResource(semiaAnnotation));
					SemanticDocument semanticDocument = SemanticDocumentConverter.getInstance().convert(
							Arrays.asList(new SemanticAnnotation[] { annotationResource.getAnnotation(), semiaAnnotation }),
							thisLorratecApplication.getProperties("annotation.template.name", ""));
					if (measureDataModel.getDocumentId() != null) {
						semanticDocument.buildUri(measureDataModel.getDocumentId());
					}
					semanticDocuments.add(semanticDocument);
				}
			}
			String annotationsJson = JsonUtil.toJsonList(annotationResources, AnnotationResource.class);
			AddMeasuresJsonMessage measureMessage = new AddMeasuresJsonMessage(annotationsJson, true);
			boolean retrySendMessage = false;

			try {
				DMManager.getBrowserDMManager().getOpenMomo().sendMessage(measureMessage);
			} catch (java.net.SocketException | RemoteException e) {
				retrySendMessage = true;
			}
			if (retrySendMessage) {
				LOGGER.warn("Something went wrong while sending AddMeasuresJsonMessage to the server. A new attempt is starting...");
				DMManager.getBrowserDMManager().restartMomo();
				DMManager.getBrowserDMManager().getOpenMomo().sendMessage(measureMessage);
			}
			if (!semanticDocuments.isEmpty()) {
				String documentsJson = JsonUtil.toJsonList(semanticDocuments, SemanticDocument.class);
				AddDocumentJsonMessage documentMessage = new AddDocumentJsonMessage(documentsJson, true);
				retrySendMessage = false;
				try {
					DMManager.getBrowserDMManager().getOpenMomo().sendMessage(documentMessage);
				} catch (java.net.SocketException | RemoteException e) {
					retrySendMessage = true;
				}
				if (retrySendMessage) {
					LOGGER.warn("Something went wrong while sending AddDocumentJsonMessage to the server. A new attempt is starting...");
					DMManager.getBrowserDMManager().restartMomo();
					DMManager.getBrowserDMManager().getOpenMomo().sendMessage(documentMessage);
				}
			}
		} catch (RemoteException ex) {
			throw new MeasureStorageException("Unable to save measures", ex);
		} catch (Throwable ex) {
			throw new MeasureStorageException("Unable to save measures", ex);
		}
	}

	/**
	 * Only a VolumeWithMaskDataModel with a mask produces a DICOM SEG dataset. The reference study
	 * is that of the first image slice of the first viewer open on the measure's document. The
	 * built dataset goes through the DICOM store propagation channel, with the management window
	 * passed along. Build and send errors are logged and do not stop the save.
	 */
	private void generateAndSendDicom(MeasureDataModel dataModel) {
		if (dataModel instanceof VolumeWithMaskDataModel) {
			if (((VolumeWithMaskDataModel) dataModel).getVolumeMask() != null) {
				// Get the instance of the DicomBuilderManager
				DicomBuilderManager manager = DicomBuilderManager.getInstance();

				// Get the DicomBuilder able to build DicomSeg
				DicomBuilder dicomBuilder = manager.getBuilderForSpecificDicom(DicomType.DICOM_SEG);

				// Generate the dicomSeg
				try {
					// get the referenceSerie
					ImageSlice imageSlice = ((ImageSliceViewer) ViewerManager.getViewerListForDoc(DocMM.getDocIdFromElId(dataModel.getAnnotatedSliceModel().getElId())).get(0)).getImageSlices().get(0);
					dicomBuilder.setDicomStudy(imageSlice.getViewerDicomStudy());

					// Set the data to transform in dicomSeg
					dicomBuilder.setDataInput(dataModel);
					dicomBuilder.buildDicom();

					// Send the dicomSeg
					PropagationChannel dicomSend = PropagationChannelManager.getInstance()
							.getPropagationChannel(PropagationChannelType.PROPAGATION_THROUGH_DICOMSTORE);

					if (dicomSend.send(dicomBuilder, null, controller.getView())) {
						LOGGER.info("dicomSeg {} properly sent.", dicomBuilder.getDataset().getString(0x0020000E));
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(dicomBuilder.toString());
						}
					}
				} catch (Exception e) {
					LOGGER.error("cannot generate/send the dicomSeg :", e);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(dicomBuilder.toString());
					}
				}
			}
		}
	}

	/**
	 * Keeps the element's other status markers and removes the measure marker, appending it again
	 * only when some measure is not deleted. Example: "[A][MEASR][B]" becomes "[A][B][MEASR]" when
	 * measures remain and "[A][B]" when all are deleted. Nothing happens for an unknown elId.
	 */
	private void updateElmmStatus(String elId, boolean allMeasuresDeleted) {
		BorneGUI bg = (BorneGUI) thisLorratecApplication.getReferenceFrame();
		ElMM elmm = bg.getElMMfromElId(elId);
		if (elmm != null) {
			String oldStatus = elmm.getStatus();
			// A null status is treated as empty; the other status markers are always kept.
			if (oldStatus == null) {
				oldStatus = "";
			}
			oldStatus = oldStatus.replace("[MEASR]", "");
			StringBuilder statusSb = new StringBuilder(oldStatus);
			if (!allMeasuresDeleted) {
				statusSb.append("[MEASR]");
			}
			elmm.setStatus(statusSb.toString());
		}
	}

	/**
	 * Writes the whole registry, not only the map's measures, through each MeasureStorageAim
	 * provider, with the target path and the schema folder as parameters. Labels and descriptions
	 * from the map are copied into the registry first, so each map key must exist there. A failure
	 * is logged and rethrown, and the outer catch turns it into a MeasureStorageException with a
	 * generic message.
	 */
	public void exportMeasuresAsXml(String xmlFilePath, Map<String, MeasureDataModel> measuresLabelMap) throws MeasureStorageException {
		try {
			Map<StorageType, Map<ParamType, String>> params = new HashMap<>();

			Map<ParamType, String> prms = new HashMap<>();
			prms.put(ParamType.XML_DIR_PATH, xmlFilePath);
			prms.put(ParamType.XSD_DIR_PATH, dataPath);
			params.put(StorageType.AIM, prms);
			
			for (String key : measuresLabelMap.keySet()) {
				synchronized (this.measures) {
					measures.get(key).setMeasureLabelValue(measuresLabelMap.get(key).getMeasureLabelValue());
					measures.get(key).setMeasureDescriptionValue(measuresLabelMap.get(key).getMeasureDescriptionValue());
				}
			}
			List<MeasureDataModel> measuresToSave = getListMeasures();
			List<Extension> ext = ExtensionManager.getExtension("com.lorratec.core.measure.server.MeasureStorageProvider");
			if (!ext.isEmpty()) {
				for (Extension anExt : ext) {
					if (anExt instanceof MeasureStorageProvider) {
						MeasureStorageProvider storage = (MeasureStorageProvider) anExt;
						if (storage instanceof MeasureStorageAim) {
							try {
								storage.save(measuresToSave, params);
							} catch (MeasureStorageException ex) {
								LOGGER.error(ex.getMessage(), ex);
								throw ex;
							} catch (Throwable ex) {
								LOGGER.error(ex.getMessage(), ex);
								throw new MeasureStorageException("Unable to export measures");
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new MeasureStorageException("Unable to export measures");
		}
	}

	/**
	 * Reads measures from the XML file through each MeasureRetrieveAim provider and resolves three
	 * server values for each measure: the document elId from its series UID, the user ID from its
	 * login, and the patient key from the patient's name and birth date. Each lookup is retried
	 * once after a connection restart. Measures whose lookups all succeed are saved through the
	 * filtered save path, and the user is then told what was and was not imported. Every failure
	 * ends as MeasureRetrieveException.
	 */
	public void importMeasuresFromXml(String xmlFilePath) throws MeasureRetrieveException {
		try {
			Map<ParamType, String> prms = new HashMap<>();
			prms.put(ParamType.XML_FILE_PATH, xmlFilePath);
			prms.put(ParamType.XSD_DIR_PATH, dataPath);
			List<Extension> ext = ExtensionManager.getExtension("com.lorratec.core.measure.server.MeasureRetrieveProvider");
			if (!ext.isEmpty()) {
				for (Extension anExt : ext) {
					if (anExt instanceof MeasureRetrieveProvider) {
						MeasureRetrieveProvider retriever = (MeasureRetrieveProvider) anExt;
						if (retriever instanceof MeasureRetrieveAim) {
							try {
								List<MeasureDataModel> measures = retriever.getMeasures(prms);
								List<MeasureDataModel> measuresToSave = new ArrayList<MeasureDataModel>();
								StringBuilder notImportedMeasuresSb = new StringBuilder();
								for (MeasureDataModel measure : measures) {
									StringBuilder errorMeasuresSb = new StringBuilder();
									try {
										// Retrieve the elId
										GetElIdFromSerieUIDMessage getElIdFromSerieUIDMessage = new GetElIdFromSerieUIDMessage(measure.getAnnotatedSliceModel().getSerie().getSerieUID(),
												true);
										Message answer = null;
										boolean retrySendMessage = false;
										try {
											answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(getElIdFromSerieUIDMessage);
										} catch (java.net.SocketException | RemoteException e) {
											retrySendMessage = true;
										}
										if (retrySendMessage) {
											LOGGER.warn("Something went wrong while sending GetElIdFromSerieUIDMessage to the server. A new attempt is starting...");
											DMManager.getBrowserDMManager().restartMomo();
											answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(getElIdFromSerieUIDMessage);
										}
										// An error answer records the measure's name and
										// description, and the later lookups still run for that
										// measure.
										if (answer.first() instanceof ErrorMessage) {
											errorMeasuresSb.append(measure.getName()).append(" (").append(measure.getDescription()).append(")").append("\n");
										} else {
											String elId = (String) answer.first();
											// An empty document ID is recorded in the error text,
											// and the measure is not imported.
											if (elId.isEmpty()) {
												errorMeasuresSb.append(measure.getName()).append(" [").append(measure.getMeasureValue()).append("] ").append(measure.getDescription())
														.append("\n");
											} else {
												measure.getAnnotatedSliceModel().setElId(elId);
											}
										}
										GetUserIdFromLoginMessage getUserIdFromLoginMessage = new GetUserIdFromLoginMessage(measure.getUserLogin(), true);
										answer = null;
										retrySendMessage = false;
										try {
											answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(getUserIdFromLoginMessage);
										} catch (java.net.SocketException | RemoteException e) {
											retrySendMessage = true;
										}
										if (retrySendMessage) {
											LOGGER.warn("Something went wrong while sending GetUserIdFromLoginMessage to the server. A new attempt is starting...");
											DMManager.getBrowserDMManager().restartMomo();
											answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(getUserIdFromLoginMessage);
										}
										if (answer.first() instanceof ErrorMessage) {
											errorMeasuresSb.append(measure.getName()).append(" (").append(measure.getDescription()).append(")").append("\n");
										} else {
											String userId = (String) answer.first();
											measure.setUserId(userId);
										}
										// The name is converted to DICOM person name form, from
										// last and first name, before the lookup.
										PersonName personName = new PersonName(measure.getPatientModel().getLastName(), measure.getPatientModel().getFirstName());
										GetHospitalIdFromNameAndBirthdateMessage getHospitalIdFromNameAndBirthdateMessage = new GetHospitalIdFromNameAndBirthdateMessage(
												DicomUtilities.personNameToString(personName), measure.getPatientModel().getBirthDate(), true);
										answer = null;
										retrySendMessage = false;
										try {
											answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(getHospitalIdFromNameAndBirthdateMessage);
										} catch (java.net.SocketException | RemoteException e) {
											retrySendMessage = true;
										}
										if (retrySendMessage) {
											LOGGER.warn("Something went wrong while sending GetHospitalIdFromNameAndBirthdateMessage to the server. A new attempt is starting...");
											DMManager.getBrowserDMManager().restartMomo();
											answer = DMManager.getBrowserDMManager().getOpenMomo().sendMessage(getHospitalIdFromNameAndBirthdateMessage);
										}
										if (answer.first() instanceof ErrorMessage) {
											errorMeasuresSb.append(measure.getName()).append(" (").append(measure.getDescription()).append(")").append("\n");
										} else {
											String hospitalId = (String) answer.first();
											measure.getPatientModel().setPatientKey(hospitalId);
										}
										// Only measures whose lookups all succeeded are kept for
										// saving; the others are reported to the user.
										if (errorMeasuresSb.length() == 0) {
											measuresToSave.add(measure);
										} else {
											notImportedMeasuresSb.append(errorMeasuresSb);
										}
									} catch (RemoteException ex) {
										throw new MeasureStorageException("Unable to retrieve document edId", ex);
									} catch (Throwable ex) {
										LOGGER.error(ex.getMessage(), ex);
										throw new MeasureStorageException("Unable to retrieve document elId");
									}
								}
								StringBuilder successMessageSb = new StringBuilder();
								// Example: 2 kept measures give "2 measure(s) successfully
								// imported:" followed by one line per measure with its name,
								// [value] and description, each when present.
								successMessageSb.append(StringUtilities.formatMessage(Language.translate("{0} measure(s) successfully imported"), new String[] { String.valueOf(measuresToSave.size()) }))
										.append(":");
								for (MeasureDataModel measure : measuresToSave) {
									List<String> measureAdditionalInfo = new ArrayList<String>();
									if (measure.getName() != null && !measure.getName().isEmpty()) {
										measureAdditionalInfo.add(measure.getName());
									}
									String measureValue = measure.getMeasureValue();
									if (measureValue != null && !measureValue.isEmpty()) {
										measureAdditionalInfo.add("[" + measureValue + "]");
									}
									if (measure.getDescription() != null && !measure.getDescription().isEmpty()) {
										measureAdditionalInfo.add(measure.getDescription());
									}
									String measureAdditionalInfoText = measureAdditionalInfo.stream().collect(Collectors.joining(" "));
									if (measureAdditionalInfoText != null && !measureAdditionalInfoText.isEmpty()) {
										successMessageSb.append("\n").append(measureAdditionalInfoText);
									}
								}
								if (notImportedMeasuresSb.length() > 0) {
									successMessageSb.append("\n\n").append(Language.translate("The following measures could not be imported")).append(":\n")
											.append(notImportedMeasuresSb);
								}
								// Saving runs before the dialog, so the dialog appears only if the
								// save did not throw; the filters in saveMeasures may still drop
								// some of the measures counted above.
								saveMeasures(measuresToSave);
								LorratecDialog.okDialog(Language.translate("Import result"), successMessageSb.toString(), thisLorratecApplication.getReferenceFrame(),
										LorratecDialog.ICON_INFORMATION);
							} catch (MeasureRetrieveException ex) {
								LOGGER.error(ex.getMessage(), ex);
								throw ex;
							} catch (Throwable ex) {
								LOGGER.error(ex.getMessage(), ex);
								throw new MeasureRetrieveException("Unable to export measures");
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new MeasureRetrieveException("Unable to import measures");
		}
	}

	/**
	 * True as soon as one installed storage extension is a MeasureStorageAim, the provider the XML
	 * export uses.
	 */
	public boolean canExportMeasures() {
		List<Extension> ext = ExtensionManager.getExtension("com.lorratec.core.measure.server.MeasureStorageProvider");
		if (!ext.isEmpty()) {
			for (Extension anExt : ext) {
				if (anExt instanceof MeasureStorageProvider) {
					MeasureStorageProvider storage = (MeasureStorageProvider) anExt;
					if (storage instanceof MeasureStorageAim) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return LorratecDialogMessageContent when can't delete, else null
	 */
	public LorratecDialogMessageContent canDeleteMeasure(MeasureDataModel measure) {
		// Returns null when deleting is allowed. A measure-tracker label that forbids deletion
		// always blocks it. For a saved measure, the measures.delete.permission property, USER by
		// default, applies: USER blocks measures of another login but allows those without a
		// login, and allows everything when no user is connected; NONE blocks all; any other value
		// allows. Unsaved measures are checked only against the tracker label.
		LorratecDialogMessageContent whyCannotDelete = null;

		if (measure == null) return null;

		MeasureLabel measureTracker = measure.getMeasureLabel(MeasureLabel.MEASURE_TRACKER);
		if (!measureTracker.canDelete()) {
			whyCannotDelete = new LorratecDialogMessageContent(Language.translate("Cannot delete measure"),
					Language.translate("The measure is used in a measure follow-up and cannot be deleted."));
		} else if (measure.getIsSaved()) {
			String deleteMeasurePermission = thisLorratecApplication.getProperties("measures.delete.permission", "USER");
			if ("USER".equalsIgnoreCase(deleteMeasurePermission)) {
				if (thisLorratecApplication.getCurrentUserInstance() == null) {
					return null;
				}
				String userLogin = thisLorratecApplication.getCurrentUserInstance().getLogin();
				if (measure.getUserLogin() != null && !measure.getUserLogin().equals(userLogin)) {
					whyCannotDelete = new LorratecDialogMessageContent(Language.translate("Not enough privileges"),
							Language.translate("You don't have the permission to delete saved measures"));
				}
			} else if ("NONE".equalsIgnoreCase(deleteMeasurePermission)) {
				whyCannotDelete = new LorratecDialogMessageContent(Language.translate("Not enough privileges"),
						Language.translate("You don't have the permission to delete saved measures"));
			}
		}
		return whyCannotDelete;
	}

	/**
	 * Forgets a registered viewer, saving its measures first when autoSaveMeasures is "always".
	 * When the viewer manager has no viewers left the list is emptied, and an empty list disposes
	 * the whole manager state. Unknown viewers are ignored.
	 */
	public void removeImageSlice(ImageSliceViewer isv) {
		if (!this.imageSliceViewers.contains(isv)) {
			return;
		}
		String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
		if ("always".equals(autoSaveMeasures.toLowerCase())) {
			this.save(isv);
		}
		imageSliceViewers.remove(isv);
		if (ViewerManager.getViewerList().isEmpty()) {
			imageSliceViewers.clear();
		}
		if (imageSliceViewers.isEmpty()) {
			this.dispose();
		}
	}


	/**
	 * Asks the controller whether the viewer's current document has unsaved measure changes.
	 * Returns false without saving permission, without a controller or document ID, or when a
	 * controller exists and mustCheckModifications says no check is due.
	 */
	public boolean checkModifications(ImageSliceViewer viewer) {
		if (this.controller != null && !mustCheckModifications()) {
			return false;
		}
		if (thisLorratecApplication.getBooleanProperty("saveMeasuresPermission", false)) {
			String elId = null;
			if (viewer != null && viewer.getCurrentDisplayedStudy() != null && viewer.getCurrentDisplayedStudy().getDicomStudy() != null) {
				elId = viewer.getCurrentDisplayedStudy().getDicomStudy().getElMM().getId();
			}

			return this.controller != null && elId != null && this.controller.checkModifications(elId, viewer.getTypeOfViewer() == ViewerType.VIEWER_3D);
		}
		return false;
	}

	/**
	 * Runs the same check over every registered viewer and stops at the first with changes; false
	 * when no viewer is registered.
	 */
	public boolean checkModifications() {
		if (this.controller != null && !mustCheckModifications()) {
			return false;
		}

		if (!thisLorratecApplication.getBooleanProperty("saveMeasuresPermission", false)) {
			return false;
		}
		boolean hasModifications = false;
		for (ImageSliceViewer viewer : this.imageSliceViewers) {
			hasModifications = checkModifications(viewer);
			if (hasModifications) {
				break;
			}
		}
		return hasModifications;
	}

	/**
	 * True only with saving permission and when autoSaveMeasures (default askIfOpened, compared
	 * without case) is askIfOpened with the management window showing, or is askAlways or
	 * askForPreviewer whatever the window state. Because && binds tighter than ||, the controller
	 * and showing checks guard only the askIfOpened case.
	 */
	public boolean mustCheckModifications() {
		boolean checkModification = false;
		if (!thisLorratecApplication.getBooleanProperty("saveMeasuresPermission", false)) {
			return false;
		}
		
		String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
		if (this.controller != null && this.controller.getView().isShowing() && "askifopened".equals(autoSaveMeasures.toLowerCase()) || "askalways".equals(autoSaveMeasures.toLowerCase())
				|| "askforpreviewer".equals(autoSaveMeasures.toLowerCase())) {
			checkModification = true;
		}
		return checkModification;
	}

	/**
	 * Stores the SOP of the default slice's current image for the viewer, adding "|frame" for a
	 * multi-frame origin, so "abc" at frame 4 gives "abc|4". An empty SOP or a negative frame
	 * index stores the plain SOP; a viewer without a default slice keeps its old entry.
	 */
	public void updateSop(ImageSliceViewer viewer) {
		if (viewer.getDefaultImageSlice() != null) {
			if (viewer.getDefaultImageSlice().getCurrentlyDisplayedDicomImage().getDicomHeader().isMultiFrameOrigin()) {
				String sopAndFrameNumber = viewer.getDefaultImageSlice().getCurrentlyDisplayedDicomImage().getDicomHeader().getSOPInstanceUID();
				int frameIndex = viewer.getDefaultImageSlice().getCurrentlyDisplayedDicomImage().getDicomHeader().getIndexInMultiFrame();
				if (!sopAndFrameNumber.isEmpty() && frameIndex >= 0) {
					sopAndFrameNumber += "|" + String.valueOf(frameIndex);
					this.sops.put(viewer, sopAndFrameNumber);
				} else {
					this.sops.put(viewer, viewer.getDefaultImageSlice().getCurrentlyDisplayedDicomImage().getDicomHeader().getSOPInstanceUID());
				}
			} else {
				this.sops.put(viewer, viewer.getDefaultImageSlice().getCurrentlyDisplayedDicomImage().getDicomHeader().getSOPInstanceUID());
			}
		}
	}

	/**
	 * The elId is used only when the current study has a document ID and no joined documents;
	 * otherwise it stays empty and the controller considers all measures in the model. Nothing
	 * happens without a controller.
	 */
	public void save(ImageSliceViewer viewer) {
		if (this.controller != null) {
			String elId = "";
			if (viewer != null && viewer.getCurrentDisplayedStudy() != null && viewer.getCurrentDisplayedStudy().getDicomStudy() != null
					&& viewer.getCurrentDisplayedStudy().getDicomStudy().getElMM() != null && viewer.getCurrentDisplayedStudy().getDicomStudy().getElMM().getId() != null && (viewer.getCurrentDisplayedStudy().getDicomStudy().getJoinedDocuments() == null || viewer.getCurrentDisplayedStudy().getDicomStudy().getJoinedDocuments().isEmpty())) {
				elId = viewer.getCurrentDisplayedStudy().getDicomStudy().getElMM().getId();
			}
			if (elId.isEmpty()) {
				LOGGER.warn("Current 'elId' not found to save measures. All measures in the model will be considered.");
			}
			this.controller.save(false, elId, viewer != null && viewer.getTypeOfViewer() == ViewerType.VIEWER_3D);
		}
	}

	/**
	 * Uses the same elId rule as save, but with an empty elId nothing is cancelled and an error is
	 * logged.
	 */
	public void cancel(ImageSliceViewer viewer) {
		if (this.controller != null) {
			String elId = "";
			if (viewer != null && viewer.getCurrentDisplayedStudy() != null && viewer.getCurrentDisplayedStudy().getDicomStudy() != null
					&& viewer.getCurrentDisplayedStudy().getDicomStudy().getElMM() != null && viewer.getCurrentDisplayedStudy().getDicomStudy().getElMM().getId() != null && (viewer.getCurrentDisplayedStudy().getDicomStudy().getJoinedDocuments() == null || viewer.getCurrentDisplayedStudy().getDicomStudy().getJoinedDocuments().isEmpty())) {
				elId = viewer.getCurrentDisplayedStudy().getDicomStudy().getElMM().getId();
			}
			if (elId.isEmpty()) {
				LOGGER.error("Current 'elId' not found to cancel measures. New (orphan) measures in the model can't be deleted.");
			} else {
				this.controller.cancel(false, elId, viewer != null && viewer.getTypeOfViewer() == ViewerType.VIEWER_3D);
			}
		}
	}

	public void saveAndClose() {
		if (this.controller != null) {
			this.controller.saveAndClose(false);
		}
	}

	/**
	 * Serves as the dialog parent. With a controller it also shows the management window before
	 * returning it, so each dialog parented here brings that window up; otherwise the
	 * application's reference frame is returned.
	 */
	public JFrame getMeasureMainFrame() {
		if (this.controller != null) {
			this.controller.showView();
			return this.controller.getView();
		}
		return thisLorratecApplication.getReferenceFrame();
	}

	/**
	 * True when at least one model is recorded in error for this viewer.
	 */
	public boolean containsMeasureInError(ImageSliceViewer viewer) {
		return this.measuresInError.get(viewer) != null && !this.measuresInError.get(viewer).isEmpty();
	}

	/**
	 * In each viewer's list, removes the first model with the measure's ID, then lets the
	 * controller's model drop it too. The break right after the removal stops the iteration over
	 * the list that was just changed. Does nothing without a controller or model.
	 */
	public void removeMeasureInError(MeasureDataModel measure) {
		if (this.controller == null || this.controller.getModel() == null) {
			return;
		}
		for (ImageSliceViewer viewer : this.measuresInError.keySet()) {
			for (MeasureDataModel msr : this.measuresInError.get(viewer)) {
				if (msr.getMeasureId().equals(measure.getMeasureId())) {
					this.measuresInError.get(viewer).remove(msr);
					break;
				}
			}
		}
		this.controller.getModel().removeMeasureInError(measure);
	}

	/**
	 * Shows or hides each measure object on the current images of all the viewer's slices; objects
	 * without a data model are left alone. The table is refreshed afterwards when a controller
	 * exists.
	 */
	public void showMeasures(boolean value, ImageSliceViewer viewer) {
		try {
			List<ObjectOverlay> measures = new ArrayList<ObjectOverlay>();
			if (viewer.getImageSlices() == null) {
				return;
			}
			for (ImageSlice slice : viewer.getImageSlices()) {
				measures.addAll(slice.getCurrentlyDisplayedDicomImage().getImageLayers().getVisibleObjects());
			}

			for (int i = measures.size(); i > 0; i--) {
				ObjectOverlay measure = measures.get(i - 1);
				if (measure instanceof ComplexObject) {
					if (((ComplexObject) measure).getDataModel() != null) {
						((ComplexObject) measure).setVisible(value);
					}
				}
			}
			if (this.controller != null) {
				this.controller.getModel().updateTable();
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Deselects the other measure objects on the same viewer, compared by reference; the viewer is
	 * reached through the object's slice, which must be set.
	 */
	public void unselectOtherObjectsThan(ComplexObject complexObject) {
		List<ComplexObject> complexObjectList = getMeasuresObjectOnCurrentSlice(complexObject.getImageSlice().getImageSliceViewer());
		for (ComplexObject complexObjectOnSlice : complexObjectList) {
			if (complexObjectOnSlice != complexObject) {
				complexObjectOnSlice.setSelected(false);
			}
		}
	}

	public IEventProducer getEventProducer() {
		return eventProducer;
	}
	
	public void setEventProducer(IEventProducer eventProducer) {
		this.eventProducer = eventProducer;
	}

	public MeasureManagementController getController() {
		return this.controller;
	}
	
	public void setController(MeasureManagementController controller) {
		this.controller = controller;
	}
}
