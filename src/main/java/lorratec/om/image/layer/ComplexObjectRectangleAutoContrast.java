/*
 * A rectangle drawn only to choose a region. After the second click it removes itself and runs
 * automatic contrast on the slice viewer over the rectangle's bounds.
 */
package lorratec.om.image.layer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class ComplexObjectRectangleAutoContrast extends ComplexObjectRectangle {

	@Override
	protected void actionWhenClick(MouseEvent me) {
		super.actionWhenClick(me);
		if (currentImageSlice != null && this != null) {
			if (nbClicks == 2) {
				int x1 = (int) basicRectangle.getTopLeftPoint().getParams().getImagePoint().getX();
				int y1 = (int) basicRectangle.getTopLeftPoint().getParams().getImagePoint().getY();
				int x2 = (int) basicRectangle.getBottomRightPoint().getParams().getImagePoint().getX();
				int y2 = (int) basicRectangle.getBottomRightPoint().getParams().getImagePoint().getY();
				// Corners are swapped so that width and height are never negative. For example,
				// top-left (50,40) and bottom-right (10,90) give Rectangle(10,40,40,50).
				int tmp = 0;
				if (x2 < x1) {
					tmp = x1;
					x1 = x2;
					x2 = tmp;
				}
				if (y2 < y1) {
					tmp = y1;
					y1 = y2;
					y2 = tmp;
				}
				removeMe();
				getImageSlice().getImageSliceViewer().doImgProcAutoContrast(
						new Rectangle(x1, y1, x2 - x1, y2 - y1), false);
			}
		}
	}
}
