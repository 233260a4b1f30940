/*
 * Turns a CD layout XML document into a CdLayout. createFromDOMDocument gets the layout from the
 * superclass, checks the DOCTYPE, then calls helpers in a fixed order: Properties and
 * FilesToCleanUp, the Generation block (generated elements, text files, archives, DICOM archives)
 * and the top-level fixed-files, label, label-data, CD-info and print-summary entries. Each helper
 * reads through the inherited xmlUtility and writes into the inherited layout field, so they
 * depend on the superclass step having prepared both. The parsing methods are synchronized on the
 * single shared factory instance, so parses through it do not interleave.
 */
package telvetro.entity.tmpTool.cdtool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.LayoutFactory;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;
import lorratec.util.LayoutParsingException;
import lorratec.util.XmlUtilities.XMLParsingException;

/**
 * Layout factory for CD media; the constants below are the element and attribute names it looks
 * up, matched exactly as written except for the DOCTYPE check.
 */
public final class CdLayoutFactory extends LayoutFactory {
    // XML Tags
    private static final String TAG_CD_LAYOUT = "CDLayout";
    private static final String TAG_GENERATED_ELEMENTS = "GeneratedElements";
    private static final String TAG_GENERATED_ELEMENT = "GeneratedElement";
    private static final String TAG_ARCHIVE_NAME = "ArchiveName";
    private static final String TAG_DESTINATION_PATH_NAME = "DestinationPathname";
    private static final String TAG_ARCHIVE_PASSWORD = "ArchivePassword";
    private static final String TAG_GENERATED_TEXT_FILES = "GeneratedTextFiles";
    private static final String TAG_GENERATED_TEXT_FILE = "GeneratedTextFile";
    private static final String TAG_SOURCE_PATHNAME = "SourcePathname";
    private static final String TAG_PROPERTIES = "Properties";
    private static final String TAG_PROPERTY = "Property";
    private static final String TAG_FILES_TO_CLEANUP = "FilesToCleanUp";
    private static final String TAG_GENERATION = "Generation";
    private static final String TAG_PRINT_SUMMARY = "PrintSummary";
    private static final String TAG_CD_INFO= "CDInfo";
    private static final String TAG_LABEL_FILE = "LabelFile";
    private static final String TAG_LABEL_DATA_FILE = "LabelDataFile";
    private static final String TAG_FILES = "Files";
    private static final String TAG_FILE = "File";
    private static final String TAG_GENERATED_ARCHIVES = "GeneratedArchives";
    private static final String TAG_GENERATED_ARCHIVE = "GeneratedArchive";
    private static final String TAG_GENERATED_DICOM_ARCHIVES = "GeneratedDicomArchives";
    private static final String TAG_GENERATED_DICOM_ARCHIVE = "GeneratedDicomArchive";
    // XML attributes
    private static final String ATTRIBUTE_SCOPE = "Scope";
    private static final String ATTRIBUTE_NAME = "Name";
    private static final String ATTRIBUTE_VALUE = "Value";
    private static final String ATTRIBUTE_ADD_TO_CD = "AddToCd";
    private static final String ATTRIBUTE_DICOM_SEND = "DicomSend";
    private static final String ATTRIBUTE_ARCHIVE_PWD = "ArchivePassword";
    private static final String ATTRIBUTE_ARCHIVE_FORMAT = "ArchiveFormat";
    private static final String ATTRIBUTE_DELETE_SOURCE = "DeleteSource";
    private static final String ATTRIBUTE_DICOM_JPEG = "DicomJpeg";
    private static final String ATTRIBUTE_DICOM_JPEG_QUALITY = "DicomJpegQuality";
    /**
     * Read once when the class loads, from the application property dicom.jpeg.quality.default,
     * falling back to 80; getDicomJpegQuality still clamps it into 0..100.
     */
    private static final int DEFAULT_DICOM_JPEG_QUALITY = thisLorratecApplication.getIntProperty("dicom.jpeg.quality.default", 80);

    /**
     * Created on the first getLayoutFactory call and reused afterwards; the constructor is private
     * so this is the only instance.
     */
    private static CdLayoutFactory factorySingleton = null;

    private CdLayoutFactory() {
    }

    public static LayoutFactory getLayoutFactory() {
        if (factorySingleton == null) {
            factorySingleton = new CdLayoutFactory();
        }
        return factorySingleton;
    }

    /**
     * Always returns a CdLayout, which is what lets the helpers below cast the inherited layout to
     * CdLayout.
     */
    protected LayoutLight makeLayoutInstance(final String name, final String mediaType, final File layoutFile) {
        return new CdLayout(name, mediaType, layoutFile);
    }

    /**
     * Any XMLParsingException thrown while reading the document is rethrown as a
     * LayoutParsingException carrying the failing file's path.
     */
    protected synchronized LayoutLight createFromDOMDocument() throws LayoutParsingException {
        CdLayout layout = (CdLayout) super.createFromDOMDocument();
        try {
            // Verify document type
            String docType = xmlUtility.getDocument().getDoctype().getName();

            // The DOCTYPE name is compared ignoring case, so "cdlayout" or "CDLAYOUT" are accepted
            // as well as "CDLayout"; anything else stops the parse before any helper runs.
            if (docType.toLowerCase().compareTo(TAG_CD_LAYOUT.toLowerCase())  != 0) {
                throw new LayoutParsingException(getPathname(), "Invalid document type : " + docType);
            }  else {
                Element docElement = xmlUtility.getDocumentElement();
                // Properties and FilesToCleanUp are handed to their helpers even when getElement
                // yields null; both helpers return early on null.
                Element properties = xmlUtility.getElement(docElement, TAG_PROPERTIES, true);
                createProperties(properties);
                Element filesToCleanUp = xmlUtility.getElement(docElement, TAG_FILES_TO_CLEANUP, true);
                createFilesToCleanup(filesToCleanUp);
                // The Generation element is passed to all four generation helpers, and
                // createFixedFilesFile reads Files from the root, so these calls fill the layout
                // in this order.
                Element generation = xmlUtility.getElement(docElement, TAG_GENERATION, false);
                createFixedFilesFile(docElement);
                createGeneratedElements(generation);
                createGeneratedTextFiles(generation);
                createGeneratedArchives(generation);
                createGeneratedDicomArchives(generation);
                createLabelFile(docElement);
                createLabelDataFile(docElement);
                createCDInfoFile(docElement);
                createPrintSummaryFile(docElement);
            }
            final LayoutLight result = layout;
            layout = null;
            return result;
        } catch (XMLParsingException e) {
            throw new LayoutParsingException(e, e.getFile().getPath(), e.getMessage());
        }
    }

    /**
     * Builds one GeneratedElements group per GeneratedElements tag, giving each its Scope
     * attribute and criteria, then adds one GeneratedElement per child entry before storing the
     * group on the layout.
     */
    private synchronized void createGeneratedElements(Element parentElement) throws LayoutParsingException, XMLParsingException {
        // getElementsByTagName matches descendants at any depth, unlike the child lookup used by
        // the other generation helpers.
        NodeList elements = parentElement.getElementsByTagName(TAG_GENERATED_ELEMENTS);

        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String scope = element.getAttribute(ATTRIBUTE_SCOPE);
            CdLayout.GeneratedElements elts = new CdLayout.GeneratedElements(scope);

            elts.setCriteria(createCriteria(element));
            NodeList generatedElts = element.getElementsByTagName(TAG_GENERATED_ELEMENT);

            for (int j = 0; j < generatedElts.getLength(); j++) {
                Element generatedElt = (Element) generatedElts.item(j);
                String pathName = FileUtilities.convertPathToFileSeparator(xmlUtility.getElementCData(generatedElt,
                        TAG_DESTINATION_PATH_NAME, true));
                String archiveName = FileUtilities.convertPathToFileSeparator(xmlUtility.getElementCData(generatedElt,
                        TAG_ARCHIVE_NAME, true));
                String archivePassword = xmlUtility.getElementCData(generatedElt, TAG_ARCHIVE_PASSWORD, true);
                String addToCdAttribute = generatedElt.getAttribute(ATTRIBUTE_ADD_TO_CD);
                // A missing or blank AddToCd means true; otherwise Boolean.parseBoolean applies,
                // so "TRUE" gives true and "no" gives false.
                boolean addToCD = StringUtils.isBlank(addToCdAttribute) || Boolean.parseBoolean(addToCdAttribute);

                // An entry with neither a destination path nor an archive name aborts the whole
                // parse.
                if ((pathName == null) && (archiveName == null)) {
                    throw new LayoutParsingException(
                            "One of the tag " + TAG_DESTINATION_PATH_NAME + " or " + TAG_ARCHIVE_NAME + " must be present");
                }
                ExportFormat format = getExportFormat(generatedElt);
                // Without a destination path the element is exported under its archive name, marked
                // as in an archive; the archive password is kept with it.
                CdLayout.GeneratedElement gel = new CdLayout.GeneratedElement(pathName != null ? pathName : archiveName, format, addToCD);

                gel.setInArchive(pathName == null);
                gel.setArchivePwd(archivePassword);
                elts.addElement(gel);
            }
            ((CdLayout) layout).addGeneratedElements(elts);
        }
    }

    /**
     * Same group-then-entries pattern as createGeneratedElements, but entries are found through
     * xmlUtility's child lookup and each becomes a GeneratedFile of template source and
     * destination.
     */
    private synchronized void createGeneratedTextFiles(Element parentElement) throws XMLParsingException {
        Vector elements = xmlUtility.GetChildNodesByTagName(parentElement, TAG_GENERATED_TEXT_FILES);

        for (int i = 0; i < elements.size(); i++) {
            Element element = (Element) elements.elementAt(i);
            String scope = element.getAttribute(ATTRIBUTE_SCOPE);
            CdLayout.GeneratedTextFiles files = new CdLayout.GeneratedTextFiles(scope);

            files.setCriteria(createCriteria(element));

            Vector fileElts = xmlUtility.GetChildNodesByTagName(element, TAG_GENERATED_TEXT_FILE);

            for (int j = 0; j < fileElts.size(); j++) {
                Element fileElt = (Element) fileElts.elementAt(j);
                String addToCDString = fileElt.getAttribute(ATTRIBUTE_ADD_TO_CD);
                // DOM getAttribute returns an empty string for a missing attribute, so here a
                // missing AddToCd gives false; only a case-insensitive "true" sets it.
                boolean addToCD = (addToCDString == null) || "true".equals(addToCDString.toLowerCase());
                String template = xmlUtility.getElementCData(fileElt, TAG_SOURCE_PATHNAME, false);
                String destination = xmlUtility.getElementCData(fileElt, TAG_DESTINATION_PATH_NAME, false);
                CdLayout.GeneratedFile file = new CdLayout.GeneratedFile(addToCD, template, destination);

                files.addFile(file);
            }
            ((CdLayout) layout).addGeneratedTextFiles(files);
        }
    }

    /**
     * Builds GeneratedArchives groups; each GeneratedArchive gets its source, destination,
     * password, format, delete-source flag and JPEG settings before being added.
     */
    private synchronized void createGeneratedArchives(Element parentElement) throws LayoutParsingException, XMLParsingException {
        Vector elements = xmlUtility.GetChildNodesByTagName(parentElement, TAG_GENERATED_ARCHIVES);

        for (int i = 0; i < elements.size(); i++) {
            Element element = (Element) elements.elementAt(i);
            String scope = element.getAttribute(ATTRIBUTE_SCOPE);
            CdLayout.GeneratedArchives archiveFiles = new CdLayout.GeneratedArchives(scope);

            archiveFiles.setCriteria(createCriteria(element));
            Vector fileElts = xmlUtility.GetChildNodesByTagName(element, TAG_GENERATED_ARCHIVE);
            for (int j = 0; j < fileElts.size(); j++) {
                Element fileElt = (Element) fileElts.elementAt(j);
                String addToCDString = fileElt.getAttribute(ATTRIBUTE_ADD_TO_CD);
                boolean addToCD = (addToCDString == null) || "true".equals(addToCDString.toLowerCase());
                String template = xmlUtility.getElementCData(fileElt, TAG_SOURCE_PATHNAME, false);
                String destination = xmlUtility.getElementCData(fileElt, TAG_DESTINATION_PATH_NAME, false);
                CdLayout.GeneratedArchive file = new CdLayout.GeneratedArchive(addToCD, template, destination);
                String archivePwd = fileElt.getAttribute(ATTRIBUTE_ARCHIVE_PWD);
                String archiveFormat = fileElt.getAttribute(ATTRIBUTE_ARCHIVE_FORMAT);

                // Both flags are true only for a case-insensitive "true"; a missing attribute
                // reads as an empty string and gives false.
                boolean deleteSource = fileElt.getAttribute(ATTRIBUTE_DELETE_SOURCE) != null
                        && "true".equalsIgnoreCase(fileElt.getAttribute(ATTRIBUTE_DELETE_SOURCE));
                boolean dicomJpeg = fileElt.getAttribute(ATTRIBUTE_DICOM_JPEG) != null
                        && "true".equalsIgnoreCase(fileElt.getAttribute(ATTRIBUTE_DICOM_JPEG));
                int dicomJpegQuality = getDicomJpegQuality(fileElt);

                file.setPwd(archivePwd);
                file.setDeleteSource(deleteSource);
                file.setDicomJpeg(dicomJpeg);
                file.setDicomJpegQuality(dicomJpegQuality);
                // The format is validated before it is stored; one unsupported value fails the
                // whole layout, not just this entry.
                if (archiveFormat != null && !CdLayout.GeneratedArchive.isSupportedFormat(archiveFormat)) {
                    throw new LayoutParsingException("Archive format " + archiveFormat + " is not supoprted");
                }
                file.setFormat(archiveFormat);
                archiveFiles.addFile(file);
            }
            ((CdLayout) layout).addGeneratedArchives(archiveFiles);
        }
    }

    /**
     * Parses DicomJpegQuality and clamps it to 0..100. Examples: "75" gives 75; a missing value or
     * "abc" gives the default; "-1" also gives the default; "150" gives 100; "-5" gives 0.
     */
    private int getDicomJpegQuality(Element fileElt) {
        int dicomJpegQuality = NumberUtils.toInt(fileElt.getAttribute(ATTRIBUTE_DICOM_JPEG_QUALITY), DEFAULT_DICOM_JPEG_QUALITY);
        // NumberUtils.toInt returns the default only when parsing fails, so an explicit -1 is
        // mapped to the default here as well.
        if (dicomJpegQuality == -1) {
            dicomJpegQuality = DEFAULT_DICOM_JPEG_QUALITY;
        }
        // Clamping also applies to the default, so a configured default of 120 yields 100.
        dicomJpegQuality = NumberUtils.min(dicomJpegQuality, 100);
        dicomJpegQuality = NumberUtils.max(dicomJpegQuality, 0);
        return dicomJpegQuality;
    }

    /**
     * Builds GeneratedDicomArchives groups from the Generation element; each child becomes a
     * GeneratedDicomArchive with a template source, the AddToCd and DicomSend flags, password,
     * format and JPEG settings.
     */
    private synchronized void createGeneratedDicomArchives(Element parentElement) throws LayoutParsingException, XMLParsingException {

        // The child nodes are cast to Element so they can be iterated as a typed list.
        List<Element> elements = xmlUtility.GetChildNodesByTagName(parentElement, TAG_GENERATED_DICOM_ARCHIVES).stream()
                .map(e -> (Element) e).collect(Collectors.toList());

        for (Element element : elements) {
            String scope = element.getAttribute(ATTRIBUTE_SCOPE);
            CdLayout.GeneratedDicomArchives dicomArchives = new CdLayout.GeneratedDicomArchives(scope);

            dicomArchives.setCriteria(createCriteria(element));

            List<Element> generatedElements = xmlUtility.GetChildNodesByTagName(element, TAG_GENERATED_DICOM_ARCHIVE).stream()
                    .map(e -> (Element) e).collect(Collectors.toList());


            for (Element generatedElement : generatedElements) {

                // Boolean.parseBoolean gives false for a missing or empty attribute, so here
                // AddToCd defaults to false, unlike the true default in createGeneratedElements.
                boolean addToCD = Boolean.parseBoolean(generatedElement.getAttribute(ATTRIBUTE_ADD_TO_CD));
                boolean dicomSend = Boolean.parseBoolean(generatedElement.getAttribute(ATTRIBUTE_DICOM_SEND));
                String template = xmlUtility.getElementCData(generatedElement, TAG_SOURCE_PATHNAME, false);

                CdLayout.GeneratedDicomArchive generatedDicomArchive = new CdLayout.GeneratedDicomArchive(addToCD, dicomSend, template);

                String archivePwd = generatedElement.getAttribute(ATTRIBUTE_ARCHIVE_PWD);
                String archiveFormat = generatedElement.getAttribute(ATTRIBUTE_ARCHIVE_FORMAT);

                // Same rule as above: only a case-insensitive "true" enables deleting the source
                // or DICOM JPEG.
                boolean deleteSource = Boolean.parseBoolean(generatedElement.getAttribute(ATTRIBUTE_DELETE_SOURCE));
                boolean dicomJpeg = Boolean.parseBoolean(generatedElement.getAttribute(ATTRIBUTE_DICOM_JPEG));
                int dicomJpegQuality = getDicomJpegQuality(generatedElement);

                generatedDicomArchive.setPwd(archivePwd);
                generatedDicomArchive.setDeleteSource(deleteSource);
                generatedDicomArchive.setDicomJpeg(dicomJpeg);
                generatedDicomArchive.setDicomJpegQuality(dicomJpegQuality);

                // As for plain archives, an unsupported format aborts the parse and nothing after
                // this entry is read.
                if (archiveFormat != null && !CdLayout.GeneratedDicomArchive.isSupportedFormat(archiveFormat)) {
                    throw new LayoutParsingException("Archive format " + archiveFormat + " is not supoprted");
                }
                generatedDicomArchive.setFormat(archiveFormat);

                dicomArchives.addGeneratedDicomArchive(generatedDicomArchive);
            }

            ((CdLayout) layout).addGeneratedDicomArchives(dicomArchives);
        }
    }


    /**
     * Copies each Property child's Name and Value into the layout in document order; a missing
     * attribute arrives as an empty string.
     */
    private synchronized void createProperties(Element parentElement) {
        if (parentElement == null) {
            return;
        }
        Vector elements = xmlUtility.GetChildNodesByTagName(parentElement, TAG_PROPERTY);

        for (int i = 0; i < elements.size(); i++) {
            Element element = (Element) elements.elementAt(i);
            String name = element.getAttribute(ATTRIBUTE_NAME);
            String value = element.getAttribute(ATTRIBUTE_VALUE);

            ((CdLayout) layout).addProperty(name, value);
        }
    }

    /**
     * Collects the text of each File child, in document order, and hands the whole list to the
     * layout at once; an empty FilesToCleanUp element sets an empty list.
     */
    private void createFilesToCleanup(Element parentElement) throws XMLParsingException {
        if (parentElement == null) {
            return;
        }
        Vector<Node> elements = xmlUtility.GetChildNodesByTagName(parentElement, TAG_FILE);
        List<String> filesToCleanUp = new ArrayList<>();

        for (int i = 0; i < elements.size(); i++) {
            Element element = (Element) elements.elementAt(i);

            filesToCleanUp.add(xmlUtility.getElementCData(element));
        }
        ((CdLayout) layout).setFilesToCleanUp(filesToCleanUp);
    }

    /**
     * Stores the Files text from the root element on the layout as it is.
     */
    private synchronized void createFixedFilesFile(Element parentElement) throws XMLParsingException {
        String file = xmlUtility.getElementCData(parentElement, TAG_FILES, false);

        ((CdLayout) layout).setFixedFiles(file);
    }

    /**
     * When LabelDataFile is present, its text becomes the source of a GeneratedFile not added to
     * the CD, whose destination is CdSession's default label data file name.
     */
    private synchronized void createLabelDataFile(Element parentElement) throws XMLParsingException {
        String file =xmlUtility.getElementCData(parentElement, TAG_LABEL_DATA_FILE, true);

        if (file != null) {
            ((CdLayout) layout).setLabelDataFile(new CdLayout.GeneratedFile(false, file, CdSession.getDefaultLabelDataFile()));
        }
    }

    /**
     * Unlike the other top-level entries, the label file is stored as a plain File after
     * converting its separators to the platform's, not as a GeneratedFile.
     */
    private synchronized void createLabelFile(Element parentElement) throws XMLParsingException {
        String file = xmlUtility.getElementCData(parentElement, TAG_LABEL_FILE, true);

        if (file != null) {
            ((CdLayout) layout).setLabelFile(new File(FileUtilities.convertPathToFileSeparator(file)));
        }
    }

    /**
     * Same pattern as the label data file, with CdSession's default CD info file name as
     * destination and AddToCd false.
     */
    private synchronized void createCDInfoFile(Element parentElement) throws XMLParsingException {
        String file = xmlUtility.getElementCData(parentElement, TAG_CD_INFO, true);

        if (file != null) {
            ((CdLayout) layout).setCdInfoFile(new CdLayout.GeneratedFile(false, file, CdSession.getDefaultCdInfoFile()));
        }
    }

    /**
     * Same pattern again, with CdSession's default print file name as destination; nothing is set
     * when PrintSummary is absent.
     */
    private synchronized void createPrintSummaryFile(Element parentElement) throws XMLParsingException {
        String file = xmlUtility.getElementCData(parentElement, TAG_PRINT_SUMMARY, true);

        if (file != null) {
            ((CdLayout) layout).setPrintSummaryFile(new CdLayout.GeneratedFile(false, file, CdSession.getDefaultPrintFile()));
        }
    }
}
