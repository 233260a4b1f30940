/*
 * Writes, for each document header the parent class retrieves, a SHA-256 digest file built from an
 * XML template into a configured storage directory. The constructor reads the template path and
 * the storage path from the first sha_tme element and makes sure the storage directory exists.
 * perform hashes each document's stored file. computeDestination picks where the result goes: an
 * .xml file in subdirectories derived from the header id, or an .err file in the storage root when
 * the source name lacks .tme or the directory cannot be created.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Vector;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.entity.tms.dailyactions.common.HashGeneratorUtils;
import lorratec.util.StorageUtilities;
import lorratec.util.XmlUtilities;

public class ShaTmeDailyAction extends DailyActionOnDocument {

    public static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private String templatePath;
    private String xmlStoragePath;

    public ShaTmeDailyAction(XmlUtilities xml) throws IllegalArgumentException {
        super(xml);
        Element document = xml.getDocumentElement();
        // Only the first sha_tme, xml_template and xml_storage_path elements are read; DOM item(0)
        // returns null when a tag is absent, so a missing tag makes the following dereference
        // throw.
        Element shaTme = (Element) document.getElementsByTagName("sha_tme").item(0);
        Node xmlTempate = shaTme.getElementsByTagName("xml_template").item(0);
        // The template name is resolved against the directory holding the configuration file, not
        // the working directory.
        setTemplatePath(xml.getFile().getParent() + File.separator + xmlTempate.getFirstChild().getNodeValue());

        Node xmlStoragePathNode = shaTme.getElementsByTagName("xml_storage_path").item(0);
        String xmlStoragePath = xmlStoragePathNode.getFirstChild().getNodeValue();
        if (!xmlStoragePath.endsWith(File.separator)) {
            xmlStoragePath += File.separator;
        }
        setXmlStoragePath(xmlStoragePath);

        // Check that we can write to XML storage path.
        File storagePath = new File(getXmlStoragePath());
        // Construction fails if the directory cannot be created or if the path names an existing
        // regular file.
        if (!storagePath.exists() && !storagePath.mkdirs()) {
            throw new IllegalArgumentException("Cannot create " + storagePath.getAbsolutePath() + ". "
                    + "Please check parameters.");
        } else if (storagePath.exists() && storagePath.isFile()) {
            throw new IllegalArgumentException("Cannot store XML files to this location: " + storagePath.getAbsolutePath() + "."
                    + " A directory path must be specified.");
        }
    }

    @Override
    protected boolean perform() throws Exception {
        LOGGER.info("Performing shaTmeDailyAction");
        // Retrieve headers of documents that must have their digest file stored.
        Vector<DocMM> docMMs = super.retrieveDocumentHeaders(UserIdentification.getAdminUserIdentification(), false);

        if (docMMs != null) {
            for (DocMM docMM : docMMs) {
                basicElHeader header = docMM.getFirstElement();
                File fileToHash = StorageUtilities.getFileFromUrl(header.getUrl());
                // The destination depends on both the stored file name and the header id, so two
                // documents with the same id prefix share a directory.
                File destHashFile = computeDestination(fileToHash, header.getId());
                HashGeneratorUtils.generateHashFile(docMM,fileToHash, destHashFile, new File(getTemplatePath()), true, "SHA-256");
            }
        }
        return true;
    }

    private File computeDestination(File file, String identifier) {
        String extension = ".tme";
        if (file == null) {
            LOGGER.error("ComputeDestination has received a null url. This should never happen.");
            return null;
        }
        // Example: a stored file "scan.dat" is redirected to "<storage>/scan.dat.err" instead of
        // the per-id tree.
        if (!file.getAbsolutePath().endsWith(extension)) {
            File newFile = new File(getXmlStoragePath(), file.getName() + ".err");
            LOGGER.error("An error has occurred. File " + file + " has been stored to: " + newFile.getAbsolutePath());
            return newFile;
        }
        String fileName = file.getName();
        // lastIndexOf strips only the final ".tme", so "a.tme.tme" becomes "a.tme".
        fileName = fileName.substring( /* beginIndex */0,
                fileName.lastIndexOf(extension));

        // Example: id "22456.5678.1234.7" gives "<storage>/22400/5600/1200/", and "x.tme" is
        // written there as "x.xml".
        File dir = new File(getXmlStoragePath() + constructDirFromStringId(identifier));
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LOGGER.error("Problem creating directory: " + dir.getAbsolutePath());
                return new File(getXmlStoragePath(), file.getName() + ".err");
            }
        }

        return new File(dir.getAbsolutePath(), fileName + ".xml");
    }

    /**
     * Constructs a directory string from an identifier
     * The identifier is split into subdirectories (delimited by "."),
     * if the subdirectory is a number, value is rounded down to
     * the nearest 100.
     * @param identifier  A string of "." delimited numbers.
     * @return  A string of the form "22400\5600\1400\"
     */
    private static String constructDirFromStringId(String identifier) {
        // split takes a regex, hence the escaped dot; an id with no dot yields an empty string,
        // placing the file directly in the storage root.
        String[] subdirs = identifier.split("\\.");
        StringBuffer dirsValue = new StringBuffer("");

        // Use subdirs.length - 1 to avoid creating a subdir
        // that corresponds to the last id of the string.
        for (int s = 0; s < subdirs.length - 1; s++) {
            // A subdir
            int number;
            try {
                number = Integer.parseInt(subdirs[s]);
                // Integer division truncates toward zero: 22456 becomes 22400 and 99 becomes 0,
                // which groups at most 100 ids per directory level.
                number = (number / 100) * 100;
                dirsValue.append(number);
            } catch (NumberFormatException nfe) {
                // Non-numeric segments are kept as they are, so they become directory names
                // unchanged.
                dirsValue.append(subdirs[s]);
            }
            dirsValue.append(File.separator);
        }

        return dirsValue.toString();
    }

    private void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    private String getTemplatePath() {
        return templatePath;
    }

    private void setXmlStoragePath(String xmlStoragePath) {
        this.xmlStoragePath = xmlStoragePath;
    }

    private String getXmlStoragePath() {
        return xmlStoragePath;
    }
}
