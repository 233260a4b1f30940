package lorratec.om.label;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;

/**
 * Base for a label drawn as text in a corner of an image slice, with its description as tooltip.
 * It installs a basic painter whose colors come from the subclass hooks, falling back to the
 * painter's color when a hook returns null. The label is valid only while the slice shows text,
 * and it is hidden while the slice is navigating. The reduced flag is only stored here, for other
 * code to read and set.
 */
public abstract class DisplayedTextAbstractLabel extends DisplayedTextActor implements ISliceActorWithTooltip {
    protected final Label label;
    protected boolean isCritical;
    private boolean reduced;
    
    public DisplayedTextAbstractLabel(ImageSlice imageSlice, DisplayedTextList.Corner corner, Label label) {
        // Default priority 0, so a label built this way is never critical.
        this(imageSlice, corner, label, 0f);
    }

    public DisplayedTextAbstractLabel(ImageSlice imageSlice, DisplayedTextList.Corner corner, Label label, float priority) {
        super(imageSlice, corner, priority);
        this.label = label;
        // Only a priority of exactly 101 marks the label critical; DisplayedTextCriticalLabel
        // passes 101f.
        isCritical = (priority == 101f);
        setPainter(new DisplayedTextBasicPainter(this) {
            protected Color getBackgroundColor() {
                Color backgroundColor = getBackgroundColorLabel();
                return backgroundColor != null ? backgroundColor : super.getColor();
            }

            public Color getColor() {
                Color foregroundColor = getForegroundColorLabel();
                return foregroundColor != null ? foregroundColor : super.getColor();
            }
        });        
    }

    public boolean isReduced() {
        return reduced;
    }

    public void setReduced(boolean reduced) {
        this.reduced = reduced;
    }
    
    public KeyListener getKeyListener() {
    	return null;
    }

    abstract Color getBackgroundColorLabel();
    
    abstract Color getForegroundColorLabel();
    
    
    /**
     * The Label object itself, not a string, is handed over as the value to paint.
     */
    public Object getText() {
        return label;
    }

    public boolean isValid() {
        return super.isValid() && getImageSlice().getSliceParam().isTextDisplayed();
    }

    public boolean isVisible() {
        return !getImageSlice().isNavigating();
    }
    
    public String toString() {
        return label.getDisplayName();
    }
    
    /**
     * Anchors the tooltip at the bottom-left corner of the label's bounds, e.g. bounds x=10, y=20,
     * height=12 give (10, 32).
     */
    public Point getTooltipPosition(MouseEvent mouseEvent) {
        Point p = this.getBounds().getLocation();
        p.y += getBounds().height;
        return p;
    }
    
    @Override
    public String getTooltipText() {
        return label.getDescription();
    }
}
