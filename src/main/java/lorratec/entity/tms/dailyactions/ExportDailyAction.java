/*
 * Exports the documents matched by the action's query to a configured directory in one of two
 * formats, and can write a hash XML file beside each exported file. The constructor parses the
 * action's XML into fields through loadPropertiesFromXML. For each document, perform then stages
 * it in a temporary folder, exports it, hashes the results and runs label management.
 * getTableModel adds the parsed settings to the base class rows for display.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tms.dailyactions.common.HashGeneratorUtils;
import lorratec.om.dm;
import lorratec.om.image.LorratecCombinedDocumentFormat;
import lorratec.om.image.LorratecExportFormat;
import lorratec.util.XmlUtilities;

public class ExportDailyAction extends DailyActionOnDocument {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);

	private static final String DESTINATION_SECTION = "directory";
	private static final String DESTINATION_SUBDIR_ATTRIBUTE = "useSubDirectories";
	private static final String FORMAT_SECTION = "format";
	private static final String HASH_SECTION = "hash";
	private static final String HASH_ALGO_SECTION = "algo";
	private static final String HASH_TEMPLATE_SECTION = "xml_template";

	private File directory;
	/**
	 * Defaults to true; only a directory element that carries useSubDirectories can turn it off.
	 */
	private boolean useSeparateSubDirectories = true;
	private String strFormat;
	private ExportFormat format;
	private boolean generateHash = false;
	/**
	 * Kept as the default when the hash element has no algo child.
	 */
	private String hashAlgo = "SHA-256";
	private File hashTemplate;

	public ExportDailyAction(XmlUtilities xml) throws IllegalArgumentException {
		super(xml);
		this.loadPropertiesFromXML(xml);
	}

	@Override
	protected boolean perform() throws Exception {
		Vector<DocMM> docmms = retrieveDocumentHeaders();
		boolean isAllOk = true;
		LOGGER.info("The query matches " + (docmms != null ? docmms.size() : 0) + " document(s).");
		if (docmms != null && !docmms.isEmpty()) {
			for (final DocMM doc : docmms) {
				// The temp folder sits under the export directory and is created for each document
				// and deleted after that document's export and hashing. An exception before the
				// delete leaves it on disk and ends perform.
				File temp = new File(this.directory, "temp");
				temp.mkdirs();
				File destinationFolder = this.directory;
				if (this.useSeparateSubDirectories) {
					// With subdirectories on, a document with id D42 is exported to
					// <directory>/D42; with them off, every document lands directly in the export
					// directory.
					destinationFolder = new File(destinationFolder, doc.getId());
				}
				dm dm1 = new dm(doc);
				dm1.saveToDisk(temp.getAbsolutePath(), false, false);
				// The names returned here are resolved against destinationFolder in the hash loop
				// below.
				List<String> result = dm1.export(destinationFolder, this.format, null);
				if (this.generateHash) {
					for (String strFile : result) {
						File fileToHash = new File(destinationFolder, strFile);
						// The hash file is named after the document id and placed in the exported
						// file's own folder, so for D42 it is .../D42.xml; all exported files in
						// one folder get the same target name.
						File destHashFile = new File(fileToHash.getParentFile(), doc.getId() + ".xml");
						HashGeneratorUtils.generateHashFile(doc, fileToHash, destHashFile, this.hashTemplate, false,
								this.hashAlgo);
					}
				}
				FileUtils.deleteDirectory(temp);
				// Label management runs only after the document's export and hashing finished
				// without throwing.
				this.processLabelManagementOnDocument(doc.getId());
			}
		}
		return isAllOk;
	}

	/**
	 * Any exception is logged and rethrown as an IllegalArgumentException with the same message,
	 * so construction fails. This includes those raised here for a bad format, an empty algo or a
	 * missing template.
	 */
	private void loadPropertiesFromXML(XmlUtilities xml) {
		try {
			LOGGER.info("Loading configuration file");
			Node actionNode = this.findActionNode(xml);
			// The directory element is read as optional (flag true), unlike format and hash.
			Element directoryNode = xml.getElement((Element) actionNode, DESTINATION_SECTION, true);
			if (directoryNode != null) {
				// A configured directory that is missing on disk is created at construction time,
				// not at export time.
				this.directory = new File(directoryNode.getTextContent().trim());
				if (!this.directory.exists()) {
					LOGGER.info("The directory doesn't not exist, it will be created");
					this.directory.mkdirs();
				}
				// A directory element without the attribute keeps subdirectories on; otherwise
				// the attribute value decides.
				this.useSeparateSubDirectories = !directoryNode.hasAttribute(DESTINATION_SUBDIR_ATTRIBUTE)
						|| Boolean.parseBoolean(directoryNode.getAttribute(DESTINATION_SUBDIR_ATTRIBUTE));
			}
			Element formatNode = xml.getElement((Element) actionNode, FORMAT_SECTION, false);
			if (formatNode != null) {
				// The value is lower-cased before matching, so "TDF" and "tdf" both select the
				// combined document format.
				this.strFormat = formatNode.getTextContent().trim().toLowerCase();
				switch (this.strFormat) {
				case "tdf":
					this.format = new LorratecCombinedDocumentFormat(null);
					break;
				case "tme":
					this.format = new LorratecExportFormat(null);
					break;
				default:
					String invalidFormat = this.strFormat;
					this.strFormat = null;
					throw new IllegalArgumentException("The export format [" + invalidFormat + "] is not valid!");
				}

			}
			Element hashNode = xml.getElement((Element) actionNode, HASH_SECTION, false);
			if (hashNode != null) {
				// The hash element alone turns hashing on, even when it has no children.
				this.generateHash = true;
				Element hashAlgoNode = xml.getElement(hashNode, HASH_ALGO_SECTION, false);
				if (hashAlgoNode != null) {
					// The text is used untrimmed. A present but empty algo element is rejected
					// rather than falling back to SHA-256.
					this.hashAlgo = hashAlgoNode.getTextContent();
					if (StringUtils.isEmpty(this.hashAlgo)) {
						throw new IllegalArgumentException("The provided hash algo cannot be null.");
					}
				}
				Element hashTemplateNode = xml.getElement(hashNode, HASH_TEMPLATE_SECTION, false);
				if (hashTemplateNode != null) {
					// Without a template element, hashTemplate stays null and that null is passed
					// to the hash generator.
					this.hashTemplate = new File(hashTemplateNode.getTextContent());
					if (!this.hashTemplate.exists()) {
						throw new IllegalArgumentException("The provided xml template [" + hashTemplate.getAbsolutePath() +  "] doesn't exists.");
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error during the parsing of the XML configuration file", e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public TableModel getTableModel() {
		try {
			// If the base model is not a DefaultTableModel, or directory or format is null, this
			// throws and the method returns null instead of a model. Directory or format is null
			// when its element was not configured.
			DefaultTableModel model = (DefaultTableModel) super.getTableModel();
			model.addRow(new String[] { "Export directory", this.directory.getAbsolutePath() });
			model.addRow(new String[] { "Use sub directories", Boolean.toString(this.useSeparateSubDirectories) });
			model.addRow(new String[] { "Export format", this.format.getClass().toString() });
			model.addRow(new String[] { "Generate hash", Boolean.toString(this.generateHash) });
			model.addRow(new String[] { "Hash XML template", this.hashTemplate != null ? this.hashTemplate.getAbsolutePath() : "null" });
			model.addRow(new String[] { "Hash algo", this.hashAlgo });
			return model;
		} catch (Exception e) {
			return null;
		}
	}
}
