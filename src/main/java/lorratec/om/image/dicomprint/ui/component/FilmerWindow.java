/*
 * Runs the filmer frame: rendered preview images are placed into the boxes of print layouts, one
 * layout per page (film), edited, then sent to paper print, DICOM print or DICOM store
 * destinations. The static previewImages renders images on a background thread with a shared slice
 * generator, then on the Swing thread opens a window or appends to the one held in
 * currentInstance. Editing changes the pages list and the currentPage index, then
 * buildPreviewPanel recreates one component per box. Preset sends run on a worker thread; each
 * action reports to disposeAfterAction, which counts completions, then audits and closes or offers
 * retries.
 */
package lorratec.om.image.dicomprint.ui.component;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.core.utils.PreferencesUtils;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.FileLoadDescriptor;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalToggleButtonUI;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.awt.AbstractFrame;
import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.InfoPanel;
import lorratec.awt.ProgressGlassPane;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.layouts.WrapLayout;
import lorratec.db.Doctor;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.om.FilmerActionPanel;
import lorratec.om.FilmerDestinationAction;
import lorratec.om.FilmerDestinationActionType;
import lorratec.om.FilmerDestinationPreset;
import lorratec.om.FilmerDestinationPresetButton;
import lorratec.om.FilmerDestinationPresetDialog;
import lorratec.om.FilmerDestinationPresetManager;
import lorratec.om.Viewer;
import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomSendChooser;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.FilmerWindowTransferable;
import lorratec.om.image.FilmerWindowTransferableHandler;
import lorratec.om.image.IImageWindowPrintProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.Info;
import lorratec.om.image.Offset;
import lorratec.om.image.PresetManager;
import lorratec.om.image.ReferenceGridManager;
import lorratec.om.image.LorratecPrintJob;
import lorratec.om.image.action.window.impl.PublishAction;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomprint.DicomPrint;
import lorratec.om.image.dicomprint.DicomPrintOptions;
import lorratec.om.image.dicomprint.DicomPrinterInfo;
import lorratec.om.image.dicomprint.DicomPrinterPresetManager;
import lorratec.om.image.dicomprint.action.FilmerImageAction;
import lorratec.om.image.dicomprint.enums.FilmSize;
import lorratec.om.image.dicomprint.enums.FilmerSendData;
import lorratec.om.image.dicomprint.exception.DicomPrintCancelException;
import lorratec.om.image.dicomprint.image.FilmerImagePosition;
import lorratec.om.image.dicomprint.image.FilmerImagePositionTransferable;
import lorratec.om.image.dicomprint.image.FilmerObjectsProvider;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutBox;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutButton;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutDialog;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutPresetManager;
import lorratec.om.image.dicomprint.ui.layout.PreviewConstrainedLayoutManager;
import lorratec.om.image.events.ContrasteAndLuminanceParamEvent;
import lorratec.om.image.events.DisplayedImageParamEvent;
import lorratec.om.image.events.OffsetParamEvent;
import lorratec.om.image.events.ZoomParamEvent;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.Condition;
import lorratec.util.Controler;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.Print;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecDialogCommon;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.properties.IPropertyObject;
import lorratec.util.properties.PropertiesObjects;
import lorratec.worklist.WkObject;

/**
 * Only one filmer is tracked at a time, in the static currentInstance; the IEventListener role
 * serves to rebuild the destination buttons when the destination preset manager reports a changed
 * preset list.
 */
public final class FilmerWindow extends JFrame implements IEventListener {
	/**
	 * Application property that makes manageReportAndExitEvent start a film send to the default
	 * destination before asking to close; false when the property is unset.
	 */
	private static final String FILMER_REPORTANDEXIT_DICOMSEND = "filmer.reportAndExit.DicomSend";
	private static final boolean DEFAULT_VALUE_FILMER_REPORTANDEXIT_DICOMSEND = false;
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
	private static final Logger AUDIT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SIMPLE_AUDIT);
	/**
	 * Set by setVisible(true) and cleared by setVisible(false), dispose and sendFromPreset;
	 * previewImages appends to this window while it is non-null and opens a new filmer otherwise.
	 * Showing a second filmer replaces the reference without closing the first one.
	 */
	private static FilmerWindow currentInstance = null;
	private static final String FILM_LABEL = "FILM";
	/**
	 * Key of the application property whose value initialize passes to bindToCoordinate together
	 * with the computed default bounds.
	 */
	private static final String FILMER_BOUNDS_PROPERTY_NAME = "filmerBounds";
	/**
	 * Key of the boolean property holding the anonymize checkbox state; read in the constructor
	 * and written back on window closing only when the value changed.
	 */
	private static final String FILMER_ANONYMIZE_PROPERTY = "filmer.anonymize";

	/**
	 * Gets the open instance of the filmer
	 * 
	 * @return the open instance or null
	 */
	public static FilmerWindow getOpenInstance() {
		return currentInstance;
	}

	private ActionsToolbar toolbar;

	private JPanel sendPresetsPanel;

	/**
	 * Manual destination chooser; its action listener enables sendButton, and the send button
	 * sends whatever preset this panel returns at the moment of the click.
	 */
	private FilmerActionPanel manualSendPanel = new FilmerActionPanel(this);

	/**
	 * Destination preset buttons created by buildPresetPanel; enableButtons enables each one only
	 * while the filmer holds at least one image.
	 */
	private ArrayList<FilmerDestinationPresetButton> actionButtons = new ArrayList<>();


	private FilmerDestinationPresetManager filmerDestinationManager = FilmerDestinationPresetManager.getPresetManager();

	private static final String HAND_BIG_IMG= "hand_white_32.png";

	private JButton sendButton = new JButton(Language.translate("Send"));

	/**
	 * Static, so it is shared by all filmer windows: created on first show, added to ViewerManager
	 * on each setVisible(true), and removed and nulled by setVisible(false) or dispose.
	 */
	private static VMListener vmListener;
	/**
	 * Created once per window on first show and set on every image present at that moment.
	 */
	private ImageListener imageListener;

	/**
	 * Selecting this turns printText off in printOptions through the item listener added in
	 * getActionsPanel; FilmerPrintProvider reads printText to decide whether to draw header and
	 * footer.
	 */
	private JCheckBox anonymizeImages = new JCheckBox(Language.translate("Remove text from printed images"));
	/**
	 * Shown by addImageAtEnd when the user keeps images of a second patient in this filmer, hidden
	 * again when a new image matches the single patient already present.
	 */
	private JLabel warningLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("dialog-warning-orange_16.png"));

	private Controler controler;

	private DicomPrintLayoutPresetManager layoutPresetMgr = DicomPrintLayoutPresetManager.getPresetManager();

	private DicomPrinterPresetManager printerPresetMgr = DicomPrinterPresetManager.getPresetManager();

	private DicomSendPresetManager senderPresetMgr = DicomSendPresetManager.getPresetManager();

	private DicomPrintOptions printOptions;
	/**
	 * Nulled by clean() during dispose; addImages and ImageListener test for null to detect that
	 * this window has been disposed.
	 */
	private SelectedPreviewImages selectedImages = new SelectedPreviewImages();
	/**
	 * Pages in display and print order; each holds at most one image per box of its own layout,
	 * and empty pages may remain, for example those appended by onGotoNextFilm.
	 */
	private List<FilmerPage> pages = new ArrayList<>();
	/**
	 * Index into pages of the shown film; -1 while there are no pages. getCurrentPage returns null
	 * for any value outside the list.
	 */
	private int currentPage = -1;

	/**
	 * Handed to the paper print job created in onPaperPrint and installed as the frame's glass
	 * pane by initialize.
	 */
	private ProgressGlassPane progressGlassPane;

	/**
	 * Static renderer shared by every preview computation; created lazily from an empty study and
	 * afterwards only reconfigured (fusion controller, reference grid) by each call.
	 */
	private static ImageWindow sliceGenerator;
	private static final String PROPERTY_SEND_TYPE = "filmerDefaultSendType";
	private InfoPanel infoPanel = new InfoPanel();

	/**
	 * Static copy of the calling viewer's reference grid, replaced by previewImages whenever the
	 * controler is an ImageSliceViewer and bound to the slice generator in computePreviewImages.
	 */
	private static ReferenceGridManager referenceGridManager;
	private JPanel jContentPane;

	private JPanel topPanel;

	private JPanel actionsPanel;

	private JPanel centerPanel;

	private JPanel eastPanel;
	private JPanel cornerPanel;
	private JPanel westPanel;

	private JPanel imagePanel;
	private JLabel filmLabel;
	private JButton gotoBeginButton;
	private JButton gotoPreviousFilmButton;
	private JScrollBar scrollbar;
	private JPanel lastUsedLayoutsPanel;
	private JButton gotoNextFilmButton;
	private JButton gotoEndButton;
	private JButton deleteButton;
	private JButton arrangeButton;
	private JButton rotateButton90;
	private JButton rotateButton270;
	private JButton exitButton;
	private ImageWindow.NonFocusCheckBox exitAutomatically;
	private JLabel selectedLabel;
	

	/**
	 * Target study chosen in the patient selection dialog during a DICOM send and reset to null at
	 * the start of each send. When set, getDicomSendImages prefers it as reference study and
	 * copies the reference patient data into every header, and the audit reports it as the
	 * selected patient.
	 */
	private ElMM.StudyIdentifier studyToMergeTo;

	private static IEventProducer eventProducer;

	/**
	 * Recreated by every buildPreviewPanel from the current orientation and installed on
	 * centerPanel.
	 */
	private PreviewConstrainedLayoutManager previewConstrainedLayoutManager;

	/**
	 * Global construction method used by static method {@link #previewImages(float, DisplayedStudy, List, DicomPrintOptions, Frame, Controler, boolean)}
	 * @param printOptions the print options, content ratio, content position, ...
	 * @param images the filmer images
	 * @param controler the controler
	 */
	private FilmerWindow(DicomPrintOptions printOptions, List<FilmerImage> images, Controler controler) {
		// printOptions must be set before initialize, because building the image panel calls
		// buildPreviewPanel, which reads the layout from it; images are added only after the
		// panels exist so that addImages can navigate to a page and rebuild the preview.
		this.controler = controler;
		this.printOptions = printOptions;
		setIconImage(ImageIconManager.getInstance().retrieveImage("lorratecPreview.gif"));
		initialize();
		addImages(images);
		// JCheckBox fires its item listener only when the state changes, so a stored true here
		// also switches printText off in printOptions.
		anonymizeImages.setSelected(thisLorratecApplication.getBooleanProperty(FILMER_ANONYMIZE_PROPERTY, false));
		try {
			// Saved bounds are restored only when a preferences node exists for this class;
			// otherwise the centered default computed in initialize stays.
			if(Preferences.userRoot().nodeExists(PreferencesUtils.nodeName(getClass()))) {
				AbstractFrame.restoreBoundsFromPreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));
			}
		} catch (BackingStoreException e) {
			LOGGER.error("Not possible to get the last size and position of the filmer window: ", e);
		}
		FilmerWindow.getEventProducer().fireEvent(new RecordedItemEvent("Viewer Type", "Filmer"));
		// Persists the anonymize choice only when it differs from the stored property, then
		// disposes the window.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosed(e);
				boolean newAnonymizedValue = anonymizeImages.isSelected();
				if (thisLorratecApplication.getBooleanProperty(FILMER_ANONYMIZE_PROPERTY, false) != newAnonymizedValue) {
					thisLorratecApplication.setBooleanProperty(FILMER_ANONYMIZE_PROPERTY, newAnonymizedValue);
					thisLorratecApplication.saveThisUserParameter(FilmerWindow.this, FILMER_ANONYMIZE_PROPERTY);
				}
				dispose();
			}
		});
		// Registered so that eventReceived can rebuild the destination buttons when the preset
		// list changes.
		filmerDestinationManager.getEventProducer().addEventListener(this);
	}

	private void saveWindowPosition() {
		// Called from dispose so that the next filmer can reopen at the same bounds.
		AbstractFrame.saveBoundsInpreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));
	}

	/**
	 * Gets all the pages that are not empty.
	 * 
	 * @return a list of pages that are not empty
	 */
	private List<FilmerPage> getUnemptyPages() {
		// Printing and film export work on this list, so page numbers used by FilmerPrintProvider
		// count only non-empty pages: with pages [A, empty, B], print page 1 is B.
		List<FilmerPage> result = new ArrayList<>();
		for (FilmerPage page : pages)
			if (!page.isEmpty())
				result.add(page);
		return result;
	}

	/**
	 * Tells if the image list contains 'a hole' : if a page has some free
	 * locations and the next page has a filled location, then printing will produce gaps,
	 * since images can't flow from one page to the other.
	 * 
	 * @return true if there is a hole and a {@link #onArrange() can help to solve the problem.}
	 */
	private boolean containsHole() {
		// Walks boxes from the last box of the last page backwards; after the first image is met,
		// any empty box means an earlier gap. Example with a 2x2 layout and one page [A, null, B,
		// null]: reversed it reads null, B, null, so the second null returns true; [A, B, null,
		// null] returns false because the trailing empties come before any image in the reversed
		// walk.
		List<FilmerPage> pagesRev = new ArrayList<>(pages);
		Collections.reverse(pagesRev);
		boolean reachedLastImage = false;
		for (FilmerPage page : pagesRev) {
			List<DicomPrintLayoutBox> boxesRev = new ArrayList<>(page.getLayout().getBoxes());
			Collections.reverse(boxesRev);
			for (DicomPrintLayoutBox box : boxesRev) {
				FilmerImage filmerImage = page.get(box);
				if (reachedLastImage) {
					if (filmerImage == null)
						return true;
				} else if (filmerImage != null)
					reachedLastImage = true;
			}
		}
		return false;
	}

	/**
	 * Only pages and currentPage are reset; previewImages follows this with addImages, which
	 * rebuilds the preview when at least one image is added.
	 */
	private void clear() {
		pages.clear();
		currentPage = -1;
	}

	private int getNumberOfImages() {
		return getFilmerImages().size();
	}

	/**
	 * Gets all the images that are in the filmer.
	 * 
	 * @return a list of all images that are in the filmer
	 */
	public List<FilmerImage> getFilmerImages() {
		return getFilmerImages(pages);
	}

	/**
	 * Gets all the images that are in a list of pages.
	 * 
	 * @param pages the list of pages
	 * @return a list of all images that are in the source list of pages
	 */
	public static List<FilmerImage> getFilmerImages(List<FilmerPage> pages) {
		// Order is page order, then layout box order within a page, with empty boxes skipped;
		// selectBetweenExtremities relies on this order for range selection.
		List<FilmerImage> images = new ArrayList<>();
		for (FilmerPage page : pages) {
			List<DicomPrintLayoutBox> boxes = page.getLayout().getBoxes();
			for (DicomPrintLayoutBox box : boxes) {
				FilmerImage filmerImage = page.get(box);
				if (filmerImage != null)
					images.add(filmerImage);
			}
		}
		return images;
	}

	/**
	 * Tries to add a list of images to the filmer, at the end.
	 * @param newImages the list of new images
	 */
	private void addImages(List<FilmerImage> newImages) {
		// Tracks the page of the last successful insertion so the view can jump there afterwards.
		int pageOfLastInserted = -1;
		for (int i = 0; i < newImages.size(); i++) {
			pageOfLastInserted = addImageAtEnd(newImages.get(i));
			// addImageAtEnd disposes this window when the user opts for a new filmer, and dispose
			// leaves selectedImages null, which is what this test detects.
			if (selectedImages == null) {
				// This window was replaced by a new filmer, which receives the remaining images
				FilmerWindow newWindow = getOpenInstance();
				if (newWindow != null && i + 1 < newImages.size())
					newWindow.addImages(newImages.subList(i + 1, newImages.size()));
				return;
			}
		}
		if (pageOfLastInserted < 0)
			// The last image was not added to this filmer, so no UI update
			return;
		// Show last page where new image was inserted
		if (!onGotoFilm(pageOfLastInserted)) {
			// onGotoFilm returns false when the target is already the shown page and then skips
			// buildPreviewPanel, so the new image is shown by a plain repaint and the buttons are
			// refreshed here.
			repaint();
			enableButtons();
		}
	}

	/**
	 * Tries to add the image to the filmer, at the end.
	 * @param filmerImage the new image to add
	 * @return the index of the page where the image was successfully inserted or -1 if the image was not added to this filmer.
	 */
	private int addImageAtEnd(FilmerImage filmerImage) {
		// The patient check runs only when the filmer already holds images of exactly one patient;
		// an empty filmer or one already mixing patients accepts the image without asking. Dialog
		// result 0 opens a new filmer with this image, 2 cancels, and any other result keeps the
		// image here and shows the warning.
		List<FilmerImage> filmerImages = getFilmerImages();
		List<Patient> patients = VectorUtilities.collect(filmerImages, new Operation<FilmerImage, Patient>() {
			public Patient perform(FilmerImage object) {
				return object.getDicomStudy().getPatient();
			};
		});
		VectorUtilities.removeDoubleEntries(patients);
		if (patients.size() == 1) {
			if (!filmerImage.getDicomStudy().getPatient().equals(patients.get(0))) {
				int dialog = LorratecDialog.dialog(Language.translate("Different patient"), Language.translate("You are about to mix two patients in the same filmer.")
						+ "\n" + Language.translate("If you open a new filmer, the current filmer will be lost."), Language.translate("Open new filmer"),
						Language.translate("Continue in same filmer"), Language.translate("Cancel"), this, LorratecDialog.ICON_WARNING);
				if (dialog == 0) {
					// The new filmer receives the same printOptions object and controler as this
					// one.
					FilmerWindow filmerWindow = new FilmerWindow(printOptions, VectorUtilities.newVector(filmerImage), controler);
					// This window is disposed before the new one is shown, so dispose clears
					// currentInstance and the following setVisible(true) registers the new window.
					dispose();
					filmerWindow.setVisible(true);
					return -1;
				} else if (dialog == 2)
					return -1;
				else
					warningLabel.setVisible(true);
			} else
				warningLabel.setVisible(false);
		}

		// The first free box in page and box order is filled, so gaps left by deletions are reused
		// before any new page is created.
		for (FilmerPage page : pages) {
			List<DicomPrintLayoutBox> boxes = page.getLayout().getBoxes();
			for (DicomPrintLayoutBox box : boxes) {
				if (page.get(box) == null) {
					page.set(box, filmerImage);
					return pages.indexOf(page);
				}
			}
		}
		// No free box anywhere: a page with the current layout is appended and the image goes into
		// its first box; the returned index is that new last page.
		FilmerPage newPage = new FilmerPage(printOptions.getLayout());
		pages.add(newPage);
		newPage.set(newPage.getLayout().getBoxes().get(0), filmerImage);
		return pages.size() - 1;
	}

	/**
	 * Creates a list of images for preview, using other information
	 * 
	 * @param imageRatio the ratio of the image
	 * @param study the study
	 * @param slicesToPrint the list of slices to print
	 * @param printOptions the print options, content ratio, content position, ...
	 * @param progressMonitor the progress monitor, if not null
	 * @param isv the slice viewer providing the fusion co-registration, if not null
	 * @return the list of prepared images
	 */
	static List<FilmerImage> computePreviewImages(float imageRatio, DisplayedStudy study, List slicesToPrint,
			DicomPrintOptions printOptions, ProgressMonitor progressMonitor, ImageSliceViewer isv) throws DicomPrintCancelException {
		// Shared slice generator used to render the preview images
		if (sliceGenerator == null) {
			// The generator is built once from an empty study; every later call reuses it.
			DisplayedStudy dstudy = new DisplayedStudy(new dicomStudy(), new ImageWindowParam());
			sliceGenerator = FilmerImage.createSliceGeneratorForPreviewImages(dstudy,  null);
		}

		// Without a slice viewer the fusion controller is not touched, so the one set by an
		// earlier call remains on the shared generator.
		if(isv!=null) {
			sliceGenerator.setFusionCorregistrationController(isv.getFusionCorregistrationController());	
		}

		// The copy set by previewImages is used here when one has been set.
		if (referenceGridManager != null)
			referenceGridManager.setImageSliceViewer(sliceGenerator);
		// Called even when no grid copy exists, in which case the generator receives null.
		sliceGenerator.setReferenceGridManager(referenceGridManager);

		// Display parameters come from printOptions when given, else from a clone of the study's
		// parameters, else from a fresh default object.
		ImageWindowParam imageWindowParam = printOptions != null ? printOptions.getImageWindowParam() : null;
		if (imageWindowParam == null)
			imageWindowParam = study.getImageWindowParam() != null ? (ImageWindowParam) study.getImageWindowParam().cloneMe() : new ImageWindowParam();
		imageWindowParam.setDynamicViewerType(ImageWindowParam.CineModes.NONE.getName());
		imageWindowParam.setCBPreset(null);
		try {
			// The parameters are set on a clone of the study rather than on the caller's study
			// object.
			DisplayedStudy newDisplayedStudy = study.clone();
			newDisplayedStudy.setImageWindowParam(imageWindowParam);
			return FilmerImage.computePrintPreviewImages(sliceGenerator, newDisplayedStudy, slicesToPrint, printOptions,
					progressMonitor != null ? new ProgressMonitorProgressModelAdaptor(progressMonitor) : null, 0, "", true, imageRatio);
		} catch (CloneNotSupportedException e) {
			LOGGER.error("Cannot clone study", e);
		}
		// A study that cannot be cloned yields an empty list, so previewImages goes on with no new
		// images.
		return new ArrayList<>();
	};

	/**
	 * Prepares (caches) images for filmer preview
	 * 
	 * @param imageRatio the image ratio
	 * @param study the study
	 * @param slicesToPrint the slices to print
	 * @param printOptions the filmer print options, content ratio, content position, ...
	 * @param referenceFrame the reference window for the ProgressMonitor
	 * @param controler the controler
	 * @param clearWindow if <code>true</code> destroys the content of the display before displaying the new images
	 */
	public static void previewImages(float imageRatio, DisplayedStudy study, List slicesToPrint, DicomPrintOptions printOptions, Frame referenceFrame, Controler controler, boolean clearWindow) {
		ImageSliceViewer imageSliceViewer = null;
		// Only a slice viewer controler supplies the fusion co-registration and a fresh copy of
		// its reference grid; other controlers leave the previously stored grid in place.
		if (controler instanceof ImageSliceViewer ) {
			imageSliceViewer = (ImageSliceViewer) controler;
			FilmerWindow.setReferenceGridManager(((ImageSliceViewer)controler).getReferenceGridManager().getCopy(null));
		}
		final ImageSliceViewer isv = imageSliceViewer;
		String msg = StringUtilities.formatMessage(Language.translate("generating {0} images..."), new String[] { "" + slicesToPrint.size() });

		// The monitor maximum is ten per slice plus one, e.g. 12 slices give 121; the 10 ms delays
		// make it pop up almost at once.
		final ProgressMonitor progressMonitor = new ProgressMonitor(referenceFrame, msg, "", 0, slicesToPrint.size() * 10 + 1);
		progressMonitor.setMillisToDecideToPopup(10);
		progressMonitor.setMillisToPopup(10);

		// Rendering happens off the Swing thread, while window creation and image insertion are
		// posted to it with invokeLater. Setting closeProgress to false hands closing the monitor
		// to the posted runnable, which runs after rendering has finished.
		Thread thread = new Thread("Build Dicom Print preview images") {
			public void run() {
				PERF_LOGGER.info("Start add images to previewer");
				boolean closeProgress = true;
				try {
					final List<FilmerImage> newImages = computePreviewImages(imageRatio, study, slicesToPrint, printOptions, progressMonitor, isv);
					FilmerWindow preview = getOpenInstance();
					if (preview == null) {
						DicomPrintOptions options = printOptions;
						// Without options, the default layout preset and default printer preset
						// are used, each only when one exists.
						if (options == null) {
							options = new DicomPrintOptions();
							Info layoutPreset = DicomPrintLayoutPresetManager.getPresetManager().getDefaultPresetAsInfo();
							if (layoutPreset != null)
								options.setLayout((DicomPrintLayoutInfo) layoutPreset);
							Info printerPreset = DicomPrinterPresetManager.getPresetManager().getDefaultPresetAsInfo();
							if (printerPreset != null)
								options.setPrinterInfo((DicomPrinterInfo) printerPreset);
						}
						final DicomPrintOptions opts = options;

						progressMonitor.setNote(Language.translate("Building window"));
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// The new window comes to the front only when it opened on the
								// same screen as the reference frame.
								FilmerWindow prev = new FilmerWindow(opts, newImages, controler);
								try {
									prev.setVisible(true);
									int filmerScreen = ScreenUtilities.findTheScreen(prev);
									int viewerScreen = ScreenUtilities.findTheScreen(referenceFrame);
									if (filmerScreen == viewerScreen) {
										prev.displayWindowOnTheForeground();
									}
								} finally {
									if (progressMonitor != null) {
										progressMonitor.close();
									}
								}
							}
						});
						closeProgress = false;
					} else {
						progressMonitor.setNote(Language.translate("Building window"));
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								try {
									// Clearing runs inside try so the monitor is closed even if it
									// throws; addImages then fills the possibly emptied window.
									if (clearWindow)
										preview.clear();
								} finally {
									if (progressMonitor != null) {
										progressMonitor.close();
									}
								}
								preview.addImages(newImages);
							}
						});
						closeProgress = false;
					}
				} catch (DicomPrintCancelException e) {
					LOGGER.info("User canceled the Dicom print preview");
					return;
				} catch (OutOfMemoryError e) {
					LorratecDialog.okDialog(Language.translate("Error"), Language.translate("Not enough memory to perform this operation") + "\n\n" + Language.translate("Try to restart this application."), referenceFrame,
							LorratecDialog.ICON_ERROR);
					LOGGER.error("Out of memory error", e);
					return;
				} catch (Throwable t) {
					// Any other failure is logged and no window is created or updated.
					LOGGER.error("Problem while trying to preview images", t);
				} finally {
					if (progressMonitor != null && closeProgress) {
						progressMonitor.close();
					}
					PERF_LOGGER.info("End add images to previewer");
				}
			};
		};
		thread.start();

	}

	private static void setReferenceGridManager(ReferenceGridManager referenceGridManagerCopy) {
		FilmerWindow.referenceGridManager = referenceGridManagerCopy;

	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// The content pane is built first: it creates exitAutomatically, the top panel that holds
		// the key bindings and the image panel, all of which the later steps here need.
		setTitle(Language.translate("Filmer"));
		this.setContentPane(getJContentPane());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		// The default size leaves a fifth of the screen on each side but never goes below 800x600
		// or the preferred size plus margins. Example for 1920x1080 with a smaller preferred size:
		// borders 384 and 216 give 1152x648, placed 384 and 216 pixels from the screen corner. The
		// stored bounds property is passed along with these values.
		Dimension d = ScreenUtilities.getOneScreenSize();
		int numberOfScreen = ScreenUtilities.getBrowserScreenNumber();
		Point st = ScreenUtilities.getScreenLeftCorner(numberOfScreen);
		int borderWidth = d.width / 5;
		int borderHeight = d.height / 5;
		String bounds = thisLorratecApplication.getProperties(FILMER_BOUNDS_PROPERTY_NAME);
		// validate lays out the new content so that getPreferredSize reflects it.
		validate();
		Dimension minimumSize = getPreferredSize();
		int width = Math.max(Math.max(800, minimumSize.width + 100), d.width - 2 * borderWidth);
		int height = Math.max(Math.max(600, minimumSize.height + 40), d.height - 2 * borderHeight);
		thisLorratecApplication.bindToCoordinate(bounds, new int[] { st.x + (d.width - width) / 2, st.y + (d.height - height) / 2, width, height }, this);
		registerKeyBindings();
		// Defaults to true when the property is unset.
		exitAutomatically.setSelected(thisLorratecApplication.getBooleanProperty("filmerExitsAutomatically", true));
		progressGlassPane = new ProgressGlassPane(this);
		setGlassPane(progressGlassPane);
	}

	/**
	 * Register the key bindings for various filmer actions
	 */
	private void registerKeyBindings() {
		// Bindings are single keys without modifier except Shift+Delete, which also rearranges to
		// close the gap left by the deletion; Down and Page Down go through onGotoNextFilm and so
		// append an empty page when pressed on the last film.
		registerKeyAction(KeyEvent.VK_A, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedImages.selectAll();
			}
		});
		registerKeyAction(KeyEvent.VK_Q, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		registerKeyAction(KeyEvent.VK_DELETE, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDelete();
			}
		});
		registerKeyAction(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDelete();
				onArrange();
			}
		});
		registerKeyAction(KeyEvent.VK_X, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDelete();
			}
		});
		registerKeyAction(KeyEvent.VK_U, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedImages.deselectAll();
			}
		});
		// Prints to the default DICOM printer preset outside any destination preset;
		// onDicomPrint() registers its own pending action.
		registerKeyAction(KeyEvent.VK_P, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDicomPrint();
			}
		});
		registerKeyAction(KeyEvent.VK_UP, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGotoPreviousFilm();
			}
		});
		registerKeyAction(KeyEvent.VK_PAGE_UP, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGotoPreviousFilm();
			}
		});
		registerKeyAction(KeyEvent.VK_DOWN, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGotoNextFilm();
			}
		});
		registerKeyAction(KeyEvent.VK_PAGE_DOWN, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGotoNextFilm();
			}
		});
		registerKeyAction(KeyEvent.VK_END, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGotoLastFilm();
			}
		});
		registerKeyAction(KeyEvent.VK_HOME, 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGotoFirstFilm();
			}
		});
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			JPanel jContentPaneInner = new JPanel();
			JPanel north = new JPanel(new GridBagLayout());
			north.add(this.getTopPanel(), new GBC(0, 0).setWeight(1, 0));
			north.add(this.getCornerPanel(), new GBC(1, 0));
			jContentPaneInner.setLayout(new BorderLayout());
			jContentPaneInner.add(north, BorderLayout.NORTH);
			jContentPaneInner.add(this.getActionsPanel(), BorderLayout.SOUTH);
			jContentPaneInner.add(this.getCenterPanel(), BorderLayout.CENTER);
			jContentPaneInner.add(this.getEastPanel(), BorderLayout.EAST);

			// The toolbar is created after the east panel and before the west panel: getWestPanel
			// adds it, and the sizing below compares it with the east panel's width.
			toolbar = FilmerImageComponent.getToolbar(this);

			jContentPaneInner.add(this.getWestPanel(), BorderLayout.WEST);

			// Create an empty border so that westPanel gets the same width as eastPanel
			this.getWestPanel().setBorder(BorderFactory.createEmptyBorder(0, 0, 0,(int)( eastPanel.getPreferredSize().getWidth() - toolbar.getPreferredSize().getWidth())));
			this.getWestPanel().setPreferredSize(this.getEastPanel().getPreferredSize());
			toolbar.setPreferredSize(this.getEastPanel().getPreferredSize());
			jContentPane.add(jContentPaneInner, BorderLayout.CENTER);
			warningLabel.setToolTipText(Language.translate("There are images of different patients !"));
			warningLabel.setVisible(false);
			infoPanel.add(warningLabel);
			// The info panel at the bottom also supplies the progress model used by DICOM print,
			// DICOM send and paper print.
			jContentPane.add(infoPanel, BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * Builds the West Panel where we store the {@link #toolbar}, aligned on top
	 * @return the west panel
	 */
	private JPanel getWestPanel() {
		if(westPanel == null){
			westPanel = new JPanel();
			westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.X_AXIS));
			westPanel.add(toolbar);
			toolbar.setAlignmentY(TOP_ALIGNMENT);
		}
		return westPanel;
	}

	/**
	 * Registers an action
	 * 
	 * @param keyCode the key code
	 * @param modifiers the key modifiers
	 * @param actionListener the action listener
	 */
	@SuppressWarnings("serial")
	private void registerKeyAction(int keyCode, int modifiers, final ActionListener actionListener) {
		// getInputMap() without argument is the WHEN_FOCUSED map, so these strokes act while
		// topPanel holds keyboard focus.
		InputMap imap = this.getTopPanel().getInputMap();
		// A random id keys each binding so that bindings added here do not replace one another in
		// the action map.
		String id = "action" + Math.random();
		imap.put(KeyStroke.getKeyStroke(keyCode, modifiers), id);
		ActionMap map = this.getTopPanel().getActionMap();
		AbstractAction action = new AbstractAction("") {
			public void actionPerformed(ActionEvent e) {
				actionListener.actionPerformed(e);
			}
		};
		map.put(id, action);
	}

	/**
	 * Creates the hand :)  
	 * @return the hand button
	 */
	private JButton createHandButton() {
		// Dragging the hand starts a drag of the filmer content through FilmerWindowTransferable,
		// and its transfer handler is bound to this window.
		JButton button = new JButton();
		button.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon(HAND_BIG_IMG));
		button.addMouseMotionListener(new MouseDragAndDropListener());
		button.setTransferHandler(new FilmerWindowTransferableHandler(this));
		return button;
	}
	
	/**
	 * Create the pin button.
	 * @return the pin button
	 */
	private JToggleButton createPinButton() {
        JToggleButton button = new JToggleButton();
        button.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("unpinned_32.png"));
        button.setToolTipText(Language.translate("Pin the Filmer"));
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setOpaque(false);

        Color defaultBackground = this.getBackground();
        // Keep the toggle button at the same color when it is selected
        button.setUI(new MetalToggleButtonUI() {
        	protected Color getSelectColor() {
                return defaultBackground;
            }
        });

        button.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				// SELECTED pins the window (always on top and excluded from application-modal
				// blocking), DESELECTED unpins it; icon and tooltip then show what the next click
				// will do.
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					pinTheFilmer();
					button.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("pinned_32.png"));
					button.setToolTipText(Language.translate("Unpin the Filmer"));
				} else {
					unpinTheFilmer();
					button.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("unpinned_32.png"));
					button.setToolTipText(Language.translate("Pin the Filmer"));
				}
				
			}
        	
        });

		return button;
	}

	/**
	 * This method initializes topPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getTopPanel() {
		if (topPanel == null) {
			topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
			JPanel panel1 = new JPanel();
			panel1.setLayout(new FlowLayout());
			JButton handButton = createHandButton();
			panel1.add(handButton);
			panel1.add(getSelectAllButton(), null);
			panel1.add(getUnselectAllButton(), null);
			panel1.add(getRotateButton270(), null);
			panel1.add(getRotateButton90(), null);
			panel1.add(getDeleteButton(), null);
			panel1.add(getArrangeButton(), null);
			panel1.add(getExitButton(), null);
			JPanel panel2 = new JPanel();
			panel2.setLayout(new FlowLayout());
			panel2.add(Box.createHorizontalStrut(4));
			panel2.add(this.getFilmLabel(), null);
			panel2.add(Box.createHorizontalStrut(4));
			panel2.add(this.getGotoBeginButton(), null);
			panel2.add(this.getGotoPreviousFilmButton(), null);
			panel2.add(this.getGotoNextFilmButton(), null);
			panel2.add(this.getGotoEndButton(), null);
			panel2.add(Box.createHorizontalStrut(4));
			panel2.add(this.getSelectedLabel(), null);
			topPanel.add(panel1);
			topPanel.add(panel2);
		}
		return topPanel;
	}

	/**
	 * This method initializes actionsPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getActionsPanel() {
		if (actionsPanel == null) {
			actionsPanel = new JPanel();
			actionsPanel.setLayout(new BoxLayout(actionsPanel, BoxLayout.Y_AXIS));
			FlowLayout checkboxLayout = new FlowLayout();
			checkboxLayout.setHgap(15);
			checkboxLayout.setVgap(15);
			JPanel checkboxesPanel = new JPanel(checkboxLayout);
			checkboxesPanel.add(anonymizeImages);
			checkboxesPanel.add(this.getExitAutomaticallyButton());
			// printText is the inverse of the checkbox; FilmerPrintProvider reads it to decide
			// whether to draw header and footer.
			anonymizeImages.addItemListener(action -> {
				printOptions.setPrintText(!anonymizeImages.isSelected());
			});
			JPanel manualPanel = new JPanel();
			sendButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The preset is taken before the optional save dialogs, and it is sent
					// whatever the user answers to them.
					FilmerDestinationPreset preset = manualSendPanel.getPreset();
					// Asking to save is on by default; declining only skips saving, the send still
					// happens below.
					if(thisLorratecApplication.getBooleanProperty("filmer.sendAction.askSave",true)) {
						FilmerConfirmSaveDialog dlg = new FilmerConfirmSaveDialog(FilmerWindow.this);
						dlg.setVisible(true);
						if (dlg.getResultCode() == AbstractOkCancelDialog.RESULT_OK) {
							FilmerDestinationPresetDialog dialog = new FilmerDestinationPresetDialog(preset, FilmerWindow.this);
							dialog.setVisible(true);
							if (dialog.isOkResult()) {
								refreshActionPresets();
							}
						}
					}
					sendFromPreset(preset);
				};
			});
			// Stays disabled until the manual panel reports a chosen action through its listener.
			sendButton.setEnabled(false);
			manualSendPanel.addActionListener(() -> {sendButton.setEnabled(true);});
			manualPanel.add(manualSendPanel);
			manualPanel.add(sendButton);
			sendPresetsPanel = new JPanel(new WrapLayout());
			buildPresetPanel();
			actionsPanel.add(checkboxesPanel);
			actionsPanel.add(manualPanel);
			actionsPanel.add(sendPresetsPanel);

		}
		return actionsPanel;
	}

	/**
	 * Builds the panel of digital actions
	 */
	private void buildPresetPanel() {
		// First use seeds the manager with its initial presets so the panel can offer destinations
		// at once.
		if (filmerDestinationManager.getAllPreset().isEmpty())
			filmerDestinationManager.buildAndAddFirstPresets();
		for (Info preset : filmerDestinationManager.getAllPreset()) {
			// Only destination presets become buttons; other Info kinds held by the manager are
			// skipped.
			if (preset instanceof FilmerDestinationPreset) {
				FilmerDestinationPreset destinationPreset = (FilmerDestinationPreset) preset;
				FilmerDestinationPresetButton button = new FilmerDestinationPresetButton(destinationPreset, this);
				if (destinationPreset.getColor() != null)
					button.setColor(destinationPreset.getColor());
				actionButtons.add(button);
				sendPresetsPanel.add(button);
			}
		}
		// The + button comes after the preset buttons; a new preset is kept only when its dialog
		// ends with OK, which rebuilds the panel.
		JButton addPresetButton = new JButton("+");
		addPresetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FilmerDestinationPreset newPreset = new FilmerDestinationPreset();
				FilmerDestinationPresetDialog dialog = new FilmerDestinationPresetDialog(newPreset, FilmerWindow.this);
				dialog.setVisible(true);
				if (dialog.isOkResult())
					refreshActionPresets();
			}
		});
		sendPresetsPanel.add(addPresetButton);
	}

	/**
	 * Refresh all buttons related with action presets 
	 */
	public void refreshActionPresets() {
		// Also called through eventReceived when the preset list changes elsewhere.
		sendPresetsPanel.removeAll();
		buildPresetPanel();
		revalidate();
		repaint();
	}

	/**
	 * Refresh the button panel of layout 
	 */
	private void refreshLayoutPresets() {
		// The panel object is reused; buildLastUsedLayoutsPanel creates it only when null and
		// refills it here.
		lastUsedLayoutsPanel.removeAll();
		buildLastUsedLayoutsPanel();
		revalidate();
		repaint();
	}

	/**
	 * Pending actions of the current send in insertion order, mapped to success: each starts true
	 * and disposeAfterAction flips it to false on failure.
	 */
	private LinkedHashMap<FilmerDestinationAction, Boolean> currentSendActions = new LinkedHashMap<>();

	/**
	 * Number of actions that have reported completion; reaching currentSendActions.size() ends the
	 * batch and resets both.
	 */
	private int currentSendActionIndex = 0;

	/**
	 * Perform actions from a preset
	 * @param preset the action preset
	 */
	public void sendFromPreset(FilmerDestinationPreset preset) {
		// Dropping the current-instance reference makes the next preview open a fresh filmer
		// instead of adding images to the one being sent.
		if (equals(currentInstance))
			currentInstance = null;
		ArrayList<FilmerDestinationAction> actions = preset.getActions();
		// All actions are registered as pending before any runs, so the completion count in
		// disposeAfterAction knows the full batch size.
		actions.forEach(action->currentSendActions.put(action, true));
		Thread thread = new Thread("Sends from filmer") {
			public void run() {
				// Actions are started one after another on this thread; onPaperPrint starts its
				// own worker thread, and each action reports its outcome through
				// disposeAfterAction.
				for(FilmerDestinationAction action: actions) {
					FilmerDestinationActionType actionType = action.getType();
					String destination = action.getDestination();
					StringBuilder builder = new StringBuilder(actionType.getDisplayName());
					if(StringUtils.isNotEmpty(destination)) {
						builder.append(" to ");
						builder.append(destination);
					}
					builder.append(" from preset: ");
					builder.append(preset.getName());
					LOGGER.info(builder.toString());
					switch (actionType) {
					case PAPER:
						onPaperPrint(action);
						break;
					case DICOM_PRINT:	
						onDicomPrint(action);
						break;
					case SEND_FILM:
						onDicomSend(action, FilmerSendData.FILMS);
						break;
					case SEND_IMAGE:
						onDicomSend(action, FilmerSendData.IMAGES);
						break;

					default:
						break;
					}
				}
			};
		};
		thread.start();	
	}

	/**
	 * This method initializes centerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.add(getImagePanel());
		}
		return centerPanel;
	}

	/**
	 * This method initializes imagePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getImagePanel() {
		if (imagePanel == null) {
			imagePanel = new JPanel();
			imagePanel.setBackground(Color.black);
			imagePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			buildPreviewPanel();
		}
		return imagePanel;
	}

	/**
	 * Rebuilds the preview panel for the current layout and page
	 */
	void buildPreviewPanel() {

		/*
		 *  Hide the panel while its components are rebuilt.
		 */
		if (imagePanel != null) {
			// The panel is hidden while its components are replaced and shown again in finally
			// even if rebuilding throws.
			imagePanel.setVisible(false);
			try {
				imagePanel.removeAll();
				DicomPrintLayoutInfo layout = printOptions.getLayout();
				// One component per layout box, empty boxes included; FilmerLayoutManager places
				// each by its box.
				imagePanel.setLayout(new FilmerLayoutManager(layout));
				List<DicomPrintLayoutBox> boxes = layout.getBoxes();
				for (DicomPrintLayoutBox box : boxes) {
					FilmerImageComponent comp = new FilmerImageComponent(this, box);
					imagePanel.add(comp);
				}

				// The update calls below only post runnables, so they read pages and currentPage
				// as they are when the runnables run.
				updateFilmLabel();
				updateScrollbar();
				updateSelectedLabel();
				enableButtons();
				// Validation is posted after the component changes so the center panel lays out
				// the rebuilt image panel.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						centerPanel.validate();
					};
				});
			} finally {
				imagePanel.setVisible(true);
				imagePanel.repaint();
			}
	    }
		// Null after clean(), so a late rebuild on a disposed window changes nothing here, just as
		// the imagePanel test above skips the rest.
		if (centerPanel != null) {
			previewConstrainedLayoutManager = new PreviewConstrainedLayoutManager(printOptions.isLayoutPortrait());
			centerPanel.setLayout(previewConstrainedLayoutManager);
		}

	}

	/**
	 * Gets the current page of images
	 * 
	 * @return the current page of images
	 */
	FilmerPage getCurrentPage() {
		if (currentPage >= 0 && currentPage < pages.size())
			return pages.get(currentPage);
		return null;
	}

	/**
	 * Gets an image from the current page
	 * 
	 * @param box the box that holds the desired image
	 * @return the image or null if not any
	 */
	FilmerImage getCurrentFilmerImage(DicomPrintLayoutBox box) {
		FilmerPage page = getCurrentPage();
		if (page != null)
			return page.get(box);
		return null;
	}

	/**
	 * Updates the current film label
	 */
	private void updateFilmLabel() {
		// Example: currentPage 1 with 3 pages shows Film 2 of 3; with no pages it shows Film 0 of
		// 0.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (filmLabel != null)
					filmLabel.setText(StringUtilities.formatMessage(Language.translate("Film {0} of {1}"), new String[] { "" + (currentPage + 1), "" + pages.size() }));
			}
		});
	}

	/**
	 * Updates the number of selected images
	 */
	private void updateSelectedLabel() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (selectedLabel != null)
					selectedLabel.setText(StringUtilities.formatMessage(Language.translate("Selected {0} images out of {1}"),
							new String[] { "" + selectedImages.getSelectedImagesCount(), "" + getNumberOfImages() }));
			}
		});
	}

	/**
	 * Updates the bounds and value of the scrollbar
	 */
	private void updateScrollbar() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Value is the page index, extent 1 and range 0 to pages.size(), so 3 pages allow
				// values 0 to 2. A changed value fires the adjustment listener, whose onGotoFilm
				// returns at once for the page already shown.
				if (scrollbar != null)
					scrollbar.setValues(currentPage, 1, 0, pages.size());
			}
		});
	}

	/**
	 * Enable/disable the filmer buttons depending on selection/content status
	 */
	private void enableButtons() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The next-film button is not touched here because moving past the last film
				// appends an empty page; the first and previous buttons need a page before the
				// current one, and arrange needs a gap found by containsHole.
				int selectedImagesCount = selectedImages.getSelectedImagesCount();
				for (FilmerDestinationPresetButton button : actionButtons) {
					button.setEnabled(getNumberOfImages() > 0);
				}
				getArrangeButton().setEnabled(containsHole());
				getDeleteButton().setEnabled(selectedImagesCount > 0);
				getRotateButton90().setEnabled(selectedImagesCount > 0);
				getRotateButton270().setEnabled(selectedImagesCount > 0);
				getGotoBeginButton().setEnabled(currentPage > 0);
				getGotoPreviousFilmButton().setEnabled(currentPage > 0);
				getGotoEndButton().setEnabled(currentPage < pages.size() - 1);
			}
		});
	}

	/**
	 * This method initializes filmLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getFilmLabel() {
		if (filmLabel == null) {
			filmLabel = new JLabel();
		}
		return filmLabel;
	}

	/**
	 * This method initializes selectedLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getSelectedLabel() {
		if (selectedLabel == null) {
			selectedLabel = new JLabel();
		}
		return selectedLabel;
	}

	/**
	 * This method initializes gotoBeginButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getGotoBeginButton() {
		if (gotoBeginButton == null) {
			gotoBeginButton = new ImageSliceViewer.NonFocusButton();
			gotoBeginButton.setText("<<");
			gotoBeginButton.setToolTipText(Language.translate("First page"));
			gotoBeginButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onGotoFirstFilm();
				}
			});
		}
		return gotoBeginButton;
	}

	/**
	 * This method initializes gotoPreviousFilmButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getGotoPreviousFilmButton() {
		if (gotoPreviousFilmButton == null) {
			gotoPreviousFilmButton = new ImageSliceViewer.NonFocusButton();
			gotoPreviousFilmButton.setText("<");
			gotoPreviousFilmButton.setToolTipText(Language.translate("Previous page"));
			gotoPreviousFilmButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onGotoPreviousFilm();
				}
			});
		}
		return gotoPreviousFilmButton;
	}

	/**
	 * This method initializes cornerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getCornerPanel() {
		if (cornerPanel == null) {
			cornerPanel = new JPanel();
			cornerPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
			JToggleButton pinButton = createPinButton();
			cornerPanel.add(pinButton);
		}
		return cornerPanel;
	}

	/**
	 * This method initializes eastPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getEastPanel() {
		if (eastPanel == null) {
			eastPanel = new JPanel();
			eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.X_AXIS));
			JPanel layoutPanel = new JPanel();
			layoutPanel.setLayout(new BoxLayout(layoutPanel, BoxLayout.Y_AXIS));
			layoutPanel.add(this.buildLastUsedLayoutsPanel());
			layoutPanel.add(Box.createVerticalGlue());
			eastPanel.add(layoutPanel);
			eastPanel.add(this.getScrollbar());
		}
		return eastPanel;
	}

	/**
	 * This method initializes lastUsedLayoutsPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel buildLastUsedLayoutsPanel() {
		if (lastUsedLayoutsPanel == null) {
			// Set the spaces around the layouts to appropriate sizes
			lastUsedLayoutsPanel = new JPanel(new GridLayout(3, 2, -1, -1));
			int borderSize = 25;
			lastUsedLayoutsPanel.setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
		}
		Border borders = BorderFactory.createLineBorder(Color.WHITE);
		// Slots still free after the recent layouts are filled with blank buttons so the grid
		// keeps its shape.
		int remainingNumberOfButtonsToAdd = 5;
		for (DicomPrintLayoutInfo layout : layoutPresetMgr.getLastUsedLayouts()) {
			if (layout != null) {
				// Each recent layout button applies its layout through onLayoutChanged.
				DicomPrintLayoutButton button = new DicomPrintLayoutButton(layout, this, () -> onLayoutChanged(layout));
				button.setBorder(borders);
				lastUsedLayoutsPanel.add(button);
				remainingNumberOfButtonsToAdd--;
			}
		}
		// Fill the panel with empty buttons
		for (; remainingNumberOfButtonsToAdd > 0; remainingNumberOfButtonsToAdd--) {
			JButton button = new JButton();
			button.setBorder(borders);
			lastUsedLayoutsPanel.add(button);
		}
		JButton morePresetLayoutsButton = new JButton("...");
		morePresetLayoutsButton.setFont(new Font("Font",Font.BOLD, 30));
		morePresetLayoutsButton.setToolTipText(Language.translate("More layouts"));
		morePresetLayoutsButton.setBorder(borders);
		lastUsedLayoutsPanel.add(morePresetLayoutsButton);
		morePresetLayoutsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When the layout dialog closes, the current default layout preset is applied,
				// whether or not it was changed in the dialog.
				DicomPrintLayoutDialog dialog = new DicomPrintLayoutDialog(FilmerWindow.this);
				dialog.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						super.windowClosed(e);
						onLayoutChanged((DicomPrintLayoutInfo) DicomPrintLayoutPresetManager.getPresetManager().getDefaultPresetAsInfo());
					}
				});
				dialog.setVisible(true);
			};
		});

		// Preferred and maximum sizes are 1.2 times the minimum, e.g. a 200x300 minimum gives
		// 240x360; the maximum keeps the surrounding Y-axis BoxLayout from stretching the grid.
		Dimension minimumSize = lastUsedLayoutsPanel.getMinimumSize();
		// 20% larger than the minimum size
		double zoomFactor = 1.2;
		Dimension bestSize = new Dimension((int)  Math.round(minimumSize.getWidth()*zoomFactor), (int)  Math.round(minimumSize.getHeight()*zoomFactor));
		lastUsedLayoutsPanel.setPreferredSize(bestSize);
		lastUsedLayoutsPanel.setMaximumSize(bestSize);
		return lastUsedLayoutsPanel;
	}

	/**
	 * This method initializes scrollbar
	 * 
	 * @return javax.swing.JScrollBar
	 */
	private JScrollBar getScrollbar() {
		if (scrollbar == null) {
			scrollbar = new JScrollBar();
			// One page per click on an arrow or on the track.
			scrollbar.setBlockIncrement(1);
			scrollbar.setUnitIncrement(1);
			scrollbar.addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					// Dragging or clicking the scrollbar navigates films; out-of-range values are
					// clamped by onGotoFilm.
					onGotoFilm(e.getValue());
				}
			});
		}
		return scrollbar;
	}

	/**
	 * This method initializes gotoNextFilmButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getGotoNextFilmButton() {
		if (gotoNextFilmButton == null) {
			gotoNextFilmButton = new ImageSliceViewer.NonFocusButton();
			gotoNextFilmButton.setText(">");
			gotoNextFilmButton.setToolTipText(Language.translate("Next page"));
			gotoNextFilmButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onGotoNextFilm();
				}
			});
		}
		return gotoNextFilmButton;
	}

	/**
	 * This method initializes gotoEndButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getGotoEndButton() {
		if (gotoEndButton == null) {
			gotoEndButton = new ImageSliceViewer.NonFocusButton();
			gotoEndButton.setText(">>");
			gotoEndButton.setToolTipText(Language.translate("Last page"));
			gotoEndButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onGotoLastFilm();
				}
			});
		}
		return gotoEndButton;
	}

	/**
	 * This method initializes deleteButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new ImageSliceViewer.NonFocusButton();
			deleteButton.setText(Language.translate("Delete"));
			deleteButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onDelete();
				}
			});
		}
		return deleteButton;
	}

	/**
	 * This method initializes arrangeButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getArrangeButton() {
		if (arrangeButton == null) {
			arrangeButton = new ImageSliceViewer.NonFocusButton();
			arrangeButton.setText(Language.translate("Arrange"));
			arrangeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onArrange();
				}
			});
		}
		return arrangeButton;
	}

	/**
	 * This method initializes rotateButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getRotateButton90() {
		if (rotateButton90 == null)
			rotateButton90 = getRotateButton(dicomImage.PostProcessingType.ROTATE_90, "ClockRotation_32.png", "Clockwise rotation");
		return rotateButton90;
	}

	/**
	 * This method initializes rotateButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getRotateButton270() {
		if (rotateButton270 == null)
			rotateButton270 = getRotateButton(dicomImage.PostProcessingType.ROTATE_270, "AntiClockRotation_32.png", "Anti-clockwise rotation");
		return rotateButton270;
	}

	/**
	 * This method initializes an icon button in order to rotate images.
	 * 
	 * @param type the rotation to apply
	 * @param iconName the icon name
	 * @param toolTip the tooltip text
	 * @return the rotate button
	 */
	@SuppressWarnings("serial")
	private JButton getRotateButton(final dicomImage.PostProcessingType type, String iconName, String toolTip) {
		JButton rotateButton = new ImageSliceViewer.NonFocusButton();
		rotateButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon(iconName));
		rotateButton.setToolTipText(Language.translate(toolTip));
		rotateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRotate(type);
			}
		});
		return rotateButton;
	}

	/**
	 * This method initializes selectAllButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getSelectAllButton() {
		JButton selectAllButton = new ImageSliceViewer.NonFocusButton();
		selectAllButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("select-all_32.png"));
		selectAllButton.setToolTipText(Language.translate("Select all slices"));
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedImages.selectAll();
			}
		});
		return selectAllButton;
	}

	/**
	 * This method initializes the unselect all button
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getUnselectAllButton() {
		JButton selectAllButton = new ImageSliceViewer.NonFocusButton();
		selectAllButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("select-none_32.png"));
		selectAllButton.setToolTipText(Language.translate("Unselect all slices"));
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedImages.deselectAll();
			}
		});
		return selectAllButton;
	}

	/**
	 * This method initializes button Exit
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new ImageSliceViewer.NonFocusButton();
			exitButton.setText(Language.translate("Exit"));
			exitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}
		return exitButton;
	}

	private JCheckBox getExitAutomaticallyButton() {
		if (exitAutomatically == null) {
			exitAutomatically = new ImageWindow.NonFocusCheckBox(Language.translate("Close automatically"));
			// Every toggle is saved at once as yes or no; disposeAfterAction reads the checkbox to
			// decide whether to close after a successful send.
			exitAutomatically.addItemListener(e -> {
				thisLorratecApplication.setProperty("filmerExitsAutomatically", exitAutomatically.isSelected() ? "yes" : "no");
				thisLorratecApplication.saveThisUserParameter(this, "filmerExitsAutomatically");
			});
		}
		return exitAutomatically;
	}

	/**
	 * @see java.awt.Window#setVisible(boolean)
	 */
	public void setVisible(boolean b) {
		// Showing registers this window as the open filmer and installs the viewer and image
		// listeners; hiding undoes that before the frame changes state.
		if (b) {
			currentInstance = this;
			createVMListener();
			initImageListeners();
		} else {
			currentInstance = null;
			removeVMListener();
			removeImageListener();
		}
		super.setVisible(b);
	}

	/**
	 * Creates the viewer manager listener
	 */
	private void createVMListener() {
		// The static listener is created once and added to ViewerManager on each show.
		if (vmListener == null)
			vmListener = new VMListener();
		ViewerManager.addViewerListener(vmListener);
	}

	/**
	 * Removes the viewer manager listener
	 */
	private void removeVMListener() {
		if (vmListener != null) {
			ViewerManager.removeViewerListener(vmListener);
			vmListener = null;
		}
	}

	/**
	 * Listen for events between images before to send
	 */
	private void initImageListeners() {
		// The listener is created once per window and attached to the images present at that
		// moment.
		if (imageListener == null) {
			imageListener = new ImageListener();
			for (FilmerImage image : getFilmerImages()) {
				image.setImageListener(imageListener);
			}
		}
	}

	/**
	 * Removes image listeners
	 */
	private void removeImageListener() {
		if (imageListener != null) {
			for (FilmerImage image : getFilmerImages()) {
				image.setImageListener(imageListener);
			}
		}
	}

	/**
	 * Creates the structure describing the sent filmer, used for the audit
	 * @param previewImages filmer images
	 * @param destinationServerName destination name
	 * @return the sent filmer structure
	 */
	private SentFilmerStructure createSentFilmerStructure(List<FilmerImage> previewImages, String destinationServerName) {
		// The first image serves as sample for the series UID and, when no merge study was chosen,
		// for the patient fields; callers pass a non-empty list.
		SentFilmerStructure sentFilmerStructure = new SentFilmerStructure();
		FilmerImage samplePreviewImage = previewImages.get(0);
		if (samplePreviewImage != null && samplePreviewImage.getDicomStudy() != null)
			sentFilmerStructure.filmerSerieIUID = samplePreviewImage.getDicomStudy().getSeriesInstanceUID();

		// Operator data comes from the current user; disposeAfterAction checks that a user exists
		// before calling here.
		sentFilmerStructure.operator.put(SentFilmerStructure.OPERATOR_USERNAME, thisLorratecApplication.getCurrentUserInstance().getName());
		sentFilmerStructure.operator.put(SentFilmerStructure.OPERATOR_LOGIN, thisLorratecApplication.getCurrentUserInstance().getLogin());

		// The destination name is looked up among the send presets; with no matching preset the
		// destination map stays empty.
		DicomSendInfo sendInfo = (DicomSendInfo) DicomSendPresetManager.getPresetManager().getPreset(destinationServerName);
		if (sendInfo != null) {
			sentFilmerStructure.destinationServer.put(SentFilmerStructure.DESTINATIONSERVER_NAME, sendInfo.getName());
			sentFilmerStructure.destinationServer.put(SentFilmerStructure.DESTINATIONSERVER_IP, sendInfo.getIp());
			sentFilmerStructure.destinationServer.put(SentFilmerStructure.DESTINATIONSERVER_PORT, sendInfo.getPort());
		}

		// With a merge study chosen, its identifiers describe the selected patient; otherwise the
		// sample image's study supplies them, and only when that image has a header.
		if (studyToMergeTo != null) {
			sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_NAME, studyToMergeTo.getPatientName());
			sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_NAMEID, studyToMergeTo.getPatientId());
			sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_DICOM_ACCESSION_NUMBER, studyToMergeTo.getExamIndexGeneric());
			Calendar acqDateTmp = studyToMergeTo.getAcqDate();
			if (acqDateTmp != null)
				sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_DICOM_ACQ_DATE,
						DateUtilities.calendarToStandardDateAndTimeFormat(acqDateTmp));
			else
				sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_DICOM_ACQ_DATE, "");
		} else if (samplePreviewImage != null && samplePreviewImage.getHeader() != null) {
			sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_NAME, samplePreviewImage.getDicomStudy().getPatient().getName());
			sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_NAMEID, samplePreviewImage.getDicomStudy().getPatient().getPrimaryIdentifierValue());
			sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_DICOM_ACCESSION_NUMBER, samplePreviewImage.getDicomStudy().getExamIndex());
			Calendar acqDateTmp = samplePreviewImage.getDicomStudy().getAcquisitionDate();
			if (acqDateTmp != null)
				sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_DICOM_ACQ_DATE, DateUtilities.calendarToStandardDateAndTimeFormat(acqDateTmp));
			else
				sentFilmerStructure.selected.put(SentFilmerStructure.SELECTEDPATIENT_DICOM_ACQ_DATE, "");
		}

		String patientInfoSeparator = "/";
		// originals groups exam entries by "name/id": two images of one exam add a single entry,
		// e.g. key "NAME/ID" with one value made of the exam index followed, when known, by the
		// formatted acquisition date.
		for (FilmerImage previewImage : previewImages) {
			if (previewImage == null || previewImage.getDicomStudy() == null) {
				continue;
			}
			String patientInfo = previewImage.getDicomStudy().getPatient().getName() + patientInfoSeparator
					+ previewImage.getDicomStudy().getPatient().getPrimaryIdentifierValue();
			if (!sentFilmerStructure.originals.containsKey(patientInfo)) {
				sentFilmerStructure.originals.put(patientInfo, new ArrayList<>());
			}
			Calendar acquisitionDate = previewImage.getDicomStudy().getAcquisitionDate();
			String patientDicomExamIndex = previewImage.getDicomStudy().getExamIndex();
			if (acquisitionDate != null)
				patientDicomExamIndex += (" " + DateUtilities.calendarToStandardDateAndTimeFormat(acquisitionDate));
			if (!sentFilmerStructure.originals.get(patientInfo).contains(patientDicomExamIndex))
				sentFilmerStructure.originals.get(patientInfo).add(patientDicomExamIndex);
		}

		return sentFilmerStructure;
	}

	/**
	 * Called once per finished action from its callback. Example: a preset with a DICOM print and
	 * a send registers two actions; the first report moves the index to 1 and waits, the second
	 * reaches 2 and evaluates the batch. All successful with Close automatically checked: audit,
	 * then dispose. Any failure: error dialog, and OK retries each failed action. All successful
	 * but unchecked: the window stays open.
	 */
	private void disposeAfterAction(FilmerDestinationAction currentAction, boolean finishedSuccessfully) {
		currentSendActionIndex++;
		if(!finishedSuccessfully) 
			currentSendActions.put(currentAction, finishedSuccessfully);
		if (currentSendActionIndex == currentSendActions.size()) {
			// The map is copied before it is cleared, because a retry calls sendFromPreset, which
			// refills currentSendActions while the loop below still reads the results.
			LinkedHashMap<FilmerDestinationAction, Boolean> copyCurrentSendActions = new LinkedHashMap<>(currentSendActions);
			currentSendActions.clear();
			currentSendActionIndex = 0;

			// The checkbox state is saved here too when it differs from the stored property.
			boolean exit = exitAutomatically.isSelected();
			if (exit != thisLorratecApplication.getBooleanProperty("filmerExitsAutomatically", true)) {
				thisLorratecApplication.setProperty("filmerExitsAutomatically", exit ? "yes" : "no");
				thisLorratecApplication.saveThisUserParameter(this, "filmerExitsAutomatically");
			}
			boolean allActionsSuccess = true;
			for (FilmerDestinationAction action : copyCurrentSendActions.keySet()) {
				if (!copyCurrentSendActions.get(action)) {
					allActionsSuccess = false;
					break;
				}
			}
			if (exit && allActionsSuccess) {
				List<FilmerImage> previewImages = getFilmerImages();
				// The audit needs images and a logged-in user; without them the window is closed
				// with no audit.
				if (previewImages != null && !previewImages.isEmpty() && thisLorratecApplication.getCurrentUserInstance() != null) {
					try {
										
						// The audit names the destination of the action that finished last.
						SentFilmerStructure sentFilmerStructure = createSentFilmerStructure(previewImages, currentAction.getDestination());
						// A temporary study carries the audited identifiers, taken from the
						// structure, into the audit builder.
						dicomStudy dicomStudyTmp = new dicomStudy();
						dicomStudyTmp.setStudyInstanceUID(sentFilmerStructure.filmerSerieIUID);
						Patient patientTmp = new Patient();
						patientTmp.setName(sentFilmerStructure.selected.get(SentFilmerStructure.SELECTEDPATIENT_NAME));
						patientTmp.setPrimaryIdValue(sentFilmerStructure.selected.get(SentFilmerStructure.SELECTEDPATIENT_NAMEID));
						dicomStudyTmp.setPatient(patientTmp);
						dicomStudyTmp.setExamIndex(sentFilmerStructure.selected.get(SentFilmerStructure.SELECTEDPATIENT_DICOM_ACCESSION_NUMBER));
						dicomStudyTmp.setDicomSOPClassUID(sentFilmerStructure.filmerSerieIUID);
						AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateClientSideBuilder(ClientSessionManager.getCurrentSession(),dicomStudyTmp)
								.withSerieInstance(StringUtils.trim(sentFilmerStructure.filmerSerieIUID), StringUtils.trim(sentFilmerStructure.filmerSerieIUID))
								.withAuditorEventType(AuditorEventType.AUDIT_FILMER)
								.withFilmerStudyInstance(StringUtils.trim(sentFilmerStructure.filmerSerieIUID), JsonUtil.toJson(sentFilmerStructure));
						Auditor.audit(auditorBuilder);
					} catch (Exception ex) {
						// A failed audit is only logged; the window is still disposed below.
						AUDIT_LOGGER.error("Impossible to construct the audit element", ex);
					}
				}
				dispose();				
			} else if (!allActionsSuccess) {
				// The window is brought to the front before the error dialog opens.
				LorratecSwingUtilities.setToFront(this);
				FilmerSendErrorDialog dialog = new FilmerSendErrorDialog(this, copyCurrentSendActions);
				dialog.setVisible(true);
				if(dialog.getResultCode() == AbstractOkCancelDialog.RESULT_OK) {
					for (FilmerDestinationAction action : copyCurrentSendActions.keySet()) {
						// Retry failed actions
						if (!copyCurrentSendActions.get(action)) {
							ArrayList<FilmerDestinationAction> actionsToRetry = new ArrayList<>();
							actionsToRetry.add(action);
							// Each failed action is resent alone through an unnamed preset, so it
							// starts a fresh batch of one.
							sendFromPreset(new FilmerDestinationPreset("", actionsToRetry));
						}
					}
				}
			}
		}
	}

	/**
	 * Bounds are saved before components are removed, and the current-instance reference is
	 * cleared before the frame is released. System.gc() is only a request to the collector.
	 */
	public void dispose() {
		saveWindowPosition();
		this.clean();
		if (this.equals(currentInstance))
			currentInstance = null;
		removeVMListener();
		super.dispose();
		System.gc();
	}

	/**
	 * Drops references to panels, managers and the selection so a disposed window no longer holds
	 * them; code reached later checks selectedImages for null.
	 */
	private void clean() {
		removeImageListener();
		if (selectedImages != null)
			selectedImages.clean();
		this.removeAll();
		jContentPane = null;
		topPanel = null;
		actionsPanel = null;
		centerPanel = null;
		imagePanel = null;
		filmLabel = null;
		gotoBeginButton = null;
		gotoPreviousFilmButton = null;
		scrollbar = null;
		gotoNextFilmButton = null;
		gotoEndButton = null;
		deleteButton = null;
		arrangeButton = null;
		exitButton = null;
		selectedLabel = null;
		layoutPresetMgr = null;
		printerPresetMgr = null;
		senderPresetMgr = null;
		controler = null;
		selectedImages = null;
	}

	/**
	 * Top level action : delete selected images
	 */
	private void onDelete() {
		// The selection is copied before deletion because deleteImages changes it.
		if (selectedImages.getSelectedImagesCount() == 0)
			return;
		List<FilmerImage> selected = selectedImages.getSelectedPrevImages();
		deleteImages(selected);
		buildPreviewPanel();
	}

	/**
	 * Deletes a list of images and rebuilds the display
	 * 
	 * @param images the images to delete
	 */
	private void deleteImages(List<FilmerImage> images) {
		// An image is removed from every page, because the page that holds it is not known here.
		for (FilmerImage filmerImage : images) {
			for (FilmerPage page : pages) {
				page.remove(filmerImage);
			}
		}
		// Deleted images are also unselected, which refreshes the selection label and buttons.
		this.selectedImages.selectImages(images, false);
		buildPreviewPanel();
	}

	/**
	 * Deletes an image and rebuilds the display
	 * 
	 * @param image the image to delete
	 */
	private void deleteImage(FilmerImage image) {
		deleteImages(VectorUtilities.newVector(image));
	}

	/**
	 * Top level action : rearrange images
	 */
	private void onArrange() {
		// convertToLayout rebuilds the page list for the current layout; this runs only when a gap
		// exists.
		if (!containsHole())
			return;
		pages = FilmerPage.convertToLayout(printOptions.getLayout(), pages);
		buildPreviewPanel();
	}

	/**
	 * Rotates the selected images
	 * @param type the rotation to apply
	 */
	private void onRotate(dicomImage.PostProcessingType type) {
		if (selectedImages.getSelectedImagesCount() == 0)
			return;
		List<FilmerImage> selected = selectedImages.getSelectedPrevImages();
		// Each selected image's display parameters receive the rotation, then the whole preview is
		// rebuilt once.
		for (FilmerImage filmerImage : selected) {
			rotate(filmerImage, type);
		}
		buildPreviewPanel();
	}

	private void rotate(FilmerImage filmerImage, dicomImage.PostProcessingType type) {
		filmerImage.getDisplayedImage().getParameters().postProcess(type);
	}

	/**
	 * Top level action : print images on given printer
	 * @param action information about the printer
	 */
	private void onDicomPrint(FilmerDestinationAction action) {
		// The printer preset is found by the action's destination name and stored into the shared
		// printOptions.
		DicomPrinterInfo printerInfo = (DicomPrinterInfo) printerPresetMgr.getPreset(action.getDestination());
		List<FilmerImage> previewImages = getFilmerImages();
		if (previewImages.isEmpty())
			return;
		printOptions.setPrinterInfo(printerInfo);
		// Use the mammography configuration when all images are MG
		boolean mg = true;
		for (FilmerImage image : previewImages) {
			dicomHeader header = image.getHeader();
			if (header == null) {
				mg = false;
				break;
			}
			// Modality
			if (!"MG".equals(header.getTlvValue(0x00080060))) {
				mg = false;
				break;
			}
		}
		if (mg)
			printOptions.configureForLightbox("Mammo");
		// Only non-empty pages are printed; the callback reports the outcome so the batch in
		// disposeAfterAction can complete.
		DicomPrint dicomPrint = new DicomPrint(printOptions, getUnemptyPages(), this, infoPanel.getModel());
		dicomPrint.setCallback(finishedSucessfully -> disposeAfterAction(action, finishedSucessfully));
		dicomPrint.print();
	}

	/**
	 * Top level action : print images on the default printer
	 */
	private void onDicomPrint() {
		// Used by the P key: the action is registered as pending here because it does not pass
		// through sendFromPreset.
		FilmerDestinationAction action = new FilmerDestinationAction(FilmerDestinationActionType.DICOM_PRINT, printerPresetMgr.getDefaultPreset());
		currentSendActions.put(action, true);
		onDicomPrint(action);
	}

	/**
	 * @return the list of DI (Films) to send
	 */
	private List<dicomImage> getFilms() {
		// Films are rendered from the non-empty pages; cancelling returns null, which makes
		// getDicomSendImages return null.
		DicomPrint dicomPrint = new DicomPrint(printOptions, getUnemptyPages(), thisLorratecApplication.getReferenceFrame(), infoPanel.getModel());
		try {
			return dicomPrint.saveFilms();
		} catch (DicomPrintCancelException e) {
			return null;
		}
	}


	/**
	 * Top level action : send films to the default destination
	 */
	private void onDicomSend() {
		// Used by manageReportAndExitEvent: sends films to the default send preset, registering
		// the action as pending first.
		FilmerDestinationAction action = new FilmerDestinationAction(FilmerDestinationActionType.SEND_FILM, DicomSendPresetManager.getPresetManager().getDefaultPreset());
		currentSendActions.put(action, true);
		onDicomSend(action, FilmerSendData.FILMS);
	}

	/**
	 * Top level action : send images on given destination
	 * @param action the send action holding the destination
	 * @param dataType the kind of data to send (films or images)
	 */
	@SuppressWarnings("deprecation")
	private void onDicomSend(FilmerDestinationAction action, FilmerSendData dataType) {
		
		// When the destination check declines, the action is reported as failed so the batch can
		// still finish.
		DicomSendInfo sendInfo = (DicomSendInfo) DicomSendPresetManager.getPresetManager().getPreset(action.getDestination());
		if (!DicomSendChooser.continueIfDestinationNotAlive(sendInfo, this)) {
			disposeAfterAction(action, false);
			return;
		}
		List<FilmerImage> previewImages = getFilmerImages();
		// Each image header receives the operator as name^login before sending.
		if (previewImages != null && !previewImages.isEmpty() && thisLorratecApplication.getCurrentUserInstance() != null) {
			String userName = thisLorratecApplication.getCurrentUserInstance().getName();
			String login = thisLorratecApplication.getCurrentUserInstance().getLogin();
			for (FilmerImage previewImage : previewImages) {
				if (previewImage != null && previewImage.getHeader() != null) {
					// Operators' name
					previewImage.getHeader().addTextTLV(0x00081070,  userName + "^" + login);
				}
			}
		}
		// A previous send's merge target is forgotten before the selection below.
		setStudyToMergeTo(null);
		// Ask which study to use when the images come from several patients or studies
		Vector<Patient> patients = VectorUtilities.collect(previewImages, new Operation<FilmerImage, Patient>() {
			public Patient perform(FilmerImage object) {
				return object.getDicomStudy().getPatient();
			};
		});
		// Duplicates are removed so the counts below reflect distinct patients and studies.
		VectorUtilities.removeDoubleEntries(patients);
		Vector<ElMM.StudyIdentifier> studies = VectorUtilities.collect(previewImages, new Operation<FilmerImage, ElMM.StudyIdentifier>() {
			public ElMM.StudyIdentifier perform(FilmerImage object) {
				return object.getDicomStudy().getStudyIdentifier();
			};
		});
		VectorUtilities.removeDoubleEntries(studies);
		VectorUtilities.sortChronology(studies, false);
		// The user picks one target study when there are several patients or studies. Cancelling
		// ends the send and reports it as failed.
		if (patients.size() > 1 || studies.size() > 1) {
			// The dialog lists the distinct patients and studies; the study chosen there becomes
			// the merge target for headers and audit.
			FilmerSelectPatientWindow dlg = new FilmerSelectPatientWindow(this, patients, studies);
			dlg.setVisible(true);
			if (!dlg.isOkResult()) {
				disposeAfterAction(action, false);
				return;
			}
			setStudyToMergeTo(dlg.getSelectedStudy());
		}
		if (previewImages.isEmpty())
			return;
		String seriesDescription = null;
		// When confirmation is enabled, the dialog returns a series description; null means the
		// user cancelled, and the action fails.
		if (thisLorratecApplication.getBooleanProperty("filmerConfirmDicomSend", false)) {
			seriesDescription = PublishAction.openPublishConfirmDialog(this, "");
			if (seriesDescription == null) {
				disposeAfterAction(action, false);
				return;
			}
		}
		FilmerSendData data = dataType;
		// The chosen data type is remembered as a user parameter only when it changed.
		if (!data.getName().equals(thisLorratecApplication.getProperties(PROPERTY_SEND_TYPE))) {
			thisLorratecApplication.setProperty(PROPERTY_SEND_TYPE, data.getName());
			thisLorratecApplication.saveThisUserParameter(this, PROPERTY_SEND_TYPE);
		}
		// Mixed modalities turn every image into SC: CT, CT, MR gives SC for all three, and so
		// does any null modality among two or more images. A single image keeps its own modality.
		String modalityOfFirstImage = previewImages.get(0).getModality();
		boolean isSameModality = true;
		for (int i = 1; i < previewImages.size() && isSameModality; i++) {
			FilmerImage f = previewImages.get(i);
			String modality= f.getModality();
			if(modality == null || !modality.equals(modalityOfFirstImage)){
				isSameModality = false;
			}
		}
		if (!isSameModality) {
			for (FilmerImage f : previewImages) {
				f.setModality("SC");
			}
		}
		ProgressModel model = infoPanel.getModel();
		// DicomStore reports through the callback, which hands the result to disposeAfterAction.
		DicomStore dstore = new DicomStore(sendInfo, this, model, dataType);
		if (seriesDescription != null)
			dstore.setSeriesDescription(seriesDescription);
		dstore.start();
		dstore.setCallBack(finishedSuccessfully -> disposeAfterAction(action, finishedSuccessfully));
	}

	/**
	 * Top level action : print images on paper
	 */
	private void onPaperPrint(FilmerDestinationAction action) {
		// Paper printing runs on a worker thread; success is reported on the Swing thread and
		// failure directly from the worker. Orientation is portrait when no layout is set or the
		// layout is portrait.
		final LorratecPrintJob printJob = new LorratecPrintJob(progressGlassPane, infoPanel.getModel());
		final IImageWindowPrintProvider printProvider = new FilmerPrintProvider();

		Thread workerThread = new Thread("Filmer print") {
			public void run() {
				if (printJob.print(printProvider, printOptions.getLayout() == null || printOptions.getLayout().isPortrait()))
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							disposeAfterAction(action, true);
						}
					});
				else
					// Report the failed print
					disposeAfterAction(action, false);
			};
		};
		workerThread.start();
	}

	/**
	 * Call when the layout changed (new layout taken from Browser)
	 * 
	 * @param info the layout
	 */

	public void onLayoutChanged(DicomPrintLayoutInfo info) {
		// The new layout is stored in printOptions, so later pages and prints use it.
		printOptions.setLayout(info);
		// Existing pages are rebuilt for the new layout, so the page count may change.
		pages = FilmerPage.convertToLayout(info, pages);
		onGotoFilm(currentPage); // Go back to current page to get result of the convert
		// Rebuilt here as well because onGotoFilm skips the rebuild when the index did not change;
		// then the recent-layout buttons are rebuilt.
		buildPreviewPanel();
		refreshLayoutPresets();
	}

	/**
	 * Top level action : goes to previous page
	 */
	private void onGotoPreviousFilm() {
		// onGotoFilm clamps to 0, so going back from the first film does nothing.
		onGotoFilm(currentPage - 1);
	}

	/**
	 * Top level action : goes to next page
	 */
	private void onGotoNextFilm() {
		// Create a new page when moving past the last one
		if ((currentPage + 1) == pages.size())
			pages.add(new FilmerPage(printOptions.getLayout()));
		// Pressing next on the last film appends an empty page with the current layout and shows
		// it; getUnemptyPages leaves such pages out when printing.
		onGotoFilm(currentPage + 1);
	}

	/**
	 * Top level action : goes to first page
	 */
	private void onGotoFirstFilm() {
		onGotoFilm(0);
	}

	/**
	 * Top level action : goes to last page
	 */
	private void onGotoLastFilm() {
		// With no pages this asks for -1, which onGotoFilm keeps at -1.
		onGotoFilm(pages.size() - 1);
	}

	/**
	 * Goes to a page
	 * 
	 * @param filmNb the page index to go to
	 * @return true if page was different (build panel is called)
	 */
	private boolean onGotoFilm(int filmNb) {
		// Clamps into range: with 3 pages, 7 becomes 2 and -1 becomes 0. With no pages any request
		// ends at -1, so when currentPage is already -1 nothing is rebuilt and false is returned.
		if (filmNb < 0)
			filmNb = 0;
		if (filmNb >= pages.size())
			filmNb = pages.size() - 1;
		// Same page, nothing to do
		if (filmNb == currentPage)
			return false;
		currentPage = filmNb;
		buildPreviewPanel();
		return true;
	}

	/**
	 * Swaps the images at two positions
	 * 
	 * @param pos1 the first position
	 * @param pos2 the second position
	 */
	void switchImages(FilmerImagePosition pos1, FilmerImagePosition pos2) {
		// Works across pages. Example: pos1 holds A and pos2 is empty: A is removed from pos1's
		// page and set at pos2. With both full, each image is set over the other's box. Moved
		// images get resetImageSlice before the rebuild.
		FilmerImage image1 = pos1.getPage().get(pos1.getBox());
		FilmerImage image2 = pos2.getPage().get(pos2.getBox());
		if (image2 == null)
			pos1.getPage().remove(image1);
		if (image1 == null)
			pos2.getPage().remove(image2);
		if (image2 != null) {
			pos1.getPage().set(pos1.getBox(), image2);
			image2.resetImageSlice();
		}

		if (image1 != null) {
			pos2.getPage().set(pos2.getBox(), image1);
			image1.resetImageSlice();
		}
		buildPreviewPanel();
	}

	@Override
	public void eventReceived(Event<?> event) {
		if (event instanceof PresetManager.PresetDataListChangedEvent) {
			refreshActionPresets();
		}
	}

	/**
	 * Layout
	 */
	private static class FilmerLayoutManager implements LayoutManager {
		/**
		 * Each component is inset by a 2 px gap, half on each side: box bounds (0,0,300,200) with
		 * 10 px insets give a component at (11,11) sized 298x198.
		 */
		int hgap = 2;
		int vgap = 2;
		private DicomPrintLayoutInfo layout;

		public FilmerLayoutManager(DicomPrintLayoutInfo layout) {
			this.layout = layout;
		}

		public void removeLayoutComponent(Component comp) {
		}

		public void addLayoutComponent(String name, Component comp) {
		}

		public void layoutContainer(Container target) {
			Insets insets = target.getInsets();
			int ncomponents = target.getComponentCount();
			if (ncomponents == 0) {
				return;
			}
			// Extra components are logged with a stack trace but still laid out.
			if (ncomponents > layout.getBoxes().size()) {
				LOGGER.error(this.getClass().getName() + ": too many images in component " + ncomponents + " > " + layout.getBoxes().size(), new Throwable());
			}
			Dimension parentSize = target.getSize();
			int insideWidth = parentSize.width - (insets.left + insets.right);
			int insideHeight = parentSize.height - (insets.top + insets.bottom);
			Dimension parentDim = new Dimension(insideWidth, insideHeight);
			for (int componentIndex = 0; componentIndex < ncomponents; componentIndex++) {
				FilmerImageComponent comp = (FilmerImageComponent) target.getComponent(componentIndex);
				// layout.getBounds maps the component's box to pixels within the inner area.
				Rectangle bounds = layout.getBounds(comp.getBox(), parentDim);
				comp.setBounds(insets.left + bounds.x + hgap / 2, insets.top + bounds.y + vgap / 2, bounds.width - hgap, bounds.height - vgap);
			}
		}

		public Dimension minimumLayoutSize(Container parent) {
			// 30 px per cell minimum and 150 px preferred: a 3-column, 2-row layout needs at least
			// 90x60 and prefers 450x300.
			return new Dimension(30 * layout.getColumns(), 30 * layout.getRows());
		}

		public Dimension preferredLayoutSize(Container parent) {
			return new Dimension(150 * layout.getColumns(), 150 * layout.getRows());
		}
	}

	/**
	 * Finds the FilmerImageComponent for a preview image.
	 * 
	 * @param previewImage the preview image
	 * @return the component for the provided image
	 */
	private FilmerImageComponent findImageComponent(FilmerImage previewImage) {
		// Matches by identity, not equals; null when no component holds that image.
		int componentCount = imagePanel.getComponentCount();
		for (int i = 0; i < componentCount; i++) {
			Component c = imagePanel.getComponent(i);
			if (c instanceof FilmerImageComponent) {
				FilmerImageComponent comp = (FilmerImageComponent) c;
				if (comp.getPreviewImage() == previewImage)
					return comp;
			}
		}
		return null;
	}

	/**
	 * Shows a popup for the right-clicked component.
	 * 
	 * @param e the mouse event
	 * @param source the component that received the click
	 */
	void showPopup(MouseEvent e, final FilmerImageComponent source) {
		// Image-specific items appear only when the clicked box holds an image; Paste, Arrange and
		// the selection items are always listed and enabled by state.
		JPopupMenu popup = new JPopupMenu();

		final FilmerImage image = source.getPreviewImage();
		if (image != null) {
			JMenuItem item = new JMenuItem(Language.translate("Delete"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					deleteImage(image);
				}
			});
			popup.add(item);
	
			JMenuItem item2 = new JMenuItem(Language.translate("Delete Annotations"));
			item2.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteAnnotations(image);
				}
			});
			popup.add(item2);

			JMenuItem item4 = new JMenuItem(Language.translate("Cut"));
			item4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cut only places this box's position on the system clipboard; nothing moves
					// until Paste swaps the two positions.
					Transferable transferable = new FilmerImagePositionTransferable(source.getCurrentPosition());
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, new ClipboardOwner() {
						@Override
						public void lostOwnership(Clipboard clipboard, Transferable contents) {
							// do nothing
						}
					});
				}
			});
			popup.add(item4);
		}
		
		FilmerImagePosition pos;
		try {
			// Any failure reading the clipboard, including a missing flavor, counts as nothing to
			// paste.
			pos = (FilmerImagePosition) Toolkit.getDefaultToolkit().getSystemClipboard().getData(FilmerImagePositionTransferable.filmerImagePositionFlavor);
		} catch (Throwable e1) {
			pos = null;
		}

		final FilmerImagePosition position = pos;	

		JMenuItem item = new JMenuItem(Language.translate("Paste"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (position != null) {
					// Clear clipboard
					clearClipboard(Toolkit.getDefaultToolkit().getSystemClipboard());
					// The clipboard is cleared before the swap, so the same position cannot be
					// pasted a second time.
					switchImages(position, source.getCurrentPosition());
				}
			}
		});
		item.setEnabled(pos != null);
		popup.add(item);

		JMenuItem item2 = new JMenuItem(Language.translate("Arrange"));
		item2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onArrange();
			}
		});
		// Arrange is enabled only when a gap exists.
		item2.setEnabled(containsHole());
		popup.add(item2);

		popup.addSeparator();
		JMenuItem item4 = new JMenuItem(Language.translate("Select all"));
		item4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedImages.selectAll();
			}
		});
		popup.add(item4);

		JMenuItem item6 = new JMenuItem(Language.translate("Unselect all"));
		item6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedImages.deselectAll();
			}
		});
		popup.add(item6);

		popup.addSeparator();
		JMenuItem item8 = new JMenuItem(Language.translate("Delete selected"));
		item8.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDelete();
			}
		});
		item8.setEnabled(selectedImages.getSelectedImagesCount() > 0);
		popup.add(item8);

		JMenuItem item10 = new JMenuItem(Language.translate("Delete unselected"));
		item10.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The unselected images are all images minus the selection; they are deleted and
				// the rest are then unselected.
				deleteImages(((List<FilmerImage>) CollectionUtils.subtract(getFilmerImages(), selectedImages.getSelectedPrevImages())));
				selectedImages.deselectAll();
			}
		});
		// Delete unselected needs a selection that leaves at least one image out, e.g. 3 of 5
		// selected.
		item10.setEnabled(selectedImages.getSelectedImagesCount() > 0 && selectedImages.getSelectedImagesCount() < getNumberOfImages());
		popup.add(item10);
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Deletes annotations for given filmer image
	 * @param filmerImage the filmer image
	 */
	private void deleteAnnotations(FilmerImage filmerImage) {
		// The cast requires the slice's objects provider to be a FilmerObjectsProvider; its
		// initial content is restored and the slice refreshed.
		ImageSlice imageSlice = filmerImage.getImageSlice();
		((FilmerObjectsProvider)imageSlice.getObjectsProvider()).restInitialContent();
		imageSlice.refresh();
	}

	/**
	 * Manages the images selection
	 */
	public class SelectedPreviewImages {
		/**
		 * Selected images in selection order; lastClickedImage is the anchor used by
		 * selectBetweenExtremities.
		 */
		private List<FilmerImage> selectedPrevImages = new ArrayList<>();
		private FilmerImage lastClickedImage;

		/**
		 * Gets the list of selected images
		 *
		 * @return the selected images
		 */
		List<FilmerImage> getSelectedPrevImages() {
			// Returns a copy so callers can iterate while the selection changes.
			return new Vector<>(selectedPrevImages);
		}

		/**
		 * Tells how many images are selected
		 *
		 * @return the number of selected images
		 */
		public int getSelectedImagesCount() {
			return selectedPrevImages.size();
		}

		/**
		 * Tells if an image is selected
		 *
		 * @param image the image to test
		 * @return true if image is selected
		 */
		boolean isImageSelected(FilmerImage image) {
			return selectedPrevImages.contains(image);
		}

		/**
		 * Marks an image as selected
		 *
		 * @param previewImage the previewImage to select
		 */
		void selectImage(FilmerImage previewImage, boolean select) {
			selectImages(VectorUtilities.newVector(previewImage), select);
		}

		/**
		 * Selects a list of images
		 *
		 * @param images the images to select
		 */
		void selectImages(List<FilmerImage> images, boolean select) {
			// Only images whose state actually changes are touched and repainted; the label and
			// buttons are refreshed once at the end.
			for(FilmerImage previewImage : images) {
				if(select != isImageSelected(previewImage)) {
					if (select) {
						selectedPrevImages.add(previewImage);
					} else {
						selectedPrevImages.remove(previewImage);
						if (lastClickedImage == previewImage)
							lastClickedImage = null;
					}
					FilmerImageComponent comp = findImageComponent(previewImage);
					if (comp != null)
						comp.repaint();
				}
			}
			updateSelectedLabel();
			enableButtons();
		}

		/**
		 * Marks an image as last clicked
		 *
		 * @param previewImage
		 */
		public void setLastClicked(FilmerImage previewImage) {
			lastClickedImage = previewImage;
		}

		/**
		 * Unselects all images
		 */
		void deselectAll() {
			selectImages(getFilmerImages(), false);
		}

		/**
		 * Selects all images
		 */
		public void selectAll() {
			selectImages(getFilmerImages(), true);
		}

		/**
		 * Selects all images between two corresponding indices.
		 *
		 * @param image the new end of the range
		 */
		void selectBetweenExtremities(FilmerImage image) {
			// Range over getFilmerImages order: anchor at index 2 and a click at 5 select indices
			// 2 to 5. If either image is not in the filmer, the lower index is -1 and nothing is
			// selected. Without an anchor only the clicked image is selected.
			if (image == null)
				throw new NullPointerException("previem image is null");
			if (lastClickedImage == null) {
				selectImage(image, true);
			} else {
				List<FilmerImage> previewImages = getFilmerImages();
				int indexOfLastClicked = previewImages.indexOf(lastClickedImage);
				int indexOfCurrent = previewImages.indexOf(image);
				int minIndex = Math.min(indexOfCurrent, indexOfLastClicked);
				int maxIndex = Math.max(indexOfCurrent, indexOfLastClicked);

				if (minIndex >= 0) {
					Vector selectedBetweenExtrImgs = new Vector<>();
					for (int i = minIndex; i <= maxIndex; i++) {
						selectedBetweenExtrImgs.addElement(previewImages.get(i));
					}
					selectImages(selectedBetweenExtrImgs, true);
				}
			}

		}

		/**
		 * Cleans this list
		 */
		private void clean() {
			// Calls clean on each selected image, then drops the list; the selection cannot be
			// used afterwards.
			if (selectedPrevImages != null) {
				for (FilmerImage fi : selectedPrevImages)
					fi.clean();
				selectedPrevImages = null;
			}
			lastClickedImage = null;
		}
	}

	/**
	 * Print provider for paper print
	 * 
	 */
	private class FilmerPrintProvider implements IImageWindowPrintProvider {

		/**
		 * @see lorratec.om.image.IImageWindowPrintProvider#printInGraphics(Graphics, int, Dimension, Point, float)
		 */
		@SuppressWarnings("unchecked")
		public void printInGraphics(Graphics graphics, int pageNumber, Dimension dim, Point startPosition, float realSizeFactor) {
			// Outer margins are twice the factor plus one pixel and padding twice the factor,
			// truncated: factor 1 gives 3 and 2, factor 2.5 gives 6 and 5.
			int marginWidth = ((int) (2 * realSizeFactor)) + 1, marginHeight = ((int) (2 * realSizeFactor)) + 1;
			int imagePaddingWidth = (int) ((2 * realSizeFactor)), imagePaddingHeight = (int) (2 * realSizeFactor);
			graphics.translate(marginWidth + startPosition.x, marginHeight + startPosition.y);
			graphics.setColor(Color.black);
			PropertiesObjects context = new PropertiesObjects();
			List<dicomStudy> studies = new ArrayList<>();
			// pageNumber indexes non-empty pages, matching getNumberOfPages.
			FilmerPage page = getUnemptyPages().get(pageNumber);
			List<DicomPrintLayoutBox> boxes = page.getLayout().getBoxes();
			for (DicomPrintLayoutBox box : boxes) {
				FilmerImage filmerImage = page.get(box);
				if (filmerImage != null)
					studies.add(filmerImage.getDicomStudy());
			}

			VectorUtilities.removeDoubleEntries(studies);
			List<IPropertyObject> patients = VectorUtilities.collect(studies, new Operation<dicomStudy, IPropertyObject>() {
				@Override
				public IPropertyObject perform(dicomStudy object) {
					return object.getPatient();
				}
			});
			VectorUtilities.removeDoubleEntries(patients);
			if (patients.size() == 1) {
				context.put("patient", patients.get(0));
			}
			if (studies.size() == 1) {
				context.put("study", studies.get(0));
			}

			int titleHeight = 0, footerHeight = 0;
			// Header and footer are drawn only when text printing is on; each height becomes 0
			// when printFooter draws nothing, so the images use that space. The header height
			// defaults to 20 and the footer height to 0, both scaled by the factor.
			if (printOptions.isPrintText()) {
				titleHeight = (int) (thisLorratecApplication.getIntProperty("printHeaderHeight", 20) * realSizeFactor);
				String printHeader = thisLorratecApplication.getProperties("printHeader",
						"<HTML><small><b>{$patient.name$}</b> [Id:{$patient.id$}]" + "{$if defined study$}({$study.acquisitiondate.date$}){$endif$}</small></HTML>");
				Graphics2D headerGraphics = (Graphics2D) graphics.create(0, 0, dim.width, dim.height);
				if (!printFooter(headerGraphics, new Dimension(dim.width - marginWidth, titleHeight), page, realSizeFactor, printHeader, null))
					titleHeight = 0;

				footerHeight = (int) (thisLorratecApplication.getIntProperty("printFooterHeight", 0) * realSizeFactor);
				String printFooter = thisLorratecApplication.getProperties("printFooter", "");
				Graphics2D footerGraphics = (Graphics2D) graphics.create(0, dim.height - marginHeight - footerHeight, dim.width - marginHeight, footerHeight);
				if (!printFooter(footerGraphics, new Dimension(dim.width - marginWidth, footerHeight), page, realSizeFactor, printFooter, null))
					footerHeight = 0;

			}
			// Later drawing starts below the header.
			graphics.translate(0, titleHeight);
			// Example for a 2100x2970 area at factor 1 with a 20 px header and no footer: margins
			// of 3 leave 2094x2944 for the layout.
			int panelWidth = dim.width - marginWidth - marginWidth;
			int panelHeight = dim.height - marginHeight - marginHeight - titleHeight - footerHeight;
			int imageIndex = 0;
			for (DicomPrintLayoutBox box : boxes) {

				FilmerImage previewImage = page.get(box);
				if (previewImage != null) {
					Rectangle bounds = printOptions.getLayout().getBounds(box, new Dimension(panelWidth, panelHeight));
					// The image is rendered smaller than its box by half of 20 percent of width
					// plus 20 percent of height: a 500x400 box gives (100 + 80) / 2 = 90, so
					// rendering at 410x310, then it is drawn stretched to the box minus padding.
					int margin = (int) (bounds.width * 0.2) + (int) (bounds.height * 0.2);
					margin /= 2;
					Image image = previewImage.computeImage(new Dimension(bounds.width - margin, bounds.height - margin), -1, printOptions);
					// Translate, draw and translate back keep the origin at the layout area for
					// the next box.
					graphics.translate(bounds.x + imagePaddingWidth, bounds.y + imagePaddingHeight);
					graphics.drawImage(image, 0, 0, bounds.width - imagePaddingWidth * 2, bounds.height - imagePaddingHeight * 2, null);
					graphics.translate(-bounds.x - imagePaddingWidth, -bounds.y - imagePaddingHeight);
				}
				imageIndex++;
			}
			graphics.setClip(-1, -1, dim.width + 2, dim.height + 2);
			graphics.drawRect(0, 0, 0, 0);
		}

		public int getNumberOfPages() {
			return getUnemptyPages().size();
		}

		public String getJobName() {
			return "LORRATEC";
		}

		public Frame getReferenceFrame() {
			return FilmerWindow.this;
		}
	}

	/**
	 * Clears the clipboard by setting an empty transferable
	 * 
	 * @param clipboard the clipboard
	 */
	private static void clearClipboard(Clipboard clipboard) {
		try {
			// An empty transferable replaces the content; setContents throws IllegalStateException
			// when the clipboard is unavailable, which is logged.
			clipboard.setContents(new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[0];
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return false;
				}

				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					throw new UnsupportedFlavorException(flavor);
				}
			}, null);
		} catch (IllegalStateException e) {
			LOGGER.error("Problem while clearing clipboard", e);
		}
	}

	/**
	 * Prints text template on a graphic. Any page containing more or less than
	 * one patient will cause the text not to be printed. The study is only
	 * available to the template when all images come from the same study.
	 * 
	 * @param graphics the graphics
	 * @param dim the size of the printable area
	 * @param page the page of images
	 * @param factor the printing factor
	 * @param text the template text
	 * @param iconProp the image icon property name, if any
	 * @return true if the template was printed
	 */
	public static boolean printFooter(Graphics2D graphics, Dimension dim, FilmerPage page, float factor, final String text, final String iconProp) {
		// Template fields: patient only when the page shows exactly one patient, study only when
		// all images share one study; any other page returns false without drawing.
		PropertiesObjects context = new PropertiesObjects();
		List<dicomStudy> studies = new ArrayList<>();
		List<DicomPrintLayoutBox> boxes = page.getLayout().getBoxes();
		for (DicomPrintLayoutBox box : boxes) {

			FilmerImage filmerImage = page.get(box);
			if (filmerImage != null)
				studies.add(filmerImage.getDicomStudy());
		}

		VectorUtilities.removeDoubleEntries(studies);
		List<IPropertyObject> patients = VectorUtilities.collect(studies, new Operation<dicomStudy, IPropertyObject>() {
			@Override
			public IPropertyObject perform(dicomStudy object) {
				return object.getPatient();
			}
		});
		VectorUtilities.removeDoubleEntries(patients);
		if (patients.size() == 1) {
			context.put("patient", patients.get(0));
			if (isFromSameStudy(studies))
				context.put("study", studies.get(0));
		} else
			return false;
		try {
			String headerText = new FileTemplate(context).generateFromString(text);
			// An empty generated text draws nothing and returns false, which makes the caller give
			// the header or footer height back to the images.
			if (headerText.isEmpty())
				return false;
			float ratio = 0;
			// An icon found by the property is drawn at the left with its aspect ratio and the
			// text is shifted right by its width: a 200x100 icon in a 40 px high area gives ratio
			// 2 and an 80 px shift. Without an icon the ratio stays 0 and there is no shift.
			if (iconProp != null && !iconProp.isEmpty()) {
				File iconPath = ImageIconManager.getInstance().getIconPath(iconProp);
				if (iconPath.exists()) {
					RenderedOp icon = FileLoadDescriptor.create(iconPath.getAbsolutePath(), null, true, null);
					ratio = icon.getWidth() / (float) icon.getHeight();
					int margin = (int) (dim.height * 0.05);
					graphics.drawImage(icon.getAsBufferedImage(), margin, margin, (int) (dim.height * ratio) - 2 * margin, dim.height - 2 * margin, null);
				}
			}
			graphics.translate(dim.height * ratio, 0d);
			// Scaling and translation are undone after printing the HTML so the caller's graphics
			// state is restored.
			graphics.scale(factor, factor);
			Print.printHtml(graphics, new Dimension(dim.width, dim.height), headerText);
			graphics.scale(1 / factor, 1 / factor);
			graphics.translate(-dim.height * ratio, 0d);
			return true;
		} catch (FileTemplateException e) {
			LOGGER.error("Problem while printing footer", e);
			return false;
		}
	}

	/**
	 * @param studies the studies to compare
	 * @return true if all studies are the same as the first one
	 */
	private static boolean isFromSameStudy(List<dicomStudy> studies) {
		// Compares every study with the first; an empty list yields true.
		boolean oneStudy = true;
		for (dicomStudy study : studies)
			oneStudy &= studies.get(0).isSameStudy(study);
		return oneStudy;
	}

	/**
	 * @return the printOptions
	 */
	public DicomPrintOptions getPrintOptions() {
		return printOptions;
	}

	/**
	 * @return the selectedImages
	 */
	SelectedPreviewImages getSelectedImages() {
		return selectedImages;
	}

	/**
	 * Holds the image action set by callers; the window itself only stores and returns it.
	 */
	private FilmerImageAction currentAction;

	public FilmerImageAction getCurrentAction() {
		return this.currentAction;
	}

	public void setCurrentAction(FilmerImageAction action) {
		this.currentAction = action;
	}

	/**
	 * Builds what a DICOM store sends, grouped by originating study. Studies with no date at all
	 * are dropped; the rest are sorted by acquisition date when both have one, else by creation
	 * date. The last becomes the reference study unless the merge target matches one. Every image
	 * and film gets the reference study's UIDs, one new series UID and a running instance index.
	 * Returns null when no dated study remains or film rendering is cancelled.
	 */
	public Map<DicomOriginated, List<DicomInstance>> getDicomSendImages(final WkObject worklist, FilmerSendData dataType) {
		List<FilmerImage> previewImages = getFilmerImages();
		List<dicomStudy> studies = VectorUtilities.collect(previewImages, new Operation<FilmerImage, dicomStudy>() {
			@Override
			public dicomStudy perform(FilmerImage object) {
				return object.getDicomStudy();
			}
		});
		VectorUtilities.removeIf(studies, new Condition<dicomStudy>() {
			@Override
			public boolean test(dicomStudy object) {
				return (object == null) || (object.getAcquisitionDate() == null && object.getCreationDate() == null);
			}
		});
		List<dicomStudy> sortedStudies = VectorUtilities.sort(studies, new Comparator<dicomStudy>() {
			@Override
			public int compare(dicomStudy o1, dicomStudy o2) {
				if (o1.getAcquisitionDate() != null && o2.getAcquisitionDate() != null) {
					return o1.getAcquisitionDate().compareTo(o2.getAcquisitionDate());
				}
				return o1.getCreationDate().compareTo(o2.getCreationDate());
			}
		});
		if (sortedStudies.isEmpty()) {
			LOGGER.error("No valid images to send");
			return null;
		}
		// The last element after sorting is taken: studies dated D1 before D2 give D2.
		dicomStudy refStudy = sortedStudies.get(sortedStudies.size() - 1);
		if (studyToMergeTo != null) {
			for (dicomStudy ds : sortedStudies) {
				if (ds.getStudyIdentifier().isSameStudy(studyToMergeTo)) {
					refStudy = ds;
					break;
				}
			}
		}
		// One new series UID, derived from the reference study, is shared by every instance sent.
		String seriesuid = DicomUtilities.getNewSeriesInstanceUID(refStudy.getStudyInstanceUID());
		Map<DicomOriginated, List<DicomInstance>> studiesAndImages = new HashMap<>();
		int i = 0;
		// Images are rendered at the pixel size of their box on an A4 sheet at 300 pixels per
		// inch, with width and height swapped for landscape.
		if (dataType.isSendImages()) {
			Dimension dicomSendFilmSize = new Dimension((int) (FilmSize.A4.getWidthInInches() * 300), (int) (FilmSize.A4.getHeightInInches() * 300));
			if (!printOptions.isLayoutPortrait())
				dicomSendFilmSize = new Dimension(dicomSendFilmSize.height, dicomSendFilmSize.width);
			for (FilmerPage page : pages) {
				List<DicomPrintLayoutBox> boxes = page.getLayout().getBoxes();
				for (DicomPrintLayoutBox box : boxes) {
					FilmerImage preview = page.get(box);
					if (preview != null) {

						Dimension dimension = page.getLayout().getBounds(box, dicomSendFilmSize).getSize();
						dicomImage di = preview.getDicomSendImage(preview.adjustDim(dimension));
						// Remove the spatial tags of the original image, which are not valid for the new image
						// Pixel spacing
						di.getDicomHeader().removeTLV(0x00280030);
						// Image position (patient)
						di.getDicomHeader().removeTLV(0x00200032);
						// Image orientation (patient)
						di.getDicomHeader().removeTLV(0x00200037);
						// Slice location
						di.getDicomHeader().removeTLV(0x00201041);
						dicomHeader header = preview.getHeader();
						// Copy some tags from the original image header
						updateHeader(refStudy, seriesuid, i++, di, header, worklist);
						refStudy.setSeriesInstanceUID(seriesuid);
						dicomStudy previewDicomStudy = preview.getDicomStudy();
						if (studyToMergeTo != null)
							updatePatientHeader(refStudy, di.getDicomHeader());
						// Rendered images stay grouped under their own source study in the map,
						// while their headers carry the reference study's identifiers.
						List<DicomInstance> images = studiesAndImages.get(previewDicomStudy);
						if (images == null) {
							images = new Vector<>();
							studiesAndImages.put(previewDicomStudy, images);
						}
						images.add(di);
					}
				}
			}
		}
		if (dataType.isSendFilms()) {
			List<dicomImage> films = getFilms();
			if (films == null)
				return null;
			// Films have no source study of their own, so they all join the reference study's
			// entry.
			List images = studiesAndImages.get(refStudy);
			if (images == null) {
				images = new Vector<>();
				studiesAndImages.put(refStudy, images);
			}
			for (dicomImage film : films) {
				/*
				 * Films have no original header, only the reference study is used.
				 */
				updateHeader(refStudy, seriesuid, i++, film, null, worklist);
				refStudy.setSeriesInstanceUID(seriesuid);
				film.getDicomHeader().addTextTLV(0x00181023, FILM_LABEL);
				if (studyToMergeTo != null)
					updatePatientHeader(refStudy, film.getDicomHeader());
				images.add(film);
			}
		}
		// Returns null only when no study had a date or film saving was cancelled.
		return studiesAndImages;
	}

	/**
	 * Used only with a merge target: overwrites name, birth date, identifiers and sex with those
	 * of the reference study's patient.
	 */
	private void updatePatientHeader(dicomStudy refStudy, dicomHeader header) {
		// Patient's name
		header.modifyTLV(0x00100010, refStudy.getPatient().getName());
		// Patient's birth date
		header.modifyTLV(0x00100030, util_2.getDicomStringFromDateCalendar(refStudy.getPatient().getBirthDate(), 0));
		header.writePersonIdentifiers(refStudy.getPatient().getPersonIdentifiers());
		// Patient's sex
		header.modifyTLV(0x00100040, refStudy.getPatient().getSex().getDicomEquivalent());
	}

	/**
	 * Performs operations on the dicom image tag in order to fix the tag with correct values.
	 * 
	 * @param refStudy the reference study
	 * @param seriesuid the series id
	 * @param instanceindex the instance index
	 * @param di the dicom image to fix
	 * @param header the source header whose tags are copied to the dicom image, or null
	 * @param worklist the currently selected worklist, used to update the header
	 */
	private void updateHeader(dicomStudy refStudy, String seriesuid, int instanceindex, dicomImage di, dicomHeader header, final WkObject worklist) {
		// With a source header, study and acquisition tags, physician and operator are copied from
		// it; without one (films), description and physician come from the reference study. Then
		// generation date and time, instance UIDs, study ID, accession number and instance number
		// are written, and worklist data is applied last. Example: instanceindex 2 writes instance
		// number 3.
		if (header != null) {
			// Restore tags from the previously existing DICOM header
			// Study description
			di.getDicomHeader().transferTLV(header, 0x00081030);
			// Referring physician's name
			di.getDicomHeader().transferTLV(header, 0x00080090);
			// Study date and time
			di.getDicomHeader().transferTLV(header, 0x00080020);
			di.getDicomHeader().transferTLV(header, 0x00080030);
			// Acquisition date and time
			di.getDicomHeader().transferTLV(header, 0x00080022);
			di.getDicomHeader().transferTLV(header, 0x00080032);
			// Operators' name
			di.getDicomHeader().transferTLV(header, 0x00081070);
		} else {
			String description = refStudy.getStudyDescription();
			if (description != null && !description.isEmpty()) {
				// Study description
				di.getDicomHeader().addTextTLV(0x00081030, description);
			}
			Doctor orderingPhysician = refStudy.getOrderingPhysician();
			if (orderingPhysician != null) {
				String name = orderingPhysician.getName();
				if (name != null && !name.isEmpty()) {
					// Referring physician's name
					di.getDicomHeader().addTextTLV(0x00080090, name);
				}
			}
		}
		// Set generation date and time
		String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		String currentTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
		// Series date
		di.getDicomHeader().addTextTLV(0x00080021, currentDate);
		// Content date
		di.getDicomHeader().addTextTLV(0x00080023, currentDate);
		// Series time
		di.getDicomHeader().addTextTLV(0x00080031, currentTime);
		// Content time
		di.getDicomHeader().addTextTLV(0x00080033, currentTime);
		di.getDicomHeader().addNewInstanceTlvs(refStudy.getStudyInstanceUID(), seriesuid, instanceindex);
		// Study ID
		di.getDicomHeader().addTextTLV(0x00200010, ElMM.getStudyId(refStudy.getExamIndex()));
		// Accession number
		di.getDicomHeader().addTextTLV(0x00080050, refStudy.getExamIndex());
		// Instance number
		di.getDicomHeader().addTextTLV(0x00200013, (instanceindex + 1) + "");
		// Use worklist information
		di.getDicomHeader().updateDicomHeaderWithWorklist(worklist);
	}

	/**
	 * Starts the drag of filmer content for the hand button's motion listener.
	 */
	public void onMouseDragged(MouseEvent e) {
		FilmerWindowTransferable.startDragAndDrop(e);
	}

	/**
	 * Exports the shown film at factor 1 into a 2100x2970 image for portrait layouts and 2970x2100
	 * for landscape. The current page must exist and hold an image, because an empty page is not
	 * in getUnemptyPages and its index would be -1.
	 */
	public BufferedImage getExportableImage() {
		int height = 2970;
		int width = 2970;
		if (getCurrentPage().getLayout().isPortrait()) {
			width = 2100;
		} else {
			height = 2100;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		IImageWindowPrintProvider printProvider = new FilmerPrintProvider();
		// The print provider indexes only non-empty pages, so the current page is looked up
		// among them.
		printProvider.printInGraphics(image.getGraphics(), getUnemptyPages().indexOf(getCurrentPage()), new Dimension(image.getWidth(), image.getHeight()), new Point(0, 0), 1);
		return image;
	}

	private class MouseDragAndDropListener implements MouseMotionListener {

		public MouseDragAndDropListener() {
			// Do nothing
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			onMouseDragged(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// Do nothing
		}
	}

	/**
	 * Listener of the preview images, allows to adjust display for all
	 * selection
	 */
	public class ImageListener implements IEventListener {

		/**
		 * Copies display changes from one selected image to the other selected ones, only when the
		 * event's source is the parameters of a selected image, the event is a contrast/luminance,
		 * offset or zoom change, it is final (not adjusting) and has no cause. Offset and zoom are
		 * copied only when their own adjusting flags are off as well.
		 */
		@Override
		public void eventReceived(final Event event) {
			// Nothing to do once the window has been cleaned
			if (selectedImages == null) {
				return;
			}
			List<FilmerImage> selectedPrevImages = selectedImages.getSelectedPrevImages();
			if (VectorUtilities.atLeastOne(selectedPrevImages, new Condition<FilmerImage>() {
				@Override
				public boolean test(FilmerImage object) {
					return object.getDisplayedImage().getParameters() == event.getSource();
				}
			})) {
				if (event instanceof ContrasteAndLuminanceParamEvent || event instanceof OffsetParamEvent || event instanceof ZoomParamEvent) {
					if (!((DisplayedImageParamEvent) event).isAdjusting() && event.getCause() == null) {
						DisplayedImageParam paramsAfter = ((DisplayedImageParamEvent) event).getParamsAfter();
						for (FilmerImage filmerImage : selectedPrevImages) {
							if (!filmerImage.getDisplayedImage().getParameters().equals(event.getSource())) {
								DisplayedImage sliceDisplayedImage = filmerImage.getDisplayedImage();
								if (event instanceof ContrasteAndLuminanceParamEvent) {
									ContrasteAndLuminance contrasteAndLuminance = paramsAfter.getContrasteAndLuminance();
									sliceDisplayedImage.getParameters().setContrasteAndLuminance(contrasteAndLuminance, false);
								} else if (event instanceof OffsetParamEvent && !paramsAfter.isOffsetAdjusting()) {
									Offset offset = paramsAfter.getOffset();
									sliceDisplayedImage.getParameters().setOffset(offset, false);
								} else if (event instanceof ZoomParamEvent && !paramsAfter.isZoomInsideAdjusting()) {
									float zoomInside = paramsAfter.getZoomInside();
									sliceDisplayedImage.getParameters().setZoomInside(zoomInside, false);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Warns that a filmer is still open when a viewer is opened for a patient who is not in the filmer
	 */
	private class VMListener implements ViewerManager.ViewerListener {

		/**
		 * Keeps a second warning from stacking while one is pending; reset on the Swing thread
		 * once the dialog returns.
		 */
		boolean dialogAlreadyOpened;

		@Override
		public void addViewer(Viewer v) {
			// The warning appears only when a filmer is open, the new viewer shows a DICOM study,
			// and none of the filmer's images belong to that study's patient. Result 1 (Go to
			// filmer) brings the filmer to the front.
			synchronized (this) {
				if (getOpenInstance() != null) {
					if (v instanceof DicomStudyViewer && !dialogAlreadyOpened) {
						dicomStudy study = ((DicomStudyViewer) v).getDicomStudy();
						Boolean openDialog = true;
						List<FilmerImage> images = getOpenInstance().getFilmerImages();
						for (FilmerImage image : images) {
							if (image.getDicomStudy().getPatient().equals(study.getPatient())) {
								openDialog = false;
								break;
							}
						}
						if (openDialog) {
							dialogAlreadyOpened = true;
							v.setFrontPolicy(Viewer.ToFrontPolicy.START);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									int result = LorratecDialog.dialog(Language.translate("Warning"), Language.translate("A filmer is still opened"), Language.translate("OK"),
											Language.translate("Go to filmer"), null, LorratecDialog.ICON_WARNING);
									dialogAlreadyOpened = false;
									if (result == 1) {
										displayWindowOnTheForeground();
									}
								}
							});
						}

					}
				}
			}
		}

		@Override
		public void removeViewer(Viewer v) {
		}
	}

	/**
	 * Structure describing a sent filmer, serialized in the audit.
	 */
	private class SentFilmerStructure {
		/**
		 * Serialized to JSON for the audit record; the constant values below are the map keys that
		 * appear there.
		 */
		String filmerSerieIUID;

		/**
		 * Selected patient information
		 */
		static final String SELECTEDPATIENT_NAME = "patient name";
		static final String SELECTEDPATIENT_NAMEID = "patient id";
		static final String SELECTEDPATIENT_DICOM_ACCESSION_NUMBER = "accession number";
		static final String SELECTEDPATIENT_DICOM_ACQ_DATE = "acquisition date";

		Map<String, String> selected = new HashMap<>();

		/**
		 * The operator
		 */
		static final String OPERATOR_USERNAME = "username";
		static final String OPERATOR_LOGIN = "login";
		Map<String, String> operator = new HashMap<>();

		/**
		 * Information related with the destination server
		 */
		static final String DESTINATIONSERVER_NAME = "name";
		static final String DESTINATIONSERVER_IP = "IP";
		static final String DESTINATIONSERVER_PORT = "port";
		Map<String, String> destinationServer = new HashMap<>();

		/**
		 * List of elements included in the filmer.
		 * Note: This map is keyed by "PatientName/PatientID", with a list of accession numbers (and acquisition dates) as value
		 */
		Map<String, ArrayList<String>> originals = new HashMap<>();

	}

	/**
	 * 
	 * @return the event producer of the filmer window
	 */
	public static IEventProducer getEventProducer() {
		// Static and lazily created, so it is shared by every filmer window and is never cleared.
		if(eventProducer == null) {
			eventProducer = new DefaultEventProducer();
		}
		return eventProducer;				
	}

	/**
	 * Select a study between those contained in the filmer
	 * @param studyToMergeTo the selected study
	 */
	void setStudyToMergeTo(ElMM.StudyIdentifier studyToMergeTo) {
		this.studyToMergeTo = studyToMergeTo;
	}

	/** 
	 * Brings the window to the front of the screen
	 */
	private void displayWindowOnTheForeground() {
		// Restores a minimized window, raises it and pins it; the pin is removed again unless the
		// window was already always on top.
		final FilmerWindow filmerWindow = FilmerWindow.getOpenInstance();
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (filmerWindow != null) {
					boolean wasAlwaysOnTop = isAlwaysOnTop();
					filmerWindow.setState(Frame.NORMAL);
					filmerWindow.toFront();
					pinTheFilmer();
					filmerWindow.repaint();
					if (!wasAlwaysOnTop) {
						unpinTheFilmer();
					}
				}
			}
		});
	}

	public ElMM.StudyIdentifier getStudyToMergeTo() {
		return studyToMergeTo;
	}

	/**
	 * To know if the filmer is already open or not.
	 * @return true if the filmer is already open.
	 */
	public static boolean isFilmerOpen() {
		return currentInstance != null;
	}
	
	/**
	 * The optional film send starts first; the close confirmation is then asked without waiting
	 * for the store to complete.
	 */
	public void manageReportAndExitEvent() {
		if (thisLorratecApplication.getBooleanProperty(FILMER_REPORTANDEXIT_DICOMSEND, DEFAULT_VALUE_FILMER_REPORTANDEXIT_DICOMSEND)) {
			onDicomSend();
		}
		if (LorratecDialog.okCancelDialog("Warning", Language.translate("Are you sure you want to close the Filmer ?"), this, LorratecDialogCommon.ICON_WARNING)) {
			dispose();
		}
		
	}

	public ActionsToolbar getToolbar() {
		return toolbar;
	}

	/**
	 * APPLICATION_EXCLUDE keeps application-modal dialogs from blocking this window while it is
	 * pinned; unpinTheFilmer restores both settings.
	 */
	public void pinTheFilmer() {
		setAlwaysOnTop(true);
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
	}

	public void unpinTheFilmer() {
		setAlwaysOnTop(false);
		setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
	}

}
