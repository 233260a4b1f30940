/*
 * Lays out a container's children so each visible one fills the largest rectangle of a set
 * width-to-height ratio that fits inside the container's insets, centred. The ratio starts as A4
 * height over width. Every layout pass forces it below one for portrait or above one for
 * landscape, which rewrites the field. Only one child is expected; extra children are logged as an
 * error but still all get the same bounds.
 */
package lorratec.om.image.dicomprint.ui.layout;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import org.slf4j.Logger;

import lorratec.om.image.dicomprint.enums.FilmSize;

/**
 * preview constrained layout manager
 * 
 * 
 */
public class PreviewConstrainedLayoutManager implements LayoutManager {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private double widthHeightRatio;

	private boolean isPortrait = false;

	/**
	 * Creates a <code>PreviewConstrainedLayoutManager</code>
	 * 
	 */
	public PreviewConstrainedLayoutManager(boolean isPortrait) {
		// Kept at float precision; its orientation is corrected in layoutContainer, not here.
		this.widthHeightRatio = (float) (FilmSize.A4
				.getHeightInInches() / FilmSize.A4
						.getWidthInInches());
		this.isPortrait = isPortrait;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.LayoutManager#addLayoutComponent(java.lang.String,
	 * java.awt.Component)
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
	 */
	public void removeLayoutComponent(Component comp) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
	 */
	public Dimension preferredLayoutSize(Container target) {
		// Fixed at 30x40 whatever the children or ratio.
		return new Dimension(30, 40);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
	 */
	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(30, 40);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
	 */
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			Dimension maxSize = target.getSize();
			int maxwidth = maxSize.width - (insets.left + insets.right);
			int maxheight = maxSize.height - (insets.top + insets.bottom);
			// Inverting the stored ratio also changes what getWidthHeightRatio returns, and a
			// value set through setWidthHeightRatio is flipped in the same way if it disagrees
			// with the orientation.
			if (isPortrait && widthHeightRatio > 1) {
				widthHeightRatio = 1 / widthHeightRatio;
			}
			if (!isPortrait && widthHeightRatio < 1) {
				widthHeightRatio = 1 / widthHeightRatio;

			}
			int nmembers = target.getComponentCount();
			if (nmembers > 1) {
				LOGGER.error(getClass() + ": maximum one component is allowed");
			}
			Rectangle innerRectangle = getRectangleInsideAnother(new Rectangle(0, 0, maxwidth, maxheight), widthHeightRatio);
			for (int i = 0; i < nmembers; i++) {
				Component member = target.getComponent(i);
				if (member.isVisible()) {
					member.setBounds(innerRectangle);
				}
			}
		}
	}

	public void setWidthHeightRatio(double ratio) {
		this.widthHeightRatio = ratio;
	}

	/**
	 * If the outer area is wider than the wanted ratio, height is kept and width shrunk, otherwise
	 * width is kept and height shrunk; the result is then centred. For 400x300 with ratio 2, 1.33
	 * < 2 gives 400x200 at y 50. For 600x200, 3 > 2 gives 400x200 at x 100. A zero width or height
	 * yields a zero-size rectangle when the ratio is positive.
	 */
	private Rectangle getRectangleInsideAnother(Rectangle rect, double returnedWidthHeightRatio) {
		// width / height of the outer rectangle
		float rectRatio = (float) rect.width / (float) rect.height;
		int width;
		int height;
		// if rectRatio > wished width/height ratio
		if (rectRatio > returnedWidthHeightRatio) {
			width = (int) (returnedWidthHeightRatio * rect.height);
			height = rect.height;
		} else {
			width = rect.width;
			height = (int) (rect.width / returnedWidthHeightRatio);
		}

		return new Rectangle(rect.x + ((rect.width - width) / 2), rect.y + ((rect.height - height) / 2), width, height);
	}

	public double getWidthHeightRatio() {
		return widthHeightRatio;
	}
}
