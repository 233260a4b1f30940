package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.LinkedElement;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.util.DocumentCreator;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * A StudyLayer is a view of an underlying dicomStudy. It is a view associated with
 * a particular type of data, eg. an RT structure or RT dose plan.
 * <p>
 * Each layer keeps its origin information (institution, physician, manufacturer, description),
 * a list of comments, and is able to save its data as DICOM.
 */
public abstract class StudyLayer extends LinkedElement {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

	private StudyLayerList myStudyLayerList = null; // the layerList that contains the layers.

	private DefaultListModel comments = new DefaultListModel(); // list of String[2] containing author and text

	private JList myCommentList = null; // gui representation of comments for use in dialog window
	private String name = "";
	private String physician = "";
	private String description = "";
	private String manufacturer = "Lorratec";
	private String institution = thisLorratecApplication.getProperties("hospitalName");

	/**
	 * The types of layers, each with a display name, a DICOM modality (if any), a category and whether it is an RT
	 * layer.
	 */
	public static enum LayerType {
		/**
		 * The modality strings are matched by getTypeFromModality and are written into saved
		 * headers. Changing them breaks the reading of existing layers.
		 */
		CURVE("CURVE", null, StudyLayerList.LayerCategory.OBJECTS, false), RTSTRUCT("RT STRUCT", "RTSTRUCT",
				StudyLayerList.LayerCategory.OBJECTS, true), OVERLAY("OVERLAY", null,
						StudyLayerList.LayerCategory.PLANES, false), RTDOSE("RT DOSE", "RTDOSE",
								StudyLayerList.LayerCategory.PLANES, true), RTPLAN("RT PLAN", "RTPLAN",
										StudyLayerList.LayerCategory.TEXTS, true), TMSTRUCT("TM STRUCT", "TMSTRUCT",
												StudyLayerList.LayerCategory.OBJECTS,
												false), KEY_IMAGE_NOTE("KEY IMAGE NOTES", "KO",
														StudyLayerList.LayerCategory.OBJECTS,
														false), FUSION("FUSION", null, StudyLayerList.LayerCategory.PLANES, false);

		private String name; //This is for displaying in the GUI
		private String modality; //this is for reading the layers and in the DICOM header
		private boolean isRT;
		private StudyLayerList.LayerCategory category;

		/**
		 * Create a new layer type from a name and modality
		 * 
		 * @param name
		 * @param modality
		 * @param category
		 * @param isRT
		 *            <code>true</code> if this is an RT layer
		 */
		private LayerType(String name, String modality, StudyLayerList.LayerCategory category, boolean isRT) {
			this.name = name;
			this.isRT = isRT;
			this.category = category;
			this.modality = modality;
		}

		public String getName() {
			return name;
		}

		public boolean isRT() {
			return isRT;
		}

		public String getModality() {
			return modality;
		}

		public StudyLayerList.LayerCategory getCategory() {
			return category;
		}

	} // LayerType

	private LayerType type = LayerType.RTSTRUCT;

	// possible status values
	public static final int LAYER_MODIFIABLE = 1; // can we change it or not in the gui
	public static final int LAYER_INIT = 2; // have we initialised it or not
	private int layerStatus = LAYER_MODIFIABLE;

	/** Is the layer to be displayed onscreen */
	private boolean displayed = true;

	/** Cache the reference to the dicomHeader for this layer */
	private dicomHeader myDicomHeader = null;

	/** Flag to signal if the layer has been correctly loaded so that it can be displayed */
	private boolean ready = false;

	// Constants for attributes
	public static final int CURRENT = 0;
	public static final int NAME = 1;
	public static final int TYPE = 2;
	public static final int INSTITUTION = 3;
	public static final int PHYSICIAN = 4;
	public static final int DESCRIPTION = 5;
	public static final int MANUFACTURER = 6;
	public static final int DATE = 7;
	public static final int MODIFIABLE = 8;
	public static final int VISIBLE = 9;

	/**
	 * StudyLayer constructor comment.
	 */
	protected StudyLayer(StudyLayerList ll, String name) {
		super();
		this.myStudyLayerList = ll;
		setName(name);
	}

	/** The StudyLayerList that contains this layer */
	public StudyLayerList getStudyLayerList() {
		return myStudyLayerList;
	}

	/**
	 * Returns a JList with all comments in it.
	 * 
	 * @return javax.swing.JList
	 */
	JList getCommentList() {
		// if no JList created yet...
		if (myCommentList == null)
			myCommentList = new JList(comments);
		return myCommentList;
	}

	/** Gets the name of this StudyLayer */
	String getName() {
		return name;
	}

	protected void extractInfoFromHeader(dicomHeader dh) {
		// Missing header values become empty strings. This keeps getExtendedName and
		// getExtendedOrigin safe, since they call isEmpty on these fields.
		String or = (String) dh.getTlvValue(0x00080070); // Manufacturer
		String inst = (String) dh.getTlvValue(0x00080080); // Institution Name
		String phys = (String) dh.getTlvValue(0x00080090); // Referring Physician's Name
		String desc = (String) dh.getTlvValue(0x00081030); // Study Description

		setOrigin(or != null ? or : "");
		setInstitution(inst != null ? inst : "");
		setPhysician(phys != null ? phys : "");
		setDescription(desc != null ? desc : "");
	}

	/**
	 * Sets the name of this StudyLayer.
	 */
	void setName(String id) {
		name = id;
	}

	/** Whether this layer is displayed */
	public boolean isDisplayed() {
		return (displayed);
	}

	/** Determine whether a given layer is displayed */
	void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	public int getStatus() {
		return layerStatus;
	}

	/**
	 * Set the status of the layer to one of:
	 * <ul>
	 * <li>{@link #LAYER_INIT}
	 * <li>{@link #LAYER_MODIFIABLE}
	 */
	void setStatus(int status) {
		layerStatus = status;
	}

	/** Is this layer modifiable */
	public boolean isModifiable() {
		return (layerStatus == LAYER_MODIFIABLE);
	}

	/** Get the layer origin in extended form (Institution + Manufacturer) */
	public String getExtendedOrigin() {
		// Despite the local names, the institution comes first and the manufacturer is shown in
		// parentheses. For example, an empty institution with manufacturer "Lorratec" gives
		// "[Unknown] (Lorratec)".
		String manu = (!institution.isEmpty()) ? institution : "[Unknown]";
		String mod = (!manufacturer.isEmpty()) ? manufacturer : "[Unknown]";
		return manu + " (" + mod + ")";
	}

	/** Get the layer origin */
	String getOrigin() {
		return manufacturer;
	}

	/** Set the origin of the layer, usually the manufacturer */
	public void setOrigin(String type) {
		manufacturer = type;
	}

	public dicomHeader getDicomHeader() {
		return (myDicomHeader);
	}

	public void setDicomHeader(dicomHeader myDicomHeader) {
		this.myDicomHeader = myDicomHeader;
	}

	public LayerType getType() {
		return type;
	}

	public void setType(LayerType type) {
		this.type = type;
	}

	public boolean isCurrent() {
		StudyLayerList sll = getStudyLayerList();
		if (sll == null)
			return false;

		for (StudyLayerList.LayerCategory cat : StudyLayerList.LayerCategory.values()) {
			if (sll.getCurrentLayer(cat) == this) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a copy of this StudyLayer in the given StudyLayerList.
	 */
	abstract StudyLayer copy(StudyLayerList ll);

	/** Copy the data the newly created copy of this layer */
	protected void copyData(StudyLayer sl) {
		// Only the type and the comments are copied. The origin fields and the header are left to
		// subclasses.
		if (sl == null)
			return;

		sl.setType(getType());
		copyComments(sl);
	}

	/** Removes me and my contours everywhere */
	void removeMe() {
		// This fails if the layer has already been removed, because the layer list is cleared at
		// the end.
		dicomStudy ds = getStudyLayerList().getDicomStudy();
		if (ds != null && ds.data != null) {
			for (int i = 0; i < ds.data.size(); i++) { // remove this layer me from all dicomImages
				dicomImage di = (dicomImage) ds.data.get(i);
				ImageLayer il = di.getImageLayers().getImageLayer(this);
				if (il != null)
					di.getImageLayers().removeLayer(il);
			}
		}
		dm doc = (dm) getDocument();
		if (doc != null) {
			doc.killChildren();
		}
		// Detaching the layer from its list makes isCurrent return false. Calls that go through
		// the list, such as setElement and copyOnto, then fail.
		myStudyLayerList = null;
	}

	/** Get the number of comments attached to this layer */
	int getNumberOfComments() {
		if (comments == null)
			return 0;
		return comments.size();
	}

	/**
	 * Get the comment at a specific position.
	 * 
	 * @param i
	 *            Index to the comment to be returned.
	 * @return String[] elements are [author, text]
	 */
	String[] getCommentAt(int i) {
		if (comments == null) {
			return null;
		}

		// An out-of-range index returns null. Callers that index the result, such as copyComments,
		// must keep i below getNumberOfComments.
		if (i >= 0 && (comments.size() > i)) { // error-prevention
			return (String[]) comments.elementAt(i);
		}

		System.out.println("StudyLayer.getCommentAt: attempting to get unexisting comment at " + i);
		return null;
	}

	/**
	 * Add a new comment to the end of the list of comments.
	 * 
	 * @param author
	 *            Message author
	 * @param text
	 *            The message itself
	 */
	void addComment(String author, String text) {
		// A comment with a null author or null text is silently dropped.
		if ((comments != null) && (author != null) && (text != null)) {
			String comment[] = { author, text };
			comments.addElement(comment);
		}
	}

	/**
	 * Copies the comments of this StudyLayer to another one.
	 * 
	 * @param sl
	 *            Destination StudyLayer
	 */
	void copyComments(StudyLayer sl) {
		if (sl != null) {
			if (comments == null) {
				return;
			}
		} else
			return;

		for (int i = 0; i < getNumberOfComments(); i++) {
			String temp[] = getCommentAt(i);

			String author = temp[0];
			String text = temp[1];
			sl.addComment(author, text);
		}
	}

	/**
	 * Fills the StudyLayer's comments list with contents from a given dicomHeader dh. Used for initialising StudyLayers
	 * from existing dicom files.
	 * 
	 * @param dh
	 *            dicomHeader containing comments.
	 * @return boolean Returns "true" if comments were initialised or "false" if not.
	 */
	boolean initPrivateStudyLayerCommentsFromHeader(dicomHeader dh) {

		if (comments == null) {
			return (false);
		}
		// All comments are kept in a single private sequence. Each item in the related TLVs is a
		// Vector of TLVs holding one comment.
		dicomTLV t = dh.getLorratecPrivateTLV(0x30050000);

		if (t == null) {
			return (false);
		}
		Vector tempRel = t.getRelatedTLV();
		if (tempRel == null) {
			return (false);
		}
		for (Object aTempRel : tempRel) {
			Vector version = (Vector) aTempRel;
			String author = "";
			String text = "";

			// An item that lacks the text or the author tag still adds a comment, with an empty
			// string for the missing field. If a tag appears twice, the last one wins.
			for (int j = 0; j < version.size(); j++) {
				t = (dicomTLV) version.elementAt(j);

				if (t.getTag() == 0x4008010B) {
					text = t.getString();
				}
				if (t.getTag() == 0x4008010C) {
					author = t.getString();
				}
			}
			// Comments are appended, so calling this twice on the same header duplicates them.
			addComment(author, text);
		}
		return (true);
	}

	/**
	 * Saves the StudyLayer's comments list as a private sequence into the given dicomHeader.
	 * 
	 * @param dh
	 *            The destination dicomHeader.
	 */
	void savePrivateStudyLayerCommentsToHeader(dicomHeader dh) {
		if ((getNumberOfComments() == 0) || (dh == null)) {
			return;
		}

		// The sequence is built before the existing block is removed. Its group decides which
		// private elements get replaced.
		dicomTLV t = buildPrivateStudyLayerCommentSequence();
		if (t == null)
			return;

		/* if there is a comment list present in dh, remove it */
		dh.removeTMPrivateBlockElements(t.getGroup());

		/* add StudyLayer comment sequence to dh */
		dh.addAPrivateTLV(t);
	}

	/**
	 * Creates a sequence with all comments of this layer. Each element-member of the sequence has a text comment (tag:
	 * 0x4008010B) and an author (tag: 0x4008010C).
	 * 
	 * @return dicomTLV A sequence of comments.
	 */
	private dicomTLV buildPrivateStudyLayerCommentSequence() {

		dicomTLV res = new dicomTLV(0x30050000, new byte[0]);
		// There is one Vector per comment, holding text then author. The reader above depends on
		// these same two tags.
		res.relatedTLV = new Vector(); // this will become a vector of sequences; each sequence describing one comment

		/* this is wasteful but should make things much clearer */
		dicomTLV t = null;

		// for every comment...
		for (int i = 0; i < getNumberOfComments(); i++) {
			Vector elem = new Vector();

			t = new dicomTLV();
			t.createFromString(0x4008010B, getCommentAt(i)[1]);
			// makeItEven pads each value to an even length, as DICOM requires for element values.
			t.makeItEven();
			elem.addElement(t);

			t = new dicomTLV();
			t.createFromString(0x4008010C, getCommentAt(i)[0]);
			t.makeItEven();
			elem.addElement(t);

			res.relatedTLV.add(elem);
		}

		return res;
	}

	/**
	 * Displays an error message telling that the current layer may not be modified.
	 * 
	 * @param f
	 *            Frame
	 */
	public static void unmodifiableLayer(Frame f) {
		LorratecDialog.dialog(Language.translate("Permission denied"), Language.translate("The current layer may not be modified.") + "\n"
				+ Language.translate("Please select a modifiable layer first."), Language.translate("OK"), null, f,
				LorratecDialog.ICON_ERROR);
	}

	/** Get the SOPInstanceUID */
	protected String getInstanceUID() {
		if (getDicomHeader() == null)
			return (null);
		return ((String) dicomHeader.getTlvValue(0x00080018, getDicomHeader()));
	}

	/** Get the date when the layer has been created */
	protected String getCreationDateTime() {
		// A modifiable layer has no creation date. Its null makes getExtendedName prefix "New".
		if (isModifiable())
			return null;

		dicomHeader dh = getDicomHeader();
		if (dh == null)
			return null;

		return dh.getCreationDateTime();
	}

	/** Get the layer name */
	public String getExtendedName() {

		String extended = getType().getName();
		// Each field is added only when it is not empty, and a comma is placed between fields that
		// are present. For example, with a physician and a manufacturer but no institution, the
		// result is "RT STRUCT from Dr X, Lorratec".
		if (!getInstitution().isEmpty() || !getPhysician().isEmpty() || !getOrigin().isEmpty()) {
			extended += (" " + Language.translate("from"));

			if (!getPhysician().isEmpty()) {
				extended += (" " + getPhysician());
				if (!getInstitution().isEmpty() || !getOrigin().isEmpty()) {
					extended += (",");
				}
			}

			if (!getInstitution().isEmpty()) {
				extended += (" " + getInstitution());
				if (!getOrigin().isEmpty()) {
					extended += (",");
				}
			}

			if (!getOrigin().isEmpty()) {
				extended += (" " + getOrigin());
			}
		}
		String date = getCreationDateTime();
		if (date == null) {
			extended = Language.translate("New") + " " + extended;
		} else {
			// An empty date from a saved header adds no suffix at all.
			if (!date.isEmpty()) {
				extended += (" " + Language.translate("created on") + " " + date);
			}
		}
		return extended;
	}

	/**
	 * Get the institution that created the dicomHeader
	 * 
	 * @return String
	 */
	public String getInstitution() {
		return institution;
	}

	/**
	 * Set the institution name
	 * 
	 * @param string
	 *            java.lang.String
	 */
	public void setInstitution(String string) {
		institution = string;
	}

	/**
	 * Copy the data from this layer onto the target layer
	 * 
	 * @param iwFrom
	 *            Source ImageWindow
	 * @param iwTo
	 *            Target ImageWindow
	 * @return 0 if correct
	 */
	public int copyOnto(ImageSliceViewer iwFrom, ImageSliceViewer iwTo) {

		// Source images come from this layer's own study and target images from iwTo's study. They
		// are paired by index, so both selections must hold the same number of images.
		Vector from = getStudyLayerList().getDicomStudy().getSelectedImages();
		Vector to = iwTo.getDicomStudy().getSelectedImages();

		if (from.size() != to.size()) {
			LOGGER.error("StudyLayer.copyOnto: different numbers of selected images");
			return (-1);
		}

		if (iwFrom instanceof ImageWindow) {
			((ImageWindow) iwFrom).doEditDeleteUnselected(false);
		}

		// Each source image takes its paired target's UID. The layer saved below then references
		// the target images, so initLayers on iwTo can attach it to them.
		for (int i = 0; i < to.size(); i++) {
			dicomImage diFrom = (dicomImage) from.elementAt(i);
			dicomImage diTo = (dicomImage) to.elementAt(i);
			diFrom.setUID(diTo.getUID());
		}
		// Clearing the cached header before saveAsDicom makes the save work without the source
		// study's header. The header given by generalInfoHeader, taken from the first target
		// image, is used in its place.
		setDicomHeader(null);
		try {
			SaveStudyLayerInformation ssli = new SaveStudyLayerInformation();
			ssli.displayImageWindow = iwFrom;

			File temp = FileUtilities.createTempDirectory("tempSaved");
			ssli.destinationDirectory = temp.getAbsolutePath();

			// Index 0 exists only because the size check above passed and the selection is not
			// empty. If both selections are empty, this throws.
			dicomImage di = (dicomImage) to.elementAt(0);
			ssli.generalInfoHeader = di.getDicomHeader();

			saveAsDicom(ssli);
			// The layer is reloaded into the target viewer from the temporary directory. That
			// directory is not deleted here.
			iwTo.getStudyLayers().initLayers(iwTo, temp.getAbsolutePath());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		// The source viewers are closed even when the save threw an IOException. In that case the
		// method still returns 0.
		iwFrom.closeViewersForThisElement(true);
		return (0);
	}

	/** Return the instance of the LayerType that represents that modality */
	public static LayerType getTypeFromModality(String modality) {
		// The argument must be non-null. Unknown or absent modalities fall back to FUSION, because
		// the modality-less types (CURVE, OVERLAY, FUSION) can never match.
		String mod = modality.trim();
		for (LayerType lt : LayerType.values()) {
			if (lt.getModality() != null && lt.getModality().equals(mod))
				return lt;
		}
		return (LayerType.FUSION);
	}

	/**
	 * Generate this StudyLayer's underlying dicom data and link it to this layer as an element.
	 * <p>
	 * The layer is saved as DICOM into a temporary folder, a document is created from the saved files and its first
	 * element is set as the element of this layer. The temporary folder is deleted afterwards.
	 * 
	 * @param ssli
	 *            SaveStudyLayerInformation that contains information as to how the saving is to be done, which
	 *            attributes to save and where to save them. If <code>null</code>, a default one is created.
	 * @param forceRecreateHeader
	 *            Whether the header must be recreated when saving.
	 */
	protected void generateElement(SaveStudyLayerInformation ssli, boolean forceRecreateHeader) {
		File tempDir = null;

		// Without the linkPermission property, nothing is saved, no element is linked and the
		// status stays unchanged.
		if (!thisLorratecApplication.getBooleanProperty("linkPermission", false))
			return;

		try {
			if (ssli == null) {
				ssli = new SaveStudyLayerInformation();
				ssli.layerSaveType = getType();

				// This path is used only when ssli is null, so it is the only case where tempDir
				// is set before the try. When the caller passes ssli, tempDir comes from its
				// destinationDirectory, and the finally block deletes that directory too.
				tempDir = FileUtilities.getTempFileName(null, "generateElemDir", null);
				ssli.destinationDirectory = tempDir.getAbsolutePath();
				ssli.destinationFileName = "tempSaved";

				ssli.displayImageWindow = myStudyLayerList.getReferenceImageWindow();
			}

			ssli.forceRecreateHeader = forceRecreateHeader;

			// Save to disk in the temporary folder
			tempDir = new File(ssli.destinationDirectory);
			// The result of mkdir is ignored. An existing directory is reused, and any files
			// already in it are added to the document as well.
			tempDir.mkdir();
			saveAsDicom(ssli);

			// list() returns null if the directory could not be created or read. The
			// NullPointerException that follows still runs the cleanup in finally.
			if (tempDir.list().length != 0) {
				Vector files = new Vector();

				String fList[] = tempDir.list();
				for (String aFList : fList) {
					files.addElement(tempDir.getAbsolutePath() + File.separator + aFList);
				}

				DocumentCreator dc = new DocumentCreator();
				dm doc = dc.createDocumentFromFiles(files);
				// Only the first element of the created document is linked to this layer. Any
				// other elements are dropped when the directory is deleted.
				ElMM elem = (ElMM) doc.getElementsVector().elementAt(0);
				setElement(elem);
				if (LOGGER.isDebugEnabled())
					LOGGER.info("StudyLayer.generateElement: generated " + elem.getId());
				// The layer becomes non-modifiable only when at least one file was written. After
				// this, getCreationDateTime reads the header date.
				setStatus(LAYER_INIT);
			}
		} finally {
			try {
				if (tempDir != null) {
					// Cleanup errors are swallowed, so a delete that fails does not hide the
					// outcome of the save.
					FileUtilities.deleteDir(tempDir.getAbsolutePath(), true, false);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Write the data for this layer as DICOM, as described by the given SaveStudyLayerInformation.
	 */
	protected abstract void saveAsDicom(SaveStudyLayerInformation ssli);

	/**
	 * Sets the linked element that contains this StudyLayer. This overrides the regular linked element behavior in
	 * order to add this layer to the initialised list and to link the element to the dicomStudy.
	 * 
	 * @param element
	 *            ElMM element of this layer
	 */
	@Override
	public void setElement(ElMM element) {
		super.setElement(element);
		// The order of these calls matters. super.setElement runs first, then the list registers
		// this layer. Both calls need getStudyLayerList to be non-null, so this must not be called
		// after removeMe.
		getStudyLayerList().addInitialisedElement(this);
		// Linking to the study id ties the generated element to its parent study.
		element.addLinkedFatherId(getStudyLayerList().getDicomStudy().getId());
	}

	/**
	 * Returns the layer description
	 * 
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Return the physician
	 * 
	 * @return String
	 */
	public String getPhysician() {
		return physician;
	}

	/**
	 * Sets the description of the layer
	 * 
	 * @param string
	 *            java.lang.String
	 */
	public void setDescription(String string) {
		description = string;
	}

	/**
	 * Sets the physician
	 * 
	 * @param string
	 *            java.lang.String
	 */
	public void setPhysician(String string) {
		physician = string;
	}

	/**
	 * An out-of-range property throws ArrayIndexOutOfBoundsException.
	 */
	public static String getPropertyName(int property) {
		return columnNames[property];
	}

	private static final String[] columnNames = { Language.translate("Current"), Language.translate("Name"), Language.translate("Type"),
			Language.translate("Institution"), Language.translate("Physician"), Language.translate("Description"),
			Language.translate("Manufacturer"), Language.translate("Creation date"), Language.translate("Modifiable"),
			Language.translate("Display") };

	public boolean isPropertyEditable(int property) {
		// The modifiable, type, date and manufacturer properties cannot be edited
		if (property != MODIFIABLE && property != TYPE && property != DATE && property != MANUFACTURER) {
			// An unmodifiable layer can still be made current or shown and hidden.
			if (isModifiable() || property == CURRENT || property == VISIBLE) {
				return (true);

			}
		}
		return (false);
	}

	public Object getPropertyValue(int property) {

		switch (property) {
		case CURRENT:
			return (isCurrent());
		case NAME:
			return (getName());
		case TYPE:
			return (getType().getName());
		case INSTITUTION:
			return (getInstitution());
		case PHYSICIAN:
			return (getPhysician());
		case DESCRIPTION:
			return (getDescription());
		case MANUFACTURER:
			return (getOrigin());
		case DATE:
			return (getCreationDateTime());
		case MODIFIABLE:
			return (isModifiable());
		case VISIBLE:
			return (isDisplayed());
		}

		return (null);
	}

	public void setPropertyValue(Object value, int property) {

		switch (property) {

		case CURRENT:
			// Making a layer not current is ignored. Only true selects this layer.
			boolean state = (Boolean) value;
			if (state) {
				myStudyLayerList.setCurrentLayer(this);
				myStudyLayerList.getReferenceImageWindow().repaintMyDicomStudySlices();
			}
			break;
		case NAME:
			setName(value.toString());
			break;
		case INSTITUTION:
			setInstitution(value.toString());
			break;
		case PHYSICIAN:
			setPhysician(value.toString());
			break;
		case DESCRIPTION:
			setDescription(value.toString());
			break;
		case VISIBLE:
			setDisplayed((Boolean) value);
			myStudyLayerList.getReferenceImageWindow().redrawMyDicomStudy();
			break;
		default:
			break;
		}

	}

	/**
	 * Is a layer of a certain type allowed to be initialised. RT layers require that an RT capabilities license is
	 * installed.
	 * 
	 * @param type
	 *            Type of layer
	 * @return <code>true</code> if initialisation of this layer type is allowed
	 */
	protected static boolean isTypeInitAllowed(LayerType type) {
		if (type.isRT()) {
			return (Capabilities.isRT());
		} else {
			return (true);
		}
	}

	/**
	 * Retrieves whether this type of layer is a fusion layer, which by default is not.
	 */
	public boolean isFusionLayer() {
		return (false);
	}

	/** Check if the layer has been correctly initialised and was loaded from disk. */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Sets the ready flag.
	 * 
	 * @param ready
	 *            <code>true</code> if this layer has been correctly initialised and was loaded from disk
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
		// We log here the time when we finished the layer init
		PERF_LOGGER.info("End initialising layer of type " + type);
	}

	/**
	 * Returns <code>true</code> if this layer is empty
	 */
	public abstract boolean isEmpty();
}
