package lorratec.om.pathology;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.List;

import org.w3c.dom.Node;

import lorratec.util.XmlUtilities;

/**
 * A common interface for different representation of a pathology classification
 * --ex. a tree of SnomedTag
 */
public interface IPathologyClassificationRepresentation {

	
	/**
	 * Load XML element XE into this representation. This method should create
	 * the internal representation of the classification
	 * 
	 * @param xml
	 *            the loaded xml file instance
	 * @param model
	 *            the node containing precisely the representation to be
	 *            loaded
	 * @throws PathologyClassification.ClassificationParsingException
	 *             thrown if XML is invalid
	 */
	public void initFromXML(XmlUtilities xml, Node model)
			throws PathologyClassification.ClassificationParsingException,
			XmlUtilities.XMLParsingException;

	/**
	 * Gets a visual representation for a pathology mark in this representation
	 * 
	 * @param parent
	 *            parent {@link Frame} or null
	 * @return null if no graphical representation is available.
	 */
	public IPathologyClassificationGUI getGUI(java.awt.Frame parent);

	/**
	 * Gets a visual representation for a pathology mark in this representation
	 * 
	 * @param parent
	 *            parent {@link Dialog} or null
	 * @return null if no graphical representation is available.
	 */
	public IPathologyClassificationGUI getGUI(java.awt.Dialog parent);
	
	/**
	 * Gets a GUI for searching information in the current pathology classification.
	 * @param parent 
	 * @return null if this classification has no search feature.
	 * The GUI is not shown by default. To show, call {@link IPathologyClassificationGUI#setVisible()}.
	 */
	public IPathologyClassificationGUI getSearchGUI(java.awt.Frame parent);
	
	/**
	 * Called before initFromXML so the representation can refer back to its owning classification
	 * while parsing.
	 */
	public void setClassification(PathologyClassification classification);
	
	/**
	 * This method should be called only after initFromXML(). Hint: uses it to
	 * build autocompletion GUI
	 * 
	 * @return all keywords in this classification representation. This is not
	 *         necessarily all leaf keywords but all that can be accessed
	 *         through autocompletion
	 */
	public List<String> getKeywords();
	
	/**
	 * This method should be called only after initFromXML(). Eg. If you have a
	 * tree of SnomedTag, you should get the corresponding SnomedTag and test its
	 * validity
	 * 
	 * @param keyword
	 * @return true if this keyword is valid in the current classification representation.
	 */
	public boolean testKeyword(String keyword);

	
}
