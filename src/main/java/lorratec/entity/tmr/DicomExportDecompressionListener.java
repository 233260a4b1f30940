/*
 * Exports the slices of a DICOM study one at a time as they finish decompressing, writing one
 * DICOM file per slice next to the target file. The constructor can first apply worklist values to
 * the study header. Each refresh then checks for a stop file, a canceled progress model and a
 * multiframe source before exporting. Once exported, a slice's image is swapped for a 2x2
 * placeholder and finished. For a multiframe source nothing is exported here. Successful exports
 * are recorded for getListOfFilesExported.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.El2D;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tms.ServiceClassRspGenerator;
import lorratec.om.image.AbstractDecompressionListener;
import lorratec.om.image.DicomFileExportFormat;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.ExportedFileInfo;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.ProgressModel;
import lorratec.worklist.WkObject;

/**
 * Decompress all dicomImages of a dicomOriginated and export them as DICOM files.
 * When needed: apply the worklist and anonymise patient information
 */
 public class DicomExportDecompressionListener extends AbstractDecompressionListener
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * A file with exactly this name in the export directory aborts the decompression on the next
     * refresh.
     */
    private static final String STOP_DECOMPRESSION_FILE_NAME = ".stop"; 
    private File exportFile;
    /**
     * Set on slice 0 when the source is multiframe; once true, it stays true and every later
     * refresh skips exporting.
     */
    private boolean mustBeMultiframeExport;
   
    private ProgressModel progressModel;
    private int initialProgressValue;
    /**
     * Percent of progress per slice, equal to 100 divided by the slice count; a study with 4
     * slices gives 25.0.
     */
    private double progressIncrement;
    private List<ExportedFileInfo> filesAlreadyExported = new Vector<>();
    
    private WkObject worklist;
    
	public DicomExportDecompressionListener(DicomOriginated theDicomStudyToExport, File exportationFile, 
			WkObject worklistToUpdateImagesBeforeExportation, 
			ProgressModel progressModel, int initialProgressValue)
	{
		super(theDicomStudyToExport);
		this.exportFile = exportationFile;
		this.progressModel = progressModel;
		this.initialProgressValue = initialProgressValue;
		// The division is in double, so the per-slice step keeps its fraction and rounding happens
		// only when the progress value is set.
		this.progressIncrement = 100.00/ds.getNbSlices();
		this.worklist = worklistToUpdateImagesBeforeExportation;

		if (worklist != null) {
			updateHeader(ds);
		}
		// Runs after the worklist update, so it always acts on the study header the export will
		// use.
		ds.fillBlankPicture();
	}
	
	private boolean isTheStopFilePresent() {
		File directory = exportFile.getParentFile();
		String[] list = directory.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return STOP_DECOMPRESSION_FILE_NAME.equals(name);
			}
		});
		// A null result, such as from an unreadable directory, counts as no stop file.
		return (list != null && list.length > 0);
	}
	
	/**
	 * @see lorratec.om.image.AbstractDecompressionListener#refresh(lorratec.om.image.DicomInstance, int, int, lorratec.om.image.dicomStudySpy)
	 */
	@Override
	public boolean refresh(DicomInstance instance, int sliceIndex, int nbRes, dicomStudySpy studySpy) {
		if (instance == null)
			return false;
		
		// The stop file is checked before anything else, so it aborts even slices that have not
		// finished decompressing.
		if (isTheStopFilePresent()) {
			setState(0, 2);
			LOGGER.info("Decompression canceled by a stop file ==> aborting");
			return true;
		}
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Receiving slice " + sliceIndex +" (res " + nbRes + "): " + instance);
			}
                        
                        // A partly decompressed instance is acknowledged with true and nothing
                        // else happens; the slice is exported on a later call, once decompression
                        // is finished.
                        if(!instance.isDecompressionFinished())
                            {
                                return true;
                            }
                        
                        // Captures the flag before this call may set it, so the debug line below
                        // logs only on the call that switches to multiframe mode.
                        boolean originalMF = this.mustBeMultiframeExport;
			if (sliceIndex == 0 && instance instanceof dicomImage) {
				dicomImage di = (dicomImage) instance;
				if (di.isMultiFrameOrigin())
                                        this.mustBeMultiframeExport = true;
			}
			
			if (progressModel != null && progressModel.isCanceled()) {
				setState(0, 2);
				LOGGER.info("Decompression canceled ==> aborting");						
                                return true;
			}
			// In multiframe mode the method returns before exporting or calling finish, leaving
			// the whole series for export elsewhere.
			if (this.mustBeMultiframeExport) {
                            if (!originalMF) {
                                 if (LOGGER.isDebugEnabled()) {
                                     LOGGER.debug("mustBeMultiFrameExport ==> don't export now (slice #" + sliceIndex + ")");
                                 }
                            }
                            if(sliceIndex == 0) {
                                LOGGER.info("Dicom export decompression listener: multiframe ==> waiting to have decompressed the whole series before exporting");
                            }
                            return true;
			}
			
			// Export the decompressed file before the call to finish().
			try {
				if (progressModel != null) {
					// With a start value of 10, a step of 25.0 and slice 2, the progress becomes
					// (int)(10 + 50.0) = 60.
					progressModel.setValue((int) (this.initialProgressValue + sliceIndex * this.progressIncrement));
				}
				super.refresh(instance, sliceIndex, nbRes);
				
				if (worklist != null && instance instanceof dicomImage) {
					// The worklist is applied to each slice's own header after super.refresh and
					// before saving, so the saved file carries the worklist values.
					instance.getDicomHeader().updateDicomHeaderWithWorklist(worklist);
				}
				// The output file sits in the target file's directory and is named after it, with
				// an underscore, the slice index zero-prepended to width 5, and the suffix .DCM.
				File exportedFile = new File(exportFile.getParent(), exportFile.getName() + "_" + util_2.zeroPrepend(sliceIndex, 5) + ".DCM");																				
                ExportFormat exportFormat = new DicomFileExportFormat(null); 
                if (worklist != null && worklist.mustAnonymisePatientInfo()) {
                	exportFormat.setAnonymousInfo(worklist.getAnonymousInfo());
                }
                instance.getDicomSaver().save(ds, exportedFile, sliceIndex, true, ds.getNbSlices(), this.newSeriesIUID, exportFormat);
                
                if(LOGGER.isDebugEnabled()) {
                	LOGGER.debug("Exportation done for file [{}]", exportedFile);
                }
                ExportedFileInfo fileInfo = new ExportedFileInfo();
                fileInfo.setTransferSyntax(instance.getDicomHeader().getTransfertSyntax());
                fileInfo.setMediaStorageSOPClassUID(instance.getDicomHeader().getMediaStorageSOPClassUID());
                fileInfo.setExportedFilePath(exportedFile.getAbsolutePath());
                fileInfo.setExported(true);
                filesAlreadyExported.add(fileInfo);
			} catch (Throwable t) {
				LOGGER.error("Failed to save decompressed file ", t);
				// The outer catch intercepts this exception, so the failure is logged a second
				// time, the state is set, and the method returns false.
				throw new ServiceClassRspGenerator.ServiceClassRspException();
			}	
			// End of export ==> clean up !
			if (ds.getData() != null && ds.getData().get(sliceIndex) instanceof dicomImage) {
		    	// replace the dicomImage disposed inside finish by a small blank one
		    	ds.getData().set(sliceIndex, DicomImageFactory.getInstance().getDicomImage(2, 2));
		    }
			instance.finish();
			 
			// Requests a garbage collection on slices 0, 20, 40 and so on.
			if (sliceIndex%20 == 0) {
				if (LOGGER.isDebugEnabled()) LOGGER.debug("----------------- gc --------------");
				System.gc();
			}
			return true;
		} catch (Throwable e) {
			LOGGER.error("Failed to decompress DicomInstance " + instance + ", sliceIndex " + sliceIndex + ", nbRes " + nbRes, e);
			// Any failure, including a failed save, marks the state with (0, 2) and returns false.
			setState(0, 2);        						
			return false;
		}
	}

	/**
	 * Returns true once slice 0 has come from a multiframe source; from then on refresh exports
	 * nothing.
	 */
	public boolean mustBeMultiframe() {
		return this.mustBeMultiframeExport;
	}
	
    @Override
    public boolean doCorrectImageAspect() {
        return false;
    }
    
	/**
	 * @return the list of exported files, or null if none was exported
	 */
	public List<ExportedFileInfo> getListOfFilesExported() {
		// Returns null rather than an empty list; otherwise it returns the live internal list, not
		// a copy.
		if (filesAlreadyExported.isEmpty()) {
			return null;
		} else {
			return filesAlreadyExported;
		}
	}


	/**
	 * Applies only to El2D studies. Worklist strings replace study values only when they are
	 * non-empty, and the series UID only when it is not blank. Person identifiers are copied
	 * whenever they are non-null.
	 */
	private void updateHeader(DicomOriginated dicomOr) {
		if (worklist != null && dicomOr instanceof El2D) {
			if (worklist.getSeriesDescription() != null && !worklist.getSeriesDescription().isEmpty()) {
				((El2D)dicomOr).setSeriesDescription(worklist.getSeriesDescription());
			}
			Patient patient = ((El2D)dicomOr).getPatient();
			if (worklist.getPatientName() != null && !worklist.getPatientName().isEmpty()) {
				patient.setName(worklist.getPatientName());
			} 			
			if (worklist.getPersonIdentifiers() != null) {
				patient.setPersonIdentifiers(worklist.getPersonIdentifiers());
			}
			if (StringUtils.isNotBlank(worklist.getSeriesUID())) {
				((El2D)dicomOr).setSeriesInstanceUID(worklist.getSeriesUID());
			}
			((El2D)dicomOr).setPatient(patient);
			if (worklist.getAccessionNumber() != null && !worklist.getAccessionNumber().isEmpty()) {
				((El2D)dicomOr).setExamIndex(worklist.getAccessionNumber());
			}
			((El2D)dicomOr).setPatient(patient);
		}
	}
}
