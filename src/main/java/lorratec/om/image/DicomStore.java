/*
 * Sends DICOM data to a remote store destination by writing it to temporary files and running an
 * external send tool once per association. run picks its source by which field a constructor set:
 * a document batch, one study, filmer images or a file list. Every path ends in sendFilesDCMTK,
 * which splits MPEG files off, builds the command line from the destination and hands each batch
 * to performOneDicomSendAssociation, which runs the process and follows its output. For file
 * lists, a one-thread pool rewrites headers while the caller's thread sends what the pool
 * produces. The errors flag, reset by run, feeds the status getters, the audit events, the exit
 * choice and the end callback.
 */
package lorratec.om.image;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.core.string.HexStringUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.awt.DicomLogger;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.LinkedElement;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.basicHeader;
import lorratec.dicom.StoreScuTransferSyntaxPropositions;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.CombinedProgressModel;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.DicomExportDecompressionListener;
import lorratec.entity.tmr.TMRManager;
import lorratec.entity.tmr.commands.DownloadOnlyCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.IDecompressionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.dicomprint.enums.FilmerSendData;
import lorratec.om.image.dicomprint.ui.component.FilmerImage;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.Controlable;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressModelManager;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.triple;
import lorratec.worklist.WkObject;

import telvetro.entity.tmaa.extension.PdfToDicomDcmtk;

/**
 * Each instance performs one send: construct it, call any setters such as addWorklistInfo,
 * setControlerProgressModel or setCallBack, then start the thread, since run reads those fields
 * once it begins.
 */
public class DicomStore extends Thread{

	/**
	 * Receives only the start and end markers of each send, so send durations can be read from it.
	 */
	private final static Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    /**
     * Receives one line per transmission result from logResult, kept apart from the general debug
     * and error log.
     */
    private static final Logger DICOM_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_SEND);
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
    /**
     * Bare tool names; sendFilesDCMTK treats a command ending with one of these as having no
     * arguments of its own, and any other command as a quoted executable followed by arguments.
     */
    private static final String DCMTK_STORE_SCU_WIN = "storescu.exe";
    private static final String DCMTK_DCM_SEND_WIN = "dcmsend.exe";
    private static final String DCMTK_STORE_SCU_MAC = "storescu";
    /**
     * Placeholder in the configured command arguments that adaptCommandArgsToTSandClassUid
     * replaces with the transfer syntax proposition for the files being sent.
     */
    private static final String DCMTK_STORESCU_PROPOSE_ARG = "${propose}";
    
    /**
     * Notified at the very end of run's finally block with the final success state; stays null
     * unless setCallBack is called.
     */
    private StoreEndedCallback storeEndedCallback;
    /**
     * Static, so every instance reads the same proposition table when filling the placeholder.
     */
    private static StoreScuTransferSyntaxPropositions storeScuTransferSyntaxPropositions = new StoreScuTransferSyntaxPropositions();
    
    /**
	 * @uml.property  name="storeCommand"
	 */
    private static String storeCommand;
    /**
     * Result codes that are only compared inside logResult to choose which log line is written.
     */
    private static final int RESULT_SUCCESS = 6001;
	private static final int RESULT_ERROR = 6002;

	/**
	 * Upper bound of files per tool run (association); sendFiles also uses a quarter of it, 25, as
	 * the size of its header-rewrite jobs and of its send batches.
	 */
	private static final int MAX_NB_FILES_IN_A_DICOM_SEND = 100;
    /**
     * dsi is the destination for every send; videoDsi is only used for the name shown while MPEG
     * files go out, and is looked up from the preset manager when left null.
     */
    private DicomSendInfo dsi;
    private DicomSendInfo videoDsi;
    
	/**
	 * Study being sent; the batch path in run reassigns it for each DICOM element and resets it to
	 * null afterwards, and logResult reads it to describe what was sent.
	 */
	DicomOriginated ds;
	/**
	 * Viewer that launched the send, if any; it receives the status line, parents the progress
	 * monitor and, when it is an ImageWindow, lets its selection limit the slices sent.
	 */
	ImageSliceViewer iw;
	private List<DocMM> docMMs;
	/**
	 * Filmer window whose images are sent; its presence also changes how errors are shown and
	 * which viewers receive the final status text.
	 */
	private FilmerWindow filmerWindow;
	private FilmerSendData dataType;
	/**
	 * @uml.property  name="dialog"
	 */
	JDialog dialog;
	/**
	 * @uml.property  name="refFrame"
	 */
	private JFrame refFrame;
	/**
	 * @uml.property  name="errors"
	 */	
	private boolean errors;

	public interface StoreEndedCallback {
		void onStoreEnded(boolean succeeded);
	}
	
	/**
	 * When false, errors are only logged and the error window in run's finally block is not shown.
	 */
	private boolean interactive = true;
/**
	 * @uml.property  name="burnTools"
	 */
	private boolean burnTools;
	/**
	 * Header values applied to every file in the file-list path, and also the source of the
	 * patient text in logResult when no study is set.
	 */
	private dicomHeader dicomHeaderChanges;
	/**
	 * Holds String paths or File objects; sendFiles converts both and rejects any other element
	 * type with IllegalArgumentException.
	 */
	private List files;/*These are file names at first, then files must be opened in dcmtk tests of transfer format*/
	/**
	 * @uml.property  name="sendLinks"
	 */
	private boolean sendLinks;
	/**
	 * @uml.property  name="publish"
	 */
	private boolean publish;
	/**
	 * Cleared by the constructor taking withImages, in which case sendADicomStudy collects no
	 * image slices of its own.
	 */
	private boolean sendImages = true;
	/**
	 * @uml.property  name="worklist"
	 * @uml.associationEnd  
	 */
	private WkObject worklist;

	/**
	 * Progress model handed in by the caller; run uses it when no application progress manager
	 * exists, and initProgressModel makes it cancelable and sets its maximum.
	 */
	private ProgressModel controlerProgressModel;

	/**
	 * When true, each file in the file-list path gets a freshly generated UID in its header before
	 * sending, see ModifyDicomFileRunnable.
	 */
	private boolean createNewImageInstanceUid;

	/**
	 * Reads the same errors flag as isCorrect and isSucceeded; it only reflects a finished run,
	 * since run clears the flag first.
	 */
	public boolean doesLastRunSucced(){
		return !errors;
	}
	
    /**
     * Single-file form: creates the file list and puts the one file in it, for the file-list path
     * of run.
     */
    public DicomStore(DicomSendInfo dsi, File file){
        this.dsi =dsi;
        if(files == null)
            files = new ArrayList();
        files.add(file);
    }

    /**
     * The list may mix String paths and File objects; dh is applied to every file before sending.
     */
    public DicomStore(List directories, DicomSendInfo currentTool, dicomHeader dh){
    	files = directories;
    	dsi = currentTool;
    	this.dicomHeaderChanges = dh;
    }
    
	/**
	 * One header-rewrite job for the file-list path: it copies its files into tempDir with
	 * modified headers, or passes them on unchanged, and appends the result to the list the
	 * sending loop in sendFiles drains. Since sendFiles never reads the Future returned by submit,
	 * failures are put in the shared exceptions list, which is how they reach the sending thread.
	 */
	private class ModifyDicomFileRunnable implements Runnable{

		private final List<File> files;
		private File tempDir;
		private List<File> filesToSend;
		private final dicomHeader modifications;
		private final List<Exception> exceptions;
		private final ProgressModel progressModel;
		
		public ModifyDicomFileRunnable(List<File> files, File tempDir, 
				List<File> filesToSend, List<Exception> exceptions, 
				dicomHeader modifications, ProgressModel progressModel){
			this.files = files;
			this.tempDir = tempDir;
			this.filesToSend = filesToSend;
			this.exceptions = exceptions;
			this.modifications = modifications;
			this.progressModel = progressModel;
		}
		
		@Override
		public void run(){

			// Skips the whole job once the user cancels or an earlier job has failed, so no
			// further files are written after a failure.
			if(progressModel.isCanceled() || !exceptions.isEmpty()){
				return;
			}

			// Counts one step per job, not per file.
			synchronized(progressModel){
				progressModel.setValue(progressModel.getValue() + 1);
			}

			try{
				List<File> filesModified;
				dicomHeader modifs = modifications;
				// With no header changes and no new UIDs the original files are sent as they are,
				// without a copy.
				if(modifs == null && !createNewImageInstanceUid)
					filesModified = files;
				else{
					// A one-element list serves as a counter the anonymous Operation can update;
					// it starts at the current time in milliseconds and rises by one per file, so
					// target names differ within the job. With a clock of 5000 and base names A
					// and B, the targets are A_5000_MODIFIED.DCM and B_5001_MODIFIED.DCM.
					final List<Long> index = new ArrayList<Long>();
					index.add(new Date().getTime());
					List<File> filesToModify = VectorUtilities.collect(files, new Operation<File, File>(){

						@Override
						public File perform(File file){
							long idx = index.get(0);
							index.set(0, idx + 1);
							return new File(tempDir, FileUtilities.getBaseFileName(file) + "_" + idx + "_MODIFIED.DCM");
						}
					});
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("Modify DCM files: " + files.size());
					// New UIDs need one rewrite per file, because each file gets its own value;
					// without this flag the whole list goes through a single modifyHeaders call.
					if(createNewImageInstanceUid){
						filesModified = new ArrayList();
						if(modifs == null)
							modifs = new dicomHeader();
						// The argument is 63 minus the number of digits in the file count, leaving
						// room for the index that is combined with the root: for 250 files the
						// index needs up to 3 digits, so 60 is passed. All files of the job share
						// this root and differ only by their index i.
						String instanceUidRoot = DicomUtilities.getNewStudyInstanceUID(63 - Integer.toString(files.size()).length());
						for(int i = 0 ; i < files.size() ; i++){
							// The same modifs object is reused and overwritten for each file, so
							// the value under 524312 differs per file while every other change
							// stays the same.
							modifs.modifyTLV(524312, DicomUtilities.completeDicomLorratecUidForStore(instanceUidRoot, i));
							List<File> sourceFiles = new ArrayList();
							sourceFiles.add(files.get(i));
							List<File> targetFiles = new ArrayList();
							targetFiles.add(filesToModify.get(i));							
							List<File> fileModified = dicomFileManager.modifyHeaders(sourceFiles, targetFiles, modifs);
							filesModified.addAll(fileModified);
						}
						
					} else{
						filesModified = dicomFileManager.modifyHeaders(files, filesToModify, modifs);
					}
				}
				// Appending to the synchronized list hands the files to the loop in sendFiles;
				// with a single worker thread jobs finish in submission order, so files reach the
				// sender in their original order.
				filesToSend.addAll(filesModified);
			} catch(IOException e){
				// The IOException is recorded, not rethrown; sendFiles rethrows the first recorded
				// exception on its own thread.
				LOGGER.error("Failed to DICOM store", e);
				exceptions.add(e);
			}
		}
	}
    
	/**
	 * Constructor for the file-list path driven by an outer controller: its progress model
	 * receives progress, and its dialog is brought forward when the error window opens.
	 */
	public DicomStore(List<String> files, DicomSendInfo currentTool, dicomHeader dh
			, ProgressModel progressModel, JDialog dialog, boolean createNewImageInstanceUid){
		this.files = files;
    	dsi = currentTool;
    	this.dicomHeaderChanges = dh;
    	this.controlerProgressModel = progressModel;
    	this.dialog = dialog;
    	this.createNewImageInstanceUid = createNewImageInstanceUid;
	}

	/**
	 * Sends the viewer's export study without burning tools; equivalent to the three-argument form
	 * with burnTools false.
	 */
	public DicomStore(DicomSendInfo currentTool, ImageSliceViewer iw){
    	this(currentTool,iw,false);
    }
    /**
     * Sends images only, without links, and not as a publish.
     */
    public DicomStore(DicomSendInfo currentTool, ImageSliceViewer iw,boolean burnTools){
		this(currentTool,iw,burnTools,true,true,false);
    }

	
	/**
	 * Takes the study to send from the viewer at construction time, so a later change of study in
	 * the viewer does not affect this send. withLayers turns on sending linked elements, which
	 * with publish also saves the links; without publish the study layers are exported instead.
	 */
	public DicomStore(DicomSendInfo dsi, ImageSliceViewer iw, boolean burnTools,
			boolean withImages, boolean withLayers, boolean publish) {
    	this.dsi=dsi;
    	this.iw = iw;
    	ds = iw.getDicomStudyToExport();
    	this.burnTools = burnTools;
    	sendImages = withImages;
		sendLinks = withLayers;
    	this.publish = publish;
	}

	/**
	 * refFrame only decides how the error window is shown when the send fails.
	 */
	public DicomStore(DicomSendInfo currentTool, dicomStudy ds, JFrame refFrame) {
		this.dsi=currentTool;
    	this.ds = ds;
    	this.refFrame = refFrame;
    }

	/**
	 * Batch send with no dedicated video destination; MPEG files fall back to the preset default.
	 */
	public DicomStore(DicomSendInfo currentTool, List docMMs,boolean interactive) {
		this(currentTool, null, docMMs, interactive);
	}
	
	/**
	 * Wraps a single document into a one-element list for the batch path; a null document is
	 * rejected at once.
	 */
	public DicomStore(DicomSendInfo dicomSendInfo, DocMM docToSend, boolean interactive){
		if(docToSend == null)
			throw new IllegalArgumentException("The docMM to send cannot be null");
		sendLinks = false;
		this.dsi = dicomSendInfo;
		videoDsi= null;
		this.docMMs = new Vector();
		this.docMMs.add(docToSend);
		this.interactive = interactive;
	}

	/**
	 * Only the first element is type-checked; an empty list passes and leads to a batch run with
	 * nothing to send.
	 */
	public DicomStore(DicomSendInfo currentTool, DicomSendInfo videoTool, List docMMs,boolean interactive) {
		Object obj1 = (docMMs.isEmpty() ? null : docMMs.get(0));
		if(!docMMs.isEmpty() && !(obj1 instanceof DocMM))
			throw new IllegalArgumentException("docMMs does not contain a DocMM");
		sendLinks = false;
		this.dsi = currentTool;
		videoDsi = videoTool;
		this.docMMs = docMMs;
		this.interactive = interactive;
	}
	
	/**
	 * Filmer path: images come from the window, built by getDicomSendImages for dataType, and
	 * progress goes to the given model.
	 */
	public DicomStore(DicomSendInfo dicomSendInfo, FilmerWindow filmerImages, ProgressModel progressModel, FilmerSendData dataType) {
		sendLinks = false;
		this.dsi = dicomSendInfo;
		filmerWindow = filmerImages;
		this.dataType = dataType;
	    this.controlerProgressModel = progressModel;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run(){
        // Cleared at the start so the status getters reflect only this run.
        errors = false;
        LOGGER.debug("Start TREAT REQUEST");
        PERF_LOGGER.info("Start DICOM send");
        // Marks a mandatory operation as running; it is set back to finished at the very end of
        // run, after the finally block.
        TMRManager.setMandatoryOperationFinished(false);
             
        // Progress range by source: the slice count for one study, 300 per document for a batch
        // (three documents give 900), the image count for the filmer, the file count for a file
        // list, and 100 otherwise.
        int max = 100;
		if(ds!=null){
			// it's a dicom
			max = ds.getNbSlices();
		} else if(docMMs!=null){
			// it's a batch send
			max = docMMs.size()*300;
		} else if(filmerWindow!=null){
			// it's a batch send
			max = filmerWindow.getFilmerImages().size();
		} else if(files!=null){
			// it's a batch send
			max = files.size();
		}
		
		String theText  = Language.translate("Sending DICOM documents...");
		ProgressModelManager progressModelManager = thisLorratecApplication.getProgressModelManager();
		ProgressModel progressModel = null;
		// The application-wide manager keys models by destination name, so sends to the same
		// destination reuse one model instead of each adding its own.
		if(progressModelManager != null){
			String name = "DicomStore: " + Language.translate("sending to") + " [" + dsi.getName() + "]";
			if(progressModelManager.getProgressModelMap() != null 
					&& progressModelManager.getProgressModelMap().get(name) != null){
				progressModel = progressModelManager.getProgressModelMap().get(name).getProgressModel();
			} else{
				progressModel = new DefaultProgressModel();
				initProgressModel(progressModel, max);
				String progressModelTitle = Language.translate("Sending DICOM images to DICOM destination") + " [" + dsi.getName() + "]";
				progressModelManager.addProgressModel(name, progressModel, progressModelTitle, true);

			}
		} else if(filmerWindow != null || controlerProgressModel != null){
			// Without a manager, the caller's model is used when one was supplied or when the
			// filmer is the source.
			progressModel = controlerProgressModel;
		} else{
			
			// Last resort: a Swing progress monitor that pops up at once (both delays are 0),
			// parented to the viewer when there is one.
			ProgressMonitor progressMonitor = new ProgressMonitor(
					(iw!=null)?iw:thisLorratecApplication.getReferenceFrame(),
							theText,
							"",
							0, max); 
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setMillisToPopup(0);
			progressModel = new ProgressMonitorProgressModelAdaptor(progressMonitor, "Initializing_________________________________________");
			initProgressModel(progressModel, max);
			progressModel.setMessage(Language.translate("Initializing"));
		}

		// Whatever model was chosen starts at 1 of max, so progress shows as started.
		if(progressModel != null){
			progressModel.setMaximum(max);
			progressModel.setValue(1);
		}
		
		// The reference controlable is only used as a DMManager: for downloading missing documents
		// and for the status line when there is no viewer.
		DMManager dmManager = null;
		Controlable controlable = thisLorratecApplication.getReferenceControlable();
		if(controlable!=null&&controlable instanceof DMManager){
			dmManager = (DMManager) controlable;
		}
		
		boolean succeeded = true;
		List<ElMM> elMMS = new ArrayList<ElMM>();
		try{

			if(iw!=null){
				iw.setInfoLine(theText);}
			else if(dmManager != null)dmManager.setControlerInfoLine(theText, 1);

			if(docMMs!=null){
				// it's a batch send
					MailboxDisplayer md = null;
					// A BorneGUI, when it is the reference browser, is passed to the download
					// command as its mailbox display.
					Object alsoDisplayed = ViewerManager.getReferenceBrowser();
					if(alsoDisplayed instanceof BorneGUI){
						md = (BorneGUI) alsoDisplayed;
					}
				// Every document's first element is cast to ElMM for the audit; a document whose
				// first element is not an ElMM makes the cast fail before anything is sent.
				elMMS = docMMs.stream().map(DocMM::getFirstElement).map(ElMM.class::cast).collect(Collectors.toList());
				this.audit(elMMS, AuditorEventType.AUDIT_BEGIN_DICOM_SEND);
	
				for(int i=0;i<docMMs.size();i++){
					DocMM doc = null;
					try{
						doc = docMMs.get(i);
						

						// Whether the document was local before the send is kept, because a study
						// downloaded only for this send has its instantiated data cleared
						// afterwards.
						boolean docIsLocalOrCache=doc.isLocalOrCache();
						
						// A header-only document is replaced by a full dm; if it is not available
						// locally it must be downloaded through the DMManager and waited for, and
						// any failure throws to the per-document catch so the next document is
						// still tried.
						if(doc.isHeader()){// not loaded
							doc = new dm(doc);
							if(!docIsLocalOrCache){
								LOGGER.debug("Start LOAD STUDY");
								progressModel.setMessage(Language.translate("Downloading study")+" "+(i+1)+" / "+docMMs.size());
								if(dmManager!=null){// download now
									DownloadOnlyCommand command = new DownloadOnlyCommand(doc,md);
									command.setControlerDisplayRange(
											new triple<Integer, Integer, Boolean>(
													i*300/(progressModel.getMaximum()-progressModel.getMinimum()),
													100/(progressModel.getMaximum()-progressModel.getMinimum()),
													false));
									dmManager.setCommandAndWait(command,CommandPriority.PRIORITY_LOW);
									if(!doc.isLocalOrCache()) throw new Exception("Document "+doc.getId()+": impossible to download it from server");// not loaded
								}else throw new Exception("Document "+doc.getId()+": impossible to download it from server");// not loaded
								LOGGER.debug("Done LOAD STUDY");
							}
						}
	
						// Loading is done: progress moves to this document's decompression point,
						// e.g. 700 for the third document (2*300+100).
						progressModel.setValue(i*300+100);
						basicElHeader bel = null;
	
						for(basicElHeader basicel : doc.getElementsVector()){
							bel = basicel;
	
							// Each DICOM element is exported to its own temp directory, which the
							// finally block below deletes whether the send worked or not.
							if(bel instanceof DicomOriginated){
								ds = (DicomOriginated)bel;
	
								progressModel.setMessage(Language.translate("Initialising document")+" "+(i+1)+" / "+docMMs.size());
								List<ExportedFileInfo>filesAlreadyExported=new ArrayList();
								
								File exportBasicName= createAndMakeBasicExportDirectoryAndFile();
								try{
								// here we decompress a dicom for send if necessary
									
									if(ds instanceof dicomStudy || ds instanceof ElObjects){
										LOGGER.debug("Start DECOMPRESS AND WRITE");
										String command = getStoreCommand();
										// When the tool is one of the known command-line senders
										// and nothing is burned or linked, decompression writes
										// the export files through the listener, so
										// sendADicomStudy can send them without saving the study
										// again; otherwise the study is only decompressed.
										if(!sendLinks&&!burnTools&&(command.contains("storescu")||command.contains("dcmsend")||command.contains("simple_storage")||command.contains("send_image.exe")))
										{
											DecompressionControlable control=new DecompressionControlable(new DicomExportDecompressionListener(ds,exportBasicName,worklist,progressModel,i*300+100));
											IDecompressionListener listener= control.getListener();
											ds.getCompressor().instantiate(control,true,false);
											// A multiframe result is not written per frame by the
											// listener, so the whole study is saved here and its
											// files are added to filesAlreadyExported.
											if(((DicomExportDecompressionListener)listener).mustBeMultiframe()){
												// multiframe study: save it now
												DicomStudySaver studySaver=new DicomStudySaver(ds,ds.getData(), exportBasicName,true,filesAlreadyExported,null);
												studySaver.save();
												
											}
											else if(((DicomExportDecompressionListener)listener).getListOfFilesExported()!=null)
											{
												for(ExportedFileInfo fileInfo:((DicomExportDecompressionListener)listener).getListOfFilesExported())
													filesAlreadyExported.add(fileInfo);
											}

										} else{
											ds.getCompressor().instantiate(null,true,false);
										}
										LOGGER.debug("Done DECOMPRESS AND WRITE");
									}
	
									progressModel.setValue(i*300+200);  
									boolean correctlyDecompressed = true;
									if((progressModel==null) || (progressModel!=null && progressModel.isCanceled())){
										;
									} else{
										// A pseudo study is treated as not correctly decompressed:
										// it is not sent and the run is marked as failed.
										if(ds instanceof dicomStudy && ((dicomStudy)ds).isPseudo()){
											correctlyDecompressed = false;
										} else{
											correctlyDecompressed = true;
										}
										if(correctlyDecompressed){
											LOGGER.debug("Start SEND IMAGES");
											// mustUnloadAfterSend is false here, so the viewer
											// selection does not limit the slices; progress
											// continues from this document's +200 point.
											sendADicomStudy(ds,false, i*300+200,Language.translate("Document") + " " + (i+1) + " / "+docMMs.size()+" :",filesAlreadyExported,exportBasicName,
													progressModel);
											LOGGER.debug("Done SEND IMAGES");
	
	
										} else{
											LOGGER.error("Images not correctly decompressed ==> no DICOM send");
											errors = true;
										}
									}
	
									// Studies that were downloaded for this send drop their
									// instantiated data once it has been sent.
									if(ds instanceof dicomStudy && !docIsLocalOrCache)
										((dicomStudy)ds).clearInstantiateVersion(false);
	
									ds = null;
								} finally{
										try{
											FileUtilities.deleteDir(exportBasicName.getParentFile().getAbsolutePath());
										} catch(FileUtilities.DeleteDirException e){
											LOGGER.warn("Could not delete temp directory " + exportBasicName.getParentFile().getAbsolutePath(), e);
										}
								}
							}
							// PDF bundles are converted to DICOM and sent
							else if(bel instanceof ElBundle){
								// A bundle whose extracted content has a pdf extension is
								// converted to DICOM with a worklist built from the bundle and the
								// current user's login (empty when no user is set), sent in one
								// call, and then the DICOM files and the extracted PDF are
								// deleted; other bundle content is not sent.
								ElBundle bundle = (ElBundle) bel;
								File pdfFile =  bundle.extractsContent();
								if("pdf".equalsIgnoreCase(FilenameUtils.getExtension(pdfFile.getName()))){
									WkObject wkObject = WkObject.createWkObjectFromBasicElHeader(bundle);
									String login = thisLorratecApplication.getCurrentUserInstance() == null ? "" : thisLorratecApplication.getCurrentUserInstance().getLogin(); 
									List<File> dicomFiles = PdfToDicomDcmtk.getInstance().file2dicom(Arrays.asList(new File[]{pdfFile}), bundle.getOriginalFileName(), wkObject, login);
									List<ExportedFileInfo> filesWrittenToAdd = new ArrayList<ExportedFileInfo>();
									for(File dicomFile : dicomFiles)
									{
										ExportedFileInfo exportFileInfo = new ExportedFileInfo();
										exportFileInfo.setExportedFilePath(dicomFile.getAbsolutePath());
										filesWrittenToAdd.add(exportFileInfo);
									}
									// A fresh progress model keeps this send from moving the batch
									// progress.
									sendFilesDCMTK(filesWrittenToAdd, getStoreCommand(), false, 0, "", new DefaultProgressModel());
									dicomFiles.stream().forEach(element->FileUtils.deleteQuietly(element));
									FileUtils.deleteQuietly(pdfFile);
								}
							}
	
							// Cancel stops the element loop here and the document loop just below;
							// errors is set so the run is not reported as successful.
							if(progressModel.isCanceled()){
								errors = true;
								break;
							}
						}
	
						bel = null;
	
						if(progressModel.isCanceled()) break;
	
					} catch(Throwable e){
						// Any failure of one document is logged and flagged, and the loop goes on
						// with the next document.
						LOGGER.error("Error in document or failed to send", e);
						errors = true;
					}
				}
			} else if(ds!=null){
				// it's a dicom
				try{
					// Single-study path: the one element is audited, then sent with
					// mustUnloadAfterSend true, which lets a selection in an ImageWindow limit the
					// slices.
					elMMS = Arrays.asList(ds.getElMM());
					this.audit(elMMS, AuditorEventType.AUDIT_BEGIN_DICOM_SEND);

					sendADicomStudy(ds,true, 0,"",null,null, progressModel);
				} catch(Throwable e){
					LOGGER.error("Error in document or failed to send", e);
					errors = true;
				}
			} else if(filmerWindow != null && !filmerWindow.getFilmerImages().isEmpty()){
					try{
						// Each filmer image's study is audited; sendPreviewImages then sends what
						// the window builds for dataType.
						elMMS = filmerWindow.getFilmerImages().stream().map(FilmerImage::getDicomStudy).collect(Collectors.toList());
						this.audit(elMMS, AuditorEventType.AUDIT_BEGIN_DICOM_SEND);

						sendPreviewImages(0, "", progressModel);
					} catch(Throwable e){
						LOGGER.error("Error in document or failed to send", e);
						errors = true;
					}
			} else if(files != null){
				try{
					// sendFiles returns false on cancel, in which case no success line is logged.
					if(sendFiles(files, progressModel)){
						logResult(RESULT_SUCCESS, files.size(), progressModel);
					}
				} catch(IOException ioe){
					// IOExceptions are reported as read failures and anything else as send
					// failures; both messages include the header change values from
					// getBasicDicomInfo.
					LOGGER.error(Language.translate("Impossible to read images") + getBasicDicomInfo(dicomHeaderChanges) + ": "
							+ StringUtilities.formatMessage(Language.translate("Error code is [{0}]"), new Object[] { ioe.getMessage() }) + "\n"
							+ Language.translate("If you are reading images from a CD, check that the CD is not damaged"), ioe);
					errors = true;
				} catch(Exception e){
					LOGGER.error(Language.translate("Impossible to send images") + getBasicDicomInfo(dicomHeaderChanges) + ": "
							+ StringUtilities.formatMessage(Language.translate("Error code is [{0}]"), new Object[] { e.getMessage() }) + "\n"
							+ Language.translate("If you are reading images from a CD, check that the CD is not damaged"), e);
					errors = true;
				}
			}
			this.audit(elMMS, AuditorEventType.AUDIT_END_DICOM_SEND);
			succeeded = true;
		} catch(Exception e){
			LOGGER.error("Unexpected error in DicomStore", e);
			errors = true;
		} finally{

			// With this property set the application exits after the send, with a failure exit
			// code when errors is set and the default code otherwise.
			if(thisLorratecApplication.getBooleanProperty("tmrheExitAfterDicomSend", false)){

				if(errors){
					String logMsg = "Exiting with errors while trying to send the DICOM data (tmrheExitAfterDicomSend = true)";
					LOGGER.info(logMsg);
					ExitDoor.exit(ExitCode.TMHRE_FLUSHING_DICOMSEND_WHILE_CLOSING_FAILED.getExitCode(), getClass().getName(), null, logMsg);
				} else{
					String logMsg = "Exiting with after successfully sending the DICOM data (tmrheExitAfterDicomSend = true)";
					LOGGER.info(logMsg);
					ExitDoor.exit(ExitCode.DEFAULT.getExitCode(), getClass().getName(), null, logMsg);
				}
			}

			// Error window only for interactive sends: filmer or frame sends show an error message
			// on the reference frame, other sends bring the dialog forward and open the DICOM log
			// window.
			if(errors&&interactive){

				DicomLogger dicomLoggerWindow = DicomLogger.getInstance();

				if(this.filmerWindow!=null||refFrame!=null){
					if(dicomLoggerWindow!=null&&thisLorratecApplication.getReferenceFrame()!=null){
						dicomLoggerWindow.showErrorMessage(thisLorratecApplication.getReferenceFrame());
					}

				} else if(dicomLoggerWindow!=null&&thisLorratecApplication.getReferenceFrame()!=null){
					if(dialog != null){dialog.toFront();}
					dicomLoggerWindow.setVisible(true, thisLorratecApplication.getReferenceFrame());
				}
			}
			
			// The end audit event carries the real outcome of this run.
			if(errors){
				this.audit(elMMS, AuditorEventType.AUDIT_END_DICOM_SEND, false);
			} else{
				this.audit(elMMS, AuditorEventType.AUDIT_END_DICOM_SEND, true);
			}
			String s;
			// Status text: cancel takes priority over errors, and success is reported only when
			// neither applies.
			if(((progressModel!=null && progressModel.isCanceled()) || (succeeded==false)))
				s = Language.translate("Operation canceled");
			else if(errors)
				s = Language.translate("Errors while sending the document(s)");
			else
				s=Language.translate("Document(s) correctly sent");
			if(iw!=null){
				iw.setInfoLine(s);
				if(iw instanceof ImageWindow){
					((ImageWindow)iw).selectAll(false);
				}
			} else if(dmManager != null){
				dmManager.setControlerInfoLine(s,1);
				progressModel.setMessage(s);
				
				// the displayed package may be shown in another viewer instance
				if(filmerWindow!=null){
					if(!filmerWindow.getFilmerImages().isEmpty())
					for(Viewer vi:ViewerManager.getViewerList()){
						vi.setInfoLine(s, 2);
					}
				}
			}

			// A managed model is reset to 0 and kept for the next send to the same destination; a
			// model owned by this run (monitor or caller's) is stopped.
			if(progressModel != null){
				if(progressModelManager != null){
					progressModel.setValue(0);
					progressModel.setMessage("");
					progressModel = null;
				} else{
					progressModel.stop();
				}
			}
			
	        PERF_LOGGER.info("End DICOM send");
	        
	        // The callback runs last, after progress is reset, with the same value isSucceeded
	        // returns.
	        if(storeEndedCallback!=null)
	        	storeEndedCallback.onStoreEnded(this.isSucceeded());
		}
		
		LOGGER.debug("Done TREAT REQUEST");
        TMRManager.setMandatoryOperationFinished(true);
	}
	
	
	
	/**
	 * When a controller model exists it is made cancelable and given the same maximum, so the
	 * controller follows the same range as the model run created.
	 */
	private void initProgressModel(ProgressModel progressModel, int max){ 
		if(controlerProgressModel != null){
			progressModel = new CombinedProgressModel(progressModel, controlerProgressModel);
			controlerProgressModel.setCancelable(true);
			controlerProgressModel.setMaximum(max);
		}
	}
 	
	/**
	 * Joins the string value of every TLV with " - " and wraps the result in parentheses, or
	 * returns an empty string when there are none, so error messages can show which data failed.
	 * Two TLVs X and Y give " (X - Y - ) ".
	 */
	private String getBasicDicomInfo(dicomHeader dh){
		String s =  "";
		if(dh != null){
			for(int i = 0; i < dh.getTlvs().size() ; i++){
				dicomTLV tlv = dh.getTlvs().get(i);
				s = s + tlv.getValueAsString() + " - ";
			}
		}
		if(s.isEmpty())return s;
		return " (" + s + ") ";
	}

	/**
	 * @uml.property  name="correct"
	 */
	public boolean isCorrect() {
		// Same value as isSucceeded and doesLastRunSucced.
		return !errors;
	}

	// only for a single dicomStudy
	private void sendADicomStudy(DicomOriginated ds, boolean mustUnloadAfterSend,int progressStart,String noteHeader,	List<ExportedFileInfo> filesAlreadyExported, File exportBasicName, ProgressModel progressModel) throws Throwable{
		// A caller-supplied export path that already exists as a file is treated as written and
		// added to the list to send; a null path gets a new temp directory. Either way the parent
		// directory is deleted in the finally block below when deleteDicomPrintFiles is true, its
		// default.
		if(exportBasicName==null){
			exportBasicName=createAndMakeBasicExportDirectoryAndFile();
		}else{if(exportBasicName.isFile() && exportBasicName.exists()){
			if(filesAlreadyExported==null)
				filesAlreadyExported=new ArrayList();
			
			ExportedFileInfo fileInfo=new ExportedFileInfo();
			fileInfo.setExportedFilePath(exportBasicName.getAbsolutePath());
			filesAlreadyExported.add(fileInfo);
		}

		}
		try{
			Map<DicomOriginated, List<DicomInstance>> studiesAndImages = new HashMap();
			List<DicomInstance> images=null;
			boolean selectedOnly=iw!=null&&(iw instanceof ImageWindow);
			// first send images
			if(sendImages&&(filesAlreadyExported==null||filesAlreadyExported.isEmpty())){
				if(!ds.getData().isEmpty()){
					images = new Vector<DicomInstance>();
					// Worklist values are written into the study before each slice's header is
					// updated from the same worklist.
					updateHeader(ds);
					for(int i=0;i<ds.getNbSlices();i++){

						// A slice is skipped only when unloading after send, the viewer is an
						// ImageWindow, the study is a dicomStudy and that slice is not selected;
						// in every other case each slice is sent.
						if((!mustUnloadAfterSend)||(!selectedOnly)||(mustUnloadAfterSend&&(!(ds instanceof dicomStudy)||((dicomStudy)ds).isSelected(i)))){

							DicomInstance di =(DicomInstance)ds.getData().get(i);
							di.getDicomHeader().updateDicomHeaderWithWorklist(worklist);
							images.add(di);
						}

					}
					studiesAndImages.put(ds, images);

				}
			}

			// With publish, linked elements are loaded, saved to the recipients when the document
			// has a URL, and their images added to the map; without publish the displayed object
			// layers are exported next to exportBasicName, and a failed export ends the send with
			// nothing sent.
			if(sendLinks && (ds instanceof dicomStudy)){
				if(this.publish){
					DocMM doc = ds.getElMM().getDmRef();
					doc.loadLinkedElements(false, true);
					if(doc instanceof dm && doc.getUrl() != null && !doc.getUrl().isEmpty()){
						((dm)doc).saveLinks(((dicomStudy)ds).getRecipients());
					}
					addLinks(studiesAndImages, (dicomStudy)ds);
				}else{
					if(!((dicomStudy)ds).getStudyLayers().exportDisplayedObjectLayers(exportBasicName.getParent(), exportBasicName.getName())){
						return;
					}
				}
			}
			sendDicomImages(studiesAndImages,filesAlreadyExported, mustUnloadAfterSend, progressStart,noteHeader, exportBasicName, progressModel);
			LOGGER.info("Sending done for [" + ((basicHeader)ds).getId() + "] to destination [" + dsi + "]");

			// The count logged is the number of pre-exported files when there are any, else the
			// total of collected instances over every study in the map.
			int count = 0;
			if(filesAlreadyExported!=null&&!filesAlreadyExported.isEmpty())
				count = filesAlreadyExported.size();
			else
				for(List<DicomInstance> dicomInstances : studiesAndImages.values()){
					count += dicomInstances.size();
				}

			logResult(RESULT_SUCCESS, count, progressModel);
		} finally{
				try{
					if(thisLorratecApplication.getBooleanProperty("deleteDicomPrintFiles", true)){
						FileUtilities.deleteDirAndRetry(exportBasicName.getParentFile().getAbsolutePath(), true, false, 500, 3);
					}
				} catch(Throwable e){
					LOGGER.warn("Failed to delete temporary directory [" + exportBasicName.getParentFile().getAbsolutePath() + "]", e);
				}
		}
	}

	/**
	 * Builds a short description of what was sent and writes one result line to the DICOM send
	 * log. Without a study it uses the header change values under 1048592, 1048608 and 524368, or
	 * "Mixed studies" plus the first filmer image's description; with a study it uses patient name
	 * and identifier, modality, and the element description or else the study and series
	 * descriptions. A cancelled model overrides the result code.
	 */
	private void logResult(int result, int nbImagesSent, ProgressModel progressModel){
		String study = "";
		if(ds == null){
			if(dicomHeaderChanges != null){
				String pn = dicomHeaderChanges.getTLVString(1048592);
				if(pn != null) study = pn;
				String pid = dicomHeaderChanges.getTLVString(1048608);
				if(pid != null){
					study = study + " - " + pid;
				}
				String an = dicomHeaderChanges.getTLVString(524368);
				if(an != null){
					study = study + " - " + Language.translate("study") + ":" + an;
				}
			} else{
				study = Language.translate("Mixed studies");
				if(filmerWindow != null && !filmerWindow.getFilmerImages().isEmpty()){
					FilmerImage filmerImage = filmerWindow.getFilmerImages().get(0);
					if(filmerImage != null && filmerImage.getDescription() != null){
						study += StringUtilities.formatMessage(" (" + Language.translate("First image is [{0}]"), new Object[] { filmerImage.getDescription() });
					}
				}
			}
		} else if(ds.getElMM() != null){

			if(ds.getElMM().getPatient() != null){
				study = study + ds.getElMM().getPatient().getName() + " - " + ds.getElMM().getPatient().getPrimaryIdentifierValue();
			} else study = study + "Unknown patient";
			if(ds.getModality() != null){
				study = study + " - " + ds.getModality();
			} else study = study + " - Unknown modality";
			if(ds.getElMM().getDescription() != null){
				study = study + " - " + ds.getElMM().getDescription();
			} else{
				if(ds.getElMM().getStudyDescription() != null){
					study = study + " - " + ds.getElMM().getStudyDescription();
				}
				if(ds.getElMM().getSeriesDescription() != null){
					study = study + " - " + ds.getElMM().getSeriesDescription();
				}
			}
		}
		if(progressModel != null && progressModel.isCanceled()){
			DICOM_LOGGER.info("Transmission cancelled - [" + study + "] to [" + dsi.getName() + "]");
		} else if(result == RESULT_SUCCESS){
			DICOM_LOGGER.info("Transmission OK - " + nbImagesSent + " images of [" + study + "] to [" + dsi.getName() + "]");
		} else if(result == RESULT_ERROR){
			DICOM_LOGGER.error("Transmission ERROR - [" + study + "] to [" + dsi.getName() + "]");
		}
	}

	/**
	 * True only when propositions are configured and the command holds the placeholder; it reads
	 * the static storeCommand, so getStoreCommand must have run first, as it does at the start of
	 * sendFiles.
	 */
	public boolean mustAdaptTransferSyntaxProposition(){
		return storeScuTransferSyntaxPropositions.isConfigured() && storeCommand.contains(DCMTK_STORESCU_PROPOSE_ARG);
	}

	/**
	 * Walks the link tree depth first: each linked DICOM element's whole data list is appended to
	 * its entry in the map, created on first sight, and the walk recurses into every linked
	 * element, DICOM or not. An element reached twice gets its images appended twice.
	 */
	private void addLinks(Map studiesAndImages, ElMM father){
		LinkedElement[] linked = father.getLinkedElements().getInitialisedElements();
		for(int i = 0; i < linked.length; i++){
			ElMM elem = linked[i].getElement();
			if(elem instanceof DicomOriginated){
				DicomOriginated dic = (DicomOriginated)elem;
				List images = dic.getData();
				List imageList = (Vector)studiesAndImages.get(dic);
				if(imageList == null){
					imageList = new Vector();
					studiesAndImages.put(dic, imageList);
				}
				imageList.addAll(images);
			}
			addLinks(studiesAndImages, elem);
		}
	}

	/**
	 * Exports into a new temp directory, sends the filmer's images for dataType in single-study
	 * progress mode and deletes the directory whatever happens; a null map sends nothing.
	 */
	private void sendPreviewImages(int progressStart, String noteHeader, ProgressModel progressModel) throws Throwable{
		File exportBasicName=createAndMakeBasicExportDirectoryAndFile();
		try{
			Map<DicomOriginated, List<DicomInstance>> studiesAndImages=filmerWindow.getDicomSendImages(worklist,dataType);
			if(studiesAndImages != null){

				sendDicomImages(studiesAndImages,null,  true, progressStart, noteHeader,exportBasicName, progressModel);
			}

		} finally{
			try{
				FileUtilities.deleteDir(exportBasicName.getParentFile().getAbsolutePath());
			} catch(Throwable e){
				LOGGER.warn("Failed to delete temporary directory [" + exportBasicName.getParentFile().getAbsolutePath() + "]", e);
			}
		}
	}

	/**
	 * Built once and cached in a static field shared by all instances: the dicomStoreModule
	 * property, or storescu.exe when it is empty, resolved against localToolPath and quoted. Later
	 * changes of those properties are not picked up.
	 */
	public String getStoreCommand(){
		if(storeCommand == null){
			String tool = thisLorratecApplication.getProperties("dicomStoreModule");
			if(tool.compareTo("")==0)
				tool=DCMTK_STORE_SCU_WIN;
			storeCommand = FileUtilities.quotePath(new File(thisLorratecApplication.getProperties("localToolPath"), tool));
		}
		return storeCommand;
	}

	private void sendDicomImages(Map<DicomOriginated, List<DicomInstance>> studiesAndImages,List<ExportedFileInfo> filesAlreadyExported, boolean singleStudyMode, int progressStart, String noteHeader, File exportBasicName, ProgressModel progressModel) throws Throwable{

		String command = this.getStoreCommand();
		
		 sendADicomStudyDCMTK(studiesAndImages, filesAlreadyExported,command,  singleStudyMode, progressStart, noteHeader,exportBasicName, progressModel);
	}


	/**
	 * Pre-exported files are sent as they are; otherwise the map is first saved to files, which
	 * fills dicomFiles.
	 */
	private void sendADicomStudyDCMTK(Map<DicomOriginated, List<DicomInstance>> studiesAndImages, List<ExportedFileInfo> filesAlreadyExported, String command, boolean singleStudyMode, int progressStart, String noteHeader, File exportBasicName, ProgressModel progressModel) throws Throwable{
		List<ExportedFileInfo> dicomFiles = new ArrayList();


		if(filesAlreadyExported!=null&&!filesAlreadyExported.isEmpty())
			dicomFiles=filesAlreadyExported;
		else
		saveDicomStudy(studiesAndImages, singleStudyMode, progressStart, noteHeader, exportBasicName, dicomFiles, progressModel);

		progressModel.setMessage(Language.translate("Sending images"));

		sendFilesDCMTK(dicomFiles, command, singleStudyMode, progressStart, noteHeader, progressModel);
	}

	/**
	 * Saves each study in the map to its own file set named exportBasicName_0, _1 and so on,
	 * appending every written file to exportedDicomFiles. Progress per slice is (i+1)/2 in
	 * single-study mode, so saving fills the first half of the file count, otherwise
	 * progressStart+i*100/size, e.g. 200, 225, 250, 275 for four slices from 200. A failed save is
	 * logged as an error and the other studies are still saved; cancel ends the loop after the
	 * current study.
	 */
	private void saveDicomStudy(Map<DicomOriginated, List<DicomInstance>> studiesAndImages, boolean singleStudyMode,int progressStart, String noteHeader, File exportBasicName, List<ExportedFileInfo> exportedDicomFiles, ProgressModel progressModel) throws Throwable{
		Iterator<DicomOriginated> keys = studiesAndImages.keySet().iterator();
		DicomStudySaver dss;
		DicomOriginated dicOr;
		int studyNumber=0;
		while(keys.hasNext()){
			dicOr = keys.next();
			List<DicomInstance> v= studiesAndImages.get(dicOr);
			for(int i=0;i<v.size();i++){
				if(singleStudyMode){// 50% send
					progressModel.setMessage(Language.translate("Saving image")+" "+(i + 1) +" / "+v.size());
					progressModel.setValue((i + 1) / 2);
				} else{
					progressModel.setMessage(noteHeader+Language.translate("Saving image")+" "+(i + 1) +" / "+v.size());
					progressModel.setValue(progressStart+(i*100) / v.size());
				}
				DicomInstance dic=v.get(i);
				if(!sendLinks&&dic instanceof dicomImage&&burnTools&&iw!=null&&(iw instanceof ImageWindow))
					((dicomImage)dic).burnObjects((ImageWindow)iw,false);
				if(progressModel!=null&&progressModel.isCanceled()) break;
			}
			dss = new DicomStudySaver(dicOr,v,new File(exportBasicName.getParentFile(),exportBasicName.getName()+"_"+studyNumber),true,exportedDicomFiles,null);
			if(!dss.save())
				logResult(RESULT_ERROR, dss.getWrittenFilePaths().size() , progressModel);
			studyNumber++;
			if(progressModel!=null&&progressModel.isCanceled()){
				break;
			}
		}
	}

	/**
	 * Cuts the list into jobs of 25 that a one-thread pool rewrites, while this thread takes what
	 * the jobs produced and sends it in batches until the pool has ended and no file is left. The
	 * first recorded job failure is rethrown here and cancel returns false. The temp directory and
	 * pool are cleaned up in any case.
	 */
	private boolean sendFiles(List dicomFiles, ProgressModel progressModel) throws Exception{
		String command = this.getStoreCommand();

		File tempDir = null;
		int totalDicomFilesCount = dicomFiles.size();
		progressModel.setMaximum(totalDicomFilesCount);
		progressModel.setMinimum(0);

		ExecutorService modifyThreadPool = Executors.newFixedThreadPool(1, new ThreadFactory(){

			@Override
			public Thread newThread(Runnable r){
				return new Thread(r, "DicomStore-ReadAndModify");
			}
		});

		List<Exception> exceptions = Collections.synchronizedList(new ArrayList<Exception>());
		List<File> filesToSend = Collections.synchronizedList(new ArrayList<File>());
		int sentFilesCount = 0;
		try{
			tempDir = FileUtilities.createTempDirectory("importcd");
			tempDir.mkdirs();
			FileUtilities.tryToDeleteOnExit(tempDir);

			// 25 files per job, and never fewer than 1 even if the limit were below 4.
			List<List<Object>> dicomFileListOfList = VectorUtilities.computeSublistOfLength(dicomFiles, Math.max(1, MAX_NB_FILES_IN_A_DICOM_SEND / 4));
			for(List<?> fileSublist : dicomFileListOfList){
				List<File> filesToModify = new ArrayList<File>(fileSublist.size());
				for(Object aFileSublist : fileSublist){
					if(aFileSublist instanceof String){
						String filename = (String)aFileSublist;
						filesToModify.add(new File(filename));
					} else if(aFileSublist instanceof File){
						filesToModify.add((File)aFileSublist);
					}else{
						throw new IllegalArgumentException("dicomFiles");
					}				
				}
				modifyThreadPool.submit(new ModifyDicomFileRunnable(filesToModify, tempDir, filesToSend, exceptions, dicomHeaderChanges, new DefaultProgressModel()));
			}
			// shutdown lets queued jobs finish but accepts no more, so isTerminated below becomes
			// true once the last job is done.
			modifyThreadPool.shutdown();

			// Looping until the pool has ended and the produced files are drained matters because
			// the last job may add files after the previous check.
			while(!modifyThreadPool.isTerminated() || !filesToSend.isEmpty()){
				if(progressModel.isCanceled())
					return false;

				if(!exceptions.isEmpty()){
					throw exceptions.get(0);
				}

				if(filesToSend.isEmpty()){
					// Nothing is ready yet: poll again in 100 ms.
					Thread.sleep(100);
				} else{
					boolean sendNow = true;
					int sendIndex = 0;
					List<ExportedFileInfo> filesToSendNow = new ArrayList();
					// Takes files off the front of the shared list, about 25 per batch, reading
					// their transfer syntax and SOP class only when the command needs the
					// proposition filled in.
					while(!filesToSend.isEmpty() && sendNow){
						if(sendIndex >= Math.max(1, MAX_NB_FILES_IN_A_DICOM_SEND / 4)){
							sendNow = false;
						}
						sendIndex++;

						ExportedFileInfo exportFileInfo = new ExportedFileInfo();
						exportFileInfo.setExportedFilePath(filesToSend.remove(0).getAbsolutePath());
						if(mustAdaptTransferSyntaxProposition()){
							exportFileInfo.setTransferSyntax(dicomHeader.getDataSetTransferSyntax(exportFileInfo.getExportedFile()));
							exportFileInfo.setMediaStorageSOPClassUID(dicomHeader.getDataSetMediaStorageSOPClassUID(exportFileInfo.getExportedFile()));
						}
						filesToSendNow.add(exportFileInfo);
					}
					// A file is replaced in place by the little endian implicit copy whenever
					// dicomFileManager returns one; a conversion failure is logged and the file is
					// sent unchanged.
					for(ExportedFileInfo fileInfo : filesToSendNow){
						try{
							File conv = dicomFileManager.convertToLittleImplicit(fileInfo.getExportedFile());
							if(conv != null){
								if(LOGGER.isDebugEnabled())
									LOGGER.debug("File converted to little implicit : " + conv.getPath());
								FileUtilities.moveFile(conv, fileInfo.getExportedFile());
							}
						} catch(Throwable e){
							LOGGER.error("Could convert to little implicit" + fileInfo.getExportedFilePath(), e);
						}
					}

					if(LOGGER.isDebugEnabled())
						LOGGER.debug("Send files using DCMTK : " + filesToSendNow.size());
					// sentFilesCount is passed as the progress start so tool output maps onto the
					// overall count; the throwaway model keeps per-batch progress out of the
					// caller's model, which is advanced here instead.
					sendFilesDCMTK(filesToSendNow, command, false, sentFilesCount, "", new DefaultProgressModel());
					sentFilesCount += filesToSendNow.size();

					progressModel.setMessage(Language.translate("Sending image") + " " + sentFilesCount + " / " + totalDicomFilesCount);
					progressModel.setValue(sentFilesCount);
				}
			}
			// A worker that failed on the last chunk has ended the pool before the loop saw its failure
			if(!exceptions.isEmpty()){
				throw exceptions.get(0);
			}
			return true;
		} catch(Exception e){
			// The failure is also recorded so jobs still queued see a non-empty list and skip
			// their work.
			exceptions.add(e);
			throw e;
		} finally{

			if(tempDir != null){
				try{
					FileUtilities.deleteDirAndRetry(tempDir.getAbsolutePath(), true, false, 500, 3);
				} catch(FileUtilities.DeleteDirException e){
					LOGGER.warn("Problem to delete folder : " + tempDir.getAbsolutePath(), e);
				}
			}
			// Repeated here for failures that happen before the first shutdown is reached.
			modifyThreadPool.shutdown();
		}
	}

	/**
	 * Points the tool at the dictionary file in localToolPath through DCMDICTPATH when that file
	 * exists. Runtime.exec treats an empty array differently from null: with an empty array the
	 * child process starts with no inherited variables.
	 */
	public String[] getEnvironment(){
		File dicomDic = new File(thisLorratecApplication.getProperties("localToolPath"), "dicom.dic");
		if(dicomDic.exists()) return new String[]{"DCMDICTPATH=" + dicomDic.getAbsolutePath()};
		return new String[]{};
	}

	/**
	 * MPEG files go to sendMPEGFilesDCMTK and the rest through one or more tool runs built here; a
	 * null or empty list returns at once.
	 */
	private void sendFilesDCMTK(List<ExportedFileInfo> filesToSendNow, String command, boolean singleStudyMode, int progressStart, String noteHeader, ProgressModel progressModel) throws Exception{
		if(filesToSendNow == null || filesToSendNow.isEmpty())	return;
		
		int nbFiles = filesToSendNow.size();
		String[] environment = getEnvironment();
		List<ExportedFileInfo> nonMPEGFiles = new Vector();
		List<ExportedFileInfo> mpegFiles = new Vector();
		this.splitFilesToSendIntoQueue(filesToSendNow, nonMPEGFiles, mpegFiles);
		
		if(!nonMPEGFiles.isEmpty()){
			String commandArgs = "";
			String commandExec = command;
			// A command not ending in a bare tool name is read as a quoted executable plus
			// arguments: the text after the last quote becomes the arguments and the text between
			// the first two quotes the executable, so "/opt/storescu" -xs ${propose} gives
			// executable /opt/storescu and arguments " -xs ${propose}".
			if(!command.endsWith(DCMTK_STORE_SCU_WIN) && !command.endsWith(DCMTK_STORE_SCU_MAC) && !command.endsWith(DCMTK_DCM_SEND_WIN)){
				commandArgs = StringUtils.substringAfterLast(command, "\"");
				commandExec = StringUtils.substringBetween(command, "\"");
			}
			// The placeholder is filled from the first non-MPEG file's transfer syntax before the
			// executable is quoted again as an absolute path.
			commandArgs = adaptCommandArgsToTSandClassUid(nonMPEGFiles, commandArgs);
			command = FileUtilities.quotePath(new File(commandExec).getAbsolutePath()) + commandArgs;
		
			// Common prefix for every run: command, verbose flag, calling and called AE titles,
			// then host and port, followed by the quoted file paths.
			String processingStringRoot = command +" -v -aet  " + dsi.getMyAeTitle() + " -aec " + dsi.getHisAeTitle()
			+" " + dsi.getIp()+" " + dsi.getPort()+ " ";
			
			StringBuffer errorStream = new StringBuffer();
	
			int associationCounter = 0;
			// By default files go in batches of 100, one tool run (association) each, with the
			// batch number added to the progress note when there is more than one; any value for
			// dicomSend.onlyOneAssociation sends all of them in one run.
			if(thisLorratecApplication.getProperties("dicomSend.onlyOneAssociation").isEmpty()){
				List<List<ExportedFileInfo>> fileNamesSublists =VectorUtilities.computeSublistOfLength(nonMPEGFiles,MAX_NB_FILES_IN_A_DICOM_SEND);
				int maxAssociationCount = fileNamesSublists.size();
				int count = 0;
				progressModel.setMessage(Language.translateMessage("Sending {0} images to DICOM destination [{1}]", nonMPEGFiles.size(), dsi.getName()));
				for(List list : fileNamesSublists){
					if(progressModel.isCanceled())break;
					associationCounter++;
					@SuppressWarnings("unchecked")
					List quotedFiles = VectorUtilities.collect(list, new Operation(){
	
						@Override
						public Object perform(Object fileInfo){
							return FileUtilities.quotePath(((ExportedFileInfo)fileInfo).getExportedFile());
						}
					});
					String processingString = processingStringRoot + StringUtilities.concatenateStrings(quotedFiles, " ");
					processingString = StringUtilities.replace(processingString, "\"\"", "");
					String note = (maxAssociationCount == 1) ? noteHeader : noteHeader + " " + Language.translate("Batch") + " " + associationCounter + " / " + maxAssociationCount + " : ";
	
					performOneDicomSendAssociation(processingString, environment, command, singleStudyMode, progressStart, note, nbFiles, errorStream, count, progressModel, null);
					// count is the number of files sent in earlier batches and is the starting
					// index for progress in the next run.
					count += list.size();
				}
			} else{ // single association: file names relative to the directory of the files
				progressModel.setMessage(Language.translateMessage("Sending {0} images to DICOM destination [{1}]", nonMPEGFiles.size(), dsi.getName()));
				List quotedFiles = VectorUtilities.collect(nonMPEGFiles, new Operation(){
	
					@Override
					public Object perform(Object fileInfo){
						return FileUtilities.quotePath(((ExportedFileInfo)fileInfo).getExportedFile().getName());
					}
				});
				String processingString = processingStringRoot + StringUtilities.concatenateStrings(quotedFiles, " ");
				processingString = StringUtilities.replace(processingString, "\"\"", "");
	
	
				// Single run: only file names are passed and the tool runs in the first file's
				// directory, so every file must sit in that same directory.
				performOneDicomSendAssociation(processingString, environment, command, singleStudyMode, progressStart, "", nbFiles, errorStream, 0, progressModel, nonMPEGFiles.get(0).getExportedFile().getParentFile());
			}
		}
			
		if(!mpegFiles.isEmpty())
			this.sendMPEGFilesDCMTK(command, mpegFiles, environment, noteHeader, singleStudyMode, progressStart, nbFiles, progressModel);
	}

	/**
	 * Sends MPEG files the same way as the non-MPEG branch of sendFilesDCMTK, in batches of 100
	 * and still addressed to dsi's AE titles and host; videoDsi, falling back to the preset
	 * manager's default video destination, only supplies the name in the progress message.
	 */
	public void sendMPEGFilesDCMTK(String command, List<ExportedFileInfo> mpegFiles, String[] environment, String noteHeader, boolean singleStudyMode, int progressStart, int nbFiles, ProgressModel progressModel) throws Exception{		
		if(videoDsi == null)
			videoDsi = DicomSendPresetManager.getPresetManager().getDefaultDicomVideoDestinationForImport();
		String commandArgs = "";
		String commandExec = command;
		if(!command.endsWith(DCMTK_STORE_SCU_WIN) && !command.endsWith(DCMTK_STORE_SCU_MAC) && !command.endsWith(DCMTK_DCM_SEND_WIN)){
			commandArgs = StringUtils.substringAfterLast(command, "\"");
			commandExec = StringUtils.substringBetween(command, "\"");
		}
		commandArgs = adaptCommandArgsToTSandClassUid(mpegFiles, commandArgs);
		command = FileUtilities.quotePath(new File(commandExec).getAbsolutePath()) + commandArgs;
	
		String processingStringRoot = command +" -v -aet  " + dsi.getMyAeTitle() + " -aec " + dsi.getHisAeTitle()
		+" " + dsi.getIp()+" " + dsi.getPort()+ " ";
		
		StringBuffer errorStream = new StringBuffer();
	
		int associationCounter = 0;
		List<List<ExportedFileInfo>> fileNamesSublists =VectorUtilities.computeSublistOfLength(mpegFiles,MAX_NB_FILES_IN_A_DICOM_SEND);
		int maxAssociationCount = fileNamesSublists.size();
		int count = 0;
		
		for(List list : fileNamesSublists){
			progressModel.setMessage(Language.translateMessage("Sending video {0} / {1} to DICOM destination [{2}]", count + 1, fileNamesSublists.size(), videoDsi.getName()));
			if(progressModel != null && progressModel.isCanceled())break;
			associationCounter++;
			@SuppressWarnings("unchecked")
			List quotedFiles = VectorUtilities.collect(list, new Operation(){

				@Override
				public Object perform(Object fileInfo){
					return FileUtilities.quotePath(((ExportedFileInfo)fileInfo).getExportedFile());
				}
			});
			String processingString = processingStringRoot + StringUtilities.concatenateStrings(quotedFiles, " ");
			processingString = StringUtilities.replace(processingString, "\"\"", "");
			String note = (maxAssociationCount == 1) ? noteHeader : noteHeader + " " + Language.translate("Batch") + " " + associationCounter + " / " + maxAssociationCount + " : ";

			performOneDicomSendAssociation(processingString, environment, command, singleStudyMode, progressStart, note, nbFiles, errorStream, count, progressModel, null);
			count += list.size();
		}
	}

	public static String adaptCommandArgsToTSandClassUid(List<ExportedFileInfo> dicomFiles, String commandArgs){
		if(commandArgs.contains(DCMTK_STORESCU_PROPOSE_ARG)){
			String proposedTransferSyntax = storeScuTransferSyntaxPropositions.getPropositionForTransferSyntax(dicomFiles.get(0).getTransferSyntax());
			if("custom".equalsIgnoreCase(proposedTransferSyntax.trim())||"1.3.12.2.1107.5.9.1".equals(dicomFiles.get(0).getMediaStorageSOPClassUID())){//custom than we call dicom engine to adapt presentation context for missing mediaStorageSOPClassUID/sopclassuid context
				File storescuCfgFile = null;
				try{
					// A random four-hex-digit suffix (0 to 65535) gives each call its own config
					// name in most cases; the file is removed when the JVM exits normally.
					storescuCfgFile = new File(thisLorratecApplication.getProperties("localTempPath"), "storescu" + HexStringUtils.integerToNDigitsHex((int)(Math.random() * 65536),4) + ".cfg");
					storescuCfgFile.deleteOnExit();

					PropertiesObjects propObj = new PropertiesObjects();
					propObj.put("transferSyntax", dicomFiles.get(0).getTransferSyntax());
					propObj.put("SopClassUid"   , dicomFiles.get(0).getMediaStorageSOPClassUID());
					FileTemplate fileGenerator = new FileTemplate(propObj);
					fileGenerator.generateFromFileToFile(storescuCfgFile, new File(thisLorratecApplication.getProperties("localCfgPath"), "custom_storescu_template.cfg"));
					proposedTransferSyntax = "-xf \"" + storescuCfgFile + "\" " + "PrivateCustom ";
					// The config-based proposal cannot be combined with -R or --required, so
					// whichever of them is found first is removed.
					if(commandArgs.contains("-R ")){//transfersyntax proposal cfg conflict with dcmtk legacy  -R(...) key
						commandArgs = commandArgs.replace("-R ", "");
					} else if(commandArgs.contains("--required")){//transfersyntax proposal cfg conflict with dcmtk legacy required key  --required(...) key
						commandArgs = commandArgs.replace("--required", "");							
					}
				} catch(FileTemplateException e){
					LOGGER.error("Failed to generate file {}", storescuCfgFile, e);
					// If the config cannot be generated, the placeholder is replaced by an empty
					// string.
					proposedTransferSyntax ="";
				}
			}
			commandArgs = commandArgs.replace(DCMTK_STORESCU_PROPOSE_ARG, proposedTransferSyntax);
		}
		return commandArgs;
	}

	/**
	 * Sorts files by whether DicomUtilities detects MPEG content; a file that cannot be found is
	 * logged and left out of both lists, so it is not sent.
	 */
	private void splitFilesToSendIntoQueue(List<ExportedFileInfo> filesToSend, List<ExportedFileInfo> nonMPEGFiles, List<ExportedFileInfo> mpegFiles){
		for(ExportedFileInfo fileInfo : filesToSend){
			String filename = fileInfo.getShortFileName();
			try{
				if(DicomUtilities.isDicomMPEGFile(new File(filename)))
					mpegFiles.add(fileInfo);
				else
					nonMPEGFiles.add(fileInfo);
			} catch(FileNotFoundException e){
				LOGGER.error("The file " + filename + " was not found", e);
			}
		}
	}
	
	/**
	 * Runs the tool once and blocks until it ends. stdout and stderr are each read on their own
	 * thread, both feeding a StoreScuOutputParser and both destroying the process if the user
	 * cancels; a ProgressCancelListener also destroys it on cancel while no output arrives. A
	 * non-zero exit code or a parser error logs an error result and throws, and the process is
	 * destroyed on every way out.
	 */
	private void performOneDicomSendAssociation(final String processingString, String[] environment, String command, final boolean singleStudyMode, final int progressStart, final String noteHeader, final int totalNbFiles, StringBuffer errorStream, final int startingIndexForProgress, final ProgressModel progressModel, File workingDirectory) throws Exception{
		
		Process myProcess;
		try{
			LOGGER.info("Executing DicomStore command [" + processingString + "]");
			myProcess = Runtime.getRuntime().exec(processingString, environment, workingDirectory);
		} catch(Throwable e){
			LOGGER.error("Failed to execute DicomStore command [" + processingString + "]", e);
			// The launch failure is only logged; callers get a generic exception.
			throw new Exception("Impossible to launch send...");
		}

		final StoreScuOutputParser outputParser = new StoreScuOutputParser();
		outputParser.getEventProducer().addEventListener(new IEventListener(){

			@Override
			public void eventReceived(Event event){
				// Each image-sent event sets progress. In single-study mode sending fills the
				// second half: with 10 files, image 1 gives 5 and image 10 gives 9. Otherwise
				// progress runs from progressStart+100 in steps of 100 over the total, e.g. start
				// 200 and 4 files give 300, 325, 350, 375.
				if(event instanceof StoreScuOutputParser.StoreScuImageSend){
					int id = ((StoreScuOutputParser.StoreScuImageSend)event).getImageId();
					if(progressModel == null)
						return;

					if(singleStudyMode){// 50% receive
						progressModel.setMessage(Language.translate("Sending image") + " " + (id + startingIndexForProgress) + " / " + totalNbFiles);
						progressModel.setValue(totalNbFiles / 2 + (id + startingIndexForProgress - 1) / 2);
					} else{
						progressModel.setMessage(noteHeader + Language.translate("Sending image") + " " + (id + startingIndexForProgress) + " / " + totalNbFiles);
						progressModel.setValue(progressStart + 100 + ((id + startingIndexForProgress - 1) * 100) / (totalNbFiles));
					}
				}
			}
		});

		ProgressCancelListener cancelListener = null;
		ProcessOutputStreamReader outputReader = null, errorReader = null;
		try{
			// Both streams are drained at the same time so the tool cannot block on a full output
			// pipe while waitFor is pending.
			outputReader = new ProcessOutputStreamReader(command, myProcess, false);
			outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener(){

				@Override
				public void onNewLine(ProcessOutputStreamReader reader, String line){
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("OUT:" + line);
					outputParser.onNewStdOut(line);
					if(progressModel != null && progressModel.isCanceled()){
						myProcess.destroy();
					}
				}
			});
			outputReader.start();
			errorReader = new ProcessOutputStreamReader(command, myProcess, false);
			errorReader.setReadErrorOutputStream(true);
			errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener(){

				@Override
				public void onNewLine(ProcessOutputStreamReader reader, String line){
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("ERROR Out:" + line);
					outputParser.onNewStdErr(line);
					if(progressModel != null && progressModel.isCanceled()){
						myProcess.destroy();
					}
				}
			});
			errorReader.start();

			cancelListener = new ProgressCancelListener(myProcess, progressModel);
			// Both readers are joined after the process ends so all output has reached the parser
			// before its error state is checked.
			myProcess.waitFor();
			errorReader.join();
			outputReader.join();

			errorStream.append(outputParser.getStrErrOutput());
			if(myProcess.exitValue() != 0 || outputParser.isError()){
				LOGGER.error("Failed to execute: [" + processingString + "] : " + "[" + errorStream.toString() + "]");
				logResult(RESULT_ERROR, -1, progressModel);
				throw new Exception("Impossible to send : [" + errorStream.toString() + "]");
			}
		} finally{
			if(cancelListener != null)
				cancelListener.stop();

			try{
				myProcess.destroy();
			} catch(Throwable e){
				LOGGER.error("Failed to destroy process", e);
			}
		}
	}

	/**
	 * Watches a progress model on its own thread, started by the constructor, and destroys the
	 * process if the model reports cancel before stop is called; with a null model the thread ends
	 * at once.
	 */
	private static class ProgressCancelListener implements Runnable{

		boolean stop;
		private Process process;
		private Thread thread;
		private final ProgressModel progressModel;

		public ProgressCancelListener(Process process, ProgressModel progressModel){
			this.process = process;
			this.progressModel = progressModel;
			thread = new Thread(this, "Cancel listener: " + process);
			thread.start();
		}

		@Override
		public void run(){

			if(progressModel != null){
				boolean processStopped = false;
				try{
					// Polls every 100 ms; the notify in stop wakes the wait early so the thread
					// ends as soon as the send is over.
					while(!stop && !progressModel.isCanceled()){
						synchronized(this){
							wait(100);
						}
					}
				} catch(InterruptedException e){
					LOGGER.error("Thread interrupted", e);
				} catch(IllegalThreadStateException e){
					processStopped = true;
				} finally{
					// The process is destroyed only when the loop ended because of cancel, not
					// because stop was called.
					if(!processStopped && progressModel != null && progressModel.isCanceled()){
						process.destroy();
					}
				}
			}
		}

		/**
		 * Synchronized so that notify can wake the wait in run.
		 */
		public synchronized void stop(){
			stop = true;
			notify();
		}
	}

	/**
	 * @uml.property  name="succeeded"
	 */
	public boolean isSucceeded() {
		// Read by the end callback in run; true until an error is flagged during the current run.
		return !errors;
	}

	/**
	 * @uml.property  name="publish"
	 */
	public void setPublish(boolean publish){
		// Only matters for sends with links: publish saves the links instead of exporting the
		// layers.
		this.publish=publish;
	}
	
	/**
	 * Creates an empty worklist on first use so the description can be stored; updateHeader later
	 * writes it into the study.
	 */
	public void setSeriesDescription(String description){
		if(worklist==null)worklist= new WkObject();
		worklist.setSeriesDescription(description);
		
	}
	
	/**
	 * The first worklist is adopted as is, so later merges also change the caller's object. Later
	 * calls copy only non-null values, turn a study UID into a new series UID derived from it, and
	 * always overwrite the anonymise flag.
	 */
	public void addWorklistInfo(WkObject wkoUpdatePatientInfo){
		if(this.worklist==null)this.worklist=wkoUpdatePatientInfo;
		else{
			if(wkoUpdatePatientInfo.getPatientName()!=null)this.worklist.setPatientName(wkoUpdatePatientInfo.getPatientName());
			if(wkoUpdatePatientInfo.getPatientId()!=null)this.worklist.setPatientId(wkoUpdatePatientInfo.getPatientId());
			if(wkoUpdatePatientInfo.getAccessionNumber()!=null)this.worklist.setAccessionNumber(wkoUpdatePatientInfo.getAccessionNumber());
			if(wkoUpdatePatientInfo.getSeriesDescription()!=null)this.worklist.setSeriesDescription(wkoUpdatePatientInfo.getSeriesDescription());
			if(wkoUpdatePatientInfo.getStudyUID()!=null)this.worklist.setSeriesUID(DicomUtilities.getNewSeriesInstanceUID(wkoUpdatePatientInfo.getStudyUID()));
			this.worklist.setMustAnonymisePatientInfo(wkoUpdatePatientInfo.mustAnonymisePatientInfo());
		}
	}

	/**
	 * Copies non-empty worklist values into a 2D study before its slices are collected: series
	 * description, patient name and identifiers, accession number as exam index, and series UID.
	 * Non-2D studies and a missing worklist leave the study untouched.
	 */
	private void updateHeader(DicomOriginated dicomOr){
		if(worklist!=null&&dicomOr instanceof El2D){
			if(worklist.getSeriesDescription()!=null&&!worklist.getSeriesDescription().isEmpty())
				((El2D)dicomOr).setSeriesDescription(worklist.getSeriesDescription());
			Patient patient=((El2D)dicomOr).getPatient();
			if(worklist.getPatientName()!=null&&!worklist.getPatientName().isEmpty())
				patient.setName(worklist.getPatientName());
			if(worklist.getPersonIdentifiers()!=null)
				patient.setPersonIdentifiers(worklist.getPersonIdentifiers());
			((El2D)dicomOr).setPatient(patient);
			if(worklist.getAccessionNumber()!=null&&!worklist.getAccessionNumber().isEmpty())
				((El2D)dicomOr).setExamIndex(worklist.getAccessionNumber());
			if(worklist.getSeriesUID()!=null)
				((El2D)dicomOr).setSeriesInstanceUID(worklist.getSeriesUID());
			((El2D)dicomOr).setPatient(patient);

		}
		
	}

	/**
	 * Makes a new export directory, named by FileUtilities.getTempFileName under localTempPath,
	 * and returns the path toSend inside it without creating that file; callers delete the parent
	 * directory when done.
	 */
	private File createAndMakeBasicExportDirectoryAndFile() {
		String name="toSend";
		String parentDir = thisLorratecApplication.getProperties("localTempPath");
		File dir= FileUtilities.getTempFileName(new File(parentDir), "export", "");
		dir.mkdir();
		return new File(dir,name);
	}

	public void setControlerProgressModel(ProgressModel controlerProgressModel) {
		this.controlerProgressModel = controlerProgressModel;
	}

	public void setCallBack(StoreEndedCallback storeEndedCallback) {
		this.storeEndedCallback=storeEndedCallback;
		
	}

	/**
	 * Records the event as successful.
	 */
	private void audit(List<ElMM> elMMS, AuditorEventType auditorEventType){
		this.audit(elMMS,auditorEventType, true);
	}

	/**
	 * Groups elements by study identifier and emits one audit per study, naming the local AE
	 * title, entity name and host IP as source, the destination AE title and IP, the patient and
	 * study from the group's first element, and every series instance in the group. A null list
	 * audits nothing; a failure for one study is logged and the other studies are still audited.
	 */
	private void audit(List<ElMM> elMMS, AuditorEventType auditorEventType, boolean succeeded){
		if(elMMS==null)return;
		String ipAddress;
		try{
			ipAddress = InetAddress.getLocalHost().getHostAddress();
		} catch(UnknownHostException e){
			ipAddress = "Unknown";
		}
		Map<ElMM.StudyIdentifier, List<ElMM>> docMMByStudyIdentifier = elMMS.stream().collect(Collectors.groupingBy(elMM -> elMM.getStudyIdentifier()));
		for(ElMM.StudyIdentifier studyIdentifier  : docMMByStudyIdentifier.keySet()){
			try{
				List<ElMM> documents = docMMByStudyIdentifier.get(studyIdentifier);
				AuditorBuilder auditorBuilder = AuditorBuilder.create().withAetSource(dsi.getMyAeTitle(), thisLorratecApplication.getReferenceEntity().getName(), ipAddress).withAetDestination(dsi.getHisAeTitle(), null, dsi.getIp()).withAuditorEventType(auditorEventType).withSuccess(succeeded).withAuditSource(thisLorratecApplication.getName(), AuditSourceTypeEnum.APPLICATION_SERVER);
				AuditorBuilderHelper.buildPatientStudyInformation(auditorBuilder, documents.get(0));
				docMMByStudyIdentifier.get(studyIdentifier).stream().forEach(elMM -> {
					try{
						auditorBuilder.withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()), elMM.getId());
					} catch(AuditException e1){
						LOGGER.error("Impossible to construct the audit element", e1);
					}
				});
				Auditor.audit(auditorBuilder);	
			} catch(Exception e){
				LOGGER.error("Impossible to construct the audit element", e);
			}
		}
		
	}
}
