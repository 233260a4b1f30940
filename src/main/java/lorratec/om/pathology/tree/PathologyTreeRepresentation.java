/*
 * Parses a tree-shaped classification from a separate XML file and checks whether free-text
 * keywords match a path through that tree. initFromXML resolves the file path and calls
 * loadFromFile, which reads the concatenate settings, builds the node tree from the first Node
 * element, and registers every Options set in the options map by id. testKeyword walks the tree
 * with findChild, stripping matched child ids from the front of the keyword, then removes option
 * ids with the option set of the deepest node reached; the keyword is valid only if nothing is
 * left. getKeywords lists the complete ids of all selectable nodes.
 */
package lorratec.om.pathology.tree;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.om.pathology.IPathologyClassificationGUI;
import lorratec.om.pathology.IPathologyClassificationRepresentation;
import lorratec.om.pathology.PathologyClassification;
import lorratec.om.pathology.PathologyClassification.ClassificationParsingException;
import lorratec.util.StringUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;

/**
 * Represents a dictionary which is a tree...
 * 
 *
 */
public class PathologyTreeRepresentation implements
		IPathologyClassificationRepresentation {

	private PathologyDictionaryTreeNode rootNode;
	/**
	 * Filled only by PathologyTreeOptionsSet.loadFromXml, keyed by the Options id; a duplicate id
	 * replaces the earlier set.
	 */
	private Map<String, PathologyTreeOptionsSet> options = new HashMap<String, PathologyTreeOptionsSet>();
	private PathologyClassification dictionary;
	private boolean concatenateIds = false;
	private String concatenateString;

	@Override
	public IPathologyClassificationGUI getGUI(Frame owner) {
		// All three GUI getters pass the dictionary held at call time, so setClassification must
		// have run first.
		return new PathologyTreeGui(owner, dictionary, true);
	}

	@Override
	public IPathologyClassificationGUI getGUI(Dialog owner) {
		return new PathologyTreeGui(owner, dictionary, true);
	}

	@Override
	public IPathologyClassificationGUI getSearchGUI(Frame owner) {
		return new PathologyTreeGui(owner, dictionary, true);
	}

	@Override
	public void setClassification(PathologyClassification dictionary) {
		this.dictionary = dictionary;
	}

	@Override
	public void initFromXML(XmlUtilities xmlUtility, Node representationNode)
			throws PathologyClassification.ClassificationParsingException,
			XmlUtilities.XMLParsingException {
		// The text of the representation element is a path resolved against the directory of the
		// XML file being parsed, not the working directory.
		String pathname = xmlUtility.getElementCData((Element) representationNode);
		File file = new File(xmlUtility.getFile().getParent(), pathname);
		try {
			loadFromFile(file);
		} catch (IOException e) {
			// I/O failures are wrapped so callers only handle classification and XML parsing
			// errors, with the failing file attached.
			throw new PathologyClassification.ClassificationParsingException(e,
					file, e.getMessage());
		}
	}

	private void loadFromFile(File file) throws XMLParsingException,
			IOException, ClassificationParsingException {
		XmlUtilities xmlUtility = new XmlUtilities(file);
		Element docElement = xmlUtility.getDocumentElement();
		// DOM getAttribute returns an empty string rather than null for a missing attribute, so an
		// absent concatenateString leaves that field empty.
		String concatenateValue = docElement.getAttribute("concatenateIds");
		if ("yes".equalsIgnoreCase(concatenateValue)) {
			this.concatenateIds = true;
		}
		concatenateString = docElement.getAttribute("concatenateString");
		Element rootElement = xmlUtility.getElement(docElement, "Node", false);

		// The root captures the dictionary field at this moment, so setClassification has to run
		// before initFromXML for the tree nodes to see the classification.
		rootNode = new PathologyDictionaryTreeNode(null, dictionary);
		rootNode.createFromXml(xmlUtility, rootElement);

		Vector<Node> optionsElements = xmlUtility.GetChildNodesByTagName(docElement,
				"Options");
		for (Node node : optionsElements) {
			// The new set is not stored here because its loadFromXml puts itself into the options
			// map.
			PathologyTreeOptionsSet pathologyTreeOptionsSet = new PathologyTreeOptionsSet();
			pathologyTreeOptionsSet.loadFromXml(xmlUtility, (Element) node);
		}
	}

	public PathologyClassification getDictionary() {
		return dictionary;
	}

	public PathologyDictionaryTreeNode getRootNode() {
		return rootNode;
	}

	public boolean isConcatenateIds() {
		return concatenateIds;
	}

	public String getConcatenateString() {
		return concatenateString;
	}

	@Override
	public List<String> getKeywords() {
		List<String> result = new ArrayList<String>();
		computeKeywordsOfNode(getRootNode(), result);
		return result;
	}

	/**
	 * Pre-order walk: a selectable node's id is added before those of its children, and the root
	 * itself counts if it is selectable.
	 */
	private void computeKeywordsOfNode(PathologyDictionaryTreeNode node,
			List<String> result) {
		if (node.isSelectable()) {
			result.add(node.getCompleteId());
		}
		List<PathologyDictionaryTreeNode> children = node.getChildren();
		for (PathologyDictionaryTreeNode child : children) {
			computeKeywordsOfNode(child, result);
		}
	}

	public abstract static class PathologyTreeOptionElement {
		public static PathologyTreeOptionElement createFromXml(XmlUtilities xmlUtility,
				Element childElement) throws ClassificationParsingException,
				XMLParsingException {
			PathologyTreeOptionElement element;

			// Tag names are lowercased, so Toggle, TOGGLE and toggle all match; any other tag
			// aborts parsing with an exception.
			String type = childElement.getTagName().toLowerCase();
			switch (type) {
			case "toggle":
				element = new PathologyTreeToggleOptions();
				break;
			case "optionsgroup":
				element = new PathologyTreeOptionsGroup();
				break;
			case "radiogroup":
				element = new PathologyTreeRadioGroup();
				break;
			default:
				throw new ClassificationParsingException(null, xmlUtility.getFile(), "Invalid option type:"
						+ type);
			}
			element.loadFromXml(xmlUtility, childElement);

			return element;
		}

		protected abstract void loadFromXml(XmlUtilities xmlUtility, Element element)
				throws ClassificationParsingException, XMLParsingException;

		public abstract String removeOptions(String keyword);
	}

	/**
	 * Non-static on purpose, since loadFromXml writes into the enclosing representation's options
	 * map.
	 */
	public class PathologyTreeOptionsSet {
		private String id;

		public void loadFromXml(XmlUtilities xmlUtility, Element element)
				throws ClassificationParsingException, XMLParsingException {
			this.id = element.getAttribute("id");
			if (id == null || id.isEmpty()) {
				throw new ClassificationParsingException(null, xmlUtility.getFile(), "<Options> has no id");
			}
			// Registration happens before the children are parsed.
			PathologyTreeRepresentation.this.options.put(this.id, this);
			NodeList childNodes = element.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				// Text and comment nodes between elements are skipped; only element children
				// become option elements.
				if (childNode.getNodeType() == Element.ELEMENT_NODE) {
					Element childElement = (Element) childNode;
					PathologyTreeOptionElement pathologyTreeOptionElement = PathologyTreeOptionElement
							.createFromXml(xmlUtility, childElement);
					elements.add(pathologyTreeOptionElement);
				}
			}
		}

		private List<PathologyTreeOptionElement> elements = new ArrayList<PathologyTreeOptionElement>();

		public Iterable<PathologyTreeOptionElement> getElements() {
			return elements;
		}

		public String getId() {
			return id;
		}
	}

	public static class PathologyTreeToggleOptions extends
			PathologyTreeOptionElement {

		private String id;
		private String name;
		private String description;

		@Override
		protected void loadFromXml(XmlUtilities xmlUtility, Element element)
				throws ClassificationParsingException, XMLParsingException {
			id = xmlUtility.getElementCData(element, "Id", false);
			if (id == null || id.isEmpty()) {
				throw new ClassificationParsingException(null, xmlUtility.getFile(), "<Options> has no id");
			}
			name = xmlUtility.getElementCData(element, "Name", true);
			description = xmlUtility.getElementCData(element, "Description", true);
		}

		public String getDescription() {
			return description;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		@Override
		public String removeOptions(String keyword) {
			// Strips the id only once and only as a prefix: with id "+x", "+xabc" becomes "abc"
			// while "a+x" is returned unchanged.
			if (keyword.startsWith(id)) {
				keyword = keyword.substring(id.length(), keyword.length());
			}
			return keyword;
		}
	}

	public static class PathologyTreeRadioGroup extends
			PathologyTreeOptionElement {

		private String name;
		private List<PathologyTreeToggleOptions> elements = new ArrayList<PathologyTreeToggleOptions>();

		@Override
		protected void loadFromXml(XmlUtilities xmlUtility, Element element)
				throws ClassificationParsingException, XMLParsingException {
			name = xmlUtility.getElementCData(element, "Name", true);
			Vector<Node> childNodes = xmlUtility.GetChildNodesByTagName(element,
					"Toggle");
			for (Node node : childNodes) {
				// Only elements named Toggle are passed in, and createFromXml builds a
				// PathologyTreeToggleOptions for that tag, so the cast holds.
				elements
						.add((PathologyTreeToggleOptions) PathologyTreeOptionElement
								.createFromXml(xmlUtility, (Element) node));
			}
		}

		public List<PathologyTreeToggleOptions> getElements() {
			return elements;
		}

		public String getName() {
			return name;
		}

		@Override
		public String removeOptions(String keyword) {
			// Each toggle works on what the previous ones left, so order matters: toggles "x" then
			// "y" reduce "xy" to "", but "y" then "x" leave "y".
			for (PathologyTreeToggleOptions element : elements) {
				keyword = element.removeOptions(keyword);
			}
			return keyword;
		}
	}

	public static class PathologyTreeOptionsGroup extends
			PathologyTreeOptionElement {

		private String name;
		private List<PathologyTreeOptionElement> elements = new ArrayList<PathologyTreeOptionElement>();

		@Override
		protected void loadFromXml(XmlUtilities xmlUtility, Element element)
				throws ClassificationParsingException, XMLParsingException {
			name = xmlUtility.getElementCData(element, "Name", true);
			// Only Toggle children are read here, so the group holds toggles even though the list
			// is typed for any option element.
			Vector<Node> childNodes = xmlUtility.GetChildNodesByTagName(element,
					"Toggle");
			for (Node node : childNodes) {
				elements.add(PathologyTreeOptionElement.createFromXml(xmlUtility,
						(Element) node));
			}
		}

		public Iterable<PathologyTreeOptionElement> getElements() {
			return elements;
		}

		public String getName() {
			return name;
		}

		@Override
		public String removeOptions(String keyword) {
			for (PathologyTreeOptionElement element : elements) {
				keyword = element.removeOptions(keyword);
			}
			return keyword;
		}

	}

	public PathologyTreeOptionsSet getOptions(String id) {
		return this.options.get(id);
	}

	@Override
	public boolean testKeyword(String keyword) {
		// The same normalization is applied to each child id in findChild, so both sides of the
		// prefix test are compared alike.
		String testedKeyword = StringUtilities.removeMultipleOccurences(
				keyword, " ");
		Vector keywordResult = findChild(testedKeyword, rootNode);
		// findChild returns a two-element Vector: the unmatched rest of the keyword, then the
		// deepest node reached.
		testedKeyword = findOptions((String) keywordResult.get(0),
				(PathologyDictionaryTreeNode) keywordResult.get(1));
		return testedKeyword.isEmpty();
	}

	/**
	 * Greedy descent: the first child whose id is a prefix wins and the rest is matched below it.
	 * With children "A" then "AB" and keyword "ABC", it descends into "A" with "BC" and never
	 * tries "AB".
	 */
	private Vector findChild(String keyword, PathologyDictionaryTreeNode tree) {
		Vector result = new Vector();

		for (PathologyDictionaryTreeNode child : tree.getChildren()) {
			String childString = StringUtilities.removeMultipleOccurences(
					child.getId(), " ");
			if (keyword.startsWith(childString)) {
				keyword = keyword.substring(childString.length(),
						keyword.length());
				return findChild(keyword, child);
			}
		}
		// No child matched, so the current node is where matching stopped, even if that is the
		// root.
		result.add(keyword);
		result.add(tree);
		return result;
	}

	private String findOptions(String keyword,
			PathologyDictionaryTreeNode lastChild) {
		// A node without an option set leaves the remainder untouched, so any leftover text makes
		// testKeyword false. Example: path "A" to "B" with toggle "+x" turns "AB+x" into "+x" and
		// then "".
		PathologyTreeOptionsSet optionSet = lastChild.getOptionSet();
		if (optionSet != null) {
			Iterable<PathologyTreeOptionElement> optionsTrees = optionSet
					.getElements();
			for (PathologyTreeOptionElement pathologyTreeOptionElement : optionsTrees) {
				keyword = pathologyTreeOptionElement.removeOptions(keyword);
			}
		}
		return keyword;
	}
}
