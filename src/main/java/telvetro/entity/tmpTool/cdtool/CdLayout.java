/*
 * Holds a parsed CD layout: generated elements, text files, archives, DICOM archives, label and
 * info files, named properties and a list file of fixed files. Instances come from CdLayoutFactory
 * through getLayout and are filled through the add and set methods. The nested classes each
 * describe one generated item, with destination paths converted to the local file separator when
 * they are built. makeMediaSizeEstimationObject reads the collected elements to flag which export
 * formats are used and the largest JPEG size. It also sums the fixed files named in the list file,
 * rounding each file up to whole 2048-byte sectors, and records the medium's maximum size.
 */
package telvetro.entity.tmpTool.cdtool;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.entity.tmpTool.CdLayoutSizeEstimation;
import lorratec.entity.tmpTool.Criteria;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.LayoutFactory;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.entity.tmpTool.LayoutSizeEstimation;
import lorratec.entity.tmpTool.LimitedSizeMediumLayout;
import lorratec.om.image.DicomDirExportFormat;
import lorratec.om.image.DicomFileExportFormat;
import lorratec.om.image.JpegExportFormat;
import lorratec.om.image.LorratecExportFormat;
import lorratec.util.FileUtilities;
import lorratec.util.LayoutParsingException;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;

public class CdLayout extends LayoutLight implements LimitedSizeMediumLayout {

    private static final long serialVersionUID = 3159933813477438250L;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private List <String> filesToCleanUp;
	private String fixedFilesFile;
	private File labelFile;
	private GeneratedFile labelDataFile;
	private GeneratedFile cdInfoFile;
	private GeneratedFile printSummaryFile;
    private Vector generatedElementsList;
    private Vector generatedTextFilesList;
    private Vector generatedArchivesList;
    private List<GeneratedDicomArchives> generatedDicomArchivesList;
    private Vector properties;

    CdLayout(String mediumIdentifier, String formatIdentifier, File layoutFile) {
        super(mediumIdentifier, formatIdentifier, layoutFile);

        generatedElementsList = new Vector();
        generatedTextFilesList = new Vector();
        generatedArchivesList = new Vector();
        generatedDicomArchivesList = new ArrayList<>();
        properties = new Vector();
    }

    public static CdLayout getLayout(CdSession session, String layoutIdentifier) throws LayoutParsingException {
        LayoutFactory layoutFactory = CdLayoutFactory.getLayoutFactory();
        // The cast assumes the shared factory builds CdLayout objects for this identifier; any
        // other layout type throws ClassCastException.
        CdLayout layout = (CdLayout) layoutFactory.getLayout(layoutIdentifier);
        return layout;
    }

    public void setFilesToCleanUp(List<String> files) {
       filesToCleanUp = files;
    }

    public List<String> getFilesToCleanUp() {
        // Gives a read-only view of the stored list, or null when none was set, rather than an
        // empty list.
        if (filesToCleanUp != null) {
            return Collections.unmodifiableList(filesToCleanUp);
        } else {
            return null;
        }
    }
    
    public void setFixedFiles (String filename)
    {
    	// Writes the same field as setFixedFilesFile; either one sets the list file read by the
    	// size estimation.
    	fixedFilesFile = filename;
    }
    
    public void setLabelDataFile (GeneratedFile file)
    {
    	labelDataFile = file;
    }

    public GeneratedFile getLabelDataFile ()
    {
    	return labelDataFile;
    }

    public void setCdInfoFile (GeneratedFile file)
    {
    	cdInfoFile = file;
    }

    public File getLabelFile() {
        return labelFile;
    }

    public void setLabelFile(File labelFile) {
        this.labelFile = labelFile;
    }

    public GeneratedFile getCdInfoFile ()
    {
    	return cdInfoFile;
    }

    public void setPrintSummaryFile (GeneratedFile file)
    {
    	printSummaryFile = file;
    }

    public GeneratedFile getPrintSummaryFile ()
    {
    	return printSummaryFile;
    }

    public void addGeneratedElements(GeneratedElements elts)
    {
        generatedElementsList.addElement(elts);
    }

    public Vector getAllGeneratedElements()
    {
        // Returns the live Vector, so changes made by callers alter the layout itself; the other
        // getAll methods behave the same way.
        return this.generatedElementsList;
    }

    public Vector getAllGeneratedTextFiles()
    {
        return generatedTextFilesList;
    }

    public void addGeneratedTextFiles(GeneratedTextFiles elts)
    {
        generatedTextFilesList.addElement(elts);
    }

    public Vector getAllGeneratedArchives()
    {
        return generatedArchivesList;
    }

    public void addGeneratedArchives(GeneratedArchives elts)
    {
        generatedArchivesList.addElement(elts);
    }

    public List<GeneratedDicomArchives> getAllGeneratedDicomArchives() {
        return generatedDicomArchivesList;
    }

    public void addGeneratedDicomArchives(GeneratedDicomArchives generatedDicomArchives) {
        generatedDicomArchivesList.add(generatedDicomArchives);
    }

    public void addProperty(String name, Object value)
    {
        // Properties keep insertion order; adding a name twice stores two entries rather than
        // replacing the first.
        properties.addElement(new Property(name, value));
    }

    public Enumeration getProperties()
    {
        return properties.elements();
    }

    ///////
    // INNER CLASSES
    //////////////

    static class GeneratedElements
    {
        /**
         * Starts as an empty Criteria until setCriteria replaces it, and likewise in the other
         * holder classes.
         */
        private Criteria criteria;
        private String scope = "";
        private Vector elements;

        public GeneratedElements(String scope)
        {
            criteria = new Criteria();
            elements = new Vector();
            this.scope = scope;
        }

        public String getScope()
        {
            return scope;
        }

        public void setCriteria(Criteria criteria)
        {
            this.criteria = criteria;
        }

        public Criteria getCriteria()
        {
            return criteria;
        }

        public void addElement(GeneratedElement element)
        {
            elements.addElement(element);
        }

        public Vector getElements()
        {
            return elements;
        }
    }

    static class GeneratedElement
    {
        private String destinationFile;
        private ExportFormat exportFormat;
        private Criteria criteria;
        private boolean inArchive;
        /**
         * The initializer is always overwritten by the constructor argument.
         */
        private boolean addToCd = true;
        private String archivePwd;

        public GeneratedElement(String destination, ExportFormat format, boolean addToCd)
        {
            criteria = new Criteria();

            // The destination is converted once here, so getDestinationFile already returns a path
            // with the local separator.
            this.destinationFile = FileUtilities.convertPathToFileSeparator(destination);
            exportFormat = format;
            this.addToCd = addToCd;
        }

        public void setCriteria(Criteria criteria)
        {
            this.criteria = criteria;
        }

        public Criteria getCriteria()
        {
            return criteria;
        }

        public ExportFormat getExportFormat()
        {
            return exportFormat;
        }

        public String getDestinationFile()
        {
            return destinationFile;
        }

        public boolean isInArchive()
        {
            return inArchive;
        }

        public void setInArchive(boolean inArchive)
        {
            this.inArchive = inArchive;
        }

        public String getArchivePwd()
        {
            return archivePwd;
        }

        public void setArchivePwd(String archivePwd)
        {
            this.archivePwd = archivePwd;
        }

        public boolean mustBeAddedToCd() {
            return addToCd;
        }

        public void setAddToCd(boolean addToCd) {
            this.addToCd = addToCd;
        }
    }

    static class GeneratedFile
    {
        private String template;
        private String target;
        private boolean addToCD;

        public GeneratedFile(boolean addToCD, String templatePathname, String target)
        {
            this.addToCD = addToCD;
            // A null template stays null and getSource returns null; the target is always
            // converted.
            if (templatePathname != null) this.template = FileUtilities.convertPathToFileSeparator(templatePathname);
            this.target = FileUtilities.convertPathToFileSeparator(target);
        }
        public String getSource()
        {
            return template;
        }
        public String getDestinationFile()
        {
            return target;
        }
        public boolean getAddToCd()
        {
        	return addToCD;
        }
    }
    
    static class GeneratedTextFiles
    {
        private String scope = "";
        private Criteria criteria;
        private Vector files;

        public GeneratedTextFiles(String scope)
        {
            criteria = new Criteria();
            files = new Vector();
            this.scope = scope;
        }

        public void setCriteria(Criteria criteria)
        {
            this.criteria = criteria;
        }

        public String getScope()
        {
            return scope;
        }

        public Criteria getCriteria()
        {
            return criteria;
        }

        public void addFile(GeneratedFile file)
        {
            files.addElement(file);
        }

        public Vector getFiles()
        {
            return files;
        }
    }

    static class GeneratedArchive
    {
        private static final String FORMAT_ZIP = "ZIP";

        private String template;
        private String target;
        private boolean addToCD;
        /**
         * Defaults to ZIP, the only entry in SUPPORTED_FORMAT; setFormat ignores null, so the
         * format is never null.
         */
        private String format= FORMAT_ZIP;
        private String pwd;

        private boolean deleteSource;

        private boolean dicomJpeg;
        private int dicomJpegQuality;

        public static final String[] SUPPORTED_FORMAT={FORMAT_ZIP};

        public GeneratedArchive(boolean addToCD,String template, String target)
        {
            this.addToCD = addToCD;
            if (template != null) this.template = FileUtilities.convertPathToFileSeparator(template);
            this.target = FileUtilities.convertPathToFileSeparator(target);
        }
        public String getSource()
        {
            return template;
        }
        public String getDestinationFile()
        {
            return target;
        }
        public boolean getAddToCd()
        {
            return addToCD;
        }
        public String getFormat()
        {
            return format;
        }
        public void setFormat(String format)
        {
            if (format!=null)
            {
                this.format = format;
            }
        }
        public String getPwd()
        {
            return pwd;
        }
        public void setPwd(String pwd)
        {
            this.pwd = pwd;
        }

        public static boolean isSupportedFormat(String format)
        {
            // Upper-cases before matching, so "zip" becomes "ZIP" and is accepted; the argument
            // must not be null, since toUpperCase is called on it.
            return Arrays.asList(SUPPORTED_FORMAT).contains(format.toUpperCase());
        }

        public boolean isDeleteSource() {
            return deleteSource;
        }

        public void setDeleteSource(boolean deleteSource) {
            this.deleteSource = deleteSource;
        }

        public boolean isDicomJpeg() {
            return dicomJpeg;
        }

        public void setDicomJpeg(boolean dicomJpeg) {
            this.dicomJpeg = dicomJpeg;
        }

        public int getDicomJpegQuality() {
            return dicomJpegQuality;
        }

        public void setDicomJpegQuality(int dicomJpegQuality) {
            this.dicomJpegQuality = dicomJpegQuality;
        }
    }
    
    static class GeneratedArchives
    {
        private String scope = "";
        private Criteria criteria;
        private Vector files;

        public GeneratedArchives(String scope)
        {
            criteria = new Criteria();
            files = new Vector();
            this.scope = scope;
        }

        public void setCriteria(Criteria criteria)
        {
            this.criteria = criteria;
        }

        public String getScope()
        {
            return scope;
        }

        public Criteria getCriteria()
        {
            return criteria;
        }

        public void addFile(GeneratedArchive file)
        {
            files.addElement(file);
        }

        public Vector getFiles()
        {
            return files;
        }
    }

    static class GeneratedDicomArchive extends GeneratedArchive
    {
        private boolean dicomSend;

        public GeneratedDicomArchive(boolean addToCD, boolean dicomSend, String template)
        {
            // No target is given, so the destination comes only from whatever later sets it.
            super(addToCD, template, null);
            this.dicomSend = dicomSend;
        }

        public boolean isDicomSend()
        {
            return dicomSend;
        }

        public void setDicomSend(boolean dicomSend)
        {
            this.dicomSend = dicomSend;
        }

        // DICOM archives are never put on the CD
        @Override
        public boolean getAddToCd()
        {
            // The addToCD value passed to the constructor is stored but never returned.
            return false;
        }
    }

    static class GeneratedDicomArchives extends GeneratedArchives
    {
        /**
         * Kept apart from the inherited files list, so addFile and addGeneratedDicomArchive fill
         * two different collections.
         */
        private List<GeneratedDicomArchive> generatedDicomArchives = new ArrayList<>();

        public GeneratedDicomArchives(String scope)
        {
            super(scope);
        }

        public void addGeneratedDicomArchive(GeneratedDicomArchive generatedDicomArchive)
        {
            generatedDicomArchives.add(generatedDicomArchive);
        }

        public List<GeneratedDicomArchive> getGeneratedDicomArchives()
        {
            return generatedDicomArchives;
        }
    }

    public class Property extends couple
    {
        public Property(Object obj1, Object obj2)
        {
            super(obj1, obj2);
        }

        public String getName()
        {
            // The cast holds because addProperty always passes the name as a String.
            return (String)getFirst();
        }

        public Object getValue()
        {
            return getSecond();
        }
    }

    public String getFixedFilesFile() {
        return fixedFilesFile;
    }

    public void setFixedFilesFile(String fixedFilesFile) {
        this.fixedFilesFile = fixedFilesFile;
    }

    public LayoutSizeEstimation makeMediaSizeEstimationObject() {
        CdLayoutSizeEstimation cdlse = new CdLayoutSizeEstimation();
        // A list file that cannot be read or parsed yields -1, which is stored as the fixed size.
        cdlse.setFixedFileSize(getFixedFilesSize(fixedFilesFile));

        for (int e = 0; e < generatedElementsList.size(); e++)
        {
            GeneratedElements elts = (GeneratedElements)generatedElementsList.elementAt(e);
            GeneratedElement el;
            ExportFormat format;
            //checks the formats wanted on the CD
            for (int i = 0; i < elts.getElements().size(); i++)
            {
                el = (GeneratedElement)elts.getElements().elementAt(i);
                format = el.getExportFormat();

                // Only DICOM, JPEG and Lorratec formats set a flag; other export formats leave the
                // estimation unchanged.
                if ((format instanceof DicomDirExportFormat)
                        || (format instanceof DicomFileExportFormat)) {
                    cdlse.setExportInDICOM(true);
                } else if (format instanceof JpegExportFormat) {
                    cdlse.setExportInJPEG(true);
                    JpegExportFormat jpegF = (JpegExportFormat)format;
                    // An element with none of the three sizes set forces the estimated maximum to
                    // -1.
                    if (jpegF.getMaxSize() == -1 && jpegF.getMinSize() == -1 && jpegF.getSize() == -1) {
                        //Not set
                        cdlse.setMaxJPEGSize(-1);
                    } else {
                        int size = 0;
                        // Takes the largest of the set values. Example: max 800, min unset and
                        // size 1024 give 1024.
                        if (jpegF.getMaxSize() != -1) size = Math.max(size, jpegF.getMaxSize());
                        if (jpegF.getMinSize() != -1) size = Math.max(size, jpegF.getMinSize());
                        if (jpegF.getSize() != -1) size = Math.max(size, jpegF.getSize());
                        //Checks if we need to update the maxSize of jpeg to print on media
                        if (cdlse.getMaxJPEGSize() != -1 && cdlse.getMaxJPEGSize() < size) {
                            cdlse.setMaxJPEGSize(size);
                        }
                    }
                } else if (format instanceof LorratecExportFormat) {
                    cdlse.setExportInLorratec(true);
                }
            }
        }
        try {
            // When getMediumMaxSize rejects the layout, the error is reported and the estimation
            // is still returned without a maximum medium size.
            cdlse.setMaxMediumSize(getMediumMaxSize());
        } catch (IllegalArgumentException iae) {
            String error = "Layout ["+getName()+"]: "+iae.toString();
            // With the watchdog enabled, the error is logged and the publication task is flagged
            // as failed; otherwise it goes to the emergency display.
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "publication_process", "layout-problem-"+getName(), error);
            } else {
                System_Out_Display.addEmergency(error);
            }
        }


        return cdlse;
    }

    /**
     * Computes how much space is taken by the fixedFiles.
     * @param listFilename the filename of the file containing the file list
     * @return -1 if an error occurs. Otherwise, returns the total size of all
     * files listed in the given file.
     */
    private long getFixedFilesSize(String listFilename)
    {
        // The list file name is resolved relative to the layout, just as each source path is.
        File listFile = buildLayoutAbsolutePath(listFilename);
        long fixedFileSize = 0;
        FileReader fileReader = null;
        BufferedReader reader = null;

        try
        {
            fileReader = new FileReader(listFile);
            reader = new BufferedReader(fileReader);
            String line;
            StringTokenizer st;
            int nbTokens;
            String sourcePathname;
            File sourceFile;

            while ((line = reader.readLine()) != null)
            {
                //skips empty lines and lines starting with a question mark
                if (line.trim().isEmpty() || line.trim().startsWith("?"))
                {
                    continue;
                }

                //Counts the number of tokens and compares with the authorized numbers
                st = new StringTokenizer(line, "*");
                // Lines split on '*' must give two or three tokens; only the first, the source
                // path, counts toward the size. Example: "img/logo.png*logo.png" gives two tokens,
                // and img/logo.png is measured.
                nbTokens = st.countTokens();
                if (nbTokens == 2 || nbTokens == 3)
                {
                    //Gets the source filename
                    sourcePathname = st.nextToken().trim();

                    //Converts sourceFile path to make it compatible between both OS
                    sourceFile = buildLayoutAbsolutePath(FileUtilities.convertPathToFileSeparator(sourcePathname));

                    fixedFileSize += computeFileSize(sourceFile.getAbsolutePath());
                } else
                {
                    //Not valid number of tokens in the line
                    LOGGER.error("In " + listFile + " : invalid line" + " \"" + line + "\"");
                    // One malformed line drops the partial total and makes the whole result -1.
                    return -1;
                }
            }
            // A list file with only blank or '?' lines yields 0.
            return fixedFileSize;
        } catch (IOException e)
        {
            LOGGER.error("Problem while reading the file : " + listFile.getAbsolutePath(), e);
            return -1;
        } finally
        {
            try
            {
                if (fileReader != null)
                {
                    fileReader.close();
                }
                if (reader != null)
                {
                    reader.close();
                }
            } catch (Exception e)
            {
                LOGGER.error("Problem while closing file : " + listFile.getAbsolutePath(), e);
            }
        }
    } //End of getFixedFilesSize

    private long computeFileSize(String source)
    {
        File f = new File(source);
        // Directories are summed recursively through computeDirectorySize, which calls back into
        // this method for each entry.
        if (f.isDirectory())
        {
            return computeDirectorySize(f);
        } else
        {
        	long length = f.length();
            // Adds padding due to sector splitting of CDs
            // (this can count for large fixed files in input)
            return (long) (Math.ceil(length / 2048.) * 2048.);
        }
    }

    private long computeDirectorySize(File f)
    {
        String[] subs = f.list();
        long sumSizes = 0;
        String subSource;

        for (String sub : subs)
        {
            // Each entry is padded separately, so a directory holding two 100-byte files counts
            // 4096 bytes.
            subSource = f.getPath() + File.separator + sub;
            sumSizes += computeFileSize(subSource);
        }
        return sumSizes;
    }
}
