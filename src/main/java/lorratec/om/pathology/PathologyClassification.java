package lorratec.om.pathology;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.om.pathology.tree.PathologyTreeRepresentation;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

/**
 * One classification loaded from a *dic.xml file; the id, name, version and description come from
 * root attributes and the Description element.
 */
public class PathologyClassification {
	private String id; // ex: snomedTags

	private String name; // ex: "Snomed tags"

	private String description; // ex: "Snomed classification"

	private int version; // ex: 1

	private IPathologyClassificationRepresentation representation;

	private File file;
	
	private Collection<String> keywords = new ArrayList<String>();

	/**
	 * Creates this classification by loading keywords
	 * 
	 * @param file
	 * @param loadDescriptionOnly
	 *            if true, do not load keywords
	 * @return a loaded classification
	 * @throws ClassificationParsingException is thrown during parsing, <b>See its message</b>
	 */
	public static PathologyClassification loadFromFile(File file, boolean loadDescriptionOnly)
			throws ClassificationParsingException {
		System_Out_Display
				.addSaveMsg("Load pathology classification :"
						+ file.getAbsolutePath());

		try {
			XmlUtilities xmlUtility = new XmlUtilities(file);
			PathologyClassification classification = new PathologyClassification();
			classification.setFile(file);
			classification.createFromDOMDocument(xmlUtility, loadDescriptionOnly);
			return classification;
		} catch (XmlUtilities.XMLParsingException | IOException e) {
			// IO and XML errors are wrapped so that callers see the file name in the message.
			throw new ClassificationParsingException(e, file, e.getMessage());
		}
	}

	private PathologyClassification() {
	}

	/**
	 * 
	 * @param xmlUtility
	 * @param loadDescriptionOnly
	 *            if true, does not load the representation
	 * @throws ClassificationParsingException
	 */
	private void createFromDOMDocument(XmlUtilities xmlUtility,
			boolean loadDescriptionOnly) throws ClassificationParsingException {
		System_Out_Display.addSaveMsg("Loading pathology classification '"
				+ xmlUtility.getFile().getPath() + "'");
		
		try {
			Element docElement = xmlUtility.getDocumentElement();

			// doc id
			setId(docElement.getAttribute("id"));
			// doc name
			setName(docElement.getAttribute("name"));
			try {
				// A missing version attribute gives an empty string, which also fails here and is
				// reported as a parsing error.
				setVersion(Integer.parseInt(docElement.getAttribute("version")));
			} catch (NumberFormatException e) {
				throw new ClassificationParsingException(e, getFile(),
						"The version is not an integer :'"
								+ docElement.getAttribute("version") + "'");
			}
			setDescription(xmlUtility.getElementCData(docElement, "Description",
					true));

			if (!loadDescriptionOnly) {
				NodeList list = docElement.getChildNodes();
				// Get the node that defines the pathology classifications
				// representation
				Node representationNode = null;
				// Any root child element other than Description or Keywords counts as the
				// representation, and the last one wins. Text nodes are ignored.
				for (int i = 0; i < list.getLength(); i++) {
					Node child = list.item(i);
					// Accept every child element except Description and Keywords
					if (child.getNodeType() == Node.ELEMENT_NODE
							&& !"Description".equals(child.getNodeName())
							&& !"Keywords".equals(child.getNodeName())) {
						representationNode = child;
					}
				}
				if (representationNode == null) {
					throw new XmlUtilities.XMLParsingException(getFile(),
							"Representation not found in document");
				}
				loadRepresentation(xmlUtility, representationNode);
				// Keywords are copied from the representation, so this must run after initFromXML.
				setKeywords(getRepresentation().getKeywords());
			}
		} catch (XmlUtilities.XMLParsingException e) {
			throw new ClassificationParsingException(e, getFile(), e
					.getMessage());
		}
	}

	/**
	 * 
	 * @param xmlUtility
	 * @param representationNode
	 * @throws ClassificationParsingException
	 * @throws XmlUtilities.XMLParsingException
	 */
	private void loadRepresentation(XmlUtilities xmlUtility,
			Node representationNode) throws ClassificationParsingException,
			XmlUtilities.XMLParsingException {
		// Find representation type
		String type = representationNode.getNodeName();

		IPathologyClassificationRepresentation representation = null;

		// Select proper implem for current representation type
		if ("TreeRepresentation".equals(type)) {
			representation = new PathologyTreeRepresentation();
		}

		if (representation == null) {
			throw new ClassificationParsingException(null, getFile(),
					"Unknown Pathology Classification Representation type");
		}
		
		// Add representation to this classification
		representation.setClassification(this);
		
		// load representation from the xml
		representation.initFromXML(xmlUtility, representationNode);
		
		// Assigned only after a successful parse, so a failed load never leaves a half-built
		// representation.
		setRepresentation(representation);
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		// A ':' is rejected in the id, which keeps ids free of that separator wherever they are
		// stored or combined.
		if (id.contains(":")) {
			throw new IllegalArgumentException("The id of a pathology classification cannot contain ':' '" + id + "'");
		}
		this.id = id;
	}

	/**
	 * @return the keywords
	 */
	public Collection<String> getKeywords() {
		return keywords;
	}

	/**
	 * @param keywords the keywords to set
	 */
	public void setKeywords(Collection<String> keywords) {
		// Copies into the existing collection, so references previously handed out by getKeywords
		// see the new contents.
		this.keywords.clear();
		this.keywords.addAll(keywords);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the representation
	 */
	public IPathologyClassificationRepresentation getRepresentation() {
		return representation;
	}

	/**
	 * @param representation
	 *            the representation tree to set
	 */
	public void setRepresentation(
			IPathologyClassificationRepresentation representation) {
		this.representation = representation;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	// ///////////////////////////////////////////////////////////////
	// Exceptions
	// ///////////////////////////////////////////////////////////////

	public static class ClassificationParsingException extends Exception {
		File file = null;

		public ClassificationParsingException(Throwable e, File file,
				String message) {
			super(message, e);
			this.file = file;
		}

		/**
		 * Prefixes the file path when it is known, for example "File: a.dic.xml : Representation
		 * not found in document".
		 */
		@Override
		public String getMessage() {
			if (file != null)
				return "File: " + file + " : " + super.getMessage();
			return super.getMessage();
		}
	}
}
