/*
 * Represents a document element that wraps an arbitrary original file, stored compressed, together
 * with its file name, size, modality, icon and pixel size. writeToOOS and fillFromOIS carry these
 * fields through a tagged object stream, in one fixed order, after the parent's own fields.
 * Integer property paths are turned into raw or formatted values for display. For viewing, the
 * content is extracted into a shared temporary "bundles" directory, and then opened in an internal
 * PDF, video or XHTML viewer, or in an external program on a background thread. Other methods edit
 * demographics through a dialog, apply worklist values, export the content, and use a ".vid" file
 * next to the storage url to judge whether a video bundle is cached.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

import lorratec.awt.ChangeDemographicsDialog;
import lorratec.awt.ViewerManager;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IAnonymisable;
import lorratec.entity.tmpTool.IExportableToFile;
import lorratec.entity.tmpTool.PublisherException;
import lorratec.entity.tmr.DefaultComplexCellInfo;
import lorratec.fullReport.gui.XhtmlFullReportViewer;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.BundleCompressor;
import lorratec.om.image.DemographicElement;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.InstantiatedEl;
import lorratec.om.image.LorratecExportFormat;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.pdf.AbstractPdfViewer;
import lorratec.om.pdf.PdfViewer;
import lorratec.om.structuredReport.gui.StructuredReportViewer;
import lorratec.util.DicomUtilities;
import lorratec.util.DocumentCreator;
import lorratec.util.ExternalProgramMapping;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.LayoutParsingException;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecIndeterminateProgressDialog;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;
import lorratec.util.thisLorratecApplicationCommon;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectExtended;

import telvetro.video2.utils.VideoUtils;

/**
Bundle document element class.
 */
@SuppressWarnings("serial")
public class ElBundle extends ElMM implements InstantiatedEl, DemographicElement, IExportableToFile, IModality, IAnonymisable, IIconProvider
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    static final long serialVersionUID=67646060L;
    public static final int BUNDLE_DEFAULT_NB_SLICES = 1;
    
    /**
     * Written first by writeToOOS; fillFromOIS strips the "ElBundle." prefix and parses the stream
     * layout only when the remaining number is 5.
     */
    private static final String HEADER_VERSION ="ElBundle.5";
    
    /**
     * Never null once set through setModality, which maps null to the empty string;
     * changeDemographics replaces an empty value with a configured default.
     */
    private String modality = "";
    /** full pathname to original document.*/
    private String originalFileName;
    /**
     * Compared with the length of an already extracted file in extractsContent to decide whether
     * to extract again, and formatted as kB or MB by getFormattedPropertyValue.
     */
    private long originalFileSize;
    /**
     * Copied by copyFrom but not written by writeToOOS, so it does not travel through the tagged
     * stream.
     */
    private File originalFullPathFile;
    
    /**
     * One compressor per element, built around this instance; extractsContent and the
     * BundleExportFormat branch of export both extract through it.
     */
    private BundleCompressor myCompressor = new BundleCompressor(this);
	/**
	 * Nullable width; getPropertyValue reports 0 in place of null.
	 */
	private Integer xSize;

	/**
	 * Nullable height, handled like xSize.
	 */
	private Integer ySize;

	/**
	 * Shared by every instance: once set, emptyTempBundleDirectory does nothing, so the temporary
	 * directory is cleared at most once while the class is loaded.
	 */
	private static boolean isUncompressedDirectoryEmptied = false;

	/**
	 * Raw icon bytes; copyFrom stores a clone made by util_2.cloneByteArray rather than the source
	 * array.
	 */
	private byte[] icon;

	/**
	 * Written to the stream only for streaming method 2; for other methods fillFromOIS rebuilds it
	 * from the header path.
	 */
	private String iconUrl;

    public ElBundle()
    {
        super("Bundle");
        // The first element created clears leftover extracted files from the temporary bundle
        // directory; later constructions skip this because of the static flag.
        emptyTempBundleDirectory();
    }

    /** copyFrom
     * @param bel bel
     */
    public void copyFrom(basicElHeader bel)
    {
        // Parent fields are copied for any source; the bundle-specific fields below are copied
        // only when the source is itself an ElBundle.
        super.copyFrom(bel);
        if (bel instanceof ElBundle)
        {
            ElBundle bundle = (ElBundle) bel;
            this.setOriginalFileName(bundle.originalFileName);
            this.originalFileSize = bundle.originalFileSize;
            this.modality = bundle.modality;
            this.originalFullPathFile = bundle.originalFullPathFile;
            this.setxSize(bundle.getXSize());
            this.setySize(bundle.getYSize());
            this.setIcon(util_2.cloneByteArray(bundle.getIcon()));
            // A null icon url in the source leaves this element's current url in place instead of
            // clearing it.
            if (bundle.getIconUrl() != null)
            {
            	this.setIconUrl(bundle.getIconUrl());
            }
            
            // Has effect only if no earlier construction or copy has already emptied the
            // directory.
            emptyTempBundleDirectory();
        }
    }
    /** fillFromOIS
     * @param ois ois
     * @param version version
     * @param headerPath headerPath
     * @param streamingMethod streamingMethod
     * @throws Exception on a read failure
     */
    public void fillFromOIS(ObjectInputStream ois,String version,String headerPath, int streamingMethod) throws Exception
    {
        String elementsVersion = null;

        // Accepts either the prefixed header "ElBundle.5" or a bare "5"; both give elementsVersion
        // "5".
        if (version.startsWith("ElBundle."))
        {
            elementsVersion = version.substring("ElBundle.".length());
        } else
        {
            elementsVersion = version;
        }
        // A non-numeric suffix throws NumberFormatException to the caller here, before any stream
        // reading starts.
        int versionInt = Integer.valueOf(elementsVersion);

        try
        {
            // Any other version number reads nothing and leaves every field unchanged.
            if (versionInt==5)
            {
            	try
            	{
            		Object obj=null;
            		// Reading mirrors writeToOOS: start tag, the parent's fields (given the
            		// stripped version string), then file name, modality, size, optional icon url,
            		// icon, x size, y size and exam type.
            		seek(ois,"sElBundle");
            		super.fillFromOIS(ois,elementsVersion, headerPath, streamingMethod);
            		obj = getNextObject(ois,"eElBundle");
            		setOriginalFileName( (String) obj);
            		obj = getNextObject(ois,"eElBundle");
            		setModality( (String) obj);
            		obj = getNextObject(ois,"eElBundle");
            		// writeToOOS writes the size as a boxed Long, which is why the cast is to
            		// Long.
            		setOriginalFileSize( (Long) obj );
            		if (streamingMethod!=2)
            		{
            			// The icon url is not in the stream: derive it from the header path
            			String url = headerPath + File.separator +"em" + File.separator + this.getId() + ".tmi";
            			// Probes headerPath/em/<id>.tmi first, then headerPath/../em/<id>.tmi; for
            			// header path "/h" and id "42" these are "/h/em/42.tmi" and
            			// "/h/../em/42.tmi", and the url is null when neither exists.
            			File f = new File(url);
            			if (!f.exists()){
            				url = headerPath + File.separator + ".." + File.separator+ "em" + File.separator + this.getId() + ".tmi";
            				f = new File(url);
            				if (!f.exists()){
            					url = null;
            				}
            			}
            			f = null;
            			this.setIconUrl(url);
            		}
            		else
            		{
            			// Only streaming method 2 carries the icon url, matching the write side.
            			obj = getNextObject(ois,"eElBundle");
            			this.setIconUrl((String) obj);
            		}
            		obj = getNextObject(ois,"eElBundle");
            		this.setIcon((byte[])obj);
            		obj = getNextObject(ois,"eElBundle");
            		this.setxSize ((Integer) obj);
            		obj = getNextObject(ois,"eElBundle");
            		this.setySize ((Integer) obj);
            		obj = getNextObject(ois,"eElBundle");
            		this.setExamType ((String) obj);
            		// Moves past the end tag so the stream is positioned after this element even
            		// if extra objects remain before the tag.
            		seek(ois,"eElBundle");
            	}
            	catch(OptionalDataException | EOFException eof)
            	{
            		// A premature end of data is reported as ClassNotFoundException naming the
            		// missing tag.
            		throw new ClassNotFoundException("TAG [ElBundle] not found in input stream");
            	}
            	catch(TMSerialiser.EndTAGException e){}
            	catch(Throwable t)
            	{
            		// Other failures are logged with their stack trace; the caller receives a new
            		// Exception carrying only the throwable's toString text.
            		LOGGER.error(t.getMessage(), t);
            		throw new Exception(t.toString());
            	}
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * @see lorratec.om.image.InstantiatedEl#writeToOOS(java.io.ObjectOutputStream, int)
     */
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception
    {
        // Any change to this write order changes what fillFromOIS must read, since both sides rely
        // on position rather than names.
        oos.writeObject(HEADER_VERSION);
        oos.writeObject(new TMSerialiser.TAG("sElBundle"));
        super.writeToOOS(oos,streamingMethod);

        oos.writeObject(this.getOriginalFileName());
        oos.writeObject(this.getModality());
        oos.writeObject(this.getOriginalFileSize());
        // The icon url is written only for streaming method 2; fillFromOIS derives it from disk
        // for the other methods.
        if (streamingMethod==2)
        {
        	oos.writeObject(this.getIconUrl());	
        }
        oos.writeObject(this.getIcon());
        oos.writeObject(this.getXSize());
        oos.writeObject(this.getYSize());
        oos.writeObject(this.getExamType());
        oos.writeObject(new TMSerialiser.TAG("eElBundle"));
    }

    @SuppressWarnings("unused")
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    	// Intentionally empty.
    }

    /**
     * readObject
     @param in in
     @throws IOException never thrown here
     @throws ClassNotFoundException never thrown here
     */
    @SuppressWarnings({ "unused", "unchecked" })
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
      // Intentionally empty.
    }

    /** toString
     * @return String
     */
    public String toString()
    {
    	// Patient details may be shown unless a patient exists and is flagged VIP.
    	boolean canDisplayVipData = getPatient() == null || !getPatient().getVipStatus();
        // An icon length of -1 means no icon is set.
        return new StringBuffer("[ELEMENT Bundle ").append(this.toStringEM(canDisplayVipData))
                        .append(", original FN=[").append(this.originalFileName)
                        .append("], icon url=[").append(this.getIconUrl())
                        .append("], icon length=").append(this.getIcon() == null ? -1 : this.getIcon().length)
                        .toString();
    }

    /**
     * getPropertyValue.
     * @param propertyDescription int[]
     * @param position int
     @return Object
     @throws PropertiesException on an unknown property
     */
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException
    {
        // propertyDescription is a path of codes and position indexes the current step; a step
        // past the end of the path is an error.
        if (position >= propertyDescription.length)
            throw new PropertiesException("ElBundle",propertyDescription);

        // jump parent
        if (propertyDescription[position]==1) //_PROPERTY_ELBUNDLE_PARENT=1;
        {
            // check for additional elements
            position++;
            if (position >= propertyDescription.length)
                throw new PropertiesException("ElBundle",propertyDescription);
        }

        // For example {1, 101} moves to position 1 and returns the file name without its
        // directory.
        switch (propertyDescription[position])
        {
		case 101://_PROPERTY_ELBUNDLE_ORIGINALFILENAME=101;
		case 790://wkelement.pfnm
			return getOriginalFileName();
        case 111:
        	return getModality();
        case 113:
        	return getExamOrientation();
		case 120://_PROPERTY_ELBUNDLE_ORIGINALFILENAME.col=120;
			// Builds the column text: the plain file name followed by the translated word "file".
			return getOriginalFileName()+" "+Language.translate("file");
		case 114:
			// Code 114 needs a unit code after it; these sizes come from getFinalBlobSize, not
			// from originalFileSize as in getFormattedPropertyValue.
			if (position < propertyDescription.length-1)
			{
				switch (propertyDescription[position+1])
				{
				case 406://_PROPERTY_MEASURE_BYTES.com=406,:
					int value = (int) getFinalBlobSize();
					return new DefaultComplexCellInfo(""+value, value+" "+Language.translate("bytes"), 4);
				case 401://_PROPERTY_MEASURE_KBYTES.com=401;
					// Rounds to the nearest kB: a blob of 1,572,864 bytes gives 1536; under code
					// 402 the same blob gives 1.5 MB, which rounds to 2.
					value = Math.round(getFinalBlobSize()/1024f);
					return new DefaultComplexCellInfo(""+value, value+" "+Language.translate("kBytes"), 4);
				case 402://_PROPERTY_MEASURE_MBYTES.com=402;
					value = Math.round(getFinalBlobSize()/(1024*1024f));
					return new DefaultComplexCellInfo(""+value, value+" "+Language.translate("MBytes"), 4);
				case 400:
					Integer xSizeValue = getXSize()!=null ? getXSize() : Integer.valueOf(0);
					Integer ySizeValue = getYSize()!=null ? getYSize() : Integer.valueOf(0);
					// A pixel size of 640 by 480 gives "1 640 X 480"; when both sizes are null or
					// 0 the text is empty.
					if (xSizeValue.intValue()==0 && ySizeValue.intValue()==0)
				    {
				        return "";
				    }
					StringBuffer sb = new StringBuffer(15);
				    sb.append(1).append(" ").append(xSizeValue);
				    sb.append(" X ").append(ySizeValue);
					return sb.toString();
				default :
					throw new PropertiesException("El2D",propertyDescription);
				}
			}
			// Reached when 114 is the last code in the path, so no unit was given.
			throw new PropertiesException("El2D",propertyDescription);
		case 140:
			return null;
		case 130:
			return El2D.getModalityNickname(getModality());
			
		case 144:
			return this.getSeriesInstanceUID();
		case 123:
			return 0;
		case 128:
			return getCategory();
		case 122:
			// Code 122 hands the rest of the path to an adapter over an empty vector.
			return new VectorPropertiesAdapter<>(new Vector<>()).getPropertyValue(propertyDescription, position+1);
		case 167://PROPERTY_EL_COLOR_COL:
			 return null;
		case 160:
        	return getOriginalFileExtension();
		case 791:
			return getOriginalFileSize();
		case 792://WkElement.fname
			// Same name as code 790, converted by FileUtilities into a file-name form.
			return FileUtilities.convertStringToFileName(getOriginalFileName());
		case 403://_PROPERTY_ELBUNDLE_X
			// Null sizes are reported as 0 so callers always get an Integer.
			return this.getXSize()!=null ? this.getXSize() : Integer.valueOf(0);
		case 404://_PROPERTY_ELBUNDLE_Y
			return this.getYSize()!=null ? this.getYSize() : Integer.valueOf(0);
		case 405:
			return 0;
        default:
            // Codes not listed here are resolved by the parent class.
            return super.getPropertyValue(propertyDescription, position);
        }
    }

public String getOriginalFileExtension() {
	// Works on the name part returned by getOriginalFileName, not on the full stored path.
	return FileUtilities.getExtension(getOriginalFileName());
}
@Override
public String getCategory()
{
	return "bundle";
}

/** getFormattedPropertyValue
 * @param propertyDescription propertyDescription
 * @param position position
 * @return String
 * @throws PropertiesException on an unknown property
 */
public String getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException
{
    // Applies the same path rules as getPropertyValue: out of range throws, and code 1 skips one
    // step.
    if (position >= propertyDescription.length)
        throw new PropertiesException("ElBundle",propertyDescription);

    // jump parent
    if (propertyDescription[position]==1) //_PROPERTY_ELBUNDLE_PARENT=1;
    {
        // check for additional elements
        position++;
        if (position >= propertyDescription.length)
            throw new PropertiesException("ElBundle",propertyDescription);
    }

    switch (propertyDescription[position])
    {
	case 101://_PROPERTY_ELBUNDLE_ORIGINALFILENAME=101;
		return getOriginalFileName();
    case 111:
    	return getModality();
	case 114:
		// Only 114 followed by 402 gives megabytes, from the original size: 3,145,728 bytes gives
		// "3 MBytes".
		if (position < propertyDescription.length-1 && propertyDescription[position+1]==402)
		{
			return Math.round(getOriginalFileSize()/(1024d*1024d))+" "+Language.translate("MBytes");
		}
	// Code 114 without 402 falls through to here, so both produce kilobytes: 3,145,728 bytes gives
	// "3072 kBytes"; unlike getPropertyValue, 400 here means size, not pixel size.
	case 400:
		return Math.round(getOriginalFileSize()/(1024f))+" "+Language.translate("kBytes");
	default :
		try
		{
			// The parent class is tried first; if it rejects the path, the raw value's text is
			// used instead.
			return super.getFormattedPropertyValue(propertyDescription,position);
		}
		catch(PropertiesException e)
		{
			// The last resort is to cast the value as a String even if this can lead to mistakes
			try
			{
				// A failure here, including a null raw value, rethrows the parent's exception
				// rather than this one.
				return getPropertyValue(propertyDescription,position).toString();
			}
			catch(Exception e2)
			{
				// rethrow the original exception
				throw e;
			}
		}
    }
}

    /**
     @return String
     */
    public String getFullOriginalFileName()
    {
        // Returns the stored value unchanged, which may include directories, unlike
        // getOriginalFileName.
        return originalFileName;
    }

    /**
     @return String
     */
    public String getOriginalFileName()
    {
        // -1 disables truncation, so the whole name part is returned.
        return getOriginalFileName(-1);
    }

    /**
     @return String
     */
    public String getOriginalFileName(int maxLength)
    {
        // originalFileName must be set before this is called, since new File(null) throws
        // NullPointerException.
        String fileName = new File(this.originalFileName).getName();

        // Keeps the last maxLength characters: "scan_report.pdf" with maxLength 10 gives
        // "report.pdf"; a name exactly maxLength long comes back whole.
        if((maxLength > 0) && (fileName != null) &&(fileName.length() >= maxLength))
        {
        	return fileName.substring(fileName.length() - maxLength);
        }
        else
        {
            return fileName;
        }
    }

    /**
     * @param originalFileName originalFullPathFileName
     */
    public void setOriginalFileName(String originalFileName)
    {
        // Stored as given, full path or not; the getters strip directories on read.
        this.originalFileName  = originalFileName;
    }

    /**
     @return long
     */
    public long getOriginalFileSize()
    {
        return originalFileSize;
    }

    /**
     * @param originalFileSize originalFileSize
     */
    public void setOriginalFileSize(long originalFileSize)
    {
        this.originalFileSize  = originalFileSize;
    }

    /** getCompressor
     * @return BundleCompressor
     @see lorratec.db.ElMM#getCompressor()
     */
    public BundleCompressor getCompressor()
    {
        return myCompressor;
    }

    public void openInExternalViewer(Frame frame, HangingProtocolParam forcedViewerParams)
    {
    	// Extraction may reuse a file already on disk; a null result is the only failure signal
    	// checked here.
    	File uncompressedFile = extractsContent();
    	if(uncompressedFile == null)
    	{
    		LOGGER.error("No File to open");
            LorratecDialog.okDialog(Language.translate("Error"), 
                    Language.translate("Error while opening document. See log file for more information."),
                    frame, LorratecDialog.ICON_ERROR);
    	}
    	else
    	{
    		// Passes no patient, so the video path falls back to the bundle's own patient.
    		openInExternalViewer(frame, uncompressedFile, null, forcedViewerParams);
    	}
    }

	/**
	 * Returns the extracted content, or whatever the compressor returns when extraction is needed,
	 * which the caller treats as failure when null.
	 */
	public File extractsContent() {
		// Compute File name from the storage url
		String uncompressedName = 	StringUtilities.replace(StorageUtilities.getFileFromUrl(this.getUrl()).getPath(), ".", "_")
									+ "."
									+ getOriginalFileExtension();
		File uncompressedFile = new File(uncompressedName);
		
		// Extract again unless a file of the expected size is already there
		if(!uncompressedFile.exists() || uncompressedFile.isDirectory() || uncompressedFile.length() != getOriginalFileSize())
		{
			uncompressedName = this.getOriginalFileName();
			// Names of five characters or fewer, such as "a.pdf", fall back to the url-derived
			// name.
			if (uncompressedName == null || uncompressedName.length() <= 5)
			{
				uncompressedName = StringUtilities.replace(StorageUtilities.getFileFromUrl(this.getUrl()).getPath(), ".", "_")
				                	+ "."
				                	+ getOriginalFileExtension();
			}
			uncompressedFile = new File(uncompressedName);
			// Only the name part is kept; extraction always goes into the shared temporary bundle
			// directory.
			uncompressedFile = getCompressor().generateTempUncompressedFile(getTempBundleDirectory(), uncompressedFile.getName(), null);
		}
		return uncompressedFile;
	}
    
    public void openInExternalViewer(Frame frame, File fileToOpen, Patient patient, HangingProtocolParam forcedViewerParams)
    {
    	String progr = getInternallyMappedProgram(fileToOpen.getAbsolutePath());
    	
    	
    	// Mapping names are compared in lower case with surrounding spaces removed.
    	if (progr!=null) progr = progr.toLowerCase().trim();
    	
    	
    	boolean useInternalPdfViewer = thisLorratecApplication.getBooleanProperty("viewer.pdf.useInternalViewer", true);
    	// When the internal PDF viewer is enabled (the default), a .pdf file opens there whatever
    	// program its extension maps to.
    	if (useInternalPdfViewer && "pdf".equalsIgnoreCase(FilenameUtils.getExtension(fileToOpen.getName())))
    	{
    		openInPdfViewer(frame, fileToOpen, this, patient, forcedViewerParams);
    	}
    	else if (progr !=null && progr.startsWith("telemisinternal"))
    	{
			// Mapped names starting with the internal prefix select a built-in viewer; an
			// unrecognised internal name is only logged and nothing opens.
			if ("telemisinternalvideoviewer".equals(progr))
			{
				openInVideoImageWindow(frame,fileToOpen,this, patient);
			}
			else if ("telemisinternalxhtmlviewer".equals(progr))
			{
				openInXhtlmVideoViewer(frame,fileToOpen,this, patient);
			}
			else
			{
				LOGGER.error("Unknown Lorratec Internal program ["+progr+"]");
			}
			
    	}
		else
		{
			// Open with the configured external program
			openInExternalViewer(frame, fileToOpen);
		}
    }

	private void openInPdfViewer(Frame frame, File fileToOpen, ElBundle elBundle, Patient patient, HangingProtocolParam forcedViewerParams)
	{
	        // The bundle is turned into a study so the PDF viewer can be given a displayed study
	        // with the forced hanging parameters.
	        dicomStudy ds = DicomUtilities.toDicomStudy(elBundle);
	        DisplayedStudy displayedStudy = new DisplayedStudy(ds, forcedViewerParams);
	        AbstractPdfViewer pdfViewer = new PdfViewer(displayedStudy, fileToOpen, true);
			pdfViewer.setVisible(true);
	        return ;
	}
    
	private void openInXhtlmVideoViewer(Frame frame, File fileToOpen, ElBundle elBundle, Patient patient)
	{
        DocMM newdoc = ViewerManager.retrieveDm(elBundle.getDmRef().getId(), ViewerType.VIEWER_UNKNOWN);
        // An existing viewer for the same document is brought forward instead of opening a second
        // one.
        if (newdoc != null && ViewerManager.showViewerOfDm(elBundle.getDmRef().getId(), false))
        {
            return ;
        }
        StructuredReportViewer viewer = new XhtmlFullReportViewer(elBundle);
        viewer.setVisible(true);
        // The completion notice is sent right after the viewer is shown.
        viewer.onCompressionFinished();
	}

	/**
	 * Opens the video file in an image window.
	 */
	public static void openInVideoImageWindow(Frame frame, File file, ElBundle bundle, Patient patient)
	{
		// patient overrides the bundle's patient; when patient is null, bundle must not be null
		// because its patient is read.
		dicomStudy ds = new dicomStudy();
		if(patient != null)
		{
			ds.setPatient(patient);
		}
		else
		{
			ds.setPatient(bundle.getPatient());
		}
		
		// A fresh document is created so the study has a document reference to carry the name.
		ds.setDmRef(new DocumentCreator().createANewDocument());
		if(bundle != null)
		{
			ds.setName(bundle.getName());
			ds.getDmRef().setName(bundle.getName());
			ds.setDescription(bundle.getDescription());
			ds.setExamType(bundle.getExamType());
		}
		File tempDir = VideoUtils.getTempDirectory();
		if(!tempDir.exists())
		{
			tempDir.mkdirs();
		}
		// The converted copy uses the input's file name inside the video temp directory.
		File tempConvertedVideoFile = new File(tempDir, file.getName());
		
		LorratecIndeterminateProgressDialog progressDialog = new LorratecIndeterminateProgressDialog(frame, Language.translate("Opening video"), Language.translate("Preprocessing video file"));
		progressDialog.setModal(false);
		// Non-modal, so this call continues to the conversion while the dialog shows; the finally
		// block disposes it even if the conversion throws.
		progressDialog.setVisible(true);
		try
		{
			file = VideoUtils.removeAudioStreamIfNeeded(file, tempConvertedVideoFile);

		}
		finally
		{
			progressDialog.dispose();
		}
		
		// Only a converted temporary copy is scheduled for deletion on exit; the caller's original
		// file is left alone.
		if(file.equals(tempConvertedVideoFile))
		{
			tempConvertedVideoFile.deleteOnExit();
		}
		
		ds.setVideoFilePath(file.getPath());

		ViewerURL v;
		// With a bundle the viewer url carries its element and document ids; without one, fixed
		// literal strings take their place.
		if(bundle != null)
		{
			v = new ViewerURL(thisLorratecApplication.getName(),
					bundle.getId(), 
					bundle.getDmRef().getId(), 
					String.valueOf(dicomStudy.getIncrement()), 
					file.toString());
		}
		else
		{
			v = new ViewerURL(thisLorratecApplication.getName(),
					"ElId \ufffd cr\ufffder", 
					"DocId", 
					String.valueOf(dicomStudy.getIncrement()), 
					file.toString());
		}
		ImageWindowParam p = ImageWindowParam.findDefaultParameters(ds, 1);
		// One row by one column, so the video fills a single pane.
		p.setMatrixDimension(new Dimension(1,1));
		DisplayedStudy displayedDS = new DisplayedStudy(ds, p);
		DicomStudyViewer displayedFrame = DicomStudyViewer.createViewer(displayedDS);

		displayedFrame.setURL(v);
		displayedFrame.setVisible(true);
		//Sanity check: at this time the decompression is finished
		displayedFrame.setDecompressionFinished();
	}

	
	public void openInExternalViewer(final Frame frame, final File fileToOpen)
	{
		// A null file does nothing; otherwise the command runs on a thread named "BundleOpen" so
		// waiting for the program does not block the caller.
		if (fileToOpen != null)
	    {
			new Thread( "BundleOpen"){
				@Override
				public void run(){
					try
					{
						// The extension mapping takes precedence; the global ShellExecute command
						// is used only when there is no mapping.
						String shellExecute = getInternallyMappedProgram(fileToOpen.getAbsolutePath());
						if(shellExecute == null)
						{
							if (!thisLorratecApplication.isShellExecuteAvailable())
							{
								// Thrown inside the thread, so it reaches only the log through the
								// catch below.
								throw new IllegalArgumentException("Property 'ShellExecute' not available");
							}
							shellExecute = thisLorratecApplication.getShellExecuteCommand();
						}
	
						Process process = null;
						if ("LorratecInternalVideoViewer".equalsIgnoreCase(shellExecute))
						{
							if(LOGGER.isErrorEnabled())
							{
								LOGGER.error("Launching LorratecInternalVideoViewer on: " + fileToOpen.getAbsolutePath());
							}
							// Runs the video window from this background thread, with the bundle's
							// own patient.
							openInVideoImageWindow(frame, fileToOpen, ElBundle.this, ElBundle.this.getPatient());
						}
						else
						{
							String[] shellExecuteFinal;
							// A command containing "{$" is a template: every token has "{$file$}"
							// replaced by the file's canonical path, e.g. "viewer -open {$file$}"
							// gives ["viewer", "-open", "/tmp/x.pdf", ""], the empty argument
							// coming from prepareShellExecute.
							if (shellExecute.contains("{$"))
							{
								shellExecuteFinal = prepareShellExecute(shellExecute, "");
								if (shellExecuteFinal != null)
								{
									for (int i = 0; i < shellExecuteFinal.length; i++)
									{
										shellExecuteFinal[i] = StringUtilities.replace(shellExecuteFinal[i], "{$file$}", fileToOpen.getCanonicalPath());
									}
								}
							}
							else
							{
								// Append the file as last argument
								shellExecuteFinal = prepareShellExecute(shellExecute, fileToOpen.getCanonicalPath());
							}
	
							// Null means the command had no tokens at all.
							if(shellExecuteFinal != null)
							{
								StringBuffer argsSB = new StringBuffer();
								String shellCmd = shellExecuteFinal[0];
								String delimiter = "";
								// Arguments start at index 1 and are joined with ", " only for the
								// log line.
								for (int i = 1 ; i<shellExecuteFinal.length;i++)
								{
									argsSB.append(delimiter).append(shellExecuteFinal[i]);
									delimiter = ", ";
								}
	
								LOGGER.info("Launching ["+shellCmd +"] with arg(s) ["+argsSB.toString()+"]");
								// The array form passes each token as one argument; waitFor keeps
								// this thread alive until the program exits.
								process = Runtime.getRuntime().exec(shellExecuteFinal);
								process.waitFor();
							}
							else
							{
								if(LOGGER.isErrorEnabled())
								{
									LOGGER.error("Launching ["+shellExecute +"] with complementary arg ["+fileToOpen.getCanonicalPath()+"] failed");
								}
							}
						}
	
					}catch(Throwable e)
					{
						if(LOGGER.isErrorEnabled())
						{
							LOGGER.error(e.getMessage(),e);
						}
					}
				}
			}.start();
	    }
	}
	
	/**
	 * Tokens are split on spaces only, with no quote handling, so a program path containing spaces
	 * becomes several tokens.
	 */
	private String[] prepareShellExecute(String shellExecute, String filename)
	{
		String[] shellExecuteFinalAsTable = null;
		StringTokenizer st = new StringTokenizer(shellExecute , " ");
		ArrayList<String> shellExecuteFinal = new ArrayList<String>();
		while(st.hasMoreTokens())
		{
			shellExecuteFinal.add(st.nextToken());
		}

		// A blank command returns null; otherwise filename is always appended, even when it is
		// empty.
		if (shellExecuteFinal.size()>0)
		{
			shellExecuteFinal.add(filename);
			shellExecuteFinalAsTable = shellExecuteFinal.stream().toArray(String[]::new);
		}
		
		return shellExecuteFinalAsTable;
	}
	
	private String getInternallyMappedProgram(String absolutePath) {
		String extension = FileUtilities.getExtension(absolutePath);
		// A null mapping means the extension has no dedicated program.
		return ExternalProgramMapping.getInstance().getMappingForExtension(extension);
	}

	public static File getTempBundleDirectory()
	{
		File result = null;
		// On a read-only file system the directory goes under java.io.tmpdir, or under the user's
		// home if that property is missing; otherwise it goes under the localTempPath property.
		if(thisLorratecApplication.isReadOnlyFileSystem())
		{
			String tempDirName = System.getProperty("java.io.tmpdir");
			if (tempDirName != null) //Use the system temp directory
			{
				result = new File(tempDirName, "bundles");
			}
			else // By default save in the user space
			{
				result = new File(System.getProperty("user.home"), "bundles");
			}
		}
		else
		{
			result = new File(thisLorratecApplication.getProperties("localTempPath"), "bundles");
		}
		// Deletion on exit is requested on every call; the directory itself is not created here.
		FileUtilities.tryToDeleteOnExit(result);
		return result;
	}
	
	
	private static void emptyTempBundleDirectory()
	{
		if (!isUncompressedDirectoryEmptied)
		{
			// The flag is set in finally, so a failed deletion is logged and not retried.
			try
			{
				FileUtilities.deleteDir(getTempBundleDirectory().getAbsolutePath(), true, true);
			}catch(Exception e)
			{
				LOGGER.error("Error while emptying directory of temporary bundle files", e);
			}finally
			{
				isUncompressedDirectoryEmptied = true;
			}
		}
	}
	

    /**
     * @see lorratec.om.image.DemographicElement#updateDemographicsParameters(lorratec.worklist.WkObject)
     */
    public void updateDemographicsParameters(WkObject wko)
    {
        // Applies the values as if the element had not been dropped.
        this.updateDemographicsParameters(wko, false);
    }
    
    /**
     * @see lorratec.om.image.DemographicElement#updateDemographicsParameters(lorratec.worklist.WkObject, boolean)
     */
    public void updateDemographicsParameters(WkObject wko, boolean droppedInTmrhe)
    {
        // Patient name, identifiers, sex and birthplace are overwritten with the worklist values
        // as they are, while modality, series description, description and exam type below change
        // only when the new value is non-empty.
        Patient patient = getPatient();
        if (patient != null)
        {
            patient.setName(wko.getPatientName());
            patient.setPersonIdentifiers(wko.getPersonIdentifiers());
            try
            {
                // A bad birth date is logged and skipped; the other patient fields are still
                // applied.
                Calendar birthdate = util_2.getCalendarFromDicomString(wko.getPatientBirthdate(), 1);
                patient.setBirthDate(birthdate);
            }
            catch (NumberFormatException e)
            {
            	LOGGER.error(e.getMessage(), e);
            }
            patient.setSex(wko.getPatientSex());
            patient.setBirthPlace(wko.getPatientBirthPlace());
            setPatient(patient);
        }
        // The exam index is always replaced, even by a null accession number.
        setExamIndex(wko.getAccessionNumber());
        if(wko.getModality() != null && !wko.getModality().isEmpty())
        {
        	setModality(wko.getModality());
        }
        if(wko.getSeriesDescription() != null && !wko.getSeriesDescription().isEmpty())
        {
        	setSeriesDescription(wko.getSeriesDescription());
        }
        if(wko.getDicomStudyDate()!=null && !wko.getDicomStudyDate().isEmpty())
        {
        	// Keeps the current time of day: when the existing acquisition time formats as six
        	// digits (such as 143000) it is appended to the new study date; otherwise only the
        	// date is parsed.
        	String time = util_2.getDicomStringFromTimeCalendar(getAcquisitionDate(),0);
        	if (time != null && time.length()==6)
        	{
               setAcquisitionDate( util_2.getCalendarFromDicomDateTime(wko.getDicomStudyDate() + time ) );
        	}
        	else
        	{
                setAcquisitionDate( util_2.getCalendarFromDicomString(wko.getDicomStudyDate(),0) );
        	}
        }
        
        // Only extended worklist objects carry technician and manufacturer model.
        if (wko instanceof WkObjectExtended)
        {
        	WkObjectExtended worklistExtended = (WkObjectExtended)wko;
        	this.setTechnician(worklistExtended.getTechnician());
        	this.setManufacturerModelName(worklistExtended.getManufacturerModel());
        }
        
        if(wko.getDescription() != null && !wko.getDescription().isEmpty())
        {
        	this.setDescription(wko.getDescription());
        }
        if(wko.getExamType() != null && !wko.getExamType().isEmpty())
        {
        	this.setExamType(wko.getExamType());
        }
    }
    
    /**
     * @see lorratec.om.image.DemographicElement#updateDemographicsParametersLocal(lorratec.worklist.WkObject)
     */
	public void updateDemographicsParametersLocal(WkObject wko) 
	{
		// Same effect as updateDemographicsParameters with the flag false.
		this.updateDemographicsParameters(wko, false);
	}

    /**
     * @see lorratec.om.image.DemographicElement#updateDemographicsParametersLocal(lorratec.worklist.WkObject, boolean)
     */
	public void updateDemographicsParametersLocal(WkObject wko,boolean droppedInTmrhe) 
	{
		this.updateDemographicsParameters(wko,droppedInTmrhe);
	}


    public WkObject changeDemographics(Frame owner)
    {

        // Defaults: no caller bounds, acquisition date not editable, import allowed, birthplace
        // listed, not dropped.
        return changeDemographics(owner,null,false,true,true, false);
     }
    /**
     * @see lorratec.om.image.DemographicElement#changeDemographics(Frame,Rectangle,boolean,boolean,boolean,boolean)
     */
    public WkObject changeDemographics(
    		Frame frame,
    		Rectangle callerBounds,
    		boolean allowEditingAcquisitionDate,
    		boolean allowImportPatient, 
    		boolean allowEditingBirthplace,
    		boolean droppedInTmrhe)
    {
        WkObject wko = null;
        Patient patient = getPatient();

        // The default modality (property import.multimedia.defaultModality, else "OT") is stored
        // on the element before the dialog opens, so it stays even if the user cancels.
        if (getModality() == null || getModality().isEmpty())
        {
            String defaultModality = thisLorratecApplicationCommon.getProperties("import.multimedia.defaultModality", "OT");
            setModality(defaultModality);
        }

        ChangeDemographicsDialog dlg = new ChangeDemographicsDialog(frame);
        dlg.setAllowImport(allowImportPatient);

        int[] defProps = ChangeDemographicsDialog.DISPLAYED_PROPERTIES_DEFAULT;
        // Sized for the defaults plus spare slots; with defaults of length 10 holding both 6 and
        // 13, date editing off and birthplace on, 9 defaults plus 7 and 8 fill 11 of 13 slots, the
        // rest staying 0.
        int[] props = new int[defProps.length + 3];
        if (allowEditingAcquisitionDate)
        	props = new int[defProps.length + 4];
        int indexProp = 0;
        for (int prop : defProps)
		{
        	// Property 6 is kept only with date editing, and property 13 only with birthplace
        	// editing.
        	if( ( (prop != 6) || allowEditingAcquisitionDate  ) &&
        		( (prop != 13  || allowEditingBirthplace	  ) ))
        			props[indexProp++] = prop;
		}
        props[indexProp++] = 7;
        props[indexProp++] = 8;

        dlg.setDisplayedProperties(props);
        
 
        dlg.setAllowImport(allowImportPatient);
        dlg.setModality(getModality());
        // The dialog itself never allows birthplace editing; the parameter only decides whether
        // property 13 is listed.
        dlg.setAllowEditingBirthplace(false);
        
        // Only non-null current values are copied into the dialog, so empty fields keep the
        // dialog's own defaults.
        if (patient != null)
        {
            dlg.setPatient(patient);
        }

        if (getExamIndex() != null)
        {
            dlg.setStudyId(getExamIndex());
        }
        if(getDescription() != null)
        {
            dlg.setStudyDescription(getDescription());
        }
        if(getSeriesDescription() != null)
        {
            dlg.setSeriesDescription(getSeriesDescription());
        }
        if(getAcquisitionDate() != null)
        {
            dlg.setStudydate(getAcquisitionDate());
        }
        if(getExamType() != null)
        {
            dlg.setExamType(getExamType() );
        }
        if(getExamOrientation() != null)
        {
            dlg.setExamOrientation(getExamOrientation());
        }
        
        if(getManufacturerModelName() != null)
        {
            dlg.setManufacturerModel(getManufacturerModelName());
        }
        if(getTechnician() != null)
        {
            dlg.setTechnician(getTechnician());
        }
        
        dlg.setOwnerBounds(callerBounds);

        dlg.setMinimumSize(new Dimension(500, 600));
        dlg.setVisible(true);
        // The cancel state is read after setVisible returns.
        if (!dlg.isCancelResult())
        {
            wko = dlg.getWorkListObject();
            // The edited values are flagged to overwrite DICOM values, tied to this element's
            // study UID, then applied to this element before being returned.
            wko.setOverwriteDicomValues(true);
            wko.setStudyUID(getStudyInstanceUID());
            updateDemographicsParameters(wko);
        }
        else
        {
        	// Cancelling returns null and changes nothing except a defaulted modality.
        	wko = null;
        }

        return wko;
    }

	/**
     * @return the originalFileWithPath
     */
    public File getOriginalFullPathFile() {
    	return originalFullPathFile;
    }

	/**
     * @param originalFileWithPath the originalFileWithPath to set
     */
    public void setOriginalFullPathFile(File originalFileWithPath) {
    	this.originalFullPathFile = originalFileWithPath;
    }

	/**
	 * @return the modality
	 */
	public String getModality() {
		return modality;
	}

	/**
	 * @param modality the modality to set
	 */
	public void setModality(String modality) {
		// Null resets the modality to the empty string, so getModality never returns null after a
		// set.
		if (modality != null)
			this.modality = modality;
		else
			this.modality = "";//to reinitialise
	}
	  /** Exports the bundle.
     *  @param exportFormat exportFormat (BundleExportFormat or LorratecExportFormat).
     */
    public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context) throws PublisherException, IOException
    {
        Vector<String> result = new Vector<String>();
        // Extracts the uncompressed content to targetFile itself, e.g. "/out/report.pdf" gives
        // directory "/out" and name "report.pdf", and returns null rather than a list.
        if (exportFormat instanceof BundleExportFormat)
        {
            // targetFile must have a parent path, since new File(null) throws
            // NullPointerException.
            File directory = new File(targetFile.getParent());
            String name = targetFile.getName();
            getCompressor().generateTempUncompressedFile(directory, name, null);
            return null;
        }
        else if (exportFormat instanceof LorratecExportFormat)
        {
        	// LorratecExportFormat copies the stored file into an "em" subfolder of targetFile and
        	// returns that relative path. Copy failures are wrapped in PublisherException.
        	File docUrl  = new File(FileUtilities.convertPathToFileSeparator(this.getUrl()));
            // For a stored url ending in "42.tme" the returned relative path is "em" + separator +
            // "42.tme".
            String relativePath = "em" + File.separator + FileUtilities.getName(docUrl);
        	File destinationFile = new File(targetFile,relativePath);

        	// Parent directories are created first so the copy has a folder to write into.
        	FileUtilities.createParentDirectories(destinationFile);

            try
            {
            	FileUtilities.copyFile(docUrl.getAbsolutePath(),destinationFile.getAbsolutePath());
            }
            catch(Exception e)
            {
            	throw new PublisherException("dicomStudy.export",e);
            }
        	result.addElement(relativePath);
            return result;
        }
        else throw new PublisherException("ElBundle.export", "Unknown export format "+exportFormat.getClass());
    }

    public Vector getSubElements()
    {
        // A new empty vector on every call: a bundle has no sub-elements.
        return new Vector();
    }

    public void startOfExport() throws PublisherException
    {
    }

    public void endOfExport()
    {
    }
    
    /**
     * Chosen by export to write the uncompressed original; the constructor rejects any parameters.
     */
    public static class BundleExportFormat extends ExportFormat
    {
        public BundleExportFormat(List params) throws LayoutParsingException
        {
            if (!params.isEmpty())
                throw new IllegalArgumentException("params: no parameters for the Bundle Export Format");
        }
        public void setPropertyValue(String propertyName,Object propertyValue) throws PropertiesException
        {
            // No property can be set on this format; every attempt throws.
            throw new PropertiesException(propertyValue,propertyName);
        }
    }
	
	/*
	 * (non-Javadoc)
	 * @see lorratec.entity.tmpTool.IAnonymisable#isAnonymizable()
	 */
	public boolean isAnonymizable()
	{
		// Reports false, yet anonymize below still runs when called directly.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see lorratec.entity.tmpTool.IAnonymisable#anonymize(lorratec.generic.AnonymousInfo)
	 */
	public void anonymize(AnonymousInfo info) throws IAnonymisable.AnonymizationFailedException
	{
		if (info == null)
			throw new IllegalArgumentException("AnonymousInfo cannot be null");
		
		// With the anonymiseBirthdate property false (the default), the existing birth date is
		// kept, which requires a current patient.
		boolean anonymiseBirthdate = thisLorratecApplication.getBooleanProperty("anonymiseBirthdate", false);
		// Replaces the patient with a new one built from the anonymous name and primary
		// identifier.
		this.setPatient(new Patient(info.getPatientName(), info.getPrimaryIdentifier(), anonymiseBirthdate ? null : this.getPatient().getBirthDate()));
		this.setExamIndex(info.getAccessionNumber());
	}

	@Override
	public byte[] getIcon() {
		return icon;
	}

	@Override
	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

    @Override
	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public Integer getXSize() {
		return xSize;
	}

	public void setxSize(Integer xSize) {
		this.xSize = xSize;
	}

	public Integer getYSize()
	{
		return ySize;
	}

	public void setySize(Integer ySize)
	{
		this.ySize = ySize;
	}
	
	@Override
	public boolean isLocalOrCache() {
		boolean localOrCache;
		// Video bundles are judged only by their ".vid" data file; other bundles use the parent's
		// check.
		if(isVideoBundle())
		{
			localOrCache = isInCache();
		}
		else
		{
			localOrCache = super.isLocalOrCache();
		}

		return localOrCache;
	}

	/**
	 * Returns true only when the ".vid" file exists and has at least 95% of the final blob size.
	 */
	public boolean isInCache() {
		String videoFileName = getPureDataFilename();
		
		boolean inCache;

		if(videoFileName != null)
		{
			File cachedVideoFile = new File(videoFileName);
			if(cachedVideoFile.exists())
			{
				// With a final blob size of 1,000,000 bytes at least 950,000 bytes are needed; a
				// shorter file is logged as corrupted and reported as not cached, but this method
				// does not delete it.
				if(cachedVideoFile.length() < getFinalBlobSize() * 0.95)
				{
					inCache = false;
					LOGGER.error("File is corrupted and will be discarded: " + cachedVideoFile.getAbsolutePath() + ". Expected min length= " + (int)(getFinalBlobSize() * 0.95) + " - size on disk="+cachedVideoFile.length());
				}
				else
				{
					inCache = true;
				}
			}
			else
			{
				inCache = false;
			}
		}
		else
		{
			inCache = false;
		}
		return inCache;
	}

	/**
	 * Null for non-video bundles; for a video bundle without a url, the url is first set from the
	 * default url's canonical path as a side effect.
	 */
	public String getPureDataFilename()
	{
		String filename = null;
		if(isVideoBundle())
		{
			if(this.getUrl()==null)
			{
				File f = new File(this.getDefaultUrl());
	            try
	            {
	                this.setUrl(f.getCanonicalPath());
	            }
	            catch (IOException ex)
	            {
	            	LOGGER.error("Impossible to get the canonical path for [" + thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em" + File.separator + this.getId() + ".tme] : " + ex.toString());
	            }
			}
			if(this.getUrl()!=null)
			{
				filename = getPureDataFilename(this.getUrl());
			}
		}
		return filename;
	}

	public static String getPureDataFilename(String url) {
		// Appends ".vid" to the url: "/h/em/42.tme" gives "/h/em/42.tme.vid".
		return url+".vid";
	}

	public boolean isVideoBundle() {
		// Video status depends on the element's photometric interpretation, as judged by
		// DicomUtilities.
		return DicomUtilities.isVideoPhotometricInterpretation(this);
	}	
	
	@Override
	public void setUrl(String headerPath, int streamingMethod)
	{
		if(isVideoBundle())
		{
			// Video bundles get headerPath/em/<id>.tme only for streaming method 0 with a header
			// path; otherwise their url is left unchanged.
			if(headerPath != null && streamingMethod == 0)
			{
				String url = headerPath + File.separator +"em" + File.separator + getId() + ".tme";
				setUrl(url);
			}
		}
		else
		{
			super.setUrl(headerPath, streamingMethod);
		}
	}

  /**
   * Always return 1: each bundle is a unique slice.
   * 
   * @see lorratec.db.ElMM#getNbSlices()
   */
  @Override
  public short getNbSlices()
  {
    return BUNDLE_DEFAULT_NB_SLICES;
  }
}
