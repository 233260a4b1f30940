package telvetro.entity.tmpTool.cdtool;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IExportable;
import lorratec.entity.tmpTool.IExportableToFile;
import lorratec.entity.tmpTool.PublisherException;
import lorratec.entity.tmpTool.Session;
import lorratec.entity.tmpTool.SessionProgressModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomDirExportFormat;
import lorratec.om.image.dicomImage;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.LayoutParsingException;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

import telvetro.entity.tmpTool.webtool.IWebPublicationData;
import telvetro.entity.tmpTool.webtool.WebCopyDevice;

/**
 * Represents a session of generation of image files, copy and burn of a CD.
 */
public class CdSession extends Thread implements IExportableToFile, IWebPublicationData
{
	private final static Logger LOGGER =LoggerFactory.getInstance().getDefaultLogger();
	private final static Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

	/**
	 * The Session object associated to this CdSession. This object sores all the
	 * information concerning the request to the tool : layout, items to export...
	 * The object that calls cdtool must only accesses this object and not the CdSession.
	 */
	protected Session toolSession;
	
	/**
	 * The layout for this session
	 */
	private CdLayout layout;
	
	/**
	 * The files to put on the CD
	 */    
	private Collection<CdFile> cdFiles; 

	/**
	 * The files to dicom send
	 */    
	private Collection<File> filesToDicomSend; 

	/**
	 * Temporary directory that contains the exported files that will be
	 * copied/burnt on the CD (CD-ROM loaded as an output device). This directory
	 * is specific to this session.
	 */
	private File generationDirectory;
	
	private boolean deleteGeneratedFiles = true;

	/**
	 * Holds per-export state; only this getter exposes it, and the class itself never reads or
	 * writes it.
	 */
	private Hashtable exportContext = new Hashtable();
	
	/**
	 * Always holds one of the STATUS_ constants below; onStatusChanged is the only place that
	 * changes it.
	 */
	private int status = STATUS_INITIAL;
	
	
	public static final int STATUS_INITIAL				= 0;
	public static final int STATUS_STARTED				= 1;
	public static final int STATUS_IMAGE_GENERATION		= 2;
	public static final int STATUS_WAITING_FOR_BURN		= 3;
	public static final int STATUS_BURNING				= 4;
	private static final int STATUS_PRINT_SUMMARY		= 5;
	private static final int STATUS_CLEANUP				= 6;
	private static final int STATUS_DONE				= 7;
	
	private final static String LORRATEC_KEYSTORE 		= "Lorratec.ks";
	private final String keyStoreFile 					= thisLorratecApplication.getProperties("localCfgPath") + File.separator + LORRATEC_KEYSTORE;
	private final static String KEY_STORE_SESAME 		= "CHANGE_ME_KEYSTORE_PASSWORD";
	private final static String ENC_KEY_ID 				= "tmpweb-enc";
	private final static String ENC_KEY_SESAME 			= "CHANGE_ME_ENC_KEY_PASSWORD";
	
	/**
	 * The device gets the first chance to name a status, which lets a device relabel phases; a
	 * null title falls back to the generic names below.
	 */
	public String getStatusString(int aStatus)
	{
		if (cdDevice != null)
		{
			String title = cdDevice.getStatusString(aStatus);
			if (title != null)
				return title;
		}
		switch(aStatus)
		{
			case STATUS_INITIAL: return Language.translate("Initial");
			case STATUS_STARTED: return Language.translate("Started");
			case STATUS_IMAGE_GENERATION: return Language.translate("Generating images");
			case STATUS_WAITING_FOR_BURN: return Language.translate("Waiting before burn");
			case STATUS_BURNING	: return Language.translate("Burning");
			case STATUS_PRINT_SUMMARY: return Language.translate("Print summary");
			case STATUS_CLEANUP	: return Language.translate("Cleaning up");
			case STATUS_DONE	: return Language.translate("Burned");
			default:
				return "???????";
		}
	}
	
	/**
	 * Returns a descriptive string telling what the session is currently doing, to be displayed to user.
	 * @return the status string
	 */
	public String getStatusString()
	{
		return getStatusString(getStatus());
	}

	/**
	 * The cd-rom driver or cd-writer
	 */
	private ICdDevice cdDevice;
	
	/**
	 * The image generator
	 */
    private ImageGenerator imageGenerator;
	
	/**
	 * Indicates if the CD generated by this session will contain a 
	 * video.
	 */
    private boolean hasVideo;

	/**
	 * The thread name is built from the tool session id, so toolsession must be non-null here.
	 */
	public CdSession(Session toolsession)
	{
		super("CDTool session " + toolsession.getId());
		cdFiles = new HashSet<CdFile>();
		filesToDicomSend = new HashSet<File>();

		this.toolSession=toolsession;
	}	
	
	private String getLayoutName()
	{
		return toolSession.getLayoutName();
	}
	
	/**
	 * @return the progressModel
	 */
	@Override
	public SessionProgressModel getProgressModel() {
		return toolSession.getProgressModel();
	}	
	
	public int getNbCopies()
	{
		return toolSession.getNbCopies();
	}
	
	public LorratecProperties getProperties()
	{
		return toolSession.getProperties();
	}
	
	public Session getSession()
	{
		return toolSession;
	}

	public String getLanguage()
	{
		return this.getSession().getLanguage();
	}

	public CdLayout getLayout()
	{
		return layout;
	}	

	/**
	 * Loads the cd layout that was specified in Session.
	 */
	private void loadLayout() throws LayoutParsingException
	{
		// Must run before any method that reads layout; label files, fixed files, print summary
		// and buildLayoutAbsolutePath all dereference it.
		this.layout = CdLayout.getLayout(this,getLayoutName());
	}
	
	/**
	 * The name of the file that is printed at the end of
	 * the CD burning session
	 */
	public static String getDefaultPrintFile()
	{
		return "PrintSummary.htm";
	} 
	
	/**
	 * The name of the file that contains the label data that will be transfered to the 
	 * CD label software. This file will be generated only if the layout file contains
	 * a CDLabelFile directive. 
	 */
	public static String getDefaultLabelDataFile()
	{
		return "label.dat";
	} 

	/**
	 * These are the absolute paths of the file that contains the label data that 
	 * will be transfered to the CD label software. 
	 * This file will be generated only if the layout file contains
	 * a CDLabelFile directive. 
	 */

	public File getLabelDataFile() throws BurnException
	{
		CdLayout layout=this.getLayout();
		// Only decides whether a label data file exists; the file name is always the default name
		// under the generation directory, not the one in the layout.
		if (layout.getLabelDataFile()==null)
			return null;

		return buildGenerationAbsolutePath(getDefaultLabelDataFile());
	}

	public File getLabelFile()
	{
		CdLayout layout=this.getLayout();
		if (layout.getLabelFile()==null)
			return null;

		return buildLayoutAbsolutePath(layout.getLabelFile().getPath());
	}
	
	/**
	 * The name of the CD info file
	 */
	public static String getDefaultCdInfoFile()
	{
		return "CdInfo";
	} 
	
	/**
	 * Adds a new exportable object to this session.
	 */
	public void addDocument(IExportable document)
	{
		toolSession.addDocument(document);
	}

	/**
	 * Sets the node containing the information about the doctor
	 * @param doctor
	 */
	public void setDoctor(IProperties doctor)
	{
		toolSession.setDoctor(doctor);
	}

	/**
	 * Sets the CD driver that will be used to burn the final dataset
	 */
	public void setCdDevice(ICdDevice device)
	{
		cdDevice = device;
	}	
	
	/**
	 * Sets the ImageGenerator used to generate every image files
	 * @param imageGenerator
	 */
	public void setImageGenerator(ImageGenerator imageGenerator)
	{
		this.imageGenerator=imageGenerator;
	}
	
	/**
	 * Returns the node containing the doctor's information.
	 */
	public IProperties getDoctor()
	{
		return toolSession.getDoctor();
	}
	
	/**
	 * @return the root exportable objects added to this Session
	 */
	public Vector getRootExportableObjects()
	{
		return toolSession.getRootExportableObjects();
	}
	
	public Vector getDocuments()
	{
		return toolSession.getDocuments();
	}
		
	public Collection<CdFile> getCDFiles()
	{
		return cdFiles;
	}
	
	public Collection<File> getFilesToDicomSend()
	{
		return filesToDicomSend;
	}
	
	public String getThreadId()
	{
		return toolSession.getId();
	}
	
	public String getShortId()
	{
		return toolSession.getShortId();
	}
	
	@Override
	public String getMediaId()
	{
		return toolSession.getMediaId();
	}
	
	public int getStatus()
	{
		return status;
	}
	
	@Override
	public String toString()
	{
		return "CD Session " + getThreadId() + "-" + getLayoutName();
	}
	
	/**
	 * This method returns a absolute pathname in the generation directory of CDTool
	 * @param relativePathname The name of the file relative to the generation directory
	 */
	public File buildGenerationAbsolutePath(String relativePathname) throws BurnException
	{
		return new File(getGenerationDirectory(), relativePathname);
	}
	
	/**
	 * This method returns a absolute pathname in the temporary directory of CDTool
	 * @param relativePathname The name of the file relative to the temporary generation directory
	 */
	public File buildGenerationTempAbsolutePath(String relativePathname)
	{
		return new File(getGenerationTempDirectory(), relativePathname);
	}
	
	/**
	 * Return the directory where all image files and other files must go.
	 * This may be a test directory on disk, the destination directory of a DICOM CD
	 * or the root of the generation directory on an external CD-RW.
	 * @return The directory of the generation.
	 * @throws BurnException If the burn failed, if misconfigurated...
	 */
	public File getGenerationDirectory() throws BurnException
	{
		// The directory is resolved once and cached, and deleteGeneratedFiles is fixed at that
		// moment; later changes to the device's answer have no effect.
		if (generationDirectory != null)
			return generationDirectory;
		
		// Requires cdDevice to be set, so this must not be called before setCdDevice or start.
		File cdDeviceDestinationDirectory = cdDevice.getDestinationDirectory(this);
		if (cdDeviceDestinationDirectory != null)
		{
			generationDirectory=cdDeviceDestinationDirectory;
			// Files written straight into a device-owned destination are kept; cleanUp removes
			// only the temporary directory it created.
			deleteGeneratedFiles=false;
		}
		else
		{
			generationDirectory = getGenerationTempDirectory(); 
			deleteGeneratedFiles=true;
		}
		return generationDirectory;
	}
	
	/**
	 * Return the temporary directory of this session, under the generation
	 * base directory of CDTool.
	 * @return The temporary directory of the generation.
	 */
	private File getGenerationTempDirectory()
	{
		// One directory per session under the base directory, keyed by the short id; two sessions
		// with the same short id would share it.
		return new File(CDTool.getGenerationBaseDirectory() + File.separator	+ getShortId() + File.separator);
	}

	/**
	 * This method builds an absolutePathname given a pathname that is relative to the 
	 * layout file
	 * @param relativePathname The relative pathname to the directory of the layout file
	 */
	protected File buildLayoutAbsolutePath(String relativePathname)
	{
		try
		{
			// Canonical form collapses ".." and links, so paths from the fixed-files list resolve
			// relative to the layout file's folder.
			return new File(layout.getLayoutFile().getParentFile(),relativePathname).getCanonicalFile();
		} catch (IOException e)
		{
			// this should never happen, but fall back to the standard way if this happens.				
			return new File(layout.getLayoutFile().getParentFile(),relativePathname);
		} 
		
	}
	
	/**
	 * Adds the fixed files listed in the layout's fixed files list to the files of the CD.
	 * @throws PublisherException If the list could not be read or contains an invalid line.
	 */
	private void addFixedFiles() throws PublisherException
	{
		String listFilename = layout.getFixedFilesFile();
		File listFile = buildLayoutAbsolutePath(listFilename);
		FileReader fileReader = null;
		BufferedReader reader = null;
		String line;
		try
		{
			fileReader = new FileReader(listFile);
			reader = new BufferedReader(fileReader);
			while ((line = reader.readLine()) != null)
			{
				// Blank lines and lines starting with "?" are skipped.
				if (line.trim().isEmpty())
				{
					continue;
				}
				if (line.trim().startsWith("?"))
				{
					continue;
				}
				// Format is source*destination or source*destination*languageOrCondition; "*" is
				// the separator, so empty fields collapse and give fewer tokens, which is
				// rejected.
				StringTokenizer st = new StringTokenizer(line,"*");
				int nbTokens = st.countTokens();
				if (nbTokens != 2 && nbTokens != 3)
				{
					throw new PublisherException("In " + listFile + " : invalid line \"" + line + "\"");
				}
				String sourcePathname = st.nextToken().trim();
				String destinationPathname = st.nextToken().trim();
				String languageOrCondition = nbTokens == 3 ? st.nextToken().trim() : null;

				boolean addFileToCD = false;
				
				// A third field equal to the session language always adds the file; any other
				// value is evaluated as a boolean expression over "session", and an invalid one is
				// logged and the file is skipped instead of failing the session.
				if (languageOrCondition != null && !languageOrCondition.equals(getLanguage()))
				{
					PropertiesObjects context = new PropertiesObjects("session",this);
					try
					{
						addFileToCD = context.getBooleanExpressionValue(languageOrCondition);
					}
					catch (IllegalArgumentException | PropertiesException e)
					{
						LOGGER.error("Invalid condition in file {} : '{}'. Is it a language or a condition with an error?",listFile.getAbsolutePath(),languageOrCondition);
					}
				}
				else
				{
					addFileToCD = true;
				}
				
				if (addFileToCD)
				{
					File sourceFile = buildLayoutAbsolutePath(FileUtilities.convertPathToFileSeparator(sourcePathname));
					addFileToCD(sourceFile.getAbsolutePath(), FileUtilities.convertPathToFileSeparator(destinationPathname));				
				}
			}
		} catch (IOException e)
		{
			throw new PublisherException("Session.copyFiles: " + listFile.getAbsolutePath() + " : " , e);
		} finally
		{
			try
			{
				if (fileReader != null)
					fileReader.close();
				if (reader != null)
					reader.close();
			} catch (Exception e)
			{
				throw new PublisherException("Session.copyFiles: " + listFile.getAbsolutePath() + " : " + e.getMessage());
			}
		}
	}

	
	/**
	 * In case the files are copied to the destination directory of the CD, this method
	 * deletes the whole session directory from the destination directory of the CD
	 * once the burn is finished
	 */
	private void cleanUp()
	{
		try
		{
			// Only true when the files went to the session's temporary directory, as decided by
			// getGenerationDirectory.
			if (deleteGeneratedFiles)
			{
				File generationDirectory=getGenerationDirectory();
				FileUtilities.deleteDir(generationDirectory.getAbsolutePath()); 
				
				File generationTempDirectory=getGenerationTempDirectory();
				if (generationTempDirectory.exists())
				{
					FileUtilities.deleteDir(generationTempDirectory.getAbsolutePath());
				}

			}
		} catch (Exception e)
		{
			// Cleanup failures become warnings so that a finished burn is not reported as failed.
			warn("Session.cleanUp: " + e.getMessage());
		}
	}

	/**
	 * Returns the value of this property
	 * @param propertyDescription the property path
	 * @param position index in the property path
	 * @return The property that corresponds or null if the property doesn't exist for this category
	 */
	@Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException
	{
		if (position < propertyDescription.length)
		{
			// Numeric property codes answered by this session itself; every other code, or a
			// position past the end of the path, is delegated to the tool session.
			switch (propertyDescription[position])
			{
				// has video
				case 193: return hasVideo;
				// key store file
	            case 523: return keyStoreFile;
	            // key store password
	            case 524: return KEY_STORE_SESAME;
	            // encryption key id
	            case 525: return ENC_KEY_ID;
	            // encryption key password
	            case 526: return ENC_KEY_SESAME;
			}
		}
		return toolSession.getPropertyValue(propertyDescription,position);
	}

	@Override
	public String getCategory()
	{
		return "session";
	}

	@Override
    public List<dicomImage> getSubElements() {
	   return new Vector<dicomImage>();
    }



	/**
	 * Performs the session. Creates the images and burn them on a CDROM.
	 * This method must never be called directly. Use start or run method
	 * instead.
	 */
	public void perform()
	{
		// boolean variable set to true only if the session finishes successfully
		boolean succeeded=false;
		
		SessionProgressModel progress = getProgressModel();
		Throwable exception = null;
	    
	    try
	    {
	    try
	    {
	        onSessionStarted();
            onStatusChanged(STATUS_STARTED);

	        // Progress scale used by the steps below: 1 after the layout loads, +1 per single
	        // step, and the generation, dicom-send and burn phases run as sub-progress;
	        // setValue(getMaximum()) at the end fills any gap.
	        progress.setMaximum(206);

	        loadLayout();
	        progress.setValue(1);

	        // Called before image generation so the device can set up disk space and the CD-ROM
	        // before files are written.
	        cdDevice.prepareDevice(this);
	        progress.incrementValue(1);
	        
	        LOGGER.info("Start image generation for " +this);
	        PERF_LOGGER.info("CdSession : Start image generation for " +getMediaId());
	        try
	        {
	            progress.startSubProgress();
	        	imageGenerator.generateImageFiles();
	        }
	        finally
	        {
	            progress.endSubProgress();
	        }
	        LOGGER.info("End image generation for "+this);
	        PERF_LOGGER.info("CdSession : End image generation for "+getMediaId());

	        // Fixed files are added after image generation and before the burn, so the device sees
	        // the complete file list.
	        addFixedFiles();
	        progress.incrementValue(1);

            LOGGER.info("Start burn for " +this);
	        PERF_LOGGER.info("CdSession : Start burn for "+getMediaId());
            // Reads the field directly, so getGenerationDirectory must already have run, here
            // through image generation, or null is passed.
            if (cdDevice instanceof WebCopyDevice)
            {
                try
                {
                    progress.startSubProgress();
                    ((WebCopyDevice)cdDevice).dicomSend(this.generationDirectory);
                }
                finally
                {
                    progress.endSubProgress();
                }
            }
	        
	        try
	        {
	            progress.startSubProgress();
	            cdDevice.burn(this);
	        }
	        finally
	        {
	            progress.endSubProgress();
	        }
	        LOGGER.info("End burn for "+this);
	        PERF_LOGGER.info("CdSession : End burn for "+getMediaId());
	        
	        // if a print summary file was defined, print it
	        if (layout.getPrintSummaryFile()!=null)
	        {
	            onStatusChanged(STATUS_PRINT_SUMMARY);
	            printSummary();
	        }				    
	        progress.incrementValue(1);
	        succeeded=true;
	    }
	    catch (Throwable e)
	    {
            // The error is kept rather than rethrown so cleanup still runs and the outer finally
            // can report failure or cancellation once.
            exception = e;
	    }
	    finally // finally clause for the successfull generation of the cd
	    {
            // Runs on success, failure and cancellation alike; the status change is made before
            // the files are deleted.
            onStatusChanged(CdSession.STATUS_CLEANUP);
            cleanUp();
	        // A canceled model is not advanced any further.
	        if (!progress.isCanceled())
	        {
	            progress.incrementValue(1);
	        }
	    }
	    
	    // Success listeners are notified only when every step before the cleanup completed.
	    if (succeeded)
	    {
	        onSessionEnded();
	    }
        
        if (!progress.isCanceled())
        {
        	progress.setValue(progress.getMaximum()); 
        }
        
	    }
	    catch (Throwable e)
	    {
	    	// TODO If this happens, we must warn the caller or host
	    	// that something happened, in order to be able to display an error
	    	// and inform & remove the menu item
	    	LOGGER.error("Failed to burn",e);
	    	warn(e.toString());
	    }
	    finally
	    {
	    	// it is absolutely necessary that we call session failed here even
	    	// if some exceptions happened in the latter catch clause (if we did not
	    	// call it, the CD menu might still be displayed in the menu
	    	if (exception != null)
	    	{
	    		// A cancellation is reported through its own callback rather than as a failure.
	    		if (exception instanceof SessionProgressModel.SessionCanceledException)
	    		{
	    			onSessionCanceled(exception);
	    		}
	    		else
	    		{
	    			onSessionFailed(exception);
	    		}
	    	}
	    	else
	    	{
	    		onStatusChanged(STATUS_DONE);
	    	}
	    	
            // Counted down on every path, including failures, so a caller waiting on the latch is
            // never left blocked.
            if (latch != null)
            {
                latch.countDown();
            }
	    }
	}

	
	private CountDownLatch latch;
	
	public void setLatch(CountDownLatch latch)
	{
	    this.latch = latch;
	}
	
	/**
	 * This method launches the summary print
	 */
	private void printSummary()
	{
		try
		{
			// first create an instance of the SummaryPrint class
			Class<?> summaryPrintClass = Class.forName("telvetro.entity.tmpTool.cdtool.SummaryPrint");
			@SuppressWarnings("unchecked")
			Constructor<?> constructor = summaryPrintClass.getConstructor(new Class[]{CdSession.class});
			Object instance = constructor.newInstance(new Object[]{this});
			// then invoke the printSummary method on the instance
			Method method = summaryPrintClass.getDeclaredMethod("printSummary");
			method.invoke(instance);
		} catch (Exception e)
		{
            LOGGER.error("Unexpected exception while printing summary", e);
		}
	}
	

	private Vector listeners = new Vector();
	
	/**
	 * Listener notifications are synchronized with register and remove, so the listener list
	 * cannot change during a callback loop.
	 */
	private synchronized void onSessionStarted()
	{
		for (int i=0; i<listeners.size(); i++)
		{
			((ICdSessionStatusListener)listeners.elementAt(i))
				.onSessionStarted(this);
		}	
		toolSession.onSessionStarted();

	}
	
	private synchronized void onSessionEnded()
	{
		for (int i=0; i<listeners.size(); i++)
		{
			((ICdSessionStatusListener)listeners.elementAt(i))
				.onSessionSucceeded(this);
		}	
		toolSession.onSessionEnded();
	}


	private synchronized void onSessionFailed(Throwable e)
	{
	    LOGGER.error("Session failed: {}",e.getMessage(),e);
	    // A null message falls back to toString so listeners and the tool session always receive a
	    // message.
	    String message = e.getMessage();
	    if (message == null) 
	    {
    		message = e.toString();
	    }
	    
		for (int i=0; i<listeners.size(); i++)
		{
			((ICdSessionStatusListener)listeners.elementAt(i))
				.onSessionFailed(this,e instanceof ITransientCdError, message);
		}
		toolSession.onSessionFailed(message);
	}

	private synchronized void onSessionCanceled(Throwable e)
	{
	    LOGGER.error("Session canceled.",e);
	    
		for (int i=0; i<listeners.size(); i++)
		{
			((ICdSessionStatusListener)listeners.elementAt(i))
				.onSessionCanceled(this);
		}	
		toolSession.onSessionCanceled();
	}

	
	public synchronized void warn(String aMessage)
	{
		for (int i=0; i<listeners.size(); i++)
		{
			((ICdSessionStatusListener)listeners.elementAt(i))
				.onSessionWarning(this,aMessage);
		}	
		toolSession.warn(aMessage);
	}
	
	public synchronized void onStatusChanged(int newStatus)
	{
	    // -1 for both progress values means no progress information.
	    onStatusChanged(newStatus,-1,-1);
	}

	
	public synchronized void onStatusChanged(int newStatus, int currentProgress, int maxProgress)
	{
    	status = newStatus;
		toolSession.onStatusChanged(getStatusString(newStatus));

		for (int i=0; i<listeners.size(); i++)
		{
			((ICdSessionStatusListener)listeners.elementAt(i))
				.onSessionStatusChanged(this,status, currentProgress, maxProgress);
		}
	}

	public synchronized void registerListener(ICdSessionStatusListener listener)
	{
		listeners.addElement(listener);
	}

	public synchronized void removeListener(ICdSessionStatusListener listener)
	{
		listeners.removeElement(listener);
	}
	
	/**
     * this method adds a file to the CD
     */
    protected void addFileToCD(String source, String destination)
    {
        addFileToCD(source, destination, true);
    }
    /**
     * This method adds a file to the cd
     */
    protected void addFileToCD(String source, String destination, boolean addToCd)
    {
        if (addToCd)
        {
        	// Directories are expanded recursively into one entry per file.
        	if (new File(source).isDirectory())
        	{
        		addDirectoryToCD(source,destination);
        	}
        	else
        	{
                CdFile cdFile = new CdFile(source,destination);
                // Duplicate detection goes by destination only, ignoring case; a later source for
                // the same destination is dropped, so the first one added wins.
                if (!cdFiles.contains(cdFile))
                {
                    cdFiles.add(cdFile); 
                }
        	}
        }
    }
        
    private void addDirectoryToCD(String source,String destination)
    {
    	File sd = new File(source);
    	String subs[]=sd.list();
    	// An empty directory is still added as one entry so it appears on the CD. Here the entry
    	// is added without the duplicate check.
    	if (subs.length==0)
    	{
    		cdFiles.add(new CdFile(source, destination));
    	}
    	else
    	{
    		for (int i=0;i<subs.length;++i)
    		{
	    		String subSource = source+File.separator+subs[i];
	    		String subDest = destination+File.separator+subs[i];
	    		addFileToCD(subSource,subDest);
    		}
    	}
    }

    /** 
     * Encapsulates a single file with source and destination names
     */
    public static class CdFile
    {
        String source, destination;
        
        CdFile(String source, String destination)
        {
            this.source = source;
            this.destination = destination;
        }

        public String getSource()
        {
            return source;
        }
        
        public String getDestination()
        {
            return destination;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof CdFile))
            {
                return false;
            }
            CdFile cdf = (CdFile) obj;
            // equals ignores case but hashCode uses destination.hashCode, which is case-sensitive,
            // so "A.txt" and "a.txt" usually fall in different hash buckets and a HashSet may keep
            // both.
            return cdf.destination.equalsIgnoreCase(destination);
        }
        
        @Override
        public int hashCode()
        {
            return destination.hashCode();
        }
    }
	
    // thread methods
    @Override
    public void run()
    {
        perform();
    }

    /**
     * Setting the device and generator here overrides the setters; without a new thread, perform
     * runs on the caller's thread and blocks until the session ends.
     */
    public void start(ICdDevice cdDevice, ImageGenerator imageGenerator)
    {
        this.cdDevice = cdDevice;
        this.imageGenerator = imageGenerator;
        if (toolSession.isStartNewThread())
        {
            super.start();
        }
        else
        {
            run();
        }
    }
    
    	//
	// IExportableToFile methods
    //

	@Override
    public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable exportContext) throws PublisherException, IOException
    {
        if (targetFile != null) 
        {
        	targetFile = targetFile.getAbsoluteFile();
        }
        
    	if (exportFormat instanceof DicomDirExportFormat)
    	{
    		try
    		{
	    		DicomDirExportFormat format = (DicomDirExportFormat) exportFormat;
	    		File file = new File(format.getDicomDirectory().getPath());
                // The dicom folder is looked up next to the target file; when it is missing, no
                // DICOMDIR is built and an empty list is returned.
                File file2=new File(targetFile.getParent() + File.separator + file.getName());
	    		if (!file2.exists())
	    		{
	    		    LOGGER.info("No dicom files, skip the creation of the dicom dir.");
	    		    return new Vector();
	    		}
	    		PropertiesObjects context = new PropertiesObjects("",this);
	    		context.put("session", this);
	    		context.put("dicomdirectory",file);
	    		context.put("targetfile",targetFile.getAbsolutePath());
	    		context.put("version","1");		
	    		FileTemplate template = new FileTemplate(context);
	    		String commandTemplate = thisLorratecApplication.getProperties("dicomDirCommandLine");
	    		// On Mac OS X, the command is relative to the parent of the local tool directory
	    		if (thisLorratecApplication.isMacOsX())
	    		{
	    		    File tmp= new File(thisLorratecApplication.getProperties("localToolPath"));
	    		    commandTemplate=tmp.getParentFile().getAbsolutePath()+File.separator+commandTemplate;
	    		}
	    		String command = template.generateFromString(commandTemplate);
	    		if (LOGGER.isDebugEnabled())
	    		{
	    		    LOGGER.debug("DICOMDIR command = "+command);
	    		}
	    		ExecuteCommand execution = new ExecuteCommand(new File(targetFile.getParent()), command);	
	    		if (thisLorratecApplication.isMacOsX())
	    		{
	    		    // add key variable that must be set at process launch
	    		    Map<String, String> envMap = System.getenv();
	    		    // One extra slot for DCMDICTPATH, which is written last, at index
	    		    // envMap.size().
	    		    String envp[] = new String[envMap.size() + 1];
	    		    // add all other variables
	    		    Set<String> cles = envMap.keySet();
	    		    Iterator<String> it = cles.iterator();
					int i = 0;
	    		    while (it.hasNext()) 
					{
						String cle = it.next();
						String valeur = envMap.get(cle);
						envp[i] = cle + "=" + valeur;
						i++;
	    		    }
	    		    // add special variable for dicom to find its dictionary
	    		    File dicomdic = new File(thisLorratecApplication.getProperties("localToolPath")+"/dicom.dic");
	    		    envp[envMap.size()] = "DCMDICTPATH=" + dicomdic.getAbsolutePath();
	    		    execution.setEnvp(envp);
	    		}
	    		execution.run();
	    		
	    		String errorString = thisLorratecApplication.getProperties("dicomDirFailedString");
                if (StringUtils.isNotBlank(errorString))
	    		{
    				// Failure is detected by matching the configured wildcard pattern against
    				// stderr or stdout; when the pattern is blank, only the existence check below
    				// applies.
    				if (util_2.wildcardEqual(execution.getErrorOutput(), errorString) || util_2.wildcardEqual(execution.getOutput(), errorString))
	    			{
	        			LOGGER.error("Execution of DICOMDir failed: {}",execution.getErrorOutput());
	    				throw new PublisherException("dicomStudy.export", "Internal Error: Failed to create DICOMDIR");
	    			}
	    		} else
                {
                    LOGGER.error("Property 'dicomDirFailedString' not defined!");
                }
	    		
	    		// check that the dicomdir file exists
	    		if (!targetFile.exists())
	    		{
	    			// dicomdir was not created, which is absolutely incoherent since there are dicom files. We should get an error
	    			int nbDicomFiles = FileUtilities.nbFilesInDirectory(new File(targetFile.getParent(), file.getPath()));
		    		// A missing DICOMDIR is an error only when the dicom folder holds files.
		    		if (nbDicomFiles > 0)
		    		{
		                LOGGER.error("DICOMDIR does not exist. Command failed :'"+command+"'");
		        		throw new PublisherException("dicomStudy.export", "Internal Error: Failed to create DICOMDIR");
		    		}
	    		}
    		} catch (FileTemplateException e)
    		{
    			throw new PublisherException(e);
    		}
        	if (!targetFile.exists())
        	{
        		return new Vector<String>();
        	}
        	// Null is returned when the DICOMDIR was created; an empty vector means nothing was
        	// produced.
        	return null;
    	}
        throw new PublisherException("cdSession.export", "Unknown export format " + exportFormat.getClass());
    }

	
	@Override
	public void startOfExport() throws PublisherException
	{
		
	}

	@Override
	public void endOfExport()
	{
		// Requests a collection after an export, which may hold many images in memory.
		System.gc();
	}

	public Hashtable getExportContext()
	{	
		return exportContext;
	}

	@Override
	public boolean mustBeAnonymized()
	{
		return getSession().mustBeAnonymized();
	}

	// TODO Should this method be moved to the session in charge of the web upload ?
	/**
	 * Builds the web publication key of this session from the webPublishDirTemplate property.
	 */
	@Override
    public String getSessionKey() throws LorratecProperties.NoSuchPropertyException, FileTemplateException
	{
		PropertiesObjects objects = new PropertiesObjects("session", this);
		String destinationFileTemplate = getProperties().getMandatoryProperty("webPublishDirTemplate");
		FileTemplate template = new FileTemplate(objects);
		return template.generateFromString(destinationFileTemplate);
	}

	/**
	 * Returns true if the CD will contain one or more video
	 */
	public boolean isHasVideo()
    {
        return hasVideo;
    }
	
	/**
	 * One-way switch: once a video is added the flag stays true for the session.
	 */
	public void setHasVideo()
	{
	    this.hasVideo = true;
	}

}
