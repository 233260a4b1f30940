package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.mammo.helper.MammoLateralityHelper;

/**
 * Text drawn in a viewer.
 */
abstract public class DisplayedText {

	protected static final int DEFAULT_GAP_BETWEEN_BUTTON = 10;
	public static final String TWO_VALUES_SEPARATOR = "/";
	public static final Color TWO_VALUES_COLOR = Color.ORANGE;

	/** Slice painting on */
	protected ImageSlice imageSlice;

	/** Bounds of the displayed text (can be null). */
	private Rectangle bounds;

	/** Corner on which the text is positioned. */
	private final DisplayedTextList.Corner defaultCorner;

	/**
	 * Caches the corner chosen by getCornerForMammo; it is only stored outside mammo mode, so a
	 * mammo corner is worked out again each call.
	 */
	private DisplayedTextList.Corner corner;

	protected DisplayedTextPainter painter;

	/** If true, display "A/B" */
	protected boolean displayManyValues;
	private float priority;

	/**
	 * Cache dedicated to Mpr.
	 */
	protected DisplayedTextCache mprSharedDisplayedTextCache;

	public DisplayedText(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, float priority) {
		this.imageSlice = imageSlice;
		this.defaultCorner = corner;
		this.painter = new DisplayedTextBasicPainter(this);
		this.priority = priority;
	}

	public void setMprCache(DisplayedTextCache cache) {
		this.mprSharedDisplayedTextCache = cache;
	}

	/**
	 * @return image slice on which texts are displayed.
	 */
	public ImageSlice getImageSlice() {
		return this.imageSlice;
	}

	/**
	 * @return true if text property is valid for imageSlice
	 */
	public boolean isValid() {
		return getImageSlice().getSliceParam() != null;
	}

	/**
	 * @return true if text is to be displayed on imageSlice
	 */
	abstract public boolean isVisible();

	/**
	 * @return true if text should be print on filmer
	 */
	public boolean isFilmerPrintEnabled() {
		return false;
	}

	/**
	 * Do not displayed I/X if slice is to small.
	 * 
	 * @param mprDebugisDisplayAxisInfo
	 *            display information (i/j/k)
	 * @return true if text is to be displayed
	 */
	protected boolean defaultIsVisible(boolean mprDebugisDisplayAxisInfo) {
			// The size test comes first, so a slice too narrow for text is rejected before the
			// viewer is looked up.
			if (!isSliceLargeEnoughToDisplayText())
				return false;
		ImageSliceViewer imageSliceViewer = this.getImageSlice().getImageSliceViewer();
		if (this.getImageSlice().getSliceParam() == null) {
			return false;
		}
		if (imageSliceViewer == null) {
			return false;
		}

		// on ne l'affiche pas si l'on ne doit pas afficher du texte
		if (imageSliceViewer.getImageWindowParam().getDisplayText() == false) {
			return false;
		}
		// The debug flag is the final gate: with it false the text is never visible, whatever the
		// viewer settings.
		if (!mprDebugisDisplayAxisInfo) {
			return false;
		}
		return true;
	}

	/**
	 * @return priority of the displayedText
	 */
	public float getPriority() {
		return this.priority;
	}

	/**
	 * @return text to display (value can be null).
	 */
	abstract public Object getText();

	protected void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	/**
	 * @return bounds of the displayed text
	 */
	public Rectangle getBounds() {
		return this.bounds;
	}

	/**
	 * @return default corner on which the text is displayed.
	 */
	public DisplayedTextList.Corner getCorner() {
		// Returns the corner given to the constructor, not the mammo-adjusted one.
		return this.defaultCorner;
	}

	/**
	 * Clearing the bounds on an unpainted text stops hit tests and tooltip placement from using
	 * where it was drawn last.
	 */
	public void setPainted(boolean isPainted) {
		if (!isPainted) {
			setBounds(null);
		}
	}

	/**
	 * @param displayedTextPainter
	 *            painting strategy
	 */
	protected void setPainter(DisplayedTextPainter displayedTextPainter) {
		this.painter = displayedTextPainter;
	}

	/**
	 * Paint the text.
	 * 
	 * @param g
	 *            current graphics context
	 * @param color
	 *            default display color
	 * @param corner
	 *            corner in which the text is painted
	 * @param position
	 *            anchor point of the text in the corner
	 * @param value
	 *            value to print
	 * @return true if the text has been painted
	 */
	public final boolean paintText(Graphics g, Color color, DisplayedTextList.Corner corner, Point position, Object value) {
		// clean the previous display
		setBounds(null);

		// paint the value
		Rectangle bounds = this.painter.paint(g, displayManyValues ? TWO_VALUES_COLOR : color, corner, position, value);
		// The painter may return null when nothing was drawn; bounds then stay null from the reset
		// above.
		if (bounds != null) {
			setBounds(bounds);
		}

		return bounds != null;
	}

	/**
	 * In mammo mode, if the image laterality is right, corners are inverted.
	 * 
	 * @param defaultCorner
	 *            corner used outside of mammo mode
	 * @return corner on which the text is displayed
	 */
	protected DisplayedTextList.Corner getCornerForMammo(final DisplayedTextList.Corner defaultCorner) {
		if (this.corner != null) {
			return this.corner;
		}

		ImageSliceViewer imageSliceViewer = this.getImageSlice().getImageSliceViewer();
		if (imageSliceViewer == null) {
			return defaultCorner;
		}
		if (imageSliceViewer.getImageWindowParam().getMode() != ViewerMode.MAMMO) {
			this.corner = defaultCorner;
			return defaultCorner;
		}
		if (this.getImageSlice().getDicomImage() == null) {
			return defaultCorner;
		}
		// With right laterality the text moves to the left side, otherwise to the right, keeping
		// only the top or bottom of the default corner.
		if (MammoLateralityHelper.isMammoImageRightLaterality(this.getImageSlice())) {
			if (defaultCorner.isTop()) {
				return DisplayedTextList.Corner.TOPLEFT;
			}
			return DisplayedTextList.Corner.BOTTOMLEFT;
		}
		if (defaultCorner.isTop()) {
			return DisplayedTextList.Corner.TOPRIGHT;
		}
		return DisplayedTextList.Corner.BOTTOMRIGHT;
	}

	/**
	 * If the text has a popup menu or mouse listener, return its actors
	 * 
	 * @return list of actor holded by this text
	 */
	public ArrayList<ISliceActor> getActors() {
		// Returns a fresh list each call so subclasses can add to it without sharing state.
		return new ArrayList<ISliceActor>();
	}

	public void cleanMemory() {
		this.imageSlice = null;
	}

	public boolean isSliceLargeEnoughToDisplayText() {
		if (getImageSlice() == null) {
			return false;
		}
		if (this.getImageSlice().isSpecialPaintMode()){
			// In special paint mode the viewer's display-text setting replaces the size test.
			return getImageSlice().getImageSliceViewer().getImageWindowParam().getDisplayText();
		}

		// A slice must be wider than 200 pixels; exactly 200 is too small.
		return getImageSlice().getBounds().width > 200;
	}

	public boolean isSliceHighEnoughToDisplayText() {
		if (getImageSlice() == null) {
			return false;
		}
		if (this.getImageSlice().isSpecialPaintMode()){
			return getImageSlice().getImageSliceViewer().getImageWindowParam().getDisplayText();
		}

		return getImageSlice().getBounds().height > getMinimumDisplayableHeight();
	}

	public int getMinimumDisplayableHeight() {
		return 0;
	}

	/**
	 * @return true if the text is displayed on all slices
	 */
	protected boolean isDisplayOnAllSlices() {
		return false;
	}

}
