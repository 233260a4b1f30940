/*
 * Window-side counterpart of the mammography slice: offset limit, zoom and border snapping go to a
 * MammoAutoOffsetStrategy built on this instance after the parent constructor. The zoomInside
 * argument of getLimitOffset is ignored.
 */
package lorratec.om.image.mammo;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.mammo.strategy.MammoAutoOffsetStrategy;

public class MammoImageWindowSlice extends ImageWindowSlice {

    private MammoAutoOffsetStrategy strategy;

    public MammoImageWindowSlice(ImageWindow iw) {
        super(iw);
        strategy = new MammoAutoOffsetStrategy(this);
    }

    @Override
    public int getLimitOffset(float zoomInside) {
        return strategy.getLimitOffset();
    }

    @Override
    public void setZoomFactor(float f, boolean isZoom100Action) {
        strategy.setZoomFactor(f, isZoom100Action);
    }

    /**
     * A plain zoom request is forwarded as a zoom that is not a 100% zoom action.
     */
    @Override
    public void setZoomFactor(float f) {
        setZoomFactor(f, false);
    }

    @Override
    public int stickToBorder(int offsetX) {
        return strategy.stickToBorder(offsetX);
    }

}
