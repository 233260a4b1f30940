/*
 * Displayed-text actor that draws a key-object icon in a slice corner and shows the current
 * image's key object notes as an HTML tooltip. Visibility hinges on that tooltip. It is hidden
 * while the slice navigates, and otherwise shown only when getTooltipText yields non-empty text.
 * The actor serves as its own image source for the painter, and the icon comes from a small and a
 * big resource.
 */
package lorratec.om.image.actors;

import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import lorratec.awt.MultiResolutionImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.label.DisplayedTextImagePainter;
import lorratec.om.structuredReport.StructuredReport;
import lorratec.om.structuredReport.gui.StructuredReport2Html;
import lorratec.om.structuredReport.gui.StructuredReportViewer;
import lorratec.util.FileTemplateException;
import lorratec.util.LorratecProperties;

public class KONActor extends DisplayedTextActor implements ISliceActorWithTooltip, DisplayedTextImagePainter.ImageProvider {
    /**
     * Set by the constructor; getImage delegates to it.
     */
    private MultiResolutionImage mrImage = null;

    static final String IMAGE_SMALL = "keyobject.gif";

    static final String IMAGE_BIG = "keyobjectBig.png";

    public KONActor(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
        super(imageSlice, corner, priority);
        // The actor is passed for both arguments, which covers its ImageProvider role, so the
        // painter draws the icon from getImage.
        setPainter(new DisplayedTextImagePainter(this, this));

        mrImage = new MultiResolutionImage(imageSlice, IMAGE_SMALL, IMAGE_BIG);
    }

    @Override
    public Image getImage() {
        return mrImage.getImage();
    }

    @Override
    public Point getTooltipPosition(final MouseEvent mouseEvent) {
        // Anchors the tooltip at the bottom-left of the actor's bounds; bounds at (10,20) with
        // height 16 give (10,36).
        final Point point = getBounds().getLocation();
        point.y += getBounds().height;
        return point;
    }

    @Override
    public String getTooltipText() {
        String html = null;
        try {
            final StructuredReport structuredReport = getImageSlice().getCurrentlyDisplayedDicomImage().getKeyObjectNotes();
            // Null means there are no notes, and isVisible then hides the actor.
            if (structuredReport == null) {
                return null;
            }
            // The template sits in a ko subfolder of the report template directory.
            final File template = new File(StructuredReportViewer.getTemplateDirectory(), "ko" + File.separator + "tip.html");
            final StructuredReport2Html htmlStructuredReport = new StructuredReport2Html(structuredReport, template);
            html = htmlStructuredReport.getHtml();
        } catch (final LorratecProperties.NoSuchPropertyException e) {
            html = "<h1>Configuration Error</h1><p> property <i>" + e.getProperty() + "</i> not defined</p>";
        } catch (final FileTemplateException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            final String stackTrace = sw.toString();
            html = "<h1>Template Exception</h1><p>" + e.toString() + "</p><pre>" + stackTrace + "</pre>";
        } catch (final Throwable e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            final String stackTrace = sw.toString();
            html = "<h1>Unexpected Error</h1><p>" + e.toString() + "</p><pre>" + stackTrace + "</pre>";
        }
        return html;
    }

    @Override
    public Object getText() {
        // Fixed text; the image painter draws the icon instead.
        return "warnings";
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        // Also requires the slice to show overlay text.
        return getImageSlice().getSliceParam().isTextDisplayed();
    }

    @Override
    public boolean isVisible() {
        if (getImageSlice().isNavigating()) {
            return false;
        }
        // Visibility renders the full tooltip HTML on each call.
        final String text = getTooltipText();
        return text != null && !text.isEmpty();
    }
}
