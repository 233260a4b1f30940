package lorratec.om.label;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedText;
import lorratec.om.image.displayedtexts.DisplayedTextList;

/**
 * Places label texts on an image slice. Positions and reduced states are static, so they are
 * shared by every slice drawn until reset.
 */
public class LabelPositionManager {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/** Zoom applied to the default font size for labels that are not reduced */
	private static final double FONT_SIZE_RATIO_FOR_CRITICAL = 1.5;
    /** A certain percentage position of the current image displayed, determined by a formula when {@link DisplayedTextCriticalLabel}s are drawn..*/
    private static final double POSITION_RATIO_VIEWER = 0.1;
    /** In high resolution, the font of labels that are not reduced is enlarged by this ratio */
    private static final int HI_RES_RATION = 2;

	private static final int X = 5;
	private static final int Y = 70;
	private static final String HIGH_RESOLUTION = "Lorratec.HighResolution";

	/** The current position where to draw the next {@link DisplayedTextCriticalLabel} (ie. on the top of the image)*/
	private static Point positionOnTop = new Point(X, Y);

	/** Remembers the reduced state of each critical label */
	private static HashMap<Label, Boolean> mapLabel2Reduced = new HashMap<>();
	
	/** This class holds a bounds identifying the position where to draw a label display, as well as a font's metrics - not actually the font, but the associated metrics */
	public static class LabelPositionAndFont {
		/** The formated string to be written in the image slice should be locate in this bounds */
		Rectangle bounds;
		/** The font's metrics used for drawing in the image slice */
		FontMetrics fontMetrics;

		public LabelPositionAndFont(Rectangle bounds, FontMetrics fontMetrics) {
			super();
			this.bounds = bounds;
			this.fontMetrics = fontMetrics;
		}
		
		public Rectangle getBounds() {
			return bounds;
		}
		
		public FontMetrics getFontMetrics() {
			return fontMetrics;
		}
	}

	/** Compute where to write the given {@link DisplayedText} using the specified {@link DisplayedTextList.Corner} in the given {@link Graphics} in the provided position. */
	public static LabelPositionAndFont computePositionAndFont(Graphics graphic, DisplayedText displayedText, DisplayedTextAbstractLabel displayedLabel, DisplayedTextList.Corner corner, Point position) {
		// Moves the top position's x to 10% of the slice width, for example 51 for a
		// 512-pixel-wide slice, before any critical label is placed.
		tryToComputeBestPositionAccordingCurrentViewer(displayedText.getImageSlice());

		Rectangle bounds = new Rectangle();

		if (displayedLabel instanceof DisplayedTextCriticalLabel) {
			// The first state seen for a label is kept; on later draws the stored state overrides
			// the displayed label's own state.
			if(mapLabel2Reduced.get(displayedLabel.label) == null){
				mapLabel2Reduced.put(displayedLabel.label, displayedLabel.isReduced());
			} else {
				displayedLabel.setReduced(mapLabel2Reduced.get(displayedLabel.label));
			}
		}
		
		// Labels that are not reduced get 1.5 times the slice's default size, for example 18 for a
		// default of 12, truncated to an int.
		final int fontSize = displayedLabel.isReduced() ?
				displayedText.getImageSlice().getDefaultFontSize() :
				(int) (displayedText.getImageSlice().getDefaultFontSize() * FONT_SIZE_RATIO_FOR_CRITICAL);

		// In high resolution, labels that are not reduced are drawn at twice that size again.
		FontMetrics fontMetrics = computeFont(graphic, displayedText,
				UIManager.getBoolean(HIGH_RESOLUTION) && !displayedLabel.isReduced() ? fontSize * HI_RES_RATION : fontSize);

		// A label wider than the current viewer's slice minus a 30-pixel margin is drawn at half
		// the base size.
		if (ViewerManager.getCurrentImageSliceViewer() != null && fontMetrics.stringWidth(displayedLabel.toString()) > 
				ViewerManager.getCurrentImageSliceViewer().getDefaultImageSlice().getSize().getWidth() - 30) {
			fontMetrics = computeFont(graphic, displayedText, fontSize / 2);
		}

		bounds.width = fontMetrics.stringWidth(displayedLabel.toString());
		// The height follows the intended font size, not the halved one, so it can exceed the text
		// actually drawn.
		bounds.height = fontSize;

		if (UIManager.getBoolean(HIGH_RESOLUTION) && !displayedLabel.isReduced()) {
			bounds.height *= HI_RES_RATION;
		}

		// Non-reduced critical labels stack from the top position and ignore corner and position.
		if (displayedLabel instanceof DisplayedTextCriticalLabel && !displayedLabel.isReduced()) {
			registerVerticalShift(bounds);

		} else if (displayedLabel.isReduced()){
			// Reduced labels are anchored at the given point and extend away from the chosen
			// corner.
			if (corner.isLeft()) {
				bounds.x = position.x;
			} else {
				bounds.x = position.x - bounds.width;
			}

			if (corner.isTop()) {
				bounds.y = position.y;
			} else {
				bounds.y = position.y - bounds.height;
			}

		} else {
			// Reached only by a label that is neither critical nor reduced; its bounds stay at
			// 0,0.
			LOGGER.error("Something serious happened when computing displayedLabel's position.");
		} 
		
		return new LabelPositionAndFont(bounds, fontMetrics);
	}

	/**
	 * Try to calculate the more appropriated position according to the width of the given image slice.<br/>
	 * If it is not yet initialized, keep the current position and log it.
	 * 
	 * @param imageSlice
	 *        the {@link ImageSlice} in which will be printed the {@link DisplayedTextCriticalLabel}
	 */
	private static void tryToComputeBestPositionAccordingCurrentViewer(ImageSlice imageSlice) {
		try {
			// Throws NullPointerException while the slice has no size yet; the previous x is then
			// kept.
			positionOnTop.x = (int) (imageSlice.getSize().getWidth() * POSITION_RATIO_VIEWER);
		} catch (NullPointerException e) {
			LOGGER.trace("Viewer not yet initialized, default position used (" + positionOnTop.x + "," + positionOnTop.y + ")");
		}
	}

	/** Register where the next labels displays should be put (ie. under the current position). 
	 * Define the new vertical shift that the following labels need to avoid collision.*/
	private static void registerVerticalShift(Rectangle bounds) {
		bounds.x = positionOnTop.x;
		bounds.y = positionOnTop.y;

		// Each stacked label pushes the next one down by its height plus a 10-pixel gap, so
		// callers must reset between redraws or labels drift down.
		positionOnTop.y += bounds.height + 10;
	}

	public static void resetVerticalShift() {
		positionOnTop.x = X;
		positionOnTop.y = Y;
	}
	
	public static void resetMap() {
		mapLabel2Reduced.clear();
	}

	public static void switchReducedState(DisplayedTextCriticalLabel displayedLabel, Boolean newState) {
		mapLabel2Reduced.put(displayedLabel.label, newState);
	}
	
	private static FontMetrics computeFont(Graphics graphic, DisplayedText displayedText, int rowHeight) {
		Font font = displayedText.getImageSlice().getTextFont(rowHeight);
		graphic.setFont(font);
		return displayedText.getImageSlice().getFontMetrics(font);
	}	

}
