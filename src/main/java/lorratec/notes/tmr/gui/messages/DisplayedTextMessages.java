/*
 * Image overlay that shows the messages action's icon and tooltip in a corner of an image slice
 * and runs that action when clicked. A DisplaySpecificMessagesWindowAction supplies the image,
 * text and tooltip, and its valid and enabled states decide whether the overlay is valid and
 * visible. The overlay listens to the notifier singleton. On each message event it applies the
 * change to the viewer's study, replaces the action with one built over that viewer, and repaints
 * the slice.
 */
package lorratec.notes.tmr.gui.messages;

import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;

import lorratec.awt.actions.Action;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.actions.DisplaySpecificMessagesWindowAction;
import lorratec.notes.tmr.events.ClientMessageEvent;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DicomStudyViewerDocumentProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.label.DisplayedTextImagePainter;
import lorratec.util.StringUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class DisplayedTextMessages extends DisplayedTextActor implements ISliceActorWithTooltip, DisplayedTextImagePainter.ImageProvider, IEventListener {

    /**
     * Rebuilt on every handled message event, so the icon, tooltip and validity follow the updated
     * study.
     */
    private Action action;
    private MouseListener mouseListener;

    public DisplayedTextMessages(ImageSlice imageSlice, DisplayedTextList.Corner corner) {
        this(imageSlice, corner, 0);
    }

    public DisplayedTextMessages(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        setPainter(new DisplayedTextImagePainter(this, this));
        action = new DisplaySpecificMessagesWindowAction(new DicomStudyViewerDocumentProvider(imageSlice.getImageSliceViewer()), imageSlice.getImageSliceViewer());
        // Subscribes to every event from the notifier singleton; eventReceived keeps only message
        // events.
        ClientNotesAndMessagesNotifier.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));

        mouseListener = new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // A click runs the action with the image slice as the event source and consumes
                // the mouse event.
                if (action.isValid() && action.isValid()) {
                    e.consume();
                    action.actionPerformed(new ActionEvent(getImageSlice(), 0, ""));
                }
            }
        };
    }

    @Override
    public Image getImage() {
        if (action != null) {
            // Requires the action's icon to be an ImageIcon, because the cast is unchecked.
            return ((ImageIcon) action.getIcon()).getImage();
        }
        return null;
    }

    @Override
    public Object getText() {
        if (action != null) {
            return action.getTooltip();
        }

        return null;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        // When the slice's parameters turn text display off, the overlay is invalid whatever the
        // action reports.
        if (!getImageSlice().getSliceParam().isTextDisplayed()) {
            return false;
        }
        // The overlay counts as valid only while the action itself reports valid.
        if (action != null && action.isValid()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isVisible() {
        // Visibility needs tooltip text, a slice large enough for text, slice parameters, and a
        // viewer whose info panel is hidden and whose window parameters allow text. The overlay is
        // also hidden while navigating, in special paint mode, or when the action is disabled.
        if (getText() == null) {
            return false;
        }
        if (!isSliceLargeEnoughToDisplayText()) {
            return false;
        }
        
        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

        if (getImageSlice().getSliceParam() == null) {
            return false;
        }
        if (imageSliceViewer == null) {
            return false;
        }

        if (imageSliceViewer.getInfoPanel().isVisible()) {
            return false;
        }
        if (!imageSliceViewer.getImageWindowParam().getDisplayText()) {
            return false;
        }
        if (getImageSlice().isNavigating()) {
            return false;
        }
        if (!action.isActionEnabled()) {
            return false;
        }
        if (getImageSlice().isSpecialPaintMode()) {
            return false;
        }
        return true;
    }

    @Override
    public MouseListener getMouseListener() {
        return mouseListener;
    }

    @Override
    public Point getTooltipPosition(MouseEvent mouseEvent) {
        // The tooltip is placed above the displayed text, shifted up by one line height per tooltip line
        if (getTooltipText() != null) {
            // An empty last token, such as a trailing line break can produce, is not counted:
            // three tokens with an empty last one give two lines, which shift the tooltip up 2 ×
            // 20 = 40 pixels.
            String[] tokens = StringUtilities.getTokens(getTooltipText(), "\n", false);
            int nbLines = tokens.length;
            if (tokens != null && tokens[tokens.length - 1].isEmpty()) {
                nbLines--;
            }
            // At least one line is assumed, so any non-null tooltip moves up by at least 20
            // pixels.
            if (nbLines < 1) {
                nbLines = 1;
            }
            Point location = getBounds().getLocation();
            location.y = location.y - (nbLines * 20);
            return location;
        }
        // With no tooltip text, the overlay's own top-left corner is used unchanged.
        return getBounds().getLocation();
    }

    @Override
    public String getTooltipText() {
        if (action != null) {
            return action.getTooltip();
        }
        
        return null;
    }

    @Override
    public void eventReceived(Event event) {
        // Only message events are handled, and only when slice, viewer and study all exist; note
        // events are ignored.
        if (event instanceof ClientMessageEvent) {
            if ((getImageSlice() != null) && (getImageSlice().getImageSliceViewer() != null) && (getImageSlice().getImageSliceViewer().getDicomStudy() != null)) {
                DicomStudyViewer viewer = getImageSlice().getImageSliceViewer();
                dicomStudy dicomStudy = viewer.getDicomStudy();
                ((ClientMessageEvent) event).updateDocument(dicomStudy);
                // The change is applied to the viewer's study first. The action is then rebuilt
                // from a provider over that same viewer, and the slice is repainted so the new
                // icon and tooltip appear.
                action = new DisplaySpecificMessagesWindowAction(new DicomStudyViewerDocumentProvider(viewer), getImageSlice().getImageSliceViewer());
                getImageSlice().repaint();
            }
        }
    }
}
