/*
 * Mammography slice that hands its offset limit, zoom changes and border snapping to a
 * MammoAutoOffsetStrategy bound to this slice and created right after the parent constructor; the
 * zoomInside argument is not passed on, the strategy computes the limit by itself.
 */
package lorratec.om.image.mammo;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.mammo.strategy.MammoAutoOffsetStrategy;

public class MammoImageSlice extends ImageSlice{

    private MammoAutoOffsetStrategy strategy;

    public MammoImageSlice(ImageSliceViewer iw, boolean useInterface, boolean onlyFastRedraw) {
        super(iw, useInterface, onlyFastRedraw);
        strategy = new MammoAutoOffsetStrategy(this);
    }

    @Override
    public int getLimitOffset(float zoomInside) {
        return strategy.getLimitOffset();
    }

    @Override
    public void setZoomFactor(float f) {
        strategy.setZoomFactor(f);
    }

    @Override
    public int stickToBorder(int offsetX) {
        return strategy.stickToBorder(offsetX);
    }
}
