/*
 * Draws a warning icon in a corner of an image slice and builds its tooltip from conditions on the
 * slice, its viewer and several application-wide managers. getTooltipText checks each condition in
 * turn and joins the translated messages with newlines. As a side effect it sets the severity that
 * getImage uses to choose between the grey and orange icon sets. isVisible calls getTooltipText,
 * so each visibility check outside navigation also refreshes the severity. Any code can push extra
 * messages through addOtherText into a buffer shared by all instances, and cleanMemory replaces
 * that buffer.
 */
package lorratec.om.image.actors;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import lorratec.awt.ImageIconManager;
import lorratec.awt.MultiResolutionImage;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.label.DisplayedTextImagePainter;
import lorratec.util.Language;
import lorratec.util.LorratecKeyStroke;

import telvetro.video2.gui.VideoImageWindowSlice;

public class WarningActor extends DisplayedTextActor implements ISliceActorWithTooltip, DisplayedTextImagePainter.ImageProvider {
    /**
     * Icon resource names passed to MultiResolutionImage as small and big variants; the orange
     * pair is used for high severity and, when Capabilities.isMammo() is true, also as the big
     * low-severity icon.
     */
    private static final String IMAGE_SMALL_GREY = "dialog-warning-white_16.png";
    private static final String IMAGE_BIG_GREY = "dialog-warning-white_32.png";
    private static final String IMAGE_SMALL_ORANGE = "dialog-warning-orange_32.png";
    private static final String IMAGE_BIG_ORANGE = "dialog-warning-orange_64.png";
    /**
     * Only two levels: LOW keeps the low-severity icons and HIGH switches to the orange pair.
     */
    private enum Severity {
        LOW,
        HIGH
    }
    /**
     * Static, so messages added through addOtherText appear in the tooltip of every WarningActor
     * until cleanMemory on any instance replaces the buffer.
     */
    private static StringBuilder otherText = new StringBuilder();
    /**
     * Recomputed at each getTooltipText call; it starts LOW, so the low-severity icon shows until
     * a tooltip has been built.
     */
    private Severity severity = Severity.LOW;
    private MultiResolutionImage mrImageLowSeverity;
    private MultiResolutionImage mrImageHighSeverity;
    
    public WarningActor(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        // This actor is passed twice, once as the ImageProvider it implements, so the painter
        // takes its icon from getImage.
        this.setPainter(new DisplayedTextImagePainter(this, this));
        // On mammography the big low-severity icon is already orange, so there only the small icon
        // differs between the two severities.
        this.mrImageLowSeverity = new MultiResolutionImage(imageSlice, IMAGE_SMALL_GREY, Capabilities.isMammo() ? IMAGE_BIG_ORANGE : IMAGE_BIG_GREY);
        this.mrImageHighSeverity = new MultiResolutionImage(imageSlice, IMAGE_SMALL_ORANGE, IMAGE_BIG_ORANGE);
    }

    @Override
    public Image getImage() {
        // Depends on the severity left by the most recent getTooltipText call.
        return this.severity == Severity.LOW ? this.mrImageLowSeverity.getImage() : this.mrImageHighSeverity.getImage();
    }
    
    @Override
    public Point getTooltipPosition(MouseEvent mouseEvent) {
        // Places the tooltip at the bottom-left of the actor: bounds at x=10, y=20 with height 16
        // give the point (10, 36).
        Point ret = this.getBounds().getLocation();
        ret.y += this.getBounds().height;
        return ret;
    }

    @Override
    public String getTooltipText() {
        // Reset first so that a warning that has cleared no longer keeps the icon orange; only the
        // checks below that set HIGH can raise it again.
        this.severity = Severity.LOW;
        StringBuilder result = new StringBuilder();
        DisplayedImage currentDisplayedImage = getImageSlice().getCurrentDisplayedImage();
        // Without a displayed image or its DICOM image no check runs and the tooltip is empty,
        // which also hides the actor unless otherText holds something.
        if ((currentDisplayedImage != null) && (currentDisplayedImage.getDicomImage() != null)) {
            String tipIconUrl = "";
            String warningIconUrl = "";
            // The icon URLs are embedded in the HTML of the comparison warnings below; if one
            // cannot be built, the failure is only logged and the tooltip is still produced.
            try {
                tipIconUrl = new URL("file:///" + ImageIconManager.getInstance().getIconPath("tip_16.png").getAbsolutePath()).toString();
                warningIconUrl = new URL("file:///" + ImageIconManager.getInstance().getIconPath("dialog-warning-orange_16.png").getAbsolutePath()).toString();
            } catch (MalformedURLException e) {
                LoggerFactory.getInstance().getDefaultLogger().warn("Cannot create icon URL for tooltip", e);
            }
            if (getImageSlice().getImageSliceViewer().isForcedFusion()) {
                this.addCarriageReturn(result);
                result.append(Language.translate("The images don't have the same orientation"));
            }
            // Skipped on mammography; the horizontal flip is read from the slice, the vertical
            // flip only counts when it was set manually.
            if (!Capabilities.isMammo() && (getImageSlice().isImageHorizontalFlipped() || currentDisplayedImage.getParameters().isVerticalFlippedManually())) {
                this.addCarriageReturn(result);
                result.append(Language.translate("Image is flipped"));
            }
            // A null or empty kernel name means no filtering; otherwise the name is shown in
            // parentheses after the message.
            String name = currentDisplayedImage.getParameters().getFilteringKernelName();
            if (name != null && !name.isEmpty()) {
                this.addCarriageReturn(result);
                result.append(Language.translate("Images are filtered"))
                      .append(" (").append(name).append(")");
            }
            // Warn the user if the image is a stitched image and there is at least one object actor displayed on it
            // 528432 is the DICOM tag (0008,1030) Study Description
            String studyDescription = (String)currentDisplayedImage.getDicomImage().getDicomHeader().getTlvValue(528432);
            if (studyDescription != null && studyDescription.contains("(stitched)")) {
                List<ISliceActor> actors = getImageSlice().getActorsList().getActors();
                this.addCarriageReturn(result);
                // check if there is at least one object actor displayed on this slice
                for (ISliceActor actor : actors) {
                    // Only the first object actor shown on this slice matters: finding one adds
                    // the message once and raises the severity.
                    if (actor instanceof BasicObjectActor && ((BasicObjectActor)actor).displayedOnThisSlice()) {
                        result.append(Language.translate("Stitched image causes inaccurate measurements"));
                        this.severity = Severity.HIGH;
                        break;
                    }
                }
            }
            // warn when the laterality is still undefined once the decompression is finished
            if (getImageSlice().getImageSliceViewer().isDecompressionFinished() && getImageSlice().getDicomImage().getLateralityWithoutPostProcessing().isUndefined() && !this.isVideoViewer()) {
                this.addCarriageReturn(result);
                result.append(Language.translate("Laterality indicators cannot be displayed because some informations are missing"));
            }
            // Together with the stitched check, this check and the pixel-spacing and
            // removed-series checks below are the only ones that raise the severity to HIGH.
            if (getImageSlice().getImageSliceViewer().isFailToRetrieveMeasure()) {
                this.addCarriageReturn(result);
                result.append(Language.translate("Unable to retrieve measures due to technical problem"));
                this.severity = Severity.HIGH;
            }
            HangingProtocolManager hangingProtocolManager = HangingProtocolManager.getInstance();
            if (hangingProtocolManager.isDisplayPartialWarning()) {
                this.addCarriageReturn(result);
                result.append(Language.translate("Unable to perform partial view"));
                this.addCarriageReturn(result);
                // The partial-view error type supplies its own message, which is translated and
                // shown on a separate line.
                result.append("(" + Language.translate(hangingProtocolManager.getPartialViewErrorType().getMessage()) +")");
            }
            // Not checked for video slices.
            if (!getImageSlice().getDicomImage().isPixelSpacingAvailable() && !isVideoViewer()) {
                this.addCarriageReturn(result);
                result.append(Language.translate("The pixel spacing is missing"));
                this.severity = Severity.HIGH;
            }
            if (getImageSlice().isPixelSpacingErrorDetected()) {
                this.addCarriageReturn(result);
                // This message comes ready-made from the slice and is not translated here.
                result.append(getImageSlice().getPixelSpacingErrorMessage());
                this.severity = Severity.HIGH;
            }
            if (getImageSlice().getImageSliceViewer().isAtLeastOneSerieRemoved()) {
                this.addCarriageReturn(result);
                result.append(Language.translate("Some series are not displayed because they cannot be displayed in the M.P.R viewer."));
                this.severity = Severity.HIGH;
            }
            // Reported without raising the severity.
            if(MeasureManager.getInstance().containsMeasureInError(getImageSlice().getImageSliceViewer())) {
                this.addCarriageReturn(result);
                result.append(Language.translate("Saved measures cannot be displayed: different image calibration used"));
            }
            // Comparison counts as enabled only when the viewer's tool application domain is
            // linked viewers.
            boolean comparisonEnable = getImageSlice().getImageSliceViewer().getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS;
            RefLineManager.ComparisonCompatibilityMode comparisonCompatibilityMode = RefLineManager.ComparisonCompatibilityMode.NONE;
            ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
            // Viewers that do not present reference lines keep mode NONE, so neither comparison
            // warning below can fire for them.
            if (imageSliceViewer instanceof RefLineManager.RefLinePresenter) {
                comparisonCompatibilityMode = RefLineManager.getInstance().getComparisonCompatibilityMode((RefLineManager.RefLinePresenter)imageSliceViewer);
            }
            // False for viewers that are not a RefLinePresenter.
            boolean reflineActive = getImageSlice().getImageSliceViewer() instanceof RefLineManager.RefLinePresenter ? ((RefLineManager.RefLinePresenter)getImageSlice().getImageSliceViewer()).getDisplayRefLinesEverywhere() : false;
            boolean reflineRelevent = RefLineManager.getInstance().isConcernedByRefline(getImageSlice().getImageSliceViewer());
            boolean orthoPointerActive = getImageSlice().getImageSliceViewer().isDisplay3DPointer();
            // Needs a 2D viewer in linked mode, a DIFFERENT compatibility mode, and reference
            // lines that are both shown everywhere and relevant to this viewer; the accelerator of
            // the viewer's Comparison action is shown as the key to press.
            if (comparisonEnable && comparisonCompatibilityMode == RefLineManager.ComparisonCompatibilityMode.DIFFERENT && getImageSlice().getImageSliceViewer().getTypeOfViewer() == ViewerType.VIEWER_2D && reflineActive && reflineRelevent) {
                this.addCarriageReturn(result);
                result.append(Language.translate("The reference lines represent only the currently active series in MANUAL comparison mode.") + "</span><br>" +
                              Language.translate("<br>The currently <span style:''color=red''>active series</span> is surrounded by a <span style:''color=red''>red frame</span>.") +
                              "<br>" + "<img src=\"" + tipIconUrl + "\"/>" + "&nbsp;" + Language.translateMessage("To come back to the &nbsp; AUTO &nbsp; comparison mode press twice the key ''{0}''", LorratecKeyStroke.toString(imageSliceViewer.getActions().getAction("Comparison").getAccelerator())));  
            }
            // The property defaults to true, so the external algorithm counts as active whenever
            // the registration manager reports the EXTERNAL version, unless the property turns it
            // off.
            boolean feiAlgorithmActive =  thisLorratecApplication.getBooleanProperty("comparison.2dviewer.external.enable", true) && RegistrationManager.getInstance().getAnatomicalComparisonVersion() == RegistrationManager.AnatomicalComparisonVersion.EXTERNAL;
            // Covers both the DESYNC and the DIFFERENT modes, so in DIFFERENT mode with the 3D
            // pointer shown, both comparison warnings can appear together; suppressed while the
            // external algorithm is active.
            if (comparisonEnable &&
                 !feiAlgorithmActive &&
                ((comparisonCompatibilityMode == RefLineManager.ComparisonCompatibilityMode.ORTHO_POINTER_DESYNC) || (comparisonCompatibilityMode == RefLineManager.ComparisonCompatibilityMode.DIFFERENT)) &&
                orthoPointerActive && 
                getImageSlice().getImageSliceViewer().getTypeOfViewer() == ViewerType.VIEWER_2D &&
                reflineActive && reflineRelevent) {
                this.addCarriageReturn(result);
                result.append("<span style='color:red'>" + Language.translate("The reference lines are not compatible with the OrthoPointer tool") + ".</span><br>" + 
                              Language.translate("The reference lines show the position of one series within the same study") + ".<br>" +
                              Language.translate("The OrthoPointer may be set freely by the user and hence may not be positioned on the reference lines.") +
                              "<BR>" + "<img src=\"" + tipIconUrl + "\"/>" + "&nbsp;" +
                              Language.translate("Select another tool or disable the comparison mode to hide this warning."));
            }
            // The shared messages come last, after all the computed warnings.
            if (otherText.length() > 0) {
                this.addCarriageReturn(result);
                result.append(otherText.toString());
            }
        }
        return result.toString();
    }

    /**
     * Video slices are recognised by their class alone.
     */
    private boolean isVideoViewer() {
        return getImageSlice() instanceof VideoImageWindowSlice;
    }

    /**
     * Separates entries without adding a leading newline: appending to an empty buffer adds
     * nothing, so "A" then "B" gives "A\nB".
     */
    private void addCarriageReturn(StringBuilder buf) {
        if (buf.length() > 0) {
            buf.append("\n");
        }
    }
    
    @Override
    public Object getText() {
        // A constant returned whatever warnings are present.
        return "warnings";
    }
    
    @Override
    public boolean isValid() {
        // Valid only if the base class agrees and the slice parameters allow text to be displayed.
        if (!super.isValid()) {
            return false;
        }
        return getImageSlice().getSliceParam().isTextDisplayed();
    }
    
    @Override
    public boolean isVisible() {
        // Hidden while navigating, which also skips rebuilding the tooltip and leaves the severity
        // unchanged.
        if (getImageSlice().isNavigating()) {
            return false;
        }
        String text = getTooltipText();
        // otherText is checked again because getTooltipText only includes it when a displayed
        // image with DICOM data exists.
        return (text != null && !text.isEmpty() ) || (otherText != null && otherText.length() > 0);
    }

    @Override
    public DisplayedTextList.Corner getCorner() {
        return getCornerForMammo(super.getCorner());
    }
    
    @Override
    public void cleanMemory() {
        super.cleanMemory();
        // Replaces the shared buffer, clearing the extra messages for every instance, not just
        // this one.
        otherText = new StringBuilder();
    }
    
    /**
     * Appends with no separator, so callers must space successive messages themselves; the text
     * reaches tooltips at the next getTooltipText call.
     */
    public static void addOtherText(String msg) {
        otherText.append(msg);
    }
}
