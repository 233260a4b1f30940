/*
 * Runs a post-processing step on the study of an ImageSliceViewer and opens the result in a new
 * viewer window. run calls createDocument, which creates a new document and copies the source
 * study, then lets a subclass fill the copy through createTheStudy. It then chooses a display and
 * shows the viewer. An existing layout is used only when its MATCHING_CRITERIA occurs in the
 * document name; otherwise the source window's parameters are reused in 2D. finish runs after
 * every attempt, whether it succeeded or not.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.util.Calendar;

import org.slf4j.Logger;

import lorratec.awt.PreviewDispositionUpdater;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.dm;
import lorratec.om.image.display.DisplayLayout;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.System_Out_Display;

public abstract class DicomStudyPostProcessing extends PostProcessing implements
  PreviewDispositionUpdater.WindowFinishListener {
  
  private final static Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

  /**
   * Shared by all instances and incremented twice for each built document, once for the document
   * id and once for the study id, so the generated ids stay distinct.
   */
  private static int counter = 0;

  private final ImageSliceViewer imageSliceViewer;
  protected String name = "";
  protected String description = "";

  protected DicomStudyViewer displayedFrame = null;

  protected dm newDocument = null;

  public DicomStudyPostProcessing(final ImageSliceViewer viewer, final String name,
    final String description) {
    super(name);
    this.imageSliceViewer = viewer;
    this.description = description;
    this.name = name;
  }

  protected dicomStudy getDicomStudy() {
    return this.imageSliceViewer.getDicomStudy();
  }

  @Override
  public void run() {
    PERF_LOGGER.info("Start reconstruction");
    createDocument();
    PERF_LOGGER.info("End reconstruction");
  }

  /**
   * Example: a source study with id S and a counter at 0 gives document S.0 and study image.S.0.1.
   * If createTheStudy fails, the method returns before any window is opened.
   */
  void createDocument() {
    try {
      final String newIdentifier =
        this.imageSliceViewer.getDicomStudy().getId() + "." + counter++;
      this.newDocument = this.generateNewDocument(newIdentifier);

      this.newDocument.setName(this.name);

      final dicomStudy toBuild = this.createDicomStudy();
      if (toBuild == null) {
        return;
      }
      // The document carries no URL, and its container is copied from the source study.
      this.newDocument.setUrl(null);
      this.newDocument.addElement(toBuild);
      this.newDocument.setState(1);
      final String containerTms = this.imageSliceViewer.getDicomStudy().getContainerTms();
      this.newDocument.setContainerTms(containerTms);

      final ViewerURL v =
        new ViewerURL(
          thisLorratecApplication.getName(),
          newIdentifier,
          toBuild.getId(), String.valueOf(dicomStudy.getIncrement()), this.description + 
            " - " + newIdentifier + " " + toBuild.getId() + " " + dicomStudy.getIncrement());

      ImageWindowParam display = DisplayLayoutManager.getInstance()
        .findAndApplyExistingDisplay(toBuild, false, ViewerType.VIEWER_UNKNOWN, null);

      if (display != null) {
        final DisplayLayout layout = 
          (DisplayLayout) DisplayLayoutManager.getInstance().getPreset(display.getOriginalDisplayLayoutName());

        // When no preset exists for the layout name, the found display is kept without any check.
        if (layout != null) {
          // The layout is kept only when its MATCHING_CRITERIA, trimmed and lowercased, is
          // non-empty and contained in the lowercased name. Example: criteria MIP accepts the name
          // Coronal mip but refuses Axial, and a missing criteria refuses every name.
          final String propertyValue = layout.getPropertyValue("MATCHING_CRITERIA");
          final String layoutName = propertyValue == null ? "" : propertyValue.trim().toLowerCase();

          if (layoutName.isEmpty()
            || !name.trim().toLowerCase().contains(layoutName)) {
            display = null;

            System_Out_Display.addSaveMsg("DicomStudyPostProcessing.createDocument: .display refused because document name (\""
              + name + "\") does not contain specific MATCHING_CRITERIA (\"" + layoutName + "\")");
          }
        }

      }

      if (display == null) { // not found: take the display of the original series
        // Cloned so that the source viewer's own parameters are left untouched by the changes
        // below.
        final ImageWindowParam iwp = this.imageSliceViewer.getImageWindowParam().cloneMe();

        // deal with viewer type
        iwp.setViewerType(ViewerType.VIEWER_2D);

        // reset the viewer layout
        iwp.setViewerLayout(null);

        // start from the first slice
        iwp.setNumberOfFirstSlice(0);

        display = iwp;
      }

      this.displayedFrame =
        DicomStudyViewer.createViewer(new DisplayedStudy(
          toBuild,
          display));
      this.displayedFrame.setURL(v);
      this.displayedFrame.setName("Ortho post processing ..");
      this.displayedFrame.setVisible(true);
      this.displayedFrame.setDecompressionFinished();

      // Only ImageSliceViewer windows get the title prefix and register this object as their
      // window finish listener.
      if (this.displayedFrame instanceof ImageSliceViewer) {
        this.displayedFrame.setWindowTitlePrefix(this.description + " - ");
        // Register to track the closed event
        ((ImageSliceViewer) this.displayedFrame).addWindowFinishListener(this);
      }

    } catch (final RuntimeException e) {
      // Logged and rethrown. finish still runs from the finally block, also after the early return
      // for a failed study.
      System_Out_Display.addSaveError(e);
      throw e;
    } finally {
      this.finish();
    }
  }

  /**
   * The creator comes from the current profile; any failure there leaves it unset and is ignored.
   */
  private dm generateNewDocument(final String newId) {
    final dm newdocument = new dm();

    newdocument.setId(newId);
    try {
      newdocument.setCreator(thisLorratecApplication.getProfile().getName());
    } catch (final Exception e) {

    }
    return newdocument;
  }

  private dicomStudy createDicomStudy() {
    final dicomStudy toBuild = new dicomStudy();
    toBuild.copyFrom(this.imageSliceViewer.getDicomStudy());

    final String originalModality = this.imageSliceViewer.getDicomStudy().getModality();
    toBuild.setModality(originalModality);
    // PT and PET studies are relabelled NM in the copy; other modalities are kept as they are.
    if ((originalModality != null) && ("PT".equals(originalModality) || "PET".equals(originalModality))) {
      toBuild.setModality("NM");
    }
    // The application name also replaces, on the document, the creator that was set from the
    // profile.
    final String creator = thisLorratecApplication.getName();
    try {
      toBuild.setCreator(creator);
      this.newDocument.setCreator(creator);
    } catch (final Throwable t) {
      System_Out_Display.addSaveError("OrthoWindowPostProcessing.run: impossible to set the creator ["
        + creator + "]");
    }
    toBuild.setCreationDate(Calendar.getInstance());
    // The description becomes 'description:old' when the copy had one, and just description
    // otherwise.
    if ((toBuild.getDescription() != null) && !toBuild.getDescription().isEmpty()) {
      toBuild.setDescription(this.description + ":" + toBuild.getDescription());
    } else {
      toBuild.setDescription(this.description);
    }

    toBuild.setUrl(null);
    toBuild.setId("image." + this.newDocument.getId() + "." + counter++);
    if (!this.createTheStudy(toBuild)) {
      return null;
    }
    // The study is linked to its document only after createTheStudy has succeeded.
    toBuild.setDmRef(this.newDocument);
    return toBuild;
  }

  /**
   * when the builtDicomStudy is created: this is the step to compute the new images and add them to
   * the created imageStudy.
   * @param toBuild the study to fill
   * @return false if the study could not be built
   */
  abstract protected boolean createTheStudy(final dicomStudy toBuild);

  protected void finish() {
    // hook for subclasses
  }

  /*
   * (non-Javadoc)
   * @see lorratec.om.image.PostProcessing#getImageWindow()
   */
  @Override
  protected Frame getImageWindow() {
    return imageSliceViewer;
  }

  /**
   * This method returns the displayed frame or null if this has not been created
   * @return the displayed frame
   */
  public DicomStudyViewer getDisplayedFrame() {
    return this.displayedFrame;
  }

}
