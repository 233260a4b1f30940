/*
 * Shows one configured header-derived comment in a slice corner, plus a tooltip of patient
 * identifiers when the comment contains a local id. Text is recomputed lazily from getText, and
 * only when the header's hash code or modification timestamp differs from the cached pair. 3D
 * viewers take the image from the shared MPR cache instead of the slice. Under forced fusion of
 * two images, both values are shown when they differ.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.apache.commons.lang3.StringUtils;

import lorratec.entity.tmr.MultiplePatientIdsCell;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.viewer.ViewerType;

public class DisplayedTextComment extends DisplayedText implements ISliceActorWithTooltip {

    private ImageWindowParam.ImageComment comment;
    private String text;
    private String tooltip;

    /**
     * -1 marks "never computed"; setImageComment resets both values so that the next computeText
     * rebuilds the text for the new comment.
     */
    private int headerHashCode = -1;
    private long headerModificationTimeStamp = -1;

    public DisplayedTextComment(ImageSlice imageSlice,
                                ImageWindowParam.ImageComment comment,
                                DisplayedTextList.Corner corner,
                                float priority) {
        super(imageSlice, corner, priority);
        this.text = null;
        this.tooltip = null;
        this.comment = comment;
    }

    void setImageComment(ImageWindowParam.ImageComment comment) {
        this.comment = comment;
        headerHashCode = -1;
        headerModificationTimeStamp = -1;
    }

    public void computeText() {
        ImageSlice slice = getImageSlice();
        ImageSliceViewer imageSliceViewer = slice.getImageSliceViewer();
        dicomHeader dh = null;
        dicomImage image = null;
        // 3D viewers read the image from the shared cache, which follows the viewer's focus point.
        if (imageSliceViewer.getTypeOfViewer() == ViewerType.VIEWER_3D) {
            image = mprSharedDisplayedTextCache.getDicomImage();
        } else {
            image = getImageSlice().getDicomImage();
        }
        // With no image, text and tooltip are cleared and no header exists, so the recomputation
        // below is skipped.
        if (image != null) {
            dh = image.dh;
        } else {
            text = null;
            tooltip = null;
        }

        // recompute the text only when the header has changed
        if ((dh != null) && (dh.hashCode() != headerHashCode || dh.getModificationTimestamp() != headerModificationTimeStamp)) {
            if (comment != null) {
                text = comment.toString(dh);
                // The tooltip is rebuilt from the header's person identifiers only for comments
                // that contain a local id.
                if (comment.containsLocalId()) {
                    tooltip = MultiplePatientIdsCell.identifiersTooltips(dh.extractPersonIdentifiers()).toString();
                }
            }
            // Under forced fusion, the second image's header is formatted with the same comment
            // and compared case-insensitively. When the two differ, both are shown and
            // displayManyValues is set: "CT" and "PT" give "CT / PT", null and "PT" give "- / PT",
            // and "CT" and null give "CT / -".
            if (imageSliceViewer.isForcedFusion() && slice.getDisplayedImages().size() == 2
                    && slice.getDisplayedImages().get(1) != null
                    && slice.getDisplayedImages().get(1).getDicomImage() != null) {
                dicomHeader secondDH = slice.getDisplayedImages().get(1).getDicomImage().dh;
                String secondText = null;
                if (comment != null) {
                    secondText = comment.toString(secondDH);
                }

                if (!StringUtils.equalsIgnoreCase(text, secondText)) {
                    displayManyValues = true;
                    if (text == null && secondText != null) {
                        text = "-";
                    }
                    text = text + " / " + (secondText != null ? secondText : "-");
                }
            }

            // The header identity is recorded only after the text is built, so a header change
            // forces exactly one recomputation.
            headerHashCode = dh.hashCode();
            headerModificationTimeStamp = dh.getModificationTimestamp();
        }
    }

    @Override
    public Object getText() {
        computeText();
        return text;
    }

    @Override
    public boolean isValid() {
        boolean valid = super.isValid();
        if (!valid)

        {
            return false;
        }
        // Beyond the inherited checks, text must be enabled in the slice parameters.
        return getImageSlice().getSliceParam().isTextDisplayed();
    }

    @Override
    public boolean isVisible() {
        boolean visible;
        // Hidden when there is no image or a pseudo image, when the slice is too small for text,
        // during fast redraw or navigation, or when the window's text level is below this
        // comment's display level.
        if (getImageSlice().getDicomImage() == null || getImageSlice().getDicomImage().isPseudo()) {
            visible = false;
        } else if (!isSliceLargeEnoughToDisplayText()) {
            visible = false;
        } else {
            ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
            visible = !getImageSlice().isFastRedraw()
                    && getImageSlice().getImageSliceViewer() != null
                    && imageSliceViewer.getImageWindowParam() != null
                    && imageSliceViewer.getImageWindowParam().getDisplayTextLevel() >= comment.getDisplayLevel();
            visible = visible && !getImageSlice().isNavigating();
        }
        return visible;
    }

    public ImageWindowParam.ImageComment getComment() {
        return comment;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    //region ISliceActorWithTooltip implementation
    @Override
    public DisplayedTextList.Corner getCorner() {
        // The inherited corner is passed through the mammography adjustment.
        DisplayedTextList.Corner corner = super.getCorner();
        return getCornerForMammo(corner);
    }

    @Override
    public String getTooltipText() {
        return tooltip;
    }

    @Override
    public Point getTooltipPosition(MouseEvent mouseEvent) {
        // Anchors the tooltip at the bottom-left of the text bounds by moving the top-left corner
        // down by the bounds' height.
        Point location = getBounds().getLocation();
        location.y = location.y + getBounds().height;
        return location;
    }
    //endregion
}
