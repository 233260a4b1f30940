/*
 * Displayed-text actor that warns when RT data is shown on a series other than the one it was made
 * for. Visibility is delegated to RTSeriesRetriever's link check on the slice viewer, and the
 * actor is hidden while the slice navigates. It paints itself: a warning icon followed by an
 * uppercase orange label, and it returns the bounds it covered. Its tooltip builds HTML with file
 * URLs to icon resources, plus translated explanation and advice text.
 */
package lorratec.om.image.actors;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import lorratec.awt.ImageIconManager;
import lorratec.awt.MultiResolutionImage;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.displayedtexts.DisplayedTextPainter;
import lorratec.om.image.layer.rt.serieretriever.RTSeriesRetriever;
import lorratec.util.Language;

public class RtWarningActor extends DisplayedTextActor implements ISliceActorWithTooltip, DisplayedTextPainter {

    /**
     * Pixel gap between the icon and the text. It is also added to the reported height as padding.
     */
    private static final int SEPARATOR_SIZE = 10;

    private final static String IMAGE_SMALL_GREY = "dialog-warning-white_16.png";
    private final static String IMAGE_BIG_GREY = "dialog-warning-white_32.png";

    /**
     * Small and big warning icons, chosen through MultiResolutionImage; paint draws whichever
     * getImage returns.
     */
    private MultiResolutionImage mrImage;

    public RtWarningActor(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
        super(imageSlice, corner, priority);
        // The actor is its own painter, so the paint method below draws it.
        setPainter(this);
        mrImage = new MultiResolutionImage(imageSlice, IMAGE_SMALL_GREY, IMAGE_BIG_GREY);
    }

    public Image getImage() {
        return mrImage.getImage();
    }

    @Override
    public Point getTooltipPosition(final MouseEvent mouseEvent) {
        // Places the tooltip just below the actor's bounds.
        final Point point = getBounds().getLocation();
        point.y += getBounds().height;
        return point;
    }

    @Override
    public String getTooltipText() {
        final StringBuilder result = new StringBuilder();

        DisplayedImage currentDisplayedImage = getImageSlice().getCurrentDisplayedImage();
        // Without a current image or DICOM data, the tooltip is empty.
        if (currentDisplayedImage == null || currentDisplayedImage.getDicomImage() == null) {
            return "";
        }

        String tipIconUrl = "";
        String warningIconUrl = "";

        // Both URLs share one try. On MalformedURLException only a warning is logged, and any URL
        // not yet built stays empty, so its img tag has an empty source while the text still
        // appears.
        try {
            tipIconUrl = new URL("file:///" + ImageIconManager.getInstance().getIconPath("tip_16.png").getAbsolutePath()).toString();
            warningIconUrl = new URL("file:///" + ImageIconManager.getInstance().getIconPath("dialog-warning-orange_16.png").getAbsolutePath()).toString();
        } catch (final MalformedURLException e) {
            LoggerFactory.getInstance().getDefaultLogger().warn("Cannot create icon URL for tooltip", e);
        }

        // Warning line in orange (#ffc800) with its icon, then a line break and the tip line with
        // its own icon; both texts pass through Language.
        result.append("<img src=\"" + warningIconUrl + "\"/>&nbsp;<span style='color:#ffc800'>"
                + Language.translate("The CT/MR on which the RTDOSE/RTSTRUCT are displayed is not the one used to create them<BR>or the "
                        + "RTDOSE/RTPLAN/RTSTRUCT do not match.") + "</span>" + "<BR>" + "<img src=\"" + tipIconUrl + "\"/>&nbsp;"
                        + Language.translateMessage("Make sure the original CT/MR has been sent to the PACS"));

        return result.toString();
    }

    @Override
    public Object getText() {
        // Translated label; paint upper-cases it before drawing.
        return Language.translate("RT data not displayed on original series");
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        // Same rule as the key-object actor: base validity plus the slice showing overlay text.
        return getImageSlice().getSliceParam().isTextDisplayed();
    }

    @Override
    public boolean isVisible() {
        if (getImageSlice().isNavigating()) {
            return false;
        }
        // Shown whenever the RT document links of the slice viewer are not reported as consistent.
        return !RTSeriesRetriever.areRtDocumentLinksOk(imageSlice.getImageSliceViewer());
    }

    @Override
    public void cleanMemory() {
        super.cleanMemory();
    }

    /**
     * Paints the warning icon followed by the warning text in orange.
     *
     * @param g
     * @param color
     * @param corner
     * @param position
     * @param value
     * @return the Rectangle bounded by the Image and the text
     */
    @Override
    public Rectangle paint(final Graphics g, final Color color, final lorratec.om.image.displayedtexts.DisplayedTextList.Corner corner,
            final Point position, final Object value) {
        // Starts at the paint position; its size is filled in once the text is measured.
        final Rectangle displayTextBounds = new Rectangle(position);

        // Drawing on a derived Graphics keeps the color and font changes below out of the caller's
        // context.
        final Graphics2D g2 = (Graphics2D) g.create();
        final Image image = getImage();
        g2.drawImage(image, position.x, position.y, null);

        // Uses the slice's text font at its default size, so the label scales with the slice's
        // text settings.
        final Font font = getImageSlice().getTextFont(getImageSlice().getDefaultFontSize());
        final String text = getText().toString().toUpperCase();

        g2.setColor(Color.ORANGE);
        g2.setFont(font);
        // Baseline math: a 16-px icon and a 12-pt font at (5,5) give x = 5+16+10 = 31 and y =
        // 5+8+6 = 19, which roughly centres the text on the icon (integer division).
        g2.drawString(text, position.x + image.getWidth(null) + SEPARATOR_SIZE, position.y + getImage().getHeight(null) / 2 + font.getSize() / 2);

        // The same font is measured here, so the reported width matches what was drawn.
        final FontMetrics fontMetrics = getImageSlice().getFontMetrics(font);

        final int textWidth = fontMetrics.stringWidth(text);
        // Width is icon + gap + text, and height is icon + gap; with a 16-px icon and 100-px text
        // the result is 126 by 26.
        displayTextBounds.setSize(new Dimension(image.getWidth(null) + SEPARATOR_SIZE + textWidth, image.getHeight(null) + SEPARATOR_SIZE));

        return displayTextBounds;
    }

}
