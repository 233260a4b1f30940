/*
 * A panel that shows patients, exams and document elements as a tree and returns the documents
 * under the selected nodes. The constructor takes the element label template from an application
 * property, or falls back to a fixed template. It then builds the whole node tree at once from the
 * patient list and sets the initial expansion and selection by viewer mode. Each node wraps a
 * browser object and gets its label from the template that matches the object's type. Callers read
 * the result through getSelectedDocMms, which turns every selected node into the leaf elements
 * beneath it.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;

import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.entity.tmr.BrowserTableCompoundObject;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesObjects;

public class DocumentTreeDialog extends JPanel {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private JTree tree = new JTree();

	/**
	 * Attributes to display in the trees
	 */
	String patientPropertiesToDisplay = "{$name$} - {$birthdate.date$} ({$id$})";
	String examPropertiesToDisplay = "{$acquisitiondate.date$}";
	/**
	 * Always set by the constructor before init builds the tree, since element nodes read it
	 * whenever their label is computed.
	 */
	String elementPropertiesToDisplay;


	public DocumentTreeDialog(BrowserPatientList patients, ViewerMode mode) {
		// The property uses config syntax such as "study.modality,study.description". A missing,
		// empty, separator-only or unconvertible value leaves the fixed default below in use.
		String configElementsPropToDisplay = thisLorratecApplication.getProperties("elementPropertiesToDisplayInTreeDialog");
		try {
			if (configElementsPropToDisplay != null && !configElementsPropToDisplay.isEmpty()) {
				this.elementPropertiesToDisplay = convertFromConfigFileSyntaxToTemplateSyntax(
						configElementsPropToDisplay, "study", ",", " - ");
			}
		} catch (Throwable t) {
			// Any failure during conversion is logged and handled as if no property were set.
			LOGGER.error("trying to convert [" + configElementsPropToDisplay + "]", t);
			elementPropertiesToDisplay = null;
		}

		if (elementPropertiesToDisplay == null) {
			this.elementPropertiesToDisplay = "{$modality$} - {$description$} - {$examType$}";
		}
		init(patients, mode);
	}

	/**
	 * Converts properties from syntax used in config files to syntax used by
	 * the <code>FileTemplate</code> class, in particular to display a list of
	 * documents in the viewer and thumbs selection system.
	 * </p>
	 * Config files syntax looks like this :
	 * <code>study.root.examtype,study.images.units</code>
	 * </p>
	 * While the application uses properties as follows
	 * <code>{$root.examtype$} - {$images.units$}</code>.
	 * </p>
	 * See <code>BrowserElement</code> for examples of properties accepted.
	 * 
	 * @param configProperties
	 *            the properties to convert
	 * @param rootLevel
	 *            the root node that should be removed, e;g. "study"
	 * @param inputSeparator
	 *            the separator used in properties, should be ","
	 * @param outputSeparator
	 *            the separator to use in the application, should be " - "
	 * @return the converted properties, or null if the arguments does not make
	 *         sense
	 */
	public static String convertFromConfigFileSyntaxToTemplateSyntax(String configProperties, String rootLevel,
			String inputSeparator, String outputSeparator) {
		if (configProperties == null || inputSeparator == null || outputSeparator == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(configProperties, inputSeparator);
		// A string with no tokens, such as "" or ",,", yields null rather than an empty template.
		if (!st.hasMoreTokens()) {
			return null;
		}
		String result = "";
		while (st.hasMoreTokens()) {
			String prop = st.nextToken();
			// The token is compared in lower case, so rootLevel must be lower case. A match drops
			// the prefix and the one character after it: with rootLevel "study",
			// "study.root.examtype,study.images.units" gives "{$root.examtype$} -
			// {$images.units$}".
			if (rootLevel != null && !rootLevel.isEmpty() && prop.toLowerCase().startsWith(rootLevel)) {
				prop = prop.substring(rootLevel.length() + 1);
			}
			if (!result.isEmpty()) {
				result += outputSeparator;
			}
			result += "{$" + prop + "$}";
		}
		return result;
	}

	public void setSelectionMode(int mode) {
		TreeSelectionModel selectionModel = tree.getSelectionModel();
		// Maps 0, 1 and 2 to single, contiguous and discontiguous selection, and any other value
		// keeps the current mode.
		if (mode == 2) {
			selectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		} else if (mode == 0) {
			selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		} else if (mode == 1) {
			selectionModel.setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);
		}
	}

	private void init(BrowserPatientList patients, ViewerMode mode) {
		JScrollPane scroll = new JScrollPane(tree);
		setLayout(new BorderLayout());		
		add(scroll, BorderLayout.CENTER);
		// With an empty list, the tree keeps the model it was created with and nothing is
		// selected.
		if (!patients.isEmpty()) {

			BrowserPatient singlePatient = null;
			BrowserObjectTreeNodeAdapter rootNode = null;
			
			// A single patient becomes the root itself, so the root's children are exams. With
			// several patients the root is the list, and its children are patients.
			if(patients.getNumberOfObjects()==1){
				singlePatient=patients.getData().get(0);
				rootNode = new BrowserObjectTreeNodeAdapter(singlePatient, null);
			}else {
				rootNode = new BrowserObjectTreeNodeAdapter(patients, null);				
			}

			tree.setModel(new DefaultTreeModel(rootNode));

			// Expand each child of the root node.
			Enumeration objects = rootNode.children();
			// In MAMMO mode with one patient, the exams stay collapsed and at least 15 rows are
			// shown. Otherwise each child of the root is expanded and the visible rows are capped
			// at 30.
			if (mode == ViewerMode.MAMMO && singlePatient!=null) {
				tree.setVisibleRowCount(Math.max(tree.getRowCount(), 15));
			} else {
				while (objects.hasMoreElements()) {
					TreeNode exam = (TreeNode) objects.nextElement();
					tree.expandPath(new TreePath(new Object[] { rootNode, exam }));
				}
				tree.setVisibleRowCount(Math.min(tree.getRowCount(), 30));
			}
			// Select first element in tree
			TreeNode firstExam = (TreeNode) rootNode.children().nextElement();
			// Selecting a node means selecting every leaf below it. MAMMO with one patient selects
			// the first exam in sort order with all its elements. MAMMO with several patients
			// selects the first patient's first exam. Other modes select the root's first
			// grandchild.
			if (mode == ViewerMode.MAMMO) {
				// Input a mammo as-is, but only for one patient
				if (singlePatient!=null) {
					tree.setSelectionPath(new TreePath(new Object[] { rootNode, firstExam }));
				}else {
					tree.setSelectionPath(new TreePath(new Object[] { rootNode, firstExam, firstExam.getChildAt(0) }));
				}
			} else {
				// Input a non-mammo as several images
				Object firstElt = firstExam.children().nextElement();
				tree.setSelectionPath(new TreePath(new Object[] { rootNode, firstExam, firstElt }));
			}
		}

	}



	/**
	 * gets the list of selected documents
	 *
	 * @return
	 */
	public List getSelectedDocMms() {
		// Each leaf object is cast to basicElHeader, and the result holds their getDmRef values in
		// selection order.
		Vector bels = getSelectedObjects();
		Vector result = new Vector();
		for (int i = 0; i < bels.size(); i++) {
			basicElHeader bel = (basicElHeader) bels.elementAt(i);
			result.addElement(bel.getDmRef());
		}
		return result;
	}

	private Vector getSelectedObjects() {
		TreePath[] selectionPaths = tree.getSelectionPaths();
		Vector result = new Vector();
		if (selectionPaths != null) {
			for (TreePath selectionPath : selectionPaths) {
				// Each path adds every leaf under its last node, so a leaf under two selected
				// nodes is added twice.
				getLeafs((BrowserObjectTreeNodeAdapter) selectionPath.getLastPathComponent(), result);
			}
		}
		return result;

	}

	/**
	 * for the node, gets the list of all leaf under
	 * 
	 * @param elt
	 * @param result
	 */
	private void getLeafs(BrowserObjectTreeNodeAdapter elt, Vector result) {
		// A node is a leaf when it has no children, and its wrapped object is then cast to
		// BrowserElement.
		if (elt.isLeaf()) {
			result.addElement(((BrowserElement) elt.object).getElement());
		} else {
			for (int i = 0; i < elt.getChildCount(); i++) {
				getLeafs((BrowserObjectTreeNodeAdapter) elt.getChildAt(i), result);
			}
		}
	}

	/**
	 * Tree node corresponding to browsable objects
	 */
	private class BrowserObjectTreeNodeAdapter implements TreeNode {

		/**
		 * The wrapped object. Compound objects get one child node per entry, built recursively in
		 * the constructor, so the full tree exists up front.
		 */
		private final BrowserTableObject object;
		private Vector childs = new Vector();
		private BrowserObjectTreeNodeAdapter parent;

		public BrowserObjectTreeNodeAdapter(BrowserTableObject object, BrowserObjectTreeNodeAdapter parent) {
			this.object = object;
			this.parent = parent;
			if (object instanceof BrowserTableCompoundObject) {
				for (Object child : ((BrowserTableCompoundObject) object).getData()) {
					childs.addElement(new BrowserObjectTreeNodeAdapter((BrowserTableObject) child, this));
				}
			}
			if (object instanceof BrowserPatient) {
				// Exams under a patient are ordered by acquisition date, newest first. The compare
				// method puts an exam without a date ahead of the one it is compared with.
				childs = VectorUtilities.sort(childs, new Comparator() {
					@Override
					public int compare(Object object1, Object object2) {
						BrowserExam ex1 = (BrowserExam) ((BrowserObjectTreeNodeAdapter) object1).object;
						BrowserExam ex2 = (BrowserExam) ((BrowserObjectTreeNodeAdapter) object2).object;
						if (ex1.getAcquisitionDate() == null) {
							return -1;
						}
						if (ex2.getAcquisitionDate() == null) {
							return 1;
						}
						return ex2.getAcquisitionDate().compareTo(ex1.getAcquisitionDate());
					}
				});
			}
		}

		@Override
		public Enumeration children() {
			return childs.elements();
		}

		@Override
		public boolean getAllowsChildren() {
			// Only element nodes refuse children. A patient or exam with no entries still allows
			// children but counts as a leaf.
			return !(object instanceof BrowserElement);
		}

		@Override
		public TreeNode getChildAt(int childIndex) {
			return (TreeNode) childs.elementAt(childIndex);
		}

		@Override
		public int getChildCount() {
			return childs.size();
		}

		@Override
		public int getIndex(TreeNode node) {
			return childs.indexOf(node);
		}

		@Override
		public TreeNode getParent() {
			return parent;
		}

		@Override
		public boolean isLeaf() {
			return getChildCount() == 0;
		}

		/**
		 * Display each type of object according to the property they need to
		 */
		@Override
		public String toString() {
			// JTree's default renderer shows this text as the node label, filling the template for
			// the object's type from the object's own properties.
			PropertiesObjects context = new PropertiesObjects("", object);
			FileTemplate template = new FileTemplate(context);
			try {
				if (object instanceof BrowserPatient) {
					return template.generateFromString(patientPropertiesToDisplay);
				}
				if (object instanceof BrowserExam) {
					return template.generateFromString(examPropertiesToDisplay);
				}
				if (object instanceof BrowserElement) {
					return template.generateFromString(elementPropertiesToDisplay);
				}
				if (object instanceof BrowserPatientList) {
					return Language.translate("Several patients");
				}
			} catch (FileTemplateException e) {
				// On a template error the label falls back to the object's own toString, and types
				// not matched above show their category.
				LOGGER.error("It seems that a problem occured", e);
				return object.toString();
			}
			return object.getCategory();
		}
	}

}
