/*
 * Shows the PDF carried by a DICOM study inside the shared study-viewer window, using the ICEpdf
 * Swing controller. The constructor registers the window with its study and builds the keyboard
 * action list; subclasses then call putPdfInViewer with an extracted PDF file, which configures
 * ICEpdf, adds its panel, opens the document, applies the window's rotation and fit mode, and
 * refreshes the title and parameters. dispose closes the ICEpdf document before the window goes
 * away.
 */
package lorratec.om.pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import org.icepdf.ri.common.ComponentKeyBinding;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.util.PropertiesManager;

import lorratec.awt.AbstractFrame;
import lorratec.awt.DifferentPatientsWarningGlassPane;
import lorratec.awt.actions.ActionList;
import lorratec.db.DocMM;
import lorratec.entity.tmr.actions.ArrangeViewersAction;
import lorratec.entity.tmr.actions.ExitAllDocumentsAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.action.study.ExitAllAction;
import lorratec.om.image.action.study.SilentCompareWithHistoryAction;
import lorratec.om.image.action.study.group.MoveToScreenActionGroup;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.previewer.PreviewFrameActions;
import lorratec.util.Controler;

/**
 * Displays a dicom study containing a PDF document in a viewer. Internally
 * builds a Swing controller from ICE PDF library and is based on the
 * dicomStudy-Viewer mechanism which centralize most of Viewer based management
 * such as events
 * 
 */
public abstract class AbstractPdfViewer extends DicomStudyViewer implements
		Controler {

	private static final Integer FULL_SCREEN_MODE = 4;

	protected dicomStudy dicomStudy;
	protected ActionList actions = new ActionList();
	private SwingController controller = new SwingController();

	/**
	 * Return a new PDF Viewer window for a dicom study file. The study list
	 * is cloned.
	 * 
	 * @param displayedStudy
	 *            dicom image file with pdf embedded inside.
	 */
	public AbstractPdfViewer(DisplayedStudy displayedStudy) {
		super();
		this.dicomStudy = displayedStudy.getDicomStudy();

		// The displayed study is wrapped in its own list and cloned, so this viewer does not share
		// the caller's list.
		DisplayedStudyList studyList = new DisplayedStudyList(displayedStudy);
		studyList = studyList.clone();

		AbstractFrame.setFrameIcon(this);
		setDisplayedStudies(studyList);
		// Registers this window with the study so it is known as one of that study's open windows.
		studyList.get(0).getDicomStudy().addWindowInstance(this);

		// Add the right actions to be used
		actions.addAction(new ExitAllDocumentsAction());
		actions.addAction(new ExitAllAction(this));
		actions.addAction(new ArrangeViewersAction());
		actions.addAction(new SilentCompareWithHistoryAction(this));
		
		MoveToScreenActionGroup moveToScreenActionGroup = new MoveToScreenActionGroup(this);
		actions.addAction(moveToScreenActionGroup);
		actions.addActions(moveToScreenActionGroup.getActions());
			
		actions.addAction(new PreviewFrameActions.ScrollRightAllScreensAction(
				null));
		actions.addAction(new PreviewFrameActions.ScrollRightEndAction(null));
		actions.addAction(new PreviewFrameActions.ScrollLeftAllScreensAction(
				null));
		actions.addAction(new PreviewFrameActions.ScrollLeftEndAction(null));
		// Custom accelerators and the enabled and toggle re-evaluation run after every addAction,
		// so the full action list is in place when they are applied.
		actions.addCustomAccelerators(thisLorratecApplication
				.getProperties("viewerShortcuts"));
		actions.reevaluateEnabledActions();
		actions.reevaluateToggleActions();
		actions.getKeyboardAcceleratorManager(getRootPane());
		// The glass pane receives the study labels to warn when documents of different patients
		// are shown together.
		setGlassPane(new DifferentPatientsWarningGlassPane(displayedStudy
				.getDicomStudy().getLabels()));
	}

	/**
	 * Initiates the ICE pdf viewer and enable the PDF display in the Lorratec
	 * Viewer frame
	 * 
	 */
	protected void putPdfInViewer(File pdfFile) {
		// Must run before the viewer is built, since ICEpdf keeps its working files under the
		// user's home directory.
		createIcePdfWorkingDir();

		// property manager with the default properties
		PropertiesManager properties = new PropertiesManager(System.getProperties(), java.util.ResourceBundle.getBundle(PropertiesManager.DEFAULT_MESSAGE_BUNDLE));

		// Toolbar, utility pane and status bar configuration
		properties.setBoolean(
				"application.toolbar.show.utility.save",
				Boolean.TRUE);
		properties
				.setBoolean(
						"application.utilitypane.show.annotation",
						Boolean.FALSE);
		properties.setBoolean(
				"application.toolbar.show.annotation",
				Boolean.FALSE);
		properties
				.setBoolean(
						"application.utilitypane.show.annotation.flags",
						Boolean.FALSE);
		properties.setBoolean(
				"application.viewerpreferences.fitwindow",
				Boolean.FALSE);
		properties.setBoolean("application.statusbar",
				Boolean.FALSE);

		// Rendering quality hints
		System.getProperties().put("org.icepdf.core.screen.render",
				"VALUE_RENDER_QUALITY");
		System.getProperties().put("org.icepdf.core.screen.stroke",
				"VALUE_STROKE_NORMALIZE");
		System.getProperties().put("org.icepdf.core.screen.alphaInterpolation",
				"VALUE_INTERPOLATION_QUALITY");
		System.getProperties().put("org.icepdf.core.screen.interpolation",
				"VALUE_INTERPOLATION_BICUBIC");
		System.getProperties().put("org.icepdf.core.screen.antiAliasing",
				"VALUE_ANTIALIAS_ON");
		System.getProperties().put("org.icepdf.core.screen.colorRender",
				"VALUE_COLOR_RENDER_QUALITY");
		System.getProperties().put("org.icepdf.core.screen.render",
				"VALUE_RENDER_QUALITY");
		System.getProperties().put("org.icepdf.core.screen.dither",
				"VALUE_DITHER_ENABLE");
		System.getProperties().put("org.icepdf.core.screen.fractionalmetrics",
				"VALUE_FRACTIONALMETRICS_ON");
		System.getProperties().put(
				"org.icepdf.core.screen.textAntiAliasing", true);
		System.getProperties().put("org.icepdf.core.scaleImages", false);
		System.getProperties().put("org.icepdf.core.ccittfax.jai", true);
		System.getProperties().put("org.icepdf.core.imageReference",
				"smoothScaled");

		SwingViewBuilder factory = new SwingViewBuilder(controller, properties);
		JPanel viewerComponentPanel = factory.buildViewerPanel();
		// add copy keyboard command
		ComponentKeyBinding.install(controller, viewerComponentPanel);

		this.getContentPane().add(viewerComponentPanel);

		// Now open the file

		controller.openDocument(pdfFile.getAbsolutePath());
		switch (getImageWindowParam().getImageRotation()) {
		case ROTATION_90:
			controller.rotateRight();
			break;
		case ROTATION_180:
			controller.rotateRight();
			controller.rotateRight();
			break;
		// Three quarter turns to the right match one quarter turn to the left, so a single
		// rotateLeft is used.
		case ROTATION_270:
			controller.rotateLeft();
			break;
		default:
			break;
		}

		adaptViewer();
		
		// Set last so the fit is computed after rotation and after adaptViewer has updated the
		// window.
		controller.setPageFitMode(FULL_SCREEN_MODE, true);
	}

	/**
	 * Creates the directory and any missing parents under user.home when absent; an existing
	 * directory is left as is.
	 */
	private void createIcePdfWorkingDir() {
		String userHome = System.getProperty("user.home");
		File file = new File(userHome + File.separator + ".icesoft"
				+ File.separator + "icepdf-viewer");
		if (!file.exists())
			file.mkdirs();
	}

	protected void adaptViewer() {
		setGlobalWindowTitle();
		updateFromImageWindowParam();
	}

	@Override
	public void updateFromImageWindowParam() {
		ImageWindowParam iwp = getImageWindowParam();
		updateFromImageWindowParam(iwp);
	}

	public void updateFromImageWindowParam(ImageWindowParam iwp) {
		updateInnerFromImageWindowParam(iwp, null, false, false);
	}

	/** Closes the window correctly */
	@Override
	public void dispose() {
		// The ICEpdf document is closed before the window is disposed, so its resources are not
		// left open.
		controller.closeDocument();
		super.dispose();
	}

	@Override
	public String getViewerType() {
		return "2D";
	}

	@Override
	public dicomStudy getDicomStudy() {
		return dicomStudy;
	}

	@Override
	public List<dicomStudy> getDicomStudies() {
		// A new one-element list is built on each call, so changing it does not change the viewer.
		List<dicomStudy> dicomStudies = new ArrayList<dicomStudy>();
		dicomStudies.add(dicomStudy);
		return dicomStudies;
	}

	@Override
	public ActionList getActions() {
		return actions;
	}

	@Override
	public Vector<DocMM> getConcernedDocuments() {
		Vector<DocMM> docs = new Vector<DocMM>();
		// Returns an empty vector when there is no study or the study has no document reference;
		// otherwise a new dm filled via copyFrom.
		if (dicomStudy != null && dicomStudy.getDmRef() != null) {
			DocMM dmRef = new dm();
			dmRef.copyFrom(dicomStudy.getDmRef());
			docs.addElement(dmRef);
		}
		return docs;
	}

}
